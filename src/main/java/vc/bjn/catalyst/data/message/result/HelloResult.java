/*
 * Reply bean for a HelloRequest, holding the echoed timestamp and a version string.
 */
package vc.bjn.catalyst.data.message.result;

/**
 * Reply to a HelloRequest: its timestamp, and this program's version.
 */
public class HelloResult implements RemoteResult
{
    /**
     * The empty constructor plus the setters allow bean-style deserialization; the fields stay
     * null until set.
     */
    public HelloResult()
    {
    }

    /**
     * Builds the reply in one step; both values are stored as given, nulls included.
     */
    public HelloResult(Long timestamp, String version)
    {
        this.timestamp = timestamp;
        this.version = version;
    }

    //region timestamp

    private Long timestamp;

    public Long getTimestamp()
    {
        return this.timestamp;
    }

    public void setTimestamp(Long timestamp)
    {
        this.timestamp = timestamp;
    }

    //endregion

    //region version

    private String version;

    public String getVersion()
    {
        return this.version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    //endregion

    @Override
    public String toString()
    {
        return "HelloResult [timestamp=" + this.timestamp + ", version=" + this.version + "]";
    }
}
