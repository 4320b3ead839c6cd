package vc.bjn.catalyst.common.enums;

import vc.bjn.catalyst.data.entity.Endpoint;

/**
 * The call signaling protocol an endpoint dials with.
 */
public enum SignalingProtocol {
    SIP,
    H323;

    /**
     * Picks the string a device's API uses for the endpoint's signaling protocol.
     *
     * @param endpoint the endpoint to dial from
     * @param auto what to send when the endpoint has no signaling protocol
     * @param h323 what to send for H323
     * @param sip what to send for SIP
     */
    public static String getForEndpoint(Endpoint endpoint, String auto, String h323, String sip) {
        SignalingProtocol signalingProtocol = endpoint.getSignalingProtocol();
        if (signalingProtocol == null) {
            return auto;
        }
        return signalingProtocol == H323 ? h323 : sip;
    }
}
