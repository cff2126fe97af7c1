/*
 * Wraps an LCDUI Command so it can be passed around through the ICommand interface.
 */
package app.ui.wrap;

import ui.api.ICommand;

import javax.microedition.lcdui.Command;

public final class CommandItem implements ICommand {
    // the command being wrapped
    Command command;

    /**
     * Equality is identity of the wrapped Command; a non-CommandItem argument throws
     * ClassCastException.
     */
    public final boolean isSameCommand(ICommand theCommandIn) {
        CommandItem theCommand = (CommandItem) theCommandIn;
        if (theCommand.command == this.command) {
            return true;
        } else
            return false;
    }
}
