/*
 * Shows an interrupt card: an orange header with a close cross and a WebView that renders the html
 * string from the response. The cross calls closeAnimation and then acts on the tab. On tab 1 it
 * hides the card and starts a feed task into the same wrapper and scroll view; on tabs 3 and 4 it
 * opens MainFragmentActivity at that tab. Words found in the html decide whether a touch on the
 * page opens the picture manager or the main activity at tab 2. This class reads destination and
 * height only in toString.
 */
package mobi.ixvavio.rnd.domain.api.response.carouselItems;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import mobi.ixvavio.rnd.android.MainFragmentActivity;
import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.picmanager.PictureManagerActivity;
import mobi.ixvavio.rnd.utils.asynctasks.GetFeedTask;

public class InterruptCarouselItem extends AbstractCarouselItem {

	/**
	 * Markup loaded straight into the WebView. It must be non-null, since addViewData calls
	 * contains on it.
	 */
	private String  html;
	private String  destination;
	private int		height;
	
	public String getHtml() {
		return html;
	}
	
	public void setHtml(String html) {
		this.html = html;
	}
	
	public String getDestination() {
		return destination;
	}
	
	public void setDestination(String destination) {
		this.destination = destination;
	}
	
	public int getHeight() {
		return height;
	}
	
	public void setHeight(int height) {
		this.height = height;
	}

	@Override
	public String toString() {
		return "InterruptCarouselItems [html=" + html + ", destination="
				+ destination + ", height=" + height + "]";
	}
	
	/**
	 * Left empty, so this card sets no header menu.
	 */
	@Override
	protected void addHeaderMenu(Context context, LinearLayout userDetailsWrapper) {
	}
	
	@Override
	public void addViewData(final Context context, final LinearLayout wrapper, final int tab, final PullToRefreshScrollView scrollView){	
		super.addViewData(context, wrapper, tab, scrollView);
		// Load the View
		inflatedView = (FrameLayout) View.inflate(context, R.layout.interrupt_view, null);
		inflatedView.setOnTouchListener(gestureListener);
		LinearLayout headWrapper = (LinearLayout)inflatedView.findViewById(R.id.headWrapper);
		headWrapper.setBackgroundResource(R.drawable.carouselorange);
		ImageView cross = (ImageView)headWrapper.findViewById(R.id.crossId);
		cross.setOnClickListener(new View.OnClickListener()
        {

          @Override
          public void onClick(View v)
          {

        	  closeAnimation(SLIDE_OUT_LEFT);
      	      // Tabs other than 1, 3 and 4 get only the closeAnimation call.
      	      switch (tab){
 	      	  	case 1:
 	      	  		inflatedView.setVisibility(View.GONE);
 	      	  		// The feed task gets the wrapper and scroll view this card was added to. It is
 	      	  		// registered with SessionManager after execute has started it.
 	      	  		final GetFeedTask getFeedTask = new GetFeedTask(mContext, "2", wrapper, scrollView);
 		        	getFeedTask.execute();
 		        	SessionManager.getInstance().addAsyncTask(getFeedTask);
 	      	  		break;
 	      	  	case 3:
 	      	  		Intent i = new Intent(mContext, MainFragmentActivity.class);
 	      	  		i.putExtra("showTab", 3);
 	      	  		mContext.startActivity(i);
 	      	  		break;
 	      	  	case 4:
 	      	  		Intent i2 = new Intent(mContext, MainFragmentActivity.class);
 	      	  		i2.putExtra("showTab", 4);
 	      	  		mContext.startActivity(i2);
 	      	  		break;
	      	  	  	
      	      }      	  
          }
		
		 });  
				
		WebView webView = (WebView) inflatedView.findViewById(R.id.interruptHtml);
		// A null encoding means the data is not treated as base64.
		webView.loadData(html, "text/html", null);
		
		// TODO: better checking than this hack here.
		if(html.contains("gallery")){
			// A plain substring match anywhere in the html, in tags or in text, decides whether
			// this listener is set.
			webView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();
		            if (action == MotionEvent.ACTION_DOWN) {
		            	Intent intent = new Intent(mContext, PictureManagerActivity.class);
						mContext.startActivity(intent);	                	               
		            }
		            // Returning false leaves the touch unconsumed, so the WebView still receives
		            // it while the activity starts.
		            return false;    
				}
			});
		}
		
		// TODO: better checking than this hack here.
		if(html.contains("shoutout")){
			// A view holds one touch listener, so html containing both "gallery" and "shoutout"
			// ends up with only this one.
			webView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();
		            if (action == MotionEvent.ACTION_DOWN) {
		            	Intent intent = new Intent(mContext, MainFragmentActivity.class);
		      	  		intent.putExtra("showTab", 2);
						mContext.startActivity(intent);	                	               
		            }
		            return false;    
				}
			});
		}
		// Made transparent so the card's own background shows behind the page.
		webView.setBackgroundColor(Color.TRANSPARENT);
	
		this.wrapper.addView(inflatedView);		
		
		
		
	}
	
	

}
