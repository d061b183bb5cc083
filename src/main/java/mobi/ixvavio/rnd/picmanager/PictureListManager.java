/*
 * Builds and keeps two lists from the same pictures: a grid list of spanned cells and a flat list
 * for the slider. The profile picture always sits first in both, and a placeholder avatar takes
 * that first place when the first picture is not a profile picture. setItems rebuilds both lists,
 * addItem appends to both, and updateProfile moves a chosen picture into the profile slot or turns
 * the current one back into a placeholder. The hasProfilePicSet flag is shared by these steps and
 * decides at position 0 whether a placeholder is inserted, so it must be current before an item is
 * added at that position.
 */
package mobi.ixvavio.rnd.picmanager;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import mobi.ixvavio.rnd.domain.api.response.MediaPicItem;

import rnd.utilitylibrary.GraphicUtility;

public class PictureListManager {


    /**
     * Image address used for the empty profile avatar; the grid copy adds crop parameters to it
     * and the slider copy uses it as it is.
     */
    public static String emptyProfileAvatar = "http://media.example/ce194af30c38d045d20988d048243ba97e2c.png?r=0";
    private List<AsymmMediaPicItem> asymmPicList = new ArrayList<>();
    private ArrayList<MediaPicItem> sliderPicList = new ArrayList<>();
    private boolean hasProfilePicSet = false;
    private String profilePicSize;

    public PictureListManager(Context context) {
        // Edge length, in pixels, of the square profile cell, derived from 170 dips, so on a
        // density of 2 it is "340".
        profilePicSize = String.valueOf(GraphicUtility.getDips(170,context));

    }

    /**
     * Empty or null input leaves one placeholder in each list. Otherwise, if the first item is not
     * a profile picture, both lists get the placeholder first, so three such pictures give four
     * entries in each list: the placeholder and then the three pictures.
     */
    public void setItems(List<MediaPicItem> apiPicList) {

        asymmPicList.clear();
        sliderPicList.clear();
        hasProfilePicSet = false;
        if(apiPicList == null || apiPicList.isEmpty()){
            asymmPicList.add(addPlaceholderProfile(profilePicSize));
            sliderPicList.add(addPlaceholderSliderProfile());
        }else{
            // Index of the item in the input list; at x = 0 the flag reflects only the first item,
            // because it is set before that item is added.
            int x = 0;
            for (MediaPicItem newItem : apiPicList) {
                if (newItem.isProfilePic()) {
                    // The flag was cleared above, so only a profile pic of this list sets it.
                    hasProfilePicSet = true;
                }
                // The slider list is filled first, but both calls see the same flag, so each list
                // gets the placeholder at the same step.
                addToSliderPicList(newItem,x);
                addToAsymmPicList(newItem, x);

                x++;
            }
        }

    }

    /**
     *
     * Note that this will add the item also to both lists
     *
     * @param mediaPicItem
     */
    public void addItem(MediaPicItem mediaPicItem) {
        // The position is the grid size before the append, so the item is treated as a profile
        // cell or placeholder trigger only when the grid list is empty.
        int position = asymmPicList.size();
        addToAsymmPicList(mediaPicItem, position);

        addToSliderPicList(mediaPicItem, position);
    }
    /**
     *
     * Note that this will add the item just to the slider list
     *
     * @param mediaPicItem
     */
    public void addItemSlider(MediaPicItem mediaPicItem) {
        // The position is taken from the grid list although only the slider list grows, so the two
        // lists can drift apart in size.
        int position = asymmPicList.size();

        addToSliderPicList(mediaPicItem, position);
    }

    public List<AsymmMediaPicItem> getAsymmPicList() {
        return asymmPicList;
    }

    public ArrayList<MediaPicItem> getSliderPicList() {
        return sliderPicList;
    }

    public boolean hasProfilePicSet() {
        return hasProfilePicSet;
    }

    private void addToAsymmPicList(MediaPicItem mediaPicItem, int pos) {

        AsymmMediaPicItem asymmPicItem;

        // A profile picture at the first position takes a 2x2 cell and gets a square crop of
        // profilePicSize on its URL.
        if(pos == 0 && hasProfilePicSet){

            asymmPicItem   = new AsymmMediaPicItem(2,2,pos);
            asymmPicItem.setFullSizeUrl(mediaPicItem.getFullSizeUrl()+"&rmode=crop&w="+profilePicSize+"&h="+profilePicSize);
            asymmPicItem.setProfilePic(true);
            asymmPicItem.setApprovalType(mediaPicItem.getApprovalType());
            asymmPicItem.setCode(mediaPicItem.getCode());

        }else if (pos == 0 && !hasProfilePicSet) {

            // Without a profile picture, a 2x2 placeholder is added first, and the real picture
            // follows it as an ordinary 1x1 cell.
            asymmPicList.add(addPlaceholderProfile(profilePicSize));
            asymmPicItem   = new  AsymmMediaPicItem(1,1,pos);
            asymmPicItem.setFullSizeUrl(mediaPicItem.getFullSizeUrl());
            asymmPicItem.setApprovalType(mediaPicItem.getApprovalType());
            asymmPicItem.setCode(mediaPicItem.getCode());

        }else{
            asymmPicItem   = new  AsymmMediaPicItem(1,1,pos);
            asymmPicItem.setFullSizeUrl(mediaPicItem.getFullSizeUrl());
            asymmPicItem.setApprovalType(mediaPicItem.getApprovalType());
            asymmPicItem.setCode(mediaPicItem.getCode());
        }

        asymmPicList.add(asymmPicItem);
    }

