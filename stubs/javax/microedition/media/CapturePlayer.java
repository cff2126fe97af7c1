package javax.microedition.media;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;

import org.microemu.DisplayComponent;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Stand-in for the phone's camera and microphone (JSR-135 "capture://" players), which
 * MicroEmulator lacks: its Manager.createPlayer(String) always returns null. createPlayer gives a
 * capture player for "capture://..." locators and leaves every other locator to Manager.
 * <ul>
 * <li>VideoControl: the "camera" films a drawn scene (sky, road, a moving sign and the clock).
 * With USE_DIRECT_VIDEO on a Canvas the frame is drawn over the canvas at the display location,
 * after each repaint of the emulator window (nothing is drawn when there is no window), and
 * getSnapshot encodes the frame being shown (JPEG, or PNG when the type names png).</li>
 * <li>RecordControl: the "microphone" hears a 440 Hz tone; commit() writes the recorded time as
 * an 8 kHz 8-bit mono WAV to the record location through the file connection (at most 10 min).</li>
 * </ul>
 */
public final class CapturePlayer implements Player, VideoControl, RecordControl, DisplayRepaintListener {
	private static final int RATE = 8000;
	private static final long MAX_RECORD_MS = 10 * 60 * 1000L;

	private final String locator;
	private final boolean video;
	private int state = UNREALIZED;
	private final Vector listeners = new Vector();

	// video
	private Canvas canvas;
	private DisplayComponent display;
	private int x, y, width = 160, height = 120;
	private boolean visible;
	private Thread ticker;

	// record
	private String recordLocation;
	private long recordStart = -1;
	private long recordedMs;

