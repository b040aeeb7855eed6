package com.bravelin.whd.discovery;

/**
 * Thrown by a discovery engine when its connection settings are incomplete or its source
 * cannot be read. The message is shown to the user, so it should read as a sentence.
 */
public class MDSDiscoveryException extends Exception
{
    static final long serialVersionUID = 1;

    public MDSDiscoveryException( String message )
    {
        super( message );
    }

    public MDSDiscoveryException( String message, Throwable cause )
    {
        super( message, cause );
    }
}
