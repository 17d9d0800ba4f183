package dates;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Date;

/**
 * A date relative to today in the device's language ("Today", "Yesterday", "3 days ago"; older
 * dates as a date), by android.text.format.DateUtils.
 */
public final class RelativeDateFormatter {
	private RelativeDateFormatter() {
	}

	public static String format(Context context, Date date) {
		// A resolution of one day gives "Today" rather than hours. The context is not used, and a
		// null date throws NullPointerException.
		return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
				DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR).toString();
	}

	public static String formatDate(Context context, Date date) {
		return format(context, date);
	}
}
