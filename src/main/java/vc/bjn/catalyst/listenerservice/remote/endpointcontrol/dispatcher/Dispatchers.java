/*
 * Finds the Dispatcher bean that handles a given control protocol, directly or through an
 * endpoint's protocol. Spring injects every Dispatcher bean as a list. The list is searched in
 * order, and the first bean whose getControlProtocol equals the requested one is returned.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.common.exceptions.ListenerServiceException;

@Component
public class Dispatchers {
    private static final Logger LOGGER = LoggerFactory.getLogger(Dispatchers.class);
    @Autowired
    private List<Dispatcher> dispatchers;

    public Dispatcher getForEndpoint(Endpoint endpoint) throws ListenerServiceException.UnknownControlProtocol {
        return getForControlProtocol(endpoint.getControlProtocol());
    }

    public Dispatcher getForControlProtocol(ControlProtocol controlProtocol) throws ListenerServiceException.UnknownControlProtocol {
        // A missing protocol is reported with the checked UnknownControlProtocol exception.
        if (controlProtocol == null) {
            throw new ListenerServiceException.UnknownControlProtocol();
        }

        for (Dispatcher dispatcher : dispatchers) {
            // If two beans claim the same protocol, the first one in the injected list wins.
            if (controlProtocol.equals(dispatcher.getControlProtocol())) {
                return dispatcher;
            }
        }

        LOGGER.error("No dispatcher bean with a ControlProtocol of " + controlProtocol.name());
        // A protocol with no bean gives an unchecked NoSuchBeanDefinitionException, which is not
        // the declared UnknownControlProtocol, so callers catching only that checked exception
        // will not see it.
        throw new NoSuchBeanDefinitionException("No dispatcher bean with a ControlProtocol of " + controlProtocol.name());
    }
}
