/*
 * Base activity for a chat screen that lets the user attach one of their approved pictures to a
 * message. onCreate sets up the layout and starts a background thread that runs run(). run() reads
 * the media list from the session, or fetches it from the API and caches it there, then signals
 * uiHandler. uiHandler fills the thumbnail grid, or shows a prompt that opens the picture manager.
 * Load failures go to errorHandler, which shows a dialog only while the activity is resumed.
 * Subclasses implement sendMessage and use the profile, flag and message helpers.
 */
package mobi.ixvavio.rnd.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mobi.ixvavio.rnd.apicalls.ApiCallService;
import mobi.ixvavio.rnd.domain.CountryListEnum;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.domain.api.response.MediaPicItem;
import mobi.ixvavio.rnd.domain.api.response.carouselItems.MessageCarouselItem;
import mobi.ixvavio.rnd.domain.api.response.carouselItems.PartnerCarouselItem;
import mobi.ixvavio.rnd.exceptions.ApplicationRuntimeException;
import mobi.ixvavio.rnd.picmanager.PictureManagerActivity;
import mobi.ixvavio.rnd.utils.BitmapManager;
import mobi.ixvavio.rnd.utils.MediaMenuAdapter;
import mobi.ixvavio.rnd.utils.ShoutoutGalleryAdapter;
import mobi.ixvavio.rnd.utils.Utility;

import rnd.utilitylibrary.DeviceUtility;
import rnd.utilitylibrary.DialogUtility;
import rnd.utilitylibrary.GraphicUtility;
import rnd.utilitylibrary.StringUtility;
import rnd.utilitylibrary.cache.ImageCache;
import rnd.utilitylibrary.cache.ImageFetcher;

public abstract class CurrentActivity extends FragmentActivity implements Runnable {

	protected Context mContext;
	protected GlobalApp appState;
	protected GridView shoutoutGallery;
	protected List<MediaPicItem> mediaPicList = new ArrayList<MediaPicItem>();
	private ShoutoutGalleryAdapter shoutoutAdapter;
	protected ProgressBar progressBar;
	protected FrameLayout replyLayout;
	protected ImageView showMediaMenuButton;
	protected LinearLayout galleryLayout;
	protected LinearLayout imageGallery;
	private ImageView cancelSendPic;
	private ImageView sendPic;
	protected String selectedImageCode, selectedImageUrl;
	/**
	 * Index of the last tapped thumbnail. It starts at 0, so the first tap clears item 0's flag
	 * before marking the tapped item.
	 */
	private int previousSelection;
	/**
	 * True only between onResume and onPause. It keeps errorHandler from opening dialogs while the
	 * activity is not in front.
	 */
	protected boolean showDialog;
	/**
	 * The loader thread. It is also handed to the error dialog and checked for interruption before
	 * one is shown.
	 */
	private Thread thread;

