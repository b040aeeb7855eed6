/*
 * Reads the mail boxes of every active subscriber's enabled e-mail accounts with javax.mail and
 * turns the mail into tickets and notes. A mail whose subject carries no ticket number becomes a
 * new ticket for the client who sent it. A mail whose subject names a ticket ("Ticket:N ...") is a
 * reply: from a tech it adds a tech note and applies the fields of the action links that
 * TicketUpdateTechMessage writes (Action:TechUpdate with Hidden, Status, EmailClient, Reassign,
 * MinutesWorked and BillingRate, or Action:TechDelete); from a client it adds a client note.
 * Mail matching the subscriber's from, subject or body filters is skipped. IMAP boxes are read for
 * unseen mail, which is then marked seen; POP3 mail is deleted once handled. A box that cannot be
 * reached gets a non-zero timeout counter (status red); with -DWHDtimeouts=true the next runs skip
 * it for a while.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.BillingRate;
import com.bravelin.whd.Client;
import com.bravelin.whd.EmailAccount;
import com.bravelin.whd.EmailNotificationManager;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Location;
import com.bravelin.whd.Preference;
import com.bravelin.whd.StatusType;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechNote;
import com.bravelin.whd.util.ClientUpdateEmailMessageDescriptor;
import com.bravelin.whd.util.EmailMessageController;
import com.bravelin.whd.util.EmailMessageDescriptorUtils;
import com.bravelin.whd.util.EmailUtils;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.util.Enumeration;
import java.util.Properties;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

/**
 * The e-mail ticket daemon: creates and updates tickets from the subscribers' mail boxes.
 */
public class WHDEmailTicketDaemon extends TimerTask {

    /**
     * Logger shared by every instance of this daemon; each run's skips, failures and created or
     * changed records are written to it.
     */
    protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.emailticket");

    /** Seconds between mail checks when WHDEmailCheckInterval is not set. */
    public static final int DEFAULT_INTERVAL = 60;
    /** Lower bound, in seconds, for WHDEmailCheckInterval. */
    public static final int MIN_INTERVAL = 10;
    /** Runs an unreachable mail box sits out when timeout counters are on. */
    public static final int TIMEOUT_SKIP_RUNS = 6;

    /** Keys of the fields in a tech action subject, after the ticket label. */
    private static final String[] SUBJECT_KEYS = {"Action", "Hidden", "Status", "EmailClient", "Reassign", "MinutesWorked", "BillingRate"};

    /**
     * Set to null at the start of each run, then to the manager's default editing context when the
     * database is usable; every helper below fetches, inserts and saves through it and counts on
     * run having locked it.
     */
    private EOEditingContext ec;
    /**
     * Monitor handed in by the creator; run holds it for the whole run, so runs of daemons given
     * the same object never overlap.
     */
    private Object _lock;
    /**
     * Read once when the daemon is built, so changing the property later has no effect on this
     * instance. When false, an unreachable box still gets counter 1 (red), but it is tried again
     * on the very next run.
     */
    private boolean _useTimeoutCounters = AppProperties.getBooleanProperty(AppProperties.USE_TIMEOUT_COUNTERS);

    /** Figures of the last run, shown by the finger server. */
    private volatile NSTimestamp _lastRunStart = null;
    /**
     * Copies of the working tallies below, written only in run's finally block; volatile because
     * statusString reads them without taking _lock, possibly from another thread.
     */
    private volatile NSTimestamp _lastRunEnd = null;
    private volatile int _lastAccountsChecked = 0;
    private volatile int _lastMessagesRead = 0;
    private volatile int _lastFailedAccounts = 0;
    /**
     * Working tallies, zeroed at the start of each run and changed only while _lock is held;
     * copying them to the _last fields at the end means a reader never sees a half-counted run.
     */
    private int _accountsChecked;
    private int _messagesRead;
    private int _failedAccounts;

    /**
     * Nothing here schedules the task; interval() is only called to log the effective period.
     */
    public WHDEmailTicketDaemon(Object lock) {
        _lock = lock;
        _logger.info("E-mail tickets will be checked every " + interval() + " seconds. (Set using -D" + AppProperties.EMAIL_CHECK_INTERVAL + "=<seconds>)");
    }

    /**
     * Time, in seconds, between mail checks: WHDEmailCheckInterval, else 60, never below 10.
     */
    public int interval() {
        // Example: WHDEmailCheckInterval set to ' 5 ' trims to 5, which is raised to 10; 'abc'
        // fails to parse, logs an error and keeps 60; an unset property also gives 60; a negative
        // value becomes 10.
        int interval = DEFAULT_INTERVAL;
        String value = AppProperties.getProperty(AppProperties.EMAIL_CHECK_INTERVAL);
        if (value != null) {
            try {
                interval = Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                _logger.error("Invalid " + AppProperties.EMAIL_CHECK_INTERVAL + " '" + value + "'; using " + DEFAULT_INTERVAL + " seconds.");
            }
        }
        if (interval < MIN_INTERVAL) interval = MIN_INTERVAL;
        return interval;
    }

