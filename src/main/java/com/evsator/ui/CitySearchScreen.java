/*
 * Shows a form with a name field and a single-choice city list, first filled with the recently
 * used cities from AppConfig and later with the cities matching the typed name. run() has two
 * roles, chosen by the searching flag. With the flag clear it builds the form once and shows it.
 * The OK command sets the flag and starts a thread that calls run() again to look up index entries
 * for the name, gather their ids, load the city records and list them by name. Choosing a listed
 * city moves it to the front of the recent list, saves the config and hands it to the controller
 * as mapState.
 */
package com.evsator.ui;

import com.evsator.cache.CityEntry;
import com.evsator.cache.CityRecord;
import com.evsator.collections.AvlIntTree;
import com.evsator.collections.Connection2;
import com.evsator.collections.Cursor;
import com.evsator.collections.LinkCollection;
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

/**
 * Screen for searching a city by name. Recently used cities are listed first; on OK the cities
 * matching the entered name are listed.
 */
public final class CitySearchScreen implements Screen, Runnable, CommandListener,
                                                   ItemStateListener {
  private Form form;
  private final static Command okCommand = new Command(Translation.get(0),Command.OK,2);
  private final static Command cancelCommand = new Command(Translation.get(1),Command.CANCEL,2);
  private TextField nameField = new TextField(Translation.get(107),"",32,TextField.ANY);
  private String resultText;
  /**
   * Text of the last search. After a search it may be replaced by the upper-cased common prefix of
   * the results, so it can differ from the field.
   */
  private String lastQuery = "";
  private AppController navigator;
  private boolean visible = false;
  private ChoiceGroup cityList = new ChoiceGroup("",ChoiceGroup.EXCLUSIVE);
  /**
   * Records behind list entries 1 to 20. Entry 0 is the placeholder from Translation.get(108), so
   * list index i maps to slot i-1.
   */
  private CityRecord[] cityItems = new CityRecord[20];
  private Display display;
  /**
   * The search thread writes this and the UI thread reads it, so it is volatile. While it is true,
   * commands and list selections are ignored.
   */
  private volatile boolean searching = false;
  private int searchCount = 0;
  
  
  public void show(Display display, AppController navigator) {
    this.navigator = navigator;
    this.display = display;
  }
  
  public void run() {
    if (!searching) {
      if (form == null) {
        form = new Form(Translation.get(107));
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);
        form.append(nameField);
        form.append(cityList);
        form.setItemStateListener(this);
        populateList();
      }
      display.setCurrent(form);
      visible = true;
    } else {
      // Runs on the background thread started by the OK command.
      if (!visible)
        return;
      boolean wasReduced = false;
      searchCount++;
      AvlIntTree cities = null;
      try {
        // The lookup runs only when the field differs from lastQuery, so pressing OK again on
        // unchanged text only clears searching. A field shorter than lastQuery marks the search as
        // reduced, which blocks autocomplete below. This includes a field shorter than an
        // autocompleted prefix.
        if (!lastQuery.equals(nameField.getString())) {
          if (lastQuery.length() > nameField.getString().length())
            wasReduced = true;
          lastQuery = nameField.getString();
          String query = lastQuery;
          
          Connection2 db = new Connection2();
          AvlIntTree geoIds = new AvlIntTree();
          
          CityEntry comparator = new CityEntry();
          
          // With several words, the first one is used as prefix only when a wildcard follows it
          String[] words;
          // Both toUpperCase and Translation.toUpper are applied before matching. If the text
          // splits into words, the search key becomes the first word when a '*' appears anywhere
          // after the first character, and an empty key otherwise. The word list is passed along
          // either way.
          query = Translation.toUpper(query.toUpperCase());
          if ((words = Tokenizer.tokenize(query)) != null) {
            if (query.indexOf("*") > 0)
              query = words[0];
            else
              query = "";
          }
          Cursor curs = db.query(comparator,comparator,AppConfig.getMapPath(),query,0,1,20,words).iterator();
          // Build up a list of area ids where this might be found
          while (curs.hasNext()) {
            CityEntry entry = (CityEntry)curs.next();
            System.out.println(entry.id + " " + entry.name);
            // Each index entry holds count ids, and all of them go into geoIds keyed by id, so the
            // record lookup below covers every id any matching entry named.
            for (int j=0;j<entry.count;j++) {
              int [] dummy = new int[1];
              dummy[0] = entry.ids[j];
              geoIds.put(dummy[0],dummy);
            }
          }

          // Retrieve the city records for the collected ids
          cities = db.collectMatches(new CityRecord(),AppConfig.getMapPath(),geoIds,null);
          cities.iterator();
                  
          Cursor it = cities.iterator();
          String commonPart = null;
          LinkCollection sorted = new LinkCollection();
          // Records are first keyed by id in idsFound, then re-keyed by name in a LinkCollection,
          // whose iterator gives the order of the list.
          AvlIntTree idsFound = new AvlIntTree(); 
          while (it.hasNext()) {
            CityRecord tmp = (CityRecord)it.next();
            idsFound.put(tmp.id,tmp);
          }
          it = idsFound.iterator();
          while (it.hasNext()) {
            CityRecord tmp = (CityRecord)it.next();
            sorted.put(tmp.name,tmp);
          }
          it = sorted.iterator();
          
          // Add to the resulting list
          resultText = "";
          int count = 0;
          cityList.deleteAll();
          cityList.append(Translation.get(108),null);
          while (it.hasNext() && count < 20) {
            CityRecord next = (CityRecord)it.next();
            if (commonPart == null) {
              commonPart = next.name;
            } else {
              // commonPart narrows to the part common to every listed name, which feeds the
              // autocomplete step.
              commonPart = TrafficUtils.commonPrefix(commonPart,next.name);
            }
            resultText += next.name + "\r\n";
            cityList.append(Translation.doCharMap(next.name),null);
            cityItems[count++] = next;
          }
          cityList.setSelectedIndex(0,false);
          // Clears slots left from an earlier, longer result so no stale record sits past count.
          for (int j=count;j<20;j++)
            cityItems[j] = null;
          System.out.println("Common part : " + commonPart);
          // Autocomplete: remember the common prefix as query, only when the text has not been shortened
          String typed = nameField.getString(); 
          // Autocomplete applies when fewer than 19 cities were listed, the text was not
          // shortened, and the typed text matches the start of the common prefix after
          // upper-casing. For example, typing ams with AMSTERDAM and AMSTELVEEN listed gives the
          // prefix AMST, which becomes lastQuery. The field itself is not changed.
          if (count < 19 && commonPart != null && !wasReduced 
              && typed.length() <= commonPart.length()
              && Translation.toUpper(typed.toUpperCase()).equals(Translation.toUpper(commonPart.toUpperCase().substring(0,typed.length()))))
            lastQuery = Translation.toUpper(commonPart.toUpperCase());
        }
      } catch (Exception ex) {
        System.out.println("Exception while looking up city");
        ex.printStackTrace();
      } finally {
        searching = false;
      }
    }
  }
  
  /**
   * Clearing visible makes a search thread that has not yet begun its lookup return at once.
   */
  public void dispose() {
    visible = false;
    nameField = null;
  }

  public void itemStateChanged(Item item) {
    CityRecord record = null;
    // Nothing happens while a search rewrites the list, and selecting entry 0, the placeholder, is
    // ignored.
    if (item == cityList && !searching && cityList.getSelectedIndex() > 0) {
      record = cityItems[cityList.getSelectedIndex()-1];
      AppConfig.moveCityToFront(record.id);
      AppConfig.saveConfig();
      navigator.mapState = record;
      navigator.advanceStateMachine();
    }
  }

  public void commandAction(Command cmd, Displayable arg1) {
    // Ignoring commands during a search keeps to one search thread at a time.
    if (searching)
      return;
    if (cmd == okCommand) {
      searching = true;
      new Thread(this).start();
    } else if (cmd == cancelCommand)
      navigator.goBack();
 }

 private void populateList() {
   Connection2 db = new Connection2();
   
   CityRecord query = new CityRecord();
   AvlIntTree cityIds = new AvlIntTree();
   // Negative entries in AppConfig.lastCities are skipped as empty slots.
   for (int i=0;i<AppConfig.maxLastCities;i++)
     if (AppConfig.lastCities[i] >= 0)
       cityIds.put(AppConfig.lastCities[i],new Integer(AppConfig.lastCities[i]));
   
   Cursor cursor = db.query(query,query,AppConfig.getMapPath(),cityIds,0,1,AppConfig.maxLastCities).iterator();

   cityList.deleteAll();
   cityList.append(Translation.get(108),null);
   int count = 0;
   while (cursor.hasNext() && count < 20) {
     CityRecord next = (CityRecord)cursor.next();
     cityList.append(Translation.doCharMap(next.name),null);
     cityItems[count++] = next;
   }
   cityList.setSelectedIndex(0,false);
   for (int j=count;j<20;j++)
     cityItems[j] = null;
 }

}
