/*
 * Shows the news and updates page in an in-app WebView with JavaScript on, driving the window
 * progress bar and title from the load progress. Plain http links are handed to an external
 * viewer, and load errors show an offline toast.
 */
package ca.garbenia.musicbossforwear;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class NewsAndUpdates extends BaseActionBarActivity
{
    private WebView mWebview; 

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) 
    { 
        // Window features must be requested before any content is set, so this comes ahead of
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_PROGRESS); 
        setProgressBarVisibility(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_webview_w_toolbar);
        mWebview  = (WebView) findViewById(R.id.web_view); 
        mWebview .getSettings().setJavaScriptEnabled(true); 
        final Activity updates = this;

        mWebview .setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress ) 
            {
                updates.setTitle("Loading..."); 
                // WebChromeClient reports 0 to 100 while the window progress bar runs 0 to 10000,
                // so 50 becomes 5000, half full.
                updates.setProgress(progress *100); 
                if(progress == 100) 
                updates.setTitle("News and Updates");
            }  
        });

       mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
            {    
                Toast.makeText(updates, "You are offline, please enable your internet connection to view news and updates.", Toast.LENGTH_SHORT).show();   
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) 
            {
                boolean override = false;
                if (url != null && url.startsWith("http://")) 
                {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    override = true;
                } 
                return override;
            }
        });

        mWebview .loadUrl(MBConstants.news_and_updates); 
    }
}
