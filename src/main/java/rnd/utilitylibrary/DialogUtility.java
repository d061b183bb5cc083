package rnd.utilitylibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

/**
 * Error dialogs with one OK button. Nothing is shown unless the context is an Activity that is not
 * finishing. With finishActivity the Activity is finished once the dialog is gone.
 */
public class DialogUtility {

    public static void showErrorDialog(Context context, int messageResource, boolean finishActivity) {
        if (canShow(context)) show(context, context.getString(messageResource), null, finishActivity);
    }

    public static void showErrorDialog(Context context, int messageResource, boolean finishActivity, int titleResource) {
        if (canShow(context)) show(context, context.getString(messageResource), context.getString(titleResource), finishActivity);
    }

    /**
     * The text is shown as given; the worker thread plays no part in the dialog.
     */
    public static void showErrorDialog(Context context, String text, boolean finishActivity, Thread worker) {
        if (canShow(context)) show(context, text, null, finishActivity);
    }

    /**
     * Shows the string resource named by an error code, such as E_NO_INTERNET.
     */
    public static void showErrorDialog(String errorCode, Context context) {
        if (canShow(context)) show(context, getErrorMessage(errorCode, context), null, false);
    }

    // The same lookup as the app's GlobalApp.getErrorMessage: unknown codes give E_GENERAL_ERROR.
    private static String getErrorMessage(String message, Context context) {
        if (message != null && message.contains(" ")) {
            message = message.substring(message.indexOf(" ") + 1);
        }
        if (message != null && message.contains("-")) {
            message = message.replace('-', '_');
        }
        Resources resources = context.getResources();
        try {
            return resources.getString(resources.getIdentifier(message, "string", context.getPackageName()));
        } catch (Exception e) {
            return resources.getString(resources.getIdentifier("E_GENERAL_ERROR", "string", context.getPackageName()));
        }
    }

    private static boolean canShow(Context context) {
        return context instanceof Activity && !((Activity) context).isFinishing();
    }

    private static void show(Context context, String message, String title, boolean finishActivity) {
        final Activity activity = (Activity) context;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null);
        if (title != null) builder.setTitle(title);
        AlertDialog dialog = builder.create();
        if (finishActivity) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    activity.finish();
                }
            });
        }
        dialog.show();
    }
}
