package com.bravelin.util;

import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import org.apache.log4j.Logger;

/**
 * A connection to an LDAP directory through JNDI: it connects and binds when it is created, and
 * reads the entries of one object class (the schema name) below a base DN. Call close() when done.
 */
public class MDSLdapClient {
    private static Logger _logger = LoggerUtils.getLogger(MDSLdapClient.class);

    private static final int _PAGE_SIZE = 500;

    /** Base of the errors the client reports. */
    public static class MDSLdapException extends RuntimeException {
        public MDSLdapException(String message) {
            super(message);
        }

        public MDSLdapException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** The directory cannot be reached, refuses the bind, or fails while being read. */
    public static class MDSLdapConnectionException extends MDSLdapException {
        public MDSLdapConnectionException(String message) {
            super(message);
        }

        public MDSLdapConnectionException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** The directory does not know the schema (object class) or attributes asked for. */
    public static class MDSLdapSchemaException extends MDSLdapException {
        public MDSLdapSchemaException(String message) {
            super(message);
        }

        public MDSLdapSchemaException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** A read was stopped on request through its stop flag. */
    public static class StoppedException extends RuntimeException {
        public StoppedException() {
            super("Stopped on request.");
        }
    }

    private LdapContext _context;
    private String _baseDN;

    /**
     * Connects to the directory and binds.
     *
     * @param url the server, e.g. ldap://localhost:389 (ldaps:// for SSL)
     * @param baseDN the DN below which entries are read, e.g. ou=People,dc=example,dc=com
     * @param securityPrincipal the DN (or, for Active Directory, user@domain) to bind as; null or
     *            empty binds anonymously
     * @param password the password of the principal; it may not be empty when a principal is given
     * @param authType the JNDI authentication type, e.g. "simple"; null picks "simple" for a
     *            principal and "none" otherwise
     * @param timeoutSeconds the limit for connecting and for each read; 0 or less waits without
     *            limit
     * @throws MDSLdapConnectionException if the server cannot be reached or refuses the bind
     */
    public MDSLdapClient(String url, String baseDN, String securityPrincipal, String password, String authType,
            int timeoutSeconds) {
        _baseDN = baseDN == null ? "" : baseDN;
        boolean isAnonymous = MDSUtils.isEmptyOrNullString(securityPrincipal);
        if (!isAnonymous && (password == null || password.length() == 0)) {
            // an empty password would make the server treat the bind as unauthenticated
            throw new MDSLdapConnectionException("A password is required to authenticate '" + securityPrincipal + "'.");
        }

        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, url);
        env.put(Context.REFERRAL, "ignore");
        if (MDSUtils.isEmptyOrNullString(authType)) {
            authType = isAnonymous ? "none" : "simple";
        }
        env.put(Context.SECURITY_AUTHENTICATION, authType);
        if (!isAnonymous) {
            env.put(Context.SECURITY_PRINCIPAL, securityPrincipal);
            env.put(Context.SECURITY_CREDENTIALS, password);
        }
        if (timeoutSeconds > 0) {
            String millis = Integer.toString(timeoutSeconds * 1000);
            env.put("com.sun.jndi.ldap.connect.timeout", millis);
            env.put("com.sun.jndi.ldap.read.timeout", millis);
        }

        _logger.debug("Connecting to " + url + " as " + (isAnonymous ? "anonymous" : securityPrincipal) + "...");
        try {
            _context = new InitialLdapContext(env, null);
        } catch (AuthenticationException e) {
            throw new MDSLdapConnectionException("Unable to authenticate '" + securityPrincipal + "' with " + url + ": "
                    + e.getExplanation(), e);
        } catch (NamingException e) {
            throw new MDSLdapConnectionException("Unable to connect to " + url + ": " + e.getExplanation()
                    + (e.getRootCause() == null ? "" : " (" + e.getRootCause() + ")"), e);
        }
    }

