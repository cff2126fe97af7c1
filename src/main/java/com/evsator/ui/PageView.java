/*
 * run builds the form, then either parses the cached file at once or, when no cached copy exists
 * and connected is true, shows a waiting status and starts a SyncTask thread for the download.
 * During parsing, nesting counters for paragraphs, marked divs, headings and scripts decide which
 * text reaches textBuffer, while the current anchor and its text decide which entries go into
 * links. The finished text is placed in the single status item. The link command later replaces
 * that text with a choice of the collected link titles.
 */
package com.evsator.ui;

import com.xml.parser.XmlHandler;
import com.xml.parser.XmlParser;
import com.html.parser.TextBlock;
import com.evsator.collections.Cursor;
import com.evsator.collections.LinkCollection;
import com.evsator.collections.TrafficUtils;
import com.evsator.translation.Translation;

import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;

/**
 * Shows a cached HTML page as plain text and collects its internal wiki links. The parser drives
 * it through the XmlHandler callbacks, which append to textBuffer.
 */
public final class PageView implements XmlHandler, Screen, Runnable, CommandListener, ItemStateListener {
    private AppController owner;
    private Display display;
    private Form form;

    private StringItem statusItem = new StringItem("", "");
    private LinkCollection links = null;

    private int statusIndex = -1;
    private ChoiceGroup linkChoice = null;

    /**
     * url and connected must be set before run; url is turned into the cache path that is checked
     * and opened.
     */
    String url;
    public boolean connected = false;
    /**
     * headingDepth and divDepth count open headings and text regions; text is kept only while one
     * of them is above zero and scriptDepth is zero.
     */
    private int headingDepth, divDepth, lineWidth, scriptDepth;
    /**
     * Set when a tag opens with both depths at zero and cleared when text is kept, so a paragraph
     * that received no text adds no blank line when it closes.
     */
    private boolean textStarted;
    private String currentHref = "", linkText = "";
    private XmlParser parser = new XmlParser();
    private TextBlock textBuffer;
    /**
     * Characters from appendChar wait here and are flushed, entity-decoded, at the start of the
     * next callback, whatever the current depths.
     */
    private String pendingText = "";

    private static final Command backCommand = new Command(Translation.get(0), Command.OK, 1);
    private static final Command linkCommand = new Command(Translation.get(158), Command.ITEM, 2);
    private static final Command selectLinkCommand = new Command(Translation.get(159), Command.ITEM, 2);

    public final void show(Display disp, AppController c) {
        owner = c;
        display = disp;
    }

    public final void dispose() {
        // Clean up
        if (form != null)
            form.deleteAll();

        parser = null;
    }

    public final void run() {
        show(display, owner);

        // Create form
        form = new Form(Translation.get(160));
        form.addCommand(backCommand);
        form.addCommand(linkCommand);
        form.setCommandListener(this);
        form.setItemStateListener(this);
        statusIndex = form.append(statusItem);

        // Initialize text box
        textBuffer = new TextBlock(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), "", 400);

        // A cached copy is used even when connected; without a connection the local path is tried
        // even if no file exists there.
        if(TrafficUtils.fileExists(TrafficUtils.getCacheFilePath(url)) || !connected)
            showLocalFile(url);
        else
        {
            // Show a temporary status
            statusItem.setText(Translation.get(161));

            // Create a sync task
            SyncTask task = new SyncTask(this);
            task.state = this;

            // Start a thread to download the file
            new Thread(task).start();
        }

