/*
 * Shows details for one entry of DRemberValue.ShowList, chosen by the "index" intent extra, as its
 * own activity. Init fills the same detail layout and labels the button from the bought, VIP and
 * price state only, with no installed check. The gallery holds just the cover bitmap, with no
 * background loading. The button always goes to the download flow: bought, VIP or free games are
 * queued at once, while priced games need confirmation and a successful charge first. The activity
 * is pushed onto TempVar.allActivities, and the back button finishes and pops the last entry.
 */
package main.alone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import main.box.control.BCGameDetail;
import main.box.control.BCIndexGallery;
import main.box.data.DDownFileList;
import main.box.data.DGameData;
import main.box.data.DRemberValue;
import main.box.data.DWebConfig;
import main.box.root.BDownGameRun;
import main.opalyer_low.R;
import main.rbrs.OWRFile;
import main.rbrs.OWeb;
import main.rbrs.TempVar;

import org.json.JSONObject;

public class ADetail_Other extends Activity implements View.OnClickListener{
	private DGameData data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TempVar.allActivities.add(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alone_gamedetailed);
		// Requires extras carrying an "index" that is valid for ShowList.
		Bundle b=this.getIntent().getExtras();
		data=DRemberValue.ShowList.get(b.getInt("index"));
		
		Init();
	}
	
	public void Init(){
		((TextView)findViewById(R.id.a_detailtitle)).setText(data.gameName);
		((TextView)findViewById(R.id.a_detailauthor)).setText("作者："+data.userName);
		((TextView)findViewById(R.id.a_detailwcount)).setText("字数："+data.wordNum);
		((TextView)findViewById(R.id.a_detailstatus)).setText("状态："+data.status);
		((TextView)findViewById(R.id.a_detaillevel)).setText("评分："+data.score);
		((TextView)findViewById(R.id.a_detailpopularity)).setText("人气："+data.entergame);
		((TextView)findViewById(R.id.a_detailupdate)).setText("更新："+data.updateTime);
		((TextView)findViewById(R.id.a_detailsize)).setText("大小："+OWRFile.FileSize(data.size));
		((TextView)findViewById(R.id.a_detailmsg)).setText(data.msg);

		// The order is bought, VIP, then price; price 0 shows "下载(免费)".
		if(DRemberValue.Login.IsBuy(data.gindex)){
			((Button)findViewById(R.id.a_detailbutton)).setText("下载(已购买)");
		}
		else if(DRemberValue.Login.IsVip()){
			((Button)findViewById(R.id.a_detailbutton)).setText("下载(会员免费下载)");
		}
		else{
			((Button)findViewById(R.id.a_detailbutton)).setText("下载("+(data.price>0?data.price+"点积分 )":"免费)"));
		}
		((Button)findViewById(R.id.a_detailbutton)).setOnClickListener(this);
		((Button)findViewById(R.id.a_detailback)).setOnClickListener(this);
		// A one-element array, so the gallery shows only the cover.
		Bitmap[] bmps={data.UseBitmap()};
		BCGameDetail imagelist = new BCGameDetail(this,bmps);
		BCIndexGallery g=(BCIndexGallery)findViewById(R.id.a_detailimages);
		g.MaxSelect = bmps.length;
		g.setAdapter(imagelist);
		// With one image, MaxSelect is 1 and the first selection is 100.
		g.setSelection(bmps.length*100);
		
	}	
	

	@Override
	public void onClick(View v) {
		int id=v.getId();
		// There is no start-game branch here, so every tap leads into the download or purchase
		// flow.
		if(id==R.id.a_detailbutton){//下载本游戏
			DownGame();
		}
		else if(id==R.id.a_detailback){//返回
			TempVar.allActivities.get(TempVar.allActivities.size()-1).finish();
			TempVar.allActivities.remove(TempVar.allActivities.size()-1);
		}
	}
	

	private void DownGame() {

		if(DRemberValue.Login.IsBuy(data.gindex)){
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
				AlertDialog.Builder builder =new AlertDialog.Builder(this);
				// Captured because inside the listener "this" is the listener, not a Context for
				// the toast.
				final ADetail_Other other = this;
				builder.setTitle("是否花费" + data.price + "点积分下载" + "《"+data.gameName+"》？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The charge request runs only after the user confirms.
						if (isCanDown(data.gindex) == true) {
							Down();
						} else {
							Toast.makeText(other, "下载失败，积分不足或网络异常:<", Toast.LENGTH_SHORT)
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
		// A false result means the task was not accepted, and nothing is persisted.
		boolean isOK=BDownGameRun.AddDownMsg(dfl);
		if(isOK){
			DRemberValue.DownFileList.add(dfl);
			DRemberValue.WriteDownList();
			Toast.makeText(this,"成功建立"+"《"+data.gameName+"》下载任务", Toast.LENGTH_SHORT).show();
		}
		else{
			Toast.makeText(this,"《"+data.gameName+"》已成功下载或已存在下载列表:>", Toast.LENGTH_SHORT).show();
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
			// IsBuy sees the purchase.
			if(js.getInt("status")>0){
				DRemberValue.Login.GetUserInfo();
				DRemberValue.Login.GetBuyList();
				isOK=true;
			}
		} catch (Exception e) {
			
		}
		
		return isOK;
	}

}
