/*
 * Runs the player screen: it hosts the main fragment, a navigation drawer listing channels from
 * the database, and the add, edit and delete flows for those channels. On create it opens
 * DBManager, seeds default channels on first run and starts a loader whose MyCursorLoader queries
 * through that same DBManager. Each change made through the dialogs or the context menu is
 * followed by forceLoad, so the drawer list refreshes in onLoadFinished. Picking a channel saves
 * its URL to the default shared preferences and calls changeChannel, and the exit menu calls
 * stopRadio; subclasses supply both methods.
 */
package com.zenritec.simpleradioplayer.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenritec.simpleradioplayer.MainFragment;
import com.zenritec.simpleradioplayer.R;
import com.zenritec.simpleradioplayer.containers.Const;
import com.zenritec.simpleradioplayer.db.DBHelper;
import com.zenritec.simpleradioplayer.db.DBManager;
import com.zenritec.simpleradioplayer.interfaces.IAddEditChannelDialogListener;

public abstract class BaseActivity extends ActionBarActivity implements
        AdapterView.OnItemClickListener, View.OnClickListener, IAddEditChannelDialogListener,
        LoaderManager.LoaderCallbacks<Cursor>{

    /**
     * These are the item ids for the drawer list's context menu, matched in onContextItemSelected.
     */
    public static final int CM_EDIT = 1;
    public static final int CM_DELETE = 2;

    private ActionBarDrawerToggle drawerToggle;

    private ListView listView;
    private SimpleCursorAdapter adapter;
    private DBManager dbManager;

    /**
     * This one loader id is used both to start the loader and to fetch it again for forceLoad.
     */
    public static final int LOADER_ID = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_layout);

        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores it, and adding it again would put a second fragment under the same tag.
        if(savedInstanceState == null) {

            MainFragment mainFragment = new MainFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, mainFragment, MainFragment.FRAGMENT_TAG)
                    .commit();

        }

        dbManager = new DBManager(this);
        dbManager.open();

        Cursor cursor = dbManager.getAllData();
        // Defaults are seeded only when the table is empty and no URL has ever been saved, so a
        // user who picked a channel and then deleted every channel does not get the defaults back.
        if (cursor.getCount() < 1 && PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()).getString(Const.SP_SELECTED_URL, "").equals("")) {

            fillDefaultChannels();

        }
        // This cursor served only the emptiness check; the list gets its data from the loader.
        cursor.close();

        String[] from = {DBHelper.CHANNELS_COLUMN_NAME, DBHelper.CHANNELS_COLUMN_URL};
        int[] to = {R.id.tvChannelName, R.id.tvChannelUrl};

        // The adapter starts with a null cursor, and onLoadFinished swaps the loaded cursor in.
        adapter = new SimpleCursorAdapter(this, R.layout.drawer_list_item, null, from, to, 0);

        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.root_drawer_layout);
        listView = (ListView) findViewById(R.id.drawer_list);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        Button btnAddChannel = (Button) findViewById(R.id.btnAddChannelDrawer);
        btnAddChannel.setOnClickListener(this);

        // Long-pressing a row opens the edit and delete menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open_title,
                R.string.app_name) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getSupportActionBar().setTitle(R.string.app_name);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getSupportActionBar().setTitle(R.string.drawer_open_title);
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Starts the background query; on recreation initLoader reconnects to the existing loader
        // instead of creating a new one.
        getSupportLoaderManager().initLoader(LOADER_ID, null, this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only when finishing: after a rotation the retained loader still queries this instance's
        // DBManager.
        if (isFinishing())
            dbManager.close();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator with the drawer's restored open or closed state, which is
        // only known after state restore, so this runs here.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        switch (id) {

            case R.id.action_about:
                AboutActivity.show(this);
                break;

            case R.id.menu_exit:
                stopRadio();
                // The process is killed right after stopRadio, so onDestroy and its close of the
                // database never run on this path.
                System.exit(0);
                break;

            default:
                // The drawer toggle gets the home button first, and items it does not consume fall
                // through to the superclass.
                if (!drawerToggle.onOptionsItemSelected(item)) {
                    result = super.onOptionsItemSelected(item);
                }
                break;
        }

        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, CM_EDIT, 0, R.string.edit_channel);
        menu.add(0, CM_DELETE, 1, R.string.delete_channel);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // acmi.id is the row's _id supplied by the cursor adapter, so it equals the database id
        // directly.
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {

            case CM_EDIT:
                DialogAddEditChannel addChannelDialog = new DialogAddEditChannel();
                // The arguments carry the id, URL and name, so the dialog opens in edit mode with
                // its fields filled in.
                addChannelDialog.setArguments(dbManager.getChannel(acmi.id));
                addChannelDialog.show(getSupportFragmentManager(), DialogAddEditChannel.FRAGMENT_TAG);
                break;

            case CM_DELETE:
                dbManager.deleteChannel(acmi.id);
                // forceLoad runs the query again so the deleted row disappears from the drawer.
                getSupportLoaderManager().getLoader(LOADER_ID).forceLoad();
                break;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Nothing in this class enables the list again; getListView gives other code access to it.
        listView.setEnabled(false);

        // The URL comes from the row's text view, which the adapter bound from the url column,
        // rather than from the cursor.
        TextView tvChannelUrl = (TextView) view.findViewById(R.id.tvChannelUrl);
        String channelUrl = tvChannelUrl.getText().toString();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext());

        // commit() writes before returning, so the saved URL is in place before changeChannel
        // runs.
        sp.edit().putString(Const.SP_SELECTED_URL, channelUrl).commit();

        changeChannel();

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btnAddChannelDrawer:

                DialogFragment addChannelDialog = new DialogAddEditChannel();
                addChannelDialog.show(getSupportFragmentManager(), DialogAddEditChannel.FRAGMENT_TAG);

                break;
        }

    }

    @Override
    public void onDialogAddPositiveClick(DialogInterface dialog) {

        // The cast holds because DialogAddEditChannel builds an AlertDialog, whose own views hold
        // the text the user typed.
        String url = ((EditText)((AlertDialog)dialog).findViewById(R.id.etChannelUrl))
                .getText().toString();

        String name = ((EditText)((AlertDialog)dialog).findViewById(R.id.etChannelName))
                .getText().toString();

        dbManager.addChannel(url, name);
        // Runs the query again so the new row shows up in the drawer.
        getSupportLoaderManager().getLoader(LOADER_ID).forceLoad();

    }

    @Override
    public void onDialogEditPositiveClick(long id, DialogInterface dialog) {

        String url = ((EditText)((AlertDialog)dialog).findViewById(R.id.etChannelUrl))
                .getText().toString();

        String name = ((EditText)((AlertDialog)dialog).findViewById(R.id.etChannelName))
                .getText().toString();

        dbManager.updateChannel(id, url, name);
        getSupportLoaderManager().getLoader(LOADER_ID).forceLoad();

    }

    /**
     * This is the first-run channel list; each insert gets a new autoincrement id starting at 1.
     */
    private void fillDefaultChannels() {

        dbManager.addChannel("http://online-kissfm.tavrmedia.ua/KissFM", "KissFM");
        dbManager.addChannel("http://online-kissfm.tavrmedia.ua/KissFM_Live", "KissFM Live");
        dbManager.addChannel("http://online-kissfm.tavrmedia.ua/KissFM_deep", "KissFM Deep");
        dbManager.addChannel("http://online-kissfm.tavrmedia.ua/KissFM_digital", "KissFM Digital");
        dbManager.addChannel("http://online-kissfm.tavrmedia.ua/KissFM_trance", "KissFM Trance");

    }

    public MainFragment getMainFragment() {

        return (MainFragment) getSupportFragmentManager()
                .findFragmentByTag(MainFragment.FRAGMENT_TAG);

    }

    public ListView getListView() {
        return listView;
    }

    /**
     * The class is static so it holds no reference to the activity, and it queries through the
     * DBManager it was given rather than through a content provider.
     */
    static class MyCursorLoader extends CursorLoader {

        DBManager dbManager;

        public MyCursorLoader(Context context, DBManager dbManager) {
            super(context);
            this.dbManager = dbManager;
        }

        @Override
        public Cursor loadInBackground() {
            // Runs off the main thread; the loader owns the returned cursor and closes it once a
            // newer cursor replaces it.
            return dbManager.getAllData();
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new MyCursorLoader(this, dbManager);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // swapCursor is used instead of changeCursor because the loader, not the adapter, closes
        // the cursors it replaces.
        adapter.swapCursor(data);

        // mark the channel with the selected url as checked
        if (listView.getSelectedItem() == null) {

            // Finds the first row whose url equals the saved URL, or the default stream if none is
            // saved, and checks it; for example, if the match is in the third row, i is 2 and that
            // row is checked, and if no row matches, nothing is checked.
            String urlPlaying = PreferenceManager.getDefaultSharedPreferences(
                    getApplicationContext()).getString(Const.SP_SELECTED_URL, Const.DEFAULT_RADIO_STREAM);

            int urlColIdx = data.getColumnIndex(DBHelper.CHANNELS_COLUMN_URL);
            // On an empty cursor moveToFirst returns false, but the loop below then runs zero
            // times, so no row is read.
            data.moveToFirst();

            for (int i = 0; i < data.getCount(); i++) {

                if (data.getString(urlColIdx).equals(urlPlaying)) {
                    // The method returns at the first match, so with duplicate URLs only the
                    // earliest row is checked.
                    listView.setItemChecked(i, true);
                    return;
                }

                data.moveToNext();
            }

        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // NOP
    }

    /**
     * Called from the exit menu item just before the process is killed.
     */
    protected abstract void stopRadio();
    /**
     * Called after a drawer row is tapped and its URL saved to preferences.
     */
    protected abstract void changeChannel();
}
