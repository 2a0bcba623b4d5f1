/*
 * Builds a form for one log record and writes it back through DBAdapter. newInstance packs a
 * record id and a preset start time into the arguments. onCreateView reads them, builds one
 * checkbox per tag of each tag kind, and fills everything from the database when editing. The
 * start Calendar is shared by the date dialog, setTime and showStart. saveLog parses the duration,
 * gathers the checked tag ids, with amounts for pain and medication, and inserts or updates.
 */
package andrew.arproductions.healthlog;

import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * The log form: a new record, a new record on a given day, or an edit of an existing record.
 * Saving goes through DBAdapter.newLog or DBAdapter.updateMainLog, then the form closes.
 */
public class LogFormFragment extends Fragment implements View.OnClickListener {
    /**
     * Argument keys under which newInstance stores the values that onCreateView reads back.
     */
    private static final String ARG_ROW_ID = "rowId";
    private static final String ARG_START_TIME = "startTime";
    // Tracking preference of each tag type, indexed by the TagHelper keys
    private static final int[] TRACK_PREF_KEYS = {R.string.pref_key_track_category, R.string.pref_key_track_pain,
            R.string.pref_key_track_location, R.string.pref_key_track_trigger, R.string.pref_key_track_medication};

    /**
     * Id of the record being edited, or -1 while the form makes a new record; saveLog chooses
     * between insert and update from it.
     */
    private long rowId;
    /**
     * Begins as the moment of construction; the arguments, the stored record, the date dialog and
     * setTime may each overwrite it.
     */
    private final Calendar start = Calendar.getInstance();
    /**
     * One list of checkboxes per tag kind, indexed by the TagHelper key; each box carries its tag
     * id as its view tag.
     */
    private final ArrayList<ArrayList<CheckBox>> tagBoxes = new ArrayList<>();
    private final Map<CheckBox, EditText> amounts = new HashMap<>();

    private Button dateButton;
    private Button timeButton;
    private EditText durationInput;
    private SeekBar severityBar;
    private SeekBar reliefBar;
    private EditText notesInput;

