package mobi.ixvavio.rnd.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;

import java.util.List;

import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.domain.PimpTemplateItem;

import rnd.utilitylibrary.cache.ImageFetcher;

/**
 * The pimp template grid, drawn with the same cells as ShoutoutGalleryAdapter: each cell is the
 * template image, and the selected template is framed.
 */
public class PimpPreviewAdapter extends ArrayAdapter<PimpTemplateItem> {
	private Context context;
	private ProgressBar progressBar;
	private ImageFetcher imageFetcher;

	public PimpPreviewAdapter(Context context, List<PimpTemplateItem> templates, ProgressBar progressBar, ImageFetcher imageFetcher) {
		super(context, R.layout.grid_gallery_cell, templates);
		this.context = context;
		this.progressBar = progressBar;
		this.imageFetcher = imageFetcher;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PimpTemplateItem item = getItem(position);
		return ShoutoutGalleryAdapter.getCellView(context, convertView, parent, item.getTemplateImageUrl(), item.isSelected(), progressBar, imageFetcher);
	}
}
