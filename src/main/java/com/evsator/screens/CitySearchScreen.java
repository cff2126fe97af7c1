/*
 * Lets the user type a city name, look up matching places and pick one for the navigator. start2
 * stores the navigator and display, and the first run builds and shows the form. A search command,
 * or the nearby and favourites commands through loadCities, fills cityIds, sets the volatile
 * searching flag and starts a thread on this object. That thread's run sees searching set, queries
 * the data source, refills the city choice, completes the typed text and clears the flag in
 * finally. Commands and selections are ignored while searching, and picking a city hands it to the
 * navigator as mapBounds.
 */
package com.evsator.screens;

import com.evsator.draw.AvlTreeMap;
import com.evsator.draw.Cursor;
import com.evsator.draw.Log;
import com.evsator.draw.PoiRequest;
import com.evsator.draw.Util;
import com.evsator.map.CityWayTable;
import com.evsator.map.MapPoint;
import com.evsator.map.PlaceRecord;
import com.evsator.map.PoiEntry;
import com.evsator.map.StreetRecord;
import com.evsator.search.QueryExpander;
import com.evsator.translation.Translation;
import ui.widgets.AppChoiceGroup;
import ui.widgets.AppCommand;
import ui.widgets.AppDisplay;
import ui.widgets.AppForm;
import ui.widgets.AppItem;
import ui.widgets.AppTextField;
import ui.widgets.CommandHandler;
import ui.widgets.ItemListener;
import app.init.ScreenFactory;

import javax.microedition.lcdui.Display;

/**
 * Form that searches cities by name and lets the user pick one of the matches.
 */
public final class CitySearchScreen implements ItemListener, CommandHandler, Screen {
    
    private AppForm form;
    private final AppCommand searchCommand = ScreenFactory.getFactory().createCommand(Translation.get(0), 4, 2);
    private final AppCommand backCommand = ScreenFactory.getFactory().createCommand(Translation.get(1), 3, 2);
    private final AppCommand nearbyCommand = ScreenFactory.getFactory().createCommand(Translation.get(226), 8, 3);
    private final AppCommand favoritesCommand = ScreenFactory.getFactory().createCommand(Translation.get(227), 8, 3);
    private final AppCommand exitCommand = ScreenFactory.getFactory().createCommand(Translation.get(248), 8, 3);

    
    private AppTextField searchField;
    
    private AppDisplay display;
    
    private ScreenManager navigator;
    
    private AppChoiceGroup cityChoice;

    private StreetRecord[] cities;
    
    /**
     * Set on the UI thread and cleared on the search thread, hence volatile; it also decides which
     * branch run takes.
     */
    private volatile boolean searching;

	/**
	 * Ids that prefix the search queries; run makes one query per id.
	 */
	private int[] cityIds;

    /**
     * Holds the text of the last search, or the completed prefix after autocompletion. Its length
     * is compared with the field's length to detect deleted characters.
     */
    private String lastQuery;
    
    /**
     * When mode is 1, the exit command is added as the form is built.
     */
    int mode=0;

    private int runCount=0;
    
    
    public final boolean isReady()
    {
        return true;
    }
    
    /**
     * Treats a null item like a change in the city choice. Once no search is running, choosing an
     * entry above 0 passes the matching street record to the navigator, disposes the form and
     * advances the scenario.
     */
    public final void onItemSelected(AppItem item2)
    {
        boolean citySelected = false;
        if (item2 == null)
        {
            citySelected = true;
        }else
        {
            if (item2.refersTo(cityChoice))
            {
                citySelected = true;
            }
        }
   	    if (citySelected && !searching)
        { 
            // entry 0 of the choice is "<none>"
            if (cityChoice.getSelectedIndex() > 0){ 
                StreetRecord street2=cities[cityChoice.getSelectedIndex() - 1];
                navigator.mapBounds=street2;
                this.form.dispose(0);
                navigator.advanceScenario();
            }
        }
    }

