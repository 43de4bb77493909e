/*
 * Device-admin callbacks that apply the same capture flow to the phone's own lock screen. A failed
 * password is checked against the configured threshold to start CameraCaptureService and set the
 * intruder_phone_lock flag. A successful password shows the intruder notification when that flag
 * is set and notification is enabled, then clears the flag. Enable and disable are only logged.
 */
package com.norvirio.intruder.receiver;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.norvirio.intruder.core.CameraCaptureService;
import com.norvirio.intruder.core.Settings;
import com.norvirio.intruder.util.Analytics;
import com.norvirio.intruder.util.EmailUtils;

/**
 * Device administrator receiver.
 */
public class DeviceAdminReceiver extends android.app.admin.DeviceAdminReceiver {

    @Override
    public void onDisabled(Context context, Intent intent) {
        super.onDisabled(context, intent);
        Log.d("AdminReceiver", "onDisabled");
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        Log.d("AdminReceiver", "onEnabled");
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent) {
    }

    @Override
    public void onPasswordFailed(Context context, Intent intent) {
        super.onPasswordFailed(context, intent);
        if (intent != null) {
            Log.d("AdminReceiver", "Password failed");
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // DevicePolicyManager reports the number of consecutive failures since the last
            // successful unlock, so over one streak it goes 1, 2, 3.
            int failedAttempts = dpm.getCurrentFailedPasswordAttempts();
            Log.i("AdminReceiver", "Password failed attempts: " + failedAttempts);

            //load settings
            Settings settings = new Settings(context);

            //take a picture ?
            if (settings.phoneLockEnabled && settings.failedAttemptsToCapture == failedAttempts) {
                // Equality means a threshold of 3 triggers on the third failure only. Null is
                // passed because no app name applies to the phone lock.
                CameraCaptureService.startRecordingService(context, null);
                Analytics analytics = new Analytics(context);
                analytics.putFlag("intruder_phone_lock", true);
            }
        }
    }

    @Override
    public void onPasswordSucceeded(Context context, Intent intent) {
        Log.d("AdminReceiver", "Password succeeded");

        Settings settings = new Settings(context);
        Analytics analytics = new Analytics(context);

        if (settings.phoneLockEnabled) {
            if (analytics.getFlag("intruder_phone_lock")) {
                if (settings.showNotification)
                    EmailUtils.showIntruderNotification(context);
                // Clearing the flag means the notification appears once per captured intrusion,
                // not on every later unlock.
                analytics.putFlag("intruder_phone_lock", false);
            }
        }
    }

}
