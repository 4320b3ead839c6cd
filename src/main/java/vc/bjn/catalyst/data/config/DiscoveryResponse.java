/*
 * Answer to a discovery command, tagged "response" by DiscoveryMessage's type property, carrying
 * an IceConfig as its content along with the hidden salt string. Both fields start null, and
 * toString prints them, the content through IceConfig's own toString.
 */
package vc.bjn.catalyst.data.config;

/**
 * Multicast reply to a DiscoveryCommand, carrying the request's salt.
 */
public class DiscoveryResponse extends DiscoveryMessage
{
    public DiscoveryResponse()
    {
    }

    //region hiddenSalt

    private String hiddenSalt;

    public String getHiddenSalt()
    {
        return this.hiddenSalt;
    }

    public void setHiddenSalt(String hiddenSalt)
    {
        this.hiddenSalt = hiddenSalt;
    }

    //endregion

    //region content

    private IceConfig content;

    public IceConfig getContent()
    {
        return this.content;
    }

    public void setContent(IceConfig content)
    {
        this.content = content;
    }

    //endregion

    @Override
    public String toString()
    {
        return "DiscoveryResponse [hiddenSalt=" + this.hiddenSalt + ", content=" + this.content + "]";
    }
}
