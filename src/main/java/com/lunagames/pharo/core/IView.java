package com.lunagames.pharo.core;

import com.exploringxml.xml.Node;

import javax.microedition.lcdui.Graphics;

/**
 * A screen of the app. The engine creates it by name, places it in the view area and hands it
 * frames, paints and input.
 */
public interface IView {
	public void init(int viewId, int prevViewId, Node config, boolean isTopLevel);

	public void initPosition(int x, int y, int width, int height);

	public void close(boolean isTopLevel);

	public void frame();

	public void move(int x, int y);

	public void paint(Graphics g);

	public void resume();

	public void pause();

	public void keyPressed(int key, int action);

	public void keyReleased(int key, int action);

	public void pointerPressed(int x, int y);

	public void pointerDragged(int x, int y);

	public void pointerReleased(int x, int y);
}
