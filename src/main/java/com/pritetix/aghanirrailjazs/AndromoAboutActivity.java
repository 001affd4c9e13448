package com.pritetix.aghanirrailjazs;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {
    protected Toolbar toolbar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            // Without a toolbar the action bar comes from the theme. If the theme has none either,
            // getSupportActionBar returns null and the whole title block below is skipped.
            setSupportActionBar(toolbar);
        }

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayShowCustomEnabled(false);
            ab.setDisplayShowTitleEnabled(true);

            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            // about_dialog_title is a format string that takes the app name as its argument.
            ab.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        TextView tv;
        tv = findViewById(R.id.app_version);
        if (tv != null) {
            // Html.fromHtml lets the format string carry markup. The version name is supplied by
            // AppVersionInfo.
            tv.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppVersionInfo.getVersionName(this))));
        }
        tv = findViewById(R.id.app_developer);
        if (tv != null) {
            // The developer name is wrapped in bold markup before it goes into the format string,
            // and the view is made visible explicitly.
            tv.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Sample Developer</b>")));
            tv.setVisibility(View.VISIBLE);
        }
        tv = findViewById(R.id.build_version);
        if (tv != null) {
            tv.setText(getString(R.string.about_dialog_build_version, "5.0.7/419"));
        }
        tv = findViewById(R.id.copyright);
        if (tv != null) {
            tv.setText(getString(R.string.about_dialog_copyright, "2017"));
        }
        // The analytics notice and the branding views (text, logo, banner) are hidden, while the
        // separator is forced visible.
        View v = findViewById(R.id.analytics_notice);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
        v = findViewById(R.id.about_separator);
        if (v != null) {
            v.setVisibility(View.VISIBLE);
        }
        v = findViewById(R.id.about_andromo);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
        v = findViewById(R.id.andromo_logo);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
        v = findViewById(R.id.andromo_banner);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
        tv = findViewById(R.id.custom_text);
        if (tv != null) {
            tv.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishing on the home id makes "up" act like back. The event still goes on to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
