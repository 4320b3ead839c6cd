/*
 * Answers a CallStateQuery by finding the dispatcher for the command's endpoint, asking it whether
 * a call is active, and wrapping that boolean in a new CallState. Handlers finds this class
 * through the simple name of CallStateQuery.
 */
package vc.bjn.catalyst.listenerservice.handler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.exceptions.ListenerException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.message.command.CallStateQuery;
import vc.bjn.catalyst.data.message.result.CallState;
import vc.bjn.catalyst.listenerservice.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatcher;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatchers;

@Component
public class CallStateQueryHandler implements Handler<CallStateQuery,CallState> {
    @Autowired
    private Dispatchers dispatchers;

    @Override
    public CallState handle(CallStateQuery command)
            throws ListenerException.RemoteCommandException,
            ListenerServiceException.UnknownControlProtocol {
        Endpoint endpoint = command.getEndpoint();
        // If no dispatcher suits the endpoint, getForEndpoint's UnknownControlProtocol passes
        // straight out of handle.
        Dispatcher dispatcher = dispatchers.getForEndpoint(endpoint);
        boolean isCallActive = dispatcher.isCallActive(endpoint);
        CallState callState = new CallState();
        // The result carries only the active flag; no other CallState field is set here.
        callState.setCallActive(isCallActive);
        return callState;
    }

    @Override
    public Class<CallStateQuery> getCommandClass() {
        return CallStateQuery.class;
    }
}
