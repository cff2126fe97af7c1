package wt.api;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * Graph relies on setInit being called before paint, because paint uses the stored WtCommon. Both
 * handlers return false when the event is not consumed.
 */
public abstract interface WtSkinlet {

	/**
	 * Set the initial information as provided.
	 * @param theCommon
	 * @param params
	 */
	public void setInit(WtCommon theCommon, Hashtable params);

	/**
	 * Any paint opersations are called here
	 * @param canvas the display area is the view of the viewable canvas
	 */
	public void paint(Graphics canvas);

	/**
	 * Handle any commands sent to the item
	 * @param id the id of the command
	 * @param params hash of fields being sent with the command, may be empty
	 * @return true if processed, false if FW possible
	 */
	public boolean handleCommand(String id, Hashtable params);

	/**
	 * This handles a key press
	 * @param keyCode
	 * @return true if processed, false if FW possible
	 */
	public boolean handleKeyCode(int keyCode);


	/**
	 * Get the fields required by the plug in, this is needed for the system core
	 * to provide the data to the session.
	 */
	public String [] getTrackFields();

	/**
	 * Determine if the item is visible or not.
	 * @return true if visible else false.
	 */
	public boolean isVisible();
}
