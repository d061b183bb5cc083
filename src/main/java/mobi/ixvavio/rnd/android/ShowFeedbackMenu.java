package mobi.ixvavio.rnd.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

import mobi.ixvavio.rnd.base.BaseActivity;

/**
 * The help screen's feedback row: lists the entries of the feedback menu (new feature, error,
 * abuse, other) and opens the matching form, as ShowHelpMenuFragment's context menu does.
 */
public class ShowFeedbackMenu extends BaseActivity {

	private Menu feedbackMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.layout_feedback_menu);

		ListView listView = (ListView) findViewById(R.id.feedbackMenuList);

		// The menu resource gives the rows' titles and ids.
		feedbackMenu = new PopupMenu(mContext, listView).getMenu();
		getMenuInflater().inflate(R.menu.feedback_menu, feedbackMenu);
		List<CharSequence> titles = new ArrayList<CharSequence>();
		for (int i = 0; i < feedbackMenu.size(); i++) {
			titles.add(feedbackMenu.getItem(i).getTitle());
		}
		listView.setAdapter(new ArrayAdapter<CharSequence>(mContext, android.R.layout.simple_list_item_1, titles));

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showFeedbackForm(feedbackMenu.getItem(position).getItemId());
			}
		});

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.setTitle(this.setActionBarTitle(R.string.titleActivityShowFeedbackMenu));
	}

	private void showFeedbackForm(int itemId) {
		Intent intent = null;
		switch (itemId) {
			case R.id.feedback_new:
				intent = new Intent(mContext, ShowHelpNewFeatureActivity.class);
				break;
			case R.id.feedback_error:
				intent = new Intent(mContext, ShowHelpErrorActivity.class);
				break;
			case R.id.feedback_abuse:
				intent = new Intent(mContext, ShowHelpAbuseActivity.class);
				break;
			case R.id.feedback_other:
				intent = new Intent(mContext, ShowHelpOtherActivity.class);
				break;
		}
		if (intent != null) {
			startActivity(intent);
		}
	}

	/**
	 * No tasks are started here, so there is nothing to cancel.
	 */
	@Override
	protected void cancelTasks() {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		finish();
		return true;
	}
}
