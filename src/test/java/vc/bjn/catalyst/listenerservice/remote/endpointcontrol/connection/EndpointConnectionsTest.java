/*
 * Runs TelnetConnection and SocketConnection against the command-line port of a RoomSystems
 * server. JUnit makes a new instance for each test, so each test gets its own server with no call
 * active, and @After closes it.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;

import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.stubs.RoomSystems;

/**
 * TelnetConnection and SocketConnection on the command line of the room-system stand-in.
 */
public class EndpointConnectionsTest {
    private final RoomSystems rooms = new RoomSystems("admin", "room-secret", 0, 0, 0);
    private final Endpoint endpoint = new Endpoint();

    public EndpointConnectionsTest() throws Exception {
        endpoint.setName("lifesize");
        endpoint.setIpAddress(InetAddress.getByName("127.0.0.1"));
        endpoint.setPort(rooms.getCliPort());
    }

    @After
    public void closeRooms() throws Exception {
        rooms.close();
    }

    @Test
    public void telnetConnectionOpensCallsAndCloses() throws Exception {
        TelnetConnection telnet = new TelnetConnection();
        // open returns the greeting the server writes first, "Lifesize command line\n".
        assertTrue(telnet.open(endpoint).endsWith("command line\n"));
        assertTrue(telnet.isConnected());
        // a number long enough that the status reply outgrows one read
        String number = String.join("", Collections.nCopies(110, "1234567890")) + "@bridge.example";
        assertEquals("ok,00\n", telnet.call("control call dial -p sip " + number));
        assertEquals(number, rooms.getCall(RoomSystems.SSH));
        assertEquals("1,Connected," + number + "\nok,00\n", telnet.call("status call active"));
        telnet.call("control call hangup -a");
        assertNull(rooms.getCall(RoomSystems.SSH));
        // The server closes the connection on exit without answering, which gives an empty reply.
        assertEquals("", telnet.call("exit"));
        telnet.close();
        assertFalse(telnet.isConnected());
    }

    @Test
    public void socketConnectionSendsARequestAndReadsTheAnswerToTheEnd() throws Exception {
        try (SocketConnection socket = new SocketConnection()) {
            socket.open(endpoint);
            assertTrue(socket.isConnected());
            // Ending the request with exit makes the server close after answering, so reading to
            // the end returns the greeting and the idle status reply.
            assertEquals("Lifesize command line\nok,00\n", socket.call("status call active\nexit\n"));
        }
    }

    /**
     * Without exit the server keeps the connection open, so only a read timeout ends the call;
     * JUnit's 10-second timeout fails the test if that timeout never comes.
     */
    @Test(expected = SocketTimeoutException.class, timeout = 10000)
    public void socketConnectionGivesUpOnAnEndpointThatKeepsTheConnectionOpen() throws Exception {
        try (SocketConnection socket = new SocketConnection()) {
            socket.open(endpoint);
            socket.call("status call active\n");
        }
    }
}