    public CitySearchScreen() 
    {
        this.cityChoice = ScreenFactory.getFactory().createChoiceGroup("", 1);
        this.searchField = ScreenFactory.getFactory().createTextField(Translation.get(109), "", 40, 0);
        this.cities=new StreetRecord[15];
        this.lastQuery = "";
        this.searching=false;
		this.cityIds = null;
    }
    
    public void start2(Display formeDisplay, ScreenManager navigator) 
    {
        this.navigator = navigator;
        display = ScreenFactory.getFactory().createDisplay(formeDisplay);
    } 
    
    public void run() 
    {
    	if (searching) 
    	{
    		this.runCount++;
    		
    		boolean clearText = false;
        	try 
        	{
        		
                // A field shorter than the last query means characters were deleted, and clearText
                // then turns off autocompletion so the deleted text is not filled back in.
                // Example: the field was completed to BERLIN and the user deletes back to BERLI; 6
                // > 5, so nothing is completed this time.
                if (lastQuery.length() > searchField.getString().length())
                {
                    clearText = true;
                }
                lastQuery = searchField.getString();
                PoiRequest poiLookup = new PoiRequest();

				AvlTreeMap lookupList = new AvlTreeMap();
				
        		CityWayTable citiesList = new CityWayTable();
        		
        		for (int i=0;i<cityIds.length;i++)
        		{
        			// The query is the numeric id followed by the uppercased text. When
        			// QueryExpander returns alternatives, the first one replaces the query and the
        			// full array is also passed to the search.
        			String query = cityIds[i] + Translation.toUpper(lastQuery.toUpperCase());
        			String[] s=QueryExpander.expand(query);
        			if (s != null) 
        			{
        				query = s[0];
        			}
        			Cursor ways = poiLookup.searchCityWays(citiesList, citiesList, AppSettings.getDataSource(), query, 0, 1, 15, s).cursor();
        			while (ways.hasNext()) 
        			{
        				citiesList = (CityWayTable) ways.next();
        				for (int z=0;z<citiesList.count;z++)
        				{
        					int[] temp=new int[] {citiesList.ids[z]};
        					
        					// Ids go into an AVL map keyed by id, so an id found by several
        					// queries is kept only once.
        					lookupList.put(temp[0], temp);
        				}
        			}
        		}
        		
        		// Looks up street records for all collected ids in a single call.
        		Cursor streets = PoiRequest.findStreets(new StreetRecord(), AppSettings.getDataSource(), lookupList, null).cursor();
        		
				String currentStr="";
				String filterCity = null;
        		cityChoice.deleteAll();
        		cityChoice.append("<none>",null);
        		int ctr=0;
				while (streets.hasNext() && ctr<15) 
				{
			 		StreetRecord city=(StreetRecord) streets.next();
			 		
				 	if (city.primaryName.equals(currentStr)==false)
				 	{
					 	cityChoice.append(Translation.doCharMap(city.primaryName),null);
					 	cities[ctr]=city;
					 	if (filterCity==null)
					 	{
					 		filterCity=city.primaryName;
					 	}else
					 	{
					 		// filterCity narrows to the prefix shared by every listed name.
					 		// Example: BERLIN and BERNAU give BER.
					 		filterCity=Util.commonPrefix(filterCity,city.primaryName);
					 	}
					 	ctr++;
				 	}
				 	
				 	currentStr=city.primaryName;
				 	
				}
				
				
				// Clears the slots left over from a longer earlier result so no old record stays
				// behind.
				for (int i=ctr;i<15;i++)
				{
					cities[i]=null;
				}
        		
        		// complete the typed text with the prefix shared by all matches
        		if (ctr < 14 && filterCity != null && clearText == false && !filterCity.equals(""))
        		{
        			String searchName = searchField.getString();
        			// The prefix replaces the text only if it still starts with what was typed.
        			// With a single match such as BERLIN for typed BER, the field becomes BERLIN.
        			if(Translation.toUpper(filterCity.toUpperCase()).startsWith(Translation.toUpper(searchName.toUpperCase())))
        			{
        				searchField.setString(Translation.toUpper(filterCity.toUpperCase()));
        				lastQuery = Translation.toUpper(filterCity.toUpperCase());
        			}
        		}
    		    
    		} catch (Throwable throwable) 
    		{
    			// Any failure is printed and swallowed; finally still clears searching, so
    			// commands work again.
    			System.out.println("Caught something : " + throwable.getMessage() + " ");
    			throwable.printStackTrace();
    	
    		}finally
    		{
    			searching=false;
    		}
    	    this.form.refresh();
    	    return;

    	}
    		
        // Reached when no search is pending: builds a new form on each call and shows it.
        this.form = ScreenFactory.getFactory().createForm(Translation.get(110));
	    this.form.addCommand(searchCommand);
        this.form.addCommand(backCommand);

	    this.form.addCommand(nearbyCommand);
	    this.form.addCommand(favoritesCommand);
	    if (this.mode==1)
	    {
		    this.form.addCommand(exitCommand);
	    }
        this.form.setCommandListener(this);
	    this.form.append(searchField);
	    this.form.append(cityChoice);
	    this.form.setItemStateListener(this);
	    this.display.setCurrent(this.form);
       
    }
    
