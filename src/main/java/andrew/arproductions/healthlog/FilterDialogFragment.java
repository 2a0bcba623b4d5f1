package andrew.arproductions.healthlog;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

public class FilterDialogFragment extends DialogFragment implements View.OnClickListener{
	// the fragment initialization parameters
	private static final String ARG_PARAM2 = "param2";
	/**
	 * Static, so it holds the view from the most recent onCreateView; updateFilterDetails writes
	 * there.
	 */
	static private TextView filterDetailsTextView;
	private ArrayList<ArrayList<Integer>> mFilterArray = new ArrayList<>();
	onFilterUpdateListener mCallback;
	private int viewIndex;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment FilterDialogFragment.
	 */
	public static FilterDialogFragment newInstance(
			ArrayList<ArrayList<Integer>> currentFilter){
		FilterDialogFragment fragment = new FilterDialogFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARG_PARAM2, currentFilter);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.records_filter_dialog, container);
		ViewGroup filterLayout = view.findViewById(R.id.filterDialogLayout);

		// A copy of a supplied filter fills the empty default list, so Cancel leaves the
		// records screen's own filter as it was.
		if(getArguments() != null && getArguments().getSerializable(ARG_PARAM2) != null)
			for(ArrayList<Integer> tagList : (ArrayList<ArrayList<Integer>>)getArguments().getSerializable(ARG_PARAM2))
				mFilterArray.add(new ArrayList<>(tagList));

		//set the filter details in UI
		filterDetailsTextView = view.findViewById(R.id.textView_currentFilterDetails);
		// Runs before the five lists below are appended. An empty default filter therefore shows
		// no_filters here.
		updateFilterDetails();

		// Make sure that the container activity has implemented the callback interface
		try{
			mCallback = (onFilterUpdateListener)getActivity();
		} catch(ClassCastException e){
			throw new ClassCastException(getActivity().toString()
					+ " must implement onFilterUpdateListener");
		}

		getDialog().setTitle(getActivity().getResources().getString(R.string.filter_options));

		//add 5 arrayList for 5 types of tags
		// mFilterArray.get(0) - arrayList of integers of tagLabel ids for category
		//mFilterArray.get(1) - arrayList of integers of tagLabel ids for pain
		//mFilterArray.get(2) - arrayList of integers of tagLabel ids for location
		//mFilterArray.get(3) - arrayList of integers of tagLabel ids for trigger
		//mFilterArray.get(4) - arrayList of integers of tagLabel ids for medication
		mFilterArray.add(new ArrayList<Integer>());
		// Always appended, even after a supplied filter. Groups only read indices 0-4, and
		// updateFilterDetails skips empty lists, so any extra entries print nothing.
		mFilterArray.add(new ArrayList<Integer>());
		mFilterArray.add(new ArrayList<Integer>());
		mFilterArray.add(new ArrayList<Integer>());
		mFilterArray.add(new ArrayList<Integer>());

		//add filters based on preference
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Used as the insertion position, so groups stack in order above the existing views.
		// addTagTypeGroup reads it before the post-increment, so the first shown group sees 0.
		viewIndex = 0;

		// Defaults to true, so a tag type is hidden only when its preference is explicitly off.
		if(sp.getBoolean(getActivity().getString(
				R.string.pref_key_track_category), true)){
			filterLayout.addView(addTagTypeGroup(inflater,
					TagHelper.KEY_CATEGORY), viewIndex++);
		}

		if(sp.getBoolean(getActivity().
				getString(R.string.pref_key_track_pain), true)){
			filterLayout.addView(addTagTypeGroup(inflater,
					TagHelper.KEY_PAIN), viewIndex++);
		}

		if(sp.getBoolean(getActivity().
				getString(R.string.pref_key_track_location), true)){
			filterLayout.addView(addTagTypeGroup(inflater,
					TagHelper.KEY_LOCATION), viewIndex++);
		}

		if(sp.getBoolean(getActivity().
				getString(R.string.pref_key_track_trigger), true)){
			filterLayout.addView(addTagTypeGroup(inflater,
					TagHelper.KEY_TRIGGER), viewIndex++);
		}

		if(sp.getBoolean(getActivity().
				getString(R.string.pref_key_track_medication), true)){
			filterLayout.addView(addTagTypeGroup(inflater,
					TagHelper.KEY_MEDICATION), viewIndex++);
		}

		view.findViewById(R.id.button_dialog_cancel_filter_change).setOnClickListener(this);
		view.findViewById(R.id.button_dialog_filter).setOnClickListener(this);
		view.findViewById(R.id.button_dialog_clear_filter).setOnClickListener(this);

		return view;
	}

	private View addTagTypeGroup(LayoutInflater inflater, final int tagTypeKey){
		DBAdapter db = new DBAdapter(getActivity());
		db.open();
		LinearLayout layout = (LinearLayout)inflater.inflate(
				R.layout.records_filter_dialog_type_container, null);
		// The layout id becomes the tag type key (0-4).
		layout.setId(tagTypeKey);

		//if view index = 0, then remove the top divider
		if(viewIndex == 0)
			layout.findViewById(R.id.viewDivider).setVisibility(View.GONE);

		LinearLayout container = layout.findViewById(R.id.linearLayout_tagTypeContainer);
		TextView tagTypeLabel = layout.findViewById(R.id.textView_tagTypeLabel);
		tagTypeLabel.setText(TagHelper.getTagLabel(tagTypeKey, getActivity()));
		// Groups start collapsed. Tapping the label toggles its activated state, the arrow and the
		// visibility.
		container.setVisibility(View.GONE);

		tagTypeLabel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				if(v.isActivated()){
					v.setActivated(false);
					((TextView)v).setCompoundDrawablesWithIntrinsicBounds(
							null, null, getActivity().getResources().getDrawable(
									R.drawable.ic_action_arrow_down), null);
					((View)v.getParent()).findViewById(R.id.linearLayout_tagTypeContainer).setVisibility(
							View.GONE);
				}
				else{
					v.setActivated(true);
					((TextView)v).setCompoundDrawablesWithIntrinsicBounds(
							null, null, getActivity().getResources().getDrawable(
									R.drawable.ic_action_arrow_up), null);
					((View)v.getParent()).findViewById(R.id.linearLayout_tagTypeContainer).setVisibility(
							View.VISIBLE);
				}
			}
		});

		Cursor c = db.getTagTypes(TagHelper.getTagLabelTableName(tagTypeKey));

		//for each tagType, add a checkbox view and add it to the container
		while(c.moveToNext()){
			LinearLayout row = (LinearLayout)inflater.inflate(
					R.layout.records_filter_dialog_tag_item, null);
			CheckBox tagCheckBox = row.findViewById(R.id.checkBox_tagFilter);
			tagCheckBox.setText(c.getString(1));
			// The row id (column 0) is stored as the checkbox id so the click handler can read it
			// back. The label comes from column 1.
			tagCheckBox.setId(c.getInt(0));

			if(mFilterArray.get(tagTypeKey).contains(c.getInt(0)))
				tagCheckBox.setChecked(true);

			tagCheckBox.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					CheckBox tagCheckBox = (CheckBox)v;
					int id = tagCheckBox.getId();
					if(tagCheckBox.isChecked()){
						// The contains check keeps each type's list free of duplicates.
						if(!(mFilterArray.get(tagTypeKey).contains(id)))
							mFilterArray.get(tagTypeKey).add(id);
					} else{
						// Removes by index via lastIndexOf; passing the int id straight to
						// remove() would treat it as a position.
						if(mFilterArray.get(tagTypeKey).contains(id))
							mFilterArray.get(tagTypeKey).remove(
									mFilterArray.get(tagTypeKey).lastIndexOf(id));
					}
					updateFilterDetails();
				}
			});

			container.addView(row);
		}

		c.close();
		db.close();
		return layout;
	}

	@Override
	public void onClick(View v){
		switch(v.getId()){
			case R.id.button_dialog_cancel_filter_change:
				dismiss();
				break;
			case R.id.button_dialog_clear_filter:
				// Null tells the host that no filter is set.
				mFilterArray = null;
				mCallback.onUpdateFilter(null);
				dismiss();
				break;
			case R.id.button_dialog_filter:
				// Hands over the same list that was edited, including any trailing empty lists.
				mCallback.onUpdateFilter(mFilterArray);
				dismiss();
				break;
		}
	}

	private void updateFilterDetails(){
		DBAdapter db = new DBAdapter(getActivity());
		db.open();
		String details = getActivity().getResources().getString(R.string.filters) + ":";

		if(mFilterArray.size() > 0){
			//for each tag type
			for(int i = 0; i < mFilterArray.size(); i++){
				ArrayList<Integer> tagList = mFilterArray.get(i);
				if(tagList.size() > 0){
					details += "\n" + TagHelper.getTagLabel(i, getActivity()) + ":";
					//for each tag in tagType
					for(int j = 0; j < tagList.size(); j++){
						// i is the tag type index and tagList.get(j) is the tag id.
						String newLabel = db.getTagLabel(i, tagList.get(j));
						details += " " + newLabel + ",";
					}
					// Drops the trailing comma, e.g. " Mild, Knee," becomes " Mild, Knee".
					details = details.substring(0, details.length() - 1);
				}
			}
		} else
			details = getActivity().getResources().getString(R.string.no_filters);

		db.close();
		filterDetailsTextView.setText(details);
	}


	/*
	 * Container Activity must implement this interface
	 */
	public interface onFilterUpdateListener{
		void onUpdateFilter(ArrayList<ArrayList<Integer>> filterArray);
	}
}
