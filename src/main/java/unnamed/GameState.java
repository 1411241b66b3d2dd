package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

/**
 * The game's runtime state: the party, items, gold, flags and variables, the current scene and
 * position, and the flags that the map, the scripts, the dialog and the screens share.
 */
public final class GameState {
	public static MidiPlayer midiPlayer;
	public static boolean soundEnabled = true;

	public static boolean[] flags;
	public static int[] vars;
	public static int[] itemCounts;
	public static int gold;
	/** Rows of {equipment id or -1, modifier id or -1}. */
	public static int[][] playerEquipment;
	public static UnitState[] unitStates;
	public static boolean[] unitActive;

	/** The scene to load, and the start cell and facing in it; a map change sets flags[485]. */
	public static int sceneId;
	public static int startX;
	public static int startY;
	public static int newDirection;
	public static int facing;
	/** [3..5]: the scene and pixel position to go back to from scene 64. */
	public static int[] spaceState;

	public static TileMap map;
	public static int offsetX;
	public static int offsetY;
	public static Player2 player;
	public static LinkedCollection actors;
	public static boolean mapBusy;
	public static boolean inBattle;
	/** 0 won, 1 lost, 2 fled. */
	public static int battleResult;
	public static int shake;
	/** 0 map, 1 ScreenScene. */
	public static int viewMode;
	public static int turnCount;
	public static boolean actorsChanged;
	public static boolean exitRequested;
	public static boolean actionPending;
	public static boolean moveAllowed = true;
	public static boolean inputEnabled = true;
	public static boolean locked;
	public static boolean transitioning;
	public static boolean loading;
	public static boolean levelChanged;
	public static boolean debugAllowed;
	public static boolean paused;

	public static DialogBubble dialog;
	public static boolean dialogActive;
	public static boolean selectMode;
	public static boolean confirmMode;
	public static boolean dialogBlocking;
	public static boolean dialogCloseLocked;
	public static boolean shopOpen;
	public static boolean paid;
	/** 0 sent, 1 not sent. */
	public static int sendIndex;

	public static SaveSlot[] records = new SaveSlot[4];
	public static int selectedSlot;

	private static final String SETTINGS = "settings";
	private static final String SLOT = "slot";

