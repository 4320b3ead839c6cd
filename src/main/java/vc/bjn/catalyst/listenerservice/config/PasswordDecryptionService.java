/*
 * Turns stored endpoint passwords into plaintext. It picks between a key taken from the endpoint
 * itself and an RSA private key loaded once at startup. After injection, init checks that a
 * configured key file can be read and, where POSIX permissions exist, that group and others have
 * no read or write access. It then parses the file as a PKCS#8 RSA key and keeps it only in
 * AES-encrypted form, under a fresh random 256-bit key held in memory. decryptPassword later
 * chooses the encrypter from the password's own format, and for the asymmetric case it calls
 * decryptPrivateKey to get the raw key bytes.
 */
package vc.bjn.catalyst.listenerservice.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import vc.bjn.catalyst.crypto.AbstractPasswordEncrypter;
import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.AsymmetricKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.AsymmetricKeyProvider;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.crypto.KeyProvider;
import vc.bjn.catalyst.crypto.SelfKeyProvider;
import vc.bjn.catalyst.data.entity.Endpoint;

@Service
public class PasswordDecryptionService {
    /**
     * The empty default lets the property be absent, in which case init skips all key loading.
     */
    @Value("${encryption.private_key_file:}")
    private String privateKeyFile;
    private static final Logger LOGGER = LoggerFactory.getLogger(PasswordDecryptionService.class);
    /**
     * Set only by init, and only when a key file is configured; otherwise this and
     * encryptedPrivateKey stay null.
     */
    private SecretKey secretKey;
    /**
     * The key file's bytes encrypted under secretKey; the plaintext buffer they came from is
     * zeroed in init right after encryption.
     */
    private byte[] encryptedPrivateKey;

    /**
     * Gets the decrypted password for an endpoint.
     * @param endpoint Endpoint containing a password
     * @return The plaintext password of the target endpoint.
     * @throws EncryptionException In the event of a decryption error. However, if the endpoint
     * has an unencrypted or unknown-format password, a log warning is written
     * and the password is treated as unencrypted. If no password is set, null is returned.
     */
    public String decryptPassword(Endpoint endpoint) throws EncryptionException {
        // Null and empty passwords both return null before any format detection is tried.
        if (endpoint.getPassword() == null || endpoint.getPassword().isEmpty()) {
            return null;
        }

        AbstractPasswordEncrypter encrypter;
        try {
            // forPassword inspects the stored string to choose an encrypter. An
            // EncryptionException here is treated as "not encrypted", and the raw stored value is
            // returned instead of failing.
            encrypter = AbstractPasswordEncrypter.forPassword(endpoint.getPassword());
        } catch (EncryptionException e) {
            LOGGER.warn(
                    "Password for endpoint {} was unencrypted or in an unknown format. " +
                    "Will try it as unencrypted, but you should make sure it gets encrypted!",
                    endpoint.getName());
            return endpoint.getPassword();
        }

        KeyProvider keyProvider;
        if (encrypter instanceof AesSecretKeyPasswordEncrypter) {
            // AES-format passwords get their decryption key from the endpoint itself.
            keyProvider = new SelfKeyProvider(endpoint);
        } else if (encrypter instanceof AsymmetricKeyPasswordEncrypter) {
            // The asymmetric format decrypts the held private key bytes again on every call; the
            // first constructor argument is passed as null.
            keyProvider = new AsymmetricKeyProvider(null, decryptPrivateKey());
        } else {
            // Reached only if forPassword returns an encrypter subclass that neither branch above
            // matches.
            throw new EncryptionException("Unknown encryption format " +
                    encrypter.getClass().getSimpleName());
        }

        return encrypter.decrypt(endpoint.getPassword(), keyProvider.getDecryptionKey());
    }

    /**
     * Reverses the encryption done in init, using the same secretKey and transformation, and
     * returns the PKCS#8 DER bytes. Any cipher failure is wrapped in EncryptionException.
     */
    private byte[] decryptPrivateKey() throws EncryptionException {
        try {
            Cipher secretCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            secretCipher.init(Cipher.DECRYPT_MODE, secretKey);
            return secretCipher.doFinal(encryptedPrivateKey);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
                | IllegalBlockSizeException | BadPaddingException e) {
            throw new EncryptionException("Failed to decrypt private key", e);
        }
    }

