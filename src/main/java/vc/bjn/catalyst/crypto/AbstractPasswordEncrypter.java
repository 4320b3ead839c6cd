/*
 * Encrypted passwords are stored as one string of the form $version$salt$base64$, and subclasses
 * supply only the cipher step, its version tag and the matching decryption. performEncryption
 * wraps a subclass's raw bytes and salt into that string, while decrypt splits it back into
 * version, salt and bytes for doDecryption. forPassword picks a registered encrypter by the
 * version tag, and inEncryptedFormat checks only the shape, whatever the version.
 */
package vc.bjn.catalyst.crypto;

import com.fasterxml.jackson.core.Base64Variants;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractPasswordEncrypter implements TwoWayEncrypter {

	private static final String DELIM = "$";
	/**
	 * Group 1 needs word characters ending in a digit, and groups 2 and 3 may not contain the
	 * delimiter; for example "$v1$abc$QUJD$" gives "v1", "abc" and "QUJD".
	 */
	protected static final Pattern PATTERN = Pattern.compile("\\" + DELIM + "(\\w+\\d+)" + "\\" + DELIM +
		"([^" + DELIM + "]+)" +
		"\\" + DELIM + "([^" + DELIM + "]+)" + "\\" + DELIM);
	protected static final String CRUFT = Enigmafy.undo("QkckCF03CDBFc3Vhdnd0fF0+");
	protected static final String NOISECRUFT = Enigmafy.undo("V0AiBlswEStZZkwTRm1wJVlHIw==");

	static final AbstractPasswordEncrypter AES_SECRET_KEY = new AesSecretKeyPasswordEncrypter();

	static final AbstractPasswordEncrypter ASYMMETRIC_KEY = new AsymmetricKeyPasswordEncrypter();

	static final AbstractPasswordEncrypter[] ALL_ENCRYPTERS = {
		AES_SECRET_KEY,
		ASYMMETRIC_KEY
	};

	protected abstract EncryptionResult doEncryption(String password, byte[] key)
		throws EncryptionException;

	protected abstract String getVersionMagic();

	protected abstract String doDecryption(String version, byte[] encryptedBytes,
		byte[] key,
		String salt)
		throws EncryptionException;

	static public final AbstractPasswordEncrypter forPassword(String password) throws EncryptionException {

		// The first encrypter whose version tag matches wins; null or plain text matches none and
		// ends in the exception.
		for (AbstractPasswordEncrypter encrypter : ALL_ENCRYPTERS) {
			if (encrypter.isEncryptedPassword(password)) {
				return encrypter;
			}
		}

		throw new EncryptionException("No suitable encrypter found for password.");
	}

	protected static final class EncryptionResult {
		private byte[] encryptedPassword;
		private String salt;

		protected EncryptionResult(byte[] encryptedPassword, String salt) {
			// The array is copied, so later changes to the caller's buffer do not alter the stored
			// result.
			this.encryptedPassword = Arrays.copyOf(encryptedPassword, encryptedPassword.length);
			this.salt = salt;
		}

		private byte[] getEncryptedPassword() {
			return encryptedPassword;
		}

		private String getSalt() {
			return salt;
		}
	}

	protected String base64encode(byte[] input) {
		return Base64Variants.MIME_NO_LINEFEEDS.encode(input);
	}

	protected byte[] base64decode(final String input) {
		return Base64Variants.MIME_NO_LINEFEEDS.decode(input);
	}

	@Override
	public boolean isEncryptedPassword(String text) {

		if (text == null) {
			return false;
		}

		Matcher matcher = PATTERN.matcher(text);
		if (!matcher.matches()) {
			return false;
		}
		// A well-formed string with another encrypter's version tag is rejected here.
		return matcher.group(1).equals(getVersionMagic());
	}

	public static boolean inEncryptedFormat(final String text) {
		if (text == null) {
			return false;
		}
		Matcher matcher = PATTERN.matcher(text);
		return matcher.matches();
	}


	protected String performEncryption(String password, byte[] key)
		throws EncryptionException {

		EncryptionResult encryptionResult = doEncryption(password, key);

		String salt = encryptionResult.getSalt();

		StringBuilder output = new StringBuilder();


		output.append(DELIM);
		output.append(getVersionMagic());
		output.append(DELIM);
		// The salt is written as given, so it must not contain the delimiter or decrypt would
		// reject the output.
		output.append(salt);
		output.append(DELIM);

		// Uses the same Base64 variant as decrypt, so the text round-trips without line breaks.
		String base64encoded = base64encode(encryptionResult.getEncryptedPassword());

		output.append(base64encoded);
		output.append(DELIM);


		return output.toString();
	}

	@Override
	public final String encrypt(final String password, byte[] key) throws EncryptionException {

		// Null maps to null, as TwoWayEncrypter requires.
		if (password == null) {
			return null;
		}

		return performEncryption(password, key);
	}

	@Override
	public String decrypt(String encrypted, byte[] key)
		throws EncryptionException {

		Matcher matcher = PATTERN.matcher(encrypted);

		if (!matcher.matches()) {
			throw new EncryptionException("Bad encrypted pattern");
		}

		String version = matcher.group(1);
		String salt = matcher.group(2);

		String text = matcher.group(3);

		byte[] encryptedBytes = Base64Variants.MIME_NO_LINEFEEDS.decode(text);

		// The parsed version is handed on with the salt and the decoded bytes.
		return doDecryption(version, encryptedBytes, key, salt);
	}

}
