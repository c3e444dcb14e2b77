/*
 * Lets an activity register for radio service updates, unregister, and read the playback state.
 */
package com.zenritec.simpleradioplayer.interfaces;

import android.app.Activity;

public interface IRadioServiceCallback {

    void registerActivity(Activity activity, IRadioServiceListenerCallback listenerCallback);
    void unregisterActivity(Activity activity);
    String getRadioState();

}
