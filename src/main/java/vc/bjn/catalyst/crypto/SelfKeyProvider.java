/*
 * Supplies keys taken from an entity's own key string, encoded as UTF-8, and uses the same bytes
 * to encrypt and decrypt. The held entity is the prior state: patch and update calls compare the
 * incoming key with it to decide whether to re-encrypt and which key to return.
 */
package vc.bjn.catalyst.crypto;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import vc.bjn.catalyst.data.entity.HasPassword;
import vc.bjn.catalyst.data.entity.SelfTwoWayEncryptable;

public class SelfKeyProvider implements KeyProvider {

	private SelfTwoWayEncryptable entity;

	public SelfKeyProvider(SelfTwoWayEncryptable entity) {
		this.entity = entity;
	}

	@Override
	public byte[] getEncryptionKey() throws EncryptionException {
		// A missing entity or key gives a null key instead of an error.
		if (entity == null) {
			return null;
		}
		String key = entity.getKey();
		if (key == null) {
			return null;
		}
		try {
			return key.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new EncryptionException("No UTF-8 support?", e);
		}
	}

	@Override
	public byte[] getDecryptionKey() throws EncryptionException {
		return getEncryptionKey();
	}

	@Override
	public boolean newEncryptionNeededForPatch(Map<String, Object> changingFields) {
		// Any patch that names the key field counts as a key change, even if the value is the
		// same.
		return changingFields.containsKey(entity.getKeyField());
	}

	@Override
	public byte[] getEncryptionKeyForPatch(Map<String, Object> changingFields) throws EncryptionException {

		// The patched key value must be a non-null String, or the cast or getBytes fails.
		if (changingFields.containsKey(entity.getKeyField())) {
			try {
				return String.class.cast(changingFields.get(entity.getKeyField()))
					.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new EncryptionException("No UTF-8 support?", e);
			}
		} else {
			return getEncryptionKey();
		}
	}


	@Override
	public boolean newEncryptionNeededForUpdate(HasPassword newEntity) {
		// The new entity must be a SelfTwoWayEncryptable with a non-null key.
		return !(SelfTwoWayEncryptable.class.cast(newEntity).getKey()
			.equals(entity.getKey()));
	}

	@Override
	public byte[] getEncryptionKeyForUpdate(HasPassword newEntity) throws EncryptionException {

		SelfTwoWayEncryptable newSelf = (SelfTwoWayEncryptable) newEntity;
		try {


			// With old key "a" and new key "b" the bytes of "b" come back; equal keys return the
			// old key's bytes.
			return newEncryptionNeededForUpdate(newEntity) ?
				newSelf.getKey().getBytes("UTF-8") :
				entity.getKey().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new EncryptionException("No UTF-8 support?", e);
		}
	}


}