    /** One line on the last run, for the finger server. */
    public String statusString() {
        // _lastRunStart is set when a run begins but _lastRunEnd only when it ends, so an end
        // older than the start, or no end yet, means a run is in progress; the counts shown are
        // then still those of the previous finished run.
        if (_lastRunStart == null) return "E-mail daemon: not run yet";
        return "E-mail daemon: last run started " + _lastRunStart
            + (_lastRunEnd == null || _lastRunEnd.before(_lastRunStart) ? " (running)" : ", ended " + _lastRunEnd)
            + "; accounts checked " + _lastAccountsChecked + ", messages read " + _lastMessagesRead
            + ", unreachable accounts " + _lastFailedAccounts;
    }

    /**
     * The info line is logged before waiting for _lock, so a run that is blocked still shows up in
     * the log.
     */
    public void run() {
        _logger.info("Running e-mail ticket daemon...");
        synchronized (_lock) {
            // Set inside the lock, so a run still waiting for another holder of _lock is not
            // reported as running.
            _lastRunStart = new NSTimestamp();
            _accountsChecked = 0;
            _messagesRead = 0;
            _failedAccounts = 0;
            // Cleared so the finally block cannot unlock a context from an earlier run when the
            // database check fails or throws.
            ec = null;
            try {
                // When the database is unusable, no mail is read; the finally block still
                // publishes the zero tallies and the end time.
                if (!DaemonDBManager.mgr.isOkayToUseDatabase()) {
                    _logger.warn("Invalid database connection...");
                } else {
                    ec = DaemonDBManager.mgr.defaultEditingContext();
                    ec.lock();
                    // Dropping cached objects makes the fetches below read current rows, so
                    // subscribers, accounts and tickets changed elsewhere since the last run are
                    // seen.
                    ec.invalidateAllObjects();
                    this.checkMail();
                }
            } catch (Throwable t) {
                _logger.error("A CRITICAL ERROR OCCURRED THAT MAY HAVE PREVENTED THE DAEMON FROM FINISHING: " + t.toString(), t);
            } finally {
                try {
                    // ec is non-null only once the context was fetched; a failed unlock is logged
                    // and does not stop the tallies below from being published.
                    if (ec != null) ec.unlock();
                } catch (Throwable t) {
                    _logger.error("ERROR while unlocking editing context: " + t.toString(), t);
                }
                _lastAccountsChecked = _accountsChecked;
                _lastMessagesRead = _messagesRead;
                _lastFailedAccounts = _failedAccounts;
                _lastRunEnd = new NSTimestamp();
                // A finished run, even a failed one, shows the daemons are not hung.
                ActivityMonitor.recordActivity();
            }
        }
    }

    /**
     * Reads the enabled accounts of every active subscriber. Relies on run having locked ec.
     */
    public void checkMail() {
        // Which subscribers count as active is decided by the ActiveSubscribers fetch
        // specification of the Subscriber entity, fetched here with no bindings.
        NSArray subscribers = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Subscriber", "ActiveSubscribers", null);
        if (subscribers == null) return;
        for (Enumeration subEnum = subscribers.objectEnumerator(); subEnum.hasMoreElements();) {
            Subscriber aSubscriber = (Subscriber)subEnum.nextElement();
            NSArray accounts = aSubscriber.emailAccounts();
            if (accounts == null) continue;
            for (Enumeration accEnum = accounts.objectEnumerator(); accEnum.hasMoreElements();) {
                EmailAccount account = (EmailAccount)accEnum.nextElement();
                // Accounts switched off or without a host are passed over without touching their
                // timeout counter or the checked tally.
                if (!account.emailEnabledBoolean() || MDSUtils.isEmptyOrNullString(account.emailHost())) continue;
                try {
                    // The stored counter is both the skip countdown and the status: zero means the
                    // box was reached on its last attempt.
                    int counter = account.emailDaemonTimeoutCounter().intValue();
                    // With counters on, a failed box sits out runs while counting down. Example:
                    // after a failure the counter is 6; the next six runs store 5, 4, 3, 2, 1 and
                    // 0 and skip, and the seventh reads the box again. With counters off nothing
                    // counts down; the value is only overwritten by the next attempt.
                    if (_useTimeoutCounters && counter > 0) {
                        _logger.warn("A previous attempt to read " + account.mailTicketsEmail() + " failed; " + (counter - 1) + " interval(s) remaining until retry.");
                        // Each skip is saved at once, so the countdown is kept even when a later
                        // account in the same run fails and ec is reverted.
                        account.setEmailDaemonTimeoutCounter(new Integer(counter - 1));
                        ec.saveChanges();
                        continue;
                    }
                    // Counted only for accounts actually attempted, not for skipped ones.
                    _accountsChecked++;
                    boolean reached = _readAccount(account);
                    // Example: a box that stood at 6 and is reached now is set to 0; one already
                    // at 0 that is reached again is left alone, so a healthy box costs no database
                    // write per run. An unreachable box gets 6 with counters on, else 1.
                    int newCounter = reached ? 0 : (_useTimeoutCounters ? TIMEOUT_SKIP_RUNS : 1);
                    if (counter != newCounter) {
                        account.setEmailDaemonTimeoutCounter(new Integer(newCounter));
                        ec.saveChanges();
                    }
                } catch (Throwable t) {
                    _logger.error("An error occurred while reading e-mail account " + account.mailTicketsEmail() + " (" + aSubscriber.preference().licenseName() + "): " + t, t);
                    ec.revert();
                }
            }
        }
    }

