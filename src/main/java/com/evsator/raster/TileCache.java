/*
 * Holds nine tile slots, each with grid coordinates, an image and a load state: -1 not requested,
 * 2 queued, 0 loaded, 1 failed. getTile gives the display the image, a loading image or the no
 * data image, and queues slots that are not yet requested. With load type 0 it starts a
 * RasterRetriever at once; with type 1, startLoadingIfNeeded starts it. retrieverCount, changed
 * only under the cache lock, keeps at most one retriever thread running. That retriever fills
 * slots through loadFromClassicAtlas, loadFromWtar or setTile.
 */
package com.evsator.raster;

import com.evsator.screens.AppSettings;
import com.evsator.draw.Log;
import com.evsator.draw.ResourceStream2;
import com.evsator.draw.Util;
import com.evsator.draw.WtarReader;
import com.evsator.map2.NavApp;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

public final class TileCache
{
	/**
	 * The constructor does not create this array. Only clear checks it for null, so it must hold
	 * nine entries before tiles are loaded or reused.
	 */
	public Image[] tiles; // visual representation of tiles 
	
	int[] tileX = new int[9]; // tile grid indexes 
	int[] tileY = new int[9];
	private int[] tileStates = new int[9];
	
	public GeoPoint extentMin = new GeoPoint(0.0,0.0,(byte)0);
	public GeoPoint extentMax = new GeoPoint(0.0,0.0,(byte)0);
	
	public GeoPoint dirtyMin = new GeoPoint(0.0,0.0,(byte)0);
	public GeoPoint dirtyMax = new GeoPoint(0.0,0.0,(byte)0);
	
	public int zoom = -1;
	TileAtlas atlas = null;
	
	private int loadMode = -1; // -1: undecided, 0: primary tile path, 1: alternate tile path
	private boolean paused = false;
	
	private int retrieverCount = 0;
	NavApp loader = null;
	
	private static Image loadingImage = null;
	private static Image noDataImage = null;
	
	private static synchronized Image loadingImage()
	{
		if (loadingImage == null)
		{
			loadingImage = Util.loadImage("Loading");
		} 
		return loadingImage;
	}
	
	public synchronized static Image noDataImage()
	{
		if (noDataImage == null)
		{
			noDataImage = Util.loadImage("No Data");
		}
		return noDataImage;
	}
	
	private synchronized void setLoader(NavApp l)
	{
		loader = l;
	}
	
	public synchronized final NavApp getLoader()
	{
		return loader;
	}
	
	/**
	 * For example, with slots 1 and 4 queued, this returns 4, and 1 on the next call.
	 */
	public synchronized final int findReadyTileIndex()
	{
		
		if (getState(4) == 2) // center tile first
		{
			return 4;
		}
		
		for (int i = 0; i < 9; i++)
		{
			if (tileStates[i] == 2) // waiting to be loaded
			{
				return i;
			}
		}
		return -1;
	}
	
	public synchronized final void setState(int index, int state)
	{
		tileStates[index] = state;
	}
	
	public synchronized final int getState(int index)
	{
		return tileStates[index];
	}
	
	private synchronized boolean startRetriever()
	{
		if (AppSettings.debugLoader)
		{
			Log.log("Checking if new retriever should be started, " + retrieverCount);
		}
		if (retrieverCount == 0)
		{
			retrieverCount++;
			RasterRetriever retriever = new RasterRetriever(this);
			new Thread(retriever).start();
			return true;
		}
		return false;
	}
	
	public synchronized final int stopRetriever()
	{
		// The check and the decrement share the lock that startRetriever takes. A slot queued
		// before this point keeps the thread running; one queued after it finds the count at 0, so
		// a new retriever can start.
		int result;
		if ((result = findReadyTileIndex()) >= 0)
			return result;
		if (AppSettings.debugLoader)
		{
			Log.log("stopping retriever : " + retrieverCount);
		}
		retrieverCount--;
		return -1;
	}
	
