/*
 * Reads a whole game file into memory by path, preferring resPath + path on disk and otherwise the
 * bundled asset "bin" + path; resPath and Global.main must be set before the first call.
 */
package com.peltavio.heros.version;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Game files: the copy under resPath, else the one shipped in the app's assets under bin/.
 */
public class ResManager {
    public static String resPath;

    public static byte[] getRes(String path) {
        File file = new File(resPath + path);
        // path is expected to start with "/", e.g. "/js/a.js" reads resPath + "/js/a.js" or the
        // asset "bin/js/a.js".
        try (InputStream in = file.isFile() ? new FileInputStream(file) : Global.main.getAssets().open("bin" + path)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buff = new byte[4096];
            int len;
            while ((len = in.read(buff)) != -1) {
                bos.write(buff, 0, len);
            }
            return bos.toByteArray();
        } catch (IOException e) {
            // A missing asset or a read error gives an empty array, which CustomWebView treats as
            // "not available locally".
            return new byte[0];
        }
    }
}
