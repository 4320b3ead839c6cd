/*
 * Checked exceptions raised by the service. BadCommand keeps the raw body of a command together
 * with its cause. The ForwardsCompatibility subclasses, UnknownControlProtocol and NoSuchHandler,
 * each record the running build's version when they are created.
 */
package vc.bjn.catalyst.listenerservice.common.exceptions;

import vc.bjn.catalyst.common.BuildVersion;

/**
 * Base class for all exceptions that are thrown by the Listener Service.
 */
public class ListenerServiceException extends Exception
{
  private static final long serialVersionUID = 1L;

  public ListenerServiceException(Throwable cause)
  {
    super(cause);
  }

  public ListenerServiceException(String message)
  {
    super(message);
  }

  public static class BadCommand extends ListenerServiceException
  {
    private static final long serialVersionUID = 1L;

    public final String body;

    public BadCommand(String body, Exception e)
    {
      super(e);
      this.body = body;
    }

    public BadCommand(byte[] body, Exception e)
    {
      super(e);
      // new String(byte[]) decodes with the platform's default charset.
      this.body = new String(body);
    }
  }

  public abstract static class ForwardsCompatibility extends ListenerServiceException
  {
    private static final long serialVersionUID = 1L;

    /** the version of this program
     */
    public BuildVersion buildVersion = BuildVersion.get();

    public ForwardsCompatibility(String message)
    {
      super(message);
    }
  }

  public static class UnknownControlProtocol extends ForwardsCompatibility
  {
    private static final long serialVersionUID = 1L;

    public UnknownControlProtocol()
    {
      super("unknown ControlProtocol");
    }
  }

  public static class NoSuchHandler extends ForwardsCompatibility
  {
    private static final long serialVersionUID = 1L;

    public String commandName;

    public NoSuchHandler(String commandName)
    {
      // For example, commandName "Foo" gives the message "no handler for command Foo".
      super("no handler for command " + commandName);
      this.commandName = commandName;
    }
  }
}
