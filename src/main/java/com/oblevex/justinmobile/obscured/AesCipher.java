/*
 * Static helpers wrap javax.crypto Cipher for AES, DES and DESede work on raw byte arrays. Each
 * one builds an "ALG/MODE/PADDING" transformation from the enums and rethrows any
 * GeneralSecurityException as an IllegalStateException. A second group keeps an RSA key pair in
 * AndroidKeyStore under a caller-chosen alias, and getOrCreateKeyStore creates the pair on first
 * use. The public key wraps a random AES-128 key, which is saved Base64-encoded in
 * PreferenceStore, and the private key unwraps it before each AES/CBC/PKCS5Padding call in
 * encryptWithStoredKey and decryptWithStoredKey. isKeyMismatched signs fixed bytes with the stored
 * private key and compares an MD5 hex of the signature with a saved value. The instance members
 * form a separate path, in which encryptWithNewKeyPair must run before decryptToString on the same
 * object because it leaves the generated private key in a field.
 */
package com.oblevex.justinmobile.obscured;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * Encrypts and decrypts <code>byte[] </code> variables using AES, DES and 3DES algorithms,
 * and with RSA keys stored in the Android keystore.
 */
public class AesCipher {

    /**
     * Cipher algorithms
     */
    public enum CipherAlgorithm { AES, AESWrap, ARCFOUR, Blowfish, CCM, DES, DESede, DESedeWrap, ECIES, GCM, RC2, RC4, RC5, RSA };

    /**
     * Cipher modes
     */
    public enum CipherMode { NONE, CBC, CFB, CTR, CTS, ECB, OFB, PCBC };

    /**
     * Cipher paddings
     */
    public enum CipherPadding { NoPadding, ISO10126Padding, PKCS1Padding, PKCS5Padding, SSL3Padding };



    /**
     * Preference name under which encryptWithStoredKey saves the RSA-wrapped AES key as Base64,
     * and from which decryptWithStoredKey reads it back; both must use the same name or the stored
     * key is not found.
     */
    private static String storedKeyPreference = "KEYSTORE_CRYPT_KEY";

    /**
     * Sixteen zero bytes, one AES block, used as the IV by both stored-key methods.
     */
    private static byte[] zeroIv = new byte[] {
        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
    };

    /**
     * Sixteen 0xFF bytes, one AES block long, handed out as the shared array by getOnesIv.
     */
    private static byte[] onesIv = new byte[] {
        (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
        (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF
    };

    /**
     * Eight zero bytes, the DES and DESede block size, handed out as the shared array by
     * getZeroBlock.
     */
    private static byte[] zeroBlock = new byte[] {
        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
    };
    /**
     * Returns the field itself rather than a copy, as getOnesIv and getZeroBlock also do, so
     * anything written through the result persists for every later caller, including the
     * stored-key methods that use zeroIv.
     */
    public static byte[] getZeroIv(){
        return zeroIv;
    }

    public static byte[] getOnesIv(){
        return onesIv;
    }

    public static byte[] getZeroBlock(){
        return zeroBlock;
    }

    /**
     * A new zero IV: the peers never exchange the IV, so both start from zero.
     */
    public static byte[] generateIv() {
        // A fresh array on every call, so unlike getZeroIv the caller may fill or change it
        // without touching shared state; its 16 bytes match the AES block size.
        return new byte[16];
    }

    /**
     * Always AES; through encryptAes this applies the given mode with NoPadding.
     */
    public static byte[] encrypt(byte[] data, byte[] key, byte[] iv, CipherMode mode) {
        return encryptAes(data, key, iv, mode);
    }

    public static byte[] encrypt(byte[] data, byte[] key, byte[] iv, CipherMode mode, CipherPadding padding) {
        return encryptAes(data, key, iv, mode, padding);
    }

    /**
     * Inverse of the five-argument encrypt; both sides must pass the same key, IV, mode and
     * padding to recover the input.
     */
    public static byte[] decrypt(byte[] data, byte[] key, byte[] iv, CipherMode mode, CipherPadding padding) {
        return decryptAes(data, key, iv, mode, padding);
    }

    /**
     * Encrypts a <code>byte[]</code> using AES with NoPadding and the given mode
     * @param data <code>byte[]</code> to encrypt
     * @param key <code>byte[]</code> key
     * @param iv <code>byte[]</code> initialization vector
     * @param mode mode to encrypt
     * @return the data encrypted
     */
    public static byte[] encryptAes(byte[] data, byte[] key, byte[] iv, CipherMode mode){
        // With NoPadding in CBC, the input must be a whole number of 16-byte AES blocks: 32 bytes
        // encrypt to 32 bytes, while 20 bytes make doFinal fail, which surfaces as
        // IllegalStateException.
        return encryptAes(data, key, iv, mode, CipherPadding.NoPadding);
    }

    /**
     * Encrypts a <code>byte[]</code> using AES with a specific padding and cipher mode
     * @param data <code>byte[]</code> to encrypt
     * @param key <code>byte[]</code> key
     * @param iv <code>byte[]</code> initialization vector
     * @param mode mode to encrypt
     * @param padding padding to use
     * @return the data encrypted
     */
    public static byte[] encryptAes(byte[] data, byte[] key, byte[] iv, CipherMode mode, CipherPadding padding) {
        SecretKeySpec skeySpec;
        Cipher cipher;
        byte[] encrypted = null;
        try {
            // The key length selects the AES variant: 16, 24 or 32 bytes; other lengths fail when
            // init runs.
            skeySpec = new SecretKeySpec(key, CipherAlgorithm.AES.toString());
            // The format yields a transformation such as "AES/CBC/PKCS5Padding" from the enum
            // names, so the installed provider must accept that mode and padding for AES or
            // getInstance throws.
            cipher = Cipher.getInstance(String.format("%1$s/%2$s/%3$s", CipherAlgorithm.AES, mode.toString(), padding));
            // An IV is always passed, so the caller must supply one the mode accepts; for CBC that
            // is 16 bytes.
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv));
            encrypted = cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            // Every checked crypto failure (bad key length, unsupported transformation, wrong data
            // length, bad padding) is rethrown unchecked, with the original exception as its
            // cause.
            throw new IllegalStateException(e);
        }
        return encrypted;
    }

