/*
 * Shows a grid of styled previews for a piece of shoutout text and sends the chosen style as a
 * shoutout. onCreate reads the text and attachment id from the arguments and sets up a thumbnail
 * fetcher. onCreateView starts a worker thread whose runActivity asks the API for previews and
 * then signals uiHandler. The handler fills the grid, selects the first template and loads its
 * large image. Grid clicks move the selection and refresh pimpText, which the send button passes
 * to SendShoutoutTask.
 */
package mobi.ixvavio.rnd.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.List;

import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.base.BaseRunnableFragment;
import mobi.ixvavio.rnd.domain.PimpTemplateItem;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.domain.api.response.PimpPreviewResponse;
import mobi.ixvavio.rnd.utils.BitmapManager;
import mobi.ixvavio.rnd.utils.PimpPreviewAdapter;
import mobi.ixvavio.rnd.utils.asynctasks.SendShoutoutTask;

import rnd.utilitylibrary.DeviceUtility;
import rnd.utilitylibrary.DialogUtility;
import rnd.utilitylibrary.GraphicUtility;
import rnd.utilitylibrary.cache.ImageCache;
import rnd.utilitylibrary.cache.ImageFetcher;

public class PimpShoutoutFragment extends BaseRunnableFragment {

	/**
	 * Index of the template last marked selected; it starts at 0 to match the first template,
	 * which the handler selects by default.
	 */
	private int previousSelection;
	private View view;
	private String attachmentId;
	/**
	 * HTML built by getPimpText from the selected template's image URL; it is the body sent by the
	 * send button.
	 */
	private String pimpText;
	private ProgressBar progressBar;
	private PimpPreviewResponse response;
	private List<PimpTemplateItem> templates;
	private PimpPreviewAdapter pimpPreviewAdapter;
	private String text;
	private ImageView displayImage;
	private ImageFetcher mImageFetcher;
	private int mImageThumbSize;
	private static final String IMAGE_CACHE_DIR = "thumbs";
	private FrameLayout loadingLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both arguments are read without a null check, so the fragment must be created with an
		// arguments bundle.
		text = getArguments().getString("text");
		attachmentId = getArguments().getString("attachmentId");
		mContext = getActivity();
		initialise();
		actionBarTitle = setActionBarTitle(R.string.titleFragmentPimp);
		// Thumbnails are 80dp, converted to pixels for this device, and the fetcher decodes grid
		// images to that size.
		mImageThumbSize = GraphicUtility.getDips(80, mContext);
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(),
				IMAGE_CACHE_DIR);
		cacheParams.setMemCacheSizePercent(0.15f); // Set memory cache to 15% of
													// app memory
		mImageFetcher = new ImageFetcher(getActivity(), mImageThumbSize);
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
		mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(),
				cacheParams);
	}

	@Override
    public View onCreateView(LayoutInflater inflater,
        ViewGroup container, Bundle savedInstanceState)
    {
		view = inflater.inflate(R.layout.fragment_pimp_preview, container, false);
		progressBar = (ProgressBar) view.findViewById(R.id.sgLoading);
		progressBar.setVisibility(View.VISIBLE);
		loadingLayout = (FrameLayout) view.findViewById(R.id.loadingImageLayout);
		displayImage = (ImageView) view.findViewById(R.id.imageViewId);
		final Button sendPimp = (Button) view.findViewById(R.id.button_pimp);
		sendPimp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sends whatever pimpText holds at click time, together with the attachment id
				// passed in from the caller.
				SendShoutoutTask sendShoutoutTask = new SendShoutoutTask(mContext, pimpText, attachmentId);
				sendShoutoutTask.execute();
				// Registering the task lets SessionManager cancel it along with the others later.
				SessionManager.getInstance().addAsyncTask(sendShoutoutTask);
			}
		});
		thread = new Thread(this);
		thread.start();
		return view;
    }
	
	private String getPimpText(String url) {
	   // Puts the URL after a line break in an img tag, so "a.png" gives "<br /><img src="a.png"
	   // />".
	   return "<br /><img src=\"" + url +"\" />";
	}

	/**
	 * The no-argument Handler binds to the thread that builds the fragment, so handleMessage can
	 * safely touch views there.
	 */
	final Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			GridView pimpGridView = (GridView) view.findViewById(R.id.pimpPreviews);
			if (progressDialog != null) {
				// Dismissing a dialog whose activity is finishing can throw, so the dismiss only
				// runs while the activity is still alive.
				if (progressDialog.isShowing() && !getActivity().isFinishing()) {
					progressDialog.dismiss();
				}
			}
			if(response.getError()==null) {
				templates = response.getTemplates();
				// A null or empty list leaves the grid without an adapter and the progress bar
				// still showing.
				if(templates != null && !templates.isEmpty()) {
					// The first template is chosen by default, so pimpText is set before the user
					// taps anything.
					pimpText = getPimpText(templates.get(0).getTemplateImageUrl());	
					templates.get(0).setSelected(true);
					BitmapManager.INSTANCE.loadBitmap(templates.get(0).getTemplateImageUrl(), displayImage, loadingLayout, R.id.shLoading);
					pimpPreviewAdapter = new PimpPreviewAdapter(mContext, templates, progressBar, mImageFetcher);
					pimpGridView.setAdapter(pimpPreviewAdapter);
					pimpGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent,
								View v, int position, long id) {

							// Clears the old selection before marking the new one, so only one
							// template is ever flagged.
							templates.get(previousSelection).setSelected(false);
							pimpText = getPimpText(templates.get(position).getTemplateImageUrl());
							templates.get(position).setSelected(true);
							previousSelection = position;
							// The large preview is hidden and its spinner shown until
							// BitmapManager delivers the new image.
							displayImage.setVisibility(View.INVISIBLE);
							ProgressBar progress = (ProgressBar) loadingLayout.findViewById(R.id.shLoading);
							progress.setVisibility(View.VISIBLE);
							BitmapManager.INSTANCE.loadBitmap(templates.get(position).getTemplateImageUrl(), displayImage, loadingLayout, R.id.shLoading);
							((Activity)mContext).runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// The click already arrives on the UI thread, so runOnUiThread
									// runs this at once and the adapter redraws the selection
									// marks.
									pimpPreviewAdapter.notifyDataSetChanged();
								}
							});
						}

					});
					 //This listener is used to pause ImageWorker load and unload tasks when the grid view is being scrolled
			        pimpGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			            @Override
			            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
			                // Pause fetcher to ensure smoother scrolling when flinging

			                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
			                    // Before Honeycomb pause image loading on scroll to help with performance
			                    if (!DeviceUtility.hasHoneycomb()) {
			                        mImageFetcher.setPauseWork(true);
			                    }
			                } else {
			                    // Any state other than a fling resumes the fetcher, so a pause
			                    // never lasts past the fling.
			                    mImageFetcher.setPauseWork(false);
			                }
			            }

			            @Override
			            public void onScroll(AbsListView absListView, int firstVisibleItem,
			                                 int visibleItemCount, int totalItemCount) {
			            }
			        });
				}
			}
			else {
				// An error reply shows a dialog and builds no grid.
				DialogUtility.showErrorDialog(response.getError(), getActivity());
			}
		}
	};
	
	@Override
	protected void runActivity() {
		// Runs the blocking API call off the UI thread and stores the reply in response for the
		// handler.
		response = apiCallService.sendGetPimpPreviews(text);
		// Thread.interrupted also clears the flag; an interrupted run discards the result rather
		// than touching views.
		if (!Thread.interrupted()) {
			uiHandler.sendEmptyMessage(0);
		}
	}

}
