package com.bravelin.util;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Preference;
import com.webobjects.foundation.NSKeyValueCoding;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces the tags of message templates, written <code>&lt;tag_name&gt;</code> or (in URLs)
 * <code>%tag_name%</code>, any case, with their values: user tags in account and password mails, ticket tags in SMS messages, asset tags in
 * tool links.
 */
public class TagReplacementUtils {

    /**
     * Replaces every occurrence of the tag by the value, URL-encoded when urlEncodeValue is set. A
     * tag present in the text without a value (null) throws IllegalArgumentException, since the
     * result would be unusable.
     */
    public static String replaceTag(String str, String tag, String value, boolean urlEncodeValue) {
        if (str == null) {
            return null;
        }
        Matcher matcher = _tagPattern(tag).matcher(str);
        if (!matcher.find()) {
            return str;
        }
        if (value == null) {
            throw new IllegalArgumentException("No value for tag <" + tag + "> in: " + str);
        }
        String replacement = value;
        if (urlEncodeValue) {
            try {
                replacement = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
        return matcher.replaceAll(Matcher.quoteReplacement(replacement));
    }

    /**
     * Replaces the user tags: first_name, last_name, full_name, login_id (e-mail or user name, as
     * the preference's login attribute says), password and login_url. HTML output escapes the
     * values.
     */
    public static String replaceTagsForUser(String msg, HelpdeskUser aUser, boolean formatForHtml, Preference aPreference) {
        if (msg == null || aUser == null) {
            return msg;
        }
        NSKeyValueCoding user = (NSKeyValueCoding)aUser;
        String loginId = aPreference.usingEmailAttribute() ? _string(user.valueForKey("email")) : _string(user.valueForKey("userName"));
        msg = _replace(msg, "first_name", _string(user.valueForKey("firstName")), formatForHtml);
        msg = _replace(msg, "last_name", _string(user.valueForKey("lastName")), formatForHtml);
        msg = _replace(msg, "full_name", aUser.fullName(), formatForHtml);
        msg = _replace(msg, "login_id", loginId, formatForHtml);
        msg = _replace(msg, "password", aUser.password(), formatForHtml);
        msg = _replace(msg, "login_url", aPreference.loginUrl(), formatForHtml);
        return msg;
    }

    /**
     * Replaces the ticket tags of an SMS template: request_type, priority_type, client,
     * client_phone, room, location, model, subject and report. Missing values become empty.
     */
    public static String replaceSmsTagsForTicket(String template, JobTicket aTicket) {
        if (template == null || aTicket == null) {
            return template;
        }
        String msg = template;
        msg = _replace(msg, "request_type", _string(aTicket.valueForKeyPath("problemtype.problemTypeName")), false);
        msg = _replace(msg, "priority_type", _string(aTicket.valueForKeyPath("prioritytype.priorityTypeName")), false);
        msg = _replace(msg, "client", _string(aTicket.valueForKeyPath("clientReporter.fullName")), false);
        msg = _replace(msg, "client_phone", _string(aTicket.valueForKeyPath("clientReporter.phone")), false);
        msg = _replace(msg, "room", _string(aTicket.valueForKeyPath("room.roomName")), false);
        msg = _replace(msg, "location", _string(aTicket.valueForKeyPath("location.locationName")), false);
        msg = _replace(msg, "model", _string(aTicket.valueForKeyPath("asset.model.modelName")), false);
        msg = _replace(msg, "subject", _string(aTicket.subject()), false);
        msg = _replace(msg, "report", _string(aTicket.questionText()), false);
        return msg;
    }

    private static String _replace(String msg, String tag, String value, boolean formatForHtml) {
        String v = (value == null) ? "" : value;
        if (formatForHtml) {
            v = MDSUtils.escapeHTML(v);
        }
        return replaceTag(msg, tag, v, false);
    }

    private static String _string(Object value) {
        return (value == null || value == NSKeyValueCoding.NullValue) ? "" : value.toString();
    }

    private static Pattern _tagPattern(String tag) {
        return Pattern.compile("<\\s*" + Pattern.quote(tag) + "\\s*>|%" + Pattern.quote(tag) + "%", Pattern.CASE_INSENSITIVE);
    }
}
