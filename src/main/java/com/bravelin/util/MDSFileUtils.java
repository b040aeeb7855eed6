package com.bravelin.util;

import com.webobjects.foundation.NSArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * File helpers: deleting a folder tree and writing a folder tree into a zip stream.
 */
public class MDSFileUtils {

    /** Deletes the file or the folder with everything in it. Returns true when nothing is left. */
    public static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    deleteDir(children[i]);
                }
            }
        }
        return dir.delete() || !dir.exists();
    }

    /**
     * Writes the files below the folder into the zip stream, each under its path relative to the
     * folder (prefixed with the folder's own name when includeDirName is set). Files whose names
     * end with one of the excluded suffixes are left out.
     */
    public static void zipDir(String dirPath, ZipOutputStream zos, boolean includeDirName, NSArray excludedSuffixes) throws IOException {
        File dir = new File(dirPath);
        if (!dir.isDirectory()) {
            throw new IOException("Not a folder: " + dirPath);
        }
        _zipFiles(dir, includeDirName ? dir.getName() + "/" : "", zos, excludedSuffixes);
    }

    private static void _zipFiles(File dir, String prefix, ZipOutputStream zos, NSArray excludedSuffixes) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        java.util.Arrays.sort(files);
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            String entryName = prefix + file.getName();
            if (file.isDirectory()) {
                zos.putNextEntry(new ZipEntry(entryName + "/"));
                zos.closeEntry();
                _zipFiles(file, entryName + "/", zos, excludedSuffixes);
            } else if (!_isExcluded(file.getName(), excludedSuffixes)) {
                zos.putNextEntry(new ZipEntry(entryName));
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        zos.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                zos.closeEntry();
            }
        }
    }

    private static boolean _isExcluded(String name, NSArray excludedSuffixes) {
        if (excludedSuffixes == null) {
            return false;
        }
        for (Enumeration suffixEnum = excludedSuffixes.objectEnumerator(); suffixEnum.hasMoreElements(); ) {
            if (name.endsWith(suffixEnum.nextElement().toString())) {
                return true;
            }
        }
        return false;
    }
}
