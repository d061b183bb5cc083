/*
 * Lets a signed-in user write a shoutout, attach one approved picture and either send it directly
 * or open the styled preview screen. onCreateView wires the text box and buttons, then starts a
 * worker thread whose runActivity loads the approved pictures. uiHandler turns that list into a
 * selectable gallery, or a prompt to add pictures when it is empty. selectedImageCode holds the
 * chosen picture code and is read by both sending paths. The lifecycle methods pause, flush and
 * close the image fetcher's cache as the fragment moves between states.
 */
package mobi.ixvavio.rnd.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import mobi.ixvavio.rnd.android.MainFragmentActivity;
import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.base.BaseRunnableFragment;
import mobi.ixvavio.rnd.domain.QuickTip;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.domain.api.response.MediaPicItem;
import mobi.ixvavio.rnd.picmanager.PictureManagerActivity;
import mobi.ixvavio.rnd.utils.ShoutoutGalleryAdapter;
import mobi.ixvavio.rnd.utils.ShowQuickTips;
import mobi.ixvavio.rnd.utils.Utility;
import mobi.ixvavio.rnd.utils.asynctasks.SendShoutoutTask;
import mobi.ixvavio.rnd.widgets.FontTextView;

import rnd.utilitylibrary.DeviceUtility;
import rnd.utilitylibrary.GraphicUtility;
import rnd.utilitylibrary.StringUtility;
import rnd.utilitylibrary.cache.ImageCache;
import rnd.utilitylibrary.cache.ImageFetcher;

public class SendShoutoutFragment extends BaseRunnableFragment {

