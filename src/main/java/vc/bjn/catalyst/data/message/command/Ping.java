/*
 * Names PingResult as the result class a Ping is answered with; the class has no fields or state.
 */
package vc.bjn.catalyst.data.message.command;

import vc.bjn.catalyst.data.message.result.PingResult;

/**
 * Asks whether an endpoint is reachable.
 */
public class Ping extends EndpointCommand<PingResult>
{
    public Ping()
    {
    }

    @Override
    public Class<PingResult> getResultClass()
    {
        return PingResult.class;
    }
}
