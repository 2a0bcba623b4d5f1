package andrew.arproductions.healthlog;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.annotation.NonNull;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * General methods for use throughout the app, especially those needed by multiple views
 * Needs access to R.strings
 */
public class Utility {
    // Keeps track to allow for conversion between a number, and the time period represented by a number
    static final int PERIOD_MINUTES = 0;
    static final int PERIOD_HOURS = 1;
    static final int PERIOD_DAYS = 2;
    static final int PERIOD_SECONDS = 3;

    /**
     * These patterns are bound to the default locale when the class first loads, and the instances
     * are shared by all callers.
     */
    static final DateFormat dateForm = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault()); // default date format
    private static final DateFormat dateDMY = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());
    private static final DateFormat dateMDY = new SimpleDateFormat("MM/dd/yy", Locale.getDefault());
    private static final DateFormat dateFormatDayMDY = new SimpleDateFormat("EEE, MMM dd/yy", Locale.getDefault());
    private static final DateFormat dateFormatDayMD = new SimpleDateFormat("EEE, MMM dd", Locale.getDefault());

    // Time variables that can be set depending on user time format choice
    static final DateFormat timeText = new SimpleDateFormat("h:mm a", Locale.getDefault());
    static final DateFormat timeText24 = new SimpleDateFormat("H:mm", Locale.getDefault());
    /**
        Use 24-hour format, or by default user-preference
    */
    static boolean isTimeFormatTwentyFour(@NonNull final Context context) {
        // Check time format preference: "1" selects the 24-hour format

        // First check the users selected preference
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // A stored preference always wins: "1" means 24-hour and any other stored value means
        // 12-hour. The system setting is consulted only without one, and null or any value other
        // than "24" gives 12-hour.
        if (prefs.contains(context.getString(R.string.pref_key_time_format))) {
            String selectedTimeFormat = prefs.getString(context.getString(R.string.pref_key_time_format), "0");
            return selectedTimeFormat.equals("1");
        }
        // If the user has not yet chosen a different time format, use the system's format
        String timeFormat = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);

        if (timeFormat != null) {
            if (timeFormat.equals("24")) return true;
            else if (timeFormat.equals("12")) return false;
        }
        // Default to 12
        return false;
    }

    /**
     * Get selected format if exists, or system's if it doesn't
        when loading the string for date value
     */
    public static java.text.DateFormat getTimeFormat(@NonNull final Context context) {
        // Time
        java.text.DateFormat retTime = timeText;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Must choose the same format as isTimeFormatTwentyFour, so displayed times match the
        // picker dialog.
        if (prefs.contains(context.getString(R.string.pref_key_time_format))) {
            String timePref = prefs.getString(context.getString(R.string.pref_key_time_format), "0");

            if (timePref.equals("1")) retTime = timeText24;
        } else {
            String timeFormat = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);

            if (timeFormat != null) { // There is a detected time format
                if (timeFormat.equals("12")) retTime = timeText;
                else if (timeFormat.equals("24")) retTime = timeText24;
            }
        }

        return retTime;
    }

    public static DateFormat getDateFormat(@NonNull final Context context) {
        // Date
        DateFormat retDate = dateForm; // example: Jun 12, 2013
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (prefs.contains(context.getString(R.string.pref_key_date_format))) { // if of preference one to four
            String datePref = prefs.getString(context.getString(R.string.pref_key_date_format), "0");

            // Values outside "0" to "4" keep the default, e.g. Jun 12, 2013. For the same day, "1"
            // gives 06/12/13 and "2" gives 12/06/13.
            switch (datePref) {
                case "0":
                    retDate = dateForm;
                    break;
                case "1":
                    retDate = dateMDY;
                    break;
                case "2":
                    retDate = dateDMY;
                    break;
                case "3":
                    retDate = dateFormatDayMDY;
                    break;
                case "4":
                    retDate = dateFormatDayMD;
                    break;
            }
        }
        return retDate;
    }

    /**
     * Double quotes are removed, not escaped, and the result is wrapped in quotes, so say "hi"
     * becomes "say hi". A null label throws.
     */
    static String cleanStringForCSV(String label) { // returned CSV will usually be placed in between other things
        // remove quotes
        String fixed = label.replace("\"", "");
        // return string with quotes around it
        fixed = "\"" + fixed + "\"";
        return fixed;
    }

    /**
     * Scales by 10^places, rounds with ties toward positive infinity, then scales back:
     * round(2.345, 1) is 23.45, then 23, then 2.3. Zero or negative places round to a whole
     * number.
     */
    static double round(double value, int places) {
        double multiplier = 1.0d;
        for (int ii = 0; ii < places; ii++) {
            multiplier *= 10;
        }

        return Math.round(value * multiplier) / multiplier;
    }

    /**
     * The unit is chosen on the absolute value: under 2 hours is minutes, over 48 is days, and 2
     * through 48 inclusive stay hours. The sign never changes the unit.
     */
    static int getDisplayTimePeriod(float hours) {
        float absTime = Math.abs(hours);
        int displayPeriod;
        if (absTime < 2.0f) {
            displayPeriod = PERIOD_MINUTES;
        } else if (absTime > 48.0f) {
            displayPeriod = PERIOD_DAYS;
        } else {
            displayPeriod = PERIOD_HOURS;
        }
        return displayPeriod;
    }
    // Get the correct time period label for a number of hours (hours, minutes, days)
    static String getTimeLabel(final float hours, final Context context) {
        double timeVal = formatAsMinDaysHours(hours);

        int displayPeriod = getDisplayTimePeriod(hours);
        // Minutes always get the plural label. Hours and days are singular only when the converted
        // value is exactly 1.0.
        switch (displayPeriod) {
            case PERIOD_MINUTES:
                return context.getResources().getString(R.string.minutes);

            case PERIOD_DAYS:
                if (timeVal == 1.0) return context.getResources().getString(R.string.day);
                else return context.getResources().getString(R.string.days_capitalized);

            case PERIOD_HOURS:
                if (timeVal == 1.0) return context.getResources().getString(R.string.hour);
                else return context.getResources().getString(R.string.hours);

            default:
                return context.getResources().getString(R.string.hours);
        }
    }
    /**
        Return correctly formatted time, same format as getTimeSinceEvent, so in output
        This is if the number of hours is written out as text
     */
    static float formatAsMinDaysHours(final float hours) {
        // The sign is kept: 1.5 gives 90 minutes, -72 gives -3 days, and 10 stays 10 hours.
        int displayPeriod = getDisplayTimePeriod(hours);

        switch (displayPeriod) {
            case PERIOD_MINUTES:
                return (hours * 60);

            case PERIOD_DAYS:
                return (hours / 24.0f);

            case PERIOD_HOURS:
                return (hours);
        }
        return (hours); // assume hours
    }

    // Duration in its display unit, rounded to one decimal place
    static String getCleanDuration(final float hours) {
        // For example, 50 hours is 2.083 days, rounded to 2.1. Half an hour becomes "30".
        return removeDecimalZero((float) Utility.round(formatAsMinDaysHours(hours), 1));
    }

    /**
        Convert time in hours to format for displaying time intervals. Real units of time depends on size of time,
        so for time periods in hours, appear in hours, or minutes if small or days if large
        Returns both value and word next to it for period (eg 3 hours, 30 minutes, 2 days)
    */
    static String getFormattedTimeWithText(final float hours, final Context context) {
        String separator = " ";
        float theTime;
        // Minutes round to whole numbers, while hours and days keep one decimal. So 0.25 gives 15
        // with the minutes label, and 30.25 gives 30.3 with the hours label.
        if (getDisplayTimePeriod(hours) == PERIOD_MINUTES) { // clean up minutes
            theTime = (float)Utility.round(formatAsMinDaysHours(hours), 0);
        }
        else theTime = (float)Utility.round(formatAsMinDaysHours(hours), 1);
        return removeDecimalZero(theTime) + separator + getTimeLabel(hours, context); // 15 min
    }
    static String getTimeSinceEvent(final float hours, final Context context) {
        String positiveOrNegative = "";
        float durationInReferenceUnit;
        String refUnit;

        // The sign becomes a prefix and the rest works on the absolute value, so -3 hours reads
        // "-3" plus the hours label.
        if (hours < 0) positiveOrNegative = "-"; // prefix negative durations
        float abHours = Math.abs(hours);
        log("GGG", "duration: " + abHours);

        // 0.0166 hours is just under 60 seconds. Below it the value shows in whole seconds, e.g.
        // 0.01 hours is 36.
        if (abHours < 0.0166) { // less than 1 min
            durationInReferenceUnit = (float) Utility.round(abHours * 60 * 60, 0);
            refUnit = context.getResources().getString(R.string.seconds);
        } else if (abHours < 2.0f) {
            // Bands match getDisplayTimePeriod apart from the extra seconds band. Every value
            // rounds to a whole unit, so 60 hours (2.5 days) shows 3 days.
            durationInReferenceUnit = (float) Utility.round(abHours * 60, 0);
            refUnit = context.getResources().getString(R.string.minutes);
        } else if (abHours > 48.0f) {
            double durDays;

            durDays = abHours / 24.0f;
            log("TIMEZ", "before rounding: " + durDays);
            durationInReferenceUnit = (float) Utility.round(durDays, 0);
            log("TIMEZ", "after rounding: " + durationInReferenceUnit);

            if (durationInReferenceUnit == 1.0) refUnit = context.getResources().getString(R.string.day); // if 1 day
            else refUnit = context.getResources().getString(R.string.days_capitalized); // more than one day, need plural
        } else { // hours
            durationInReferenceUnit = (float) Utility.round(abHours, 0);
            if (durationInReferenceUnit == 1.0) refUnit = context.getResources().getString(R.string.hour); // 1 hour
            else refUnit = context.getResources().getString(R.string.hours);
        }

        return positiveOrNegative + removeDecimalZero(durationInReferenceUnit) + " " + refUnit; // put all parts together
    }
    /*
        Then prints the number, or as decimal if still has value after the decimal point
    */
    static String removeDecimalZero(final float number) {
        String finalValue;

        // Integral values print without a fraction, so 3.0 gives "3". Others use Float.toString,
        // so 2.5 prints "2.5" with a dot in every locale.
        long longVal = (long)number;
        if (number == longVal) { // an integer value
            finalValue = String.format(Locale.getDefault(), "%d", longVal);
        }
        else finalValue = String.format("%s", number);

        return finalValue;
    }
    /**
     * Logging does nothing, though call sites still build their message strings.
     */
    public static void log(String tag, String msg) {
    }

}
