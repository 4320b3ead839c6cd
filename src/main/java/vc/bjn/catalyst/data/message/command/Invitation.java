/*
 * Endpoint command with what an endpoint needs to place a call: the bridge address, an optional
 * meeting with id and passcode, and a DialStyle whose templates turn these into a dial string. It
 * is answered with an InvitationResult.
 */
package vc.bjn.catalyst.data.message.command;

import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.data.message.result.InvitationResult;

/**
 * Tells an endpoint to dial the bridge, and to join the meeting when one is given.
 */
public class Invitation extends EndpointCommand<InvitationResult>
{
    public Invitation()
    {
    }

    //region bridgeAddress

    private String bridgeAddress;

    public String getBridgeAddress()
    {
        return this.bridgeAddress;
    }

    public void setBridgeAddress(String bridgeAddress)
    {
        this.bridgeAddress = bridgeAddress;
    }

    //endregion

    //region meeting

    private Meeting meeting;

    public Meeting getMeeting()
    {
        return this.meeting;
    }

    public void setMeeting(Meeting meeting)
    {
        this.meeting = meeting;
    }

    //endregion

    //region dialStyle

    private DialStyle dialStyle;

    public DialStyle getDialStyle()
    {
        return this.dialStyle;
    }

    public void setDialStyle(DialStyle dialStyle)
    {
        this.dialStyle = dialStyle;
    }

    //endregion

    @Override
    public Class<InvitationResult> getResultClass()
    {
        // The reply type InvitationResult has no fields and ignores any unknown ones.
        return InvitationResult.class;
    }

    @Override
    public String toString()
    {
        // Nests the toString of Meeting and DialStyle, so the meeting's passcode and both format
        // templates appear in the output.
        return "Invitation [bridgeAddress=" + this.bridgeAddress + ", meeting=" + this.meeting + ", dialStyle=" + this.dialStyle + "]";
    }
}
