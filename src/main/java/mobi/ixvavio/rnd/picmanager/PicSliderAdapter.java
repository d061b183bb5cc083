/*
 * Pager adapter that creates one PicSliderPageFragment per picture, passing each its position,
 * item and the hasEmptyProfile flag. It works on the list it is given rather than a copy, so the
 * activity's sliderList and this adapter see the same removals.
 */
package mobi.ixvavio.rnd.picmanager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

import mobi.ixvavio.rnd.domain.api.response.MediaPicItem;

public class PicSliderAdapter extends FragmentStatePagerAdapter {

    private List<MediaPicItem> pictureItems;
    private boolean hasEmptyProfile;

    public PicSliderAdapter(FragmentManager fm, List<MediaPicItem> pictureItems, boolean hasEmptyProfile) {
        super(fm);
        this.pictureItems = pictureItems;
        this.hasEmptyProfile = hasEmptyProfile;
    }

    @Override
    public Fragment getItem(int position) {
        return PicSliderPageFragment.create(position, pictureItems.get(position), hasEmptyProfile);
    }

    /**
     * Positions at or past the end are ignored. After a removal the caller calls
     * notifyDataSetChanged so that getItemPosition below rebuilds the pages.
     */
    public void removePicItem(int position) {
        if (pictureItems.size() > position) {
            pictureItems.remove(position);
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page is built again on notifyDataSetChanged, so removed and shifted pictures go.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        // The page count follows the shared list, so it drops as soon as an item is removed.
        return pictureItems.size();
    }
}
