package com.lunagames.pharo.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Engine core: global values loaded from /app.cfg, saved records, images, and the views with their
 * softkeys on one full-screen canvas, driven by a 50 ms frame timer.
 */
public abstract class App extends MIDlet {
	public static final int SYSTEMVIEW_NONE = -1;

	public static String APPID;
	public static int DISPLAYWIDTH;
	public static int DISPLAYHEIGHT;
	/** The display less the softkey bar. */
	public static int VIEWHEIGHT;

	static Hashtable globals = new Hashtable();
	static Hashtable images = new Hashtable();

	/** The running app, set at its first startApp. */
	static App app;
	/** The current view; null paints nothing and takes no input. */
	public static IView view;
	static int viewId = SYSTEMVIEW_NONE;

	Canvas canvas;
	Timer timer;

	protected void startApp() {
		if (canvas != null) {
			if (view != null) {
				view.resume();
			}
			return;
		}
		app = this;
		loadConfig();
		canvas = new ViewCanvas();
		canvas.setFullScreenMode(true);
		DISPLAYWIDTH = canvas.getWidth();
		DISPLAYHEIGHT = canvas.getHeight();
		VIEWHEIGHT = DISPLAYHEIGHT - Font.getDefaultFont().getHeight() - 2;
		onStart();
		Display.getDisplay(this).setCurrent(canvas);
		onViewChange(0, SYSTEMVIEW_NONE);
		final Runnable frame = new Runnable() {
			public void run() {
				IView v = view;
				if (v != null) {
					v.frame();
				}
				canvas.repaint();
			}
		};
		timer = new Timer();
		// Frames run serially with the key and pointer events, so neither sees the other half done.
		timer.schedule(new TimerTask() {
			public void run() {
				Display.getDisplay(App.this).callSerially(frame);
			}
		}, 50, 50);
	}

	protected void pauseApp() {
		if (view != null) {
			view.pause();
		}
	}

	protected void destroyApp(boolean unconditional) {
		if (timer != null) {
			timer.cancel();
		}
	}

	/** Stores each name=value line of /app.cfg, unnotified; # starts a comment line. */
	static void loadConfig() {
		try {
			InputStream in = App.class.getResourceAsStream("/app.cfg");
			StringBuffer line = new StringBuffer();
			int c;
			do {
				c = in.read();
				if (c == '\n' || c == -1) {
					String s = line.toString().trim();
					int i = s.indexOf('=');
					if (!s.startsWith("#") && i > 0) {
						setGlobalValue(s.substring(0, i), s.substring(i + 1), false);
					}
					line.setLength(0);
				} else {
					line.append((char) c);
				}
			} while (c != -1);
			in.close();
		} catch (Exception e) {
		}
		APPID = getGlobalValue("appid");
	}

	/** Reads the saved system settings; the config gave their first values. */
	protected void onStart() {
		byte[] data = loadData(APPID + "_sys");
		if (data != null) {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			try {
				setGlobalValue("sys.sound", in.readUTF(), false);
				setGlobalValue("sys.vibration", in.readUTF(), false);
			} catch (Exception e) {
			}
		}
	}

