package vc.bjn.catalyst.data.config;

import java.util.UUID;

/**
 * The id this process signs its discovery messages with.
 */
public final class FromUUID
{
    private static final String ID = UUID.randomUUID().toString();

    private FromUUID()
    {
    }

    public static String getUUID()
    {
        return ID;
    }
}
