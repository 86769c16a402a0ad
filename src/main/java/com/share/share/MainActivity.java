/*
 * Hosts one fragment in the content area and lets the action bar's Up arrow step back through that
 * fragment's WebView history. The fragment is added only on a fresh start, because a restored
 * state already holds it. onPageChanged keeps the latest WebView and shows Up only while that
 * WebView can go back.
 */
package com.share.share;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

public class MainActivity extends AppCompatActivity implements MainActivityFragment.FragmentInteractionListener {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new MainActivityFragment()).commit();
        }
    }

    @Override
    public void onPageChanged(WebView webView, boolean canGoBack) {
        this.webView = webView;
        getSupportActionBar().setDisplayHomeAsUpEnabled(canGoBack);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The method returns true even when there is nothing to go back to, so Up is always
        // consumed here.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        }
        return true;
    }
}
