/*
 * Loads the carousel feed from the API or the SessionManager cache and adds one view per item to
 * wrapper. onPreExecute decides whether to show the loading bar. doInBackground chooses between
 * refreshing, appending to or reusing the cached feed, based on refreshShoutouts, the cache size,
 * count and pullToRefresh. onPostExecute ends any pull-to-refresh, clears or trims old views, adds
 * the new items, and reports empty results or errors. count is parsed as an integer, so it must be
 * a decimal number string.
 */
package mobi.ixvavio.rnd.utils.asynctasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.List;

import mobi.ixvavio.rnd.android.GlobalApp;
import mobi.ixvavio.rnd.android.MainFragmentActivity;
import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.apicalls.ApiCallService;
import mobi.ixvavio.rnd.domain.QuickTip;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.domain.api.response.carouselItems.AbstractCarouselItem;
import mobi.ixvavio.rnd.exceptions.ApplicationRuntimeException;
import mobi.ixvavio.rnd.utils.ShowQuickTips;
import mobi.ixvavio.rnd.utils.Utility;

import rnd.utilitylibrary.DialogUtility;

public class GetFeedTask extends AsyncTask<Void, Void, GetFeedTask.ResponseObject> {
	
	private String count;
	private LinearLayout wrapper;
	private ProgressBar progressBar;
	
	private Context context;
	private GlobalApp appState;
	private PullToRefreshScrollView scrollView;
	/**
	 * When true, the cache is replaced and every wrapper child after index 0 is removed before new
	 * views are added.
	 */
	private boolean refreshShoutouts = false;
	/**
	 * Makes a request with count 5 or more still call the API and append to a filled cache.
	 */
	private boolean pullToRefresh;
	private View view;
	private boolean progressBarVisible = false;
	
	public GetFeedTask(Context context, String count, LinearLayout wrapper) {
		this.count = count;
		this.wrapper = wrapper;
		this.context = context;
		this.appState = (GlobalApp) context.getApplicationContext();
	}
	
	/**
	 * The view must contain a PullToRefreshScrollView with id scrollViewId; its refresh listener
	 * is set to one that starts a new task.
	 */
	public GetFeedTask(Context context, String count, LinearLayout wrapper, View view, boolean refreshShoutouts) {
		this.count = count;
		this.wrapper = wrapper;
		this.context = context;
		this.view = view;
		
		this.scrollView = (PullToRefreshScrollView) view.findViewById(R.id.scrollViewId);
		this.scrollView.setOnRefreshListener(new MyRefreshListener(wrapper));
		
		this.refreshShoutouts = refreshShoutouts;
		this.appState = (GlobalApp) context.getApplicationContext();
	}
	
	public GetFeedTask(Context context, String count, LinearLayout wrapper, View view, boolean refreshShoutouts, boolean pullToRefresh) {
		this.count = count;
		this.wrapper = wrapper;
		this.context = context;
		this.view = view;
		
		this.scrollView = (PullToRefreshScrollView) view.findViewById(R.id.scrollViewId);
		this.scrollView.setOnRefreshListener(new MyRefreshListener(wrapper));
		
		this.refreshShoutouts = refreshShoutouts;
		this.pullToRefresh = pullToRefresh;
		this.appState = (GlobalApp) context.getApplicationContext();
	}
	
	/**
	 * Uses the given scroll view only for onRefreshComplete; no refresh listener is attached and
	 * view stays null, so no quick tips are shown.
	 */
	public GetFeedTask(Context context, String count, LinearLayout wrapper, PullToRefreshScrollView scrollView) {
		this.count = count;
		this.wrapper = wrapper;
		this.context = context;
		this.scrollView = scrollView;
		this.appState = (GlobalApp) context.getApplicationContext();
	}
	
