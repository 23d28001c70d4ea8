/*
 * Deletes a path from the file system and reports success as a boolean. delete chooses between
 * single-file and directory removal, and deleteDirectory recurses so that contents go before the
 * directory that holds them. A missing path or the first failed deletion returns false and is
 * logged. Anything already removed stays removed.
 */
package com.telrenix.survey.utils;

import android.util.Log;

import java.io.File;

/**
 * 文件的删除工具类
 */
public class FileUtil {

    /**
     * A path that exists but is neither a file nor a directory goes to deleteDirectory, which then
     * fails its isDirectory check.
     */
    public static boolean delete(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            Log.i("deleteFile", "删除文件失败:" + filePath + "不存在！");
            return false;
        } else {
            if (file.isFile()) {
                return deleteSingleFile(filePath);
            } else {
                return deleteDirectory(filePath);
            }
        }
    }

    /**
     * 删除单个文件
     *
     * @param filePath
     *            要删除的文件的文件名
     * @return 单个文件删除成功返回true，否则返回false
     */
    public static boolean deleteSingleFile(String filePath)
    {
        File file = new File(filePath);
        // 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
        if (file.exists() && file.isFile())
        {
            // File.delete reports failure by returning false rather than throwing, so a locked or
            // protected file ends up in the else branch.
            if (file.delete())
            {
                Log.i("deleteFile", "Copy_Delete.deleteSingleFile: 删除单个文件" + filePath
                        + "成功！");
                return true;
            }
            else
            {
                Log.i("deleteFile", "删除单个文件" + filePath + "失败！");
                return false;
            }
        }
        else
        {
            Log.i("deleteFile", "删除单个文件失败：" + filePath + "不存在！");
            return false;
        }
    }

    public static boolean deleteDirectory(String directoryPath)
    {
        // 如果dir不以文件分隔符结尾，自动添加文件分隔符
        if (!directoryPath.endsWith(File.separator))
        {
            directoryPath = directoryPath + File.separator;
        }
        File dirFile = new File(directoryPath);
        // 如果dir对应的文件不存在，或者不是一个目录，则退出
        if (!dirFile.exists() || !dirFile.isDirectory())
        {
            Log.i("deleteFile", "删除目录失败：" + directoryPath + "不存在！");
            return false;
        }
        boolean flag = true;
        // 删除文件夹下的所有文件(包括子目录)
        File[] files = dirFile.listFiles();
        // null when the directory cannot be listed
        if (files == null) return false;
        // Entries that are neither files nor directories are skipped and leave flag unchanged.
        for (int i = 0; i < files.length; i++)
        {
            // 删除子文件
            if (files[i].isFile())
            {
                flag = deleteSingleFile(files[i].getAbsolutePath());
                if (!flag)
                {
                    // The loop stops at the first failure. For example, if the second of three
                    // files fails, the first is already gone, the third remains and the directory
                    // is kept.
                    break;
                }
            }
            // 删除子目录
            else if (files[i].isDirectory())
            {
                // Recursion goes as deep as the directory nesting, and a failure anywhere below
                // makes every enclosing call fail too.
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag)
                {
                    break;
                }
            }
        }
        if (!flag)
        {
            Log.i("deleteFile", "删除目录失败！");
            return false;
        }
        // 删除当前目录
        if (dirFile.delete())
        {
            Log.i("deleteFile", "Copy_Delete.deleteDirectory: 删除目录" + directoryPath
                    + "成功！");
            return true;
        }
        else
        {
            // Only this failure returns false without writing a log line.
            return false;
        }
    }
}
