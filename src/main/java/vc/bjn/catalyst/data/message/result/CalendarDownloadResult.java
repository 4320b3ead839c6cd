/*
 * Bean for one endpoint's outcome in a PollExchangeResult: a DownloadStatus plus the event list or
 * an ErrorResult. Each field is independent and starts null. Nothing here ties which of events and
 * errorResult is set to the status.
 */
package vc.bjn.catalyst.data.message.result;

import java.util.List;

import vc.bjn.catalyst.common.enums.DownloadStatus;
import vc.bjn.catalyst.data.entity.CalendarEvent;

/**
 * One endpoint's calendar download: its events, or the error.
 */
public class CalendarDownloadResult
{
    public CalendarDownloadResult()
    {
    }

    //region status

    private DownloadStatus status;

    public DownloadStatus getStatus()
    {
        return this.status;
    }

    public void setStatus(DownloadStatus status)
    {
        this.status = status;
    }

    //endregion

    //region events

    private List<CalendarEvent> events;

    /**
     * Returns the list itself, not a copy; it is null until setEvents is called.
     */
    public List<CalendarEvent> getEvents()
    {
        return this.events;
    }

    public void setEvents(List<CalendarEvent> events)
    {
        this.events = events;
    }

    //endregion

    //region errorResult

    private ErrorResult errorResult;

    public ErrorResult getErrorResult()
    {
        return this.errorResult;
    }

    public void setErrorResult(ErrorResult errorResult)
    {
        this.errorResult = errorResult;
    }

    //endregion

    @Override
    public String toString()
    {
        return "CalendarDownloadResult [status=" + this.status + ", events=" + this.events + ", errorResult=" + this.errorResult + "]";
    }
}
