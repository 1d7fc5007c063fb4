import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * Runs the program in a child JVM on the test's display (it ends through System.exit) and
 * reads the screen; the rules it rests on are called by reflection on an instance that no
 * constructor has run for, so no window opens in this JVM.
 */
public class StarSystemFloatAppTest {

	/**
	 * Colours are compared after masking off alpha with 0xFFFFFF.
	 */
	private static final int BLACK = 0x000000, ORANGE = 0xFFC800;

	private Process app;
	private Frame backdrop;
	private Robot robot;
	private int w, h, x0, y0;

	@After
	public void stop() throws Exception {
		if (backdrop != null) backdrop.dispose();
		if (app != null && app.isAlive()) {
			// Waiting for the process makes sure its window is gone before the next test captures.
			app.destroyForcibly().waitFor();
		}
	}

	/** Starts the program's main in a child JVM. */
	private void start() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		String classes = new File(StarSystemFloatApp.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		app = new ProcessBuilder(java, "-cp", classes, "StarSystemFloatApp").inheritIO().start();
		robot = new Robot();
		w = Toolkit.getDefaultToolkit().getScreenSize().width;
		h = Toolkit.getDefaultToolkit().getScreenSize().height;
		// The image is expected as a 400x400 square at the screen centre.
		x0 = (w - 400) / 2;
		y0 = (h - 400) / 2;
	}

	private BufferedImage capture() {
		return robot.createScreenCapture(new Rectangle(0, 0, w, h));
	}

	/** Orange pixels of the credits line left of the image, where nothing else is drawn. */
	private int creditPixels(BufferedImage s) {
		int n = 0;
		for (int x = 0; x < x0; x++) {
			for (int y = y0 - 45; y < y0 + 20; y++) {
				if ((s.getRGB(x, y) & 0xFFFFFF) == ORANGE) n++;
			}
		}
		return n;
	}

