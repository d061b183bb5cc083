/*
 * Shows the user's conversations as a checkable list and lets them close chats, add the partner as
 * a buddy or report them. onCreateView starts a background thread running this fragment's Runnable
 * work, and runActivity loads page "1" of conversations into the shared chatListManager. It then
 * messages uiHandler, which builds the adapter, shows the select/close controls and starts a
 * thread that attaches cached profile thumbnails. Later reloads come from the notification
 * broadcast receiver and from onResume; both merge results through setNewChatList on the UI
 * thread. chatListManager, newChatList and updateProfilePicsRunnable are shared between worker
 * threads and the UI thread, and a preference key "emptyChatList" switches the screen to its empty
 * state.
 */
package mobi.ixvavio.rnd.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.android.ShowHelpAbuseActivity;
import mobi.ixvavio.rnd.base.BaseRunnableFragment;
import mobi.ixvavio.rnd.domain.ConversationAdapterItem;
import mobi.ixvavio.rnd.domain.LoginCredentials;
import mobi.ixvavio.rnd.domain.QuickTip;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.exceptions.ApplicationRuntimeException;
import mobi.ixvavio.rnd.utils.ChatInboxAdapter;
import mobi.ixvavio.rnd.utils.ChatListManager;
import mobi.ixvavio.rnd.utils.CheckBoxChanged;
import mobi.ixvavio.rnd.utils.ShowQuickTips;
import mobi.ixvavio.rnd.utils.Utility;
import mobi.ixvavio.rnd.utils.asynctasks.AddBuddyRequestTask;
import mobi.ixvavio.rnd.utils.asynctasks.CloseConversationTask;
import mobi.ixvavio.rnd.widgets.FontTextView;
import mobi.ixvavio.rnd.widgets.UndoBarController;

import rnd.utilitylibrary.GraphicUtility;
import rnd.utilitylibrary.StringUtility;
import rnd.utilitylibrary.cache.ImageCache;
import rnd.utilitylibrary.cache.ImageFetcher;

/**
 * The Class ChatsFragment.
 */
public class ChatsFragment extends BaseRunnableFragment implements UndoBarController.AdvancedUndoListener {

    /**
     * The main chats layout view.
     */
    private View mainChatsLayoutView;

    /**
     * The list view.
     */
    private ListView listView;

    /**
     * The page.
     */
    private final String page = "1";

    /**
     * The chat inbox adapter.
     */
    private ChatInboxAdapter chatInboxAdapter;

    /**
     * The chat list manager.
     */
    private ChatListManager chatListManager = new ChatListManager();
    /**
     * The select all.
     */
    private CheckBox selectAll;

    /**
     * The close chats button.
     */
    private ImageView closeChatsButton;

    /**
     * The empty list holder.
     */
    private RelativeLayout emptyListHolder;

    /**
     * The new chat list.
     */
    private List<ConversationAdapterItem> newChatList;

    /**
     * The image fetcher.
     */
    private ImageFetcher mImageFetcher;

    /**
     * The Constant IMAGE_CACHE_DIR.
     */
    private static final String IMAGE_CACHE_DIR = "thumbs";

    /**
     * The update profile pics runnable.
     */
    private Runnable updateProfilePicsRunnable;

    /**
     * The freshly started.
     */
    private boolean freshlyStarted;

    /**
     * The shared preferences change listener.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener listener;

    /**
     * The shared preferences.
     */
    private SharedPreferences sharedPreferences;

