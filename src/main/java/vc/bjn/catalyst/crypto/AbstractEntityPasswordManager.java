package vc.bjn.catalyst.crypto;

import java.util.Map;

import vc.bjn.catalyst.data.entity.HasPassword;

/**
 * This non-final class manages the tedious details
 * of encrypting and decrypting a password from outgoing
 * and incoming representations of an entity.
 */
public abstract class AbstractEntityPasswordManager<T extends HasPassword> {

	/**
	 * Patch maps are read and written under this key, so it has to match the password field name
	 * the patch carries.
	 */
	private static final String PASSWORD_FIELD_NAME = "password";

	/**
	 * Encode a given raw password
	 *
	 * @param password String of raw, not yet encoded password
	 * @return String of encoded password
	 */
	protected abstract String encodePassword(String password, byte[] key)
		throws EncryptionException;


	/**
	 * Take a given encoded password and un-encode it, return
	 * the raw password in a string
	 *
	 * @param encodedPassword Encoded password
	 * @return String of raw password
	 */
	public abstract String decodePassword(String encodedPassword, byte[] key)
		throws EncryptionException;


	/**
	 * Handle the password logic for user entity based off
	 * the old and the new value.
	 */
	public void updateEntityPassword(String id, T previousEntity, T entity,
		KeyProvider previousKeyProvider,
		KeyProvider keyProvider)
		throws EncryptionException {

		// If there is no previous entity, don't do anything
		if (previousEntity != null) {
			// If the password wasn't sent in update and old user HAS password
			// assume password is going unchanged.. copy password over
			if (entity.getPassword() == null && previousEntity.getPassword() != null) {

				// if we don't need a new encryption and the key providers of both entities
				// are the same class name, just copying the password works
				if (!keyProvider.newEncryptionNeededForUpdate(entity) &&
					keyProvider.getClass().equals(previousKeyProvider.getClass())) {
					// Copying is valid only because the stored value is already encoded under an
					// equivalent provider. The class comparison stands in for comparing the keys
					// themselves.
					entity.setPassword(previousEntity.getPassword());
				} else {

					// no dice, dude!  Okay new encryption time...
					// First we need our non-encrypted-form password.
					// So step one - is password encrypted? If so, decrypt via key provider
					// and hand in the raw password.  If not encrypted yet, hand in the password
					String decodedPassword =
						AbstractPasswordEncrypter.inEncryptedFormat(previousEntity.getPassword()) ?
							decodePassword(previousEntity.getPassword(),
								previousKeyProvider.getDecryptionKey()) :
							previousEntity.getPassword();

					// inEncryptedFormat checks only the $version$salt$data$ shape, not the
					// version. A stored plain password goes straight to encoding.
					entity.setPassword(
						encodePassword(decodedPassword,
							keyProvider.getEncryptionKeyForUpdate(entity)));
				}
			} else {
				// Hey, they sent us a password, encode and assign
				entity.setPassword(
					encodePassword(entity.getPassword(),
						keyProvider.getEncryptionKeyForUpdate(entity)));
			}
		}
	}

	/**
	 * Take a map of how an entity is being patched (modified fields)
	 * and do the appropriate encryption
	 */
	public void patchEntityPassword(Map<String, Object> modifiedFields, T entity,
		KeyProvider previousKeyProvider,
		KeyProvider newKeyProvider)
		throws EncryptionException {

		// A non-string password value in the patch throws ClassCastException here.
		String modifiedPassword = (String) modifiedFields.get(PASSWORD_FIELD_NAME);

		// An absent key and an explicit null both count as unmodified. If the key is also
		// unchanged, the password entry is removed from the map, so the stored value is left
		// alone.
		boolean isPasswordModified = modifiedPassword != null;

		// if the new key provider says so, we know JUST by that that the key has changed

		// but if it doesn't, we still cannot make the assumption
		// they haven't changed - they could be different classes. If they are different classes
		// then we have to re-encrypt because they may have a different private key

		boolean isKeyModified = newKeyProvider.newEncryptionNeededForPatch(modifiedFields) ||
			(previousKeyProvider != null &&
				!previousKeyProvider.getClass().equals(newKeyProvider.getClass()));

		// Only do work if we're changing either the key or the password
		if (isKeyModified || isPasswordModified) {
			// The key is fetched before choosing the password. A provider that throws on a missing
			// key therefore aborts even a plain password change.
			byte[] keyForEncoding = newKeyProvider.getEncryptionKeyForPatch(modifiedFields);

			String passwordForEncoding;
			if (isPasswordModified) {
				// we have a new password specified - use it
				// it will be the plaintext version, so encrypt it
				passwordForEncoding = modifiedPassword;
			} else {
				// we have to re-encrypt ourselves

				if (previousKeyProvider == null) {
					// if we're changing the key but we don't have a previous key provider, it's a bust
					throw new EncryptionException("No key provider available to re-encrypt password");
				}

				// need to get at our un-jumbled version

				passwordForEncoding =
					AbstractPasswordEncrypter.inEncryptedFormat(entity.getPassword()) ?
						decodePassword(entity.getPassword(), previousKeyProvider.getDecryptionKey()) :
						entity.getPassword();
			}

			// The plaintext in the map is replaced with the encoded form, so the caller applies
			// the encoded value.
			modifiedFields.put(PASSWORD_FIELD_NAME, encodePassword(passwordForEncoding, keyForEncoding));
		} else {
			// pull it out...
			modifiedFields.remove(PASSWORD_FIELD_NAME);
		}

	}

	/**
	 * Create path: a null password is handed to encodePassword as it is.
	 */
	public void insertEntityPassword(T entity, KeyProvider keyProvider) throws EncryptionException {
		entity.setPassword(
			encodePassword(entity.getPassword(),
				keyProvider.getEncryptionKey()));
	}

}
