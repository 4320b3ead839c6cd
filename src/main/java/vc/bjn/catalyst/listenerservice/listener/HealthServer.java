/*
 * Runs a daemon thread that accepts TCP connections on a fixed port and writes a single line to
 * each, "OK" or "FAIL", taken from AmqpListener.isHealthy(), then closes the connection.
 * startServer builds the runnable and thread after injection. Before destruction, killServer sets
 * the runnable's stop flag and closes its server socket, which breaks the blocking accept so the
 * loop can end. An accept failure while not stopping leads to a fresh bind on the same port; if
 * that bind fails the thread exits.
 */
package vc.bjn.catalyst.listenerservice.listener;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Component that activates a listening server that can be used to healthcheck this service.
 */
@Service
public class HealthServer {
    @Autowired
    private AmqpListener amqpListener;

    private Thread serverThread;

    private final static Logger LOGGER = LoggerFactory.getLogger(HealthServer.class);

    private static final int PORT = 8880;
    private ServerRunnable serverRunnable;

    @PostConstruct
    public void startServer() {
        // The runnable is kept in a field so killServer can reach its stop flag and server socket,
        // not just the thread.
        serverThread = new Thread(serverRunnable = new ServerRunnable());
        // Daemon, so this thread never keeps the JVM alive on shutdown.
        serverThread.setDaemon(true);
        serverThread.start();
    }

    @PreDestroy
    public void killServer() {
        // Interrupting a thread does not unblock ServerSocket.accept, so closing the socket here
        // is what wakes the loop; the stop flag is set first so the resulting accept exception is
        // treated as shutdown and not retried.
        serverRunnable.interrupt();
        serverThread.interrupt();
    }

    private final class ServerRunnable implements Runnable {
        private volatile boolean stop = false;

        private ServerSocket serverSocket = null;

        /**
         * @return whether listening was successful
         */
        private boolean initSocket() {
            try {
                serverSocket = new ServerSocket(PORT);
                serverSocket.setReuseAddress(true);
                return true;
            } catch (IOException e) {
                // This deserves a logged error.  Possible forward compatibility note; if/when this becomes important
                // to have, we could attempt to poke the running instance somehow...
                LOGGER.error("Unable to bind server socket. Health server will not run.", e);
                return false;
            }
        }

        /**
         * @return whether we can continue listening
         */
        private boolean handleSocketError() {
            // When stop is set, the accept failure came from interrupt() closing the socket, so no
            // rebind is attempted.
            if (stop) {
                return false;
            }

            // Binds a new socket on the same port; a false result makes the run loop log and
            // break.
            return initSocket();
        }

        public void interrupt() {
            this.stop = true;
            if (serverSocket == null) {
                return;
            }
            try {
                serverSocket.close();
                serverSocket = null;
            } catch (IOException e) {
                LOGGER.error("Error closing server socket.", e);
            }
        }

        @Override
        public void run() {
            LOGGER.info("Health server starting");
            if (!initSocket()) {
                return;
            }

            LOGGER.info("Health server running on port {}", PORT);

            // serverSocket becomes null once interrupt() has closed and cleared it.
            while (!stop && serverSocket != null) {
                Socket clientSocket = null;
                try {
                    clientSocket = serverSocket.accept();
                } catch (IOException e) {
                    if (!handleSocketError()) {
                        LOGGER.error("Health server will exit", e);
                        break;
                    } else {
                        continue;
                    }
                }

                try {
                    PrintWriter out = new PrintWriter(clientSocket.getOutputStream(),
                        true);
                    // Autoflush is on, so println pushes the line out before the socket is closed
                    // below.
                    out.println(amqpListener.isHealthy() ? "OK" : "FAIL");
                } catch (IOException e) {
                    LOGGER.error("Failed to handle response", e);
                } finally {
                    try {
                        // Each connection gets exactly one line and is then closed, whether or not
                        // writing succeeded.
                        clientSocket.close();
                    } catch (IOException e) {
                        LOGGER.error("Error closing client socket", e);
                    }
                }
            }

            LOGGER.info("Health server exiting.");
            // Null here means interrupt() already closed the socket.
            if (serverSocket == null) {
                return;
            }
            try {
                serverSocket.close();
            } catch (IOException e) {
                LOGGER.error("Got error trying to close server socket", e);
            }
        }
    }
}
