/*
 * Bridges LCDUI command events to an ICommandListener. Each event wraps the raw Command in a fresh
 * CommandItem and hands it to the listener that FormScreen.setCommandListener2 stored.
 */
package app.ui.wrap;

import ui.api.ICommandListener;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class CommandDispatcher implements CommandListener {
    ICommandListener listener = null;

    public final void commandAction(Command command, Displayable displayable) {
        CommandItem theCommand = new CommandItem();
        theCommand.command = command;
        FormScreen theForm = new FormScreen();
        theForm.form = (Form) displayable;
        listener.onCommand(theCommand);
    }
}
