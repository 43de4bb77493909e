package com.norvirio.intruder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start (see README): Robolectric starts the launcher activity named in the manifest, as the
 * phone would, after copying the .jpg files of the folder given as -Dstart.folder into the photo
 * folder; then it prints what the main screen shows. Left out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        File photos = IntruderStorage.getStorageDir();
        photos.mkdirs();
        String folder = System.getProperty("start.folder", "");
        File[] files = folder.isEmpty() ? new File[0] : new File(folder).getAbsoluteFile().listFiles();
        for (File file : files) {
            if (file.getName().endsWith(".jpg")) {
                File copy = new File(photos, file.getName());
                Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
                // On the phone a photo's file time is the time in its name.
                try {
                    String time = file.getName().split("_")[1].substring(0, 14);
                    copy.setLastModified(new SimpleDateFormat("yyyyMMddHHmmss").parse(time).getTime());
                } catch (Exception e) {
                }
            }
        }

        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        if (activity.findViewById(R.id.layout_no_folder).getVisibility() == View.VISIBLE) {
            System.out.println(activity.getString(R.string.no_photos));
        }
        GridView grid = (GridView) activity.findViewById(R.id.gridView);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            System.out.println(((TextView) cell.findViewById(R.id.txtNameApp)).getText() + "  "
                    + ((TextView) cell.findViewById(R.id.txtDate)).getText());
        }
    }
}
