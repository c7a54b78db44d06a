/*
 * Shows a fixed web page in a WebView, with a title set in code and a back button that steps
 * through the page history before closing the activity. JavaScript, multiple windows and zoom
 * controls are enabled, and every link opens inside the same view. The progress callback counts
 * load starts and resets the count when a page reaches 100 percent, showing the back button once
 * there is history.
 */
package tw.selnevio.ixtator.android.app;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import tw.com.ixtator.tcat.R;

public class TcatRegionView extends BaseActivity {

	private Button backButton;
	private TextView mTxt_webview_title;
	private WebView mWView;

	private boolean isFirstLoad = false;
	private int web_load_count = 0;
	private boolean isPageBack;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tcattempweb);

		isPageBack = false;
		isFirstLoad = true;
		web_load_count = 0;

		initViews();
	}

	void initViews(){

		this.mTxt_webview_title = (TextView) findViewById(R.id.txt_webview_title);
		this.mTxt_webview_title.setText("圍籬看板");

		this.backButton = (Button) findViewById(R.id.back_button);
		this.backButton.setOnClickListener(backDidClick);

		mWView =  (WebView) findViewById(R.id.wView_Website);
		mWView.getSettings().setJavaScriptEnabled(true);
		mWView.getSettings().setSupportMultipleWindows(true);
		mWView.getSettings().setSupportZoom(true);
		mWView.getSettings().setBuiltInZoomControls(true);
		mWView.setPadding(0, 0, 0, 0);
		mWView.setInitialScale(100);

		mWView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {

				// Progress 0 marks a load start; the first start after a finished load clears
				// isFirstLoad, and reaching 100 sets it again and zeroes the count.
				if(progress == 0){
					web_load_count++;
					if(isFirstLoad && web_load_count == 1 ){
						isFirstLoad = false;
					}
				}

				if(progress == 100){

					isFirstLoad = true;
					web_load_count = 0;
					final boolean go_back = mWView.canGoBack();
					if (go_back) {
						backButton.setVisibility(View.VISIBLE);
					}
				}

				super.onProgressChanged(view, progress);
			}
		});

		mWView.setWebViewClient(new WebViewClient() {
			// Loading the URL here and returning true keeps every navigation inside this WebView
			// rather than passing it to another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				view.loadUrl(url);
				return true;
			}

			public void onPageFinished(WebView view, String url) {

			}
		});

		reloadWeb();

	}

	private View.OnClickListener backDidClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// With history, back goes one page back; with none, the activity closes.
			if(mWView.canGoBack()){
				backButton.setVisibility(View.VISIBLE);
				isPageBack = true;
				mWView.goBack();
			}else{
				TcatRegionView.this.finish();
			}
		}

	};

	private void reloadWeb(){
		String url = "http://board.example/OpenInOutPoi_Dept2.aspx";
		mWView.loadUrl(url);
	}

}
