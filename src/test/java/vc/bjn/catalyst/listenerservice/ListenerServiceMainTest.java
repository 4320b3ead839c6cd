/*
 * Runs ListenerServiceMain in process with System.out captured, or through ServiceProcess as if on
 * a terminal, and checks the printed text. Each encrypted password the tool prints is decrypted
 * again with AesSecretKeyPasswordEncrypter, using the username as the key.
 */
package vc.bjn.catalyst.listenerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.EncryptionException;

/**
 * The command-line jobs: --help, --version and --encrypt-password.
 */
public class ListenerServiceMainTest {
    /**
     * Matches $aes1$ followed by two non-empty fields, each ended by $.
     */
    private static final Pattern ENCRYPTED = Pattern.compile("\\$aes1\\$[^$]+\\$[^$]+\\$");

    private static String run(String... args) {
        PrintStream console = System.out;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Autoflush is on so nothing stays buffered after main returns, and the finally restores
        // the real stream even if main throws.
        System.setOut(new PrintStream(output, true));
        try {
            ListenerServiceMain.main(args);
        } finally {
            System.setOut(console);
        }
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String decrypt(String encrypted, String username) throws EncryptionException {
        return new AesSecretKeyPasswordEncrypter().decrypt(encrypted, username.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void helpShowsTheUsage() {
        String help = run("--help");
        assertTrue(help, help.startsWith("usage: java -jar listenerservice.jar"));
        assertTrue(help, help.contains("--encrypt-password <username> <password>"));
    }

    @Test
    public void versionShowsWhatTheBuildRecorded() {
        String version = run("-v");
        // Expects four lines: a dotted three-part version with any suffix, a hex revision of seven
        // or more digits, a build number, and an ISO timestamp with a -07:00 or -08:00 offset.
        assertTrue(version, version.matches("(?s)Blue Jeans Relay Listener Service\nversion: +\\d+\\.\\d+\\.\\d+\\S*\n"
                + "revision: +[0-9a-f]{7,}\nbuild: +\\d+\ndate: +\\d{4}-\\d\\d-\\d\\dT[\\d:.]+-0[78]:00\n"));
    }

    @Test
    public void encryptPasswordGivesSaltedStringsThatOnlyTheUsernameDecrypts() throws Exception {
        String first = run("--encrypt-password", "relay-user", "p4ss word").trim();
        String second = run("-e", "relay-user", "p4ss word").trim();
        assertTrue(first, ENCRYPTED.matcher(first).matches());
        // The same password and username give different strings because each encryption takes a
        // new random salt.
        assertNotEquals(first, second);
        assertEquals("p4ss word", decrypt(first, "relay-user"));
        assertEquals("p4ss word", decrypt(second, "relay-user"));
        try {
            // A different username derives a different key, so the GCM tag check fails and decrypt
            // throws.
            decrypt(first, "other-user");
            fail("decrypted with another username");
        } catch (EncryptionException expected) {
        }
    }

    @Test
    public void encryptPasswordAsksOnTheConsoleWithoutArguments() throws Exception {
        try (ServiceProcess terminal = ServiceProcess.terminal(Files.createTempDirectory("encrypt"),
                "relay-user\ntyped secret\n", ListenerServiceMain.class.getName(), "-e")) {
            String output = terminal.finish();
            // Without arguments, both values are prompted for, and the two typed lines answer the
            // prompts in order.
            assertTrue(output, output.contains("username: ") && output.contains("password: "));
            Matcher encrypted = ENCRYPTED.matcher(output);
            // Uses find() rather than matches() because the encrypted string sits among the
            // prompts in the output.
            assertTrue(output, encrypted.find());
            assertEquals("typed secret", decrypt(encrypted.group(), "relay-user"));
        }
    }
}
