package game;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Starts the game in MicroEmulator's headless host with the descriptor and a fresh record store,
 * and reaches its classes through the MIDlet's class loader.
 */
public final class Game {
	/** The first lines of the traces that the game's own code printed, as its frame loop does. */
	public static final List<String> thrown = new Vector<>();

	static {
		// Every byte still reaches the real System.err.
		PrintStream err = System.err;
		System.setErr(new PrintStream(new OutputStream() {
			private final StringBuilder line = new StringBuilder();
			private String header;

			@Override
			public void write(int b) {
				err.write(b);
				if (b != '\n') {
					line.append((char) b);
					return;
				}
				String text = line.toString();
				line.setLength(0);
				// A line with no leading tab may be an exception header; it is kept until the next
				// line.
				if (!text.startsWith("\t")) {
					header = text;
				} else if (header != null && (text.startsWith("\tat unnamed.") || text.startsWith("\tat cn.com."))) {
					thrown.add(header);
					header = null;
				} else {
					header = null;
				}
			}
		}, true));
	}

	public final MIDlet midlet;
	public final ClassLoader loader;
	private final Object canvas;

	private Game(MIDlet midlet) throws Exception {
		this.midlet = midlet;
		this.loader = midlet.getClass().getClassLoader();
		this.canvas = get("cn.com.garrevel.GameMIDlet", "canvas");
	}

	public static Game start() throws Exception {
		File home = Files.createTempDirectory("game-home").toFile();
		// user.home points at a new temp directory, so each game starts with an empty record
		// store.
		System.setProperty("user.home", home.getPath());
		Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[] { "--resizableDevice", "320", "240",
				"--propertiesjad", "src/main/resources/game.jad", "cn.com.garrevel.GameMIDlet" }));
		// A daemon thread, so the emulator does not keep the JVM running after the tests.
		host.setDaemon(true);
		host.start();
		long end = System.currentTimeMillis() + 30000;
		// Polls for 30 s until the game's MIDlet and its canvas both exist.
		while (System.currentTimeMillis() < end) {
			MIDlet midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet != null && midlet.getClass().getName().equals("cn.com.garrevel.GameMIDlet")) {
				Game game = new Game(midlet);
				if (game.canvas != null) {
					return game;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the MIDlet did not start");
	}

	public Class<?> type(String name) throws Exception {
		// A name without a dot is taken as a class of package unnamed.
		return Class.forName(name.contains(".") ? name : "unnamed." + name, true, this.loader);
	}

	private static Field field(Class<?> type, String name) throws Exception {
		// Walks up the superclasses, so inherited private fields are found as well.
		for (Class<?> t = type; t != null; t = t.getSuperclass()) {
			try {
				Field f = t.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				continue;
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** A static field of a game class. */
	public Object get(String type, String name) throws Exception {
		return field(type(type), name).get(null);
	}

	public void set(String type, String name, Object value) throws Exception {
		field(type(type), name).set(null, value);
	}

	/** A field of a game object. */
	public static Object field(Object target, String name) throws Exception {
		return field(target.getClass(), name).get(target);
	}

	public static void setField(Object target, String name, Object value) throws Exception {
		field(target.getClass(), name).set(target, value);
	}

	public Object call(String type, String name, Object... args) throws Exception {
		for (Method m : type(type).getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** Calls a public method of a game object. */
	public static Object invoke(Object target, String name, Object... args) throws Exception {
		// getMethods sees only public methods, inherited ones included; the first name-and-count
		// match is called.
		for (Method m : target.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				return m.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	public Object screen() throws Exception {
		return call("cn.com.garrevel.GameScreen", "getScreen");
	}

	/** A number field of the current screen. */
	public int number(String field) throws Exception {
		return ((Number) field(screen(), field)).intValue();
	}

	public String screenName() throws Exception {
		Object screen = screen();
		return screen == null ? null : screen.getClass().getSimpleName();
	}

	/** Something the game should come to. */
	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits up to millis for the condition, and fails with what was awaited. */
	public static void await(String what, long millis, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("waited for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Waits until the current screen is of the named class. */
	public void waitScreen(String name) throws Exception {
		await(name + " (the screen is " + screenName() + ")", 20000, () -> name.equals(screenName()));
	}

	/** Presses and releases a key code of the phone (-6/-7 soft keys, -5 FIRE, -1..-4 arrows). */
	public void press(int keyCode) throws Exception {
		hold(keyCode);
		// 120 ms held and 120 ms after release give the frame loop time to see both the press and
		// the release.
		Thread.sleep(120);
		release(keyCode);
		Thread.sleep(120);
	}

	public void hold(int keyCode) throws Exception {
		key("keyPressed", keyCode);
	}

	public void release(int keyCode) throws Exception {
		key("keyReleased", keyCode);
	}

	private void key(String name, int keyCode) throws Exception {
		// keyPressed and keyReleased are reached by reflection and may be non-public.
		Method m = this.canvas.getClass().getDeclaredMethod(name, int.class);
		m.setAccessible(true);
		m.invoke(this.canvas, keyCode);
	}

	/** Runs the canvas's hideNotify, as when the phone pauses the game. */
	public void hideNotify() throws Exception {
		this.canvas.getClass().getMethod("hideNotify").invoke(this.canvas);
	}

	/** From the start to the main menu: sound on, the intro skipped, OK on the title. */
	public void toMainMenu() throws Exception {
		waitScreen("SoundSettingScene");
		press(-5);
		waitScreen("StoryScene");
		press(-7);
		waitScreen("MenuScreen");
		press(-5);
		waitScreen("MainMenuScreen");
	}

	/** Moves the main menu's cursor to row index (6 new game ... 0 news) and presses OK. */
	public void menu(int index) throws Exception {
		// No time limit: the loop only ends when the cursor reaches the row.
		while (((Number) field(screen(), "selectedIndex")).intValue() != index) {
			press(-2);
		}
		press(-5);
		// Lets the chosen page or screen come up before the caller reads it.
		sleep(600);
	}

	public static void sleep(long millis) throws InterruptedException {
		Thread.sleep(millis);
	}
}
