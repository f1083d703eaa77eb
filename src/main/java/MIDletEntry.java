/*
 * Runs the slideshow application on the App framework. At start it computes layout sizes into
 * global values, restores the saved nickname and switches ads on. It also maps view names to view
 * objects and saves settings when certain global values change. Settings are kept as one record
 * under APPID + "_sett" holding a single UTF string: saveGameSettings writes it and
 * loadGameSettings reads it back. onViewChange ends the app on the exit view only when no promo
 * title is set, and snapshots the promo globals whenever the slides view opens.
 */
import com.lunagames.pharo.core.App;
import com.lunagames.pharo.core.IView;
import com.lunagames.pharo.core.LunastreamsAd;
import com.lunagames.pharo.core.TextInputView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MIDletEntry extends App {
	static int result = 1;

	int viewGoto = SYSTEMVIEW_NONE;

	protected void onViewChange(int view, int prevView) 
	{
		// When "bravo.promo.title" is non-empty, the exit view is not special and is passed on to
		// the superclass like any other view.
		if (view == App.getGlobalValueInt("view.exit") && App.getGlobalValue("bravo.promo.title", "").length() == 0) {
			terminate();
		} 
		else
		{
			if (view == getGlobalValueInt("view.slides"))
			{
				// The promo values are copied under "copy." keys at the moment the slides view
				// opens, so later views see that snapshot.
				setGlobalValue("copy.bravo.promo.url", getGlobalValue("bravo.promo.url"));
				setGlobalValue("copy.bravo.promo.title", getGlobalValue("bravo.promo.title"));
			}
			super.onViewChange(view, prevView);
		}
	}

	/**
	 * Names are matched exactly; "app.result" and "app.slides" each get a fresh SlideshowView, and
	 * any unmatched name falls back to the superclass.
	 */
	public IView onCreateView(String name) {
		IView iret;
		if (name.compareTo("pharo.ex.textinput") == 0) {
			iret = new TextInputView();
		} else if (name.compareTo("app.result") == 0) {
			iret = new SlideshowView();
		} else if (name.compareTo("app.slides") == 0) {
			iret = new SlideshowView();
		} else if (name.compareTo("pharo.ad") == 0) {
			iret = new LunastreamsAd();
		} else {
			iret = super.onCreateView(name);
		}
		return iret;
	}

	public void onStart() {
		super.onStart();

		// Layout globals are computed before the settings are loaded; the superclass start runs
		// before both.
		initDesignGlobals();
		loadGameSettings();
		
		setGlobalValue("adson", "true");
		App.setGlobalValue("adsoff", "");
		LunastreamsAd.prefetch();
		setGlobalValue("visitus", "true");
		
		// Copies the update-highscore view value under a "dyn." key.
		setGlobalValue("dyn.view.update-highscore", App.getGlobalValue("view.update-highscore"));
	}

	private void initDesignGlobals() {
		int w = App.DISPLAYWIDTH;
		int h = App.VIEWHEIGHT;
		int i;

		// Percent steps of the display width, truncated by integer division; for example, width
		// 176 gives szw-30 = 176*30/100 = 52.
		for (i = 10; i <= 100; i += 10) {
			App.setGlobalValue("szw-" + i, "" + w * i / 100, false);
		}
		for (i = 10; i <= 100; i += 10) {
			App.setGlobalValue("szh-" + i, "" + h * i / 100, false);
		}

		Image imgMen = App.loadImage("/top_header.png", true);
		App.setGlobalValue("sz-header-w", ""
				+ imgMen.getWidth(), false);
		App.setGlobalValue("sz-header-h", ""
				+ imgMen.getHeight(), false);

		App.setGlobalValue("sz-body-x", "" + 4, false);
		// A 4-pixel margin on each side; for example, width 240 gives a body width of 240 - 8 =
		// 232.
		App.setGlobalValue("sz-body-w", ""
				+ (App.DISPLAYWIDTH - App.getGlobalValueInt("sz-body-x") * 2),
				false);
		// The body starts one pixel below the header image, and its height leaves one more pixel
		// at the bottom.
		App.setGlobalValue("sz-body-y", ""
				+ (imgMen.getHeight() + 1), false);
		App.setGlobalValue("sz-body-h", ""
				+ (App.VIEWHEIGHT - App.getGlobalValueInt("sz-body-y") -1), false);
		
		App.setGlobalValue("sz-menu-y", ""
				+ (imgMen.getHeight() + App.getScrollIconSize()), false);
		
		imgMen = App.loadImage("/menu_bg.png", true);
		App.setGlobalValue("sz-main-menu-x", App.DISPLAYWIDTH / 2 - imgMen.getWidth() / 2 + "50", 
 				false);
		// Centres the menu background horizontally: a 240-wide display with a 200-wide image gives
		// 120 - 100 = 20.
		App.setGlobalValue("sz-main-menu-x", App.DISPLAYWIDTH / 2 - imgMen.getWidth() / 2 + "", 
 				false);
		App.setGlobalValue("sz-menu-x", App.DISPLAYWIDTH / 2 - imgMen.getWidth() / 2 + "", 
 				false);
		App.setGlobalValue("sz-menu-w", "" + (imgMen.getWidth()), false);
		App.setGlobalValue("sz-menu-h", "" + (imgMen.getHeight()), false);
		App.setGlobalValue("sz-menubottom", ""
				+ (App.getGlobalValueInt("sz-menu-h") - 2), false);
		// The height left between sz-menu-y and one scroll icon at the bottom of the view.
		App.setGlobalValue("sz-menufull-h", ""
				+ (App.VIEWHEIGHT - App.getGlobalValueInt("sz-menu-y") - App.getScrollIconSize()), false);
		
		App.setGlobalValue("sz-menumain-y", ""
				+ (App.getScrollIconSize()), false);
		App.setGlobalValue("sz-menumainfull-h", ""
				+ (App.VIEWHEIGHT - App.getGlobalValueInt("sz-menumain-y") - App.getScrollIconSize()), false);

		App.setGlobalValue("y.menutoilet", "225");
		App.setGlobalValue("large.menu", "true");
		// Narrow displays use a smaller toilet y, no main-menu offset and no large menu. The
		// 480-high check runs afterwards, so its y wins on displays that match both.
		if (App.DISPLAYWIDTH <= 240) {
			App.setGlobalValue("y.menutoilet", "110", false);
			App.setGlobalValue("sz-main-menu-x", "0", false);
			App.setGlobalValue("large.menu", "");
		}
		if (App.DISPLAYHEIGHT == 480) {
			App.setGlobalValue("y.menutoilet", "143");
		}
		
		App.setGlobalValue("sz-ad-x", "0", false);
		// The ad bar is as tall as the menu background and sits flush with the bottom: sz-ad-y =
		// szh-100 - sz-ad-h.
		App.setGlobalValue("sz-ad-h", "" + (App.loadImage("/menu_bg.png").getHeight()), false);
		App.setGlobalValue("sz-ad-w", "" + (App.DISPLAYWIDTH), false);
		App.setGlobalValue("sz-ad-y", "" + (App.getGlobalValueInt("szh-100") - App.getGlobalValueInt("sz-ad-h")), false);
		App.setGlobalValue("sz-hs-h", "" + (App.getGlobalValueInt("sz-body-h") - App.getGlobalValueInt("sz-ad-h")), false);
	}

	/**
	 * Each of the three handled settings is stored and the whole settings record is saved. Every
	 * call then reaches the superclass, handled or not.
	 */
	protected void onSetGlobalValue(String name, String value) {
		if (name.compareTo("sys.vibration") == 0) {
			App.setGlobalValue(name, value, false);
			saveGameSettings();

			// Play feedback
			if (value.compareTo("on") == 0) {
				// The item-select feedback value is "1" when the setting is "on" and "2" for any
				// other value.
				setGlobalValue("vibration.item-select", "1", false);
				vibrate(1000);
			} else {
				setGlobalValue("vibration.item-select", "2", false);
			}
		} else if (name.compareTo("sys.sound") == 0) {
			App.setGlobalValue(name, value, false);
			saveGameSettings();

			if (value.compareTo("on") == 0) {
				setGlobalValue("sound.item-select", "1", false);
			} else {
				setGlobalValue("sound.item-select", "2", false);
			}
		} else if (name.compareTo("hs.nickname") == 0) {
			App.setGlobalValue(name, value, false);
			saveGameSettings();
		}
		super.onSetGlobalValue(name, value);
	}

	private void loadGameSettings() {
		// With no stored record the nickname starts empty and a record is written at once. A
		// failed read leaves the nickname as it was.
		byte[] data = App.loadData(APPID + "_sett");
		
		if (data == null) {
			setGlobalValue("hs.nickname", "", false);
			saveGameSettings();
		} else {
			ByteArrayInputStream bin = new ByteArrayInputStream(data);
			DataInputStream stream = new DataInputStream(bin);
	
			try {
				setGlobalValue("hs.nickname", stream.readUTF(), false);
			} catch (Exception e) {
			}
		}
	}

	private void saveGameSettings() {
		// System settings are saved first. Any exception while encoding or storing the nickname is
		// swallowed, so a failed save is silent.
		saveSystemSettings();

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bout);

		try {
			dout.writeUTF(getGlobalValue("hs.nickname", ""));
			App.saveData(APPID + "_sett", bout.toByteArray());
		} catch (Exception e) {
		}
	}
	
	protected void onPaintSK(Graphics g) {
		super.onPaintSK(g);
	}
}
