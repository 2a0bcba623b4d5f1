package andrew.arproductions.healthlog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Lists the labels stored in one tag table and lets the user add, rename or delete them. The host
 * must be a MainActivity that also implements OnFragmentInteractionListener.
 */
public class TagTypeListFragment extends ListFragment implements AdapterView.OnItemLongClickListener, LoaderManager.LoaderCallbacks<Cursor> {

	// the fragment initialization parameters
	private static final String ARG_DB_TABLE = "param1";
	private static final String ARG_NAV_SECTION = "param2";

	// context id to allow deletion or renaming
	private static final int CONTEXT_MENU_ID = 33;

	// context menu item ids for renaming and deleting a tag
	private static final int MENU_RENAME = 123;
	private static final int MENU_DELETE = 122;

	// initialize loader
	private static final int TAG_LIST_LOADER = 1;

	// variables defined when creating fragment
	private String db_table;
	private int nav_section;

	private SimpleCursorAdapter listAdapter;

	/**
	 * Callback to the activity that shows the stats of a selected tag.
	 */
	private OnFragmentInteractionListener mListener;

	/**
	 * The fragment's ListView/GridView.
	 */
	private AbsListView mListView;

	/**
	 * param1 is the table name, appended as the last path segment of every provider URI. param2 is
	 * the zero-based navigation index into MainActivity.fullNavList.
	 */
	public static TagTypeListFragment newInstance(String param1, int param2) {
		TagTypeListFragment fragment = new TagTypeListFragment();
		Bundle args = new Bundle();
		args.putString(ARG_DB_TABLE, param1);
		args.putInt(ARG_NAV_SECTION, param2);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public TagTypeListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Without arguments db_table stays null and every URI built below ends in "/null", so
		// create this fragment through newInstance.
		if (getArguments() != null) {
			db_table = getArguments().getString(ARG_DB_TABLE);
			nav_section = getArguments().getInt(ARG_NAV_SECTION);
		}
		// pass in data to show
		String[] from = new String[]{"label"};
		// pass in views to put data into
		int[] to = new int[]{R.id.textView_main};
		// create simple cursor adapter for showing tags

		listAdapter = new SimpleCursorAdapter
				(requireActivity().getApplicationContext(),
						R.layout.list_item, null, from, to, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

		// The adapter starts with no cursor; onLoadFinished supplies one once the query completes.
		setListAdapter(listAdapter);
		// The loader starts only after db_table is read and the adapter exists, because
		// onCreateLoader builds its URI from db_table and onLoadFinished swaps the cursor into
		// listAdapter.
		getLoaderManager().initLoader(TAG_LIST_LOADER, null, this);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The host must be MainActivity. The section is reported shifted by one, so nav_section 0
		// is passed as 1.
		View rootView = inflater.inflate(R.layout.fragment_item, container, false);
		((MainActivity) requireActivity()).onSectionAttached(nav_section + 1);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The list view exists only once the view is created, so context menu registration happens
		// here rather than in onCreate.
		mListView = getListView();
		registerForContextMenu(getListView());
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		getListView().setOnItemLongClickListener(this);
	}

	@Override
	public void onAttach(Activity context) {
		super.onAttach(context);
		try {
			mListener = (OnFragmentInteractionListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	/**
	 * With a cursor adapter, id is the row's _id column, and it is forwarded unchanged as rowId.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		AnalyticsHelper.logAnalytic(requireContext(), mFirebaseAnalytics, "tag_management", "view_tag_stats",
				TagHelper.getTagLabel(TagHelper.getTagKeyfromDbTypeName(db_table), requireActivity()));

		if (null != mListener) {
			// Notify the active callbacks interface (the activity, if the
			// fragment is attached to one) that an item has been selected.
			mListener.onFragmentInteractionShowTagStats(TagHelper.getTagKeyfromDbTypeName(db_table), id);
		}
	}

	/**
	 * Returning false leaves the long press unconsumed, so the registered context menu still
	 * opens.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> list, View v, int position, long id){
		return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
		// set context menu for rename or delete
		menu.add(CONTEXT_MENU_ID, MENU_RENAME, 5, R.string.menu_rename);
		menu.add(CONTEXT_MENU_ID, MENU_DELETE, 10, R.string.menu_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item){
		// Only items from this fragment's group are handled. Others fall through to super so other
		// context menus keep working.
		if(item.getGroupId() == CONTEXT_MENU_ID){
			final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// convert view to hold text view
			TextView item_view = info.targetView.findViewById(R.id.textView_main);
			// The label is read from the row's on-screen text and is used only in dialog messages.
			// The database row is addressed by info.id.
			String item_string = item_view.getText().toString();
			// handle different options of menu clicked
			switch(item.getItemId()){
				case MENU_DELETE:
					final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

					String from = requireActivity().getResources().getString(R.string.from);
					String delete = requireActivity().getResources().getString(R.string.menu_delete);

					// fullNavList is indexed by the zero-based nav_section to name the section in
					// the confirmation text.
					MainActivity activity = (MainActivity) requireActivity();

					// confirm deletion
					builder.setMessage(delete + " \"" + item_string + "\" " + from + " " + activity.fullNavList.get(nav_section) + "?");

					builder.setPositiveButton(requireActivity().getResources().getString(R.string.menu_delete), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which){

							String idParam = "" + info.id;

							AnalyticsHelper.logAnalytic(requireContext(), mFirebaseAnalytics, "tag_management", "delete_tag");

							// perform delete
							int deleted_rows = requireActivity().getContentResolver().delete(Uri.parse(TagListProvider.TAG_TABLE_URI + "/" + db_table), idParam, null);
							// The toast appears only when the provider reports at least one
							// deleted row. A count of zero stays silent.
							if(deleted_rows > 0){
								Toast.makeText(requireActivity(), requireActivity().getResources().getString(R.string.delete_successful), Toast.LENGTH_SHORT).show();
							}
						}
					});
					builder.setNegativeButton(requireActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which){
							return;
						}
					});
					builder.show();
					return true;
				case MENU_RENAME:
					AnalyticsHelper.logAnalytic(requireContext(), mFirebaseAnalytics, "tag_management", "rename_tag",
							TagHelper.getTagLabel(TagHelper.getTagKeyfromDbTypeName(db_table), requireActivity()));

					// get index of chosen item
					AdapterView.AdapterContextMenuInfo retrieve_info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
					// Kept final so the dialog callback can still use it after the context menu
					// has closed.
					final long row_id = retrieve_info.id;
					// convert view to text view
					TextView text_view = retrieve_info.targetView.findViewById(R.id.textView_main);
					final String old_name = text_view.getText().toString();
					// show alert to enter new tag
					AlertDialog.Builder alert_name = new AlertDialog.Builder(requireActivity());
					alert_name.setMessage(requireActivity().getResources().getString(R.string.menu_rename) + " \"" + item_string + "\"");
					// show text input
					final EditText input = new EditText(requireActivity());
					input.setGravity(Gravity.CENTER);
					// The field starts with the current label, so the user edits it rather than
					// retyping it.
					input.setText(old_name);
					alert_name.setView(input);

					// wait for ok click to save tag
					alert_name.setPositiveButton(requireActivity().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton){
							// get text of entered box
							String update_name = input.getText().toString();
							ContentValues content = new ContentValues();
							// The new label is stored as typed. Unlike adding, an empty string is
							// not filtered out here.
							content.put("label", update_name);
							// format how to get row to update
							String where_statement = "_id=" + row_id;
							// update entry in database
							requireActivity().getContentResolver().update(Uri.parse(TagListProvider.TAG_TABLE_URI + "/" + db_table), content, where_statement, null);
						}
					});
					// do nothing on cancel
					alert_name.setNegativeButton(requireActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton){
							return;
						}
					});
					alert_name.show();
					return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * The default content for this Fragment has a TextView that is shown when
	 * the list is empty. If you would like to change the text, call this method
	 * to supply the text it should use.
	 */
	@Override
	public void setEmptyText(CharSequence emptyText){
		View emptyView = mListView.getEmptyView();

		if(emptyView instanceof TextView){
			((TextView) emptyView).setText(emptyText);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle){
		// The cursor adapter needs the _id column, which becomes the item id passed to clicks and
		// context menus.
		String[] projection = new String[]{"_id", "label"};

		Uri uri = Uri.parse(TagListProvider.TAG_TABLE_URI + "/" + db_table);

		// Rows whose _id is null or empty are left out of the list.
		String selection = "((_id NOTNULL) AND (_id != '' ))";
		return new CursorLoader(requireActivity(), uri, projection, selection, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor){
		listAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader){
		// Drops the cursor reference so the adapter stops using a cursor the loader is about to
		// close.
		listAdapter.swapCursor(null);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		// set inflated menu
		inflater.inflate(R.menu.add_tag_icon_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		if(item.getItemId() == R.id.action_add_tag){
				AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

				String type_of_tag = TagHelper.getTagLabel(TagHelper.getTagKeyfromDbTypeName(db_table), requireActivity());

				String new_text = requireActivity().getResources().getString(R.string.new_capitalized);
				builder.setMessage(new_text + " " + type_of_tag);

				// show text input
				final EditText input = new EditText(requireActivity());
				input.setGravity(Gravity.CENTER);
				// Capitalizes the first letter of each sentence the user types.
				input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
				builder.setView(input);

				// wait for ok click to save tag
				builder.setPositiveButton(requireActivity().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton){
						// Empty input adds nothing. Whitespace-only text is not empty and is
						// inserted.
						if(!input.getText().toString().equals("")){
							AnalyticsHelper.logAnalytic(requireContext(), mFirebaseAnalytics, "navigation", "new_tag",
									TagHelper.getTagLabel(TagHelper.getTagKeyfromDbTypeName(db_table), requireActivity()));

							// get text of entered box
							String new_name = input.getText().toString();
							// insert into database
							ContentValues values = new ContentValues();
							values.put("label", new_name);
							requireActivity().getContentResolver().insert(Uri.parse(TagListProvider.TAG_TABLE_URI + "/" + db_table), values);
						}
					}
				});

				builder.setNegativeButton(requireActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton){
						return;
					}
				});
				builder.show();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	// fields for firebase analytics
	private FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated to
	 * the activity and potentially other fragments contained in that activity.
	 * <p/>
	 */
	public interface OnFragmentInteractionListener {
		/**
		 * tagKey is derived from the table name through TagHelper. rowId is the tag's _id in that
		 * table.
		 */
		void onFragmentInteractionShowTagStats(@TagKey int tagKey, long rowId);
	}
}
