/*
 * Builds the main menu screen and wires each entry to the activity it opens. onCreateView inflates
 * the layout and calls setupUnsubMenu to hide the unsubscribe entry first. It then shows login and
 * register or logout based on appState.isLoggedIn(), and shows unsubscribe again only for a paid
 * subscription. Logout asks for confirmation and then runs DoLogoutTask registered with
 * SessionManager. cancelTasks uses SessionManager to cancel that task along with any others it
 * holds.
 */
package mobi.ixvavio.rnd.android.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import mobi.ixvavio.rnd.android.DoLoginActivity;
import mobi.ixvavio.rnd.android.ProfileActivity;
import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.android.ShowHelpActivity;
import mobi.ixvavio.rnd.android.ShowRegisterActivity;
import mobi.ixvavio.rnd.android.ShowSettingsActivity;
import mobi.ixvavio.rnd.android.UnsubscribeActivity;
import mobi.ixvavio.rnd.base.BaseFragment;
import mobi.ixvavio.rnd.domain.AppProperties;
import mobi.ixvavio.rnd.domain.SessionManager;
import mobi.ixvavio.rnd.picmanager.PictureManagerActivity;
import mobi.ixvavio.rnd.subscription.SubscriptionManager;
import mobi.ixvavio.rnd.utils.asynctasks.DoLogoutTask;
import mobi.ixvavio.rnd.widgets.FontButton;

public class ShowMenuFragment extends BaseFragment {


    /**
     * These three views are assigned in setupUnsubMenu and then read by the subscription check in
     * onCreateView, so they are null until that method runs.
     */
    private ImageView unsubIcon;
    private TextView unsubscribe;
    private View separator;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.mContext = getActivity();
        this.actionBarTitle = setActionBarTitle(R.string.fragmentTitleMenu);
        initialise();

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.layout_show_menu,container,false);
        TextView version = (TextView)v.findViewById(R.id.versionId);
        // The version name gets a "v" prefix; a version name of 3.4 shows as "v3.4".
        version.setText("v" + appState.getVersionName());
        TextView myProfile = (TextView)v.findViewById(R.id.profileText);
        TextView pictureManager = (TextView)v.findViewById(R.id.picManagerText);
        TextView settings = (TextView)v.findViewById(R.id.settingsText);
        TextView help = (TextView)v.findViewById(R.id.helpText);
        FontButton logout = (FontButton)v.findViewById(R.id.logoutButtonId);
        FontButton login = (FontButton)v.findViewById(R.id.loginButtonId);
        FontButton register = (FontButton)v.findViewById(R.id.registerButtonId);

        // This must run before the subscription check, which dereferences separator, unsubIcon and
        // unsubscribe.
        setupUnsubMenu(v);

        // Only visibility depends on the login state. All three buttons still get click listeners
        // below.
        if (appState.isLoggedIn()) {
            login.setVisibility(View.GONE);
            register.setVisibility(View.GONE);
        } else {
            logout.setVisibility(View.GONE);
        }

        login.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(mContext, DoLoginActivity.class);
                startActivity(intent);

            }

        });

        register.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(mContext, ShowRegisterActivity.class);
                startActivity(intent);

            }

        });

        logout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The dialog is skipped if the host activity is already finishing, since a dialog
                // cannot be shown on a closing window.
                if (!(getActivity().isFinishing())) {
                    AlertDialog.Builder dialogDB = new AlertDialog.Builder(mContext);
                    dialogDB.setMessage(R.string.logoutCheck)
                            .setPositiveButton(R.string.feedMenuOk, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    DoLogoutTask doLogoutTask = new DoLogoutTask(mContext);
                                    doLogoutTask.execute();
                                    // The task is registered with SessionManager so that
                                    // cancelTasks, through cancelAllTasks, can stop it when this
                                    // fragment cancels its work.
                                    SessionManager.getInstance().addAsyncTask(doLogoutTask);

                                }
                            })
                            .setNegativeButton(R.string.feedMenuCancel, new DialogInterface.OnClickListener() {
                                // The empty handler gives the dialog its Cancel button. The dialog
                                // closes and nothing else happens.
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });

                    AlertDialog alertDialog = dialogDB.create();

                    alertDialog.show();

                }
            }

        });

        myProfile.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(mContext, ProfileActivity.class);
                // The "startChatting" property defaults to false when unset, so the profile opens
                // with profileType "2" unless that property is true, in which case it opens with
                // "0".
                if (AppProperties.getInstance(mContext).getProperty("startChatting", false)) {
                    intent.putExtra("profileType", "0");
                } else {
                    intent.putExtra("profileType", "2");
                }
                startActivity(intent);

            }

        });


        pictureManager.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(mContext, PictureManagerActivity.class);
                startActivity(intent);

            }

        });
        
        // The unsubscribe entry is shown only when the user is subscribed and the module product
        // is not "free_google_play". Because equals is called on the literal, a null product
        // counts as paid, and the entry appears for a subscribed user.
        if (SubscriptionManager.getInstance(mContext).isSubscribed()
        		&& !"free_google_play".equals(SubscriptionManager.getInstance(mContext).getModule().getProduct())) {
        	separator.setVisibility(View.VISIBLE);
        	unsubIcon.setVisibility(View.VISIBLE);
        	unsubscribe.setVisibility(View.VISIBLE);
        	unsubscribe.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, UnsubscribeActivity.class);
					startActivity(intent);
				}

			});
        } else {
        	// This branch repeats the hiding already done in setupUnsubMenu, so the entry stays
        	// hidden for free or unsubscribed users.
        	separator.setVisibility(View.GONE);
        	unsubIcon.setVisibility(View.GONE);
        	unsubscribe.setVisibility(View.GONE);
        }

        settings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(mContext, ShowSettingsActivity.class);
                startActivity(intent);

            }

        });

        help.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(mContext, ShowHelpActivity.class);
                startActivity(intent);

            }

        });

        return v;

    }

    @Override
    protected void cancelTasks() {
        // Cancels every task held by the SessionManager instance, not only the logout task started
        // here.
        SessionManager.getInstance().cancelAllTasks();
    }

	/**
	 * Looks up the unsubscribe text, its separator and its icon, and hides all three by default.
	 * onCreateView then shows them only for a paid subscription.
	 */
	private void setupUnsubMenu(View v) {
		unsubscribe = (TextView)v.findViewById(R.id.unsubText);
        unsubscribe.setVisibility(View.GONE);
        separator = v.findViewById(R.id.view3);
        separator.setVisibility(View.GONE);
        unsubIcon = (ImageView)v.findViewById(R.id.unsubImage);
        unsubIcon.setVisibility(View.GONE);
	}

}
