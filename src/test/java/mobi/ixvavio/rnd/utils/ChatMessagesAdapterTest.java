/*
 * Checks, under Robolectric, how ChatMessagesAdapter turns MessageCarouselItem rows into views.
 * The first test parses four messages from JSON with underscore field names and builds a row for
 * each position. It checks which side the text sits on, whether the partner's small picture shows,
 * what the status line says, and that picture messages show an image in place of text. It then
 * feeds every row back as convertView for every position and expects the same visibilities as on a
 * fresh row. The second test loads three picture rows from the base class's server and waits for
 * the placeholder and for every loading bar to go.
 */
package mobi.ixvavio.rnd.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.concurrent.Callable;

import mobi.ixvavio.rnd.ChatTestBase;
import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.domain.api.response.carouselItems.MessageCarouselItem;
import mobi.ixvavio.rnd.domain.api.response.carouselItems.PartnerCarouselItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ChatMessagesAdapterTest extends ChatTestBase {

    /**
     * True when the view's RelativeLayout params carry ALIGN_PARENT_RIGHT. getRules() holds 0 for
     * a rule that is not set, and RelativeLayout.TRUE or an anchor id when it is, so any nonzero
     * value counts. The cast throws if the view's parent is not a RelativeLayout.
     */
    private static boolean right(View view) {
        return ((RelativeLayout.LayoutParams) view.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] != 0;
    }

    @Test
    public void rowsBindOwnMessagesRightTheirsLeftWithPictureAndPicturesAsImagesAlsoWhenRecycled() throws Exception {
        // LOWER_CASE_WITH_UNDERSCORES maps a JSON key such as message_text to a Java field
        // messageText. Gson's fromJson(String) reads leniently, which is why unquoted keys and
        // bare values such as you and them parse. The third message has empty text and an
        // attachment. The fourth has both text and an attachment, and the loop below still expects
        // its picture to replace the text.
        List<MessageCarouselItem> messages = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create().fromJson("[{sender:you, message_text:'hello Bob', message_sent:'10:00'},"
                        + "{sender:them, message_text:'hi Alice', message_sent:'10:01', message_status:'read 10:02'},"
                        + "{sender:you, message_text:'', attachment_url:'http://127.0.0.1:1/media/m1?r=0'},"
                        + "{sender:them, message_text:'look', attachment_url:'http://127.0.0.1:1/media/m2?r=0'}]",
                        new TypeToken<List<MessageCarouselItem>>() { }.getType());
        // setup() runs the plain Activity through create, start and resume, so it can serve as the
        // Context the adapter inflates its rows with.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ChatMessagesAdapter adapter = new ChatMessagesAdapter(activity, R.id.chatHolder, messages, new PartnerCarouselItem());

        // A null convertView leaves the adapter no old row to reuse, so these are fresh rows.
        View mine = adapter.getView(0, null, null), theirs = adapter.getView(1, null, null);
        assertEquals("hello Bob", ((TextView) mine.findViewById(R.id.messageText)).getText().toString());
        assertTrue(right(mine.findViewById(R.id.messageText)));
        assertEquals(View.GONE, mine.findViewById(R.id.miniProfilePic).getVisibility());
        // The first message has no message_status, so its status line shows message_sent. On the
        // second, message_status ("read 10:02") is shown instead of its message_sent of 10:01.
        assertEquals("10:00", ((TextView) mine.findViewById(R.id.messageStatus)).getText().toString());
        assertEquals("hi Alice", ((TextView) theirs.findViewById(R.id.messageText)).getText().toString());
        assertFalse(right(theirs.findViewById(R.id.messageText)));
        assertEquals(View.VISIBLE, theirs.findViewById(R.id.miniProfilePic).getVisibility());
        assertEquals("read 10:02", ((TextView) theirs.findViewById(R.id.messageStatus)).getText().toString());

        // Positions 2 and 3 carry attachment_url. Both must show the image view and hide the text,
        // including position 3, whose text is "look".
        for (int position = 2; position < 4; position++) {
            View picture = adapter.getView(position, null, null);
            assertEquals(View.VISIBLE, picture.findViewById(R.id.imageViewId).getVisibility());
            assertEquals(View.GONE, picture.findViewById(R.id.messageText).getVisibility());
        }
        // a row that the list hands back for another message shows it as a new row does
        int[] parts = {R.id.messageText, R.id.miniProfilePic, R.id.imageViewId};
        // All 16 pairs are tried, including a row handed back for its own position. A recycled row
        // must match a fresh one for text, small picture and image visibility. A setting left by
        // the earlier message, such as GONE on a picture row's text, must therefore be undone.
        for (int position = 0; position < 4; position++) {
            View fresh = adapter.getView(position, null, null);
            for (int earlier = 0; earlier < 4; earlier++) {
                View recycled = adapter.getView(position, adapter.getView(earlier, null, null), null);
                for (int part : parts) {
                    // The message names the failing pair, e.g. "2 after 0" for a picture row built
                    // on top of an own text row.
                    assertEquals(position + " after " + earlier, fresh.findViewById(part).getVisibility(),
                            recycled.findViewById(part).getVisibility());
                }
            }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as on a phone, bytes that are no image give no picture
    public void eachPictureRowHidesItsOwnLoadingBarAndOneThatIsNoImageGetsThePlaceholder() throws Exception {
        // base is the address of the base class's server. The first two rows ask its /pimp/ path
        // for images with the texts one and two, and the third asks /media/ for the code that
        // unreadablePicture returned.
        String base = "http://127.0.0.1:" + server.getPort();
        String broken = unreadablePicture(user("27820000002", "Bob", "male"));
        final List<MessageCarouselItem> messages = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create().fromJson("[{sender:them, message_text:'', attachment_url:'" + base + "/pimp/classic?text=one'},"
                        + "{sender:them, message_text:'', attachment_url:'" + base + "/pimp/love?text=two'},"
                        + "{sender:them, message_text:'', attachment_url:'" + base + "/media/" + broken + "?r=0'}]",
                        new TypeToken<List<MessageCarouselItem>>() { }.getType());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ChatMessagesAdapter adapter = new ChatMessagesAdapter(activity, R.id.chatHolder, messages, new PartnerCarouselItem());
        // The wait below compares with ==, so only this exact bitmap object passes. It is set on
        // the BitmapManager singleton before the rows are built.
        final Bitmap placeholder = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        BitmapManager.INSTANCE.setPlaceholder(placeholder);
        // The array is final so the anonymous Callables can read it. All three rows are built
        // before the first wait starts.
        final View[] rows = {adapter.getView(0, null, null), adapter.getView(1, null, null), adapter.getView(2, null, null)};

        // First the third row must hold a BitmapDrawable that wraps the placeholder itself, not
        // merely an equal bitmap.
        await(new Callable<Boolean>() {
            public Boolean call() {
                Drawable last = ((ImageView) rows[2].findViewById(R.id.imageViewId)).getDrawable();
                return last instanceof BitmapDrawable && ((BitmapDrawable) last).getBitmap() == placeholder;
            }
        });
        // Then every row, readable picture or not, must reach a GONE loading bar. The final local
        // copy of the row lets the anonymous Callable read it.
        for (int i = 0; i < rows.length; i++) {
            final View row = rows[i];
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return row.findViewById(R.id.htmlLoading).getVisibility() == View.GONE;
                }
            });
        }
    }
}
