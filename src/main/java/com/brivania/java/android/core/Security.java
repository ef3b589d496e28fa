/*
 * Encrypts and decrypts strings with AES in CBC mode, passing IV and ciphertext as Base64 text.
 * Callers choose the key: the installation's random bytes from get_salt, or the SHA-256 of a
 * compiled key. They pass the same IV from generate_iv to encrypt and later to decrypt.
 */
package com.brivania.java.android.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.brivania.java.android.OpenAirApplication;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*
 * AES/CBC encryption of stored secrets. Key material is 32 bytes; the key size in bits takes its first bytes.
 */
public class Security {

	private static final int KEY_SIZE = 256;
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	public static String generate_iv() {
		// 16 bytes, the AES block size a CBC IV must have.
		return Base64.encodeToString(randomBytes(16), Base64.NO_WRAP);
	}

	/* Key material of this installation, generated once and kept in the application preferences. */
	public static synchronized byte[] get_salt() {
		SharedPreferences prefs = OpenAirApplication.getAppContext().getSharedPreferences("OpenAir", Context.MODE_PRIVATE);
		String salt = prefs.getString("salt", "");
		// When nothing is stored yet, 32 random bytes are stored, so every later call returns the
		// same material.
		if (salt.isEmpty()) {
			salt = Base64.encodeToString(randomBytes(32), Base64.NO_WRAP);
			prefs.edit().putString("salt", salt).commit();
		}
		return Base64.decode(salt, Base64.NO_WRAP);
	}

	/* Key material derived from a key compiled into the application. */
	public static byte[] getCompKey(String compKey) throws Exception {
		// SHA-256 always yields 32 bytes, the full 256-bit key.
		return MessageDigest.getInstance("SHA-256").digest(compKey.getBytes("UTF-8"));
	}

	public static String encrypt(byte[] key, String plainText, String iv) throws Exception {
		byte[] encrypted = getCipher(Cipher.ENCRYPT_MODE, key, KEY_SIZE, iv).doFinal(plainText.getBytes("UTF-8"));
		return Base64.encodeToString(encrypted, Base64.NO_WRAP);
	}

	public static String decrypt(byte[] key, String cipherText, String iv) throws Exception {
		return decrypt(key, KEY_SIZE, cipherText, iv);
	}

	public static String decrypt(byte[] key, int keySize, String cipherText, String iv) throws Exception {
		byte[] decrypted = getCipher(Cipher.DECRYPT_MODE, key, keySize, iv).doFinal(Base64.decode(cipherText, Base64.NO_WRAP));
		return new String(decrypted, "UTF-8");
	}

	private static Cipher getCipher(int mode, byte[] key, int keySize, String iv) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// Arrays.copyOf keeps keySize / 8 bytes: 256 uses all 32 bytes of the key material, 128
		// its first 16.
		SecretKeySpec keySpec = new SecretKeySpec(Arrays.copyOf(key, keySize / 8), "AES");
		cipher.init(mode, keySpec, new IvParameterSpec(Base64.decode(iv, Base64.NO_WRAP)));
		return cipher;
	}

	private static byte[] randomBytes(int length) {
		byte[] bytes = new byte[length];
		new SecureRandom().nextBytes(bytes);
		return bytes;
	}
}
