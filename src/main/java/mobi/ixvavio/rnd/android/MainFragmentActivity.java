package mobi.ixvavio.rnd.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;

import mobi.ixvavio.rnd.android.fragments.BuddiesFragment;
import mobi.ixvavio.rnd.android.fragments.ChatsFragment;
import mobi.ixvavio.rnd.android.fragments.PimpShoutoutFragment;
import mobi.ixvavio.rnd.android.fragments.SendShoutoutFragment;
import mobi.ixvavio.rnd.android.fragments.ShowCarouselFragment;
import mobi.ixvavio.rnd.android.fragments.ShowMenuFragment;
import mobi.ixvavio.rnd.base.BaseActivity;

/**
 * The main screen: action-bar tabs over the fragments. The int extra "showTab" picks the first
 * fragment: 1 feed, 2 send shoutout, 3 chats, 4 buddies, 5 menu (the tabs, in that order), and 8
 * pimp, which gets the extras "text" and "attachmentId" as its arguments and selects no tab. No
 * extra means the feed. Every other screen switches tabs by starting this activity again.
 */
public class MainFragmentActivity extends BaseActivity implements ActionBar.TabListener {

	private static final int TAB_PIMP = 8;

	private static final int[] TAB_TITLES = { R.string.fragmentTitleFeed, R.string.fragmentTitleShoutouts,
			R.string.fragmentTitleChats, R.string.fragmentTitleBuddies, R.string.fragmentTitleMenu };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.layout_fragment_container);

		int showTab = getIntent().getIntExtra("showTab", 1);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// Adding the selected tab calls onTabSelected, which shows its fragment.
		for (int i = 0; i < TAB_TITLES.length; i++) {
			actionBar.addTab(actionBar.newTab().setText(TAB_TITLES[i]).setTag(i + 1).setTabListener(this),
					i + 1 == showTab);
		}

		if (showTab == TAB_PIMP) {
			Fragment pimp = new PimpShoutoutFragment();
			pimp.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, pimp).commit();
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		Fragment fragment;
		switch ((Integer) tab.getTag()) {
			case 2:
				fragment = new SendShoutoutFragment();
				break;
			case 3:
				fragment = new ChatsFragment();
				break;
			case 4:
				fragment = new BuddiesFragment();
				break;
			case 5:
				fragment = new ShowMenuFragment();
				break;
			default:
				fragment = new ShowCarouselFragment();
				break;
		}
		ft.replace(R.id.fragmentContainer, fragment);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	/**
	 * The fragments cancel their own tasks when they pause.
	 */
	@Override
	protected void cancelTasks() {
	}
}
