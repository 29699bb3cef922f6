/*
 * User panel that shows either a login form or the account details, chosen by
 * DRemberValue.isLogin. A login or logout click swaps in a loading view and runs the network calls
 * on a daemon thread. The thread reports through message.arg1: 1 for login success, 0 for failure,
 * 2 for logout success. The handler, on the UI thread, updates isLogin, saves the login data and
 * rebuilds the panel with SetMakeLayout and Init. While a request runs, loging makes onKeyDown
 * swallow key presses.
 */
package main.alone;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tendcloud.tenddata.TCAgent;

import java.text.SimpleDateFormat;

import main.box.data.DRemberValue;
import main.box.data.DWebConfig;
import main.opalyer_low.R;
import main.rbrs.OBitmap;
import main.rbrs.OWeb;
import main.rbrs.TempVar;

public class ALogin extends RelativeLayout implements OnClickListener{

	private MainAlone mainAlone;
	private LayoutInflater inflater;
	
	
	/**
	 * True from a login or logout click until the handler has rebuilt the panel.
	 */
	private boolean loging;
	
	public ALogin(Context context) {
		super(context);
	}
	
	/**
	 * Also called again by the handler after a request, so the entry event is logged on every
	 * rebuild.
	 */
	public void SetMakeLayout(LayoutInflater layoutInflater,MainAlone alone){
		this.inflater=layoutInflater;
		this.mainAlone=alone;
		TCAgent.onEvent(alone, "进入用户界面", "用户界面");
		if(DRemberValue.isLogin)
		{
			RelativeLayout.LayoutParams rlp=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			LinearLayout rl=(LinearLayout) inflater.inflate(R.layout.alone_logout, null).findViewById(R.id.a_logoutlayout);
			this.addView(rl, rlp);
		}
		else
		{
			RelativeLayout.LayoutParams rlp=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			LinearLayout rl=(LinearLayout) inflater.inflate(R.layout.alone_login, null).findViewById(R.id.a_loginlayout);
			this.addView(rl, rlp);
		}
	}

    /**
     * Filled from the stored login by LoadUP, replaced by the form text on a login click, and read
     * by loginRun on its thread.
     */
    private String username;
    private String password;
	public void LoadUP()
	{
		username=DRemberValue.Login.userName;
		password=DRemberValue.Login.password;
	}
	
	public void Init()
	{
		// Init refills username and password from the stored login each time it runs, including
		// each rebuild after a request.
		LoadUP();
		((Button)mainAlone.findViewById(R.id.a_loginback)).setOnClickListener(this);
		if(DRemberValue.isLogin)
		{
			
			 ((ImageView) mainAlone.findViewById(R.id.l_outface)).setImageBitmap(MakerFace(OBitmap.LoadBitamp(DRemberValue.PathBase+"face.jpg")));
			((Button)mainAlone.findViewById(R.id.l_logoutbutton)).setOnClickListener(this);
			((Button)mainAlone.findViewById(R.id.l_logoutbutton)).setVisibility(DWebConfig.enableLogout?VISIBLE:GONE);
			((TextView)mainAlone.findViewById(R.id.out_username)).setText(DRemberValue.Login.userName);
			// VipTime holds seconds as text, multiplied here to milliseconds for the formatter;
			// for example, "86400" becomes 86400000. A value of "0" is shown as not opened, and
			// non-numeric text makes parseLong throw.
			long time=Long.parseLong(DRemberValue.Login.VipTime)*1000;
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
			String dd=sdf.format(time);
			((TextView)mainAlone.findViewById(R.id.out_vip)).setText(DRemberValue.Login.VipTime.equals("0")?"会员    未开通":"会员    到期时间:"+dd);
			((TextView)mainAlone.findViewById(R.id.l_money)).setText(DRemberValue.Login.money+"");
			((TextView)mainAlone.findViewById(R.id.l_device)).setText(DRemberValue.Login.device);
		}
		else
		{
			((ImageView) mainAlone.findViewById(R.id.i_face)).setImageBitmap(MakerFace(null));
			((Button)mainAlone.findViewById(R.id.l_loginbutton)).setOnClickListener(this);
			((EditText) mainAlone.findViewById(R.id.l_username)).setText(username);
			((EditText) mainAlone.findViewById(R.id.l_password)).setText(password);
			((TextView)mainAlone.findViewById(R.id.r_in_text)).setOnClickListener(this);
		}
	}
	
