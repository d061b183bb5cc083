/*
 * Base activity for the current-chat screen, holding the UI that subclasses share. onCreate builds
 * the picture-attachment controls and starts a background thread (run) that loads the user's
 * approved media list from the session cache or the API. run then posts to uiHandler to fill the
 * gallery grid, or to errorHandler on failure, so all view work happens on the main thread.
 * Subclasses implement fetching, sending and closing. The protected add* helpers read fields such
 * as nickname, gender, conversation and mContext, which this class never assigns. The receiver
 * registered in onResume refetches messages when a broadcast names this conversation, and onPause
 * and onDestroy cancel the tasks registered with SessionManager.
 */
package mobi.ixvavio.rnd.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mobi.ixvavio.rnd.apicalls.ApiCallService;
import mobi.ixvavio.rnd.domain.ConversationAdapterItem;
import mobi.ixvavio.rnd.domain.CountryListEnum;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.domain.api.response.MediaPicItem;
import mobi.ixvavio.rnd.domain.api.response.carouselItems.MessageCarouselItem;
import mobi.ixvavio.rnd.domain.api.response.carouselItems.PartnerCarouselItem;
import mobi.ixvavio.rnd.exceptions.ApplicationRuntimeException;
import mobi.ixvavio.rnd.picmanager.PictureManagerActivity;
import mobi.ixvavio.rnd.utils.BitmapManager;
import mobi.ixvavio.rnd.utils.ChatMessagesAdapter;
import mobi.ixvavio.rnd.utils.MediaMenuAdapter;
import mobi.ixvavio.rnd.utils.ShoutoutGalleryAdapter;
import mobi.ixvavio.rnd.utils.Utility;
import mobi.ixvavio.rnd.utils.asynctasks.AddBuddyRequestTask;
import mobi.ixvavio.rnd.utils.asynctasks.CloseConversationTask;
import mobi.ixvavio.rnd.utils.asynctasks.SendBuddyRequestTask;

import rnd.utilitylibrary.DeviceUtility;
import rnd.utilitylibrary.DialogUtility;
import rnd.utilitylibrary.GraphicUtility;
import rnd.utilitylibrary.StringUtility;
import rnd.utilitylibrary.cache.ImageCache;
import rnd.utilitylibrary.cache.ImageFetcher;

/**
 * Parent Base Class for CurrentChat View, defines most of the UI Related stuff
 */
public abstract class BaseCurrentChatActivity extends FragmentActivity implements Runnable {
    /**
     * Directory name passed to ImageCache.ImageCacheParams for the gallery thumbnail cache.
     */
    private static final String IMAGE_CACHE_DIR = "thumbs";
    protected GlobalApp appState;
    /**
     * May be null; a null conversation selects the left-chat menu and leaves the media button
     * hidden, and the receiver treats it separately.
     */
    protected ConversationAdapterItem conversation;
    protected String profilePicUrl;
    protected String profileSummary;
    protected String nickname;
    protected String gender;
    protected String partnerCountryCode;
    /**
     * Used by the close-chat menu item. The receiver copies it from conversation when a broadcast
     * arrives.
     */
    protected String conversationId;
    protected List<MessageCarouselItem> messages;
    protected ProgressDialog progressDialog;
    protected Context mContext;
    protected EditText reply;
    protected ListView messageListView;
    protected ChatMessagesAdapter chatMessagesAdapter;
    protected PartnerCarouselItem partner;
    /**
     * Set by a gallery click. The code goes to sendMessage when a picture is sent, and the URL
     * goes to addSentMessage for the local preview.
     */
    protected String selectedImageCode;
    protected String selectedImageUrl;
    /**
     * True only between onResume and onPause; errorHandler shows no dialog while it is false.
     */
    protected boolean showDialog;

    protected FrameLayout replyLayout;
    protected LinearLayout imageGallery;
    protected ImageView showMediaMenuButton;

    /**
     * Replaced on the background thread by the list read from the session, so it may be null when
     * uiHandler checks it.
     */
    protected List<MediaPicItem> mediaPicList = new ArrayList<MediaPicItem>();

    protected ProgressBar progressBar;
    protected GridView shoutoutGallery;
    protected LinearLayout galleryLayout;

