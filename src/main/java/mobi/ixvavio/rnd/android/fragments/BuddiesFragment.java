/*
 * Shows the logged-in user's buddy list with profile thumbnails. onResume starts a worker thread
 * whose runActivity fetches the list through apiCallService and then messages uiHandler. The
 * handler dismisses the progress dialog and then either binds BuddiesInboxAdapter with a quick
 * tip, or shows an empty-list view. When the list is non-empty, a second thread downloads each
 * buddy's thumbnail through the ImageFetcher cache, sets it on the item and refreshes the adapter
 * on the UI thread. The fetcher's cache is unpaused and told to exit early, flushed and closed
 * along the fragment's pause and destroy callbacks.
 */
package mobi.ixvavio.rnd.android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import mobi.ixvavio.rnd.android.CurrentBuddyActivity;
import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.base.BaseRunnableFragment;
import mobi.ixvavio.rnd.domain.LoginCredentials;
import mobi.ixvavio.rnd.domain.QuickTip;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.domain.api.response.carouselItems.BuddyCarouselItem;
import mobi.ixvavio.rnd.utils.BuddiesInboxAdapter;
import mobi.ixvavio.rnd.utils.ShowQuickTips;
import mobi.ixvavio.rnd.utils.Utility;
import mobi.ixvavio.rnd.widgets.FontTextView;

import rnd.utilitylibrary.GraphicUtility;
import rnd.utilitylibrary.StringUtility;
import rnd.utilitylibrary.cache.ImageCache;
import rnd.utilitylibrary.cache.ImageFetcher;

public class BuddiesFragment extends BaseRunnableFragment {

