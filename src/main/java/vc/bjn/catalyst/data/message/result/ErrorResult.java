/*
 * Result that carries a failure back: built from a Throwable, it keeps the exception's message,
 * its whole printed stack trace as text and an EventSource saying which side is at fault. The
 * no-argument constructor and the setters let every field be filled in one at a time instead.
 */
package vc.bjn.catalyst.data.message.result;

import java.io.PrintWriter;
import java.io.StringWriter;

import vc.bjn.catalyst.common.enums.EventSource;

/**
 * Carries the message and stack trace of an exception back to the client.
 */
public class ErrorResult implements RemoteResult
{
    public ErrorResult()
    {
    }

    public ErrorResult(Throwable cause, EventSource whoseFault)
    {
        // getMessage may return null, so error can be null while stacktrace still starts with the
        // exception's class name.
        this.error = cause.getMessage();
        this.whoseFault = whoseFault;
        StringWriter stringWriter = new StringWriter();
        PrintWriter  printWriter  = new PrintWriter(stringWriter);
        // The trace is printed into an in-memory StringWriter, so the stored text has the same
        // lines printStackTrace would write, including any "Caused by" chain.
        cause.printStackTrace(printWriter);
        this.setStacktrace(stringWriter.toString());
    }

    //region error

    private String error;

    public String getError()
    {
        return this.error;
    }

    public void setError(String error)
    {
        this.error = error;
    }

    //endregion

    //region stacktrace
    private String stacktrace;

    public String getStacktrace()
    {
        return this.stacktrace;
    }

    public void setStacktrace(String stacktrace)
    {
        this.stacktrace = stacktrace;
    }

    //endregion

    //region who's fault

    private EventSource whoseFault;

    /**
     * Who is at fault for the error.
     */
    public EventSource getWhoseFault()
    {
        return this.whoseFault;
    }

    public void setWhoseFault(EventSource whoseFault)
    {
        this.whoseFault = whoseFault;
    }

    //endregion

    @Override
    public String toString()
    {
        return "ErrorResult [error=" + this.error + ", stacktrace=" + this.stacktrace + ", whoseFault=" + this.whoseFault + "]";
    }
}
