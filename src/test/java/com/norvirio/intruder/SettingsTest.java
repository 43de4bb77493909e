/*
 * Robolectric tests of the settings screen, reached the way a user reaches it: MainActivity's
 * settings item starts UserSettingActivity, whose SettingsFragment holds the preferences. The
 * tests drive preferences by key and read dialogs through ShadowAlertDialog. They check what the
 * screen shows and what ends up in Settings, in the change-log store and in DevicePolicyManager.
 * setUp clears DeviceAdminUtil's static policy manager and admin component before each test.
 */
package com.norvirio.intruder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.norvirio.intruder.core.Settings;
import com.norvirio.intruder.receiver.DeviceAdminReceiver;
import com.norvirio.intruder.ui.MainActivity;
import com.norvirio.intruder.ui.PrivacyPolicyActivity;
import com.norvirio.intruder.ui.SettingsFragment;
import com.norvirio.intruder.ui.UserSettingActivity;
import com.norvirio.intruder.util.ChangeLogDialog;
import com.norvirio.intruder.util.DeviceAdminUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Context context;
    private UserSettingActivity activity;
    private SettingsFragment fragment;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        DeviceAdminUtil.setPolicyManager(null);
        DeviceAdminUtil.setAdminComponent(null);
    }

    /** Opens the settings from the main screen's menu. */
    private void open() {
        // Opening goes through the main screen's menu, so the intent used is the one the app
        // builds.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_setting);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(UserSettingActivity.class.getName(), opened.getComponent().getClassName());
        activity = Robolectric.buildActivity(UserSettingActivity.class, opened).setup().get();
        // Fragment transactions commit later on the main looper, so idling must come before the
        // fragment is looked up in android.R.id.content.
        shadowOf(Looper.getMainLooper()).idle();
        fragment = (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private Preference preference(int key) {
        return fragment.findPreference(context.getString(key));
    }

    private void click(int key) {
        // Clicking with the root screen acts like a user tap, running the preference's handler and
        // any dialog it opens.
        preference(key).performClick(fragment.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String shownHtml(AlertDialog dialog) {
        // The dialogs load their HTML into the WebView wv_main, and the last loadDataWithBaseURL
        // call holds the text shown.
        return shadowOf((WebView) dialog.findViewById(R.id.wv_main)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void showsSummariesAndStoresWhatTheReceiversRead() {
        open();
        // The default count of 2 appears in the summary text.
        assertEquals("2 wrong attempts", preference(R.string.pref_settings_incorrect_code_entries).getSummary());
        assertEquals("3.1.0", preference(R.string.pref_settings_button_about_share).getSummary());

        ((ListPreference) preference(R.string.pref_settings_incorrect_code_entries)).setValue("4");
        click(R.string.pref_settings_your_lock_screen_intruder_selfie);

        assertEquals("4 wrong attempts", preference(R.string.pref_settings_incorrect_code_entries).getSummary());
        // A fresh Settings reads what the screen stored: 4 parsed from text, lock screen off, and
        // app lock still at its default of true.
        Settings settings = new Settings(context);
        assertEquals(4, settings.failedAttemptsToCapture);
        assertFalse(settings.phoneLockEnabled);
        assertTrue(settings.appLockEnabled);
    }

    @Test
    public void aStoredCountThatNoEntryNamesLeavesTheSummaryEmpty() {
        // Stored as "9", a value that no list entry has, so the summary stays null instead of
        // showing made-up text.
        CaptureTest.store(context, R.string.pref_settings_incorrect_code_entries, 9);
        open();
        assertNull(preference(R.string.pref_settings_incorrect_code_entries).getSummary());
    }

    @Test
    public void receiverEmailIsPrefilledValidatedAndStored() {
        // With nothing stored, the summary shows the first account name that is a valid address,
        // as EmailUtils.getDefaultEmail picks it.
        shadowOf(AccountManager.get(context)).addAccount(new Account("owner@example.com", "com.example"));
        open();
        assertEquals("owner@example.com", preference(R.string.pref_settings_receiver_email).getSummary());

        click(R.string.pref_settings_receiver_email);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText email = (EditText) dialog.findViewById(R.id.edt_name);
        assertEquals("owner@example.com", email.getText().toString());
        // The OK button follows validation as the text changes: "abc" disables it and a full
        // address enables it.
        email.setText("abc");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        email.setText("me@example.org");
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // Saving the new address updates the summary.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("me@example.org", preference(R.string.pref_settings_receiver_email).getSummary());
    }

    @Test
    public void changeLogShowsTheFullLogAndOkSavesTheVersion() {
        // Marks 3.0.0 as the last version seen; the full log opened from settings still lists
        // every version.
        context.getSharedPreferences("com.norvirio.intruder.changelog", Context.MODE_PRIVATE).edit()
                .putString("com.norvirio.intruder.changelog.key", "3.0.0").commit();
        open();
        click(R.string.pref_settings_button_change_log);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.dialog_title_change_log),
                ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        String html = shownHtml(dialog);
        // Version headers become title divs, bullet entries become a ul list, and at least one
        // entry becomes an ol list.
        assertTrue(html, html.contains("<div class='title'>Version 3.1.0</div>"));
        assertTrue(html, html.contains("<div class='title'>Version 3.0.0</div>\n<div class='list'><ul>\n<li>"));
        assertTrue(html, html.contains("<div class='list'><ol>\n<li>The notification opens the photos</li>\n</ol></div>"));

        // OK records the current version as seen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3.1.0", context.getSharedPreferences("com.norvirio.intruder.changelog", Context.MODE_PRIVATE)
                .getString("com.norvirio.intruder.changelog.key", ""));
    }

    @Test
    public void changeLogDeltaShowsOnlyWhatCameAfterTheLastSeenVersion() {
        // createDialog(false) shows only versions newer than the stored one; with nothing stored,
        // as on a first run, it shows nothing.
        AlertDialog firstRun = (AlertDialog) new ChangeLogDialog(context).createDialog(false);
        firstRun.show();
        assertEquals("", shownHtml(firstRun));

        context.getSharedPreferences("com.norvirio.intruder.changelog", Context.MODE_PRIVATE).edit()
                .putString("com.norvirio.intruder.changelog.key", "3.0.0").commit();
        AlertDialog delta = (AlertDialog) new ChangeLogDialog(context).createDialog(false);
        delta.show();
        // With 3.0.0 stored, only the newer 3.1.0 section remains.
        assertTrue(shownHtml(delta).contains("Version 3.1.0"));
        assertFalse(shownHtml(delta).contains("Version 3.0.0"));
    }

    @Test
    public void privacyPolicyLoadsThePageAndHomeClosesIt() {
        open();
        click(R.string.pref_key_privacy_policy);
        // The settings activity starts the policy page for a result.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PrivacyPolicyActivity.class.getName(), started.intent.getComponent().getClassName());

        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, started.intent).setup().get();
        // The WebView loads the policy link taken from resources.
        assertEquals(context.getString(R.string.link_privacy_policy),
                shadowOf((WebView) policy.findViewById(R.id.lisenceweb)).getLastLoadedUrl());
        // The home item finishes the activity.
        shadowOf(policy).clickMenuItem(android.R.id.home);
        assertTrue(policy.isFinishing());
    }

    @Test
    public void deviceAdminIsAskedForAndTheNoticeShowsOnceActive() {
        open();
        // Opening the settings asks right away for device admin, with request code 9, for this
        // app's receiver.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9, request.requestCode);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        ComponentName admin = request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
        assertEquals(new ComponentName(context, DeviceAdminReceiver.class), admin);

        ShadowAlertDialog.reset();
        // A cancelled result shows no dialog.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Once the admin is active, an OK result shows the notice in an ordinary application
        // window.
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION, notice.getWindow().getAttributes().type);
        assertEquals(context.getString(R.string.admin_device_dialog_title),
                ((TextView) notice.findViewById(R.id.tv_title)).getText().toString());
    }
}
