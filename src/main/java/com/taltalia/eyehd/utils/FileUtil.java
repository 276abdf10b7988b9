/*
 * Static java.io.File helpers: deleting the plain files directly inside a folder, testing a folder
 * for entries, and creating a folder together with its missing parents.
 */
package com.taltalia.eyehd.utils;

import java.io.File;

@SuppressWarnings("JavaDoc")
public class FileUtil {
    /**
     * 根据指定的文件路径，删除该文件夹内的所有文件
     */
    public static boolean deleteFilesIn(String folderPath) {
        File file = new File(folderPath);
        // Stays false unless a regular file is found, so a missing path, a non-directory or a
        // folder holding only subfolders gives false; subfolders are never entered.
        boolean deleted = false;
        // 判断文件是否存在
        if (!file.exists()) {
            return false;
        }
        // 判断是否是文件夹
        if (file.isDirectory()) {
            String[] tempList = file.list();
            File temp = null;
            // A folder with no entries counts as success.
            if (tempList == null || tempList.length == 0) {
                return true;
            }
            for (int i = 0; i < tempList.length; i++) {
                // Avoids a doubled separator: "/a/" + "x" and "/a" + "/" + "x" both give "/a/x".
                if (folderPath.endsWith(File.separator)) {
                    temp = new File(folderPath + tempList[i]);
                } else {
                    temp = new File(folderPath + File.separator + tempList[i]);
                }
                if (temp.isFile()) {
                    temp.delete();
                    deleted = true;
                }
            }
        }
        return deleted;
    }

    public static boolean isDirEmpty(String path) {
        File dir = new File(path);
        // Returns true also for a missing path or a plain file; only a directory with at least one
        // entry gives false.
        if (dir.isDirectory() && (dir.list().length > 0)) {
            return false;
        }
        return true;
    }

    public static void makeDirs(String path) {
        new File(path).mkdirs();
    }
}
