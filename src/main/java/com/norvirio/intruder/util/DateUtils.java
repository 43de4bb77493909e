/*
 * Turns a past Date into a short English phrase relative to now, choosing the largest nonzero unit
 * among days, hours, minutes and seconds.
 */
package com.norvirio.intruder.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
	public static String relativeTime(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		String date1 = sdf.format(date);

		String date2 = sdf.format(Calendar.getInstance().getTime());

		Date d1 = null;
		Date d2 = null;

		// Formatting and then parsing both instants through a whole-second pattern drops their
		// milliseconds before the difference is taken.
		try {
			d1 = sdf.parse(date1);
			d2 = sdf.parse(date2);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// in milliseconds
		long diff = d2.getTime() - d1.getTime();

		long diffSeconds = diff / 1000;
		// Minutes and hours are remainders within the next larger unit. For a difference of
		// 3,720,000 ms, hours is 1 and minutes is 2, giving "1 hr ago".
		long diffMinutes = diff / (60 * 1000) % 60;
		long diffHours = diff / (60 * 60 * 1000) % 24;
		long diffDays = diff / (24 * 60 * 60 * 1000);

		// Stays null when the difference is under one second or negative.
		String resStr = null;
		if (diffDays > 0) {
			if(diffDays == 1) {
				resStr = diffDays + " day ago ";
			} else {
				resStr = diffDays + " days ago ";
			}
		} else {
			if (diffHours > 0) {
				if(diffHours == 1) {
					resStr = diffHours + " hr ago";
				} else {
					resStr = diffHours + " hrs ago";
				}
				
			} else {
				if (diffMinutes > 0) {
					if (diffMinutes == 1) {
						resStr = diffMinutes+" min ago";
					} else {
						resStr = diffMinutes+" mins ago";
					}
				} else {
					if (diffSeconds > 0) {
						resStr = diffSeconds+" secs ago";
					}
				}
			}
		}
		return resStr;
	}

}
