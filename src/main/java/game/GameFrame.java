/*
 * Starts the standalone client. It reads host:, port:, url: and title: arguments, picks a file or
 * URL resource loader, and builds a fixed-size frame around a ScaledGameApplet before configuring
 * and starting that applet. The frame is sized as a multiplier of a 1008x780 logical canvas. A
 * multiplier is accepted only if it is in the fixed list and the scaled size plus the frame insets
 * fits the screen work area. The chosen multiplier is stored as "v2=<value>" in
 * settings/window-scale.txt. The public static methods act on activeFrame, the frame set during
 * startup.
 */
package game;

import app.resource.UrlResourceLoader;
import app.resource.ResourceLoader;
import app.resource.FileResourceLoader;

import java.awt.AWTEvent;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;

public class GameFrame extends Frame {
	private static final int LOGICAL_WIDTH = 1008;
	private static final int LOGICAL_HEIGHT = 780;
	private static final double DEFAULT_MULTIPLIER = 2.0;
	private static final double[] MULTIPLIERS =
			new double[] { 1.0, 1.25, 1.5, 1.75, 2.0, 2.5, 3.0 };
	private static final String LAYOUT_MARKER = "ANYING_LOGICAL_CANVAS_1008X780";
	private static final String WINDOW_SCALE_MARKER =
			"ANYING_PLAYER_WINDOW_SCALE_CHOICES_V2";
	private static GameFrame activeFrame;

	private Rectangle workArea;
	private Insets frameInsets;
	private double windowMultiplier = DEFAULT_MULTIPLIER;
	private ScaledGameApplet scaledApplet;

	private GameFrame(String title) {
		super(title);
		enableEvents( AWTEvent.WINDOW_EVENT_MASK );
	}
	protected void processWindowEvent(WindowEvent e) {
		// Closing the window ends the whole process before normal event handling runs.
		if (e.getID() == WindowEvent.WINDOW_CLOSING
				|| e.getID() == WindowEvent.WINDOW_CLOSED)
			System.exit(0);
		super.processWindowEvent(e);
	} 

	public static void main(String args[]) {
		ClientDiagnostics.install();
		try {
			run(args);
		} catch (Throwable t) {
			ClientDiagnostics.fatal(t);
		}
	}

	private static void run(String args[]) throws Exception {
		String host = "127.0.0.1";
		int port = 12345;
		String title = "客户端";
		String url = "";
		for(int i=0; i<args.length; i++) {
			String arg = args[i];
			if (arg.startsWith("host:"))
				host = arg.substring(arg.indexOf(':')+1);
			else if (arg.startsWith("port:"))
				port = Integer.parseInt(arg.substring(arg.indexOf(':')+1));
			else if (arg.startsWith("url:"))
				url = arg.substring(arg.indexOf(':')+1);
			else if (arg.startsWith("title:"))
				title = arg.substring(arg.indexOf(':')+1);
		}

		// Without a url argument, resources are read from the working directory
		ResourceLoader loader = (
				(url.length()==0) ?
						new FileResourceLoader(new File(System.getProperty("user.dir"))) :
						new UrlResourceLoader(new URL(url)));

		GameFrame frame = new GameFrame(title);
		frame.workArea = GraphicsEnvironment.getLocalGraphicsEnvironment()
				.getMaximumWindowBounds();
		frame.setResizable(false);
		// The native peer must exist before getInsets reports real border sizes, and fits and
		// applyWindowMultiplier depend on those insets.
		frame.addNotify();
		frame.frameInsets = frame.getInsets();
		frame.scaledApplet = new ScaledGameApplet(1.0);
		frame.scaledApplet.resources = loader;
		frame.add(frame.scaledApplet,"Center");
		activeFrame = frame;
		// A stored value is applied without rewriting the file. A missing file yields the default.
		// An unreadable or invalid value yields -1, which fits rejects, so the best fitting
		// multiplier is applied and saved instead.
		if (!frame.applyWindowMultiplier(loadWindowMultiplier(), false))
			frame.applyWindowMultiplier(frame.bestAvailableMultiplier(), true);
		java.io.File iconFile = new java.io.File(System.getProperty("user.dir"),
				"image/brand/anying-icon.png");
		if (iconFile.isFile())
			frame.setIconImage(java.awt.Toolkit.getDefaultToolkit()
					.getImage(iconFile.getAbsolutePath()));
		frame.setVisible(true);

		// These are set after the frame is shown but before init; because resources is already
		// assigned, init skips its browser branch.
		frame.scaledApplet.inBrowser = false;
		frame.scaledApplet.host = host;
		frame.scaledApplet.port = port;
		
		frame.scaledApplet.init();
		frame.scaledApplet.start();
		ClientDiagnostics.info("client-ready scale="
				+ frame.scaledApplet.getRenderScale() + " multiplier="
				+ frame.windowMultiplier + " logical=" + LOGICAL_WIDTH + "x"
				+ LOGICAL_HEIGHT + " workArea=" + frame.workArea.width + "x"
				+ frame.workArea.height);
	}

	public static boolean setWindowMultiplier(double multiplier) {
		GameFrame frame = activeFrame;
		return frame != null && frame.applyWindowMultiplier(multiplier, true);
	}

	public static boolean isWindowMultiplierAvailable(double multiplier) {
		GameFrame frame = activeFrame;
		return frame != null && frame.fits(multiplier);
	}

	/**
	 * Counts the fitting entries first, then fills an array of exactly that size in ascending
	 * order. Without an active frame, only the default is returned.
	 */
	public static double[] availableWindowMultipliers() {
		GameFrame frame = activeFrame;
		if (frame == null)
			return new double[] { DEFAULT_MULTIPLIER };
		int count = 0;
		for (int i = 0;i < MULTIPLIERS.length;i++) {
			if (frame.fits(MULTIPLIERS[i]))
				count++;
		}
		double[] result = new double[count];
		int index = 0;
		for (int i = 0;i < MULTIPLIERS.length;i++) {
			if (frame.fits(MULTIPLIERS[i]))
				result[index++] = MULTIPLIERS[i];
		}
		return result;
	}

