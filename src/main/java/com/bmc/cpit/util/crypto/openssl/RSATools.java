/*
 * Encrypts and decrypts short UTF-8 text with an RSA key through a JCE Cipher, and carries the
 * ciphertext as Base64. One shared instance is handed out, and each call builds its own Cipher, so
 * calls keep no state between them.
 */
package com.bmc.cpit.util.crypto.openssl;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA with PKCS#1 v1.5 padding, as the openssl command-line tool encrypts by default.
 */
public class RSATools {

	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
	private static final RSATools INSTANCE = new RSATools();

	public static RSATools getInstance() {
		return INSTANCE;
	}

	public String decryptFromBase64(String base64, RSAKey key) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key.getKey());
			// The MIME decoder skips line breaks and any other characters outside the Base64
			// alphabet, so wrapped Base64 decodes too; trim drops surrounding blanks.
			byte[] plain = cipher.doFinal(Base64.getMimeDecoder().decode(base64.trim()));
			return new String(plain, StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot decrypt the encrypted text with the system private key: " + e, e);
		}
	}

	public String encryptToBase64(String plain, RSAKey key) {
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key.getKey());
			return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException("Cannot encrypt with the system public key: " + e, e);
		}
	}
}
