/*
 * Adapts an LCDUI ChoiceGroup to IChoiceGroup and IItem by forwarding each call to the wrapped
 * group. UiFactory and ItemStateDispatcher set that group after construction.
 */
package app.ui.wrap;

import ui.api.IChoiceGroup;
import ui.api.IImage;
import ui.api.IItem;

import javax.microedition.lcdui.ChoiceGroup;

public final class ChoiceGroupItem implements IChoiceGroup, IItem {
    ChoiceGroup choiceGroup;

    /**
     * Compares the wrapped ChoiceGroup by identity, so two wrappers around the same group count as
     * the same. This matters because ItemStateDispatcher builds a fresh wrapper on each event. An
     * item of another type makes the cast fail, which yields false.
     */
    public final boolean isSameGroup(IItem theItemIn) {
        try {
            ChoiceGroupItem theRepeater = (ChoiceGroupItem) theItemIn;
            if (theRepeater.choiceGroup == this.choiceGroup) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    public final void clearItems() {
        choiceGroup.deleteAll();
    }

    /**
     * Returns the index the group gives the new element; the image argument is not passed on, so
     * elements carry text only.
     */
    public final int appendItem(String itemIn, IImage imageIn) {
        return choiceGroup.append(itemIn, null);
    }

    public final void deleteItem(int item) {
        choiceGroup.delete(item);
    }

    public final int getSelectedIndex() {
        return choiceGroup.getSelectedIndex();
    }

    public final String getItemText(int nIndex) {
        return choiceGroup.getString(nIndex);
    }

    public final void insertItem(int nIndex, String szItem, IImage image) {
        choiceGroup.insert(nIndex, szItem, null);
    }

    public final boolean isItemSelected(int nIndex) {
        return choiceGroup.isSelected(nIndex);
    }

    public final void setItemSelected(int nOption, boolean bSelected) {
        choiceGroup.setSelectedIndex(nOption, bSelected);
    }

    public final int getItemCount() {
        return choiceGroup.size();
    }

}
