/*
 * Draws a configurable icon menu page and turns key presses and taps into menu commands for
 * AppController. loadMenu picks a page and loads its images, and show stores the Display and host.
 * run starts a page: it makes the canvas current, plays the page's entry sound, and reschedules
 * itself through Display.callSerially, with each tick updating transitionEnd and repainting.
 * paintContent draws the background, the selection box, icons and captions, passing every position
 * through applyTransition, and asks for another tick while the animation runs. Layout comes from
 * AppConfig tables indexed by pageIndex and item, with coordinates as percentages of the clip
 * area; the clip size saved in paint is reused by pointer hit tests.
 */
package com.evsator.ui;

import com.evsator.collections.TrafficUtils;
import com.evsator.guidance.VoicePrompt;
import com.evsator.translation.Translation;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends RotatableCanvas implements Screen, Runnable
{
    private Display display;
    private AppController host;
    private boolean started = false;
    /**
     * Current page; indexes every per-page AppConfig table.
     */
    private int pageIndex = 0;
    /**
     * Item with the highlight; the origin for arrow-key moves and the item acted on by FIRE or a
     * pointer release.
     */
    int selectedItem = 0;
    /**
     * Font size chosen for captions; -1 makes paintContent choose it again.
     */
    private int fontSize = -1;
    /**
     * Clip width the font size was chosen for; a different width resets fontSize.
     */
    private int lastWidth = 0;
    /**
     * Animation kind from AppConfig.menuAnimationTypes: 1 zooms in from the centre, 2 and 3 do the
     * same along x or y only, and 4 to 7 slide in from the left, right, top or bottom; any other
     * value draws items in place.
     */
    private short transitionType = 0;
    /**
     * Time the current animation began, in milliseconds; set by loadMenu and by the first run.
     */
    private long startTime = 0;
    private long duration = 500;
    /**
     * Time of the latest tick, set by run; it stays 0 until run is called, which keeps items in
     * place.
     */
    private long transitionEnd = 0;
    private Image[] itemImages = null;
    private Image[] altImages = null;
    private Image backgroundImage = null;
    /**
     * Clip size saved by paintContent for translatePoint; both are -1 until the first paint.
     */
    private int clipWidth = -1;
    private int clipHeight = -1;

    /**
     * True while the latest tick lies within duration of startTime; for example, startTime 1000
     * and a tick at 1300 give 1500 >= 1300, so it is still animating, while a tick at 1600 stops
     * it.
     */
    private boolean isTransitioning()
    {
        if (transitionEnd == 0)
            return false;
        if (transitionType == 0)
            return false;
        if (startTime + duration >= transitionEnd)
            return true;
        return false;
    }

    // Moves a point from its off-screen start towards its final place, easing out over the transition time
    private int[] applyTransition(int x, int y, Graphics g)
    {
        int newx;
        int newy;
        int[] retval = new int[2];

        if (!isTransitioning())
        {
            retval[0] = x;
            retval[1] = y;
        }
        else
        {
            if (transitionType == 1)
            {
                // Elapsed share of the animation in percent, capped at 100; 250 ms of 500 gives
                // 50.
                long percent = (transitionEnd - startTime) * 100 / duration;
                if (percent > 100)
                    percent = 100;
                newx = 0 + x;
                newy = 0 + y;
                // Zoom start point is the offset from the clip centre scaled by three; with a
                // width of 200 and x 120, the start is -(100-120)*3+100 = 160.
                newx = -(g.getClipWidth()/2-x)*3+g.getClipWidth()/2;
                newy = -(g.getClipHeight()/2-y)*3+g.getClipHeight()/2;
                // Ease-out: 100 - (100-p)^2/100 turns 50 into 75, so movement is fast at first and
                // slows near the end.
                percent = 100 - ((100-percent)*(100-percent)/100);
                // Linear blend from start to target by the eased percent; with start 160, target
                // 120 and 75, (160*25+120*75)/100 = 130.
                newx = (int)(newx * (100-percent) +
                    x * percent) / 100;
                newy = (int)(newy * (100-percent) +
                    y * percent) / 100;
                retval[0] = newx;
                retval[1] = newy;
            }
            if (transitionType == 2)
            {
                long percent = (transitionEnd - startTime) * 100 / duration;
                if (percent > 100)
                    percent = 100;
                newx = 0 + x;
                newy = 0 + y;
                // Same zoom start, but only x moves; y stays at its target.
                newx = -(g.getClipWidth()/2-x)*3+g.getClipWidth()/2;
                percent = 100 - ((100-percent)*(100-percent)/100);
                newx = (int)(newx * (100-percent) + x * percent) / 100;
                retval[0] = newx;
                retval[1] = newy;
            }
            if (transitionType == 3)
            {
                long percent = (transitionEnd - startTime) * 100 / duration;
                if (percent > 100)
                    percent = 100;
                newx = 0 + x;
                newy = 0 + y;
                // Same zoom start, but only y moves.
                newy = -(g.getClipHeight()/2-y)*3+g.getClipHeight()/2;
                percent = 100 - ((100-percent)*(100-percent)/100);
                newy = (int)(newy * (100-percent) + y * percent) / 100;
                retval[0] = newx;
                retval[1] = newy;
            }
            if (transitionType == 4)
            {
                long percent = (transitionEnd - startTime) * 100 / duration;
                if (percent > 100)
                    percent = 100;
                newx = 0 + x;
                newy = 0 + y;
                // Starts one clip width to the left so the item slides in; with a width of 200 and
                // x 50 it starts at -150.
                newx = x - g.getClipWidth();
                percent = 100 - ((100-percent)*(100-percent)/100);
                newx = (int)(newx * (100-percent) +
                    x * percent) / 100;
                newy = (int)(newy * (100-percent) +
                    y * percent) / 100;
                retval[0] = newx;
                retval[1] = newy;
            }
            if (transitionType == 5)
            {
                long percent = (transitionEnd - startTime) * 100 / duration;
                if (percent > 100)
                    percent = 100;
                newx = 0 + x;
                newy = 0 + y;
                // Starts one clip width to the right.
                newx = x + g.getClipWidth();
                percent = 100 - ((100-percent)*(100-percent)/100);
                newx = (int)(newx * (100-percent) +
                    x * percent) / 100;
                newy = (int)(newy * (100-percent) +
                    y * percent) / 100;
                retval[0] = newx;
                retval[1] = newy;
            }
            if (transitionType == 6)
            {
                long percent = (transitionEnd - startTime) * 100 / duration;
                if (percent > 100)
                    percent = 100;
                newx = 0 + x;
                newy = 0 + y;
                // Starts one clip height above.
                newy = y - g.getClipHeight();
                percent = 100 - ((100-percent)*(100-percent)/100);
                newx = (int)(newx * (100-percent) +
                    x * percent) / 100;
                newy = (int)(newy * (100-percent) +
                    y * percent) / 100;
                retval[0] = newx;
                retval[1] = newy;
            }
            if (transitionType == 7)
            {
                long percent = (transitionEnd - startTime) * 100 / duration;
                if (percent > 100)
                    percent = 100;
                newx = 0 + x;
                newy = 0 + y;
                // Starts one clip height below.
                newy = y + g.getClipHeight();
                percent = 100 - ((100-percent)*(100-percent)/100);
                newx = (int)(newx * (100-percent) +
                    x * percent) / 100;
                newy = (int)(newy * (100-percent) +
                    y * percent) / 100;
                retval[0] = newx;
                retval[1] = newy;
            }
        }
        return retval;
    }

    /**
     * Prepares a page for drawing: loads the background, default and alternate images for each
     * item from the menus path, and resets startTime so the page's animation starts over. Images
     * not named in the config stay null and are skipped when drawing.
     */
    public final void loadMenu(int page)
    {
        pageIndex = page;
        this.transitionType = (short)AppConfig.menuAnimationTypes[pageIndex];
        backgroundImage = null;
        if (itemImages != null)
        {
            for (int i=0; i<itemImages.length; i++)
                itemImages[i] = null;
        }
        if (altImages != null)
        {
            for (int i=0; i<altImages.length; i++)
                altImages[i] = null;
        }
        if (AppConfig.menuBackIcons[pageIndex] != null)
        {
            backgroundImage = TrafficUtils.loadImage(AppConfig.getMenusPath() + "/" + AppConfig.menuBackIcons[pageIndex]);
        }
        // Sized by AppConfig.menuItemCount, matching the item loops in paintContent.
        itemImages = new Image[AppConfig.menuItemCount];
        altImages = new Image[AppConfig.menuItemCount];
        for (int i=0; i<AppConfig.menuItemCount; i++)
        {
            if (AppConfig.menuIconDefaults[pageIndex][i] != null)
            {
                    itemImages[i] = TrafficUtils.loadImage(AppConfig.getMenusPath() + "/" + AppConfig.menuIconDefaults[pageIndex][i]);
            }
            if (AppConfig.menuIconAlternateImages[pageIndex][i] != null)
            {
                    altImages[i] = TrafficUtils.loadImage(AppConfig.getMenusPath() + "/" + AppConfig.menuIconAlternateImages[pageIndex][i]);
            }
        }
        startTime = System.currentTimeMillis();
    }

    public final void show(Display d, AppController app)
    {
        host = app;
        display = d;
        applyFullScreen();
    }

    /**
     * Clearing started makes the next run start the page again, with its entry sound and a fresh
     * animation.
     */
    public final void dispose() {started = false;}

    public final void paintContent(Graphics g)
    {
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
        // A change of clip width forces the caption font to be chosen again.
        if (lastWidth != g.getClipWidth())
        {
            fontSize = -1;
        }
        // Picks the largest of large, medium and small at which the longest caption, by character
        // count after ID_ lookup, stays under 40% of the clip width; with a width of 240 the limit
        // is 96 pixels.
        if (fontSize == -1)
        {
            String longest = "";
            lastWidth = g.getClipWidth();
            for (int i=0; i<AppConfig.menuItemCount; i++)
            {
                if (AppConfig.menuIconCaptions[pageIndex][i] != null)
                {
                    if (resolveText(AppConfig.menuIconCaptions[pageIndex][i]).length() > longest.length())
                        longest = resolveText(AppConfig.menuIconCaptions[pageIndex][i]);
                }
            }
            Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
            int fontWidth = f.stringWidth(longest);
            if (fontWidth < g.getClipWidth() * 0.4)
                fontSize = Font.SIZE_LARGE;
            else
            {
                f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                fontWidth = f.stringWidth(longest);
                if (fontWidth < g.getClipWidth() * 0.4)
                    fontSize = Font.SIZE_MEDIUM;
                else
                {
                    fontSize = Font.SIZE_SMALL;
                }
            }
        }
        boolean transitioning = isTransitioning();
        int[] itemLoc = null;
        // The whole clip is filled with the page colour first so earlier frames do not show
        // through.
        g.setColor(AppConfig.menuBackColors[pageIndex]);
        g.fillRect(0,0,g.getClipWidth(),g.getClipHeight());
        // Image type 0 draws no background image, 1 centres it once, and 2 tiles it.
        if ((backgroundImage != null) && (AppConfig.menuImageTypes[pageIndex] != 0))
        {
            if (AppConfig.menuImageTypes[pageIndex] == 1)
            {
                TrafficUtils.drawImageSafe(g, backgroundImage, g.getClipWidth()/2, g.getClipHeight()/2, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (AppConfig.menuImageTypes[pageIndex] == 2)
            {
                // Tiles are centred on the clip centre plus whole image steps, with spare tiles at
                // each side; a width of 240 and an image 50 wide give x from -3 to 3 and centres
                // from -30 to 270.
                for (int x=-g.getClipWidth()/(2*backgroundImage.getWidth())-1; x<g.getClipWidth()/(2*backgroundImage.getWidth())+2; x++)
                {
                    for (int y=-g.getClipHeight()/(2*backgroundImage.getHeight())-1; y<g.getClipHeight()/(2*backgroundImage.getHeight())+2; y++)
                    {
                        int thisX = (g.getClipWidth()/2 + x*backgroundImage.getWidth());
                        int thisY = (g.getClipHeight()/2 + y*backgroundImage.getHeight());
                        // Skips tiles centred more than half an image left of or above the origin;
                        // in the example above, the tile at -30 is skipped.
                        if ((thisX > -backgroundImage.getWidth()/2) && (thisY > -backgroundImage.getHeight()/2))
                            TrafficUtils.drawImageSafe(g, backgroundImage, thisX, thisY, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
            }
        }
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL));
        g.setColor(AppConfig.menuFontColors[pageIndex]);
        // The host's menu path is drawn in a small font at the bottom left and is not animated.
        g.drawString(host.getMenuPath(), 5, g.getClipHeight()-2, Graphics.BASELINE | Graphics.LEFT);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,fontSize));
        g.setColor(AppConfig.menuSelectColors[pageIndex]);
        // Highlight box: the top-left corner comes from X1,Y1 and the size from X2-X1 by Y2-Y1,
        // all in percent; only the corner goes through applyTransition, so the box keeps its size
        // while it moves.
        itemLoc = applyTransition(AppConfig.menuIconX1[pageIndex][selectedItem]*g.getClipWidth()/100, AppConfig.menuIconY1[pageIndex][selectedItem]*g.getClipHeight()/100, g);
        g.fillRoundRect(itemLoc[0], itemLoc[1],
            (AppConfig.menuIconX2[pageIndex][selectedItem]-AppConfig.menuIconX1[pageIndex][selectedItem])*g.getClipWidth()/100, (AppConfig.menuIconY2[pageIndex][selectedItem]-AppConfig.menuIconY1[pageIndex][selectedItem])*g.getClipHeight()/100, 20, 20);
        try
        {
            for (int i=0; i<AppConfig.menuItemCount; i++)
            {
                // An item is visible when its enabled trigger is on; visible items show the
                // default image and caption, and other items show the alternate image and caption.
                boolean itemVisible = AppController.isFeatureEnabled(AppConfig.menuIconEnabledTriggers[pageIndex][i]);
                if ((AppConfig.menuIconDefaults[pageIndex][i] != null) ||
                    (AppConfig.menuIconCaptions[pageIndex][i] != null))
                {
                    if ((AppConfig.menuIconDefaults[pageIndex][i] != null) && itemVisible)
                    {
                        Image img = null;
                        if (itemImages != null)
                            img = itemImages[i];
                        if (img != null)
                        {
                            // Icons are centred on the midpoint of the item's rectangle; the
                            // percentages are halved in integers before scaling, so (10+25)/2
                            // gives 17.
                            itemLoc = applyTransition(((AppConfig.menuIconX1[pageIndex][i]+AppConfig.menuIconX2[pageIndex][i])/2)*g.getClipWidth()/100, ((AppConfig.menuIconY1[pageIndex][i]+AppConfig.menuIconY2[pageIndex][i])/2)*g.getClipHeight()/100, g);
                            TrafficUtils.drawImageSafe(g, img, itemLoc[0], itemLoc[1], Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                    if ((AppConfig.menuIconAlternateImages[pageIndex][i] != null) && !itemVisible)
                    {
                        Image img = null;
                        if (altImages != null)
                            img = altImages[i];
                        if (img != null)
                        {
                            itemLoc = applyTransition(((AppConfig.menuIconX1[pageIndex][i]+AppConfig.menuIconX2[pageIndex][i])/2)*g.getClipWidth()/100, ((AppConfig.menuIconY1[pageIndex][i]+AppConfig.menuIconY2[pageIndex][i])/2)*g.getClipHeight()/100, g);
                            TrafficUtils.drawImageSafe(g, img, itemLoc[0], itemLoc[1], Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                    if ((AppConfig.menuIconCaptions[pageIndex][i] != null) && itemVisible)
                    {
                        if (i == selectedItem)
                            g.setColor(AppConfig.menuFontColors[pageIndex]);
                        else
                            g.setColor(AppConfig.menuFontColors2[pageIndex]);
                        // Captions sit on a baseline 8 pixels above the item's bottom edge,
                        // centred horizontally; the selected item uses menuFontColors and the
                        // others use menuFontColors2.
                        itemLoc = applyTransition(((AppConfig.menuIconX1[pageIndex][i]+AppConfig.menuIconX2[pageIndex][i])/2)*g.getClipWidth()/100, (AppConfig.menuIconY2[pageIndex][i])*g.getClipHeight()/100-8, g);
                        g.drawString(resolveText(AppConfig.menuIconCaptions[pageIndex][i]), itemLoc[0], itemLoc[1], Graphics.BASELINE | Graphics.HCENTER);
                    }
                    if ((AppConfig.menuIconCaptionAlternates[pageIndex][i] != null) && !itemVisible)
                    {
                        if (i == selectedItem)
                            g.setColor(AppConfig.menuFontColors[pageIndex]);
                        else
                            g.setColor(AppConfig.menuFontColors2[pageIndex]);
                        itemLoc = applyTransition(((AppConfig.menuIconX1[pageIndex][i]+AppConfig.menuIconX2[pageIndex][i])/2)*g.getClipWidth()/100, (AppConfig.menuIconY2[pageIndex][i])*g.getClipHeight()/100-8, g);
                        g.drawString(resolveText(AppConfig.menuIconCaptionAlternates[pageIndex][i]), itemLoc[0], itemLoc[1], Graphics.BASELINE | Graphics.HCENTER);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Any exception while drawing items is rethrown unchecked with its text.
            throw new RuntimeException("Error creating menu: " + ex);
        }
        g.setColor(0xffffff);
        // While animating, each paint queues run on the event thread, which records a new tick and
        // repaints, so frames continue until isTransitioning turns false.
        if (transitioning)
            display.callSerially(this);
    }

    // Texts of the form "ID_<number>" are looked up in the translation table
    private static String resolveText(String s)
    {
        try
        {
            if (s.startsWith("ID_"))
                return Translation.get(Integer.parseInt(s.substring(3)));
            else
                return s;
        }
        catch (Exception ex)
        {
            // Any failure, such as a non-numeric suffix, returns the text unchanged; a null text
            // comes back as null.
            return s;
        }
    }

    /**
     * Returns the first item whose rectangle strictly contains the point, using the clip size from
     * the last paint; points on edges or outside every rectangle give -1. Items are hit whether or
     * not they are visible.
     */
    private int translatePoint(int x, int y)
    {
        for (int i=0; i<AppConfig.menuItemCount; i++)
        {
            if ((x > AppConfig.menuIconX1[pageIndex][i]*clipWidth/100) && (x < AppConfig.menuIconX2[pageIndex][i]*clipWidth/100) && (y > AppConfig.menuIconY1[pageIndex][i]*clipHeight/100) && (y < AppConfig.menuIconY2[pageIndex][i]*clipHeight/100))
                return i;
        }
        return -1;
    }

    /**
     * Argument 0 selects the page's entry sound and any other value the exit sound; a null name or
     * one shorter than two characters plays nothing. The stream is opened from the menus path and
     * played by a new VoicePrompt.
     */
    private void playPageSound(int i)
    {
        String res = null;
        if (i == 0)
            res = AppConfig.menuEntrySounds[pageIndex];
        else
            res = AppConfig.menuExitSounds[pageIndex];
        if (res == null)
            return;
        if (res.length() < 2)
            return;
        InputStream stream = TrafficUtils.openStream(AppConfig.getMenusPath() + "/" + res);
        VoicePrompt scene = new VoicePrompt();
        scene.playStream(stream, false);
    }

    /**
     * A press only moves the highlight; the action waits for the release.
     */
    public final void onPointerPressed(int x, int y)
    {
        int value = translatePoint(x, y);
        if (value >= 0)
        {
            selectedItem = value;
            repaint();
        }
    }

    public final void onPointerReleased(int x, int y)
    {
        // Acts only when the release lands on the item the press selected, so sliding off the item
        // before releasing does nothing.
        if (translatePoint(x, y) == selectedItem)
        {
            // Page and item are saved before handleMenuAction so that, if the action changes
            // pageIndex or selectedItem, the trigger set afterwards still belongs to the item that
            // was activated.
            int oldMenuLevel = pageIndex;
            int oldSelectedItem = selectedItem;
            boolean selectionValid = host.handleMenuAction(AppConfig.menuIconCommands[pageIndex][selectedItem]);
            if (selectionValid)
            {
                // On a pointer release, the exit sound plays after an accepted action.
                playPageSound(1);
                host.setFeatureEnabled(AppConfig.menuIconEnabledTriggers[oldMenuLevel][oldSelectedItem]);
                repaint();
            }
        }
    }

    public final void onPointerDragged(int x, int y) {}

    /**
     * Arrow keys move the highlight to the nearest item in the same column or row, and FIRE
     * activates the highlighted item.
     */
    protected final void onKey(int keyCode)
    {
        int action = getGameAction(keyCode);
        boolean selectionValid = false;
        int oldMenuLevel = pageIndex;
        int oldSelectedItem = selectedItem;
        switch (action)
        {
            case UP:
                int choice = -1;
                for (int i=0; i<AppConfig.menuItemCount; i++)
                {
                    // Up: among items with the same X1 and a smaller Y1, keeps the one with the
                    // largest Y1, the nearest above; with Y1 values 10, 40 and 70 and 70 selected,
                    // 40 is chosen. If there is none, the highlight stays.
                    if ((AppConfig.menuIconX1[pageIndex][i] == AppConfig.menuIconX1[pageIndex][selectedItem]) && (AppConfig.menuIconY1[pageIndex][i] < AppConfig.menuIconY1[pageIndex][selectedItem]))
                    {
                        if (choice < 0)
                            choice = i;
                        else if (AppConfig.menuIconY1[pageIndex][i] > AppConfig.menuIconY1[pageIndex][choice])
                            choice = i;
                    }
                }
                if (choice >= 0)
                    selectedItem = choice;
                repaint();
                break;
            case DOWN:
                choice = -1;
                for (int i=0; i<AppConfig.menuItemCount; i++)
                {
                    // Down: among items with the same X1 and a larger Y1, keeps the one with the
                    // smallest Y1.
                    if ((AppConfig.menuIconX1[pageIndex][i] == AppConfig.menuIconX1[pageIndex][selectedItem]) && (AppConfig.menuIconY1[pageIndex][i] > AppConfig.menuIconY1[pageIndex][selectedItem]))
                    {
                        if (choice < 0)
                            choice = i;
                        else if (AppConfig.menuIconY1[pageIndex][i] < AppConfig.menuIconY1[pageIndex][choice])
                            choice = i;
                    }
                }
                if (choice >= 0)
                    selectedItem = choice;
                repaint();
                break;
            case RIGHT:
                choice = -1;
                for (int i=0; i<AppConfig.menuItemCount; i++)
                {
                    // Right: among items with the same Y1 and a larger X1, keeps the one with the
                    // smallest X1.
                    if ((AppConfig.menuIconY1[pageIndex][i] == AppConfig.menuIconY1[pageIndex][selectedItem]) && (AppConfig.menuIconX1[pageIndex][i] > AppConfig.menuIconX1[pageIndex][selectedItem]))
                    {
                        if (choice < 0)
                            choice = i;
                        else if (AppConfig.menuIconX1[pageIndex][i] < AppConfig.menuIconX1[pageIndex][choice])
                            choice = i;
                    }
                }
                if (choice >= 0)
                    selectedItem = choice;
                repaint();
                break;
            case LEFT:
                choice = -1;
                for (int i=0; i<AppConfig.menuItemCount; i++)
                {
                    // Left: among items with the same Y1 and a smaller X1, keeps the one with the
                    // largest X1.
                    if ((AppConfig.menuIconY1[pageIndex][i] == AppConfig.menuIconY1[pageIndex][selectedItem]) && (AppConfig.menuIconX1[pageIndex][i] < AppConfig.menuIconX1[pageIndex][selectedItem]))
                    {
                        if (choice < 0)
                            choice = i;
                        else if (AppConfig.menuIconX1[pageIndex][i] > AppConfig.menuIconX1[pageIndex][choice])
                            choice = i;
                    }
                }
                if (choice >= 0)
                    selectedItem = choice;
                repaint();
                break;
            case FIRE:
                oldMenuLevel = pageIndex;
                oldSelectedItem = selectedItem;
                selectionValid = host.handleMenuAction(AppConfig.menuIconCommands[pageIndex][selectedItem]);
                if (selectionValid)
                {
                    host.setFeatureEnabled(AppConfig.menuIconEnabledTriggers[oldMenuLevel][oldSelectedItem]);
                    repaint();
                    return;
                }
                // Reached only when handleMenuAction returns false; an accepted FIRE returns early
                // without a sound.
                playPageSound(1);
                break;
            default:
                break;
        }
    }

    public final String getTitle()
    {
        // A page without a name gives an empty title.
        if (AppConfig.menuNames[pageIndex] == null)
            return "";
        else
            return resolveText(AppConfig.menuNames[pageIndex]);
    }

    /**
     * The first call after construction or dispose starts the page: startTime and transitionEnd
     * are set equal so progress begins at 0%, then the canvas is shown, the entry sound played and
     * a tick queued. Later calls are animation ticks.
     */
    public final synchronized void run()
    {
        if (!started)
        {
            started = true;
            startTime = System.currentTimeMillis();
            transitionEnd = startTime;
            display.setCurrent(this);
            started = true;
            playPageSound(0);
            display.callSerially(this);
        }
        else
        {
            // Each tick stores the current time, and paintContent computes progress from it.
            transitionEnd = System.currentTimeMillis();
            repaint();
        }
    }
}