    public void hide() 
    {
    }
    
    /**
     * Collects the ids of places near the pending task's way into cityIds, then starts the
     * background search as the search command does. range becomes the query's range: 8 for nearby
     * and 25 for favourites.
     */
    private void loadCities(int range)
    {
	        PoiListScreen poiListScr = new PoiListScreen();
	        
        	String sat= "" ;
        	
        	MapPoint mapPoint = new MapPoint(this.navigator.pendingTask.wayId);
        	
        	String catList = "FC10000000000000000000000000000000000000000" ;
        	
    		poiListScr.query.reset();
    		poiListScr.query.regions=mapPoint.diagonalNeighbors(10000);
    		poiListScr.query.categories=catList;
    		poiListScr.query.center=mapPoint;
    		poiListScr.query.range=range;
    		poiListScr.query.filter=sat;
    		
    		new PoiRequest().loadPlaces(new PoiEntry(), AppSettings.getDataSource(), poiListScr.query.regions, 0, 1, poiListScr.query);

            PlaceRecord wp;
            // The results come back as a linked list. The first walk counts the entries to size
            // cityIds, and the second copies their ids in order.
            PlaceRecord pl=wp=poiListScr.query.results;

    		int tc=0;

            while(wp!=null) 
    		{
            	if (AppSettings.debug)
            		Log.write("Found cityname : " + wp.nameA);
    			wp=wp.next;
    			tc++;
    		}
    		
            cityIds=new int[tc];
    		
    		int ctr2=0;
    		wp=pl;
            while(wp!=null) 
    		{
    			cityIds[ctr2]=wp.id;
    			ctr2++;
    			wp=wp.next;
    		}
            
            // Set before the thread starts, so run takes the search branch and onCommand ignores
            // commands in the meantime.
            searching=true;
            
            new Thread(this).start();
           
    }
    
    public void onCommand(AppCommand cmd)
    {
    	// Ignores every command while a search thread is running.
    	if(searching)
    		return;
    	if (cmd.matches(searchCommand)) 
        {
        	// A plain search uses the pending task's coord as its only id.
        	this.cityIds=new int[1];
        	this.cityIds[0]=navigator.pendingTask.coord;
        	searching=true;
        	new Thread(this).start();
        }
        
        if (cmd.matches(nearbyCommand)) 
        {
        	this.loadCities(8);
        }
        if (cmd.matches(favoritesCommand)) 
        {
        	this.loadCities(25);
        }
        
        // Exit and back are chained with else, so at most one of them acts per command.
        if (cmd.matches(exitCommand)) 
        {
        	this.navigator.selectTask(navigator.pendingTask);
        }
        else if (cmd.matches(backCommand)) 
        {
            this.form.dispose(1);
            this.navigator.goBack(); 
        }
       
    }

}
