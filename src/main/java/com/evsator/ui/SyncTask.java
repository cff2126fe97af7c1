package com.evsator.ui;

import com.evsator.collections.TrafficUtils;

final class SyncTask implements Runnable  
{
    PageView state;
    private PageView ownerRef;
    
   	/**
   	 * state starts null and must be assigned before run, or state.url throws NullPointerException.
   	 */
   	SyncTask(PageView ownerRef)
   	{
       this.ownerRef=ownerRef;
       state=null;
    }
   	

	public final void run() 
    { 
      // fetch the page into its cache file, then hand it to the owner
      TrafficUtils.downloadFile(state.url,TrafficUtils.getCacheFilePath(state.url));
      PageView.loadLocalFile(ownerRef, state.url);    
    }
}
