/*
 * Feedback panel hosted by MainAlone. SetMakeLayout inflates the form, Init wires its buttons
 * through the activity, and the send button submits the text on a background thread. That thread
 * reports back through handler, which shows a toast on the UI thread.
 */
package main.alone;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;

import main.box.data.DRemberValue;
import main.box.data.DWebConfig;
import main.opalyer_low.R;
import main.rbrs.OWeb;
import main.rbrs.TempVar;

import org.json.JSONObject;

public class AOpinion extends RelativeLayout implements View.OnClickListener {
	private MainAlone mainActivity;
	private LayoutInflater inflater;
	/**
	 * The feedback field, found in Init; onClick reads it, so Init must run before any click.
	 */
	private TextView text;

	public AOpinion(Context context) {
		super(context);
	}
	@SuppressWarnings("deprecation")
	public void SetMakeLayout(LayoutInflater layoutInflater, MainAlone alone){
		inflater = layoutInflater;
		mainActivity = alone;
		RelativeLayout.LayoutParams paramscoverlayout = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		LinearLayout coverLayout = (LinearLayout)inflater.inflate(R.layout.alone_opinion, null).findViewById(R.id.a_opinion);

		this.addView(coverLayout, paramscoverlayout);
		
	}
	public void Init(){
		// Views are looked up through the activity, so SetMakeLayout's view must already be added
		// to it.
		text = (TextView)mainActivity.findViewById(R.id.a_opiniontext);
		Button back = (Button)mainActivity.findViewById(R.id.a_opinionback);
		back.setOnClickListener(this);
		Button send = (Button)mainActivity.findViewById(R.id.a_opinionbutton);
		send.setOnClickListener(this);
	}
	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		if(v.getId() ==R.id.a_opinionback){
			// Finishes the most recently added activity in TempVar.allActivities and pops it from
			// that list.
			TempVar.allActivities.get(TempVar.allActivities.size() -1).finish();
			TempVar.allActivities.remove(TempVar.allActivities.size() -1);
		}else if(v.getId() ==R.id.a_opinionbutton){
			// The text is copied on the UI thread before the worker starts.
			final String msg = String.valueOf(text.getText());
			// The request runs on a daemon thread; the handler shows its answer.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// arg1 starts at 0, and a null reply or a status other than 1 leaves it there,
					// so handler then shows nothing.
					Message message = handler.obtainMessage();
					try{
						// The message is URL-encoded into the query together with the login token.
						String rs = OWeb.GetUrl(DWebConfig.apiBase+"?action=suggest&msg="+ URLEncoder.encode(msg) +"&token=" + DRemberValue.Login.token);
						if(rs != null){
							JSONObject json = new JSONObject(rs);
							if(json.getInt("status") == 1){
								message.arg1 = 1;
							}
						}
					}catch(Exception e){
						// Any network or JSON failure reports 2, which shows the failure toast.
						message.arg1 = 2;
					}
					handler.sendMessage(message);
				}
			});
			thread.setDaemon(true);
			thread.start();
		}
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == 1) {
				Toast.makeText(mainActivity, "您的意见我们已经收到啦:>", Toast.LENGTH_SHORT).show();
			} else if (msg.arg1 == 2) {
				Toast.makeText(mainActivity, "由于网络或服务器异常，提交失败:<", Toast.LENGTH_SHORT).show();
			}
		}
	};

}
