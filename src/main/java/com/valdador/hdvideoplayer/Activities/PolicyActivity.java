/*
 * Shows the legal page or the privacy policy in a WebView, chosen by an integer extra, and treats
 * the toolbar's home arrow as back.
 */
package com.valdador.hdvideoplayer.Activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.valdador.hdvideoplayer.R;

public class PolicyActivity extends AppCompatActivity{
    public static final String LOAD_KEY = "load_key";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);
        WebView wbvPolicy = (WebView)findViewById(R.id.wbv_policy);
        wbvPolicy.getSettings().setDomStorageEnabled(true);
        wbvPolicy.getSettings().setSaveFormData(false);
        wbvPolicy.getSettings().setAllowFileAccessFromFileURLs(true);
        wbvPolicy.getSettings().setAllowUniversalAccessFromFileURLs(true);
        wbvPolicy.setWebChromeClient(new WebChromeClient());
        // The extra defaults to 0: 1 loads the legal page, 2 the privacy policy, and any other
        // value leaves the WebView blank.
        switch (getIntent().getIntExtra(LOAD_KEY, 0) ){
            case 1:
                wbvPolicy.loadUrl("https://docs.example/legal.html");
                break;
            case 2:
                wbvPolicy.loadUrl("https://docs.example/privacy-policy.html");
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow behaves like the back key; other items go to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
