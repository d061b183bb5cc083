/*
 * Loads the user's media pictures on a background thread and shows them in a four-column
 * asymmetric grid. It keeps that grid in step with other screens through integer flags in the
 * default SharedPreferences. onCreateView starts the thread, and runActivity fetches the list and
 * posts to uiHandler, which builds the adapter, adds any pending upload placeholder and wires item
 * clicks to PicSliderActivity. The preference listener, registered in onResume, handles the
 * profile, delete, upload and begin-upload keys, and resets each handled key to -1, so a value of
 * 0 or more acts as a one-shot signal. The options menu starts a camera capture or a gallery pick.
 */
package mobi.ixvavio.rnd.picmanager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.base.BaseRunnableFragment;
import mobi.ixvavio.rnd.domain.QuickTip;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.domain.api.response.MediaPicItem;
import mobi.ixvavio.rnd.utils.ShowQuickTips;
import mobi.ixvavio.rnd.utils.asymmetricgridview.widget.AsymmetricGridView;

import rnd.utilitylibrary.GraphicUtility;
import rnd.utilitylibrary.cache.ImageCache;
import rnd.utilitylibrary.cache.ImageFetcher;

public class PictureManagerFragment extends BaseRunnableFragment {

    private AsymmetricGridView pictureGridView;
    private ProgressBar gridViewLoading;
    private ProgressDialog progressDialog;
    private AsymmPictureManagerAdapter pictureManagerAdapter;
    /**
     * Holds the fetched items and the slider list that the adapter, the click handler and the
     * preference listener all read and change.
     */
    private PictureListManager pictureListManager;
    /**
     * Kept in a field so the same instance that onResume registers is the one onDestroy
     * unregisters.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener listener;
    private SharedPreferences sharedPreferences;
    private PictureUtils pictureManager;
    /**
     * Shared with the adapter; onResume and onPause call it directly, so it must be set up in
     * onCreate first.
     */
    private ImageFetcher imageFetcher;
    private ImageCache.ImageCacheParams cacheParams;
    /**
     * Kept so the quick tips can attach to the inflated layout after the data arrives.
     */
    private View view;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // The handler, the listener and the helper methods all use mContext, so it is set before
        // anything else here.
        mContext = getActivity();
        initialise();
        actionBarTitle = setActionBarTitle(R.string.titleActivityShowPicManager);
        setHasOptionsMenu(true);
        // The listener is only created here; it is registered in onResume.
        setupSharedPreferencesListener();
        pictureManager = new PictureUtils();
        pictureListManager = new PictureListManager(getActivity());
        setupImageCache();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        view = inflater.inflate(R.layout.fragment_holder_pic_manager, container, false);

        pictureGridView = (AsymmetricGridView) view.findViewById(R.id.picManagerGridView);
        gridViewLoading = (ProgressBar) view.findViewById(R.id.gridViewLoading) ;
        gridViewLoading.setVisibility(View.VISIBLE);

        // runActivity runs on this thread, and the spinner stays visible until uiHandler receives
        // its message.
        thread = new Thread(this);
        thread.start();

