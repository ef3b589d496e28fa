/*
 * Shows the bundled open-source license page in a WebView. The view has JavaScript turned off,
 * zoom controls on and a smaller text size, and it loads a local HTML asset.
 */
package com.brivania.java.android.ui.settings;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.brivania.java.android.R;
import com.brivania.java.android.ui.OpenAirActivity;

/**
 * The activity showing information about OpenSource.
 */
public class OpenSourceActivity extends OpenAirActivity {
    /**
     * Inits the OpenSource info.
     *
     * @param savedInstanceState the saved instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.opensource);
        this.initUIComponents();
        // Called after setContentView and initUIComponents so that the WebView exists when it is
        // looked up.
        PopulateEulaControls(this);
    }

    /**
     * Open the license data.
     *
     * @param activity the calling Activity
     */
    private void PopulateEulaControls(final Activity activity) {
        this.setTitle(R.string.setting_opensource);
        WebView openSourceView = (WebView) this.findViewById(R.id.openSourceText);
        // If the layout has no such view, the title is still set and nothing is loaded.
        if (openSourceView != null) {
            openSourceView.getSettings().setJavaScriptEnabled(false);
            openSourceView.getSettings().setBuiltInZoomControls(true);
            openSourceView.getSettings().setTextSize(WebSettings.TextSize.SMALLER);

            Uri uri = Uri.parse("file:android_asset/open_source_libs.html");
            openSourceView.loadUrl(uri.toString());
        }
    }
}
