/*
 * Derives 28 bytes with PBKDF2 from the key bytes and the salt text, then uses the first 16 as the
 * AES key and the next 12 as the GCM nonce. Encryption draws a fresh random salt and returns it
 * base64-encoded with the ciphertext. Decryption must be given that same encoded string so that
 * the same bytes are derived again.
 */
package vc.bjn.catalyst.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a password with AES-GCM under a key derived (PBKDF2) from the caller's key bytes,
 * such as a username, and a random salt.
 */
public class AesSecretKeyPasswordEncrypter extends AbstractPasswordEncrypter {

	private static final String VERSION_MAGIC = "aes1";
	private static final int SALT_BYTES = 16;
	private static final int ITERATIONS = 10000;
	private static final int KEY_BYTES = 16;
	private static final int IV_BYTES = 12;
	private static final int TAG_BITS = 128;

	/**
	 * One generator is shared by every instance, and each doEncryption call takes 16 new salt
	 * bytes from it.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	public AesSecretKeyPasswordEncrypter() {
	}

	@Override
	protected EncryptionResult doEncryption(String password, byte[] key) throws EncryptionException {
		byte[] salt = new byte[SALT_BYTES];
		RANDOM.nextBytes(salt);
		// The base64 text, not the raw bytes, feeds the key derivation, so doDecryption, which
		// receives the salt as a String, derives the same key.
		String encodedSalt = base64encode(salt);
		byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, password.getBytes(StandardCharsets.UTF_8), key, encodedSalt);
		return new EncryptionResult(encrypted, encodedSalt);
	}

	@Override
	protected String getVersionMagic() {
		return VERSION_MAGIC;
	}

	@Override
	protected String doDecryption(String version, byte[] encryptedBytes, byte[] key, String salt)
		throws EncryptionException {
		return new String(crypt(Cipher.DECRYPT_MODE, encryptedBytes, key, salt), StandardCharsets.UTF_8);
	}

	private byte[] crypt(int mode, byte[] input, byte[] key, String salt) throws EncryptionException {
		if (key == null) {
			throw new EncryptionException("No key to encrypt the password with");
		}
		try {
			// ISO-8859-1 maps each byte to exactly one char, so any key bytes, UTF-8 or not,
			// survive the conversion.
			char[] secret = (CRUFT + new String(key, StandardCharsets.ISO_8859_1)).toCharArray();
			byte[] noisySalt = (salt + NOISECRUFT).getBytes(StandardCharsets.ISO_8859_1);
			// Asks for (16 + 12) * 8 = 224 bits in one derivation, so the key and the nonce both
			// come from the same salt.
			PBEKeySpec spec = new PBEKeySpec(secret, noisySalt, ITERATIONS, (KEY_BYTES + IV_BYTES) * 8);
			byte[] derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();

			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(mode, new SecretKeySpec(Arrays.copyOf(derived, KEY_BYTES), "AES"),
				new GCMParameterSpec(TAG_BITS, Arrays.copyOfRange(derived, KEY_BYTES, KEY_BYTES + IV_BYTES)));
			// With a 128-bit tag, encryption appends 16 tag bytes to the ciphertext; decryption
			// checks them and throws if the key, salt or bytes differ, which ends as an
			// EncryptionException below.
			return cipher.doFinal(input);
		} catch (GeneralSecurityException e) {
			throw new EncryptionException("AES " + (mode == Cipher.ENCRYPT_MODE ? "encryption" : "decryption")
				+ " failed", e);
		}
	}
}