        // Show page
        display.setCurrent(form);
    }

    private void showLocalFile(String url) {
        InputStream is = TrafficUtils.openStream(TrafficUtils.getCacheFilePath(url));

        if(is != null)
        {
            try {
                InputStreamReader reader = new InputStreamReader(is,"UTF8");
                links = new LinkCollection();

                // For a url containing s=hc& or s=hw& after its first character, divDepth starts
                // at 1, so text is kept from the start of the page, not only inside paragraphs or
                // marked divs.
                if(url.indexOf("s=hc&") > 0) {
                    divDepth = 1;
                }

                if(url.indexOf("s=hw&") > 0) {
                    divDepth = 1;
                }

                // Parse the file
                parser.parse(is, this, 1024);

                // Show results
                statusItem.setText(textBuffer.buffer.toString());

                reader.close();
            } catch (Exception e) {
                statusItem.setText("Exception while opening local file");
            } finally {
                try { is.close(); } catch (Exception e) {}
            }
        }
        else
        {
            statusItem.setText("Unable to open local file");
        }
    }

    public final void itemStateChanged(Item item) {
    }

    public final void commandAction(Command c, Displayable d) {
        // Return
        if (c == backCommand) {
            owner.goBack();
        }

        // Generate list of links
        if(c == linkCommand) {
            // Does nothing until a page has been parsed. Otherwise the status text is deleted
            // once, with statusIndex set to -1 so a second press cannot delete whatever item now
            // sits there, and any earlier link choice is removed by searching from the end so
            // deletions do not shift items still to be checked.
            if(links == null)
                return;

            // Remove status item
            if(statusIndex >= 0)
                form.delete(statusIndex);

            // Mark status item as removed
            statusIndex = -1;

            // Remove an earlier list of links
            for(int k = form.size() - 1; k >= 0; k--)
                if(form.get(k) == linkChoice)
                    form.delete(k);

            // Show list of links
            linkChoice = new ChoiceGroup("Select link", ChoiceGroup.EXCLUSIVE);

            Cursor i = links.iterator();
            int index = 0;

            while(i.hasNext()) {
                i.next();
                // Entries are the decoded link texts, which are the map keys, in the cursor's
                // order; the hrefs stay in links.
                linkChoice.insert(index++, (String)i.key(), null);
            }

            form.append(linkChoice);
            // Adding a command that is already on the form has no effect in LCDUI, so repeated
            // presses leave one select command.
            form.addCommand(selectLinkCommand);
        }

        if(c == selectLinkCommand) {
            links.get(linkChoice.getString(linkChoice.getSelectedIndex()));
        }
    }

    public final void onStartElementAttrs(String name, String attributeName, String attributeValue) {
        flushPendingText();

        // Any attribute of a div, not just a class, whose trimmed value is microDescription2 in
        // any letter case opens a text region.
        if (name.equalsIgnoreCase("div") && (attributeValue = attributeValue.trim()).equalsIgnoreCase("microDescription2")) {
            divDepth++;
        }

        if(name.equalsIgnoreCase("a")) {
            String attributeValueTemp = attributeValue.trim();
            attributeName = attributeName.trim();

            if(!attributeName.trim().equalsIgnoreCase("title") && attributeName.trim().equalsIgnoreCase("href")) {
                if(attributeValueTemp.indexOf(":") == -1)
                    if(attributeValueTemp.indexOf("//") == -1)
                        if(attributeValueTemp.startsWith("/")) {
                            currentHref = attributeValueTemp;
                            return;
                        }

                currentHref = "";
            }
        }
    }

    public final void onOpenTag(String name) {
        flushPendingText();

        if(headingDepth == 0 && divDepth == 0 && !textStarted)
            textStarted = true;

        if(name.equalsIgnoreCase("p")) {
            divDepth++;
        } else if(name.equalsIgnoreCase("h3") || name.equalsIgnoreCase("h1") || name.equalsIgnoreCase("h2")) {
            headingDepth++;
        } else if(name.equalsIgnoreCase("script")) {
            scriptDepth++;
        } else if(name.equalsIgnoreCase("li")) {
            // Separate list items
            textBuffer.buffer.append(" ");
        }
    }

    public final void onCloseTag(String name) {
        flushPendingText();

        // The depth checks keep a closing p or heading without a matching open tag from driving
        // its counter below zero.
        if(name.equalsIgnoreCase("p") && divDepth > 0) {
            if(!textStarted)
                textBuffer.buffer.append("\n\n");

            divDepth--;
        } else if((name.equalsIgnoreCase("h1") || name.equalsIgnoreCase("h3") || name.equalsIgnoreCase("h2")) && (headingDepth > 0)) {
            // A heading always ends with a blank line, whether or not any of its text was kept.
            textStarted = false;
            textBuffer.buffer.append("\n\n");
            headingDepth--;
        } else if(name.equalsIgnoreCase("a")) {
            // Length above 1 rejects a bare slash. Only hrefs containing /wiki/ and none of
            // Article, Main_Page or Geographic_coordinate_system are stored, keyed by the decoded
            // text: /wiki/Eiffel_Tower with text Eiffel Tower gives links[Eiffel Tower] =
            // /wiki/Eiffel_Tower.
            if(currentHref != null && currentHref.length() > 1) {
                boolean accept = false;

                if(currentHref.indexOf("/wiki/") >= 0) {
                    if(currentHref.indexOf("Article") < 0 &&
                       currentHref.indexOf("Main_Page") < 0 &&
                       currentHref.indexOf("Geographic_coordinate_system") < 0)
                        accept = true;
                }

                if(accept)
                    links.put(TrafficUtils.decodeEntities(linkText), TrafficUtils.decodeEntities(currentHref));
            }

            // Cleared on every closing anchor, so text that follows is not added to the next
            // link's title.
            currentHref = "";
            linkText = "";
        } else if(name.equalsIgnoreCase("script")) {
            scriptDepth--;
        }
    }

    public final void onText(String name, String data) {
        flushPendingText();

        // Page text and link text are tested separately, so a link's title is gathered even when
        // the link lies outside any kept region.
        if((divDepth > 0 || headingDepth > 0) && scriptDepth == 0) {
            textStarted = false;

            // Track the line width
            lineWidth += Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).
                charsWidth(data.toCharArray(), 0, data.length());

            textBuffer.buffer.append(TrafficUtils.decodeEntities(data));
        }

        // Collect link text
        if(currentHref.length() > 0 && scriptDepth == 0) {
            linkText += TrafficUtils.decodeEntities(data);
        }
    }

    /**
     * Runs at the start of every other callback, so characters from appendChar reach textBuffer in
     * document order, before the next tag or text changes any counter.
     */
    private void flushPendingText() {
        if (pendingText.length() > 0) {
            textBuffer.buffer.append(TrafficUtils.decodeEntities(pendingText));
            pendingText = "";
        }
    }

    /**
     * Only buffers; the characters reach textBuffer when the next callback flushes them.
     */
    public final void appendChar(char c)
    {
        pendingText += c;
    }

    /**
     * Gives other classes in this package access to the private showLocalFile.
     */
    static void loadLocalFile(PageView view, String url) {
        view.showLocalFile(url);
    }
}
