/*
 * Decrypts base64 RSA ciphertext with the system private key and encrypts plaintext with the
 * system public key, both through RSATools. Decrypted results are cached per ciphertext for the
 * life of the instance, and lookups and fills happen under the map's own lock.
 */
package com.lorvitec.cpit.etl.util;

import com.bmc.cpit.util.crypto.openssl.RSAKey;
import com.bmc.cpit.util.crypto.openssl.RSATools;
import com.bmc.cpit.util.crypto.openssl.keys.SystemKeys;
import com.lorvitec.cpit.util.text.StringTools;

import java.util.HashMap;
import java.util.Map;

public class CryptoUtil
{
	private Map<String,String> cachedDecryptedPwd = new HashMap<String,String>();
	
	public String decodeString(String base64Text)
	{
		if (StringTools.isEmpty(base64Text))
		{
			return null;
		}

		synchronized (cachedDecryptedPwd)
		{
			if(cachedDecryptedPwd.containsKey(base64Text))
				return cachedDecryptedPwd.get(base64Text);

			// get private key
			RSAKey key = SystemKeys.getPrivateKey();

			String ret = RSATools.getInstance().decryptFromBase64(base64Text, key);
			// The result is stored even when it is null, so containsKey still hits and a repeated
			// ciphertext is never decrypted twice.
			cachedDecryptedPwd.put(base64Text, ret);
			return ret;
		}
	}

	public String encodeString(String plainText)
	{
		// get public key
		RSAKey key = SystemKeys.getPublicKey();

		String ret = RSATools.getInstance().encryptToBase64(plainText, key);
		return ret;
	}
}