        return view;
    }

    @Override
    protected void runActivity(){

        // Passes the same 80-dip value, as text, for both size arguments of the list request.
        pictureListManager.setItems(apiCallService.mediaShowList(String.valueOf(GraphicUtility.getDips(80, mContext)), String.valueOf(GraphicUtility.getDips(80, mContext))));

        // Thread.interrupted also clears the interrupt flag; if the thread was interrupted no
        // message is sent, so the grid is never built.
        if(!Thread.interrupted()) {
            uiHandler.sendEmptyMessage(0);
        }
    }

    /**
     * A no-argument Handler binds to the looper of the thread that creates the fragment, so
     * handleMessage runs there; the message contents are ignored.
     */
    final Handler uiHandler = new Handler(){

        public void handleMessage(Message msg){

            // The adapter must exist before checkForUploadingPics, because that method appends the
            // placeholder to it.
            pictureManagerAdapter = new AsymmPictureManagerAdapter(mContext, pictureGridView, pictureListManager, imageFetcher);
            checkForUploadingPics();
            gridViewLoading.setVisibility(View.GONE);
            pictureGridView.setRequestedColumnCount(4);
            pictureGridView.setRequestedHorizontalSpacing(GraphicUtility.getPixels(3, mContext));
            pictureGridView.setAdapter(pictureManagerAdapter);
            addShowQuickTips();

            pictureGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                    // Clicks open the slider only when the list has more than one item and the
                    // position lies inside the slider list; with 5 slider items, position 5 does
                    // nothing.
                    if(pictureListManager.getAsymmPiclistSize() > 1 && pictureListManager.getSliderPicList().size() > position){
                        Intent intent = new Intent(mContext, PicSliderActivity.class);
                        intent.putExtra("selectedPicItem", position);
                        // Tells the slider that no profile picture is set yet.
                        intent.putExtra("hasEmptyProfile", pictureListManager.hasProfilePicSet() ? false : true);
                        intent.putParcelableArrayListExtra("sliderList", pictureListManager.getSliderPicList());
                        startActivity(intent);
                    }
                }
            });
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        if (sharedPreferences == null)
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        // The listener stays registered until onDestroy, so flags written while another activity
        // is in front are still handled.
        sharedPreferences.registerOnSharedPreferenceChangeListener(listener);
        // Undoes the early exit that onPause sets, so image loading resumes.
        imageFetcher.setExitTasksEarly(false);
    }

    @Override
    public void onDestroy(){
        // Relies on onResume having already set sharedPreferences.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(listener);
        super.onDestroy();
        // The listener is unregistered by now, so these resets do not reach it; they only clear
        // stale flags for the next launch.
        resetAllSharedPrefs();
    }

    /**
     * When the user launches this activity subsequently after an upload,
     * the upload flag will be set but not reset and set in the listener, so check and update
     * the grid view.
     */
    private void checkForUploadingPics(){

        if (sharedPreferences == null)
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        // The placeholder is built with the adapter's last index; with 6 items it gets 5.
        if (sharedPreferences.getInt("pictureManagerBeginUpload", -1) >= 0) {

            gridViewLoading.setVisibility(View.GONE);
            resetSharedPreference("pictureManagerBeginUpload");
            AsymmMediaPicItem uploadingPic = new AsymmMediaPicItem(1,1, pictureManagerAdapter.getCount() -1);
            uploadingPic.setApprovalType("uploading"); //add the temp image
            List<AsymmMediaPicItem> temp = new ArrayList<>();
            temp.add(uploadingPic);
            pictureManagerAdapter.appendItems(temp);

            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pictureManagerAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void setupImageCache(){

        cacheParams = new ImageCache.ImageCacheParams(getActivity(), "thumbs");
        cacheParams.setMemCacheSizePercent(.15f);//use 15% of the available memory

        // An existing fetcher is reused; a new one targets images of 160 dips.
        if(imageFetcher == null)
            imageFetcher = new ImageFetcher(getActivity(), GraphicUtility.getDips(160, getActivity()));

        imageFetcher.setLoadingImage(R.drawable.empty_photo);
        imageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
    }

    private void setupSharedPreferencesListener ( ){

        listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged( SharedPreferences prefs, String key) {

                // Resetting a key writes -1, which fires this listener again for the same key; the
                // check for 0 or more turns that second call into a no-op.
                if ("pictureManagerProfile".equals ( key ) && prefs.getInt("pictureManagerProfile", -1) >= 0) {

                    updateGridViewImages(prefs);
                    resetSharedPreference("pictureManagerProfile");

                } else if ("pictureManagerDelete".equals ( key ) && prefs.getInt("pictureManagerDelete", -1) >= 0) {

                    removeGridViewImage(prefs);
                    resetSharedPreference("pictureManagerDelete");

                } else if ("pictureManagerUpload".equals ( key ) && prefs.getInt("pictureManagerUpload", -1) >= 0){

                    // The flag comes from UploadPicTask after a successful upload.
                    resetSharedPreference("pictureManagerUpload");
                    setUploadedPicture();

                } else if ("pictureManagerBeginUpload".equals ( key ) && prefs.getInt("pictureManagerBeginUpload", -1) >= 0) {
                    resetSharedPreference("pictureManagerBeginUpload");
                    setTempUploadPicture();
                }
            }
            /**
             * To indicate that the image upload is in the pipeline.
             */
            private void setTempUploadPicture() {
                // Nothing is shown while the grid has not been built yet.
                if (pictureManagerAdapter != null) {

                    AsymmMediaPicItem uploadingPic = new AsymmMediaPicItem(1,1, pictureManagerAdapter.getCount() -1);
                    uploadingPic.setApprovalType("uploading"); //add the temp image
                    List<AsymmMediaPicItem> temp = new ArrayList<>();
                    temp.add(uploadingPic);
                    pictureManagerAdapter.appendItems(temp);

                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pictureManagerAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
            /**
             * Populate the pic fields with new values
             */
            private void setUploadedPicture() {

                if (pictureManagerAdapter != null) {
                    // UploadPicTask stores this item in the session before it writes the upload
                    // flag, so it is already there when this runs.
                    MediaPicItem uploadedMediaPicItem = SessionManager.getInstance().getSessionValue("pictureManagerUploadMediaPicItem", MediaPicItem.class);

                    /*
                     * If we are here, it means the image has been uploaded directly from this activity.  Add it to the slider
                     * list.
                     */
                    addUploadedPicToPicSlider(uploadedMediaPicItem);
                    //replace the "uploading pic" with its proper settings
                    pictureManagerAdapter.replaceUploadingPicWithPending(uploadedMediaPicItem.getCode(), uploadedMediaPicItem.getFullSizeUrl());

                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pictureManagerAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }

        };
    }

    /**
     * Just reset to -1
     */
    private void resetSharedPreference(String prefsType) {
        // Uses commit, which writes synchronously and notifies registered listeners before
        // returning.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        sharedPreferences.edit().putInt(prefsType, -1).commit();
    }

    /**
     * Need to shift the isProfile value after a new profile image has been set by the user,
     * and update the asymmGridView grid too.
     */
    private void updateGridViewImages( SharedPreferences prefs) {
        int index = prefs.getInt("pictureManagerProfile", -1);
        // The index is the grid position written by SimpleAddProfilePicTask; the row layout is
        // recomputed once the list has changed.
        pictureListManager.updateProfile(index);
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pictureManagerAdapter.recalculateItemsPerRow();
            }
        });
    }

    /**
     * Remove a deleted image from the picture list and the asymmGridView grid.
     */
    private void removeGridViewImage( SharedPreferences prefs) {
        int index = prefs.getInt ( "pictureManagerDelete" , -1 );
        // After the item is removed, the rows are recomputed, because the spans of the items that
        // follow can shift.
        pictureListManager.removePicItem(index);
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pictureManagerAdapter.recalculateItemsPerRow();
            }
        });
    }

    private void initiateUploadFromCamera(){

        try {
            // The host activity must be a PictureManagerActivity for this cast to succeed; an
            // ActivityNotFoundException, thrown when no camera app is available, becomes a toast.
            pictureManager.dispatchTakePictureIntent(mContext, (PictureManagerActivity) getActivity());
        }catch(ActivityNotFoundException e){
            Toast.makeText(mContext, R.string.toast_unsupported_camera, Toast.LENGTH_SHORT).show();
        }
    }

    private void initiateUploadExistingPic(){

        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The picked image comes back as an activity result with request code 1002.
        startActivityForResult(i, 1002);
    }

    @Override
    public void onCreateOptionsMenu ( Menu menu , MenuInflater inflater ) {
        inflater.inflate ( R.menu.pic_upload_menu_nopic , menu );

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.idMenuPicUploadTakePhoto:
                initiateUploadFromCamera();
                break;
            case R.id.idMenuPicUploadExisting:
                initiateUploadExistingPic();
                break;
            // Any other item, including the home button, finishes the host activity; every
            // selection is reported as handled.
            default:
                getActivity().finish();
        }
        return true;
    }

    private void addShowQuickTips(){

        // The tips appear only while the tip is still enabled and the list has items.
        if(appState.showTip("tipPicManager")  && ! pictureListManager.isEmpty()){

            List<QuickTip> quickTips = new ArrayList<>();
            quickTips.add(new QuickTip(R.id.tipTextId, R.string.tipPicManager, 120, 135, R.id.tipArrow, 120, 100, 300, 0));
            quickTips.add(new QuickTip(R.id.tipText2Id, R.string.tipPicManagerZoom, 40, 260, R.id.tipArrow2, 20, 220, 210, 0));

            new ShowQuickTips(mContext, view, "tipPicManager", quickTips);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing pause lets any waiting loader threads continue, so they can exit early and not
        // block; the cache is then flushed to storage.
        imageFetcher.setPauseWork(false);
        imageFetcher.setExitTasksEarly(true);
        imageFetcher.flushCache();
    }

    private void resetAllSharedPrefs(){

        // Each key is set back to -1, the value that every flag check treats as unset.
        String[] SharedPrefs = new String[]{"pictureManagerDelete", "pictureManagerBeginUpload", "pictureManagerUpload", "pictureManagerDelete", "pictureManagerProfile"};
        for(String prefsString : SharedPrefs)
            resetSharedPreference(prefsString);
    }

    /**
     * Add an image that has been newly uploaded to the picture slider list.
     * @param mediaPicItem the uploaded picture, marked as pending
     */
    public void addUploadedPicToPicSlider(MediaPicItem mediaPicItem) {

        // Mutates the passed item so the slider shows it as pending, then appends it to the end of
        // the slider list.
        mediaPicItem.setApprovalType("pending");
        pictureListManager.getSliderPicList().add(mediaPicItem);
    }
}