    /**
     * Cache directory name passed to ImageCacheParams for the thumbnail cache.
     */
    private static final String IMAGE_CACHE_DIR = "thumbs";
    private ImageFetcher mImageFetcher;
    private BuddiesInboxAdapter buddiesInboxAdapter;
    /**
     * Replaced on each load by runActivity; the thumbnail thread and the click listener index into
     * whichever list is current.
     */
    private List<BuddyCarouselItem> buddyList;
    private ListView listView;
    private RelativeLayout emptyListHolder;
    private Runnable updateProfilePicsRunnable;
    private View mainBuddiesLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setting up the ProgressDialog
        progressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.loading), true, true);

        mContext = getActivity();

        this.initialise();

        this.actionBarTitle = this.setActionBarTitle(R.string.fragmentTitleBuddies);

        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
                getActivity(), IMAGE_CACHE_DIR);

        cacheParams.setMemCacheSizePercent(0.15f);

        // Thumbnails are sized at 50 dip, the same size used for the crop parameters in the
        // download URL.
        mImageFetcher = new ImageFetcher(getActivity(), GraphicUtility.getDips(50, mContext));
        mImageFetcher.setLoadingImage(R.drawable.profilepic);
        mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainBuddiesLayout = (RelativeLayout) inflater.inflate(R.layout.layout_show_buddies, container, false);

        emptyListHolder = (RelativeLayout) mainBuddiesLayout.findViewById(R.id.buddiesLayoutId);
        listView = (ListView) mainBuddiesLayout.findViewById(R.id.listViewId);
        // wrapper holds only the empty-list view that uiHandler adds and clears.
        wrapper = (LinearLayout) mainBuddiesLayout.findViewById(R.id.buddyItemHolder);

        return mainBuddiesLayout;
    }

    /**
     * Created with the fragment, so handleMessage runs on the looper of the constructing thread,
     * normally the main thread, where views may be touched.
     */
    final Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Stopping ProgressDialog
            if (getActivity().isFinishing() == false) {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }

            // Each resume loads the list again, so the empty-list view of an earlier load goes first
            wrapper.removeAllViews();

            // Checking that there is some data to display and setting up the adapter for that list
            if (!buddyList.isEmpty()) {
                setBuddiesInboxAdapter();

                updateProfilePicsRunnable = new Runnable() {
                    public void run() {
                        // Walks the list from last to first, and items whose URL is empty or
                        // whitespace keep their current picture.
                        for (int i = buddyList.size() - 1; i >= 0; i--) {
                            String senderProfileUrl = buddyList.get(i).getPartner().getProfilePicFullSizeUrl();

                            if (!StringUtility.isEmptyOrWhitespace(senderProfileUrl)) {
                                // For example, if getDips returns 100, the URL becomes the profile
                                // URL plus "&rmode=crop&w=100&h=100".
                                String url = senderProfileUrl + "&rmode=crop"
                                        + "&w=" + GraphicUtility.getDips(50, mContext) + "&h="
                                        + GraphicUtility.getDips(50, mContext);

                                setProfilePic(url, i);
                            }
                        }

                        final Activity activity = (Activity) mContext;
                        // notifyDataSetChanged must run on the UI thread, so the refresh is posted
                        // there once every picture has been handled.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (buddiesInboxAdapter == null) {
                                    emptyListHolder.setVisibility(View.GONE);
                                }

                                buddiesInboxAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                };

                // Thumbnail downloads block, so each load starts its own thread after the adapter
                // is bound.
                new Thread(updateProfilePicsRunnable).start();

                addQuickTip("tipBuddies");
            } else {
                addQuickTip("tipBuddiesEmpty");

                // The view is inflated against wrapper without attaching it, then added explicitly
                // below, where the next load's removeAllViews clears it.
                LinearLayout emptyBuddyLayout = (LinearLayout) ((Activity) mContext).
                        getLayoutInflater().inflate(R.layout.view_empty_list, wrapper, false);

                ((ImageView) emptyBuddyLayout.findViewById(R.id.emptyListImageId)).setImageResource(R.drawable.emptybuddies);
                ((FontTextView) emptyBuddyLayout.findViewById(R.id.emptyListTextId)).setText(R.string.emptyBuddiesBold);

                wrapper.addView(emptyBuddyLayout);
            }
        }
    };

    @Override
    protected void runActivity() {
        // If checkForProfile fails, no list is fetched and uiHandler gets no message.
        if (this.checkForProfile()) {
            buddyList = apiCallService.buddyListGetList("1");

            // Thread.interrupted also clears the interrupt flag; an interrupted worker skips the
            // UI update.
            if (!Thread.interrupted()) {
                uiHandler.sendEmptyMessage(0);
            }
        }
    }

    private void addQuickTip(String tipType) {
        List<QuickTip> quickTips = new ArrayList<QuickTip>();

        // Only these two tip types add a tip; any other type passes an empty list to
        // ShowQuickTips.
        if (tipType.equals("tipBuddiesEmpty")) {
            quickTips.add(new QuickTip(R.id.tipTextId, R.string.tipBuddiesEmpty, 10, 225, R.id.tipArrow, 70, 175, 330, 3));
        }

        if (tipType.equals("tipBuddies")) {
            quickTips.add(new QuickTip(R.id.tipTextId, R.string.tipBuddies, 120, 75, R.id.tipArrow, 50, 90, 225, 0));
        }

        new ShowQuickTips(mContext, mainBuddiesLayout, tipType, quickTips);
    }

    private void setProfilePic(String url, int i) {
        // On a cache miss, the bitmap is fetched, cached and read back from the cache; on a hit,
        // the cached bitmap is reused directly. A failed download sets nothing.
        if (mImageFetcher != null && mImageFetcher.getBitmapFromCache(url) == null) {
            Bitmap bitmap = this.fetchBitmap(url);

            if (bitmap != null) {
                mImageFetcher.addBitmapToCache(url, bitmap);

                // An index past the end of the current list sets nothing, for instance after a
                // reload returned a shorter list.
                if (i > buddyList.size() - 1) {
                    buddyList.size();
                } else {
                    buddyList.get(i).setProfilePic(mImageFetcher.getBitmapFromCache(url));
                }
            }
        } else {
            if (i > buddyList.size() - 1) {
                buddyList.size();
            } else {
                buddyList.get(i).setProfilePic(mImageFetcher.getBitmapFromCache(url));
            }
        }
    }

    /**
     * Decodes a sampled bitmap at 50 by 50 from the URL; a malformed URL or an I/O error is
     * printed and yields null, which setProfilePic treats as no picture.
     */
    private Bitmap fetchBitmap(String url)
    {
        Bitmap result = null;

        try {
            result = GraphicUtility.decodeBitmapSampledStream(mContext, url, 50, 50, true);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    private void setBuddiesInboxAdapter() {
        buddiesInboxAdapter = new BuddiesInboxAdapter(mContext, R.id.listViewId, buddyList);

        listView.setAdapter(buddiesInboxAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen item is stored under "buddyItem" and read back; CurrentBuddyActivity
                // starts only if it is found, otherwise a general error toast shows.
                SessionManager.getInstance().setSessionValue("buddyItem", buddyList.get(position));

                if (SessionManager.getInstance().getSessionValue("buddyItem", BuddyCarouselItem.class) != null) {
                    Intent intent = new Intent(mContext, CurrentBuddyActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(mContext, R.string.E_GENERAL_ERROR, Toast.LENGTH_SHORT).show();
                }
            }
        });

        registerForContextMenu(listView);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checking that the user is logged in, if so run the thread, if not show the not-logged-in error dialog
        LoginCredentials credentials = appState.getCredentials();
        if (appState.isLoggedIn() && credentials.getUsername() != null) {
            thread = new Thread(this);
            thread.start();
        } else {
            Utility.notLoggedInErrorDialog(mContext);
        }

        // Clears the exit-early flag that onPause sets, so fetch work runs again.
        mImageFetcher.setExitTasksEarly(false);
    }

    @Override
    public void onPause() {
        super.onPause();

        // On pause, fetch work is unpaused and told to exit early, and the cache is flushed to
        // storage.
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The cache is closed only here, after onPause has already flushed it.
        mImageFetcher.closeCache();
    }
}
