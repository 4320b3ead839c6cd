/*
 * Uploads the Listener Service's log file, its rotated predecessor and its configuration file to a
 * remote log server, tagged with an email address typed by the user. readEmailAndSendLogs reads
 * the address from the console, then postLogToServer locates the files through findPath and hands
 * each one to postToLogServer. postToLogServer performs one HTTP PUT per file. The class can run
 * as a Spring component or on its own through main, and it keeps no state between calls.
 */
package vc.bjn.catalyst.listenerservice.logsender;

import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.remote.http.HttpClientConfig;

/**
 * This will submit a log file to the developers so that issues can be debugged easily
 */
@Component
public class LogSender {
    private static final String CONFIG_FILENAME = "config.properties";
    private static final Logger LOGGER = LoggerFactory.getLogger(LogSender.class);
    private static final String LOG_SUBDIR = "logs";
    private static final String LOG_FILENAME = "listenerService.log";

    private static final String LOG_UPLOAD_URI = "https://logupload.example/put-handler.php";
    private static final String PARAM_TIMESTAMP = "timestamp";
    private static final String PARAM_TYPE = "type";
    private static final String PARAM_EMAIL = "email";
    private static final String PARAM_FILENAME = "filename";

    private static final String EMAIL_PATTERN =
            "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    private static final Pattern EMAIL_REGEX = Pattern.compile(EMAIL_PATTERN);

    private static final int STATUS_OK = 200;

    private Path getLogPath(String extension){
        return findPath(LOG_SUBDIR, LOG_FILENAME + extension);
    }

    private Path getConfigPath(){
        return findPath(CONFIG_FILENAME);
    }

    /**
     * Builds the same relative path under two bases: the current directory and the directory
     * holding this class's jar or classes folder. The current directory wins when both exist, and
     * null means neither exists. Callers must check for null.
     */
    private Path findPath(String ... pathComponents){
        //this returns <jarLocation>/<pathComponents>
        Path execLocation =
                appendPaths(
                        FileUtils.toFile(
                                LogSender.class.getProtectionDomain().getCodeSource().getLocation()
                        ).getParentFile().toPath(),
                        pathComponents);
        //this returns ./<pathComponents>
        Path workingLocation = appendPaths(Paths.get("."), pathComponents);
        //check them both, but use the local one preferentially
        if (Files.exists(workingLocation)){
            return workingLocation;
        }else if (Files.exists(execLocation)){
            return execLocation;
        }
        return null;
    }

    /**
     * Resolves each component onto the base in order, so ("logs", "listenerService.log") yields
     * base/logs/listenerService.log; with no components the base comes back unchanged.
     */
    private Path appendPaths(final Path basePath, String ... pathComponents){
        Path workingPath = basePath;
        for (String path : pathComponents){
            workingPath = workingPath.resolve(path);
        }
        return workingPath;
    }

    /**
     * Requires the current log and the config file and gives up with a logged error if either is
     * missing; the ".1" rotated log is optional and is skipped when absent. Uploads go in a fixed
     * order: log, rotated log, then config. Any failure aborts the remaining uploads because the
     * exception leaves the try block.
     */
    private void postLogToServer(String email){
        Path logPath = getLogPath("");
        if (logPath == null){
            LOGGER.error("Couldn't find listenerService.log; try running this command from the Listener Service directory.");
            return;
        }
        File logFile = logPath.toFile();
        String logFileName = logFile.getName();
        Path rotatedLogPath =  getLogPath(".1");
        File rotatedLogFile = rotatedLogPath == null ? null : rotatedLogPath.toFile();
        String rotatedLogFileName = rotatedLogFile == null ? null : rotatedLogFile.getName();

        Path configPath = getConfigPath();
        if (configPath == null) {
            LOGGER.error("Couldn't find config.properties; try running this command from the Listener Service directory.");
            return;
        }

        // Whole seconds, taken once so every upload in this batch carries the same value; for
        // example 1234567 ms becomes 1234.
        long timestamp = System.currentTimeMillis()/1000L;
        try {
            postToLogServer(timestamp, email, logFileName, logFile);

            if (rotatedLogFileName != null){
                postToLogServer(timestamp, email, rotatedLogFileName, rotatedLogFile);
            }

            //and post the config, since this might be useful too
            postToLogServer(timestamp, email, "comment.txt", configPath.toFile());

            System.out.println("Logs submitted successfully.  Thank you!");
        } catch (ProcessingException | LogPostFailed e) {
            LOGGER.error("Posting logs failed; exception follows:", e);
        } catch (FileNotFoundException e) {
            //this shouldn't happen, since we checked for the existence of logFile, but just in case...
            LOGGER.error("Unable to locate a file to send to the log server");
        }
    }

