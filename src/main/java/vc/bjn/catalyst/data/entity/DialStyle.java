package vc.bjn.catalyst.data.entity;

/**
 * How to build a dial string for a meeting: templates with {meetingid}, {passcode} and {host}.
 */
public class DialStyle
{
    public DialStyle()
    {
    }

    //region name

    private String name;

    public String getName()
    {
        return this.name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    //endregion

    //region formatWithPasscode

    private String formatWithPasscode;

    public String getFormatWithPasscode()
    {
        return this.formatWithPasscode;
    }

    public void setFormatWithPasscode(String formatWithPasscode)
    {
        this.formatWithPasscode = formatWithPasscode;
    }

    //endregion

    //region formatWithoutPasscode

    private String formatWithoutPasscode;

    public String getFormatWithoutPasscode()
    {
        return this.formatWithoutPasscode;
    }

    public void setFormatWithoutPasscode(String formatWithoutPasscode)
    {
        this.formatWithoutPasscode = formatWithoutPasscode;
    }

    //endregion

    @Override
    public String toString()
    {
        return "DialStyle [name=" + this.name + ", formatWithPasscode=" + this.formatWithPasscode + ", formatWithoutPasscode=" + this.formatWithoutPasscode + "]";
    }
}
