/*
 * Collects a latitude, longitude and name for a destination. show builds the form with both
 * position fields prefilled from the controller's current position attributes, and run must follow
 * it because run makes current the form and display that show stored. commandAction handles the
 * three commands: OK turns the three strings into a Destination and advances the controller's
 * state machine, cancel goes back, and clear refills the fields.
 */
package com.evsator.ui;

import com.evsator.cache.Destination;
import com.evsator.collections.Log;
import com.evsator.translation.Translation;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class DestinationForm implements Screen, Runnable, CommandListener {
    private AppController owner;
    private Display display;
    private Form form;

    private TextField nameField = new TextField(Translation.get(84), "", 80, TextField.ANY);
    private TextField latField;
    private TextField lonField;

    private static final Command okCommand = new Command(Translation.get(0), Command.OK, 2);
    private static final Command cancelCommand = new Command(Translation.get(1), Command.CANCEL, 2);
    /**
     * Clear has the same CANCEL type as cancel, so commandAction tells the two apart by object
     * identity, not by type.
     */
    private static final Command clearCommand = new Command(Translation.get(241), Command.CANCEL, 2);

    public int selectedIndex = 0;
    public Destination destination;

    public final void show(Display disp, AppController c) {
        // Create the form
        form = new Form(Translation.get(30));
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        form.addCommand(clearCommand);

        owner = c;
        display = disp;

        // Create fields
        latField = new TextField(Translation.get(246), c.getAttributeValue("{pos.lats}"), 15, TextField.DECIMAL);
        lonField = new TextField(Translation.get(247), c.getAttributeValue("{pos.lons}"), 15, TextField.DECIMAL);

        // Add items
        form.append(latField);
        form.append(lonField);
        form.append(nameField);

        // Add listeners
        form.setCommandListener(this);
        owner = c;
        display = disp;
    }

    public final void dispose() { }

    public final void run() {
        // Show form
        display.setCurrent(form);
    }

    public final void commandAction(Command c, Displayable d) {
        // Return
        if (c == okCommand) {
            try {
                // If building the Destination throws, advanceStateMachine is skipped and the form
                // stays shown; the exception is logged only when debug logging is on.
                destination = new Destination(latField.getString(), lonField.getString(), nameField.getString());
                owner.advanceStateMachine();
            } catch(Exception ex) {
                if(AppConfig.debugLogging)
                    Log.debug("Exception setting destination : " + ex.getMessage());
            }
        }

        if (c == cancelCommand) {
            owner.goBack();
        }

        if(c == clearCommand) {
            // Reset fields to the current position
            latField.setString(owner.getAttributeValue("{pos.lats}"));
            lonField.setString(owner.getAttributeValue("{pos.lons}"));
            nameField.setString("");
        }
    }
}
