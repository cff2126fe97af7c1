/*
 * Forwards LCDUI item-state changes to an IItemListener, wrapping ChoiceGroup sources in a new
 * ChoiceGroupItem.
 */
package app.ui.wrap;

import ui.api.IItemListener;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

/**
 * A simple wrapper to allow the wrap calling from item changes.
 */
public final class ItemStateDispatcher implements ItemStateListener {
    IItemListener listener = null;

    /**
     * Only ChoiceGroup changes carry an item; for any other Item, such as a TextField, the
     * listener receives null.
     */
    public final void itemStateChanged(Item itemIn) {
        IItemListener dispatchListener = listener;
        Item item = itemIn;

        ChoiceGroupItem choiceGroup = null;

        if (item instanceof ChoiceGroup) {
            ChoiceGroup choice = (ChoiceGroup) item;
            choiceGroup = new ChoiceGroupItem();
            choiceGroup.choiceGroup = choice;
        }

        dispatchListener.onItemStateChanged(choiceGroup);
    }
}
