/*
 * Shows the signed-in user's cloud favorites as a list that is filled page by page on background
 * threads. SetMakeLayout puts up a loading view while DRemberValue.Favorites is null, and the list
 * layout otherwise. Init then binds the list and starts newLoad. When nothing was loaded yet,
 * newLoad fetches page 1 and posts to newLoadHandler, which swaps in the list through ReLoad; it
 * then loads missing images and posts updateHandler after each one. Stopping at the bottom of the
 * list runs nextLoad for the next page, and the shared runing and isdeep flags keep fetches from
 * overlapping or running past the end.
 */
package main.alone;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;

import main.box.control.BCGameList;
import main.box.data.DRemberValue;
import main.box.root.RCache;
import main.opalyer_low.R;
import main.rbrs.TempVar;

public class AFavorites extends RelativeLayout implements OnItemClickListener,OnScrollListener,OnClickListener{
	
	private MainAlone mainAlone;
	private LayoutInflater inflater;
	private BCGameList gameList;
	
/**
 * Passed to every ReadGameList call as the kind of list being fetched.
 */
private String action="favorite";


	
	private ListView list;

	/**
	 * Set by Init when no favorites are held; it makes newLoad fetch page 1 before loading images.
	 */
	private boolean isNoData;
	/**
	 * True while a loader thread works; onScrollStateChanged reads it on the UI thread to refuse a
	 * second fetch.
	 */
	private boolean runing;
	/**
	 * Set once a fetch returns 2; nothing in this view clears it, so later bottom scrolls only
	 * show the end toast.
	 */
	private boolean isdeep;
	
	/**
	 * Row position that nextHandler saves before a refresh and uses to reposition the list
	 * afterwards.
	 */
	public int index;
	public AFavorites(Context context) {
		super(context);

	}


	public void SetMakeLayout(LayoutInflater layoutInflater,MainAlone alone){
		this.inflater=layoutInflater;
		this.mainAlone=alone;
		index=0;
 		RCache.RemoveCache();
 		// A null list means no page has been fetched yet, so a loading view fills the screen until
 		// ReLoad replaces it.
 		if(DRemberValue.Favorites==null)
 		{
 			RelativeLayout.LayoutParams rlp=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
 			LinearLayout rl=(LinearLayout) inflater.inflate(R.layout.box_loading, null).findViewById(R.id.b_loadinglayout);
 			this.addView(rl, rlp);
 		}
 		else
 		{
 			RelativeLayout.LayoutParams rlp=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
 			LinearLayout rl=(LinearLayout) inflater.inflate(R.layout.box_allgame, null).findViewById(R.id.ballgamemain);
 			this.addView(rl, rlp);
 		}

}
	
	
	public void Init()
	{
         
		// ShowList is pointed at Favorites, so onItemClick indexes the same list the loaders fill.
		DRemberValue.ShowList=DRemberValue.Favorites;	 
		// With no data, the list widgets are not bound here because the loading view is showing;
		// ReLoad binds them after page 1 arrives.
		if(DRemberValue.ShowList==null){ isNoData=true;}
		
		else
		{
			isNoData=false;
			((TextView)mainAlone.findViewById(R.id.datalistname)).setText("云收藏夹");
			((Button)mainAlone.findViewById(R.id.a_gameback)).setOnClickListener(this);
			gameList=new BCGameList(mainAlone);
			list=(ListView) mainAlone.findViewById(R.id.b_allgamelist);
			if(list!=null){
				
				list.setAdapter(gameList);
				list.setOnItemClickListener(this);
				list.setOnScrollListener(this);
				
			}
		}
	   // The loader starts in both cases; when favorites already exist it skips the fetch and only
	   // fills in missing images.
	   Thread initload=new Thread(newLoad);
	   initload.setDaemon(true);
	   initload.start();
	}
	
	
	Runnable newLoad=new Runnable(){
		// Synchronized on this Runnable, so a second run waits for the first to end instead of
		// fetching at the same time.
		public synchronized void run(){
			try{
				
				
				
				
				
				runing=true;
				if(isNoData){
				// Gives ReadGameList a list to add into when none exists yet.
				if(DRemberValue.Favorites==null){DRemberValue.Favorites=new ArrayList<>();}
			
				DRemberValue.FavoritesPage=1;
				DRemberValue.ReadGameList(DRemberValue.FavoritesPage,action,DRemberValue.Favorites);
				
				DRemberValue.ShowList=DRemberValue.Favorites;
				Thread.sleep(50);
				newLoadHandler.sendMessage(newLoadHandler.obtainMessage());
				Thread.sleep(50);
			  }
				// Each item whose image is still the shared placeholder DRemberValue.LoadBitmap,
				// or null, is loaded, and an update follows each load, so rows show their pictures
				// one at a time.
				for(int k=0;k<DRemberValue.Favorites.size();k++){
					if(DRemberValue.Favorites.get(k).UseBitmap()==DRemberValue.LoadBitmap||DRemberValue.Favorites.get(k).UseBitmap()==null){
					DRemberValue.Favorites.get(k).LoadBitmap();
				    Thread.sleep(50);
				    updateHandler.sendMessage(updateHandler.obtainMessage());
				  }
				}
				runing=false;
			}catch(Exception ex){runing=false;}
			
		}
	};

	
	
