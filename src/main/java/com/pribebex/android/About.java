/*
 * Shows a static list of about-screen rows whose labels come from a string array resource. One
 * inner adapter both builds each row and handles its taps. Some rows open the in-app WebBrowser
 * with a page address in the "URL" extra, one opens the app's store listing, and the version row
 * shows the installed version name and build number. The action bar's Up button closes the screen.
 */
package com.pribebex.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pribebex.android.utils.DeviceUtils;

public class About extends Activity {
    /**
     * Row labels loaded in onCreate. Their count sets the number of rows and the adapter reads
     * them by position, so they must be filled before the list asks for views.
     */
    private String[] titles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_setting);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        titles = getResources().getStringArray(R.array.about_title);

        ListView menu = findViewById(R.id.account_setting_menu);
        MenuAdapter adapter = new MenuAdapter();
        menu.setAdapter(adapter);
        // The same adapter object supplies the rows and receives their taps.
        menu.setOnItemClickListener(adapter);

    }

    /**
     * Up/Home closes the screen with finish() and reports the event as handled. Any other item
     * gets the default handling.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean toReturn = false;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                toReturn = true;
                break;
            default:
                toReturn = super.onOptionsItemSelected(item);
                break;
        }
        return toReturn;
    }

    private class MenuAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        private LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        public MenuAdapter() {
        }

        public int getCount() {
            return titles.length;
        }

        public Object getItem(int i) {
            return null;
        }

        public long getItemId(int i) {
            return i;
        }

        public View getView(int i, View recycle, ViewGroup vg) {
            View view;
            view = inflater.inflate(R.layout.account_setting_cell, vg, false);
            TextView title = view.findViewById(R.id.account_setting_cell_title);
            TextView detail = view.findViewById(R.id.account_setting_cell_detail);

            title.setText(titles[i]);

            // Position 4 is the version row, and its detail joins the version name and number: for
            // example, 1.2 and 34 give "1.2 (build 34)". Other rows leave the detail as the layout
            // sets it.
            if (4 == i) { /* version */
                detail.setText(DeviceUtils.getAppVersionName(About.this) + " (build " + DeviceUtils.getAppVersionNumber(About.this) + ")");
            }

            return view;
        }

        /**
         * The tapped position picks the target. Positions 0, 1 and 3 open WebBrowser with the page
         * in the "URL" extra, and 3 is a page bundled in the app's assets. Position 2 opens the
         * store listing. Other positions, such as the version row, do nothing.
         */
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
            Intent intent;
            switch (pos) {
                case 0:
                    intent = new Intent();
                    intent.putExtra("URL", "http://vendor.example/terms?from_app=1");
                    intent.setClass(About.this, WebBrowser.class);
                    startActivity(intent);
                    break;
                case 1:
                    intent = new Intent();
                    intent.putExtra("URL", "http://vendor.example/privacy?from_app=1");
                    intent.setClass(About.this, WebBrowser.class);
                    startActivity(intent);
                    break;
                case 2:
                    try {
                        // This tries the store app's market scheme first. If no activity can
                        // handle it, the catch opens the web listing for the same package id.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.pribebex.android")));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.pribebex.android")));
                    }
                    break;
                case 3:
                    intent = new Intent();
                    intent.putExtra("URL", "file:///android_asset/open_source_licenses.html");
                    intent.setClass(About.this, WebBrowser.class);
                    startActivity(intent);
                    break;
            }
        }
    }


}