    /**
     * Connects to the account's mail box and handles its new mail.
     * @return false when the mail box could not be reached
     */
    private boolean _readAccount(EmailAccount account) {
        // Direct SSL appends s to the protocol name, as in imap to imaps; that name picks the
        // javax.mail store and prefixes every property below, so both must agree.
        String protocol = account.mailTicketsProtocolString();
        // Taken from the protocol code rather than the string, and decides below whether handled
        // mail is marked seen or deleted.
        boolean isImap = EmailAccount.IMAP_ACCOUNT.equals(account.mailTicketsProtocol());
        if (account.useDirectSsl()) protocol = protocol + "s";
        // connectionTimeout is in seconds while the mail properties take milliseconds, so 30
        // becomes 30000 for both connecting and reading.
        long timeoutMillis = account.connectionTimeout().longValue() * 1000L;

        Properties props = new Properties();
        props.setProperty("mail." + protocol + ".connectiontimeout", String.valueOf(timeoutMillis));
        props.setProperty("mail." + protocol + ".timeout", String.valueOf(timeoutMillis));
        // starttls.required makes the connection fail rather than carry on in plain text when the
        // server does not offer STARTTLS.
        if (account.useSslBoolean() && !account.useDirectSsl()) {
            // SSL on a plain port (IMAP on 143): upgrade the connection with STARTTLS
            props.setProperty("mail." + protocol + ".starttls.enable", "true");
            props.setProperty("mail." + protocol + ".starttls.required", "true");
        }

        Store store = null;
        Folder inbox = null;
        try {
            // getInstance gives each account its own session, so the timeout and STARTTLS settings
            // of one account do not carry over to the next.
            javax.mail.Session mailSession = javax.mail.Session.getInstance(props);
            store = mailSession.getStore(protocol);
            _logger.debug("Connecting to " + protocol + "://" + account.emailHost() + ":" + account.port() + " as " + account.userName());
            store.connect(account.emailHost(), account.port().intValue(), account.userName(), account.password());
            inbox = store.getFolder("INBOX");
            // The folder is opened for writing because the SEEN and DELETED flags set below are
            // stored on the server.
            inbox.open(Folder.READ_WRITE);
        } catch (Exception e) {
            _logger.error("Unable to read mail box " + account.mailTicketsEmail() + " on " + account.emailHost() + ": " + e);
            _failedAccounts++;
            _close(inbox, store, false);
            return false;
        }

        // Set only once a POP3 message is flagged deleted; closing the folder with expunge true is
        // what removes those messages from the server, and that happens only in the finally below.
        boolean expunge = false;
        try {
            Message[] messages = inbox.getMessages();
            for (int i = 0; i < messages.length; i++) {
                Message msg = messages[i];
                // POP3 mail has no such check: handled messages were deleted, so everything still
                // present is treated as new.
                if (isImap && msg.isSet(Flags.Flag.SEEN)) continue;
                // Counts every message handed to _processMessage, including those that fail or are
                // skipped by filters.
                _messagesRead++;
                try {
                    _processMessage(account, msg);
                } catch (Throwable t) {
                    _logger.error("Error while handling message '" + _safeSubject(msg) + "' from " + account.mailTicketsEmail() + ": " + t, t);
                    // Reverting drops unsaved changes of the failed mail so they are not saved
                    // together with the next message.
                    ec.revert();
                }
                // Handled mail is not read again, even when it failed, so one bad mail cannot
                // block the box.
                if (isImap) {
                    msg.setFlag(Flags.Flag.SEEN, true);
                } else {
                    msg.setFlag(Flags.Flag.DELETED, true);
                    expunge = true;
                }
            }
        } catch (Exception e) {
            _logger.error("Error while reading messages of " + account.mailTicketsEmail() + ": " + e, e);
        } finally {
            _close(inbox, store, expunge);
        }
        return true;
    }

    /**
     * Each close has its own try, so a failing folder close still lets the store close; null or
     * already closed parts are skipped, which lets it be called with whatever was opened when
     * connecting failed halfway.
     */
    private void _close(Folder inbox, Store store, boolean expunge) {
        try {
            if (inbox != null && inbox.isOpen()) inbox.close(expunge);
        } catch (Exception e) {
            _logger.warn("Error while closing mail folder: " + e);
        }
        try {
            if (store != null && store.isConnected()) store.close();
        } catch (Exception e) {
            _logger.warn("Error while closing mail store: " + e);
        }
    }

    /**
     * Used only for a log line, where getSubject throwing again would hide the first error.
     */
    private String _safeSubject(Message msg) {
        try {
            return msg.getSubject();
        } catch (Exception e) {
            return "?";
        }
    }

