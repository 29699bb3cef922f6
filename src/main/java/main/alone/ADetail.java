/*
 * Builds the game detail screen as a view hosted inside MainAlone. SetMakeLayout must run before
 * Init: it stores the host, inflater and game data and adds the inflated layout. Init finds
 * widgets through mainAlone, so this view must already be in the host's view tree. Init fills the
 * text fields and labels the action button from the install, purchase, VIP and price state. It
 * then fills a bitmap array with placeholders and starts a daemon thread that loads the real
 * images from cache, posting to a Handler that refreshes the gallery adapter. The button handler
 * branches on that label to start the game, queue a download, or confirm a paid purchase first.
 */
package main.alone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tendcloud.tenddata.TCAgent;

import main.box.control.BCGameDetail;
import main.box.control.BCIndexGallery;
import main.box.data.DDownFileList;
import main.box.data.DDownOverData;
import main.box.data.DGameData;
import main.box.data.DRemberValue;
import main.box.data.DWebConfig;
import main.box.root.BDownGameRun;
import main.box.root.RCache;
import main.opalyer.OrgPlayerActivity;
import main.opalyer_low.R;
import main.rbrs.OBitmap;
import main.rbrs.OWRFile;
import main.rbrs.OWeb;
import main.rbrs.TempVar;

import org.json.JSONObject;

public class ADetail extends RelativeLayout implements View.OnClickListener,AdapterView.OnItemClickListener {
	private MainAlone mainAlone;
	private LayoutInflater inflater;
	private DGameData data;
	/**
	 * Slot 0 holds the cover and slots 1..n hold the big pictures. The loader thread and the
	 * gallery adapter share this array.
	 */
	private Bitmap[] bmps;
	private BCGameDetail imagelist;
	/**
	 * Only set when big pictures exist; otherwise dispose leaves the array alone.
	 */
	private boolean needDispose;
	public ADetail(Context context) {
		super(context);
		bmps = null;
		needDispose = false;
	}

	public void SetMakeLayout(LayoutInflater layoutInflater,MainAlone ma,DGameData gameData) {
		this.inflater = layoutInflater;
		this.mainAlone = ma;
		this.data=gameData;
		RelativeLayout.LayoutParams lp =new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
		// The inflated layout is created without a root, so only its a_detaillinear child is
		// attached here, filling this view.
		LinearLayout l= (LinearLayout)inflater.inflate(R.layout.alone_gamedetailed, null).findViewById(R.id.a_detaillinear);		
		this.addView(l,lp);
	}

