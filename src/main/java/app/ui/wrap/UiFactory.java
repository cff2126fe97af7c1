/*
 * Builds plain LCDUI screen objects. Each create method makes the LCDUI component and stores it in
 * the package-private field of its wrapper, where FormScreen and the dispatchers later read it
 * back. ScreenFactory uses this factory when no resource name is configured.
 */
package app.ui.wrap;

import ui.api.IChoiceGroup;
import ui.api.ICommand;
import ui.api.IDisplay;
import ui.api.IForm;
import ui.api.IImage;
import ui.api.IStringItem;
import ui.api.ITextField;
import ui.api.IUiFactory;

import java.io.InputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * This class, UIFactory, is plain J2ME
 */

public final class UiFactory implements IUiFactory {

    /**
     * maxSizeIn bounds the text length and constraintsIn takes TextField constraints such as
     * TextField.NUMERIC. The TextField constructor throws IllegalArgumentException when textIn is
     * longer than maxSizeIn.
     */
    public final ITextField createTextField(String labelIn, String textIn,
            int maxSizeIn, int constraintsIn) {
        TextFieldItem theTextField = new TextFieldItem();
        theTextField.textField = new TextField(labelIn, textIn, maxSizeIn,
                constraintsIn);
        return theTextField;
    }

    /**
     * Delegates to the shared DisplayWrapper, so only the first Display passed in is used.
     */
    public final IDisplay getDisplay(Display displayIn) {
        IDisplay theDisplay = DisplayWrapper.getInstance(displayIn);
        return theDisplay;
    }

    public final IForm createForm(String titleIn) {
        FormScreen theFormScreen = new FormScreen();
        theFormScreen.form = new Form(titleIn);
        return theFormScreen;
    }

    /**
     * commandTypeIn is an LCDUI Command type such as Command.OK; a lower priorityIn means more
     * importance among commands of the same type.
     */
    public final ICommand createCommand(String labelIn, int commandTypeIn,
            int priorityIn) {
        CommandItem theCommand = new CommandItem();
        theCommand.command = new Command(labelIn, commandTypeIn,
                priorityIn);
        return theCommand;
    }

    /**
     * A stream that cannot be decoded yields a wrapper holding a null image instead of an
     * exception, so callers must allow for that.
     */
    public final IImage createImage(InputStream inputStreamIn) {
        ImageItem theImage = new ImageItem();

        try {
            theImage.image = Image.createImage(inputStreamIn);
        } catch (Exception e) {
            theImage.image = null;
        }

        return theImage;
    }

    public final IChoiceGroup createChoiceGroup(String labelIn,
            int choiceTypeIn) {
        ChoiceGroupItem theChoiceItem = new ChoiceGroupItem();
        theChoiceItem.choiceGroup = new ChoiceGroup(labelIn, choiceTypeIn);
        return theChoiceItem;
    }

    public final IChoiceGroup createChoiceGroupWithItems(String labelIn,
            int choiceTypeIn, String[] stringItemsIn, IImage[] imageElementsIn) {
        ChoiceGroupItem theChoiceItem = new ChoiceGroupItem();        
        // The strings are copied into the group in order, so element i of stringItemsIn becomes
        // choice index i.
        theChoiceItem.choiceGroup = new ChoiceGroup(labelIn, Choice.POPUP, stringItemsIn, null);
        return theChoiceItem;
    }

    public final IStringItem createStringItem(String labelIn, String valueIn) {
        StringItemWrapper theStringItem = new StringItemWrapper();
        theStringItem.stringItem = new StringItem(labelIn, valueIn);
        return theStringItem;
    }
}
