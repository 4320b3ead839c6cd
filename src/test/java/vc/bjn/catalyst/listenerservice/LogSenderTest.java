/*
 * Each test runs the service with --upload-logs in a separate process, typing answers as on a
 * terminal, against a LogUploadServer that stores uploads under a given path. The constructor
 * fills a fresh temporary folder with a current log, a rolled log, a config file and a hosts file.
 * uploadLogs uses that folder as the working folder and points the JVM's host lookup at the hosts
 * file, so the upload host resolves to this machine.
 */
package vc.bjn.catalyst.listenerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import vc.bjn.catalyst.listenerservice.logsender.LogSender;
import vc.bjn.catalyst.stubs.LogUploadServer;

/**
 * --upload-logs on a terminal, against the log upload stand-in on 443 (LogSender's host name mapped to 127.0.0.1).
 */
public class LogSenderTest {
    private static final String LOG = "2026-12-10 12:00:00,000 INFO  the service's log\n";
    private static final String ROLLED_LOG = "2026-12-09 12:00:00,000 INFO  the rolled log\n";
    private static final String CONFIG = "listenerServiceId=4242\n";

    /**
     * This initializer runs before the constructor body, which is why the constructor declares
     * Exception.
     */
    private final Path folder = Files.createTempDirectory("upload");

    public LogSenderTest() throws Exception {
        Files.createDirectories(folder.resolve("logs"));
        Files.write(folder.resolve("logs/listenerService.log"), LOG.getBytes(StandardCharsets.UTF_8));
        Files.write(folder.resolve("logs/listenerService.log.1"), ROLLED_LOG.getBytes(StandardCharsets.UTF_8));
        Files.write(folder.resolve("config.properties"), CONFIG.getBytes(StandardCharsets.UTF_8));
        // Maps logupload.example, the host name LogSender uploads to, and localhost to 127.0.0.1.
        Files.write(folder.resolve("hosts"), "127.0.0.1 logupload.example localhost\n".getBytes(StandardCharsets.UTF_8));
    }

    private String uploadLogs(Path storage, String typed, String... javaOptions) throws Exception {
        // Extra JVM options come first because the java command stops reading options at the main
        // class name.
        List<String> javaArgs = new ArrayList<>(Arrays.asList(javaOptions));
        javaArgs.addAll(Arrays.asList("-Djdk.net.hosts.file=" + folder.resolve("hosts"),
                ListenerServiceMain.class.getName(), "--upload-logs"));
        // Resources close in reverse order, so the process is finished and closed before the
        // server stops.
        try (LogUploadServer server = new LogUploadServer(storage, 443);
             ServiceProcess terminal = ServiceProcess.terminal(folder, typed, javaArgs.toArray(new String[0]))) {
            return terminal.finish();
        }
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void logsAndConfigAreUploadedWithTheEmailGiven() throws Exception {
        Path storage = Files.createTempDirectory("uploaded");
        // The first typed line must be rejected as an email address and the second accepted.
        String output = uploadLogs(storage, "not an email\nops@example.com\n");
        assertTrue(output, output.contains("That doesn't look like a valid email address."));
        assertTrue(output, output.contains("Logs submitted successfully."));

        File[] uploads = storage.toFile().listFiles();
        // Exactly one upload folder appears, holding every file under its own name.
        assertEquals(1, uploads.length);
        assertTrue(read(new File(uploads[0], "listenerService.log")).startsWith(LOG));
        assertEquals(ROLLED_LOG, read(new File(uploads[0], "listenerService.log.1")));
        // config.properties is uploaded as comment.txt with its content unchanged.
        assertEquals(CONFIG, read(new File(uploads[0], "comment.txt")));
        // uploads.txt lists each uploaded file in this order, with the tag
        // Catalyst-ListenerService and the email that was typed.
        assertEquals("listenerService.log Catalyst-ListenerService ops@example.com\n"
                + "listenerService.log.1 Catalyst-ListenerService ops@example.com\n"
                + "comment.txt Catalyst-ListenerService ops@example.com\n", read(new File(uploads[0], "uploads.txt")));
    }

    @Test
    public void theConfigBesideTheProgramIsFoundWhenTheWorkingFolderHasNone() throws Exception {
        // LogSender's classes installed in a folder whose name has a space, ahead of the build's on the class path
        Path program = Files.createDirectory(folder.resolve("relay listener"));
        Files.move(folder.resolve("config.properties"), program.resolve("config.properties"));
        String logSender = LogSender.class.getPackage().getName().replace('.', '/');
        File classes = new File(LogSender.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        FileUtils.copyDirectory(new File(classes, logSender), program.resolve("classes").resolve(logSender).toFile());
        // Puts the copied classes first so that LogSender is loaded from the folder with the
        // space; the build's path comes from surefire.test.class.path when it is set, else from
        // java.class.path.
        String classPath = program.resolve("classes") + File.pathSeparator
                + System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));

        Path storage = Files.createTempDirectory("uploaded");
        // A blank line answers the email prompt, and the upload must still succeed.
        String output = uploadLogs(storage, "\n", "-cp", classPath);
        assertTrue(output, output.contains("Logs submitted successfully."));
        // The config in the folder that holds the loaded classes is the one uploaded, since the
        // working folder no longer has one.
        assertEquals(CONFIG, read(new File(storage.toFile().listFiles()[0], "comment.txt")));
    }

    @Test
    public void aServerThatCannotStoreTheLogsEndsInPostingLogsFailed() throws Exception {
        // Giving the server a file instead of a folder as its storage leaves it unable to store
        // anything.
        String output = uploadLogs(Files.createTempFile("not-a-folder", ""), "\n");
        assertTrue(output, output.contains("Posting logs failed"));
    }
}
