package mobi.ixvavio.rnd.widgets;

import android.app.Activity;
import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import mobi.ixvavio.rnd.android.R;

/**
 * A bar at the bottom of an activity with a message and an Undo button. Undo hides the bar and
 * calls onUndo; otherwise the bar hides by itself after a few seconds and calls onHide. A bar that
 * is cleared, or replaced by a new one, calls onClear.
 */
public class UndoBarController extends LinearLayout {

    private static final long HIDE_DELAY = 5000;

    public interface UndoListener {
        void onUndo(Parcelable token);
    }

    public interface AdvancedUndoListener extends UndoListener {
        void onHide(Parcelable token);

        void onClear(Parcelable[] tokens);
    }

    private UndoListener listener;
    private Parcelable token;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            remove();
            if (listener instanceof AdvancedUndoListener) {
                ((AdvancedUndoListener) listener).onHide(token);
            }
        }
    };

    public UndoBarController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void remove() {
        removeCallbacks(hideRunnable);
        ((ViewGroup) getParent()).removeView(this);
    }

    private void clear() {
        remove();
        if (listener instanceof AdvancedUndoListener) {
            ((AdvancedUndoListener) listener).onClear(new Parcelable[]{token});
        }
    }

    /**
     * Shows and clears the undo bar of one activity.
     */
    public static class UndoBar {

        private final Activity activity;

        public UndoBar(Activity activity) {
            this.activity = activity;
        }

        public void show(CharSequence message, UndoListener listener, Parcelable token) {
            clear();
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            final UndoBarController bar = (UndoBarController) LayoutInflater.from(activity).inflate(R.layout.undobar, content, false);
            bar.listener = listener;
            bar.token = token;
            ((TextView) bar.findViewById(R.id.undobar_message)).setText(message);
            bar.findViewById(R.id.undobar_button).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    bar.remove();
                    bar.listener.onUndo(bar.token);
                }
            });
            content.addView(bar);
            bar.postDelayed(bar.hideRunnable, HIDE_DELAY);
        }

        /**
         * Hides the bar this activity shows, if any, and calls its listener's onClear.
         */
        public void clear() {
            UndoBarController bar = (UndoBarController) activity.findViewById(R.id.undobar);
            if (bar != null) {
                bar.clear();
            }
        }
    }
}