	@Override
	protected ResponseObject doInBackground(Void... params) {
		ResponseObject response = new ResponseObject();
		
		try {
			List<AbstractCarouselItem> sessionFeed = SessionManager.getInstance().getCarouselFeedItems();
			
			// clearFeedItems runs before the call, so it happens even when the call fails.
			if (this.refreshShoutouts) {
				SessionManager.getInstance().clearFeedItems();
				ApiCallService apiCallService = appState.getApiCallService();
				List<AbstractCarouselItem> feed = apiCallService.carouselFeedItems(count);
				response.setFeed(feed);
				SessionManager.getInstance().setCarouselFeedItems(feed);
				
			} else {
				
				// With more than one cached item, count below 5 fetches and appends; otherwise it
				// fetches only for pull-to-refresh, e.g. count "7" with 12 cached items and
				// pullToRefresh false returns the cache with no API call.
				if (sessionFeed != null && sessionFeed.size() > 1) {
					if (Integer.valueOf(count) < 5) {
						ApiCallService apiCallService = appState.getApiCallService();
						List<AbstractCarouselItem> feed = apiCallService.carouselFeedItems(count);
						response.setFeed(feed);
						SessionManager.getInstance().addToExistingFeedItems(feed);
					} else {
						if (pullToRefresh) {
							ApiCallService apiCallService = appState.getApiCallService();
							List<AbstractCarouselItem> feed = apiCallService.carouselFeedItems(count);
							response.setFeed(feed);
							SessionManager.getInstance().addToExistingFeedItems(feed);
						} else {
							response.setFeed(SessionManager.getInstance().getCarouselFeedItems());
						}
					}
				} else {
					// A missing cache or one with one item or fewer is fetched and replaced.
					ApiCallService apiCallService = appState.getApiCallService();
					List<AbstractCarouselItem> feed = apiCallService.carouselFeedItems(count);
					SessionManager.getInstance().setCarouselFeedItems(feed);
					response.setFeed(feed);
				}
			}
			
		} catch (ApplicationRuntimeException e) {
			response.setErrorException(e);
		}
		return response;
	}
	
