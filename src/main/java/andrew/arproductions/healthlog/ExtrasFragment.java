/*
 * Shows the app name and version and offers two buttons for database import and export. Import
 * checks a permission through PermissionHelper and either shows its dialog or opens FileHelper's
 * file selector. Export first asks for confirmation. Premium users then go through the same
 * permission check before FileHelper.exportDB, while others get an upgrade prompt that reports to
 * the host activity through OnFragmentInteractionListener. Finished actions and shown upgrade
 * prompts are logged with AnalyticsHelper, so onCreate must obtain the analytics instance before
 * any click.
 */
package andrew.arproductions.healthlog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ExtrasFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ExtrasFragment extends Fragment implements View.OnClickListener {
	// the fragment initialization parameters
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private OnFragmentInteractionListener mListener;

	private FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param param1 Parameter 1.
	 * @param param2 Parameter 2.
	 * @return A new instance of fragment ExtrasFragment.
	 */
	public static ExtrasFragment newInstance(String param1, String param2){
		ExtrasFragment fragment = new ExtrasFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		//Obtain the FirebaseAnalytics instance.
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// Passing false leaves attaching the view to the fragment machinery; the container only
		// supplies layout parameters.
		View view = inflater.inflate(R.layout.fragment_extras, container, false);

		view.findViewById(R.id.button_export).setOnClickListener(this);
		view.findViewById(R.id.button_import).setOnClickListener(this);

		// Empty defaults mean a failed package lookup still yields a label, just " " if both stay
		// empty; app_name is read only after the lookup succeeds, so it also stays empty on
		// failure.
		String versionName = "";
		String name = "";
		try{
			versionName = this.requireActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(),0).versionName;
			name = this.getActivity().getResources().getString(R.string.app_name);
		} catch(PackageManager.NameNotFoundException ignore){}
		((TextView)view.findViewById(R.id.textView_extrasVersion)).setText(name + " " + versionName);

		return view;
	}

	public void onStart(){
		super.onStart();
	}

	public void onStop(){
		super.onStop();
	}

	@Override
	public void onAttach(Context context){
		super.onAttach(context);
		try{
			// The host activity must implement the listener; a failed cast is rethrown with a
			// message naming the context, so attaching to any other activity fails at once.
			mListener = (OnFragmentInteractionListener)context;
		} catch(ClassCastException ignore){
			throw new ClassCastException(context.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach(){
		super.onDetach();
		// Cleared here so the upgrade dialog's null check skips the callback once the fragment has
		// left its activity.
		mListener = null;
	}

	@Override
	public void onClick(View view){
		AlertDialog.Builder builder;

		switch(view.getId()){
			case R.id.button_import: //import database
				// Without the permission only its dialog is shown; the user must tap Import again
				// after granting it, and no analytics event is logged.
				if(!PermissionHelper.isPermissionGranted(requireContext()))
					PermissionHelper.showPermissionsDialog(requireActivity(), 0);
				else{
					FileHelper.fileSelector(requireContext());
					AnalyticsHelper.logAnalytic(requireContext(), mFirebaseAnalytics,
							"database_management", "import_db");
				}
				break;
			case R.id.button_export: //export database
				builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getResources().getText(R.string.export_database));
				builder.setMessage(getResources().getText(R.string.dialog_export_msg));
				builder.setPositiveButton(getResources().getText(R.string.filehelper_export_title),
						new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which){
								// Premium status is read when the confirm button is pressed, not
								// when the dialog was built.
								if(MainActivity.getIsPremium()){
									if(!PermissionHelper.isPermissionGranted(requireContext()))
										PermissionHelper.showPermissionsDialog(requireActivity(), 0);
									else{
										FileHelper.exportDB(requireContext());
										AnalyticsHelper.logAnalytic(requireContext(),
												mFirebaseAnalytics, "database_management",
												"export_db");
									}
								} else{
									AlertDialog.Builder b =
											new AlertDialog.Builder(getActivity());
									b.setTitle(getActivity().getResources().
											getString(R.string.upgrade) + " "
											+ getActivity().getResources().
											getString(R.string.app_name) + "?");
									b.setMessage(getActivity().getResources().
											getString(R.string.upgrade_prompt_msg));
									b.setPositiveButton(
											getActivity().getResources().
													getString(R.string.upgrade),
											new DialogInterface.OnClickListener(){
												@Override
												public void onClick(DialogInterface dialog, int which){
													// The dialog can outlive the attachment, so
													// mListener may already be null here.
													if(mListener != null)
														mListener.onUpgradeAttempt();
												}
											});
									b.setNegativeButton(getActivity().getResources().
													getString(R.string.cancel),
											new DialogInterface.OnClickListener(){
												@Override
												public void onClick(DialogInterface dialog, int which){
												}
											});
									b.show();
									// Logged as soon as the prompt appears, whether or not the
									// user goes on to upgrade.
									AnalyticsHelper.logAnalytic(requireContext(),
											mFirebaseAnalytics, "database_management",
											"export_db_attempt");
								}
							}
						});
				builder.setNegativeButton(getResources().getText(R.string.cancel),
						new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which){
								dialog.cancel();
							}
						});
				builder.show();
				break;
		}
	}

	/**
	 * Implemented by the hosting activity, which decides what an upgrade attempt starts.
	 */
	public interface OnFragmentInteractionListener{
		void onUpgradeAttempt();
	}
}
