/*
 * Drives MainActivity's channel drawer under Robolectric: the first-launch seeding of five default
 * channels, adding rows through the channel dialog, editing and deleting them through the context
 * menu, keeping the details panel open across recreation, and opening the about screen. The list
 * is filled asynchronously, so each check on it goes through Wait.until, which runs the main
 * looper until the adapter reflects the database. Rows are read back as Cursor columns, so the
 * assertions compare stored values rather than rendered text.
 */
package com.zenritec.simpleradioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenritec.simpleradioplayer.db.DBHelper;
import com.zenritec.simpleradioplayer.ui.AboutActivity;
import com.zenritec.simpleradioplayer.ui.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ChannelDrawerTest {

    /**
     * setup() takes the activity through create, start and resume; the wait then ends once the
     * adapter has any row, and fails after Wait's 15 second limit if the list stays empty.
     */
    private MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Wait.until("the channels", () -> activity.getListView().getAdapter().getCount() > 0);
        return activity;
    }

    private static String column(ListView list, int position, String column) {
        // The adapter's item is its shared cursor moved to this row, so the column is read at
        // once, before another getItem call moves it.
        Cursor row = (Cursor) list.getAdapter().getItem(position);
        return row.getString(row.getColumnIndex(column));
    }

    private static AlertDialog dialog() {
        // Idles the main looper first so a dialog requested by a click has actually been shown;
        // the cast expects the latest dialog to be an AlertDialog.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void fillAndConfirm(AlertDialog dialog, String url, String name) {
        ((EditText) dialog.findViewById(R.id.etChannelUrl)).setText(url);
        ((EditText) dialog.findViewById(R.id.etChannelName)).setText(name);
        // The positive button runs the dialog's confirm handler, which the later waits expect to
        // store the typed values.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static void chooseFromContextMenu(MainActivity activity, int item, int position) {
        ListView list = activity.getListView();
        View row = list.getAdapter().getView(position, null, list);
        // Builds the menu info that a long-press on the row would carry, with the row's adapter
        // id, and returns it from getMenuInfo so the activity's handler can tell which channel was
        // chosen.
        final ContextMenu.ContextMenuInfo info =
                new AdapterView.AdapterContextMenuInfo(row, position, list.getAdapter().getItemId(position));
        activity.onContextItemSelected(new RoboMenuItem(item) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    @Test
    public void firstLaunchSeedsTheDefaultChannelsOnceAndChecksTheDefaultStream() {
        MainActivity activity = launch();
        ListView list = activity.getListView();

        assertEquals(5, list.getAdapter().getCount());
        Wait.until("the checked row", () -> list.getCheckedItemPosition() >= 0);
        assertEquals("KissFM Live", column(list, list.getCheckedItemPosition(), DBHelper.CHANNELS_COLUMN_NAME));
        assertEquals("Play", activity.getMainFragment().btnPlay.getText().toString());

        // A second launch shares the same database within the test, so still having five rows
        // shows the seeding runs only once.
        assertEquals(5, launch().getListView().getAdapter().getCount());
    }

    @Test
    public void addingChannelsThroughTheDialogAddsRowsAsTyped() {
        MainActivity activity = launch();
        ListView list = activity.getListView();

        activity.findViewById(R.id.btnAddChannelDrawer).performClick();
        fillAndConfirm(dialog(), "http://127.0.0.1:8000/", "Local");
        Wait.until("the new row", () -> list.getAdapter().getCount() == 6);
        assertEquals("Local", column(list, 5, DBHelper.CHANNELS_COLUMN_NAME));
        assertEquals("http://127.0.0.1:8000/", column(list, 5, DBHelper.CHANNELS_COLUMN_URL));

        activity.findViewById(R.id.btnAddChannelDrawer).performClick();
        // An empty name is accepted and stored as an empty string.
        fillAndConfirm(dialog(), "http://127.0.0.1:8001/", "");
        Wait.until("the unnamed row", () -> list.getAdapter().getCount() == 7);
        assertEquals("", column(list, 6, DBHelper.CHANNELS_COLUMN_NAME));
    }

    @Test
    public void editingARowOpensTheDialogWithItsValuesAndStoresTheChange() {
        MainActivity activity = launch();
        ListView list = activity.getListView();

        // Position 2 is the third seeded channel; the dialog must open already filled with its URL
        // and name.
        chooseFromContextMenu(activity, BaseActivity.CM_EDIT, 2);
        AlertDialog dialog = dialog();
        assertEquals("http://online-kissfm.tavrmedia.ua/KissFM_deep",
                ((TextView) dialog.findViewById(R.id.etChannelUrl)).getText().toString());
        assertEquals("KissFM Deep", ((TextView) dialog.findViewById(R.id.etChannelName)).getText().toString());

        fillAndConfirm(dialog, "http://127.0.0.1:8002/deep", "Deep here");
        Wait.until("the changed row", () -> "Deep here".equals(column(list, 2, DBHelper.CHANNELS_COLUMN_NAME)));
        assertEquals("http://127.0.0.1:8002/deep", column(list, 2, DBHelper.CHANNELS_COLUMN_URL));
        // The count stays at five, so confirming an edit updates the row instead of inserting a
        // new one.
        assertEquals(5, list.getAdapter().getCount());
    }

    @Test
    public void deletingARowRemovesIt() {
        MainActivity activity = launch();
        ListView list = activity.getListView();

        chooseFromContextMenu(activity, BaseActivity.CM_DELETE, 0);
        Wait.until("the row to go", () -> list.getAdapter().getCount() == 4);
        // The default stream's channel, seeded second, moves up to position 0.
        assertEquals("KissFM Live", column(list, 0, DBHelper.CHANNELS_COLUMN_NAME));
    }

    @Test
    public void theDetailsPanelStaysShownAcrossRotation() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().getMainFragment().btnMetaDetails.performClick();
        assertEquals(View.VISIBLE, controller.get().getMainFragment().svDetails.getVisibility());

        // recreate() runs the configuration-change path, so the panel must still be visible in the
        // newly built fragment.
        controller.recreate();
        assertEquals(View.VISIBLE, controller.get().getMainFragment().svDetails.getVisibility());
    }

    @Test
    public void aboutShowsTheAppNameAndVersion() {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_about);

        // Robolectric only records the start request, so the test builds AboutActivity from the
        // recorded intent to check what it shows.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started).setup().get();
        assertEquals("Simple Radio Player", ((TextView) about.findViewById(R.id.tvAboutName)).getText().toString());
        assertEquals("1.0", ((TextView) about.findViewById(R.id.tvAboutVersion)).getText().toString());
    }
}
