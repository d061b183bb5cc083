/*
 * Shows one of four help texts (terms, FAQ, safety or privacy) in a WebView created in code,
 * chosen by the "staticPage" int extra against ShowHelpActivity's constants. Each case also sets
 * the matching action bar title, and any menu item closes the screen.
 */
package mobi.ixvavio.rnd.android;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.LinearLayout;

import mobi.ixvavio.rnd.base.BaseActivity;

public class ShowStaticPageActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        setContentView(R.layout.layout_static_page);

        LinearLayout staticPageHolder = (LinearLayout)findViewById(R.id.staticPageHolder);
        WebView webView;
        String html = "";
        String data = null;
        SpannableString title = null;
        // The intent must carry an extras bundle; a missing "staticPage" key reads as 0 by
        // Bundle.getInt's default.
        int staticPage = getIntent().getExtras().getInt("staticPage");

        switch (staticPage) {
            case ShowHelpActivity.STATIC_PAGE_TERMS:
                data = getString(R.string.terms_and_conditions);
                title = setActionBarTitle(R.string.titleActivityShowHelpTerms);
                break;
            case ShowHelpActivity.STATIC_PAGE_FAQ:
                data = getString(R.string.faq);
                title = setActionBarTitle(R.string.titleActivityShowHelpFAQ);
                break;
            case ShowHelpActivity.STATIC_PAGE_SAFETY:
                data = getString(R.string.safety);
                title = setActionBarTitle(R.string.titleActivityShowHelpSafety);
                break;
            case ShowHelpActivity.STATIC_PAGE_PRIVACY:
                data = getString(R.string.privacy);
                title = setActionBarTitle(R.string.titleActivityShowHelpPrivacy);
                break;
        }

        // The WebView is built here and only added to staticPageHolder once its content is loaded.
        webView = new WebView(mContext);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        setTitle(title);


        // The HTML resource is parsed into a Spannable so Linkify can turn plain URLs, emails and
        // phone numbers into links. It is then turned back into HTML for the WebView, which gets it
        // as a document and not as a data URL, so '#' and '%' in it stay text.
        Spannable sp = new SpannableString(Html.fromHtml(data));
        Linkify.addLinks(sp, Linkify.ALL);

        html = "<body>" + Html.toHtml(sp) + "</body>";
        // A null base URL makes the page load as about:blank, so relative links in it have nothing
        // to resolve against.
        webView.loadDataWithBaseURL(null, html,  "text/html", "utf-8", null);

        staticPageHolder.addView(webView);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }

    @Override
    protected void cancelTasks() {

    }
}