    /**
     * Turns one mail into a new ticket, a tech update or delete, or a client note.
     */
    private void _processMessage(EmailAccount account, Message msg) throws Exception {
        Subscriber aSubscriber = account.subscriber();
        Preference aPreference = aSubscriber.preference();

        // Only the first sender, and only as an internet address, identifies who wrote the mail.
        InternetAddress from = null;
        Address[] fromAddresses = msg.getFrom();
        if (fromAddresses != null && fromAddresses.length > 0 && fromAddresses[0] instanceof InternetAddress) {
            from = (InternetAddress)fromAddresses[0];
        }
        if (from == null || MDSUtils.isEmptyOrNullString(from.getAddress())) {
            _logger.warn("Skipping message without a sender address.");
            return;
        }
        // Lowercased once here; the own-address check, filters and every client, tech and location
        // lookup below use this form.
        String fromEmail = from.getAddress().trim().toLowerCase();
        String subject = msg.getSubject() == null ? "" : msg.getSubject().trim();
        String body = _textOfPart(msg);
        if (body == null) body = "";
        body = body.trim();

        // Never answer the help desk's own mail (mail loops)
        if (account.mailTicketsEmail() != null && fromEmail.equalsIgnoreCase(account.mailTicketsEmail().trim())) {
            _logger.info("Skipping message sent from the account's own address " + fromEmail);
            return;
        }
        // Each filter is a regular expression found anywhere in its text, not matched as a whole:
        // a from filter of noreply skips any sender whose address contains noreply. Filters run
        // before signature stripping, so the body filter also sees the signature.
        if (_matchesFilter(aPreference.emailFilter(), fromEmail)
                || _matchesFilter(aPreference.emailSubjectFilter(), subject)
                || _matchesFilter(aPreference.emailBodyFilter(), body)) {
            _logger.info("Skipping filtered message '" + subject + "' from " + fromEmail);
            return;
        }
        // Only the value 1 turns stripping on; null or any other value keeps the signature.
        if (new Integer(1).equals(aPreference.stripEmailSignatures())) {
            body = _stripSignature(body);
        }

        // A subject without a ticket number, or with one too large for an int, gives null and is
        // handled as a new mail.
        Integer ticketId = _ticketIdFromSubject(subject);
        JobTicket aTicket = null;
        if (ticketId != null) {
            try {
                // A lookup that throws is treated like a missing ticket.
                aTicket = JobTicket.refreshedJobTicketForId(ec, ticketId.intValue());
            } catch (Exception e) {
                aTicket = null;
            }
            // A number naming another subscriber's ticket, or no ticket at all, is handled as if
            // none were named, so a known client sender gets a new ticket instead.
            if (aTicket != null && aTicket.subscriber() != aSubscriber) aTicket = null;
            if (aTicket == null) _logger.warn("Message '" + subject + "' names ticket " + ticketId + ", which this subscriber does not have.");
        }

        // The tech lookup comes first, so a sender known as both tech and client of this
        // subscriber is handled as a tech whenever the ticket exists.
        Tech tech = _techWithEmail(aSubscriber, fromEmail);
        if (aTicket != null && tech != null) {
            NSMutableDictionary fields = _subjectFields(subject);
            String action = (String)fields.objectForKey("Action");
            // Every action other than TechDelete, including none, is an update, so a plain tech
            // reply to a ticket mail still adds a note.
            if ("TechDelete".equalsIgnoreCase(action)) {
                _deleteTicket(aTicket, tech);
            } else {
                _techUpdate(aTicket, tech, fields, body);
            }
            return;
        }

        Client client = _clientWithEmail(aSubscriber, fromEmail);
        // Only a sender who is neither client nor tech is handled as unknown; rejected mail stops
        // here.
        if (client == null && tech == null) {
            client = _clientForUnknownSender(account, from, fromEmail, subject, body);
            if (client == null) return;
        }
        // Reaching here with a ticket means the sender is not a tech, so client is set: either
        // found or just created.
        if (aTicket != null) {
            _clientUpdate(aTicket, client, body);
        } else if (client != null) {
            _newTicket(account, client, subject, body);
        } else {
            _logger.info("Skipping mail from tech " + fromEmail + " that names no ticket of the help desk.");
        }
    }

    /** True when the regular expression is set and found in the text. */
    private boolean _matchesFilter(String regex, String text) {
        // A filter that fails to compile is logged and treated as not matching, so the mail is
        // handled rather than dropped; patterns are compiled again for each mail.
        if (MDSUtils.isEmptyOrNullString(regex) || text == null) return false;
        try {
            return Pattern.compile(regex).matcher(text).find();
        } catch (Exception e) {
            _logger.error("Invalid e-mail filter '" + regex + "': " + e);
            return false;
        }
    }

    /** The body up to a signature delimiter line ("-- "). */
    private String _stripSignature(String body) {
        // Matches a line holding only two dashes and optional trailing whitespace; multiline mode
        // makes ^ and $ mark line ends. Example: 'Printer down\n-- \nSent from phone' becomes
        // 'Printer down'. Everything after the first such line is dropped.
        Matcher m = Pattern.compile("(?m)^--\\s*$").matcher(body);
        if (m.find()) body = body.substring(0, m.start()).trim();
        return body;
    }

