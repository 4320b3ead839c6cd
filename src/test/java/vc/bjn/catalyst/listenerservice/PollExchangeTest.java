/*
 * Tests PollExchange handling end to end over AMQP against the running service and, for failure
 * cases, with PollExchangeHandler in this JVM. poll builds the same two-room command for every
 * test, each room with a calendar id made from its name. The end-to-end test sends through
 * world.storm and reads the JSON reply, whose calendarDownloadResults are keyed by endpoint id;
 * the in-process tests build a context from TestWorld.exchangeSettings, call the handler directly
 * and close the context.
 */
package vc.bjn.catalyst.listenerservice;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import vc.bjn.catalyst.common.enums.DownloadStatus;
import vc.bjn.catalyst.common.enums.EventSource;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.message.command.PollExchange;
import vc.bjn.catalyst.data.message.result.CalendarDownloadResult;
import vc.bjn.catalyst.listenerservice.handler.PollExchangeHandler;

/**
 * PollExchange from Storm: room calendars from the Exchange stand-in (stubs/exchange-calendar.json), over NTLM.
 */
public class PollExchangeTest {
    /**
     * Gives access to the broker sender (storm) and the Exchange server (exchange) the tests use.
     */
    private final TestWorld world = TestWorld.get();

    /**
     * Declared so that the field initializer's TestWorld.get may throw a checked exception.
     */
    public PollExchangeTest() throws Exception {
    }

    private static PollExchange poll() throws Exception {
        List<Endpoint> rooms = new ArrayList<>();
        for (String room : Arrays.asList("room1", "room2")) {
            // No control protocol and port 80; what the test depends on is the calendar id set
            // next.
            Endpoint endpoint = TestWorld.endpoint(room, null, 80);
            endpoint.setCalendarId(room + "@example.com");
            rooms.add(endpoint);
        }
        PollExchange poll = new PollExchange();
        poll.setEnterpriseId("acme");
        poll.setEndpoints(rooms);
        return poll;
    }

    private static List<String> titles(JsonNode result) {
        List<String> titles = new ArrayList<>();
        for (JsonNode event : result.get("events")) {
            titles.add(event.get("title").asText());
        }
        return titles;
    }

    @Test
    public void eachRoomGetsItsEventsInTheWindow() throws Exception {
        // Routing key user$exchange.PollExchange, with exchange where other tests put the service
        // id; the reply is awaited up to 30 seconds.
        JsonNode reply = world.storm.send(ServiceProcess.AMQP_USER + "$exchange.PollExchange",
                Storm.MAPPER.writeValueAsBytes(poll()), 30000);
        assertEquals("acme", reply.get("enterpriseId").asText());
        // Results are keyed by endpoint id, here endpoint-room1 and endpoint-room2.
        JsonNode room1 = reply.get("calendarDownloadResults").get("endpoint-room1");
        JsonNode room2 = reply.get("calendarDownloadResults").get("endpoint-room2");
        assertEquals("SUCCESS", room1.get("status").asText());
        // Titles are compared as lists, so the order of events matters, not only which ones
        // arrive.
        assertEquals(Arrays.asList("Daily stand-up", "Design review"), titles(room1));
        assertEquals(Arrays.asList("Interview", "Walk-in"), titles(room2));

        JsonNode interview = room2.get("events").get(0);
        assertEquals("AAMkRoom2Interview", interview.get("id").asText());
        assertEquals("Room 2", interview.get("location").asText());
        assertEquals("Carol Example", interview.get("organizer").asText());
        assertEquals("Candidate joins by video.", interview.get("description").asText());
        // Only the polled room is listed as accepting the event.
        assertEquals("[\"endpoint-room2\"]", interview.get("acceptedEndpoints").toString());
        long start = interview.get("startTime").asLong();
        // The interview lasts exactly one hour: 60 × 60000 ms.
        assertEquals(60 * 60000, interview.get("endTime").asLong() - start);
        // Start must be ten minutes ago give or take five, so anywhere from 15 to 5 minutes before
        // now.
        assertEquals(System.currentTimeMillis() - 10 * 60000, start, 5 * 60000);
    }

    private static CalendarDownloadResult pollInProcess(String username, String soapUri, String endpointId) throws Exception {
        Properties settings = TestWorld.exchangeSettings(username, soapUri);
        // Gives this in-process context its own listenerServiceId.
        settings.setProperty("listenerServiceId", "in-process");
        // try-with-resources closes the context after the single call.
        try (AnnotationConfigApplicationContext context = ServiceProcess.context(settings)) {
            // The same poll as the end-to-end test, handled directly; only the one endpoint's
            // result is returned.
            return context.getBean(PollExchangeHandler.class).handle(poll()).getCalendarDownloadResults().get(endpointId);
        }
    }

    @Test
    public void aRefusedExchangeLoginFailsTheDownload() throws Exception {
        // A username the server refuses: the download fails and the fault is EXTERNAL, not the
        // listener's.
        CalendarDownloadResult result = pollInProcess("someone-else", world.exchange.getUri(), "endpoint-room1");
        assertEquals(DownloadStatus.FAIL, result.getStatus());
        assertEquals(EventSource.EXTERNAL, result.getErrorResult().getWhoseFault());
    }

    @Test
    public void withoutExchangeTheServiceStartsAndPollsFail() throws Exception {
        // An empty SOAP URI leaves the client uninitialised; the context still starts and the poll
        // reports FAIL with this error.
        CalendarDownloadResult result = pollInProcess("nobody", "", "endpoint-room2");
        assertEquals(DownloadStatus.FAIL, result.getStatus());
        assertEquals("Exchange client not initialized.", result.getErrorResult().getError());
    }
}