    /**
     * rowId is the record to edit, or -1 for a new one; startTime (epoch milliseconds) presets
     * the date of a new record, 0 meaning now.
     */
    public static LogFormFragment newInstance(long rowId, long startTime) {
        LogFormFragment fragment = new LogFormFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_ROW_ID, rowId);
        args.putLong(ARG_START_TIME, startTime);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_log_form, container, false);
        // onCreateView can run again on the same fragment instance, and without clearing, new
        // lists would be appended after the old ones and indexes by key would point at stale
        // boxes.
        tagBoxes.clear();
        amounts.clear();
        rowId = requireArguments().getLong(ARG_ROW_ID, -1);
        // A startTime of 0 leaves start at construction time; any positive value replaces it, and
        // an edited record replaces it again in fillFromRecord.
        if (requireArguments().getLong(ARG_START_TIME) > 0) {
            start.setTimeInMillis(requireArguments().getLong(ARG_START_TIME));
        }

        dateButton = view.findViewById(R.id.button_log_date);
        timeButton = view.findViewById(R.id.button_log_time);
        durationInput = view.findViewById(R.id.editText_duration);
        severityBar = view.findViewById(R.id.seekBar_severity);
        reliefBar = view.findViewById(R.id.seekBar_relief);
        notesInput = view.findViewById(R.id.editText_notes);
        dateButton.setOnClickListener(this);
        timeButton.setOnClickListener(this);
        view.findViewById(R.id.button_save_log).setOnClickListener(this);
        bindLevel(severityBar, view.findViewById(R.id.textView_log_severity), R.string.severity);
        bindLevel(reliefBar, view.findViewById(R.id.textView_log_relief), R.string.relief);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        if (!prefs.getBoolean(getString(R.string.pref_key_track_relief), false)) {
            view.findViewById(R.id.linearLayout_log_relief).setVisibility(View.GONE);
        }

        DBAdapter db = new DBAdapter(requireActivity());
        db.open();
        LinearLayout tagsLayout = view.findViewById(R.id.linearLayout_log_tags);
        // Untracked kinds go to a layout that is never shown, so an edit keeps the record's tags
        LinearLayout untrackedLayout = new LinearLayout(requireActivity());
        // key indexes both TRACK_PREF_KEYS and tagBoxes, whose lists are added in this same order,
        // so the keys are expected to run 0, 1, 2 and on without gaps. Tracking of each kind
        // defaults to true.
        for (int key = TagHelper.KEY_CATEGORY; key <= TagHelper.KEY_MEDICATION; key++) {
            tagBoxes.add(new ArrayList<CheckBox>());
            addTagViews(inflater, prefs.getBoolean(getString(TRACK_PREF_KEYS[key]), true) ? tagsLayout : untrackedLayout, db, key);
        }
        if (rowId != -1) {
            fillFromRecord(db);
        }
        db.close();
        showStart();
        return view;
    }

    // Shows "<label>: <value>" above a 0-10 bar
    private void bindLevel(SeekBar bar, final TextView label, final int labelRes) {
        // The label follows every progress change, including the setProgress calls in
        // fillFromRecord, not only drags by the user.
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                label.setText(getString(labelRes) + ": " + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Sets the label once for the bar's starting value, since the listener only fires on a
        // change; a bar at 7 shows the label text followed by ": 7".
        label.setText(getString(labelRes) + ": " + bar.getProgress());
    }

    // A heading and one checkbox per tag; pain and medication tags get an amount field
    private void addTagViews(LayoutInflater inflater, LinearLayout tagsLayout, DBAdapter db, int key) {
        TextView heading = new TextView(requireActivity());
        heading.setText(TagHelper.getTagLabel(key, requireActivity()));
        tagsLayout.addView(heading);
        // Each tag-type row gives its id in column 0 and its display name in column 1.
        Cursor c = db.getTagTypes(TagHelper.getTagLabelTableName(key));
        while (c.moveToNext()) {
            LinearLayout row = new LinearLayout(requireActivity());
            CheckBox box = new CheckBox(requireActivity());
            box.setText(c.getString(1));
            box.setTag(c.getInt(0));
            row.addView(box);
            if (key == TagHelper.KEY_PAIN || key == TagHelper.KEY_MEDICATION) {
                EditText amount = new EditText(requireActivity());
                amount.setInputType(InputType.TYPE_CLASS_NUMBER);
                amount.setHint(R.string.amount);
                row.addView(amount);
                amounts.put(box, amount);
            }
            tagBoxes.get(key).add(box);
            tagsLayout.addView(row);
        }
        c.close();
    }

    private void fillFromRecord(DBAdapter db) {
        Cursor c = db.getHeadacheLog(rowId);
        // When no row matches rowId the fields keep their defaults, but the tag loop below still
        // runs.
        if (c.moveToFirst()) {
            start.setTimeInMillis(c.getLong(DBAdapter.COL_ID_START));
            durationInput.setText(Utility.removeDecimalZero(c.getFloat(DBAdapter.COL_ID_DURATION)));
            severityBar.setProgress(c.getInt(DBAdapter.COL_ID_SEVERITY));
            notesInput.setText(c.getString(DBAdapter.COL_ID_NOTES));
            reliefBar.setProgress(c.getInt(DBAdapter.COL_ID_RELIEF));
        }
        c.close();
        for (int key = TagHelper.KEY_CATEGORY; key <= TagHelper.KEY_MEDICATION; key++) {
            // Column 2 of each tag-log row is matched with the tag id held by each box of that
            // kind, and column 3 becomes the amount text where the box has an amount field.
            Cursor tags = db.getTagInfo(TagHelper.getTagLogTableName(key), rowId);
            while (tags.moveToNext()) {
                for (CheckBox box : tagBoxes.get(key)) {
                    if (box.getTag().equals(tags.getInt(2))) {
                        box.setChecked(true);
                        if (amounts.containsKey(box)) {
                            amounts.get(box).setText("" + tags.getInt(3));
                        }
                    }
                }
            }
            tags.close();
        }
    }

    private void showStart() {
        // Both buttons render the same instant, one with Utility's date format and one with its
        // time format.
        dateButton.setText(Utility.getDateFormat(requireActivity()).format(start.getTime()));
        timeButton.setText(Utility.getTimeFormat(requireActivity()).format(start.getTime()));
    }

    /**
     * Takes the hour and minute of a time chosen in TimePickerFragment.
     */
    void setTime(Calendar time) {
        // Only hour and minute change; the date, seconds and milliseconds stay, so 14:05:33
        // becomes 09:30:33 on the same day when 09:30 is picked.
        start.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
        start.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
        showStart();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_log_time) {
            TimePickerFragment picker = new TimePickerFragment();
            Bundle args = new Bundle();
            // The current start goes to the picker under the key "time"; the chosen time reaches
            // setTime through MainActivity.onTimePicked.
            args.putLong("time", start.getTimeInMillis());
            picker.setArguments(args);
            picker.show(getParentFragmentManager(), "time");
        } else if (v.getId() == R.id.button_log_date) {
            new DatePickerDialog(requireActivity(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    // DatePickerDialog months are zero-based like Calendar's, so they pass through
                    // unchanged; the time of day in start is kept.
                    start.set(year, month, dayOfMonth);
                    showStart();
                }
            }, start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH)).show();
        } else if (v.getId() == R.id.button_save_log) {
            saveLog();
        }
    }

    private void saveLog() {
        float duration;
        try {
            // An empty or non-numeric duration such as "abc" shows a toast before the database is
            // opened; " 1.5 " is trimmed and parsed to 1.5.
            duration = Float.parseFloat(durationInput.getText().toString().trim());
        } catch (NumberFormatException e) {
            Toast.makeText(requireActivity(), R.string.duration_required, Toast.LENGTH_LONG).show();
            return;
        }
        DBAdapter db = new DBAdapter(requireActivity());
        db.open();
        String notes = notesInput.getText().toString();
        boolean saved;
        // Both calls take plain id lists for category, location and trigger, and id-amount pairs
        // for pain and medication.
        if (rowId == -1) {
            saved = db.newLog(start.getTimeInMillis(), duration, severityBar.getProgress(), checkedTags(TagHelper.KEY_CATEGORY),
                    checkedTagsWithAmount(TagHelper.KEY_PAIN), checkedTags(TagHelper.KEY_LOCATION), checkedTags(TagHelper.KEY_TRIGGER),
                    checkedTagsWithAmount(TagHelper.KEY_MEDICATION), notes, reliefBar.getProgress());
        } else {
            saved = db.updateMainLog(rowId, start.getTimeInMillis(), duration, severityBar.getProgress(), checkedTags(TagHelper.KEY_CATEGORY),
                    checkedTagsWithAmount(TagHelper.KEY_PAIN), checkedTags(TagHelper.KEY_LOCATION), checkedTags(TagHelper.KEY_TRIGGER),
                    checkedTagsWithAmount(TagHelper.KEY_MEDICATION), notes, reliefBar.getProgress());
        }
        db.close();
        // Only a successful write closes the form; when saved is false the form stays open with
        // the entered values.
        if (saved) {
            Toast.makeText(requireActivity(), rowId == -1 ? R.string.log_saved : R.string.log_updated, Toast.LENGTH_SHORT).show();
            getParentFragmentManager().popBackStack();
        }
    }

    private ArrayList<Integer> checkedTags(int key) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (CheckBox box : tagBoxes.get(key)) {
            if (box.isChecked()) ids.add((Integer) box.getTag());
        }
        return ids;
    }

    // An amount left empty counts as 1
    private ArrayList<Integer[]> checkedTagsWithAmount(int key) {
        ArrayList<Integer[]> tags = new ArrayList<>();
        for (CheckBox box : tagBoxes.get(key)) {
            if (box.isChecked()) {
                String amount = amounts.get(box).getText().toString();
                // Each pair is {tag id, amount}; a box with id 5 and amount "3" gives {5, 3}, and
                // the same box with an empty field gives {5, 1}.
                tags.add(new Integer[]{(Integer) box.getTag(), amount.isEmpty() ? 1 : Integer.parseInt(amount)});
            }
        }
        return tags;
    }
}
