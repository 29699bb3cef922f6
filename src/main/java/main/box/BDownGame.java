/*
 * Shows the user's downloads as two tabs on one ListView, finished games and downloads in
 * progress, switched by two radio buttons whose choice is kept in DRemberValue.IsGameList. A
 * daemon thread started in Init posts to a handler once a second, and the handler refreshes the
 * in-progress adapter while that one is set. A long press asks whether to delete the row; on yes,
 * the game's folder under PathBase is removed on a background thread and the entry leaves its
 * static list, and for a download in progress its thread is also unregistered and the list written
 * back. SetMakeLayout must run before Init, which looks up the inflated views.
 */
package main.box;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import java.io.File;

import main.box.control.BCDownOverList;
import main.box.control.BCDowningList;
import main.box.data.DRemberValue;
import main.opalyer_low.R;

public class BDownGame extends RelativeLayout 
implements AdapterView.OnItemLongClickListener,CompoundButton.OnCheckedChangeListener
{
	private RadioButton downing;
	private RadioButton downOver;
	private MainActive mainActivity;
	private LayoutInflater inflater;
	private ListView list;
	private BCDowningList dowingList;
	private BCDownOverList downoverList;
	/**
	 * Runs on the UI thread; dowingList is null while the finished tab is showing, so the ticks
	 * then do nothing.
	 */
	final Handler handler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			if (list != null && dowingList !=null
					&& list.getAdapter() != null)
			{
				dowingList.notifyDataSetChanged();
			}	
		}
	};
	Runnable updateList = new Runnable()
	{
		@Override
		public synchronized void run() 
		{
			while(true)
			{
				try 
				{
					Thread.sleep(1000);
					Message message = handler.obtainMessage();
					handler.sendMessage(message);
				} 
				catch (Exception e)
				{
				} 
			}
		}
	};
	/**
	 * Created with the view but started only in Init, so Init must run once per instance: starting
	 * the same Thread twice throws.
	 */
	private Thread updateThread = new Thread(updateList);
	private Context mContext;
	public BDownGame(Context context) 
	{
		super(context);
		updateThread.setDaemon(true);
		mContext = context;
	}
	public void SetMakeLayout(LayoutInflater layoutInflater,MainActive activity)
	{
		inflater = layoutInflater;
		mainActivity = activity;
				
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		LinearLayout rl = (LinearLayout) inflater.inflate(R.layout.box_downgame, null).findViewById(R.id.b_downgame_main);
		addView(rl, rlp);
	}
	public void Init()
	{
		// The list is found through the activity, so this view must already be in the activity's
		// view hierarchy.
		downOver = (RadioButton) findViewById(R.id.down_button1);
		downing = (RadioButton) findViewById(R.id.down_button2);
		downing.setOnCheckedChangeListener(this);
		downOver.setOnCheckedChangeListener(this);
		list = (ListView) mainActivity.findViewById(R.id.down_list);
		list.setOnItemLongClickListener(this);
		// Checking a button fires onCheckedChanged, which builds the matching adapter, so the tab
		// chosen last time is restored.
		if(DRemberValue.IsGameList)
			downOver.setChecked(true);
		else
			downing.setChecked(true);
		updateThread.start();	
		
	}
	public void InitOverGame()
	{
		// Both adapters are dropped first, so the timer handler sees dowingList null and stops
		// refreshing.
		dowingList = null;
		downoverList = null;
		downoverList = new BCDownOverList(mContext, DRemberValue.DownGameList);
		list.setAdapter(null);
		list.setAdapter(downoverList);
	}
	public void InitDonwGame()
	{
		dowingList = null;
		downoverList = null;
		dowingList = new BCDowningList(mContext);
		list.setAdapter(null);
		list.setAdapter(dowingList);
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{
		if(isChecked)
    	{
    		if(buttonView.getId() == R.id.down_button1)
    		{
    			DRemberValue.IsGameList = true;
    			InitOverGame();	
    			
    		}
    		else if(buttonView.getId() == R.id.down_button2)
    		{
    			DRemberValue.IsGameList = false;
    			InitDonwGame();	
    		}	
    	}	
		
	}
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Copied into a final local so the dialog callbacks can read it after this method returns.
		// The row's title names both the dialog and the folder PathBase+title+"/" that is deleted.
		final int index = position;
		if(downOver.isChecked())
    	{
			new AlertDialog.Builder(mainActivity).setTitle("是否删除《"+DRemberValue.DownGameList.get(index).title+"》？")
			.setPositiveButton("是", new DialogInterface.OnClickListener() 
			{					
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					Thread thread = new Thread(new DelFile(DRemberValue.PathBase+
							DRemberValue.DownGameList.get(index).title+"/"));
	         		thread.setDaemon(true);
	         		thread.start();	         		
	         		DRemberValue.DownGameList.remove(index);
	         		downoverList.notifyDataSetChanged();
				}
			}).setNegativeButton("否",null).show();
    		
    	}
		else
		{
			new AlertDialog.Builder(mainActivity).setTitle(
					"是否删除下载任务《"+DRemberValue.DownFileList.get(index).title+"》？")
					.setPositiveButton("是", new DialogInterface.OnClickListener() 
					{					
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							Thread thread = new Thread(new DelFile(DRemberValue.PathBase+
									DRemberValue.DownFileList.get(index).title+"/"));
			         		thread.setDaemon(true);
			         		thread.start();	         		
			         		// Removes the first download thread whose name equals the item's GUID;
			         		// the loop breaks right after remove, so the for-each iterator is
			         		// never advanced over the changed list.
			         		for(Thread dThread : DRemberValue.DownGameThread)
		         			{
		         				if(dThread.getName().equals(DRemberValue.DownFileList.get(index).GUID))
		         				{
		         					DRemberValue.DownGameThread.remove(dThread);
		         					break;
		         				}				         				
		         			}
			         		// The removed entry is set to type 3 before WriteDownList writes the
			         		// list back.
			         		DRemberValue.DownFileList.remove(index).type = 3;
			         		DRemberValue.WriteDownList();
			         		dowingList.notifyDataSetChanged();
						}
					}).setNegativeButton("否",null).show();
		}
		return true;
	}
	/**
	 * Deletes a file or directory tree depth-first, children before parents, so each directory is
	 * empty when its own delete runs. A path that does not exist is neither file nor directory and
	 * is left alone; failed deletes are ignored.
	 */
	private class DelFile  implements Runnable
	{
		String path;
		public DelFile(String path)
		{
			this.path = path;
		}
		public void run() 
		{
			File fdir = new File(path);
			RecursionDeleteFile(fdir);                   
		}
		
		public void RecursionDeleteFile(File file) 
		{
            if (file.isFile())
            {
                file.delete();                
            }
            else if (file.isDirectory())
            {
                File[] childFile = file.listFiles();
                // listFiles returns null when the directory cannot be listed; then only the
                // directory itself is tried.
                if (childFile == null || childFile.length == 0) 
                {
                    file.delete();                    
                    return;
                }
                for (File f : childFile)
                {
                    RecursionDeleteFile(f);
                }
                file.delete();  
            }
        }
		
	}

}
