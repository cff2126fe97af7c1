package ui.api;

/** A read-only text item. */
public interface IStringItem extends IItem {
}