	/** Waits until the window shows the credits and a drawn image. */
	private BufferedImage shown() throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			BufferedImage s = capture();
			// More than 20 colours means the image is drawn, not a blank area.
			if (creditPixels(s) > 0 && colours(s).size() > 20) return s;
			Thread.sleep(100);
		}
		throw new AssertionError("the window did not show");
	}

	/** Colours of the star image below the credits line. */
	private Set<Integer> colours(BufferedImage s) {
		Set<Integer> c = new HashSet<>();
		for (int x = x0; x < x0 + 400; x++) {
			for (int y = y0 + 20; y < y0 + 400; y++) c.add(s.getRGB(x, y));
		}
		return c;
	}

	@Test
	public void opensBlackFullScreenWindowWithAnimatedImageAndCredits() throws Exception {
		// a white window behind the program shows wherever the program's window does not cover
		backdrop = new Frame();
		backdrop.setUndecorated(true);
		backdrop.setBackground(Color.white);
		backdrop.setBounds(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()));
		backdrop.setVisible(true);
		// Gives the backdrop time to paint before the program's window opens over it.
		Thread.sleep(500);
		start();
		BufferedImage a = shown();
		// Every fourth pixel is sampled to keep the scan short.
		for (int x = 0; x < w; x += 4) {
			for (int y = 0; y < h; y += 4) {
				boolean image = x >= x0 && x < x0 + 400 && y >= y0 && y < y0 + 400;
				// The credits may reach up to 200 pixels left of the image.
				boolean credits = x >= x0 - 200 && y >= y0 - 45 && y < y0 + 20;
				if (!image && !credits) assertEquals("(" + x + "," + y + ")", BLACK, a.getRGB(x, y) & 0xFFFFFF);
			}
		}
		assertTrue(creditPixels(a) > 200);
		Thread.sleep(100);
		BufferedImage b = capture();
		assertFalse(Arrays.equals(a.getRGB(x0, y0, 400, 400, null, 0, 400), b.getRGB(x0, y0, 400, 400, null, 0, 400)));
	}

	@Test
	public void newStarSystemsWithNewPalettesKeepComing() throws Exception {
		start();
		Set<Integer> first = colours(shown());
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			Set<Integer> now = colours(capture());
			int size = now.size();
			now.retainAll(first);
			// Fewer than a quarter of today's colours were in the first capture, so the palette
			// has changed.
			if (now.size() < size / 4) return;
			Thread.sleep(100);
		}
		fail("the image kept its palette for 10 seconds");
	}

	@Test
	public void endsByItselfAfter90Seconds() throws Exception {
		// Taken before the child starts, so JVM startup counts toward the 89 s; the missing second
		// absorbs timer slack.
		long t0 = System.nanoTime();
		start();
		assertTrue(app.waitFor(150, TimeUnit.SECONDS));
		assertEquals(0, app.exitValue());
		assertTrue(System.nanoTime() - t0 >= TimeUnit.SECONDS.toNanos(89));
	}

	@Test
	public void keyPressEndsProgram() throws Exception {
		start();
		shown();
		robot.keyPress(KeyEvent.VK_SPACE);
		robot.keyRelease(KeyEvent.VK_SPACE);
		assertTrue(app.waitFor(10, TimeUnit.SECONDS));
		assertEquals(0, app.exitValue());
	}

	/** An instance with no constructor run: no window, no thread. */
	private static StarSystemFloatApp bare() throws Exception {
		// The internal allocator is looked up by name, so this file compiles without importing
		// sun.misc.Unsafe; allocateInstance skips every constructor.
		Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		f.setAccessible(true);
		Object unsafe = f.get(null);
		return (StarSystemFloatApp) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, StarSystemFloatApp.class);
	}

	private static Field field(String name) throws Exception {
		Field f = StarSystemFloatApp.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static void call(Object target, String name, Class<?>[] types, Object... args) throws Exception {
		Method m = StarSystemFloatApp.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		m.invoke(target, args);
	}

	@Test
	public void paletteRampsFromBlackThroughRandomColourToWhite() throws Exception {
		// 200 * 128 / 256 = 100, so the expected values are exact and the delta is zero.
		assertEquals(100, StarSystemFloatApp.fade(0, 200, 128), 0);
		assertEquals(0, StarSystemFloatApp.fade(0, 255, 0), 0);
		StarSystemFloatApp a = bare();
		// The field is static, hence the null target; a fixed seed makes the six palettes below
		// the same on every run.
		field("r").set(null, new Random(7));
		for (int k = 0; k < 6; k++) {
			call(a, "initColorModel", new Class<?>[0]);
			IndexColorModel m = (IndexColorModel) field("colorModel").get(a);
			assertEquals(BLACK, m.getRGB(0) & 0xFFFFFF);
			assertTrue(m.getRed(128) == 0 || m.getGreen(128) == 0 || m.getBlue(128) == 0);
			for (int i = 1; i < 256; i++) {
				assertTrue(m.getRed(i) >= m.getRed(i - 1) && m.getGreen(i) >= m.getGreen(i - 1) && m.getBlue(i) >= m.getBlue(i - 1));
			}
			assertTrue(m.getRed(255) >= 254 && m.getGreen(255) >= 254 && m.getBlue(255) >= 254);
		}
	}

	@Test
	public void lightFoldsSumsAboveOneAndBelowMinusOne() throws Exception {
		StarSystemFloatApp a = bare();
		field("starCount").set(a, 1);
		field("px").set(a, new float[] {0});
		field("py").set(a, new float[] {0});
		// one star at distance 1: the sum is the star's mass
		float[][] massAndLight = {{0.5f, 0.5f}, {1.5f, 0.5f}, {3, 0}, {-1.5f, 0.5f}, {-3, 1}};
		for (float[] c : massAndLight) {
			field("size").set(a, new float[] {c[0]});
			call(a, "calculateLightIntensity", new Class<?>[] {float.class, float.class}, 1f, 0f);
			assertEquals("mass " + c[0], c[1], field("buf").getFloat(a), 1e-6);
		}
		// a pixel on the star itself is lit fully
		call(a, "calculateLightIntensity", new Class<?>[] {float.class, float.class}, 0f, 0f);
		assertEquals(1, field("buf").getFloat(a), 0);
	}

	@Test
	public void starsBounceOffTheImageEdges() throws Exception {
		float[] pos = {-1, 5, 12}, dir = {2, 2, 2};
		for (int i = 0; i < 3; i++) {
			// Index 0 clamps -1 to 0 and index 2 clamps 12 to 10; both speeds are negated, not
			// pointed inward, and index 1 is untouched.
			call(bare(), "ensureRange", new Class<?>[] {float[].class, float[].class, int.class, float.class, float.class}, pos, dir, i, 0f, 10f);
		}
		assertArrayEquals(new float[] {0, 5, 10}, pos, 0);
		assertArrayEquals(new float[] {-2, 2, -2}, dir, 0);
		// two stars bounced into the same corner in one step keep a position and a speed
		StarSystemFloatApp a = bare();
		field("starCount").set(a, 2);
		field("size").set(a, new float[] {500, -500});
		// Star 0 starts at (1,1) and star 1 at (2,2); both move by -4 and land on the same corner,
		// at distance zero from each other.
		float[][] state = {{1, 2}, {1, 2}, {-4, -4}, {-4, -4}};
		String[] names = {"px", "py", "sx", "sy"};
		for (int k = 0; k < 4; k++) field(names[k]).set(a, state[k]);
		call(a, "increaseTValue", new Class<?>[0]);
		// The loop reads the arrays the fields were set to, so it sees only what was written into
		// them in place.
		for (float[] v : state) {
			for (float f : v) assertFalse(Float.isNaN(f));
		}
	}
}