    /**
     * Unchecked, so it can escape postToLogServer without a throws clause; postLogToServer catches
     * it alongside ProcessingException.
     */
    private static class LogPostFailed extends RuntimeException {
        private static final long serialVersionUID = 1L;

        private LogPostFailed(){
            super("Got back a non-" + STATUS_OK + " response from the log server");
        }
    }

    /**
     * Each call builds its own gzip-enabled client and closes it in the finally block, so no
     * client outlives one upload. Only a 200 status counts as success; any other status throws
     * LogPostFailed after logging. The file stream is closed by try-with-resources.
     */
    private Response postToLogServer(long timestamp, String email, String filename, File file) throws FileNotFoundException {
        System.out.print("Submitting " + file + "...");
        System.out.flush();        
        HttpClientConfig clientConfig = new HttpClientConfig();
        clientConfig.setUseGzip(true);
        Client client = clientConfig.httpClient();
        Response response = null;
        try (FileInputStream stream = new FileInputStream(file)) {
            response = client.target(LOG_UPLOAD_URI)
                    .queryParam(PARAM_TIMESTAMP, timestamp)
                    .queryParam(PARAM_TYPE, "Catalyst-ListenerService")
                    .queryParam(PARAM_EMAIL, email)
                    .queryParam(PARAM_FILENAME, filename)
                    .request()
                    .put(Entity.entity(stream, MediaType.TEXT_PLAIN));
            if (response.getStatus() == STATUS_OK) {
                System.out.println(" OK!");
                System.out.flush();
            }else{
                LOGGER.error("Got a failed status from uploading logs; please try again another time.");
                throw new LogPostFailed();
            }
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            LOGGER.error("Unable to close file {} cleanly.", file, e);
        } finally {
            client.close();
        }

        return response;
    }

    /**
     * Loops until input is accepted. An empty line is accepted as "no email", and end of input
     * (null from readLine) is accepted and returned as null. When there is no console at all, the
     * loop never runs and "" is returned. Input is trimmed before it is checked.
     */
    private String readEmail() {
        String email = "";
        boolean validEmail = false;
        Console console = System.console();
        while (!validEmail && console != null){
            console.printf("Enter an email address for this report, or just press enter for none: ");
            email = console.readLine();
            if (email != null) {
                email = email.trim();
                if (email.length() == 0){
                    validEmail = true;
                }

                if (EMAIL_REGEX.matcher(email).matches()) {
                    validEmail = true;
                }
            } else {
                validEmail = true;
            }

            if (!validEmail) {
                console.printf("That doesn't look like a valid email address. Please try again.");
            }
        }

        return email;
    }

    /**
     * Maps a null email to "" so the upload always sends an email parameter.
     */
    public void readEmailAndSendLogs() {
        String email = readEmail();
        if (email == null) {
            email = "";
        }
        postLogToServer(email);
    }

    /**
     * Builds the sender directly with new rather than through Spring, which it can do because
     * LogSender has no injected fields.
     */
    public static void main(String[] args) throws IOException {
        LogSender logSender = new LogSender();
        logSender.readEmailAndSendLogs();
    }
}
