package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.text.HtmlCompat;

import com.torrofen.printhand.App;
import com.torrofen.printhand.BaseActivity;
import com.torrofen.printhand.R;

import java.util.Calendar;

/** The app's name and version, its legal links and copyright, as the terms on first start show them. */
public class ActivityAbout extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setupToolbar((Toolbar) findViewById(R.id.toolbar));
        setTitle(R.string.about);
        String appName = getString(R.string.app_name);
        ((TextView) findViewById(R.id.version_text)).setText(appName + " " + ((App) getApplication()).getDeviceInfo().getVersion());
        TextView links = findViewById(R.id.links_text);
        // Both anchors are built as HTML and joined by " | ". Flag 0 is the legacy HTML parsing
        // mode.
        links.setText(HtmlCompat.fromHtml(link(R.string.url_terms, R.string.terms_of_use) + " | "
                + link(R.string.url_privacy, R.string.privacy_policy), 0));
        // Without LinkMovementMethod the anchors would render styled but taps would not open them.
        links.setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView) findViewById(R.id.copyright_text)).setText(
                getString(R.string.copyright_notice, String.valueOf(Calendar.getInstance().get(Calendar.YEAR)), appName));
    }

    private String link(int urlRes, int labelRes) {
        return "<a href=\"" + getString(urlRes) + "\">" + getString(labelRes) + "</a>";
    }
}
