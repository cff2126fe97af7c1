/*
 * Loads the tiles that a TileCache has queued (state 2), on a thread the cache starts. run repeats
 * a load pass until stopRetriever, which holds the cache lock, finds no queued slot left and
 * lowers the retriever count. It then asks the map to repaint. A pass either loads slots one at a
 * time through the cache's atlas readers, or hands every queued slot to a WtarLoader in one batch,
 * which reports each image back through onImageReady.
 */
package com.evsator.raster;

import com.evsator.screens.AppSettings;
import com.evsator.draw.ImageListener;
import com.evsator.draw.Log;
import com.evsator.draw.Util;
import com.evsator.draw.WtarLoader;
import com.evsator.map2.NavApp;

import javax.microedition.lcdui.Image;

final class RasterRetriever implements ImageListener, Runnable
{
	private TileCache tileCache;
	
	private void retrieveLoop()
	{
		boolean wtarMode = false;
		try
		{
			if (tileCache.loadType == 0)
			{
				// sequential load using Connector open files 
				if (AppSettings.debugLoader)
				{
					Log.log("Starting retrieve loop type 0");
				} 
				// findReadyTileIndex returns the centre slot 4 first while it is queued. Each load
				// moves its slot to state 0 or 1, so the loop ends once nothing is queued.
				int tx = 0;
				while ((tx = tileCache.findReadyTileIndex()) >= 0)
				{
					// Connector open files 
					if (tileCache.loadType == 1)
					{
						tileCache.loadFromWtar(tx);	
					}
					else
					{
						tileCache.loadFromClassicAtlas(tx);
					}
					// The centre tile is shown as soon as it arrives, without waiting for the rest
					// of the pass.
					if (tx == 4) tileCache.loader.repaintMap();
				}
			} 
			else
			{
				// wtar file loader
				wtarMode = true;
				if (AppSettings.debugLoader)
				{
					Log.log("wtar loader sequence init");
					Log.log("Current zoom : " + tileCache.zoom);
					Log.log("Atlasroot : " + tileCache.atlas.atlasRoot + " naam : " + tileCache.atlas.atlasName);
					Log.log("wtar : " + tileCache.atlas.zoomPath(tileCache.zoom));
				}
				int[] txs = new int[9];
				int[] tys = new int[9];
				for (int i = 0; i < 9; i++)
				{
					int state;
					if ((state = tileCache.getState(i)) == 2) // is loading
					{
						
						txs[i] = tileCache.tileX[i];
						tys[i] = tileCache.tileY[i];
						// A queued slot with both coordinates -1 is off the map. It is marked
						// failed here, and it goes to the loader with -1 coordinates like the
						// slots that are not queued.
						if ((txs[i] == -1) && (tys[i] == -1))
						{
							// off map tile
							tileCache.setState(i,1);
						}
					} 
					else
					{
						txs[i] = -1;
						tys[i] = -1;
					}
				}
				
				WtarLoader load = new WtarLoader(tileCache.atlas.zoomPath(tileCache.zoom), tileCache.atlas.atlasName + "-" + Util.zoomLabel(tileCache.zoom), this);
				load.load(txs, tys, tileCache.atlas.mapWidths[tileCache.zoom]);
				
			}
		} 
		catch (Exception e)
		{
			if (AppSettings.debugLoader)
			{
				Log.log("Exception in raster loader thread " + e.getMessage());
			}
			if (wtarMode) markQueuedAsNoData();
		} 
		catch (Throwable e)
		{
			if (AppSettings.debugLoader)
			{
				Log.log("Throwable in raster loader thread " + e.getMessage());
			}
			if (wtarMode) markQueuedAsNoData();
		} finally
		{
			if (AppSettings.debugLoader)
			{
				Log.log("Raster retriever final");
			}
		}
	}
	
	// slots still queued after a failed wtar load get the no data image, so stopRetriever ends
	private void markQueuedAsNoData()
	{
		for (int i = 0; i < 9; i++)
		{
			if (tileCache.getState(i) == 2)
			{
				onImageReady(i, null, 1);
			}
		}
	}
	
	public final void run()
	{
		NavApp map;
		// Slots that getTile queues during a pass are picked up by this same thread, because
		// stopRetriever returns their index instead of letting the thread end.
		do {
			retrieveLoop();
		}
		while (tileCache.stopRetriever() >= 0);
		
		if ((map = tileCache.getLoader()) != null)
		{
			tileCache.loader.repaintMap();
		}
	}
	
	public final void onImageReady(int index, Image image, int score)
	{
		// Any score other than 0 stores the no data image with state 1, whatever image was passed,
		// including the null passed by markQueuedAsNoData.
		if (score == 0)
		{
			tileCache.setTile(index, image, score);
		} 
		else
		{
			Image nodata = TileCache.noDataImage();
			tileCache.setTile(index, nodata, 1);
		}
	}
	
	RasterRetriever(TileCache cache)
	{
		tileCache = cache;
	}
}
