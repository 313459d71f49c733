/*
 * Loads the system RSA key pair from PEM files and decrypts Base64 passwords with the private key.
 * Each getter reads its file afresh through readPem, which finds the folder, strips the armor
 * lines and decodes the body; the RSA KeyFactory then builds the key, and nothing is cached.
 */
package com.bmc.cpit.util.crypto.openssl.keys;

import com.bmc.cpit.util.crypto.openssl.RSAKey;
import com.bmc.cpit.util.crypto.openssl.RSATools;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * The system's RSA key pair, read from private.pem (PKCS#8) and public.pem (X.509) in the folder
 * that the ETLKEYDIR system property or environment variable names.
 */
public class SystemKeys {

	public static final String KEY_DIR_SETTING = "ETLKEYDIR";

	public static RSAKey getPrivateKey() {
		try {
			return new RSAKey(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(readPem("private.pem"))));
		} catch (IllegalStateException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read the system private key: " + e, e);
		}
	}

	public static RSAKey getPublicKey() {
		try {
			return new RSAKey(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(readPem("public.pem"))));
		} catch (IllegalStateException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read the system public key: " + e, e);
		}
	}

	public static String decryptSystemPassword(String base64) {
		return RSATools.getInstance().decryptFromBase64(base64, getPrivateKey());
	}

	private static byte[] readPem(String name) throws Exception {
		// The system property wins over the environment variable; an empty property is not
		// replaced by the environment value but fails the check below.
		String dir = System.getProperty(KEY_DIR_SETTING);
		if (dir == null)
			dir = System.getenv(KEY_DIR_SETTING);
		if (dir == null || dir.isEmpty())
			throw new IllegalStateException("No key folder: set " + KEY_DIR_SETTING + " to the folder holding " + name);
		File f = new File(dir, name);
		if (!f.isFile())
			throw new IllegalStateException("Key file not found: " + f.getAbsolutePath());
		String pem = new String(Files.readAllBytes(f.toPath()), "US-ASCII");
		// Strips header and footer lines such as -----BEGIN PUBLIC KEY-----; the MIME decoder then
		// ignores the remaining line breaks.
		return Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
	}
}