	@Override
	protected void onPostExecute(ResponseObject response) {
		try {
			super.onPostExecute(response);
			
			// Runs before any branch, so the refresh indicator stops for errors too.
			if (scrollView != null) {
				// Call onRefreshComplete when the list has been refreshed.
				scrollView.onRefreshComplete();
			}
			
			if (progressBar != null) {
				progressBarVisible = false;
				progressBar.setVisibility(View.GONE);
			}
			
			if (response.getFeed() != null) {
				List<AbstractCarouselItem> result = response.getFeed();
				
				if (!result.isEmpty() || result.size() > 0) {
					
					int viewCount = wrapper.getChildCount();
										
					// Counts down to index 1, keeping only the view at index 0.
					if (refreshShoutouts) {
						for (int i = viewCount - 1; i >= 1; i--) {
							wrapper.removeViewAt(i);
						}
					}
					
					if (SessionManager.getInstance().getCarouselFeedItems().size() > 25) {
						// With 30 cached items, count is 5, and removeOldShoutouts removes the views at
						// indices 5 to 1 (index 0 is the loading bar) and the cached items 4 to 0.
						int count = (SessionManager.getInstance().getCarouselFeedItems().size()) - 25;
						removeOldShoutouts(count);
					}
					int pos = 0;
					for (AbstractCarouselItem item : result) {
						// Each item adds its own view to wrapper; the position set afterwards is
						// its 0-based index in this result, not in the whole cache.
						item.addViewData(context, wrapper, 1, scrollView);
						item.setItemPosition(pos);
						pos++;
					}
					
					// Quick tips need the fragment view, which only the view-taking constructors
					// set.
					if (view != null) {
						addQuickTips();
					}
				} else {
					// If the result is empty offer a way to get more messages
					if (!((Activity) context).isFinishing()) {
						showNoMessagesDialog();
					}
				}
			} else {
				// A not-logged-in message gets its own dialog; any other message goes to the
				// generic error dialog.
				if ("E_NOT_LOGGED_IN".equals(response.getErrorException().getMessage())) {
					Utility.notLoggedInErrorDialog(context);
				} else {
					DialogUtility.showErrorDialog(response.getErrorException().getMessage(), context);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			DialogUtility.showErrorDialog(ex.getMessage(), context);
		}
	}
	
	/**
	 * Passes three tips, built from ids, strings and numeric arguments, to ShowQuickTips under the
	 * key tipFeed.
	 */
	private void addQuickTips() {
		List<QuickTip> quickTips = new ArrayList<QuickTip>();
		quickTips.add(new QuickTip(R.id.tipTextId, R.string.tipFeed, 95, 20, R.id.tipArrow, 65, 80, 180, 0));
		quickTips.add(new QuickTip(R.id.tipText2Id, R.string.tipFeed2, 10, 150, R.id.tipArrow2, 115, 120, 45, 2));
		quickTips.add(new QuickTip(R.id.tipText3Id, R.string.tipFeed3, 50, 450, R.id.tipArrow3, 10, 470, 90, 0));
		
		new ShowQuickTips(context, view, "tipFeed", quickTips);
	}
	
	private void showNoMessagesDialog() {
		if ("true".equals(appState.getCountryFilterSettings())) {
			// "7" with pullToRefresh set always calls the API when the cache is filled. Without
			// pullToRefresh, a count of 5 or more would reuse the cache. A task built without a
			// view passes its scroll view on instead.
			GetFeedTask getFeedTask = view != null ? new GetFeedTask(context, "7", wrapper, view, false, true) : new GetFeedTask(context, "7", wrapper, scrollView);
			// The four-argument constructor cannot set pullToRefresh, so it is set here for both
			// kinds of task; the task is not executed here but passed to the country filter dialog
			// and registered with SessionManager.
			getFeedTask.pullToRefresh = true;
			Utility.changeCountryFilterDialog(context, getFeedTask);
			SessionManager.getInstance().addAsyncTask(getFeedTask);
		} else {
			// Without the country filter, a dialog is offered whose intent opens
			// MainFragmentActivity with showTab set to 2.
			showSendShoutoutDialog();
		}
	}
	
	private void showSendShoutoutDialog() {
		Intent intent = new Intent(context, MainFragmentActivity.class);
		intent.putExtra("showTab", 2);
		Utility.intentBasedDialog(context, R.string.E_NO_NEW_MESSAGES, intent, true);
	}
	
	private void removeOldShoutouts(int count) {
		// Removes from the highest index down so that no removal shifts an index still to be
		// removed; view i pairs with cache item i-1 because wrapper index 0 is not a feed item.
		for (int i = count; i > 0; i--) {
			wrapper.removeViewAt(i);
			SessionManager.getInstance().closeFeedItem(i - 1);
		}
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		List<AbstractCarouselItem> sessionFeed = SessionManager.getInstance().getCarouselFeedItems();
		
		// The bar is only looked up for a count above 5, a full refresh, or a missing or empty
		// cache, e.g. count "3" with 10 cached items shows none although the API is still called.
		if (Integer.valueOf(count) > 5 || refreshShoutouts || sessionFeed == null || sessionFeed.size() < 1) {
			progressBar = (ProgressBar) wrapper.findViewById(R.id.viewLoading);
		}
		
		if (progressBar != null) {
			if (!progressBarVisible) {
				progressBarVisible = true;
				progressBar.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Attached only by constructors that receive a view, so the view it passes on is set; each
	 * pull starts a task with count "7" and pullToRefresh, which fetches and appends even when the
	 * cache is filled.
	 */
	private class MyRefreshListener implements PullToRefreshBase.OnRefreshListener<ScrollView> {
		
		private LinearLayout wrapper;
		
		private MyRefreshListener(LinearLayout wrapper) {
			this.wrapper = wrapper;
		}
		
		@Override
		public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
			GetFeedTask getFeedTask = new GetFeedTask(context, "7", wrapper, view, false, true);
			getFeedTask.execute();
			SessionManager.getInstance().addAsyncTask(getFeedTask);
			
		}
		
	}
	
	/**
	 * Holds the feed or the error; a null feed sends onPostExecute to the error branch, which
	 * reads the error's message.
	 */
	public class ResponseObject {
		
		private List<AbstractCarouselItem> feed;
		private Throwable errorException;
		
		public List<AbstractCarouselItem> getFeed() {
			return this.feed;
		}
		
		public void setFeed(List<AbstractCarouselItem> feed) {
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
