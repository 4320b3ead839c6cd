/*
 * Carries the name of the configuration asked for; DiscoveryMessage tags it with type "command",
 * and toString shows only the command, not the inherited fields.
 */
package vc.bjn.catalyst.data.config;

/**
 * Multicast request for a configuration, e.g. "config.ice".
 */
public class DiscoveryCommand extends DiscoveryMessage
{
    public DiscoveryCommand()
    {
    }

    //region command

    private String command;

    public String getCommand()
    {
        return this.command;
    }

    public void setCommand(String command)
    {
        this.command = command;
    }

    //endregion

    @Override
    public String toString()
    {
        return "DiscoveryCommand [command=" + this.command + "]";
    }
}
