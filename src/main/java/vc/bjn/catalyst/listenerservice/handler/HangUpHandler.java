/*
 * Handles a HangUp command by resolving the endpoint's dispatcher and telling it to hang up. It
 * returns an empty HangUpResult once that call finishes. Failures from the lookup or from hangup
 * propagate as exceptions rather than being recorded in the result.
 */
package vc.bjn.catalyst.listenerservice.handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.exceptions.ListenerException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.message.command.HangUp;
import vc.bjn.catalyst.data.message.result.HangUpResult;
import vc.bjn.catalyst.listenerservice.common.exceptions.ListenerServiceException;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatcher;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatchers;

@Component
public class HangUpHandler implements Handler<HangUp, HangUpResult> {
    private final static Logger LOGGER = LoggerFactory.getLogger(HangUpHandler.class);
    @Autowired
    private Dispatchers dispatchers;

    @Override
    public HangUpResult handle(HangUp hangUp)
            throws ListenerException.RemoteCommandException,
            ListenerServiceException.UnknownControlProtocol {
        LOGGER.trace("handle(hangup)");

        Endpoint endpoint = hangUp.getEndpoint();
        LOGGER.trace("looking up dispatcher...");
        Dispatcher dispatcher = dispatchers.getForEndpoint(endpoint);

        LOGGER.trace("Dispatching hangup using {}", dispatcher.getClass().getSimpleName());
        // The result is built only after hangup returns normally, so a returned HangUpResult means
        // the dispatcher raised nothing.
        dispatcher.hangup(endpoint);

        return new HangUpResult();
    }

    @Override
    public Class<HangUp> getCommandClass() {
        return HangUp.class;
    }
}
