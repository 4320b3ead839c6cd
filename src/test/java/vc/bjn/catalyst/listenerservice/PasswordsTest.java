/*
 * Checks two things: PasswordDecryptionService turning stored endpoint passwords back into plain
 * text, and how AbstractEntityPasswordManager encrypts on insert, update and patch. decryption
 * builds a fresh Spring context per call with only the private key file path as property, so each
 * test gets a service loaded with its own key file, and a load failure surfaces from refresh.
 * Encrypted values come from AES keyed by the username's bytes, or from RSA with the public key.
 * The manager is an anonymous subclass that delegates both directions to the same AES encrypter,
 * so its output can be checked with AES.decrypt.
 */
package vc.bjn.catalyst.listenerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

import vc.bjn.catalyst.crypto.AbstractEntityPasswordManager;
import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.AsymmetricKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.crypto.SelfKeyProvider;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.config.PasswordDecryptionService;

/**
 * Endpoint password decryption (self key and RSA private key file) and AbstractEntityPasswordManager.
 */
public class PasswordsTest {
    /**
     * Shared by all tests; used both to produce encrypted values and to check them.
     */
    private static final AesSecretKeyPasswordEncrypter AES = new AesSecretKeyPasswordEncrypter();

    /**
     * The AES key for an endpoint is its username's UTF-8 bytes; the asserts below require
     * SelfKeyProvider to yield the same key.
     */
    private static byte[] key(String username) {
        return username.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * name is fixed; username picks the key and password is the stored value.
     */
    private static Endpoint endpoint(String username, String password) {
        Endpoint endpoint = new Endpoint();
        endpoint.setName("room");
        endpoint.setUsername(username);
        endpoint.setPassword(password);
        return endpoint;
    }

    private static PasswordDecryptionService decryption(String privateKeyFile) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // Placed first among the property sources so the service reads this file path.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test",
                Collections.<String, Object>singletonMap("encryption.private_key_file", privateKeyFile)));
        context.register(PasswordDecryptionService.class);
        // refresh creates the service bean; a bad key file makes it throw here, which
        // assertStartFails relies on.
        context.refresh();
        return context.getBean(PasswordDecryptionService.class);
    }

    @Test
    public void endpointPasswordsDecryptWithTheirUsernameOrThePrivateKey() throws Exception {
        // A fresh RSA pair per test; the private key file is written owner read/write only, a mode
        // loading accepts.
        KeyPair keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        PasswordDecryptionService service = decryption(TestWorld.privateKeyFile(keyPair.getPrivate().getEncoded(), "rw-------").toString());

        // Self-encrypted: AES under the username admin, decrypted with that same username.
        assertEquals("self", service.decryptPassword(endpoint("admin", AES.encrypt("self", key("admin")))));
        String rsa = new AsymmetricKeyPasswordEncrypter().encrypt("asymmetric", keyPair.getPublic().getEncoded());
        assertEquals("asymmetric", service.decryptPassword(endpoint("admin", rsa)));
        // A value that is not ciphertext at all comes back as it is.
        assertEquals("as is", service.decryptPassword(endpoint("admin", "as is")));
        try {
            // The same ciphertext under a different username must throw EncryptionException
            // instead of being returned as it is like the plain value above.
            service.decryptPassword(endpoint("someone-else", AES.encrypt("self", key("admin"))));
            fail("decrypted with another username");
        } catch (EncryptionException expected) {
        }
    }

    @Test
    public void privateKeyFilesOthersCanReadOrThatAreNoRsaKeyStopTheStart() throws Exception {
        KeyPair keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // Mode rw-r--r-- lets group and others read, which must stop loading; the message is
        // matched by its start only.
        assertStartFails(TestWorld.privateKeyFile(keyPair.getPrivate().getEncoded(), "rw-r--r--").toString(),
                "Permissions on private key file allow group and/or other read or write.");
        // A public key's encoding in the place of the private key must also stop loading.
        assertStartFails(TestWorld.privateKeyFile(keyPair.getPublic().getEncoded(), "rw-------").toString(),
                "Private key file is of the wrong type or is in the wrong format.");
    }

    /**
     * Walks the exception's cause chain to the first EncryptionException; if there is none, cause
     * becomes null and the loop throws NullPointerException, which fails the test.
     */
    private static void assertStartFails(String privateKeyFile, String message) {
        try {
            decryption(privateKeyFile);
            fail("started with " + privateKeyFile);
        } catch (RuntimeException e) {
            Throwable cause = e;
            while (!(cause instanceof EncryptionException)) {
                cause = cause.getCause();
            }
            assertTrue(cause.getMessage(), cause.getMessage().startsWith(message));
        }
    }

    /**
     * Both directions use the AES encrypter with whatever key the manager passes in.
     */
    private final AbstractEntityPasswordManager<Endpoint> manager = new AbstractEntityPasswordManager<Endpoint>() {
        @Override
        protected String encodePassword(String password, byte[] key) throws EncryptionException {
            return AES.encrypt(password, key);
        }

        @Override
        public String decodePassword(String encodedPassword, byte[] key) throws EncryptionException {
            return AES.decrypt(encodedPassword, key);
        }
    };

    @Test
    public void insertAndUpdateEncryptWithTheCurrentUsername() throws Exception {
        Endpoint previous = endpoint("alice", "secret");
        // Insert encrypts the plain password in place, with the key from
        // SelfKeyProvider(previous), here alice.
        manager.insertEntityPassword(previous, new SelfKeyProvider(previous));
        assertEquals("secret", AES.decrypt(previous.getPassword(), key("alice")));

        // A null password with the same username must keep the stored ciphertext exactly.
        Endpoint unchanged = endpoint("alice", null);
        manager.updateEntityPassword("1", previous, unchanged, new SelfKeyProvider(previous), new SelfKeyProvider(previous));
        assertEquals(previous.getPassword(), unchanged.getPassword());

        // Only the username changes; the stored secret must come back encrypted under bob's key.
        Endpoint renamed = endpoint("bob", null);
        manager.updateEntityPassword("1", previous, renamed, new SelfKeyProvider(previous), new SelfKeyProvider(previous));
        assertEquals("secret", AES.decrypt(renamed.getPassword(), key("bob")));

        // A new plain password is encrypted under the current username alice.
        Endpoint newPassword = endpoint("alice", "changed");
        manager.updateEntityPassword("1", previous, newPassword, new SelfKeyProvider(previous), new SelfKeyProvider(previous));
        assertEquals("changed", AES.decrypt(newPassword.getPassword(), key("alice")));
    }

    @Test
    public void patchReencryptsWhenThePasswordOrKeyChangesAndDropsThePasswordOtherwise() throws Exception {
        // The stored password starts as secret encrypted under alice.
        Endpoint endpoint = endpoint("alice", AES.encrypt("secret", key("alice")));
        SelfKeyProvider keys = new SelfKeyProvider(endpoint);

        Map<String, Object> password = new HashMap<>();
        password.put("password", "changed");
        // The patch map is changed in place: its plain password becomes ciphertext under alice.
        manager.patchEntityPassword(password, endpoint, keys, keys);
        assertEquals("changed", AES.decrypt((String) password.get("password"), key("alice")));

        Map<String, Object> username = new HashMap<>();
        username.put("username", "bob");
        // A patch with only a username gains a password entry: the stored secret encrypted under
        // bob.
        manager.patchEntityPassword(username, endpoint, keys, keys);
        assertEquals("secret", AES.decrypt((String) username.get("password"), key("bob")));

        Map<String, Object> other = new HashMap<>();
        other.put("name", "Room 2");
        // A null password with no username change must be removed from the map rather than left as
        // null.
        other.put("password", null);
        manager.patchEntityPassword(other, endpoint, keys, keys);
        assertFalse(other.containsKey("password"));
    }
}
