/*
 * Exercises the five tag lists opened from drawer positions 3 to 7, their add, rename and delete
 * dialogs, the per-tag statistics screen and TagListProvider's URIs. Records are written straight
 * through DBAdapter by log(), and table contents are read back through the provider by count(), so
 * assertions see stored rows as well as the screen. List rows load asynchronously, so openList and
 * awaitShown poll with await, idling the main looper each round, before reading labels.
 */
package andrew.arproductions.healthlog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The five tag lists, add, rename, delete, tag statistics and TagListProvider. */
@RunWith(RobolectricTestRunner.class)
public class TagJobsTest {
    /**
     * Drawer positions of the Pains and Medications lists, within positions 3 (Categories) to 7
     * (Medications).
     */
    private static final int PAINS = 4, MEDICATIONS = 7;
    private static final long DAY = 24L * 3600 * 1000;

    private MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    private static void await(BooleanSupplier done) {
        // Polls up to 250 times at 20 ms, about 5 s, idling the main looper each round, then fails
        // with "timed out".
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    // Opens a tag list from the drawer, as the user does, and waits for its rows
    private ListView openList(MainActivity a, int section) {
        shadowOf((ListView) a.findViewById(R.id.left_drawer)).performItemClick(section);
        ShadowLooper.idleMainLooper();
        ListView lv = a.findViewById(android.R.id.list);
        await(() -> lv.getChildCount() > 0);
        return lv;
    }

    private static List<String> shown(ListView lv) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            labels.add(((TextView) lv.getChildAt(i).findViewById(R.id.textView_main)).getText().toString());
        }
        return labels;
    }

    private static void awaitShown(ListView lv, List<String> labels) {
        // On timeout the comparison is repeated as assertEquals so the failure shows the expected
        // and shown labels.
        try { await(() -> shown(lv).equals(labels)); } catch (AssertionError e) { assertEquals(labels, shown(lv)); }
    }

    // Long-presses the row with this label and picks "Rename" (0) or "Delete" (1) from the context menu
    private static void contextMenu(ListView lv, String label, int item) {
        View row = lv.getChildAt(shown(lv).indexOf(label));
        assertTrue(lv.showContextMenuForChild(row));
        ShadowLooper.idleMainLooper();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The item's label is checked before clicking, so a changed menu order fails here.
        assertEquals(item == 0 ? "Rename" : "Delete", menu.getListView().getAdapter().getItem(item).toString());
        shadowOf(menu).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    private static AlertDialog clickOk(String typed) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is the EditText; null leaves it alone for confirmations.
        if (typed != null) ((EditText) shadowOf(d).getView()).setText(typed);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return d;
    }

    private static long log(long start, float duration, int severity, int pain, int medication) {
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
        ArrayList<Integer[]> pains = new ArrayList<>();
        // Each record gets category 1 and tag 1 in two more lists; a pain or medication pair is
        // added only for an id above 0.
        if (pain > 0) pains.add(new Integer[]{pain, 3});
        ArrayList<Integer[]> meds = new ArrayList<>();
        if (medication > 0) meds.add(new Integer[]{medication, 1});
        assertTrue(db.newLog(start, duration, severity, new ArrayList<>(Arrays.asList(1)), pains,
                new ArrayList<>(Arrays.asList(1)), new ArrayList<>(Arrays.asList(1)), meds, "", 0));
        // MAX(_id) is the row newLog just inserted, returned so tests can delete that record.
        Cursor c = db.getDB().rawQuery("SELECT MAX(_id) FROM mainLogs", null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        db.close();
        return id;
    }

    // Rows of "table" or "table where-clause", counted through the provider
    private static int count(String tableAndWhere) {
        // Splits at the first space: "medicationLogs type_id=3" queries path medicationLogs with
        // selection type_id=3, while "mainLogs" has no selection.
        String[] p = tableAndWhere.split(" ", 2);
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(Uri.parse(TagListProvider.TAG_TABLE_URI + "/" + p[0]), null,
                        p.length > 1 ? p[1] : null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Fragment shownFragment(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    // Each of the five lists shows its labels, in the order they were stored, titled by its section
    @Test
    public void eachListShowsItsLabelsUnderItsSectionTitle() {
        MainActivity a = start();
        String[][] expected = {
                {"Categories", "Migraine", "Tension", "Cluster", "Sinus"},
                {"Pains", "Throbbing", "Pressing", "Stabbing", "Dull"},
                {"Locations", "Forehead", "Temples", "Back of head", "Left side", "Right side"},
                {"Triggers", "Stress", "Lack of sleep", "Caffeine", "Dehydration", "Weather"},
                {"Medications", "Ibuprofen", "Acetaminophen", "Aspirin"}};
        // Sections 3 to 7 map to expected rows 0 to 4; each row's first entry is the title, the
        // rest the labels in stored order.
        for (int section = 3; section <= 7; section++) {
            ListView lv = openList(a, section);
            String[] e = expected[section - 3];
            assertEquals(e[0], a.getTitle().toString());
            assertTrue(shownFragment(a) instanceof TagTypeListFragment);
            awaitShown(lv, Arrays.asList(e).subList(1, e.length));
        }
    }

    // The add item asks for a label; OK stores it and the list shows it; an empty label adds nothing
    @Test
    public void addShowsNewLabelAndEmptyLabelAddsNothing() {
        MainActivity a = start();
        ListView lv = openList(a, MEDICATIONS);
        shadowOf(a).clickMenuItem(R.id.action_add_tag);
        ShadowLooper.idleMainLooper();
        // The add dialog's message names the singular kind of the open list.
        assertEquals("New Medication", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        clickOk("Naproxen");
        awaitShown(lv, Arrays.asList("Ibuprofen", "Acetaminophen", "Aspirin", "Naproxen"));

        shadowOf(a).clickMenuItem(R.id.action_add_tag);
        ShadowLooper.idleMainLooper();
        clickOk("");
        // Three seeded medications plus Naproxen: the empty label stored nothing.
        assertEquals(4, count("medicationTypes"));
        assertEquals(4, shown(lv).size());
    }

    // Rename through the context menu; the list and the records' tags show the new label
    @Test
    public void renameChangesListAndRecordsThatUseIt() {
        MainActivity a = start();
        // Pain 2 is Pressing, the second seeded pain.
        log(Calendar.getInstance().getTimeInMillis() - DAY, 2, 5, 2, 0); // pain "Pressing"
        ListView lv = openList(a, PAINS);
        contextMenu(lv, "Pressing", 0);
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rename \"Pressing\"", shadowOf(rename).getMessage().toString());
        assertEquals("Pressing", ((EditText) shadowOf(rename).getView()).getText().toString());
        clickOk("Squeezing");
        awaitShown(lv, Arrays.asList("Throbbing", "Squeezing", "Stabbing", "Dull"));

        a.onFragmentNavigation(0);
        ShadowLooper.idleMainLooper();
        // Home's most common pain now reads the new label for the existing record.
        assertEquals("Squeezing", text(a.findViewById(R.id.container), R.id.textView_mostCommonPain));
    }

    // Delete asks to confirm, then removes the label and its logs, toasts and refreshes the list
    @Test
    public void deleteConfirmsThenRemovesLabelAndItsLogs() {
        MainActivity a = start();
        // Medication 3 is Aspirin, the third seeded medication.
        log(Calendar.getInstance().getTimeInMillis() - DAY, 2, 5, 0, 3); // medication "Aspirin"
        ListView lv = openList(a, MEDICATIONS);
        contextMenu(lv, "Aspirin", 1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete \"Aspirin\" from Medications?", shadowOf(confirm).getMessage().toString());
        clickOk(null);
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        awaitShown(lv, Arrays.asList("Ibuprofen", "Acetaminophen"));
        // The medication log rows for type 3 are gone, while the record and its category row stay.
        assertEquals(0, count("medicationLogs type_id=3"));
        assertEquals(1, count("mainLogs")); // the record and its other tags stay
        assertEquals(1, count("categoryLogs"));
    }

    // Tapping a label opens its statistics
    @Test
    public void tappingLabelShowsItsStatistics() {
        MainActivity a = start();
        long now = Calendar.getInstance().getTimeInMillis();
        log(now - 3 * DAY, 1.5f, 4, 1, 0);
        log(now - DAY, 2.5f, 7, 1, 0);
        // Throbbing (pain 1) is in two records: severities (4 + 7) / 2 = 5.5, latest one day ago;
        // the third uses pain 2.
        log(now, 9, 9, 2, 0); // another pain tag: not counted
        ListView lv = openList(a, PAINS);
        shadowOf(lv).performItemClick(0);
        ShadowLooper.idleMainLooper();
        assertTrue(shownFragment(a) instanceof TagStatsFragment);
        View v = shownFragment(a).getView();
        assertEquals("Throbbing Statistics", text(v, R.id.textView_tag_stats_title));
        assertEquals("2", text(v, R.id.textView_total_logs));
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now - DAY);
        assertEquals(Utility.getDateFormat(a).format(c.getTime()), text(v, R.id.textView_lastLog));
        assertEquals("5.5", text(v, R.id.textView_averageSeverity));
        // fractional durations keep their fraction: (1.5 + 2.5) / 2
        assertEquals("2.0h", text(v, R.id.textView_averageDuration));
        // back returns to the list and its title
        a.getSupportFragmentManager().popBackStack();
        ShadowLooper.idleMainLooper();
        assertEquals("Pains", a.getTitle().toString());
    }

    // Stats of an unused tag hide the date and averages; the tag key follows the list's table (medication here)
    @Test
    public void statisticsHideEmptyRowsAndUseTheListsTagKind() {
        MainActivity a = start();
        // The record has pain 1 and medication 2; if statistics read the pain table, Ibuprofen (id
        // 1) would count this record.
        log(Calendar.getInstance().getTimeInMillis(), 2, 6, 1, 2); // pain 1 and medication 2
        ListView lv = openList(a, MEDICATIONS);
        shadowOf(lv).performItemClick(0); // Ibuprofen: unused
        ShadowLooper.idleMainLooper();
        View v = shownFragment(a).getView();
        assertEquals("Ibuprofen Statistics", text(v, R.id.textView_tag_stats_title));
        assertEquals("0", text(v, R.id.textView_total_logs));
        assertEquals(View.GONE, v.findViewById(R.id.linearLayout_mostRecent).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.linearLayout_avgSeverity).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.linearLayout_avgDuration).getVisibility());

        a.getSupportFragmentManager().popBackStack();
        ShadowLooper.idleMainLooper();
        lv = a.findViewById(android.R.id.list);
        // The lambda needs an effectively final copy because lv was reassigned.
        ListView list = lv;
        await(() -> list.getChildCount() > 0);
        // Position 1 is Acetaminophen, id 2, the record's medication.
        shadowOf(lv).performItemClick(1); // Acetaminophen: used once
        ShadowLooper.idleMainLooper();
        v = shownFragment(a).getView();
        assertEquals("Acetaminophen Statistics", text(v, R.id.textView_tag_stats_title));
        assertEquals("1", text(v, R.id.textView_total_logs));
        assertEquals("6.0", text(v, R.id.textView_averageSeverity));
    }

    // The provider as its callers use it
    @Test
    public void providerServesTagTablesAndMainLogs() {
        start();
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        Uri pains = Uri.parse(TagListProvider.TAG_TABLE_URI + "/painTypes");
        ContentValues v = new ContentValues();
        v.put("label", "Burning");
        Uri added = cr.insert(pains, v);
        // Four seeded pains, so the new row gets id 5.
        assertEquals("5", added.getLastPathSegment());
        v.put("label", "Searing");
        assertEquals(1, cr.update(pains, v, "_id=5", null));
        Cursor c = cr.query(pains, new String[]{"label"}, "_id=5", null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Searing", c.getString(0));
        c.close();

        // Both records use pain 5 and medication 1.
        long first = log(1000, 1, 1, 5, 1);
        long second = log(2000, 1, 1, 5, 1);
        c = cr.query(TagListProvider.MAIN_TABLE_URI, null, null, null, "start_time DESC");
        assertEquals(2, c.getCount());
        c.close();

        // deleting tag 5 of the pain table takes its pain logs, not the logs of id 5 in other tables
        assertEquals(1, cr.delete(pains, "5", null));
        assertEquals(0, count("painTypes _id=5"));
        assertEquals(0, count("painLogs type_id=5"));
        // Both records' medication rows stay.
        assertEquals(2, count("medicationLogs"));

        // deleting a record takes its rows in all five log tables, and only its rows
        assertEquals(1, cr.delete(TagListProvider.MAIN_TABLE_URI, "" + first, null));
        assertEquals(1, count("mainLogs"));
        for (String t : new String[]{"categoryLogs", "locationLogs", "triggerLogs", "medicationLogs"}) {
            assertEquals(t, 0, count(t + " record_id=" + first));
            assertEquals(t, 1, count(t + " record_id=" + second));
        }
        assertEquals(0, cr.delete(TagListProvider.MAIN_TABLE_URI, "" + first, null));
        // a row deleted from a log table takes no category logs with it
        cr.delete(Uri.parse(TagListProvider.TAG_TABLE_URI + "/triggerLogs"), "1", null);
        assertEquals(1, count("categoryLogs"));
        // a dropped table is created again, empty
        new DBAdapter(RuntimeEnvironment.getApplication()).open().reCreateTable("painLogs");
        // The table comes back, and reads 0 rows.
        assertEquals(0, count("painLogs"));
    }

    // An unknown table name is refused by every operation; bad ids are refused too
    @Test
    public void providerRefusesUnknownTablesAndBadIds() {
        start();
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // sqlite_master is not one of the provider's tables.
        Uri bogus = Uri.parse(TagListProvider.TAG_TABLE_URI + "/sqlite_master");
        ContentValues v = new ContentValues();
        v.put("label", "x");
        assertThrows(IllegalArgumentException.class, () -> cr.insert(bogus, v));
        assertThrows(IllegalArgumentException.class, () -> cr.query(bogus, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> cr.update(bogus, v, "_id=1", null));
        assertThrows(IllegalArgumentException.class, () -> cr.delete(bogus, "1", null));
        // A tag-table delete wants a bare id, so "_id=1" is refused, as is a null id on the main
        // table.
        assertThrows(IllegalArgumentException.class,
                () -> cr.delete(Uri.parse(TagListProvider.TAG_TABLE_URI + "/painTypes"), "_id=1", null));
        assertThrows(IllegalArgumentException.class, () -> cr.delete(TagListProvider.MAIN_TABLE_URI, null, null));
        // None of the refused calls removed a seeded pain.
        assertEquals(4, count("painTypes"));
    }

    // Cancelling the delete or rename dialog changes nothing
    @Test
    public void cancelledDeleteAndRenameChangeNothing() {
        MainActivity a = start();
        ListView lv = openList(a, PAINS);
        contextMenu(lv, "Dull", 1);
        // Negative on the delete confirmation; then the rename dialog is opened and its typed
        // "Aching" cancelled.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        contextMenu(lv, "Dull", 0);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Aching");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(4, count("painTypes"));
        // Dull keeps its label exactly once and the list order is unchanged.
        assertEquals(1, count("painTypes label='Dull'"));
        assertEquals(Arrays.asList("Throbbing", "Pressing", "Stabbing", "Dull"), shown(lv));
    }
}
