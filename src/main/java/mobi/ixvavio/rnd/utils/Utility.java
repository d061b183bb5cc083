package mobi.ixvavio.rnd.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobi.ixvavio.rnd.android.DoLoginActivity;
import mobi.ixvavio.rnd.android.GlobalApp;
import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.android.ShowRegisterActivity;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.domain.SmsMessagesHolder;
import mobi.ixvavio.rnd.utils.asynctasks.GetFeedTask;
import mobi.ixvavio.rnd.utils.asynctasks.RunSettingsTask;

/**
 * Static helpers shared by the screens: the common dialogs, message html, analytics hits and the
 * SMS inbox. The dialogs show only on an Activity that is not finishing.
 */
public final class Utility {

	private static final Pattern IMG_SRC = Pattern.compile("<img[^>]*\\ssrc\\s*=\\s*[\"']([^\"']*)[\"']",
			Pattern.CASE_INSENSITIVE);

	private Utility() {
	}

	/**
	 * Shown for E_NOT_LOGGED_IN: offers the login and register screens.
	 */
	public static void notLoggedInErrorDialog(final Context context) {
		if (!canShowDialog(context)) {
			return;
		}
		new AlertDialog.Builder(context).setMessage(R.string.E_NOT_LOGGED_IN)
				.setPositiveButton(R.string.mainLogin, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						context.startActivity(new Intent(context, DoLoginActivity.class));
					}
				}).setNeutralButton(R.string.mainRegister, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						context.startActivity(new Intent(context, ShowRegisterActivity.class));
					}
				}).setNegativeButton(R.string.feedMenuCancel, null).show();
	}

	/**
	 * Shown for E_REG_INCOMPLETE at login: opens the register screen with the number used to log in.
	 */
	public static void inCompleteRegDialog(final Context context, final String username) {
		if (!canShowDialog(context)) {
			return;
		}
		new AlertDialog.Builder(context).setMessage(R.string.E_REG_INCOMPLETE)
				.setPositiveButton(R.string.mainRegister, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(context, ShowRegisterActivity.class);
						intent.putExtra("username", username);
						context.startActivity(intent);
					}
				}).setNegativeButton(R.string.feedMenuCancel, null).show();
	}

	/**
	 * Reports a caught exception to analytics as a non-fatal exception hit.
	 */
	public static void logCaughtException(Context context, Exception e, String where) {
		((GlobalApp) context.getApplicationContext()).getTracker().send(new HitBuilders.ExceptionBuilder()
				.setDescription(new AnalyticsExceptionParser().getDescription(where, e))
				.setFatal(false)
				.build());
	}

	/**
	 * Sends an analytics event for the subscription screen, e.g. "click_join".
	 */
	public static void trackCTS(Context context, String action) {
		((GlobalApp) context.getApplicationContext()).getTracker().send(new HitBuilders.EventBuilder()
				.setCategory("cts_action")
				.setAction(action)
				.build());
	}

	/**
	 * Shows a full-size picture or a link in a web view, titled e.g. with a nickname.
	 */
	public static void showImageWebDialog(Context context, String url, String title) {
		if (!canShowDialog(context)) {
			return;
		}
		WebView webView = new WebView(context);
		webView.loadUrl(url);
		new AlertDialog.Builder(context).setTitle(title).setView(webView)
				.setPositiveButton(R.string.errorOkButton, null).show();
	}

	/**
	 * Turns a card's expander arrow: back to its resting position when the body collapses, half a
	 * turn when it expands.
	 */
	public static void turn(ImageView expander, boolean collapse) {
		expander.setRotation(collapse ? 0 : 180);
	}

	/**
	 * The src of the first img tag in a message (a pimped shoutout or a gift), or null if there is none.
	 */
	public static String getSrc(String html) {
		if (html == null) {
			return null;
		}
		Matcher matcher = IMG_SRC.matcher(html);
		return matcher.find() ? matcher.group(1) : null;
	}

	/**
	 * The text of a message without its markup, e.g. a gift's caption; blank if there is none.
	 */
	public static String getMsg(String html) {
		if (html == null) {
			return null;
		}
		return html.replaceAll("<[^>]*>", "").trim();
	}

	/**
	 * Offered when the feed is empty while the country filter is on. OK switches the filter off,
	 * then runs the given feed task.
	 */
	public static void changeCountryFilterDialog(final Context context, final GetFeedTask getFeedTask) {
		if (!canShowDialog(context)) {
			return;
		}
		new AlertDialog.Builder(context).setMessage(R.string.changeCountryFilterCheck)
				.setPositiveButton(R.string.feedMenuOk, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Tasks run one after another, so the feed is fetched with the filter off.
						RunSettingsTask runSettingsTask = new RunSettingsTask(context, "toggleCountryFilter");
						runSettingsTask.execute();
						SessionManager.getInstance().addAsyncTask(runSettingsTask);
						getFeedTask.execute();
					}
				}).setNegativeButton(R.string.feedMenuCancel, null).show();
	}

	/**
	 * A message whose OK starts the intent, and then finishes the current activity if asked.
	 */
	public static void intentBasedDialog(final Context context, int messageRes, final Intent intent,
			final boolean finishActivity) {
		if (!canShowDialog(context)) {
			return;
		}
		new AlertDialog.Builder(context).setMessage(messageRes)
				.setPositiveButton(R.string.feedMenuOk, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						context.startActivity(intent);
						if (finishActivity) {
							((Activity) context).finish();
						}
					}
				}).setNegativeButton(R.string.feedMenuCancel, null).show();
	}

	/**
	 * The newest count messages of the SMS inbox, newest first.
	 */
	public static List<SmsMessagesHolder> readSmsInbox(Context context, int count) {
		List<SmsMessagesHolder> messages = new ArrayList<SmsMessagesHolder>();
		Cursor cursor = context.getContentResolver().query(Uri.parse("content://sms/inbox"),
				new String[] { "body", "address" }, null, null, "date DESC");
		if (cursor != null) {
			try {
				while (messages.size() < count && cursor.moveToNext()) {
					messages.add(new SmsMessagesHolder(cursor.getString(0), cursor.getString(1)));
				}
			} finally {
				cursor.close();
			}
		}
		return messages;
	}

	/**
	 * The inbox message at a position of readSmsInbox's order.
	 */
	public static SmsMessagesHolder readSmsAt(Context context, int position) {
		return readSmsInbox(context, position + 1).get(position);
	}

	private static boolean canShowDialog(Context context) {
		return context instanceof Activity && !((Activity) context).isFinishing();
	}
}