	/**
	 * Fetches page FavoritesPage into Favorites. rs 1 means rows were added. rs 2 sets isdeep, so
	 * later bottom scrolls show only the end toast. Any other result puts FavoritesPage back, so
	 * the next bottom scroll asks for the same page again, and clears runing.
	 */
	Runnable nextLoad=new Runnable(){
		public synchronized void run(){
			try{
				runing=true;
				// FavoritesPage was already raised by onScrollStateChanged before this thread
				// started.
				int rs=DRemberValue.ReadGameList(DRemberValue.FavoritesPage,action,DRemberValue.Favorites);
				if(rs==1)
				{
					Thread.sleep(100);
					nextHandler.sendMessage(nextHandler.obtainMessage());
				    Thread.sleep(100);
				
					for(int k=0;k<DRemberValue.Favorites.size();k++){
					// Unlike newLoad, only the placeholder is checked here, not null.
					if(DRemberValue.Favorites.get(k).UseBitmap()==DRemberValue.LoadBitmap){
					 DRemberValue.Favorites.get(k).LoadBitmap();
				     Thread.sleep(100);
					 updateHandler.sendMessage(updateHandler.obtainMessage());
				    }
				   }
				 runing=false;
				}
				else if(rs==2)
				{
				  isdeep=true;
				}
				else
				{
				  // For example, if page 3 fails the counter goes back to 2, and the next bottom
				  // scroll raises it to 3 and asks again.
				  DRemberValue.FavoritesPage=DRemberValue.FavoritesPage-1;
				}
					
					runing=false;
				
			}catch(Exception ex){runing=false;}
			
		}
	};
	
	
	/**
	 * Runs on the UI thread from newLoadHandler. It drops whatever child is showing, usually the
	 * loading view, inflates the list layout, and binds a new adapter and the listeners to it.
	 */
	public void ReLoad(){
		this.removeAllViews();
		RelativeLayout.LayoutParams rlp=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		LinearLayout rl=(LinearLayout) inflater.inflate(R.layout.box_allgame, null).findViewById(R.id.ballgamemain);
		this.addView(rl, rlp);
		((TextView)mainAlone.findViewById(R.id.datalistname)).setText("云收藏夹");
		((Button)mainAlone.findViewById(R.id.a_gameback)).setOnClickListener(this);
		gameList=new BCGameList(mainAlone);
		list=(ListView) mainAlone.findViewById(R.id.b_allgamelist);
		if(list!=null){
			list.setAdapter(gameList);
			list.setOnItemClickListener(this);
			list.setOnScrollListener(this);
			
		}

	}
	
	/**
	 * A Handler built without a Looper argument uses the Looper of the thread that creates this
	 * view, so handleMessage runs there and may touch views that the loader threads cannot.
	 */
	final Handler newLoadHandler=new Handler(){
		public void handleMessage(Message msg){
			
			ReLoad();
			
		}
	};
	
	final Handler nextHandler=new Handler(){
		public void handleMessage(Message msg){
			if(gameList!=null&&list!=null){
			index=list.getSelectedItemPosition();
			UseBitmaps();
			gameList.notifyDataSetChanged();
			// Moves the list to one row above the saved position; for example, a saved 10 selects
			// row 9.
			list.setSelection(index-1);
			}
		}
	};
	/**
	 * Refreshes the rows after each image load without moving the list.
	 */
	final Handler updateHandler=new Handler(){
		public void handleMessage(Message msg){
			if(gameList!=null&&list!=null){
			UseBitmaps();
			gameList.notifyDataSetChanged();
			}
		}
	};

	// touches every item's bitmap before the list is redrawn
	private void UseBitmaps(){
		// Favorites, not ShowList, which another screen may have pointed at its own list. The
		// value UseBitmap returns is ignored.
		for(int i=0;i<DRemberValue.Favorites.size();i++)
		{
			DRemberValue.Favorites.get(i).UseBitmap();
		}
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		
	}
	 

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
		switch (scrollState) {
	     case OnScrollListener.SCROLL_STATE_IDLE:
	    	 // Fetches only when scrolling has stopped with the last row showing; for example,
	    	 // with 20 rows the last visible position must be 19.
	    	 if (list.getLastVisiblePosition()== (list.getCount() - 1)) {
	    		 if(isdeep)
	    		 {
	    			 Toast.makeText(mainAlone, "已经到底啦:>", Toast.LENGTH_SHORT).show();
	    		 }
	    		 else
	    		 {
	    		 if(!runing){
	    		 // The page is raised before the thread starts, and nextLoad lowers it again when
	    		 // the fetch fails.
	    		 DRemberValue.FavoritesPage=DRemberValue.FavoritesPage+1;
	    		 // Set here on the UI thread rather than only inside the thread, so an idle event
	    		 // that comes before the thread runs already sees it and shows the wait toast.
	    		 runing=true;
	    		 Thread initload=new Thread(nextLoad);
	 	         initload.setDaemon(true);
	 	         initload.start();
	    		 }
	    		 else
	    		 {
	    			 Toast.makeText(mainAlone, "正在请求数据，请稍候:>", Toast.LENGTH_SHORT).show(); 
	    		 }
	    		}
	     }
	     break;
		}
	}


	
	@Override
	public void onClick(View v)
	{
		if(v.getId()==R.id.a_gameback){			
			// Finishes the newest activity recorded in TempVar.allActivities and drops it from
			// that list.
			TempVar.allActivities.get(TempVar.allActivities.size() - 1).finish();
			TempVar.allActivities.remove(TempVar.allActivities.size() - 1);
		  }
	}
	
	
	
	@Override
   public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		 // The position indexes ShowList, and the detail screen receives it as "index" to find the
		 // same entry.
		 TCAgent.onEvent(mainAlone, "通过收藏夹进入详情页", DRemberValue.ShowList.get(position).gameName);
		 Intent intent=new Intent();
		 intent.setClass(mainAlone, ADetail_Other.class);
		 intent.putExtra("index",position);
		 DRemberValue.BoxContext.startActivity(intent);
	}
	
}
