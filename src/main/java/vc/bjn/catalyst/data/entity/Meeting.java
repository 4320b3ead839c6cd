package vc.bjn.catalyst.data.entity;

/**
 * The video meeting an endpoint is invited to join.
 */
public class Meeting
{
    public Meeting()
    {
    }

    //region meetingId

    private String meetingId;

    public String getMeetingId()
    {
        return this.meetingId;
    }

    public void setMeetingId(String meetingId)
    {
        this.meetingId = meetingId;
    }

    //endregion

    //region passcode

    private String passcode;

    public String getPasscode()
    {
        return this.passcode;
    }

    public void setPasscode(String passcode)
    {
        this.passcode = passcode;
    }

    //endregion

    @Override
    public String toString()
    {
        return "Meeting [meetingId=" + this.meetingId + ", passcode=" + this.passcode + "]";
    }
}
