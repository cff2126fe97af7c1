/*
 * Adapts an LCDUI Form to IScreen and IForm. Wrappers from this package are unwrapped to their
 * LCDUI objects before being added. Command and item-state events reach the given listeners
 * through newly created dispatcher objects.
 */
package app.ui.wrap;

import ui.api.ICommand;
import ui.api.ICommandListener;
import ui.api.IForm;
import ui.api.IImage;
import ui.api.IItem;
import ui.api.IItemListener;
import ui.api.IScreen;

import javax.microedition.lcdui.Form;

public final class FormScreen implements IScreen, IForm {
    Form form;

    public final void releaseIndex(int nIndex) {
    }

    public final void release() {

    }

    public final void clearForm() {
        form.deleteAll();
    }

    /**
     * Expects a CommandItem from the same factory; any other ICommand type throws
     * ClassCastException.
     */
    public final void addCommand2(ICommand commandIn) {
        CommandItem theCommand = (CommandItem) commandIn;
        form.addCommand(theCommand.command);
    }

    public final void removeCommand2(ICommand commandIn) {
        CommandItem theCommand = (CommandItem) commandIn;
        form.removeCommand(theCommand.command);
    }

    /**
     * Each call installs a fresh dispatcher, and since a Form holds a single command listener, it
     * replaces any earlier one.
     */
    public final void setCommandListener2(ICommandListener listenerIn) {
        CommandDispatcher theDispatcher = new CommandDispatcher();
        theDispatcher.listener = listenerIn;
        form.setCommandListener(theDispatcher);
    }

    public final int appendImage(IImage imageIn) {
        ImageItem theImageIern = (ImageItem) imageIn;
        return form.append(theImageIern.image);
    }

    /**
     * Returns the index the Form gives the appended item, or -1 when the item is none of the four
     * known wrappers. For example, a TextFieldItem appends its TextField.
     */
    public final int appendItem(IItem item) {
        if (item instanceof ChoiceGroupItem) {
            ChoiceGroupItem theItem = (ChoiceGroupItem) item;
            return form.append(theItem.choiceGroup);
        } else if (item instanceof TextFieldItem) {
            TextFieldItem theItem = (TextFieldItem) item;
            return form.append(theItem.textField);
        } else if (item instanceof StringItemWrapper) {
            StringItemWrapper theItem = (StringItemWrapper) item;
            return form.append(theItem.stringItem);
        } else if ((Object) item instanceof ImageItem) {
            ImageItem theItem = (ImageItem) (Object) item;
            return form.append(theItem.image);
        } 
        return -1;        
    }

    public final void deleteItem(int item) {
        form.delete(item);
    }

    /**
     * As with commands, a new ItemStateDispatcher replaces the Form's single item-state listener.
     */
    public final void setItemListener(IItemListener listenerIn) {
        ItemStateDispatcher theDispatcher = new ItemStateDispatcher();
        theDispatcher.listener = listenerIn;
        form.setItemStateListener(theDispatcher);
    }
}
