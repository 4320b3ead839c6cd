/*
 * Reply holding one flag for whether the endpoint answered.
 */
package vc.bjn.catalyst.data.message.result;

/**
 * Whether the endpoint could be reached.
 */
public class PingResult implements RemoteResult
{
    public PingResult()
    {
    }

    //region pingable

    private boolean pingable;

    /**
     * A primitive boolean, so a result never set, or one read from input without the field, reads
     * false.
     */
    public boolean isPingable()
    {
        return this.pingable;
    }

    public void setPingable(boolean pingable)
    {
        this.pingable = pingable;
    }

    //endregion

    @Override
    public String toString()
    {
        return "PingResult [pingable=" + this.pingable + "]";
    }
}
