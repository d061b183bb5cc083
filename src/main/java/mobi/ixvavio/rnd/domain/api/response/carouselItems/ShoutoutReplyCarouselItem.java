/*
 * Builds the carousel card for a shoutout and its reply, with a reply box for answering in the
 * same conversation. addViewData inflates the card, adds the profile header and hands the message
 * body to addMessages. addMessages ends by calling addReplyBox, which wires the send button and
 * touch handling to sendConversationMessage. conversationMessEditText is assigned in addReplyBox
 * and read by the send paths, so those listeners only work after addViewData has run.
 * addHeaderMenu opens a dialog that reports the user and, for intro items, offers a buddy request.
 */
package mobi.ixvavio.rnd.domain.api.response.carouselItems;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.List;

import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.android.ShowHelpAbuseActivity;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.subscription.SubscriptionManager;
import mobi.ixvavio.rnd.utils.Utility;
import mobi.ixvavio.rnd.utils.asynctasks.AddBuddyRequestTask;
import mobi.ixvavio.rnd.utils.asynctasks.SendConversationMessageTask;

import rnd.utilitylibrary.GraphicUtility;
import rnd.utilitylibrary.StringUtility;

public class ShoutoutReplyCarouselItem extends AbstractCarouselItem {

    /**
     * Identifies the conversation for sending replies and buddy requests, and is also passed to
     * the profile header.
     */
    private String conversationId;
    private String attachmentUrl;
    private PartnerCarouselItem partner;
    private List<MessageCarouselItem> messages;
    /**
     * Marked transient so Java serialization of this item skips the view reference; it is
     * reassigned each time addReplyBox runs.
     */
    private transient EditText conversationMessEditText;
    /**
     * When true, the header menu gains a second entry for adding the partner as a buddy.
     */
    private boolean isIntro;


