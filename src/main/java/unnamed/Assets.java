/*
 * Reads the game's tables once from the /database/db resource into static arrays that the rest of
 * the game indexes directly; GameState, for one, sizes its variables, item counts and equipment
 * rows from them. load walks the stream in one fixed order: the GameConfig header, five string
 * lists, then each table as a four-byte count followed by its entries, read field by field through
 * the small read helpers. Nothing in the stream marks where a field ends, so each read must match
 * the writer's order and width exactly, and one shifted read misaligns everything after it. An
 * IOException stops the walk and is only printed, so the tables not yet reached stay unset.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The game's tables, read at start from /database/db (big-endian): each table is a count, then its
 * entries field by field; an array is its length, then its elements.
 */
public final class Assets {
	/**
	 * Length of GameState.vars in a new game; the db file does not carry it, so a variable id of
	 * 200 or more falls outside the array.
	 */
	public static final int VAR_COUNT = 200;

	public static GameConfig config;
	public static String[] statDefs;
	public static String[] flagDefs;
	public static String[] flagByteDefs;
	public static String[] equipSlots;
	public static String[] spriteSetNames;
	public static ResourceRef[] spriteDefs;
	public static ViewState[] maps;
	public static SpriteSet[] partSets;
	public static SpriteFrames[] characters;
	public static LevelInfo[] EQUIPMENT_CONST_DATA;
	public static MapData[] items;
	public static RecordData[] skills;
	public static StatusDef[] statusDefs;
	public static LevelInfo[] statusGroups;
	public static EnemyData[] monsters;
	public static ConfigEntry[] modifiers;
	public static ConfigEntry[] affinities;
	public static int[][] enemyActions;
	public static int[][] equipTable;

	public static void load() {
		try {
			// The leading slash makes the lookup absolute, so the class used for it does not
			// change where the file is found.
			DataInputStream in = new DataInputStream(new Object().getClass().getResourceAsStream("/database/db"));
			config = new GameConfig();
			// Six ints in this order form the header; a new game takes its start scene, start cell
			// and gold from here.
			config.textDelay = in.readInt();
			config.playerSpeed = in.readInt();
			config.startScene = in.readInt();
			config.startX = in.readInt();
			config.startY = in.readInt();
			config.startGold = in.readInt();
			statDefs = readStrings(in);
			flagDefs = readStrings(in);
			flagByteDefs = readStrings(in);
			equipSlots = readStrings(in);
			spriteSetNames = readStrings(in);

			spriteDefs = new ResourceRef[in.readInt()];
			for (int i = 0; i < spriteDefs.length; i++) {
				ResourceRef ref = spriteDefs[i] = new ResourceRef();
				// id and group are not stored in the file; both are set to the entry's index.
				ref.id = ref.group = i;
				ref.entry = in.readInt();
				ref.source = readInts(in);
				ref.width = in.readInt();
				ref.height = in.readInt();
			}

			maps = new ViewState[in.readInt()];
			for (int i = 0; i < maps.length; i++) {
				ViewState map = maps[i] = new ViewState();
				map.name = in.readUTF();
				map.hasTiles = in.readBoolean();
				map.hasStatic = in.readBoolean();
				map.mapChunk = in.readInt();
				map.tileset = in.readInt();
				map.background = in.readInt();
				map.cols = in.readInt();
				map.rows = in.readInt();
				map.tileWidth = in.readInt();
				map.tileHeight = in.readInt();
			}

			partSets = new SpriteSet[in.readInt()];
			for (int i = 0; i < partSets.length; i++) {
				partSets[i] = new SpriteSet();
				partSets[i].parts = new Block[in.readInt()];
				for (int k = 0; k < partSets[i].parts.length; k++) {
					Block block = partSets[i].parts[k] = new Block();
					block.opcode = in.readInt();
					// The opcode is passed on only so that a bad argument tag can name it in the
					// exception.
					block.args = readBlockData(in, block.opcode);
				}
			}

			characters = new SpriteFrames[in.readInt()];
			for (int i = 0; i < characters.length; i++) {
				SpriteFrames c = characters[i] = new SpriteFrames();
				c.name = in.readUTF();
				c.level = in.readInt();
				c.maxLevel = in.readInt();
				c.tier = in.readInt();
				c.rank = in.readInt();
				c.spriteId = in.readInt();
				// An outer count, then one length-prefixed int list per row, so rows may differ in
				// length.
				c.statTable = new int[in.readInt()][];
				for (int k = 0; k < c.statTable.length; k++) {
					c.statTable[k] = readInts(in);
				}
				c.expTable = readInts(in);
				c.talentLevels = readInts(in);
				c.talentIds = readInts(in);
				c.equipDefaults = readInts(in);
			}

			// Equipment and status groups share the LevelInfo layout, and GameState gives four
			// equipment rows for each entry here.
			EQUIPMENT_CONST_DATA = readLevelInfos(in);

			items = new MapData[in.readInt()];
			for (int i = 0; i < items.length; i++) {
				MapData item = items[i] = new MapData();
				item.name = in.readUTF();
				item.text = in.readUTF();
				// The type is one byte where its neighbours are four; reading it as an int would
				// shift every later field of every item.
				item.type = in.readByte();
				item.icon = in.readInt();
				item.price = in.readInt();
				item.y = in.readInt();
				item.w = in.readInt();
				// An item's id is its index in the table, not a value read from the file.
				item.id = i;
				item.loop = in.readBoolean();
				item.ints = readInts(in);
				item.bools = readBooleans(in);
				item.bytes = readBytes(in);
			}

			skills = new RecordData[in.readInt()];
			for (int i = 0; i < skills.length; i++) {
				RecordData skill = skills[i] = new RecordData();
				skill.label = in.readUTF();
				skill.kind = in.readByte();
				skill.value = in.readInt();
				skill.width = in.readInt();
				skill.height = in.readInt();
				skill.depth = in.readInt();
				skill.values = readInts(in);
				skill.flags = readBooleans(in);
				skill.data = readBytes(in);
			}

			statusDefs = new StatusDef[in.readInt()];
			for (int i = 0; i < statusDefs.length; i++) {
				StatusDef status = statusDefs[i] = new StatusDef();
				status.label = in.readUTF();
				status.type = in.readInt();
				status.turns = in.readInt();
				status.cleared = in.readBoolean();
				status.values = readInts(in);
				status.spriteId = in.readInt();
			}

			statusGroups = readLevelInfos(in);

			monsters = new EnemyData[in.readInt()];
			for (int i = 0; i < monsters.length; i++) {
				EnemyData enemy = monsters[i] = new EnemyData();
				enemy.name = in.readUTF();
				enemy.exp = in.readInt();
				enemy.money = in.readInt();
				enemy.stats = readInts(in);
				enemy.elements = readBytes(in);
				enemy.dropIds = readInts(in);
				enemy.dropEnabled = readBooleans(in);
				enemy.rewardIds = readInts(in);
				enemy.rewardEnabled = readBooleans(in);
			}

			modifiers = readConfigEntries(in);
			affinities = readConfigEntries(in);
			enemyActions = new int[in.readInt()][];
			for (int i = 0; i < enemyActions.length; i++) {
				enemyActions[i] = readInts(in);
			}
			equipTable = new int[in.readInt()][];
			for (int i = 0; i < equipTable.length; i++) {
				equipTable[i] = readInts(in);
			}
			in.close();
		} catch (IOException e) {
			// Only printed: load returns normally, and every table past the failing read keeps its
			// earlier value, null on the first load.
			e.printStackTrace();
		}
	}

