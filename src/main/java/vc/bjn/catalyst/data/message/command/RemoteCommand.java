package vc.bjn.catalyst.data.message.command;

import vc.bjn.catalyst.data.message.result.RemoteResult;

/**
 * A command Storm sends to the Listener Service; R is the result it is answered with.
 */
public interface RemoteCommand<R extends RemoteResult>
{
    Class<? extends R> getResultClass();

    /**
     * @return the command name, as in the routing key
     */
    String getName();
}