	/**
	 * Draws the picture, or the default face when it is null, scaled to the size of the frame
	 * image, then draws the frame over it on a 200 by 200 canvas. For example, a 400 by 400
	 * picture under a 200 by 200 frame gets scale 0.5. Both input bitmaps are recycled, so the
	 * caller must not use its bitmap afterwards.
	 */
	private Bitmap MakerFace(Bitmap bitmap){
		Bitmap bmp=Bitmap.createBitmap(200, 200, Config.ARGB_8888);
		if(bitmap==null)
		{
		 bitmap=OBitmap.LoadBitmapAssets(mainAlone.getResources(),"system/default_face.png");
		}
		Bitmap linebit=OBitmap.LoadBitmapAssets(mainAlone.getResources(),"system/face_top.png");
		Canvas canvas=new Canvas(bmp);
		Matrix matrix=new Matrix();
		float scalWidth= (1f*linebit.getWidth())/(bitmap.getWidth()*1f);
		float scalHeight= (1f*linebit.getHeight())/(bitmap.getHeight()*1f);
		// Row-major 3 by 3 matrix that only scales, with no translation.
		matrix.setValues(new float[]{scalWidth,0,0,0,scalHeight,0,0,0,1});
		canvas.drawBitmap(bitmap, matrix,null);
		canvas.drawBitmap(linebit,0,0,null);
		bitmap.recycle();
		linebit.recycle();
		return bmp;
	}
	
	
	@Override
	public void onClick(View v) {
		
		if(v.getId()==R.id.a_loginback){			
			TempVar.allActivities.get(TempVar.allActivities.size() - 1).finish();
			TempVar.allActivities.remove(TempVar.allActivities.size() - 1);
		  }
		
		else if(v.getId()==R.id.l_loginbutton)
		{
		   // Hides the keyboard for both fields before the form is removed.
		   InputMethodManager inputManage=(InputMethodManager)mainAlone.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		   inputManage.hideSoftInputFromWindow(((EditText) mainAlone.findViewById(R.id.l_username)).getWindowToken(),0);
		   inputManage.hideSoftInputFromWindow(((EditText) mainAlone.findViewById(R.id.l_password)).getWindowToken(),0);
		   // The fields are read before removeAllViews, because afterwards they are no longer in
		   // the view tree.
		   username=((EditText) mainAlone.findViewById(R.id.l_username)).getText().toString();
		   password=((EditText) mainAlone.findViewById(R.id.l_password)).getText().toString();
		
		   this.removeAllViews();
		   RelativeLayout.LayoutParams rlp=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		   LinearLayout rl=(LinearLayout) inflater.inflate(R.layout.box_loading, null).findViewById(R.id.b_loadinglayout);
		   this.addView(rl, rlp);
		   
		   Thread thread=new Thread(loginRun);
		   thread.setDaemon(true);
		   thread.start();
		   // Setting this after start is enough, because the handler runs on this same UI thread
		   // and cannot act until this method returns.
		   loging=true;
		}
		
		else if(v.getId()==R.id.l_logoutbutton)
		{
		  this.removeAllViews();
		  RelativeLayout.LayoutParams rlp=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		  LinearLayout rl=(LinearLayout) inflater.inflate(R.layout.box_loading, null).findViewById(R.id.b_loadinglayout);
		  this.addView(rl, rlp);
		  Thread thread=new Thread(logoutRun);
		  thread.setDaemon(true);
		  thread.start();
		  loging=true;
		}
		
		else if(v.getId()==R.id.r_in_text)
		{
			TCAgent.onEvent(mainAlone, "注册账号");
			Intent intent=new Intent();
		    intent.setClass(mainAlone, ARegister.class);
		    mainAlone.startActivity(intent);
		}
		
	}
	
	Runnable loginRun=new Runnable() {
		@Override
		public void run() 
		{
			Message message=handler.obtainMessage();
			boolean isLogin=DRemberValue.Login.Login(username, password);
			if(isLogin)
			{
				// Both lists are set to null so they are fetched again for the new account; the
				// favorites screen shows its loading view and fetches page 1 when Favorites is
				// null.
				if(DRemberValue.MyGame!=null) DRemberValue.MyGame.clear();
				DRemberValue.MyGame=null;
				if(DRemberValue.Favorites!=null)DRemberValue.Favorites.clear();
				DRemberValue.Favorites=null;
				
				DRemberValue.Login.tokenInit();
				DRemberValue.Login.GetUserInfo();
				DRemberValue.Login.GetBuyList();
				OBitmap.saveBmp(DRemberValue.PathBase+"face.jpg"+"0", OWeb.GetBitmapFromURL(DRemberValue.Login.facePath), CompressFormat.JPEG);
				message.arg1=1;
			}
			else
			{
				message.arg1=0;
			}
			// Sent on both paths, so the panel is always rebuilt and loging is cleared.
			handler.sendMessage(message);
		}
	};
	
	
	Runnable logoutRun=new Runnable() {
		@Override
		public void run() 
		{
			Message message=handler.obtainMessage();
			boolean isLogout=DRemberValue.Login.Logout();
			if(isLogout)
			{
				// Reloads the token, user info and purchase list after logout, as the login path
				// does.
				DRemberValue.Login.tokenInit();
				DRemberValue.Login.GetUserInfo();
				DRemberValue.Login.GetBuyList();
				message.arg1=2;
			}
			else
			{
				message.arg1=0;
			}
			handler.sendMessage(message);
		}
	};
	
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) 
		{
			if(msg.arg1==1)
			{
				DRemberValue.isLogin=true;
				TCAgent.onEvent(mainAlone, "登陆成功", username);
				Toast.makeText(mainAlone, "欢迎您回来"+username, Toast.LENGTH_SHORT).show();
			}
			else if(msg.arg1==0)
			{
				Toast.makeText(mainAlone, "由于网络或服务器异常，登录失败:<", Toast.LENGTH_SHORT).show();
			}
			else if(msg.arg1==2)
			{
				DRemberValue.isLogin=false;
				TCAgent.onEvent(mainAlone, "用户注销", "用户界面");
				Toast.makeText(mainAlone, "注销成功:>", Toast.LENGTH_SHORT).show();
			}
			// Saves the login data for every result, failure included, before the panel is
			// rebuilt.
			DRemberValue.Login.WriteData();
			// Removes the loading view, then SetMakeLayout picks the form or the details layout
			// from the updated isLogin.
			removeAllViews();
			SetMakeLayout(inflater,mainAlone);
			Init();
			loging=false;
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(loging)
		{
			// Consumes every key press, Back included, while a request is running.
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}
}
