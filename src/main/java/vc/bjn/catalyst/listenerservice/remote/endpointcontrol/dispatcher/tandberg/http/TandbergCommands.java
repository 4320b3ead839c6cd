/*
 * Turns Tandberg command lines into XML DOM documents for the endpoint's HTTP XML API. Each public
 * factory fills in a command template and passes the string to buildDocument. Space-separated
 * words become nested elements. Colon-joined name:value words become text-bearing children of the
 * deepest element so far. That deepest element is then flagged with command="True".
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg.http;

import com.google.common.collect.ImmutableMap;

import java.text.MessageFormat;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import vc.bjn.catalyst.common.enums.SignalingProtocol;

public final class TandbergCommands {

    private static final String COMMAND_DISCONNECT = "Command Call DisconnectAll";

    private static final String COMMAND_DIAL_FORMAT = "Command Dial Number:{0}";

    private static final String COMMAND_DIAL_FORMAT_PROTOCOL = "Command Dial Number:{0} Protocol:{1}";

    private static final String TRUE = "True";

    private static final String COMMAND_ATTR = "command";

    private static final Pattern ELEMENT_PATTERN = Pattern.compile("\\s+");

    private static final Pattern ATTRIBUTE_PATTERN = Pattern.compile(":");

    private static final DocumentBuilderFactory FACTORY = DocumentBuilderFactory.newInstance();

    /**
     * One builder is shared by every call, and DOM builders are not thread-safe, which is why
     * buildDocument is synchronized.
     */
    private static final DocumentBuilder BUILDER;
    static {
        try {
            BUILDER = FACTORY.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only SIP and H323 have wire names here; dial looks a protocol up in this map whenever one is
     * given.
     */
    private static final Map<SignalingProtocol, String> SIGNALING_PROTOCOLS = ImmutableMap.of(
            SignalingProtocol.SIP, "SIP",
            SignalingProtocol.H323, "H323");

    private TandbergCommands() {
    }

    public static Document disconnectAll() {
        return buildDocument(COMMAND_DISCONNECT);
    }

    public static Document dial(String dialString, SignalingProtocol signalingProtocol) {
        // With no protocol the shorter template is used, and MessageFormat then ignores the unused
        // second argument.
        String format = signalingProtocol == null
                ? COMMAND_DIAL_FORMAT
                : COMMAND_DIAL_FORMAT_PROTOCOL;

        String signalingProtocolString = signalingProtocol == null
                ? ""
                : SIGNALING_PROTOCOLS.get(signalingProtocol);

        String commandString = MessageFormat.format(format, dialString, signalingProtocolString);
        return buildDocument(commandString);
    }

    private static synchronized Document buildDocument(String commandString) {
        Document document = BUILDER.newDocument();
        String[] tokens = ELEMENT_PATTERN.split(commandString);
        Node appendTarget = document;
        for (String token : tokens) {
            // The limit of 2 splits only at the first colon, so "Number:a:b" gives the name Number
            // and the text "a:b".
            String[] attributeKeyValuePair = ATTRIBUTE_PATTERN.split(token, 2);

            if (attributeKeyValuePair.length > 1) {
                Element el = document.createElement(attributeKeyValuePair[0]);
                el.setTextContent(attributeKeyValuePair[1]);
                appendTarget.appendChild(el);
            } else {
                // A word without a colon opens a new nesting level; e.g. "Command Dial Number:123
                // Protocol:SIP" yields <Command><Dial
                // command="True"><Number>123</Number><Protocol>SIP</Protocol></Dial></Command>.
                Element el = document.createElement(token);
                appendTarget.appendChild(el);
                appendTarget = el;
            }
        }

        // If no word created a nesting element, the target is still the document itself and gets
        // no attribute.
        if (appendTarget instanceof Element) {
            ((Element) appendTarget).setAttribute(COMMAND_ATTR, TRUE);
        }
        return document;
    }

}
