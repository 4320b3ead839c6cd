/*
 * Command that carries a caller's timestamp and is answered with a HelloResult.
 */
package vc.bjn.catalyst.data.message.command;

import vc.bjn.catalyst.data.message.result.HelloResult;

/**
 * Storm greets the Listener Service; the reply echoes the timestamp.
 */
public class HelloRequest implements RemoteCommand<HelloResult>
{
    public HelloRequest()
    {
    }

    //region timestamp

    private Long timestamp;

    public Long getTimestamp()
    {
        return this.timestamp;
    }

    /**
     * The timestamp is boxed, so a request without one keeps null.
     */
    public void setTimestamp(Long timestamp)
    {
        this.timestamp = timestamp;
    }

    //endregion

    @Override
    public Class<HelloResult> getResultClass()
    {
        return HelloResult.class;
    }

    @Override
    public String getName()
    {
        // Gives "HelloRequest", the runtime class's simple name, so renaming or subclassing the
        // class changes the command name.
        return this.getClass().getSimpleName();
    }

    @Override
    public String toString()
    {
        return "HelloRequest [timestamp=" + this.timestamp + "]";
    }
}
