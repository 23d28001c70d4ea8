package com.zenterex.yipeitong.utils;

import java.io.File;

/**
 * File helpers of the video module.
 */
public class FileUtils {

    /**
     * Deletes the files in the folder and keeps the folder (and any folder inside it).
     *
     * @return true when path is a folder and each of its files was deleted
     */
    public static boolean deleteFileNotDir(String path) {
        File[] files = new File(path).listFiles();
        if (files == null) {
            return false;
        }
        boolean deleted = true;
        for (File file : files) {
            if (file.isFile()) {
                deleted &= file.delete();
            }
        }
        return deleted;
    }
}
