/*
 * Builds the help screen as a list of icon-and-text rows plus a toggle for quick tips.
 * onCreateView fills the list from a string array and an icon table matched by position, and it
 * wires the row clicks. The first four rows open ShowStaticPageActivity with a page code, and the
 * fifth opens the feedback context menu. onActivityCreated registers the list for that menu after
 * the view exists, onCreateContextMenu inflates it, and onContextItemSelected starts the chosen
 * feedback activity. The toggle writes the global tips flag and every per-tip flag in appState.
 */
package mobi.ixvavio.rnd.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import mobi.ixvavio.rnd.android.R;
import mobi.ixvavio.rnd.android.ShowHelpAbuseActivity;
import mobi.ixvavio.rnd.android.ShowHelpErrorActivity;
import mobi.ixvavio.rnd.android.ShowHelpNewFeatureActivity;
import mobi.ixvavio.rnd.android.ShowHelpOtherActivity;
import mobi.ixvavio.rnd.android.ShowStaticPageActivity;
import mobi.ixvavio.rnd.base.BaseFragment;
import mobi.ixvavio.rnd.domain.RowItem;
import mobi.ixvavio.rnd.utils.MenuAdapter;
import mobi.ixvavio.rnd.utils.ShowQuickTips;

public class ShowHelpMenuFragment extends BaseFragment {

    private View view;
    private ListView listView;

    /**
     * Page codes passed to ShowStaticPageActivity under the "staticPage" extra. Their values do
     * not follow the row order: row 0 (FAQ) sends 1, and row 3 (terms) sends 0.
     */
    public static final int STATIC_PAGE_TERMS = 0;
    public static final int STATIC_PAGE_FAQ = 1;
    public static final int STATIC_PAGE_SAFETY = 2;
    public static final int STATIC_PAGE_PRIVACY = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // mContext is set before initialise() and before onCreateView, which uses it for the
        // adapter and for every Intent.
        this.mContext = getActivity();
        initialise();
        this.actionBarTitle = setActionBarTitle(R.string.titleActivityShowHelp);

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.layout_show_help,container,false);

        listView = (ListView) view.findViewById(R.id.helpMenulist);

        String[] menuList = getResources().getStringArray(R.array.helpMenuArray);
        // The loop reads imageIds[i] for each entry of helpMenuArray, so the string array must
        // keep this order and have no more than five entries.
        int[] imageIds = {R.drawable.helpfaq, R.drawable.helpsafety, R.drawable.helpprivacy, R.drawable.helpterms, R.drawable.helpfeedback};
        List<RowItem> items = new ArrayList<RowItem>();

        for (int i = 0; i < menuList.length; i++) {
            items.add(new RowItem(imageIds[i], menuList[i]));
        }

        MenuAdapter adapter = new MenuAdapter(mContext, R.layout.menulist_item_row, items);

        ToggleButton toggle = (ToggleButton) view.findViewById(R.id.toggleQuickTips);
        // The saved state is applied before the listener is attached, so this initial setChecked
        // writes nothing back to appState.
        toggle.setChecked(appState.getGlobalShowTips());

        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both branches apply the same value, isChecked, to each tip from getTipsToShow
                // and then to the global flag. Turning tips on therefore also re-enables any
                // single tip that was dismissed earlier.
                List<String> tips = ShowQuickTips.getTipsToShow();
                if (isChecked) {
                    for(String tip : tips){
                        appState.setShowTipStatus(tip, true);
                    }
                    appState.setGlobalShowTips(true);
                } else {
                    for(String tip : tips){
                        appState.setShowTipStatus(tip, false);
                    }
                    appState.setGlobalShowTips(false);
                }
            }
        });

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Positions follow helpMenuArray. For example, tapping position 2 sends
                // STATIC_PAGE_PRIVACY (3). A position outside 0 to 4 does nothing.
                switch(position){
                    case 0:
                        //Open FAQ activity page
                        Intent intent1 = new Intent(mContext, ShowStaticPageActivity.class);
                        intent1.putExtra("staticPage",STATIC_PAGE_FAQ);
                        startActivity(intent1);
                        break;
                    case 1:
                        Intent intent2 = new Intent(mContext, ShowStaticPageActivity.class);
                        intent2.putExtra("staticPage",STATIC_PAGE_SAFETY);
                        startActivity(intent2);
                        //Open Safety activity page
                        break;
                    case 2:
                        Intent intent3 = new Intent(mContext, ShowStaticPageActivity.class);
                        intent3.putExtra("staticPage",STATIC_PAGE_PRIVACY);
                        startActivity(intent3);
                        //Open Privacy activity page
                        break;
                    case 3:
                        Intent intent4 = new Intent(mContext, ShowStaticPageActivity.class);
                        intent4.putExtra("staticPage",STATIC_PAGE_TERMS);
                        startActivity(intent4);
                        //Open Terms activity page
                        break;
                    case 4:
                        // The feedback menu is opened on the tapped row view. It appears only
                        // because listView was registered in onActivityCreated, and
                        // onCreateContextMenu supplies its items.
                        view.setLongClickable(false);
                        getActivity().openContextMenu(view);
                        break;
                }

            }
        });

        return view;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Registration happens here and not in onCreate because listView is assigned only in
        // onCreateView, which runs before this callback.
        registerForContextMenu(listView);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled = true;
        Intent intent = null;

        // Each feedback item starts its own activity with no extras.
        switch (item.getItemId()) {
            case R.id.feedback_new:
                intent = new Intent(mContext,ShowHelpNewFeatureActivity.class);
                startActivity(intent);
                break;
            case R.id.feedback_error:
                intent = new Intent(mContext,ShowHelpErrorActivity.class);
                startActivity(intent);
                break;
            case R.id.feedback_abuse:
                intent = new Intent(mContext,ShowHelpAbuseActivity.class);
                startActivity(intent);
                break;
            case R.id.feedback_other:
                intent = new Intent(mContext,ShowHelpOtherActivity.class);
                startActivity(intent);
                break;
            default:
                // Returning false for an unknown item id lets the selection pass on to other
                // handlers of the context menu.
                handled =  false;
                break;
        }

        return handled;

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getActivity().getMenuInflater().inflate(
                R.menu.feedback_menu, menu);
    }

    @Override
    protected void cancelTasks() {

    }

}
