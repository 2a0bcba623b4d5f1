/*
 * Draws a line chart of logged severity over time for one period page, loading the records from
 * the database when the view is created. onCreate reads mode, section, page index and filter from
 * the bundle that newInstance builds. onCreateView then queries records between the period bounds
 * that RecordsListFragment computes, converts start times to seconds for the x axis, and styles
 * the plot. getNumOfDivisions and getDateFormat both switch on records_mode, so the bottom-axis
 * grid count and label pattern change together. Requests to add a record, from the menu or a
 * click, go to the attached activity through OnFragmentInteractionListener.
 */
package andrew.arproductions.healthlog;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Shader;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.androidplot.util.PixelUtils;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RecordsGraphFragment extends Fragment implements View.OnClickListener {

    /**
     * Keys shared by newInstance and onCreate; a key missing from the bundle leaves the ints at 0
     * and the filter null.
     */
    public static final String ARG_RECORDS_MODE = "recordsMode";
    public static final String ARG_NAV_SECTION = "navSection";
    public static final String ARG_PAGE_INDEX = "pageIndex";
    public static final String ARG_FILTER = "filterString";

    /**
     * records_mode and page_index are passed with the activity to RecordsListFragment to compute
     * the period start and end.
     */
    private XYPlot plot;
    private int records_mode, page_index, nav_section;
    private String records_filter;
    private OnFragmentInteractionListener mListener;

    /**
     * Values travel in the arguments bundle rather than fields, so onCreate can read them back
     * after the system recreates the fragment.
     */
    public static RecordsGraphFragment newInstance(int records_mode, int nav_section, int page_index, String filter) {
        RecordsGraphFragment fragment = new RecordsGraphFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_RECORDS_MODE, records_mode);
        args.putInt(ARG_NAV_SECTION, nav_section);
        args.putInt(ARG_PAGE_INDEX, page_index);
        args.putString(ARG_FILTER, filter);
        fragment.setArguments(args);
        return fragment;
    }

    public RecordsGraphFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        // Without arguments the fields stay at their defaults, and onCreateView later replaces the
        // null filter with an empty string.
        if (this.getArguments() != null) {
            records_mode = this.getArguments().getInt(ARG_RECORDS_MODE);
            nav_section = this.getArguments().getInt(ARG_NAV_SECTION);
            page_index = this.getArguments().getInt(ARG_PAGE_INDEX);
            records_filter = this.getArguments().getString(ARG_FILTER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_graph, container, false);
        plot = view.findViewById(R.id.mySimpleXYPlot);

        // The adapter is opened for this single query and closed once the cursor has been drained.
        DBAdapter db = new DBAdapter(getActivity());
        db.open();

        if (records_filter == null) records_filter = "";

        // Bounds are in milliseconds, and rows come back ordered by start_time, so points are
        // added left to right.
        Cursor c = db.getMainLogsOrdered(RecordsListFragment.getPeriodStart(records_mode, page_index, getActivity()).getTimeInMillis(), RecordsListFragment.getPeriodEnd(records_mode, page_index, getActivity()).getTimeInMillis(), "start_time", records_filter);

        ArrayList<Long> xVals = new ArrayList<>();
        ArrayList<Integer> yVals = new ArrayList<>();

        // A null cursor leaves both lists empty, which gives an empty series.
        if (c != null) {
            while (c.moveToNext()) {
                // Start time becomes whole seconds, e.g. 90,061,500 ms becomes 90,061; the
                // bottom-axis formatter multiplies by 1000 to get milliseconds back.
                xVals.add(c
                        .getLong(DBAdapter.COL_ID_START) / 1000);
                // Severity is plotted against the fixed 0 to 10 range.
                yVals.add(c.getInt(DBAdapter.COL_ID_SEVERITY));
            }
            c.close();
        }
        db.close();
        // xVals and yVals pair by index, one point per row.
        SimpleXYSeries mySeries = new SimpleXYSeries(xVals, yVals, "");
        plot.getGraph().getGridBackgroundPaint().setColor(getResources().getColor(R.color.graph_over_line));
        plot.getGraph().getBackgroundPaint().setColor(getResources().getColor(R.color.graph_background));
        plot.getBackgroundPaint().setColor(getResources().getColor(R.color.graph_background));
        plot.getGraph().getGridBackgroundPaint().setColor(getResources().getColor(R.color.graph_background));
        plot.getGraph().getDomainGridLinePaint().setColor(getResources().getColor(R.color.primary_light));
        // Grid lines are dashed with a 1-pixel on, 1-pixel off pattern.
        plot.getGraph().getDomainGridLinePaint().setPathEffect(new DashPathEffect(new float[]{1f, 1f}, 1f));
        plot.getGraph().getRangeGridLinePaint().setColor(getResources().getColor(R.color.primary_light));
        plot.getGraph().getRangeGridLinePaint().setPathEffect(new DashPathEffect(new float[]{1f, 1f}, 1f));
        plot.getGraph().getDomainOriginLinePaint().setStrokeWidth(PixelUtils.dpToPix(1));
        plot.getGraph().getRangeOriginLinePaint().setStrokeWidth(PixelUtils.dpToPix(1));
        plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).getPaint().setColor(Color.BLACK);
        plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).getPaint().setColor(Color.BLACK);
        plot.getRangeTitle().getLabelPaint().setColor(Color.BLACK);
        Paint linePaint = new Paint();
        linePaint.setAlpha(100);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Integer division runs before the multiply, e.g. a 1921-pixel-high display gives 480 * 3
        // = 1440.
        int vertLimit = (size.y / 4) * 3;

        // The fill fades from the top colour at y=200 to the bottom colour at vertLimit; CLAMP
        // keeps the end colours outside that band.
        linePaint.setShader(new LinearGradient(0, 200, 0, vertLimit, getResources().getColor(R.color.graph_gradient_top), getResources().getColor(R.color.graph_gradient_bottom), Shader.TileMode.CLAMP));

        // The third colour is the fill, which setFillPaint below replaces with the gradient paint.
        LineAndPointFormatter seriesFormat = new LineAndPointFormatter((getResources().getColor(R.color.graph_line)), getResources().getColor(R.color.graph_line), getResources().getColor(R.color.graph_over_line), null);

        seriesFormat.setFillPaint(linePaint);
        // Vertices are drawn with a 10-pixel stroke in the vertices colour.
        seriesFormat.getVertexPaint().setStrokeWidth(10);
        seriesFormat.getVertexPaint().setStrokeJoin(Paint.Join.MITER);
        seriesFormat.getVertexPaint().setColor(getActivity().getResources().getColor(R.color.graph_vertices));
        plot.getGraph().setPaddingRight(2f);
        plot.addSeries(mySeries, seriesFormat);

        // The domain grid count comes from getNumOfDivisions, e.g. 7 lines in week mode.
        plot.setDomainStep(StepMode.SUBDIVIDE, getNumOfDivisions());

        plot.setRangeLabel(getActivity().getResources().getString(R.string.severity));
        // Subdividing the fixed 0 to 10 range into 11 gives one grid line per integer severity
        // value.
        plot.setRangeBoundaries(0, 10, BoundaryMode.FIXED);
        plot.setRangeStep(StepMode.SUBDIVIDE, 11);
        if (records_mode != RecordsListFragment.KEY_RECORDS_MODE_ALL) {
            // In a bounded mode the x axis spans the whole queried period, even when records are
            // sparse.
            Long timestamp_from = RecordsListFragment.getPeriodStart(records_mode, page_index, getActivity()).getTimeInMillis() / 1000;
            Long timestamp_to = RecordsListFragment.getPeriodEnd(records_mode, page_index, getActivity()).getTimeInMillis() / 1000;
            plot.setDomainBoundaries(timestamp_from, timestamp_to, BoundaryMode.FIXED);
        } else if (xVals.size() == 1) {
            // Single record: show one year either side of it
            Long timestamp_from = xVals.get(0) - 31536000;
            Long timestamp_to = xVals.get(0) + 31536000;
            plot.setDomainBoundaries(timestamp_from, timestamp_to, BoundaryMode.FIXED);
        }
        // In all-time mode with zero records, or two or more, this method sets no domain
        // boundaries. Left-axis labels print severity as whole numbers.
        plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(new DecimalFormat("0"));

        // Bottom labels turn the seconds value back into a Date; with the week pattern "E", for
        // example, each label shows a weekday.
        plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(new Format() {
            @Override
            public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
                // A new SimpleDateFormat is built for each label from the current records_mode.
                SimpleDateFormat sdf = getDateFormat();
                Number num = (Number) object;
                long timestamp = num.longValue() * 1000;
                return sdf.format(new Date(timestamp), buffer, field);
            }

            @Override
            public Object parseObject(String string, ParsePosition position) {
                return null;
            }
        });
        return view;
    }

    /**
     * The year mode gets 12 divisions only when SDK_INT is above JELLY_BEAN; otherwise it falls
     * back to the default of 6.
     */
    private int getNumOfDivisions() {
        // Six is kept for all-time mode and for any mode value not listed.
        int division_count = 6;
        switch (records_mode) {
            case RecordsListFragment.KEY_RECORDS_MODE_WEEK:
                division_count = 7;
                break;
            case RecordsListFragment.KEY_RECORDS_MODE_YEAR:
                // The same SDK condition in getDateFormat picks the long month pattern, so twelve
                // divisions always pair with it.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                    division_count = 12;
                }
                break;
            case RecordsListFragment.KEY_RECORDS_MODE_MONTH:
                division_count = 10;
                break;
        }
        return division_count;
    }

    private SimpleDateFormat getDateFormat() {
        // "yyyy" is also what any unlisted mode gets.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        switch (records_mode) {
            case RecordsListFragment.KEY_RECORDS_MODE_ALL:
                sdf = new SimpleDateFormat("yyyy");
                break;
            case RecordsListFragment.KEY_RECORDS_MODE_WEEK:
                sdf = new java.text.SimpleDateFormat("E");
                break;
            case RecordsListFragment.KEY_RECORDS_MODE_YEAR:
                // Above JELLY_BEAN the twelve-division year axis uses "MMMMM"; otherwise the
                // six-division axis uses the short "MMM" pattern.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                    sdf = new SimpleDateFormat("MMMMM");
                } else {
                    sdf = new SimpleDateFormat("MMM");
                }
                break;
            case RecordsListFragment.KEY_RECORDS_MODE_MONTH:
                sdf = new java.text.SimpleDateFormat("d");
                break;
        }
        return sdf;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener; a failed cast is rethrown with a
            // message naming the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference after detach makes onClick and onOptionsItemSelected skip
        // navigation.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // The event is logged before navigating; requireContext throws if the fragment is not
        // attached.
        AnalyticsHelper.logAnalytic(requireContext(), FirebaseAnalytics.getInstance(requireContext()), "navigation", "new_log_from_graph");
        if (mListener != null) {
            // Navigation id 1 is the same target the add menu action requests.
            mListener.onFragmentNavigation(1);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the add action is consumed here; every other item goes to the superclass.
        if (item.getItemId() == R.id.action_add) {
            if (mListener != null) {
                mListener.onFragmentNavigation(1);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The host activity implements this to receive navigation requests by numeric id.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentNavigation(int nav_id);
    }

}