	private EditText sendShoutoutText;
	private List<MediaPicItem> mediaPicItems;
	private View view;
	/**
	 * Index of the item last marked selected; it starts at 0 even when nothing is preselected, and
	 * clearing an unselected item does no harm.
	 */
	private int previousSelection;
	private ShoutoutGalleryAdapter shoutoutAdapter;
	/**
	 * Stays null until a profile picture is preselected or the user taps a picture, so either send
	 * path can pass null as the attachment.
	 */
	private String selectedImageCode;
	private ProgressBar progressBar;
	private ImageFetcher mImageFetcher;
	private int mImageThumbSize;
	private static final String IMAGE_CACHE_DIR = "thumbs";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		initialise();
		actionBarTitle = setActionBarTitle(R.string.fragmentTitleShoutouts);
		mImageThumbSize = GraphicUtility.getDips(80, mContext);
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(),
				IMAGE_CACHE_DIR);
		cacheParams.setMemCacheSizePercent(0.15f); // Set memory cache to 15% of
													// app memory
		mImageFetcher = new ImageFetcher(getActivity(), mImageThumbSize);
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
		mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(),
				cacheParams);
		// Clears the cached chat media list on every create, so later readers of that key fetch a
		// fresh list.
		SessionManager.getInstance().setSessionValue("chatMediaList", null);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater,
        ViewGroup container, Bundle savedInstanceState)
    {
		view = inflater.inflate(R.layout.send_shoutout, container, false);
		// Keeps the keyboard closed when the screen opens, even though an EditText is on it.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		progressBar = (ProgressBar) view.findViewById(R.id.sgLoading);
		progressBar.setVisibility(View.VISIBLE);
		sendShoutoutText = (EditText) view.findViewById(R.id.sendShoutoutText);
		
		sendShoutoutText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the IME send action sends; returning false lets the editor still run its
				// default handling.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					sendMessage();
				}
				return false;
			}
		});
		FontTextView sendButton = (FontTextView) view.findViewById(R.id.button_send);
		sendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendMessage();
			}
		});
		FontTextView pimpButton = (FontTextView) view.findViewById(R.id.button_pimp);
		pimpButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String pimpText = sendShoutoutText.getText().toString();
				if(!StringUtility.isEmptyOrWhitespace(pimpText)) {
					// The preview path takes fewer than 100 characters: 99 opens the preview
					// screen and 100 shows the too-many-characters toast.
					if(pimpText.length()<100) {
						
						Intent intent = new Intent(getActivity(), MainFragmentActivity.class);
						// Tab 8 asks MainFragmentActivity to open a given tab; the text and
						// attachment extras become that fragment's arguments.
						intent.putExtra("showTab", 8);
						intent.putExtra("text", pimpText);
						intent.putExtra("attachmentId", selectedImageCode);
						startActivity(intent);
					}
					else {
						Toast.makeText(mContext, R.string.shoutoutTooManyChars, Toast.LENGTH_SHORT).show();
					}
				}
				else {
					Toast.makeText(mContext, R.string.toast_empty, Toast.LENGTH_SHORT).show();
				}
			}
		});
		// Without a login the worker thread never starts, so the gallery stays on its progress bar
		// behind the error dialog.
		if(!appState.isLoggedIn()) {
			Utility.notLoggedInErrorDialog(mContext);
		}else {
			thread = new Thread(this);
			thread.start();
		}
		return view;
    }
	
	final Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			GridView shoutoutGallery = (GridView) view.findViewById(R.id.shoutoutGallery);
			
			if(mediaPicItems != null && !mediaPicItems.isEmpty()) {
				addQuickTip("tipSendShoutout");
				// Only a profile picture in first place is preselected; otherwise nothing is
				// selected until the user taps a picture.
				if(mediaPicItems.get(0).isProfilePic()) {
					selectedImageCode = mediaPicItems.get(0).getCode();
					mediaPicItems.get(0).setSelected(true);
				}
				shoutoutAdapter = new ShoutoutGalleryAdapter(mContext, mediaPicItems, progressBar, mImageFetcher);
				shoutoutGallery.setAdapter(shoutoutAdapter);
				shoutoutGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent,
							View v, int position, long id) {

						mediaPicItems.get(previousSelection).setSelected(false);
						selectedImageCode = mediaPicItems.get(position).getCode();
						mediaPicItems.get(position).setSelected(true);
						previousSelection = position;
						((Activity)mContext).runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// The click already arrives on the UI thread, so this refresh runs
								// at once and the adapter redraws the selection marks.
								shoutoutAdapter.notifyDataSetChanged();
							}
						});
					}
				});
				 //This listener is used to pause ImageWorker load and unload tasks when the grid view is being scrolled
		        shoutoutGallery.setOnScrollListener(new AbsListView.OnScrollListener() {
		            @Override
		            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
		                // Pause fetcher to ensure smoother scrolling when flinging

		                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
		                    // Before Honeycomb pause image loading on scroll to help with performance
		                    if (!DeviceUtility.hasHoneycomb()) {
		                        mImageFetcher.setPauseWork(true);
		                    }
		                } else {
		                    // Any state other than a fling resumes the fetcher, so a pause never
		                    // lasts past the fling.
		                    mImageFetcher.setPauseWork(false);
		                }
		            }

		            @Override
		            public void onScroll(AbsListView absListView, int firstVisibleItem,
		                                 int visibleItemCount, int totalItemCount) {
		            }
		        });
			}		
			else {
				// A null list and an empty list both land here, so a failed fetch also shows the
				// no-images prompt.
				addQuickTip("tipSendShoutoutEmpty");
				progressBar.setVisibility(View.GONE);
				TextView noImagesText = (TextView) view.findViewById(R.id.noImagesText);
				noImagesText.setVisibility(View.VISIBLE);
				LinearLayout gallery = (LinearLayout) view.findViewById(R.id.imageGallery);
				// Tapping the empty gallery opens the picture manager so the user can add
				// pictures.
				gallery.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext, PictureManagerActivity.class);
						startActivity(intent);
					}
				});
			}
		}
	};
	
	@Override
	protected void runActivity() {
		// Requests only approved media, with width and height both 80dp in pixels to match the
		// thumbnail size.
		mediaPicItems = apiCallService.mediaShow("approved", String.valueOf(GraphicUtility.getDips(80, mContext)), String.valueOf(GraphicUtility.getDips(80, mContext)));
		// Thread.interrupted also clears the flag; an interrupted run discards the list rather
		// than touching views.
		if (!Thread.interrupted()) {
			uiHandler.sendEmptyMessage(0);
		}
	}
	
	private void addQuickTip(String tipType) {
		List<QuickTip>quickTips = new ArrayList<QuickTip>();
		// Only the two tip keys used in this class add a tip; any other key builds ShowQuickTips
		// with an empty list.
		if(tipType.equals("tipSendShoutoutEmpty")) {
			quickTips.add(new QuickTip(R.id.tipTextId, R.string.tipSendShoutoutEmpty, 10, 55, R.id.tipArrow, 35, 25, 135, 2));
		}
		if(tipType.equals("tipSendShoutout")) {
			quickTips.add(new QuickTip(R.id.tipTextId, R.string.tipSendShoutout, 10, 55, R.id.tipArrow, 35, 25, 135, 2));
		}
		new ShowQuickTips(mContext, view, tipType, quickTips);
	}
	
	@Override
	protected void cancelTasks() {
		super.cancelTasks();
		// Also cancels every task registered with SessionManager, including shoutouts still
		// sending.
		SessionManager.getInstance().cancelAllTasks();
	}
	
	private void sendMessage(){
		String text = sendShoutoutText.getText().toString();
		if(!StringUtility.isEmptyOrWhitespace(text)){
			// Direct sends allow fewer than 300 characters, a longer limit than the 100 used for
			// the preview path.
			if(text.length()<300) {
				SendShoutoutTask sendShoutoutTask = new SendShoutoutTask(mContext, text, selectedImageCode);
				sendShoutoutTask.execute();
				SessionManager.getInstance().addAsyncTask(sendShoutoutTask);
			}
			else {
				Toast.makeText(mContext, R.string.shoutoutTooManyChars, Toast.LENGTH_SHORT).show();
			}
		}
		else if(!getActivity().isFinishing()){
			Toast.makeText(mContext, R.string.toast_empty, Toast.LENGTH_SHORT).show();
		}
		// The keyboard is hidden after every attempt, whether it sent, was rejected or was empty.
		InputMethodManager imm = (InputMethodManager)mContext.getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(sendShoutoutText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	@Override
    public void onResume() {
        super.onResume();
        // Allows fetch tasks to run to the end again after onPause told them to stop early.
        mImageFetcher.setExitTasksEarly(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears any fling pause so fetching is not left paused when the fragment comes back.
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        // Writes pending cache entries to storage while the fragment is paused.
        mImageFetcher.flushCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The cache is closed only at destroy, after onPause has already flushed it.
        mImageFetcher.closeCache();
    }
}
