/*
 * Checked exceptions for calendar work; the nested subclass builds its message from the endpoint
 * and the cause that failed.
 */
package vc.bjn.catalyst.common.exceptions;

import vc.bjn.catalyst.data.entity.Endpoint;

/**
 * Base class for calendar (scheduling) errors.
 */
public class SchedulingException extends Exception {
    private static final long serialVersionUID = 1L;

    public SchedulingException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The calendar server failed to give an endpoint's calendar.
     */
    public static class CalendarServerException extends SchedulingException {
        private static final long serialVersionUID = 1L;

        public CalendarServerException(Throwable cause, Endpoint endpoint) {
            // Reads the name, calendar id and the cause's message eagerly, so both arguments must
            // be non-null; a cause without a message adds the text "null".
            super("Calendar server failed for endpoint " + endpoint.getName() + " (calendar "
                    + endpoint.getCalendarId() + "): " + cause.getMessage(), cause);
        }
    }
}
