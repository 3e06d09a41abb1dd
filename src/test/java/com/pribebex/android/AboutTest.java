package com.pribebex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AboutTest extends AppCase {

    private Intent tap(About about, int row) {
        ListView list = about.findViewById(R.id.account_setting_menu);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return shadowOf(about).getNextStartedActivity();
    }

    @Test
    public void rowsShowTheTitlesAndTheVersion() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        ListView list = about.findViewById(R.id.account_setting_menu);
        ListAdapter adapter = list.getAdapter();
        assertEquals(5, adapter.getCount());
        TextView version = (TextView) adapter.getView(4, null, list).findViewById(R.id.account_setting_cell_detail);
        assertEquals("1.0 (build 1)", version.getText().toString());
        assertEquals("Version", ((TextView) adapter.getView(4, null, list)
                .findViewById(R.id.account_setting_cell_title)).getText().toString());
    }

    @Test
    public void rowsOpenTheirPages() throws Exception {
        About about = Robolectric.buildActivity(About.class).setup().get();
        String[] urls = {"http://vendor.example/terms?from_app=1", "http://vendor.example/privacy?from_app=1", null,
                "file:///android_asset/open_source_licenses.html"};
        for (int row : new int[] {0, 1, 3}) {
            Intent intent = tap(about, row);
            assertEquals(WebBrowser.class.getName(), intent.getComponent().getClassName());
            assertEquals(urls[row], intent.getStringExtra("URL"));
        }
        assertTrue(app.getAssets().open("open_source_licenses.html").read() > 0);
        assertEquals(Uri.parse("market://details?id=com.pribebex.android"), tap(about, 2).getData());

        // Without a store app the store's web page opens instead.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.pribebex.android"));
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("web.browser", "web.browser.Main"));
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("web.browser", "web.browser.Main"),
                new android.content.IntentFilter(Intent.ACTION_VIEW) {{ addDataScheme("http"); addCategory(Intent.CATEGORY_DEFAULT); }});
        assertEquals(web.getData(), tap(about, 2).getData());
    }

    @Test
    public void webBrowserLoadsItsUrlAndUpCloses() {
        Intent intent = new Intent(app, WebBrowser.class).putExtra("URL", "file:///android_asset/open_source_licenses.html");
        WebBrowser browser = Robolectric.buildActivity(WebBrowser.class, intent).setup().get();
        WebView web = (WebView) ((android.view.ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/open_source_licenses.html", shadowOf(web).getLastLoadedUrl());
        shadowOf(browser).clickMenuItem(android.R.id.home);
        assertTrue(browser.isFinishing());
    }
}