    /** The ticket number after the ticket label of the subject, or null. */
    private Integer _ticketIdFromSubject(String subject) {
        // Example: if the label is Ticket, 'Re: TICKET : 42 Status:Closed' gives 42. The label is
        // quoted, so regex characters in it are matched literally, and only the first match
        // counts.
        Matcher m = Pattern.compile(Pattern.quote(EmailMessageDescriptorUtils.subjectTicketLabel()) + "\\s*:\\s*(\\d+)", Pattern.CASE_INSENSITIVE).matcher(subject);
        if (!m.find()) return null;
        try {
            // A run of digits too long for an int fails here, and the mail is handled as naming no
            // ticket.
            return new Integer(m.group(1));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The "Key:value" fields of an action subject. A value runs to the next known key, so status
     * names with spaces are kept whole; empty values are left out.
     */
    private NSMutableDictionary _subjectFields(String subject) {
        NSMutableDictionary fields = new NSMutableDictionary();
        StringBuffer keys = new StringBuffer();
        for (int i = 0; i < SUBJECT_KEYS.length; i++) {
            if (i > 0) keys.append("|");
            keys.append(SUBJECT_KEYS[i]);
        }
        // A key counts only at the start of the subject or after whitespace, in any letter case.
        // Example: 'Ticket:42 Action:TechUpdate Status:In Progress EmailClient:YES' gives Action
        // 'TechUpdate', Status 'In Progress' and EmailClient 'YES'; text before the first key is
        // ignored.
        Matcher m = Pattern.compile("(?:^|\\s)(" + keys + "):", Pattern.CASE_INSENSITIVE).matcher(subject);
        String key = null;
        int valueStart = 0;
        while (m.find()) {
            // Each value is the text from the previous key's colon up to where this key match
            // begins; a repeated key overwrites the earlier value.
            if (key != null) _putField(fields, key, subject.substring(valueStart, m.start()));
            key = m.group(1);
            valueStart = m.end();
        }
        // The last key's value runs to the end of the subject.
        if (key != null) _putField(fields, key, subject.substring(valueStart));
        return fields;
    }

    /**
     * Example: 'minutesworked' is stored under MinutesWorked, so lookups by the spelling in
     * SUBJECT_KEYS find it; an empty value leaves any earlier value of the same key in place.
     */
    private void _putField(NSMutableDictionary fields, String key, String value) {
        value = value.trim();
        for (int i = 0; i < SUBJECT_KEYS.length; i++) {
            if (SUBJECT_KEYS[i].equalsIgnoreCase(key)) key = SUBJECT_KEYS[i];
        }
        if (value.length() > 0) fields.setObjectForKey(value, key);
    }

    /** The plain text of a message part: text/plain first, else text/html without its tags. */
    private String _textOfPart(Part part) throws Exception {
        if (part.isMimeType("text/plain")) {
            Object content = part.getContent();
            return content == null ? null : content.toString();
        }
        if (part.isMimeType("text/html")) {
            Object content = part.getContent();
            if (content == null) return null;
            // Line-break tags and closing p and div tags become newlines before all other tags are
            // removed; then four entities are turned back, &amp; last, so '&amp;lt;' ends as
            // '&lt;' rather than '<'. Other entities stay as written.
            String html = content.toString().replaceAll("(?i)<br\\s*/?>|</p>|</div>", "\n").replaceAll("<[^>]*>", "");
            return html.replaceAll("&nbsp;", " ").replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&amp;", "&");
        }
        // Attachments are passed over; the first non-HTML child that yields text is returned at
        // once, and the first HTML text is kept as a fallback. Example: text/plain plus text/html
        // returns the plain part, HTML alone returns the stripped HTML, and nested multiparts are
        // searched the same way.
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart)part.getContent();
            String html = null;
            for (int i = 0; i < multipart.getCount(); i++) {
                Part child = multipart.getBodyPart(i);
                if (Part.ATTACHMENT.equalsIgnoreCase(child.getDisposition())) continue;
                if (child.isMimeType("text/html")) {
                    if (html == null) html = _textOfPart(child);
                    continue;
                }
                String text = _textOfPart(child);
                if (text != null) return text;
            }
            return html;
        }
        // Any other type, such as an image, yields no text.
        return null;
    }

    /**
     * Returns the first tech the EmailSearch specification finds for this subscriber and the
     * already lowercased address.
     */
    private Tech _techWithEmail(Subscriber aSubscriber, String email) {
        NSMutableDictionary bindings = new NSMutableDictionary();
        bindings.setObjectForKey(aSubscriber.id(), "subscriberId");
        bindings.setObjectForKey(email, "email");
        NSArray techs = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Tech", "EmailSearch", bindings);
        return (techs == null || techs.count() == 0) ? null : (Tech)techs.objectAtIndex(0);
    }

