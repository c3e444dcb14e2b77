/*
 * Receives a batch of updates to apply to the user interface.
 */
package com.zenritec.simpleradioplayer.interfaces;

import com.zenritec.simpleradioplayer.containers.UpdatesContainer;

import java.util.ArrayList;

public interface IRadioServiceListenerCallback {

    void updateUI(ArrayList<UpdatesContainer> updatesList);

}
