/*
 * Runs each test once for each row of protocols(), which pairs a control protocol with a
 * room-system device and a password form. Each helper wraps an endpoint in a command, sends it
 * through world.storm to the service and returns the JSON reply. Tests then check that reply, the
 * call the rooms record for the device, and a follow-up call state query. The endpoint's password
 * is stored as given or encrypted the way the row names before any command is sent.
 */
package vc.bjn.catalyst.listenerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import vc.bjn.catalyst.common.enums.AddressStyle;
import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.AsymmetricKeyPasswordEncrypter;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.message.command.CallStateQuery;
import vc.bjn.catalyst.data.message.command.HangUp;
import vc.bjn.catalyst.data.message.command.Invitation;
import vc.bjn.catalyst.stubs.RoomSystems;

/**
 * Invitation, HangUp and CallStateQuery from Storm, through the service's dispatchers, to the room-system
 * stand-in, for each control protocol and each way of storing the endpoint's password.
 */
@RunWith(Parameterized.class)
public class EndpointControlTest {
    private final TestWorld world = TestWorld.get();
    private final ControlProtocol controlProtocol;
    private final String device;
    private final String passwordForm;

    /**
     * The name pattern shows the protocol and the password form, for example "TANDBERG_HTTP, AES
     * password".
     */
    @Parameters(name = "{0}, {2} password")
    public static Object[][] protocols() {
        return new Object[][] {
            { ControlProtocol.TANDBERG_HTTP, RoomSystems.TANDBERG, "AES" },
            { ControlProtocol.POLYCOM_HTTP_HDX, RoomSystems.HDX, "RSA" },
            { ControlProtocol.POLYCOM_HTTP_REALPRESENCE, RoomSystems.REALPRESENCE, "plain" },
            { ControlProtocol.LIFESIZE_HTTP_ICON, RoomSystems.ICON, "RSA" },
            { ControlProtocol.LIFESIZE_SSH, RoomSystems.SSH, "AES" },
        };
    }

    public EndpointControlTest(ControlProtocol controlProtocol, String device, String passwordForm) throws Exception {
        this.controlProtocol = controlProtocol;
        this.device = device;
        this.passwordForm = passwordForm;
    }

    private Endpoint endpoint(String password, int port) throws Exception {
        Endpoint endpoint = TestWorld.endpoint(device, controlProtocol, port);
        endpoint.setSignalingProtocol(SignalingProtocol.SIP);
        endpoint.setUsername(TestWorld.ROOM_USER);
        // AES is keyed by the bytes of the username set just above, RSA uses the world's public
        // key, and "plain" leaves the password unchanged.
        if (passwordForm.equals("AES")) {
            password = new AesSecretKeyPasswordEncrypter().encrypt(password, TestWorld.ROOM_USER.getBytes(StandardCharsets.UTF_8));
        } else if (passwordForm.equals("RSA")) {
            password = new AsymmetricKeyPasswordEncrypter().encrypt(password, world.keyPair.getPublic().getEncoded());
        }
        endpoint.setPassword(password);
        return endpoint;
    }

    private Endpoint endpoint(String password) throws Exception {
        // Only LIFESIZE_SSH is pointed at the rooms' SSH port; every HTTP protocol uses the HTTP
        // port.
        return endpoint(password, controlProtocol == ControlProtocol.LIFESIZE_SSH ? world.rooms.getSshPort() : world.rooms.getHttpPort());
    }

    private JsonNode invite(Endpoint endpoint, String bridgeAddress, Meeting meeting) throws Exception {
        Invitation invitation = new Invitation();
        invitation.setEndpoint(endpoint);
        invitation.setBridgeAddress(bridgeAddress);
        invitation.setMeeting(meeting);
        DialStyle dialStyle = new DialStyle();
        dialStyle.setName("Annex O");
        dialStyle.setFormatWithPasscode("{meetingid}.{passcode}@{host}");
        dialStyle.setFormatWithoutPasscode("{meetingid}@{host}");
        invitation.setDialStyle(dialStyle);
        return world.storm.reply(TestWorld.SERVICE_ID, invitation);
    }

