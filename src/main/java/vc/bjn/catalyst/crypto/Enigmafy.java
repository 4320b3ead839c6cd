package vc.bjn.catalyst.crypto;

import com.fasterxml.jackson.core.Base64Variants;

import java.nio.charset.StandardCharsets;

/**
 * Keeps constants out of plain sight in the class files: an enigmafied string is
 * base64 of its bytes, each XORed with the rotor byte at its position.
 */
final class Enigmafy {

	private static final byte[] ROTOR = "Enigmafy".getBytes(StandardCharsets.US_ASCII);

	private Enigmafy() {
	}

	static String undo(String enigma) {
		byte[] bytes = Base64Variants.MIME_NO_LINEFEEDS.decode(enigma);
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] ^= ROTOR[i % ROTOR.length];
		}
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}
}
