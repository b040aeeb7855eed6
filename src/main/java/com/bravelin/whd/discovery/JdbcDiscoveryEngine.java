package com.bravelin.whd.discovery;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.DiscoveryConnection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * <p>Base of the engines that read their source database over JDBC. A subclass names its
 *  driver class, URL and connection properties (from the DiscoveryConnection's host, port,
 *  database name, user and password); this class opens the connection on first use and keeps
 *  it until the engine is initialized again.</p>
 */
public abstract class JdbcDiscoveryEngine extends AbstractDiscoveryEngine
{

    private static Logger _logger = LoggerUtils.getLogger( JdbcDiscoveryEngine.class );

    /**
     * The MariaDB driver serves jdbc:mysql: URLs only when the URL carries this option.
     */
    private static final String _PERMIT_MYSQL_SCHEME_OPTION = "permitMysqlScheme";

    private Connection _jdbcConnection = null;


    /**
     * <p>The class name of the JDBC driver of the source.</p>
     */
    public abstract String jdbcDriverClassName();

    /**
     * <p>The URL of the source database.</p>
     */
    public abstract String jdbcUrl();

    /**
     * <p>The properties (user, password...) to connect with; throws when a required
     *  setting is missing.</p>
     */
    public abstract Properties jdbcProperties() throws MDSDiscoveryException;


    /**
     * <p>Closes the connection of an earlier initialization, so the next use connects with
     *  the settings of the given connection.</p>
     */
    public void init( DiscoveryConnection connection )
    {
        super.init( connection );
        _closeJdbcConnection();
    }


    /**
     * <p>Connects to the source database; the message of the exception says why that
     *  failed.</p>
     */
    public void validateConnectionSettings() throws MDSDiscoveryException
    {
        _closeJdbcConnection();
        _jdbcConnection = _openJdbcConnection();
    }


    /**
     * <p>The open connection to the source database, opened on first call. A failure to
     *  connect is thrown unchecked.</p>
     */
    public Connection jdbcConnection()
    {
        try {
            if ( _jdbcConnection == null || _jdbcConnection.isClosed() ) {
                _jdbcConnection = _openJdbcConnection();
            }
        } catch ( MDSDiscoveryException e ) {
            throw new RuntimeException( e.getMessage(), e );
        } catch ( SQLException e ) {
            throw new RuntimeException( "Error while checking JDBC connection: " + e, e );
        }
        return _jdbcConnection;
    }


    private Connection _openJdbcConnection() throws MDSDiscoveryException
    {
        Properties props = jdbcProperties();
        String url = jdbcUrl();

        try {
            Class.forName( jdbcDriverClassName() );
        } catch ( ClassNotFoundException e ) {
            // The driver present may serve the URL under another class name: DriverManager
            // picks it by the URL. The MariaDB driver takes jdbc:mysql: URLs only when told to.
            _logger.debug( "JDBC driver class '" + jdbcDriverClassName() + "' not found; looking up a driver for " + url );
            if ( url.startsWith( "jdbc:mysql:" ) && url.indexOf( _PERMIT_MYSQL_SCHEME_OPTION ) < 0 ) {
                url = url + ( url.indexOf( '?' ) < 0 ? "?" : "&" ) + _PERMIT_MYSQL_SCHEME_OPTION;
            }
        }

        try {
            _logger.debug( "Connecting to " + url );
            return DriverManager.getConnection( url, props );
        } catch ( SQLException e ) {
            throw new MDSDiscoveryException( "Unable to connect to database '" + discoveryConnection().databaseName()
                                             + "' on " + discoveryConnection().host() + ":" + discoveryConnection().port()
                                             + ": " + e.getMessage(), e );
        }
    }


    private void _closeJdbcConnection()
    {
        if ( _jdbcConnection != null ) {
            try {
                _jdbcConnection.close();
            } catch ( SQLException e ) {
                _logger.warn( "Error while closing JDBC connection: " + e, e );
            }
            _jdbcConnection = null;
        }
    }

}
