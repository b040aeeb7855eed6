package com.bravelin.whd;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.Enumeration;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;

/**
 * Checks a client's first name, last name, e-mail address and user name before it is saved:
 * the names and the address fit their columns, the address is a valid e-mail address, and no
 * other client of the subscriber has the same address or user name.
 * The messages come from the translation dictionary (keys validation.msg.*).
 */
public class ClientValidator {

    private static Logger _logger = LoggerUtils.getLogger(ClientValidator.class);

    /** Thrown by validateUser with the message to show. */
    public static class ValidationException extends Exception {
        public ValidationException(String message) {
            super(message);
        }
    }

    /**
     * Validates the client; on failure displays the message in the dialog message object.
     *
     * @return true if the client did not validate
     */
    public static boolean isErrorWhileHandlingUserValidation(Client aClient, DialogMessage dialogMessageObject, NSDictionary translationDict) {
        try {
            validateUser(aClient, translationDict);
        } catch (ValidationException e) {
            dialogMessageObject.displayErrorMessage(e.getMessage());
            return true;
        }
        return false;
    }

    /**
     * Validates the client.
     *
     * @throws ValidationException with the message to show when a rule is broken
     */
    public static void validateUser(Client aClient, NSDictionary translationDict) throws ValidationException {
        _checkWidth(aClient.firstName(), "firstName", "validation.label.firstName", translationDict);
        _checkWidth(aClient.lastName(), "lastName", "validation.label.lastName", translationDict);
        _checkWidth(aClient.email(), "email", "validation.label.email", translationDict);

        String email = aClient.email() == null ? null : aClient.email().trim();
        if (email != null && email.length() > 0) {
            try {
                new InternetAddress(email, true).validate();
                if (email.indexOf('@') < 0)
                    throw new AddressException("missing domain", email);
            } catch (AddressException e) {
                _logger.debug("Invalid e-mail address '" + email + "': " + e);
                throw new ValidationException(LocalizationUtils.replaceVar(_msg(translationDict, "validation.msg.invalidEmail"), 1, email));
            }
            if (_otherClientWithValueExists(aClient, "email", email)) {
                throw new ValidationException(LocalizationUtils.replaceVar(_msg(translationDict, "validation.msg.duplicateEmail"), 1, email));
            }
        }

        String userName = aClient.userName() == null ? null : aClient.userName().trim();
        if (userName != null && userName.length() > 0 && _otherClientWithValueExists(aClient, "userName", userName)) {
            throw new ValidationException(LocalizationUtils.replaceVar(_msg(translationDict, "validation.msg.duplicateUserName"), 1, userName));
        }
    }

    private static void _checkWidth(String value, String attribute, String labelKey, NSDictionary translationDict) throws ValidationException {
        if (value == null)
            return;
        int width;
        try {
            width = MDSDatabaseUtils.widthOfAttributeInEntity(attribute, "Client");
        } catch (NoSuchFieldException e) {
            _logger.error("INTERNAL ERROR: " + e);
            return;
        }
        if (width > 0 && value.length() > width) {
            String msg = _msg(translationDict, "validation.msg.tooLong");
            msg = LocalizationUtils.replaceVar(msg, 1, _msg(translationDict, labelKey));
            msg = LocalizationUtils.replaceVar(msg, 2, new Integer(width));
            throw new ValidationException(msg);
        }
    }

    /** Whether another undeleted client of the same subscriber has this e-mail address or user name. */
    private static boolean _otherClientWithValueExists(Client aClient, String key, String value) {
        EOEditingContext ec = aClient.editingContext();
        Number subscriberId = aClient.subscriberId();
        if (subscriberId == null && aClient.subscriber() != null)
            subscriberId = aClient.subscriber().id();
        if (ec == null || subscriberId == null)
            return false;

        NSMutableDictionary bindings = new NSMutableDictionary();
        bindings.setObjectForKey(subscriberId, "subscriberId");
        bindings.setObjectForKey(value, key);
        NSArray clients = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec, "Client",
                "email".equals(key) ? "EmailSearch" : "Clients", bindings);
        for (Enumeration e = clients.objectEnumerator(); e.hasMoreElements();) {
            Client other = (Client) e.nextElement();
            if (other != aClient && value.equalsIgnoreCase((String) other.valueForKey(key)))
                return true;
        }
        return false;
    }

    private static String _msg(NSDictionary translationDict, String key) {
        String msg = translationDict == null ? null : (String) translationDict.objectForKey(key);
        return msg == null ? key : msg;
    }
}