    /** The subscriber's tech whose e-mail address or user name is the given text. */
    private Tech _techWithEmailOrUserName(Subscriber aSubscriber, String value) {
        NSMutableDictionary bindings = new NSMutableDictionary();
        bindings.setObjectForKey(aSubscriber.id(), "subscriberId");
        bindings.setObjectForKey(value, "email");
        bindings.setObjectForKey(value, "userName");
        NSArray techs = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Tech", "EmailSearch", bindings);
        return (techs == null || techs.count() == 0) ? null : (Tech)techs.objectAtIndex(0);
    }

    /**
     * Returns the first client EmailSearch finds for this subscriber and address, or null.
     */
    private Client _clientWithEmail(Subscriber aSubscriber, String email) {
        NSMutableDictionary bindings = new NSMutableDictionary();
        bindings.setObjectForKey(aSubscriber.id(), "subscriberId");
        bindings.setObjectForKey(email, "email");
        NSArray clients = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Client", "EmailSearch", bindings);
        return (clients == null || clients.count() == 0) ? null : (Client)clients.objectAtIndex(0);
    }

    /**
     * Applies the preference for unknown senders: rejected mail is answered with the unrecognized
     * e-mail message; accepted mail (with a location whose domain matches, if so set) gets a new
     * client account.
     * @return the new client, or null when the mail is rejected
     */
    private Client _clientForUnknownSender(EmailAccount account, InternetAddress from, String fromEmail, String subject, String body) {
        Subscriber aSubscriber = account.subscriber();
        Preference aPreference = aSubscriber.preference();
        Number rule = aPreference.rejectUnknownMail();
        Location location = null;
        // With ACCEPT_UNKNOWN_MAIL every unknown sender gets an account; with
        // ACCEPT_UNKNOWN_MAIL_IF_LOC_MATCH only a sender whose domain a location lists; any other
        // value rejects the mail.
        if (Preference.ACCEPT_UNKNOWN_MAIL_IF_LOC_MATCH.equals(rule)) {
            location = _locationForEmail(aSubscriber, fromEmail);
        }
        if (Preference.ACCEPT_UNKNOWN_MAIL.equals(rule) || location != null) {
            Client client = new Client();
            ec.insertObject(client);
            client.setSubscriber(aSubscriber);
            client.setSubscriberId(aSubscriber.id());
            client.setEmail(fromEmail);
            client.setUserName(fromEmail);
            // The display name is split at its last space: 'A B C' gives first name 'A B' and last
            // name 'C'; a single word becomes the first name with an empty last name.
            String personal = from.getPersonal();
            if (!MDSUtils.isEmptyOrNullString(personal)) {
                personal = personal.trim();
                int space = personal.lastIndexOf(' ');
                client.setFirstName(space > 0 ? personal.substring(0, space) : personal);
                client.setLastName(space > 0 ? personal.substring(space + 1) : "");
            } else {
                client.setLastName(fromEmail);
            }
            if (location != null) client.setLocation(location);
            client.setDeleted(new Integer(0));
            // Saved before returning, so the new client is kept even if handling the mail fails
            // later and ec is reverted.
            ec.saveChanges();
            _logger.info("Created client account for " + fromEmail);
            return client;
        }

        _logger.info("Rejecting mail from unrecognized address " + fromEmail);
        // A null message means rejected mail is dropped without an answer; replace swaps every
        // occurrence of each placeholder, quoting the subject and the body as filtered and
        // stripped.
        String reply = aPreference.formattedUnrecognizedEmailMessage();
        if (reply != null) {
            String contactInfo = aPreference.helpDeskContactInfo();
            reply = reply.replace("<helpdesk_contact_info>", contactInfo == null ? "" : contactInfo)
                         .replace("<original_email_content>", "Subject: " + subject + "\n\n" + body);
            try {
                // A failure to send is logged only; the mail stays rejected either way.
                EmailUtils.logEmailResults(EmailMessageController.composeGenericEmail(
                    account.mailTicketsEmail(), aPreference.emailAccountName(), new NSArray(fromEmail), null, null,
                    "Re: " + subject, reply, null, aPreference.charset(), aPreference));
            } catch (Exception e) {
                _logger.error("Unable to answer unrecognized address " + fromEmail + ": " + e, e);
            }
        }
        return null;
    }

    /** The subscriber's location listing the sender's mail domain among its domain names. */
    private Location _locationForEmail(Subscriber aSubscriber, String email) {
        // Example: a location with domain names 'a.test, @b.test' matches a sender at b.test;
        // separators may be commas, semicolons or whitespace, only whole domains match, deleted
        // locations are skipped and the first match in the subscriber's order wins.
        int at = email.lastIndexOf('@');
        if (at < 0) return null;
        String domain = email.substring(at + 1);
        NSArray locations = aSubscriber.locations();
        if (locations == null) return null;
        for (Enumeration locEnum = locations.objectEnumerator(); locEnum.hasMoreElements();) {
            Location loc = (Location)locEnum.nextElement();
            if (new Integer(1).equals(loc.deleted()) || MDSUtils.isEmptyOrNullString(loc.domainName())) continue;
            String[] domains = loc.domainName().split("[,;\\s]+");
            for (int i = 0; i < domains.length; i++) {
                String d = domains[i].trim();
                if (d.startsWith("@")) d = d.substring(1);
                if (d.length() > 0 && d.equalsIgnoreCase(domain)) return loc;
            }
        }
        return null;
    }

