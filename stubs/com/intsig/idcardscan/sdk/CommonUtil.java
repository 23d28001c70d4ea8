package com.intsig.idcardscan.sdk;

import java.io.File;

/** Stand-in for the Intsig SDK's file helper (not served here). */
public class CommonUtil {
    /** Deletes the file, or the folder with everything in it. */
    public static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }
}