    /**
     * Reloads the conversation list whenever a "notification.service.receive" broadcast carrying
     * extras arrives; intents without extras are ignored. The network call runs on a new worker
     * thread. Results are merged into chatListManager on the UI thread, and the profile picture
     * pass is then started again.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                Runnable adapterInitLongTask = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The result goes into the newChatList field, which the onResume
                            // reload also writes, so the UI step below reads whatever value the
                            // field holds when it runs.
                            newChatList = apiCallService.adpaterConversationList(page);

                        } catch (ApplicationRuntimeException e) {
                            // A message of exactly "IGNORE" is swallowed silently. Any other
                            // failure is turned into a user-facing text by
                            // appState.getErrorMessage and posted to errorHandler under the key
                            // "error".
                            if (!("IGNORE".equals(e.getMessage()))) {
                                Message msg = new Message();
                                Bundle props = new Bundle();
                                props.putString("error", appState.getErrorMessage(e.getMessage()));
                                msg.setData(props);
                                errorHandler.sendMessage(msg);
                            }
                        }

                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Guards against a load that has never produced a list, for
                                // example when the first call threw.
                                if (newChatList != null) {
                                    chatListManager.setNewChatList(newChatList);
                                    // Store each chat in the session
                                    for (ConversationAdapterItem chat : newChatList) {
                                        // Each chat is stored in the session under its
                                        // conversation id, so a chat with an id already present
                                        // replaces the older entry.
                                        SessionManager.getInstance().setSessionValue(chat.getConversationId(), chat);
                                    }
                                    // The broadcast can arrive before uiHandler has built an
                                    // adapter, for example when the first load was empty, so one
                                    // is created on demand.
                                    if (chatInboxAdapter == null) {
                                        setChatInboxAdapter();
                                    }
                                    chatInboxAdapter.notifyDataSetChanged();
                                }
                            }
                        });

                        // This starts right after the UI update is queued, not after it has run.
                        // If uiHandler never assigned the runnable, the field is null, and a
                        // Thread with a null target does nothing.
                        new Thread(updateProfilePicsRunnable).start();
                    }
                };
                new Thread(adapterInitLongTask).start();

                // Hide the empty list view if it is showing
                removeEmptyListView();
            }
        }

    };

    /**
     * Instantiates a new chats fragment.
     */
    public ChatsFragment() {
    }