    /**
     * Reads the entries of the given object class below the base DN.
     *
     * @param schemaName the object class of the entries, e.g. inetOrgPerson or user
     * @param attributesToRetrieve the names of the attributes to read, or null for all
     * @param isSubtreeScope true to read the whole subtree, false for the base DN's children only
     * @param stopFlagWrapper a wrapper whose object turns Boolean.TRUE to stop the read, or null
     * @return one dictionary per entry, mapping each attribute name (as asked for) to an NSArray
     *         of its values; string values as they are, binary values as hexadecimal text
     * @throws StoppedException when the stop flag is raised
     */
    public NSArray retrieveRecordsForSchemaName(String schemaName, NSArray attributesToRetrieve, boolean isSubtreeScope,
            ObjectWrapper stopFlagWrapper) {
        if (MDSUtils.isEmptyOrNullString(schemaName)) {
            throw new MDSLdapSchemaException("No schema name (object class) given.");
        }
        SearchControls controls = new SearchControls();
        controls.setSearchScope(isSubtreeScope ? SearchControls.SUBTREE_SCOPE : SearchControls.ONELEVEL_SCOPE);
        if (attributesToRetrieve != null) {
            String[] names = new String[attributesToRetrieve.count()];
            for (int i = 0; i < names.length; i++) {
                names[i] = attributesToRetrieve.objectAtIndex(i).toString();
            }
            controls.setReturningAttributes(names);
        }

        NSMutableArray records = new NSMutableArray();
        try {
            byte[] cookie = null;
            do {
                _context.setRequestControls(new Control[] {new PagedResultsControl(_PAGE_SIZE, cookie, Control.NONCRITICAL)});
                NamingEnumeration results = _context.search(_baseDN, "(objectClass={0})", new Object[] {schemaName}, controls);
                try {
                    while (results.hasMore()) {
                        if (stopFlagWrapper != null && Boolean.TRUE.equals(stopFlagWrapper.object())) {
                            throw new StoppedException();
                        }
                        SearchResult result = (SearchResult) results.next();
                        records.addObject(_recordForAttributes(result.getAttributes(), attributesToRetrieve));
                    }
                } finally {
                    results.close();
                }
                cookie = _nextPageCookie(_context.getResponseControls());
            } while (cookie != null && cookie.length > 0);
        } catch (javax.naming.directory.InvalidSearchFilterException e) {
            throw new MDSLdapSchemaException("Invalid schema name '" + schemaName + "': " + e.getExplanation(), e);
        } catch (javax.naming.directory.InvalidAttributeIdentifierException e) {
            throw new MDSLdapSchemaException("Invalid attribute name: " + e.getExplanation(), e);
        } catch (NamingException e) {
            throw new MDSLdapConnectionException("Error while reading '" + schemaName + "' entries below '" + _baseDN + "': "
                    + e.getExplanation(), e);
        } catch (IOException e) {
            throw new MDSLdapConnectionException("Error while reading '" + schemaName + "' entries: " + e, e);
        }
        _logger.debug("Read " + records.count() + " '" + schemaName + "' entries below '" + _baseDN + "'.");
        return records;
    }

    private static byte[] _nextPageCookie(Control[] controls) {
        if (controls != null) {
            for (int i = 0; i < controls.length; i++) {
                if (controls[i] instanceof PagedResultsResponseControl) {
                    return ((PagedResultsResponseControl) controls[i]).getCookie();
                }
            }
        }
        return null;
    }

    private static NSMutableDictionary _recordForAttributes(Attributes attributes, NSArray requestedNames)
            throws NamingException {
        NSMutableDictionary record = new NSMutableDictionary();
        NamingEnumeration attributeEnum = attributes.getAll();
        try {
            while (attributeEnum.hasMore()) {
                Attribute attribute = (Attribute) attributeEnum.next();
                NSMutableArray values = new NSMutableArray();
                NamingEnumeration valueEnum = attribute.getAll();
                while (valueEnum.hasMore()) {
                    Object value = valueEnum.next();
                    if (value instanceof byte[]) {
                        value = _hexString((byte[]) value);
                    }
                    if (value != null) {
                        values.addObject(value);
                    }
                }
                record.setObjectForKey(values, _keyForAttributeID(attribute.getID(), requestedNames));
            }
        } finally {
            attributeEnum.close();
        }
        return record;
    }

    /** The server may answer with another letter case than asked for; the asked name wins. */
    private static String _keyForAttributeID(String id, NSArray requestedNames) {
        if (requestedNames != null) {
            for (Enumeration e = requestedNames.objectEnumerator(); e.hasMoreElements();) {
                String name = e.nextElement().toString();
                if (name.equalsIgnoreCase(id)) {
                    return name;
                }
            }
        }
        return id;
    }

    private static String _hexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            hex.append(Character.forDigit((bytes[i] >> 4) & 0xf, 16)).append(Character.forDigit(bytes[i] & 0xf, 16));
        }
        return hex.toString();
    }

    /** Closes the connection; later reads fail. */
    public void close() {
        if (_context != null) {
            try {
                _context.close();
            } catch (NamingException e) {
                _logger.warn("Error while closing LDAP connection: " + e, e);
            }
            _context = null;
        }
    }
}
