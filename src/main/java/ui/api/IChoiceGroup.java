package ui.api;

/** A group of choices; an item of a form. */
public interface IChoiceGroup extends IItem {
    int appendItem(String text, IImage image);

    void setItemSelected(int index, boolean selected);

    boolean isItemSelected(int index);
}
