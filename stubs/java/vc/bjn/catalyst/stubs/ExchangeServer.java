/*
 * Stand-in for a Microsoft Exchange server's Web Services (a server that can't be had here): HTTPS on 127.0.0.1
 * with a self-signed certificate made at start, NTLM's three-step handshake (401 NTLM, a type-2 challenge, then
 * the type-3 message is accepted only for the configured user and domain), and SOAP FindItem / GetItem answered
 * from a calendar data file with the XMLBeans types generated from stubs/ews. FindItem returns the ids of the
 * mailbox's items that overlap the requested window; GetItem returns the items by id, and a response message
 * without Items for an id it does not find. In the data file (see stubs/exchange-calendar.json) an item starts
 * startMinutes after the stand-in starts and lasts minutes; organizer and body may be left out; an item marked
 * "deleted" stands for one deleted between the two requests: FindItem still lists it, GetItem no longer finds it.
 *
 * By hand: ExchangeServer <username> <domain> <calendar.json> [port]
 */
package vc.bjn.catalyst.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.microsoft.schemas.exchange.services._2006.messages.ArrayOfResponseMessagesType;
import com.microsoft.schemas.exchange.services._2006.messages.FindItemDocument;
import com.microsoft.schemas.exchange.services._2006.messages.FindItemResponseDocument;
import com.microsoft.schemas.exchange.services._2006.messages.FindItemType;
import com.microsoft.schemas.exchange.services._2006.messages.GetItemDocument;
import com.microsoft.schemas.exchange.services._2006.messages.GetItemResponseDocument;
import com.microsoft.schemas.exchange.services._2006.messages.ItemInfoResponseMessageType;
import com.microsoft.schemas.exchange.services._2006.types.ArrayOfRealItemsType;
import com.microsoft.schemas.exchange.services._2006.types.BodyType;
import com.microsoft.schemas.exchange.services._2006.types.CalendarItemType;
import com.microsoft.schemas.exchange.services._2006.types.EmailAddressType;
import com.microsoft.schemas.exchange.services._2006.types.ItemIdType;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xmlbeans.XmlObject;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ExchangeServer implements Closeable {
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final byte[] NTLM_SIGNATURE = "NTLMSSP\0".getBytes(StandardCharsets.US_ASCII);
    /** UNICODE, REQUEST_TARGET, NTLM, ALWAYS_SIGN, TARGET_TYPE_DOMAIN, EXTENDED_SESSIONSECURITY, TARGET_INFO */
    private static final int CHALLENGE_FLAGS = 0x00898205;

    private final String username;
    private final String domain;
    private final Map<String, JsonNode> items = new LinkedHashMap<>();
    private final DateTime started = DateTime.now();
    private final HttpsServer server;

    public ExchangeServer(String username, String domain, Path calendar, int port) throws IOException {
        this.username = username;
        this.domain = domain;
        for (JsonNode item : new ObjectMapper().readTree(calendar.toFile())) {
            items.put(item.get("id").asText(), item);
        }
        server = StandInHttp.https(port);
        StandInHttp.serve(server, "/EWS/Exchange.asmx", this::handle);
    }

    public String getUri() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/EWS/Exchange.asmx";
    }

    private void handle(HttpExchange exchange) throws Exception {
        String body = StandInHttp.body(exchange);
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        byte[] message = authorization.startsWith("NTLM ") ? Base64.getDecoder().decode(authorization.substring(5)) : null;
        int type = message == null ? 0 : ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN).getInt(8);
        if (type == 1) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "NTLM " + Base64.getEncoder().encodeToString(challenge()));
            StandInHttp.respond(exchange, 401, "text/plain", "");
        } else if (type != 3 || !authenticated(message)) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "NTLM");
            StandInHttp.respond(exchange, 401, "text/plain", "");
        } else {
            Document envelope = parse(body);
            Node request = envelope.getElementsByTagNameNS(SOAP_NS, "Body").item(0).getFirstChild();
            while (!(request instanceof Element)) {
                request = request.getNextSibling();
            }
            XmlObject response = request.getLocalName().equals("FindItem")
                    ? findItem(FindItemDocument.Factory.parse(request).getFindItem())
                    : getItem(GetItemDocument.Factory.parse(request));
            StandInHttp.respond(exchange, 200, "text/xml; charset=utf-8", "<soap:Envelope xmlns:soap=\"" + SOAP_NS
                    + "\"><soap:Body>" + response.xmlText() + "</soap:Body></soap:Envelope>");
        }
    }

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    //region NTLM

    /** The type-2 message: the domain as target, and a random server challenge. */
    private byte[] challenge() {
        byte[] target = domain.getBytes(StandardCharsets.UTF_16LE);
        ByteBuffer targetInfo = ByteBuffer.allocate(8 + target.length).order(ByteOrder.LITTLE_ENDIAN);
        targetInfo.putShort((short) 2).putShort((short) target.length).put(target).putInt(0);
        byte[] serverChallenge = new byte[8];
        new SecureRandom().nextBytes(serverChallenge);

        ByteBuffer message = ByteBuffer.allocate(48 + target.length + targetInfo.capacity()).order(ByteOrder.LITTLE_ENDIAN);
        message.put(NTLM_SIGNATURE).putInt(2);
        message.putShort((short) target.length).putShort((short) target.length).putInt(48);
        message.putInt(CHALLENGE_FLAGS).put(serverChallenge).putLong(0);
        message.putShort((short) targetInfo.capacity()).putShort((short) targetInfo.capacity()).putInt(48 + target.length);
        message.put(target).put(targetInfo.array());
        return message.array();
    }

    /** Reads the domain and user of a type-3 message. */
    private boolean authenticated(byte[] message) {
        ByteBuffer buffer = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
        boolean unicode = (buffer.getInt(60) & 1) != 0;
        // Only the domain and user names are compared, so any password passes; a real Exchange
        // server also checks the type-3 LM/NT responses against the account's password and the
        // challenge it sent.
        return domain.equalsIgnoreCase(field(buffer, 28, unicode)) && username.equalsIgnoreCase(field(buffer, 36, unicode));
    }

    private static String field(ByteBuffer message, int securityBuffer, boolean unicode) {
        byte[] bytes = new byte[message.getShort(securityBuffer)];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = message.get(message.getInt(securityBuffer + 4) + i);
        }
        return new String(bytes, unicode ? StandardCharsets.UTF_16LE : StandardCharsets.US_ASCII);
    }

    //endregion

    //region calendar

    private DateTime start(JsonNode item) {
        return started.plusMinutes(item.get("startMinutes").asInt()).withZone(DateTimeZone.forID(item.get("timeZone").asText()));
    }

    private DateTime end(JsonNode item) {
        return start(item).plusMinutes(item.get("minutes").asInt());
    }

    private XmlObject findItem(FindItemType request) {
        String mailbox = request.getParentFolderIds().getDistinguishedFolderIdArray(0).getMailbox().getEmailAddress();
        DateTime from = new DateTime(request.getCalendarView().getStartDate());
        DateTime to = new DateTime(request.getCalendarView().getEndDate());

        FindItemResponseDocument response = FindItemResponseDocument.Factory.newInstance();
        ArrayOfRealItemsType found = response.addNewFindItemResponse().addNewResponseMessages()
                .addNewFindItemResponseMessage().addNewRootFolder().addNewItems();
        for (JsonNode item : items.values()) {
            if (item.get("mailbox").asText().equalsIgnoreCase(mailbox) && start(item).isBefore(to) && end(item).isAfter(from)) {
                found.addNewCalendarItem().addNewItemId().setId(item.get("id").asText());
            }
        }
        return response;
    }

    private XmlObject getItem(GetItemDocument request) {
        GetItemResponseDocument response = GetItemResponseDocument.Factory.newInstance();
        ArrayOfResponseMessagesType messages = response.addNewGetItemResponse().addNewResponseMessages();
        for (ItemIdType id : request.getGetItem().getItemIds().getItemIdArray()) {
            // No ResponseClass or ResponseCode is set on any message, unlike Exchange Web
            // Services, which marks each one Success or Error, with ErrorItemNotFound for an id it
            // cannot find.
            ItemInfoResponseMessageType message = messages.addNewGetItemResponseMessage();
            JsonNode item = items.get(id.getId());
            if (item != null && !item.path("deleted").asBoolean()) {
                CalendarItemType calendarItem = message.addNewItems().addNewCalendarItem();
                calendarItem.addNewItemId().setId(id.getId());
                calendarItem.setSubject(item.get("subject").asText());
                if (item.has("body")) {
                    BodyType body = calendarItem.addNewBody();
                    body.setBodyType("Text");
                    body.setStringValue(item.get("body").asText());
                }
                calendarItem.setStart(start(item).toGregorianCalendar());
                calendarItem.setEnd(end(item).toGregorianCalendar());
                calendarItem.setLocation(item.get("location").asText());
                if (item.has("organizer")) {
                    EmailAddressType organizer = calendarItem.addNewOrganizer().addNewMailbox();
                    organizer.setName(item.get("organizer").asText());
                }
                calendarItem.setStartTimeZoneId(item.get("timeZone").asText());
                calendarItem.setEndTimeZoneId(item.get("timeZone").asText());
            }
        }
        return response;
    }

    //endregion

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        ExchangeServer exchange = new ExchangeServer(args[0], args[1], Paths.get(args[2]),
                args.length > 3 ? Integer.parseInt(args[3]) : 0);
        System.out.println("Exchange Web Services at " + exchange.getUri() + " for " + args[1] + "\\" + args[0]);
    }
}
