/*
 * Writes a byte array to a file, creating missing parent directories first; an IOException is
 * logged with the file and message, then swallowed.
 */
package com.peltavio.heros.version;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

    public static void writeFile(File file, byte[] data) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // FileOutputStream without append mode replaces any existing file contents.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            Log.e("FileUtils", "write " + file + ": " + e.getMessage());
        }
    }
}
