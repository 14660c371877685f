/*
 * Computes the SHA-256 of a file's bytes and renders it as hex, for the plugin market to compare
 * with the key the server sends for the file. There is one static method and no state.
 */
package com.huawei.pluginmarket.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests of downloaded plugin files, compared with the key the server gives for each file.
 */
public class EncryptionUtils {
    private static final String TAG = "EncryptionUtils";

    private EncryptionUtils() {
    }

    /**
     * SHA-256 of the file's contents as lower-case hex, for example "e3b0c442...b855" for an empty
     * file. Returns "" when the file cannot be read, so the caller treats the file as invalid.
     *
     * @param file downloaded plugin file
     * @param version the file's version as given by the server; only logged, the digest covers the
     *            contents alone
     * @return hex digest, or "" on failure
     */
    public static String getSha256ContentsDigest(File file, long version) {
        Log.d(TAG, "digest of " + file.getName() + ", version " + version);
        InputStream inputStream = null;
        try {
            // SHA-256 is an algorithm every Java platform must offer, yet the checked exception is
            // still caught and turned into the same empty result.
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            inputStream = new FileInputStream(file);
            // Reading 8 KB at a time keeps memory flat however large the plugin file is; read
            // returns -1 only at the end, so an empty file never enters the loop.
            byte[] buffer = new byte[8192];
            int len = inputStream.read(buffer);
            while (len != -1) {
                messageDigest.update(buffer, 0, len);
                len = inputStream.read(buffer);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : messageDigest.digest()) {
                // Masking with 0xff turns the signed byte into 0..255, and %02x pads it to two
                // digits, so byte 0x0a gives "0a" and a full digest is always 64 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            Log.e(TAG, "digest failed: " + e.getMessage());
            return "";
        } finally {
            // The stream is still null when the file could not be opened, because the
            // FileNotFoundException thrown by the constructor is an IOException caught above.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "close failed: " + e.getMessage());
                }
            }
        }
    }
}
