package com.lunagames.pharo.core;

import com.exploringxml.xml.Node;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Lunastreams ad service, which is not rebuilt here: it fetches nothing and
 * shows a plain "Ad" panel in its area. No ad server is called.
 */
public class LunastreamsAd implements IView {
	int x;
	int y;
	int w;
	int h;

	public static void prefetch() {
	}

	public void init(int viewId, int prevViewId, Node config, boolean isTopLevel) {
	}

	public void initPosition(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		w = width;
		h = height;
	}

	public void close(boolean isTopLevel) {
	}

	public void frame() {
	}

	public void move(int x, int y) {
	}

	public void paint(Graphics g) {
		g.setColor(0x808080);
		g.fillRect(x, y, w, h);
		g.setColor(0xffffff);
		g.drawString("Ad", x + w / 2, y + h / 2, Graphics.HCENTER | Graphics.BASELINE);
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
