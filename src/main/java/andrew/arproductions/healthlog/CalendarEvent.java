/*
 * Holds the values of one log record for display on a calendar day. CalendarDay builds one per row
 * of its DBAdapter query, and callers read them back through the getters. Every field is final, so
 * an event never changes after construction.
 */
package andrew.arproductions.healthlog;

/**
 * One record shown on a calendar day.
 */
public class CalendarEvent {
    private final long eventId;
    /**
     * The record's start time, read from the start column that CalendarDay's query bounds in epoch
     * milliseconds.
     */
    private final long eventDate;
    private final float duration;
    private final int severity;
    private final String notes;
    private final int relief;

    CalendarEvent(long eventId, long eventDate, float duration, int severity, String notes, int relief) {
        this.eventId = eventId;
        this.eventDate = eventDate;
        this.duration = duration;
        this.severity = severity;
        this.notes = notes;
        this.relief = relief;
    }

    public long getEventId() {
        return eventId;
    }

    public long getEventDate() {
        return eventDate;
    }

    public float getDuration() {
        return duration;
    }

    public int getSeverity() {
        return severity;
    }

    public String getNotes() {
        return notes;
    }

    public int getRelief() {
        return relief;
    }
}
