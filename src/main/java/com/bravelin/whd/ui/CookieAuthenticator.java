package com.bravelin.whd.ui;

public class CookieAuthenticator {
}
