/*
 * Abstract base for remote commands that carry the Endpoint they are sent to. The endpoint comes
 * from the constructor or from setEndpoint, and stays null after the no-argument constructor until
 * it is set. Subclasses name their expected RemoteResult type through getResultClass.
 */
package vc.bjn.catalyst.data.message.command;

import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.message.result.RemoteResult;

/**
 * Base class for commands that require an endpoint that they're sent to
 */
public abstract class EndpointCommand<R extends RemoteResult> implements RemoteCommand<R>
{
    public EndpointCommand()
    {
    }

    public EndpointCommand(Endpoint endpoint)
    {
        this.setEndpoint(endpoint);
    }

    //region destination endpoint

    private Endpoint endpoint;

    public Endpoint getEndpoint()
    {
        return this.endpoint;
    }

    public void setEndpoint(Endpoint endpoint)
    {
        this.endpoint = endpoint;
    }

    //endregion

    @Override
    public String toString()
    {
        return "EndpointCommand [endpoint=" + this.endpoint + "]";
    }

    @Override
    public abstract Class<? extends R> getResultClass();

    @Override
    public String getName()
    {
        // The name is the simple name of the concrete subclass, so a subclass FooCommand reports
        // "FooCommand" and an anonymous subclass reports an empty string.
        return this.getClass().getSimpleName();
    }
}