	private CapturePlayer(String locator) {
		this.locator = locator;
		this.video = locator.startsWith("capture://video") || locator.startsWith("capture://image")
				|| locator.startsWith("capture://devcam");
	}

	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (locator != null && locator.startsWith("capture://"))
			return new CapturePlayer(locator);
		return Manager.createPlayer(locator);
	}

	// ---- Player ----

	public void realize() throws MediaException {
		check();
		if (state < REALIZED)
			state = REALIZED;
	}

	public void prefetch() throws MediaException {
		realize();
		if (state < PREFETCHED)
			state = PREFETCHED;
	}

	public synchronized void start() throws MediaException {
		prefetch();
		if (state == STARTED)
			return;
		state = STARTED;
		if (video && ticker == null) {
			ticker = new Thread("capture preview") {
				public void run() {
					tick(this);
				}
			};
			ticker.setDaemon(true);
			ticker.start();
		}
		fire(PlayerListener.STARTED);
	}

	public synchronized void stop() throws MediaException {
		check();
		if (state == STARTED) {
			state = PREFETCHED;
			ticker = null;
			fire(PlayerListener.STOPPED);
		}
	}

	public void deallocate() {
		if (state == STARTED) {
			try {
				stop();
			} catch (MediaException e) {
			}
		}
		if (state == PREFETCHED)
			state = REALIZED;
	}

	public synchronized void close() {
		if (state == CLOSED)
			return;
		ticker = null;
		if (display != null)
			display.removeDisplayRepaintListener(this);
		state = CLOSED;
		fire(PlayerListener.CLOSED);
	}

	public long setMediaTime(long now) throws MediaException {
		check();
		return 0;
	}

	public long getMediaTime() {
		return TIME_UNKNOWN;
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		return video ? "video/rgb" : "audio/x-wav";
	}

	public void setLoopCount(int count) {
	}

	public void addPlayerListener(PlayerListener l) {
		if (l != null)
			listeners.addElement(l);
	}

	public void removePlayerListener(PlayerListener l) {
		listeners.removeElement(l);
	}

	public Control[] getControls() {
		return new Control[] { this };
	}

	public Control getControl(String type) {
		if (state == UNREALIZED || state == CLOSED)
			throw new IllegalStateException("player not realized");
		if (type.endsWith("VideoControl") || type.endsWith("GUIControl"))
			return video ? this : null;
		if (type.endsWith("RecordControl"))
			return this;
		return null;
	}

	private void check() throws MediaException {
		if (state == CLOSED)
			throw new IllegalStateException("player closed");
	}

	private void fire(String event) {
		for (int i = 0; i < listeners.size(); i++)
			((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, null);
	}

	// ---- VideoControl ----

	public Object initDisplayMode(int mode, Object arg) {
		if (mode == USE_DIRECT_VIDEO) {
			if (!(arg instanceof Canvas))
				throw new IllegalArgumentException("USE_DIRECT_VIDEO needs a Canvas");
			canvas = (Canvas) arg;
			width = canvas.getWidth();
			height = canvas.getHeight();
			display = findDisplay();
			if (display != null)
				display.addDisplayRepaintListener(this);
			return null;
		}
		if (mode == USE_GUI_PRIMITIVE)
			throw new IllegalArgumentException("only USE_DIRECT_VIDEO is offered");
		throw new IllegalArgumentException("display mode " + mode + " not offered");
	}

	public void setDisplayLocation(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void setDisplaySize(int width, int height) throws MediaException {
		if (width < 1 || height < 1)
			throw new IllegalArgumentException("size " + width + "x" + height);
		this.width = width;
		this.height = height;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		if (canvas != null)
			canvas.repaint();
	}

	/** The frame the camera shows now, encoded as JPEG (default) or PNG. */
	public byte[] getSnapshot(String imageType) throws MediaException {
		if (state == CLOSED || state == UNREALIZED)
			throw new IllegalStateException("camera not realized");
		String format = imageType != null && imageType.toLowerCase().indexOf("png") >= 0 ? "png" : "jpg";
		BufferedImage frame = render(width, height, System.currentTimeMillis());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			if (!ImageIO.write(frame, format, out))
				throw new MediaException("no " + format + " encoder");
		} catch (IOException e) {
			throw new MediaException(e.getMessage());
		}
		return out.toByteArray();
	}

	/** Draws the frame into the emulator's screen image after the canvas painted it. */
	public void repaintInvoked(MutableImage screen) {
		if (!visible || state != STARTED || canvas == null || !(screen instanceof J2SEMutableImage))
			return;
		synchronized (screen) {
			drawInto((J2SEMutableImage) screen);
		}
	}

	private void drawInto(J2SEMutableImage screen) {
		MIDletAccess ma = MIDletBridge.getMIDletAccess();
		if (ma == null || ma.getDisplayAccess() == null || ma.getDisplayAccess().getCurrent() != canvas)
			return;
		java.awt.Image image = screen.getImage();
		// A canvas smaller than the display is painted at the paintable area's corner.
		int ox = 0, oy = 0;
		DeviceDisplay dd = DeviceFactory.getDevice().getDeviceDisplay();
		if (dd instanceof J2SEDeviceDisplay) {
			J2SEDeviceDisplay jd = (J2SEDeviceDisplay) dd;
			if (canvas.getWidth() != jd.getDisplayRectangle().width || canvas.getHeight() != jd.getDisplayRectangle().height) {
				ox = jd.getDisplayPaintable().x;
				oy = jd.getDisplayPaintable().y;
			}
		}
		Graphics2D g = (Graphics2D) image.getGraphics();
		g.drawImage(render(width, height, System.currentTimeMillis()), ox + x, oy + y, null);
		g.dispose();
	}

	// Between the canvas' own repaints the frame is redrawn on the screen image only, so the
	// canvas is not made to paint (and reschedule its own repaints) four times a second.
	private void tick(Thread self) {
		while (ticker == self) {
			if (display != null)
				repaintInvoked(display.getDisplayImage());
			if (display instanceof Component)
				((Component) display).repaint();
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** The scene: sky, a road to the horizon, a sign drifting with time and the clock. */
	static BufferedImage render(int w, int h, long now) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		int horizon = h * 2 / 5;
		for (int row = 0; row < horizon; row++) {
			g.setColor(new Color(90 + row * 100 / Math.max(1, horizon), 150 + row * 60 / Math.max(1, horizon), 235));
			g.drawLine(0, row, w, row);
		}
		g.setColor(new Color(70, 140, 60));
		g.fillRect(0, horizon, w, h - horizon);
		g.setColor(new Color(80, 80, 85));
		g.fillPolygon(new int[] { w / 2 - 3, w / 2 + 3, w * 5 / 6, w / 6 }, new int[] { horizon, horizon, h, h }, 4);
		g.setColor(Color.WHITE);
		int dash = (int) (now / 100 % 20);
		for (int yy = horizon + dash; yy < h; yy += 20)
			g.fillRect(w / 2 - 1, yy, 3, 8);
		int signX = (int) (now / 40 % (w + 40)) - 20;
		g.setColor(new Color(200, 30, 30));
		g.fillOval(signX, horizon - 30, 20, 20);
		g.setColor(Color.BLACK);
		g.drawString(new SimpleDateFormat("HH:mm:ss").format(new Date(now)), 4, h - 6);
		g.dispose();
		return img;
	}

	private static DisplayComponent findDisplay() {
		try {
			Window[] windows = Window.getWindows();
			for (int i = 0; i < windows.length; i++) {
				DisplayComponent d = find(windows[i]);
				if (d != null)
					return d;
			}
		} catch (Throwable headless) {
		}
		return null;
	}

	private static DisplayComponent find(Component c) {
		if (c instanceof DisplayComponent)
			return (DisplayComponent) c;
		if (c instanceof Container) {
			Component[] kids = ((Container) c).getComponents();
			for (int i = 0; i < kids.length; i++) {
				DisplayComponent d = find(kids[i]);
				if (d != null)
					return d;
			}
		}
		return null;
	}

	// ---- RecordControl ----

	public void setRecordLocation(String locator) throws IOException, MediaException {
		if (recordStart >= 0)
			throw new IllegalStateException("recording");
		if (!locator.startsWith("file:"))
			throw new MediaException("record location must be a file: URL");
		recordLocation = locator;
		recordedMs = 0;
	}

	public void startRecord() {
		if (recordLocation == null)
			throw new IllegalStateException("no record location");
		if (recordStart < 0)
			recordStart = System.currentTimeMillis();
	}

	public void stopRecord() {
		if (recordStart >= 0) {
			recordedMs += System.currentTimeMillis() - recordStart;
			recordStart = -1;
		}
	}

	/** Writes what was heard between startRecord and stopRecord to the record location. */
	public void commit() throws IOException {
		stopRecord();
		if (recordLocation == null)
			throw new IllegalStateException("no record location");
		byte[] wav = wav(Math.min(recordedMs, MAX_RECORD_MS));
		FileConnection fc = (FileConnection) Connector.open(recordLocation, Connector.READ_WRITE);
		try {
			if (!fc.exists())
				fc.create();
			else
				fc.truncate(0);
			OutputStream os = fc.openOutputStream();
			os.write(wav);
			os.close();
		} finally {
			fc.close();
		}
		recordLocation = null;
	}

	static byte[] wav(long ms) {
		int n = (int) (ms * RATE / 1000);
		ByteArrayOutputStream out = new ByteArrayOutputStream(44 + n);
		out.write('R'); out.write('I'); out.write('F'); out.write('F');
		le(out, 36 + n, 4);
		out.write('W'); out.write('A'); out.write('V'); out.write('E');
		out.write('f'); out.write('m'); out.write('t'); out.write(' ');
		le(out, 16, 4);
		le(out, 1, 2); // PCM
		le(out, 1, 2); // mono
		le(out, RATE, 4);
		le(out, RATE, 4); // bytes per second
		le(out, 1, 2); // block align
		le(out, 8, 2); // bits
		out.write('d'); out.write('a'); out.write('t'); out.write('a');
		le(out, n, 4);
		for (int i = 0; i < n; i++)
			out.write(128 + (int) (40 * Math.sin(2 * Math.PI * 440 * i / RATE)));
		return out.toByteArray();
	}

	private static void le(ByteArrayOutputStream out, int v, int bytes) {
		for (int i = 0; i < bytes; i++)
			out.write(v >> (8 * i) & 0xff);
	}
}
