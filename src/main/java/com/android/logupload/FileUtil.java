/*
 * Static helpers for the on-disk log files: list the .xlog files in one directory, pick today's
 * file for upload, measure and delete files, and copy a file through NIO channels.
 * getUploadFileName builds on listXlogFiles and getCurrentDate. getFileLength returns 0 instead of
 * failing, and the upload check reads that 0 as nothing to send.
 */
package com.android.logupload;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FileUtil {
    /**
     * 复制文件，如果目录文件不存在，新建目录；如果文件不存在，新建文件
     *
     * @param srcPath  源文件目录
     * @param srcName  原文件名
     * @param destPath 目标文件目录
     * @param destName 目标文件名
     * @return 是否复制成功
     */
    public static boolean copyFile(String srcPath, String srcName, String destPath, String destName) throws IOException {
        // Stays true unless opening or copying throws; those errors are logged and turned into
        // false, but an IOException from close in finally still reaches the caller.
        boolean flag = true;
        FileChannel src = null;
        FileChannel dest = null;
        File pathFile = new File(destPath);
        File destFile = new File(destPath, destName);
        try {
            if (!pathFile.exists()) {
                pathFile.mkdirs();
            }
            if (!destFile.exists()) {
                pathFile.createNewFile();
            }
            // Paths here are joined by concatenation, so srcPath and destPath need a trailing
            // separator.
            src = new FileInputStream(srcPath + srcName).getChannel();
            dest = new FileOutputStream(destPath + destName).getChannel();
            // 开始复制文件
            dest.transferFrom(src, 0, src.size());
        } catch (Exception e) {
            Log.w("FileUtil" + "copyNio", "error occur while copy", e);
            flag = false;
        } finally {
            if (src != null) {
                src.close();
            }
            if (dest != null) {
                dest.close();
            }
        }
        return flag;
    }

    public static String getUploadFileName(String fileDir) {
        try {
            ArrayList<String> fileNames = listXlogFiles(fileDir);
            // get today
            String date = "";
            String currentDate = getCurrentDate();
            for (String s : fileNames) {
                // The date is the text between the last underscore and the first dot, so a name
                // ending in _yyyyMMdd.xlog with today's date sets date.
                String[] strArr = s.split("_");
                if (strArr.length > 0) {
                    String str = strArr[strArr.length - 1].split("\\.")[0];
                    if (str.equals(currentDate)) {
                        date = str;
                    }
                }
            }
            for (String name : fileNames) {
                // If no name matched today, date stays empty and every name contains it, so the
                // first listed file is returned; an empty list or any exception gives "".
                if (name.contains(date)) {
                    Log.i("FileUtil", "getUploadFileName: " + name);
                    return name;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getCurrentDate() {
        Date date = new Date();
        // Uses the device's default time zone, so "today" follows local time.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        String str = format.format(date);
        Log.i("FileUtil", "getCurrentDate:" + str);
        return str;
    }

    public static ArrayList<String> listXlogFiles(final String path) {
        ArrayList<String> fileNames = new ArrayList<>();
        File file = new File(path);
        File[] fileArr = file.listFiles();
        // Scans only the top level and skips directories; the suffix test ignores case and
        // surrounding spaces.
        for (int i = 0; i < fileArr.length; i++) {
            if (fileArr[i].isDirectory()) {
                continue;
            }
            String name = fileArr[i].getName();
            if (name.trim().toLowerCase().endsWith(".xlog")) {
                fileNames.add(name);
            }
        }
        return fileNames;
    }

    public static void deleteCacheFile(String path, String name) {
        try {
            File file = new File(path, name);
            if (file.exists()) {
                Log.i("FileUtil", "delete Cache File:" + path + name);
                // The result of delete is not checked.
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static long getFileLength(String path) {
        File file = new File(path);
        // For an empty file name the path is the directory itself, so this returns 0.
        if (!file.exists() || !file.isFile()) {
            return 0;
        }
        long length = file.length();
        Log.i("FileUtil", "getFileLength:" + path + " length:" + length);
        return length;
    }
}
