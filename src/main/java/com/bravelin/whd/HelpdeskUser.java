package com.bravelin.whd;

import com.webobjects.foundation.NSTimestamp;

/**
 * A person who logs in to the help desk: a technician (Tech) or a client (Client).
 */
public interface HelpdeskUser {

    public String fullName();
    public boolean isAdmin();
    public boolean isClientUser();
    public LdapConnection ldapConnection();
    public String rdn();
    public String password();
    public void setPassword(String value);
    public NSTimestamp passwordCacheDate();
    public void setPasswordCacheDate(NSTimestamp value);
    public Subscriber subscriber();
    public Number subscriberId();
    public TimeZoneProvider timeZoneProvider();

}
