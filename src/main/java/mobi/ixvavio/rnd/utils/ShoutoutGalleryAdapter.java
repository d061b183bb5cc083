package mobi.ixvavio.rnd.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.List;

import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.domain.api.response.MediaPicItem;

import rnd.utilitylibrary.cache.ImageFetcher;

/**
 * The picture picker grid: each cell loads the picture's thumbnail URL, and the selected picture
 * is framed. The list is kept as given, so callers flip isSelected on it and notify.
 */
public class ShoutoutGalleryAdapter extends ArrayAdapter<MediaPicItem> {
	private Context context;
	private ProgressBar progressBar;
	private ImageFetcher imageFetcher;

	public ShoutoutGalleryAdapter(Context context, List<MediaPicItem> mediaPicItems, ProgressBar progressBar, ImageFetcher imageFetcher) {
		super(context, R.layout.grid_gallery_cell, mediaPicItems);
		this.context = context;
		this.progressBar = progressBar;
		this.imageFetcher = imageFetcher;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MediaPicItem item = getItem(position);
		return getCellView(context, convertView, parent, item.getUrl(), item.isSelected(), progressBar, imageFetcher);
	}

	/**
	 * Binds one grid_gallery_cell, also for PimpPreviewAdapter. The grid's loading bar is hidden
	 * once a cell is drawn.
	 */
	static View getCellView(Context context, View convertView, ViewGroup parent, String imageUrl, boolean selected, ProgressBar progressBar, ImageFetcher imageFetcher) {
		View cellView = convertView;
		if (cellView == null) {
			cellView = LayoutInflater.from(context).inflate(R.layout.grid_gallery_cell, parent, false);
		}
		progressBar.setVisibility(View.GONE);
		imageFetcher.loadImage(imageUrl, (ImageView) cellView.findViewById(R.id.galleryImage));
		if (selected) {
			cellView.setBackgroundResource(android.R.color.holo_orange_light);
		} else {
			cellView.setBackgroundResource(0);
		}
		return cellView;
	}
}
