/*
 * Shows one picture of a paged slider at full screen width, with overlays for profile and approval
 * state. A host builds each page through create, which packs the page number, the picture item and
 * the empty-profile flag into the arguments, and onCreate reads them back. onCreateView then
 * requests a square image sized to the screen width, with a loading placeholder of the same size,
 * and sets the overlays. Detaching a page cancels all tasks held by the session manager.
 */
package mobi.ixvavio.rnd.picmanager;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.domain.api.response.MediaPicItem;
import mobi.ixvavio.rnd.utils.BitmapManager;
import mobi.ixvavio.rnd.widgets.FontTextView;

public class PicSliderPageFragment extends Fragment {
    /**
     * The argument key for the fragment's page number.
     */
    public static final String ARG_PAGE = "page";

    /**
     * The fragment's page number, which is set to the argument value for {@link #ARG_PAGE}.
     */
    private int mPageNumber;
    /**
     * Picture shown by this page, read from the arguments in onCreate; onCreateView and
     * addOverlays read it without a null check.
     */
    private MediaPicItem picItem;
    /**
     * True when the profile picture on this page is the placeholder, which selects the overlay
     * text shown for it.
     */
    private boolean hasEmptyProfile;

    /**
     * Factory method for this fragment class. Constructs a new fragment for the given page number.
     */
    public static PicSliderPageFragment create(int pageNumber,MediaPicItem mediaPicItem, boolean hasEmptyProfile) {
        PicSliderPageFragment fragment = new PicSliderPageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        args.putParcelable("mediaPicItem",mediaPicItem);
        args.putBoolean("hasEmptyProfile",hasEmptyProfile);
        fragment.setArguments(args);
        return fragment;
    }

    public PicSliderPageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are read without a null check, so the fragment has to be built through
        // create rather than the bare constructor.
        mPageNumber = getArguments().getInt(ARG_PAGE);
        picItem = getArguments().getParcelable("mediaPicItem");
        hasEmptyProfile = getArguments().getBoolean("hasEmptyProfile");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.fragment_pic_slider_pager, container, false);
        ImageView mainLargeImage  = (ImageView) rootView.findViewById(R.id.mainLargeImage);

        int width = getWidth(getActivity());

        // The image is requested as a width-by-width square, so a 1080-pixel-wide screen appends
        // h=1080 and w=1080 with scale mode.
        String url = picItem.getFullSizeUrl() + "&h="+width+"&w="+width+"&rmode=scale";

        // The placeholder gets the same square size as the requested image, so the layout does not
        // jump when the real bitmap arrives.
        BitmapManager.INSTANCE.setPlaceHolder(getResources(), R.drawable.loading, width, width);

        BitmapManager.INSTANCE.loadBitmap(url,mainLargeImage);
        addOverlays(rootView);
        return rootView;
    }

    /**
     * Returns the page number represented by this fragment object.
     */
    public int getPageNumber() {
        return mPageNumber;
    }

    private void addOverlays(View view) {

        FontTextView pendingOverly = (FontTextView) view.findViewById(R.id.pendingOverlay);
        FontTextView activeProfileOverlay = (FontTextView) view.findViewById(R.id.profileOverlay);

        // The profile overlay is only switched on here and never hidden, so for other pictures it
        // keeps whatever visibility the layout gives it.
        if(picItem.isProfilePic()){
            activeProfileOverlay.setVisibility(View.VISIBLE);

            if(hasEmptyProfile){

                activeProfileOverlay.setText(R.string.hasNoProfilePic);
            }else{
                activeProfileOverlay.setText(R.string.hasProfilePic);
            }
        }

        // Only the "pending" approval type shows the pending overlay; every other value, null
        // included, hides it.
        if ("pending".equals(picItem.getApprovalType())) {
            pendingOverly.setVisibility(View.VISIBLE);
        }else{
            pendingOverly.setVisibility(View.GONE);
        }

        if ("uploading".equals(picItem.getApprovalType())) {
            pendingOverly.setVisibility(View.GONE);
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        SessionManager.getInstance().cancelAllTasks();
    }
    /**
     * Returns the screen width in pixels, using Display.getSize on API 13 and later and the older
     * Display.getWidth below that.
     */
    private int getWidth(Context context) {
        int width = 0;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
            width = size.x;
        } else {
            width = display.getWidth();
        }
        return width;
    }
}
