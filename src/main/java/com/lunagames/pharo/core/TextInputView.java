/*
 * Puts a text editor in front of the canvas for one global value. init reads the value's name from
 * view.N.global and opens a TextBox filled with its current text. init then makes the TextBox the
 * current screen, so the remaining IView methods are left empty. commandAction ends the edit, and
 * gotoView closes this view and brings the canvas back.
 */
package com.lunagames.pharo.core;

import com.exploringxml.xml.Node;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Edits the global value named by view.N.global in the phone's own TextBox. OK stores it, notified
 * so the app can save it; both commands return to the previous view.
 */
public class TextInputView implements IView, CommandListener {
	String name;
	int prevViewId;
	TextBox box;

	public void init(int viewId, int prevViewId, Node config, boolean isTopLevel) {
		this.prevViewId = prevViewId;
		name = App.getGlobalValue("view." + viewId + ".global");
		// The current value must fit the 32-character capacity, since TextBox rejects longer
		// initial text.
		box = new TextBox(name, App.getGlobalValue(name), 32, TextField.ANY);
		box.addCommand(new Command("OK", Command.OK, 1));
		box.addCommand(new Command("Back", Command.BACK, 1));
		box.setCommandListener(this);
		Display.getDisplay(App.app).setCurrent(box);
	}

	public void commandAction(Command c, Displayable d) {
		if (c.getCommandType() == Command.OK) {
			// The two-argument setter goes through the app's onSetGlobalValue, unlike the silent
			// three-argument form.
			App.setGlobalValue(name, box.getString());
		}
		// Back skips the store above, so the old value stays.
		App.gotoView(prevViewId);
	}

	public void initPosition(int x, int y, int width, int height) {
	}

	public void close(boolean isTopLevel) {
	}

	public void frame() {
	}

	public void move(int x, int y) {
	}

	public void paint(Graphics g) {
	}

	public void resume() {
	}

	public void pause() {
	}

	public void keyPressed(int key, int action) {
	}

	public void keyReleased(int key, int action) {
	}

	public void pointerPressed(int x, int y) {
	}

	public void pointerDragged(int x, int y) {
	}

	public void pointerReleased(int x, int y) {
	}
}