    /**
     * mContext must be set before initialise and setupImageFetcher, which depend on it.
     * freshlyStarted stops the first onResume from reloading the list while the onCreateView
     * thread is already loading it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        initialise();
        actionBarTitle = setActionBarTitle(R.string.fragmentTitleChats);
        freshlyStarted = true;
        setupImageFetcher();
        setupSharedPreferencesListener();
    }

    /**
     * Builds the thumbnail loader with a memory cache limited to 0.15 of the memory class and a
     * disk cache directory named "thumbs". Images are sized to whatever GraphicUtility.getDips(50,
     * mContext) returns. The loading placeholder is the default profile picture.
     */
    private void setupImageFetcher() {
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), IMAGE_CACHE_DIR);
        // Set memory cache to 15% of mem class
        cacheParams.setMemCacheSizePercent(0.15F);

        // The ImageFetcher takes care of loading images into our ImageView children asynchronously
        mImageFetcher = new ImageFetcher(getActivity(), GraphicUtility.getDips(50, mContext));
        mImageFetcher.setLoadingImage(R.drawable.profilepic);
        mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Inflated without attaching to container, since the framework adds the returned view
        // itself.
        mainChatsLayoutView = inflater.inflate(R.layout.layout_show_chats, container, false);
        emptyListHolder = (RelativeLayout) mainChatsLayoutView.findViewById(R.id.chatLayoutId);
        listView = (ListView) mainChatsLayoutView.findViewById(R.id.listViewId);
        // wrapper is a base-class field; the empty placeholder is added to it and later looked up
        // inside it.
        wrapper = (LinearLayout) mainChatsLayoutView.findViewById(R.id.chatItemHolder);
        closeChatsButton = (ImageView) mainChatsLayoutView.findViewById(R.id.deleteChatsButton);
        selectAll = (CheckBox) mainChatsLayoutView.findViewById(R.id.selectAll);

        final LoginCredentials loginCredentials = appState.getCredentials();
        // A logged-out user gets only an error dialog; no load thread starts and the list stays
        // empty.
        if (loginCredentials.getUsername() != null) {
            // Shows an indeterminate progress dialog with an empty title that the user can cancel.
            // uiHandler dismisses it when the load finishes.
            progressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.loading), true, true);
            thread = new Thread(this);
            thread.start();
        } else {
            Utility.notLoggedInErrorDialog(mContext);
        }

        return mainChatsLayoutView;
    }

    /**
     * Builds a fresh placeholder with the empty-chats image and text. Inflating with wrapper as
     * the parent but without attaching gives it the right layout params; callers add it to wrapper
     * themselves.
     */
    private View getEmptyListView() {
        // We have to inflate this view, rather than create it with the constructor
        // because we have to inflate it without attaching to a parent view
        LinearLayout emptyListView = (LinearLayout) ((Activity) mContext).getLayoutInflater().inflate(R.layout.view_empty_list, wrapper, false);
        ((ImageView) emptyListView.findViewById(R.id.emptyListImageId)).setImageResource(R.drawable.emptychats);
        ((FontTextView) emptyListView.findViewById(R.id.emptyListTextId)).setText(R.string.emptyChatsBold);
        return emptyListView;
    }

    /**
     * Acts only if a visible placeholder image is found inside wrapper. It hides the placeholder
     * image and text and reveals the list holder, the checkbox bar, the close button and the
     * select-all box.
     */
    private void removeEmptyListView() {
        View emptyChatsIV = wrapper.findViewById(R.id.emptyListImageId);
        if (emptyChatsIV != null && emptyChatsIV.getVisibility() == View.VISIBLE) {
            emptyChatsIV.setVisibility(View.GONE);
            View emptyChatsText = wrapper.findViewById(R.id.emptyListTextId);
            emptyChatsText.setVisibility(View.GONE);
            emptyListHolder.setVisibility(View.VISIBLE);
            FrameLayout checkListBar = (FrameLayout) mainChatsLayoutView.findViewById(R.id.deleteChatsView);
            checkListBar.setVisibility(View.VISIBLE);
            closeChatsButton.setVisibility(View.VISIBLE);
            selectAll.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called from the profile picture worker thread. If the URL is not yet in the cache, the
     * bitmap is downloaded, cached and then read back from the cache. If the download fails, the
     * item keeps its previous picture. A cache hit is reused without any network access.
     */
    private void setProfilePic(final String smallSizeURL, final ConversationAdapterItem chat) {
        // Error checking
        if (mImageFetcher == null) {
            setupImageFetcher();
        }
        // check to see if the image has already been cached
        if (mImageFetcher != null && mImageFetcher.getBitmapFromCache(smallSizeURL) == null) {
            Bitmap bitmap = fetchBitmap(smallSizeURL);
            if (bitmap != null) {
                mImageFetcher.addBitmapToCache(smallSizeURL, bitmap);
                chat.setProfilePic(mImageFetcher.getBitmapFromCache(smallSizeURL));
            }
        } else {
            chat.setProfilePic(mImageFetcher.getBitmapFromCache(smallSizeURL));
        }
    }

    /**
     * Decodes the image at the URL with the 50, 50 sampling arguments. On any I/O error it prints
     * the stack trace and returns null instead of throwing. MalformedURLException is a subclass of
     * IOException, so it has to be caught first.
     */
    private Bitmap fetchBitmap(final String smallSizeURL) {
        Bitmap bitmap = null;
        try {
            bitmap = GraphicUtility.decodeBitmapSampledStream(mContext, smallSizeURL, 50, 50, true);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /*
     * Show SMS style checkboxes
     */
    private void showCheckBoxes() {
        // With an empty list nothing is shown and no listeners are attached.
        if (!chatListManager.isChatListEmpty()) {
            FrameLayout checkListBar = (FrameLayout) mainChatsLayoutView.findViewById(R.id.deleteChatsView);
            checkListBar.setVisibility(View.VISIBLE);
            closeChatsButton.setVisibility(View.VISIBLE);
            selectAll.setVisibility(View.VISIBLE);

            // If the adapter hasn't been created yet, create it and bind it to the List View
            if (chatInboxAdapter == null) {
                // The adapter is created lazily, so it can be missing here when this runs before
                // any load has built one.
                setChatInboxAdapter();
            }

            // Notify the adapter that the backing data set has changed. This means running it on the UI thread.
            ((Activity) mContext).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    chatInboxAdapter.notifyDataSetChanged();
                }
            });

            // Each call replaces the previous listener, so showing the checkboxes again does not
            // stack handlers.
            selectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    if (isChecked) {
                        selectAllCheckBoxes();
                    } else {
                        unselectAllCheckBoxes();
                    }
                }
            });

            closeChatsButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    // Closing needs at least one checked chat; otherwise the user only sees a
                    // toast.
                    if (chatListManager.getCheckedCount() > 0) {
                        closeChatsDialog();

                    } else {
                        Toast.makeText(mContext, R.string.selectChatsToClose, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Asks for confirmation before closing the checked chats. OK first hides the selected rows and
     * then closes them straight away; Cancel does nothing.
     */
    private void closeChatsDialog() {
        // Create close alert dialog
        AlertDialog.Builder closeChatsAlertDB = new AlertDialog.Builder(getActivity());

        // Set Message
        closeChatsAlertDB.setMessage(R.string.closeChatsCheck)

        // Positive Button
        .setPositiveButton(R.string.feedMenuOk, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                temporarilyRemoveChats();
                closeChats();
            }
        })

        // Negative Button
        .setNegativeButton(R.string.feedMenuCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int id) {
                // User cancelled the dialog
            }
        });

        // Create Alert Dialog
        AlertDialog alertDialog = closeChatsAlertDB.create();

        // Show Alert Dialog
        if (!getActivity().isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * Checks every row through the adapter and switches the close button to the active trash icon.
     * The refresh is posted to the UI thread.
     */
    private void selectAllCheckBoxes() {
        chatInboxAdapter.selectAllCheckboxes(true);
        closeChatsButton.setBackgroundResource(R.drawable.trashcan);

        // Notify the adapter that the backing data set has changed. This means running it on the UI thread.
        ((Activity) mContext).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                chatInboxAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Clears every row's checkbox and switches the close button back to the inactive trash icon.
     */
    private void unselectAllCheckBoxes() {
        chatInboxAdapter.selectAllCheckboxes(false);
        closeChatsButton.setBackgroundResource(R.drawable.trashcan_inactive);

        // Notify the adapter that the backing data set has changed. This means running it on the UI thread.
        ((Activity) mContext).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                chatInboxAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Inflates the chat inbox menu only when the long-pressed view is the conversation list.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        switch (v.getId()) {
        case R.id.listViewId:
            MenuInflater inflater = ChatsFragment.this.getActivity().getMenuInflater();
            inflater.inflate(R.menu.chat_inbox_menu, menu);
            break;
        }
    }

    /**
     * info.position is used directly as an index into chatListManager's list, so adapter positions
     * and list indices must stay in step.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        boolean returnValue;

        switch (item.getItemId()) {

        case R.id.chatInboxAddBuddy:
            // Runs the add-buddy request for this row's conversation id and registers the task
            // with SessionManager.
            AddBuddyRequestTask addBuddyRequestTask = new AddBuddyRequestTask(mContext, chatListManager.getChatList().get(info.position).getConversationId());
            addBuddyRequestTask.execute();
            SessionManager.getInstance().addAsyncTask(addBuddyRequestTask);
            returnValue = true;
            break;

        case R.id.chatInboxReportUser:
            Intent intent = new Intent(mContext, ShowHelpAbuseActivity.class);
            // The report screen receives the conversation id under the extra key "shoutoutId".
            intent.putExtra("shoutoutId", chatListManager.getChatList().get(info.position).getConversationId());
            startActivity(intent);
            returnValue = true;
            break;

        case R.id.chatInboxClose:
            // Closing runs asynchronously; the row is removed locally without waiting for the
            // task's result.
            CloseConversationTask closeConversationTask = new CloseConversationTask(mContext, chatListManager.getChatList().get(info.position));
            closeConversationTask.execute();
            SessionManager.getInstance().addAsyncTask(closeConversationTask);
            ((Activity) mContext).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    chatListManager.removeItem(info.position);
                    if (chatInboxAdapter == null) {
                        setChatInboxAdapter();
                        // An adapter created here is new, so the list holder is hidden at the same
                        // moment.
                        emptyListHolder.setVisibility(View.GONE);
                    }
                    chatInboxAdapter.notifyDataSetChanged();
                }
            });
            returnValue = true;
            break;

        default:
            // Unhandled items are passed to the base class, which decides the return value.
            returnValue = super.onContextItemSelected(item);
        }
        return returnValue;
    }

    /**
     * Runs on the thread started in onCreateView. It loads only when checkForProfile returns true.
     * Thread.interrupted both tests and clears the interrupt flag, so an interrupted load stores
     * the list but never messages uiHandler, and the progress dialog then stays up.
     */
    @Override
    protected void runActivity() {
        List<ConversationAdapterItem> conversationList = null;
        try {
            if (checkForProfile()) {
                conversationList = apiCallService.adpaterConversationList(page);
                chatListManager.setChatList(conversationList);

                if (!Thread.interrupted()) {
                    uiHandler.sendEmptyMessage(0);
                }
            }
        } catch (NullPointerException e) {
            // Dump out the available error info, then rethrow the error for the error UI to be shown.
            e.printStackTrace();
            // Collects diagnostics before rethrowing, with what adpaterConversationList returned
            // above; it is not called again.
            String chatListManagerLabel = String.valueOf(chatListManager);
            String apiCallServiceLabel = String.valueOf(apiCallService);
            String sessionId = apiCallService.getSessionId();
            String adapterConversationList = String.valueOf(conversationList);
            // The new exception's message carries every collected value, so the error UI and logs
            // show the state at the moment of failure.
            throw new NullPointerException("chatListManager " + chatListManagerLabel + " apiCallService " + apiCallServiceLabel + " sessionId " + sessionId
                    + " return from adapterConversationList " + adapterConversationList);
        }
    }

    /**
     * Handles the message sent by runActivity. It removes the progress dialog, then shows either
     * the list or the empty state with a quick tip.
     */
    final Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(final Message msg) {
            // The dialog is dismissed only while it is showing and the activity is not finishing.
            if (progressDialog != null && progressDialog.isShowing() && !getActivity().isFinishing()) {
                progressDialog.dismiss();
            }

            if (!chatListManager.isChatListEmpty()) {
                setChatInboxAdapter();

                // Walks the list from the last index down to zero and attaches a thumbnail to each
                // partner that has a picture URL. It then refreshes the adapter on the UI thread.
                // Broadcasts and onResume reuse this runnable.
                updateProfilePicsRunnable = new Runnable() {
                    public void run() {
                        int startPoint = chatListManager.getCount() - 1;
                        for (int i = startPoint; i >= 0; i--) {
                            // The list may shrink while this runs, so clamp the index to its current end

                            if (i > (chatListManager.getCount() - 1)) {
                                i = (chatListManager.getCount() - 1);
                            }
                            try {
                                ConversationAdapterItem conversationItem = chatListManager.getChatList().get(i);
                                // Items without a partner keep an empty URL and are skipped by the
                                // whitespace check below.
                                String pictureUrl = "";
                                if (null != conversationItem && null != conversationItem.getPartner()) {
                                    pictureUrl = conversationItem.getPartner().getProfilePicFullSizeUrl();
                                }
                                if (!StringUtility.isEmptyOrWhitespace(pictureUrl)) {
                                    // The crop parameters are appended starting with "&". Width
                                    // and height are both the value getDips(50, mContext) returns;
                                    // if it returns 100, the suffix is "&rmode=crop&w=100&h=100".
                                    String smallSizeURL = pictureUrl + "&rmode=crop&w=" + GraphicUtility.getDips(50, mContext) + "&h=" + GraphicUtility.getDips(50, mContext);
                                    setProfilePic(smallSizeURL, conversationItem);
                                }
                            } catch (ArrayIndexOutOfBoundsException exception) {
                                // Do nothing, the list may have been cleared in the meantime.
                            } catch (IndexOutOfBoundsException e) {
                                // This can occur if the size of the list has changed (async) prior to this method being called.
                            }

                        }

                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // When no adapter existed yet, one is created and the list holder
                                // is hidden at the same time.
                                if (chatInboxAdapter == null) {
                                    setChatInboxAdapter();
                                    emptyListHolder.setVisibility(View.GONE);
                                }
                                chatInboxAdapter.notifyDataSetChanged();
                            }
                        });

                    }
                };
                // This is the first thumbnail pass. Later reloads start the same runnable again.
                new Thread(updateProfilePicsRunnable).start();

                // The handler runs on the UI thread, so the runOnUiThread refresh inside
                // showCheckBoxes takes effect immediately.
                showCheckBoxes();
            } else {
                List<QuickTip> tips = new ArrayList<QuickTip>();
                // The quick tip's layout numbers are passed as given. ShowQuickTips receives
                // "tipChatsEmpty" as its key.
                tips.add(new QuickTip(R.id.tipTextId, R.string.tipChatsEmpty, 10, 225, R.id.tipArrow, 70, 175, 330, 3));
                new ShowQuickTips(mContext, mainChatsLayoutView, "tipChatsEmpty", tips);

                // Adds a new placeholder each time this branch runs.
                wrapper.addView(getEmptyListView());
            }
        }
    };

    /**
     * On resume.
     */
    @Override
    public void onResume() {
        // Registers the receiver here so that it matches the unregister call in onPause.
        super.onResume();
        getActivity().registerReceiver(receiver, new IntentFilter("notification.service.receive"));
        // When returning to the fragment, reload the chat list in the background.
        if (!freshlyStarted) {
            Runnable adapterInitLongTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Errors on this reload are swallowed. When the call throws, no UI update
                        // or picture pass is started.
                        newChatList = apiCallService.adpaterConversationList(page);

                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                chatListManager.setNewChatList(newChatList);
                                if (chatInboxAdapter == null) {
                                    setChatInboxAdapter();
                                    // When the adapter is first created here, wrapper, which holds
                                    // any empty placeholder, is hidden.
                                    wrapper.setVisibility(View.GONE);
                                }
                                chatInboxAdapter.notifyDataSetChanged();
                            }
                        });
                        new Thread(updateProfilePicsRunnable).start();
                    } catch (ApplicationRuntimeException e) {
                        // Do nothing because we don't want to show an error
                        // here.
                    }
                }

            };
            new Thread(adapterInitLongTask).start();
        }

        // Undoes the early-exit flag that onPause set, so thumbnail work can run again.
        mImageFetcher.setExitTasksEarly(false);
        if (sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        }
        // The listener is registered on each resume and removed only in onDestroy. It is held in a
        // field because SharedPreferences keeps its listeners weakly, and a listener with no other
        // reference could be collected.
        sharedPreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * On pause.
     */
    @Override
    public void onPause() {
        // Unregistered here to match the register call in onResume. freshlyStarted is cleared so
        // the next resume reloads the list.
        getActivity().unregisterReceiver(receiver);
        super.onPause();
        freshlyStarted = false;
        // Tells the image loader to stop pending work early and writes its cache to disk while the
        // fragment is not visible.
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    public void onDestroy() {
        // Closes the image cache, detaches the preference listener and resets the "emptyChatList"
        // flag to -1, so a stale flag does not act on the next instance.
        super.onDestroy();
        mImageFetcher.closeCache();
        if (sharedPreferences != null) {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener);
        }
        resetSharedPreference("emptyChatList");
    }

    /**
     * Sets the chat inbox adapter.
     */
    private void setChatInboxAdapter() {
        // Each call builds a new adapter over the shared chatListManager and replaces the previous
        // one on the list. CheckBoxChanged receives the close button and the select-all box. The
        // method also enables long clicks and registers the list for the chat inbox context menu.
        final CheckBoxChanged checkBoxChanged = new CheckBoxChanged(closeChatsButton, selectAll);
        chatInboxAdapter = new ChatInboxAdapter(mContext, R.id.listViewId, chatListManager, checkBoxChanged);
        listView.setAdapter(chatInboxAdapter);
        listView.setLongClickable(true);
        listView.setItemsCanFocus(true);
        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
                switch (view.getId()) {
                case R.id.listViewId:
                    MenuInflater inflater = ChatsFragment.this.getActivity().getMenuInflater();
                    inflater.inflate(R.menu.chat_inbox_menu, contextMenu);
                }
            }
        });
        registerForContextMenu(listView);
    }

    /**
     * The undo bar's undo action puts the temporarily removed chats back.
     */
    @Override
    public void onUndo(final Parcelable token) {
        undoChats();
    }

    /**
     * Hiding the undo bar without undo closes the pending chats.
     */
    @Override
    public void onHide(final Parcelable token) {
        closeChats();
    }

    /**
     * Clearing the undo bar also closes the pending chats.
     */
    @Override
    public void onClear(final Parcelable[] token) {
        closeChats();
    }

    @Override
    public void onDestroyView() {
        // Leaving the view clears any undo bar and closes pending chats, so a removal that was not
        // undone still takes effect.
        super.onDestroyView();
        // Make sure when the fragment is navigated away the undo bar gets cleared and chats closed
        new UndoBarController.UndoBar(getActivity()).clear();
        closeChats();
    }

    /**
     * Hides the selected rows while keeping them for undoChats. If select-all was checked,
     * unchecking it fires its listener, which also unchecks every row.
     */
    private void temporarilyRemoveChats() {
        chatInboxAdapter.removeSelectedChatsFromView();
        selectAll.setChecked(false);
        closeChatsButton.setBackgroundResource(R.drawable.trashcan_inactive);
        // Update adapter on ui thread
        ((Activity) mContext).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                chatInboxAdapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * The null check covers onDestroyView and the undo callbacks running when no list was ever
     * loaded, such as an empty list or a logged-out user.
     */
    private void closeChats() {
        if (chatInboxAdapter != null) {
            chatInboxAdapter.closeSelectedChats();
        }
    }

    /**
     * Restores the rows that temporarilyRemoveChats hid and refreshes the list on the UI thread.
     */
    private void undoChats() {
        chatInboxAdapter.reinstateDeletedChats();
        // Must run on ui thread since we update UI
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatInboxAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Reacts only to the "emptyChatList" key. A value of zero or more shows the empty view and
     * then resets the key to -1. That reset fires the listener again, but -1 fails the check, so
     * it does not loop.
     */
    private void setupSharedPreferencesListener() {
        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
                // Check to see if the empty chat list flag has been set
                if ("emptyChatList".equals(key)) {
                    int value = prefs.getInt("emptyChatList", -1);
                    if (value >= 0) {
                        showEmptyChatListView();
                        resetSharedPreference("emptyChatList");
                    }
                }

            }
        };
    }

    /**
     * Adds a new placeholder to wrapper and hides the list, the select-all box and the close
     * button.
     */
    private void showEmptyChatListView() {
        wrapper.addView(getEmptyListView());
        selectAll.setVisibility(View.GONE);
        closeChatsButton.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
    }

    /**
     * Writes -1, the "not set" value, synchronously with commit, through the application context.
     */
    private void resetSharedPreference(final String prefsType) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        sharedPreferences.edit().putInt(prefsType, -1).commit();
    }

}
