package com.bmc.cpit.util.crypto.openssl;

import java.security.Key;

/**
 * An RSA key, public or private.
 */
public class RSAKey {

	private final Key key;

	public RSAKey(Key key) {
		this.key = key;
	}

	public Key getKey() {
		return key;
	}
}
