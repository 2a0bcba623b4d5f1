/*
 * Shows a time picker dialog and passes the chosen time to the host activity. The start time comes
 * from a "time" argument in milliseconds, or from the current time when there are no arguments.
 * onAttach requires the activity to implement TimePickedListener, and onTimeSet reports the result
 * through it.
 */
package andrew.arproductions.healthlog;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    private TimePickedListener mListener;

    public TimePickerFragment() {
        // Required empty public constructor
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // default time to now
        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        // If arguments exist but have no "time" entry, getLong returns 0, so the picker opens at
        // the epoch's hour and minute in the local time zone.
        if (this.getArguments() != null) {
            c.setTimeInMillis(this.getArguments().getLong("time"));
            hour = c.get(Calendar.HOUR_OF_DAY);
            minute = c.get(Calendar.MINUTE);
        }

        // The dialog uses 12-hour or 24-hour mode depending on Utility.isTimeFormatTwentyFour.
        return new TimePickerDialog(
                this.getActivity(),
                this, hour, minute,
                Utility.isTimeFormatTwentyFour(this.getActivity()));
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        try{
            mListener = (TimePickedListener) activity;
        } catch (ClassCastException e){
            throw new ClassCastException(activity.toString() + " must implement " + TimePickedListener.class.getName());
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // do something with the time chosen by the user
        Calendar calendar = Calendar.getInstance();
        // Only the hour and minute come from the picker; the date, seconds and milliseconds stay
        // at the moment this callback runs.
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        mListener.onTimePicked(calendar);
    }
    public interface TimePickedListener{
        void onTimePicked(Calendar calendar);
    }

}
