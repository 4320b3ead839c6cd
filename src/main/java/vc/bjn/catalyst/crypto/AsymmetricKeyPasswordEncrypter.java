/*
 * Encrypts a password by putting eight random salt bytes ahead of its UTF-8 bytes and RSA-OAEP
 * encrypting the whole with an X.509 public key. Decryption reverses this with a PKCS#8 private
 * key and checks the recovered prefix against the salt kept beside the ciphertext. Both directions
 * go through the AbstractPasswordEncrypter hooks this class overrides.
 */
package vc.bjn.catalyst.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Encrypts a password with an RSA public key (X.509 encoded) so that only the holder of the
 * private key (PKCS#8 encoded) can decrypt it. A random salt is encrypted ahead of the password.
 */
public class AsymmetricKeyPasswordEncrypter extends AbstractPasswordEncrypter {

	private static final String VERSION_MAGIC = "rsa1";
	private static final String TRANSFORMATION = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";
	private static final int SALT_BYTES = 8;

	private static final SecureRandom RANDOM = new SecureRandom();

	@Override
	protected EncryptionResult doEncryption(String password, byte[] key) throws EncryptionException {
		byte[] salt = new byte[SALT_BYTES];
		RANDOM.nextBytes(salt);
		byte[] passwordBytes = password.getBytes(StandardCharsets.UTF_8);
		// Example: the password "abc" is 3 bytes, so plain is 11 bytes, with the salt in 0..7 and
		// the password in 8..10.
		byte[] plain = Arrays.copyOf(salt, SALT_BYTES + passwordBytes.length);
		System.arraycopy(passwordBytes, 0, plain, SALT_BYTES, passwordBytes.length);
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
			// OAEP with SHA-1 fits at most the key size in bytes minus 42 in one block. With a
			// 2048-bit key, salt plus password may be 214 bytes, which leaves 206 for the
			// password. Longer input fails in doFinal and becomes an EncryptionException.
			return new EncryptionResult(cipher.doFinal(plain), base64encode(salt));
		} catch (GeneralSecurityException e) {
			throw new EncryptionException("RSA encryption failed", e);
		}
	}

	@Override
	protected String getVersionMagic() {
		return VERSION_MAGIC;
	}

	@Override
	protected String doDecryption(String version, byte[] encryptedBytes, byte[] key, String salt)
		throws EncryptionException {
		byte[] plain;
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key)));
			plain = cipher.doFinal(encryptedBytes);
		} catch (GeneralSecurityException e) {
			throw new EncryptionException("RSA decryption failed", e);
		}
		// The length test comes first because copyOf would pad a short array with zeros. For the
		// 11-byte example, the first 8 bytes must equal the decoded salt or the result is
		// rejected.
		if (plain.length < SALT_BYTES || !Arrays.equals(base64decode(salt), Arrays.copyOf(plain, SALT_BYTES))) {
			throw new EncryptionException("RSA decryption gave a password with another salt");
		}
		// Returns the bytes after the salt (3 in the example) decoded as UTF-8, matching how they
		// were encoded.
		return new String(plain, SALT_BYTES, plain.length - SALT_BYTES, StandardCharsets.UTF_8);
	}
}
