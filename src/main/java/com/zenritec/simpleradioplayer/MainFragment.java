package com.zenritec.simpleradioplayer;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenritec.simpleradioplayer.containers.Const;

/**
 * Player screen. Its view fields are public because MainActivity's service listener writes to them
 * directly.
 */
public class MainFragment extends Fragment implements View.OnClickListener {
    public static final String FRAGMENT_TAG = "simpleradioplayer.MainFragment";

    // required activity
    private MainActivity mainActivity;

    // buttons
    public Button btnPlay;
    public Button btnMetaDetails;
    public Button btnCopyToClipboard;

    // layouts and views
    public ScrollView svDetails;
    public LinearLayout llDetails;
    public TextView tvNowPlaying;
    public TextView tvTrackTitle;
    public TextView tvContentType;
    public TextView tvAudioInfo;
    public TextView tvBitRate;
    public TextView tvDescription;
    public TextView tvGenre;
    public TextView tvName;
    public TextView tvUrl;
    public TextView tvServer;

    /**
     * The retained instance survives configuration changes. Views are re-found in onCreateView and
     * mainActivity is reassigned in onAttach.
     */
    public MainFragment() { setRetainInstance(true); }

    // init mainActivity
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MainActivity; any other host throws ClassCastException here.
        mainActivity = (MainActivity) activity;
    }

    // init views and layouts
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        // buttons
        btnPlay = (Button) rootView.findViewById(R.id.btnPlay);
        btnPlay.setOnClickListener(this);
        btnMetaDetails = (Button) rootView.findViewById(R.id.btnMetaDetails);
        btnMetaDetails.setOnClickListener(this);
        btnCopyToClipboard = (Button) rootView.findViewById(R.id.btnCopyToClipboard);
        btnCopyToClipboard.setOnClickListener(this);

        // layouts and views
        svDetails = (ScrollView) rootView.findViewById(R.id.svDetails);
        llDetails = (LinearLayout) rootView.findViewById(R.id.llDetails);
        tvNowPlaying = (TextView) rootView.findViewById(R.id.tvNowPlaying);
        tvTrackTitle = (TextView) rootView.findViewById(R.id.tvTrackTitle);
        tvContentType = (TextView) rootView.findViewById(R.id.tvContentType);
        tvAudioInfo = (TextView) rootView.findViewById(R.id.tvAudioInfo);
        tvBitRate = (TextView) rootView.findViewById(R.id.tvBitRate);
        tvDescription = (TextView) rootView.findViewById(R.id.tvDescription);
        tvGenre = (TextView) rootView.findViewById(R.id.tvGenre);
        tvName = (TextView) rootView.findViewById(R.id.tvName);
        tvUrl = (TextView) rootView.findViewById(R.id.tvUrl);
        tvServer = (TextView) rootView.findViewById(R.id.tvServer);

        return rootView;
    } // onCreateView

    // processing click events for views
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnPlay:
                // Lock the button before starting or stopping. It is re-enabled only when the
                // service reports PLAYING or STOPPED.
                updateState(Const.STATE_WAIT); // update button state
                Intent intent = new Intent(mainActivity, RadioService.class);
                // A null service (not bound) counts as not playing, so the branch starts playback.
                // A service still in STARTED also starts again, and play() then replaces the
                // preparing player.
                if (mainActivity.getService() != null // check if the service is on
                        && mainActivity.getService().getRadioState().equals(Const.STATE_PLAYING)) {
                    mainActivity.stopService(intent); // stop the service
                } else {
                    mainActivity.startService(intent); // start the service
                    // Binding is what delivers updates. Without BIND_AUTO_CREATE it relies on the
                    // startService() call just above having created the service.
                    mainActivity.bindService(intent, mainActivity.getSvcConn(), Context.BIND_IMPORTANT); // bind service
                }
                break;
                // hide or show the radio stream details
            case R.id.btnMetaDetails:
                // isShown() is also false when an ancestor is hidden; in that case the click makes
                // the details visible.
                if (svDetails.isShown()) svDetails.setVisibility(View.INVISIBLE);
                    else svDetails.setVisibility(View.VISIBLE);
                break;
                // copy the current stream track title text to clipboard
            case R.id.btnCopyToClipboard:
                copyTrackTitleToClipboard();
                break;
        } // switch (v.getId())
    } // onClick

    // update the button play state
    public synchronized void updateState(String state) {
        // The channel list is disabled while a player prepares, so the channel cannot change
        // mid-start.
        ListView channelList = mainActivity.getListView(); // to enable/disable it depending on a state
        // Any other state string changes nothing. STARTED leaves the button text as it was.
        if (state.equals(Const.STATE_STOPPED)) // nothing is on
        {
            btnPlay.setEnabled(true);
            btnPlay.setText(R.string.play);
            btnMetaDetails.setVisibility(View.INVISIBLE);
            svDetails.setVisibility(View.INVISIBLE);
            channelList.setEnabled(true);
        } else if (state.equals(Const.STATE_WAIT)) { // a player has started and the player object is on preparation process
            btnPlay.setEnabled(false);
            channelList.setEnabled(false);
        } else if (state.equals(Const.STATE_PLAYING)) { // a player has started playing the radio stream successfully
            btnPlay.setEnabled(true);
            btnPlay.setText(R.string.stop);
            btnMetaDetails.setVisibility(View.VISIBLE);
            channelList.setEnabled(true);
        }
    } // updateState

    // set the current stream track title
    public void updateTrackTitle(String trackTitle) {
        tvTrackTitle.setVisibility(View.VISIBLE);
        tvTrackTitle.setText(trackTitle);
        if ("".equals(trackTitle)) {
            // no track title: hide the copy button and the "now playing" label
            btnCopyToClipboard.setVisibility(View.INVISIBLE);
            tvNowPlaying.setVisibility(View.INVISIBLE);
        } else {  // a track title is known: show the copy button and the label
            btnCopyToClipboard.setVisibility(View.VISIBLE);
            tvNowPlaying.setVisibility(View.VISIBLE);
        }
    } // updateTrackTitle

    // copy the current stream track title text to clipboard
    private void copyTrackTitleToClipboard() {
        // ClipData and android.content.ClipboardManager exist only from Honeycomb on; older
        // devices use the text clipboard, and no toast is shown there.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            // Old API version
            ClipboardManager clipboard = (ClipboardManager) mainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(tvTrackTitle.getText());
        } else {
            // New API version
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) mainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Track title", tvTrackTitle.getText());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(mainActivity, R.string.toast_copied, Toast.LENGTH_SHORT).show();
        }
    } // copyTrackTitleToClipboard

    // stuff for fragment lifecycle
    // remember and restore a visibility status of the details view
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the details visibility, since the retained fragment's views are rebuilt after a
        // configuration change.
        outState.putBoolean(Const.KEY_SHOW_DETAILS, svDetails.getVisibility() == View.VISIBLE);
    } // onSaveInstanceState

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if(savedInstanceState != null){
            // Only a true flag changes anything. Otherwise the scroll view keeps whatever
            // visibility it already has.
            boolean showDetails = savedInstanceState.getBoolean(Const.KEY_SHOW_DETAILS, false);
            if(showDetails) {
                svDetails.setVisibility(View.VISIBLE);
            }
        }
    } // onViewStateRestored

} // class MainFragment
