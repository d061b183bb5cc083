/*
 * Fetches the buddy list in the background and refreshes the conversation views of buddies already
 * on screen. doInBackground asks the API for list "1" and stores either the list or an
 * ApplicationRuntimeException in a BuddiesResponseObject. onPostExecute then matches each fetched
 * buddy against oldList by buddy id and finds that buddy's row in wrapper by the tag on its
 * userDetailsWrapper view. When the fetched counts exceed what the row holds, it reloads the row's
 * messages and resets its reply box. An empty list shows a toast, and an error shows a dialog.
 */
package mobi.ixvavio.rnd.utils.asynctasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.List;

import mobi.ixvavio.rnd.android.GlobalApp;
import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.domain.api.response.carouselItems.BuddyCarouselItem;
import mobi.ixvavio.rnd.exceptions.ApplicationRuntimeException;

import rnd.utilitylibrary.DialogUtility;

public class GetBuddiesTask extends AsyncTask<Void, Void, GetBuddiesTask.BuddiesResponseObject> {
	
	private LinearLayout wrapper;
	private ProgressBar progressBar;
	
	private Context context;
	private GlobalApp appState;
	public static final int sendMessage = 0;
	public static final int notificationMessage = 1;
	private ScrollView scrollView;
	private List<BuddyCarouselItem> oldList;
	private int tab;
	
	/**
	 * The view must be a ScrollView, since it is cast here.
	 */
	public GetBuddiesTask(Context context, LinearLayout wrapper, View view, List<BuddyCarouselItem> oldList, int tab) {
		this.wrapper = wrapper;
		this.context = context;
		this.oldList = oldList;
		this.tab = tab;
		
		this.scrollView = (ScrollView) view;
	}
	
	@Override
	protected void onPostExecute(BuddiesResponseObject response) {
		try {
			super.onPostExecute(response);
			
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			
			if (response.getFeed() != null) {
				
				LinearLayout emptyChatList = (LinearLayout) wrapper.findViewById(R.id.emptyChatList);
				
				if (emptyChatList != null) {
					emptyChatList.setVisibility(View.GONE);
				}
				
				List<BuddyCarouselItem> result = response.getFeed();
				
				if (!result.isEmpty() || result.size() > 0) {
					// loop through the result and find if a user needs an update
					
					
					for (BuddyCarouselItem bci : result) {
						// A fetched buddy is only processed if it also appears in oldList, so
						// buddies added since oldList was taken get no view work here.
						for (BuddyCarouselItem oldbci : oldList ) {
							if (bci.getBuddyId().equals(oldbci.getBuddyId())) {
								
								int viewCount = wrapper.getChildCount();
								
								// Scans children from last to first; each child is expected to
								// contain a userDetailsWrapper view, and a failure while reading
								// it lands in the catch below.
								for (int i = viewCount - 1; i >= 0; i--) {
									if (oldbci.getBuddyId().equals(wrapper.getChildAt(i).findViewById(R.id.userDetailsWrapper).getTag())) {
										
										//here we have the correct view
										View view = wrapper.getChildAt(i);
										LinearLayout buddyHolderView = (LinearLayout) view.findViewById(R.id.conversationHolder);
										int holderViewCount = buddyHolderView.getChildCount();
										
										// Half the holder's child count is compared with both
										// counts, e.g. 6 children give 3, so a message count or
										// offline count of 4 triggers the reload.
										if ((holderViewCount/2) < bci.getMessageCount() || (holderViewCount/2) < bci.getOfflineMessageCount() ) {
											// here we've found the users and needs an update
											bci.addOfflineMessages(context, buddyHolderView);
											
											EditText convTVeditText = (EditText) view.findViewById(R.id.sendConversationReply);
											convTVeditText.setText("");
											convTVeditText.setHint(R.string.replyHint);
											
											//remove old messages
											for (int k = holderViewCount - 1; k >= 0; k--) {
												buddyHolderView.removeViewAt(k);
											}
											
										}
									}
								}
							}
							// Stored under buddyList plus the tab, e.g. tab 2 gives buddyList2;
							// being inside the inner loop, it is written once per old item and
							// never when oldList is empty.
							SessionManager.getInstance().setSessionValue("buddyList"+tab, result);
						}
					}
					
				} else {
					// If the result is empty show a short notice
					if (!((Activity) context).isFinishing()) {
					Toast.makeText(context, R.string.E_NO_NEW_MESSAGES, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				DialogUtility.showErrorDialog(response.getErrorException().getMessage(), context);
			}
		} catch (Exception ex) {
			// Any failure while updating views is printed and shown as an error.
			ex.printStackTrace();
			DialogUtility.showErrorDialog(ex.getMessage(), context);
		}
	}
	
	@Override
	protected BuddiesResponseObject doInBackground(Void... params) {
		BuddiesResponseObject response = new BuddiesResponseObject();
		
		try {
			appState = (GlobalApp) context.getApplicationContext();
			// Only ApplicationRuntimeException is captured; any other exception leaves
			// doInBackground.
			List<BuddyCarouselItem> feed = appState.getApiCallService().buddyListGetList("1");
			response.setFeed(feed);
		} catch (ApplicationRuntimeException e) {
			response.setErrorException(e);
		}
		return response;
	}
	
	/**
	 * Carries either the fetched list or the error; a null feed sends onPostExecute to the error
	 * dialog.
	 */
	public class BuddiesResponseObject {
		
		private List<BuddyCarouselItem> feed;
		private Throwable errorException;
		
		public List<BuddyCarouselItem> getFeed() {
			return this.feed;
		}
		
		public void setFeed(List<BuddyCarouselItem> feed) {
			this.feed = feed;
		}
		
		public Throwable getErrorException() {
			return this.errorException;
		}
		
		public void setErrorException(Throwable errorException) {
			this.errorException = errorException;
		}
	}
}