    /**
     * Lays out the body in one of two modes depending on the message count, then always attaches
     * the reply box. With two or more messages, index 0 is drawn as the shoutout and index 1 as
     * the reply, and any later messages are ignored. With zero or one message, only the reply view
     * is used.
     */
    private void addMessages(List<MessageCarouselItem> messages, RelativeLayout conversationHolderView, final int tab) {
        int paddingFive = GraphicUtility.getPixels(5, mContext);

        // Utility.getSrc pulls an image source from the message text; a blank result means the
        // message is drawn as a plain text bubble.
        if(messages.size()>1){
            String messageText = messages.get(0).getMessageText();
            String shoutoutUrl = Utility.getSrc(messageText);
            if(!StringUtility.isEmptyOrWhitespace(shoutoutUrl)) {
                FrameLayout imageLayout = (FrameLayout) conversationHolderView.findViewById(R.id.shoutoutImageLayout);
                // The image frame gets a left margin of getPixels(0) and getPixels(5) on the other
                // three sides.
                final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(GraphicUtility.getPixels(0, mContext), paddingFive, paddingFive, paddingFive);
                imageLayout.setLayoutParams(layoutParams);



                addHtmlMessage(imageLayout, shoutoutUrl, R.id.shLoading);
            }else{
                TextView textShoutout = (TextView) conversationHolderView.findViewById(R.id.shoutoutTextId);
                textShoutout.setText(messages.get(0).getMessageText());
                textShoutout.setBackgroundResource(R.drawable.shoutoutbubble);
                textShoutout.setPadding(GraphicUtility.getPixels(20, mContext), paddingFive, paddingFive,
                        paddingFive);
            }

            TextView shoutoutReply = (TextView) conversationHolderView.findViewById(R.id.shoutoutReplyId);
            shoutoutReply.setBackgroundResource(R.drawable.messagebubbletheirs);
            shoutoutReply.setPadding(GraphicUtility.getPixels(10, mContext), paddingFive, paddingFive,
                    GraphicUtility.getPixels(15, mContext));

            // The reply's layout depends on both messages. If the reply has an image, its text
            // bubble is pinned below it. If it has no image but the shoutout is an image, the
            // bubble is pushed down so it sits under the shoutout image.
            String giftUrl = Utility.getSrc(messages.get(1).getMessageText());

            if(!StringUtility.isEmptyOrWhitespace(giftUrl)){
                FrameLayout replyImageLayout = (FrameLayout) conversationHolderView.findViewById(R.id.replyImageLayout);
                addHtmlMessage(replyImageLayout, giftUrl, R.id.replyLoading);
                // For an image reply, Utility.getMsg gives the caption. If there is one, the
                // bubble is 250 wide at left 120, top 55; otherwise the bubble is made invisible
                // but still placed at top 75.
                if(!StringUtility.isEmptyOrWhitespace(Utility.getMsg(messages.get(1).getMessageText()))) {
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(GraphicUtility.getPixels(250, mContext) , ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(GraphicUtility.getPixels(120, mContext), GraphicUtility.getPixels(55, mContext), paddingFive, paddingFive);
                    shoutoutReply.setLayoutParams(layoutParams);
                    shoutoutReply.setText(Utility.getMsg(messages.get(1).getMessageText()));
                }else {
                    shoutoutReply.setVisibility(View.INVISIBLE);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(GraphicUtility.getPixels(250, mContext) , ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(GraphicUtility.getPixels(120, mContext), GraphicUtility.getPixels(75, mContext), paddingFive, paddingFive);
                    shoutoutReply.setLayoutParams(layoutParams);
                }

            }else{
                // Only reached when the reply has no image source. Example: a shoutout image
                // followed by a text reply gives a bubble 280 wide at left 10, top 120. A text
                // shoutout keeps the layout's own placement.
                if(!StringUtility.isEmptyOrWhitespace(shoutoutUrl)) {
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(GraphicUtility.getPixels(280, mContext) , ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(GraphicUtility.getPixels(10, mContext), GraphicUtility.getPixels(120, mContext), paddingFive, paddingFive);
                    shoutoutReply.setLayoutParams(layoutParams);
                }
                // Here the reply's full raw text is shown, not the getMsg extract.
                shoutoutReply.setText(messages.get(1).getMessageText());
            }

        }else{
            // Because this branch needs size 1 or less, the loop runs at most once. For an empty
            // list, the reply view is shown with its layout defaults and no text.
            TextView shoutoutTextView = (TextView)conversationHolderView.findViewById(R.id.shoutoutTextId);
            shoutoutTextView.setVisibility(View.GONE);
            TextView shoutoutReply = (TextView)conversationHolderView.findViewById(R.id.shoutoutReplyId);
            shoutoutReply.setVisibility(View.VISIBLE);
            for(MessageCarouselItem message : messages){
                shoutoutReply.setText(message.getMessageText());
                // The bubble style follows the sender: "you" gets the own-message drawable, and
                // any other value, including null, gets the partner's.
                if("you".equals(message.getSender())){
                    shoutoutReply.setBackgroundResource(R.drawable.messagebubbleyours);
                }else{
                    shoutoutReply.setBackgroundResource(R.drawable.messagebubbletheirs);
                }
                shoutoutReply.setPadding(GraphicUtility.getPixels(10, mContext), GraphicUtility.getPixels(5, mContext),
                        GraphicUtility.getPixels(5, mContext), GraphicUtility.getPixels(15, mContext));

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(GraphicUtility.getPixels(215, mContext),ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(GraphicUtility.getPixels(90, mContext), GraphicUtility.getPixels(5, mContext),
                        GraphicUtility.getPixels(5, mContext), GraphicUtility.getPixels(5, mContext));
                shoutoutReply.setLayoutParams(params);
            }
        }

        // This passes the inherited inflatedView rather than conversationHolderView, because the
        // send controls are looked up from the whole card.
        addReplyBox(mContext, inflatedView, tab,conversationHolderView);

    }

    /**
     * Stores the found EditText in the field so both send paths read the current text from the
     * same widget.
     */
    private void addReplyBox(final Context context, FrameLayout inflatedView, final int tab, final RelativeLayout conversationView) {
        final RelativeLayout replyLayout = (RelativeLayout) inflatedView.findViewById(R.id.sendLayout);
        conversationMessEditText = (EditText) inflatedView
                .findViewById(R.id.sendConversationReply);
        conversationMessEditText.setHint(R.string.sendReplyHint);
        ImageView sendButton = (ImageView) inflatedView.findViewById(R.id.send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String conversationMessageText = conversationMessEditText
                        .getText().toString();
                sendConversationMessage(tab, conversationMessEditText, conversationMessageText);
            }
        });

        // Any touch on the conversation body reveals the hidden send layout, focuses the input and
        // forces the soft keyboard open. Returning false leaves the event unconsumed, so other
        // handlers still see it.
        conversationView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN && !v.hasFocus()) {
                    v.requestFocus();
                }
                replyLayout.setVisibility(View.VISIBLE);
                conversationMessEditText.requestFocus();
                conversationMessEditText.setFocusableInTouchMode(true);
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(conversationMessEditText, InputMethodManager.SHOW_FORCED);
                // The editor listener is set on every touch, replacing the previous one. The
                // keyboard's Send action then follows the same path as the send button.
                conversationMessEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_SEND) {
                            String conversationMessageText = conversationMessEditText
                                    .getText().toString();
                            sendConversationMessage(tab, conversationMessEditText, conversationMessageText);
                        }
                        // Returning false lets the IME continue its default handling after the
                        // send.
                        return false;
                    }
                });
                return false;
            }
        });
    }

    /**
     * Hides the keyboard before validating, so it closes even when the text is rejected. Text that
     * is empty or only whitespace shows a toast and sends nothing.
     */
    private void sendConversationMessage(int tab, EditText conversationMessEditText, String conversationMessageText) {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(conversationMessEditText.getApplicationWindowToken(), 0);
        if (!StringUtility.isEmptyOrWhitespace(conversationMessageText)) {
            // The task gets the card, wrapper and scroll view along with the text, conversation
            // and tab. It is not run directly: it is handed to the subscription manager's trigger,
            // together with the same text and conversation id.
            final SendConversationMessageTask sendConversationMessageTask = new SendConversationMessageTask(mContext,
                    inflatedView, wrapper, conversationMessageText, conversationId, tab, scrollView);
            SubscriptionManager subscriptionManager = SubscriptionManager.getInstance(mContext);
            subscriptionManager.executeSubscriptionTrigger(
                    mContext,
                    sendConversationMessageTask,
                    conversationMessageText, conversationId, null);
        } else {
            Toast.makeText(mContext, R.string.toast_empty, Toast.LENGTH_SHORT)
                    .show();
        }
    }


    @Override
    public void addViewData(Context context, LinearLayout wrapper, int tab, PullToRefreshScrollView scrollView) {
        super.addViewData(context, wrapper, tab, scrollView);
        inflatedView = (FrameLayout) View.inflate(context, R.layout.shoutout_reply_view, null);
        // The gesture listener on the root lets the card itself respond to swipes or taps handled
        // by the superclass.
        inflatedView.setOnTouchListener(gestureListener);

        addProfileSummaryHeader(partner, attachmentUrl, inflatedView, context, conversationId);

        LinearLayout headVw = (LinearLayout)inflatedView.findViewById(R.id.headWrapper);
        headVw.setBackgroundResource(R.drawable.carouselblue);
        RelativeLayout conversationHolderView = (RelativeLayout) inflatedView.findViewById(R.id.convoListBody);
        addMessages(messages, conversationHolderView, tab);
        wrapper.addView(inflatedView);

    }

    @Override
    public String toString() {
        // Calls partner.getGender(), so it needs a non-null partner.
        return "ShoutoutReplyCarouselItem [attachmentUrl=" + attachmentUrl
                + ", conversationId=" + conversationId + ", isIntro="
                + isIntro + ", partner=" + partner + ", partner gender=" + partner.getGender() + ", messages="
                + messages + ", mContext=" + mContext
                + ", conversationMessEditText=" + conversationMessEditText + "]";
    }

    @Override
    protected void addHeaderMenu(final Context context, LinearLayout userDetailsWrapper) {
        userDetailsWrapper.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The shoutout id comes from the tag on the userDetailsWrapper view. findViewById
                // also matches the clicked view itself, so the tag may sit on it directly.
                final String shoutoutId = (String) v.findViewById(R.id.userDetailsWrapper).getTag();
                List<CharSequence> feedMenuList = new ArrayList<CharSequence>(2);

                feedMenuList.add(context.getResources().getString(R.string.feedMenuReportUser));
                if(isIntro){
                    feedMenuList.add(context.getResources().getString(R.string.feedMenuAddAsBuddy));
                }

                // The context is cast to Activity, so this needs an Activity context. No dialog is
                // built once it is finishing.
                if (!((Activity) context).isFinishing()) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                    // set title
                    alertDialogBuilder.setTitle(R.string.feedMenuTitle);
                    alertDialogBuilder
                            .setItems(feedMenuList.toArray(new CharSequence[0]),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            switch (which) {
                                                case 0:

                                                    Intent showHelpAbuse = new Intent(context, ShowHelpAbuseActivity.class);
                                                    // The report screen receives the id under the extra
                                                    // key "shoutoutId".
                                                    showHelpAbuse.putExtra("shoutoutId", shoutoutId);
                                                    context.startActivity(showHelpAbuse);

                                                    break;
                                                case 1:
                                                    // The buddy request is keyed by conversationId, not
                                                    // by the shoutout tag. It is registered with
                                                    // SessionManager after it starts.
                                                    AddBuddyRequestTask addBuddyRequestTask = new AddBuddyRequestTask(context, conversationId);
                                                    addBuddyRequestTask.execute();
                                                    SessionManager.getInstance().addAsyncTask(addBuddyRequestTask);
                                                    dialog.cancel();
                                                    break;
                                                default:
                                            }

                                        }

                                    });

                    // create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    // The finishing state is checked again just before showing, this time on
                    // mContext.
                    if (!((Activity) mContext).isFinishing()) {
                        // show it
                        alertDialog.show();
                    }
                }
            }
        });

    }
}
