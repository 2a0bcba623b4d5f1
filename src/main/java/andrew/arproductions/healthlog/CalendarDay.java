package andrew.arproductions.healthlog;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * One day cell of the calendar. Day 0 is a blank placeholder before the 1st of the month. Once
 * its start day is set, the day reads its records through DBAdapter, narrowed by the records
 * filter, and tells its adapter to redraw.
 */
public class CalendarDay {
    private final Context context;
    private final int day;
    private final int year;
    private final int month;
    private final String recordsFilter;
    private CalendarAdapter adapter;
    private final ArrayList<CalendarEvent> events = new ArrayList<>();

    public CalendarDay(Context context, int day, int year, int month, String filter) {
        this.context = context;
        this.day = day;
        this.year = year;
        this.month = month;
        this.recordsFilter = filter;
    }

    public int getDay() {
        return day;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public void setAdapter(CalendarAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * startDay is the Julian day of this date; setting it loads the day's records, which are
     * selected by this day's own year, month and day.
     */
    public void setStartDay(int startDay) {
        Calendar start = Calendar.getInstance();
        start.clear();
        start.set(year, month, day);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DAY_OF_MONTH, 1);

        events.clear();
        DBAdapter db = new DBAdapter(context);
        db.open();
        Cursor c = db.getMainLogsOrdered(start.getTimeInMillis(), end.getTimeInMillis() - 1, "start_time", recordsFilter);
        while (c.moveToNext()) {
            events.add(new CalendarEvent(c.getLong(DBAdapter.COL_ID_HEADACHE_ID), c.getLong(DBAdapter.COL_ID_START),
                    c.getFloat(DBAdapter.COL_ID_DURATION), c.getInt(DBAdapter.COL_ID_SEVERITY),
                    c.getString(DBAdapter.COL_ID_NOTES), c.getInt(DBAdapter.COL_ID_RELIEF)));
        }
        c.close();
        db.close();

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public ArrayList<CalendarEvent> getEvents() {
        return events;
    }

    public int getNumOfEvents() {
        return events.size();
    }

    public ArrayList<Integer> getSeverities() {
        ArrayList<Integer> severities = new ArrayList<>();
        for (CalendarEvent event : events) {
            severities.add(event.getSeverity());
        }
        return severities;
    }
}
