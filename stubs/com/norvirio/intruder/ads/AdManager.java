/*
 * Stand-in for the ad service, which is not rebuilt here: it shows no ads. MainActivity and
 * HelpActivity start and stop it as they would the real one.
 */
package com.norvirio.intruder.ads;

import android.app.Activity;

public class AdManager {

    public AdManager(Activity activity) {
    }

    public void start() {
    }

    public void stop() {
    }
}
