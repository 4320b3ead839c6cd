/*
 * Reply to a PollExchange: the enterprise id echoed back, and a map from endpoint id to that
 * endpoint's CalendarDownloadResult.
 */
package vc.bjn.catalyst.data.message.result;

import java.util.Map;

/**
 * Calendar download results of an enterprise's endpoints, by endpoint id.
 */
public class PollExchangeResult implements RemoteResult
{
    public PollExchangeResult()
    {
    }

    //region enterpriseId

    private String enterpriseId;

    public String getEnterpriseId()
    {
        return this.enterpriseId;
    }

    public void setEnterpriseId(String enterpriseId)
    {
        this.enterpriseId = enterpriseId;
    }

    //endregion

    //region calendarDownloadResults

    private Map<String, CalendarDownloadResult> calendarDownloadResults;

    /**
     * Returns the stored map itself, not a copy. It is null until setCalendarDownloadResults runs,
     * since the field has no initial value, and a lookup by an id not in the map gives null.
     */
    public Map<String, CalendarDownloadResult> getCalendarDownloadResults()
    {
        return this.calendarDownloadResults;
    }

    public void setCalendarDownloadResults(Map<String, CalendarDownloadResult> calendarDownloadResults)
    {
        this.calendarDownloadResults = calendarDownloadResults;
    }

    //endregion

    @Override
    public String toString()
    {
        return "PollExchangeResult [enterpriseId=" + this.enterpriseId + ", calendarDownloadResults=" + this.calendarDownloadResults + "]";
    }
}
