/*
 * Shows the privacy policy in a web view and keeps the user on it until they accept. Accepting
 * stores a true flag in the app's private preferences, returns RET_CODE_GO_AHEAD to the caller and
 * finishes. The back button does nothing, so in this code accepting is the only way to leave.
 */
package no.melnebex.expenses.privacy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import no.melnebex.expenses.R;

public class PrivacyActivity extends ActionBarActivity {

	private final String URL = "https://www.expenses-app.example/en/privacy-policy/";
	public final static int RET_CODE_GO_AHEAD = 90;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        getSupportActionBar().hide();

        Button buttonAccept = (Button)findViewById(R.id.buttonAccept);
        buttonAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Remember the privacy page accepted
				SharedPreferences prefs = getSharedPreferences(getString(R.string.preferences), Context.MODE_PRIVATE);
				// apply writes the flag in the background, so finishing right after does not wait
				// for the write.
				prefs.edit().putBoolean(getString(R.string.preferences_privacy), true).apply();
				
				// Finish
				setResult(RET_CODE_GO_AHEAD);
				finish();
			}
		});
        
        WebView webView = (WebView)this.findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from following any link itself, so links other
				// than the policy page are ignored and only the policy page is loaded again.
				if (url.equals(URL))
					view.loadUrl(url);
				
				return true;
			}
        });        
        
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(URL);
    }
    
    // Back button is disabled
    @Override
    public void onBackPressed() {
    	
    }
}
