package vc.bjn.catalyst.data.message.command;

import vc.bjn.catalyst.data.message.result.CallState;

/**
 * Asks whether an endpoint is in a call.
 */
public class CallStateQuery extends EndpointCommand<CallState>
{
    public CallStateQuery()
    {
    }

    @Override
    public Class<CallState> getResultClass()
    {
        // The class the endpoint's reply to this query is read into.
        return CallState.class;
    }
}
