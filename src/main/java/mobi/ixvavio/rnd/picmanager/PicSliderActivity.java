/*
 * Full-screen pager over pictures passed in the intent extras, opened at the selected index.
 * currentItem tracks the visible page. The context menu reads it and the tasks it starts act on
 * it: clear the profile picture, set it, or delete after confirmation. Each task is executed and
 * registered with SessionManager, and on success finishes this activity and leaves its result in
 * shared preferences. The menu is hidden for the empty-profile placeholder. onResume and onPause
 * report visibility to GlobalApp, which the notification service reads.
 */
package mobi.ixvavio.rnd.picmanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;

import mobi.ixvavio.rnd.android.GlobalApp;
import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.base.AsyncTaskBase;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.domain.api.response.BaseApiResponse;
import mobi.ixvavio.rnd.domain.api.response.MediaPicItem;
import mobi.ixvavio.rnd.widgets.FontTextView;

import rnd.utilitylibrary.GraphicUtility;

public class PicSliderActivity extends FragmentActivity {

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    /**
     * Filled only from the extras; displayMenu and the context menu read it, so the intent must
     * carry sliderList.
     */
    private ArrayList<MediaPicItem> sliderList;
    private int currentItem;
    private boolean hasEmptyProfile;
    private ImageView menuIcon;
    private FontTextView menuText;
    private Context mContext;


    private ImageView setProfilePic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pic_slider);


        mContext = this;
        currentItem = 0;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing selectedPicItem gives 0, the first picture.
            currentItem = extras.getInt("selectedPicItem");
            sliderList = extras.getParcelableArrayList("sliderList");
            hasEmptyProfile = extras.getBoolean("hasEmptyProfile");

        }


        menuIcon = (ImageView) findViewById(R.id.picManagerMenu);
        menuText = (FontTextView) findViewById(R.id.menuOptions);
        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) findViewById(R.id.pager);
        // The adapter gets this same list object, so removals through PicSliderAdapter also change
        // sliderList.
        mPagerAdapter = new PicSliderAdapter(getSupportFragmentManager(), sliderList, hasEmptyProfile);
        mPager.setAdapter(mPagerAdapter);
        mPager.setCurrentItem(currentItem);
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Kept in step with the pager so the menu and the tasks act on the picture on
                // screen.
                currentItem = position;

                displayMenu();
            }
        });


        // Full width and the screen height minus the getHeight margin.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, getHeight(this));
        mPager.setLayoutParams(layoutParams);
        // Called once here for the starting page, since the page listener fires only on later
        // changes.
        displayMenu();
    }



    private void displayMenu() {


        // The empty-profile placeholder entry offers no actions, so its icon and text are hidden.
        if (!sliderList.get(currentItem).getFullSizeUrl().equals(PictureListManager.emptyProfileAvatar)) {
            menuIcon.setVisibility(View.VISIBLE);
            menuText.setVisibility(View.VISIBLE);
            registerForContextMenu(menuIcon);
            registerForContextMenu(menuText);
            // A plain click opens the same context menu as a long press.
            menuIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    v.showContextMenu();
                }
            });

            menuText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    v.showContextMenu();
                }
            });
        } else {
            menuIcon.setVisibility(View.GONE);
            menuText.setVisibility(View.GONE);

        }

    }

    /**
     * Returns the display height in pixels minus getDips(100). Example: a 1920-pixel screen with
     * getDips(100) giving 300 yields 1620.
     */
    private int getHeight(Context context) {

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        int height;
        // getSize exists from HONEYCOMB_MR2 on; older versions use getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
            height = size.y;
        } else {
            height = display.getHeight();  // deprecated
        }

        return height - GraphicUtility.getDips(100, this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }


    /**
     * The task runs and is registered with SessionManager only when the user confirms; Cancel
     * leaves it unexecuted.
     */
    private void confirmDialog(int messageId, final AsyncTaskBase<BaseApiResponse> asyncTask) {
        AlertDialog.Builder deleteAlertDB = new AlertDialog.Builder(mContext);

        deleteAlertDB.setMessage(messageId).setPositiveButton(R.string.feedMenuOk,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        asyncTask.execute();
                        SessionManager.getInstance().addAsyncTask(asyncTask);
                    }
                }).setNegativeButton(R.string.feedMenuCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Do nothing
            }
        });
        deleteAlertDB.show();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Item ids 0, 1 and 2 must match the cases in onContextItemSelected. A profile picture
        // offers clear, and any other picture offers set; delete is always offered.
        if (sliderList.get(currentItem).isProfilePic()) {
            menu.add(0, 0, 0, R.string.picMenuClearProfile);
        } else {
            menu.add(0, 1, 0, R.string.picMenuSetProfile);
        }

        menu.add(0, 2, 0, R.string.picMenuDeleteImage);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Clearing the profile starts at once without a confirmation dialog.
            case 0:

                ClearProfilePic clearProfileTask = new ClearProfilePic(mContext);
                clearProfileTask.execute();
                SessionManager.getInstance().addAsyncTask(clearProfileTask);
                return true;
            case 1:

                // A picture still pending approval cannot become the profile picture, so the user
                // gets a toast instead.
                if (!"pending".equals(sliderList.get(currentItem).getApprovalType())) {
                    SimpleAddProfilePicTask addProfileTask = new SimpleAddProfilePicTask(mContext, sliderList.get(currentItem).getCode(), currentItem);
                    addProfileTask.execute();
                    SessionManager.getInstance().addAsyncTask(addProfileTask);
                } else {
                    Toast.makeText(this, R.string.picSliderPendingPic, Toast.LENGTH_SHORT).show();
                }
                return true;


            case 2:
                // The delete task gets the current position, which it stores for the next screen
                // after success.
                DeleteMediaItemTask deleteMediaItemTask = new DeleteMediaItemTask(mContext, sliderList.get(currentItem).getCode(), currentItem);
                confirmDialog(R.string.deleteMediaItemCheck, deleteMediaItemTask);

                return true;
        }


        return super.onContextItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GlobalApp.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        GlobalApp.activityPaused();
    }


}
