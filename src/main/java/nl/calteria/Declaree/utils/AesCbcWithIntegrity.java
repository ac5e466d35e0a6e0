package nl.calteria.Declaree.utils;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128-CBC encryption with an HMAC-SHA256 over iv and ciphertext. Used to keep the token
 * encrypted at rest.
 */
public class AesCbcWithIntegrity {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String HMAC_ALGORITHM = "HmacSHA256";
    private static final int AES_KEY_LENGTH = 16;
    private static final int IV_LENGTH = 16;

    /**
     * Derives both keys from the given secret: the AES key is the first 16 bytes of
     * SHA-256("enc:" + secret), the HMAC key is SHA-256("mac:" + secret). The same secret always
     * gives the same keys.
     */
    public static SecretKeys keys(String secret) throws GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] encKey = Arrays.copyOf(digest.digest(("enc:" + secret).getBytes(UTF_8)), AES_KEY_LENGTH);
        byte[] macKey = digest.digest(("mac:" + secret).getBytes(UTF_8));
        return new SecretKeys(new SecretKeySpec(encKey, "AES"), new SecretKeySpec(macKey, HMAC_ALGORITHM));
    }

    /**
     * Encrypts the UTF-8 bytes of plaintext under a fresh random IV.
     */
    public static CipherTextIvMac encrypt(String plaintext, SecretKeys secretKeys) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);

        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, secretKeys.mConfidentialityKey, new IvParameterSpec(iv));
        byte[] cipherText = cipher.doFinal(plaintext.getBytes(UTF_8));

        byte[] mac = generateMac(iv, cipherText, secretKeys.mIntegrityKey);
        return new CipherTextIvMac(cipherText, iv, mac);
    }

    /**
     * Checks the MAC before decrypting; a mismatch throws GeneralSecurityException.
     */
    public static String decryptString(CipherTextIvMac civ, SecretKeys secretKeys) throws GeneralSecurityException {
        byte[] mac = generateMac(civ.mIv, civ.mCipherText, secretKeys.mIntegrityKey);
        if (!MessageDigest.isEqual(mac, civ.mMac)) {
            throw new GeneralSecurityException("MAC check failed");
        }

        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, secretKeys.mConfidentialityKey, new IvParameterSpec(civ.mIv));
        return new String(cipher.doFinal(civ.mCipherText), UTF_8);
    }

    private static byte[] generateMac(byte[] iv, byte[] cipherText, SecretKey integrityKey) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(HMAC_ALGORITHM);
        mac.init(integrityKey);
        mac.update(iv);
        return mac.doFinal(cipherText);
    }

    public static class SecretKeys {

        private final SecretKey mConfidentialityKey;
        private final SecretKey mIntegrityKey;

        private SecretKeys(SecretKey confidentialityKey, SecretKey integrityKey) {
            mConfidentialityKey = confidentialityKey;
            mIntegrityKey = integrityKey;
        }
    }

    /**
     * Ciphertext with its IV and MAC. The string form is "base64(iv):base64(mac):base64(ciphertext)".
     */
    public static class CipherTextIvMac {

        private final byte[] mCipherText;
        private final byte[] mIv;
        private final byte[] mMac;

        private CipherTextIvMac(byte[] cipherText, byte[] iv, byte[] mac) {
            mCipherText = cipherText;
            mIv = iv;
            mMac = mac;
        }

        /**
         * Parses the form written by toString. Text with other than three parts throws
         * IllegalArgumentException, as does invalid base64.
         */
        public CipherTextIvMac(String ivMacCipherText) {
            String[] parts = ivMacCipherText.split(":");
            if (parts.length != 3) {
                throw new IllegalArgumentException("Cannot parse iv:mac:ciphertext");
            }
            mIv = Base64.decode(parts[0], Base64.NO_WRAP);
            mMac = Base64.decode(parts[1], Base64.NO_WRAP);
            mCipherText = Base64.decode(parts[2], Base64.NO_WRAP);
        }

        @Override
        public String toString() {
            return Base64.encodeToString(mIv, Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(mMac, Base64.NO_WRAP) + ":"
                    + Base64.encodeToString(mCipherText, Base64.NO_WRAP);
        }
    }
}
