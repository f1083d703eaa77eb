/*
 * Each test calls start, which ends any earlier app and boots a fresh MIDlet in headless
 * MicroEmulator with memory-backed record stores. The MIDlet runs in the test's class loader, so
 * the static App and SlideshowView fields it sets are read directly here. Helpers map game actions
 * to key codes through the live canvas, paint the display into an image, and read pixels. until
 * polls for effects that arrive through the event queue or the frame timer. The @After stop ends
 * whatever is still running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lunagames.pharo.core.App;
import com.lunagames.pharo.core.LunastreamsAd;
import com.lunagames.pharo.core.TextInputView;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the app in MicroEmulator as the phone does and drives it with the phone's key, pointer and
 * command events; the engine's timer runs the frames.
 */
public class MIDletEntryTest {
	/**
	 * The MIDlet of the last start, kept for terminate, onStart and emulator lookups.
	 */
	MIDletEntry app;

	void start() {
		// Named, as an earlier resizable device would otherwise stay in force.
		start("--device org/microemu/device/default/device.xml");
	}

	void start(String device) {
		// Only one MIDlet runs at a time, because App keeps its state in statics.
		stop();
		System.setProperty("java.awt.headless", "true");
		Headless.main((device + " --rms memory --appclassloader system MIDletEntry").split(" "));
		app = (MIDletEntry) MIDletBridge.getCurrentMIDlet();
	}

	@After
	public void stop() {
		// The exit tests may already have ended the app, so terminate is only called on a running
		// one.
		if (app != null && running()) {
			app.terminate();
		}
	}

	boolean running() {
		return MIDletBridge.getMIDletContext(app) != null;
	}

	DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(app).getDisplayAccess();
	}

	/** Phone events are queued, so their effects are waited for. */
	static void until(BooleanSupplier done) throws InterruptedException {
		// 300 polls of 10 ms give about 3 s; the final assert fails the test if the condition
		// never held.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	void press(int gameAction, int expectSlide) throws InterruptedException {
		// Asks the emulated canvas for its key code, so the test follows the device's key mapping.
		int key = ((Canvas) display().getCurrent()).getKeyCode(gameAction);
		display().keyPressed(key);
		display().keyReleased(key);
		// Taken before waiting; the wait ends only when the slide is reached and both scroll flags
		// have cleared, that is, when the animation is over.
		SlideshowView v = slides();
		until(() -> SlideshowView.current == expectSlide && !v.scrollNext && !v.scrollPrev);
	}

	SlideshowView slides() {
		return (SlideshowView) App.view;
	}

	Image screen() {
		Image img = Image.createImage(App.DISPLAYWIDTH, App.DISPLAYHEIGHT);
		// Renders whatever is current, the view plus the softkey bar, into an image sized to the
		// display.
		display().paint(img.getGraphics());
		return img;
	}

	static int rgb(Image img, int x, int y) {
		int[] p = new int[1];
		img.getRGB(p, 0, 1, x, y, 1, 1);
		// The alpha byte is masked off so pixels compare as 0xRRGGBB.
		return p[0] & 0xffffff;
	}

	static int slideColour(int slide) {
		// The top-left pixel of /N.png serves as that slide's signature colour.
		return rgb(App.loadImage("/" + slide + ".png"), 0, 0);
	}

	/** Whether white label text is painted in the softkey bar between x0 and x1. */
	static boolean label(Image img, int x0, int x1) {
		// Only the bar rows are scanned; onPaintSK fills them black and draws labels in white.
		for (int y = App.VIEWHEIGHT; y < App.DISPLAYHEIGHT; y++) {
			for (int x = x0; x < x1; x++) {
				if (rgb(img, x, y) == 0xffffff) {
					return true;
				}
			}
		}
		return false;
	}

	static DataInputStream record(String name) {
		// A missing record makes loadData return null, and the stream then throws, failing the
		// test.
		return new DataInputStream(new ByteArrayInputStream(App.loadData(name)));
	}

	@Test
	public void startSetsLayoutSettingsAndShowsSlides() throws Exception {
		start();
		assertTrue(App.view instanceof SlideshowView);
		assertEquals("176", App.getGlobalValue("szw-100"));
		assertEquals("21", App.getGlobalValue("sz-body-y"));
		assertEquals("13", App.getGlobalValue("sz-menu-x"));
		assertEquals("0", App.getGlobalValue("sz-main-menu-x"));
		assertEquals("", App.getGlobalValue("large.menu"));
		assertEquals("110", App.getGlobalValue("y.menutoilet"));
		// Derived from the live view height, so it holds on any device size.
		assertEquals("" + (App.VIEWHEIGHT - 22 - 30), App.getGlobalValue("sz-hs-h"));
		assertEquals("true", App.getGlobalValue("adson"));
		assertEquals("1", App.getGlobalValue("dyn.view.update-highscore"));
		// No settings record yet: an empty nickname is written.
		assertEquals("", record("slideshow_sett").readUTF());
	}

	@Test
	public void viewsAreCreatedByName() {
		start();
		assertTrue(app.onCreateView("app.slides") instanceof SlideshowView);
		assertTrue(app.onCreateView("app.result") instanceof SlideshowView);
		assertTrue(app.onCreateView("pharo.ex.textinput") instanceof TextInputView);
		assertTrue(app.onCreateView("pharo.ad") instanceof LunastreamsAd);
		// Unknown names give null, which onViewChange installs as a view that paints nothing.
		assertNull(app.onCreateView("pharo.menu"));
	}

	@Test
	public void exitEndsAtOnceWithoutPromoTitle() {
		start();
		App.gotoView(App.getGlobalValueInt("view.exit"));
		// Checked with no wait, so the exit must happen inside gotoView.
		assertFalse(running());
	}

	@Test
	public void exitViewWithPromoTitleEndsOnItsSoftkey() throws Exception {
		start();
		App.setGlobalValue("bravo.promo.title", "Promo", false);
		App.gotoView(App.getGlobalValueInt("view.exit"));
		assertTrue(App.view instanceof LunastreamsAd);
		assertTrue(running());
		// -7 is the right softkey code that ViewCanvas routes to onSoftkey.
		display().keyPressed(-7);
		until(() -> !running());
	}

	@Test
	public void enteringSlidesCopiesPromo() {
		start();
		// Stored without notifying, so only entering the slides view can produce the copies.
		App.setGlobalValue("bravo.promo.url", "http://localhost/promo", false);
		App.setGlobalValue("bravo.promo.title", "Promo", false);
		App.gotoView(App.getGlobalValueInt("view.slides"));
		assertEquals("http://localhost/promo", App.getGlobalValue("copy.bravo.promo.url"));
		assertEquals("Promo", App.getGlobalValue("copy.bravo.promo.title"));
	}

	@Test
	public void vibrationSettingIsSavedAndSelected() throws Exception {
		start();
		App.setGlobalValue("sys.vibration", "off");
		assertEquals("2", App.getGlobalValue("vibration.item-select"));
		DataInputStream in = record("slideshow_sys");
		// Skips the sound string; saveSystemSettings writes sound first, then vibration.
		in.readUTF();
		assertEquals("off", in.readUTF());
		App.setGlobalValue("sys.vibration", "on");
		assertEquals("1", App.getGlobalValue("vibration.item-select"));
	}

	@Test
	public void soundSettingIsSavedSelectedAndReadAtStart() throws Exception {
		start();
		App.setGlobalValue("sys.sound", "off");
		assertEquals("2", App.getGlobalValue("sound.item-select"));
		assertEquals("off", record("slideshow_sys").readUTF());
		App.setGlobalValue("sys.sound", "on");
		assertEquals("1", App.getGlobalValue("sound.item-select"));
		// Only memory changes here; the record still holds "on" from the notified set, so onStart
		// restores it.
		App.setGlobalValue("sys.sound", "off", false);
		app.onStart();
		assertEquals("on", App.getGlobalValue("sys.sound"));
	}

	@Test
	public void nicknameIsEditedSavedAndReadBack() throws Exception {
		start();
		for (int i = 0; i < 2; i++) {
			display().keyPressed(-6);
			// -6 is the left softkey, which here leads to the text input view.
			until(() -> display().getCurrent() instanceof TextBox);
			TextBox box = (TextBox) display().getCurrent();
			box.setString(i == 0 ? "Bob" : "Ann");
			// Back first, which keeps the old nickname, then OK.
			display().commandAction(new Command(i == 0 ? "Back" : "OK", i == 0 ? Command.BACK : Command.OK, 1), box);
			// Waits for the canvas too, since gotoView reinstates it over the TextBox.
			until(() -> App.view instanceof SlideshowView && display().getCurrent() instanceof Canvas);
			assertEquals(i == 0 ? "" : "Ann", App.getGlobalValue("hs.nickname"));
		}
		assertEquals("Ann", record("slideshow_sett").readUTF());
		App.setGlobalValue("hs.nickname", "", false);
		app.onStart();
		assertEquals("Ann", App.getGlobalValue("hs.nickname"));
	}

	@Test
	public void corruptSettingsRecordLeavesNicknameUnset() {
		start();
		// readUTF takes the length 9 from the first two bytes, but only one byte follows, so the
		// read fails and the nickname must stay as set.
		App.saveData("slideshow_sett", new byte[] {0, 9, 'A'});
		App.setGlobalValue("hs.nickname", "kept", false);
		app.onStart();
		assertEquals("kept", App.getGlobalValue("hs.nickname"));
	}

	@Test
	public void keysLightControlAndScrollWrappingAtBothEnds() throws Exception {
		// The static slide index survives across tests and starts, so it is reset first.
		SlideshowView.current = 0;
		start();
		SlideshowView v = slides();
		int left = ((Canvas) display().getCurrent()).getKeyCode(Canvas.LEFT);
		display().keyPressed(left);
		// Holding the key lights only the prev control; the scroll happens on release.
		until(() -> v.imgControlPrev == v.imgControlPrevOn);
		assertTrue(v.imgControlNext == v.imgControlNextOff);
		display().keyReleased(left);
		// With three slides, left from 0 wraps to 2, so its neighbours are 1 (prev) and 0 (next).
		until(() -> SlideshowView.current == 2 && !v.scrollPrev);
		assertEquals(slideColour(2), rgb(v.imgCurrent, 0, 0));
		assertEquals(slideColour(1), rgb(v.imgPrev, 0, 0));
		assertEquals(slideColour(0), rgb(v.imgNext, 0, 0));
		press(Canvas.RIGHT, 0);
		assertEquals(slideColour(1), rgb(v.imgNext, 0, 0));

		// Slide 3 has no file: it stays blank and scrolling goes on past it.
		App.setGlobalValue("nr.slides", "4", false);
		App.gotoView(App.getGlobalValueInt("view.slides"));
		press(Canvas.LEFT, 3);
		assertNull(slides().imgCurrent);
		press(Canvas.LEFT, 2);
	}

	@Test
	public void tapBelowSlideHitsControlsAndDragMovesSlide() throws Exception {
		SlideshowView.current = 0;
		start();
		SlideshowView v = slides();
		// x 150 is on the right of the 176 px screen and y 170 is below the slide, so this hits
		// the next control.
		display().pointerPressed(150, 170);
		until(() -> v.imgControlNext == v.imgControlNextOn);
		display().pointerReleased(150, 170);
		until(() -> SlideshowView.current == 1);

		// 22 px is still a tap, and a tap on the slide does nothing.
		display().pointerPressed(100, 60);
		until(() -> v.pointerOn);
		display().pointerDragged(78, 60);
		display().pointerReleased(78, 60);
		until(() -> !v.pointerOn);
		assertFalse(v.scrollNext || v.scrollPrev);
		assertEquals(0, v.x_draw_offset);

		display().pointerPressed(60, 60);
		display().pointerDragged(100, 60);
		// The offset is the drag distance, 100 − 60 = 40.
		until(() -> v.x_draw_offset == 40);
		display().pointerReleased(100, 60);
		// A rightward drag from slide 1 goes back to slide 0.
		until(() -> SlideshowView.current == 0);
	}

	@Test
	public void paintsPortraitFromLeftAndLandscapeCentred() {
		SlideshowView.current = 0;
		start();
		Image s = screen();
		assertEquals(slideColour(0), rgb(s, 0, 60));
		// Controls under the slide.
		assertEquals(rgb(App.loadImage("/slide_prev.png"), 0, 0), rgb(s, 5, 165));

		// On 320 px the 176 px slide is centred: (320 − 176) / 2 = 72, so x 72 to 247 hold the
		// slide and 71 and 248 stay black.
		start("--resizableDevice 320 240");
		s = screen();
		assertEquals(0, rgb(s, 71, 60));
		assertEquals(slideColour(0), rgb(s, 72, 60));
		assertEquals(slideColour(0), rgb(s, 247, 60));
		assertEquals(0, rgb(s, 248, 60));
	}

	@Test
	public void adShowsAfterSixSlidesAndBackResumes() throws Exception {
		start();
		for (int i = 0; i < SlideshowView.VIEWSAD; i++) {
			assertTrue(App.view instanceof SlideshowView);
			// Each press advances one slide, with the index wrapping modulo 3.
			press(Canvas.RIGHT, (SlideshowView.current + 1) % 3);
		}
		until(() -> App.view instanceof LunastreamsAd);
		int at = SlideshowView.current;
		display().keyPressed(-7);
		until(() -> App.view instanceof SlideshowView);
		// The slide shown before the ad is the one shown again.
		assertEquals(slideColour(at), rgb(slides().imgCurrent, 0, 0));
	}

	@Test
	public void softkeyLabelsArePaintedAndPointerInBarActs() throws Exception {
		start();
		Image s = screen();
		// The halves of the 176 px bar hold the left and right labels.
		assertTrue(label(s, 0, 88));
		assertTrue(label(s, 88, 176));
		App.gotoView(App.getGlobalValueInt("view.ad"));
		s = screen();
		assertFalse(label(s, 0, 88));
		assertTrue(label(s, 88, 176));
		// Below VIEWHEIGHT and at or past DISPLAYWIDTH / 2, so ViewCanvas treats this tap as the
		// right softkey.
		display().pointerPressed(170, App.VIEWHEIGHT + 5);
		until(() -> App.view instanceof SlideshowView);
	}
}
