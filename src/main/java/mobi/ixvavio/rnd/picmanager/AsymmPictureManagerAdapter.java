/*
 * Grid adapter for the picture manager. Each cell shows a thumbnail with overlays for profile
 * status and approval state (pending or uploading). Cell flags come from getItem, while the
 * thumbnail URL and the editing methods use the picture list held by pictureListManager. Edits
 * therefore change the grid's data in place. No method here asks the grid to redraw, so callers
 * refresh it after editing.
 */
package mobi.ixvavio.rnd.picmanager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.utils.asymmetricgridview.widget.AsymmetricGridView;
import mobi.ixvavio.rnd.utils.asymmetricgridview.widget.AsymmetricGridViewAdapter;
import mobi.ixvavio.rnd.widgets.FontTextView;

import rnd.utilitylibrary.GraphicUtility;
import rnd.utilitylibrary.StringUtility;
import rnd.utilitylibrary.cache.ImageCache;
import rnd.utilitylibrary.cache.ImageFetcher;
import rnd.utilitylibrary.widgets.RecyclingImageView;

public class AsymmPictureManagerAdapter extends AsymmetricGridViewAdapter<AsymmMediaPicItem> {

    private Context context;
    private ImageFetcher imageFetcher;
    private ImageCache.ImageCacheParams cacheParams;


    /**
     * pictureListManager goes to the base class, which the methods below read it from;
     * imageFetcher loads thumbnails asynchronously into the cell's image view.
     */
    public AsymmPictureManagerAdapter(Context context, AsymmetricGridView listView, PictureListManager pictureListManager, ImageFetcher imageFetcher) {
        super(context, listView, pictureListManager);
        this.context = context;
        this.imageFetcher = imageFetcher;


    }


    @Override
    public View getActualView(int position, View cell, ViewGroup parent) {

        AsymmMediaPicItem item = getItem(position);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new cell is inflated on each call without a parent, and the passed cell is not reused.
        View view = inflater.inflate(R.layout.grid_pic_manager_cell, null);

        RecyclingImageView image = (RecyclingImageView) view.findViewById(R.id.mainImage);
        FontTextView profileText = (FontTextView) view.findViewById(R.id.profileText);
        ImageView pendingOverlay = (ImageView) view.findViewById(R.id.pendingOverlay);
        ImageView profilePicOverlay = (ImageView) view.findViewById(R.id.profilePicOverlay);
        // The empty-profile entry always gets the "no profile pic" label, even if it is also
        // flagged as profile. The "profile pic" label is shown only for a real picture.
        if (item.isProfilePic() && !item.isEmptyProfile()) {
            profilePicOverlay.setVisibility(View.VISIBLE);
            profileText.setVisibility(View.VISIBLE);
            profileText.setText(R.string.profilePic);
        } else if (item.isEmptyProfile()) {
            profilePicOverlay.setVisibility(View.VISIBLE);
            profileText.setVisibility(View.VISIBLE);
            profileText.setText(R.string.noProfilePic);
        } else {
            profilePicOverlay.setVisibility(View.GONE);
        }


        // Approval state picks the overlay: pending and uploading get their own overlay images,
        // and any other value hides it.
        if ("pending".equals(item.getApprovalType())) {
            pendingOverlay.setImageResource(R.drawable.pendingoverlay);
            pendingOverlay.setVisibility(View.VISIBLE);

        } else if ("uploading".equals(item.getApprovalType())) {
            pendingOverlay.setVisibility(View.VISIBLE);
            pendingOverlay.setImageResource(R.drawable.uploadingoverlay);
            // The placeholder stays unless the URL check below starts a load into the same image
            // view.
            image.setImageResource(R.drawable.empty_photo);
        } else {
            pendingOverlay.setVisibility(View.GONE);
        }

        // A null, empty or whitespace-only URL skips the load, leaving the image as inflated or as
        // the upload placeholder.
        if (pictureListManager.getAsymmPicList().get(position).getFullSizeUrl() != null && !StringUtility.isEmptyOrWhitespace(pictureListManager.getAsymmPicList().get(position).getFullSizeUrl())) {

            // The crop parameters are appended with "&", so the stored URL must already contain a
            // query string. Example: if getDips(80) gives 160, "...?id=7" becomes
            // "...?id=7&rmode=crop&w=160&h=160".
            String url = pictureListManager.getAsymmPicList().get(position).getFullSizeUrl() + "&rmode=crop&w=" + String.valueOf(GraphicUtility.getDips(80, context)) + "&h=" + String.valueOf(GraphicUtility.getDips(80, context));
            imageFetcher.loadImage(url, image);

        }

        return view;
    }


    /**
     * Other items keep their flag. To keep at most one profile picture, call removeProfilePic
     * first.
     */
    public void setProfilePic(int position) {
        pictureListManager.getAsymmPicList().get(position).setProfilePic(true);
    }

    /**
     * Only the first flagged item in list order is cleared; the loop stops there.
     */
    public void removeProfilePic() {
        for (AsymmMediaPicItem itemPic : pictureListManager.getAsymmPicList()) {
            if (itemPic.isProfilePic()) {
                itemPic.setProfilePic(false);
                break;
            }
        }
    }

    /**
     * Positions at or past the end of the list are ignored instead of throwing.
     */
    public void removePicItem(int position) {
        if (pictureListManager.getAsymmPicList().size() > position) {
            pictureListManager.getAsymmPicList().remove(position);
        }
    }

    /**
     * The first uploading item in list order becomes pending with the server's code and URL. With
     * several uploads in flight, results are matched by that order. Without any uploading item,
     * nothing changes.
     */
    public void replaceUploadingPicWithPending(String code, String fullSizeUrl) {

        for (AsymmMediaPicItem picItem : pictureListManager.getAsymmPicList()) {
            if ("uploading".equals(picItem.getApprovalType())) {
                picItem.setApprovalType("pending");
                picItem.setCode(code);
                picItem.setFullSizeUrl(fullSizeUrl);
                break;
            }


        }

    }

}
