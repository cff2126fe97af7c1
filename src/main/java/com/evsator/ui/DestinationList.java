/*
 * Shows the destinations parsed from AppConfig.recentGpx as an exclusive list. Choose stores the
 * picked entry in selectedDestination and advances the owner's state machine. Delete removes the
 * picked entry, writes the shortened list back to the config string, saves it and rebuilds the
 * choices. The form is built on the first run and reused afterwards.
 */
package com.evsator.ui;

import com.evsator.cache.Destination;
import com.evsator.translation.Translation;
import com.evsator.collections.Log;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

public final class DestinationList implements Screen, Runnable, CommandListener, ItemStateListener
{    
    private Display display;
    private AppController owner;
    
    private Form form=null;
    private ChoiceGroup destinationGroup=new ChoiceGroup("",ChoiceGroup.EXCLUSIVE);
    private static final Command chooseCommand=new Command(Translation.get(115), Command.OK, 0);
    private static final Command backCommand= new Command( Translation.get(1), Command.CANCEL, 2);
    private static final Command deleteCommand= new Command( Translation.get(116), Command.ITEM, 2);
   
    /**
     * This array runs parallel to the choices in destinationGroup, and the choice index is used
     * directly as an array index.
     */
    private Destination[] destinations=null;
    
    /**
     * This is set only by the choose command and remains null until then.
     */
    public Destination selectedDestination=null;
    
    /**
     * Only the display and owner are stored here. The form itself is built lazily in run.
     */
    public final void show(Display display, AppController owner)            
    {
        this.owner=owner;
        this.display=display;
    }
    
    public final void dispose()
    {
    }
    

	public final void run() 
	{
		// Later run calls show the same form without parsing recentGpx again.
		if (form==null)
		{
			form=new Form(Translation.get(117));	    
			form.addCommand(backCommand);
			form.addCommand(deleteCommand);
			form.setCommandListener(this);
			form.setItemStateListener(this);
		    int added=addDestinations();
	        
		    // The choose command is offered only when at least one entry was added.
		    if (added>0)  form.addCommand(chooseCommand);
	        
		    form.append(destinationGroup);
        }
        display.setCurrent(form);
	}
    
    /**
     * Appends to whatever the group already holds, so callers that rebuild the list must clear the
     * group first. The return value is the number of entries appended, including those appended
     * before any exception.
     */
    private int addDestinations()
    {
        int count=0;
    	try
		{
    	    destinations=Destination.parseList(AppConfig.recentGpx, 10);
            if (destinations!=null)
            {
               for(int i=0;i<destinations.length;i++)
               {
                  if (destinations[i]!=null)
                  {
                      if  (destinations[i].name!=null)
                      {
                          destinationGroup.append(Translation.doCharMap(destinations[i].name),null);
                           count++;
                      }
                      else
                      {
                          // An empty label keeps every non-null array slot matched to one choice.
                          destinationGroup.append("",null);
                          count++;
                      }
                  }
               }
               return count;
            } 
		} 
		catch (Exception e2)
		{
			if (AppConfig.debugLogging)
			{
                Log.debug("Exception while showing destinationlist : "+e2.getMessage());
            }
		}
        return count;
    }
	
	public final void itemStateChanged(Item item)
	{
		
	}
    
    public final void commandAction(Command c, Displayable d)
    {
        
       if (c== chooseCommand && destinationGroup.getSelectedIndex()>=0)
       {
            // The choice index lines up with the array only while null slots sit at its end, which
            // is where delete leaves them.
            selectedDestination=destinations[destinationGroup.getSelectedIndex()];
    	    owner.advanceStateMachine();
       }
       else if (c== deleteCommand && destinations!=null)
       {
	       int idx=destinationGroup.getSelectedIndex();
	       // copy every entry except the selected one; the array keeps its length
	       Destination[] remaining=new Destination[destinations.length];
	       int kept=0;
	       for (int i=0;i<destinations.length;i++)
	       {
	           if (i!=idx)
	           {
	               remaining[kept++]=destinations[i];
	           }
	       }
	       destinations=remaining;
	       AppConfig.recentGpx=Destination.toConfigString(destinations);
	       AppConfig.saveConfig();
	       destinationGroup.deleteAll();
	       addDestinations();
       }
       else if (c== backCommand)
       {
    		owner.goBack();
       }
      
    }


   
 
}
