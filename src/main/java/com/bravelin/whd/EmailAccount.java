/*
 * Persistent record of a mail account's settings, with accessors that fill in defaults for
 * protocol, port and flags, and that derive a reply-to address, timeout, SSL mode and status icon
 * from them. Some values come from the subscriber's preference rather than from this record, so
 * subscriber must be set before those methods are called. Protocol is stored as 1 for IMAP or 2
 * for POP3, and the default port depends on both protocol and useSsl.
 */
package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;

import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

public class EmailAccount extends MDSGenericRecord {
	
	private static Logger _logger = LoggerUtils.getLogger(EmailAccount.class);
	
	/**
	 * Numeric protocol codes as stored in mailTicketsProtocol; the Integer aliases below are the
	 * ones compared with equals against stored Numbers.
	 */
	public static final int IMAP = 1;
    public static final int POP3 = 2;
    
    ///////////////////////////////////////////////////////////////////////////////////////////
    // THE FOLLOWING ARE ALIASES FOR THE ABOVE CONSTANTS                                     //
    ///////////////////////////////////////////////////////////////////////////////////////////
    public static final Integer IMAP_ACCOUNT = new Integer(IMAP);
    public static final Integer POP3_ACCOUNT = new Integer(POP3);
    
    /**
     * Builds the address from mailTicketsEmail, using the preference's emailAccountName as the
     * personal part when it is non-empty. Any failure is logged and null is returned.
     */
    public InternetAddress replyToInternetAddress() {
		InternetAddress replyToAddress = null;
		String address = mailTicketsEmail();
		String personal = subscriber().preference().emailAccountName();
		try {
			if ( !MDSUtils.isEmptyOrNullString(personal) ) {
				// use the email account name as the personal part of the address
				replyToAddress = new InternetAddress(address, personal);
			}
			else {
				replyToAddress = new InternetAddress(address);
			}
		}
		catch (Exception e) {
			_logger.error("Unable to create reply-to address for email account '" + mailTicketsEmail() + "': " + e, e);
		}
		return replyToAddress;
	}
    
    /**
     * Taken from the subscriber preference's mailTimeout, 10 when unset.
     */
    public Number connectionTimeout() {
    	Number value = subscriber().preference().mailTimeout();
    	if ( value == null ) value = new Integer(10);
    	return value;
    }
    
    /**
     * With SSL on, POP3 always gives true, while IMAP gives true only on port 993. For example,
     * IMAP with SSL and a null port defaults to 993 and gives true, but IMAP with SSL on port 143
     * gives false. With SSL off the result is always false.
     */
    public boolean useDirectSsl() {
		boolean useDirectSsl = false;
		if ( useSslBoolean() ) {
			// different protocols use different ssl port numbers, so check for appropriate ones here...
			// ...IMAP only when on the IMAP ssl port number...
			if ( IMAP_ACCOUNT.equals(mailTicketsProtocol()) && port().intValue() == 993 ) useDirectSsl = true;
			// ...POP3 regardless of port number
			else if ( POP3_ACCOUNT.equals(mailTicketsProtocol()) ) useDirectSsl = true;
		}
		return useDirectSsl;
	}
    
    public String statusIcon() {
    	// A disabled account shows the disabled icon whatever its counter. An enabled one shows
    	// green only while the timeout counter is 0, and that getter never returns null.
    	if ( !new Integer(1).equals(emailEnabled()) ) return "/helpdesk/status_disabled.gif";
    	return (emailDaemonTimeoutCounter() == null || new Integer(0).equals(emailDaemonTimeoutCounter())) ? "/helpdesk/status_green.gif" : "/helpdesk/status_red.gif";
    }
    
