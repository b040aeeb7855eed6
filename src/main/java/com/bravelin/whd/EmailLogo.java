package com.bravelin.whd;

/**
 * Logo image embedded in e-mails sent by the help desk: a custom logo of its own record
 * (Preference.emailLogo() answers it as a CustomLogo).
 */
public class EmailLogo extends CustomLogo {
}
