package mobi.ixvavio.rnd;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Helpers of the chat and buddy tests: conversations and buddies that other phones make on the
 * server, lists laid out as the screen shows them, and waits for rows and toasts.
 */
public abstract class ChatTestBase extends AppTestBase {

    /** The author shouts, the replier (whom the test marks paid) replies: the new conversation's id. */
    protected String conversation(Device author, Device replier, String reply) throws Exception {
        author.call("send/shoutout", "text", "hi from " + author.nickname);
        server.markSubscribed(replier.phone, null);
        replier.call("send/shoutout-reply", "shoutout_id", last(server.shoutouts()).id, "text", reply);
        return last(server.conversations()).id;
    }

    /** The two become buddies: a asks in a new conversation, b accepts. */
    protected void buddies(Device a, Device b) throws Exception {
        String id = conversation(a, b, "hi " + a.nickname);
        a.call("buddy-list/add-buddy", "conversation_id", id);
        b.call("buddy-list/accept-buddy", "contacts_request_id", last(server.conversations()).requestId, "accept", "true",
                "conversation_id", id);
    }

    /** The user's profile picture, which the server serves but whose bytes are no image: its code. */
    protected String unreadablePicture(Device owner) throws Exception {
        String code = owner.call("media/upload-media", "picture", "bm90IGEgcGljdHVyZQ==").getAsJsonArray("items").get(0)
                .getAsJsonObject().get("code").getAsString();
        server.approvePicture(code);
        owner.call("media/choose-profile-pic", "code", code);
        return code;
    }

    protected static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    /** Waits for the list to hold count rows, then lays it out as a screen does, so that they are its children. */
    protected static ListView rows(final ListView list, final int count) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == count;
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    protected static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    protected static void awaitToast(final String text) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }
}