	/**
	 * One script command's arguments: a count, then each one tagged 0 int, 1 boolean, 2 byte,
	 * 3 string.
	 */
	public static Object[] readBlockData(DataInputStream in, int opcode) throws IOException {
		// Unlike the table counts, the argument count is a two-byte short. For example, count 2,
		// then tag 0 with int 5 and tag 3 with "ab", takes 2 + 5 + 5 = 12 bytes.
		Object[] args = new Object[in.readShort()];
		for (int i = 0; i < args.length; i++) {
			switch (in.readByte()) {
			case 0:
				args[i] = new Integer(in.readInt());
				break;
			case 1:
				args[i] = new Boolean(in.readBoolean());
				break;
			case 2:
				args[i] = new Byte(in.readByte());
				break;
			case 3:
				args[i] = in.readUTF();
				break;
			default:
				// An unknown tag has no known width and cannot be skipped, so reading stops here
				// and load's catch ends the rest of the load.
				throw new IOException("argument tag of opcode " + opcode);
			}
		}
		return args;
	}

	private static LevelInfo[] readLevelInfos(DataInputStream in) throws IOException {
		// Per entry: two strings, three ints, then an int list and two boolean lists, each with
		// its own count.
		LevelInfo[] table = new LevelInfo[in.readInt()];
		for (int i = 0; i < table.length; i++) {
			LevelInfo info = table[i] = new LevelInfo();
			info.title = in.readUTF();
			info.description = in.readUTF();
			info.kind = in.readInt();
			info.icon = in.readInt();
			info.price = in.readInt();
			info.values = readInts(in);
			info.enabled = readBooleans(in);
			info.visible = readBooleans(in);
		}
		return table;
	}

	private static ConfigEntry[] readConfigEntries(DataInputStream in) throws IOException {
		ConfigEntry[] table = new ConfigEntry[in.readInt()];
		for (int i = 0; i < table.length; i++) {
			table[i] = new ConfigEntry();
			table[i].name = in.readUTF();
			table[i].data = readInts(in);
		}
		return table;
	}

	private static String[] readStrings(DataInputStream in) throws IOException {
		String[] values = new String[in.readInt()];
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readUTF();
		}
		return values;
	}

	/**
	 * Package-visible because GameState.loadSlot also reads save records with it, which
	 * GameState.writeInts writes in the same count-then-values form. Three values take 4 + 12 = 16
	 * bytes, and a zero count gives an empty array, not null.
	 */
	static int[] readInts(DataInputStream in) throws IOException {
		int[] values = new int[in.readInt()];
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readInt();
		}
		return values;
	}

	private static boolean[] readBooleans(DataInputStream in) throws IOException {
		boolean[] values = new boolean[in.readInt()];
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readBoolean();
		}
		return values;
	}

	private static byte[] readBytes(DataInputStream in) throws IOException {
		byte[] values = new byte[in.readInt()];
		// readFully waits until all the bytes arrive and throws EOFException if the stream ends
		// first, where read could return fewer.
		in.readFully(values);
		return values;
	}
}
