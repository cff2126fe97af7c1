package ui.api;

/** Receives state changes of a form's items. */
public interface IItemListener {
    void onItemStateChanged(IItem item);
}
