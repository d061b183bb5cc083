/*
 * Checks closing chats from the chat list: Alice has two conversations; pressing the trash button
 * with nothing ticked only shows a toast, while ticking select-all and confirming closes both.
 * Afterwards the list is empty, Alice's id is in every conversation's left list, the empty-chats
 * text shows, and the select-all box and trash button are hidden.
 */
package mobi.ixvavio.rnd.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import apiserver.Model;
import mobi.ixvavio.rnd.ChatTestBase;
import mobi.ixvavio.rnd.android.MainFragmentActivity;
import mobi.ixvavio.rnd.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ChatListManagerTest extends ChatTestBase {

    @Test
    public void closingEveryTickedChatLeavesTheEmptyViewWhileNothingTickedClosesNothing() throws Exception {
        Device alice = user("27820000001", "Alice", "female");
        conversation(alice, user("27820000002", "Bob", "male"), "hi Alice");
        conversation(alice, user("27820000003", "Carol", "female"), "hello Alice");
        loginApp(alice);
        MainFragmentActivity main = launch(MainFragmentActivity.class, new Intent().putExtra("showTab", 3));
        ListView list = rows((ListView) main.findViewById(R.id.listViewId), 2);
        View trash = main.findViewById(R.id.deleteChatsButton);
        CheckBox selectAll = (CheckBox) main.findViewById(R.id.selectAll);

        // Clearing earlier dialogs lets the null check below see only what the first trash click
        // opened.
        ShadowAlertDialog.reset();
        trash.performClick();
        awaitToast(main.getString(R.string.selectChatsToClose));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        selectAll.setChecked(true);
        trash.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitToast("Conversations closed");
        assertEquals(0, list.getAdapter().getCount());
        for (Model.Conversation c : server.conversations()) {
            // Each conversation on the server must list Alice's id in left, not only those shown
            // in the list.
            assertTrue(c.left.contains(server.user(alice.phone).id));
        }
        awaitText(main, main.getString(R.string.emptyChatsBold));
        assertEquals(View.GONE, selectAll.getVisibility());
        assertEquals(View.GONE, trash.getVisibility());
    }
}
