package ui.api;

/** An item that a form can hold. */
public interface IItem {
}
