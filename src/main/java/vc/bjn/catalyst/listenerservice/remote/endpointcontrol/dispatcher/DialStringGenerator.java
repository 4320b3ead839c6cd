/*
 * Builds the dial string an endpoint uses to join a meeting on a bridge, from the meeting details
 * and a dial style.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

import vc.bjn.catalyst.common.enums.AddressStyle;
import vc.bjn.catalyst.data.entity.DialStyle;

public interface DialStringGenerator {

    String getDialString(String bridgeAddress, String meetingId, String passcode, DialStyle dialStyle, AddressStyle addressStyle);

}
