package vc.bjn.catalyst.crypto;

import java.util.Map;

import vc.bjn.catalyst.data.entity.HasPassword;

/**
 * The public key encrypts and the private key decrypts. Either may be null; the failure only
 * surfaces when that key is requested.
 */
public class AsymmetricKeyProvider implements KeyProvider {

	private byte[] publicKey;
	private byte[] privateKey;

	/**
	 * The arrays are stored as given, not copied.
	 */
	public AsymmetricKeyProvider(byte[] publicKey, byte[] privateKey) {
		this.publicKey = publicKey;
		this.privateKey = privateKey;
	}

	@Override
	public boolean newEncryptionNeededForPatch(Map<String, Object> changingFields) {
		// The key pair never changes, so no re-encryption is needed
		return false;
	}

	@Override
	public boolean newEncryptionNeededForUpdate(HasPassword newEntity) {
		// The key pair never changes, so no re-encryption is needed
		return false;
	}

	@Override
	public byte[] getEncryptionKeyForPatch(Map<String, Object> changingFields) throws EncryptionException {
		// always use the same given key to encrypt
		checkPublicKey();
		// The same public key serves patch, update and create, which is why both newEncryption
		// checks return false.
		return publicKey;
	}

	@Override
	public byte[] getEncryptionKeyForUpdate(HasPassword newEntity) throws EncryptionException {
		checkPublicKey();
		return publicKey;
	}

	@Override
	public byte[] getEncryptionKey() throws EncryptionException {
		checkPublicKey();
		return publicKey;
	}

	private void checkPublicKey() throws EncryptionException {
		if (publicKey == null) {
			throw new EncryptionException("No public key known!");
		}
	}

	@Override
	public byte[] getDecryptionKey() throws EncryptionException {
		if (privateKey == null) {
			throw new EncryptionException("No private key known!");
		}
		return privateKey;
	}
}
