/*
 * Shows a feed and lets the user reload it from a Refresh item in the options menu. onCreateView
 * starts a GetFeedTask that fills the carousel holder, but only when checkForProfile passes. A
 * refresh clears the holder except its first child, drops the session's cached feed items and
 * starts a new task with its last flag set to true.
 */
package mobi.ixvavio.rnd.android.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.base.BaseFragment;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.utils.asynctasks.GetFeedTask;

public class ShowCarouselFragment extends BaseFragment {
    /**
     * Menu.FIRST is the lowest id for app menu items; the Refresh item uses it so
     * onOptionsItemSelected can tell it apart.
     */
    static final int	POPULATE_ID = Menu.FIRST;
	private View view;
	private LinearLayout wrapper;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		initialise();
		actionBarTitle = setActionBarTitle(R.string.fragmentTitleFeed);
		setHasOptionsMenu(true);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater,
        ViewGroup container, Bundle savedInstanceState)
    {
		view = inflater.inflate(R.layout.layout_show_carousel, container, false);
		wrapper = (LinearLayout) view.findViewById(R.id.carouselItemHolder);
		if(checkForProfile()) {
			// The false flag marks the first load; refresh passes true. "7" is passed through
			// unchanged on both paths.
			GetFeedTask onStartFeedTask = new GetFeedTask(mContext, "7", wrapper, view, false);
			onStartFeedTask.execute();
			SessionManager.getInstance().addAsyncTask(onStartFeedTask);
		}
		return view;
    }
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
	    MenuItem populateItem = menu.add(0, POPULATE_ID, 0, "Refresh").setIcon(R.drawable.refresh);
	    MenuItemCompat.setShowAsAction(populateItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean handled = true;
	    switch(item.getItemId()){
	        case POPULATE_ID:
	            int viewCount = wrapper.getChildCount();
				// Goes from the end down to index 1 so removals never shift the indexes still to
				// be removed; with 5 children it removes 4, 3, 2, 1 and keeps child 0.
				for(int i=(viewCount -1); i>=1; i--) {
					wrapper.removeViewAt(i);
				}
				// Clears the cached feed so the refresh task starts from an empty list instead of
				// adding to old items.
				SessionManager.getInstance().clearFeedItems();
	        	GetFeedTask refreshFeedTask = new GetFeedTask(mContext, "7", wrapper, view, true);
				refreshFeedTask.execute();
				SessionManager.getInstance().addAsyncTask(refreshFeedTask);
	            break;
	        default:
	        	// Other items fall back to the base class, whose result becomes the return value.
	        	handled = super.onOptionsItemSelected(item);
	    		break;
	    }
	    return handled;
	}
	
	@Override
	protected void cancelTasks() {
		// Cancels every task registered with SessionManager, both the first load and any refresh.
		SessionManager.getInstance().cancelAllTasks();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
	}
}
