/*
 * Shows a tab that hosts a WebView and remembers where the user browsed to. SetMakeLayout inflates
 * the box_makergame layout into this view. Init runs after that, once the view is attached to the
 * activity, and looks up the WebView through MainActive. It loads the URL last stored in
 * DRemberValue.WebUrl, or the intro page from DWebConfig.
 */
package main.box;

import android.content.Context;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import main.box.data.DRemberValue;
import main.box.data.DWebConfig;
import main.opalyer_low.R;

public class BMakerGame extends RelativeLayout {
	private MainActive mainActive;
	private LayoutInflater inflater;

	public BMakerGame(Context context) {
		super(context);

	}

	public void SetMakeLayout(LayoutInflater inflater, MainActive mainActive) {
		this.inflater = inflater;
		this.mainActive = mainActive;
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		LinearLayout inflate = (LinearLayout) this.inflater.inflate(
				R.layout.box_makergame, null).findViewById(R.id.box_makergame);
		this.addView(inflate, rlp);

	}

	public void Init() {
		WebView webView = (WebView) mainActive.findViewById(R.id.webView);

		webView.getSettings().setJavaScriptEnabled(true);

		if (DRemberValue.WebUrl == "") {
			webView.loadUrl(DWebConfig.htmlIntro);
		} else {
			webView.loadUrl(DRemberValue.WebUrl);
		}
		// Each link the user follows is written back to DRemberValue.WebUrl, so a rebuilt tab
		// reopens at the same page. The link is loaded in this same WebView, and returning true
		// stops the system from passing it to another app.
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				DRemberValue.WebUrl = url;
				view.loadUrl(url);
				return true;
			}
		});

	}
}
