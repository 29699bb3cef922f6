/*
 * Shows a paged, category-filtered list of games inside a RelativeLayout that the host activity
 * drives by calling SetMakeLayout and then Init. When DRemberValue holds no list yet, a background
 * thread reads page 1 and posts to a handler that rebuilds the layout. Scrolling to the bottom
 * while idle reads the next page on another thread. A second thread, started once per instance,
 * loads bitmaps for the row range that loadImage marks and posts adapter refreshes. The threads
 * and handlers share the runing, resKey, isRun and isdeep flags and the static lists in
 * DRemberValue, and resKey is held around each page read and each bitmap load.
 */
package main.box;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;

import main.alone.MainAlone;
import main.box.control.BCGameList;
import main.box.data.DGameData;
import main.box.data.DRemberValue;
import main.box.root.RCache;
import main.opalyer_low.R;

public class BAllGame extends RelativeLayout implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener, View.OnClickListener
{
	/**
	 * Message code handled by mHandler; every scroll-state change posts it 100 ms later.
	 */
	private final int UPDATE_IMAGE = 0;	
	/**
	 * Cleared by the first onScroll that sees a non-empty list, so that call starts a bitmap pass
	 * for the rows first shown.
	 */
	private boolean isFirstShow = true;
	private MainActive mainActivity;
	private BCGameList gameList;
	private ListView list;
	private Thread initload;
	private Thread loadBitmapT;
	/**
	 * Passed to every ReadGameList call in this class; nothing here changes it.
	 */
	private String action = "list_all";
	private LayoutInflater inflater;
	private boolean isNoData;
	public int index;
	/**
	 * Window from the last onScroll; lastVisibleItem is one past the last visible row, e.g. first
	 * row 5 with 8 visible gives 13.
	 */
	private int firstVisibleItem;
	private int lastVisibleItem;
	/**
	 * Set false by every onScroll and true by every state change, so mHandler only swaps bitmaps
	 * when no scroll arrived during its 100 ms delay.
	 */
	private boolean isScrollDone;
	private int totalItemCount;	
	/**
	 * Set by loadImage together with startIndex and lastIndex, and cleared by loadBitmapRun when a
	 * pass ends; while true, loadImage leaves the range alone.
	 */
	boolean isRun;
	/**
	 * True while a page read is pending or running; it blocks new page requests and pauses bitmap
	 * passes.
	 */
	private boolean runing;
	/**
	 * Busy flag taken after WaitKey around each page read and each bitmap load; the handlers delay
	 * or skip refreshes while it is set.
	 */
	private boolean resKey;
	/**
	 * Set when ReadGameList returns 2; from then on reaching the bottom only shows a toast, until
	 * ChangeList clears it.
	 */
	private boolean isdeep;
	int startIndex;
	int lastIndex;	
	public BAllGame(Context context) 
	{
		super(context);			
	}		
	/**
	 * Replaces all children with the loading layout when no game list is cached, or with the list
	 * layout otherwise. Init must follow, and it picks its branch from the same static, so the
	 * layout and the load path agree.
	 */
	public void SetMakeLayout(LayoutInflater layoutInflater,MainActive activity)
	{		
		inflater = layoutInflater;
		mainActivity = activity;
		index = 0;	
    	removeAllViews();
    	
    	if(DRemberValue.GameList == null)
    	{
    		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        	LinearLayout rl = (LinearLayout) inflater.inflate(R.layout.box_loading, null).findViewById(R.id.b_loadinglayout);
        	addView(rl, rlp);
    	}
    	else
    	{
    		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        	LinearLayout rl = (LinearLayout) inflater.inflate(R.layout.box_allgame, null).findViewById(R.id.ballgamemain);
        	addView(rl, rlp);
    	}
		
	}
	public void Init()
	{			
		// ShowList is what bitmap passes and releseImage index, so it must point at GameList
		// before any pass starts.
		DRemberValue.ShowList = DRemberValue.GameList;
    	
    	RCache.RemoveCache();
    	// No cached list: the loading layout stays and page 1 is fetched on a daemon thread;
    	// newLoadHandler swaps the list layout in later.
    	if(DRemberValue.ShowList == null)
    	{    		
    		isNoData = true;   		
    		initload = new Thread(newLoad);
    		initload.setDaemon(true);
    		initload.start();	
    	}
    	else
    	{
    		isNoData = false;
    		gameList = new BCGameList(mainActivity);
        	list = (ListView) mainActivity.findViewById(R.id.b_allgamelist);
        	// Header shows the selected catalog's name and its maxGame count; tapping it opens the
        	// category picker in onClick.
        	if(DRemberValue.Catalog!=null)
        	{
        		((TextView)mainActivity.findViewById(R.id.datalistname)).setText(DRemberValue.Catalog.get(DRemberValue.CatalInt).name+"("+
        				DRemberValue.Catalog.get(DRemberValue.CatalInt).maxGame+") ▼");
        		((TextView)mainActivity.findViewById(R.id.datalistname)).setOnClickListener(this);
        	}
        	((Button)mainActivity.findViewById(R.id.a_gameback)).setVisibility(View.GONE);
        	if(list!=null)
        	{
        		list.setAdapter(gameList);
        		list.setOnItemClickListener(this);   
        		list.setOnScrollListener(this);
        	}
    	}	
    	if(loadBitmapT == null)
    	{
    		loadBitmapT = new Thread(loadBitmapRun);
    		loadBitmapT.setDaemon(true);
    		loadBitmapT.start();
    	}
	}
	/**
	 * Runs only when Init found no list. It restarts paging at page 1, fills GameList, and posts
	 * to newLoadHandler so the layout is rebuilt on the UI thread. DRemberValue.Catalog must be
	 * non-null here. Any exception ends the thread silently and releases the flags.
	 */
	Runnable newLoad = new Runnable() 
	{				
		@Override
		public synchronized void run()
		{
			try 
				{
					runing = true;
					WaitKey();			
					resKey = true;
					if(isNoData)
					{
						if(DRemberValue.GameList == null)
				    	{					
							DRemberValue.GameList = new ArrayList<DGameData>();				    	
				    	}
						DRemberValue.GamePage = 1;
						DRemberValue.ReadGameList(DRemberValue.GamePage,action,
								DRemberValue.GameList,DRemberValue.Catalog.get(DRemberValue.CatalInt).type);
				    	DRemberValue.ShowList = DRemberValue.GameList;
				    	Thread.sleep(50);
    					newLoadHandler.sendMessage(newLoadHandler.obtainMessage());	
    					Thread.sleep(50);
					}
					resKey = false;
					runing = false;
				} 
				catch (Exception e) 
				{
					resKey = false;
					runing = false;
				}
		}
	};
	/**
	 * Reads DRemberValue.GamePage, which onScrollStateChanged has already incremented. Result 1
	 * posts a refresh. Result 2 marks the end of the list. Any other result puts GamePage back
	 * and releases the flags.
	 */
	Runnable nextLoad =new Runnable()
	{
		public synchronized void run() 
		{
			try 
			{
				runing = true;
				WaitKey();
				resKey = true;			  
			    int rs = DRemberValue.ReadGameList(DRemberValue.GamePage,action,DRemberValue.GameList,DRemberValue.Catalog.get(DRemberValue.CatalInt).type);
			    if(rs == 1)
			    {
			    	Thread.sleep(100);
				    nextHandler.sendMessage(nextHandler.obtainMessage());
				    runing = false;
			    }
			    else if(rs == 2)
			    {
			    	isdeep = true;
			    }
			    else
			    {
			    	// Undoes the increment made before this thread started, so the same page is
			    	// asked for again: if reading page 3 fails, GamePage returns to 2 and the next
			    	// idle at the bottom retries 3.
			    	DRemberValue.GamePage--;
			    }
			    resKey = false;
			    runing = false;
			} 
			catch (Exception e) 
			{
				resKey = false;
				runing = false;
			}
		}
	};
	/**
	 * Runs on the thread that created this view, so ReLoad can touch views; any exception from
	 * ReLoad is swallowed.
	 */
	final Handler newLoadHandler = new Handler()
	{
		public void handleMessage(Message msg)
	    {
			try
			{
				ReLoad();
			}
			catch(Exception ex)
			{
				
			}
	    }
	};
	final Handler nextHandler = new Handler()
	{
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg)
	    {
			if(gameList!=null&&list!=null)
			{
				// While a page read or bitmap load holds resKey, the refresh comes back 10 ms later
				// instead of waiting here on the UI thread.
				if(resKey)
				{
					sendMessageDelayed(obtainMessage(), 10);
					return;
				}
				// Keeps the user near the same place: the selected position is read before
				// notifyDataSetChanged and the selection is then set one row above it.
				index = list.getSelectedItemPosition();
				gameList.notifyDataSetChanged();	
				list.setSelection(index-1);
			}			
	    }
	};
	final Handler updateHandler = new Handler()
	{
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg)
	    {
			if(gameList!=null&&list!=null)
			{
				// Skipped, not retried, while resKey is held; the next row of the pass posts
				// another update.
				if(!resKey)
					gameList.notifyDataSetChanged();	
			}			
	    }
	};

	/**
	 * Records the visible window for releseImage and loadImage, and marks the scroll as still
	 * moving so a pending UPDATE_IMAGE does nothing.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) 
	{		             
         this.firstVisibleItem= firstVisibleItem;  
         this.totalItemCount = totalItemCount;
         lastVisibleItem = this.firstVisibleItem + visibleItemCount;
         isScrollDone = false;
         if(isFirstShow&&DRemberValue.ShowList!=null
        		 &&DRemberValue.ShowList.size()>0&&totalItemCount>0)
         {
        	 isFirstShow = false;
        	 loadImage(); 
        	 
         }
         
	}

	/**
	 * On idle at the last row, either toasts that the end was reached or starts nextLoad for the
	 * next page; every state change then schedules a bitmap swap 100 ms later.
	 */
	public void onScrollStateChanged(AbsListView absListView, int scrollState) 
	{
		switch(scrollState)     
        {  
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:    
                // Bottom reached, e.g. 20 rows with last visible position 19.
                if(list.getLastVisiblePosition() == (list.getCount() - 1)) 
                {  
                	if(isdeep)
                	{
                		Toast.makeText(mainActivity, "已经到底啦:>", Toast.LENGTH_SHORT).show();
                	}
                	else
                	{
                		if(!runing)
                		{
		                	// GamePage is raised here, before the thread starts, and nextLoad
		                	// lowers it on a failed read. runing is set now so a second idle event
		                	// before the thread runs gets the wait toast instead of another
		                	// request.
		                	DRemberValue.GamePage++;	                	
		                	runing = true;
		                	// Any earlier load thread is interrupted and dropped before the new
		                	// one takes its place in initload.
		                	if(initload!=null&&initload.isAlive())
		                	{
		                		initload.interrupt();
		                	}
		                	initload = null;
		                	initload = new Thread(nextLoad);
		                	initload.setDaemon(true);
		                	initload.start();
                		}
                		else
                		{
                			Toast.makeText(mainActivity, "正在请求数据，请稍候:>", Toast.LENGTH_SHORT).show();
                		}
                	}
                 }
                break;
        }
		isScrollDone = true;
		mHandler.sendEmptyMessageDelayed(UPDATE_IMAGE, 100);
	
	}

	/**
	 * Swaps the loading layout for the list layout once page 1 has arrived, wires a new adapter
	 * and header, and starts a bitmap pass for the first rows. It touches views, so it runs on the
	 * UI thread, and it needs Catalog non-null.
	 */
	public void ReLoad()
    {
    	removeAllViews();
    	RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    	LinearLayout rl = (LinearLayout) inflater.inflate(R.layout.box_allgame, null).findViewById(R.id.ballgamemain);
    	addView(rl, rlp);
    	
    	((TextView)mainActivity.findViewById(R.id.datalistname)).setText(DRemberValue.Catalog.get(DRemberValue.CatalInt).name+"("+
				DRemberValue.Catalog.get(DRemberValue.CatalInt).maxGame+") ▼");
		((TextView)mainActivity.findViewById(R.id.datalistname)).setOnClickListener(this);
		((Button)mainActivity.findViewById(R.id.a_gameback)).setVisibility(View.GONE);
		
		gameList = new BCGameList(mainActivity);
    	list = (ListView) mainActivity.findViewById(R.id.b_allgamelist);
    	if(list!=null)
    	{
    		list.setAdapter(gameList);
    		list.setOnItemClickListener(this);   
    		list.setOnScrollListener(this);
    	}
    	loadImage();
    }
	/**
	 * Opens MainAlone with the clicked position plus type 0 and the all flag as extras; the
	 * activity is started from DRemberValue.BoxContext, not mainActivity.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{

		Intent intent = new Intent();
        intent.setClass(mainActivity, MainAlone.class);
        intent.putExtra("type", 0);
        intent.putExtra("all", true);
        intent.putExtra("index", position);
        DRemberValue.BoxContext.startActivity(intent);			
	}
	Handler mHandler = new Handler()
	{
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
			case UPDATE_IMAGE:{ // 滚动停止时
				// Only when no onScroll came in during the delay: bitmaps outside the window are
				// disposed and the window is queued for loading.
				if (isScrollDone) {
					releseImage();
					loadImage();					
				}
			}
				break;
			}
		}
	};
	@Override
	public void onClick(View v) 
	{
		// One label per catalog, name followed by maxGame in brackets; the chosen index is handed
		// to ChangeList.
		String[] sts = new String[DRemberValue.Catalog.size()];
		for(int i=0;i<sts.length;i++)
		{
			sts[i] = DRemberValue.Catalog.get(i).name+"("+DRemberValue.Catalog.get(i).maxGame+")";
		}
		new AlertDialog.Builder(mainActivity).setTitle("请选择游戏分类")    
        .setItems(sts, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				Log.d("列表选择",which+"");
				ChangeList(which);
			}

        	 })
        .show();	
	}
	/**
	 * Drops the cached list, stores the new category and reports the choice through TCAgent. It
	 * then stops any page thread, clears the end flag and rebuilds through SetMakeLayout and Init,
	 * which with GameList null show the loading layout and fetch page 1 of the new category.
	 */
	public void ChangeList(int index)
	{
		// Clearing before nulling also empties ShowList, which Init pointed at the same list, so a
		// running bitmap pass sees size 0 and stops.
		DRemberValue.GameList.clear();
		DRemberValue.GameList = null;
		DRemberValue.CatalInt = index;
		TCAgent.onEvent(mainActivity, "选择分类列表", DRemberValue.Catalog.get(DRemberValue.CatalInt).name);
		if(initload!=null&&initload.isAlive())
     	{
     		initload.interrupt();
     	}
     	initload =null;
     	isdeep = false;
     	SetMakeLayout(inflater,mainActivity);	
     	Init();	
	}
	/**
	 * Disposes bitmaps counting down from firstVisibleItem to 0 and up from lastVisibleItem to
	 * totalItemCount-1; e.g. a window 5..13 of 40 rows frees rows 0 to 5 and 13 to 39, and
	 * loadImage then reloads the window.
	 */
	public void releseImage()
	{
		int i = 0;		
		for (i = firstVisibleItem; i >= 0; i--)
		{				
			DGameData bean = DRemberValue.ShowList.get(i);
			bean.DisposeBitmap();				
		}
		System.gc();
		for (i = lastVisibleItem; i < totalItemCount; i++)
		{				
			DGameData bean = DRemberValue.ShowList.get(i);
			bean.DisposeBitmap();				
		}
		System.gc();	
	}
	public void loadImage()
	{
		// Before any onScroll the window is empty, so the first pass covers rows 0 to 11.
		if(lastVisibleItem<=0)
		{
			lastVisibleItem = 12;
		}
		// A pass in progress keeps its range; the new window is dropped, not queued.
		if(!isRun)
		{
			startIndex = firstVisibleItem;
			lastIndex = lastVisibleItem;
			isRun = true;
		}		
	}
	/**
	 * Started by the first Init of this page and loops with no exit. Every 10 ms it checks whether
	 * loadImage has set a range. A range is only worked while no page load is running, and only
	 * up to the end of the list. Each row gets LoadBitmap under resKey, and an update is posted
	 * after each row. An exception drops the current pass, but the outer loop keeps polling.
	 */
	Runnable loadBitmapRun = new Runnable()
	{			
		@Override
		public void run() 
		{
			while(true)
			{
				try 
				{					 
					Thread.sleep(10);
					while(isRun && !runing)
					{
						int i = 0;			
						// The range is clipped to ShowList.size(), so a lastIndex past the end of
						// a shorter list stops early.
						for (i = startIndex; i < lastIndex && i < DRemberValue.ShowList.size(); i++)
						{				
							DGameData bean = DRemberValue.ShowList.get(i);
							WaitKey();
							resKey = true;
							bean.LoadBitmap();
							resKey = false;
							Thread.sleep(10);	
							updateHandler.sendMessage(updateHandler.obtainMessage());					
						}
						isRun = false;
					}	
				} 
				catch (Exception e) 
				{
					
				}	
			}	
		}
	};
	/**
	 * Spins in 10 ms steps until resKey is false. Each caller sets resKey true right after this
	 * returns and false when done.
	 */
	public void WaitKey()
	{
		while(resKey)
		{
			try 
			{
				Thread.sleep(10);
			} 
			catch (Exception e) 
			{
			}
		}
	}
}
