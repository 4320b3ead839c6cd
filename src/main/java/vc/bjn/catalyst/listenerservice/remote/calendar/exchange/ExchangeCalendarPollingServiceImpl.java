/*
 * Polls each endpoint's Exchange calendar through the "exchange" CalendarDownloadService and
 * collects one CalendarDownloadResult per endpoint, keyed by endpoint ID. A
 * CalendarServerException marks the result FAIL with an EXTERNAL error source, and any other
 * Throwable marks it FAIL with a LISTENER source. Failures never stop the loop.
 */
package vc.bjn.catalyst.listenerservice.remote.calendar.exchange;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import vc.bjn.catalyst.common.enums.DownloadStatus;
import vc.bjn.catalyst.common.enums.EventSource;
import vc.bjn.catalyst.common.exceptions.SchedulingException;
import vc.bjn.catalyst.data.entity.CalendarEvent;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.message.result.CalendarDownloadResult;
import vc.bjn.catalyst.data.message.result.ErrorResult;
import vc.bjn.catalyst.remote.calendar.CalendarDownloadService;

@Service
public class ExchangeCalendarPollingServiceImpl
        implements ExchangeCalendarPollingService {
    private static final Logger LOGGER =
            LoggerFactory.getLogger(ExchangeCalendarPollingServiceImpl.class);

    @Autowired
    @Qualifier("exchange")
    private CalendarDownloadService calendarDownloadService;

    /**
     * Every endpoint gets an entry because the put happens in finally. Endpoints sharing an ID
     * overwrite one another, so the later one in the list wins.
     */
    @Override
    public Map<String, CalendarDownloadResult> pollForUpdates(final List<Endpoint> endpoints) {
        Map<String, CalendarDownloadResult> calendarEventsByEndpoint = new HashMap<>();
        for (Endpoint endpoint : endpoints){
            CalendarDownloadResult result = new CalendarDownloadResult();
            try {
                List<CalendarEvent> calendarEvents = calendarDownloadService.downloadEvents(endpoint);
                result.setStatus(DownloadStatus.SUCCESS);
                result.setEvents(calendarEvents);
            } catch (SchedulingException.CalendarServerException e) {
                LOGGER.warn("Unable to update calendar for {}, skipping...", endpoint.getName());
                result.setStatus(DownloadStatus.FAIL);
                result.setErrorResult(new ErrorResult(e, EventSource.EXTERNAL));
            } catch (Throwable t){
                // don't let unexpected errors propagate out of the polling loop
                LOGGER.error("Unexpected error polling {}", endpoint.getName(), t);
                result.setStatus(DownloadStatus.FAIL);
                result.setErrorResult(new ErrorResult(t, EventSource.LISTENER));
            }finally {
                calendarEventsByEndpoint.put(endpoint.getId(), result);
            }
        }
        return calendarEventsByEndpoint;
    }
}
