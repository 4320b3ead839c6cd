package vc.bjn.catalyst.listenerservice.remote.calendar.exchange;

import java.util.List;
import java.util.Map;

import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.message.result.CalendarDownloadResult;

/**
 * Polls Exchange for the calendars of endpoints.
 */
public interface ExchangeCalendarPollingService {
    /**
     * @param endpoints endpoints whose calendarId names a room mailbox
     * @return each endpoint's download result, by endpoint id
     */
    Map<String, CalendarDownloadResult> pollForUpdates(List<Endpoint> endpoints);
}