	public void Init(){
		TCAgent.onEvent(mainAlone, "进入详情页", data.gameName);
		((TextView)mainAlone.findViewById(R.id.a_detailtitle)).setText(data.gameName);
		((TextView)mainAlone.findViewById(R.id.a_detailauthor)).setText("作者："+data.userName);
		((TextView)mainAlone.findViewById(R.id.a_detailwcount)).setText("字数："+data.wordNum);
		// An empty status clears the field instead of showing a bare label.
		if(!data.status.equals("")){
			((TextView)mainAlone.findViewById(R.id.a_detailstatus)).setText("状态："+data.status);
		}
		else{
			((TextView)mainAlone.findViewById(R.id.a_detailstatus)).setText("");
		}
		((TextView)mainAlone.findViewById(R.id.a_detaillevel)).setText("评分："+data.score);
		((TextView)mainAlone.findViewById(R.id.a_detailpopularity)).setText("人气："+data.entergame);
		((TextView)mainAlone.findViewById(R.id.a_detailupdate)).setText("更新："+data.updateTime);
		// A size of zero or less shows a fixed estimate instead of a formatted size.
		if(data.size<=0){
			((TextView)mainAlone.findViewById(R.id.a_detailsize)).setText("大小："+"50MB左右");
		}
		else{
			((TextView)mainAlone.findViewById(R.id.a_detailsize)).setText("大小："+OWRFile.FileSize(data.size));
		}
		((TextView)mainAlone.findViewById(R.id.a_detailmsg)).setText(data.msg);
		// An installed game takes priority over purchase or VIP state, so its label is "开始游戏".
		DDownOverData installed=BDownGameRun.FindGameForGameList(data);
		if(installed!=null){
			((Button)mainAlone.findViewById(R.id.a_detailbutton)).setText("开始游戏");
		}
		else{
			// Checked in order: bought, VIP, then price. Price 30 gives "下载(30点积分 )", and price 0
			// gives "下载(免费)".
			if(DRemberValue.Login.IsBuy(data.gindex)){
				((Button)mainAlone.findViewById(R.id.a_detailbutton)).setText("下载(已购买)");
			}
			else if(DRemberValue.Login.IsVip()){
				((Button)mainAlone.findViewById(R.id.a_detailbutton)).setText("下载(会员免费下载)");
			}
			else{
				((Button)mainAlone.findViewById(R.id.a_detailbutton)).setText("下载("+(data.price>0?data.price+"点积分 )":"免费)"));
			}
		}
		
		((Button)mainAlone.findViewById(R.id.a_detailbutton)).setOnClickListener(this);
		((Button)mainAlone.findViewById(R.id.a_detailback)).setOnClickListener(this);
		// One extra slot for the cover; e.g. 3 big pictures give a length of 4.
		if(data.bigPicList!=null&&data.bigPicList.length>0){
			needDispose = true;
			bmps = new Bitmap[data.bigPicList.length+1];
			for(int i =0;i<bmps.length;i++){
				if(i == 0){
					// The already-loaded cover is reused only if it is a real, unrecycled bitmap
					// wider than 320 px. Otherwise slot 0 stays a placeholder so the thread
					// reloads it from cache.
					if(data.UseBitmap() != DRemberValue.LoadBitmap && data.UseBitmap() != null
							&& data.UseBitmap().isRecycled() == false 
							&& data.UseBitmap().getWidth() > 320){
						bmps[0] = data.UseBitmap();
					}
					else{
						bmps[i] = DRemberValue.LoadBitmap;
					}
				}
				else{
					bmps[i] = DRemberValue.LoadBitmap;
				}
			}
		}
		else{
			bmps = new Bitmap[1];
			bmps[0] = DRemberValue.LoadBitmap;
		}
		// A daemon thread does not keep the process alive. It is started before imagelist is set,
		// but loadbigPic handles its messages on the thread that built this view, which is still
		// running Init, so by then imagelist is set.
		Thread th=new Thread(run);
		th.setDaemon(true);
		th.start();
		
		imagelist = new BCGameDetail(mainAlone,bmps);
		BCIndexGallery g=(BCIndexGallery)mainAlone.findViewById(R.id.a_detailimages);
		g.setOnItemClickListener(this);
		// With 4 images, MaxSelect is 4 and the first selection is 400.
		g.MaxSelect = bmps.length;
		g.setAdapter(imagelist);
		g.setSelection(bmps.length*100);
		
	}	
	Runnable run =new Runnable() {				
		@Override
		public void run() {
			// Reloads the cover only when slot 0 is still a placeholder, null or recycled; a cache
			// miss sends no refresh.
			if(bmps[0] == DRemberValue.LoadBitmap || bmps[0] == null || bmps[0].isRecycled()){
				byte[] temp=RCache.ReadCache(data.picPathBig);
				if(temp!=null){
					bmps[0]= OBitmap.LoadBitmap(temp);	
					Message msg =loadbigPic.obtainMessage();
					loadbigPic.sendMessage(msg);
				}
			}
			if(data.bigPicList != null){
				for(int i =0;i<data.bigPicList.length;i++){
					try {
						// A 10 ms pause between images. An interrupt only prints the trace and
						// moves on to the next image.
						Thread.sleep(10);
						byte[] temp=RCache.ReadCache(data.bigPicList[i]);
						if(temp!=null){
							// On a cache miss the placeholder stays, but a refresh message is
							// still sent for this image.
							bmps[i+1]= OBitmap.LoadBitmap(temp);
						}
						Message msg =loadbigPic.obtainMessage();				
						loadbigPic.sendMessage(msg);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};
	Handler loadbigPic =new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			// The adapter reads the same bmps array, so notifying is enough to show newly loaded
			// slots.
			imagelist.notifyDataSetChanged();
			}
	};
	@Override
	public void onClick(View v) {
		int id=v.getId();
		if(id==R.id.a_detailbutton){//下载或开始本游戏
			// The action depends on the label text set in Init, so those labels and the checks in
			// DownGame must match exactly.
			DownGame(((Button)v).getText().toString());
		}
		else if(id==R.id.a_detailback){//返回
			TempVar.allActivities.get(TempVar.allActivities.size()-1).finish();
			TempVar.allActivities.remove(TempVar.allActivities.size()-1);
		}
		else if(id==R.id.a_detailmsg){
			
		}
		
	}
	
	private void DownGame(String s) {
		if(s.equals("开始游戏")){//开始游戏
			TCAgent.onEvent(mainAlone, "通过详情页开始游戏", data.gameName);
			if(TempVar.gm!=null){
				TempVar.gm.Dispose();
			}
			TempVar.gm=null;
			// The running game is disposed and its reference cleared before the new game path is
			// set and the player activity starts.
			System.gc();
			// Looks the install up again; this relies on the game still being installed since Init
			// set the label.
			TempVar.GamePath = BDownGameRun.FindGameForGameList(data).path;
			DRemberValue.BoxContext.StartGame(false);
			Intent intent = new Intent();
			intent.setClass(this.mainAlone, OrgPlayerActivity.class);
			mainAlone.startActivity(intent);
		}
		else if(DRemberValue.Login.IsBuy(data.gindex)){
			//已经购买了游戏
			Down();
		}
		else if(DRemberValue.Login.IsVip()){
			//是VIP
			Down();
		}
		else{
			//需要付费时先确认再实时购买
			if(data.price>0){
				// Only unbought, non-VIP users of a priced game get this dialog. The charge
				// happens only when they confirm.
				AlertDialog.Builder builder =new AlertDialog.Builder(mainAlone);
				builder.setTitle("是否花费" + data.price + "点积分下载" + "《"+data.gameName+"》？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// isCanDown makes the purchase request and waits for the reply inside the
						// click handler.
						if (isCanDown(data.gindex) == true) {
							Down();
						} else {
							TCAgent.onEvent(mainAlone, "下载游戏失败-积分不足", data.gameName);
							Toast.makeText(mainAlone, "下载失败，积分不足或网络异常:<", Toast.LENGTH_SHORT)
									.show();
						}
					}
				}).setNegativeButton("取消", null).show();
			}
			else{
				Down();
			}
			
		}
	}
	private void Down(){
		DDownFileList dfl=new DDownFileList(data.guid,data.ver+"", data.gameName, data.msg, data.UseBitmap(),data.picPath,data.gindex);
		// A false result shows the "already downloaded or queued" toast, and nothing is added or
		// persisted.
		boolean isOK=BDownGameRun.AddDownMsg(dfl);
		if(isOK){
			// The task is added to the in-memory list first and then written out, so the saved
			// list includes it.
			DRemberValue.DownFileList.add(dfl);
			DRemberValue.WriteDownList();
			TCAgent.onEvent(mainAlone, "下载游戏成功", data.gameName);
			Toast.makeText(mainAlone,"成功建立"+"《"+data.gameName+"》下载任务", Toast.LENGTH_SHORT).show();
		}
		else{
			Toast.makeText(mainAlone,"《"+data.gameName+"》已成功下载或已存在下载列表:>", Toast.LENGTH_SHORT).show();
		}	
	}
	/**
	 * 用积分购买游戏
	 * @param GameID 游戏编号
	 * @return 是否可以下载
	 */
	public boolean isCanDown(int GameID){
		// Any exception, from the request, JSON parsing or a missing "status", leaves the result
		// false.
		boolean isOK=false;
		try {
			String r=OWeb.GetUrl(DWebConfig.apiBase+"?action=pay_for_game&gindex="+GameID+"&token="+DRemberValue.Login.token);
			JSONObject js=new JSONObject(r);
			// Any status above 0 counts as paid. The user info and bought list are refreshed so
			// IsBuy returns true afterwards.
			if(js.getInt("status")>0){
				DRemberValue.Login.GetUserInfo();
				DRemberValue.Login.GetBuyList();
				isOK=true;
			}
		} catch (Exception e) {
			
		}
		
		return isOK;
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		//切换到下一张图片
		((BCIndexGallery)mainAlone.findViewById(R.id.a_detailimages)).setSelection(
				(((BCIndexGallery)mainAlone.findViewById(R.id.a_detailimages)).getSelectedItemPosition()+1));
		
	}
	/**
	 * Clears each non-null array slot, but only when Init allocated big-picture slots.
	 */
	public void dispose(){
		if(needDispose){
			for(int index = 0;index<bmps.length;index++){
				if(bmps[index] != null){
					bmps[index].isRecycled();
					bmps[index] = null;
				}
			}
		}
	}
}
