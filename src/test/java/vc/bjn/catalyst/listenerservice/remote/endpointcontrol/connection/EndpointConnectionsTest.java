package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;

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
        assertTrue(telnet.open(endpoint).endsWith("command line\n"));
        assertTrue(telnet.isConnected());
        assertEquals("ok,00\n", telnet.call("control call dial -p sip 123456@bridge.example"));
        assertEquals("123456@bridge.example", rooms.getCall(RoomSystems.SSH));
        assertEquals("1,Connected,123456@bridge.example\nok,00\n", telnet.call("status call active"));
        telnet.call("control call hangup -a");
        assertNull(rooms.getCall(RoomSystems.SSH));
        telnet.close();
        assertFalse(telnet.isConnected());
    }

    @Test
    public void socketConnectionSendsARequestAndReadsTheAnswerToTheEnd() throws Exception {
        try (SocketConnection socket = new SocketConnection()) {
            socket.open(endpoint);
            assertTrue(socket.isConnected());
            assertEquals("Lifesize command line\nok,00\n", socket.call("status call active\nexit\n"));
        }
    }
}