    /**
     * Decrypts a <code>byte[]</code> using AES with NoPadding and the given mode
     * @param data <code>byte[]</code> to decrypt
     * @param key <code>byte[]</code> key
     * @param iv <code>byte[]</code> initialization vector
     * @param mode mode to encrypt
     * @return the data decrypted
     */
    public static byte[] decryptAes(byte[] data, byte[] key, byte[] iv, CipherMode mode) {
        // Ciphertext made with a padding must be decrypted with the five-argument form and that
        // same padding.
        return decryptAes(data, key, iv, mode, CipherPadding.NoPadding);
    }

    /**
     * Decrypts a <code>byte[]</code> using AES with a padding and cipher mode
     * @param data <code>byte[]</code> to decrypt
     * @param key <code>byte[]</code> key
     * @param iv <code>byte[]</code> initialization vector
     * @param mode mode to encrypt
     * @param padding padding to use
     * @return the data decrypted
     */
    public static byte[] decryptAes(byte[] data, byte[] key, byte[] iv, CipherMode mode, CipherPadding padding) {
        SecretKeySpec skeySpec;
        Cipher cipher;
        byte[] clear = null;
        try {
            skeySpec = new SecretKeySpec(key, CipherAlgorithm.AES.toString());
            cipher = Cipher.getInstance(String.format("%1$s/%2$s/%3$s", CipherAlgorithm.AES, mode.toString(), padding));
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv));
            // With PKCS5Padding, a wrong key usually shows up here as BadPaddingException during
            // doFinal, wrapped like every other failure.
            clear = cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return clear;
    }

    /**
     * Encrypts a <code>byte[]</code> using DES with NoPadding and the given mode
     * @param data <code>byte[]</code> to encrypt
     * @param key <code>byte[]</code> key
     * @param iv <code>byte[]</code> initialization vector
     * @param mode mode to encrypt
     * @return the data encrypted
     */
    public static byte[] encryptDes(byte[] data, byte[] key, byte[] iv, CipherMode mode) {
        // DES uses 8-byte keys, IVs and blocks, so with NoPadding the data length must be a
        // multiple of 8; the transformation is built as in encryptAes, with the padding fixed.
        SecretKeySpec skeySpec;
        Cipher cipher;
        byte[] encrypted = null;
        try {
            skeySpec = new SecretKeySpec(key, CipherAlgorithm.DES.toString());
            cipher = Cipher.getInstance(String.format("%1$s/%2$s/%3$s", CipherAlgorithm.DES, mode.toString(), CipherPadding.NoPadding));
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv));
            encrypted = cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return encrypted;
    }

    /**
     * Decrypts a <code>byte[]</code> using DES with NoPadding and the given mode
     * @param data <code>byte[]</code> to decrypt
     * @param key <code>byte[]</code> key
     * @param iv <code>byte[]</code> initialization vector
     * @param mode mode to encrypt
     * @return the data decrypted
     */
    public static byte[] decryptDes(byte[] data, byte[] key, byte[] iv, CipherMode mode) {
        // With NoPadding, any trailing fill the sender added stays in the output for the caller to
        // strip.
        SecretKeySpec skeySpec;
        Cipher cipher;
        byte[] clear = null;
        try {
            skeySpec = new SecretKeySpec(key, CipherAlgorithm.DES.toString());
            cipher = Cipher.getInstance(String.format("%1$s/%2$s/%3$s", CipherAlgorithm.DES, mode.toString(), CipherPadding.NoPadding));
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv));
            clear = cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return clear;
    }

    /**
     * 3DES algorithm. Encrypts a <code>byte[]</code> using DESede with NoPadding and the given mode
     * @param data <code>byte[]</code> to encrypt
     * @param key <code>byte[]</code> key
     * @param iv <code>byte[]</code> initialization vector
     * @param mode mode to encrypt
     * @return the data encrypted
     */
    public static byte[] encryptDesEde(byte[] data, byte[] key, byte[] iv, CipherMode mode) {
        // DESede takes a triple-length DES key, normally 24 bytes, with the same 8-byte block and
        // IV as DES.
        SecretKeySpec skeySpec;
        Cipher cipher;
        byte[] encrypted = null;
        try {
            skeySpec = new SecretKeySpec(key, CipherAlgorithm.DESede.toString());
            cipher = Cipher.getInstance(String.format("%1$s/%2$s/%3$s", CipherAlgorithm.DESede, mode.toString(), CipherPadding.NoPadding));
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv));
            encrypted = cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return encrypted;
    }

    /**
     * 3DES algorithm. Decrypts a <code>byte[]</code> using DESede with NoPadding and the given mode
     * @param data <code>byte[]</code> to decrypt
     * @param key <code>byte[]</code> key
     * @param iv <code>byte[]</code> initialization vector
     * @param mode mode to encrypt
     * @return the data decrypted
     */
    public static byte[] decryptDesEde(byte[] data, byte[] key, byte[] iv, CipherMode mode) {
        // Also the per-block step that decryptDesChain calls for DESede.
        SecretKeySpec skeySpec;
        Cipher cipher;
        byte[] clear = null;
        try {
            skeySpec = new SecretKeySpec(key, CipherAlgorithm.DESede.toString());
            cipher = Cipher.getInstance(String.format("%1$s/%2$s/%3$s", CipherAlgorithm.DESede, mode.toString(), CipherPadding.NoPadding));
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv));
            clear = cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return clear;
    }

    /**
     * (3)DES chain decryption. Each 8 byte block is XORed with the previous decrypted block
     * (the iv for the first one) and then decrypted.
     * @param data data to decrypt
     * @param key key used to encrypt
     * @param iv initialization vector
     * @return the data unencrypted
     */
    public static byte[] decryptDesChain(CipherAlgorithm algorithm, byte[] data, byte[] key, byte[] iv) {
        // Empty input passes and returns an empty array; any other length must be a multiple of 8.
        // For example, 12 bytes throw, while 16 bytes run two passes, at offsets 0 and 8.
        if ((data.length != 0) && ((data.length % 8) != 0)) {
            throw new InvalidParameterException("Data length");
        }
        // Its initial zeros are never read, because the first pass XORs with iv; after that it
        // holds the last 8 decrypted bytes.
        byte[] prevDecrypted = new byte[8];
        // Same length as the input; for an algorithm other than DES or DESede no pass writes into
        // it, so the result stays all zeros.
        byte[] dataDecrypted = new byte[data.length];
        for (int i = 0; i < data.length; i += 8) {
            if ((algorithm == CipherAlgorithm.DESede) || (algorithm == CipherAlgorithm.DES)) {
                byte[] currCipherText = Arrays.copyOfRange(data, i, i + 8);
                byte[] xoredBlock;
                if (i != 0) {
                    xoredBlock = xorBytes(prevDecrypted, currCipherText);
                } else {
                    // xorBytes needs equal lengths, so iv must be exactly 8 bytes or the first
                    // pass throws InvalidParameterException.
                    xoredBlock = xorBytes(iv, currCipherText);
                }
                if (algorithm == CipherAlgorithm.DESede) {
                    // Each XORed block is decrypted alone in CBC mode with the same iv, so that
                    // single-block CBC step also XORs its raw output with iv before the result
                    // becomes prevDecrypted.
                    prevDecrypted = decryptDesEde(xoredBlock, key, iv, CipherMode.CBC);
                }
                else {
                    prevDecrypted = decryptDes(xoredBlock, key, iv, CipherMode.CBC);
                }
                System.arraycopy(prevDecrypted, 0, dataDecrypted, i, 8);
            }
        }
        return dataDecrypted;
    }

    /**
     * Calculates de XOR between two <code>byte[]</code> variables <br>
     * If the byte arrays are null or not equal length, an InvalidParameterException is thrown
     * @param prevBuffer first <code>byte[]</code> 
     * @param newBuffer second <code>byte[]</code>
     * @return the XOR between them
     */
    private static byte[] xorBytes (byte[] prevBuffer, byte[] newBuffer) {
        // Rejects null and unequal lengths up front, so the loop below can index newBuffer with
        // the same counter; two empty arrays give an empty result.
        if ((prevBuffer == null) || (newBuffer == null) || (prevBuffer.length != newBuffer.length)) {
            throw new InvalidParameterException();
        }
        final byte result[] = new byte[prevBuffer.length];
        int i = 0;
        for (byte value : prevBuffer) {
            // The post-increment advances the shared index after reading newBuffer, keeping it in
            // step with the for-each over prevBuffer; for example, 0x0F ^ 0xFF gives 0xF0.
            result[i] = (byte) (value ^ newBuffer[i++]);
        }
        return result;
    }

    /**
     * Generates a new AES key
     * @return the new key
     * @throws NoSuchAlgorithmException
     */
    @Deprecated
    public static SecretKey generateAesKeyDeprecated() throws NoSuchAlgorithmException {
        // Delegates to generateAes256Key, so it produces a 256-bit key.
        return generateAes256Key();
    }

    /**
     * Generates a new AES 256 key
     * @return the new key
     * @throws NoSuchAlgorithmException
     */
    public static SecretKey generateAes256Key() throws NoSuchAlgorithmException {
        final int outputKeyLength = 256;
        return generateAesKey(outputKeyLength);
    }

    /**
     * Generates a new AES 128 key
     * @return the new key
     * @throws NoSuchAlgorithmException
     */
    public static SecretKey generateAes128Key() throws NoSuchAlgorithmException {
        // The size encryptWithStoredKey uses for its stored key, giving a 16-byte encoded key.
        final int outputKeyLength = 128;
        return generateAesKey(outputKeyLength);
    }

    /**
     * Shared by both size variants; KeyGenerator rejects sizes AES does not support with
     * InvalidParameterException, which is unchecked and not declared here.
     */
    private static SecretKey generateAesKey(int outputKeyLength) throws NoSuchAlgorithmException {
        // Do *not* seed secureRandom! Automatically seeded from system entropy.
        SecureRandom secureRandom = new SecureRandom();

        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        keyGen.init(outputKeyLength, secureRandom);

        return keyGen.generateKey();
    }

    /**
     * Loads AndroidKeyStore and creates the alias's pair when it is absent, then checks the alias
     * again because createKeyPair swallows its own failures; a null return means the pair still
     * does not exist.
     */
    private static KeyStore getOrCreateKeyStore(Context context, String keyAlias) {
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore must be loaded before any query, and it takes no stream or password.
            keyStore.load(null);
            if (!keyStore.containsAlias(keyAlias)) {
                // Create new key if needed
                createKeyPair(context, keyAlias);
            }
            if (keyStore.containsAlias(keyAlias)) {
                return keyStore;
            }
            return null;
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
            // On a keystore or load exception, the trace is printed and the store obtained so far
            // is returned; it is null only if getInstance itself failed.
            return keyStore;
        }
    }

    /**
     * Returns true when the key pair is available in the keystore, creating it if it doesn't exist yet
     */
    public static boolean hasKeyPair(Context context, String keyStoreAlias) {
        // Also true when getOrCreateKeyStore hit an exception after obtaining the store, since
        // that path returns the store object.
        return getOrCreateKeyStore(context, keyStoreAlias) != null;
    }

    private static void createKeyPair(Context context, String alias) {
        // Create a start and end time, for the validity range of the key pair that's about to be
        // generated.
        Calendar calendar = Calendar.getInstance();
        Date startTime = calendar.getTime();
        // The certificate covers one year from the current time; the serial number and subject are
        // fixed values.
        calendar.add(Calendar.YEAR, 1);
        Date endTime = calendar.getTime();
        final String keyGenAlgorithm = "RSA";
        final String keyStoreType = "AndroidKeyStore";

        // Initialize an RSA KeyPair generator backed by the AndroidKeyStore.
        try {
            KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance(keyGenAlgorithm, keyStoreType);
            KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                    .setAlias(alias)
                    .setStartDate(startTime)
                    .setEndDate(endTime)
                    .setSerialNumber(BigInteger.valueOf(1))
                    .setSubject(new X500Principal("CN=ExampleVendor"))
                    .build();
            kpGenerator.initialize(spec);
            // The returned pair is discarded because the generator saves it under the alias;
            // callers read it back through KeyStore entries.
            kpGenerator.generateKeyPair();
        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
            // Failures are only printed, so callers must check containsAlias afterwards, as
            // getOrCreateKeyStore does.
            e.printStackTrace();
        }
    }

    /**
     * PKCS#1 v1.5 RSA decryption with the keystore private key; the input must be a single RSA
     * block as produced by rsaEncrypt, and a wrong key generally ends in BadPaddingException.
     */
    private static byte[] rsaDecrypt(byte[] encryptedBytes, PrivateKey privateKey) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return cipher.doFinal(encryptedBytes, 0, encryptedBytes.length);
    }

    /** 
     * Decrypts a <code>byte[]</code> using a private key in a Keystore
     * if <b>PRIVATE</b> key with the <b>alias</b> value not found, it returns null
     * @param context <code>Context</code> App context
     * @param alias <code>String</code> Key alias in the keyStore
     * @param encryptedBytes <code>byte[]</code> data to decrypt
     * @return data decrypted
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws InvalidKeyException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws UnrecoverableEntryException
     */
    @Deprecated
    public static byte[] decryptWithPrivateKey(Context context, String alias, byte[] encryptedBytes) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, UnrecoverableEntryException, KeyStoreException {
        KeyStore keyStore = getOrCreateKeyStore(context, alias);

        // Returns null instead of throwing when no pair is available, so callers get null rather
        // than an exception for a missing key.
        if (keyStore == null || alias == null) {
            Log.w("NO", "KeyStore not found or alias null");
            return null;
        }

        // AndroidKeyStore entries are read with a null protection parameter.
        KeyStore.Entry entry = keyStore.getEntry(alias, null);

        // instanceof is also false for null, so a missing entry lands in this branch.
        if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
            Log.w("NO", "Not an instance of a PrivateKeyEntry");
            return null;
        }

        return rsaDecrypt(encryptedBytes, ((KeyStore.PrivateKeyEntry)entry).getPrivateKey());
    }

    /**
     * PKCS#1 v1.5 allows at most the modulus length minus 11 bytes of plaintext, well above the
     * 16-byte AES key this class wraps. Its padding is randomised, so wrapping the same key twice
     * gives different bytes.
     */
    private static byte[] rsaEncrypt(byte[] secret, PublicKey publicKey) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {

        // Encrypt the text
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(secret, 0, secret.length);
    }

    /** 
     * Returns the encrypted data using the public key
     * @param context <code>Context</code> App context
     * @param alias <code>String</code> Key alias in the keyStore
     * @param secret <code>byte[]</code> data to encrypt
     * @return data encrypted
     */
    @Deprecated
    public static byte[] encryptWithPublicKey(Context context,String alias, byte[] secret) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, UnrecoverableEntryException, KeyStoreException {
        KeyStore keyStore = getOrCreateKeyStore(context, alias);

        if (keyStore == null || alias == null) {
            Log.w("NO", "KeyStore not found or alias null");
            return null;
        }

        KeyStore.Entry entry = keyStore.getEntry(alias, null);

        if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
            Log.w("NO", "Not an instance of a PrivateKeyEntry");
            return null;
        }

        // AndroidKeyStore exposes the public half of the pair through the certificate of the
        // private-key entry.
        PublicKey publicKey = ((KeyStore.PrivateKeyEntry) entry).getCertificate().getPublicKey();
        return rsaEncrypt(secret, publicKey);
    }

    /** 
     * Returns the data encrypted with the stored AES key <br>
     * The AES key is kept in the preferences, encrypted with the keystore key pair; it is created on first use.
     * The encryption and decryption is made with AES algorithm (CBC with PKCS5Padding).
     * @param context <code>Context</code> App context
     * @param alias <code>String</code> Key alias in the keyStore
     * @param data <code>byte[]</code> data to encrypt
     * @return data encrypted
     */
    public static byte[] encryptWithStoredKey(Context context, String alias, byte[] data) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, UnrecoverableEntryException, KeyStoreException, UnsupportedEncodingException {
        // An empty preference means no key has been stored yet. This branch creates the AES key,
        // wraps it with the keystore public key and saves it, so later calls reuse the same key.
        String encodedEncryptKey = PreferenceStore.getString(context, storedKeyPreference, "");
        if (encodedEncryptKey.equalsIgnoreCase("")){
            // Generating new AES Key and encrypt it
            final SecretKey key = generateAes128Key();
            byte[] encrypted = encryptWithPublicKey(context, alias, key.getEncoded());
            // Save the Base64 String of the Encrypted AesKey
            PreferenceStore.putString(context, storedKeyPreference, Base64.encodeToString(encrypted, Base64.DEFAULT));
            // Set from the same bytes just saved, so the unwrap below works whether the key was
            // new or loaded.
            encodedEncryptKey = Base64.encodeToString(encrypted, Base64.DEFAULT);
        }
        // The AES key is unwrapped from the preference on every call rather than kept in memory,
        // which costs one keystore RSA decryption per call.
        byte[] decryptedKey = decryptWithPrivateKey(context, alias, Base64.decode(encodedEncryptKey, Base64.DEFAULT));
        // CBC with the fixed zero IV and PKCS5Padding. For example, 20 bytes become 32, and
        // exactly 16 bytes also become 32, because the padding always adds at least one byte.
        return encryptAes(data, decryptedKey, zeroIv, CipherMode.CBC, CipherPadding.PKCS5Padding);
    }

    /** 
     * Returns the data decrypted with the stored AES key, which is decrypted with the private key in the keyStore <br>
     * The encryption and decryption is made with AES algorithm (CBC with PKCS5Padding).
     * @param context <code>Context</code> App context
     * @param alias <code>String</code> Key alias in the keyStore
     * @param data <code>byte[]</code> data to decrypt
     * @return data decrypted
     */
    public static byte[] decryptWithStoredKey(Context context, String alias, byte[] data) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, UnrecoverableEntryException, KeyStoreException {
        String encodedEncryptKey = PreferenceStore.getString(context, storedKeyPreference, "");
        if (encodedEncryptKey.equalsIgnoreCase("")){
            // Decryption never creates a key, so it can only work after encryptWithStoredKey has
            // saved one; without it, this fails at once.
            throw new InvalidKeyException();
        }

        byte[] decryptedKey = decryptWithPrivateKey(context, alias, Base64.decode(encodedEncryptKey, Base64.DEFAULT));
        // Must match encryptWithStoredKey's zero IV, CBC mode and PKCS5Padding, or padding removal
        // fails.
        return decryptAes(data, decryptedKey, zeroIv, CipherMode.CBC, CipherPadding.PKCS5Padding);
    }

    /** 
     * Returns true if the key pair in the keystore doesn't match the stored checksum
     * @param context <code>Context</code> App context
     * @param alias <code>String</code> Key alias in the keyStore
     * @param checksum <code>String</code> previously stored hash
     * @return true if the key was missing (it is then created), the check failed or the checksum differs
     */
    public static boolean isKeyMismatched(Context context, String alias, String checksum) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            // Check if the alias is set, if not -> mismatched
            if (!keyStore.containsAlias(alias)) {
                // Generated here so that a later call can sign with it and produce a checksum to
                // save.
                createKeyPair(context, alias);
                return true;
            }
            // The cast throws ClassCastException if the alias holds another entry type, and a null
            // entry throws when used; the catch-all turns both into true.
            KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
            KeyPair keyPair = new KeyPair(keyEntry.getCertificate().getPublicKey(), keyEntry.getPrivateKey());
            // Fixed bytes. SHA256withRSA uses deterministic PKCS#1 v1.5 signing, so the same key
            // always yields the same signature and its MD5 acts as a stable fingerprint of the
            // private key.
            byte[] dataToSign = {0x1, 0x2, 0x3, 0x4, 0x5, 0x6, 0x7, 0x8, 0x9, 0xA, 0xB, 0xC, 0xD, 0xE, 0xF};
            Signature signatureCreator;
            byte[] signatureBytes;

            signatureCreator = Signature.getInstance("SHA256withRSA");
            signatureCreator.initSign(keyPair.getPrivate());

            signatureCreator.update(dataToSign, 0, dataToSign.length);
            signatureBytes = signatureCreator.sign();
            String actualChecksum = md5Hex(signatureBytes);
            // Case-insensitive, so a saved uppercase hex string still matches md5Hex's lowercase
            // output; a null checksum throws and falls into the catch.
            if (!checksum.equalsIgnoreCase(actualChecksum)) {
                return true;
            }
        } catch (Exception ignored) {
            // Any failure yields true, so false is returned only after a successful signature
            // whose hash matches.
            return true;
        }
        return false;
    }

    /**
     * BigInteger with signum 1 reads the digest as unsigned, and toString(16) drops leading zeros,
     * so the loop left-pads to 32 hex digits. For example, a digest starting 0x0A prints as 31
     * digits beginning with "a" and gains one "0".
     */
    private static String md5Hex(byte[] data) {
        final int numCharacters = 32;
        MessageDigest messageDigest;
        try {
            final String algorithm = "MD5";
            messageDigest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // The sentinel contains non-hex letters, so it never equals a checksum produced by
            // this method, and isKeyMismatched then reports a mismatch.
            return "ERROR";
        }
        messageDigest.update(data, 0, data.length);

        final int radix = 16;
        String md5 = new BigInteger(1, messageDigest.digest()).toString(radix);
        while (md5.length() < numCharacters) {
            md5 = "0" + md5;
        }
        return md5;
    }
    
    /**
     * Instance state for the in-memory RSA path: encryptWithNewKeyPair fills these and
     * decryptToString reads privateKey. One object therefore holds one pair at a time, and calls
     * from several threads share these fields without synchronization.
     */
    KeyPairGenerator keyPairGenerator;
    KeyPair keyPair;
    PublicKey publicKey;
    PrivateKey privateKey;
    byte[] encryptedData;
    Cipher rsaEncryptCipher;
    Cipher rsaDecryptCipher;
    byte[] decryptedBytes;
    String text;
    String decryptedText;

    public byte[] encryptWithNewKeyPair (String payload) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException{
        // Each call generates a new 1024-bit pair in memory and overwrites the fields, so data
        // encrypted by an earlier call no longer decrypts with this object.
        keyPairGenerator = KeyPairGenerator.getInstance("RSA");
        keyPairGenerator.initialize(1024);
        keyPair = keyPairGenerator.genKeyPair();
        publicKey = keyPair.getPublic();
        privateKey = keyPair.getPrivate();
        rsaEncryptCipher = Cipher.getInstance("RSA");
        rsaEncryptCipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // getBytes uses the platform default charset, which the new String in decryptToString also
        // uses, so the text round-trips on the same device.
        encryptedData = rsaEncryptCipher.doFinal(payload.getBytes());

        System.out.println("EEncrypted?????"+ ByteUtils.toHex(encryptedData));

        return encryptedData;
    }
    public String decryptToString(byte[] dataToDecrypt) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException{

        rsaDecryptCipher = Cipher.getInstance("RSA");
        // privateKey is set only by encryptWithNewKeyPair, so that must run first on this
        // instance; before it runs, init gets a null key and fails.
        rsaDecryptCipher.init(Cipher.DECRYPT_MODE, privateKey);
        decryptedBytes = rsaDecryptCipher.doFinal(dataToDecrypt);
        decryptedText = new String(decryptedBytes);

        return decryptedText;
    }

}
