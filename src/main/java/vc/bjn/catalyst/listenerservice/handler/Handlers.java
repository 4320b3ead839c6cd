/*
 * Routes an incoming command, given as a name plus a JSON body, to the Spring-managed Handler
 * whose command class has a matching simple name. The handler is looked up first, then Jackson
 * decodes the body into that handler's command class, then handle runs and its result is returned.
 * JSON parse or mapping errors become BadCommand carrying the body, other I/O errors become an
 * unchecked RuntimeException, and RemoteCommandException is logged and rethrown.
 */
package vc.bjn.catalyst.listenerservice.handler;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.exceptions.ListenerException;
import vc.bjn.catalyst.data.message.command.RemoteCommand;
import vc.bjn.catalyst.data.message.result.RemoteResult;
import vc.bjn.catalyst.listenerservice.common.exceptions.ListenerServiceException;

@Component
public class Handlers {
    private final static Logger LOGGER = LoggerFactory.getLogger(Handlers.class);
    @Autowired
    private List<Handler<?,?>> handlers;
    @Autowired
    private ObjectMapper objectMapper;

    @SuppressWarnings("unchecked")
    public <C extends RemoteCommand<R>, R extends RemoteResult> R handle(String commandName,
                                                    byte body[]) throws ListenerServiceException.BadCommand,
            ListenerException.RemoteCommandException,
            ListenerServiceException.ForwardsCompatibility {
        try {
            Handler<C,R> handler = (Handler<C, R>) getCommandHandler(commandName);

            // Read the body and generate our command instance
            C command = objectMapper.readValue(body, handler.getCommandClass());

            LOGGER.info("Handling {} command {}", commandName,command);
            return handler.handle(command);
        } catch (JsonParseException|JsonMappingException e) {
            throw new ListenerServiceException.BadCommand(body, e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (ListenerException.RemoteCommandException e) {
            LOGGER.error("Failed to handle " + commandName + " command", e);
            throw e;
        }
    }

    @SuppressWarnings("unchecked")
    private <C extends RemoteCommand<R>, R extends RemoteResult> Handler<C,R> getCommandHandler(String commandName)
            throws ListenerServiceException.NoSuchHandler {
        // A linear scan comparing getSimpleName exactly: matching is case-sensitive, ignores the
        // package, and returns the first hit.
        for (Handler<?, ?> handler : handlers) {
            if (commandName.equals(handler.getCommandClass().getSimpleName())) {
                return (Handler<C, R>) handler;
            }
        }

        LOGGER.error("No handler registered for command " + commandName);
        LOGGER.error(
                "Try defining a class like @Component public class {}Handler implements CommandHandler",
                commandName, commandName);
        throw new ListenerServiceException.NoSuchHandler(commandName);
    }
}
