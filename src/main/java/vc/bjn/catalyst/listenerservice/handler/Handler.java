/*
 * Contract for serving one command type. getCommandClass gives Handlers both the class to decode
 * the JSON body into and, through its simple name, the command name this handler answers.
 */
package vc.bjn.catalyst.listenerservice.handler;

import vc.bjn.catalyst.common.exceptions.ListenerException;
import vc.bjn.catalyst.data.message.command.RemoteCommand;
import vc.bjn.catalyst.data.message.result.RemoteResult;
import vc.bjn.catalyst.listenerservice.common.exceptions.ListenerServiceException;

public interface Handler<T extends RemoteCommand<R>, R extends RemoteResult> {
    R handle(T command)
            throws ListenerException.RemoteCommandException,
            ListenerServiceException.UnknownControlProtocol;

    Class<T> getCommandClass();
}