	public static boolean isSupportedWindowMultiplier(double multiplier) {
		for (int i = 0;i < MULTIPLIERS.length;i++) {
			// Exact equality is used, so only the listed values such as 1.5 pass, while 1.6 fails.
			if (MULTIPLIERS[i] == multiplier)
				return true;
		}
		return false;
	}

	public static int scaledPixels(int logicalSize, double multiplier) {
		// Rounds to the nearest pixel, so 1008 at 1.25 gives 1260 and 780 at 1.75 gives 1365.
		return (int)Math.round((double)logicalSize * multiplier);
	}

	public static double parseStoredWindowMultiplier(String value) {
		// "v2=1.5" gives 1.5, while "1.5", "v2=1.6" or an unparsable number give -1.
		if (value == null || !value.startsWith("v2="))
			return -1.0;
		try {
			double multiplier = Double.parseDouble(value.substring(3).trim());
			return isSupportedWindowMultiplier(multiplier) ? multiplier : -1.0;
		} catch (Exception e) {
			return -1.0;
		}
	}

	// Largest multiplier that fits, preferring the default one when it fits
	private double bestAvailableMultiplier() {
		// The scan runs in ascending order and returns the default as soon as it fits, so 2.5 and
		// 3.0 are never picked here. If nothing fits, 1.0 is returned.
		double best = 1.0;
		for (int i = 0;i < MULTIPLIERS.length;i++) {
			double multiplier = MULTIPLIERS[i];
			if (fits(multiplier))
				best = multiplier;
			if (multiplier == DEFAULT_MULTIPLIER && fits(multiplier))
				return multiplier;
		}
		return best;
	}

	private boolean fits(double multiplier) {
		if (!isSupportedWindowMultiplier(multiplier))
			return false;
		int contentWidth = scaledPixels(LOGICAL_WIDTH, multiplier)
				+ frameInsets.left + frameInsets.right;
		int contentHeight = scaledPixels(LOGICAL_HEIGHT, multiplier)
				+ frameInsets.top + frameInsets.bottom;
		// At 2.0 the content is 2016x1560 plus insets, which exceeds a 1920x1040 work area, so
		// that multiplier is rejected there.
		return contentWidth <= workArea.width && contentHeight <= workArea.height;
	}

	private boolean applyWindowMultiplier(double multiplier, boolean persist) {
		if (!fits(multiplier))
			return false;
		int contentWidth = scaledPixels(LOGICAL_WIDTH, multiplier);
		int contentHeight = scaledPixels(LOGICAL_HEIGHT, multiplier);
		int frameWidth = contentWidth + frameInsets.left + frameInsets.right;
		int frameHeight = contentHeight + frameInsets.top + frameInsets.bottom;
		// The render scale is updated before the frame is resized and centred in the work area, so
		// the new layout uses it.
		scaledApplet.setRenderScale(multiplier);
		setBounds(workArea.x + Math.max(0, (workArea.width - frameWidth) / 2),
				workArea.y + Math.max(0, (workArea.height - frameHeight) / 2),
				frameWidth, frameHeight);
		validate();
		repaint();
		windowMultiplier = multiplier;
		if (persist)
			saveWindowMultiplier(multiplier);
		ClientDiagnostics.info("window-scale multiplier=" + multiplier
				+ " content=" + contentWidth + "x" + contentHeight);
		return true;
	}

	private static java.io.File windowScaleFile() {
		return new java.io.File(new java.io.File(System.getProperty("user.dir"),
				"settings"), "window-scale.txt");
	}

	private static double loadWindowMultiplier() {
		java.io.File file = windowScaleFile();
		if (!file.isFile())
			return DEFAULT_MULTIPLIER;
		java.io.BufferedReader reader = null;
		try {
			reader = new java.io.BufferedReader(new java.io.FileReader(file));
			// Only the first line of the file is read.
			return parseStoredWindowMultiplier(reader.readLine());
		} catch (Exception e) {
			return -1.0;
		} finally {
			try {
				if (reader != null)
					reader.close();
			} catch (Exception ignored) {
			}
		}
	}

	// Writes to a temporary file first, then replaces the stored setting
	private static void saveWindowMultiplier(double multiplier) {
		java.io.File file = windowScaleFile();
		java.io.File directory = file.getParentFile();
		if (!directory.isDirectory() && !directory.mkdirs()) {
			ClientDiagnostics.info("window-scale settings directory failed");
			return;
		}
		java.io.File temporary = new java.io.File(directory,
				"window-scale.tmp");
		java.io.FileWriter writer = null;
		try {
			writer = new java.io.FileWriter(temporary, false);
			writer.write("v2=");
			writer.write(Double.toString(multiplier));
			writer.write("\n");
			writer.close();
			// Clearing the writer after a successful close keeps the finally block from closing it
			// a second time.
			writer = null;
			// The old file is deleted before the rename because renameTo may fail when the target
			// exists. On any failure the temporary file is removed and the previous setting is not
			// restored.
			if (file.exists() && !file.delete())
				throw new Exception("cannot replace old setting");
			if (!temporary.renameTo(file))
				throw new Exception("cannot commit setting");
		} catch (Exception e) {
			ClientDiagnostics.info("window-scale setting not saved: "
					+ e.toString());
			temporary.delete();
		} finally {
			try {
				if (writer != null)
					writer.close();
			} catch (Exception ignored) {
			}
		}
	}
}
