package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class TitleScene implements Renderable {
	public static SharedData gameFlags;

	private int phase;

	private Combatant player;

	private Combatant selectedUnit;

	private int targetIndex;

	private Combatant[] units;

	private Combatant[] enemies;

	private CommandMenu actionPanel;

	private Image attackIcon;

	private Image frameImage;

	private Image iconImage;

	private Image dodgeImage;

	private Image iconImage2;

	private Image goldIcon;

	private Image cursorImage;

	private byte subState;

	private String statusText;

	private Image backgroundImage;

	private Image shadowImage;

	private int[] actorSpeeds;

	private int[] comboValues;

	private int cellCount2;

	private int delayCounter = 0;

	private boolean critical;

	private boolean actionEnded;

	private byte phase2;

	private byte bubbleTick;

	private boolean initialized;

	private boolean cannotAct = false;

	private boolean collisionPending = false;

	private boolean escaped;

	private Camera bubble;

	private Listener effectSystem;

	private Menu actionTable;

	private boolean confirmed;

	private int[] rowOrder = { 1, 0, 2, 3 };

	private int[] hitChance = { 20, 85, 20, 0 };

	private int[] evadeChance = { 20, 20, 20, 20 };

	private int baseSpeed = 20;

	private int baseDamage = 20;

	private boolean autoBattle;

	private int effectSpeed = 3;

	private int backwardSpeed = 2;

	private LevelData selectedItem;

	private Inventory battleConfig;

	private int level;

	private Sprite2 action;

	private RewardPanel hudOverlay;

	private int elapsedTicks;

	private int coinReward;

	private Vector dropList = new Vector();

	private Vector effectList = new Vector();

	private Vector[] actorQueues;

	private Vector itemIds = new Vector();

	private int[] cooldowns = new int[9];

	private boolean[] isPlayerTurn = new boolean[9];

	private int gridX = 0;

	private Image critImage;

	private Image selectImage;

	private int gridY = 0;

	private Camera descPanel;

	private Camera bossSprite;

	private Image backgroundImage2;

	private Image critImage2;

	private Image hpBarImage;

	private Image gameSelectImage;

	private Image dodgeImage2;

	private Image barFrame;

	private Image[] icons;

	private Image barFillA;

	private Image armorImage;

	private Image barFillC;

	private Image barEnd;

	private int menuWidth = 33;

	private Image buttonHover;

	private Image buttonPressed;

	private Image[] frameImages;

	private Image auxImage;

	private Image[] effectImages;

	// sin(0..90 degrees), scaled by 1024
	private static final short[] SINE_TABLE = { 0, 17, 35, 53, 71, 89, 107, 124, 142, 160, 177, 195, 212, 230, 247,
			265, 282, 299, 316, 333, 350, 366, 383, 400, 416, 432, 448, 464, 480, 496, 511, 527, 542, 557, 572, 587,
			601, 616, 630, 644, 658, 671, 685, 698, 711, 724, 736, 748, 760, 772, 784, 795, 806, 817, 828, 838, 848,
			858, 868, 877, 886, 895, 904, 912, 920, 928, 935, 942, 949, 955, 962, 968, 973, 979, 984, 989, 993, 997,
			1001, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1021, 1022, 1023, 1023, 1024 };

	private int nextState = -1;

	private int[] fightData;

	private int[] actorIdxMap;

	private int[][] fightStages;

	private int[] enemyIdxMap;

	private int[][] enemyStages;

	private static int mapWidth;

	private static int mapHeight;

	private int[] startX = new int[3];

	private int[] startY = new int[3];

	private BattleContext host;

	private int cameraX;

	private int cameraY;

	private Renderable host2;

	private Image backgroundImage3;

	private byte renderMode;

	private int idleCounter = 0;

	private int altTimer = 0;

	private int popupType;

	private int currentUnitIndex;

	private boolean[] actorSelected;

	private boolean busy;

	private int animDelay;

	private int delayTurns;

	private int scrollStep = 7;

	private int turnLimit = 20;

	private boolean escapeFlag = false;

	private boolean battleWon = true;

	private int combo = 0;

	private int hp = 0;

	private int animFrame = 0;

	private int animFrame2 = 0;

	private int exp = 0;

	private boolean autoScroll = false;

	private int animTick = 0;

	private int bounceHeight = 0;

	private boolean bouncing = false;

	private int bounceX = 0;

	private int bounceY = 0;

	private boolean battleOver = false;

	private Random random = new Random();

	private int attackBonus = 0;

	private int defenseBonus = 0;

	private int critBonus = 0;

	private int dodgeBonus = 0;

	private int prevSceneId = 0;

	private int tutorialStep = 0;

	private int magicBonus = 0;

	private boolean forceAttack = false;

	private boolean bossDefeated = false;

	private boolean confirmExit = false;

	private int animCount = 0;

	private boolean isPlaying = false;

	private int[][] prizeTable;

	private int[][] prizeThresholds;

	private boolean shopActive = false;

	private int panelX = 72;

	private int panelY = 16;

	private int animCount2 = 0;

	private int menuMode = 0;

	private int columnCount = 8;

	private int gridRows = 5;

	private int cursorRow2 = 0;

	private int cursorIndex = 0;

	private Vector cellList = new Vector();

	private int cellCount = 0;

	private int goldSpent = 0;

	private int cursorRow = 0;

	private int cursorPos = 0;

	private Vector listItems = new Vector();

	private int pageCount = 1;

	/**
	 * Returns the sine scaled by 1024 for any whole degree, negative or past 360, by folding the
	 * angle into the 0..90 table. For example, sin(150) reads entry 30 and gives 511.
	 */
	public static final int sin(int degrees) {
		int angle;
		// Java's % keeps the sign of the dividend, so -30 becomes -30 here and is shifted to 330,
		// giving -511.
		if ((angle = degrees % 360) < 0) {
			angle += 360;
		}
		if (angle < 90) {
			return SINE_TABLE[angle];
		}
		// Mirrors around 90 degrees. 90 itself lands here and reads entry 90, which is 1024.
		if (angle < 180) {
			return SINE_TABLE[180 - angle];
		}
		// The third quadrant repeats the first with the sign flipped. For example, 210 reads entry
		// 30 and gives -511.
		if (angle < 270) {
			return -SINE_TABLE[angle - 180];
		}
		// The fourth quadrant mirrors around 360. For example, 270 reads entry 90 and gives -1024.
		return -SINE_TABLE[360 - angle];
	}

	/**
	 * A cosine is the sine shifted by 90 degrees, on the same 1024 scale.
	 */
	public static final int cos(int degrees) {
		return sin(degrees + 90);
	}

	public TitleScene(Renderable host2) {
		int[] defaultRowOrder = { 1, 0, 2, 2 };
		int[] defaultHitChance = { 20, 50, 20, 20 };
		int[] defaultEvadeChance = { 20, 20, 20, 20 };
		String[] optionNames = { "\u5151\u6362\u91d1\u5e01", "\u91d1\u8749\u8131\u58f3", "\u5f3a\u8eab\u5065\u4f53",
				"\u4fee\u70bc\u773c\u795e", "\u5341\u500d\u91d1\u94b1", "\u4e94\u500d\u7ecf\u9a8c" };
		int[] optionPrices = { 0, 5000, 60000, 45000, 0, 0 };
		String[] optionDescriptions = {
				"\u4f7f\u7528\u8fd9\u4e2a\u9009\u9879\u4e00\u6b21\u53ef\u4ee5\u5f97\u523080000\u91d1\u5e01\uff0c\u53ea\u9700\u8981\u53d1\u9001\u4e00\u6761\u77ed\u4fe1\u3002\u800c\u4e14\u5982\u679c\u7ee7\u7eed\u7684\u8bdd\u8fd8\u53ef\u4ee5\u53c2\u52a0\u62bd\u5956\uff0c100\u4e07\u5956\u91d1\u6b63\u7b49\u7740\u60a8\u554a\uff01",
				"\u8bf4\u660e\u4e3a\uff1a\u6253\u4e0d\u8fc7\uff1f\u6211\u8fd8\u8dd1\u4e0d\u8fc7\u4f60\u4e48\uff1f\u6254\u63895000\u91d1\u5e01\uff0c\u6211\u6492\u817f\u5c31\u8dd1\u3002",
				"\u600e\u4e48\uff01\u6709\u574f\u5b69\u5b50\u6b3a\u8d1f\u4e48\uff1f\u8bf7\u4f7f\u7528\u201c\u5f3a\u8eab\u5065\u4f53\u201d\u589e\u52a0\u5168\u4f53\u961f\u5458\u7684\u4f53\u529b\u4e0a\u9650\u3002\u7528\u4e86\u4ee5\u540e\u662f\u8170\u90e8\u9178\u817f\u4e0d\u75db\uff0c\u4e00\u6bb4\u4e94\u4e0d\u8d39\u52b2\u3002\u8fd8\u80fd\u987a\u4fbf\u52a0\u6ee1\u4f53\u529b\uff01\u8fd8\u7b49\u5565\u5462\uff1f\u5feb\u7528\u5427\uff01",
				"\u4ec0\u4e48\uff1f\u90a3\u4e2a\u4e8c\u6123\u5b50\u603b\u662f\u56de\u907f\u60a8\u7684\u653b\u51fb\uff1f\u8bf7\u8d76\u7d27\u4f7f\u7528\u201c\u4fee\u70bc\u773c\u795e\u201d\u83b7\u5f97\u4e00\u53cc\u7280\u5229\u7684\u76ee\u5149\u3002\u4e0d\u4f46\u80fd\u4f7f\u60a8\u6307\u54ea\u6253\u54ea\uff0c\u66f4\u80fd\u8ff7\u5012\u4e00\u7247\u9752\u6625\u5c11\u5973!",
				"\u91d1\u5e01\u4e0d\u8db3\u4e0d\u7528\u6101\u3002\u8bf7\u5f00\u542f\u201c\u5341\u500d\u91d1\u94b1\u201d\uff0c\u6d88\u706d\u654c\u4eba\u540e\u5f97\u5230\u7684\u91d1\u94b1\u5c45\u7136\u4f1a\u53d8\u6210\u5341\u500d\u5440\uff01\u800c\u4e14\u6c38\u4e45\u6709\u6548\uff0c\u5feb\u5f00\u542f\u5427\uff01",
				"\u4ec0\u4e48\uff0c\u5acc\u6253\u602a\u5f97\u5230\u7684\u7ecf\u9a8c\u503c\u592a\u5c11\uff1f\u8bf7\u5f00\u542f\u201c\u4e94\u500d\u7ecf\u9a8c\u201d\uff0c\u4e00\u65e6\u5f00\u542f\u7ec8\u751f\u53d7\u7528\u3002\u6253\u602a\u5237\u654c\u5f97\u5230\u7684\u7ecf\u9a8c\u7edf\u7edf\u4e58\u4e94\u500d\uff0c\u592a\u597d\u7528\u4e86\uff01" };
		int[][] prizeAmounts = { { 50000, 30000, 10000 }, { 1000000, 100000, 50000, 30000, 20000 } };
		int[][] prizeBounds = { { 500, 4000, 10000 }, { 1, 1001, 4001, 8001, 10000 } };
		this.host2 = host2;
		this.initialized = true;
	}

	/**
	 * Needs gameFlags set first. It builds one Combatant per level entry, so empty level arrays
	 * leave that side with no combatants.
	 */
	private void loadPlayers() {
		this.targetIndex = 0;
		this.units = new Combatant[gameFlags.playerLevels.length];
		this.enemies = new Combatant[gameFlags.enemyLevels.length];
		for (int i = 0; i < units.length; i++) {
			units[i] = new Combatant();
			units[i].level = gameFlags.playerLevels[i];

		}
		for (int i = 0; i < enemies.length; i++) {
			enemies[i] = new Combatant();
			enemies[i].level = gameFlags.enemyLevels[i];

		}

		this.phase = gameFlags.phaseIndex;
		this.host = gameFlags.listener;
	}

	/**
	 * For each slot in targets, picks the actor with the highest value among those whose x is
	 * above zero. Player and enemy actors compete in one ranking, and isPlayer records which side
	 * each pick came from.
	 */
	private void pickTargets(int[] targets, boolean[] isPlayer) {
		int maxVal = 0;
		int maxIdx = 0;
		int[] playerValues = new int[units.length];
		int[] enemyValues = new int[enemies.length];
		for (int i = 0; i < units.length; i++) {
			playerValues[i] = units[i].priority;
			System.out.println("play_temp[" + i + "] = " + playerValues[i]);
		}
		for (int i = 0; i < enemies.length; i++) {
			enemyValues[i] = enemies[i].priority;
			System.out.println("enemy_temp[" + i + "] = " + enemyValues[i]);
		}
		// Priorities are used first. Once every eligible actor is marked -1, the ranking starts
		// over from speed.
		boolean allMaxed = true;
		for (int i = 0; i < units.length; i++) {
			if (units[i].x > 0 && playerValues[i] != -1) {
				allMaxed = false;
			}
		}
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].x > 0 && enemyValues[i] != -1) {
				allMaxed = false;
			}
		}
		if (allMaxed) {
			for (int i = 0; i < units.length; i++) {
				playerValues[i] = units[i].speed;
			}
			for (int i = 0; i < enemies.length; i++) {
				enemyValues[i] = enemies[i].speed;
			}
		}
		boolean isPlayerSide = false;
		// maxVal restarts at 0, so only values above zero can win. If nothing qualifies, the slot
		// repeats the previous pick, or takes enemy 0 on the first slot.
		for (int j = 0; j < targets.length; j++) {
			maxVal = 0;
			for (int i = 0; i < units.length; i++) {
				// A strict > keeps the lower index on a tie.
				if ((units[i].x > 0) && playerValues[i] > maxVal) {
					maxVal = playerValues[i];
					maxIdx = i;
					isPlayerSide = true;
				}
			}
			for (int i = 0; i < enemies.length; i++) {
				// An enemy must strictly beat the best player value, so players win ties against
				// enemies.
				if ((enemies[i].x > 0) && enemyValues[i] > maxVal) {
					maxVal = enemyValues[i];
					maxIdx = i;
					isPlayerSide = false;
				}
			}
			// Marking the winner -1 stops it from being picked again in the same round. The last
			// slot is left unmarked because nothing follows it.
			if (isPlayerSide && j < targets.length - 1) {
				playerValues[maxIdx] = -1;
			}
			if (!isPlayerSide && j < targets.length - 1) {
				enemyValues[maxIdx] = -1;
			}

			allMaxed = true;
			for (int i = 0; i < units.length; i++) {
				if ((units[i].x > 0) && playerValues[i] != -1) {
					allMaxed = false;
				}
			}
			for (int i = 0; i < enemies.length; i++) {
				if ((enemies[i].x > 0) && enemyValues[i] != -1) {
					allMaxed = false;
				}
			}
			// Once all eligible actors have been picked, speeds are reloaded so later slots can
			// pick the same actors again.
			if (allMaxed) {
				for (int i = 0; i < units.length; i++) {
					playerValues[i] = units[i].speed;
				}
				for (int i = 0; i < enemies.length; i++) {
					enemyValues[i] = enemies[i].speed;
				}
			}

			targets[j] = maxIdx;
			isPlayer[j] = isPlayerSide;
		}
	}

	/**
	 * Reads the fight table resource as big-endian ints, in this order: a count and that many
	 * fight values; a count, the actor map, and that many rows of 8; the same for enemies; the map
	 * width and height; then three x,y start pairs.
	 */
	private void loadFightData() {
		try {
			DataInputStream reader = new DataInputStream(this.getClass()
					.getResourceAsStream("/database/fights/d_d_fight_240_320"));
			int bytes = reader.readInt();
			this.fightData = new int[bytes];
			for (int i = 0; i < fightData.length; i++) {
				fightData[i] = reader.readInt();
			}
			bytes = reader.readInt();
			this.actorIdxMap = new int[bytes];
			for (int i = 0; i < actorIdxMap.length; i++) {
				actorIdxMap[i] = reader.readInt();
			}
			// The row count reuses the actor map's count, so the two stay the same length.
			this.fightStages = new int[bytes][8];
			for (int i = 0; i < fightStages.length; i++) {
				for (int j = 0; j < 8; j++) {
					fightStages[i][j] = reader.readInt();
				}
			}
			bytes = reader.readInt();
			this.enemyIdxMap = new int[bytes];
			for (int i = 0; i < enemyIdxMap.length; i++) {
				enemyIdxMap[i] = reader.readInt();
			}
			// The enemy rows likewise match the enemy map's count.
			this.enemyStages = new int[bytes][8];
			for (int i = 0; i < enemyStages.length; i++) {
				for (int j = 0; j < 8; j++) {
					enemyStages[i][j] = reader.readInt();
				}
			}

			// These are static, so every instance shares the values last loaded.
			mapWidth = reader.readInt();
			mapHeight = reader.readInt();
			// Exactly three start points are read, which matches the length of startX and startY.
			for (int i = 0; i < 3; i++) {
				startX[i] = reader.readInt();
				startY[i] = reader.readInt();
			}
			// The reader is only closed on success. If an IOException occurs, every field read
			// before it keeps its new value and the rest keep their old ones.
			reader.close();
		} catch (IOException ex) {
		}
	}

}
