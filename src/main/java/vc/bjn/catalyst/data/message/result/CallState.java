/*
 * Result for a remote command holding one flag that says whether a call is active. The flag is
 * false until setCallActive is called, and JAXB builds the object through the no-argument
 * constructor.
 */
package vc.bjn.catalyst.data.message.result;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Result telling whether a call is currently active.
 */
@XmlRootElement
public class CallState implements RemoteResult
{
    public CallState()
    {
    }

    //region isCallActive
    private boolean isCallActive;

    public boolean isCallActive()
    {
        return this.isCallActive;
    }

    public void setCallActive(boolean isCallActive)
    {
        this.isCallActive = isCallActive;
    }

    //endregion

    @Override
    public String toString()
    {
        return "CallState [isCallActive=" + this.isCallActive + "]";
    }
}