    /** Opens a ticket for the client, assigns it and mails the update. */
    private void _newTicket(EmailAccount account, Client client, String subject, String body) {
        Subscriber aSubscriber = account.subscriber();
        Preference aPreference = aSubscriber.preference();
        JobTicket aTicket = new JobTicket();
        ec.insertObject(aTicket);
        aTicket.setSubscriber(aSubscriber);
        aTicket.setDeleted(new Integer(0));
        // The priority comes from the client's location when it has one, else the preference
        // default.
        aTicket.setStatustype(aPreference.statusTypeOpen());
        aTicket.setPrioritytype(client.location() != null && client.location().priorityType() != null
                ? client.location().priorityType() : aPreference.defaultPriority());
        if (account.problemType() != null) aTicket.setProblemtype(account.problemType());
        aTicket.setSubject(MDSUtils.isEmptyOrNullString(subject) ? "(no subject)" : subject);
        aTicket.setQuestionText(body);
        aTicket.setReportDate(new NSTimestamp());
        aTicket.setLastReminderDate(new NSTimestamp());
        aTicket.setClientReporter(client);
        aTicket.setUserLoggedBy(client);
        aTicket.setLocation(client.location());
        aTicket.setRoom(client.room());
        aTicket.setDepartment(client.department());
        // The ticket is saved before assignJob; if the second save fails, the revert in
        // _readAccount discards only that second part, and the ticket stays as first stored.
        ec.saveChanges();

        aTicket.assignJob();
        aTicket.setUpdatedFlag(new Integer(1));
        aTicket.createHistoryEntry(ec, "Ticket created from e-mail sent by " + client.email(), client);
        ec.saveChanges();
        _logger.info("Created ticket " + aTicket.jobTicketId() + " from e-mail of " + client.email());
        // Creation notices go out only after both saves succeeded.
        EmailUtils.logEmailResults(EmailNotificationManager.sendCreationNotificationsForTicket(aTicket, client));
    }

    /** Adds the client's reply as a client note and mails whom the client-update rules name. */
    private void _clientUpdate(JobTicket aTicket, Client client, String body) {
        // A reply that is empty, for instance one holding only a stripped signature, adds nothing
        // and sends no mail.
        if (MDSUtils.isEmptyOrNullString(body)) {
            _logger.info("Ignoring empty reply of " + client.email() + " to ticket " + aTicket.jobTicketId());
            return;
        }
        aTicket.createClientNote(ec, body, client);
        aTicket.setUpdatedFlag(new Integer(1));
        aTicket.setLastUpdated(new NSTimestamp());
        aTicket.createHistoryEntry(ec, "Client note added by e-mail", client);
        ec.saveChanges();
        _logger.info("Added client note to ticket " + aTicket.jobTicketId() + " from e-mail of " + client.email());
        EmailUtils.logEmailResults(EmailMessageController.sendMessagesForDescriptor(new ClientUpdateEmailMessageDescriptor(aTicket, client), aTicket.preference()));
    }

    /** Deletes the ticket when the tech may delete tickets. */
    private void _deleteTicket(JobTicket aTicket, Tech tech) {
        // Without the permission the ticket is kept and only a warning is logged; nothing is
        // mailed back.
        if (!tech.allowTechTicketDeleteBoolean()) {
            _logger.warn("Tech " + tech.email() + " may not delete tickets; ticket " + aTicket.jobTicketId() + " kept.");
            return;
        }
        // Deletion only sets the flag to 1, so the row and its history stay.
        aTicket.setDeleted(new Integer(1));
        aTicket.createHistoryEntry(ec, "Ticket deleted by e-mail", tech);
        ec.saveChanges();
        _logger.info("Ticket " + aTicket.jobTicketId() + " deleted by e-mail of " + tech.email());
    }

    /**
     * Adds the tech's note and applies the status, reassignment, client e-mail, minutes and
     * billing rate fields of the subject.
     */
    private void _techUpdate(JobTicket aTicket, Tech tech, NSMutableDictionary fields, String body) {
        Subscriber aSubscriber = aTicket.subscriber();
        Preference aPreference = aSubscriber.preference();
        boolean changed = false;

        // Status is looked up by name through StatusTypeWithName for this subscriber; an unknown
        // name only warns, and the other fields are still applied.
        String statusName = (String)fields.objectForKey("Status");
        if (statusName != null) {
            NSMutableDictionary bindings = new NSMutableDictionary();
            bindings.setObjectForKey(aSubscriber.id(), "subscriberId");
            bindings.setObjectForKey(statusName, "statusTypeName");
            NSArray statuses = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "StatusType", "StatusTypeWithName", bindings);
            if (statuses == null || statuses.count() == 0) {
                _logger.warn("Unknown status '" + statusName + "' in e-mail update of ticket " + aTicket.jobTicketId());
            } else {
                StatusType newStatus = (StatusType)statuses.objectAtIndex(0);
                StatusType oldStatus = aTicket.statustype();
                // Objects of one editing context are unique, so != compares records; naming the
                // current status again changes nothing and writes no history.
                if (newStatus != oldStatus) {
                    aTicket.setStatustype(newStatus);
                    aTicket.setLastStatusUpdateTime(new NSTimestamp());
                    if (newStatus == aPreference.statusTypeClosed()) aTicket.setCloseDateAndSurveyEligibility();
                    aTicket.createHistoryEntry(ec, "Status changed by e-mail from " + (oldStatus == null ? "none" : oldStatus.statusTypeName()) + " to " + newStatus.statusTypeName(), tech);
                    changed = true;
                }
            }
        }

