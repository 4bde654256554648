/*
 * Runs the game client as an applet either inside a browser or under a standalone launcher,
 * selected by whether resources is already set when init runs. In a browser, init takes the host
 * from the code base and loads resources by URL. Standalone, getParameter answers from key=value
 * lines read out of data/client.cfg. start spawns a thread whose run builds the root pane and
 * controller, then sets running. Until then, paint shows loading text on black. JavaScript calls
 * for the status bar and clipboard pass through evalScript.
 */
package game;

import app.control.GameController;

import app.util.Table;
import app.util.AppletUtil;
import app.ui.RootPane;
import app.resource.ResourceLoader;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class GameApplet extends Applet implements Runnable {
	ResourceLoader resources;
	private GameController controller;
	private RootPane gamePanel;
	private Rectangle bounds = new Rectangle();
	boolean inBrowser;
	String host = "127.0.0.1";
	int port = 12345;
	private boolean running;
	/**
	 * Lines drawn by paint until running becomes true; init may replace them from the loadGameText
	 * parameter.
	 */
	private String loadingText[] = {
			"资源正在加载中......",
			"",
			"如果30秒后您还无法进入游戏，请关闭所有浏览器，重新登录！",
			"如有疑问，请至官网论坛联系客服处理。"
		};
	private Table parameters = new Table();

	public void init() {
		System.out.println("init client");

		// A standalone launcher assigns resources, host and port before calling init, so this
		// branch runs only in a browser.
		if (resources == null) {
			inBrowser = true;
			AppletUtil.register(this);

			host = getCodeBase().getHost();

			String portString;
			// Only values longer than three characters are parsed, so "8080" replaces the default
			// port while "80" keeps it.
			if ((portString=getParameter("port")) != null && portString.length()>3)
				port = Integer.parseInt(portString);
			resources = new app.resource.UrlResourceLoader(getCodeBase());
		}

		String loadGameText;
		if ((loadGameText=getParameter("loadGameText")) != null && !loadGameText.isEmpty()) {
			// The parameter separates lines with the literal text /n, so "a/nb" gives two lines.
			loadingText = loadGameText.split("/n");
		}

		setLayout(null);
		GameApplet _this = this;

		// Outside a browser, parameters come from key=value lines in data/client.cfg
		byte[] cfg=null;
		if ((cfg=resources.loadBytes("data/client.cfg"))!=null) {
			String[] cfgStr = AppletUtil.split((new String(cfg)),"\r\n");

			for(int i=0; i<cfgStr.length; i++) {
				String[] s = AppletUtil.split(cfgStr[i],"=");
				// Each line gives the key in s[0] and the value in s[1], so every line is expected
				// to hold an equals sign.
				_this.parameters.put(s[0], s[1]);
			}
		}
	}

	public String getParameter(String parameter) {
		// The mayscript query answers true in both modes.
		if (parameter.equals("mayscript")) {
			return "true";
		}

		if (!inBrowser) {
			return (String)parameters.get(parameter);
		} else {
			return super.getParameter(parameter);
		}
	}

	public String getAppletInfo() {
		String returnValue = "";

		returnValue = System.getProperty("java.version");

		return returnValue;
	}

	public final String getHost2() {
		return host;
	}

	public final int getPort() {
		return port;
	}

	/**
	 * Width and height come from the rectangle recorded by setBounds, not from the component's own
	 * size.
	 */
	public int getWidth() {
		return bounds.width;
	}

	public int getHeight() {
		return bounds.height;
	}

	public final boolean isInBrowser() {
		return inBrowser;
	}

	public final void openUrl(String url) {
		try {
			if (inBrowser) {
				java.net.URL anUrl = new java.net.URL(url);
				getAppletContext().showDocument(anUrl, "_blank");
			} else {
				// Standalone client: launch Internet Explorer from drive C or D
				File f = new File("C:\\Program Files\\Internet Explorer\\IEXPLORE.EXE");
				if (!f.exists()) {
					f = new File("D:\\Program Files\\Internet Explorer\\IEXPLORE.EXE");
				}
				Runtime.getRuntime().exec(f.getAbsolutePath()+" "+url);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void run() {
		gamePanel = new RootPane();
		gamePanel.resetFrameRate(40);
		Dimension size = getSize();
		gamePanel.setBounds(0, 0, size.width, size.height);
		add(gamePanel);

		// The panel is added before the controller is built because the controller receives it.
		controller = new GameController(this, gamePanel);
		controller.initialize();
		controller.start();

		// Set only after the controller has started, so paint switches from the loading text to
		// the game panel.
		running = true;

		repaint();

		if (inBrowser)
			evalScript("top.defaultStatus=top.document.title;");
	}

	public void start() {
		System.out.println("start client");
		new Thread(this).start();
	}

	public void stop() {
		System.out.println("stop client");
		controller.stop();

		running = false;
	}

	public final ResourceLoader getResources() {
		return this.resources;
	}

	/**
	 * Clips the region to the applet bounds and paints at once instead of scheduling an update.
	 * With width 1008, x=-10 and width 50 become x=0 and width 40. A region lying wholly outside
	 * is dropped.
	 */
	public void repaint(long tm, int x, int y, int width, int height) {
		if (x >= getWidth() || y >= getHeight() || x + width <= 0 || y + height <= 0) {
			return;
		}

		if (x < 0) {
			width += x;
			x = 0;
		}

		if (y < 0) {
			height += y;
			y = 0;
		}

		if (x + width > getWidth()) {
			width = getWidth() - x;
		}

		if (y + height > getHeight()) {
			height = getHeight() - y;
		}

		Graphics graphics;
		if ((graphics = getGraphics()) != null) {
			graphics.setClip(x, y, width, height);
			paint(graphics);
			graphics.dispose();
		}
	}

	public void paint(Graphics graphics) {
		if (running) {
			gamePanel.paint(graphics);
		} else {
			graphics.setColor(Color.black);
			graphics.fillRect(0, 0, 65535, 65535);
			graphics.setColor(new Color(16448000));
			int fontSize = 14;
			graphics.setFont(new Font("TimesRoman", 0, fontSize));
			for (int line = 0; line < loadingText.length; line++) {
				// Text starts 160 pixels left of centre and is centred vertically. With four lines
				// and height 780, baselines fall at 342, 360, 378 and 396.
				graphics.drawString(loadingText[line], getWidth() / 2 - 160, getHeight() / 2 + line * 18 - 12 * loadingText.length);
			}
		}
	}

	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		bounds.setBounds(x, y, width, height);
	}

	/**
	 * Component.update normally clears the background before painting, and this override skips
	 * that clearing.
	 */
	public void update(Graphics graphics) {
		paint(graphics);
	}

	public final String readClipboard() {
		try {
			JSObject jso = JSObject.getWindow(this);
			// The script stores the text in a window variable, which is then read back as a
			// member; any JSException yields an empty string.
			evalScript("var clipboardText=clipboardData.getData('Text');");
			return String.valueOf(jso.getMember("clipboardText"));
		} catch (JSException jse) {
			jse.printStackTrace();
		}
		return "";
	}

	public final void writeClipboard(String text) {
		evalScript("clipboardData.setData(\"Text\",\""+escapeScriptString(text)+"\");");
	}

	// Escapes text for use inside a double-quoted JavaScript string literal
	private static String escapeScriptString(String text) {
		if (text == null) {
			return "null";
		}
		// Backslashes are escaped first so the backslashes added later are not doubled again; a"b
		// becomes a\"b.
		return text.replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("\r", "\\r").replace("\n", "\\n");
	}

	/**
	 * Any failure is printed and gives a null result.
	 */
	private final Object evalScript(String code) {
		Object result=null;
		try {
			JSObject jso = JSObject.getWindow(this);
			result = jso.eval(code);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
