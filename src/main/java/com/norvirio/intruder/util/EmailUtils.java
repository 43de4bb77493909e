package com.norvirio.intruder.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Patterns;

import com.norvirio.intruder.R;
import com.norvirio.intruder.ui.MainActivity;

import java.io.File;

public class EmailUtils {

	private static final int INTRUDER_NOTIFICATION_ID = 1;

	/**
	 * Tells that an intruder photo was taken; tapping it opens the main screen. A second call
	 * replaces the first notification.
	 */
	public static void showIntruderNotification(Context context) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(android.R.drawable.ic_menu_camera)
				.setContentTitle("Intruder detected")
				.setContentText("Someone failed to unlock your phone. Tap to see the photo.")
				.setContentIntent(pendingIntent)
				.setAutoCancel(true);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(INTRUDER_NOTIFICATION_ID, builder.build());
	}

	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}

	public static boolean isJellyBeanOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	/**
	 * The store's web links open in its app where one is installed, else in a browser.
	 */
	public static void openStoreSearch(Activity activity, String publisher) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://play.google.com/store/search?q=pub:" + Uri.encode(publisher))));
	}

	public static void openStorePage(Activity activity) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW,
				Uri.parse(activity.getString(R.string.link_share_plus) + activity.getPackageName())));
	}

	/**
	 * The first account on the device named by an email address, or "" when there is none.
	 */
	public static String getDefaultEmail(Context context) {
		for (Account account : AccountManager.get(context).getAccounts()) {
			if (isValidEmail(account.name)) {
				return account.name;
			}
		}
		return "";
	}

	public static boolean isValidEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
