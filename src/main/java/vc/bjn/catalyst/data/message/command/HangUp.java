package vc.bjn.catalyst.data.message.command;

import vc.bjn.catalyst.data.message.result.HangUpResult;

/**
 * Tells an endpoint to hang up all calls.
 */
public class HangUp extends EndpointCommand<HangUpResult>
{
    public HangUp()
    {
    }

    @Override
    public Class<HangUpResult> getResultClass()
    {
        // The class the endpoint's reply to a hang-up is read into.
        return HangUpResult.class;
    }
}
