/*
 * Shows a purchase page for one goods item in a WebView and reacts to where that page navigates.
 * onStart reads goods_id from the intent extras, builds the order URL from the login fields and
 * loads it through Init. The WebViewClient keeps every navigation inside the view. A success URL
 * refreshes the login data and closes the top activity; a cancel URL reloads the order page. The
 * activity is pushed onto TempVar.allActivities, and both the back button and the success path
 * finish and pop the last entry of that list.
 */
package main.alone;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.tendcloud.tenddata.TCAgent;

import java.net.URLEncoder;

import main.box.data.DRemberValue;
import main.box.data.DWebConfig;
import main.opalyer_low.R;
import main.rbrs.TempVar;

public class ABuy extends Activity implements View.OnClickListener{
	/**
	 * Reset to 0 on every onStart and only set from the extras.
	 */
	int goodsid=0;
	/**
	 * Kept so the anonymous WebViewClient has a Context for its toasts.
	 */
	ABuy activity;
	String url;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TempVar.allActivities.add(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alone_buy);
		activity=this;
	}

	@Override
	protected void onStart() {
		super.onStart();
		((Button)findViewById(R.id.a_buyback)).setOnClickListener(this);
		Bundle b=this.getIntent().getExtras();
		goodsid=0;
		// Without extras no URL is built and the WebView stays empty.
		if(b!=null){
			goodsid   = b.getInt("goods_id");
			// Example: goods_id 12 gives
			// "...?order_platform=android&good_id=12&good_id_ex=&username=<encoded name>&uid=...".
			// good_id_ex, extra, email and phone are always sent empty.
			url       = DWebConfig.wapAliPay+"?order_platform=android&good_id="+goodsid+"&good_id_ex="+"&username="+URLEncoder.encode(DRemberValue.Login.userName)+"&uid="+DRemberValue.Login.uid+"&device_id="+DRemberValue.Login.oneId+"&extra=&email=&phone=";
			Init(url);
		}	
	}
	

	/**
	 * Also used to restart the order after a cancel, so it must only depend on its argument.
	 */
	public void Init(String url){
		WebView w=(WebView)findViewById(R.id.buyView);
		w.getSettings().setJavaScriptEnabled(true);	
		Log.d("url",url);
		w.loadUrl(url);
		w.setWebViewClient(wViewClient);
	}
	@Override
	public void onClick(View v) {
		int id=v.getId();
		if(id==R.id.a_buyback){
			// get must run before remove, because both use the same last index.
			TempVar.allActivities.get(TempVar.allActivities.size()-1).finish();
			TempVar.allActivities.remove(TempVar.allActivities.size()-1);
		}
	}
	 WebViewClient  wViewClient = new   WebViewClient (){  
		    //重写shouldOverrideUrlLoading方法，使点击链接后不使用其他的浏览器打开。  
		    @Override  
		    public   boolean  shouldOverrideUrlLoading(WebView view, String url) { 
		    	// Matched as a substring anywhere in the URL, so query parameters don't prevent
		    	// the match.
		    	if(url.indexOf("alipay_back_url.php")>=0){	
					// Refreshes the token, user info and bought list so later screens see the new
					// purchase.
					DRemberValue.Login.tokenInit();
					DRemberValue.Login.GetUserInfo();
					DRemberValue.Login.GetBuyList();
					TCAgent.onEvent(ABuy.this,"商品购买成功","商品ID"+goodsid);
					Toast.makeText(activity, "购买成功:) 感谢您的支持", Toast.LENGTH_LONG).show();
					TempVar.allActivities.get(TempVar.allActivities.size()-1).finish();
					TempVar.allActivities.remove(TempVar.allActivities.size()-1);
		    	}
		    	else if(url.indexOf("alipay_cancel.php")>=0){
		    		Toast.makeText(activity, "购买取消", Toast.LENGTH_LONG).show();
		    		// Reloads the original order URL stored in the field, not the cancel page.
		    		Init(activity.url);
		    	}
			    else
			      view.loadUrl(url);  
			    return   true ;  
		    } 
	 };
}
