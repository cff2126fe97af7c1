package ui.api;

/** The display that shows one screen at a time. */
public interface IDisplay {
    void setCurrentScreen(IScreen screen);
}
