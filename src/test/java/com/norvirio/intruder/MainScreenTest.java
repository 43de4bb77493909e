/*
 * Robolectric tests of the photo list screen and its menu. Each test writes empty .jpg files into
 * IntruderStorage's folder, with names and modification times like those CameraCaptureService
 * would give them. It then starts MainActivity with AsyncTask work run inline and checks the grid
 * cells, the selection mode and the intents that the menu items start. The selection mode is read
 * from MainActivity's private actionMode field by reflection, so renaming that field breaks these
 * tests. The tests also cover the terms-of-use dialog and device admin removal, sharing
 * preferences with CaptureTest.store.
 */
package com.norvirio.intruder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.norvirio.intruder.receiver.DeviceAdminReceiver;
import com.norvirio.intruder.ui.HelpActivity;
import com.norvirio.intruder.ui.ImageDetailActivity;
import com.norvirio.intruder.ui.MainActivity;
import com.norvirio.intruder.util.DeviceAdminUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Kept long so that the age arithmetic in photo() is done in long.
     */
    private static final long MINUTE = 60 * 1000L;

    private Context context;
    private File folder;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        folder = IntruderStorage.getStorageDir();
        // The folder is created here because photo() writes into it before the activity starts.
        folder.mkdirs();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** A photo as the app saves it, taken ageMinutes ago. */
    private File photo(String name, long ageMinutes) throws IOException {
        // The stamp in the name and the file's modified time are set to the same moment, so the
        // test holds whichever one the screen reads. For example, ageMinutes 5 puts both five
        // minutes back.
        long time = System.currentTimeMillis() - ageMinutes * MINUTE;
        File file = new File(folder, name + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(time)) + ".jpg");
        file.createNewFile();
        file.setLastModified(time);
        return file;
    }

    private MainActivity start() {
        // setup runs the activity through resume; idling the main looper then lets posted work,
        // such as the loaded list, reach the grid.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private String cellText(MainActivity activity, int position, int id) {
        GridView grid = (GridView) activity.findViewById(R.id.gridView);
        return ((TextView) grid.getChildAt(position).findViewById(id)).getText().toString();
    }

    private void longPress(MainActivity activity, int position) {
        GridView grid = (GridView) activity.findViewById(R.id.gridView);
        // Calls the long-click listener directly; the position also serves as the item id.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
    }

    private void tap(MainActivity activity, int position) {
        GridView grid = (GridView) activity.findViewById(R.id.gridView);
        grid.performItemClick(grid.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActionMode actionMode(MainActivity activity) {
        // Reads the private field by its name; it is null whenever no selection mode is open.
        return ReflectionHelpers.getField(activity, "actionMode");
    }

    @Test
    public void listsPhotosNewestFirstWithNamesAndAges() throws IOException {
        // The files are created out of order (2 days, 5 minutes, 3 hours old), so the expected
        // order bank, mail, Lockscreen shows newest first.
        photo("Lockscreen", 2 * 24 * 60);
        photo("com.example.bank", 5);
        photo("com.example.mail", 3 * 60);

        MainActivity activity = start();

        assertEquals(3, ((GridView) activity.findViewById(R.id.gridView)).getChildCount());
        // The cell name is the file name up to the time stamp.
        assertEquals("com.example.bank", cellText(activity, 0, R.id.txtNameApp));
        assertEquals("5 mins ago", cellText(activity, 0, R.id.txtDate));
        assertEquals("com.example.mail", cellText(activity, 1, R.id.txtNameApp));
        assertEquals("3 hrs ago", cellText(activity, 1, R.id.txtDate));
        assertEquals("Lockscreen", cellText(activity, 2, R.id.txtNameApp));
        // Only the day text is trimmed, so spaces around it are tolerated.
        assertEquals("2 days ago", cellText(activity, 2, R.id.txtDate).trim());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_no_folder).getVisibility());
        // Starting the screen leaves a .nomedia file in the photo folder.
        assertTrue(new File(folder, ".nomedia").exists());
    }

    @Test
    public void emptyFolderShowsTheNoPhotosLayout() {
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_no_folder).getVisibility());
    }

    @Test
    public void aNameWithoutTimeShowsWholeAndWithoutAge() throws IOException {
        // A file with no underscore and time stamp is shown under its whole name, extension
        // included, with an empty age.
        new File(folder, "holiday.jpg").createNewFile();
        MainActivity activity = start();
        assertEquals("holiday.jpg", cellText(activity, 0, R.id.txtNameApp));
        assertEquals("", cellText(activity, 0, R.id.txtDate));
    }

    @Test
    public void termsOfUseComeOnceAndFromTheMenu() {
        start();
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(terms.isShowing());
        WebView text = (WebView) terms.findViewById(R.id.wv_main);
        assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("<div class='title'>Terms of use</div>"));
        // Accepting the terms is remembered, so the second start below shows no dialog.
        terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Clearing the latest dialog makes the null check below mean that the second start showed
        // nothing.
        ShadowAlertDialog.reset();
        MainActivity activity = start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The menu item shows the terms again even after they were accepted.
        shadowOf(activity).clickMenuItem(R.id.action_terms_of_use);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void tapOpensThePhotoWithItsNameAndDate() throws IOException {
        photo("Lockscreen", 1);
        File second = photo("com.example.bank", 10);
        MainActivity activity = start();

        // Newest first puts the 1-minute-old photo at 0, so position 1 is the bank photo, and its
        // absolute path travels in "extra_image".
        tap(activity, 1);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(second.getAbsolutePath(), opened.getStringExtra("extra_image"));

        ImageDetailActivity detail = Robolectric.buildActivity(ImageDetailActivity.class, opened).setup().get();
        assertEquals(second.getName(), ((TextView) detail.findViewById(R.id.txtNameApp)).getText().toString());
        // The detail date is the file's modified time in dd/MM/yyyy HH:mm:ss, not the stamp in the
        // name.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(second.lastModified())),
                ((TextView) detail.findViewById(R.id.txtDate)).getText().toString());
    }

    @Test
    public void longPressSelectsTapsToggleAndDeleteRemovesTheChecked() throws IOException {
        File newest = photo("a", 1);
        File middle = photo("b", 2);
        File oldest = photo("c", 3);
        MainActivity activity = start();

        // The long press selects a and opens the mode. The taps then turn b on, c on and b off,
        // which leaves a and c checked and the title "2".
        longPress(activity, 0);
        tap(activity, 1);
        tap(activity, 2);
        tap(activity, 1);
        assertEquals("2", actionMode(activity).getTitle().toString());
        // Checkboxes show while the mode is open.
        assertEquals(View.VISIBLE, ((GridView) activity.findViewById(R.id.gridView)).getChildAt(0)
                .findViewById(R.id.cbx_items).getVisibility());

        // Delete removes only the checked files and closes the mode, leaving b as the one cell.
        actionMode(activity).getMenu().performIdentifierAction(R.id.menu_delete, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(newest.exists());
        assertTrue(middle.exists());
        assertFalse(oldest.exists());
        assertNull(actionMode(activity));
        assertEquals(1, ((GridView) activity.findViewById(R.id.gridView)).getChildCount());
    }

    @Test
    public void editStartsSelectionDeleteAllEmptiesAndBackEndsSelection() throws IOException {
        photo("a", 1);
        photo("b", 2);
        MainActivity activity = start();

        longPress(activity, 0);
        // Back closes the mode and hides the checkboxes again.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(actionMode(activity));
        assertEquals(View.GONE, ((GridView) activity.findViewById(R.id.gridView)).getChildAt(0)
                .findViewById(R.id.cbx_items).getVisibility());

        // Edit opens the mode without any selection. Delete all removes every .jpg, and the empty
        // layout comes back.
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        actionMode(activity).getMenu().performIdentifierAction(R.id.menu_delete_all, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // Only .jpg files are counted, since the .nomedia file stays in the folder.
        assertEquals(0, folder.listFiles((dir, name) -> name.endsWith(".jpg")).length);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_no_folder).getVisibility());
    }

    @Test
    public void editAndDeleteAllBeforeTheFirstLoadFinishes() {
        // An executor that does nothing means the load never finishes, so delete all runs with no
        // list loaded; the test expects only the completion toast.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        actionMode(activity).getMenu().performIdentifierAction(R.id.menu_delete_all, 0);
        assertEquals("Delete completed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpShowsThePhotoFolder() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_help);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), opened.getComponent().getClassName());
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, opened).setup().get();
        // The first help text ends with a space and the folder's absolute path.
        assertTrue(((TextView) help.findViewById(R.id.help_1)).getText().toString()
                .endsWith(" " + folder.getAbsolutePath()));
    }

    @Test
    public void shareRateAndMoreAppsStartTheirIntents() {
        MainActivity activity = start();

        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Share goes through a chooser that wraps ACTION_SEND, whose text is the share-link
        // resource followed by the package name.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.link_share_plus) + "com.norvirio.intruder",
                share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.action_rate);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The rating link ends with details?id= and the package name.
        assertTrue(rate.getDataString().endsWith("details?id=com.norvirio.intruder"));

        shadowOf(activity).clickMenuItem(R.id.action_more_apps);
        Intent moreApps = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, moreApps.getAction());
        // More apps searches by publisher; getQueryParameter decodes the name that openStorePage's
        // sibling encoded, with its "pub:" prefix.
        assertEquals("pub:Sample Dev Team", moreApps.getData().getQueryParameter("q"));
    }

    @Test
    public void uninstallShowsOnlyWithLockScreenCaptureAndRemovesTheAdmin() {
        // A start that never opened the settings.
        DeviceAdminUtil.setPolicyManager(null);
        DeviceAdminUtil.setAdminComponent(null);
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(context, DeviceAdminReceiver.class);
        // The receiver is made an active admin; with lock-screen capture on by default, this shows
        // the uninstall item.
        shadowOf(dpm).setActiveAdmin(admin);

        MainActivity activity = start();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_uninstall).isVisible());
        // Uninstall removes the admin and shows a toast.
        shadowOf(activity).clickMenuItem(R.id.action_uninstall);
        assertFalse(dpm.isAdminActive(admin));
        assertNotNull(ShadowToast.getTextOfLatestToast());

        // With lock-screen capture switched off, the next start hides the item.
        CaptureTest.store(context, R.string.pref_settings_your_lock_screen_intruder_selfie, false);
        activity = start();
        toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.action_uninstall).isVisible());
    }
}
