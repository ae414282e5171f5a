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

public class TutorialPage extends BaseActionBarActivity {
	private WebView mWebview;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Deal with the progress bar at the top of the page
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setProgressBarVisibility(true);

		super.onCreate(savedInstanceState);
        final Activity page= this; // Create reference to wrap page in

		setContentView(R.layout.simple_webview_w_toolbar);
		mWebview = (WebView) findViewById(R.id.web_view);
		mWebview.getSettings().setJavaScriptEnabled(true);
		mWebview.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress)
			{
				//Make the bar disappear after URL is loaded, and changes string to Loading...
				page.setTitle("Loading...");
				// The WebView reports 0 to 100 but the activity's progress bar runs 0 to 10000, so
				// 45 becomes 4500 and 100 becomes 10000.
				page.setProgress(progress * 100);
				
				//Return the app name after finish loading
				if(progress == 100){
					// The title is reset to Loading... on each update, so it is restored only once
					// progress reaches 100.
					page.setTitle(getResources().getString(R.string.tutorial_page_title));
				}
			}
		});

		mWebview.setWebViewClient(new WebViewClient() {
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
                // Every error code, whatever its cause, shows this same offline message.
                final Toast toast = Toast.makeText(page, "You are offline, please enable your internet connection to view the Tutorial.", Toast.LENGTH_SHORT);
                toast.show();
			}

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && url.startsWith("http://")) {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                } else {
                    return false;
                }
            }

		});

		mWebview.loadUrl(MBConstants.tutorial_page);
	}
}
