/*
 * Checks that ETL passwords encrypted with the public key of a pair in ETLKEYDIR are decrypted at
 * run time. setUp writes two RSA key pairs as PEM files and fills a one-row source table. encrypt
 * then produces the openssl-style text that the tests put in SECDBPWD, in .secured properties and
 * in the trust-store property. One test drives CryptoUtil and ETLrun's static initializer in this
 * JVM, restoring the system properties it sets. The others run tasks and check the CSV output, the
 * masked configuration log and exit code 2 with a readable message when the key folder is missing
 * or holds the other pair.
 */
package com.lorvitec.cpit.etl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvitec.cpit.etl.util.CryptoUtil;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Passwords encrypted with the system key pair (ETLKEYDIR): SECDBPWD, *.secured, the trust store. */
class SecuredPasswordsTest extends ConfigDbTest {

	@TempDir static Path keys;
	@TempDir static Path otherKeys;
	@TempDir Path dir;
	/**
	 * Public half of the pair in keys, used by encrypt; the pair in otherKeys serves only as a
	 * wrong key.
	 */
	static PublicKey systemKey;

	@BeforeAll
	static void setUp() throws Exception {
		systemKey = writeKeyPair(keys);
		writeKeyPair(otherKeys);
		db.exec("create table cpu_stats(timestamp timestamp, sysname varchar(50), cpuutil numeric)");
		db.exec("insert into cpu_stats values ('2020-01-01 10:00:00', 'srv1', 0.5)");
	}

