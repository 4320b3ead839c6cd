package vc.bjn.catalyst.crypto;

import java.util.Map;

import vc.bjn.catalyst.data.entity.HasPassword;

/**
 * The KeyProvider interface's function is to suss out and kick
 * back byte[] keys for an entity to use in encryption and decryption
 *
 */
public interface KeyProvider {

	/**
	 * A JSON Patch request has happened - need new encryption due to keypairs being different or password changed?
	 */
	boolean newEncryptionNeededForPatch(final Map<String, Object> changingFields);

	/**
	 * A JPA update request has happened - need new encryption on the password due to key being changed?
	 */
	boolean newEncryptionNeededForUpdate(final HasPassword newEntity);

	/**
	 * A JSON Patch request has happened - this should return the key to be used to encrypt
	 * changing fields.  If newEncryptionNeededForPatch would return true, then this needs to return
	 * certainly the new key
	 */
	byte[] getEncryptionKeyForPatch(final Map<String, Object> changingFields)
		throws EncryptionException;

	/**
	 * A JPA update request has happened - this should return the key to be used to re-encrypt the password
	 */
	byte[] getEncryptionKeyForUpdate(final HasPassword newEntity)
		throws EncryptionException;

	/**
	 * A JPA create has happened (or quite possibly a JPA create without a password, heh)
	 * This needs to return the key to be used to encrypt a given password
	 */
	byte[] getEncryptionKey()
		throws EncryptionException;

	/**
	 * We know we have an encrypted password and wish to get the proper key to decrypt it
	 */
	byte[] getDecryptionKey()
		throws EncryptionException;

}