        String reassign = (String)fields.objectForKey("Reassign");
        if (reassign != null) {
            Tech newTech = _techWithEmailOrUserName(aSubscriber, reassign);
            if (newTech == null) {
                _logger.warn("Unknown tech '" + reassign + "' in e-mail update of ticket " + aTicket.jobTicketId());
            } else if (newTech != aTicket.clientTech()) {
                aTicket.setClientTech(newTech);
                // Marks the ticket as reassigned on the object, alongside the new tech.
                aTicket.isReassigned = true;
                aTicket.createHistoryEntry(ec, "Reassigned by e-mail to " + newTech.fullName(), tech);
                changed = true;
            }
        }

        String emailClient = (String)fields.objectForKey("EmailClient");
        // Any value other than YES turns client mail off; this does not set changed, so on its own
        // it triggers neither the save nor the notification below.
        if (emailClient != null) aTicket.setSendClientEmail(new Integer("YES".equalsIgnoreCase(emailClient) ? 1 : 0));

        Integer minutes = null;
        String minutesWorked = (String)fields.objectForKey("MinutesWorked");
        if (minutesWorked != null) {
            try {
                // Non-digits are dropped first, so '45 min' gives 45; a value with no digits
                // fails, logs a warning and leaves minutes null.
                minutes = new Integer(minutesWorked.replaceAll("[^0-9]", ""));
            } catch (NumberFormatException e) {
                _logger.warn("Invalid MinutesWorked '" + minutesWorked + "' in e-mail update of ticket " + aTicket.jobTicketId());
            }
        }

        // A note with minutes but no body is still added, so time can be logged from the subject
        // alone.
        if (!MDSUtils.isEmptyOrNullString(body) || minutes != null) {
            TechNote note = new TechNote();
            ec.insertObject(note);
            note.setNoteText(body);
            // Only YES hides the note; a missing Hidden field leaves it visible.
            note.setHidden(new Integer("YES".equalsIgnoreCase((String)fields.objectForKey("Hidden")) ? 1 : 0));
            note.setClientTech(tech);
            if (minutes != null) note.setBillingMinutes(minutes);
            String rateName = (String)fields.objectForKey("BillingRate");
            // The rate is applied only with billing enabled; an unknown name warns and the note is
            // kept without a rate.
            if (rateName != null && aPreference.billingEnabledBoolean()) {
                BillingRate rate = _billingRateNamed(aSubscriber, rateName);
                if (rate == null) _logger.warn("Unknown billing rate '" + rateName + "' in e-mail update of ticket " + aTicket.jobTicketId());
                else note.setBillingRate(rate);
            }
            note.addObjectToBothSidesOfRelationshipWithKey(aTicket, "jobticket");
            // Costs are recomputed only when minutes were given: note cost first, then the
            // ticket's time, then its cost.
            if (minutes != null) {
                note.updateNoteCost();
                aTicket.updateJobTimeValue();
                aTicket.updateJobCost();
            }
            aTicket.createHistoryEntry(ec, "Tech note added by e-mail", tech);
            changed = true;
        }

        // Nothing is saved or mailed when no status, tech or note change was made.
        if (!changed) {
            _logger.info("E-mail update of ticket " + aTicket.jobTicketId() + " by " + tech.email() + " changed nothing.");
            return;
        }
        if (aTicket.firstResponseDate() == null) aTicket.setAndLogFirstResponseDate(new NSTimestamp());
        aTicket.setUpdatedByTechFlag(new Integer(1));
        aTicket.setLastUpdated(new NSTimestamp());
        ec.saveChanges();
        _logger.info("Ticket " + aTicket.jobTicketId() + " updated by e-mail of " + tech.email());
        // The tech's update mail is sent only after the save succeeded.
        EmailUtils.logEmailResults(aTicket.sendEmail(tech));
    }

    private BillingRate _billingRateNamed(Subscriber aSubscriber, String name) {
        // Matches names in any letter case among the subscriber's rates not flagged deleted,
        // returning the first in fetched order.
        NSArray rates = EOUtilities.objectsMatchingKeyAndValue(ec, "BillingRate", "subscriber", aSubscriber);
        if (rates == null) return null;
        for (Enumeration rateEnum = rates.objectEnumerator(); rateEnum.hasMoreElements();) {
            BillingRate rate = (BillingRate)rateEnum.nextElement();
            if (!new Integer(1).equals(rate.deleted()) && name.equalsIgnoreCase(rate.name())) return rate;
        }
        return null;
    }
}