	/**
	 * Loads the tables and the media packs, reads the settings, starts a new game's state (paid
	 * already known for flag 26), and reads the save slots' headers.
	 */
	public static void init() {
		Assets.load();
		MediaLoader.init();
		// null when no settings have been stored yet; the defaults above then stay.
		byte[] data = MathUtil.readOrWriteRecord(true, null, SETTINGS);
		if (data != null) {
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				soundEnabled = in.readBoolean();
				paid = in.readBoolean();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// newGame runs after paid is read so that flag 26 carries it. saveGame only rereads the
		// slot headers.
		newGame();
		saveGame();
	}

	/** The state of a new game: the party from UnitState, the start scene and position. */
	public static void newGame() {
		// Must reach index 485 (map change) and 26 (paid).
		flags = new boolean[513];
		flags[26] = paid;
		vars = new int[Assets.VAR_COUNT];
		itemCounts = new int[Assets.items.length];
		// Four rows per equipment definition. A -1 id marks a free row for addEquipment.
		playerEquipment = new int[Assets.EQUIPMENT_CONST_DATA.length * 4][2];
		for (int i = 0; i < playerEquipment.length; i++) {
			playerEquipment[i][0] = playerEquipment[i][1] = -1;
		}
		unitStates = new UnitState[Assets.characters.length];
		unitActive = new boolean[unitStates.length];
		for (int i = 0; i < unitStates.length; i++) {
			unitStates[i] = new UnitState(i);
			unitStates[i].init();
		}
		// Only the first character starts in the party.
		unitActive[0] = true;
		spaceState = new int[6];
		actors = new LinkedCollection();
		gold = Assets.config.startGold;
		sceneId = Assets.config.startScene;
		startX = Assets.config.startX;
		startY = Assets.config.startY;
		newDirection = facing = 0;
		battleResult = shake = viewMode = turnCount = 0;
		inBattle = mapBusy = shopOpen = dialogActive = dialogBlocking = selectMode = confirmMode = false;
		exitRequested = actionPending = false;
		inputEnabled = moveAllowed = true;
	}

	/** Keeps the settings: the sound flag and the paid unlock. */
	public static void save() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeBoolean(soundEnabled);
			out.writeBoolean(paid);
		} catch (IOException e) {
			e.printStackTrace();
		}
		MathUtil.readOrWriteRecord(false, bytes.toByteArray(), SETTINGS);
	}

	/** Reads the four slots' headers into records; writes nothing. */
	public static void saveGame() {
		for (int i = 0; i < records.length; i++) {
			records[i] = new SaveSlot();
			byte[] data = MathUtil.readOrWriteRecord(true, null, SLOT + i);
			if (data == null) {
				continue;
			}
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				records[i].used = true;
				records[i].year = in.readInt();
				records[i].month = in.readInt();
				records[i].day = in.readInt();
				records[i].hour = in.readInt();
				records[i].minute = in.readInt();
			} catch (IOException e) {
				records[i].used = false;
			}
		}
	}

	/** Writes the game into slot i with the date and time, then rereads the headers. */
	public static void saveSlot(int slot) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		Calendar now = Calendar.getInstance();
		try {
			out.writeInt(now.get(Calendar.YEAR));
			// Calendar months start at 0; adding one stores 1 to 12.
			out.writeInt(now.get(Calendar.MONTH) + 1);
			out.writeInt(now.get(Calendar.DAY_OF_MONTH));
			out.writeInt(now.get(Calendar.HOUR_OF_DAY));
			out.writeInt(now.get(Calendar.MINUTE));
			out.writeInt(sceneId);
			// With no hero on a map, the start cell and facing are saved instead.
			out.writeInt(player == null ? startX : player.col);
			out.writeInt(player == null ? startY : player.row);
			out.writeInt(player == null ? newDirection : player.direction);
			out.writeInt(gold);
			writeInts(out, vars);
			writeInts(out, itemCounts);
			// The length is written so that loadSlot can size the flags array.
			out.writeInt(flags.length);
			for (int i = 0; i < flags.length; i++) {
				out.writeBoolean(flags[i]);
			}
			// Rows go out without a count. loadSlot relies on newGame building the same number of
			// rows from the tables.
			for (int i = 0; i < playerEquipment.length; i++) {
				writeInts(out, playerEquipment[i]);
			}
			writeInts(out, spaceState);
			for (int i = 0; i < unitStates.length; i++) {
				UnitState unit = unitStates[i];
				out.writeBoolean(unitActive[i]);
				out.writeInt(unit.level);
				out.writeInt(unit.exp);
				out.writeInt(unit.rage);
				writeInts(out, unit.stats);
				writeInts(out, unit.equipment);
				writeInts(out, unit.slots);
				// The skill count, then each skill as its own int array.
				out.writeInt(unit.skills.size());
				for (int k = 0; k < unit.skills.size(); k++) {
					writeInts(out, (int[]) unit.skills.get(k));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		MathUtil.readOrWriteRecord(false, bytes.toByteArray(), SLOT + slot);
		// Rereads the headers so the slot list shows the new date.
		saveGame();
	}

	/** Restores the game saved in slot i; false when the slot is empty. */
	public static boolean loadSlot(int slot) {
		byte[] data = MathUtil.readOrWriteRecord(true, null, SLOT + slot);
		if (data == null) {
			return false;
		}
		// newGame comes first so the arrays are sized from the tables and every field not in the
		// record has its new-game value.
		newGame();
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			// Skips the five header ints: year, month, day, hour, minute.
			for (int i = 0; i < 5; i++) {
				in.readInt();
			}
			sceneId = in.readInt();
			startX = in.readInt();
			startY = in.readInt();
			newDirection = facing = in.readInt();
			gold = in.readInt();
			vars = Assets.readInts(in);
			itemCounts = Assets.readInts(in);
			flags = new boolean[in.readInt()];
			for (int i = 0; i < flags.length; i++) {
				flags[i] = in.readBoolean();
			}
			// The row count comes from newGame, matching saveSlot, which writes none.
			for (int i = 0; i < playerEquipment.length; i++) {
				playerEquipment[i] = Assets.readInts(in);
			}
			spaceState = Assets.readInts(in);
			for (int i = 0; i < unitStates.length; i++) {
				UnitState unit = unitStates[i];
				unitActive[i] = in.readBoolean();
				unit.level = in.readInt();
				unit.exp = in.readInt();
				unit.rage = in.readInt();
				unit.stats = Assets.readInts(in);
				unit.equipment = Assets.readInts(in);
				unit.slots = Assets.readInts(in);
				unit.skills = new LinkedCollection();
				for (int k = in.readInt(); k > 0; k--) {
					unit.skills.add(Assets.readInts(in));
				}
				unit.computeFlags();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A short or broken record returns false, but the fields already read stay set.
			return false;
		}
		return true;
	}

	private static void writeInts(DataOutputStream out, int[] values) throws IOException {
		out.writeInt(values.length);
		for (int i = 0; i < values.length; i++) {
			out.writeInt(values[i]);
		}
	}

	/** Fills the first free equipment row with {id, no modifier}. */
	public static void addEquipment(int id) {
		for (int i = 0; i < playerEquipment.length; i++) {
			// A -1 id marks a free row. When no row is free, the id is not stored.
			if (playerEquipment[i][0] == -1) {
				playerEquipment[i][0] = id;
				playerEquipment[i][1] = -1;
				return;
			}
		}
	}

	/** Starts the script of the current map's event whose id is eventId, unless it is running. */
	public static void triggerEvent(int eventId) {
		// Only a map scene has events.
		if (!(SceneHost.currentScene instanceof MapScene)) {
			return;
		}
		Actor[] layers = ((MapScene) SceneHost.currentScene).layers;
		for (int i = 0; i < layers.length; i++) {
			// Every event with that id starts, except one whose script is already running.
			if (layers[i] != null && layers[i].id == eventId && !layers[i].body.hasCommands()) {
				layers[i].body.begin(layers[i]);
			}
		}
	}
}
