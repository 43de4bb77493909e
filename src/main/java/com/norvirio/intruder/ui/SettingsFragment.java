/*
 * Shows the app's settings screen from an XML preference resource backed by a private named
 * preference file, and keeps two summaries in step with the stored values. onActivityCreated must
 * run first: it sets the context, string helper, editor and preference fields that the other
 * methods read, then asks for device admin rights. Clicks on the receiver email, change log and
 * privacy policy entries go through onPreferenceClick, which opens an edit dialog, the change log
 * or a policy activity. Saving from the email dialog writes the preference, which fires
 * onSharedPreferenceChanged and so refreshes the summaries through updateSummaries.
 */
package com.norvirio.intruder.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.norvirio.intruder.R;
import com.norvirio.intruder.util.ChangeLogDialog;
import com.norvirio.intruder.util.DeviceAdminUtil;
import com.norvirio.intruder.util.ResourceStringHelper;
import com.norvirio.intruder.util.EmailUtils;
import com.norvirio.intruder.receiver.DeviceAdminReceiver;

public class SettingsFragment extends PreferenceFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener,
		OnPreferenceClickListener {
	private InputMethodManager inputMethodManager;
	Context context = null;
	PreferenceScreen changeLogPreference;
	PreferenceScreen aboutSharePreference;
	/**
	 * Both are set in onActivityCreated; the email dialog commits the new receiver address through
	 * this shared editor.
	 */
	SharedPreferences sharedPreferences;
	SharedPreferences.Editor preferencesEditor;
	private Preference receiverEmailPreference;
	private ListPreference incorrectCodePreference;
	private PreferenceScreen privacyPolicyPreference;

	private ResourceStringHelper stringHelper;

	/**
	 * Sets the incorrect code list summary to the label matching its stored value, but only when
	 * key names that list preference; any other key leaves the summary alone.
	 */
	private void updateIncorrectCodeSummary(String key) {
		// Don't update the summary if no preference key is given
		if (key.equals("")) {
			return;
		}

		// Don't update the summary if the fragment is not attached
		if (isAdded() == false) {
			return;
		}

		if (key.equals(getResources().getString(
				R.string.pref_settings_incorrect_code_entries))) {
			String inCorrectCodeString = incorrectCodePreference.getValue();

			// Set incorrect code entries in the preference summary
			int index = incorrectCodePreference.findIndexOfValue(inCorrectCodeString);
			// findIndexOfValue returns -1 when the stored value matches no entry (for example
			// before any value is saved); the summary is then left as it is. The value array and
			// this entry array must stay the same length and order.
			CharSequence[] entries = context.getResources().getTextArray(
					R.array.incorrect_password_entries_name);
			if (index >= 0) {
				// For example, if the stored value is the second item of the value array, index is
				// 1 and the summary becomes the second label of incorrect_password_entries_name.
				incorrectCodePreference.setSummary(entries[index]);
			}
		}
	}

	/**
	 * Runs after setup and after each preference change; the email summary is read with
	 * EmailUtils.getDefaultEmail passed to the string helper as the fallback value.
	 */
	private void updateSummaries() {
		updateIncorrectCodeSummary(context.getResources().getString(R.string.pref_settings_incorrect_code_entries));

		String value = stringHelper.getString(R.string.pref_settings_receiver_email, EmailUtils.getDefaultEmail(context));

		receiverEmailPreference.setSummary(value);
	}

	/**
	 * Builds, but does not show, a dialog whose text field is prefilled with the current receiver
	 * address and fully selected, so typing replaces it. mcontext must be an Activity, because its
	 * layout inflater is used.
	 */
	public Dialog createEmailDialog(final Context mcontext) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mcontext);
		final View view = ((Activity) mcontext).getLayoutInflater().inflate(R.layout.dialog_create_rename, null);
		builder.setView(view);

		String value = stringHelper.getString(R.string.pref_settings_receiver_email, EmailUtils.getDefaultEmail(context));

		((TextView) view.findViewById(R.id.tv_title)).setText("Change receiver email");

		final EditText edtName = (EditText) view.findViewById(R.id.edt_name);

		// The keyboard request is delayed inside showKeyboard, so it runs after the caller has
		// shown the dialog.
		showKeyboard(edtName);

		builder.setPositiveButton(R.string.okay,  new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String email = edtName.getText().toString().trim();
				// The trimmed text is committed at once; the change listener then refreshes the
				// email summary.
				preferencesEditor.putString(getResources().getString(R.string.pref_settings_receiver_email), email);
				preferencesEditor.commit();
			}
		}).setNegativeButton(R.string.cancel,  new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});


		// The dialog must exist before the watcher is added, because the watcher reaches the OK
		// button through it, and getButton only returns that button after the dialog has been
		// shown.
		final AlertDialog dialog = builder.create();
		edtName.setText(value);
		edtName.setSelection(0, value.length());
		// Enable the OK button only while the entered text is a valid email
		edtName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each edit rechecks the whole text, so the button state follows the current
				// content rather than the single change.
				if (!EmailUtils.isValidEmail(edtName.getText().toString())) {
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				} else {
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// This comes before the dialog's content is set up, which happens when it is first shown,
		// so it is done here before returning.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(true);

		return dialog;
	}

	/**
	 * prepare is called with the activity before requestDeviceAdmin; onActivityCreated calls this
	 * each time the fragment's activity is created.
	 */
	public void enableDeviceAdmin() {
		DeviceAdminUtil.prepare(getActivity());
		DeviceAdminUtil.requestDeviceAdmin(getActivity(),
				DeviceAdminReceiver.class);
	}

	/**
	 * Waits 300 ms on a Handler bound to the calling thread's looper, then asks the input method
	 * to show the keyboard for view on the UI thread.
	 */
	public void showKeyboard(final View view) {

		Handler handler = new Handler();

		handler.postDelayed(new Runnable() {

			@Override
			public void run() {

				((Activity) context).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (context != null && view != null) {
							inputMethodManager.showSoftInput(view, 0);
						}

					}
				});

			}
		}, 300);
	}

	/**
	 * Builds a one-button notice about device admin; a touch outside does not dismiss it, so only
	 * OK closes it.
	 */
	public Dialog createAdminDialog(final Context mcontext) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mcontext);
		LayoutInflater inflater = (LayoutInflater) mcontext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(
				R.layout.dialog_simple_text_view_uninstalled, null);

		builder.setView(view);

		TextView title = (TextView) view.findViewById(R.id.tv_title);
		title.setText(R.string.admin_device_dialog_title);

		TextView message = (TextView) view
				.findViewById(R.id.tv_android_id);
		message.setText(R.string.admin_device_dialog_message);

		builder.setPositiveButton(R.string.okay,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}

				});

		final AlertDialog dialog = builder.create();

		// The window type has to be set before show; it places the dialog in a system window layer
		// rather than the activity's. Without the overlay right (asked for from Android 6 on) the
		// system refuses that layer, so the dialog then stays the activity's.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| android.provider.Settings.canDrawOverlays(mcontext)) {
			dialog.getWindow().setType(
					WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
		}
		// Pan mode shifts the window instead of resizing it when a keyboard opens.
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		context = getActivity();

		stringHelper = new ResourceStringHelper(getActivity());

		PreferenceManager pref = this.getPreferenceManager();
		// These two calls must come before addPreferencesFromResource, so that the inflated
		// preferences read and write the named private file and not the default one.
		pref.setSharedPreferencesName("com.norvirio.intruder.prefs.default");
		pref.setSharedPreferencesMode(Context.MODE_PRIVATE);
		addPreferencesFromResource(R.xml.activity_setting);
		sharedPreferences = pref.getSharedPreferences();
		preferencesEditor = pref.getSharedPreferences().edit();
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		inputMethodManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// Keys come from string resources and must match the keys used in activity_setting.xml for
		// these lookups to find the preferences.
		receiverEmailPreference = getPreferenceScreen().findPreference(getResources().getString(R.string.pref_settings_receiver_email));
		receiverEmailPreference.setOnPreferenceClickListener(this);

		String value = stringHelper.getString(R.string.pref_settings_receiver_email, EmailUtils.getDefaultEmail(context));
		receiverEmailPreference.setSummary(value);

		incorrectCodePreference = 
				(ListPreference) getPreferenceScreen()
						.findPreference(
								getResources()
										.getString(
												R.string.pref_settings_incorrect_code_entries));

		changeLogPreference = (PreferenceScreen) this
				.findPreference(getResources().getString(
						R.string.pref_settings_button_change_log));
		changeLogPreference.setOnPreferenceClickListener(this);

		aboutSharePreference = (PreferenceScreen) this
				.findPreference(getResources().getString(
						R.string.pref_settings_button_about_share));
		aboutSharePreference.setSummary("3.1.0");

		privacyPolicyPreference = (PreferenceScreen) this
				.findPreference(getResources().getString(
						R.string.pref_key_privacy_policy));
		privacyPolicyPreference.setOnPreferenceClickListener(this);
		this.getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

		updateSummaries();

		// The request is made on every activity creation; its result comes back through
		// onActivityResult.
		enableDeviceAdmin();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent intentData) {
		// Only request code 9 is handled here: when admin rights are active afterward, the admin
		// notice is shown; every code also reaches the superclass.
		if (requestCode == 9) {
			boolean isAdmin = DeviceAdminUtil.isAdminActive();
			Log.e("SettingsDebug", "DeviceAdminUtil.DEVICE_ADMIN_REQUEST  = ");

			if (isAdmin) {
				createAdminDialog(getActivity()).show();
			}
		}
		super.onActivityResult(requestCode, resultCode, intentData);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onActivityCreated, so a destroyed fragment receives no
		// further change callbacks.
		sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		final String key = preference.getKey();
		// check preference is change log clicked
		final String keyChangeLog = getString(R.string.pref_settings_button_change_log);

		final String privacyPolicy = getResources().getString(R.string.pref_key_privacy_policy);

		if (key.equals(getString(R.string.pref_settings_receiver_email))) {
			Log.e("SettingsDebug", "keyCheckedShowInGallery.DEVICE_ADMIN_REQUEST  = ");

			Dialog emailDialog = createEmailDialog(getActivity());
			emailDialog.show();
		} else if (key.equals(keyChangeLog)) {
			new ChangeLogDialog(context).showChangeLog(true);
		} else if (key.equals(privacyPolicy)) {
			// Request code 1000 is not checked in onActivityResult, so the policy screen's result
			// only reaches the superclass.
			startActivityForResult(new Intent(getActivity(),
					PrivacyPolicyActivity.class), 1000);
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * The key is not checked, so any change, including one to an unrelated preference, refreshes
	 * both summaries.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Update the summaries for the new values
		updateSummaries();
	}

}
