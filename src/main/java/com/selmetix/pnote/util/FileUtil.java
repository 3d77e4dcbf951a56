/*
 * Builds paths under the app's external files directory and reads whole files into memory, logging
 * any failure.
 */
package com.selmetix.pnote.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class FileUtil {

    /**
     * 应用外部文件目录下的文件路径
     */
    public static String getSavePath(Context context, String name) {
        return new File(context.getExternalFilesDir(null), name).getAbsolutePath();
    }

    /**
     * 读取整个文件，读取失败时返回空数组
     */
    public static byte[] readFile(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            PNoteLogger.e("读取文件失败：" + path + "," + e.getMessage());
            // A failed read and an empty file both give a zero-length array, so callers cannot
            // tell them apart.
            return new byte[0];
        }
    }
}
