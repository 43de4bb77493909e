/*
 * Reacts to two app-locker broadcasts. On a failed unlock with app lock on, it calls
 * CameraCaptureService once the failure count reaches the configured threshold, and sets the
 * intruder_app_lock flag. On a later successful unlock, it shows the intruder notification if that
 * is enabled and clears the flag. Settings and Analytics are rebuilt on every broadcast, so the
 * flag is the only state linking the two actions.
 */
package com.norvirio.intruder.receiver;

import android.content.Context;
import android.content.Intent;

import com.norvirio.intruder.R;
import com.norvirio.intruder.core.CameraCaptureService;
import com.norvirio.intruder.core.Settings;
import com.norvirio.intruder.util.Analytics;
import com.norvirio.intruder.util.EmailUtils;

public class BroadcastReceiver extends android.content.BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            try {

                //load settings
                Settings settings = new Settings(context);
                Analytics analytics = new Analytics(context);

                if ("com.norvirio.intent.action.LOCKER_ACCESS_FAIL".equals(intent.getAction())) {
                    if (settings.appLockEnabled) {
                        String packageName = intent.getStringExtra("app_name");
                        // The count comes from the sender. When the extra is absent, the
                        // pref_def_incorrect_code_entries resource value is used instead.
                        int incorrectTimes = intent.getIntExtra("incorrect_times", context.getResources().getInteger(R.integer.pref_def_incorrect_code_entries));
                        //take a picture ?
                        if (settings.failedAttemptsToCapture == incorrectTimes) {
                            // This runs on equality, not >=. With a threshold of 3, only the third
                            // failure starts a capture, and a fourth in the same streak does not.
                            CameraCaptureService.startRecordingService(context, packageName);
                            analytics.putFlag("intruder_app_lock", true);
                        }
                    }

                } else if ("com.norvirio.intent.action.LOCKER_ACCESS_SUCCESS".equals(intent.getAction())) {
                    if (settings.appLockEnabled) {
                        if (analytics.getFlag("intruder_app_lock")) {
                            if (settings.showNotification) {
                                EmailUtils.showIntruderNotification(context);
                            }
                            analytics.putFlag("intruder_app_lock", false);
                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure while reading settings or starting the service is printed and
                // swallowed, so onReceive still returns normally.
                ex.printStackTrace();
            }
        }
    }
}
