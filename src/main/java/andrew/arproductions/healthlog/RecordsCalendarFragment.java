package andrew.arproductions.healthlog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * One page of the records calendar: the month of the page's offset, its days marked by the
 * records that match the filter.
 */
public class RecordsCalendarFragment extends Fragment {
    private static final String ARG_RECORDS_MODE = "recordsMode";
    private static final String ARG_NAV_SECTION = "navSection";
    private static final String ARG_PAGE_INDEX = "pageIndex";
    private static final String ARG_FILTER = "recordsFilter";

    public static RecordsCalendarFragment newInstance(int recordsMode, int nav, int pageNo, String filter) {
        RecordsCalendarFragment fragment = new RecordsCalendarFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_RECORDS_MODE, recordsMode);
        args.putInt(ARG_NAV_SECTION, nav);
        args.putInt(ARG_PAGE_INDEX, pageNo);
        args.putString(ARG_FILTER, filter);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calendar, container, false);
        Bundle args = requireArguments();
        ((MainActivity) requireActivity()).onSectionAttached(args.getInt(ARG_NAV_SECTION) + 1);

        // The calendar always shows a month, so the page offset counts months.
        ExtendedCalendarView calendarView = view.findViewById(R.id.calendar_view);
        calendarView.setCal(RecordsListFragment.getPeriodStart(RecordsListFragment.KEY_RECORDS_MODE_MONTH,
                args.getInt(ARG_PAGE_INDEX), requireActivity()), args.getString(ARG_FILTER));
        return view;
    }
}
