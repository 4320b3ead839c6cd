/*
 * Starts a project program as a child JVM and collects its merged stdout and stderr into a buffer
 * that tests can wait on. service writes config.properties into a new temp folder and runs
 * ListenerServiceMain there; terminal wraps a main class in script so it has a pseudo-terminal and
 * is fed input; context instead builds the service's Spring context in this JVM from a temp config
 * file. Every config file gets local-broker AMQP defaults, with the password AES-encrypted under
 * the username, before the caller's settings overwrite them. A daemon reader thread fills output
 * while await polls it and finish joins the thread; close kills the process.
 */
package vc.bjn.catalyst.listenerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.listenerservice.config.ApplicationConfig;

/**
 * A program of this project in a JVM of its own, in a working folder of its own, as users run it:
 * the service (ListenerServiceMain with config.properties), or a command-line job on a terminal.
 */
final class ServiceProcess implements Closeable {
    /**
     * Broker credentials, overridable with -Damqp.test.username and -Damqp.test.password; the
     * username also prefixes routing keys and the exchange name in the tests.
     */
    static final String AMQP_USER = System.getProperty("amqp.test.username", "relaytest");
    static final String AMQP_PASSWORD = System.getProperty("amqp.test.password", "relaytest-secret");

    private final Process process;
    /**
     * StringBuffer because the reader thread appends while the test thread reads.
     */
    private final StringBuffer output = new StringBuffer();
    private final Thread reader;

    private ServiceProcess(Path folder, List<String> command, byte[] input) throws IOException {
        // Merging stderr into stdout leaves one stream, so a single reader thread drains
        // everything.
        process = new ProcessBuilder(command).directory(folder.toFile()).redirectErrorStream(true).start();
        // Closing stdin right after the input gives the child end of input.
        try (OutputStream stdin = process.getOutputStream()) {
            stdin.write(input);
        }
        reader = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try (InputStream stdout = process.getInputStream()) {
                // read blocks until data arrives and returns -1 at end of stream, which ends the
                // loop and the thread.
                for (int n; (n = stdout.read(buffer)) > 0; ) {
                    output.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                // A read error is appended to the output text, since the thread has no caller to
                // throw to.
                output.append(e);
            }
        });
        // Daemon, so a reader still blocked on a live child does not keep the test JVM from
        // exiting.
        reader.setDaemon(true);
        reader.start();
    }

    /** Starts the service with these settings; AMQP ones default to the local test broker. */
    static ServiceProcess service(Properties settings) throws Exception {
        Path folder = Files.createTempDirectory("listener");
        writeConfig(folder.resolve("config.properties"), settings);
        // Nothing is typed; stdin is closed at once.
        return new ServiceProcess(folder, java(ListenerServiceMain.class.getName()), new byte[0]);
    }

    /** Creates the service's Spring context in this JVM, as ListenerServiceMain does, with these settings. */
    static AnnotationConfigApplicationContext context(Properties settings) throws Exception {
        Path config = Files.createTempFile("listener", ".properties");
        writeConfig(config, settings);
        // ApplicationConfig.CONFIG_PROPERTY points the context at this file; as a system property
        // it stays set for later code in this JVM.
        System.setProperty(ApplicationConfig.CONFIG_PROPERTY, config.toString());
        return new AnnotationConfigApplicationContext(ApplicationConfig.class);
    }

    /**
     * Arguments alternate key, value; an odd count throws ArrayIndexOutOfBoundsException on the
     * last key.
     */
    static Properties settings(String... keysAndValues) {
        Properties settings = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            settings.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return settings;
    }

    private static void writeConfig(Path file, Properties settings) throws Exception {
        Properties config = new Properties();
        config.setProperty("amqp.host", "127.0.0.1");
        config.setProperty("amqp.port", "5672");
        config.setProperty("amqp.ssl", "false");
        config.setProperty("amqp.username", AMQP_USER);
        config.setProperty("amqp.password", new AesSecretKeyPasswordEncrypter().encrypt(AMQP_PASSWORD, AMQP_USER.getBytes("UTF-8")));
        // putAll runs after the defaults, so a caller's value, such as the plain amqp.password in
        // ServiceTest, replaces the default.
        config.putAll(settings);
        try (OutputStream out = Files.newOutputStream(file)) {
            config.store(out, null);
        }
    }

    /** Runs a main class on a pseudo-terminal (script), typing the input lines. */
    static ServiceProcess terminal(Path folder, String input, String... javaArgs) throws IOException {
        StringBuilder command = new StringBuilder();
        for (String arg : java(javaArgs)) {
            // Each argument is single-quoted for the shell that script runs, e.g. 'java' '-cp'
            // '...'; arguments must not contain a single quote.
            command.append('\'').append(arg).append("' ");
        }
        // script -q keeps it quiet, -e returns the child's exit code, -c gives the command, and
        // /dev/null discards the typescript.
        return new ServiceProcess(folder, Arrays.asList("script", "-qec", command.toString(), "/dev/null"),
                input.getBytes(StandardCharsets.UTF_8));
    }

    static List<String> java(String... args) {
        // Uses the running JVM's java binary and the Surefire test class path when set, else
        // java.class.path, so the child sees the test classes; --add-opens opens java.lang to
        // class-path code.
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))));
        command.addAll(Arrays.asList(args));
        return command;
    }

    /** Runs a command to its end and returns its output; it must succeed. */
    static String run(String... command) throws Exception {
        // Output is read to the end before waitFor, so a command that writes a lot cannot stall on
        // a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        // A non-zero exit fails the assertion, with the output as its message.
        assertEquals(output, 0, process.waitFor());
        return output.trim();
    }

    /** Waits until the output shows the text, and returns the output. */
    String await(String text) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        // Also stops when the reader ends because the child closed its output, or after 60
        // seconds; the assert below decides the outcome.
        while (!output.toString().contains(text) && reader.isAlive() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertTrue("expected \"" + text + "\" in:\n" + output, output.toString().contains(text));
        return output.toString();
    }

    /** Waits for the program to end, and returns its output. */
    String finish() throws InterruptedException {
        // Waits at most 60 seconds for output to end; the exit code is not checked.
        reader.join(60000);
        return output.toString();
    }

    @Override
    public void close() {
        try {
            // Kills the child and waits for it, so none outlives the test that started it.
            process.destroyForcibly().waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