	public static void saveSystemSettings() {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bout);
		try {
			out.writeUTF(getGlobalValue("sys.sound"));
			out.writeUTF(getGlobalValue("sys.vibration"));
			saveData(APPID + "_sys", bout.toByteArray());
		} catch (Exception e) {
		}
	}

	public static void setGlobalValue(String name, String value) {
		app.onSetGlobalValue(name, value);
	}

	public static void setGlobalValue(String name, String value, boolean notify) {
		if (notify) {
			setGlobalValue(name, value);
		} else {
			globals.put(name, value);
		}
	}

	protected void onSetGlobalValue(String name, String value) {
		globals.put(name, value);
	}

	public static String getGlobalValue(String name, String def) {
		String s = (String) globals.get(name);
		return s == null ? def : s;
	}

	public static String getGlobalValue(String name) {
		return getGlobalValue(name, "");
	}

	public static int getGlobalValueInt(String name) {
		try {
			return Integer.parseInt(getGlobalValue(name));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The single record of the store, or null when there is none. */
	public static byte[] loadData(String name) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, false);
			byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
			rs.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	public static void saveData(String name, byte[] data) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static Image loadImage(String path) {
		return loadImage(path, false);
	}

	/** Null when missing or unreadable; cache keeps the image to hand the same one out again. */
	public static Image loadImage(String path, boolean cache) {
		Image img = (Image) images.get(path);
		if (img == null) {
			try {
				img = Image.createImage(path);
			} catch (Exception e) {
				return null;
			}
			if (cache) {
				images.put(path, img);
			}
		}
		return img;
	}

	public void terminate() {
		destroyApp(true);
		notifyDestroyed();
	}

	public static void vibrate(int ms) {
		Display.getDisplay(app).vibrate(ms);
	}

	public static void makePointerEffect() {
		if (getGlobalValue("sys.vibration").equals("on")) {
			vibrate(30);
		}
	}

	public static int getScrollIconSize() {
		return 8;
	}

	public IView onCreateView(String name) {
		return null;
	}

	public static void gotoView(int newView) {
		app.onViewChange(newView, viewId);
	}

	protected void onViewChange(int newView, int prevView) {
		if (newView == SYSTEMVIEW_NONE) {
			terminate();
			return;
		}
		if (view != null) {
			view.close(true);
		}
		// A TextBox may have replaced the canvas; the new view may replace it again in init.
		Display.getDisplay(this).setCurrent(canvas);
		IView v = onCreateView(getGlobalValue("view." + newView));
		if (v != null) {
			v.init(newView, prevView, null, true);
			v.initPosition(0, 0, DISPLAYWIDTH, VIEWHEIGHT);
		}
		viewId = newView;
		view = v;
	}

	/** Part 0 (the label) or 1 (the target view) of the current view's "Label>M" softkey; "" when unset. */
	static String softkey(String side, int part) {
		String sk = getGlobalValue("view." + viewId + "." + side);
		int i = sk.indexOf('>');
		if (i < 0) {
			return "";
		}
		return part == 0 ? sk.substring(0, i) : sk.substring(i + 1);
	}

	static void onSoftkey(String side) {
		String target = softkey(side, 1);
		if (target.length() > 0) {
			gotoView(Integer.parseInt(target));
		}
	}

	protected void onPaintSK(Graphics g) {
		g.setColor(0);
		g.fillRect(0, VIEWHEIGHT, DISPLAYWIDTH, DISPLAYHEIGHT - VIEWHEIGHT);
		g.setColor(0xffffff);
		g.setFont(Font.getDefaultFont());
		g.drawString(softkey("left", 0), 2, DISPLAYHEIGHT - 1, Graphics.LEFT | Graphics.BOTTOM);
		g.drawString(softkey("right", 0), DISPLAYWIDTH - 2, DISPLAYHEIGHT - 1, Graphics.RIGHT | Graphics.BOTTOM);
	}

	/** Hands paints and input to the current view; the softkeys are the engine's own. */
	class ViewCanvas extends Canvas {
		protected void paint(Graphics g) {
			IView v = view;
			if (v != null) {
				v.paint(g);
			}
			onPaintSK(g);
		}

		int action(int key) {
			int a = getGameAction(key);
			return a == LEFT ? 21 : a == RIGHT ? 22 : 0;
		}

		protected void keyPressed(int key) {
			if (key == -6 || key == -7) {
				onSoftkey(key == -6 ? "left" : "right");
			} else if (view != null) {
				view.keyPressed(key, action(key));
			}
		}

		protected void keyReleased(int key) {
			if (key != -6 && key != -7 && view != null) {
				view.keyReleased(key, action(key));
			}
		}

		protected void pointerPressed(int x, int y) {
			if (y >= VIEWHEIGHT) {
				onSoftkey(x < DISPLAYWIDTH / 2 ? "left" : "right");
			} else if (view != null) {
				view.pointerPressed(x, y);
			}
		}

		protected void pointerDragged(int x, int y) {
			if (view != null) {
				view.pointerDragged(x, y);
			}
		}

		protected void pointerReleased(int x, int y) {
			if (view != null) {
				view.pointerReleased(x, y);
			}
		}
	}
}
