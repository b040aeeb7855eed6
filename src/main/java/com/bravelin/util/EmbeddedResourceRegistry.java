package com.bravelin.util;

import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSMutableArray;

import java.io.File;
import java.net.URLConnection;
import java.util.regex.Pattern;

/**
 * Resources (images, attachments) to be sent inside a mail message. Each registered resource gets
 * an id, its index in the registry; the message text refers to it with a marker carrying that id:
 * <code>&lt;@@@WHD_IMAGE_MARKER@@@ id="3"&gt;</code> for an inline image (replaced by a
 * "cid:" reference) or <code>&lt;@@@WHD_ATTACHMENT_MARKER@@@ id="3"&gt;</code> for an attachment
 * placed at that point of the message.
 */
public class EmbeddedResourceRegistry {

    private static final Pattern _imageMarkerPattern = Pattern.compile("<@@@WHD_IMAGE_MARKER@@@ id=\"(\\d+)\">");
    private static final Pattern _attachmentMarkerPattern = Pattern.compile("<@@@WHD_ATTACHMENT_MARKER@@@ id=\"(\\d+)\">");

    private final NSMutableArray _resources = new NSMutableArray();
    private final String _registryId = Long.toHexString(System.currentTimeMillis()) + "." + Integer.toHexString(System.identityHashCode(this));

    /** Marker of an inline image; group 1 is the resource id. */
    public static Pattern imageMarkerPattern() {
        return _imageMarkerPattern;
    }

    /** Marker of an attachment; group 1 is the resource id. */
    public static Pattern attachmentMarkerPattern() {
        return _attachmentMarkerPattern;
    }

    /**
     * Registers the data as an inline resource named after the path and returns its id. Data
     * already registered under the same path keeps its id.
     */
    public synchronized int registerResourceWithPath(NSData data, String path) {
        for (int i = 0; i < _resources.count(); i++) {
            Resource r = (Resource)_resources.objectAtIndex(i);
            if (r.path().equals(path)) {
                return i;
            }
        }
        int id = _resources.count();
        _resources.addObject(new Resource(id, data, path, "inline"));
        return id;
    }

    /** Number of registered resources. */
    public synchronized int count() {
        return _resources.count();
    }

    /** The resource with the id; an unknown id throws IndexOutOfBoundsException. */
    public synchronized Resource resourceForId(int id) {
        if (id < 0 || id >= _resources.count()) {
            throw new IndexOutOfBoundsException("No embedded resource with id " + id);
        }
        return (Resource)_resources.objectAtIndex(id);
    }

    public String toString() {
        return "EmbeddedResourceRegistry(" + count() + " resources)";
    }

    /** One registered resource. */
    public class Resource {
        private final int _id;
        private final NSData _data;
        private final String _path;
        private final String _disposition;

        Resource(int id, NSData data, String path, String disposition) {
            _id = id;
            _data = (data == null) ? new NSData() : data;
            _path = (path == null) ? ("resource" + id) : path;
            _disposition = disposition;
        }

        public NSData data() {
            return _data;
        }

        public String path() {
            return _path;
        }

        public String fileName() {
            return new File(_path).getName();
        }

        /** The MIME type guessed from the file name; octet-stream when unknown. */
        public String contentType() {
            String type = URLConnection.guessContentTypeFromName(fileName());
            return (type == null) ? "application/octet-stream" : type;
        }

        /** The content id the message refers to ("cid:" + contentId()). */
        public String contentId() {
            return "whd" + _id + "." + _registryId;
        }

        public String contentDisposition() {
            return _disposition + "; filename=\"" + fileName() + "\"";
        }
    }
}