    private void addToSliderPicList(MediaPicItem mediaPicItem, int pos) {

            // Same placeholder rule as the grid list, so index 0 of both lists holds the same kind
            // of entry.
            if (pos == 0 && !hasProfilePicSet) {
                sliderPicList.add(addPlaceholderSliderProfile());
            }
            sliderPicList.add(mediaPicItem);


    }

    private MediaPicItem addPlaceholderSliderProfile() {
        MediaPicItem mediaPicItem = new MediaPicItem();
        mediaPicItem.setFullSizeUrl(emptyProfileAvatar);
        mediaPicItem.setProfilePic(true);
        return mediaPicItem;
    }

    private AsymmMediaPicItem addPlaceholderProfile(String resized) {

        AsymmMediaPicItem picItem = new AsymmMediaPicItem(2,2,0);

        picItem.setFullSizeUrl(emptyProfileAvatar + "&rmode=crop&w=" + resized + "&h=" + resized);
        picItem.setProfilePic(true);
        picItem.setEmptyProfile(true);
        return picItem;
    }

    public boolean isEmpty() {
        // Only the slider list is checked; for a manager that setItems has filled it is never
        // empty, because of the placeholder.
        return sliderPicList == null || sliderPicList.isEmpty();
    }

    public int getAsymmPiclistSize() {
        return asymmPicList.size();
    }

    /**
     * Example with grid and slider both [placeholder, a, b] and position 2: b becomes a 2x2
     * cropped profile cell and moves to index 0, giving [b, placeholder, a] in both lists, and
     * removing index 1 then leaves [b, a].
     */
    public void updateProfile(int position) {
        /**
         * We need to swap the profile element if it isn't the first in the list
         * (removing the placeholder profile pic if one was there),
         * but if it is the first, we set profile to false and add a placeholder profile pic
         */
        if(position != 0){

            boolean removeEmptyPlaceholder = false;
            if(asymmPicList.get(0).isEmptyProfile()){
                removeEmptyPlaceholder = true;
                hasProfilePicSet = true;

            }

            // The chosen cell is changed before the loop below, so the loop relies on the old
            // profile cell coming earlier in the list.
            AsymmMediaPicItem newProfilePic = asymmPicList.get(position);
            newProfilePic.setProfilePic(true);
            newProfilePic.setColumnSpan(2);
            newProfilePic.setRowSpan(2);
            // The crop parameters are stripped first, so the profile crop is not appended a second
            // time to an address that already has one.
            newProfilePic.setFullSizeUrl(resizeUrl(asymmPicList.get(position).getFullSizeUrl()) + "&rmode=crop&w=" + profilePicSize+"&h="+profilePicSize);

            //now remove the old profile pic
            for(AsymmMediaPicItem mediaPicItem : asymmPicList) {
                if (mediaPicItem.isProfilePic()) {
                    mediaPicItem.setProfilePic(false);
                    mediaPicItem.setColumnSpan(1);
                    mediaPicItem.setRowSpan(1);
                    break;
                }
            }

            asymmPicList.remove(position);
            asymmPicList.add(0, newProfilePic);


            // The slider update mirrors the grid: it clears index 0 and then moves the chosen item
            // to the front.
            sliderPicList.get(0).setProfilePic(false);
            MediaPicItem profilePic = sliderPicList.get(position);
            profilePic.setProfilePic(true);
            sliderPicList.remove(position);
            sliderPicList.add(0,profilePic);


            /**
             * now we remove the empty profile pic
             */
            if(removeEmptyPlaceholder){
                // After the move, the placeholder has shifted from index 0 to index 1 in both
                // lists.
                asymmPicList.remove(1);
                sliderPicList.remove(1);
            }
        }
        else{

            /**
             * if we are selecting the profile at position 0, we just set it to false
             * and add empty profile
             */
            asymmPicList.get(position).setProfilePic(false);
            asymmPicList.get(position).setColumnSpan(1);
            asymmPicList.get(position).setRowSpan(1);

            sliderPicList.get(0).setProfilePic(false);
            // Deselecting the first picture puts a fresh placeholder at index 0 in both lists, so
            // the old profile picture shifts to index 1.
            addEmptyAsymPic();
            addEmtpySliderPic();

            hasProfilePicSet = false;
        }





    }

    private void addEmptyAsymPic() {
        AsymmMediaPicItem picItem = new AsymmMediaPicItem(2,2,0);

        picItem.setFullSizeUrl(emptyProfileAvatar + "&rmode=crop&w=" + profilePicSize + "&h=" + profilePicSize);
        picItem.setProfilePic(true);
        picItem.setEmptyProfile(true);
        asymmPicList.add(0,picItem);
    }
    private void addEmtpySliderPic() {
        MediaPicItem picItem = new MediaPicItem();
        picItem.setProfilePic(true);
        picItem.setFullSizeUrl(emptyProfileAvatar);
        sliderPicList.add(0,picItem);
    }

    /**
     * Cuts the URL at the first "&rmode", so "x?id=5&rmode=crop&w=340" becomes "x?id=5"; a URL
     * without it is returned unchanged.
     */
    private String resizeUrl(String url){
        int start = url.indexOf("&rmode",0);
        if(start >= 0){
            return url.substring(0,start);
        }else{
            return url;
        }
    }

    /**
     * Each list is checked for bounds separately, so a position past the end of one list leaves
     * that list unchanged.
     */
    public void removePicItem(int position) {
        if((sliderPicList.size() - 1) >= position){
            sliderPicList.remove(position);
        }
        if((asymmPicList.size() - 1) >= position){
            asymmPicList.remove(position);
        }

    }
}