    private static Meeting meeting(String passcode) {
        Meeting meeting = new Meeting();
        meeting.setMeetingId("123456");
        meeting.setPasscode(passcode);
        return meeting;
    }

    private JsonNode callState(Endpoint endpoint) throws Exception {
        CallStateQuery query = new CallStateQuery();
        query.setEndpoint(endpoint);
        return world.storm.reply(TestWorld.SERVICE_ID, query);
    }

    private JsonNode hangUp(Endpoint endpoint) throws Exception {
        HangUp hangUp = new HangUp();
        hangUp.setEndpoint(endpoint);
        return world.storm.reply(TestWorld.SERVICE_ID, hangUp);
    }

    private void hangUpAndCheck(Endpoint endpoint) throws Exception {
        // get("error") returns null only when the reply has no error field, so this asserts that
        // the hang-up succeeded before checking that no call is left.
        assertNull(hangUp(endpoint).get("error"));
        assertNull(world.rooms.getCall(device));
        assertEquals("false", callState(endpoint).get("callActive").asText());
    }

    @Test
    public void invitationDialsTheMeetingAndHangUpEndsTheCall() throws Exception {
        Endpoint endpoint = endpoint(TestWorld.ROOM_PASSWORD);
        endpoint.setAddressStyle(AddressStyle.HOSTNAME);
        // HOSTNAME keeps the bridge address as typed in the dial string.
        assertNull(invite(endpoint, "bridge.example", meeting("7890")).get("error"));
        assertEquals("123456.7890@bridge.example", world.rooms.getCall(device));
        assertEquals("true", callState(endpoint).get("callActive").asText());
        hangUpAndCheck(endpoint);

        endpoint.setAddressStyle(null);
        assertNull(invite(endpoint, "localhost", meeting(null)).get("error"));
        assertEquals("123456@127.0.0.1", world.rooms.getCall(device));
        hangUpAndCheck(endpoint);

        // With no meeting at all, the device is expected to dial the bridge address alone.
        assertNull(invite(endpoint, "bridge.example", null).get("error"));
        assertEquals("bridge.example", world.rooms.getCall(device));
        hangUpAndCheck(endpoint);
    }

    @Test
    public void refusedCredentialsErrorStatusesAndUnreachableEndpointsAreExternalFaults() throws Exception {
        JsonNode refused = callState(endpoint("wrong-password"));
        // path() rather than get() yields an empty string instead of null when whoseFault is
        // missing, so the assertion fails with the whole reply as its message instead of throwing.
        assertEquals(refused.toString(), "EXTERNAL", refused.path("whoseFault").asText());

        // Port 0 lets the system pick a free port, which is read back below; every request gets
        // status 500 with no body (length -1).
        HttpServer outOfOrder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        outOfOrder.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        outOfOrder.start();
        try {
            Endpoint failing = endpoint(TestWorld.ROOM_PASSWORD, outOfOrder.getAddress().getPort());
            // Both a hang-up and an invitation must blame the endpoint when it answers with an
            // error status.
            for (JsonNode reply : Arrays.asList(hangUp(failing), invite(failing, "bridge.example", null))) {
                assertEquals(reply.toString(), "EXTERNAL", reply.path("whoseFault").asText());
            }
        } finally {
            // Stops the server even when an assertion fails, so it does not outlive the test.
            outOfOrder.stop(0);
        }

        // A port with nothing listening makes the endpoint unreachable, which also counts as an
        // external fault.
        JsonNode unreachable = callState(endpoint(TestWorld.ROOM_PASSWORD, TestWorld.closedPort()));
        assertEquals(unreachable.toString(), "EXTERNAL", unreachable.path("whoseFault").asText());
    }
}