    /**
     * Runs once after Spring injects privateKeyFile; any exception thrown here stops the bean from
     * being created.
     */
    @PostConstruct
    public void init() throws EncryptionException, IOException {
        if (privateKeyFile == null || privateKeyFile.isEmpty()) {
            LOGGER.info("No private key configured. Asymmetric key decryption of endpoint passwords will not be supported.");
            LOGGER.info("To enable asymmetric key decryption, add the encryption.private_key_file key to config.properties");
            LOGGER.info("and point it to your RSA private key in DER format.");
            LOGGER.info("Be sure to provision your public key for your Enterprise via the admin API or UI.");
            return;
        }

        File privateKey = new File(privateKeyFile);
        // canRead returns false both for a missing file and for one without read access, so both
        // cases fail startup here.
        if (!privateKey.canRead()) {
            throw new EncryptionException("Cannot read private key file " + privateKeyFile);
        }

        try {
            Path path = privateKey.toPath();
            Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(path);
            Set<PosixFilePermission> doNotWant = new HashSet<>();
            doNotWant.addAll(Arrays.asList(
                    PosixFilePermission.GROUP_READ,
                    PosixFilePermission.GROUP_WRITE,
                    PosixFilePermission.OTHERS_READ,
                    PosixFilePermission.OTHERS_WRITE
            ));

            // retainAll keeps only the unwanted bits. For example, mode 0640 leaves GROUP_READ, so
            // the set is non-empty and startup fails; mode 0600 leaves it empty and loading
            // continues.
            permissions.retainAll(doNotWant);
            if (!permissions.isEmpty()) {
                throw new EncryptionException("Permissions on private key file allow group and/or other read or write. " +
                        "Please change the permissions so only the owner can read or write " + privateKeyFile);
            }
        } catch (UnsupportedOperationException e) {
            // file system doesn't support POSIX permissions (e.g. Windows)
        }
        try {
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(256);
            // A new key is generated on each start, so encryptedPrivateKey can only be decrypted
            // within this process.
            this.secretKey = keyGen.generateKey();
            final Cipher secretCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            secretCipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] key = readKey(privateKey);
            // Validation runs before encryption, so a malformed or non-RSA file fails at startup
            // rather than at the first password decryption.
            validatePrivateKey(key);
            encryptedPrivateKey = secretCipher.doFinal(key);
            wipeKey(key);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException|
                IllegalBlockSizeException | BadPaddingException e) {
            throw new EncryptionException("Failed to read, parse and/or encrypt private key.", e);
        } catch (InvalidKeyException|InvalidKeySpecException e) {
            // Messages containing "key size" are reported as the JCE policy problem; any other
            // invalid key or key spec is reported as a wrong file format.
            if (e.getMessage().contains("key size")) {
                throw new EncryptionException("You must install the JCE Unlimited Strength Jursidiction Policy Files to use asymmetric encryption of endpoint credentials.", e);
            } else {
               throw new EncryptionException("Private key file is of the wrong type or is in the wrong format. Ensure the file is an RSA private key in DER format.", e);
            }
        }
    }

    /**
     * Overwrites every byte of the caller's array with zero, in place.
     */
    private void wipeKey(byte[] key) {
        for (int i = 0; i < key.length; i++) {
            key[i] = 0;
        }
    }

    /**
     * Succeeds only if the bytes parse as a PKCS#8 RSA private key that an RSA cipher accepts for
     * decryption. It returns nothing; failure is signalled only by the exceptions it throws.
     */
    private void validatePrivateKey(byte[] key) throws NoSuchAlgorithmException,
            InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException {
        PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(key);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PrivateKey pk = keyFactory.generatePrivate(privateKeySpec);
        Cipher privateKeyCipher = Cipher.getInstance("RSA");
        privateKeyCipher.init(Cipher.DECRYPT_MODE, pk);
    }

    /**
     * Sizes the buffer from file.length() and fills it with a single read call; try-with-resources
     * closes the stream.
     */
    private byte[] readKey(File file) throws FileNotFoundException, IOException {
        byte encodedKey[] = new byte[(int) file.length()];
        try (
            FileInputStream stream = new FileInputStream(file)
        ) {
            stream.read(encodedKey);
        }
        return encodedKey;
    }
}
