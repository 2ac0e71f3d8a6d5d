/*
 * Computes a Base64 SHA-256 digest of certificate bytes for comparison with APP_SIGNATURE. That
 * field is read from AppConfig once, when the class loads, and is not final, so tests can reassign
 * it.
 */
package com.brisaria.ITCloyalty.app;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes the app's signing certificate. APP_SIGNATURE is the hash the release certificate is expected
 * to have (setting APP_SIGNATURE).
 */
public class SignatureHasher {

    public static String APP_SIGNATURE = AppConfig.getValue("APP_SIGNATURE");

    /** SHA-256 of the certificate, Base64. */
    public static String hash(byte[] certificate) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Base64.DEFAULT ends the text with a newline, which is why the tests trim the hash before
        // comparing it.
        return Base64.encodeToString(digest.digest(certificate), Base64.DEFAULT);
    }
}