    /**
	 * Returns the string representation of the mail tickets protocol used for this email account.
	 * For example, for imap it returns <code>imap</code> rather than the integer representation of
	 * imap used by the database.  Useful for protocol independent display of what protocol the
	 * account uses.
	 * @return string representation of the mail tickets protocol used for this email account
	 */
	public String mailTicketsProtocolString() {
		// A null protocol reads as IMAP and so gives "imap"; codes other than 1 and 2 give
		// "unknown_protocol".
		String protocolString = "";
		if (IMAP_ACCOUNT.equals(mailTicketsProtocol())) {
			protocolString = "imap";
		}
		else if (POP3_ACCOUNT.equals(mailTicketsProtocol())) {
			protocolString = "pop3";
		}
		else {
			protocolString = "unknown_protocol";
		}
		return protocolString;
	}
	
    public Number emailDaemonTimeoutCounter() {
		Number value = (Number)storedValueForKey("emailDaemonTimeoutCounter");
		if ( value == null ) value = new Integer(0);
		return value;
	}
	public void setEmailDaemonTimeoutCounter(Number value) {takeStoredValueForKey(value, "emailDaemonTimeoutCounter");}
	
    public Number emailEnabled() {return (Number)storedValueForKey("emailEnabled") == null ? new Integer(0) : (Number)storedValueForKey("emailEnabled");} // default to 0 (false)
    public boolean emailEnabledBoolean() {return new Integer(1).equals(emailEnabled());}
    public void setEmailEnabled(Number value) {takeStoredValueForKey(value, "emailEnabled");}
    public String emailHost() {return (String)storedValueForKey("emailHost");}
    public void setEmailHost(String value) {takeStoredValueForKey(value, "emailHost");}
    public String mailTicketsEmail() {return (String)storedValueForKey("mailTicketsEmail");}
    public void setMailTicketsEmail(String value) {takeStoredValueForKey(value, "mailTicketsEmail");}
    public Number mailTicketsProtocol() {return (Number)storedValueForKey("mailTicketsProtocol") == null ? IMAP_ACCOUNT : (Number)storedValueForKey("mailTicketsProtocol");} // default to IMAP
    public void setMailTicketsProtocol(Number value) {takeStoredValueForKey(value, "mailTicketsProtocol");}
    public ProblemType problemType() {return (ProblemType)storedValueForKey("problemType");}
    public void setProblemType(ProblemType value) {takeStoredValueForKey(value, "problemType");}
    public String password() {return (String)storedValueForKey("password");}
    public void setPassword(String value) {takeStoredValueForKey(value, "password");}
    public String userName() {return (String)storedValueForKey("userName");}
    public void setUserName(String value) {takeStoredValueForKey(value, "userName");}
    public TechGroup techgroup() {return (TechGroup)storedValueForKey("techgroup");}
    public void setTechgroup(TechGroup value) {takeStoredValueForKey(value, "techgroup");}
    public Subscriber subscriber() {return (Subscriber)storedValueForKey("subscriber");}
    public void setSubscriber(Subscriber value) {takeStoredValueForKey(value, "subscriber");}
    public Number port() {
		Number value = (Number)storedValueForKey("port");
		// Worked defaults: POP3 with useSsl 1 gives 995, IMAP without SSL gives 143, and an
		// unknown protocol gives 0. A stored port is returned as is, even 0.
		if ( value == null ) {
			// default to the normal port for the protocol and SSL if appropriate
			boolean usingSsl = new Integer(1).equals(useSsl());
			if (IMAP_ACCOUNT.equals(mailTicketsProtocol())) {
				value = new Integer(usingSsl ? 993 : 143);
			}
			else if (POP3_ACCOUNT.equals(mailTicketsProtocol())) {
				value = new Integer(usingSsl ? 995 : 110);
			}
			else {
				value = new Integer(0);
			}
		}
		return value;
	}
	public void setPort(Number value) {takeStoredValueForKey(value, "port");}
	/**
	 * A null useSsl counts as off.
	 */
	public boolean useSslBoolean() {return new Integer(1).equals(useSsl());}
	public Number useSsl() {return (Number)storedValueForKey("useSsl");}
	public void setUseSsl(Number value) {takeStoredValueForKey(value, "useSsl");}
}
