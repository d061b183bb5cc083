/*
 * Builds the help menu: a list whose rows pair each string from the help menu array with an icon,
 * plus a toggle that turns all quick tips on or off. Tapping rows 0 to 3 opens
 * ShowStaticPageActivity with a page constant in the staticPage extra, and row 4 opens the
 * feedback menu. The toggle starts from the stored global tip setting. On each change it writes
 * the new value to every tip ShowQuickTips lists, and then to the global flag.
 */
package mobi.ixvavio.rnd.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import mobi.ixvavio.rnd.base.BaseActivity;
import mobi.ixvavio.rnd.domain.RowItem;
import mobi.ixvavio.rnd.utils.MenuAdapter;
import mobi.ixvavio.rnd.utils.ShowQuickTips;

public class ShowHelpActivity extends BaseActivity
{
	/**
	 * Page ids put in the staticPage extra when a help row is tapped.
	 */
	public static final int	STATIC_PAGE_TERMS		= 0;
	public static final int	STATIC_PAGE_FAQ			= 1;
	public static final int	STATIC_PAGE_SAFETY		= 2;
	public static final int	STATIC_PAGE_PRIVACY		= 3;
    private ListView   listView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);        
        mContext = this;                    
        setContentView(R.layout.layout_show_help);
        
        listView = (ListView) findViewById(R.id.helpMenulist);

        String[] menuList = getResources().getStringArray(R.array.helpMenuArray);
        
        // Icons by row position: the i-th menu string gets the i-th icon. The string array must
        // therefore have at most five entries, in the same order as these icons.
        int[] imageIds = {
			              R.drawable.helpfaq,
					      R.drawable.helpsafety,
					      R.drawable.helpprivacy,
					      R.drawable.helpterms,
					      R.drawable.helpfeedback};

        List<RowItem> items = new ArrayList<RowItem>();

        for (int i = 0; i < menuList.length; i++)
        {
            items.add(new RowItem(imageIds[i], menuList[i]));
        }

        // List Adapter
        MenuAdapter adapter = new MenuAdapter(mContext, R.layout.menulist_item_row, items);

		// Get the toggle button and update the visual to what it should be
	    final ToggleButton tbQuickTips = (ToggleButton) findViewById(R.id.toggleQuickTips);
	    // This is set before the listener is attached, so restoring the stored state does not
	    // trigger a reset of the tips.
	    tbQuickTips.setChecked(appState.getGlobalShowTips());

	    // Add a change listener to update stored pref when checked/unchecked
	    tbQuickTips.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
				{					
					// Only tips in this list are reset. A tip missing from it keeps its own stored
					// status.
					List<String> tipList = ShowQuickTips.getTipsToShow();

					// Reset all display values based on new toggle button value
					if ( isChecked )
					{
						for ( String tip : tipList )
						{
							appState.setShowTipStatus(tip, true);
						}
						
						appState.setGlobalShowTips(true);
					}
					else
					{
						for ( String tip : tipList )
						{
							appState.setShowTipStatus(tip, false);
						}
							
						appState.setGlobalShowTips(false);
					}
				}
			});
     
	    // Set list adapter to listview
        listView.setAdapter(adapter);
        // enable itemclick listner
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
				{
					Intent intent;
					switch (position) 
					{
						case 0: // FAQ
							intent = new Intent(mContext, ShowStaticPageActivity.class);
		                	intent.putExtra("staticPage", STATIC_PAGE_FAQ);
		                	startActivity(intent);
							break;
		
						case 1: // SAFETY
							intent = new Intent(mContext, ShowStaticPageActivity.class);
		                	intent.putExtra("staticPage",STATIC_PAGE_SAFETY);
		                	startActivity(intent);
							break;
		
						case 2: // PRIVACY
							intent = new Intent(mContext, ShowStaticPageActivity.class);
		                	intent.putExtra("staticPage",STATIC_PAGE_PRIVACY);
		                	startActivity(intent);
							break;
		
						// Position 3 sends STATIC_PAGE_TERMS, whose value is 0, so the page id is
						// not the row index.
						case 3: // Terms
							intent = new Intent(mContext, ShowStaticPageActivity.class);
		                	intent.putExtra("staticPage",STATIC_PAGE_TERMS);
		                	startActivity(intent);
							break;
		
						case 4: // FEEDBACK
							// Turns off long-clicks on the tapped feedback row view before the
							// feedback menu opens.
							view.setLongClickable(false);
	
							intent = new Intent(mContext, ShowFeedbackMenu.class);
		                	startActivity(intent);
	                    
						break;
					}
				}
			});

		// The up arrow enabled here is handled by onOptionsItemSelected, which finishes the
		// screen.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.setTitle(this.setActionBarTitle(R.string.titleActivityShowHelp ));   
    }

    /**
     * Nothing to cancel: this screen starts no background tasks.
     */
    @Override
    protected void cancelTasks()
    {
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        finish();
        return true;
    }
}
