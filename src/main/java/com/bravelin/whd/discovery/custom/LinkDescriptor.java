package com.bravelin.whd.discovery.custom;

import java.io.Serializable;

/**
 * One custom tool link of a subscriber: a name, an icon, a URL that may hold tags such as
 * "%ip_address%", and whether it opens in its own window. The id is given by
 * CustomLinksSubscriberProperties when the link is added; technicians enable links by id.
 * Kept in the plugin's stored arguments, hence serializable.
 */
public class LinkDescriptor implements Serializable
{
    static final long serialVersionUID = 1;

    private int _id;
    private String _toolName;
    private String _url;
    private String _iconUrl;
    private boolean _openInNewWindow;

    public LinkDescriptor( String toolName, String url, String iconUrl, boolean openInNewWindow )
    {
        _toolName = toolName;
        _url = url;
        _iconUrl = iconUrl;
        _openInNewWindow = openInNewWindow;
    }

    public int id() { return _id; }
    public void setId( int value ) { _id = value; }

    public String toolName() { return _toolName; }

    public String url() { return _url; }

    public String iconUrl() { return _iconUrl; }

    public boolean openInNewWindow() { return _openInNewWindow; }

    public String toString()
    {
        return "<LinkDescriptor " + _id + " " + _toolName + ": " + _url + ">";
    }
}
