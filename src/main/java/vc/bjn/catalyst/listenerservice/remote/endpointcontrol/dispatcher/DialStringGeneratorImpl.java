/*
 * Fills a dial style's template with the meeting ID, passcode and bridge address. The bridge
 * address is first resolved to an IP unless hostnames are requested. The template used depends on
 * whether a passcode exists.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.AddressStyle;
import vc.bjn.catalyst.data.entity.DialStyle;

@Component
public class DialStringGeneratorImpl implements DialStringGenerator {
    private static final Logger LOGGER = LoggerFactory.getLogger(DialStringGeneratorImpl.class);

    @Override
    public String getDialString(String bridgeAddress, String meetingId, String passcode, DialStyle dialStyle, AddressStyle addressStyle) {
        // Any style other than HOSTNAME, including null, makes the bridge name resolve through DNS
        // to an IP literal.
        if (!AddressStyle.HOSTNAME.equals(addressStyle)) {
            bridgeAddress = resolveAddressToIP(bridgeAddress);
        }

        String dialStringPattern = getDialStringPattern(dialStyle, passcode != null);
        String dialString = replaceTemplateVariables(dialStringPattern, meetingId, passcode, bridgeAddress);
        LOGGER.info("Dial string to be used for bridge {} with meetingId {} and dialStyle {} is {}",
                bridgeAddress, meetingId, dialStyle.getName(), dialString);
        return dialString;
    }

    private String resolveAddressToIP(String bridgeAddress) {
        try {
            return InetAddress.getByName(bridgeAddress).getHostAddress();
        } catch (UnknownHostException e) {
            LOGGER.error("What do you mean you can't resolve the hostname {}?", bridgeAddress);
            // Failure to resolve is rethrown unchecked, so no dial string is produced.
            throw new RuntimeException(e);
        }
    }

    private String getDialStringPattern(DialStyle dialStyle, boolean meetingHasPasscode) {
        // A null passcode selects the passcode-free format.
        return meetingHasPasscode ? dialStyle.getFormatWithPasscode() : dialStyle.getFormatWithoutPasscode();
    }

    private String replaceTemplateVariables(String pattern, String meetingId, String passcode, String bridgeAddress) {
        return pattern.replaceAll("\\{meetingid\\}", meetingId)
            .replaceAll("\\{passcode\\}", passcode)
            .replaceAll("\\{host\\}", bridgeAddress);
    }
}
