package vc.bjn.catalyst.remote.calendar;

import java.util.List;

import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.ReadablePeriod;

import vc.bjn.catalyst.common.exceptions.SchedulingException;
import vc.bjn.catalyst.data.entity.CalendarEvent;
import vc.bjn.catalyst.data.entity.Endpoint;

public interface CalendarDownloadService {
	/**
	 * Download window bounds: 30 minutes back and 14 hours forward, a 14.5-hour span in total.
	 */
	ReadablePeriod LOOK_BEHIND = Minutes.minutes(30);
	ReadablePeriod LOOK_AHEAD = Hours.hours(14);

	/**
	 * @param endpoint with calendarId
	 * @throws SchedulingException.CalendarServerException if calendar download fails
	 * @return a list of {@link vc.bjn.catalyst.data.entity.CalendarEvent}s
	 */
	List<CalendarEvent> downloadEvents(Endpoint endpoint) throws SchedulingException.CalendarServerException;
}
