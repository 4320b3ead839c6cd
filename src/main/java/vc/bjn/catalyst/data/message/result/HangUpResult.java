package vc.bjn.catalyst.data.message.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The endpoint was told to hang up.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HangUpResult implements RemoteResult
{
    public HangUpResult()
    {
    }

    @Override
    public String toString()
    {
        return "HangUpResult []";
    }
}
