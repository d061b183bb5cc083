package mobi.ixvavio.rnd.widgets;

import android.app.Activity;
import android.os.Parcelable;

/**
 * The undo bar's listener types, and the bar of one activity. ChatsFragment listens for undo, hide
 * and clear; it closes chats straight away and shows no bar, so clearing finds none to remove.
 */
public class UndoBarController {

    public interface UndoListener {
        void onUndo(Parcelable token);
    }

    public interface AdvancedUndoListener extends UndoListener {
        void onHide(Parcelable token);

        void onClear(Parcelable[] tokens);
    }

    public static class UndoBar {

        public UndoBar(Activity activity) {
        }

        /**
         * Removes the bar this activity shows; none is ever shown.
         */
        public void clear() {
        }
    }
}
