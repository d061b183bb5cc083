/*
 * Requests the profile picture at a given width and height and shows it in an ImageView, hiding
 * the optional loading bar first. When the response has a URL and an ImageFetcher was supplied, it
 * loads the full-size URL with crop parameters added. Without a fetcher, BitmapManager loads the
 * plain URL with a loading placeholder. An unsuccessful response puts the fallback drawable in the
 * view.
 */
package mobi.ixvavio.rnd.utils.asynctasks;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.base.AsyncTaskBase;
import mobi.ixvavio.rnd.domain.api.response.MediaGetProfilePicResponse;
import mobi.ixvavio.rnd.utils.BitmapManager;

import rnd.utilitylibrary.cache.ImageFetcher;

public class GetProfilePicTask extends AsyncTaskBase<MediaGetProfilePicResponse>{

	private int drawableId;
	private ImageFetcher imageFetcher;
	private ImageView profilePic;
	private ProgressBar pbLoading;
	private String resizeWidth, resizeHeight;

	public GetProfilePicTask(Context context, ImageView profilePic, String resizeWidth, String resizeHeight, ProgressBar pbLoading, ImageFetcher imageFetcher, int drawableId) {
		super(context);
		this.profilePic = profilePic;
		this.resizeWidth = resizeWidth;
		this.resizeHeight = resizeHeight;
		this.pbLoading = pbLoading;
		this.imageFetcher = imageFetcher;
		this.drawableId = drawableId;
	}

	@Override
	protected MediaGetProfilePicResponse callApiMethod() {
		return apiCallService.mediaGetProfilePic(resizeWidth, resizeHeight);
	}

	@Override
	protected void callPostExecute(MediaGetProfilePicResponse result) {
		if(pbLoading != null) {pbLoading.setVisibility(View.GONE);}

		if(result.getUrl() != null){
			if(imageFetcher != null) {
				String url;
				// Appends crop mode and the requested size to the full-size URL; for example width
				// "200" and height "300" add "&rmode=crop&w=200&h=300".
				url = result.getFullSizeUrl() + "&rmode=crop&w=" + resizeWidth + "&h=" + resizeHeight;
				imageFetcher.loadImage(url, profilePic);
				profilePic.setVisibility(View.VISIBLE);
			}
			else {
				BitmapManager.INSTANCE.setPlaceholder(BitmapFactory.decodeResource(context.getResources(), R.drawable.loading));
				BitmapManager.INSTANCE.loadBitmap(result.getUrl(), profilePic);
			}
		}
		// This check is independent of the URL branch, so an unsuccessful response that still has
		// a URL ends with drawableId set on the view.
		if(!result.getSuccess()){
			profilePic.setImageResource(drawableId);
			profilePic.setVisibility(View.VISIBLE);
		}
	}
}
