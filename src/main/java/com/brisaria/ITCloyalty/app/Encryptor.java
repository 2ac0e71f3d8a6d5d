/*
 * Seals and opens texts with AES-GCM; the key is read from the settings and decoded on every call,
 * and any failure, such as a wrong key or altered text, surfaces as IllegalStateException.
 */
package com.brisaria.ITCloyalty.app;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible text cipher: AES-GCM under the app's key (setting ENCRYPTION_KEY, Base64). A cipher
 * text is Base64 of a random 12-byte nonce followed by the sealed text.
 */
public class Encryptor {

    private static final int NONCE_LENGTH = 12;

    public String encrypt(String plainText) {
        try {
            byte[] nonce = new byte[NONCE_LENGTH];
            // A fresh random nonce per call, so two encryptions of one text differ.
            new SecureRandom().nextBytes(nonce);
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, nonce).doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            // The 128-bit tag adds 16 bytes: a 5-byte text gives 12 + 5 + 16 = 33 bytes, 44 Base64
            // characters.
            byte[] out = new byte[NONCE_LENGTH + sealed.length];
            System.arraycopy(nonce, 0, out, 0, NONCE_LENGTH);
            System.arraycopy(sealed, 0, out, NONCE_LENGTH, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    public String decrypt(String cipherText) {
        try {
            byte[] in = Base64.decode(cipherText, Base64.NO_WRAP);
            // The first 12 bytes are the nonce written by encrypt; the rest is the sealed text
            // with its tag.
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(in, NONCE_LENGTH));
            // doFinal checks the tag, so a changed byte or a different key throws instead of
            // returning wrong text.
            return new String(cipher.doFinal(in, NONCE_LENGTH, in.length - NONCE_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("Decryption failed", e);
        }
    }

    private static Cipher cipher(int mode, byte[] nonce) throws Exception {
        byte[] key = Base64.decode(AppConfig.getValue("ENCRYPTION_KEY"), Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        return cipher;
    }
}
