package vc.bjn.catalyst.data.config;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.HashSet;
import java.util.Set;

/**
 * A config discovery message on the multicast group: who sent it, who must not answer, and a salt.
 * The "type" property tells a command from a response.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(value = DiscoveryCommand.class, name = "command"),
    @JsonSubTypes.Type(value = DiscoveryResponse.class, name = "response")
})
public abstract class DiscoveryMessage
{
    public DiscoveryMessage()
    {
    }

    //region from

    private String from;

    public String getFrom()
    {
        return this.from;
    }

    public void setFrom(String from)
    {
        this.from = from;
    }

    //endregion

    //region exclude

    private Set<String> exclude = new HashSet<>();

    public Set<String> getExclude()
    {
        return this.exclude;
    }

    public void setExclude(Set<String> exclude)
    {
        this.exclude = exclude;
    }

    //endregion

    //region salt

    private String salt;

    public String getSalt()
    {
        return this.salt;
    }

    public void setSalt(String salt)
    {
        this.salt = salt;
    }

    //endregion
}
