/*
 * Searches named places within one or more cities and hands the chosen GroupEntry to the
 * controller as routeResult. The OK command searches just the current city from
 * navigator.mapState. The nearby and wide commands first gather cities around the map position
 * with PoiSelectForm.findPois at radius 8 or 25. In each case cityIds is set, searching is raised
 * and a thread re-enters run(). That pass looks up index entries per city, collects their offsets,
 * loads the entries and lists up to 15 names, autocompleting the field. Called with searching
 * clear, run() builds and shows a new form every time.
 */
package com.evsator.ui;

import com.evsator.cache.CityMatch;
import com.evsator.cache.CityWayIndex;
import com.evsator.cache.GeoPoint2;
import com.evsator.cache.GroupEntry;
import com.evsator.collections.AvlIntTree;
import com.evsator.collections.Connection2;
import com.evsator.collections.Cursor;
import com.evsator.collections.Log;
import com.evsator.collections.TrafficUtils;
import com.evsator.text.Tokenizer;
import com.evsator.translation.Translation;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class PlaceSearchScreen implements Screen, Runnable, CommandListener, ItemStateListener
{
    private Form form;
    private final static Command okCommand = new Command(Translation.get(0),Command.OK,2);
    private final static Command cancelCommand = new Command(Translation.get(1),Command.CANCEL,2);
    private final static Command searchNearbyCommand = new Command(Translation.get(226),Command.ITEM,3);
    private final static Command searchWideCommand = new Command(Translation.get(227),Command.ITEM,3);
    private final static Command selectCommand = new Command(Translation.get(248),Command.ITEM,3);
    private TextField nameField;
    private Display display;
    private int cityIds[];
    private String query;
    private AppController navigator;
    private ChoiceGroup cityList;
    private GroupEntry cityEntries[];
    private volatile boolean searching;
    /**
     * Mode 1 adds the select command, and is read when the form is built.
     */
    int mode;
    private int runCount;
    
    public PlaceSearchScreen()
    {
        nameField = new TextField(Translation.get(109),"",40,0);
        query = "";
        cityList = new ChoiceGroup("",ChoiceGroup.EXCLUSIVE);
        cityEntries = new GroupEntry[15];
        searching = false;
        cityIds = null;
        mode = 0;
        runCount = 0;
    }

    public void itemStateChanged(Item arg0)
    {
        GroupEntry record = null;
        if(arg0 == cityList && !searching && cityList.getSelectedIndex() > 0)
        {
            record = cityEntries[cityList.getSelectedIndex() - 1];
            navigator.routeResult = record;
            navigator.advanceStateMachine();
        }
    }

    public void show(Display display, AppController navigator)
    {
        this.navigator = navigator;
        this.display = display;
    }

    public void run()
    {
        if(!searching)
        {
            form = new Form(Translation.get(110));
            form.addCommand(okCommand);
            form.addCommand(cancelCommand);
            form.addCommand(searchNearbyCommand);
            form.addCommand(searchWideCommand);
            if(mode == 1)
                form.addCommand(selectCommand);
            form.setCommandListener(this);
            form.append(nameField);
            form.append(cityList);
            form.setItemStateListener(this);
            display.setCurrent(form);
        } else
        {
            boolean wasReduced = false;
            runCount++;
            AvlIntTree geoIds = null;
            try
            {
                // query may hold an autocompleted prefix, so text shorter than that prefix also
                // counts as shortened and blocks autocomplete.
                if(query.length() > nameField.getString().length())
                    wasReduced = true;
                query = nameField.getString();
                Connection2 db = new Connection2();
                geoIds = new AvlIntTree();
                CityWayIndex comparator = new CityWayIndex();
                for(int i = 0; i < cityIds.length; i++)
                {
                    // The key is the city id's digits followed by the upper-cased text, e.g. city
                    // 512 and text main give 512MAIN. If the key splits into words, the first word
                    // is used and the word list is passed along.
                    String query2 = cityIds[i] + Translation.toUpper(query.toUpperCase());
                    String[] words = Tokenizer.tokenize(query2);
                    if(words != null)
                        query2 = words[0];
                    for(Cursor curs = db.query(comparator,comparator,AppConfig.getMapPath(),query2,0,1,15,words).iterator(); curs.hasNext();)
                    {
                        // comparator is reassigned to each returned entry, so the next city is
                        // queried with the last entry of the previous one as comparator.
                        CityWayIndex entry = comparator = (CityWayIndex)curs.next();
                        for(int j = 0; j < entry.count; j++)
                        {
                            int dummy[] = new int[1];
                            dummy[0] = entry.offsets[j];
                            // Every offset of every entry becomes a key in geoIds, which selects
                            // the GroupEntry records loaded below.
                            geoIds.put(dummy[0], dummy);
                        }

                    }

                }

                Cursor it = db.collectMatches(new GroupEntry(),AppConfig.getMapPath(),geoIds,null).iterator();
                int count = 0;
                String previousName = null;
                cityList.deleteAll();
                cityList.append("<none>",null);
                String oldName = "";
                // A name is skipped only when it equals the one just before it, so duplicates that
                // are not adjacent are listed again. The loop stops after 15 names or when results
                // run out.
                do
                {
                    if(!it.hasNext() || count >= 15)
                        break;
                    GroupEntry next = (GroupEntry)it.next();
                    if(!next.primaryName.equals(oldName))
                    {
                        cityList.append(Translation.doCharMap(next.primaryName),null);
                        cityEntries[count++] = next;
                        if(previousName == null)
                            previousName = next.primaryName;
                        else
                            previousName = TrafficUtils.commonPrefix(previousName, next.primaryName);
                    }
                    oldName = next.primaryName;
                } while(true);
                for(int j = count; j < 15; j++)
                    cityEntries[j] = null;

                String encoded = nameField.getString();
                // Autocomplete needs fewer than 14 names, unshortened text and a non-empty common
                // prefix that starts with the typed text, all upper-cased; then both the field and
                // query take the prefix. For example, typed HIGH with HIGH STREET and HIGHFIELD
                // listed gives the prefix HIGH.
                if(count < 14 && previousName != null && !wasReduced && !previousName.equals("") && Translation.toUpper(previousName.toUpperCase()).startsWith(Translation.toUpper(encoded.toUpperCase())))
                {
                    nameField.setString(Translation.toUpper(previousName.toUpperCase()));
                    query = Translation.toUpper(previousName.toUpperCase());
                }
                searching = false;
            }
            catch(Throwable t)
            {
                // Any Throwable is only printed, and the finally block clears searching either
                // way.
                System.out.println("Caught something : " + t.getMessage() + " ");
                t.printStackTrace();
            } finally {
              searching = false;
            }
        }
    }

    public void dispose()
    {
    }

    /**
     * Finds cities around the map position within the given radius, counts the linked matches,
     * then copies each match's startTime into cityIds as its city id before starting the search
     * thread.
     */
    private void lookupCities(int searchRadius)
    {
        CityMatch cities;
        PoiSelectForm poiForm = new PoiSelectForm();
        
        cities = poiForm.findPois(new GeoPoint2(navigator.mapState.stamp),
                "FC10000000000000000000000000000000000000000", searchRadius, "");
        int count = 0;
        for(CityMatch it = cities; it != null; it = it.next)
        {
            if(AppConfig.debugLogging)
                Log.debug("Found cityname : " + it.name);
            count++;
        }

        cityIds = new int[count];
        int idx = 0;
        for(CityMatch it = cities; it != null; it = it.next)
        {
            cityIds[idx] = it.startTime;
            idx++;
        }

        // searching is set before the thread starts, so commands are ignored from this point on.
        searching = true;
        (new Thread(this)).start();
    }
    
    public void commandAction(Command cmd, Displayable arg1)
    {
        if(searching)
            return;
        if(cmd == okCommand)
        {
            // OK searches only the city currently held in navigator.mapState.
            cityIds = new int[1];
            cityIds[0] = navigator.mapState.id;
            searching = true;
            (new Thread(this)).start();
        }
        if(cmd == searchNearbyCommand)
            lookupCities(8);
        if(cmd == searchWideCommand)
            lookupCities(25);
        // Select starts a route from the current map state and returns without reaching the cancel
        // check.
        if(cmd == selectCommand)
        {
            navigator.startRouteFrom(navigator.mapState);
            return;
        }
        if(cmd == cancelCommand)
            navigator.goBack();
    }
}
