/*
 * Walks every file system root recursively, looking for directories that hold both a Map or Maps
 * and a Voice or Voices subdirectory. It stores each such path in the owning RootSelector's found
 * list and shows progress on the selector's status item at most once a second. When all roots are
 * done it either reports that none were found or offers the first found path with yes and no
 * commands. Setting cancelled stops the walk early.
 */
package com.evsator.ui;

import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

final class RootScanner
    implements Runnable
{
  RootScanner(RootSelector rootselector)
  {
    owner = rootselector;
    cancelled = false;
    lastReportTime = System.currentTimeMillis();
  }

  public void run()
  {
    Enumeration enumeration = FileSystemRegistry.listRoots();
    do
    {
      if(!enumeration.hasMoreElements())
      {
        if(RootSelector.getFoundRoots(owner).size() < 1)
        {
          RootSelector.getStatusItem().setLabel("No roots found");
          return;
        } else
        {
          RootSelector.getStatusItem().setLabel("Use as root :");
          RootSelector.getStatusItem().setText((String)RootSelector.getFoundRoots(owner).elementAt(0));
          RootSelector.markRootsFound(owner, 2);
          owner.form.addCommand(RootSelector.getYesCommand());
          owner.form.addCommand(RootSelector.getNoCommand());
          return;
        }
      }
      String s = (String)enumeration.nextElement();
      if(s.charAt(s.length() - 1) == '/')
        scanDirectory(s);
    } while(!cancelled);
  }

  private void scanDirectory(String directory)
  {
    boolean mapDir = false;
    boolean voiceDir = false;
    if(lastReportTime + 1000L < System.currentTimeMillis())
    {
      if(!cancelled)
        RootSelector.getStatusItem().setText((new StringBuffer()).append("Scanned ").append(RootSelector.getScanCount(owner)).append(" directories, found ").append(RootSelector.getFoundRoots(owner).size()).toString());
      lastReportTime = System.currentTimeMillis();
    }
    try
    {
      RootSelector.setScanCount(owner, RootSelector.getScanCount(owner) + 1);
      FileConnection fileconnection = (FileConnection)Connector.open((new StringBuffer()).append("file://localhost/").append(directory).toString());
      Enumeration enumeration;
      try
      {
        // The listing is taken and the connection closed before recursing, so nested calls do not
        // keep parent connections open.
        enumeration = fileconnection.list();
      }
      finally
      {
        fileconnection.close();
      }
      while(enumeration.hasMoreElements()) 
      {
        if(cancelled)
          return;
        String s = (String)enumeration.nextElement();
        // Entries containing Atlases after their first character are skipped, and an Atlases/
        // directory is not descended into.
        if(s.indexOf("Atlases") <= 0)
        {
          // Map and Voice directories only set flags and are not searched further, while other
          // directories are scanned recursively.
          if(s.charAt(s.length() - 1) == '/')
            if(s.equals("Map/") || s.equals("Maps/"))
              mapDir = true;
            else
            if(s.equals("Voice/") || s.equals("Voices/"))
              voiceDir = true;
            else
            if(!s.equals("Atlases/"))
              scanDirectory((new StringBuffer()).append(directory).append(s).toString());
        }
      } 
      if(mapDir && voiceDir)
        RootSelector.getFoundRoots(owner).addElement(directory);
    }
    catch(Exception exception)
    {
      // A failing directory is only logged, and the walk goes on with its siblings.
      System.out.println((new StringBuffer()).append("Exception scanning root for ").append(directory).append(":").append(exception.getMessage()).toString());
    }
  }

  boolean cancelled;
  private RootSelector owner;
  private long lastReportTime;
}
