/*
 * Mutable bean for one calendar meeting: the time span as Joda DateTime values plus the ids of the
 * endpoints that accepted. Every property has a plain getter and setter, and no method checks the
 * values.
 */
package vc.bjn.catalyst.data.entity;

import java.util.HashSet;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * A meeting on a room's calendar.
 */
public class CalendarEvent
{
    public CalendarEvent()
    {
    }

    //region id

    private String id;

    public String getId()
    {
        return this.id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    //endregion

    //region title

    private String title;

    public String getTitle()
    {
        return this.title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    //endregion

    //region location

    private String location;

    public String getLocation()
    {
        return this.location;
    }

    public void setLocation(String location)
    {
        this.location = location;
    }

    //endregion

    //region organizer

    private String organizer;

    public String getOrganizer()
    {
        return this.organizer;
    }

    public void setOrganizer(String organizer)
    {
        this.organizer = organizer;
    }

    //endregion

    //region description

    private String description;

    public String getDescription()
    {
        return this.description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    //endregion

    //region startTime

    private DateTime startTime;

    public DateTime getStartTime()
    {
        return this.startTime;
    }

    /**
     * Start and end are stored as given and nothing here relates them; a caller that needs the end
     * after the start must check that itself.
     */
    public void setStartTime(DateTime startTime)
    {
        this.startTime = startTime;
    }

    //endregion

    //region endTime

    private DateTime endTime;

    public DateTime getEndTime()
    {
        return this.endTime;
    }

    public void setEndTime(DateTime endTime)
    {
        this.endTime = endTime;
    }

    //endregion

    //region ids of the endpoints that accepted

    private Set<String> acceptedEndpoints = new HashSet<>();

    /**
     * Returns the live set, so adding to it changes this event. It starts as an empty HashSet and
     * is null only after setAcceptedEndpoints(null).
     */
    public Set<String> getAcceptedEndpoints()
    {
        return this.acceptedEndpoints;
    }

    /**
     * Keeps the caller's set itself rather than a copy, so later changes through either reference
     * are shared.
     */
    public void setAcceptedEndpoints(Set<String> acceptedEndpoints)
    {
        this.acceptedEndpoints = acceptedEndpoints;
    }

    //endregion

    @Override
    public String toString()
    {
        // Includes the full description. The times print in Joda's ISO-8601 form and the ids in
        // the set's iteration order.
        return "CalendarEvent [id=" + this.id + ", title=" + this.title + ", location=" + this.location + ", organizer=" + this.organizer + ", description=" + this.description + ", startTime=" + this.startTime + ", endTime=" + this.endTime + ", acceptedEndpoints=" + this.acceptedEndpoints + "]";
    }
}
