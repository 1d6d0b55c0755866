/*
 * Shows the account page in a WebView, loading the url_account string resource with the current
 * user's id and password appended as query parameters. Links tapped inside the page open in the
 * same WebView.
 */
package cn.hi8.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import cn.hi8.R;
import cn.hi8.model.User;

public class Account extends BaseActivity{
	private static final String LOG_TAG = "Account";
	
	Button myinfo;
	WebView webView;
	String params;

	@Override
	public void  onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.account);
        
        myinfo = (Button)findViewById(R.id.account_myinfo_btn);
		myinfo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
		
        webView = (WebView)findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Returning true after loadUrl keeps the navigation inside this WebView instead of handing
        // the link to another app.
        webView.setWebViewClient(new WebViewClient(){
		@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url){
    		view.getSettings().setJavaScriptEnabled(true);    		
    		view.loadUrl(url);
    		return true;
    	}});
        
        // Before any login this gives "?hi8id=0&hi8pwd=null", taken from User's defaults.
        params = "?hi8id=" + User.usersid + "&hi8pwd=" + User.password;
        webView.loadUrl(getString(R.string.url_account) + params);
    }
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = false;
		// Back asks for exit through the MENU_EXIT dialog instead of leaving the screen.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			showDialog(MENU_EXIT);
			b = true;
		}else{
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}
}
