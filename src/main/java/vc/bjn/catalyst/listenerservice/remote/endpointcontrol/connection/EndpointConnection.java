/*
 * Defines a connection to a remote endpoint: open it for an endpoint, send text requests, get text
 * replies, close it, and check whether it is still live.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection;

import java.io.IOException;

import vc.bjn.catalyst.common.exceptions.ListenerException;
import vc.bjn.catalyst.data.entity.Endpoint;

public interface EndpointConnection extends AutoCloseable {
    String open(Endpoint endpoint) throws IOException, ListenerException.AuthenticationFailed;

    String call(String request) throws IOException;

    @Override
    void close();

    boolean isConnected();
}
