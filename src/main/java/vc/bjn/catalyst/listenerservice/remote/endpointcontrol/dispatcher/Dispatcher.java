package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;

/**
 * Communicates to an endpoint with whatever protocol/format it needs.
 */
public interface Dispatcher {

    /**
     * Tell the endpoint to dial the number.
     * @param endpoint The Endpoint to instruct to dial.
     * @param number The destination number.
     */
    void dial(Endpoint endpoint, String number) throws ListenerException.RemoteCommandException;

    /**
     * Tell the endpoint to dial the number, and join the meeting once it is up.
     * @param endpoint The Endpoint to instruct to dial, then join.
     * @param number The destination number.
     * @param joinInfo Where/how to join the video meeting.
     * @param dialStyle The known dial pattern used to dial into a video conference.
     */
    void dialAndJoin(Endpoint endpoint, String number, Meeting joinInfo, DialStyle dialStyle) throws ListenerException.RemoteCommandException;
    
    /**
     * Hang up all calls on the endpoint.
     * @param endpoint The Endpoint to hang up.
     */
    void hangup(Endpoint endpoint) throws ListenerException.RemoteCommandException;

    /**
     * Check whether the endpoint has an active call.
     * @param endpoint The Endpoint to check.
     * @return true if a call is active.
     */
    boolean isCallActive(Endpoint endpoint) throws ListenerException.RemoteCommandException;

    /**
     * The ControlProtocol this Dispatcher is meant for.
     */
    ControlProtocol getControlProtocol();
}
