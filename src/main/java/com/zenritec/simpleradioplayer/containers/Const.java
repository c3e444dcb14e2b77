/*
 * Holds the constants the app shares: a log tag, the fallback stream address, preference and
 * bundle keys, playback state strings, stream metadata field names and integer codes for kinds of
 * update.
 */
package com.zenritec.simpleradioplayer.containers;

public abstract class Const {

    public static final String LOG_TAG = "radiodev.LOG_TAG";
    /**
     * BaseActivity.onLoadFinished falls back to this URL when no channel URL has been saved in
     * preferences.
     */
    public static final String DEFAULT_RADIO_STREAM = "http://online-kissfm.tavrmedia.ua/KissFM_Live";
    /**
     * Key in the default shared preferences for the URL of the channel last picked in the drawer;
     * BaseActivity treats an empty value as meaning no channel has been chosen yet.
     */
    public static final String SP_SELECTED_URL = "SP_SELECTED_URL";

    public static final String KEY_SHOW_DETAILS = "KEY_SHOW_DETAILS";

    public static final String STATE_WAIT = "STARTED";
    public static final String STATE_PLAYING = "PLAYING";
    public static final String STATE_STOPPED = "STOPPED";

    // metadata fields
    public static final String META_NAME         = "icy-name";
    public static final String META_GENRE        = "icy-genre";
    public static final String META_URL          = "icy-url";
    public static final String META_CONTENT_TYPE = "Content-Type";
    public static final String META_AUDIO_INFO   = "ice-audio-info";
    public static final String META_BIT_RATE     = "icy-br";
    public static final String META_SERVER       = "Server";
    public static final String META_DESCRIPTION  = "icy-description";
    public static final String META_TRACK_TITLE  = "StreamTitle";
    
    // update types
    public static final int UPDATE_STATE        = 1;
    public static final int UPDATE_CONTENT_TYPE = 2;
    public static final int UPDATE_AUDIO_INFO   = 3;
    public static final int UPDATE_BIT_RATE     = 4;
    public static final int UPDATE_DESCRIPTION  = 5;
    public static final int UPDATE_GENRE        = 6;
    public static final int UPDATE_NAME         = 7;
    public static final int UPDATE_URL          = 8;
    public static final int UPDATE_SERVER       = 9;
    public static final int UPDATE_TRACK_TITLE  = 10;

    // channel keys
    public static final String CHANNEL_ID_KEY = "CHANNEL_ID_KEY";
    public static final String CHANNEL_URL_KEY = "CHANNEL_URL_KEY";
    public static final String CHANNEL_NAME_KEY = "CHANNEL_NAME_KEY";
    
}
