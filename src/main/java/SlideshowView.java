/*
 * Shows a wrapping carousel of numbered images "/0.png" up to "/(n-1).png", where n is the
 * "nr.slides" global. It holds three images, previous, current and next, around a static index, so
 * the position survives new instances. Keys, taps on the controls and horizontal drags set
 * scrollNext or scrollPrev. frame() then eases the slide one full width across and, near the end,
 * shifts the three images through loadNextSlide or loadPrevSlide. paint chooses a landscape or
 * portrait layout from the w and h set by initPosition. At the sixth slide change, with "adson"
 * non-empty, it jumps to the ad view.
 */
import com.exploringxml.xml.Node;
import com.lunagames.pharo.core.App;
import com.lunagames.pharo.core.IView;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SlideshowView implements IView {
	/**
	 * checkActivateAd tests for equality, so the ad fires once per init; views keeps counting past
	 * it and init resets it to zero.
	 */
	static final int VIEWSAD = 6;

	/**
	 * Static, so every SlideshowView shares the last slide shown.
	 */
	static int current = 0;

	static final int SNAP = 2; // Pixels remaining to snap slide in place
	static final int SPEEDDIV = 3; // The speed to go to new position is ( px to
									// go) / SPEEDDIV
	
	Image imgHeader;
	Image imgHeaderShaddow;
	Image imgCurrent;
	Image imgNext;
	Image imgPrev;

	Image imgControlPrev;
	Image imgControlNext;
	
	Image imgBottomShaddow;

	Image imgControlPrevOn;
	Image imgControlNextOn;
	
	Image imgControlPrevOff;
	Image imgControlNextOff;
	
	int x;
	int y;
	int w;
	int h;
	int xPrev;
	int yPrev;
	int pointX;
	int pointY;
	int diff;
	boolean dragging = false;

	int slides;
	int x_drag;
	/**
	 * Top of the slide area, equal to the header image height, or 0 without a header.
	 */
	int y_draw;
	/**
	 * Whole-pixel shift of the current slide: positive shows the previous slide on the left,
	 * negative shows the next slide on the right.
	 */
	int x_draw_offset;
	int views;

	int scrollSpeed;
	/**
	 * Float twin of x_draw_offset, so easing steps smaller than one pixel still add up.
	 */
	float scroll_x;
	boolean scrollNext;
	boolean scrollPrev;
	boolean pointerOn = false;
	boolean pointerSlide = false;
	boolean pointerControl = false;
	
	/**
	 * Loads around the static current index; with 5 slides and current 0, prev is 4 and next is 1.
	 */
	void initImages(int item) {
		imgCurrent = loadImage(current);

		int prevI = current - 1;
		int nextI = current + 1;
		if (prevI < 0) {
			prevI = slides - 1;
		}
		if (nextI >= slides) {
			nextI = 0;
		}

		imgPrev = loadImage(prevI);
		imgNext = loadImage(nextI);
	}

	/**
	 * Only the new next image is loaded; the others are reused. With 3 slides and current 2,
	 * current wraps to 0 and next becomes 1.
	 */
	void loadNextSlide() {
		imgPrev = imgCurrent;
		imgCurrent = imgNext;
		current++;
		if (current >= slides) {
			current = 0;
		}
		int nextI = current + 1;
		if (nextI >= slides) {
			nextI = 0;
		}
		imgNext = loadImage(nextI);
		scrollNext = false;
		scrollPrev = false;
		views++;
		checkActivateAd();
	}

	void loadPrevSlide() {
		// all images shift right-wise
		imgNext = imgCurrent;
		imgCurrent = imgPrev;
		current--;
		if (current < 0) {
			current = slides - 1;
		}
		int prevI = current - 1;
		if (prevI < 0) {
			prevI = slides - 1;
		}
		imgPrev = loadImage(prevI);
		scrollNext = false;
		scrollPrev = false;
		views++;
		checkActivateAd();
	}

	void checkActivateAd() {
		if (views == VIEWSAD && App.getGlobalValue("adson").length() > 0) {
			App.gotoView(App.getGlobalValueInt("view.ad"));
		}
	}

	/**
	 * A missing or unreadable file yields null, and the paint methods then skip that image.
	 */
	Image loadImage(int item) {
		Image iret = null;
		try {
			iret = Image.createImage("/" + item + ".png");
		} catch (Exception e) {
		}
		return iret;
	}

	/**
	 * Clears any leftover scroll and the ad counter, and shows both controls in their off state.
	 */
	public void init(int viewId, int prevViewId, Node config,
			boolean isTopLevel) {

		x_draw_offset = 0;
		scroll_x = 0;

		slides = App.getGlobalValueInt("nr.slides");

		imgControlPrevOn = App.loadImage("/slide_prev_on.png");
		imgControlNextOn = App.loadImage("/slide_next_on.png");
		imgControlPrevOff = App.loadImage("/slide_prev.png");
		imgControlNextOff = App.loadImage("/slide_next.png");
		imgControlPrev = imgControlPrevOff;
		imgControlNext = imgControlNextOff;
		
		imgBottomShaddow = App.loadImage("/slide_bottom_shaddow.png");
		
		imgHeader = App.loadImage("/slide_header.png");
		imgHeaderShaddow = App.loadImage("/slide_header_shaddow.png");
		if (imgHeader != null) {
			y_draw = imgHeader.getHeight();
		} else {
			y_draw = 0;
		}

		if (w > h) {
		}
		
		initImages(current);
		
		views = 0;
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
		float todo;

		// A missing slide has no width to cross, so it snaps at once.
		if (scrollNext) {
			todo = imgCurrent == null ? 0 : imgCurrent.getWidth() + scroll_x;
			if (todo <= SNAP) {
				loadNextSlide();
				x_draw_offset = 0;
				scroll_x = 0;
			} else {
				scroll_x -= todo / SPEEDDIV;
				x_draw_offset = (int) scroll_x;
			}
		}

		if (scrollPrev) {
			todo = imgCurrent == null ? 0 : imgCurrent.getWidth() - scroll_x;
			if (todo <= SNAP) {
				loadPrevSlide();
				x_draw_offset = 0;
				scroll_x = 0;
			} else {
				scroll_x += todo / SPEEDDIV;
				x_draw_offset = (int) scroll_x;
			}
		}
	}

	public void move(int x, int y) {
		this.x += x;
		this.y += y;
	}

	/**
	 * Landscape layout: slides are centred on the display midline, with neighbours one
	 * current-slide width away, and the controls sit at the top corners of the slide area.
	 */
	private void paintH(Graphics g) {
		if (imgHeader != null) {
			g.drawImage(imgHeader, 0, 0, Graphics.LEFT | Graphics.TOP);
		}
		int vc = App.DISPLAYWIDTH / 2;
		if (imgCurrent != null) {
			g.drawImage(imgCurrent, x_draw_offset + vc, y_draw, Graphics.HCENTER | Graphics.TOP);

			if (imgPrev != null && x_draw_offset > 0) {
				g.drawImage(imgPrev,
						x_draw_offset + vc - imgCurrent.getWidth(), y_draw, Graphics.HCENTER | Graphics.TOP);
			}
			if (imgNext != null && x_draw_offset < 0) {
				g.drawImage(imgNext,
						x_draw_offset + vc + imgCurrent.getWidth(), y_draw, Graphics.HCENTER | Graphics.TOP);
			}
			
			if (imgBottomShaddow != null) {
				g.drawImage(imgBottomShaddow,
						vc, y_draw + imgCurrent.getHeight(), Graphics.HCENTER | Graphics.VCENTER);
			}

			// The controls are drawn only while a current slide exists.
			g.drawImage(imgControlPrev, 0, y_draw,
					Graphics.LEFT | Graphics.TOP);
			// The next control's right edge sits on the display edge.
			g.drawImage(imgControlNext, App.DISPLAYWIDTH, y_draw,
					Graphics.RIGHT | Graphics.TOP);
		}

		if (imgHeaderShaddow != null) {
			g.drawImage(imgHeaderShaddow, vc, y_draw, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * Portrait layout: slides are left-aligned, and the controls sit just below the slide.
	 */
	private void paintV(Graphics g) {
		if (imgHeader != null) {
			g.drawImage(imgHeader, 0, 0, Graphics.LEFT | Graphics.TOP);
		}

		if (imgCurrent != null) {
			g.drawImage(imgCurrent, x_draw_offset, y_draw, Graphics.LEFT | Graphics.TOP);

			if (imgPrev != null && x_draw_offset > 0) {
				g.drawImage(imgPrev,
						x_draw_offset - imgCurrent.getWidth(), y_draw, Graphics.LEFT | Graphics.TOP);
			}
			if (imgNext != null && x_draw_offset < 0) {
				g.drawImage(imgNext,
						x_draw_offset + imgCurrent.getWidth(), y_draw, Graphics.LEFT | Graphics.TOP);
			}
			
			if (imgBottomShaddow != null) {
				g.drawImage(imgBottomShaddow,
						0, y_draw + imgCurrent.getHeight(), Graphics.LEFT | Graphics.VCENTER);
			}

			g.drawImage(imgControlPrev, 0, y_draw + imgCurrent.getHeight(),
					Graphics.LEFT | Graphics.TOP);
			g.drawImage(imgControlNext, App.DISPLAYWIDTH, y_draw + imgCurrent.getHeight(),
					Graphics.RIGHT | Graphics.TOP);
		}

		if (imgHeaderShaddow != null) {
			g.drawImage(imgHeaderShaddow, 0, y_draw, Graphics.LEFT | Graphics.TOP);
		}
	}
	
	/**
	 * Clears the view rectangle to black first; a square view uses the portrait layout.
	 */
	public void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(x, y, w, h);
		
		if (w > h) {
			paintH(g);
		} else {
			paintV(g);
		}
	}

	public void resume() {
	}

	public void pause() {
	}

	/**
	 * A press only highlights the matching control; scrolling starts on release.
	 */
	public void keyPressed(int key, int action) 
	{
		if (action == 21)
		{//21, SCROLL_LEFT 
			imgControlPrev = imgControlPrevOn;
			imgControlNext = imgControlNextOff;
		}
		if (action == 22)
		{//22, SCROLL_RIGHT 
			imgControlPrev = imgControlPrevOff;
			imgControlNext = imgControlNextOn;
		}
	}

	/**
	 * A release sets the direction for frame(), and every release turns both controls off.
	 */
	public void keyReleased(int key, int action) {
		if (action == 21)
		{//21, SCROLL_LEFT 
			scrollPrev = true;
			scrollNext = false;
		}
		if (action == 22)
		{//22, SCROLL_RIGHT 
			scrollNext = true;
			scrollPrev = false;
		}
		imgControlPrev = imgControlPrevOff;
		imgControlNext = imgControlNextOff;
	}

	public void pointerDragged(int xp, int yp) {
		// Dragging starts once x has moved more than 22 pixels from the press point. After that
		// the slide follows each step from the previous pointer position. Pressing at 100 and
		// moving to 110, then 130, starts the drag and shifts the slide by 20.
		if (pointerOn) 
		{
			if (!dragging) 
			{
				int diff = xp - pointX;
				if (diff < 0)
				{
					diff = -diff;
				}
				
				if (diff > 22)
				{
					dragging = true;
				}
			}
			
			// Gradual drag slide effect
			if (dragging) 
			{
				if (pointerSlide) 
				{
					int diff = xp - xPrev;
	
					x_draw_offset += diff;
					scroll_x += diff;
				}
				
				imgControlPrev = imgControlPrevOff;
				imgControlNext = imgControlNextOff;
			}
			
			xPrev = xp;
			yPrev = yp;
		}
	}

	/**
	 * Presses at or below y = h are ignored. Above that, the slide area runs to the bottom of the
	 * current slide, and below it lies the control strip, split at mid-display into prev and next.
	 * With no current slide, neither zone is set.
	 */
	public void pointerPressed(int xp, int yp) {
		imgControlPrev = imgControlPrevOff;
		imgControlNext = imgControlNextOff;

		dragging = false;
		pointerOn = false;
		pointerSlide = false;
		pointerControl = false;
		if (yp < h) {
			xPrev = xp;
			yPrev = yp;
			pointX = xp;
			pointY = yp;

			dragging = false;
			pointerOn = true;
			
			if (imgCurrent != null) 
			{
				if (yp <= (y_draw + imgCurrent.getHeight())) 
				{
					pointerSlide = true;
				} 
				else 
				{
					pointerControl = true;
				}
			}
			
			// Slide effect for controls
			if (pointerControl) 
			{
				if (xp < App.DISPLAYWIDTH / 2) 
				{
					imgControlPrev = imgControlPrevOn;
					imgControlNext = imgControlNextOff;
					App.makePointerEffect();
				} 
				else 
				{
					imgControlPrev = imgControlPrevOff;
					imgControlNext = imgControlNextOn;
					App.makePointerEffect();
				}
			}
		}
	}

	public void pointerReleased(int xp, int yp) {
		// Effect for swiping image or pressing a control button
		if (pointerSlide && dragging) {
			if (xp > pointX) {
				scrollPrev = true;
				scrollNext = false;
			} else {
				scrollPrev = false;
				scrollNext = true;
			}
		} else if (pointerControl && !dragging) {
			if (xp < App.DISPLAYWIDTH / 2) {
				scrollPrev = true;
				scrollNext = false;
			} else {
				scrollPrev = false;
				scrollNext = true;
			}
		}

		dragging = false;
		pointerOn = false;
		pointerSlide = false;
		pointerControl = false;
		imgControlPrev = imgControlPrevOff;
		imgControlNext = imgControlNextOff;
	}
}
