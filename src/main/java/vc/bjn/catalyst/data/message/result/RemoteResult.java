package vc.bjn.catalyst.data.message.result;

/**
 * Marks what the Listener Service sends back to Storm.
 */
public interface RemoteResult
{
}
