package com.evsator.ui;

import com.evsator.cache.CityMatch;
import com.evsator.collections.Log;
import com.evsator.collections.TrafficUtils;
import com.evsator.translation.Translation;

import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;

/**
 * Form to allow display of a trace information and feedback on it from the
 * user.
 */
public final class TraceSummaryForm implements Screen, Runnable, CommandListener,
	ItemStateListener {

	/**
	 * Command to return to the parent screen.
	 */
	private static final Command backCommand = new Command(
	Translation.get(48), Command.OK, 1);

	/**
	 * Command to confirm the trace.
	 */
	private static final Command acceptCommand = new Command(
	Translation.get(73), Command.ITEM, 1);

	/**
	 * Command to reject the trace.
	 */
	private static final Command declineCommand = new Command(
	Translation.get(74), Command.ITEM, 1);

	/**
	 * Command to call the phone number of the trace.
	 */
	private static final Command callCommand = new Command(
	Translation.get(75), Command.ITEM, 1);

	/**
	 * Command to open the website of the trace.
	 */
	private static final Command websiteCommand = new Command(
	Translation.get(76), Command.ITEM, 1);

	/**
	 * Command to use the attached file of the trace.
	 */
	private static final Command useCommand = new Command(
	Translation.get(77), Command.ITEM, 1);

	/**
	 * Command to download the attached image of the trace.
	 */
	private static final Command downloadCommand = new Command(
	Translation.get(78), Command.ITEM, 1);

	/**
	 * Command to ignore the attached file of the trace.
	 */
	private static final Command ignoreCommand = new Command(
	Translation.get(79), Command.ITEM, 1);

	/**
	 * The Form which contains the details.
	 */
	private Form form;

	/**
	 * Display on which to draw the screen.
	 */
	private Display display;

	/**
	 * Application controller.
	 */
	private AppController controller;

	/**
	 * The traceInfo which is summarized on this form.
	 */
	public CityMatch traceInfo;

	/**
	 * Set the display and controller used by the form.
	 * 
	 * @param disp
	 *            Display on which to draw the screen.
	 * @param appCont
	 *            Application controller.
	 */
	public final void show(final Display disp, final AppController appCont) {
		controller = appCont;
		display = disp;
	}

	/**
	 * Nothing to release here.
	 */
	public final void dispose() {
	}

	/**
	 * Loop to draw the screen is a different thread than the input engine.
	 */
	public final void run() {
		// typeIndex indexes poiTypeNames and poiTypeGroups, and its group indexes groupNames. All
		// must be in range or this throws. From 1024 on it is a TomTom POI file: its category is
		// field typeIndex - 1024 of tomtomList.
		form = new Form(Translation.get(80));

		Item entry;
		if (traceInfo.typeIndex < 1024) {
			entry = new StringItem(Translation.get(81),
				AppConfig.groupNames[AppConfig.poiTypeGroups[traceInfo.typeIndex]]);
			form.append(entry);

			entry = new StringItem(Translation.get(82),
				AppConfig.poiTypeNames[traceInfo.typeIndex]);
			form.append(entry);
		} else {
			form.append(new StringItem(Translation.get(81), "TTPOI"));
			form.append(new StringItem(Translation.get(82),
				TrafficUtils.getField(AppConfig.tomtomList, traceInfo.typeIndex - 1024)));
		}

		// Start with description
		if ((traceInfo.nameB != null) && (traceInfo.nameB.length() > 0)) {
			entry = new StringItem(Translation.get(83), traceInfo.nameB);
			form.append(entry);
		}

		if ((traceInfo.address != null) && (traceInfo.address.length() > 0)) {
			entry = new StringItem(Translation.get(84), traceInfo.address);
			form.append(entry);
		}

		if ((traceInfo.nameC != null) && (traceInfo.nameC.length() > 0)) {
			entry = new StringItem(Translation.get(85), traceInfo.nameC);
			form.append(entry);
		}

		if ((traceInfo.tag != null) && (traceInfo.tag.length() > 0)) {
			entry = new StringItem(Translation.get(86), traceInfo.tag);
			form.append(entry);
		}

		if ((traceInfo.phoneNumber != null) && (traceInfo.phoneNumber.length() > 0)) {
			entry = new StringItem(Translation.get(87), traceInfo.phoneNumber);
			form.append(entry);
		}

		if ((traceInfo.kind > 0))  {
			// The rating is stored in tenths and shown with integer division, so 47 shows as "4".
			// A zero or negative rating is hidden.
			entry = new StringItem(Translation.get(88), Integer.toString(traceInfo.kind / 10));
			form.append(entry);
		}

		if ((traceInfo.websiteUrl != null) && (traceInfo.websiteUrl.length() > 0)) {
			entry = new StringItem(Translation.get(89), traceInfo.websiteUrl);
			form.append(entry);
		}
		if ((traceInfo.imagePath != null) && (traceInfo.imagePath.length() > 0)) {
			entry = new StringItem(Translation.get(90), traceInfo.imagePath);
			form.append(entry);
		}


		form.addCommand(backCommand);
		form.addCommand(acceptCommand);
		form.addCommand(declineCommand);
		// Command checks need length greater than 1, while display checks need greater than 0. A
		// one-character value is shown but gets no command.
		if ((traceInfo.imagePath != null) && (traceInfo.imagePath.length() > 1)) {
			// "Use" is offered while the image is not yet cached; once it is cached, "ignore" is
			// offered instead.
			if (!TrafficUtils.fileExists(TrafficUtils.getCacheFilePath(traceInfo.imagePath))) {
				form.addCommand(useCommand);
			} else {
					form.addCommand(ignoreCommand);
			}
		}
		if ((traceInfo.downloadPath != null) && (traceInfo.downloadPath.length() > 1)) {
			if (!TrafficUtils.fileExists(TrafficUtils.getCacheFilePath(traceInfo.downloadPath))) {
				form.addCommand(downloadCommand);
			} else {
				// An already cached download is shown at once instead of offering the download
				// command.
				showImage(traceInfo.downloadPath);
			}
		}
		if ((traceInfo.websiteUrl != null) && (traceInfo.websiteUrl.length() > 0)) {
			form.addCommand(websiteCommand);
		}
		if ((traceInfo.phoneNumber != null) && (traceInfo.phoneNumber.length() > 1)) {
			form.addCommand(callCommand);
		}

		form.setCommandListener(this);
		// The form becomes current only after all items, commands and the listener are in place.
		display.setCurrent(form);
	}

	/* (non-Javadoc)
	 * @see javax.microedition.lcdui.ItemStateListener#itemStateChanged(javax.microedition.lcdui.Item)
	 */
	public void itemStateChanged(Item item) {
		
	}
	
	/**
	 * Load the attached image and append it to the form display.
	 * @param fileName
	 */
	private void showImage(String fileName) {
		// Any failure to open or decode the file is printed and leaves the form unchanged.
		InputStream istream = null;
		try {
			istream = TrafficUtils.openStream(TrafficUtils.getCacheFilePath(fileName));
			Image image = Image.createImage(istream);
			if (image == null) {
				return;
			}
			form.append(image);
		} catch (Exception ex) {
			System.out.println("Exception" + ex.getMessage());
		} finally {
			if (istream != null) {
				try {
					istream.close();
				} catch (Exception ex) {
					System.out.println("Exception" + ex.getMessage());
				}
			}
		}
	}

	/**
	 * Handle the commands on the screen.
	 * 
	 * @param command
	 *            Command selected by the user.
	 * @param displayable
	 *            Displayable object on which the commmand was "issued" from.
	 */
	public final void commandAction(final Command command,
		final Displayable displayable) {
		// Only one command can match. The use and download commands are tested after this chain.
		if (command == backCommand) {
			controller.goBack();
		} else {
			if (command == acceptCommand) {
				controller.returnFromFeedback(true);
			} else {
				if (command == declineCommand) {
					controller.returnFromFeedback(false);
				} else {
					if (command == callCommand) {
						try {
							controller.midlet.platformRequest("tel:"
									+ traceInfo.phoneNumber);
						} catch (Exception ex) {
							System.out.println(ex.getMessage());
						}
					} else {
						if (command == websiteCommand) {
							// The URL is logged only in offline mode.
							if (AppConfig.offlineMode) Log.debug("opening website : " + traceInfo.websiteUrl);
							try {
								if (traceInfo.websiteUrl.startsWith("http://") || traceInfo.websiteUrl.startsWith("https://")) {
										controller.midlet.platformRequest(traceInfo.websiteUrl);
								} else {
									controller.midlet.platformRequest("http://" + traceInfo.websiteUrl);
								}
							} catch (Exception ex) {
								if (AppConfig.offlineMode) Log.debug("Exception doing platform request : " + ex.getMessage());
								System.out.println(ex.getMessage());
							}
						} else {
							if (command == ignoreCommand) {
								controller.showMessage(traceInfo.imagePath, false);
							}
						}
					}
				}
			}
		}
		if (command == (useCommand)) {
			controller.showMessage(traceInfo.imagePath, true);
		}
		// Run the download linked to this reference.
		if (command == (downloadCommand)) {
			// A return of 0 counts as success and shows the image; any other value leaves the form
			// as it was. The download runs on the thread that delivered the command.
			if (TrafficUtils.downloadFile(traceInfo.downloadPath, 
				TrafficUtils.getCacheFilePath(traceInfo.downloadPath)) == 0)
			{
				showImage(traceInfo.downloadPath);
			}
		}
	}
}
