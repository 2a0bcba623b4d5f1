/*
 * Shows a title-less dialog of radio buttons for choosing how records are sorted, and reports the
 * choice to the hosting activity through onSortingUpdateListener. newInstance stores the current
 * sort code in the arguments. onCreateView reads that code back, checks the radio button at the
 * matching child index, and wires each button to onClick; it wires and shows the relief pair only
 * when the relief-tracking preference is on. onClick turns the tapped button into a code from 0 to
 * 7 and calls the activity only when the button is not the one already selected. It closes the
 * dialog in every case.
 */
package andrew.arproductions.healthlog;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;

public class SortingDialogFragment extends DialogFragment implements
		View.OnClickListener {
	
	/**
	 * Implemented by the hosting activity. onUpdateSort receives the new sort code: even codes are
	 * the low variant and odd codes the high variant of date, severity, duration and relief.
	 */
	public static interface onSortingUpdateListener {
		public void onUpdateSort(int sortOption);
	}
	
	/**
	 * Set in onCreateView from getActivity(), so it is null until the view has been created.
	 */
	onSortingUpdateListener	mCallback;
	private static final String	ARG_PARAM1	= "param1";
	/**
	 * Current sort code from the arguments. It stays 0 when no argument was passed, which
	 * preselects the first radio button.
	 */
	private int passedSortSetting;

	/**
	 * Use this rather than the constructor so that the sort code survives fragment re-creation
	 * through the arguments bundle.
	 */
	public static SortingDialogFragment newInstance(int sortSetting) {
		SortingDialogFragment fragment = new SortingDialogFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_PARAM1, sortSetting);
		fragment.setArguments(args);
		return fragment;
	}

	public SortingDialogFragment() {}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Must run before the dialog is built for STYLE_NO_TITLE to take effect, so it sits in
	    // onCreate rather than onCreateView.
	    setStyle(STYLE_NO_TITLE, 0);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.records_sorting_dialog,
				container);
		
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			mCallback = (SortingDialogFragment.onSortingUpdateListener) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(getActivity().toString()
					+ " must implement onSortingUpdateListener");
		}

		// If the bundle or the value is missing, passedSortSetting keeps its default of 0.
		if (getArguments() != null) {
			if (getArguments().getSerializable(ARG_PARAM1) != null) {
				passedSortSetting = getArguments().getInt(ARG_PARAM1, 0);
			}	
		}
		// get radiogroup
		RadioGroup radioGroup = rootView
				.findViewById(R.id.radioGroup_sorting);

		// The sort code doubles as the child index in the radio group, so code 3 checks the fourth
		// child; the layout must list the buttons in code order.
		RadioButton b = (RadioButton) radioGroup.getChildAt(passedSortSetting);
		b.setChecked(true);

		// date
		rootView.findViewById(R.id.radioButton_date_low).setOnClickListener(this);
		rootView.findViewById(R.id.radioButton_date_high).setOnClickListener(this);
		// severity
		rootView.findViewById(R.id.radioButton_severity_low).setOnClickListener(this);
		rootView.findViewById(R.id.radioButton_severity_high).setOnClickListener(this);
		// Duration
		rootView.findViewById(R.id.radioButton_duration_low).setOnClickListener(this);
		rootView.findViewById(R.id.radioButton_duration_high).setOnClickListener(this);
		
		// If tracking relief, show those radio buttons
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(inflater.getContext());
		boolean trackRelief = prefs.getBoolean(
				inflater.getContext().getString(R.string.pref_key_track_relief),
				false);
		// The relief buttons get listeners and become visible only when the preference is true;
		// with the default false they get no click listener.
		if (trackRelief) {
			rootView.findViewById(R.id.radioButton_relief_low).setOnClickListener(this);
			rootView.findViewById(R.id.radioButton_relief_high).setOnClickListener(this);
			// show 
			rootView.findViewById(R.id.radioButton_relief_low).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.radioButton_relief_high).setVisibility(View.VISIBLE);
		}

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onClick(View v) {
		int viewId = v.getId();

		// The sort code is the button's child index, as in the preselection above
		if (((ViewGroup) v.getParent()).indexOfChild(v) != passedSortSetting) {
			// Maps each button id to its code, low even and high odd; for example, tapping
			// severity_high sends 3. An id not listed sends nothing but still dismisses.
			switch (viewId) {
			case R.id.radioButton_date_high:
				mCallback.onUpdateSort(1);
				break;
			case R.id.radioButton_date_low:
				mCallback.onUpdateSort(0);
				break;
			case R.id.radioButton_severity_high:
				mCallback.onUpdateSort(3);
				break;
			case R.id.radioButton_severity_low:
				mCallback.onUpdateSort(2);
				break;
			case R.id.radioButton_duration_high:
				mCallback.onUpdateSort(5);
				break;
			case R.id.radioButton_duration_low:
				mCallback.onUpdateSort(4);
				break;
			case R.id.radioButton_relief_high:
				mCallback.onUpdateSort(7);
				break;
			case R.id.radioButton_relief_low:
				mCallback.onUpdateSort(6);
				break;
			}
		}
		// Dismisses whether or not a new code was sent, so tapping the current option simply
		// closes the dialog.
		dismiss();
	}
	
}
