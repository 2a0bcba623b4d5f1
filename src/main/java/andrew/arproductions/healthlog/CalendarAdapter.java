/*
 * Adapter for a month grid whose first seven positions are weekday headings and whose rest are
 * CalendarDay cells. Blank placeholders come first, so day 1 lands under its weekday. The
 * constructor moves the given calendar to the first of the month, reads the first-day-of-week
 * preference into a static offset and loads the severity colours. It then schedules refreshDays
 * 300 ms later, so until then the grid shows only headings. refreshDays fills the day list that
 * getCount, getItem and getView read, and getView colours a day with events by its highest
 * severity.
 */
package andrew.arproductions.healthlog;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class CalendarAdapter extends BaseAdapter {
    Context context;
    Calendar cal;
    /**
     * Leading placeholders with day 0, then one entry for each day of the month in date order.
     */
    ArrayList<CalendarDay> calendarDayObjectArrayList = new ArrayList<>();
    /**
     * Static, so every adapter shares the value last read by a constructor; it is the preference
     * value minus one, e.g. "2" gives 1.
     */
    static int firstDayOfWeekOffset;

    TypedArray colorsArray;
    String recordsFilter;


    public CalendarAdapter(Context context, Calendar monthCalendar, String filter) {
        this.cal = monthCalendar;
        this.context = context;
        recordsFilter = filter;

        // refreshDays reads DAY_OF_WEEK from cal, which gives the month's starting weekday only
        // because of this reset to day 1; the caller's Calendar object itself is changed.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        firstDayOfWeekOffset = Integer.parseInt(preferences
                .getString(context.
                                getString(R.string.pref_key_first_day_of_week),
                        "0")) - 1;

        colorsArray = context.getResources().obtainTypedArray(R.array.severity_color_array);

        // A Handler created without arguments posts to the current thread's Looper, so the
        // constructor must run on a thread that has one, such as the main thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                refreshDays();
            }

        }, 300);
    }

    @Override
    public int getCount() {
        // Seven headings plus the day list; before refreshDays runs the count is 7.
        return calendarDayObjectArrayList.size() + 7;
    }

    @Override
    public Object getItem(int position) {
        // Grid positions count the seven headings first, so position 7 is the first day.
        return calendarDayObjectArrayList.get(position - 7);
    }

    // The weekday headings are not days, so they can't be tapped
    @Override
    public boolean isEnabled(int position) {
        return position >= 7;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public int getPrevMonth() {
        // When cal is in January this also moves cal's year back by one. The result is December
        // (11) for January and otherwise the month index minus one, e.g. March (2) gives 1.
        if (cal.get(Calendar.MONTH) == cal.getActualMinimum(Calendar.MONTH)) {
            cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) - 1);
        }

        return cal.get(Calendar.MONTH) == Calendar.JANUARY ? Calendar.DECEMBER : cal.get(Calendar.MONTH) - 1;
    }

    public int getMonth() {
        return cal.get(Calendar.MONTH);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Display the day of the week, pulls in a different layout
        if(position >= 0 && position < 7) {
            view = inflater.inflate(R.layout.calendar_day_of_week, null);

            TextView day = view.findViewById(R.id.textView_day);
            Calendar customCal = Calendar.getInstance();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                    "E",
                    Locale.getDefault());

            if(position == 0) {
                // Column c shows weekday offset + c + 1, so with offset 0 column 0 is Sunday (1).
                // Values outside 1–7 are wrapped by Calendar's default lenient handling to the
                // matching weekday.
                customCal.set(Calendar.DAY_OF_WEEK, firstDayOfWeekOffset + 1);
                day.setText(simpleDateFormat.format(customCal.getTime()));
            }
            else if(position == 1) {
                customCal.set(Calendar.DAY_OF_WEEK, firstDayOfWeekOffset + 2);
                day.setText(simpleDateFormat.format(customCal.getTime()));
            }
            else if(position == 2) {
                customCal.set(Calendar.DAY_OF_WEEK, firstDayOfWeekOffset + 3);
                day.setText(simpleDateFormat.format(customCal.getTime()));
            }
            else if(position == 3) {
                customCal.set(Calendar.DAY_OF_WEEK, firstDayOfWeekOffset + 4);
                day.setText(simpleDateFormat.format(customCal.getTime()));
            }
            else if(position == 4) {
                customCal.set(Calendar.DAY_OF_WEEK, firstDayOfWeekOffset + 5);
                day.setText(simpleDateFormat.format(customCal.getTime()));
            }
            else if(position == 5) {
                customCal.set(Calendar.DAY_OF_WEEK, firstDayOfWeekOffset + 6);
                day.setText(simpleDateFormat.format(customCal.getTime()));
            }
            else if(position == 6) {
                // offset + 0 names the same weekday as offset + 7 would, closing the week.
                customCal.set(Calendar.DAY_OF_WEEK, firstDayOfWeekOffset + 0);
                day.setText(simpleDateFormat.format(customCal.getTime()));
            }
        }
        else {
            view = inflater.inflate(R.layout.calendar_day_view, null);

            TextView day = view.findViewById(R.id.textView_day);
            RelativeLayout rl = view.findViewById(R.id.rl);
            TextView numOfHeadaches = view.findViewById(R.id.textView_numOfHeadaches);


            // arraylist to keep each Calendar item, don't need to get first 7 days since they are
            // reserved for headings
            CalendarDay cd = calendarDayObjectArrayList.get(position - 7);

            // Only days with events get a coloured circle; other cells keep the layout's default
            // look.
            if(cd.getNumOfEvents() > 0) {
                day.setId(position - 7);

                // Show the highest severity of the day's events
                ArrayList<Integer> severityList = cd.getSeverities();

                int displayedSeverity;
                day.setTextColor(context.getResources().getColor(R.color.circle_text));

                // With several events the highest severity wins, starting from 0, and the count is
                // shown: severities 2, 5 and 3 display colour index 5 and the text "3". A single
                // event uses its own severity and shows no count.
                if (severityList.size() > 1) {
                    displayedSeverity = 0;

                    for (int i = 0; severityList.size() > i; i++) {
                        if (severityList.get(i) > displayedSeverity) {
                            displayedSeverity = severityList.get(i);
                        }
                    }

                    numOfHeadaches.setText("" + severityList.size());
                } else {
                    displayedSeverity = severityList.get(0);
                }

                // The severity is an index into severity_color_array; 0 is the fallback when that
                // entry is not a colour.
                int colorIntegerRepresentation = colorsArray.getColor(displayedSeverity,0);

                GradientDrawable circleGradientDrawable = (GradientDrawable) context.getResources().getDrawable(R.drawable.selection_circle);
                // Drawables loaded from resources share one constant state, so mutate() keeps this
                // colour from spreading to every other circle.
                circleGradientDrawable.mutate();
                circleGradientDrawable.setColor(colorIntegerRepresentation);

                setBackground(day, circleGradientDrawable, colorIntegerRepresentation);
            }

            // Check for days with 0's
            if(cd.getDay() == 0) {
                // Placeholders have day 0, so the whole cell content is hidden rather than showing
                // a number.
                rl.setVisibility(View.GONE);
            } else {
                day.setText(String.valueOf(cd.getDay()));
            }
        }
        return view;
    }
    @SuppressWarnings("deprecation")
    private void setBackground(View view, GradientDrawable drawable, int colorIntegerRepresentation) {
        // View.setBackground needs API 16, the level after ICE_CREAM_SANDWICH_MR1; older devices
        // get a flat colour instead of the circle.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            view.setBackground(drawable);
        else {
            view.setBackgroundColor(colorIntegerRepresentation);
        }
    }

    public void refreshDays() {
        calendarDayObjectArrayList.clear();
        int firstDay = (cal.get(Calendar.DAY_OF_WEEK) - 1);
        // Blanks needed before day 1 (firstDay 0 is Sunday): with offset 1 and a month starting
        // Wednesday (3), |1 − 3| = 2 blanks. A month starting Sunday (0) gives |1 − 0| = 1, which
        // the wrap below turns into 7 − 1 = 6.
        int daysLastMonthToShow = Math.abs(firstDayOfWeekOffset - firstDay);

        // If the first day of the month falls earlier in the week than the configured first day
        // of the week, wrap the offset around the week.
        if(firstDay < firstDayOfWeekOffset)
            daysLastMonthToShow = 7 - daysLastMonthToShow;

        // add blank Calendars for each day of the week before the first day of this month
        for (int i = 0; i < daysLastMonthToShow; i++) {
            // add empty placeholder items onto the start of calendarItem arraylist
            CalendarDay emptyCalendarDayObject = new CalendarDay(context,0,0,0, recordsFilter);
            calendarDayObjectArrayList.add(emptyCalendarDayObject);
        }

        // get the total number of days in this month
        int actualMax = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);

        TimeZone tz = TimeZone.getDefault();

        for (int i = 1; i <= actualMax; i++) {
            // set date for new Calendar Item
            CalendarDay calendarDayObject = new CalendarDay(context, i, year, month, recordsFilter);

            Calendar dayCalendar = Calendar.getInstance();
            // Only the date is set, so the time of day stays at the moment getInstance was called.
            dayCalendar.set(year, month, i);
            // The zone offset in effect on that date, converted to seconds, is passed so the
            // Julian day follows local time, including daylight saving.
            int julianDay = Time.getJulianDay(dayCalendar.getTimeInMillis(), TimeUnit.MILLISECONDS.toSeconds(tz.getOffset(dayCalendar.getTimeInMillis())));

            calendarDayObject.setAdapter(this);
            calendarDayObject.setStartDay(julianDay);
            calendarDayObjectArrayList.add(calendarDayObject);
        }

    }

    private class updateDayView extends AsyncTask<Object, Void, View> {

        @Override
        protected View doInBackground(Object... params) {
            View dayView = (View) params[0];

            int numOfEvents = (Integer) params[1];

            return dayView;
        }

        @Override
        protected void onPostExecute(View dayView) {
            super.onPostExecute(dayView);
        }

    }
}
