package ui.api;

/** An editable text item. */
public interface ITextField extends IItem {
}
