/* Stand-in for the WebObjects class com.webobjects.appserver.WOResourceManager, written from this project's callers. */
package com.webobjects.appserver;

import com.webobjects.foundation.NSArray;

import java.io.InputStream;
import java.net.URLConnection;

/**
 * Finds the application's resources on the class path: under <code>/WebServerResources/</code>,
 * under <code>/&lt;framework&gt;/</code> when a framework is named, then at the root.
 */
public class WOResourceManager {

    public WOResourceManager() {
    }

    /** The resource's content, or null when there is no such resource. */
    public InputStream inputStreamForResourceNamed(String aResourceName, String aFrameworkName, NSArray aLanguageList) {
        String name = aResourceName.startsWith("/") ? aResourceName.substring(1) : aResourceName;
        String[] candidates = aFrameworkName == null
                ? new String[] { "/WebServerResources/" + name, "/" + name }
                : new String[] { "/" + aFrameworkName + "/WebServerResources/" + name, "/" + aFrameworkName + "/" + name,
                        "/WebServerResources/" + name, "/" + name };
        for (String path : candidates) {
            InputStream in = WOResourceManager.class.getResourceAsStream(path);
            if (in != null) {
                return in;
            }
        }
        return null;
    }

    /** The MIME type for the resource's file name extension (application/octet-stream when unknown). */
    public String contentTypeForResourceNamed(String aResourcePath) {
        String type = aResourcePath == null ? null : URLConnection.guessContentTypeFromName(aResourcePath);
        if (type == null && aResourcePath != null) {
            String lower = aResourcePath.toLowerCase();
            if (lower.endsWith(".css")) {
                type = "text/css";
            } else if (lower.endsWith(".js")) {
                type = "text/javascript";
            } else if (lower.endsWith(".pdf")) {
                type = "application/pdf";
            } else if (lower.endsWith(".csv")) {
                type = "text/csv";
            }
        }
        return type == null ? "application/octet-stream" : type;
    }
}