	/**
	 * Created on the main thread, so handleMessage runs there. The message content is ignored, and
	 * it reads the mediaPicList that run() left behind.
	 */
	final Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (mediaPicList != null && !mediaPicList.isEmpty()) {

				shoutoutAdapter = new ShoutoutGalleryAdapter(getApplicationContext(), mediaPicList, progressBar, mImageFetcher);
				shoutoutGallery.setAdapter(shoutoutAdapter);

				shoutoutGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						// Clearing the old flag before setting the new one keeps exactly one item
						// marked selected. The code and URL read here are what sendPic and
						// addSentMessage later use.
						mediaPicList.get(previousSelection).setSelected(false);
						selectedImageCode = mediaPicList.get(position).getCode();
						selectedImageUrl = mediaPicList.get(position).getUrl();
						mediaPicList.get(position).setSelected(true);
						previousSelection = position;
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Redraws the grid so the changed selected flags show.
								shoutoutAdapter.notifyDataSetChanged();
							}
						});
					}
				});

				shoutoutGallery.setOnScrollListener(new AbsListView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView absListView, int scrollState) {
						// Work pauses during a fling only on devices older than Honeycomb. Any
						// other scroll state resumes it.
						if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
							if (!DeviceUtility.hasHoneycomb()) {
								mImageFetcher.setPauseWork(true);
							}
						} else {
							mImageFetcher.setPauseWork(false);
						}
					}

					@Override
					public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					}
				});

			} else {
				// With an empty or null list the spinner is hidden here. On the non-empty path it
				// is handed to the adapter instead.
				progressBar.setVisibility(View.GONE);
				TextView noImagesText = (TextView) findViewById(R.id.noImagesText);
				noImagesText.setVisibility(View.VISIBLE);
				noImagesText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(mContext, PictureManagerActivity.class);
						startActivity(intent);
					}
				});
			}
		}
	};
	/**
	 * Subdirectory name for the thumbnail disk cache.
	 */
	private static final String IMAGE_CACHE_DIR = "thumbs";
	private int mImageThumbSize;
	private ImageFetcher mImageFetcher;
	/**
	 * The key is either the raw "E_NOT_LOGGED_IN" code or a message already translated by appState
	 * in run().
	 */
	private final Handler errorHandler = new Handler() {
		public void handleMessage(Message msg) {
			final String key = msg.getData().getString("error");
			if (!isFinishing() && !thread.isInterrupted() && showDialog) {
				if ("E_NOT_LOGGED_IN".equals(key)) {
					Utility.notLoggedInErrorDialog(mContext);
				} else {
					DialogUtility.showErrorDialog(mContext, key, false, thread);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		appState = (GlobalApp) getApplicationContext();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_current_chat);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// The thread starts before the views are looked up. This works because uiHandler's message
		// is processed on the main thread only after onCreate returns, by which time
		// shoutoutGallery, progressBar and mImageFetcher are set.
		thread = new Thread(this);
		thread.start();

		progressBar = (ProgressBar) findViewById(R.id.sgLoading);
		progressBar.setVisibility(View.VISIBLE);

		shoutoutGallery = (GridView) findViewById(R.id.shoutoutGallery);

		setupImageFetcher();

		replyLayout = (FrameLayout) findViewById(R.id.replyLayout);
		imageGallery = (LinearLayout) findViewById(R.id.imageGallery);
		cancelSendPic = (ImageView) findViewById(R.id.cancelSend);
		cancelSendPic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				replyLayout.setVisibility(View.VISIBLE);
				imageGallery.setVisibility(View.GONE);
			}
		});
		sendPic = (ImageView) findViewById(R.id.sendPic);
		sendPic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Empty text marks a picture-only send. selectedImageCode stays null if no
				// thumbnail was tapped.
				sendMessage("", selectedImageCode);
				replyLayout.setVisibility(View.VISIBLE);
				imageGallery.setVisibility(View.GONE);
			}
		});
		showMediaMenuButton = (ImageView) findViewById(R.id.attachMediaButton);
		showMediaMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setupPopupWindow();
			}
		});
	}

	/**
	 * For subclasses that have a menuButton view: a plain click opens the registered context menu.
	 */
	protected void addContextMenu() {
		ImageView menuIcon = (ImageView) findViewById(R.id.menuButton);
		registerForContextMenu(menuIcon);
		menuIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openContextMenu(view);
			}
		});
	}

	/**
	 * Builds a new popup on every press of the media button. Its single entry swaps the reply area
	 * for the picture gallery.
	 */
	private void setupPopupWindow() {
		View popupView = ((LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.media_menu_popup,
				null);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		int[] icon = new int[]{
				R.drawable.cameralarge
		};

		String[] text = new String[]{
				getResources().getString(R.string.mediaMenuMyPics)
		};

		GridView gridView = (GridView) popupView.findViewById(R.id.mediaMenuGridView);
		MediaMenuAdapter adapter = new MediaMenuAdapter(this, text, icon);
		gridView.setAdapter(adapter);

		// The width is 300 pixels, not dips.
		final PopupWindow popupWindow = new PopupWindow(popupView, 300, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				imageGallery.setVisibility(View.VISIBLE);
				replyLayout.setVisibility(View.GONE);
				popupWindow.dismiss();
			}
		});

		popupWindow.setFocusable(true);
		// An empty background drawable is set so that outside touches dismiss the popup on
		// platform versions that require a background for this.
		popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources()));
		popupWindow.setOutsideTouchable(true);

		popupWindow.showAsDropDown(showMediaMenuButton);
	}

	private void setupImageFetcher() {
		// Thumbnails are 80 dp converted to pixels, matching the size requested from the API in
		// run().
		mImageThumbSize = GraphicUtility.getDips(80, mContext);
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(mContext, IMAGE_CACHE_DIR);
		cacheParams.setMemCacheSizePercent(0.15f);
		mImageFetcher = new ImageFetcher(this, mImageThumbSize);
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
		mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
	}

	/**
	 * Builds a local item shown as pending from "you". For example, message "" with a selected URL
	 * gets the attachment, while "hi" gets none even when a picture is selected.
	 */
	protected MessageCarouselItem addSentMessage(String message) {
		MessageCarouselItem messageToSend = new MessageCarouselItem();
		messageToSend.setMessageText(message);
		// Only a picture send, which has no text, gets the selected picture; a blank or null URL
		// means no attachment is set.
		if(StringUtility.isEmptyOrWhitespace(message) && !StringUtility.isEmptyOrWhitespace(selectedImageUrl)){
			messageToSend.setAttachmentUrl(selectedImageUrl);
		}
		messageToSend.setMessageSent("pending");
		messageToSend.setSender("you");
		return messageToSend;
	}

	/**
	 * With a URL, loading is delegated to BitmapManager with a 50x50 placeholder, and the
	 * shLoading spinner is passed to it. Without one, the default picture is shown at 50 dp and
	 * the spinner is hidden at once.
	 */
	protected void downloadProfileTask(ImageView profilePicIV, FrameLayout profileLayout, String imageUrl) {
		if(!StringUtility.isEmptyOrWhitespace(imageUrl)){
			BitmapManager.INSTANCE.setPlaceHolder(mContext.getResources(), R.drawable.profilepic,50,50);
			BitmapManager.INSTANCE.loadBitmap(imageUrl, profilePicIV, profileLayout, R.id.shLoading);
		} else {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(GraphicUtility.getDips(50, mContext), GraphicUtility.getDips(50,mContext));
			profilePicIV.setLayoutParams(lp);
			profilePicIV.setImageResource(R.drawable.profilepic);
			((ProgressBar)profileLayout.findViewById(R.id.shLoading)).setVisibility(View.GONE);
		}
	}

	protected void addCountryFlag(PartnerCarouselItem partner) {
		ImageView flagView = (ImageView)findViewById(R.id.flag);
		// This changes the partner item itself, not just the flag shown.
		if("--".equals(partner.getCountryCode())){
			partner.setCountryCode("UN");
		}
		// The "--" code is mapped to "UN" first. A code with no matching enum constant shows the UN
		// flag too.
		flagView.setImageResource(CountryListEnum.fromCode(partner.getCountryCode()).getCountryFlag());
	}

	/**
	 * True when either value has non-blank text. For example, ("", "abc") gives true, while (" ",
	 * null) gives false.
	 */
	protected boolean hasParams(String message, String imageCode) {
		return !StringUtility.isEmptyOrWhitespace(message) || !StringUtility.isEmptyOrWhitespace(imageCode);
	}

	@Override
	protected void onPause() {
		// Cancels every session task and silences error dialogs before the platform pauses the
		// activity.
		SessionManager.getInstance().cancelAllTasks();
		showDialog = false;
		GlobalApp.activityPaused();
		super.onPause();
	}

	@Override
	protected void onResume() {
		showDialog = true;
		GlobalApp.activityResumed();
		super.onResume();
	}

	// Loads the approved media list from the session, fetching it from the API when not cached.
	@Override
	public void run() {
		ApiCallService apiCallService;
		Message msg;
		Bundle data;
		try {
			// The list is cached under "chatMediaList", so later screens reuse it without calling
			// the API.
			mediaPicList = SessionManager.getInstance().getSessionValue("chatMediaList", List.class);
			if (mediaPicList == null || mediaPicList.isEmpty() || mediaPicList.size() <= 0) {
				apiCallService = appState.getApiCallService();
				// Width and height are both 80 dp in pixels, passed as strings. The result is
				// stored first and then read back, so mediaPicList always comes from the session.
				SessionManager.getInstance().setSessionValue("chatMediaList", apiCallService.mediaShow("approved", String.valueOf(GraphicUtility.getDips(80, this)), String.valueOf(GraphicUtility.getDips(80, this))));
				mediaPicList = SessionManager.getInstance().getSessionValue("chatMediaList", List.class);
			}
			// Sent whether or not the list is empty; uiHandler chooses between the grid and the
			// no-images prompt.
			uiHandler.sendEmptyMessage(0);
		} catch (ApplicationRuntimeException e) {
			// An "IGNORE" error ends the load silently: no dialog and no uiHandler message, so the
			// spinner stays visible.
			if(!"IGNORE".equals(e.getMessage())) {
				msg = new Message();
				data = new Bundle();
				// The login code passes through untranslated so errorHandler can recognise it and
				// show the login dialog.
				if("E_NOT_LOGGED_IN".equals(e.getMessage())){
					data.putString("error", e.getMessage());
				} else {
					data.putString("error", appState.getErrorMessage(e.getMessage()));
				}
				msg.setData(data);
				errorHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Called by the send button with empty text and the selected image code. hasParams can check
	 * that at least one of the two has content.
	 */
	protected abstract void sendMessage(String message, String imageCode);
}
