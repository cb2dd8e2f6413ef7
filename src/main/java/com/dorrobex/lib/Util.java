/*
 * Copies a whole InputStream into a file through a reused 8 KB buffer.
 */
package com.dorrobex.lib;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Util {
    /**
     * Writes the whole stream to the file at path, replacing what it held, and closes both.
     */
    public static void WriteFileByInputStream(String path, InputStream is) throws IOException {
        try (InputStream in = is; OutputStream out = new FileOutputStream(path)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Only the count just read is written, since any read, and usually the last, can
                // fill less than the buffer.
                out.write(buffer, 0, read);
            }
        }
    }
}
