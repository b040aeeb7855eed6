/*
 * Prints the statements to paste into AppProperties for the version text below: the version, its
 * MD5 digest with the '{MD5}' prefix stripped, and the current time in epoch milliseconds as the
 * new ship time.
 */
package com.bravelin.whd;

import com.bravelin.util.MD5;

import java.util.Date;

/**
 * Prints the version hash and time codes to paste into AppProperties.
 */
public class AppValidator {

    /**
     * Must equal the VERSION in AppProperties for the printed digest to satisfy isVersionValid.
     */
    private static String VERSION = "9.1.6";
    
    public static void main(String[] args) {
        System.out.println("Version and time codings for Web Help Desk " + VERSION);
        System.out.println("Current time: " + new java.util.Date());
        System.out.println("\nUpdate AppProperties.java with these statements:");
        System.out.println("\tprivate static String VERSION = \"" + VERSION + "\";");
        System.out.println("\tprivate static String _ve = \""
                + MD5.encrypt(VERSION).replaceAll("\\{MD5\\}", "") + "\";");
        System.out.println("\tprivate static long _ms = " + new java.util.Date().getTime() + "L;");
    }
}