	public final void pause()
	{
		// While paused, getTile returns null for slots not yet requested and queues nothing.
		// Queued and finished slots are served as usual.
		paused = true;
	}
	
	
	public final void resume()
	{
		paused = false;
	}
	
	
	public final void clear()
	{
		for (int i = 0; i < 9; i++)
		{ 
			// set all nums to not loaded
			if (tiles != null)
			{
				tiles[i] = null;
			}
			tileStates[i] = -1;
		}
	}
	
	
	public TileCache (TileAtlas a)
	{
		atlas = a;
		for (int i = 0; i < 9; i++)
		{ 
			// set all nums to not loaded
			tileStates[i] = -1;
		}
	}
	
	
	/**
	 * Expects this cache's tileX and tileY to be set. Each slot takes the image and state of the
	 * old slot with the same coordinates, and that old slot is emptied. Old slots keep their
	 * coordinates, so a second new slot with the same pair matches it again and gets null and -1.
	 * For example, a one-column shift carries six slots over.
	 */
	public synchronized final void reuseTiles(TileCache old)
	{
		if (old == null) return;
		
		for (int i = 0; i < 9; i++)
		{
			int x = tileX[i];
			int y = tileY[i];
			
			// try to find
			int old_i = -1;
			for (int j = 0; j < 9; j++)
			{
				if ((old.tileX[j] == x) &&
						(old.tileY[j] == y))
				{
					// old found
					old_i = j;
					break;
				}
			}
			
			if (old_i >= 0)
			{
				tiles[i] = null;
				tiles[i] = old.tiles[old_i];
				tileStates[i] = old.tileStates[old_i];
				
				old.tiles[old_i] = null;
				old.tileStates[old_i] = -1;
			} 
			else
			{
				tiles[i] = null;
				tileStates[i] = -1;
			}
		}
	}
	
	
	public synchronized final void setTile(int index, Image image, int state)
	{
		tiles[index] = image;
		tileStates[index] = state;
		
	}
	
	public final void loadFromWtar(int tx)
	{
		if (AppSettings.debugLoader)
		{
			Log.log("Image loader type 1 for " + tx);
		}
		
		// Negative coordinates mark an off-map slot, which gets the no data image without any
		// read.
		if ((tileX[tx] >= 0) && (tileY[tx] >= 0))
		{
			try
			{
				Image im;
				
				if ((im = WtarReader.readTile(atlas.zoomPath(zoom), atlas.atlasName + "-" + Util.zoomLabel(zoom), tileX[tx], tileY[tx], atlas.mapWidths[zoom])) != null)
				{
					setTile(tx, im, 0);
				} 
				else
				{
					setTile(tx, im, 1);
					
				}
			} 
			catch (Exception e)
			{
				setTile(tx, noDataImage(), 1);
			}
		} 
		else
		{
			setTile(tx, noDataImage(), 1);
		}
	}
	
	private static void closeQuietly(InputStream in, FileConnection c)
	{
		try
		{
			if (in != null) in.close();
		}
		catch (Exception e)
		{
		}
		try
		{
			if (c != null) c.close();
		}
		catch (Exception e)
		{
		}
	}
	
