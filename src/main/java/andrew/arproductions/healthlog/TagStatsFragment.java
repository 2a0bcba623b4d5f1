/*
 * Shows statistics for one tag: its label, how many logs use it, when it was last logged, and its
 * average severity and duration. newInstance puts the tag type key and tag id into the arguments,
 * and onCreate reads them back. onCreateView then fills the layout from a DBAdapter opened and
 * closed within that call, hiding the most-recent, severity and duration rows when their value is
 * not positive. The hosting activity must implement OnFragmentInteractionListener; onAttach checks
 * this and onDetach releases the reference.
 */
package andrew.arproductions.healthlog;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Calendar;

public class TagStatsFragment extends Fragment {

	private static final String ARG_TAG_TYPE = "param2";
	private static final String ARG_TAG_ID = "param1";

	/**
	 * Filled from the arguments in onCreate, which runs before onCreateView reads them. Without
	 * arguments both stay 0.
	 */
	private int passedTagId, passedTagTypeKey;
	
	private OnFragmentInteractionListener mListener;

	public static TagStatsFragment newInstance(int tagTypeKey, long tagId) {
		TagStatsFragment fragment = new TagStatsFragment();
		Bundle args = new Bundle();
		// Tag type key
		args.putInt(ARG_TAG_TYPE, tagTypeKey);
		// Tag id 
		args.putLong(ARG_TAG_ID, tagId);
		
		fragment.setArguments(args);
		return fragment;
	}

	public TagStatsFragment() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		if (getArguments() != null) {
			passedTagTypeKey = getArguments().getInt(ARG_TAG_TYPE);
			passedTagId = (int) getArguments().getLong(ARG_TAG_ID);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_tag_details, container,
				false);
		DBAdapter db = new DBAdapter(getActivity());
		db.open();
		
		// Title - with tag label and name
		TextView tv = v.findViewById(R.id.textView_tag_stats_title);
		// The title is the tag's label followed by the localized word for statistics.
		tv.setText(db.getTagLabel(passedTagTypeKey, passedTagId) + " " + getActivity().getString(R.string.statistics));
		
		// Total logs
		tv = v.findViewById(R.id.textView_total_logs);
		// Concatenating with "" turns the count into text; setText with a bare int would be read
		// as a string resource id.
		tv.setText("" + db.getTotalNumberOfLogsForTag(passedTagTypeKey, passedTagId));
		
		// Most recent log 
		long mostRecent = db.getMostRecentLogForTag(passedTagTypeKey, passedTagId);
		
		// Treated as epoch milliseconds. Only positive values are shown, and 0 or less hides the
		// whole most-recent row.
		if (mostRecent > 0) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(mostRecent);
			String date = Utility.getDateFormat(getActivity()).format(c.getTime());
			
			tv = v.findViewById(R.id.textView_lastLog);
			tv.setText(date);
		} else {
			// Hide most recent log frame
			v.findViewById(R.id.linearLayout_mostRecent).setVisibility(View.GONE);
		}
		
		// Average severity - if > 0
		float avgSeverity = db.getAverageForTag(passedTagTypeKey, passedTagId, "severity");
		
		// A value of zero or below hides the row, so a tag whose average is 0 shows no severity
		// line.
		if (avgSeverity > 0) {
			// Format
			tv = v.findViewById(R.id.textView_averageSeverity);
			tv.setText("" + Utility.round(avgSeverity, 2));
		} else {
			// Hide avg severity frame. 
			v.findViewById(R.id.linearLayout_avgSeverity).setVisibility(View.GONE);
		}
		
		// Average duration - if > 0
		float avgDuration = db.getAverageForTag(passedTagTypeKey, passedTagId, "duration");
		
		if (avgDuration > 0) {
			// Format
			tv = v.findViewById(R.id.textView_averageDuration);
			tv.setText(Utility.round(avgDuration, 2) + "h");
		} else {
			// Hide avg duration frame. 
			v.findViewById(R.id.linearLayout_avgDuration).setVisibility(View.GONE);
		}
		
		// Closed only after every query, since all the values above are read through this one
		// adapter.
		db.close();
		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Throws at attach time, naming the activity, when that activity does not implement
			// the listener.
			mListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so the fragment keeps no reference to the activity after detaching.
		mListener = null;
	}

	public void onButtonPressed(Uri uri) {
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		default:
			break;
		}

		// No items are handled here, so every menu selection goes to the superclass.
		return super.onOptionsItemSelected(menuItem);
	}

	public interface OnFragmentInteractionListener {
		public void onFragmentNavigation(int fragmentId);
	}
}
