package mobi.ixvavio.rnd.android;

import android.os.Bundle;

import mobi.ixvavio.rnd.android.fragments.ProfileFragment;
import mobi.ixvavio.rnd.base.BaseActivity;

/**
 * Hosts ProfileFragment, which reads the String extra "profileType" ("0" start chatting, "1" no
 * profile yet, "2" own profile) from this activity's intent. The fragment handles the menu,
 * including the up button, so this activity handles none.
 */
public class ProfileActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.layout_fragment_container);
		// On recreation the FragmentManager restores the fragment itself.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragmentContainer, new ProfileFragment(), "ProfileFragment").commit();
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * ProfileFragment cancels its own tasks when it pauses.
	 */
	@Override
	protected void cancelTasks() {
	}
}
