package vc.bjn.catalyst.crypto;

/**
 * Interface of an encrypter and the associated operations
 * of a singular encryptions and decryption operation
 */
public interface TwoWayEncrypter {

	/**
	 * Encrypt a plaintext password.
	 * This method should return null if password is null.
	 *
	 * @param password the String representing the plaintext password
	 * @return the String of the encrypted password
	 */
	String encrypt(String password, byte[] key)
		throws EncryptionException;


	/**
	 * Is this an encrypted password?
	 */
	boolean isEncryptedPassword(String encryptedPassword);

	/**
	 * Decrypt an encrypted password.
	 *
	 * @param encryptedPassword a String representing the encrypted password
	 * @return the String of the decrypted password
	 */
	String decrypt(String encryptedPassword, byte[] key)
		throws EncryptionException;

}