	public final void loadFromClassicAtlas(int tx)
	{
		boolean fail = false;
		Image im = null;
		tiles[tx] = null;
		
		// prepare communicaton handles
		FileConnection fc = null;
		InputStream fis = null;
		InputStream bis = null;
		
		try
		{
			if (AppSettings.debugLoader)
				Log.log("start load for :" + tx);
			
			
			if (AppSettings.debugLoader)
			{
				Log.log("Loading classic atlas for " + atlas.tilePath(zoom, tileX[tx], tileY[tx], 0));
			}
			
			// tiles outside the map have no data
			if ((tileX[tx] < 0) || (tileY[tx] < 0))
			{
				im = noDataImage();
				fail = true;
				setTile(tx, im, 1);
				return;
			}
			
			// loadMode is fixed by the first tile that opens. A primary path success sets 0. A
			// primary failure followed by an alternate success sets 1. From then on only that path
			// is tried, and a failure is final.
			if ((loadMode == 0) || (loadMode == -1))
			{
				fc = (FileConnection) Connector.open(atlas.tilePath(zoom, tileX[tx], tileY[tx], 0));
			} 
			else
			{
				fc = (FileConnection) Connector.open(atlas.tilePath(zoom, tileX[tx], tileY[tx], 1));
			}
			
			if (AppSettings.debugLoader)
			{
				if (fc != null)
				{
					Log.log("Opening tile " + fc.getURL());
				}
				else
				{
					Log.log("Could not open file !");
				}
				
			}
			
			if ((fis = fc.openInputStream()) != null)
			{
				bis = new ResourceStream2(fis, 8192);
				// we are opned the resource stream get the image now
				if (AppSettings.debugLoader)
				{
					Log.log("Tile opened, creating image now");
				}
				
				im = Image.createImage(bis);
				fail = false;
				
				bis.close();
				if (AppSettings.debugLoader)
				{
					Log.log("image created " + fc.getURL());
				}
				
				if (loadMode == -1)
				{
					loadMode = 0;
				}
				
				fc.close();
			} 
			else
			{
				fail = true;
			}
		} 
		
		catch (Exception e)
		{
			Log.log("Exception loading classic atals tile " + e.getMessage());
			fail = true;
		} 
		catch (Throwable e)
		{
			if (AppSettings.debugLoader)
			{
				Log.log("Throwable in initial creation try");
			}
			fail = false;
		}
		finally
		{
			closeQuietly(bis != null ? bis : fis, fc);
		}
		
		if (fail)
		{
			if (loadMode == -1)
			{
				FileConnection fc_old = null;
				InputStream fis_old = null;
				InputStream bio = null;
				try
				{
					fc_old = (FileConnection) Connector.open(atlas.tilePath(zoom, tileX[tx], tileY[tx], 1));
					if ((fis_old = fc_old.openInputStream()) != null)
					{
						bio = new ResourceStream2(fis_old, 8192);
						
						if (AppSettings.debugLoader)
						{
							Log.log("Alternate file opened");
						}
						
						im = Image.createImage(bio);
						
						if (AppSettings.debugLoader)
						{
							Log.log("Image created");
						}
						
						fail = false;
						loadMode = 1;
						
						bio.close();
						fc_old.close();
						
						if (AppSettings.debugLoader)
						{
							Log.log("image created " + fc_old.getURL());
						}
						
					} 
					else
					{
						fail = true;
					}
				} 
				catch (Exception e)
				{
					if (AppSettings.debugLoader)
					{
						System.out.println("Exception loading tiles :" + e.getMessage());
					}
					fail = true;
				} 
				catch (Throwable e)
				{
					if (AppSettings.debugLoader)
					{
						Log.log("Throwable in second creation try");
					}
					fail = true;
				}
				finally
				{
					closeQuietly(bio != null ? bio : fis_old, fc_old);
				}
			} 
			else
			{
				fail = true;
			}
		}
		// A failure stores state 1 and a success state 0. getTile shows the no data image for
		// state 1, and for a state 0 slot whose image is null.
		setTile(tx, im, fail ? 1 : 0);
	}
	
	public final void startLoadingIfNeeded()
	{
		// getTile queues type 1 slots without starting a thread. Calling this after a round of
		// getTile calls lets one retriever take all the queued slots in a single wtar batch.
		if (loadType != 1) return;
		
		int loading = 0;
		for (int i = 0; i < 9; i++)
		{
			int state;
			if ((state = getState(i)) == 2)
			{
				loading++;
				break;
			}
		}
		if (loading > 0) startRetriever();
	}
	
	int loadType = 0;
	
	public final synchronized Image getTile(int index, NavApp loader, int type)
	{
		
		// The retriever reads loadType to pick its loader, and uses the map from the latest call
		// to repaint.
		loadType = type;
		setLoader(loader);
		
		int state;
		if ((state = getState(index)) == 0)
		{
			// done loading 
			if (tiles[index] != null)
			{
				return tiles[index];
			}
			else
			{
				return noDataImage();
			}
		} 
		else if (state == 2)
		{
			// currently loading 
			return loadingImage();
			
		} 
		else if (state == 1)
		{
			// loading failed result 
			return noDataImage();
		} 
		else
		{
			if (paused)
			{
				return null;
			}
			
			// Queuing the centre along with any other slot makes the centre load first, because
			// findReadyTileIndex prefers slot 4.
			if (getState(4) == -1)
			{
				setState(4,2);
			}
			setState(index, 2);
			
			if (loadType == 0) startRetriever();
			
			return loadingImage();
		}
	}
	
}
