/*
 * Shows the recommended-games gallery, or a loading layout while DRemberValue.RecommendList is
 * empty. Init points DRemberValue.ShowList at that list and always starts a daemon thread; when no
 * data was present, the thread reads the list and posts to newLoadHandler, which rebuilds the view
 * with the gallery. The thread then loads bitmaps for entries whose UseBitmap equals
 * DRemberValue.LoadBitmap, posting an adapter refresh after each one. SetMakeLayout and Init
 * decide empty versus filled by complementary tests on the same list, so the layout and the load
 * path agree.
 */
package main.box;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import main.box.control.BCGameIndexList;
import main.box.control.BCIndexGallery;
import main.box.data.DRemberValue;
import main.box.root.RCache;
import main.opalyer_low.R;

public class BIndex extends RelativeLayout 
{
	private MainActive mainActivity;
	private LayoutInflater inflater;
	private boolean isNoData;
	private BCIndexGallery list;
	private BCGameIndexList recommandList;
	
	public BIndex(Context context) 
	{
		super(context);
	}		
	public void SetMakeLayout(LayoutInflater layoutInflater,MainActive activity)
	{		
		inflater = layoutInflater;
		mainActivity = activity;
    	if(DRemberValue.RecommendList != null&&DRemberValue.RecommendList.size()>0)
    	{
    		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        	LinearLayout rl = (LinearLayout) inflater.inflate(R.layout.box_index, null).findViewById(R.id.bindex);
        	addView(rl, rlp);
    	}
    	else
    	{
    		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        	LinearLayout rl = (LinearLayout) inflater.inflate(R.layout.box_loading, null).findViewById(R.id.b_loadinglayout);
        	addView(rl, rlp);
    	}
		
	}
	public void Init()
	{	
		RCache.RemoveCache();
		DRemberValue.ShowList = DRemberValue.RecommendList;
		if(DRemberValue.ShowList == null||DRemberValue.ShowList.size()<=0)
    	{    		
			isNoData = true;   		  		
    	}
    	else
    	{
    		isNoData = false;
    		recommandList = new BCGameIndexList(mainActivity);		    
		    list = (BCIndexGallery) mainActivity.findViewById(R.id.b_indexgallery);
		    if (list != null)
		    {				
		    	list.MaxSelect = DRemberValue.RecommendList.size();		    		
		        list.setAdapter(recommandList);
		        // Starts at MaxSelect*100, e.g. 500 for 5 recommendations, with MaxSelect holding
		        // the real item count.
		        list.setSelection(list.MaxSelect*100);
		    }
    	}
    	
		
		Thread initload = new Thread(newLoad);
		initload.setDaemon(true);
		initload.start();		
	}
	Runnable newLoad = new Runnable() 
	{				
		@Override
		public void run()
		{
			try 
				{				
					if(isNoData)
					{			
						DRemberValue.ReadRecommendList();
						DRemberValue.ShowList = DRemberValue.RecommendList;
						Thread.sleep(100);
						newLoadHandler.sendMessage(newLoadHandler.obtainMessage());	
						Thread.sleep(100);
					}
					// Runs whether or not the list was just read, so bitmaps are filled in on
					// every Init; a null list throws here and the catch ends the thread quietly.
					for(int i =0; i<DRemberValue.RecommendList.size();i++)
					{
						if(DRemberValue.RecommendList.get(i).UseBitmap() == DRemberValue.LoadBitmap)
						{
							DRemberValue.RecommendList.get(i).LoadBitmap();
							Thread.sleep(100);
							updateHandler.sendMessage(updateHandler.obtainMessage());					
						}
					}
					
				} 
				catch (Exception e) 
				{
				}
		}
	};
	
	final Handler newLoadHandler = new Handler()
	{
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg)
	    {
			// Posted from newLoad so the view rebuild happens on the UI thread.
			ReLoad();
	    }
	};
	
	final Handler updateHandler = new Handler()
	{
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg)
	    {
			if(recommandList!=null&&list!=null)
			{
				recommandList.notifyDataSetChanged();					
			}			
	    }
	};
	
	/**
	 * Replaces the loading layout and repeats the gallery setup from the filled branch of Init;
	 * RecommendList must be non-null by now.
	 */
	public void ReLoad()
    {
    	removeAllViews();
    	RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    	LinearLayout rl = (LinearLayout) inflater.inflate(R.layout.box_index, null).findViewById(R.id.bindex);
    	addView(rl, rlp);    	
		recommandList = new BCGameIndexList(mainActivity);		    
	    list = (BCIndexGallery) mainActivity.findViewById(R.id.b_indexgallery);
	    if (list != null)
	    {				
	    	list.MaxSelect = DRemberValue.RecommendList.size();		    		
	        list.setAdapter(recommandList);
	        list.setSelection(list.MaxSelect*100);
	    }
    	    
    }

}
