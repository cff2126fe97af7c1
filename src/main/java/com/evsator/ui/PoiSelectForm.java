/*
 * Shows the points of interest nearest to position in an exclusive list with a search field, and
 * hands the chosen one to the controller. run builds the Form once and fills it through
 * loadPoiList, which resets the shared PoiListBuilder, requests server records of the types in
 * filterText, merges records from the local files listed in lastQuery, and appends one label per
 * list node. syncSelection maps the selected index back to a node by walking the builder's list,
 * so that list must still be the one shown; findPois resets the same builder and replaces it.
 * position must be set before run.
 */
package com.evsator.ui;

import com.evsator.collections.Connection2;
import com.evsator.cache.CityMatch;
import com.evsator.cache.GeoPoint2;
import com.evsator.cache.PoiMessage;
import com.evsator.translation.Translation;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class PoiSelectForm implements Screen, Runnable,
		CommandListener, ItemStateListener {
	private static final Command selectCommand = new Command(Translation
			.get(124), Command.ITEM, 2);
	private static final Command searchCommand = new Command(Translation
			.get(125), Command.ITEM, 2);
	/**
	 * This OK command confirms the selection and advances the controller.
	 */
	private static final Command cancelCommand = new Command(Translation
			.get(126), Command.OK, 0);
	private static final Command backCommand = new Command(Translation
			.get(1), Command.CANCEL, 2);
	private static final Command mapCommand = new Command(Translation
			.get(127), Command.ITEM, 2);
	private Form form = null;
	private ChoiceGroup poiChoices = new ChoiceGroup("", ChoiceGroup.EXCLUSIVE);
	/**
	 * Static, so every instance reads the field created by whichever form was built last.
	 */
	private static TextField searchField;
	private Display display;
	private AppController controller;
	public String filterText = "";
	public String lastQuery = "";
	public GeoPoint2 position;
	private PoiListBuilder poiFinder = new PoiListBuilder(this);

	public final void show(Display display, AppController controller) {
		this.controller = controller;
		this.display = display;
	}

	public final void dispose() {}

	public final void run() {
		System.out.println("Entering activate selectPOI");
		// Built on the first run only; later runs reshow the same Form and results until a search
		// reloads them.
		if (form == null) {
			form = new Form(Translation.get(128));
			form.addCommand(selectCommand);
			form.addCommand(cancelCommand);
			form.addCommand(backCommand);
			form.addCommand(mapCommand);
			form.setCommandListener(this);
			form.setItemStateListener(this);
			loadPoiList(15, null);
			form.addCommand(searchCommand);
			searchField = new TextField(Translation.get(129), "", 20, TextField.ANY);
			form.append(searchField);
			form.append(poiChoices);
		}
		display.setCurrent(form);
	}

	/**
	 * Returns the head of the builder's list as it stands when send returns; count and prefix
	 * apply as in loadPoiList, but local files are not read.
	 */
	public final CityMatch findPois(GeoPoint2 origin, String typeKey, int number,
			String filter) {
		poiFinder.reset();
		poiFinder.outputBuffer = origin.searchTree(10000);
		poiFinder.typeKey = typeKey;
		poiFinder.origin = origin;
		poiFinder.maxCount = number;
		poiFinder.filterPrefix = filter;
		new Connection2().send(new PoiMessage(), AppConfig
				.getMapPath(), poiFinder.outputBuffer, 0,1, poiFinder);
		return poiFinder.head;
	}

	private void loadPoiList(int number, String filter) {
		poiFinder.reset();
		poiChoices.deleteAll();
		poiFinder.outputBuffer = this.position.searchTree(10000);
		poiFinder.typeKey = filterText;
		poiFinder.origin = this.position;
		poiFinder.maxCount = number;
		poiFinder.filterPrefix = filter;
		new Connection2().send(new PoiMessage(), AppConfig
				.getMapPath(), poiFinder.outputBuffer, 0,1, poiFinder);
		// Local records merge into the same sorted, capped list as the server's.
		poiFinder.buildFromFiles();
		// Items are appended in list order, so choice index i is the i-th node from head.
		for (CityMatch poiItem = poiFinder.head; poiItem != null; poiItem = poiItem.next)
			this.poiChoices
					.append(Translation.doCharMap(choiceLabel(poiItem)),
							null);
	}

	// Builds the list label: name (or type name) followed by the distance in metres.
	private String choiceLabel(CityMatch poiItem) {
		// A node with a null name, a type name "Station" and distance 420 gives "Station 420 m";
		// with no usable name or type name the label is " 420 m".
		String displayText = "";
		if (poiItem.name != null)
			displayText += poiItem.name;
		if (displayText.length() == 0 && poiItem.typeIndex < AppConfig.poiTypeNames.length && AppConfig.poiTypeNames[poiItem.typeIndex] != null)
			displayText += AppConfig.poiTypeNames[poiItem.typeIndex];
		displayText += " " + poiItem.distance + " m";
		return displayText;
	}

	public final void itemStateChanged(Item changedItem) {
	}

	public final void moveSelection(boolean movingDown) {
		// At either end of the list nothing changes and the controller's selection is not updated.
		int selectedIndex = this.poiChoices.getSelectedIndex();
		if (movingDown) {
			if (selectedIndex < this.poiChoices.size() - 1) {
				selectedIndex++;
				this.poiChoices.setSelectedIndex(selectedIndex, true);
				syncSelection();
				return;
			}
		} else {
			if (selectedIndex > 0) {
				selectedIndex--;
				this.poiChoices.setSelectedIndex(selectedIndex, true);
				syncSelection();
				return;
			}
		}
	}

	private void syncSelection() {
		// With an empty list the index is -1, the loop does not run, and selectedPoint becomes the
		// null head.
		int selectedIndex = this.poiChoices.getSelectedIndex();
		CityMatch poiItem = poiFinder.head;
		for (int i = 0; i < selectedIndex; i++)
			poiItem = poiItem.next;
		this.controller.selectedPoint = poiItem;
	}

	public final void commandAction(Command actionTriggered, Displayable source) {
		if (actionTriggered == cancelCommand) {
			syncSelection();
			this.controller.advanceStateMachine();
		} else if (actionTriggered == backCommand) {
			this.controller.goBack();
		} else if (actionTriggered == selectCommand) {
			syncSelection();
			this.controller.showFeedbackForm();
		} else if (actionTriggered == mapCommand) {
			this.controller.showPoiAt(position, filterText);
		} else if (actionTriggered == searchCommand) {
			// A search shows up to 45 matches for the typed prefix instead of the initial 15.
			loadPoiList(45, searchField.getString());
		}
	}
}
