/*
 * Empty reply to an Invitation; ignoreUnknown makes Jackson drop any fields in the reply instead
 * of failing on them.
 */
package vc.bjn.catalyst.data.message.result;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The endpoint was told to dial.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InvitationResult implements RemoteResult
{
    public InvitationResult()
    {
    }

    @Override
    public String toString()
    {
        return "InvitationResult []";
    }
}
