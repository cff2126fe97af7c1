package ui.api;

/** A command a screen offers. */
public interface ICommand {
    boolean isSameCommand(ICommand command);
}
