package ui.api;

/** A screen that a display can show. */
public interface IScreen {
}
