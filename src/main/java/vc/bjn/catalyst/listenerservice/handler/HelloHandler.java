/*
 * Replies to a HelloRequest by echoing its timestamp together with the running build version
 * string in a HelloResult; no endpoint or dispatcher is involved.
 */
package vc.bjn.catalyst.listenerservice.handler;

import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.BuildVersion;
import vc.bjn.catalyst.common.exceptions.ListenerException;
import vc.bjn.catalyst.data.message.command.HelloRequest;
import vc.bjn.catalyst.data.message.result.HelloResult;

@Component
public class HelloHandler implements Handler<HelloRequest, HelloResult> {
    @Override
    public HelloResult handle(HelloRequest command)
            throws ListenerException.RemoteCommandException {
        return new HelloResult(command.getTimestamp(), BuildVersion.get().toString());
    }

    @Override
    public Class<HelloRequest> getCommandClass() {
        return HelloRequest.class;
    }
}
