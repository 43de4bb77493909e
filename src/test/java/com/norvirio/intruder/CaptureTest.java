/*
 * Robolectric tests of the capture flow from end to end. A failed unlock, reported by
 * DeviceAdminReceiver or by an app-lock broadcast, starts CameraCaptureService. The test then runs
 * the service by hand so it writes a JPEG into IntruderStorage's folder. A later successful unlock
 * posts one notification, and that notification opens MainActivity. FailedAttempts replaces
 * DevicePolicyManager's failed-attempt count with a static field, which each test sets before it
 * sends a failure. Preferences are written straight into the file the settings screen uses.
 */
package com.norvirio.intruder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.norvirio.intruder.core.CameraCaptureService;
import com.norvirio.intruder.receiver.DeviceAdminReceiver;
import com.norvirio.intruder.ui.MainActivity;

import java.io.File;
import java.io.FilenameFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The Config line installs the FailedAttempts shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CaptureTest.FailedAttempts.class)
public class CaptureTest {

    /** The device's part: its count of failed unlock attempts. */
    @Implements(DevicePolicyManager.class)
    public static class FailedAttempts extends ShadowDevicePolicyManager {
        /**
         * Static because the tests never hold the shadow instance; lockScreenFails writes it just
         * before the failure intent.
         */
        static int count;

        @Implementation
        protected int getCurrentFailedPasswordAttempts() {
            return count;
        }
    }

    private Application context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers camera id 0 as front-facing so the service finds a front camera;
        // noPhotoWithoutAFrontCamera replaces it with a back camera.
        ShadowCamera.addCameraInfo(0, front);
        // Runs AsyncTask work at once on the calling thread, so work such as MainActivity's photo
        // loading is done before the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** What the settings screen stores: the attempts list as text, the switches as booleans. */
    static void store(Context context, int key, Object value) {
        // The file name must match the one the app reads its settings from, or the stored values
        // would never be seen.
        SharedPreferences.Editor editor = context.getSharedPreferences(
                "com.norvirio.intruder.prefs.default", Context.MODE_PRIVATE).edit();
        // Booleans are stored as booleans and everything else as toString text, the way a list
        // preference keeps its value; for example 3 is stored as "3".
        if (value instanceof Boolean) {
            editor.putBoolean(context.getString(key), (Boolean) value);
        } else {
            editor.putString(context.getString(key), value.toString());
        }
        // commit writes synchronously, so the value is in place before the next broadcast.
        editor.commit();
    }

    private void lockScreenFails(int attempts) {
        // Sets the count that the receiver will read from DevicePolicyManager, then calls
        // onReceive directly rather than broadcasting.
        FailedAttempts.count = attempts;
        new DeviceAdminReceiver().onReceive(context, new Intent(DeviceAdminReceiver.ACTION_PASSWORD_FAILED));
    }

    private void lockScreenUnlocks() {
        new DeviceAdminReceiver().onReceive(context, new Intent(DeviceAdminReceiver.ACTION_PASSWORD_SUCCEEDED));
    }

    private void appLockSends(String action, int incorrectTimes) {
        // Imitates the app lock's broadcast: the locked app's package and how many wrong entries
        // it saw. The package becomes the photo's file-name prefix.
        context.sendBroadcast(new Intent(action).putExtra("app_name", "com.example.bank")
                .putExtra("incorrect_times", incorrectTimes));
        // Broadcasts are delivered on the main looper, so idling it runs the receiver before this
        // method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The system runs each service the receivers started. */
    private void runStartedServices() {
        Intent started;
        // Drains the queue of start requests. Each request must target CameraCaptureService and is
        // run with start id 1, and the photo file exists once the call returns.
        while ((started = shadowOf(context).getNextStartedService()) != null) {
            assertEquals(CameraCaptureService.class.getName(), started.getComponent().getClassName());
            Robolectric.buildService(CameraCaptureService.class, started).create().startCommand(0, 1);
        }
    }

    private File[] photos() {
        File[] photos = IntruderStorage.getStorageDir().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".jpg");
            }
        });
        // listFiles gives null when the folder does not exist yet; that is read as no photos.
        return photos == null ? new File[0] : photos;
    }

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void lockScreenFailureTakesPhotoAndNextUnlockNotifiesOnce() {
        // A count of 2 matches the default attempts setting, which SettingsTest shows as "2 wrong
        // attempts".
        lockScreenFails(2);
        runStartedServices();

        File[] photos = photos();
        assertEquals(1, photos.length);
        // The 14 digits are the time stamp the service appends to the name.
        assertTrue(photos[0].getName(), photos[0].getName().matches("Lockscreen_\\d{14}\\.jpg"));

        // Two unlocks follow one capture, and the second must not add another notification.
        lockScreenUnlocks();
        lockScreenUnlocks();
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        // The notification's PendingIntent is unpacked so its intent can be checked and then used
        // to start the screen.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());

        // Started with that intent, the screen lists the single photo under the name part of its
        // file name.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, opens).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = (GridView) main.findViewById(R.id.gridView);
        assertEquals(1, grid.getChildCount());
        assertEquals("Lockscreen", ((TextView) grid.getChildAt(0).findViewById(R.id.txtNameApp)).getText().toString());
    }

    @Test
    public void appLockFailureTakesPhotoNamedAfterTheAppAndSuccessNotifies() {
        // The stored count "3" equals the 3 wrong entries the broadcast reports, so a photo is
        // taken.
        store(context, R.string.pref_settings_incorrect_code_entries, 3);
        appLockSends("com.norvirio.intent.action.LOCKER_ACCESS_FAIL", 3);
        runStartedServices();

        File[] photos = photos();
        assertEquals(1, photos.length);
        assertTrue(photos[0].getName(), photos[0].getName().startsWith("com.example.bank_"));

        appLockSends("com.norvirio.intent.action.LOCKER_ACCESS_SUCCESS", 0);
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
    }

    @Test
    public void noPhotoWhenTheCountDiffersOrCaptureIsOff() {
        // Neither count matches the default of 2 (lock screen 1, app lock 3), so nothing is
        // started.
        lockScreenFails(1);
        appLockSends("com.norvirio.intent.action.LOCKER_ACCESS_FAIL", 3);

        // Now both counts match, but both capture switches are off.
        store(context, R.string.pref_settings_your_lock_screen_intruder_selfie, false);
        store(context, R.string.pref_settings_app_lock_intruder_selfie, false);
        lockScreenFails(2);
        appLockSends("com.norvirio.intent.action.LOCKER_ACCESS_FAIL", 2);

        // None of the four failures queued a start request.
        assertNull(shadowOf(context).getNextStartedService());
        lockScreenUnlocks();
        appLockSends("com.norvirio.intent.action.LOCKER_ACCESS_SUCCESS", 0);
        // Since nothing was captured, the successful unlocks post nothing.
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
    }

    @Test
    public void noNotificationWhenSwitchedOffAndTheFlagStillClears() {
        store(context, R.string.pref_settings_show_notification, false);
        // No service is run here; the failure alone is enough for the unlock to have something to
        // report, and with notifications off nothing is posted.
        lockScreenFails(2);
        lockScreenUnlocks();
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());

        // Turning notifications back on does not bring the event back, because the earlier unlock
        // already cleared it.
        store(context, R.string.pref_settings_show_notification, true);
        lockScreenUnlocks();
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
    }

    @Test
    public void noPhotoWithoutAFrontCamera() {
        // Only a back camera is registered, so the service finds no front camera and stops without
        // saving anything.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        lockScreenFails(2);
        runStartedServices();
        assertEquals(0, photos().length);
    }
}
