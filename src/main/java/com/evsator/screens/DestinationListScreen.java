/*
 * Shows the destinations stored in AppSettings.savedDestinations as a single-choice list. start2
 * must set the display and navigator before run is called. run builds the form and loads the list
 * only once, then shows the form on every call. Select stores the chosen entry in the public
 * selected field and advances the navigator's scenario; delete rewrites and saves the stored list
 * and reloads the choice; back returns to the previous screen.
 */
package com.evsator.screens;

import com.evsator.draw.Log;
import com.evsator.map.Destination;
import com.evsator.translation.Translation;
import ui.widgets.AppChoiceGroup;
import ui.widgets.AppCommand;
import ui.widgets.AppDisplay;
import ui.widgets.AppForm;
import ui.widgets.AppItem;
import ui.widgets.CommandHandler;
import ui.widgets.ItemListener;
import app.init.ScreenFactory;

import javax.microedition.lcdui.Display;

/**
 * Lists the saved destinations and lets the user select or delete one.
 */


public final class DestinationListScreen implements ItemListener, CommandHandler, Screen, Runnable 
{
    
    private final AppCommand selectCommand = ScreenFactory.getFactory().createCommand(Translation.get(115), 4, 0);
    private final AppCommand backCommand = ScreenFactory.getFactory().createCommand(Translation.get(1), 3, 2);
    private final AppCommand deleteCommand = ScreenFactory.getFactory().createCommand(Translation.get(116), 8, 2);

    private AppForm menu = null; 
    private AppChoiceGroup destinationChoice = ScreenFactory.getFactory().createChoiceGroup("", 1);

    private AppDisplay display;

       
    private ScreenManager navigator;

    /**
     * Holds the parsed entries; null slots may occur and are not listed.
     */
    private Destination[] destinations = null;
    /**
     * Set by the select command before advanceScenario; it is null when the selected slot is empty
     * or nothing is selected.
     */
    public Destination selected=null;
 
    public final boolean isReady()
    {
        return true;
    }
    
    public DestinationListScreen()
    {
    }
    
        public void start2(Display formeDisplay, ScreenManager navigator) 
        {
            this.navigator = navigator;
            display = ScreenFactory.getFactory().createDisplay(formeDisplay);
        }

        public void hide() 
        {
        }  

        public void run() 
        {
            // The form is built only on the first call, and later calls just show it again. The
            // select command is added only if at least one destination was listed.
            if (menu == null) 
            {
                menu = ScreenFactory.getFactory().createForm(Translation.get(117));
                menu.addCommand(this.backCommand);
                menu.addCommand(this.deleteCommand);
                menu.setCommandListener(this);
                menu.setItemStateListener(this);
                int size=loadDestinations();
                if (size>0){
                    menu.addCommand(this.selectCommand);
                }
                menu.append(destinationChoice);

            }
            display.setCurrent(menu);
        }
    

    /**
     * Parses the stored string with a limit argument of 10 and appends one choice entry per
     * non-null destination, using an empty label when the name is missing. Returns how many
     * entries were appended; an exception is logged in debug mode and the count so far is
     * returned.
     */
    private int loadDestinations() 
    {
           int a=0;
           try {
               destinations=Destination.parseList(AppSettings.savedDestinations,10);
               
               if (destinations != null)
               {
               	// fill the choice list
               	for(int i=0;i<destinations.length;i++)
               	{
               	    if (destinations[i]!= null){
                   		if (destinations[i].name != null)
               			{
               			    destinationChoice.append(Translation.doCharMap(destinations[i].name), null);
                            a++;
               			}else{
                   	      destinationChoice.append("",null);
                              a++;
               			}
                        }
                   
                }
                
               	
               }
           }catch (Exception e)
           {
               if (AppSettings.debug)
            	   Log.write("Exception while showing destinationlist : " + e.getMessage());
           }
           return a;
       }

    
    public void onItemSelected(AppItem item2)
    {
    }

    
    public void onCommand(AppCommand cmd)
    {
    	if(cmd.matches(this.selectCommand)) 
        {
           int sel=destinationChoice.getSelectedIndex();
           // A negative index, meaning no selection, leaves selected null.
           if (sel>=0 && destinations[sel] != null){
                   
                   this.selected=destinations[sel];
           }else
           {
               this.selected=null;
           }

           this.navigator.advanceScenario();
           return;
        }else if(cmd.matches(this.deleteCommand)) 
           {
        	   int index=destinationChoice.getSelectedIndex();
        	   if (this.destinations == null)
        		   return;
        	   // Copies every entry except the selected index into an array of the same length, so
        	   // the last slot becomes null. Example: deleting index 1 of [A, B, C] gives [A, C,
        	   // null]; an index that matches no slot keeps all entries.
        	   Destination[] newDlist=new Destination[this.destinations.length];
        	   int a=0;
        	   for (int i=0;i<destinations.length;i++) 
           	   {
        		   if (i != index){
        			   newDlist[a++]=destinations[i];
        		   }
           	   }
        	   destinations=newDlist;
        	   // The shortened list is serialised and saved, and then the choice is rebuilt from
        	   // it.
        	   AppSettings.savedDestinations=Destination.serialize(destinations);
        	   AppSettings.save();
        	   destinationChoice.deleteAll();
        	   this.loadDestinations();
        	   return;
           }else  if (cmd.matches(this.backCommand)) 
           {
               this.navigator.goBack();
    	   }
}
}