	/** private.pem (PKCS#8) and public.pem (X.509), as `openssl genpkey` and `openssl pkey -pubout` write them. */
	static PublicKey writeKeyPair(Path d) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair kp = g.generateKeyPair();
		pem(d.resolve("private.pem"), "PRIVATE KEY", kp.getPrivate().getEncoded());
		pem(d.resolve("public.pem"), "PUBLIC KEY", kp.getPublic().getEncoded());
		return kp.getPublic();
	}

	static void pem(Path f, String type, byte[] der) throws Exception {
		// MIME encoding breaks the Base64 text into 64-character lines ending in a bare newline,
		// as PEM files have.
		String b64 = Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(der);
		Files.writeString(f, "-----BEGIN " + type + "-----\n" + b64 + "\n-----END " + type + "-----\n");
	}

	/** What `openssl pkeyutl -encrypt -pubin -inkey public.pem | base64` gives: RSA, PKCS#1 v1.5 padding. */
	static String encrypt(String plain) throws Exception {
		// Under this padding a 2048-bit key encrypts at most 245 bytes of plaintext, and only
		// private.pem in keys can decrypt the result.
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.ENCRYPT_MODE, systemKey);
		// UTF-8 bytes let non-ASCII text such as pässwörd survive the round trip.
		return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes("UTF-8")));
	}

	@Test
	void decryptsOpensslStyleTextEncodeStringAndTheTrustStorePassword() throws Exception {
		// These are JVM-wide system properties, so they are saved here and restored in finally for
		// the tests that follow.
		String[] props = { "ETLKEYDIR", "javax.net.ssl.tscotrustStorePassword", "javax.net.ssl.trustStorePassword" };
		Map<String, String> saved = new HashMap<String, String>();
		for (String p : props)
			saved.put(p, System.getProperty(p));
		try {
			System.setProperty("ETLKEYDIR", keys.toString());
			// CryptoUtil is created after ETLKEYDIR is set; a second instance decodes what the
			// first encoded, since both read the same key folder.
			CryptoUtil crypto = new CryptoUtil();
			assertEquals("pässwörd", crypto.decodeString(encrypt("pässwörd")));
			assertEquals("other", new CryptoUtil().decodeString(crypto.encodeString("other")));
			// ETLrun's static block, run in a fresh class loader so it surely runs here
			System.setProperty("javax.net.ssl.tscotrustStorePassword", encrypt("changeit"));
			// The new loader's parent is the platform loader, so ETLrun loads again from
			// target/classes and its static block runs even if ETLrun was already initialized in
			// this JVM.
			try (URLClassLoader l = new URLClassLoader(new URL[] { Path.of("target/classes").toUri().toURL() },
					ClassLoader.getPlatformClassLoader())) {
				Class.forName(ETLrun.class.getName(), true, l);
			}
			// The static block is expected to decrypt the tsco property into the standard
			// trust-store password property.
			assertEquals("changeit", System.getProperty("javax.net.ssl.trustStorePassword"));
		} finally {
			for (String p : props)
				if (saved.get(p) == null)
					System.clearProperty(p);
				else
					System.setProperty(p, saved.get(p));
		}
	}

	/**
	 * The extraction database password exists only as a .secured value; the extra FTP value checks
	 * that each .secured value is masked and its plaintext never logged.
	 */
	String[] dbExtractTask(String csv) throws Exception {
		return new String[] { "general.log.level", "10", "general.log.filename", dir.resolve("etl").toString(),
				"extract.module", "com.lorvitec.cpit.etl.extractor.DBExtractorTemplateE",
				"extract.database.driver", "org.postgresql.Driver", "extract.database.url", db.url,
				"extract.database.user", ConfigDb.USER, "extract.database.password.secured", encrypt(ConfigDb.PWD),
				"extract.ftp.unsecured.password.secured", encrypt("NoteInPlainText"),
				"load.module.number", "1", "load.1.module", "com.lorvitec.cpit.etl.loader.CSVL", "load.1.filename", csv };
	}

	/**
	 * Pairs up alternating key and value arguments; HashMap accepts the null values the tests pass
	 * for DBPWD and ETLKEYDIR, which Map.of would reject.
	 */
	static Map<String, String> env(String... kv) {
		Map<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	@Test
	void runsWithSecdbpwdAndASecuredExtractPasswordMaskedInTheLog() throws Exception {
		Path csv = dir.resolve("out.csv");
		db.task(1, dbExtractTask(csv.toString()));
		// With DBPWD null, the configuration database password comes only from SECDBPWD, decrypted
		// with the keys in ETLKEYDIR.
		ConfigDb.Run r = db.run(dir, env("DBPWD", null, "SECDBPWD", encrypt(ConfigDb.PWD), "ETLKEYDIR", keys.toString()),
				"1", "--db", db.url);
		assertEquals(0, r.exitCode, r.output);
		// The single sample becomes one CSV row with a duration of 3600.
		assertEquals(Arrays.asList("TS;DURATION;DS_SYSNM;CPU_UTIL", "2020-01-01 10:00:00;3600;srv1;0.5"), Files.readAllLines(csv));
		String log = Files.readString(dir.resolve("etl.outerr"));
		assertTrue(log.contains("#######ETL RUN CONFIGURATION"), log);
		assertTrue(log.contains("\nextract.database.password.secured=xxxxxx"), log);
		assertTrue(log.contains("\nextract.ftp.unsecured.password.secured=xxxxxx"), log);
		assertFalse(log.contains("extract.database.password="), log);
		assertFalse(log.contains("NoteInPlainText"), log);
	}

	@Test
	void aMissingOrWrongKeyFailsReadablyWithExit2() throws Exception {
		db.task(2, dbExtractTask(dir.resolve("no.csv").toString()));
		String sec = encrypt(ConfigDb.PWD);
		// Without ETLKEYDIR the run stops with exit 2 and names the variable to set.
		ConfigDb.Run missing = db.run(dir, env("DBPWD", null, "SECDBPWD", sec, "ETLKEYDIR", null), "2", "--db", db.url);
		assertEquals(2, missing.exitCode, missing.output);
		assertTrue(missing.output.contains("No key folder: set ETLKEYDIR"), missing.output);
		// The other key pair cannot decrypt SECDBPWD, which also gives exit 2.
		ConfigDb.Run wrong = db.run(dir, env("DBPWD", null, "SECDBPWD", sec, "ETLKEYDIR", otherKeys.toString()), "2", "--db", db.url);
		assertEquals(2, wrong.exitCode, wrong.output);
		assertTrue(wrong.output.contains("Cannot decrypt the encrypted text with the system private key"), wrong.output);
		// plain DBPWD, so only the .secured property meets the wrong key
		ConfigDb.Run prop = db.run(dir, env("ETLKEYDIR", otherKeys.toString()), "2", "--db", db.url);
		assertEquals(2, prop.exitCode, prop.output);
		assertTrue(prop.output.contains("Cannot decrypt the encrypted text with the system private key"), prop.output);
	}
}
