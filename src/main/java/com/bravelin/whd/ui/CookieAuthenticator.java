/*
 * Login cookies of the help desk. The login id cookie (with the subscriber id) fills the login
 * form; with auto-login allowed, the password cookie lets a returning user in without typing
 * the password. The password cookie never holds the password: it holds an MD5 digest of the login
 * id and the user's stored password, so it stops working once the password changes.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MD5;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Preference;
import com.bravelin.whd.util.UserAuthenticator;
import com.webobjects.appserver.WOCookie;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSDictionary;

import org.apache.log4j.Logger;

public class CookieAuthenticator {
    private static Logger _logger = LoggerUtils.getLogger(CookieAuthenticator.class);

    public static final String LOGIN_ID_COOKIE = "whdLoginId";
    public static final String SUBSCRIBER_ID_COOKIE = "whdSubscriberId";
    public static final String PASSWORD_COOKIE = "whdPasswordToken";

    /** Cookies last a year. */
    private static final int COOKIE_TIMEOUT = 365 * 24 * 3600;

    private static WOCookie _cookie(String name, String value, int timeOut) {
        WOCookie cookie = new WOCookie(name, value);
        cookie.setPath("/");
        cookie.setTimeOut(timeOut);
        return cookie;
    }

    private static String _cookieValue(WORequest aRequest, String name) {
        if (aRequest == null) {
            return null;
        }
        String value = aRequest.cookieValueForKey(name);
        return (value == null || value.length() == 0) ? null : value;
    }

    /** The login id kept by setUsernameCookie, or null. */
    public static String usernameFromCookie(WORequest aRequest) {
        String value = _cookieValue(aRequest, LOGIN_ID_COOKIE);
        return value == null ? null : java.net.URLDecoder.decode(value, java.nio.charset.StandardCharsets.UTF_8);
    }

    /** The subscriber id kept by setUsernameCookie, or null. */
    public static Integer subscriberIdFromCookie(WORequest aRequest) {
        String value = _cookieValue(aRequest, SUBSCRIBER_ID_COOKIE);
        if (value == null) {
            return null;
        }
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            _logger.debug("Bad subscriber id cookie: " + value);
            return null;
        }
    }

    /** Keeps the login id and the subscriber id (when known) for the next login. */
    public static void setUsernameCookie(WOResponse aResponse, String loginId, Number subscriberId) {
        if (aResponse == null || loginId == null) {
            return;
        }
        aResponse.addCookie(_cookie(LOGIN_ID_COOKIE,
                java.net.URLEncoder.encode(loginId, java.nio.charset.StandardCharsets.UTF_8), COOKIE_TIMEOUT));
        if (subscriberId != null) {
            aResponse.addCookie(_cookie(SUBSCRIBER_ID_COOKIE, String.valueOf(subscriberId.intValue()), COOKIE_TIMEOUT));
        }
    }

    /** Sets the password token of the user, for auto-login with the login id cookie. */
    public static void setAuthenticationCookies(WOResponse aResponse, HelpdeskUser aUser) {
        if (aResponse == null || aUser == null) {
            return;
        }
        aResponse.addCookie(_cookie(PASSWORD_COOKIE, _token(aUser), COOKIE_TIMEOUT));
    }

    public static void clearLoginIdCookie(WOResponse aResponse) {
        aResponse.addCookie(_cookie(LOGIN_ID_COOKIE, "", 0));
    }

    public static void clearPasswordCookie(WOResponse aResponse) {
        aResponse.addCookie(_cookie(PASSWORD_COOKIE, "", 0));
    }

    private static String _token(HelpdeskUser aUser) {
        return MD5.encrypt(aUser.subscriberId() + ":" + aUser.rdn() + ":" + aUser.password());
    }

    /**
     * The user the login id and password token cookies name.
     *
     * @throws UserAuthenticator.AuthenticationException when a cookie is missing, the user is
     *         not found or the token does not match the user's present password
     */
    public static HelpdeskUser helpdeskUserForCookiesInRequest(EOEditingContext ec, WORequest aRequest,
            Preference aPreference, NSDictionary translationDict) throws UserAuthenticator.AuthenticationException {
        String loginId = usernameFromCookie(aRequest);
        String token = _cookieValue(aRequest, PASSWORD_COOKIE);
        if (loginId == null || token == null) {
            throw new UserAuthenticator.AuthenticationException("No login cookies.");
        }
        HelpdeskUser aUser = UserAuthenticator.helpdeskUserForLoginId(ec, loginId, aPreference, translationDict);
        if (aUser == null || aUser.password() == null || !token.equals(_token(aUser))) {
            throw new UserAuthenticator.AuthenticationException("Login cookies do not match.");
        }
        return aUser;
    }
}
