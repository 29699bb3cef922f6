/*
 * Game settings screen that ties five check boxes to global flags in TempVar. SetMakeLayout
 * inflates the layout, and Init then fills each box from its flag before attaching this class as
 * listener. Each later change updates one flag, logs an event and saves all settings with
 * DBox.Write. The basic and high anti-aliasing boxes are kept consistent: high on forces basic on.
 */
package main.alone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tendcloud.tenddata.TCAgent;

import main.box.data.DBox;
import main.opalyer_low.R;
import main.rbrs.TempVar;

public class AGameOption extends RelativeLayout implements OnClickListener,OnCheckedChangeListener{

	private MainAlone mainAlone;
	private LayoutInflater inflater;
	
	public AGameOption(Context context) {
		super(context);
	}
	
	/**
	 * Init must follow this, because it finds the boxes through mainAlone once this layout is
	 * attached.
	 */
	public void SetMakeLayout(LayoutInflater layoutInflater,MainAlone alone){
		this.inflater=layoutInflater;
		this.mainAlone=alone;
		RelativeLayout.LayoutParams rlp=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		LinearLayout rl=(LinearLayout) inflater.inflate(R.layout.alone_gameoption, null).findViewById(R.id.a_gameoptionlayout);
		this.addView(rl, rlp);
	}
	
	/**
	 * Each box's state is set before its listener is attached, so loading the saved values on the
	 * freshly inflated boxes calls no handler and writes nothing. Box 2 is shown as the opposite
	 * of IsUserBitmapFont.
	 */
	public void Init()
	{
		TCAgent.onEvent(mainAlone, "进入游戏设置", "游戏设置界面");
		((Button)mainAlone.findViewById(R.id.a_gameoptionback)).setOnClickListener(this);
		
		((CheckBox)mainAlone.findViewById(R.id.o_check1)).setChecked(TempVar.IsAntiAlias);
		((CheckBox)mainAlone.findViewById(R.id.o_check1)).setOnCheckedChangeListener(this);
		
		((CheckBox)mainAlone.findViewById(R.id.o_check2)).setChecked(!TempVar.IsUserBitmapFont);
		((CheckBox)mainAlone.findViewById(R.id.o_check2)).setOnCheckedChangeListener(this);
		
		((CheckBox)mainAlone.findViewById(R.id.o_check3)).setChecked(TempVar.IsZoom);
		((CheckBox)mainAlone.findViewById(R.id.o_check3)).setOnCheckedChangeListener(this);
		
		((CheckBox)mainAlone.findViewById(R.id.o_check4)).setChecked(TempVar.IsButtonTwice);
		((CheckBox)mainAlone.findViewById(R.id.o_check4)).setOnCheckedChangeListener(this);
		
		((CheckBox)mainAlone.findViewById(R.id.o_check5)).setChecked(TempVar.IsHeightAntiAnias);
		((CheckBox)mainAlone.findViewById(R.id.o_check5)).setOnCheckedChangeListener(this);
		
	}

	@Override
	public void onClick(View v) 
	{
		// Finishes the newest activity recorded in TempVar.allActivities and drops it from that
		// list.
		if(v.getId()==R.id.a_gameoptionback){			
			TempVar.allActivities.get(TempVar.allActivities.size() - 1).finish();
			TempVar.allActivities.remove(TempVar.allActivities.size() - 1);
		  }
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{
		if(buttonView.getId()==R.id.o_check1)//抗锯齿
		{
			TempVar.IsAntiAlias=isChecked;
			TCAgent.onEvent(mainAlone, "抗锯齿", TempVar.IsAntiAlias+"");
			// Basic anti-aliasing cannot be switched off while the high setting is on. Re-checking
			// the box from its own listener does not call the listener again, so the flag is set here.
			if(!isChecked&&TempVar.IsHeightAntiAnias)
			{
				((CheckBox)mainAlone.findViewById(R.id.o_check1)).setChecked(true);
				TempVar.IsAntiAlias=true;
			}
		}
		else if(buttonView.getId()==R.id.o_check2)//使用系统字体
		{
			// A checked box means the system font is used, so the stored flag is the opposite; the
			// event logs the checked state.
			TempVar.IsUserBitmapFont=!isChecked;
			TCAgent.onEvent(mainAlone, "使用系统字体", !TempVar.IsUserBitmapFont+"");
		}
		else if(buttonView.getId()==R.id.o_check3)//全屏游戏
		{
			TempVar.IsZoom=isChecked;
			TCAgent.onEvent(mainAlone, "全屏游戏", TempVar.IsZoom+"");
		}
		else if(buttonView.getId()==R.id.o_check4)//按钮双击
		{
			TempVar.IsButtonTwice=isChecked;
			TCAgent.onEvent(mainAlone, "按钮双击", TempVar.IsButtonTwice+"");
		}
		else if(buttonView.getId()==R.id.o_check5)//高级抗锯齿
		{
			TempVar.IsHeightAntiAnias=isChecked;
			TCAgent.onEvent(mainAlone, "高级抗锯齿", TempVar.IsHeightAntiAnias+"");
			// Checking box 1 here fires its listener when its state changes, which sets
			// IsAntiAlias and saves, before this call saves again.
			if(isChecked)
			{
				((CheckBox)mainAlone.findViewById(R.id.o_check1)).setChecked(true);
			}
		}
		// Saves after every change, including the nested call caused by box 5, so the settings
		// file always matches the boxes.
		DBox.Write();
	}

	
	
}