    /**
     * Thumbnail edge from GraphicUtility.getDips(80, mContext), also requested from the API in
     * run.
     */
    private int mImageThumbSize;
    private ImageFetcher mImageFetcher;

    private ShoutoutGalleryAdapter shoutoutAdapter;
    /**
     * Index of the gallery item currently flagged as selected. It starts at 0, so the first click
     * clears item 0's flag, which is harmless.
     */
    private int previousSelection;

    /**
     * Runs run(). errorHandler checks whether it was interrupted and passes it to the error
     * dialog.
     */
    private Thread thread;

    private ImageView cancelSendPic;
    private ImageView sendPic;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // A window feature must be requested before setContentView adds content, so this comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Assigned before the thread starts because run() reads appState for the API service and
        // error texts.
        appState = (GlobalApp) getApplicationContext();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_current_chat);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Start lengthy operation in a background thread
        thread = new Thread(this);
        // Starting the thread before the views below are looked up is fine. uiHandler and
        // errorHandler run on the main looper, so they cannot handle a message until onCreate has
        // returned and these fields are set.
        thread.start();

        progressBar = (ProgressBar) findViewById(R.id.sgLoading);
        // The spinner stays visible until uiHandler hides it for an empty list or passes it to the
        // gallery adapter.
        progressBar.setVisibility(View.VISIBLE);

        shoutoutGallery = (GridView) findViewById(R.id.shoutoutGallery);

        // Must create mImageFetcher before uiHandler builds the gallery adapter and scroll
        // listener that use it.
        setupImageFetcher();
        replyLayout = (FrameLayout) findViewById(R.id.replyLayout);
        imageGallery = (LinearLayout) findViewById(R.id.imageGallery);

        cancelSendPic = (ImageView) findViewById(R.id.cancelSend);
        // Cancelling only swaps the panels back; the last selected picture stays in
        // selectedImageCode and selectedImageUrl.
        cancelSendPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replyLayout.setVisibility(View.VISIBLE);
                imageGallery.setVisibility(View.GONE);
            }
        });

        sendPic = (ImageView) findViewById(R.id.sendPic);
        // Sends a picture-only message with empty text and the last selected code, then returns to
        // the reply box.
        sendPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage("", selectedImageCode);
                replyLayout.setVisibility(View.VISIBLE);
                imageGallery.setVisibility(View.GONE);
            }
        });

        // The attach button opens the media menu popup anchored below itself.
        showMediaMenuButton = (ImageView) findViewById(R.id.attachMediaButton);
        showMediaMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setupPopupWindow();
            }
        });
    }


    /**
     * Adds a custom context menu to hold the title bar options
     */
    protected void addContextMenu() {
        // A plain click on the menu icon opens the registered context menu directly.
        ImageView menuIcon = (ImageView) findViewById(R.id.menuButton);
        registerForContextMenu(menuIcon);
        menuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openContextMenu(v);
            }
        });
    }

    /**
     * Sets the options for the context menu
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        // A null conversation, or a left value with non-whitespace text, selects the menu for a chat
        // the partner has left, as in addReplyBox.
        if (conversation == null || !StringUtility.isEmptyOrWhitespace(conversation.getHasLeftConversation())) {
            inflater.inflate(R.menu.chat_menu_left_chat, menu);
        } else
            inflater.inflate(R.menu.chat_menu, menu);
    }

    /**
     * Sets the operation to perform on a context menu selection
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // True reports the item as handled; unknown ids fall through to the superclass result.
        boolean retValue = true;
        switch (item.getItemId()) {
            case R.id.chatAddBuddy:
                // Registered with SessionManager so onPause or onDestroy cancels it if it is still
                // running.
                AddBuddyRequestTask addBuddyRequestTask = new AddBuddyRequestTask(mContext, conversation.getConversationId());
                addBuddyRequestTask.execute();
                SessionManager.getInstance().addAsyncTask(addBuddyRequestTask);
                break;
            case R.id.chatReportUser:
                // Opens the help/abuse screen with an empty shoutoutId extra.
                Intent intent = new Intent(mContext, ShowHelpAbuseActivity.class);
                intent.putExtra("shoutoutId", "");
                startActivity(intent);
                break;
            case R.id.chatClose:
                // Uses the conversationId field, which may still be null if neither the subclass
                // nor the receiver has set it.
                callCloseChat(conversationId);
                break;
            default:
                retValue = super.onContextItemSelected(item);
        }
        return retValue;
    }


    /**
     * Builds a fresh popup on every click of the attach button. Choosing any item shows the
     * picture gallery in place of the reply box.
     */
    private void setupPopupWindow() {
        LayoutInflater layoutInflater
                = (LayoutInflater) getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.media_menu_popup, null);

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);

        // Parallel arrays for MediaMenuAdapter with a single entry, the camera icon paired with
        // the "my pics" label.
        int[] icon = {R.drawable.cameralarge};
        String[] text = {getResources().getString(R.string.mediaMenuMyPics)};

        GridView gridView = (GridView) popupView.findViewById(R.id.mediaMenuGridView);
        MediaMenuAdapter adapter = new MediaMenuAdapter(this, text, icon);
        gridView.setAdapter(adapter);

        // 300 pixels wide, wrapping its height; the final true makes it focusable.
        final PopupWindow popupWindow = new PopupWindow(
                popupView, 300, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                imageGallery.setVisibility(View.VISIBLE);
                replyLayout.setVisibility(View.GONE);
                popupWindow.dismiss();
            }
        });

        popupWindow.setFocusable(true);
        // A background drawable is set so the popup reacts to outside touches and can be dismissed
        // by them on older platform versions.
        popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources()));
        popupWindow.setOutsideTouchable(true);

        popupWindow.showAsDropDown(showMediaMenuButton);
    }

    private void setupImageFetcher() {

        // The same 80 value is sent to the API in run, so fetched thumbnails match this fetch
        // size.
        mImageThumbSize = GraphicUtility.getDips(80, mContext);

        ImageCache.ImageCacheParams cacheParams =
                new ImageCache.ImageCacheParams(mContext, IMAGE_CACHE_DIR);

        cacheParams.setMemCacheSizePercent(0.15f); // Set memory cache to 15% of app memory

        // The ImageFetcher takes care of loading images into our ImageView children asynchronously
        mImageFetcher = new ImageFetcher(this, mImageThumbSize);
        mImageFetcher.setLoadingImage(R.drawable.empty_photo);
        // Attaches the memory and disk cache configured above to the fetcher.
        mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
    }


    /**
     * Sets and returns an empty MessageCarouselItem object with the parameter passed as the Message body
     */
    protected MessageCarouselItem addSentMessage(final String message) {
        // Builds only a local item for display; nothing is sent from here.
        MessageCarouselItem messageItem = new MessageCarouselItem();
        messageItem.setMessageText(message);
        // The attachment URL comes from the last gallery selection and is added to a picture send,
        // which has no text, whenever it holds non-whitespace text.
        if (StringUtility.isEmptyOrWhitespace(message) && !StringUtility.isEmptyOrWhitespace(selectedImageUrl))
            messageItem.setAttachmentUrl(selectedImageUrl);
        // New local messages start as "pending", with "you" as the sender. For example, text "hi"
        // never gets an attachment even when a picture is selected, while empty text with a
        // selected URL does.
        messageItem.setMessageSent("pending");
        messageItem.setSender("you");
        return messageItem;
    }

    /**
     * Downloads attachment picture for a conversation
     */
    protected void downloadProfileTask(ImageView profilePicIV, FrameLayout profileLayout, String url) {
        // send for downloading
        if (!StringUtility.isEmptyOrWhitespace(url)) {
            // With a URL, a 50x50 profile placeholder is set and BitmapManager loads the image
            // into the view, using the layout's shLoading spinner.
            BitmapManager.INSTANCE.setPlaceHolder(mContext.getResources(), R.drawable.profilepic, 50, 50);
            BitmapManager.INSTANCE.loadBitmap(url, profilePicIV, profileLayout, R.id.shLoading);
        } else {
            // Without a URL, the view gets fixed 50-unit square params and the default picture,
            // and the spinner is hidden because nothing loads.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    GraphicUtility.getDips(50, mContext), GraphicUtility.getDips(50, mContext)
            );
            profilePicIV.setLayoutParams(lp);
            profilePicIV.setImageResource(R.drawable.profilepic);
            ((ProgressBar) profileLayout.findViewById(R.id.shLoading)).setVisibility(View.GONE);
        }
    }

    /**
     * Checks the empty parameters
     */
    protected boolean hasParams(String text, String attachmentId) {
        // False only when both text and attachment id are empty or whitespace. For example, (" ",
        // "") gives false and ("", "12") gives true.
        return !(
                (StringUtility.isEmptyOrWhitespace(text))
                        &&
                        (StringUtility.isEmptyOrWhitespace(attachmentId))
        );
    }

    /**
     * Adds  the parameter to view
     */
    protected void addMessageToView(String message) {
        // Appends locally first so the sender sees the message at once, before any server reply.
        MessageCarouselItem messageItem = addSentMessage(message);
        addMessageToAdapter(messageItem);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatMessagesAdapter.notifyDataSetChanged();
                // Scrolls to the newest entry, the last index being count minus one.
                messageListView.setSelection(chatMessagesAdapter.getCount() - 1);
            }
        });
    }

    //Update UI thread from the background thread.
    final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Empty or missing media list: hide the spinner and show a "no images" text whose
            // click opens the picture manager.
            if (mediaPicList == null || mediaPicList.isEmpty() || mediaPicList.size() <= 0
                    ) {
                progressBar.setVisibility(View.GONE);
                TextView noImagesText = (TextView) findViewById(R.id.noImagesText);
                noImagesText.setVisibility(View.VISIBLE);
                noImagesText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(mContext, PictureManagerActivity.class);
                        startActivity(intent);
                    }
                });
            } else {
                // The adapter receives the progress bar and image fetcher so it can load
                // thumbnails and manage the spinner itself.
                shoutoutAdapter = new ShoutoutGalleryAdapter(getApplicationContext(), mediaPicList, progressBar, mImageFetcher);

                shoutoutGallery.setAdapter(shoutoutAdapter);

                //Click listener for media items
                shoutoutGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // Keeps exactly one item flagged by clearing the previous selection before
                        // flagging the clicked one.
                        mediaPicList.get(previousSelection).setSelected(false);
                        selectedImageCode = mediaPicList.get(position).getCode();
                        selectedImageUrl = mediaPicList.get(position).getUrl();
                        mediaPicList.get(position).setSelected(true);
                        previousSelection = position;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                shoutoutAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                });


                shoutoutGallery.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                        // Only a fling pauses image loading, and only before Honeycomb; every
                        // other scroll state resumes it.
                        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                            // Before Honeycomb pause image loading on scroll to help with performance
                            if (!DeviceUtility.hasHoneycomb()) {
                                mImageFetcher.setPauseWork(true);
                            }
                        } else {
                            mImageFetcher.setPauseWork(false);
                        }
                    }

                    @Override
                    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    }

                });
            }
        }
    };

    /**
     * Runs on the background thread started in onCreate and must not touch views directly.
     */
    @Override
    public void run() {

        try {

            // The list is cached in the session under "chatMediaList", so the API is called only
            // when that cache is absent or empty.
            mediaPicList = SessionManager.getInstance().getSessionValue(
                    "chatMediaList", java.util.List.class
            );
            if (mediaPicList == null || mediaPicList.isEmpty() || mediaPicList.size() <= 0
                    ) {
                ApiCallService apiCallService = appState.getApiCallService();
                // Requests "approved" media with width and height from GraphicUtility.getDips(80,
                // this), passed as strings.
                SessionManager.getInstance().setSessionValue(
                        "chatMediaList", apiCallService.mediaShow(
                                "approved", String.valueOf(GraphicUtility.getDips(80, this)), String.valueOf(GraphicUtility.getDips(80, this))
                        )
                );
                // Read back from the session so mediaPicList matches what was stored.
                mediaPicList = SessionManager.getInstance().getSessionValue("chatMediaList", java.util.List.class);
            }
            // Sent even when the list is still empty; uiHandler shows the no-images text in that
            // case.
            uiHandler.sendEmptyMessage(0);
        } catch (ApplicationRuntimeException e) {
            // Errors with message "IGNORE" are dropped silently. E_NOT_LOGGED_IN is passed
            // unchanged so errorHandler can recognise it, and other codes are turned into display
            // text by appState.
            if (!"IGNORE".equals(e.getMessage())) {
                Message msg = new Message();
                Bundle b = new Bundle();
                if ("E_NOT_LOGGED_IN".equals(e.getMessage()))
                    b.putString("error", e.getMessage());
                else
                    b.putString("error", appState.getErrorMessage(e.getMessage()));
                msg.setData(b);
                errorHandler.sendMessage(msg);
            }
        }
    }


    /**
     * Handle any exceptions that occur while executing code in the thread.
     */
    private final Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String error = msg.getData().getString("error");
            // A dialog appears only while the activity is resumed, not finishing and its thread
            // not interrupted; otherwise the error is dropped.
            if (!BaseCurrentChatActivity.this.isFinishing() && !thread.isInterrupted() && showDialog) {
                if ("E_NOT_LOGGED_IN".equals(error))
                    Utility.notLoggedInErrorDialog(mContext);
                else
                    DialogUtility.showErrorDialog(mContext, error, false, thread);
            }
        }
    };


    /**
     * Adds a title bar to the currentchat screen
     */
    protected void addTitleBar() {
        // Fills the title bar from nickname, gender, profileSummary, partnerCountryCode and
        // profilePicUrl, so these must be set first.
        addBackButton();
        addProfilePic();
        TextView name = (TextView) findViewById(R.id.chatNickname);
        name.setText(nickname);
        // Only the exact value "female" selects the female colour; anything else, including null,
        // uses the male colour.
        if ("female".equals(gender))
            name.setTextColor(mContext.getResources().getColor(R.color.female));
        else
            name.setTextColor(mContext.getResources().getColor(R.color.male));
        addCountryFlag();
        TextView summary = (TextView) findViewById(R.id.summary);
        summary.setText(profileSummary);
        addContextMenu();

        // The media button is shown only for an existing conversation the partner has not left;
        // otherwise its layout visibility is kept.
        if (conversation != null && StringUtility.isEmptyOrWhitespace(conversation.getHasLeftConversation()))
            showMediaMenuButton.setVisibility(View.VISIBLE);
    }

    /**
     * Adds a back button to the title bar of the currentchat screen
     */
    private void addBackButton() {
        ImageView backButton = (ImageView) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Adds 2 buttons to accept/ reject the partner's buddy request
     */
    protected void addBuddyRequestButtons() {
        final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout buddyRequestHolder = (LinearLayout) findViewById(R.id.buddyRequestLayout);
        // With attachToRoot true, inflate returns the holder itself, so buddyRequestLayout refers
        // to buddyRequestHolder and lookups search all of it.
        final LinearLayout buddyRequestLayout = (LinearLayout) inflater.inflate(R.layout.view_buddy_request, buddyRequestHolder, true);
        final TextView buddyRequestText = (TextView) buddyRequestLayout.findViewById(R.id.buddyRequestId);

        buddyRequestText.setText(nickname + " " + mContext.getString(R.string.buddyRequestText));

        final Button acceptBuddyRequestButton = (Button) buddyRequestLayout.findViewById(R.id.acceptButtonId);
        final Button rejectBuddyRequestButton = (Button) buddyRequestLayout.findViewById(R.id.rejectButtonId);

        acceptBuddyRequestButton.setText(R.string.buddyRequestAcceptBtn);
        acceptBuddyRequestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Accept sends "true" and reject sends "false". Both tasks get the layout and
                // conversation and are registered for cancellation on pause.
                SendBuddyRequestTask sendBuddyRequestTask = new SendBuddyRequestTask(mContext, "true", buddyRequestLayout, conversation);
                sendBuddyRequestTask.execute();
                SessionManager.getInstance().addAsyncTask(sendBuddyRequestTask);
            }
        });

        rejectBuddyRequestButton.setText(R.string.buddyRequestRejectBtn);
        rejectBuddyRequestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendBuddyRequestTask sendBuddyRequestTask = new SendBuddyRequestTask(mContext, "false", buddyRequestLayout, conversation);
                sendBuddyRequestTask.execute();
                SessionManager.getInstance().addAsyncTask(sendBuddyRequestTask);
            }
        });


    }

    /**
     * Adds the partner's profile picture to the title bar
     */
    private void addProfilePic() {
        ImageView profilePicIV = (ImageView) findViewById(R.id.profilePic);
        FrameLayout profileLayout = (FrameLayout) findViewById(R.id.profileLayout);
        // Crop query appended to picture URLs. For example, if getDips(42, mContext) returns 84,
        // the suffix is "&rmode=crop&w=84&h=84".
        String evrestParams = "&rmode=crop&w=" + String.valueOf(GraphicUtility.getDips(42, mContext)) + "&h=" + String.valueOf(GraphicUtility.getDips(42, mContext));
        // send for downloading
        if (!StringUtility.isEmptyOrWhitespace(profilePicUrl)) {
            final String url = profilePicUrl + evrestParams;
            // A drawable already cached on the conversation is reused instead of downloading
            // again.
            if (conversation == null || conversation.getProfilePic() == null)
                downloadProfileTask(profilePicIV, profileLayout, url);
            else
                profilePicIV.setImageDrawable(conversation.getProfilePic());

            profilePicIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utility.showImageWebDialog(mContext, profilePicUrl, nickname);
                }
            });
        } else {
            // With no profile URL, the conversation's attachment URL is used as the picture, and
            // tapping it opens that image.
            if (conversation != null && !StringUtility.isEmptyOrWhitespace(conversation.getAttachmentUrl())) {
                final String url = conversation.getAttachmentUrl() + evrestParams;
                downloadProfileTask(profilePicIV, profileLayout, url);
                profilePicIV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utility.showImageWebDialog(mContext, conversation.getAttachmentUrl(), nickname);
                    }
                });
            } else {
                // No picture at all: the default image, centered in a 42-unit square.
                profilePicIV.setImageResource(R.drawable.profilepic);
                FrameLayout.LayoutParams flParams = new FrameLayout.LayoutParams(
                        GraphicUtility.getDips(42, mContext), GraphicUtility.getDips(42, mContext), Gravity.CENTER);
                profilePicIV.setLayoutParams(flParams);
            }
        }
    }

    /**
     * Adds country flag
     */
    private void addCountryFlag() {
        ImageView flagView = (ImageView) findViewById(R.id.flag);
        // "--" is mapped to "UN" before lookup. Any code that has no CountryListEnum constant shows
        // the UN flag too.
        if ("--".equals(partnerCountryCode))
            partnerCountryCode = "UN";
        // The field itself is overwritten, so later reads of partnerCountryCode see "UN" instead
        // of "--".
        flagView.setImageResource(CountryListEnum.fromCode(partnerCountryCode).getCountryFlag());
    }

    /**
     * Sets up the Chat Messages adapter for the Conversation
     */
    protected void addMessages() {
        // Wraps the messages field, so it must be set before this call; the list view must be in
        // the inflated layout.
        chatMessagesAdapter = new ChatMessagesAdapter(mContext, R.id.chatHolder, messages, partner);
        messageListView = (ListView) findViewById(R.id.chatHolder);

        messageListView.setAdapter(chatMessagesAdapter);

        // The refresh is queued on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatMessagesAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Adds a reply box to send messages
     */
    protected void addReplyBox() {
        // Reply by keyboard
        reply = (EditText) findViewById(R.id.replyBox);
        ImageView sendButton = (ImageView) findViewById(R.id.send);
        // A non-blank left value shows the left-conversation banner with its text and a close
        // button, and hides the text box and send button.
        if (conversation != null && !StringUtility.isEmptyOrWhitespace(conversation.getHasLeftConversation())) {
            RelativeLayout leftUserLayout = (RelativeLayout) findViewById(R.id.leftConversationLayout);
            leftUserLayout.setVisibility(View.VISIBLE);
            TextView leftConversation = (TextView) findViewById(R.id.leftConversation);
            leftConversation.setText(conversation.getHasLeftConversation());
            ImageView closeChatButton = (ImageView) findViewById(R.id.closeChat);
            closeChatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CloseConversationTask closeConversationTask = new CloseConversationTask(mContext, conversation);
                    // Not registered: cancelAllTasks in the onPause after finish would cancel it.
                    closeConversationTask.execute();
                    finish();
                }
            });
            reply.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
        } else {
            // Keyboard send action. It returns true for IME_ACTION_SEND even when the text is
            // blank and only a toast is shown, so that action is always consumed.
            reply.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    boolean actionFired = false;
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        final String message = reply.getText().toString();
                        if (StringUtility.isEmptyOrWhitespace(message)) {
                            Toast.makeText(mContext, R.string.toast_empty, Toast.LENGTH_SHORT).show();
                        } else {
                            sendMessage(message, null);
                            // Hack to hide the keyboard.
                            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                            // Hides the keyboard and clears the box only after a non-blank message
                            // was passed to sendMessage.
                            imm.hideSoftInputFromWindow(reply.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            reply.setText("");
                        }
                        actionFired = true;
                    }
                    return actionFired;
                }
            });

            // Same checks as the keyboard action: blank text shows a toast, otherwise send, hide
            // the keyboard and clear.
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String message = reply.getText().toString();
                    if (StringUtility.isEmptyOrWhitespace(message)) {
                        Toast.makeText(mContext, R.string.toast_empty, Toast.LENGTH_SHORT).show();
                    } else {
                        sendMessage(message, null);
                        // Hack to hide the keyboard.
                        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(reply.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        reply.setText("");
                    }
                }
            });
        }
    }

    /**
     * Adds the single MessageCarouselItem to the chat adapter
     *
     * @param messageItem - the message to be added to the chat adapter
     */
    protected void addMessageToAdapter(MessageCarouselItem messageItem) {
        // If addMessages has not run yet, creates the adapter over a new empty list. The local
        // list shadows the messages field, so that field is not used here, and messageListView
        // must already be set.
        if (chatMessagesAdapter == null) {
            List<MessageCarouselItem> messages = new ArrayList<MessageCarouselItem>();
            chatMessagesAdapter = new ChatMessagesAdapter(mContext, R.id.chatHolder, messages, partner);
            messageListView.setAdapter(chatMessagesAdapter);
        }
        chatMessagesAdapter.add(messageItem);
    }

    /**
     * the asyncTask call that fetches the messages of the conversation
     *
     * @param showLoader parameter to show/hide the progress dialog
     */
    protected abstract void callFetchMessagesTask(boolean showLoader);

    /**
     * the asyncTask that closes a conversation with a user
     *
     * @param conversationid to be used to close the conversation
     */
    protected abstract void callCloseChat(String conversationid);

    /**
     * @param text           text message to be sent
     * @param attachment_Id the attachment id to be sent in request parameter
     */
    protected abstract void sendMessage(String text, String attachment_Id);

    protected BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without extras are ignored.
            Bundle extras = intent.getExtras();

            if (extras != null) {
                if (conversation != null) {
                    // Keeps conversationId in step with the current conversation before comparing
                    // ids.
                    conversationId = conversation.getConversationId();
                    // Refetches without a loader only when the broadcast's conversation_id equals
                    // this conversation's id; the extra must be present, because equals is called
                    // on it.
                    if (extras.getString("conversation_id").equals(conversation.getConversationId())) {
                        callFetchMessagesTask(false);
                    }
                } else if (conversationId == null) {
                    // Without a conversation, or an id to fetch it by while the first load runs,
                    // the screen has nothing to refresh, so it closes.
                    finish();
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Listens for "notification.service.receive" only while resumed; onPause unregisters it.
        registerReceiver(receiver, new IntentFilter("notification.service.receive"));
        // Allows errorHandler dialogs again and reports the resume to GlobalApp.
        showDialog = true;
        GlobalApp.activityResumed();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(receiver);
        // Cancel all running tasks
        SessionManager.getInstance().cancelAllTasks();
        // Errors that arrive while paused are dropped rather than shown over another screen.
        showDialog = false;
        GlobalApp.activityPaused();
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        // Cancel all running tasks
        SessionManager.getInstance().cancelAllTasks();
        super.onDestroy();
    }

}
