package unnamed;

import cn.com.garrevel.GameMIDlet;
import cn.com.garrevel.GameScreen;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleScene implements Renderable {

	/**
    * Static, so it is shared by every instance. It is set to null when the battle exits.
    */
	public static ClearableSlots fightSetup;

	private int phase;

	private Combatant player;

	private Combatant selectedUnit;

	private int targetIndex;

	private Combatant[] units;

	/**
	 * Slots are checked for hp > 0, which serves as the "still alive" test when picking a default
	 * target.
	 */
	private Combatant[] enemies;

	private FightMenu actionPanel;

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

	/**
     * Per-unit return countdown, indexed like units.
     */
	private int[] actorSpeeds;

	/**
     * Per-enemy return countdown, indexed like enemies. It drops by 8 per frame.
     */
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

	private ScrollingText bubble;

	private Billboard effectLayer;

	private BoxDrawer actionTable;

	private boolean confirmed;

	private int[] rowOrder = { 1, 0, 2, 3 };

	private int[] hitChance = { 20, 85, 20, 0 };

	private int[] evadeChance = { 20, 20, 20, 20 };

	// Speed system
	private int baseSpeed = 20;

	private int baseDamage = 20;

	private boolean autoBattle;

	private int effectSpeed = 3;

	private int backwardSpeed = 2;

	private MapData selectedItem;

	private RecordData skill;

	private int level;

	private AnimatedSprite action;

	private DialogBubble hudOverlay;

	private int expReward;

	private int coinReward;

	/**
	 * Flat Integer pairs of item id and count, where count is one more than the amount granted.
	 */
	private Vector dropList = new Vector();

	/**
	 * Flat Integer pairs of equipment id and count.
	 */
	private Vector effectList = new Vector();

	/**
     * Per-unit Vectors of Integer skill indexes, shown one by one on the results screen and set to
     * null once a unit is done.
     */
	private Vector[] actorQueues;

	private Vector itemIds = new Vector();

	/**
	 * Only element 0 is read: the index of the next actor in units or enemies.
	 */
	private int[] cooldowns = new int[9];

	/**
	 * Only element 0 is read: true picks from units, false from enemies.
	 */
	private boolean[] isPlayerTurn = new boolean[9];

	private int gridX = 0;

	private Image critImage;

	private Image selectImage;

	private int gridY = 0;

	private ScrollingText descPanel;

	private ScrollingText bossSprite;

	private Image backgroundImage2;

	private Image scrollBarImage;

	private Image scrollThumbImage;

	private Image gameSelectImage;

	private Image enemyHpBarImage;

	private Image barFrame;

	private Image[] icons;

	private Image hpBarImage;

	private Image mpBarImage;

	private Image rageBarImage;

	private Image barEnd;

	private int menuWidth = 33;

	private Image buttonHover;

	private Image buttonPressed;

	private Image[] frameImages;

	private Image auxImage;

	private Image[] effectImages;

	/** One sprite per status effect, indexed like Assets.statusDefs. */
	private AnimatedSprite[] statusSprites;

	// sin(0..90 degrees), scaled by 1024
	private static final short[] SINE_TABLE = { 0, 17, 35, 53, 71, 89, 107, 124, 142, 160, 177, 195, 212, 230, 247,
			265, 282, 299, 316, 333, 350, 366, 383, 400, 416, 432, 448, 464, 480, 496, 511, 527, 542, 557, 572, 587,
			601, 616, 630, 644, 658, 671, 685, 698, 711, 724, 736, 748, 760, 772, 784, 795, 806, 817, 828, 838, 848,
			858, 868, 877, 886, 895, 904, 912, 920, 928, 935, 942, 949, 955, 962, 968, 973, 979, 984, 989, 993, 997,
			1001, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1021, 1022, 1023, 1023, 1024 };

	/**
	 * A state number requested for the next frame. 20 is set on cancel and when a transformation
	 * finishes.
	 */
	private int nextState = -1;

	private int[] fightData;

	private int[] actorIdxMap;

	private int[][] fightStages;

	private int[] enemyIdxMap;

	private int[][] enemyStages;

	private static int baseX;

	private static int baseY;

	private int[] startX = new int[3];

	private int[] startY = new int[3];

	private Animation host;

	private int startCountdown;

	private int pauseTimer;

	private Renderable returnScreen;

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

	private int coinStep = 7;

	private int coinSteps = 20;

	private boolean escapeFlag = false;

	private boolean battleWon = true;

	private int enemySkill = 0;

	/**
	 * Fight menu cursor, 0..4.
	 */
	private int menuCursor = 0;

	private int animFrame = 0;

	/**
     * Cycles 0..3. It advances once for every three calls to drawStatBars, with animSubCounter as
     * the sub-counter.
     */
	private int animFrame2 = 0;

	private int animSubCounter = 0;

	private boolean showTargetBars = false;

	private int animTick = 0;

	/**
     * Rises by 6 per drawDodgeText call and resets at exactly 30, so it must start at 0 and keep a
     * step that divides 30.
     */
	private int bounceHeight = 0;

	private boolean bouncing = false;

	private int bounceX = 0;

	private int bounceY = 0;

	private boolean battleOver = false;

	private Random random = new Random();

	private int attackBonus = 0;

	/**
	 * Panel slide phase: 0 out, 1 in, 2 sliding out, 3 sliding in.
	 */
	private int defenseBonus = 0;

	/**
	 * Panel offset from -110 (out) to 0 (in).
	 */
	private int critBonus = 0;

	private int dodgeBonus = 0;

	private int prevSceneId = 0;

	private int tutorialStep = 0;

	/**
	 * Frame counter for the walkthrough steps, counting to 20.
	 */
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

	/**
     * int[2] entries of item id and the count read when the list was built.
     */
	private Vector listItems = new Vector();

	/**
	 * Purchase quantity, 1..99. It is reset to 1 when the buy screen is left.
	 */
	private int quantity = 1;
    private int animState;
    /**
     * Rows of six ints per particle: x, y, x drift, rise speed, and two small random values.
     */
    private int[][] gridMap;
	private Image menuImage;
    private Image hudImage;
    private int listOffset;
    private int selectedAction;
    private int selectedItemIndex;

    private int focusedIndex;

    private int         battleTimer;
    private int         turnCounter;
    private int         spawnIndex;
    private int         restartFlag;       // confirms the all-enemies target without a key press
    private int         comboValue;

	private int currentTurn;

	private Image portraitBg;

	private Image leftPanel;

	private Image cursorIcon;

	private int scale;
	private Image overlayImage;
	private int[] extraValues;
	private int tickCount;
	private Image borderImage;
	private Image arrowImage;
	private int specialTick;
    private int cooldown2;
   private Image enemyHpImage;
   private int[][] hitMap;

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

	public TitleScene(Renderable returnScreen) {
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
		this.returnScreen = returnScreen;
		this.initialized = true;
	}

	/**
	 * Needs fightSetup set first. It builds one Combatant per id entry, so empty id arrays
	 * leave that side with no combatants.
	 */
	private void loadPlayers() {
		this.targetIndex = 0;
		this.units = new Combatant[fightSetup.unitIds.length];
		this.enemies = new Combatant[fightSetup.enemyIds.length];
		for (int i = 0; i < units.length; i++) {
			units[i] = new Combatant();
			units[i].id = fightSetup.unitIds[i];

		}
		for (int i = 0; i < enemies.length; i++) {
			enemies[i] = new Combatant();
			enemies[i].id = fightSetup.enemyIds[i];

		}

		this.phase = fightSetup.count;
		this.host = fightSetup.owner;
	}

	/**
	 * For each slot in targets, picks the actor with the highest value among those whose hp is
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
			if (units[i].hp > 0 && playerValues[i] != -1) {
				allMaxed = false;
			}
		}
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].hp > 0 && enemyValues[i] != -1) {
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
				if ((units[i].hp > 0) && playerValues[i] > maxVal) {
					maxVal = playerValues[i];
					maxIdx = i;
					isPlayerSide = true;
				}
			}
			for (int i = 0; i < enemies.length; i++) {
				// An enemy must strictly beat the best player value, so players win ties against
				// enemies.
				if ((enemies[i].hp > 0) && enemyValues[i] > maxVal) {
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
				if ((units[i].hp > 0) && playerValues[i] != -1) {
					allMaxed = false;
				}
			}
			for (int i = 0; i < enemies.length; i++) {
				if ((enemies[i].hp > 0) && enemyValues[i] != -1) {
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
			baseX = reader.readInt();
			baseY = reader.readInt();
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

	/**
	 * Battle scene updated once per frame through show(). renderMode 0 runs the battle state machine
	 * keyed on nextState, and renderMode 1 waits for a key with the music stopped.
	 */

    /**
     * One frame: background particles, panel slide, text scroll and music, then the current battle
     * state, then per-combatant upkeep and the panel slide trigger.
     */
    public final void show()
    {
        switch (this.renderMode)
        {
            // Any pressed key returns to battle mode 0. KeyState is cleared either way.
            case 1:
                GameState.midiPlayer.stop();

                if (KeyState.pressedKeys != 0)
                {
                    int i = 0;

                    this.renderMode = 0;
                }

                KeyState.reset();
                break;

            case 0:
				// prevSceneId holds the state as it was before this frame's transitions. The
				// checks after the state switch compare against it to start the panel slide when
				// state 20 is entered or left.
				this.showTargetBars=false;
				this.prevSceneId=this.nextState;
				
                // drift the background particles, respawning those that leave the screen
                for (int i = 0; i < this.gridMap.length; i++)
                {
                    // A particle respawns once x leaves 0..240 or y goes above 0. Otherwise it
                    // drifts by [2] horizontally and rises by [3] each frame.
                    if (this.gridMap[i][0] < 0 || this.gridMap[i][0] > 240 || this.gridMap[i][1] < 0)
                    {
                        // Java % keeps the sign of nextInt, so % 240 gives -239..239. Taking abs
                        // after the % gives 0..239 and never sees Integer.MIN_VALUE.
                        this.gridMap[i][0] = Math.abs(this.random.nextInt() % 240);
                        // nextInt() % 40 is -39..39, so particles restart between y 241 and 319.
                        this.gridMap[i][1] = ((this.random.nextInt() % 40) + 280);
                        // Drift is -4..4, rise speed is 1..5, [4] is 0..1 and [5] is 0..2. At
                        // speed 5 a particle from y 319 needs about 64 frames to leave the top.
                        this.gridMap[i][2] = (this.random.nextInt() % 5);
                        this.gridMap[i][3] = ((Math.abs(this.random.nextInt() % 5)) + 1);
                        this.gridMap[i][4] = ((Math.abs(this.random.nextInt() % 2)));
                        this.gridMap[i][5] = ((Math.abs(this.random.nextInt() % 3)));
                    }
                    else
                    {
                        this.gridMap[i][0] = (this.gridMap[i][0] + this.gridMap[i][2]);
                        this.gridMap[i][1] = (this.gridMap[i][1] - this.gridMap[i][3]);
                    }
                }
                
                // slide the side panels in or out
               if(this.defenseBonus==0)
				{
					// Panel state 0 pins both offsets at -110 and state 1 at 0. Each fixed state
					// snaps the values, so overshoot from a slide is undone.
					this.critBonus=-110;
					this.dodgeBonus=-110;
				}
				else if(this.defenseBonus==1)
				{
					this.critBonus=0;
					this.dodgeBonus=0;
				}
				
				else if(this.defenseBonus==2)
				{
					// Sliding out: crit moves 20 and dodge 16 per frame. Dodge reaches -112 after
					// 7 frames, and state 0 then pins both back to -110.
					this.critBonus-=20;
					
					this.dodgeBonus-=16;
					if(this.dodgeBonus<=-110)
					{
						this.defenseBonus=0;
					}
				}
				else if(this.defenseBonus==3)
				{
					// Sliding in from -110: dodge hits 0 (clamped) after 6 frames and crit after
					// 7. Only crit ends the slide, so both finish at 0.
					this.critBonus+=16;
					this.dodgeBonus+=20;
					if(this.dodgeBonus>=0)
					{
						this.dodgeBonus=0;
					}
					if(this.critBonus>=0)
					{
						this.critBonus=0;
						this.defenseBonus=1;
					}
					
				}
				
				
				
                // Both text panels scroll every frame in every battle state, not only while a menu
                // is shown.
                this.descPanel.advance();
                this.bossSprite.advance();

                // The music is started or stopped every frame to follow the sound setting, so a
                // change takes effect without leaving the battle.
                if (GameState.soundEnabled)
                {
                    GameState.midiPlayer.setVolume(GameState.midiPlayer.volume);
                }
                else
                {
                    GameState.midiPlayer.stop();
                }

                // State 22 waits four frames (animState 0 to 4), then calls performAction each
                // frame while animState stays 4. Moving on to 5 is left to code that sets it.
                if (this.nextState == 22)
                {
                    if (this.animState == 0)
                    {
                        this.animState = 1;
                    }
                    else if (this.animState == 1)
                    {
                        this.animState = 2;
                    }
                    else if (this.animState == 2)
                    {
                        this.animState = 3;
                    }
                    else if (this.animState == 3)
                    {
                        this.animState = 4;
                    }
                    else if (this.animState == 4)
                    {
                        this.performAction();
                    }
                    else if (this.animState == 5)
                    {
                        // Charge only grows for a player-controlled (mode 0), unlocked actor: 16
                        // per turn for unit 1 with flag 338, otherwise 10.
                        if (this.player.mode == 0)
                        {
                            if (!this.player.locked)
                            {
                                if (this.player.id == 1 && GameState.flags[338])
                                {
                                    this.player.rage += 16;
                                }
                                else
                                {
                                    this.player.rage += 10;
                                }
                            }

                            // rage never exceeds 300. Exactly 300 is what the menu's option 3
                            // tests for.
                            if (this.player.rage >= 300)
                            {
                                this.player.rage = 300;
                            }
                        }

                        // The block above runs before the state switch, so state 11
                        // (checkBattleEnd) is handled in this same frame.
                        this.nextState = 11;
                        this.animState = 0;
                    }
                }

                switch (this.nextState)
                {
                    case -1:
                        // startCountdown is post-incremented. Starting from 0, the countdown branch
                        // runs for 11 frames and the turn starts on the 12th.
                        if (this.startCountdown++ > 10)
                        {
                            boolean allActed = true;

                            for (int i = 0; i < this.units.length; i++)
                            {
                                if (this.units[i].hp > 0 && this.units[i].priority != -1)
                                {
                                    allActed = false;
                                }
                            }

                            for (int i = 0; i < this.enemies.length; i++)
                            {
                                if (this.enemies[i].hp > 0 && this.enemies[i].priority != -1)
                                {
                                    allActed = false;
                                }
                            }

                            if (allActed)
                            {
                                for (int i = 0; i < this.units.length; i++)
                                {
                                    this.units[i].priority = units[i].speed;
                                }

                                for (int i = 0; i < this.enemies.length; i++)
                                {
                                    this.enemies[i].priority = enemies[i].speed;
                                }
                            }

                            // isPlayerTurn[0] selects the array and cooldowns[0] the index. This
                            // branch does not recompute them, so it relies on values left from an
                            // earlier pickTargets. The chosen actor is marked -1 so it counts as
                            // having acted this round.
                            if (isPlayerTurn[0]) //player turn
                            {
                                player = units[(cooldowns[0])];
                                player.priority = -1;
                            }
                            else
                            {
                                player = enemies[(cooldowns[0])];
                                player.priority = -1;
                            }

                            if (player.mode == 0)
                            {
                                this.selectedUnit = player;
                                KeyState.reset();
                            }

                            applyStatusBonuses(player);
                            this.nextState = 1;
                        }
                        else
                        {
                            // Each per-unit offset drops by 8 per frame. At zero the sprite snaps
                            // back to its start position, so 40 takes 5 frames. Index i must match
                            // units[i], so actorSpeeds may not be longer than units.
                            for (int i = 0; i < this.actorSpeeds.length; i++)
                            {
                                if (this.actorSpeeds[i] > 0)
                                {
                                    this.actorSpeeds[i] -= 8;

                                    if (this.actorSpeeds[i] <= 0)
                                    {
                                        this.actorSpeeds[i] = 0;
                                        this.units[i].sprite.setPosition(this.units[i].startX, this.units[i].startY);
                                    }
                                }
                            }

                            // Same countdown for enemies; comboValues[i] pairs with enemies[i].
                            for (int i = 0; i < this.comboValues.length; i++)
                            {
                                if (this.comboValues[i] > 0)
                                {
                                    this.comboValues[i] -= 8;

                                    if (this.comboValues[i] <= 0)
                                    {
                                        this.comboValues[i] = 0;
                                        this.enemies[i].sprite.setPosition(enemies[i].startX, enemies[i].startY);
                                    }
                                }
                            }
                        }

                        break;

                    case 0:
                        // Only an exact 0 ends the locked form. Once below 0 the count keeps
                        // falling without retriggering. Elsewhere it is set to 3 when rage is
                        // spent.
                        this.player.turnCount -= 1;

                        if (this.player.turnCount == 0)
                        {
                            this.player.locked = false;
                            int oldX = this.player.sprite.getX();
                            int oldY = this.player.sprite.getY();
                            // The sprite is rebuilt from actorIdxMap for the member id, and the
                            // old position is copied over so the actor does not jump.
                            this.player.sprite = new AnimatedSprite(Assets.spriteDefs[this.actorIdxMap[this.player.id]]);
                            this.player.sprite.player.setAnimation(0);
                            this.player.sprite.setPosition(oldX, oldY);
                        }
                        
                        
                        // confirmExit gives every unit a priority 1000 above its speed while
                        // enemies keep their plain speed, before pickTargets runs. It is cleared
                        // at once, so it affects only this one pass.
                        if(this.confirmExit)
                        {
							for (int i = 0; i < this.units.length; i++)
                            {
                                    this.units[i].priority = units[i].speed+1000;
                            }

                            for (int i = 0; i < this.enemies.length; i++)
                            {
                                 this.enemies[i].priority = enemies[i].speed;
                            }
                            
                            
                            this.confirmExit=false;
							
						}
                        for(int i=0;i<this.units.length;++i)
                        	System.out.println("1 ---  player[i].nextime = "+this.units[i].priority);
                        for(int i=0;i<this.enemies.length;++i)
                        	System.out.println("1 ---  enemy[i].nextime = "+this.enemies[i].priority);
                        
                        // pickTargets fills cooldowns[0] and isPlayerTurn[0]. These pick the next
                        // actor below, so it must run before they are read.
                        pickTargets(this.cooldowns, this.isPlayerTurn);
                        for(int i=0;i<this.units.length;++i)
                        	System.out.println("2 ---  player[i].nextime = "+this.units[i].priority);
                        for(int i=0;i<this.enemies.length;++i)
                        	System.out.println("2 ---  enemy[i].nextime = "+this.enemies[i].priority);
                        
                        // A round is over when every combatant with hp above 0 has priority -1,
                        // meaning it has acted. Combatants with hp of 0 or less are ignored.
                        // Priorities are then refilled from speed.
                        boolean allActed = true;

                        for (int i = 0; i < this.units.length; i++)
                        {
                            if (this.units[i].hp > 0 && this.units[i].priority != -1)
                            {
                                allActed = false;
                            }
                        }

                        for (int i = 0; i < this.enemies.length; i++)
                        {
                            if (this.enemies[i].hp > 0 && this.enemies[i].priority != -1)
                            {
                                allActed = false;
                            }
                        }

                        if (allActed)
                        {
                            for (int i = 0; i < this.units.length; i++)
                            {
                                this.units[i].priority = units[i].speed;
                            }

                            for (int i = 0; i < this.enemies.length; i++)
                            {
                                this.enemies[i].priority = enemies[i].speed;
                            }
                        }

                        if (isPlayerTurn[0]) //player turn
                        {
                            player = units[(cooldowns[0])];
                            player.priority = -1;
                        }
                        else
                        {
                            player = enemies[(cooldowns[0])];
                            player.priority = -1;
                        }
                        
                        for(int i=0;i<this.units.length;++i)
                        	System.out.println("3 ---  player[i].nextime = "+this.units[i].priority);
                        for(int i=0;i<this.enemies.length;++i)
                        	System.out.println("3 ---  enemy[i].nextime = "+this.enemies[i].priority);

                        if (this.player.mode == 0)
                        {
                            this.selectedUnit = this.player;
                            KeyState.reset();
                        }

                        if (!this.initialized)
                        {
                            this.initialized = true;
                        }

                        // In this branch nextState is set before beginTurn, so beginTurn may still
                        // override it. The -1 branch does the opposite and forces state 1 after
                        // beginTurn.
                        this.nextState = 1;

                        applyStatusBonuses(this.player);
                        
                        break;

                    case 1:
                        processTurn();
                        break;

                    case 2:
                        chooseTarget();
                        break;

                    case 3:
                        handleAutoAction();
                        break;

                    case 4:
                        handleBattleInput();
                        break;

                    case 6:
                        runTurn();
                        break;

                    case 8:
                        applySkillEffect();
                        break;

                    case 11:
                        checkBattleEnd();
                        break;

                    case 12:
                        advanceBattleState();
                        break;

                    case 13:
                        performAction();
                        break;

                    case 14:
                        if (this.player.mode == 0)
                        {
                            // Only items whose high nibble is 0x10 or 0x20 act. The low nibble
                            // picks the target: 1 the actor, 2 one ally at targetIndex, 3 all
                            // allies, 4 one opponent at targetIndex, 5 all opponents.
                            if (((this.selectedItem.type & 0xf0) == 16) || ((this.selectedItem.type & 0xf0) == 32))
                            {
                                switch (this.selectedItem.type & 0x0f)
                                {
                                    case 1:
                                        actUnit(this.player);
                                        break;

                                    case 2:
                                        System.out.println("253523523523");
										
                                        actUnit(this.units[this.targetIndex]);
                                        break;

                                    case 3:
                                        actUnits(this.units);
                                        break;

                                    case 4:
                                        processSingleAction(this.enemies[this.targetIndex]);
                                        break;

                                    case 5:
                                        System.out.println("abcdefg");
										
                                        processGroupAction(this.enemies);
                                        break;

                                    default:
                                        break;
                                }
                            }
                        }
                        else
                        {
                            // For a non-player actor the sides swap, so its allies are enemies and
                            // its opponents are units.
                            if (((this.selectedItem.type & 0xf0) == 16) || ((this.selectedItem.type & 0xf0) == 32))
                            {
                                switch (this.selectedItem.type & 0x0f)
                                {
                                    case 1:
                                        actUnit(this.player);
                                        break;

                                    case 2:
                                        actUnit(this.enemies[this.targetIndex]);
                                        break;

                                    case 3:
                                        actUnits(this.enemies);
                                        break;

                                    case 4:
                                        processSingleAction(this.units[this.targetIndex]);
                                        break;

                                    case 5:
                                        processGroupAction(this.units);
                                        break;

                                    default:
                                        break;
                                }
                            }

                        }
                        // The action sprite keeps animating every frame while in state 14,
                        // whichever target branch ran.
                        if (this.action != null)
                        {

                            this.action.update();
                        }

                        break;

                    case 15:
                        chooseAction();
                        break;

                    case 16:
                        this.hudOverlay.update();

                        if (this.hudOverlay.isFinished())
                        {
                            this.nextState = 11;
                        }

                        break;

                    case 17:
                        // The results sequence advances popupType from 0 to 4: per-unit progress,
                        // coins, item drops, equipment drops, then finishResults. Types 5 and 6
                        // only wait for keys.
                        switch (this.popupType)
                        {
                            case 0:
                                // Units with hp of 0 or less are skipped. When currentUnitIndex
                                // passes the end, the sequence moves on to coins.
                                if (this.currentUnitIndex < this.units.length)
                                {
                                    if (this.units[this.currentUnitIndex].hp > 0)
                                    {
                                        switch (this.subState)
                                        {
                                            case 0:
                                                updateUnitProgress();
                                                break;

                                            case 1:
                                                // Each queued skill name is shown one at a time.
                                                // busy holds it until the confirm key, and the queue
                                                // is only left once it is empty and not busy.
                                                if (!this.busy && (this.actorQueues[this.currentUnitIndex] != null) && (this.actorQueues[this.currentUnitIndex].size() > 0))
                                                {
                                                    int idx = ((Integer) this.actorQueues[this.currentUnitIndex].firstElement()).intValue();
                                                    this.statusText = Assets.skills[idx].label;
                                                    this.actorQueues[this.currentUnitIndex].removeElementAt(0);

                                                    if (!this.busy)
                                                    {
                                                        this.busy = true;
                                                    }
                                                }
                                                else if (!this.busy)
                                                {
                                                    this.statusText = "";
                                                    this.subState++;
                                                }

                                                if ((this.busy) && (KeyState.consumeKey(49184)))
                                                {
                                                    this.busy = false;
                                                    KeyState.reset();
                                                }

                                                break;

                                            case 2:
                                                // Finishing a unit drops its queue and moves to the
                                                // next. If that was the last, the range check above
                                                // moves to coins on the next frame.
                                                this.subState = 0;

                                                if (this.actorSelected[this.currentUnitIndex])
                                                {
                                                    this.actorSelected[this.currentUnitIndex] = false;
                                                }

                                                this.actorQueues[this.currentUnitIndex] = null;
                                                this.currentUnitIndex++;
                                                this.busy = false;
                                        }
                                    }
                                    else
                                    {
                                        this.currentUnitIndex++;

                                        if (this.currentUnitIndex >= this.units.length)
                                        {
                                            this.popupType++;
                                            this.currentUnitIndex = 0;
                                            this.busy = false;
                                        }
                                    }
                                }
                                else
                                {
                                    this.popupType++;
                                    this.currentUnitIndex = 0;
                                    this.busy = false;
                                }

                                break;

                            case 1:
                                if (!this.busy)
                                {
                                    // busy makes the coin reward apply exactly once, before
                                    // waiting for the key.
                                    GameState.gold +=this.coinReward;
                                    this.busy = true;
                                }
                                else if (KeyState.consumeKey(49184))
                                {
                                    this.busy = false;
                                    this.popupType++;
                                    KeyState.reset();
                                }

                                break;

                            case 2:
                                if (this.dropList.size() > 0)
                                {
                                    if (!this.busy)
                                    {
                                        int itemId = ((Integer) this.dropList.firstElement()).intValue();
                                        this.dropList.removeElementAt(0);

                                        // dropList is a flat list of pairs: item id, then count.
                                        // Both reads remove from the front, so the list must have
                                        // an even length. The stored count is one more than the
                                        // amount granted: the pair (22, 3) adds 2 to
                                        // itemCounts[22] and shows "X 2".
                                        int count = ((Integer) this.dropList.firstElement()).intValue();
                                        this.dropList.removeElementAt(0);
                                        this.statusText = (Assets.items[itemId].name + " X " + (count - 1));
                                        GameState.itemCounts[itemId] += (count - 1);
                                        this.busy = true;
                                    }
                                }
                                else if (!this.busy)
                                {
                                    this.popupType++;
                                }

                                if ((this.busy) && (KeyState.consumeKey(49184)))
                                {
                                    this.busy = false;
                                    KeyState.reset();
                                }

                                break;

                            case 3:
                                if (this.effectList.size() > 0)
                                {
                                    if (!this.busy)
                                    {
                                        int effectId = ((Integer) this.effectList.firstElement()).intValue();
                                        this.effectList.removeElementAt(0);

                                        // effectList uses the same flat id/count pair layout. Here
                                        // the count only feeds the text, and addEquipment runs
                                        // once per pair.
                                        int count = ((Integer) this.effectList.firstElement()).intValue();
                                        this.effectList.removeElementAt(0);
                                        this.statusText = (Assets.EQUIPMENT_CONST_DATA[effectId].title + " X " + (count - 1));
                                        GameState.addEquipment(effectId);
                                        this.busy = true;
                                    }
                                }
                                else if (!this.busy)
                                {
                                    this.popupType++;
                                }

                                if ((this.busy) && (KeyState.consumeKey(49184)))
                                {
                                    this.busy = false;
                                    KeyState.reset();
                                }

                                break;

                            case 4:
                                releaseResources();
                                break;

                            case 5:
                                if (KeyState.consumeKey(49184))
                                {
                                    this.popupType = 6;
                                }

                                break;

                            case 6:
                                if (KeyState.consumeKey(49184))
                                {
                                    this.popupType = 0;
                                }

                                break;
                        }

                        break;

                    case 18:
                        // Timed pause: with the counter starting at 0 it ends on the 22nd frame,
                        // or earlier when key 16384 is down. KeyState is cleared every frame so
                        // presses made during the pause do not reach the next state.
                        if ((this.pauseTimer++ > 20) || (KeyState.wasKeyPressed(16384)))
                        {
                            this.pauseTimer = 0;
                            setState(1);
                        }

                        KeyState.reset();
                        break;

                    case 19:
                        this.hudOverlay.update();

                        if (this.hudOverlay.isFinished())
                        {
                            // On leaving the battle, the shared fightSetup is cleared and the
                            // static reference is set to null. Anything reading it later needs a
                            // new instance. setScreen comes last, after the turn data is flushed.
                            GameState.inBattle = false;
                            this.host.waiting = true;
                            GameState.battleResult = 2;
                            fightSetup.clearSlots();
                            fightSetup = null;
                            flushTurn();
                            System.gc();
                            GameScreen.setScreen(this.returnScreen);
                        }

                        break;

                    case 20:
                        // While flag 143 is set, state 20 runs a scripted walkthrough instead of
                        // the normal menu. The break at the end skips all menu input. magicBonus
                        // serves as a 20-frame timer between steps.
                        if (GameState.flags[143])
                        {
                            if (this.tutorialStep == 0)
                            {
                                // rage is held at 300 on every frame of step 0, so the
                                // full-charge option stays available for the walkthrough.
                                this.player.rage = 300;

                                if (KeyState.consumeKey(49184))
                                {
                                    this.tutorialStep = 1;
                                }
                            }
                            else if (this.tutorialStep == 1)
                            {
                                if (KeyState.consumeKey(49184))
                                {
                                    this.tutorialStep = 2;
                                }
                            }
                            else if ((this.tutorialStep == 2))
                            {
                                this.magicBonus += 1;

                                if (this.magicBonus == 20)
                                {
                                    this.magicBonus = 0;
                                    this.tutorialStep = 3;
                                }
                            }
                            else if (this.tutorialStep == 3)
                            {
                                this.magicBonus += 1;

                                if (this.magicBonus == 20)
                                {
                                    this.menuCursor = 3;
                                    // Step 3 moves the menu cursor to option 3 to point it out
                                    // before step 4 spends the charge.
                                    this.actionPanel.menu.setFrame(this.menuCursor);
                                    this.magicBonus = 0;
                                    this.tutorialStep = 4;
                                }
                            }
                            else if (this.tutorialStep == 4)
                            {
                                this.magicBonus += 1;

                                if (this.magicBonus == 20)
                                {
                                    // Step 4 leaves for state 27 with tutorialStep 5. Steps 5 and
                                    // 6 only run after the flow comes back to state 20.
                                    this.player.rage = 0;
                                    (this.actionPanel).visible = false;
                                    this.nextState = 27;
                                    this.magicBonus = 0;
                                    this.tutorialStep = 5;
                                }
                            }
                            else if ((this.tutorialStep == 5))
                            {
                                if (KeyState.consumeKey(49184))
                                {
                                    this.tutorialStep = 6;
                                }
                            }
                            else if ((this.tutorialStep == 6))
                            {
                                this.magicBonus += 1;

                                if (this.magicBonus == 20)
                                {
                                    (this.actionPanel).visible = false;
                                    this.nextState = 27;
                                    this.magicBonus = 0;
                                    this.tutorialStep = 0;
                                    // Clearing flag 143 makes the walkthrough run once.
                                    // forceAttack is set for later code.
                                    GameState.flags[143] = false;
                                    this.forceAttack=true;
                                }
                            }

                            break;
                        }

                        // The menu is reset each frame and then shown on option menuCursor. While the
                        // actor is locked the same cursor is offset by 5, so the locked menu uses
                        // actions 5..9.
                        this.actionPanel.reset();

                        if (this.player.locked)
                        {
                            this.actionPanel.menu.setFrame(this.menuCursor + 5);
                        }
                        else
                        {
                            this.actionPanel.menu.setFrame(this.menuCursor);
                        }

                        // The four direction codes form two opposite pairs, 1 with 2 and 3 with 4.
                        // Pressing the direction opposite the current option returns the cursor to
                        // 0, and any other press jumps straight to that option.
                        if (KeyState.consumeKey(1028))
                        {
                            if (this.menuCursor == 2)
                            {
                                this.menuCursor = 0;
                            }
                            else
                            {
                                this.menuCursor = 1;
                            }

                            if (this.player.locked)
                            {
                                this.actionPanel.menu.setFrame(this.menuCursor + 5);
                            }
                            else
                            {
                                this.actionPanel.menu.setFrame(this.menuCursor);
                            }
                        }
                        else if (KeyState.consumeKey(2304))
                        {
                            if (this.menuCursor == 1)
                            {
                                this.menuCursor = 0;
                            }
                            else
                            {
                                this.menuCursor = 2;
                            }

                            if (this.player.locked)
                            {
                                this.actionPanel.menu.setFrame(this.menuCursor + 5);
                            }
                            else
                            {
                                this.actionPanel.menu.setFrame(this.menuCursor);
                            }
                        }
                        else if (KeyState.consumeKey(4112))
                        {
                            if (this.menuCursor == 4)
                            {
                                this.menuCursor = 0;
                            }
                            else
                            {
                                this.menuCursor = 3;
                            }

                            if (this.player.locked)
                            {
                                this.actionPanel.menu.setFrame(this.menuCursor + 5);
                            }
                            else
                            {
                                this.actionPanel.menu.setFrame(this.menuCursor);
                            }
                        }
                        else if (KeyState.consumeKey(8256))
                        {
                            if (this.menuCursor == 3)
                            {
                                this.menuCursor = 0;
                            }
                            else
                            {
                                this.menuCursor = 4;
                            }

                            if (this.player.locked)
                            {
                                this.actionPanel.menu.setFrame(this.menuCursor + 5);
                            }
                            else
                            {
                                this.actionPanel.menu.setFrame(this.menuCursor);
                            }
                        }
                        else if (KeyState.consumeKey(49184))
                        {
                            switch (this.menuCursor)
                            {
                                case 0:
                                    this.cursorRow = 0;
                                    (this.actionPanel).visible = false;
                                    this.actionEnded = true;
                                    this.phase2 = 1;
                                    // Option 0 uses the first entry of the member's skill list.
                                    // Its first int is the skill index.
                                    this.skill = Assets.skills[(((int[]) GameState.unitStates[this.player.id].skills.get(0))[0])];
                                    this.bossSprite.setText(this.skill.label);
                                    this.descPanel.setText(SkillDescriptions.getText(this.skill.value, this.level));
                                    this.animCount = 0;
                                    this.nextState = 25;
                                    break;

                                case 1:
                                    // Without flag 27 this option first asks commonPay with
                                    // KEY_CODES[5], and state 30 then polls for the outcome.
                                    if (GameState.flags[27])
                                    {
                                        
                                        (this.actionPanel).visible = false;
                                        this.confirmed = false;
                                        this.phase2 = 2;
                                        this.nextState = 32;
                                    }
                                    else
                                    {
                                        GameMIDlet.commonPay.startBilling(BillingPanel.KEY_CODES[5]);
                                        this.nextState = 30;
                                    }

                                    break;

                                case 2:
                                    this.buildItemList();
                                    (this.actionPanel).visible = false;
                                    this.actionEnded = true;
                                    this.phase2 = 1;
                                    this.cellCount = 0;
                                    this.nextState = 26;
                                    break;

                                case 3:
                                    // Option 3 with full charge (300) locks nothing here. It sets
                                    // turnCount to 3 and spends rage, and state 0 clears the lock
                                    // when the count reaches 0.
                                    if (!this.player.locked)
                                    {
                                        if (this.player.rage != 300)
                                        {
                                            (this.actionPanel).visible = false;
                                            this.confirmed = false;
                                            this.phase2 = 2;
                                            setState(29);
                                        }
                                        else
                                        {
                                            this.player.turnCount = 3;
                                            this.player.rage = 0;
                                            (this.actionPanel).visible = false;
                                            this.nextState = 27;
                                        }
                                    }
                                    else
                                    {
                                        int limit;
                                        
                                       
                                        // For a locked actor the mp limit is 800 only for unit 2
                                        // without flag 336, otherwise 400. Units 0 to 2 need
                                        // their own flag (286, 287, 288); unit 3 needs none.
                                        if ((this.player.id == 2) && !GameState.flags[336])
                                        {
                                            limit = 800;
                                        }
                                        else
                                        {
                                            limit = 400;
                                        }

                                        if ((this.player.id == 0) && GameState.flags[286])
                                        {
                                            // Below the limit, escaped is set and the short pause
                                            // in state 18 follows. At or above it the panel hides
                                            // and state 27 runs.
                                            if (this.player.mp < limit)
                                            {
                                                this.confirmed = false;
                                                this.escaped = true;
                                                this.phase2 = 2;
                                                (this.actionPanel).visible = false;
                                                setState(18);
                                            }
                                            else
                                            {
                                                this.actionPanel.hide();
                                                this.nextState = 27;
                                            }
                                        }
                                        else if ((this.player.id == 1) && GameState.flags[287])
                                        {
                                            if (this.player.mp < limit)
                                            {
                                                this.confirmed = false;
                                                this.escaped = true;
                                                this.phase2 = 2;
                                                this.actionPanel.hide();
                                                setState(18);
                                            }
                                            else
                                            {
                                                this.actionPanel.hide();
                                                this.nextState = 27;
                                            }
                                        }
                                        else if ((this.player.id == 2) && GameState.flags[288])
                                        {
                                            if (this.player.mp < limit)
                                            {
                                                this.confirmed = false;
                                                this.escaped = true;
                                                this.phase2 = 2;
                                                this.actionPanel.hide();
                                                setState(18);
                                            }
                                            else
                                            {
                                                this.actionPanel.hide();
                                                this.nextState = 27;
                                            }
                                        }
                                        else if (this.player.id == 3)
                                        {
                                            if (this.player.mp < limit)
                                            {
                                                this.confirmed = false;
                                                this.escaped = true;
                                                this.phase2 = 2;
                                                this.actionPanel.hide();
                                                setState(18);
                                            }
                                            else
                                            {
                                                this.actionPanel.hide();
                                                this.nextState = 27;
                                            }
                                        }
                                        else
                                        {
                                            // Locked actors without a matching unit and flag go
                                            // to state 29, the same as the uncharged case.
                                            this.actionPanel.hide();
                                            
                                            this.confirmed = false;
                                            this.phase2 = 2;
                                            setState(29);
                                        }
                                    }

                                    break;

                                case 4:
                                    // The item list is rebuilt on every opening as [item id,
                                    // count] pairs. The counts are read at this moment, and the
                                    // order here is the order on the grid.
                                    this.listItems.removeAllElements();
                                    int[] items1 = new int[2];
                                    items1[0] = 22;
                                    items1[1] = GameState.itemCounts[22];
                                    this.listItems.addElement(items1);
                                    int[] items2 = new int[2];
                                    items2[0] = 16;
                                    items2[1] = GameState.itemCounts[16];
                                    this.listItems.addElement(items2);
                                    int[] items3 = new int[2];
                                    items3[0] = 23;
                                    items3[1] = GameState.itemCounts[23];
                                    this.listItems.addElement(items3);
                                    int[] items4 = new int[2];
                                    items4[0] = 19;
                                    items4[1] = GameState.itemCounts[19];
                                    this.listItems.addElement(items4);
                                    int[] items5 = new int[2];
                                    items5[0] = 26;
                                    items5[1] = GameState.itemCounts[26];
                                    this.listItems.addElement(items5);
                                    int[] items6 = new int[2];
                                    items6[0] = 25;
                                    items6[1] = GameState.itemCounts[25];
                                    this.listItems.addElement(items6);
                                    int[] items7 = new int[2];
                                    items7[0] = 28;
                                    items7[1] = GameState.itemCounts[28];
                                    this.listItems.addElement(items7);
                                    int[] items8 = new int[2];
                                    items8[0] = 29;
                                    items8[1] = GameState.itemCounts[29];
                                    this.listItems.addElement(items8);
                                    int[] items9 = new int[2];
                                    items9[0] = 17;
                                    items9[1] = GameState.itemCounts[17];
                                    this.listItems.addElement(items9);
                                    int[] items10 = new int[2];
                                    items10[0] = 20;
                                    items10[1] = GameState.itemCounts[20];
                                    this.listItems.addElement(items10);
                                    this.actionPanel.hide();
                                    this.nextState = 28;
                                    break;
                            }
                        }

                        break;

                    case 21:
                        if (!this.hudOverlay.isFinished())
                        {
                            this.hudOverlay.update();
                        }

                        // The confirm key is only read once the overlay has finished, so it cannot
                        // skip the animation.
                        if ((this.hudOverlay.isFinished()) && (KeyState.consumeKey(49184)))
                        {
                            // Both exits tear down the battle the same way. Without flag 27 the
                            // music is also closed and the scene references are dropped before
                            // returning to the main menu.
                            if (GameState.flags[27])
                            {
                                GameState.inBattle = false;
                                this.host.waiting = true;
                                fightSetup.clearSlots();
                                fightSetup = null;
                                flushTurn();
                                System.gc();
                                GameScreen.setScreen(this.returnScreen);
                            }
                            else
                            {
                                GameState.inBattle = false;
                                this.host.waiting = true;
                                fightSetup.clearSlots();
                                fightSetup = null;
                                flushTurn();
                                System.gc();
                                GameState.midiPlayer.stop();
                                GameState.midiPlayer.release();
                                SceneHost.currentScene = null;
                                SceneHost.splashScene = null;
                                GameScreen.setScreen(new LoadingScreen(new MainMenuScreen()));
                            }
                        }

                        break;

                    case 23:
                        if ((this.idleCounter++ > 20) || (KeyState.wasKeyPressed(16384)))
                        {
                            this.idleCounter = 0;
                            setState(1);
                        }

                        KeyState.reset();
                        break;

                    case 24:
                        if ((this.altTimer++ > 20) || (KeyState.wasKeyPressed(16384)))
                        {
                            this.altTimer = 0;

                            this.altTimer = 0;
                            this.actionPanel.enable();
                            this.actionPanel.show();
                            this.phase2 = 2;
                            this.confirmed = false;
                            setState(20);
                        }

                        KeyState.reset();
                        break;

                    case 25:
                        handleInput();
                        break;

                    case 26:
                        updateCursor();
                        break;

                    case 27:
                        updateTransform();
                        break;

                    case 28:
                        switch (this.menuMode)
                        {
                            case 0:
                                // cursorPos is the cell within the visible page (0..perPage-1).
                                // cursorRow2 is the first visible row.
                                int perPage = this.columnCount * this.gridRows;
                                // Highest first-row index the grid can scroll to: total rows,
                                // rounded up, minus the visible rows. For example, 10 items in 3
                                // columns and 2 rows give 3 + 1 - 2 = 2. It can go negative when
                                // the list fits, but it is only read when size exceeds perPage,
                                // and then it is at least 1. columnCount must not be 0.
                                int maxPage = this.listItems.size() / this.columnCount + (this.listItems.size() % this.columnCount > 0 ? 1 : 0) - this.gridRows;

                                if (this.menuMode == 0)
                                {
                                    if (KeyState.consumeKey(1028))
                                    {
                                        if (this.listItems.size() > perPage)
                                        {
                                            // Moving up past the top row scrolls one row up while
                                            // the cursor stays put. On the first row it just
                                            // stays.
                                            this.cursorPos -= this.columnCount;

                                            if (this.cursorPos < 0)
                                            {
                                                if (this.cursorRow2 > 0)
                                                {
                                                    this.cursorRow2--;
                                                }

                                                this.cursorPos += this.columnCount;
                                            }
                                        }
                                        else
                                        {
                                            this.cursorPos -= this.columnCount;

                                            if (this.cursorPos < 0)
                                            {
                                                this.cursorPos += this.columnCount;
                                            }
                                        }
                                    }
                                    else if (KeyState.consumeKey(2304))
                                    {
                                        if (this.listItems.size() > perPage)
                                        {
                                            this.cursorPos += this.columnCount;

                                            if (this.cursorPos > perPage - 1)
                                            {
                                                if (this.cursorRow2 < maxPage)
                                                {
                                                    this.cursorRow2++;
                                                }

                                                this.cursorPos -= this.columnCount;
                                            }
                                        }
                                        else
                                        {
                                            this.cursorPos += this.columnCount;

                                            if (this.cursorPos > perPage - 1)
                                            {
                                                this.cursorPos -= this.columnCount;
                                            }
                                        }
                                    }
                                    else if (KeyState.consumeKey(4112))
                                    {
                                        if (this.listItems.size() > perPage)
                                        {
                                            // Moving left off the first cell scrolls up one row
                                            // and lands on the last column. At the very top it
                                            // stays at cell 0.
                                            this.cursorPos--;

                                            if (this.cursorPos < 0)
                                            {
                                                if (this.cursorRow2 > 0)
                                                {
                                                    this.cursorRow2--;
                                                    this.cursorPos = (this.columnCount - 1);
                                                }
                                                else
                                                {
                                                    this.cursorPos = 0;
                                                }
                                            }
                                        }
                                        else
                                        {
                                            this.cursorPos--;

                                            if (this.cursorPos < 0)
                                            {
                                                this.cursorPos = 0;
                                            }
                                        }
                                    }
                                    else if (KeyState.consumeKey(8256))
                                    {
                                        if (this.listItems.size() > perPage)
                                        {
                                            this.cursorPos++;

                                            if (this.cursorPos > perPage - 1)
                                            {
                                                if (this.cursorRow2 < maxPage)
                                                {
                                                    this.cursorRow2++;
                                                    // Moving right off the last cell scrolls down and
                                                    // lands on the first column of the bottom row. At
                                                    // the end it stays on the last cell.
                                                    this.cursorPos = (perPage - this.columnCount);
                                                }
                                                else
                                                {
                                                    this.cursorPos = (perPage - 1);
                                                }
                                            }
                                        }
                                        else
                                        {
                                            this.cursorPos++;

                                            if (this.cursorPos > perPage - 1)
                                            {
                                                this.cursorPos = (perPage - 1);
                                            }
                                        }
                                    }
                                    else if (KeyState.consumeKey(49184))
                                    {
                                        // The absolute list index is cursorPos + cursorRow2 *
                                        // columnCount. The last page can hold empty cells, so the
                                        // index is checked before it is used. For example,
                                        // cursorPos 4 on row 2 with 3 columns gives 10, which is
                                        // past a 10-item list, so the press is ignored.
                                        if ((this.cursorPos + this.cursorRow2 * this.columnCount) < this.listItems.size())
                                        {
                                            int[] entry = (int[]) this.listItems.elementAt(this.cursorPos + this.cursorRow2 * this.columnCount);
                                            this.selectedItem = Assets.items[entry[0]];
                                            this.menuMode = 1;
                                        }
                                    }
                                    else if (KeyState.consumeKey(65536))
                                    {
                                        this.cursorRow2 = 0;
                                        this.cursorPos = 0;
                                        this.bossSprite.setText("");
                                        this.descPanel.setText("");
                                        this.nextState = 20;
                                        // This break leaves the menuMode switch, so the cleared
                                        // texts are not refreshed again below.
                                        break;
                                    }
                                }

                                // The name and description refresh only for a real entry, and an
                                // empty cell clears them. select stays null in exactly the case
                                // the second test excludes.
                                int[] select = null;

                                if ((this.cursorPos + this.cursorRow2 * this.columnCount) < this.listItems.size())
                                {
                                    select = (int[]) this.listItems.elementAt(this.cursorPos + this.cursorRow2 * this.columnCount);
                                }

                                if ((this.cursorPos + this.cursorRow2 * this.columnCount) < this.listItems.size())
                                {
                                    System.out.println("1-----------------------1");
                                    this.bossSprite.updateText(Assets.items[select[0]].name);
                                    this.descPanel.updateText(Assets.items[select[0]].text);
                                }
                                else
                                {
                                    System.out.println("2-----------------------2");
                                    this.bossSprite.setText("");
                                    this.descPanel.setText("");
                                }

                                break;

                            case 1:
                                // The item is re-read from the cursor each frame. This relies on
                                // mode 1 only being entered after the bounds check at the confirm
                                // key.
                                int[] target = (int[]) this.listItems.elementAt(this.cursorPos + this.cursorRow2 * this.columnCount);
                                this.selectedItem = Assets.items[target[0]];
                                System.out.println("----" + this.selectedItem.name);

                                if (KeyState.consumeKey(4112))
                                {
                                    // Quantity stays within 1..99.
                                    this.quantity--;

                                    if (this.quantity <= 0)
                                    {
                                        this.quantity = 1;
                                    }
                                }
                                else if (KeyState.consumeKey(8256))
                                {
                                    this.quantity++;

                                    if (this.quantity > 99)
                                    {
                                        this.quantity = 99;
                                    }
                                }
                                else if (KeyState.consumeKey(49184))
                                {
                                    // Cost is price times quantity, for example 150 x 3 = 450.
                                    // Money is only taken when it covers the whole amount.
                                    if (GameState.gold >= (this.selectedItem.price * this.quantity))
                                    {
                                        GameState.gold -= (this.selectedItem.price * this.quantity);
                                        // The bought amount is added at the item's id
                                        // index.
                                        GameState.itemCounts[this.selectedItem.id] += this.quantity;
                                        this.buildItemList();
                                        this.menuMode = 4;
                                    }
                                    else
                                    {
                                        GameMIDlet.commonPay.startBilling(BillingPanel.KEY_CODES[6]);
                                        this.menuMode = 2;
                                    }
                                }
                                else if (KeyState.consumeKey(65536))
                                {
                                    this.menuMode = 0;
                                    this.quantity = 1;
                                }

                                break;

                            case 2:
                                // commonPay is polled every frame. Result 1 adds 50000 and shows
                                // mode 3 before returning to the quantity screen, result 0 returns
                                // there at once, and any other result keeps polling.
                                GameMIDlet.commonPay.update();

                                if (GameMIDlet.commonPay.getState() == 1)
                                {
                                    GameState.gold += 50000;
                                    this.menuMode = 3;
                                }
                                else if (GameMIDlet.commonPay.getState() == 0)
                                {
                                    this.menuMode = 1;
                                }

                                break;

                            case 3:
                                if ((KeyState.consumeKey(49184)) || (KeyState.consumeKey(65536)))
                                {
                                    this.menuMode = 1;
                                }

                                break;

                            case 4:
                                if ((KeyState.consumeKey(49184)) || (KeyState.consumeKey(65536)))
                                {
                                    this.menuMode = 0;
                                    this.quantity = 1;
                                }

                                break;
                        }

                        break;

                    case 29:
                        if ((this.pauseTimer++ > 20) || (KeyState.wasKeyPressed(16384)))
                        {
                            this.pauseTimer = 0;
                            setState(1);
                        }

                        KeyState.reset();
                        break;

                    case 30:
                        GameMIDlet.commonPay.update();

                        // Result 1 sets every enemy's hp to 0, marks them active, adds 10000 and
                        // goes to the end check. Result 0 returns to the menu, and any other value
                        // keeps polling.
                        if (GameMIDlet.commonPay.getState() == 1)
                        {
                            for (int i = 0; i < this.enemies.length; i++)
                            {
                                this.enemies[i].hp = 0;
                                this.enemies[i].active = true;
                            }

                            GameState.gold += 10000;
                            this.bossDefeated = true;
                            this.nextState = 11;
                        }
                        else if (GameMIDlet.commonPay.getState() == 0)
                        {
                            this.nextState = 20;
                        }

                        break;

                    case 31:
                        // With flag 512 the restore needs commonPay to return 1 and then sets
                        // confirmExit at once. Without it the restore is immediate, and
                        // confirmExit waits for the key in state 33.
                        if (GameState.flags[512])
                        {
                            GameMIDlet.commonPay.update();

                            if (GameMIDlet.commonPay.getState() == 1)
                            {
                                for (int i = 0; i < this.units.length; i++)
                                {
                                    // Each unit's hp and mp come from its member's getMaxStats()[0]
                                    // and [1].
                                    this.units[i].hp = GameState.unitStates[this.units[i].id].computeAllStats()[0];
                                    this.units[i].mp = GameState.unitStates[this.units[i].id].computeAllStats()[1];
                                    this.units[i].active = false;
                                }

                                this.confirmExit = true;
                                this.nextState = 34;
                            }
                            else if (GameMIDlet.commonPay.getState() == 0)
                            {
                                this.nextState = 21;
                            }
                        }
                        else
                        {
                            for (int i = 0; i < this.units.length; i++)
                            {
                                this.units[i].hp = GameState.unitStates[this.units[i].id].computeAllStats()[0];
                                this.units[i].mp = GameState.unitStates[this.units[i].id].computeAllStats()[1];
                                this.units[i].active = false;
                            }

                            this.nextState = 33;
                        }

                        break;

                    case 32:
                        if ((this.pauseTimer++ > 20) || (KeyState.wasKeyPressed(16384)))
                        {
                            this.pauseTimer = 0;
                            this.actionPanel.enable();
                            this.actionPanel.show();
                            this.phase2 = 2;
                            this.confirmed = false;
                            setState(20);
                        }

                        KeyState.reset();
                        break;

                    case 33:
                        if (KeyState.consumeKey(49184))
                        {
                            
                            this.confirmExit=true;
                            this.nextState = 11;
                        }

                        break;

                    case 34:
                        if (KeyState.consumeKey(49184))
                        {
                            this.nextState = 11;
                        }

                        break;
                }

                // endTurn runs for every combatant on every frame, whatever the state. The arrays
                // are checked for null because this also runs before they exist.
                if (this.units != null)
                {
                    for (int i = 0; i < this.units.length; i++)
                    {
                        Combatant current = this.units[i];
                        current.endTurn();
                    }
                }

                if (this.enemies != null)
                {
                    for (int i = 0; i < this.enemies.length; i++)
                    {
                        Combatant current = this.enemies[i];
                        current.endTurn();
                    }
                }

                if (this.actionPanel != null)
                {
                    this.actionPanel.menu.update();
                }

                if (this.bubble != null)
                {
                    this.bubble.advance();
                }
				// This runs after the state switch so it sees the final state of the frame.
				// Leaving 20 starts the slide out (2) and entering 20 starts the slide in (3).
				if(this.prevSceneId==20&&this.nextState!=20)
				{
					this.defenseBonus=2;
				}
				if(this.prevSceneId!=20&&this.nextState==20)
				{
					this.defenseBonus=3;
				}
				
                break;
        }
    }

	/**
	 * Battle scene: runs unit actions, tallies rewards and level-ups, then hands the screen back to
	 * returnScreen.
	 */

    /**
     * Stops and closes the player, then restarts the stored track from the beginning. A trackId of
     * -1 means nothing is resumed.
     */
    private static void flushTurn()
    {
        GameState.midiPlayer.stop();
        GameState.midiPlayer.release();

        if (GameState.midiPlayer.currentTrack == -1) {
            return;
        }

        GameState.midiPlayer.playBgm(GameState.midiPlayer.currentTrack, GameState.midiPlayer.loops);
    }

    private void updateUnitProgress()
    {
        if (!busy) {
            // update profile counters
            if (GameState.unitStates[units[currentUnitIndex].id].level == 99) {
                UnitState unit = GameState.unitStates[units[currentUnitIndex].id];
                unit.exp = unit.exp;
            } else {
                GameState.unitStates[units[currentUnitIndex].id].exp += expReward;
            }

            // level up check
            while (GameState.unitStates[units[currentUnitIndex].id].exp >= Assets.characters[units[currentUnitIndex].id].expTable[GameState.unitStates[units[currentUnitIndex].id].level - 1] 
                && GameState.unitStates[units[currentUnitIndex].id].level < Assets.characters[units[currentUnitIndex].id].maxLevel) {
                actorSelected[currentUnitIndex] = true;
                UnitState unit = GameState.unitStates[units[currentUnitIndex].id];
                unit.level++;

                if (unit.level > Assets.characters[unit.index].maxLevel) {
                    unit.level = Assets.characters[unit.index].maxLevel;
                } else {
                    for (int i = 0; i < unit.stats.length; i++) {
                        unit.stats[i] = Assets.characters[unit.index].statTable[i][unit.level - 1];
                        unit.refreshStats();
                    }
                }

                GameState.unitStates[units[currentUnitIndex].id].refreshStats();
                // Each level gained resets hp to the first recomputed stat.
                units[currentUnitIndex].hp = GameState.unitStates[units[currentUnitIndex].id].computeAllStats()[0];

                actorQueues[currentUnitIndex] = new Vector();
                int[] ids = Assets.characters[units[currentUnitIndex].id].talentLevels;

                for (int i = 0; i < ids.length; i++) {
                    // A skill is queued only when it unlocks at the new level and tryAddSkill
                    // accepts it as not yet known.
                    if (ids[i] == GameState.unitStates[units[currentUnitIndex].id].level
                        && tryAddSkill(GameState.unitStates[units[currentUnitIndex].id], Assets.characters[units[currentUnitIndex].id].talentIds[i])) {
                        actorQueues[currentUnitIndex].addElement(new Integer(Assets.characters[units[currentUnitIndex].id].talentIds[i]));
                    }
                }
            }

            // The gain is applied once. After that, each call only waits for key mask 49184 before
            // moving to the next sub-state.
            busy = true;
        } else {
            if (KeyState.consumeKey(49184)) {
                busy = false;
                subState++;
                KeyState.reset();
            }
        }
    }

    private void releaseResources()
    {
        for (int i = 0; i < units.length; i++) {
            // Battle-only rage values are written back to the party before the unit array is
            // dropped.
            GameState.unitStates[units[i].id].rage = units[i].rage;
        }

        popupType = 0;
        GameState.inBattle = false;
        host.waiting = true;
        // fightSetup is static, so it is cleared and set to null here. The next battle must supply
        // a new instance.
        fightSetup.clearSlots();
        fightSetup = null;
        flushTurn();
        units = null;
        enemies = null;
        actionPanel = null;
        System.gc();
        GameScreen.setScreen(returnScreen);
        KeyState.reset();
    }

    /**
     * Adds the skill {value, level 0} to the unit's list unless it is already there. Returns true only when it was
     * added, so an empty list always accepts.
     */
    private static boolean tryAddSkill(UnitState unit, int value)
    {
        int found = 0;

        for (int k = 0; k < unit.skills.size(); k++) {
            int existing;

            if ((existing = ((int[]) unit.skills.get(k))[0]) == value) {
                found = 1;
            }
        }

        if (found == 0) {
            unit.skills.add(new int[]{value, 0});
        }

        if (found == 0) {
            return true;
        } else {
            return false;
        }
    }

    private void advanceBattleState()
    {
        if (GameState.battleResult == 0) {

            for (int i = 0; i < this.units.length; i++) {
                this.restoreUnitStats(i);
            }

            int total = 0;

            for (int i = 0; i < this.enemies.length; i++) {
                total += Assets.monsters[this.enemies[i].id].exp;
            }

            // Flags 335 and 337 double the experience and coin totals independently.
            if (GameState.flags[335]) {
                this.expReward = total << 1;
            } else {
                this.expReward = total;
            }

            int totalB = 0;

            for (int i = 0; i < this.enemies.length; i++) {
                totalB += Assets.monsters[this.enemies[i].id].money;
            }

            if (GameState.flags[337]) {
                this.coinReward = totalB << 1;
            } else {
                this.coinReward = totalB;
            }

            // The coin total is paid out in steps of coinReward / coinSteps, at least 1: 250 over
            // 100 gives 2, 50 over 100 gives 0 and is raised to 1. coinSteps must not be zero.
            this.coinStep = this.coinReward / this.coinSteps;

            if (this.coinStep <= 0) {
                this.coinStep = 1;
            }

            this.dropList = new Vector();

            // drops are kept as (id, count) pairs
            for (int i = 0; i < this.enemies.length; i++) {
                int[] dropIds = Assets.monsters[this.enemies[i].id].dropIds;

                for (int k = 0; k < dropIds.length; k++) {
                    if (Assets.monsters[this.enemies[i].id].dropEnabled[k]) {
                        new Random();
                        boolean dropped = false;

                        // A drop chance of zero in stats[13] means the drop always happens.
                        // Otherwise a roll from randomInRange(0, 100) must not exceed it.
                        if (Assets.monsters[this.enemies[i].id].stats[13] != 0) {
                            int roll = MathUtil.randomInRange(0, 100);
                            System.out.println("概率掉落key = " + roll);
                            System.out.println("概率掉落 = " + Assets.monsters[this.enemies[i].id].stats[13]);

                            if (roll <= Assets.monsters[this.enemies[i].id].stats[13]) {
                                dropped = true;
                            }
                        } else {
                            System.out.println("绝对掉落");
                            dropped = true;
                        }

                        System.out.println("掉落结果 = " + dropped);

                        if (dropped) {
                            if (this.dropList.size() == 0) {
                                this.dropList.addElement(new Integer(dropIds[k]));
                                this.dropList.addElement(new Integer(1));
                            }

                            for (int m = 0; m < this.dropList.size() / 2; m++) {
                                if (((Integer)this.dropList.elementAt(m << 1)).intValue() == dropIds[k]) {
                                    // Counts live at odd indexes. Inserting the new count after
                                    // the old one and then removing the old keeps the pair order:
                                    // [7,1] becomes [7,1,2], then [7,2].
                                    this.dropList.insertElementAt(new Integer(((Integer)this.dropList.elementAt((m << 1) + 1)).intValue() + 1), m * 2 + 2);
                                    this.dropList.removeElementAt((m << 1) + 1);
                                    break;
                                }

                                // Reaching the last pair without a match appends a new (id, 1)
                                // pair.
                                if (m >= this.dropList.size() / 2 - 1) {
                                    this.dropList.addElement(new Integer(dropIds[k]));
                                    this.dropList.addElement(new Integer(1));
                                }
                            }
                        }
                    }
                }
            }

            this.buildRewardList();
            KeyState.reset();

            if (bossDefeated) {
                popupType = 5;
            }

            nextState = 17;
        } else {
            // Returns until every unit's animation is done, so this branch is re-entered each
            // frame until then.
            for (int i = 0; i < units.length; i++) {
                if (!units[i].sprite.finished) {
                    return;
                }

                restoreUnitStats(i);
            }

            // A nonzero battleResult takes this path. flags[27] chooses state 21 over 31.
            hudOverlay = new DialogBubble("\u6218\u6597\u5931\u8d25,\u5927\u4fa0\u8bf7\u518d\u63a5\u518d\u5389\uff01");

            if (GameState.flags[27]) {
                nextState = 21;
            } else {
                if (GameState.flags[512]) {
                    GameMIDlet.commonPay.startBilling(BillingPanel.KEY_CODES[4]);
                }

                nextState = 31;
            }
        }
    }

    private void buildRewardList()
    {
        effectList = new Vector();

        for (int i = 0; i < enemies.length; i++) {
            int[] ids = Assets.monsters[enemies[i].id].rewardIds;

            for (int j = 0; j < ids.length; j++) {
                if (Assets.monsters[enemies[i].id].rewardEnabled[j]) {
                    if (effectList.size() == 0) {
                        effectList.addElement(new Integer(ids[j]));
                        effectList.addElement(new Integer(1));
                    }

                    for (int m = 0; m < effectList.size() / 2; m++) {
                        if (((Integer)effectList.elementAt(m << 1)).intValue() == ids[j]) {
                            effectList.insertElementAt(new Integer(((Integer)effectList.elementAt((m << 1) + 1)).intValue() + 1), m * 2 + 2);
                            effectList.removeElementAt((m << 1) + 1);
                            break;
                        }

                        if (m >= effectList.size() / 2 - 1) {
                            effectList.addElement(new Integer(ids[j]));
                            effectList.addElement(new Integer(1));
                        }
                    }
                }
            }
        }
    }

    private void restoreUnitStats(int index)
    {
        // hp written back is floored at 1, so the unit is never stored at zero. mp is floored at 0.
        if (units[index].hp <= 0) {
            GameState.unitStates[units[index].id].stats[0] = 1;
        } else {
            GameState.unitStates[units[index].id].stats[0] = units[index].hp;
        }

        if (units[index].mp <= 0) {
            GameState.unitStates[units[index].id].stats[1] = 0;
        } else {
            GameState.unitStates[units[index].id].stats[1] = units[index].mp;
        }
    }

    private void processSingleAction(Combatant actor)
    {
        // battleWon is set when an action ends. The next call clears it together with score, so
        // score counts the hits of the current action only.
        if (battleWon) {
            player.score = 0;
            battleWon = false;
        }

        if (player.sprite.finished) {
            player.move();
            player.sprite.active = true;
        }

        if (action != null) {
            int count = action.player.countMarkers();

            for (int i = 0; i < count; i++) {
                int[] info;

                // A value above 10 in info[2] marks a hit frame. A value above 10 in info[3] sets
                // delayTurns to the excess: 13 gives 3 turns of delay.
                if ((info = action.player.findMarker(i))[2] - 10 > 0) {
                    applyDamage(actor);
                    sendState(player);
                }

                if (info[3] - 10 > 0) {
                    delayTurns = info[3] - 10;
                    animDelay = 0;
                }

                if (player.mode == 0) {
                    actor.sprite.setPosition(actor.startX + info[0], actor.startY + info[1]);
                } else {
                    actor.sprite.setPosition(actor.startX + info[0] + info[2], actor.startY + info[1]);
                }
            }

            advanceRightProjectiles(actor);
            advanceLeftProjectiles(player);
            updateHitEffect();

            // collisionPending lets attached states apply once per action, on the first frame that
            // scored a hit. It is cleared when the action ends.
            if (!collisionPending && player.score > 0) {
                collisionPending = true;

                int skillId = selectedItem.y;

                processAttachedStates(actor);
            }

            // The action ends only when every queued hit is drained, the move has started, the
            // animation is finished and no delay remains.
            if (!hasQueuedHits(actor) && player.sprite.active && action.finished && delayTurns == 0) {
                if (selectedItem.loop && player.mode != 1) {
                    // The used item is the grid cell cursorIndex + cursorRow2 * columnCount: with
                    // 4 columns, row 2 and index 1 that is cell 9.
                    int[] info = (int[])cellList.elementAt(cursorIndex + cursorRow2 * columnCount);
                    GameState.itemCounts[info[0]]--;
                    buildItemList();
                }

                if (actor.kind == 1 || actor.kind == 2) {
                    battleOver = true;
                }

                battleWon = true;
                nextState = 11;
                action = null;
                player.sprite.active = false;
                collisionPending = false;
            }
        } else {
            advanceRightProjectiles(actor);

            if (player.sprite.active && !hasQueuedHits(actor)) {
                battleWon = true;
                nextState = 11;
                player.sprite.active = false;
            }
        }
    }

    private void processGroupAction(Combatant[] actors)
    {
        if (battleWon) {
            player.score = 0;
            battleWon = false;
        }

        if (action != null) {
            if (player.sprite.finished) {
                player.move();
                player.sprite.active = true;
            }

            if (action.multi) {
                // In multi mode player track i drives actors[i], so actors must be at least as
                // long as action.players. A track starts only once its delay has run out.
                for (int i = 0; i < action.players.length; i++) {
                    if (action.delays[i] <= 0) {
                        // Targets at hp <= 0 take no hits, but their projectiles still advance.
                        if (actors[i].hp > 0) {
                            int partCount = action.getPartFrame(i);

                            for (int j = 0; j < partCount; j++) {
                                int[] info = action.getPartBounds(j, i);

                                if (actors[i].hp > 0) {
                                    if (info[2] - 10 > 0) {
                                        applyDamage(actors[i]);
                                        sendState(player);
                                    }

                                    if (info[3] - 10 > 0) {
                                        delayTurns = info[3] - 10;
                                        animDelay = 0;
                                    }

                                    if (player.mode == 0) {
                                        actors[i].sprite.setPosition(actors[i].startX + info[0], actors[i].startY + info[1]);
                                    } else {
                                        actors[i].sprite.setPosition(actors[i].startX + info[0] + info[2], actors[i].startY + info[1]);
                                    }
                                }
                            }
                        }

                        advanceRightProjectiles(actors[i]);
                        advanceLeftProjectiles(player);
                        updateHitEffect();

                        if (!collisionPending && player.score > 0) {
                            collisionPending = true;

                            if (selectedItem.y >= 0) {
                                System.out.println("\u6280\u80fd\u7279\u6548");
                                processAttachedStates(actors[i]);
                            } else {
                                System.out.println("\u7269\u54c1\u7279\u6548");
                                processAttachedStates(actors[i]);
                            }
                        }
                    }
                }
            } else {
                for (int i = 0; i < actors.length; i++) {
                    if (actors[i].hp > 0) {
                        int partCount = action.getPartFrame(actors[i].id);

                        for (int j = 0; j < partCount; j++) {
                            int[] info = action.getPartBounds(j, actors[i].id);

                            if (actors[i].hp > 0) {
                                if (info[2] - 10 > 0) {
                                    applyDamage(actors[i]);
                                    sendState(player);
                                }

                                if (info[3] - 10 > 0) {
                                    delayTurns = info[3] - 10;
                                    animDelay = 0;
                                }

                                if (player.mode == 0) {
                                    actors[i].sprite.setPosition(actors[i].startX + info[0], actors[i].startY + info[1]);
                                } else {
                                    actors[i].sprite.setPosition(actors[i].startX + info[0] + info[2], actors[i].startY + info[1]);
                                }
                            }
                        }
                    }
                }

                for (int i = 0; i < actors.length; i++) {
                    advanceRightProjectiles(actors[i]);
                }

                advanceLeftProjectiles(player);
                updateHitEffect();

                if (!collisionPending && player.score > 0) {
                    collisionPending = true;

                    if (selectedItem.y >= 0) {

                        for (int i = 0; i < actors.length; i++) {
                            this.processAttachedStates(actors[i]);
                        }
                    } else {
                        System.out.println("\u7269\u54c1\u7279\u6548");
                    }
                }
            }

            if (!anyHasQueuedHits(actors) && player.sprite.active && action.finished && delayTurns == 0) {
                if (selectedItem.loop && player.mode != 1) {
                    int[] info = (int[])cellList.elementAt(cursorIndex + cursorRow2 * columnCount);
                    GameState.itemCounts[info[0]]--;
                    buildItemList();
                }

                for (int i = 0; i < actors.length; i++) {
                    if (actors[i].kind == 1 || actors[i].kind == 2) {
                        battleOver = true;
                    }
                }

                battleWon = true;
                nextState = 11;
                action = null;
                player.sprite.active = false;
                collisionPending = false;
            }
        } else {
            if (!player.sprite.active && player.sprite.finished) {
                player.move();

                for (int i = 0; i < actors.length; i++) {
                    if (actors[i].hp > 0) {
                        Combatant actor = actors[i];

                        // With a looping item one count is consumed for each living target.
                        if (selectedItem.loop) {
                            int[] info = (int[])this.cellList.elementAt(this.cursorIndex + this.cursorRow2 * this.columnCount);
                            GameState.itemCounts[info[0]]--;
                            this.buildItemList();
                        }

                        int[] info = new int[2];
                        int power = this.selectedItem.ints[0];

                        // In mode 0 a slot value of 1 raises power by half and 2 doubles it; in
                        // other modes power doubles where skill enables the slot and bit 2
                        // is set. Power 40 through a 1 and then a 2 gives 60, then 120.
                        for (int k = 0; k < this.player.slots.length; k++) {
                            if (this.player.mode == 0) {
                                if (this.selectedItem.bools[k]) {
                                    switch (actor.slots[k]) {
                                        case 1:
                                            power += power >> 1;
                                            break;

                                        case 2:
                                            power += power;
                                            break;
                                    }
                                }
                            } else {
                                if (this.skill.flags[k] && (actor.slots[k] & 2) == 2) {
                                    power += power;
                                }
                            }
                        }

                        // Buff entries from items are [0, power], unlike the four-value entries
                        // written by applyDamage.
                        info[1] = power;
                        actor.buffs.add(info);
                    }
                }

                player.sprite.active = true;
            }

            for (int i = 0; i < actors.length; i++) {
                if (actors[i].hp > 0) {
                    advanceRightProjectiles(actors[i]);
                }
            }

            if (player.sprite.active && !anyHasQueuedHits(actors)) {
                battleWon = true;
                nextState = 11;
                player.sprite.active = false;
            }
        }
    }

    private void applyDamage(Combatant actor)
    {
        int[] info = new int[4];
        byte bestSlot = -1;
        int chance;

        // Hit chance is the attacker's accuracy minus the target's evasion, clamped to 0..100:
        // accuracy 70 against evasion 25 gives 45, so a roll below 45 hits.
        if ((chance = player.accuracy - actor.evasion) < 0) {
            chance = 0;
        }

        if (chance > 100) {
            chance = 100;
        }

        if (MathUtil.randomInRange(0, 100) < chance) {
            player.score++;
            actor.useItem();

            int amount;

            // A non-positive item amount always deals a flat 1.
            if ((amount = selectedItem.ints[2]) <= 0) {
                actor.damage = 1;
            } else {
                for (int i = 0; i < player.slots.length; i++) {
                    if (player.mode == 0) {
                        if (selectedItem.bools[i] && actor.slots[i] > bestSlot) {
                            bestSlot = actor.slots[i];
                        }
                    } else {
                        if (selectedItem.bools[i]) {
                            switch (Assets.affinities[GameState.unitStates[actor.id].tier].data[i]) {
                                case 0:
                                    amount /= 2;
                                    break;

                                case 2:
                                    amount <<= 1;
                                    break;
                            }

                            // Each of equipment slots 1 to 4 that resists the element cuts the
                            // amount to three quarters, rounding down: 200 with two resisting
                            // slots becomes 150, then 112.
                            for (int k = 1; k < 5; k++) {
                                if (Assets.EQUIPMENT_CONST_DATA[GameState.unitStates[actor.id].equipment[k]].enabled[i]) {
                                    amount = amount * 3 / 4;
                                }
                            }
                        }
                    }
                }

                // In mode 0 the highest slot value among the enabled elements decides: 0 halves, 2
                // doubles, 1 leaves the amount alone. With no enabled element bestSlot stays -1
                // and nothing changes.
                if (player.mode == 0) {
                    if (bestSlot == 0) {
                        amount /= 2;
                    } else if (bestSlot != 1 && bestSlot == 2) {
                        amount <<= 1;
                    }
                }

                actor.damage = amount;
            }

            info[1] = actor.damage;

            if (info[1] < 0) {
                info[1] = 0;
            }

            actor.hp -= info[1];

            if (actor.hp <= 0) {
                actor.hp = 0;
            }

            if (actor.mode == 0) {
                // Damage refills mp in proportion to the target's maxima: 30 damage with maxima 200
                // and 50 gives 30*100*50/100/200 = 7. A zero first maximum would divide by zero.
                int gain = info[1] * 100 * GameState.unitStates[actor.id].computeAllStats()[1] / 100 / GameState.unitStates[actor.id].computeAllStats()[0];
                actor.mp += gain;
                if (actor.mp > GameState.unitStates[actor.id].computeAllStats()[1]) {
                    actor.mp = GameState.unitStates[actor.id].computeAllStats()[1];
                }
            } else {
                int gain = info[1] * 100 * Assets.monsters[actor.id].stats[1] / 100 / Assets.monsters[actor.id].stats[0];
                actor.mp += gain;
                if (actor.mp > Assets.monsters[actor.id].stats[1]) {
                    actor.mp = Assets.monsters[actor.id].stats[1];
                }
            }
        } else {
            // A miss is recorded as -1 so the entry still carries the target position for the miss
            // display.
            info[1] = -1;
        }

        info[2] = actor.sprite.originX;
        info[3] = actor.sprite.originY;
        actor.buffs.add(info);
    }

	/**
	 * Holds both sides' fighters and runs item selection, targeting, effect application and attack
	 * animation for a battle.
	 */

    /**
     * Applies the selected item to one fighter once, then waits for its effects to drain before
     * moving to state 11.
     */
    private void actUnit(final Combatant fighter) {
        // This block runs only while the sprite is idle and finished. Setting sprite.active at
        // its end keeps the item from being applied again on later ticks until completion clears
        // it.
        if (!this.player.sprite.active && this.player.sprite.finished) {
            this.player.move();
            if (this.selectedItem.loop && fighter.mode == 0) {
                // The cursor cell is found row-major: with columnCount 4, cursorRow2 2 and
                // cursorIndex 1, the index is 9. Slot 0 of that cell indexes GameState.itemCounts,
                // which is decremented before the list is rebuilt.
                final int[] array = (int[]) this.cellList
                        .elementAt(this.cursorIndex + this.cursorRow2 * this.columnCount);
                final int[] unitCounts = GameState.itemCounts;
                final int n = array[0];
                unitCounts[n]--;
                this.buildItemList();
            }
            final int[] array2;
            (array2 = new int[3])[1] = (this.selectedItem.ints[0]
                    + GameState.unitStates[fighter.id].computeAllStats()[0])
                    * this.selectedItem.ints[14] / 100;
            array2[2] = 0;
            if (array2[1] > 0) {
                fighter.stats.add(array2);
                this.autoBattle = true;
            }
            final int[] array3;
            (array3 = new int[3])[1] = (this.selectedItem.ints[1]
                    + GameState.unitStates[fighter.id].computeAllStats()[1])
                    * this.selectedItem.ints[15] / 100;
            array3[2] = 1;
            if (array3[1] > 0) {
                // autoBattle is set when the first entry loads and cleared by the next entry that
                // loads. So in one pass at most one later entry gets a random slot 0 value from
                // MathUtil.randomInRange(4, 8), and every other entry keeps 0 there.
                if (this.autoBattle) {
                    array3[0] = MathUtil.randomInRange(4, 8);
                    this.autoBattle = false;
                }
                fighter.stats.add(array3);
            }
            final int[] array4;
            (array4 = new int[3])[1] = this.selectedItem.ints[22];
            array4[2] = 1;
            if (array4[1] > 0) {
                if (this.autoBattle) {
                    array4[0] = MathUtil.randomInRange(4, 8);
                    this.autoBattle = false;
                }
                fighter.stats.add(array4);
            }
            // The same amounts are added directly to hp and mp, then capped below. Both modes
            // compute the amount from GameState.unitStates.
            fighter.hp += (this.selectedItem.ints[0]
                    + GameState.unitStates[fighter.id].computeAllStats()[0]) * this.selectedItem.ints[14]
                    / 100;
            fighter.mp += (this.selectedItem.ints[1]
                    + GameState.unitStates[fighter.id].computeAllStats()[1]) * this.selectedItem.ints[15]
                    / 100;
            fighter.rage += this.selectedItem.ints[22];
            // Mode 0 caps at GameState.unitStates and also caps rage at 300. Other modes cap hp and
            // mp at the enemy table's stats and leave rage uncapped.
            if (fighter.mode == 0) {
                if (fighter.hp > GameState.unitStates[fighter.id].computeAllStats()[0]) {
                    fighter.hp = GameState.unitStates[fighter.id].computeAllStats()[0];
                }
                if (fighter.mp > GameState.unitStates[fighter.id].computeAllStats()[1]) {
                    fighter.mp = GameState.unitStates[fighter.id].computeAllStats()[1];
                }
                if (fighter.rage > 300) {
                    fighter.rage = 300;
                }
            } else {
                if (fighter.hp > Assets.monsters[fighter.id].stats[0]) {
                    fighter.hp = Assets.monsters[fighter.id].stats[0];
                }
                if (fighter.mp > Assets.monsters[fighter.id].stats[1]) {
                    fighter.mp = Assets.monsters[fighter.id].stats[1];
                }
            }
            // A nonzero ints[14] deactivates the fighter and snaps it back to its start position.
            if (this.selectedItem.ints[14] != 0) {
                fighter.active = false;
                fighter.sprite.setPosition(fighter.startX, fighter.startY);
                fighter.move();
            }
            this.player.sprite.active = true;
        }
        this.tickEffects(fighter);
        // Attached states are skipped while collisionPending is set; completion clears it.
        if (!this.collisionPending) {
            this.processAttachedStates(fighter);
        }
        // Completion waits until the item has been applied and the fighter has no effects left.
        // Targets of kind 1 or 2 also end the battle.
        if (this.player.sprite.active && !hasPendingEffects(fighter)) {
            this.nextState = 11;
            this.player.sprite.active = false;
            if (fighter.kind == 1 || fighter.kind == 2) {
                this.battleOver = true;
            }
            this.collisionPending = false;
        }
    }

    /**
     * Group form of actUnit; which fighters are affected depends on whether ints[17] is nonzero.
     */
    private void actUnits(final Combatant[] fighters) {
        if (!this.player.sprite.active && this.player.sprite.finished) {
            this.player.move();
            if (this.selectedItem.loop) {
                final int[] array2 = (int[]) this.cellList
                        .elementAt(this.cursorIndex + this.cursorRow2 * this.columnCount);
                final int[] unitCounts = GameState.itemCounts;
                final int n = array2[0];
                unitCounts[n]--;
                this.buildItemList();
            }
            int[] array3;
            for (int i = 0; i < fighters.length; ++i) {
                // With a nonzero ints[17], only active fighters are affected. Each one gets the hp
                // and mp bonus but no rage bonus, and is always deactivated and reset to its start
                // position.
                if (this.selectedItem.ints[17] != 0) {
                    if (fighters[i].active) {
                        (array3 = new int[3])[1] = (this.selectedItem.ints[0]
                                + GameState.unitStates[fighters[i].id].computeAllStats()[0])
                                * this.selectedItem.ints[14] / 100;
                        array3[2] = 0;
                        if (array3[1] > 0) {
                            fighters[i].stats.add(array3);
                            this.autoBattle = true;
                        }
                        (array3 = new int[3])[1] = (this.selectedItem.ints[1]
                                + GameState.unitStates[fighters[i].id].computeAllStats()[1])
                                * this.selectedItem.ints[15] / 100;
                        array3[2] = 1;
                        if (array3[1] > 0) {
                            if (this.autoBattle) {
                                array3[0] = MathUtil.randomInRange(4, 8);
                                this.autoBattle = false;
                            }
                            fighters[i].stats.add(array3);
                        }
                        final Combatant fighter = fighters[i];
                        fighter.hp += (this.selectedItem.ints[0]
                                + GameState.unitStates[fighters[i].id].computeAllStats()[0])
                                * this.selectedItem.ints[14] / 100;
                        final Combatant fighter2 = fighters[i];
                        fighter2.mp += (this.selectedItem.ints[1]
                                + GameState.unitStates[fighters[i].id].computeAllStats()[1])
                                * this.selectedItem.ints[15] / 100;
                        if (fighters[i].mode == 0) {
                            if (fighters[i].hp > GameState.unitStates[fighters[i].id].computeAllStats()[0]) {
                                fighters[i].hp = GameState.unitStates[fighters[i].id].computeAllStats()[0];
                            }
                            if (fighters[i].mp > GameState.unitStates[fighters[i].id].computeAllStats()[1]) {
                                fighters[i].mp = GameState.unitStates[fighters[i].id].computeAllStats()[1];
                            }
                        } else {
                            if (fighters[i].hp > Assets.monsters[fighters[i].id].stats[0]) {
                                fighters[i].hp = Assets.monsters[fighters[i].id].stats[0];
                            }
                            if (fighters[i].mp > Assets.monsters[fighters[i].id].stats[1]) {
                                fighters[i].mp = Assets.monsters[fighters[i].id].stats[1];
                            }
                        }
                        fighters[i].active = false;
                        fighters[i].sprite.setPosition(fighters[i].startX, fighters[i].startY);
                        fighters[i].move();
                    }
                } else if (!fighters[i].active) {
                    (array3 = new int[3])[1] = (this.selectedItem.ints[0]
                            + GameState.unitStates[fighters[i].id].computeAllStats()[0])
                            * this.selectedItem.ints[14] / 100;
                    array3[2] = 0;
                    if (array3[1] > 0) {
                        fighters[i].stats.add(array3);
                        this.autoBattle = true;
                    }
                    final int[] array6;
                    (array6 = new int[3])[1] = (this.selectedItem.ints[1]
                            + GameState.unitStates[fighters[i].id].computeAllStats()[1])
                            * this.selectedItem.ints[15] / 100;
                    array6[2] = 1;
                    if (array6[1] > 0) {
                        if (this.autoBattle) {
                            array6[0] = MathUtil.randomInRange(4, 8);
                            this.autoBattle = false;
                        }
                        fighters[i].stats.add(array6);
                    }
                    (array3 = new int[3])[1] = this.selectedItem.ints[22];
                    array3[2] = 1;
                    if (array3[1] > 0) {
                        if (this.autoBattle) {
                            array3[0] = MathUtil.randomInRange(4, 8);
                            this.autoBattle = false;
                        }
                        fighters[i].stats.add(array3);
                    }
                    final Combatant fighter3 = fighters[i];
                    fighter3.hp += (this.selectedItem.ints[0]
                            + GameState.unitStates[fighters[i].id].computeAllStats()[0])
                            * this.selectedItem.ints[14] / 100;
                    final Combatant fighter4 = fighters[i];
                    fighter4.mp += (this.selectedItem.ints[1]
                            + GameState.unitStates[fighters[i].id].computeAllStats()[1])
                            * this.selectedItem.ints[15] / 100;
                    final Combatant fighter5 = fighters[i];
                    fighter5.rage += this.selectedItem.ints[22];
                    if (fighters[i].mode == 0) {
                        if (fighters[i].hp > GameState.unitStates[fighters[i].id].computeAllStats()[0]) {
                            fighters[i].hp = GameState.unitStates[fighters[i].id].computeAllStats()[0];
                        }
                        if (fighters[i].mp > GameState.unitStates[fighters[i].id].computeAllStats()[1]) {
                            fighters[i].mp = GameState.unitStates[fighters[i].id].computeAllStats()[1];
                        }
                        if (fighters[i].rage > 300) {
                            fighters[i].rage = 300;
                        }
                    } else {
                        if (fighters[i].hp > Assets.monsters[fighters[i].id].stats[0]) {
                            fighters[i].hp = Assets.monsters[fighters[i].id].stats[0];
                        }
                        if (fighters[i].mp > Assets.monsters[fighters[i].id].stats[1]) {
                            fighters[i].mp = Assets.monsters[fighters[i].id].stats[1];
                        }
                    }
                }
            }
            this.player.sprite.active = true;
        }
        for (int j = 0; j < fighters.length; ++j) {
            // With a nonzero ints[14], every fighter is ticked; otherwise only those with positive
            // hp are.
            if (this.selectedItem.ints[14] != 0) {
                this.tickEffects(fighters[j]);
            } else if (fighters[j].hp > 0) {
                this.tickEffects(fighters[j]);
            }
        }
        // Unlike the single-target path, completion here neither sets battleOver nor clears
        // collisionPending.
        if (this.player.sprite.active && !anyHasPendingEffects(fighters)) {
            this.nextState = 11;
            this.player.sprite.active = false;
        }
    }

    /**
     * Handles targeting and confirmation for the selected item, setting nextState to 14 on use, 26
     * on cancel, or state 32 when the use would have no effect.
     */
    private void chooseAction() {
        // High nibble 0x10 or 0x20 marks a usable item; the low nibble selects its target.
        if (this.player.mode == 0) {
            if ((this.selectedItem.type & 0xF0) == 0x10 || (this.selectedItem.type & 0xF0) == 0x20) {
                switch (this.selectedItem.type & 0xF) {
                    case 1: {
                        this.player.rest();
                        this.confirmed = false;
                        this.phase2 = 2;
                        // An ints[8] of 4 sets escapeFlag whenever the item is committed; the
                        // other cases repeat this rule.
                        if (this.selectedItem.ints[8] == 4) {
                            this.escapeFlag = true;
                        }
                        this.nextState = 14;
                        return;
                    }
                    case 2: {
                        this.confirmed = false;
                        final int n = this.selectedItem.ints[17];
                        this.cycleTarget();
                        if (KeyState.consumeKey(49184)) {
                            // The confirm only counts as a use if the item would change something.
                            // Either the target is already at its hp cap or the item adds no hp, the
                            // same holds for mp, the rage is already 300 or no rage is added, and
                            // ints[17] is not positive; when all of these are true the flow goes
                            // to state 32 instead and nothing is used.
                            if (((this.units[this.targetIndex].hp == GameState.unitStates[this.units[this.targetIndex].id].computeAllStats()[0] || (this.selectedItem.ints[0] <= 0 && this.selectedItem.ints[14] <= 0)) && (this.units[this.targetIndex].mp == GameState.unitStates[this.units[this.targetIndex].id].computeAllStats()[1] || (this.selectedItem.ints[1] <= 0 && this.selectedItem.ints[15] <= 0)) && (this.selectedItem.ints[22] <= 0 || this.units[this.targetIndex].rage == 300) && this.selectedItem.ints[17] <= 0)) {
                                this.confirmed = false;
                                this.phase2 = 2;
                                this.setState(32);
                                return;
                            }
                            this.player.rest();
                            this.phase2 = 2;
                            if (this.selectedItem.ints[8] == 4) {
                                this.escapeFlag = true;
                            }
                            this.nextState = 14;
                        }
                        // Confirm does not return, so a cancel consumed in the same frame
                        // overwrites nextState 14 with 26.
                        if (KeyState.consumeKey(65536)) {
                            this.actionEnded = true;
                            this.selectedUnit = this.player;
                            this.nextState = 26;
                            return;
                        }
                        break;
                    }
                    case 3: {
                        boolean b = false;
                        // Only fighters with positive hp are checked; any one that would gain
                        // something allows the use.
                        for (int i = 0; i < this.units.length; ++i) {
                            if (this.units[i].hp > 0) {
                                if (this.units[i].hp != GameState.unitStates[this.units[i].id].computeAllStats()[0] && (this.selectedItem.ints[0] > 0 || this.selectedItem.ints[14] > 0)) {
                                    b = true;
                                }
                                if (this.units[i].mp != GameState.unitStates[this.units[i].id].computeAllStats()[1] && (this.selectedItem.ints[1] > 0 || this.selectedItem.ints[15] > 0)) {
                                    b = true;
                                }
                                if (this.selectedItem.ints[22] > 0 && this.units[i].rage != 300) {
                                    b = true;
                                }
                                if (this.selectedItem.ints[17] > 0) {
                                    b = true;
                                }
                            }
                        }
                        if (KeyState.consumeKey(49184)) {
                            if (!b) {
                                this.confirmed = false;
                                this.phase2 = 2;
                                this.setState(32);
                                return;
                            }
                            this.player.rest();
                            this.confirmed = false;
                            this.phase2 = 2;
                            if (this.selectedItem.ints[8] == 4) {
                                this.escapeFlag = true;
                            }
                            this.nextState = 14;
                        }
                        if (KeyState.consumeKey(65536)) {
                            this.actionEnded = true;
                            this.nextState = 26;
                            return;
                        }
                        break;
                    }
                    case 4: {
                        this.confirmed = false;
                        // Single-target items aimed at the other side skip the usefulness check.
                        this.moveTargetCursor();
                        if (KeyState.consumeKey(49184)) {
                            this.player.rest();
                            this.phase2 = 2;
                            if (this.selectedItem.ints[8] == 4) {
                                this.escapeFlag = true;
                            }
                            this.nextState = 14;
                        }
                        if (KeyState.consumeKey(65536)) {
                            this.actionEnded = true;
                            this.nextState = 26;
                            return;
                        }
                        break;
                    }
                    case 5: {
                        if (KeyState.consumeKey(49184)) {
                            this.confirmed = false;
                            this.player.rest();
                            this.phase2 = 2;
                            if (this.selectedItem.ints[8] == 4) {
                                this.escapeFlag = true;
                            }
                            this.nextState = 14;
                        }
                        if (KeyState.consumeKey(65536)) {
                            this.actionEnded = true;
                            this.nextState = 26;
                            return;
                        }
                        break;
                    }
                }
                return;
            }
        } else if ((this.selectedItem.type & 0xF0) == 0x10 || (this.selectedItem.type & 0xF0) == 0x20) {
            switch (this.selectedItem.type & 0xF) {
                case 1: {
                    this.player.rest();
                    this.nextState = 14;
                    return;
                }
                case 2: {
                    this.confirmed = false;
                    this.targetIndex = MathUtil.randomInRange(0, this.enemies.length - 1);
                    // Draws random indices until it finds an enemy with positive hp, so at least
                    // one such enemy must exist or this never ends.
                    while (this.enemies[this.targetIndex].hp <= 0) {
                        this.targetIndex = MathUtil.randomInRange(0, this.enemies.length - 1);
                    }
                    this.player.rest();
                    this.nextState = 14;
                    return;
                }
                case 3: {
                    this.player.rest();
                    this.nextState = 14;
                    return;
                }
                case 4: {
                    this.confirmed = false;
                    this.targetIndex = MathUtil.randomInRange(0, this.units.length - 1);
                    // Same retry rule as above, over the player's own side: at least one unit with
                    // positive hp must exist.
                    while (this.units[this.targetIndex].hp <= 0) {
                        this.targetIndex = MathUtil.randomInRange(0, this.units.length - 1);
                    }
                    this.player.rest();
                    this.nextState = 14;
                    return;
                }
                case 5: {
                    this.player.rest();
                    this.nextState = 14;
                    return;
                }
            }
        }
    }

    private void performAction() {
        if (this.player.mode == 0) {
            // Dispatch uses skill.kind, not selectedItem.type. Cases 1 to 3 act on
            // the user's own side and 4 and 5 on the opposing side, with single and group
            // variants.
            if ((this.skill.kind & 0xF0) == 0x10 || (this.skill.kind & 0xF0) == 0x20) {
                switch (this.skill.kind & 0xF) {
                    case 1: {
                        System.out.println("使用者");
                        this.applyBattleEffects(this.player);
                        break;
                    }
                    case 2: {
                        System.out.println("我方单体");
                        this.applyBattleEffects(this.units[this.targetIndex]);
                        break;
                    }
                    case 3: {
                        System.out.println("我方全体");
                        this.runBattleTurn(this.units);
                        break;
                    }
                    case 4: {
                        System.out.println("敌方单体");
                        this.playSingleTarget(this.enemies[this.targetIndex]);
                        break;
                    }
                    case 5: {
                        System.out.println("敌方全体");
                        this.playGroupTarget(this.enemies);
                        break;
                    }
                }
            }
        } else if ((this.skill.kind & 0xF0) == 0x10 || (this.skill.kind & 0xF0) == 0x20) {
            switch (this.skill.kind & 0xF) {
                case 1: {
                    this.applyBattleEffects(this.player);
                    break;
                }
                case 2: {
                    this.applyBattleEffects(this.enemies[this.targetIndex]);
                    break;
                }
                case 3: {
                    this.runBattleTurn(this.enemies);
                    break;
                }
                case 4: {
                    this.playSingleTarget(this.units[this.targetIndex]);
                    break;
                }
                case 5: {
                    this.playGroupTarget(this.units);
                    break;
                }
            }
        }
        // The play methods set action to null when they finish, so the update is skipped from then
        // on.
        if (this.action != null) {
            this.action.update();
        }
    }

    /**
     * Plays an attack animation against one target, turning frame payloads into hits and delays.
     */
    private void playSingleTarget(final Combatant fighter) {
        // battleWon marks that the previous action finished. The first call of a new action clears
        // the leftover score.
        if (this.battleWon) {
            this.player.score = 0;
            this.battleWon = false;
        }
        if (this.player.sprite.finished) {
            this.player.move();
            this.player.sprite.active = true;
        }
        for (int size = this.action.player.countMarkers(), i = 0; i < size; ++i) {
            final int[] frame = this.action.player.findMarker(i);
            if (this.player.mode == 0) {
                // Every frame the action holds is applied on each call. In modes other than 0,
                // frame[2] also shifts the target's x.
                fighter.sprite.setPosition(fighter.startX + frame[0], fighter.startY + frame[1]);
            } else {
                fighter.sprite.setPosition(fighter.startX + frame[0] + frame[2],
                        fighter.startY + frame[1]);
            }
            // Frame values above 10 carry a payload, and 10 or less means none. frame[2] 13 deals
            // a hit of 3, and frame[3] 15 sets a delay of 5 and restarts animDelay.
            if (frame[2] - 10 > 0) {
                System.out.println("collision[2] = " + frame[2]);
                this.attackEnemy(frame[2] - 10, fighter);
                sendState(this.player);
            }
            if (frame[3] - 10 > 0) {
                this.delayTurns = frame[3] - 10;
                this.animDelay = 0;
            }
        }
        this.advanceRightProjectiles(fighter);
        this.advanceLeftProjectiles(this.player);
        this.updateHitEffect();
        // Abnormal states are processed once per action, on the first tick with a positive score;
        // collisionPending blocks repeats.
        if (!this.collisionPending && this.player.score > 0) {
            this.collisionPending = true;
            processAbnormalStates(fighter);
        }
        // The action ends only when no hits are queued, the action is finished and the delay has
        // run out. animState is then set to 5 and all per-action flags reset.
        if (!hasQueuedHits(fighter) && this.player.sprite.active && this.action.finished
                && this.delayTurns == 0) {
            this.player.score = 0;
            if (fighter.kind == 1 || fighter.kind == 2) {
                this.battleOver = true;
            }
            this.battleWon = true;
            this.isPlaying = false;
            this.animState = 5;
            this.action = null;
            this.player.sprite.active = false;
            this.collisionPending = false;
        }
    }

    /**
     * Group form of playSingleTarget, with either one track per target or one shared track.
     */
    private void playGroupTarget(final Combatant[] fighters) {
        System.out.println("全体魔法");
        if (this.battleWon) {
            this.player.score = 0;
            this.battleWon = false;
        }
        if (this.player.sprite.finished) {
            this.player.move();
            this.player.sprite.active = true;
        }
        if (this.action.multi) {
            // Track i drives target i, so players must not be longer than the target array. Only
            // tracks whose delay has reached 0 or less run.
            for (int i = 0; i < this.action.players.length; ++i) {
                if (this.action.delays[i] <= 0) {
                    for (int size = this.action.players[i].countMarkers(), j = 0; j < size; ++j) {
                        final int[] frame = this.action.players[i].findMarker(j);
                        if (this.player.mode == 0) {
                            fighters[i].sprite.setPosition(fighters[i].startX + frame[0],
                                    fighters[i].startY + frame[1]);
                        } else {
                            fighters[i].sprite.setPosition(fighters[i].startX + frame[0] + frame[2],
                                    fighters[i].startY + frame[1]);
                        }
                        // Targets with hp of 0 or less are still moved but take no hits and set no
                        // delay.
                        if (fighters[i].hp > 0) {
                            if (frame[2] - 10 > 0) {
                                this.attackEnemy(frame[2] - 10, fighters[i]);
                                sendState(this.player);
                            }
                            if (frame[3] - 10 > 0) {
                                this.delayTurns = frame[3] - 10;
                                this.animDelay = 0;
                            }
                        }
                    }
                    this.advanceRightProjectiles(fighters[i]);
                    this.advanceLeftProjectiles(this.player);
                    this.updateHitEffect();
                    if (!this.collisionPending && this.player.score > 0) {
                        this.collisionPending = true;
                        this.processStatusForAll(fighters);
                    }
                }
            }
        } else {
            // A single track drives all targets, with the same offsets for each and no frame[2]
            // shift in any mode.
            for (int size2 = this.action.player.countMarkers(), k = 0; k < size2; ++k) {
                final int[] frame2 = this.action.player.findMarker(k);
                for (int l = 0; l < fighters.length; ++l) {
                    fighters[l].sprite.setPosition(fighters[l].startX + frame2[0],
                            fighters[l].startY + frame2[1]);
                    if (fighters[l].hp > 0) {
                        if (frame2[2] - 10 > 0) {
                            this.attackEnemy(frame2[2] - 10, fighters[l]);
                            sendState(this.player);
                        }
                        if (frame2[3] - 10 > 0) {
                            this.delayTurns = frame2[3] - 10;
                            this.animDelay = 0;
                        }
                    }
                }
            }
            for (int n = 0; n < fighters.length; ++n) {
                this.advanceRightProjectiles(fighters[n]);
            }
            this.advanceLeftProjectiles(this.player);
            this.updateHitEffect();
            if (!this.collisionPending && this.player.score > 0) {
                this.collisionPending = true;
                this.processStatusForAll(fighters);
            }
        }
        if (!anyHasQueuedHits(fighters) && this.player.sprite.active && this.action.finished
                && this.delayTurns == 0) {
            // Any target of kind 1 or 2 in the group ends the battle.
            for (int n2 = 0; n2 < fighters.length; ++n2) {
                if (fighters[n2].kind == 1 || fighters[n2].kind == 2) {
                    this.battleOver = true;
                }
            }
            this.battleWon = true;
            this.isPlaying = false;
            this.animState = 5;
            this.action = null;
            this.player.sprite.active = false;
            this.collisionPending = false;
        }
    }

	// Battle logic: attack damage, recovery and status effects.

    /**
     * Resolves one attack on one target. It always appends a record {0, amount, originX, originY}
     * to the target's buffs, with amount -1 on a miss, so the caller gets one entry per attack
     * whether or not it hit.
     */
    private void attackEnemy(int damageMultiplier, Combatant combatant) {
        int[] iArray = new int[4];
        // Hit chance is the attacker's accuracy minus the target's evasion, clamped to 0..100. For
        // example, 70 - 25 gives 45.
        int accuracy = player.accuracy - combatant.evasion;
        if (accuracy < 0) {
            accuracy = 0;
        }
        if (accuracy > 100) {
            accuracy = 100;
        }
        System.out.println("命中率：" + accuracy);
        if (MathUtil.randomInRange(0, 100) < accuracy) {
            System.out.println("命中了");
            player.score++;
            combatant.useItem();
            // The remainder keeps the sign of nextInt, so abs gives 0..29 and the damage factor
            // (85 + roll) runs from 85 to 114 percent.
            int damageRoll = Math.abs(random.nextInt() % 30);
            int damage = 0;
            System.out.println("公式：(" + player.attack + " + " + skill.values[2] + " + ( " + level + " ) * " + skill.values[14] + " - " + combatant.defense + " ) * ( " + skill.values[13] + " + " + level + " * " + skill.values[15] + " ) * (85 + " + damageRoll + ") / 10000");
            // A locked side has its own stat scaled by 110/100, whether that is the attacker's
            // attack or the target's defense. Example: attack 50, values[2] 10, level 2, values[14] 5
            // and defense 20 give 50. With values[13] 100 and values[15] 10 the second factor is
            // 120, and a roll of 15 gives 50 * 120 * 100 / 10000 = 60. The whole product is formed
            // before the divide, so it has to fit in an int.
            if (player.locked) {
                if (combatant.locked) {
                    damage = (player.attack * 110 / 100 + skill.values[2] + level * skill.values[14] - combatant.defense * 110 / 100) * (skill.values[13] + level * skill.values[15]) * (damageRoll + 85) / 10000;
                } else {
                    damage = (player.attack * 110 / 100 + skill.values[2] + level * skill.values[14] - combatant.defense) * (skill.values[13] + level * skill.values[15]) * (damageRoll + 85) / 10000;
                }
            } else if (combatant.locked) {
                damage = (player.attack + skill.values[2] + level * skill.values[14] - combatant.defense * 110 / 100) * (skill.values[13] + level * skill.values[15]) * (damageRoll + 85) / 10000;
            } else {
                damage = (player.attack + skill.values[2] + level * skill.values[14] - combatant.defense) * (skill.values[13] + level * skill.values[15]) * (damageRoll + 85) / 10000;
            }
            System.out.println("预计总伤害：" + damage);
            // Negative damage becomes a floor of 1. Damage of exactly 0 still goes through the
            // multiplier and can end at 0.
            if (damage < 0) {
                combatant.damage = 1;
            } else {
                // A multiplier of 10 gives full damage. With the 60 above, 15 gives 90 and 5 gives
                // 30.
                combatant.damage = damage * damageMultiplier / 10;
                System.out.println("GlobalControl.game_switches[334] = " + GameState.flags[334]);
                if (player.id == 0 && GameState.flags[334]) {
                    System.out.println("宁采臣50%伤害");
                    combatant.damage = combatant.damage * 15 / 10;
                }
                System.out.println("该次伤害公式：" + damage + " * " + damageMultiplier + " / 10");
                System.out.println("该次伤害：" + combatant.damage);
                // When value is 3 the formula result is replaced by a fixed 2000 + level * 1000,
                // so level 2 gives 4000. It keeps the same 15/10 boost as the case above.
                if (skill.value == 3) {
                    if (player.id == 0 && GameState.flags[334]) {
                        combatant.damage = (2000 + level * 1000) * 15 / 10;
                    } else {
                        combatant.damage = 2000 + level * 1000;
                    }
                }
            }
            int criticalChance = player.critRate;
            System.out.println("暴击率：" + player.critRate);
            if (MathUtil.randomInRange(0, 99) < criticalChance) {
                critical = true;
                System.out.println("暴击了！！！");
                // A critical hit doubles the final damage, after the fixed override.
                combatant.damage <<= 1;
                System.out.println("最终伤害：" + combatant.damage);
            } else {
                System.out.println("没暴击！！！");
                System.out.println("最终伤害：" + combatant.damage);
                critical = false;
            }
            // Only a non-negative amount is subtracted, and hp never goes below 0.
            iArray[1] = combatant.damage;
            if (iArray[1] < 0) {
                iArray[1] = 0;
            }
            combatant.hp -= iArray[1];
            if (combatant.hp <= 0) {
                combatant.hp = 0;
            }
        } else {
            iArray[1] = -1;
        }
        iArray[2] = combatant.sprite.originX;
        iArray[3] = combatant.sprite.originY;
        combatant.buffs.add(iArray);
    }

    /**
     * Appends {0, score} to the combatant's debuffs.
     */
    private static void sendState(Combatant combatant) {
        int[] iArray;
        iArray = new int[2];
        iArray[1] = combatant.score;
        combatant.debuffs.add(iArray);
    }

    /**
     * Advances a single-target action for one frame. The battle ends only when the player's
     * sprite is active, the action is finished, the target has no pending effect records and
     * delayTurns is 0.
     */
    private void applyBattleEffects(Combatant combatant) {
        if (player.sprite.finished) {
            player.move();
            player.sprite.active = true;
        }
        int n = action.player.countMarkers();
        for (int i = 0; i < n; ++i) {
            int[] iArray = action.player.findMarker(i);
            // Columns 2 and 3 of each action entry count only above 10. The excess is the recovery
            // strength in tenths, or the delay to start.
            if (iArray[2] - 10 > 0) {
                applyRecovery(iArray[2] - 10, combatant);
            }
            if (iArray[3] - 10 > 0) {
                delayTurns = iArray[3] - 10;
                animDelay = 0;
            }
        }
        tickEffects(combatant);
        updateHitEffect();
        if (player.sprite.active && action.finished && !hasPendingEffects(combatant) && delayTurns == 0) {
            battleWon = true;
            isPlaying = false;
            animState = 5;
            // The action is dropped once the turn ends, so this must not run again until a new
            // action is set.
            action = null;
            player.sprite.active = false;
            collisionPending = false;
        }
    }

    private void updateStatuses(Combatant combatant) {
        // Removing an entry shifts the later ones down, so i is stepped back to recheck the same
        // slot.
        for (int i = 0; i < combatant.statuses.size(); ++i) {
            if (Assets.statusDefs[((Integer) combatant.statuses.get(i)).intValue()].cleared) {
                combatant.statusTurns[((Integer) combatant.statuses.get(i)).intValue()] = 0;
                combatant.hitFlags[((Integer) combatant.statuses.get(i)).intValue()] = false;
                combatant.statuses.removeAt(i);
                --i;
                continue;
            }
        }
        for (int i = 0; i < Assets.statusGroups[0].enabled.length; ++i) {
            // Only combatants in mode 1 are affected. frames[i] 0 marks the status as resisted
            // (kind 2). 1 needs a 50/50 pre-roll before the values[9] chance, and 2 uses the
            // values[9] chance alone.
            if (!Assets.statusGroups[0].enabled[i] || combatant.mode != 1) continue;
            switch (combatant.frames[i]) {
                case 0: {
                    combatant.kind = 2;
                    break;
                }
                case 1: {
                    int randomChance = MathUtil.randomInRange(1, 100);
                    if (randomChance > 50 && MathUtil.randomInRange(1, 100) <= Assets.statusGroups[0].values[9]) {
                        // hitFlags keeps the stat bonuses and the statuses entry from being added
                        // twice. A repeat hit only refreshes statusTurns.
                        if (!combatant.hitFlags[i]) {
                            combatant.hitFlags[i] = true;
                            TitleScene.applyStatModifiers(combatant, i, true);
                            combatant.statuses.add(new Integer(i));
                        }
                        combatant.statusTurns[i] = Assets.statusDefs[i].turns;
                        combatant.kind = 1;
                        combatant.label = Assets.statusDefs[i].label;
                    }
                    break;
                }
                case 2: {
                    if (MathUtil.randomInRange(1, 100) > Assets.statusGroups[0].values[9]) break;
                    if (!combatant.hitFlags[i]) {
                        combatant.hitFlags[i] = true;
                        TitleScene.applyStatModifiers(combatant, i, true);
                        combatant.statuses.add(new Integer(i));
                    }
                    combatant.statusTurns[i] = Assets.statusDefs[i].turns;
                    combatant.kind = 1;
                    combatant.label = Assets.statusDefs[i].label;
                    break;
                }
            }
        }
    }

    /**
     * Applies skill.data to one combatant, one slot per status index. -1 strips the status
     * and 1 tries to inflict it. The data must not be longer than hitFlags, statusTurns or the status
     * tables.
     */
    private void processAbnormalStates(Combatant combatant) {
        System.out.println("异常状态!!!!!!");
        int i = 0;
        while (i < combatant.statuses.size()) {
            System.out.println("当前状态:" + Assets.statusDefs[((Integer) combatant.statuses.get(i)).intValue()].label);
            if (Assets.statusDefs[((Integer) combatant.statuses.get(i)).intValue()].cleared) {
                combatant.statusTurns[((Integer) combatant.statuses.get(i)).intValue()] = 0;
                combatant.hitFlags[((Integer) combatant.statuses.get(i)).intValue()] = false;
                combatant.statuses.removeAt(i);
                --i;
            }
            ++i;
        }
        System.out.println("异常状态的数量是:" + skill.data.length);
        int i2 = 0;
        while (i2 < skill.data.length) {
            System.out.println("附加状态的问题:" + skill.data[i2]);
            switch (skill.data[i2]) {
                case -1: {
                    if (combatant.hitFlags[i2]) {
                        // This removes by value, not by position, so the Integer is matched by
                        // equality.
                        combatant.statuses.remove(new Integer(i2));
                        combatant.hitFlags[i2] = false;
                        TitleScene.applyStatModifiers(combatant, i2, false);
                    }
                    combatant.statusTurns[i2] = 0;
                    break;
                }
                case 1: {
                    int randomChance;
                    if (combatant.mode == 1) {
                        System.out.println("敌人的抗性是:" + combatant.frames[i2]);
                        switch (combatant.frames[i2]) {
                            case 0: {
                                combatant.kind = 2;
                                break;
                            }
                            case 1: {
                                randomChance = MathUtil.randomInRange(1, 100);
                                if (randomChance > 50 && MathUtil.randomInRange(1, 100) <= skill.values[9]) {
                                    if (!combatant.hitFlags[i2]) {
                                        combatant.hitFlags[i2] = true;
                                        TitleScene.applyStatModifiers(combatant, i2, true);
                                        combatant.statuses.add(new Integer(i2));
                                    }
                                    combatant.statusTurns[i2] = Assets.statusDefs[i2].turns;
                                    combatant.kind = 1;
                                    combatant.label = Assets.statusDefs[i2].label;
                                }
                                break;
                            }
                            case 2: {
                                System.out.println("状态目中率为:" + skill.values[9]);
                                if (MathUtil.randomInRange(1, 100) > skill.values[9]) break;
                                if (!combatant.hitFlags[i2]) {
                                    combatant.hitFlags[i2] = true;
                                    TitleScene.applyStatModifiers(combatant, i2, true);
                                    combatant.statuses.add(new Integer(i2));
                                }
                                combatant.statusTurns[i2] = Assets.statusDefs[i2].turns;
                                combatant.kind = 1;
                                combatant.label = Assets.statusDefs[i2].label;
                                break;
                            }
                        }
                        break;
                    }
                    // A combatant not in mode 1 resists through visited. On success only kind is
                    // set, not label.
                    if (combatant.visited[i2]) break;
                    randomChance = MathUtil.randomInRange(1, 100);
                    if (randomChance > skill.values[9]) break;
                    if (!combatant.hitFlags[i2]) {
                        combatant.hitFlags[i2] = true;
                        TitleScene.applyStatModifiers(combatant, i2, true);
                        combatant.statuses.add(new Integer(i2));
                    }
                    combatant.statusTurns[i2] = Assets.statusDefs[i2].turns;
                    combatant.kind = 1;
                    break;
                }
            }
            ++i2;
        }
    }

    /**
     * Same as the abnormal-state pass, but it is driven by selectedItem.bytes and its ints[9]
     * chance.
     */
    private void processAttachedStates(Combatant combatant) {
        int i = 0;
        while (i < combatant.statuses.size()) {
            if (Assets.statusDefs[((Integer) combatant.statuses.get(i)).intValue()].cleared) {
                combatant.statusTurns[((Integer) combatant.statuses.get(i)).intValue()] = 0;
                combatant.hitFlags[((Integer) combatant.statuses.get(i)).intValue()] = false;
                combatant.statuses.removeAt(i);
                --i;
            }
            ++i;
        }
        for (int i2 = 0; i2 < selectedItem.bytes.length; ++i2) {
            switch (selectedItem.bytes[i2]) {
                case -1: {
                    if (combatant.hitFlags[i2]) {
                        combatant.statuses.remove(new Integer(i2));
                        combatant.hitFlags[i2] = false;
                        TitleScene.applyStatModifiers(combatant, i2, false);
                    }
                    combatant.statusTurns[i2] = 0;
                    break;
                }
                case 1: {
                    int randomChance;
                    if (combatant.mode == 1) {
                        switch (combatant.frames[i2]) {
                            // Here frames 0 does not resist. It applies at the plain ints[9]
                            // chance, unlike the other two passes.
                            case 0: {
                                randomChance = MathUtil.randomInRange(1, 100);
                                int modifier = selectedItem.w;
                                if (randomChance > selectedItem.ints[9]) break;
                                if (!combatant.hitFlags[i2]) {
                                    combatant.hitFlags[i2] = true;
                                    TitleScene.applyStatModifiers(combatant, i2, true);
                                    combatant.statuses.add(new Integer(i2));
                                }
                                combatant.statusTurns[i2] = Assets.statusDefs[i2].turns;
                                combatant.kind = 1;
                                combatant.label = Assets.statusDefs[i2].label;
                                break;
                            }
                            case 1: {
                                randomChance = MathUtil.randomInRange(1, 100);
                                if (randomChance > 50 && MathUtil.randomInRange(1, 100) <= selectedItem.ints[9]) {
                                    int modifier = selectedItem.w;
                                    if (!combatant.hitFlags[i2]) {
                                        combatant.hitFlags[i2] = true;
                                        TitleScene.applyStatModifiers(combatant, i2, true);
                                        combatant.statuses.add(new Integer(i2));
                                    }
                                    combatant.statusTurns[i2] = Assets.statusDefs[i2].turns;
                                    combatant.kind = 1;
                                    combatant.label = Assets.statusDefs[i2].label;
                                    break;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    // A player-side combatant marked in visited resists outright (kind 2). On
                    // success neither kind nor label is set.
                    if (combatant.visited[i2]) {
                        System.out.println("玩家免疫状态");
                        combatant.kind = 2;
                        break;
                    }
                    randomChance = MathUtil.randomInRange(1, 100);
                    int modifier = selectedItem.w;
                    if (randomChance > selectedItem.ints[9]) break;
                    System.out.println("玩家中状态");
                    if (!combatant.hitFlags[i2]) {
                        combatant.hitFlags[i2] = true;
                        TitleScene.applyStatModifiers(combatant, i2, true);
                        combatant.statuses.add(new Integer(i2));
                    }
                    combatant.statusTurns[i2] = Assets.statusDefs[i2].turns;
                }
            }
        }
    }

    // Adds (or removes) the stat bonuses of the given status effect.
    private static void applyStatModifiers(Combatant combatant, int statusId, boolean apply) {
        // Apply and remove must use the same statusDefs values, or the stats drift. The hitFlags
        // checks keep the calls paired one to one.
        if (apply) {
            combatant.attack += Assets.statusDefs[statusId].values[2];
            combatant.defense += Assets.statusDefs[statusId].values[3];
            combatant.speed += Assets.statusDefs[statusId].values[4];
            combatant.critRate += Assets.statusDefs[statusId].values[5];
            combatant.accuracy += Assets.statusDefs[statusId].values[6];
            combatant.evasion += Assets.statusDefs[statusId].values[7];
        } else {
            combatant.attack -= Assets.statusDefs[statusId].values[2];
            combatant.defense -= Assets.statusDefs[statusId].values[3];
            combatant.speed -= Assets.statusDefs[statusId].values[4];
            combatant.critRate -= Assets.statusDefs[statusId].values[5];
            combatant.accuracy -= Assets.statusDefs[statusId].values[6];
            combatant.evasion -= Assets.statusDefs[statusId].values[7];
        }
    }

    /**
     * Runs the abnormal-state pass on every combatant, including defeated ones.
     */
    private void processStatusForAll(Combatant[] combatantArray) {
        for (int i = 0; i < combatantArray.length; ++i) {
            processAbnormalStates(combatantArray[i]);
        }
    }

    /**
     * Multi-target version of applyBattleEffects. Combatants with hp at 0 or below are skipped for
     * recovery and effect ticking. delayTurns is set only if at least one target is still alive.
     */
    private void runBattleTurn(Combatant[] combatantArray) {
        if (player.sprite.finished) {
            player.move();
            player.sprite.active = true;
        }
        int n = action.player.countMarkers();
        for (int i = 0; i < n; ++i) {
            int[] iArray = action.player.findMarker(i);
            for (int j = 0; j < combatantArray.length; ++j) {
                if (combatantArray[j].hp <= 0) continue;
                if (iArray[2] - 10 > 0) {
                    applyRecovery(iArray[2] - 10, combatantArray[j]);
                }
                if (iArray[3] - 10 > 0) {
                    delayTurns = iArray[3] - 10;
                    animDelay = 0;
                    continue;
                }
            }
        }
        for (int i = 0; i < combatantArray.length; ++i) {
            if (combatantArray[i].hp <= 0) continue;
            tickEffects(combatantArray[i]);
        }
        updateHitEffect();
        // Any target still holding an effect record keeps the turn open.
        if (player.sprite.active && action.finished && !TitleScene.anyHasPendingEffects(combatantArray) && delayTurns == 0) {
            battleWon = true;
            isPlaying = false;
            animState = 5;
            action = null;
            player.sprite.active = false;
            collisionPending = false;
        }
    }

    /**
     * True while any recovery record is still being displayed.
     */
    private static boolean hasPendingEffects(Combatant combatant) {
        if (combatant.stats.size() <= 0) {
            return false;
        }
        return true;
    }

    private static boolean anyHasPendingEffects(Combatant[] combatantArray) {
        for (int i = 0; i < combatantArray.length; ++i) {
            if (combatantArray[i].stats.size() <= 0) continue;
            return true;
        }
        return false;
    }

    /**
     * Each record advances by effectSpeed per call and is dropped once it passes baseSpeed. With
     * baseSpeed 20 and effectSpeed 5 it goes 5, 10, 15, 20, 25 and is removed on the fifth call.
     * If effectSpeed is 0 or less, records never expire and the turn never ends.
     */
    private void tickEffects(Combatant combatant) {
        for (int i = 0; i < combatant.stats.size(); ++i) {
            int[] iArray;
            int[] iArray2 = iArray = (int[]) combatant.stats.get(i);
            iArray2[0] = iArray2[0] + effectSpeed;
            if (iArray[0] <= baseSpeed) continue;
            combatant.stats.removeAt(i);
            --i;
        }
    }

    /**
     * Heals by a share of the unit's first computed stat, then caps hp and mp at that unit's limits.
     * The record added to stats holds the amount before the n/10 scaling.
     */
    private void applyRecovery(int n, Combatant combatant) {
        int[] iArray = new int[3];
        // Example: a base of 500 with values[20] 20, values[21] 5 and level 2 gives 30 percent,
        // which is 150.
        iArray[1] = GameState.unitStates[combatant.id].computeAllStats()[0] * (skill.values[20] + skill.values[21] * level) / 100;
        // Randomised to 90..110 percent, so 150 becomes 135..165.
        iArray[1] = MathUtil.randomInRange(iArray[1] * 90 / 100, iArray[1] * 110 / 100);
        // n is in tenths, so 10 gives the full amount and 5 gives half.
        combatant.hp += iArray[1] * n / 10;
        iArray[2] = 0;
        combatant.stats.add(iArray);
        // Mode 0 caps against computed stats, and other modes cap against the enemy table's stats. mp is
        // capped even though only hp changes here.
        if (combatant.mode == 0) {
            if (combatant.hp > GameState.unitStates[combatant.id].computeAllStats()[0]) {
                combatant.hp = GameState.unitStates[combatant.id].computeAllStats()[0];
            }
            if (combatant.mp > GameState.unitStates[combatant.id].computeAllStats()[1]) {
                combatant.mp = GameState.unitStates[combatant.id].computeAllStats()[1];
            }
        } else {
            if (combatant.hp > Assets.monsters[combatant.id].stats[0]) {
                combatant.hp = Assets.monsters[combatant.id].stats[0];
            }
            if (combatant.mp > Assets.monsters[combatant.id].stats[1]) {
                combatant.mp = Assets.monsters[combatant.id].stats[1];
            }
        }
    }

    // ========================================================================
    // Battle calculation helpers
    // ========================================================================

    /** Handles target selection and pays the cost of the current skill for the acting fighter. */
    private void applySkillEffect() {
        // Mode 0 is the player choosing a target. The kind's high nibble (0x10 or 0x20) makes this
        // a skill, and its low nibble selects how the target is chosen. Mode 1 below is the enemy
        // side, which pays a flat values[1] from mp.
        if (player.mode == 0) {
            if ((skill.kind & 0xf0) == 0x10 || (skill.kind & 0xf0) == 0x20) {
                switch (skill.kind & 0xf) {

                    // Case 1 has no target choice, so the cost is paid at once without a key
                    // press.
                    case 1: {
                        player.defend();
                        // Cost rules are checked in order, and only the first match is paid. A
                        // negative values[1] takes values[0] from hp. Otherwise the unit-2
                        // flag-336 case pays half of the usual mp cost, e.g. (10 + 3 * 4) / 2 = 11.
                        // Category 3 charges GameState.gold. Category 11 takes 30% of stats[0]
                        // from hp, e.g. 47 * 3 / 10 = 14. Everything else pays values[1] +
                        // values[24] * level from mp.
                        if (this.skill.values[1] < 0)
                        {
                            player.hp -= this.skill.values[0];
                        }
                        else if (player.id == 2 && GameState.flags[336]) {
                            int v = (this.skill.values[1] + this.skill.values[24] * level) / 2;
                            player.mp -= v;
                        }
                        else if(this.skill.value == 3){
                            int v = this.skill.values[25] + this.skill.values[26] * level;
                            GameState.gold -= v;
                        }else if(this.skill.value == 11){
                            int v = (GameState.unitStates[player.id].computeAllStats()[0] * 3) / 10;
                            player.hp -= v;
                        }
                        else {
                            int v = this.skill.values[1] + this.skill.values[24] * level;
                            player.mp -= v;
                        }
                        // State 22 goes on to resolve the skill, and state 20 goes back to the
                        // command menu with the panel shown.
                        phase2 = 2;
                        nextState = 22;
                        confirmed = false;
                        break;
                    }
                    case 2: {


                        player.sprite.setPosition(player.startX, player.startY);
                        confirmed = false;
                        showTargetBars = true;
                        bubble.setText(units[targetIndex].name);
                        if (KeyState.consumeKey(8256) || KeyState.consumeKey(2304)) {
                            targetIndex++;
                            if (targetIndex > units.length - 1) {
                                targetIndex = 0;
                            }
                            // With values[17] == 1 the cursor stops only on units whose hp is 0 or
                            // less. Otherwise it stops only on units with hp > 0, the same test
                            // checkBattleEnd uses for a fighter still in the fight.
                            if (this.skill.values[17] == 1)
                            {
                                // The loop wraps around until it finds a qualifying unit. At least
                                // one unit must qualify, or it never ends.
                                while(units[targetIndex].hp > 0)
                                {
                                    targetIndex++;
                                    if (targetIndex > units.length - 1) {
                                        targetIndex = 0;
                                    }
                                }
                            }else
                            {
                                while(units[targetIndex].hp <= 0)
                                {
                                    targetIndex++;
                                    if (targetIndex > units.length - 1) {
                                        targetIndex = 0;
                                    }
                                }
                            }

                            selectedUnit = units[targetIndex];
                        }
                        if (KeyState.consumeKey(4112) || KeyState.consumeKey(1028)) {
                            targetIndex--;
                            if (targetIndex < 0) {
                                targetIndex = units.length - 1;
                            }

                            if (this.skill.values[17] == 1)
                            {
                                while(units[targetIndex].hp > 0)
                                {
                                    targetIndex--;
                                    if (targetIndex < 0) {
                                        targetIndex = units.length - 1;
                                    }
                                }
                            }else
                            {
                                while(units[targetIndex].hp <= 0)
                                {
                                    targetIndex--;
                                    if (targetIndex < 0) {
                                        targetIndex = units.length - 1;
                                    }
                                }
                            }


                            selectedUnit = this.units[targetIndex];
                        }
                        // The cost is paid only on confirm. Moving the cursor or cancelling costs
                        // nothing.
                        if (KeyState.consumeKey(16384)) {
                            phase2 = 2;
                            player.defend();
                            if (this.skill.values[1] < 0)
                            {
                                player.hp -= this.skill.values[0];
                            }
                            else if (player.id == 2 && GameState.flags[336]) {
                                int v = (this.skill.values[1] + this.skill.values[24] * level) / 2;
                                player.mp -= v;
                            }
                            else if(this.skill.value == 3){
                                int v = this.skill.values[25] + this.skill.values[26] * level;
                                GameState.gold -= v;
                            }else if(this.skill.value == 11){
                                int v = (GameState.unitStates[player.id].computeAllStats()[0] * 3) / 10;
                                player.hp -= v;
                            }
                            else {
                                int v = this.skill.values[1] + this.skill.values[24] * level;
                                player.mp -= v;
                            }
                            nextState = 22;
                        }
                        if (KeyState.consumeKey(65536)) {
                            actionPanel.visible = true;
                            actionPanel.visible = true;
                            phase2 = 2;
                            nextState = 20;
                        }
                        break;
                    }
                    case 3: {
                        if (KeyState.consumeKey(16384)) {
                            player.defend();
                            if (this.skill.values[1] < 0)
                            {
                                player.hp -= this.skill.values[0];
                            }
                            else if (player.id == 2 && GameState.flags[336]) {
                                int v = (this.skill.values[1] + this.skill.values[24] * level) / 2;
                                player.mp -= v;
                            }
                            else if(this.skill.value == 3){
                                int v = this.skill.values[25] + this.skill.values[26] * level;
                                GameState.gold -= v;
                            }else if(this.skill.value == 11){
                                int v = (GameState.unitStates[player.id].computeAllStats()[0] * 3) / 10;
                                player.hp -= v;
                            }
                            else {
                                int v = this.skill.values[1] + this.skill.values[24] * level;
                                player.mp -= v;
                            }
                            phase2 = 2;
                            nextState = 22;
                            confirmed = false;
                        }

                        if (KeyState.consumeKey(65536)) {
                            actionPanel.visible = true;
                            actionPanel.visible = true;
                            phase2 = 2;
                            nextState = 20;
                        }
                        break;
                    }
                    case 4: {

                        confirmed = false;
                        initialized = false;
                        // phase2 is moved from 1 to 2 on every call while this target mode is
                        // active.
                        if (this.phase2 == 1) {
                            this.phase2 = 2;
                        }

                        this.moveTargetCursor();
                        if (KeyState.consumeKey(16384)) {
                            player.defend();
                            // Unlike cases 1 to 3, this cost chain has no negative-values[1]
                            // branch, so such a skill pays through the later rules.
                            if (player.id == 2 && GameState.flags[336]) {
                                int v = (this.skill.values[1] + this.skill.values[24] * level) / 2;
                                player.mp -= v;
                            }
                            else if(this.skill.value == 3){
                                int v = this.skill.values[25] + this.skill.values[26] * level;
                                GameState.gold -= v;
                            }else if(this.skill.value == 11){
                                int v = (GameState.unitStates[player.id].computeAllStats()[0] * 3) / 10;
                                player.hp -= v;
                            }
                            else {
                                int v = this.skill.values[1] + this.skill.values[24] * level;
                                player.mp -= v;
                            }
                            nextState = 22;
                        }

                        if (KeyState.consumeKey(65536)) {
                            // Only cases 4 and 5 set actionEnded and initialized when cancelled.
                            actionEnded  = true;
                            initialized = true;
                            actionPanel.visible = true;
                            actionPanel.visible = true;
                            phase2 = 2;
                            nextState = 20;
                        }
                        break;
                    }
                    case 5: {
                        System.out.println("敌全体");
                        // forceAttack pays and resolves without a key press, and is cleared so the
                        // next use waits for a key again.
                        if (this.forceAttack || KeyState.consumeKey(16384)) {
                            player.defend();
                            if (player.id == 2 && GameState.flags[336]) {
                                int v = (this.skill.values[1] + this.skill.values[24] * level) / 2;
                                player.mp -= v;
                            }
                            else if(this.skill.value == 3){
                                int v = this.skill.values[25] + this.skill.values[26] * level;
                                GameState.gold -= v;
                            }else if(this.skill.value == 11){
                                int v = (GameState.unitStates[player.id].computeAllStats()[0] * 3) / 10;
                                player.hp -= v;
                            }
                            else {
                                int v = this.skill.values[1] + this.skill.values[24] * level;
                                player.mp -= v;
                            }
                            nextState = 22;
                            phase2 = 2;
                            confirmed = false;
                            this.forceAttack = false;

                        }
                        if (KeyState.consumeKey(65536)) {
                            actionEnded = true;
                            initialized = true;
                            actionPanel.visible = true;
                            actionPanel.visible = true;
                            phase2 = 2;
                            nextState = 20;
                        }
                        break;
                    }
                }
            }
        }

        if (player.mode == 1) {
            if ((skill.kind & 0xf0) == 0x10 || (skill.kind & 0xf0) == 0x20) {
                switch (skill.kind & 0xf) {

                    case 1: {
                        player.defend();
                        player.mp -= this.skill.values[1];

                        nextState = 22;

                        break;
                    }
                    case 2: {
                        // Enemy side picks a random index and rerolls until that fighter has hp >
                        // 0. At least one must have hp > 0, or the loop never ends.
                        targetIndex = MathUtil.randomInRange((0),enemies.length - 1);

                        while(this.enemies[targetIndex].hp <= 0)
                        {
                            targetIndex = MathUtil.randomInRange((0),enemies.length - 1);
                        }

                        player.defend();
                        player.mp -= this.skill.values[1];

                        nextState = 22;

                        break;
                    }
                    case 3: {
                        player.defend();
                        player.mp -= this.skill.values[1];

                        nextState = 22;

                        break;
                    }
                    case 4: {

                        targetIndex = MathUtil.randomInRange((0),units.length - 1);

                        while(this.units[targetIndex].hp <= 0)
                        {
                            targetIndex = MathUtil.randomInRange((0),units.length - 1);
                        }

                        player.defend();
                        player.mp -= this.skill.values[1];

                        nextState = 22;



                        break;
                    }
                    case 5: {
                        player.defend();
                        player.mp -= this.skill.values[1];

                        nextState = 22;

                        break;
                    }
                }
            }
        }

    }

    /** Moves the target cursor between units on key presses, skipping units that don't qualify. */
    private void cycleTarget() {
        showTargetBars = true;
        bubble.setText(units[targetIndex].name);
        if (KeyState.consumeKey(8256) || KeyState.consumeKey(2304)) {
            targetIndex++;
            if (targetIndex > units.length - 1) targetIndex = 0;
            // This is the same wrap-around cycling as skill targeting, driven by
            // selectedItem.ints[17]. At least one unit must qualify, or the loop never ends.
            if (this.selectedItem.ints[17] == 1) {
                while (units[targetIndex].hp > 0) {
                    targetIndex++;
                    if (targetIndex > units.length - 1) targetIndex = 0;
                }
            } else {
                while (units[targetIndex].hp <= 0) {
                    targetIndex++;
                    if (targetIndex > units.length - 1) targetIndex = 0;
                }
            }
            selectedUnit = units[targetIndex];
        }

        if (KeyState.consumeKey(4112) || KeyState.consumeKey(1028)) {
            targetIndex--;
            if (targetIndex < 0) targetIndex = units.length - 1;
            if (this.selectedItem.ints[17] == 1) {
                while (this.units[targetIndex].hp > 0) {
                    targetIndex--;
                    if (targetIndex < 0) targetIndex = units.length - 1;
                }
            } else {
                while (this.units[targetIndex].hp <= 0) {
                    targetIndex--;
                    if (targetIndex < 0) targetIndex = units.length - 1;
                }
            }
            selectedUnit = units[this.targetIndex];
        }
    }

    // ========================================================================
    // Turn resolution
    // ========================================================================

    /** Moves the living fighters of the opposing side and ends the battle once none are left. */
    private void checkBattleEnd() {
        // Only the first fighter with hp > 0 in array order sets nextState 0. Any one left alive
        // keeps the battle going.
        boolean allDead = true;
        if (!this.battleOver) {
            if (this.player.mode == 0) {
                for (int idx = 0; idx < this.enemies.length; ++idx) {
                    if (this.enemies[idx].hp > 0) {
                        this.enemies[idx].move();
                        // escapeFlag is checked after each move. When set, it returns to the
                        // command menu (state 20) and is cleared, so it acts once.
                        if (escapeFlag) {
                            actionPanel.visible = true;
                            actionPanel.reset();
                            selectedUnit = player;
                            nextState = 20;
                            escapeFlag = false;
                            return;
                        }
                        nextState = 0;
                        allDead = false;
                    } else {
                        // Fighters with hp at 0 or below are reactivated and get special() on every
                        // call, even while others are still moving.
                        this.enemies[idx].active = true;
                        this.enemies[idx].special();
                    }
                }
                // State 12 with outcome 0 is reached only when no enemy has hp > 0. The branch
                // below sets outcome 1 when no unit has hp > 0.
                if (!allDead) {
                    return;
                }
                this.nextState = 12;
                actionPanel.visible = false;
                GameState.battleResult = 0;
            } else {
                for (int idx = 0; idx < this.units.length; ++idx) {
                    if (this.units[idx].hp > 0) {
                        this.units[idx].move();
                        this.nextState = 0;
                        allDead = false;
                    } else {
                        this.units[idx].active = true;
                        // Negative hp is clamped to 0 on this side only.
                        this.units[idx].hp = 0;
                        this.units[idx].special();
                    }
                }
                if (!allDead) {
                    return;
                }
                this.nextState = 12;
                System.out.println("失败了");
                actionPanel.visible = false;
                GameState.battleResult = 1;
            }
        }
    }

    private void runTurn() {
        System.out.println("普通攻击1 = " + delayTurns);
        System.out.println("普通攻击2 = " + player.sprite.active);

        // battleWon is set when a turn ends, so score is zeroed at the start of the next turn
        // rather than immediately.
        if (battleWon) {
            player.score = 0;
            this.battleWon = false;
        }

        // When the animation finishes, the fighter moves and ready is set. The turn can end on the
        // next check.
        if (player.sprite.finished) {
            player.move();
            player.sprite.active = true;
        }

        int s = player.sprite.player.countMarkers();
        for (int i = 0; i < s; i++) {

            int[] ints;
            // Frame fields are stored with an offset of 10, so only values above 10 trigger an
            // effect. For example, ints[2] = 25 deals 15 and ints[2] = 10 deals nothing.
            if ((ints = player.sprite.player.findMarker(i))[2] - 10 > 0) {
                if (player.mode == 0) {
                    // On level 1 with flag 339 every enemy with hp > 0 is hit and moved, not just
                    // the selected target.
                    if (player.id == 1 && GameState.flags[339]) {
                        for (int m = 0; m < enemies.length; m++) {
                            if (enemies[m].hp > 0) {
                                attack(ints[2] - 10, enemies[m]);
                            }
                        }
                    } else {
                        attack(ints[2] - 10, enemies[targetIndex]);
                    }
                    // Each hit queues a leftward projectile that starts at 0 and carries the
                    // current score.
                    player.debuffs.add(new int[]{0, player.score});
                } else {
                    attack(ints[2] - 10, units[targetIndex]);
                }
            }

            if (ints[3] - 10 > 0) {
                // A new shake restarts the two-frame sign cycle from its first frame.
                this.delayTurns = ints[3] - 10;
                this.animDelay = 0;
            }

            if (player.mode == 0) {
                if (player.id == 1 && GameState.flags[339]) {
                    for (int m = 0; m < enemies.length; m++) {
                        if (enemies[m].hp > 0) {
                            enemies[m].sprite.setPosition(enemies[m].startX + ints[0], enemies[m].startY + ints[1]);
                        }
                    }
                } else {
                    enemies[this.targetIndex].sprite.setPosition(enemies[this.targetIndex].startX + ints[0], enemies[this.targetIndex].startY + ints[1]);
                }
            } else {
                // In this branch the horizontal offset also includes ints[2].
                units[this.targetIndex].sprite.setPosition(units[targetIndex].startX + ints[0] + ints[2], units[targetIndex].startY + ints[1]);
            }
        }

        if (player.mode == 0) {
            if (player.id == 1 && GameState.flags[339]) {
                for (int m = 0; m < enemies.length; m++) {
                    this.advanceRightProjectiles(enemies[m]);
                }
            } else {
                this.advanceRightProjectiles(enemies[targetIndex]);
            }
            this.advanceLeftProjectiles(player);
        } else {
            this.advanceRightProjectiles(units[targetIndex]);
        }

        updateHitEffect();
        // collisionPending limits updateStatuses to once per turn, on the first frame score is
        // positive. The flag is cleared again when the turn ends.
        if (!this.collisionPending && player.score > 0) {
            this.collisionPending = true;
            if (player.mode == 0) {
                this.updateStatuses(enemies[targetIndex]);
            }
        }
        // A turn ends only when the attack animation is ready, the target has no rightward
        // projectiles left in buffs, and the shake has run out (delayTurns is 0). All three must
        // hold in the same frame.
        if (this.player.sprite.active && (player.mode == 0 ? !hasQueuedHits(enemies[targetIndex]) : !hasQueuedHits(units[targetIndex])) && delayTurns == 0) {
            {
                {
                    if (player.mode == 0) {
                        // A locked fighter gets no rage gain. rage is capped at 300, e.g. 297 +
                        // 5 becomes 300.
                        if (!player.locked) {
                            if (this.player.id == 1 && GameState.flags[338]) {
                                player.rage +=  8;
                            } else {
                                player.rage +=  5;
                            }
                        }
                        if (player.rage >= 300) {
                            player.rage = 300;
                        }
                    } else {
                        if (! units[this.targetIndex].locked) {
                            if (this.units[targetIndex].id == 1 && GameState.flags[338]) {
                                units[this.targetIndex].rage +=  8;
                            } else {
                                units[this.targetIndex].rage +=  5;
                            }
                        }
                        if (units[this.targetIndex].rage >= 300) {
                            units[this.targetIndex].rage = 300;
                        }
                    }
                }
            }

            this.battleWon = true;
            this.nextState = 11;
            player.sprite.active = false;
            // In mode 0, hitting a kind 1 or 2 enemy sets battleOver. From then on checkBattleEnd
            // does nothing.
            if (this.player.mode == 0 && (this.enemies[targetIndex].kind == 1 || this.enemies[targetIndex].kind == 2)) {
                this.battleOver = true;
            }
            this.collisionPending = false;
        }
    }

    /** Alternates the screen shake offset and lets it decay by one every second frame. */
    private void updateHitEffect() {
        // The shake alternates sign and loses one step every second frame. With delayTurns = 3,
        // the frames show 3, -3, 2, -2, 1, -1, and then 0 once delayTurns reaches zero.
        if (this.delayTurns != 0) {
            GameState.shake = this.delayTurns;
            this.animDelay++;
            if (this.animDelay == 1) {
                // The sign flip only works because delayTurns is stored positive. runTurn sets it
                // only from ints[3] - 10 when that is above zero.
                this.delayTurns = (this.delayTurns > 0) ? (-this.delayTurns) : this.delayTurns;
            }
            if (this.animDelay == 2) {
                this.delayTurns = (this.delayTurns < 0) ? (-this.delayTurns) : this.delayTurns;
                this.animDelay = 0;
                --this.delayTurns;
            }
            return;
        }
        GameState.shake = 0;
    }

    private void advanceRightProjectiles(Combatant fighter) {
        for (int i = 0; i < fighter.buffs.size(); ++i) {
            int[] ints;
            (ints = (int[]) fighter.buffs.get(i))[0] += this.effectSpeed;
            if (ints[0] >= this.baseSpeed) {
                // Removing an entry shifts the next one into index i, so i is stepped back to
                // avoid skipping it. Rightward entries drop at baseSpeed or beyond; leftward ones
                // below drop only once past baseDamage.
                fighter.buffs.removeAt(i);
                --i;
            }
        }
    }

    private void advanceLeftProjectiles(Combatant fighter) {
        for (int i = 0; i < fighter.debuffs.size(); ++i) {
            int[] ints;
            (ints = (int[]) fighter.debuffs.get(i))[0] += this.backwardSpeed;
            if (ints[0] > this.baseDamage) {
                fighter.debuffs.removeAt(i);
                --i;
            }
        }
    }

    private static void applyStatusBonuses(Combatant fighter) {
        int overdriveOffset = 0;
        for (int i = 0; i < fighter.statuses.size(); i++) {
            int[] arrayPlus = new int[2];
            // Every statuses entry must be an Integer index into Assets.statusDefs. A null entry
            // throws on unboxing.
            int inventoryObject = (Integer)fighter.statuses.get(i);
            // Only items with a nonzero values[0] apply. Such an item adds values[0] to hp and
            // values[1] to mp. Items with values[0] == 0 add nothing, not even values[1].
            if (Assets.statusDefs[inventoryObject].values[0] != 0) {
                arrayPlus[1] = Assets.statusDefs[inventoryObject].values[0];
                // Effect offsets start at -5 and step by -5 per applying item, e.g. -5, -10, -15.
                // Skipped items take no offset.
                overdriveOffset -= 5;
                arrayPlus[0] = overdriveOffset;
                fighter.hp += Assets.statusDefs[inventoryObject].values[0];
                fighter.mp += Assets.statusDefs[inventoryObject].values[1];
                fighter.effects.add(arrayPlus);
            }
        }
    }


    /**
     * This returns true while the fighter still has rightward projectiles queued in buffs.
     */
    private static boolean hasQueuedHits(Combatant fighter) {
        if (fighter.buffs.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean anyHasQueuedHits(Combatant[] fighters) {
        for (int i = 0; i < fighters.length; i++) {
            if (fighters[i].buffs.size() > 0) {
                return true;
            }
        }
        return false;
    }

	/**
	 * Battle turn logic. player is the battler whose turn it is. Mode 0 is player-controlled and
	 * targets enemies; mode 1 is AI-controlled and targets units.
	 */

	/**
	 * Resolves one normal attack from player on target. It writes the damage into target.damage,
	 * subtracts it from target.hp and queues the hit entry.
	 */
	private void attack(int multiplier, Combatant target) {
		int[] buffData = new int[4];
		byte maxElement = -1;
		target.useItem();

		// Hit chance
		int hitChance;
		// Hit chance is the attacker's accuracy minus the target's evasion, clamped to 0..100.
		if ((hitChance = player.accuracy - target.evasion) < 0)
			hitChance = 0;
		if (hitChance > 100)
			hitChance = 100;
		System.out.println((new StringBuffer()).append("命中率：").append(hitChance).toString());
		if (MathUtil.randomInRange(0, 100) < hitChance) {
			player.score++;

			// Damage roll
			if (player.attack - target.defense < 0)
				target.damage = 1;
			else {
				int critChance = player.critRate;
				System.out.println((new StringBuffer()).append("暴击率：").append(critChance).toString());
				critical = false;

				if (MathUtil.randomInRange(0, 99) < critChance) {
					System.out.println("暴击了！！！");
					// A locked attacker adds 10 percent (attack 50 becomes 55). A locked target
					// adds 10 percent to defense in the formula below.
					target.damage = player.locked ? player.attack * 110 / 100 : player.attack;

					// Find highest matching element slot
					for (int i = 0; i < player.slots.length; i++)
						if (player.mode == 0
								&& Assets.EQUIPMENT_CONST_DATA[GameState.unitStates[player.id].equipment[0]].enabled[i]
								&& target.slots[i] > maxElement)
							maxElement = target.slots[i];

					// Element modifiers (none applied)
					if (player.mode == 0 && maxElement != 0) {
						if (maxElement != 1) {
							if (maxElement == 2)
								;
						}
					}

					critical = true;
					// nextInt() % 30 lies in -29..29, so after abs the factor (85 + variation)
					// runs 85..114 percent.
					int variation = Math.abs(random.nextInt() % 30);
					System.out.println((new StringBuffer()).append("公式：(").append(target.damage).append(" - ").append(target.defense).append(") * ( 85 + ").append(variation).append(") * ").append(multiplier).append("/ 100 / 10 * 2").toString());
					// Crit formula: ((attack - defense) * multiplier * (85 + variation) / 10) <<
					// 1, then / 100. Multiplication and division bind tighter than the shift, so
					// the doubling comes after the / 10. Example: attack 50, defense 20,
					// multiplier 10, variation 15 gives (30 * 10 * 100 / 10) << 1 = 6000, / 100 =
					// 60.
					target.damage = ((target.damage - (target.locked ? target.defense * 110 / 100 : target.defense)) * multiplier * (variation + 85) / 10 << 1) / 100;
					System.out.println((new StringBuffer()).append("造成的伤害：").append(target.damage).toString());
				} else {
					System.out.println("没暴击！！！");
					target.damage = player.locked ? player.attack * 110 / 100 : player.attack;

					// Find highest matching element slot
					for (int i = 0; i < player.slots.length; i++)
						if (player.mode == 0
								&& Assets.EQUIPMENT_CONST_DATA[GameState.unitStates[player.id].equipment[0]].enabled[i]
								&& target.slots[i] > maxElement)
							maxElement = target.slots[i];

					// Element modifiers (none applied)
					if (player.mode == 0 && maxElement != 0) {
						if (maxElement != 1) {
							if (maxElement == 2)
								;
						}
					}

					int variation = Math.abs(random.nextInt() % 30);
					System.out.println((new StringBuffer()).append("公式：(").append(target.damage).append(" - ").append(target.defense).append(") * ( 85 + ").append(variation).append(") * ").append(multiplier).append("/ 100 / 10").toString());
					// Same formula without the doubling. The example inputs give 30 * 100 * 10 /
					// 10 / 100 = 30, half the critical result.
					target.damage = (target.damage - (target.locked ? target.defense * 110 / 100 : target.defense)) * (variation + 85) * multiplier / 10 / 100;
					System.out.println((new StringBuffer()).append("造成的伤害：").append(target.damage).toString());
				}
			}

			// A hit always deals at least 1, including when attack is below defense and damage is set
			// to 1. A miss stores -1 in this slot.
			buffData[1] = target.damage;
			if (target.damage <= 0)
				buffData[1] = 1;

			// Apply damage
			target.hp -= buffData[1];
			if (target.hp <= 0)
				target.hp = 0;
		} else {
			// Miss
			buffData[1] = -1;
		}

		// Queue the hit feedback at the target's position
		buffData[2] = target.sprite.originX;
		buffData[3] = target.sprite.originY;
		// The entry queued on the target: [0] unused here, [1] damage or -1 for a miss, [2] and
		// [3] the target's position.
		target.buffs.add(buffData);
	}

	/**
	 * Picks the target of a normal attack.
	 */
	private void chooseTarget() {
		if (player.mode == 0) {
			// Player-controlled: browse targets with arrow keys
			moveTargetCursor();
			if (KeyState.consumeKey(49184)) {
				phase2 = 2;
				// Moves the attacker to the target's start position before state 6.
				player.sprite.setPosition(enemies[targetIndex].startX,
						enemies[targetIndex].startY);
				player.castSkill();
				nextState = 6;
			}
			if (KeyState.consumeKey(65536)) {
				actionPanel.visible = true;
				actionPanel.visible = true;
				phase2 = 2;
				nextState = 20;
			}
		}
		if (player.mode == 1) {
			// AI-controlled: pick a random living target
			targetIndex = MathUtil.randomInRange(0, units.length - 1);
			// Needs at least one unit with hp > 0, or this loop never ends. The same holds for the
			// stepping loops in moveTargetCursor and setState.
			while (units[targetIndex].hp <= 0)
				targetIndex = MathUtil.randomInRange(0, units.length - 1);
			player.sprite.setPosition(units[targetIndex].startX,
					units[targetIndex].startY);
			selectedUnit = units[targetIndex];
			nextState = 6;
		}
	}

	private void moveTargetCursor() {
		// Battler 1 with flag 339 set: target the first living enemy
		if (player.id == 1
				&& GameState.flags[339]
				&& cursorRow + animCount == 0) {
			for (int i = 0; i < enemies.length; i++) {
				if (enemies[i].hp > 0) {
					targetIndex = i;
					break;
				}
			}
			return;
		}

		bubble.setText(enemies[targetIndex].name);

		// Previous target
		if (KeyState.consumeKey(4112) || KeyState.consumeKey(1028)) {
			if (--targetIndex < 0)
				targetIndex = enemies.length - 1;
			while (enemies[targetIndex].hp <= 0) {
				if (--targetIndex < 0)
					targetIndex = enemies.length - 1;
			}
			bubble.setText(enemies[targetIndex].name);
		}

		// Next target
		if (KeyState.consumeKey(8256) || KeyState.consumeKey(2304)) {
			if (++targetIndex > enemies.length - 1)
				targetIndex = 0;
			while (enemies[targetIndex].hp <= 0) {
				if (++targetIndex > enemies.length - 1)
					targetIndex = 0;
			}
			bubble.setText(enemies[targetIndex].name);
		}
	}

	/**
	 * <tt>handleBattleInput()</tt> -- handles the item menu of the active
	 * battler and prepares the chosen item's animation and target.
	 */
	private void handleBattleInput() {
		if (player.mode == 0) {
			// From cellCount2 = 0, confirmed turns true on the fifth call after being cleared.
			if (!confirmed && cellCount2 >= 4) {
				confirmed = true;
				cellCount2 = 0;
			} else if (!confirmed) {
				cellCount2++;
			}

			if (KeyState.consumeKey(1028)) {
				// Move the list cursor up
				cursorRow -= cursorRow > 0 ? 1 : 0;
				animCount = cursorRow < animCount ? cursorRow : animCount;
			} else if (KeyState.consumeKey(2304)) {
				// Move the list cursor down
				cursorRow += cursorRow < itemIds.size() - 1 ? 1 : 0;
				animCount = cursorRow >= 0 ? cursorRow + 1 : 0;
			}

			if (KeyState.consumeKey(49184)) {
				// Confirm item use
				int itemIndex = effectLayer.margin;
				selectedItem = itemIndex < itemIds.size()
						? Assets.items[((Integer) itemIds.elementAt(itemIndex)).intValue()] : null;
				if (selectedItem == null) {
					// Nothing selected -- back to menu
					nextState = 1;
				} else {
					int assetId = ((Integer) itemIds.elementAt(itemIndex))
							.intValue();
					if (GameState.itemCounts[assetId] > 0) {
						if (selectedItem.y == -1)
							action = null;
						else {
							skill = Assets.skills[selectedItem.y];
							if (((selectedItem.type & 0xf) == 5))
								action = new AnimatedSprite(
										Assets.spriteDefs[skill.depth], true,
										enemies.length);
							else
								action = new AnimatedSprite(
										Assets.spriteDefs[skill.depth]);
							action.forceFrame(0);
							action.setMode(-1);
							action.direction = 0;
						}

						player.move();

						// Choose a default target for targeted items
						if ((selectedItem.type & 0xf0) == 16
								|| (selectedItem.type & 0xf0) == 32) {
							switch (selectedItem.type & 0xf) {
							case 2:
								targetIndex = -1;
								// ints[14] set means the item needs a downed (active) unit. If
								// there is none, the menu state is left through state 23.
								// Otherwise the first living unit is picked, or unit 0 when
								// ints[10] allows downed ones.
								if (selectedItem.ints[14] != 0) {
									for (int i = 0; i < units.length; i++)
										if (units[i].active) {
											targetIndex = i;
											break;
										}
									if (targetIndex == -1) {
										confirmed = false;
										phase2 = 2;
										setState(23);
										return;
									}
								} else {
									for (int i = 0; i < units.length; i++)
										if (units[i].hp > 0
												|| selectedItem.ints[10] != 0) {
											targetIndex = i;
											break;
										}
								}
								break;
							// When ints[14] is 0, targetIndex stays -1.
							case 3:
								targetIndex = -1;
								if (selectedItem.ints[14] != 0) {
									for (int i = 0; i < units.length; i++)
										if (units[i].active) {
											targetIndex = i;
											break;
										}
									if (targetIndex == -1) {
										confirmed = false;
										phase2 = 2;
										setState(23);
										return;
									}
								}
								break;
							case 4:
								int i;
								for (i = 0; i < enemies.length; i++) {
									if (enemies[i].hp > 0) {
										targetIndex = i;
										break;
									}
								}
								break;
							}
						}
						actionPanel.visible = false;
						setState(15);
					} else if (GameState.gold >= selectedItem.price) {
						// Without stock, the item is bought on the spot for its price and then
						// used. Without enough money, state 24 follows.
						GameState.itemCounts[assetId]++;
						GameState.gold = GameState.gold - selectedItem.price;
						if (selectedItem.y == -1)
							action = null;
						else {
							skill = Assets.skills[selectedItem.y];
							if (((selectedItem.type & 0xf) == 5))
								action = new AnimatedSprite(
										Assets.spriteDefs[skill.depth], true,
										enemies.length);
							else
								action = new AnimatedSprite(
										Assets.spriteDefs[skill.depth]);
							action.forceFrame(0);
							action.setMode(-1);
							action.direction = 0;
						}

						player.move();

						// Choose a default target for targeted items
						if ((selectedItem.type & 0xf0) == 16
								|| (selectedItem.type & 0xf0) == 32) {
							switch (selectedItem.type & 0xf) {
							case 2:
								targetIndex = -1;
								if (selectedItem.ints[14] != 0) {
									for (int i = 0; i < units.length; i++)
										if (units[i].active) {
											targetIndex = i;
											break;
										}
									if (targetIndex == -1) {
										confirmed = false;
										phase2 = 2;
										setState(23);
										return;
									}
								} else {
									for (int i = 0; i < units.length; i++)
										if (units[i].hp > 0
												|| selectedItem.ints[10] != 0) {
											targetIndex = i;
											break;
										}
								}
								break;
							case 3:
								targetIndex = -1;
								if (selectedItem.ints[14] != 0) {
									for (int i = 0; i < units.length; i++)
										if (units[i].active) {
											targetIndex = i;
											break;
										}
									if (targetIndex == -1) {
										confirmed = false;
										phase2 = 2;
										setState(23);
										return;
									}
								}
								break;
							case 4:
								int i;
								for (i = 0; i < enemies.length; i++) {
									if (enemies[i].hp > 0) {
										targetIndex = i;
										break;
									}
								}
								break;
							}
						}
						actionPanel.visible = false;
						setState(15);
					} else {
						// Not enough money
						setState(24);
					}
				}
			} else if (KeyState.consumeKey(65536)) {
				// Cancel, return to action menu
				confirmed = false;
				actionPanel.visible = true;
				actionPanel.reset();
				nextState = 20;
				phase2 = 2;
			}
		}

		if (player.mode == 1) {
			// Enemy side: prepare the item animation
			if (selectedItem.y == -1)
				action = null;
			else {
				skill = Assets.skills[selectedItem.y];
				if (((selectedItem.type & 0xf) == 5))
					action = new AnimatedSprite(
							Assets.spriteDefs[skill.depth], true,
							units.length);
				else
					action = new AnimatedSprite(
							Assets.spriteDefs[skill.depth]);
				action.forceFrame(0);
				action.setMode(-1);
				action.direction = 1;
			}
			setState(15);
		}
	}

	/**
	 * <tt>handleAutoAction()</tt> -- handles the skill menu of the active
	 * battler; enemies use the skill chosen for their turn.
	 */
	private void handleAutoAction() {
		if (player.mode == 0) {
			if (!confirmed && cellCount2 >= 4) {
				confirmed = true;
				cellCount2 = 0;
			} else if (!confirmed) {
				cellCount2++;
			}
			int menuIndex = cursorRow;
			// Runs only when the hero has skills. cursorRow indexes that list.
			if (GameState.unitStates[player.id].skills.size() > 0) {
				skill = Assets.skills[((int[]) GameState.unitStates[player.id].skills
						.get(menuIndex))[0]];
				if (skill.depth == -1)
					action = null;
				else {
					if (((skill.kind & 0xf) == 5)
							&& skill.height == 0)
						action = new AnimatedSprite(
								Assets.spriteDefs[skill.depth], true,
								enemies.length);
					else
						action = new AnimatedSprite(
								Assets.spriteDefs[skill.depth]);
					action.forceFrame(0);
					action.setMode(-1);
					action.direction = 0;
				}

				// values[1] is compared with mp. When values[1] is negative, hp must also exceed
				// values[0]. escaped tells state 18 which check failed: false for hp, true for mp.
				if (skill.values[1] <= player.mp) {
					// HP-cost skill the battler cannot afford
					if (skill.values[1] < 0
							&& player.hp <= skill.values[0]) {
						escaped = false;
						actionPanel.visible = false;
						confirmed = false;
						phase2 = 2;
						setState(18);
						return;
					}
					if ((skill.kind & 0xf0) == 16
							|| (skill.kind & 0xf0) == 32) {
						switch (skill.kind & 0xf) {
						case 2:
							int i;
							for (i = 0; i < units.length; i++)
								if (units[i].hp > 0) {
									targetIndex = i;
									break;
								}
							break;
						case 3:
							targetIndex = -1;
							if (skill.values[14] != 0) {
								for (i = 0; i < units.length; i++)
									if (units[i].active) {
										targetIndex = i;
										break;
									}
								if (targetIndex == -1) {
									phase2 = 2;
									setState(23);
									return;
								}
							}
							break;
						case 4:
							for (i = 0; i < enemies.length; i++)
								if (enemies[i].hp > 0) {
									targetIndex = i;
									break;
								}
							// If no enemy is alive, targetIndex keeps its previous value here.
							bubble.setText(enemies[targetIndex].name);
							break;
						default:
							break;
						}
					}
					actionPanel.visible = false;
					confirmed = false;
					setState(8);
				} else {
					confirmed = false;
					escaped = true;
					phase2 = 2;
					actionPanel.visible = false;
					setState(18);
				}
			}
		}
		if (player.mode == 1) {
			// Enemy side: prepare the chosen skill
			int skillId = enemySkill;
			skill = Assets.skills[skillId];
			if (((skill.kind & 0xf) == 5)
					&& skill.height == 0)
				action = new AnimatedSprite(Assets.spriteDefs[skill.depth],
						true, units.length);
			else
				action = new AnimatedSprite(Assets.spriteDefs[skill.depth]);
			action.forceFrame(0);
			action.setMode(-1);
			action.direction = 1;
			nextState = 8;
		}
	}

	/**
	 * <tt>processTurn()</tt> -- advances the running effects, checks whether
	 * one side is defeated, counts down status effects and starts the next
	 * battler's action.
	 */
	private void processTurn() {
		confirmed = false;
		for (int i = 0; i < player.effects.size(); i++) {
			int[] effect = (int[]) player.effects.get(i);
			effect[0] += effectSpeed;
			if (effect[0] > baseSpeed) {
				// Effects expire once effect[0] passes baseSpeed. i-- keeps the loop on the
				// element shifted into slot i. The turn waits while any remain.
				player.effects.removeAt(i);
				i--;
			}
		}
		if (player.effects.size() > 0) {}
		else {
			boolean atTarget = true;
			// The battle ends (state 12) only when the current battler and every battler on its
			// side have hp <= 0. battleResult is 1 if that side is the player's and 0 if it is the
			// enemies'.
			if (this.player.mode == 0) {
				// Player side
				if (this.player.hp > 0) {
					this.player.move();
					atTarget = false;
				} else {
					// active is set on downed battlers. The item and skill code uses it to find a
					// downed target.
					this.player.active = true;
					for (int i = 0; i < this.units.length; i++) {
						if (this.units[i].hp > 0) {
							this.units[i].move();
							atTarget = false;
						} else {
							this.units[i].active = true;
							this.units[i].hp = 0;
						}
					}
					this.nextState = 0;
				}
				if (atTarget) {
					this.nextState = 12;
					GameState.battleResult = 1;
				}
			} else {
				// Enemy side
				if (this.player.hp > 0) {
					this.player.move();
					atTarget = false;
				} else {
					this.player.active = true;
					for (int i = 0; i < this.enemies.length; i++) {
						if (this.enemies[i].hp > 0) {
							this.enemies[i].move();
							atTarget = false;
						} else {
							this.enemies[i].active = true;
							this.enemies[i].hp = 0;
						}
					}
					this.nextState = 0;
				}
				if (atTarget) {
					this.nextState = 12;
					GameState.battleResult = 0;
				}
			}
			// A downed current battler or a finished battle skips the status countdown and the
			// action start below.
			if (nextState == 12 || nextState == 0)
				return;

			// Count down active status effects
			for (int j = 0; j < player.statuses.size(); j++) {
				// statuses lists the status ids. hitFlags marks them as set and statusTurns holds the
				// turns left. Type 4 is checked before the countdown, so it still blocks the turn
				// on which it runs out.
				if (player.hitFlags[((Integer) player.statuses
						.get(j)).intValue()]) {
					// Status type 4 prevents acting
					if (Assets.statusDefs[((Integer) player.statuses
							.get(j)).intValue()].type == 4)
						cannotAct = true;

					player.statusTurns[((Integer) player.statuses.get(j))
							.intValue()]--;

					if (player.statusTurns[((Integer) player.statuses.get(j))
							.intValue()] <= 0) {
						player.hitFlags[((Integer) player.statuses
								.get(j)).intValue()] = false;
						player.statuses
								.removeAt(j);
						// Keeps j on the element shifted into the removed slot.
						j--;
					}
				}
			}

			if (cannotAct) {
				// The battler loses this turn
				cannotAct = false;
				System.out.println("不能行动状态");
				nextState = 0;
				return;
			}

			if (player.mode == 0) {
				actionPanel.visible = true;
				actionPanel.reset();
				nextState = 20;
			}

			if (player.mode == 1) {
				// Enemy side: take the next entry of its action table
				actionPanel.visible = false;
				MathUtil.randomInRange(0, 100);
				System.out.println((new StringBuffer())
						.append("1-----current_battler.id = ").append(player.id).toString());
				System.out.println((new StringBuffer())
						.append("1-----current_battler.actTimer = ").append(player.actTimer).toString());
				// Action table entry 0 is a basic attack (state 2). Entry n uses skill n - 1
				// (state 3). actTimer wraps to 0 at the table's end.
				if (Assets.enemyActions[player.id][player.actTimer] != 0) {
					enemySkill = Assets.enemyActions[player.id][player.actTimer] - 1;
					player.actTimer++;
					if (player.actTimer >= Assets.enemyActions[player.id].length)
						player.actTimer = 0;
					player.defend();
					nextState = 3;
				} else {
					player.actTimer++;
					if (player.actTimer >= Assets.enemyActions[player.id].length)
						player.actTimer = 0;
					player.castSkill();
					nextState = 2;
				}
				System.out.println((new StringBuffer())
						.append("2-----current_battler.id = ").append(player.id)
						.toString());
				System.out.println((new StringBuffer())
						.append("2-----current_battler.actTimer = ").append(player.actTimer)
						.toString());
			}
		}
	}

	/**
	 * <tt>setState(state)</tt> -- sets the next battle phase and moves the
	 * target index onto a living battler where needed.
	 */
	private void setState(int state) {
		nextState = state;
		switch (nextState) {
		case 2:
			// Skip to a living enemy
			while (enemies[targetIndex].hp <= 0) {
				if (--targetIndex < 0)
					targetIndex = enemies.length - 1;
			}
			break;
		case 8:
			// RecordData: skip to a living target
			if ((skill.kind & 0xf0) == 16
					|| (skill.kind & 0xf0) == 32) {
				switch (skill.kind & 0xf) {
				case 2:
					while (units[targetIndex].hp <= 0) {
						if (--targetIndex < 0)
							targetIndex = units.length - 1;
					}
					break;
				case 4:
					while (enemies[targetIndex].hp <= 0) {
						if (--targetIndex < 0)
							targetIndex = enemies.length - 1;
					}
					break;
				default:
					break;
				}
			}
			break;
		}
	}

	/**
	 * Battle scene painter for a 320x240 screen. renderMode 0 draws the battle with the overlay chosen
	 * by nextState, and renderMode 1 draws the pause screen.
	 */

	/**
	 * Drawing also advances animTick, animFrame, delayCounter, bubbleTick and specialTick, so
	 * calling draw more than once per frame speeds up every animation and flash here.
	 */
	public final void draw(Graphics g) {
		int i = 0;
		g.setFont(Fonts.defaultFont);
		switch (renderMode) {
		case 0:
			g.setFont(Fonts.defaultFont);
			// i is still 0 here, so the background is centred on baseX.
			g.drawImage(backgroundImage3, i + baseX, GameState.shake,
					Graphics.TOP | Graphics.HCENTER);
			g.drawImage(auxImage, 315, 10, Graphics.RIGHT | Graphics.TOP);
			// turn order icons
			for (i = 0; i < 6; i++) {
				if (isPlayerTurn[i]) {
					// frameImages[3] is the enemy-turn frame, so unit 3 reuses frame 1.
					// Player frames sit at x 311 - 20i and enemy frames at 309 - 20i. isPlayerTurn
					// and cooldowns need six entries, and cooldowns[i] must be a valid index into
					// units.
					if (units[cooldowns[i]].id == 3) {
						g.drawImage(frameImages[1], 311 - (i * 20), 10,
								Graphics.RIGHT | Graphics.TOP);
					} else {
						g.drawImage(frameImages[units[cooldowns[i]].id],
								311 - (i * 20), 10, Graphics.RIGHT
										| Graphics.TOP);
					}
				} else {
					g.drawImage(frameImages[3], 309 - (i * 20), 10,
							Graphics.RIGHT | Graphics.TOP);
				}
			}
			if (initialized) {
				drawStatBars(g, selectedUnit);
			}
			if (player != null && player.mode == 0
					&& player.sprite.currentFrame == 0
					&& nextState != 22) {
				// The selection marker is drawn 10 px above the player only in animState 0 with sprite
				// state code 0, and never in state 22.
				g.drawImage(selectImage, player.startX,
						player.startY - 10, Graphics.TOP | Graphics.HCENTER);
			}
			if (phase == 2) {
				g.setColor(255, 0, 0);
				// Each row holds x in [0], y in [1] and a colour class 0 to 2 in [5]. Any other
				// class keeps the previous colour, which is red for the first row.
				for (i = 0; i < gridMap.length; i++) {
					switch (gridMap[i][5]) {
					case 0:
						g.setColor(16776741);
						break;
					case 1:
						g.setColor(16776130);
						break;
					case 2:
						g.setColor(16659973);
						break;
					}
					g.drawRect(gridMap[i][0], gridMap[i][1], 1, 1);
				}
			}
			if (critical) {
				switch (delayCounter) {
				case 0:
					g.setColor(0);
					g.fillRect(0, 0, 320, 240);
					break;
				case 1:
					g.setColor(16711680);
					g.fillRect(0, 0, 320, 240);
					break;
				case 2:
					g.setColor(16711680);
					g.fillRect(0, 0, 320, 240);
					break;
				case 3:
					g.setColor(0);
					g.fillRect(0, 0, 320, 240);
					break;
				case 4:
					g.setColor(0);
					g.fillRect(0, 0, 320, 240);
					break;
				}

				// The post-increment compares the old value, so the fills run for counter values 0
				// to 4 (black, red, red, black, black), the frame at 5 draws nothing and ends the
				// flash, six frames in all. Ending the flash also resets bounceHeight.
				if (delayCounter++ > 4) {
					delayCounter = 0;
					bounceHeight = 0;
					critical = false;
				}
			}
			if (nextState == 22) {
				if (animState == 4) {
					// With skill.height 1, a unit standing on the player's start position
					// is not drawn. Any other height draws every unit. units[0] and enemies[0] are
					// read without a length check, so both arrays need at least one element.
					if (units[0].startX != player.startX
							|| units[0].startY != player.startY
							|| skill.height != 1) {
						drawPlayerUnit(g, 0);
					}
					if (units.length >= 2
							&& (units[1].startX != player.startX
									|| units[1].startY != player.startY || skill.height != 1)) {
						drawPlayerUnit(g, 1);
					}
					if (units.length >= 3
							&& (units[2].startX != player.startX
									|| units[2].startY != player.startY || skill.height != 1)) {
						drawPlayerUnit(g, 2);
					}

					if (enemies[0].startX != player.startX
							|| enemies[0].startY != player.startY
							|| skill.height != 1) {
						drawEnemyUnit(g, 0);
					}
					if (enemies.length >= 2
							&& (enemies[1].startX != player.startX
									|| enemies[1].startY != player.startY || skill.height != 1)) {
						drawEnemyUnit(g, 1);
					}
					if (enemies.length >= 3
							&& (enemies[2].startX != player.startX
									|| enemies[2].startY != player.startY || skill.height != 1)) {
						drawEnemyUnit(g, 2);
					}
				} else {
					// Later drawImage calls paint over earlier ones. The enemy/player alternation
					// per index fixes which sprites overlap which, so reordering these calls
					// changes the overlap.
					drawEnemyUnit(g, 0);
					drawPlayerUnit(g, 0);
					drawEnemyUnit(g, 1);
					drawPlayerUnit(g, 1);
					drawEnemyUnit(g, 2);
					drawPlayerUnit(g, 2);
				}
			} else {
				drawEnemyUnit(g, 0);
				drawPlayerUnit(g, 0);
				drawEnemyUnit(g, 1);
				drawPlayerUnit(g, 1);
				drawEnemyUnit(g, 2);
				drawPlayerUnit(g, 2);
			}
			// These are drawn after the units so effects and target markers appear on top of the
			// sprites.
			if (nextState == 22 && animState == 4) {
				playEffects(g);
				drawTargets(g);
			}
			// The overlays below are laid out for the full 320x240 clip.
			g.setClip(0, 0, 320, 240);
			stateSwitch: switch (nextState) {
			case 1:
				if (player != null) {
					for (i = 0; i < player.effects.size(); i++) {
						int[] e = (int[]) player.effects.get(i);
						// A negative e[1] is drawn as its absolute value with dodgeImage instead
						// of iconImage. e[0] lifts the number that many pixels above the unit,
						// plus 30.
						MathUtil.drawCenteredNumber(g,
								(e[1] < 0) ? dodgeImage : iconImage,
								(e[1] < 0) ? -e[1] : e[1], player.startX,
								player.startY - e[0] - 30, Graphics.HCENTER
										| Graphics.VCENTER, 0);
					}
				}
				break;
			case 2:
				// animTick wraps at 100. animTick % 2 gives a one-pixel bob that alternates every
				// frame. States 8 and 15 use the same counter.
				animTick++;
				if (animTick >= 100) {
					animTick = 0;
				}
				// For unit 1 with flags[339] set, every enemy with hp > 0 gets a marker
				// instead of only the current target.
				if (player.id == 1 && GameState.flags[339]) {
					for (i = 0; i < enemies.length; i++) {
						if (enemies[i].hp > 0) {
							g.drawImage(attackIcon, enemies[i].startX + 15,
									enemies[i].startY - 17 + (animTick % 2),
									Graphics.TOP | Graphics.HCENTER);
						}
					}
				} else if (player.mode == 0 && targetIndex < enemies.length) {
					g.drawImage(attackIcon, enemies[targetIndex].startX + 15,
							enemies[targetIndex].startY - 17 + (animTick % 2),
							Graphics.TOP | Graphics.HCENTER);
				}
				break;
			case 4:
				if (player.mode != 1) {
					animFrame++;
					if (animFrame == 20) {
						animFrame = 0;
					}
					g.setColor(13808887);
					g.fillRect(40, 33, 160, 20);
					g.setColor(15457023);
					g.setColor(16776192);
					// animFrame cycles 0 to 19. animFrame % 4 < 2 makes the highlight blink on for
					// two frames and off for two.
					if (animFrame % 4 < 2) {
						g.fillRect(40, 33, 20, 20);
					}
					g.drawImage(null, 120, 33, Graphics.TOP
							| Graphics.HCENTER);
					if (animFrame % 4 < 2) {
						g.drawImage(null, 182, 37, Graphics.TOP
								| Graphics.LEFT);
					} else {
						g.drawImage(null, 183, 37, Graphics.TOP
								| Graphics.LEFT);
					}
					g.drawImage(goldIcon, 50, 220, Graphics.TOP
							| Graphics.LEFT);
					g.setColor(16774656);
					// Appending to an empty buffer turns the int gold value into its decimal text.
					StringBuffer goldText = new StringBuffer()
							.append("");
					int gold = GameState.gold;
					g.drawString(goldText.append(gold).toString(), 70,
							218, Graphics.TOP | Graphics.LEFT);
				}
				break;
			case 6:
				if (player.mode == 0) {
					if (player.id == 1 && GameState.flags[339]) {
						for (i = 0; i < enemies.length; i++) {
							drawDodgeText(g, enemies[i].startX,
									enemies[i].startY, enemies[i]);
						}
					} else {
						drawDodgeText(g, enemies[targetIndex].startX,
								enemies[targetIndex].startY,
								enemies[targetIndex]);
					}
					drawComboCount(g, player);
				}
				if (player.mode == 1) {
					drawDodgeText(g, units[targetIndex].startX,
							units[targetIndex].startY, units[targetIndex]);
				}
				break;
			case 8:
				animTick++;
				if (animTick >= 100) {
					animTick = 0;
				}
				if (player.mode == 0
						&& ((skill.kind & 240) == 16 || (skill.kind & 240) == 32)) {
					switch (skill.kind & 15) {
					case 2:
						if (targetIndex < units.length) {
							g.drawImage(attackIcon, units[targetIndex].startX + 15,
									units[targetIndex].startY - 17 + (animTick % 2),
									Graphics.TOP | Graphics.HCENTER);
						}
						break;
					case 3:
						for (i = 0; i < units.length; i++) {
							if (units[i].hp > 0) {
								g.drawImage(attackIcon, units[i].startX + 15,
										units[i].startY - 17 + (animTick % 2),
										Graphics.TOP | Graphics.HCENTER);
							}
						}
						break;
					case 4:
						if (targetIndex < enemies.length) {
							g.drawImage(attackIcon, enemies[targetIndex].startX + 15,
									enemies[targetIndex].startY - 17 + (animTick % 2),
									Graphics.TOP | Graphics.HCENTER);
						}
						break;
					case 5:
						for (i = 0; i < enemies.length; i++) {
							if (enemies[i].hp > 0) {
								g.drawImage(attackIcon, enemies[i].startX + 15,
										enemies[i].startY - 17 + (animTick % 2),
										Graphics.TOP | Graphics.HCENTER);
							}
						}
						break;
					}
				}
				break;
			case 15:
				animTick++;
				if (animTick >= 100) {
					animTick = 0;
				}
				if (player.mode == 0
						&& ((selectedItem.type & 240) == 16 || (selectedItem.type & 240) == 32)) {
					switch (selectedItem.type & 15) {
					case 2:
						if (targetIndex < units.length) {
							g.drawImage(attackIcon, units[targetIndex].startX + 15,
									units[targetIndex].startY - 17 + (animTick % 2),
									Graphics.TOP | Graphics.HCENTER);
						}
						break;
					case 3:
						// Unlike state 8, this loop marks every ally without checking hp > 0. The
						// enemy loop below works the same way.
						for (i = 0; i < units.length; i++) {
							g.drawImage(attackIcon, units[i].startX + 15,
									units[i].startY - 17 + (animTick % 2),
									Graphics.TOP | Graphics.HCENTER);
						}
						break;
					case 4:
						if (targetIndex < enemies.length) {
							g.drawImage(attackIcon, enemies[targetIndex].startX + 15,
									enemies[targetIndex].startY - 17 + (animTick % 2),
									Graphics.TOP | Graphics.HCENTER);
						}
						break;
					case 5:
						for (i = 0; i < enemies.length; i++) {
							g.drawImage(attackIcon, enemies[i].startX + 15,
									enemies[i].startY - 17 + (animTick % 2),
									Graphics.TOP | Graphics.HCENTER);
						}
						break;
					}
				}
				break;
			case 13:
				playEffects(g);
				drawTargets(g);
				break;
			case 14:
				if (action != null) {
					if (player.mode == 0
							&& ((selectedItem.type & 240) == 16 || (selectedItem.type & 240) == 32 && !action.finished)) {
						switch (selectedItem.type & 15) {
						case 1:
							action.setPosition(player.startX, player.startY);
							action.draw(g);
							break;
						case 2:
							action.setPosition(units[targetIndex].startX,
									units[targetIndex].startY);
							action.draw(g);
							break;
						case 3:
							for (i = 0; i < units.length; i++) {
								action.setPosition(units[i].startX,
										units[i].startY);
								// When selectedItem.ints[14] is nonzero the effect shows on active
								// allies, and when it is zero it shows on inactive ones.
								if (selectedItem.ints[14] != 0) {
									if (units[i].active) {
										action.draw(g);
									}
								} else if (!units[i].active) {
									action.draw(g);
								}
							}
							break;
						case 4:
							action.setPosition(enemies[targetIndex].startX,
									enemies[targetIndex].startY);
							action.draw(g);
							break;
						case 5:
							// With three enemies the parts are drawn in the order 2, 0, 1, so
							// later parts overlap earlier ones. drawPart receives the enemy's own
							// index.
							if (enemies.length == 3) {
								action.setPosition(enemies[2].startX,
										enemies[2].startY);
								if (!enemies[2].active) {
									action.drawPart(g, 2);
								}
								action.setPosition(enemies[0].startX,
										enemies[0].startY);
								if (!enemies[0].active) {
									action.drawPart(g, 0);
								}
								action.setPosition(enemies[1].startX,
										enemies[1].startY);
								if (!enemies[1].active) {
									action.drawPart(g, 1);
								}
							} else if (enemies.length == 2) {
								action.setPosition(enemies[0].startX,
										enemies[0].startY);
								if (!enemies[0].active) {
									action.drawPart(g, 0);
								}
								action.setPosition(enemies[1].startX,
										enemies[1].startY);
								if (!enemies[1].active) {
									action.drawPart(g, 1);
								}
							} else if (enemies.length == 1) {
								action.setPosition(enemies[0].startX,
										enemies[0].startY);
								if (!enemies[0].active) {
									action.drawPart(g, 0);
								}
							}
							break;
						}
					}
					// Mode 1 mirrors animState 0 with the sides swapped: targets 2 and 3 hit enemies,
					// and targets 4 and 5 hit units.
					if (player.mode == 1
							&& ((selectedItem.type & 240) == 16 || (selectedItem.type & 240) == 32)) {
						switch (selectedItem.type & 15) {
						case 1:
							action.setPosition(player.startX, player.startY);
							action.draw(g);
							break;
						case 2:
							action.setPosition(enemies[targetIndex].startX,
									enemies[targetIndex].startY);
							action.draw(g);
							break;
						case 3:
							for (i = 0; i < enemies.length; i++) {
								action.setPosition(enemies[i].startX,
										enemies[i].startY);
								if (!enemies[i].active) {
									action.draw(g);
								}
							}
							break;
						case 4:
							action.setPosition(units[targetIndex].startX,
									units[targetIndex].startY);
							action.draw(g);
							break;
						case 5:
							for (i = 0; i < units.length; i++) {
								action.setPosition(units[i].startX,
										units[i].startY);
								if (!units[i].active) {
									action.drawPart(g, i);
								}
							}
							break;
						}
					}
				}
				if (player.mode == 0
						&& ((selectedItem.type & 240) == 16 || (selectedItem.type & 240) == 32)) {
					switch (selectedItem.type & 15) {
					case 1:
						drawHitIcons(g, player.startX, player.startY, player);
						break;
					case 2:
						drawHitIcons(g, units[targetIndex].startX,
								units[targetIndex].startY,
								units[targetIndex]);
						break;
					case 3:
						for (i = 0; i < units.length; i++) {
							drawHitIcons(g, units[i].startX, units[i].startY,
									units[i]);
						}
						break;
					case 4:
						drawDodgeText(g, enemies[targetIndex].startX,
								enemies[targetIndex].startY,
								enemies[targetIndex]);
						drawComboCount(g, player);
						break;
					case 5:
						for (i = 0; i < enemies.length; i++) {
							drawDodgeText(g, enemies[i].startX,
									enemies[i].startY, enemies[i]);
						}
						drawComboCount(g, player);
						break;
					}
				}
				if (player.mode == 1
						&& ((selectedItem.type & 240) == 16 || (selectedItem.type & 240) == 32)) {
					switch (selectedItem.type & 15) {
					case 1:
						drawHitIcons(g, player.startX, player.startY, player);
						break;
					case 2:
						drawHitIcons(g, enemies[targetIndex].startX,
								enemies[targetIndex].startY,
								enemies[targetIndex]);
						break;
					case 3:
						for (i = 0; i < enemies.length; i++) {
							drawHitIcons(g, enemies[i].startX, enemies[i].startY,
									enemies[i]);
						}
						break;
					case 4:
						drawDodgeText(g, units[targetIndex].startX,
								units[targetIndex].startY,
								units[targetIndex]);
						break;
					case 5:
						for (i = 0; i < units.length; i++) {
							drawDodgeText(g, units[i].startX, units[i].startY,
									units[i]);
						}
						break;
					}
				}
				break;
			case 16:
				hudOverlay.paint(g);
				break;
			case 17:
				if (initialized) {
					drawStatBars(g, selectedUnit);
				}
				switch (popupType) {
				case 0:
					switch (subState) {
					case 0:
						if (busy) {
							drawFrame(g, panelX, panelY + 18, 176, 190);
							g.setColor(16777215);
							// icons is indexed by id only for ids 0 to 2. Higher ids fall
							// back to icons[1].
							if (units[currentUnitIndex].id <= 2) {
								g.drawImage(icons[units[currentUnitIndex].id], 160, 55,
										Graphics.TOP | Graphics.HCENTER);
							} else {
								g.drawImage(icons[1], 160, 55, Graphics.TOP
										| Graphics.HCENTER);
							}
							g.drawString("\u83b7\u5f97\u7ecf\u9a8c", 160, 90,
									Graphics.TOP | Graphics.HCENTER);
							MathUtil
									.drawCenteredNumber(g, dodgeImage, expReward, 160,
											115, Graphics.TOP
													| Graphics.HCENTER, 0);
							if (actorSelected[currentUnitIndex]) {
								g.drawString("\u7b49\u7ea7\u5347\u81f3", 160, 140,
										Graphics.TOP | Graphics.HCENTER);
								// levelTable is indexed by the unit's current level, so that level
								// must be inside the table.
								MathUtil
										.drawCenteredNumber(
												g,
												dodgeImage,
												GameState.unitStates[units[currentUnitIndex].id].level,
												160, 165, Graphics.TOP
														| Graphics.HCENTER, 0);
							}
						}
						break;
					case 1:
						if (busy) {
							drawFrame(g, panelX, panelY + 18, 176, 190);
							g.setColor(16777215);
							g.drawString("\u4e60\u5f97\u6280\u80fd", 160, 120,
									Graphics.TOP | Graphics.HCENTER);
							g.setClip(0, 0, 320, 240);
							g.setColor(8599602);
						}
						break;
					}
					break;
				case 1:
					if (busy) {
						drawFrame(g, panelX, panelY + 18, 176, 190);
						g.setColor(16777215);
						g.drawString("\u83b7\u5f97\u91d1\u94b1", 160, 90,
								Graphics.TOP | Graphics.HCENTER);
						MathUtil
								.drawCenteredNumber(g, dodgeImage, coinReward, 160,
										115, Graphics.TOP | Graphics.HCENTER,
										0);
					}
					break;
				case 2:
					if (busy) {
						drawFrame(g, panelX, panelY + 18, 176, 190);
						g.setColor(16777215);
						g.drawString("\u83b7\u5f97\u7269\u54c1", 160, 90,
								Graphics.TOP | Graphics.HCENTER);
						g.setColor(16777215);
						g.drawString(statusText, 160, 115, Graphics.TOP
								| Graphics.HCENTER);
					}
					break;
				case 3:
					if (busy) {
						drawFrame(g, panelX, panelY + 18, 176, 190);
						g.setColor(16777215);
						g.drawString("\u83b7\u5f97\u7269\u54c1", 160, 90,
								Graphics.TOP | Graphics.HCENTER);
						g.setColor(16777215);
						g.drawString(statusText, 160, 115, Graphics.TOP
								| Graphics.HCENTER);
					}
					break;
				case 6:
					drawFrame(g, panelX, panelY + 18, 176, 190);
					g.setColor(16777215);
					g.drawString("\u77ed\u4fe1\u53d1\u9001\u6210\u529f", 160, 120,
							Graphics.TOP | Graphics.HCENTER);
					g.drawString("\u8bf7\u53ca\u65f6\u4fdd\u5b58", 160, 145,
							Graphics.TOP | Graphics.HCENTER);
					break;
				case 5:
					drawFrame(g, panelX, panelY + 18, 176, 190);
					g.setColor(16777215);
					g.drawString("\u989d\u5916\u83b7\u5f97\u91d1\u94b1", 160, 120,
							Graphics.TOP | Graphics.HCENTER);
					// This popup always shows a fixed 10000.
					MathUtil.drawCenteredNumber(g, dodgeImage, 10000, 160, 145,
							Graphics.TOP | Graphics.HCENTER, 0);
					break;
				case 4:
					g.setColor(0);
					g.fillRect(0, 0, 320, 240);
					break;
				}
				break;
			case 21:
				drawFrame(g, panelX, panelY + 18, 176, 190);
				g.setColor(16777215);
				g.drawString("\u6218\u6597\u5931\u8d25", 160, 120, Graphics.TOP
						| Graphics.HCENTER);
				break;
			case 32:
				g.setClip(0, 0, 320, 240);
				BoxDrawer.drawBox(g, 110, 105, 100, 30);
				g.setColor(2236962);
				g.drawString("\u65e0\u6cd5\u4f7f\u7528\uff01", 160, 110,
						Graphics.TOP | Graphics.HCENTER);
				break;
			case 23:
				g.setClip(0, 0, 320, 240);
				BoxDrawer.drawBox(g, 110, 105, 100, 30);
				g.setColor(2236962);
				g.drawString("\u6ca1\u6709\u76ee\u6807!", 160, 110, Graphics.TOP
						| Graphics.HCENTER);
				break;
			case 18:
				g.setClip(0, 0, 320, 240);
				BoxDrawer.drawBox(g, 110, 105, 100, 30);
				g.setColor(2236962);
				g.drawString(escaped ? "\u6cd5\u529b\u4e0d\u8db3\uff01"
						: "\u8840\u91cf\u4e0d\u8db3\uff01", 160, 110,
						Graphics.TOP | Graphics.HCENTER);
				break;
			case 29:
				g.setClip(0, 0, 320, 240);
				BoxDrawer.drawBox(g, 110, 105, 100, 30);
				g.setColor(2236962);
				if (player.locked) {
					g.drawString("\u5c1a\u672a\u5f00\u542f", 160, 110,
							Graphics.TOP | Graphics.HCENTER);
				} else {
					g.drawString("\u6012\u6c14\u4e0d\u8db3", 160, 110,
							Graphics.TOP | Graphics.HCENTER);
				}
				break;
			case 26:
				drawPanel(g);
				drawItemGrid(g);
				if (cellCount == 0) {
					// The cursor cell is 19 px: column = cursorIndex % columnCount and row =
					// cursorIndex / columnCount. For example, with columnCount 7 and cursorIndex 9
					// this gives column 2, row 1, drawn at panelX+56, panelY+66. columnCount must
					// not be 0.
					g.drawRegion(gameSelectImage, 0, 0, 19, 18, 0,
							panelX + 18 + ((cursorIndex % columnCount) * 19),
							(panelY + 47) + ((cursorIndex / columnCount) * 19),
							Graphics.TOP | Graphics.LEFT);
				}
				descPanel.drawText(g, 16777215);
				bossSprite.drawText(g, 768267);
				g.drawImage(icons[13], panelX + 9,
						panelY + 189, Graphics.TOP | Graphics.LEFT);
				g.drawImage(icons[14], panelX + 166,
						panelY + 189, Graphics.TOP | Graphics.RIGHT);
				break;
			case 28:
				switch (menuMode) {
				case 0:
					drawPanel(g);
					drawSecondGrid(g);
					descPanel.drawText(g, 16777215);
					bossSprite.drawText(g, 768267);
					g.drawRegion(gameSelectImage, 0, 0, 19, 18, 0,
							panelX + 18 + ((cursorPos % columnCount) * 19),
							(panelY + 47) + ((cursorPos / columnCount) * 19),
							Graphics.TOP | Graphics.LEFT);
					break;
				case 1:
					drawPanel(g);
					drawSecondGrid(g);
					descPanel.drawText(g, 16777215);
					bossSprite.drawText(g, 768267);
					// The list index is cursorPos + cursorRow2 * columnCount, so with columnCount
					// 7, cursorRow2 1 and cursorPos 2 it reads entry 9. This draw replaces
					// selectedItem, and menuMode 4 and the other states read the item chosen here.
					int[] arrayOfInt = (int[]) listItems.elementAt(cursorPos
							+ (cursorRow2 * columnCount));
					selectedItem = Assets.items[arrayOfInt[0]];
					drawFrame(g, panelX + 25, panelY + 50, 130, 110);
					g.setColor(22, 32, 34);
					g.fillRect(panelX + 30, panelY + 55, 119, 99);
					g.setColor(255, 255, 255);
					g
							.drawString(selectedItem.name, 160,
									panelY + 60, Graphics.TOP | Graphics.HCENTER);
					g.drawImage(icons[24], panelX + 40, panelY + 90,
							Graphics.TOP | Graphics.LEFT);
					g.drawImage(icons[23], panelX + 40, panelY + 120,
							Graphics.TOP | Graphics.LEFT);
					g.drawRegion(arrowImage, 0, 0, 9, 13, 0, panelX + 75,
							panelY + 90, Graphics.TOP | Graphics.LEFT);
					g
							.drawRegion(arrowImage, 0, 0, 9, 13, 2,
									panelX + 105, panelY + 90, Graphics.TOP
											| Graphics.LEFT);
					MathUtil.drawRightAlignedNumber(g, buttonHover,
							quantity, panelX + 100, panelY + 92,
							Graphics.TOP | Graphics.RIGHT, 0);
					// The total is selectedItem.price times quantity, for example 5 × 3 = 15.
					MathUtil.drawRightAlignedNumber(g, buttonHover,
							selectedItem.price * quantity, panelX + 140,
							panelY + 122, Graphics.TOP | Graphics.RIGHT, 0);
					g.drawImage(icons[13], panelX + 30, panelY + 155,
							Graphics.BOTTOM | Graphics.LEFT);
					g.drawImage(icons[14], panelX + 150, panelY + 155,
							Graphics.BOTTOM | Graphics.RIGHT);
					break;
				case 2:
					// the payment screen draws without the panel buttons
					GameMIDlet.commonPay.draw(g);
					// Leaving the outer switch skips the two button icons drawn after this inner
					// switch.
					break stateSwitch;
				case 3:
					drawFrame(g, panelX, panelY, 176, 208);
					g.setColor(22, 32, 34);
					g.fillRect(panelX + 5, panelY + 5, 165, 197);
					g.setColor(255, 255, 255);
					g.drawString("\u77ed\u4fe1\u53d1\u9001\u6210\u529f", 160, 95,
							Graphics.TOP | Graphics.HCENTER);
					g.setColor(255, 255, 255);
					g.drawString("\u8bf7\u53ca\u65f6\u5b58\u6863", 160, 120,
							Graphics.TOP | Graphics.HCENTER);
					break;
				case 4:
					drawFrame(g, panelX, panelY, 176, 208);
					g.setColor(22, 32, 34);
					g.fillRect(panelX + 5, panelY + 5, 165, 197);
					g.setColor(255, 255, 255);
					String str = new StringBuffer().append("\u83b7\u5f97").append(
							quantity).append("\u4e2a").toString();
					g.drawString(str, 160, 95, Graphics.TOP | Graphics.HCENTER);
					g.setColor(255, 255, 255);
					g.drawString(selectedItem.name, 160, 120, Graphics.TOP
							| Graphics.HCENTER);
					break;
				}
				g.drawImage(icons[13], panelX + 9, panelY + 189,
						Graphics.TOP | Graphics.LEFT);
				g.drawImage(icons[14], panelX + 166, panelY + 189,
						Graphics.TOP | Graphics.RIGHT);
				break;
			case 33:
				drawFrame(g, panelX, panelY + 18, 176, 190);
				g.setColor(16777215);
				g.drawString("\u8bd5\u73a9\u9636\u6bb5", 160, 110, Graphics.TOP
						| Graphics.HCENTER);
				g.drawString("\u514d\u8d39\u590d\u6d3b", 160, 135, Graphics.TOP
						| Graphics.HCENTER);
				break;
			case 30:
				GameMIDlet.commonPay.draw(g);
				// States 30 and 31 return here, so the action panel, bubble and tutorial overlays
				// are not drawn over the payment screen.
				return;
			case 31:
				// State 31 draws nothing further unless flags[512] is set.
				if (!GameState.flags[512]) {
					return;
				}
				GameMIDlet.commonPay.draw(g);
				return;
			case 34:
				drawFrame(g, panelX, panelY + 18, 176, 190);
				g.setColor(16777215);
				g.drawString("\u77ed\u4fe1\u53d1\u9001\u6210\u529f", 160, 90,
						Graphics.TOP | Graphics.HCENTER);
				g.drawString("\u8bf7\u53ca\u65f6\u4fdd\u5b58", 160, 115,
						Graphics.TOP | Graphics.HCENTER);
				break;
			case 25:
				drawSkillPanel(g);
				break;
			case 19:
				hudOverlay.paint(g);
				break;
			}
			// State 16 is drawn by hudOverlay alone, without the action panel.
			if (nextState != 16) {
				actionPanel.paint(g);
				g.setColor(255, 255, 255);
				if (actionPanel.visible) {
					// specialTick cycles through 0 to 3 while the panel is visible.
					specialTick = (specialTick + 1);
					System.out.println("\u5fc5\u6740\u6ee1\u4e86!!!!");
					if (specialTick == 4) {
						specialTick = 0;
					}
				}
			}
			if (confirmed && nextState != 23 && nextState != 24) {
				((StatusPanel) null).draw(g, 41, 56);
			}
			// Drawn after the action panel so this box stays on top of it.
			if (nextState == 24) {
				g.setClip(0, 0, 320, 240);
				BoxDrawer.drawBox(g, 110, 105, 100, 30);
				g.setColor(2236962);
				g.drawString("\u91d1\u94b1\u4e0d\u8db3\uff01", 160, 110,
						Graphics.TOP | Graphics.HCENTER);
			}
			// phase2 0 waits 4 frames and then shows the bubble. Phase 1 keeps drawing it, and
			// nothing here leaves phase 1. Phase 2 waits 3 frames and then clears actionEnded.
			if (actionEnded) {
				switch (phase2) {
				case 0:
					bubbleTick++;
					if (bubbleTick >= 4) {
						bubbleTick = 0;
						phase2 = 1;
					}
					break;
				case 2:
					bubbleTick++;
					if (bubbleTick >= 3) {
						bubbleTick = 0;
						phase2 = 0;
						actionEnded = false;
					}
					break;
				case 1:
					bubble.drawText(g, 16777215);
					break;
				}
			}
			// The tutorial text shows only in state 20 with flags[143] set. Only steps 0, 1 and 5
			// draw anything.
			if (nextState == 20
					&& GameState.flags[143]) {
				if (tutorialStep == 0) {
					drawFrame(g, panelX, panelY + 18, 176, 150);
					g.setColor(255, 255, 255);
					g.drawString("\u6012\u6c14\u503c\u6ee1\u540e\uff0c\u53ef\u4ee5",
							panelX + 10, panelY + 28, Graphics.TOP | Graphics.LEFT);
					g.drawString("\u9009\u62e9\u53d8\u8eab\u9009\u9879\u3002\u53d8",
							panelX + 10, panelY + 28 + 25, Graphics.TOP | Graphics.LEFT);
					g.drawString("\u8eab\u540e\u9664\u4e86\u81ea\u8eab\u80fd\u529b",
							panelX + 10, panelY + 28 + 50, Graphics.TOP | Graphics.LEFT);
					g.drawString("\u63d0\u5347\u5916\uff0c\u8fd8\u53ef\u4ee5\u4f7f",
							panelX + 10, panelY + 28 + 75, Graphics.TOP | Graphics.LEFT);
					g.drawString("\u7528\u5f3a\u5927\u53ec\u5524\u6280\u3002", panelX + 10,
							panelY + 28 + 100, Graphics.TOP | Graphics.LEFT);
				} else if (tutorialStep == 1) {
					drawFrame(g, panelX, panelY + 18, 176, 50);
					g.setColor(255, 255, 255);
					g.drawString("\u592a\u963f\u5251\uff0c\u5f00\uff01\uff01\uff01",
							panelX + 10, panelY + 28, Graphics.TOP | Graphics.LEFT);
				} else if (tutorialStep == 5) {
					drawFrame(g, panelX, panelY + 18, 176, 50);
					g.setColor(255, 255, 255);
					g.drawString("\u5929\u610f\u5251\u6781\uff01\uff01\uff01", panelX + 10, panelY + 28,
							Graphics.TOP | Graphics.LEFT);
				}
			}
			// This return keeps renderMode 0 from falling into the pause screen.
			return;
		case 1:
			g.setColor(0);
			g.fillRect(0, 0, 320, 240);
			g.setColor(16711680);
			// Anchor 17 is Graphics.TOP | Graphics.HCENTER (16 | 1).
			g.drawString("\u6e38\u620f\u6682\u505c", 160, 105, 17);
			g.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 160, 135, 17);
			return;
		}
	}

	/**
	 * Battle screen drawing: unit sprites, status bars, floating numbers and
	 * attack effects.
	 */

    /**
     * The parameter shadows the player field. It may be null, and then nothing but the counters
     * runs. Example: twelve calls move animFrame2 through 0,1,2,3 once.
     */
    private void drawStatBars(Graphics drawer, Combatant player) {
        animSubCounter++;
        if (this.animSubCounter == 3) {
            this.animFrame2++;
            this.animSubCounter = 0;
        }

        if (this.animFrame2 > 3) {
            this.animFrame2 = 0;
        }
        System.out.println("specialDrawState = " + showTargetBars);

        // Both branches draw the same three bars. In this branch each bar is gated on the targeted
        // unit's value being positive, while its length still comes from the player argument.
        if (showTargetBars && targetIndex != -1) {
            if (player != null) {
                // Only mode 0 draws bars. Any other mode draws nothing in either branch.
                if (player.mode == 0) {
                    if (player.id <= 2) {
                        // Ids 0..2 pick their own portrait, so effectImages needs at least
                        // three entries. Every higher id reuses entry 1. Anchor 33 is
                        // HCENTER|BOTTOM.
                        drawer.drawImage(this.effectImages[player.id], 160, 240, 33);
                    } else {
                        drawer.drawImage(this.effectImages[1], 160, 240, 33);
                    }

                    if (units[targetIndex].hp > 0) {
                        drawer.drawRegion(hpBarImage, 0, 0, hpBarImage.getWidth() * player.hp
                                        / GameState.unitStates[player.id].computeAllStats()[0],
                                hpBarImage.getHeight(), 0, 210, 185, 20);
                    }

                    drawer.drawImage(icons[3], 210, 175, 20);
                    MathUtil.drawNumberWithIcon(drawer, barFrame, barEnd, player.hp,
                            GameState.unitStates[player.id]
                                    .computeAllStats()[0],
                            310, 178, 24, 0);
                    if (units[targetIndex].mp > 0) {
                        drawer.drawRegion(mpBarImage, 0, 0, mpBarImage.getWidth() * player.mp
                                        / GameState.unitStates[player.id].computeAllStats()[1],
                                mpBarImage.getHeight(), 0, 210, 205, 20);
                    }

                    drawer.drawImage(icons[4], 210, 195, 20);
                    MathUtil.drawNumberWithIcon(drawer, barFrame, barEnd, player.mp,
                            GameState.unitStates[player.id]
                                    .computeAllStats()[1],
                            310, 198, 24, 0);
                    // The third bar has a fixed maximum of 300 rather than a per-level stat.
                    if (units[targetIndex].rage > 0) {
                        drawer.drawRegion(rageBarImage, 0, 0, rageBarImage.getWidth() * player.rage
                                        / 300,
                                rageBarImage.getHeight(), 0, 210, 225, 20);
                    }

                    drawer.drawImage(icons[32], 210, 215, 20);
                    MathUtil.drawNumberWithIcon(drawer, barFrame, barEnd, player.rage, 300, 310, 218, 24, 0);
                }
            }
        } else if (player != null && player.mode == 0) {
            if (player.id <= 2) {
                drawer.drawImage(this.effectImages[player.id], 160, 240, 33);
            } else {
                drawer.drawImage(this.effectImages[1], 160, 240, 33);
            }

            // Bar fill width scales with the current value over its maximum.
            if (player.hp > 0) {
                drawer.drawRegion(hpBarImage, 0, 0, hpBarImage.getWidth() * player.hp
                                / GameState.unitStates[player.id].computeAllStats()[0],
                        hpBarImage.getHeight(), 0, 210, 185, 20);
            }

            // The icon and the "current/max" fraction are drawn even when the fill is skipped.
            drawer.drawImage(icons[3], 210, 175, 20);
            MathUtil.drawNumberWithIcon(drawer, barFrame, barEnd, player.hp,
                    GameState.unitStates[player.id].computeAllStats()[0],
                    310, 178, 24, 0);
            if (player.mp > 0) {
                drawer.drawRegion(mpBarImage, 0, 0, mpBarImage.getWidth() * player.mp
                                / GameState.unitStates[player.id].computeAllStats()[1],
                        mpBarImage.getHeight(), 0, 210, 205, 20);
            }

            drawer.drawImage(icons[4], 210, 195, 20);
            MathUtil.drawNumberWithIcon(drawer, barFrame, barEnd, player.mp,
                    GameState.unitStates[player.id].computeAllStats()[1],
                    310, 198, 24, 0);
            if (player.rage > 0) {
                // Example: rage 150 of the fixed 300 fills half of rageBarImage's width.
                drawer.drawRegion(rageBarImage, 0, 0, rageBarImage.getWidth() * player.rage
                                / 300,
                        rageBarImage.getHeight(), 0, 210, 225, 20);
            }

            drawer.drawImage(icons[32], 210, 215, 20);
            MathUtil.drawNumberWithIcon(drawer, barFrame, barEnd, player.rage, 300, 310, 218, 24, 0);
        }

        System.out.println("step = " + nextState);
    }

    private void drawTargets(Graphics drawer) {
        // The high nibble of kind must be 0x10 or 0x20 for anything to draw. The low nibble picks
        // the target pattern. Example: kind 0x24 is category 0x20, pattern 4.
        if (player.mode == 0 && ((skill.kind & 0xf0) == 16
                || (skill.kind & 0xf0) == 32)) {
            // In mode 0: 1 is the player itself, 2 is one unit, 3 is all units, 4 is one enemy and
            // 5 is all enemies. Mode 1 swaps units and enemies. Low nibbles outside 1..5 draw
            // nothing.
            switch (skill.kind & 15) {
                case 1:
                    this.drawHitIcons(drawer, player.startX, player.startY, player);
                    break;
                case 2:
                    this.drawHitIcons(drawer, units[targetIndex].startX,
                            units[targetIndex].startY, units[targetIndex]);
                    break;
                case 3:
                    for (int i = 0; i < units.length; i++) {
                        this.drawHitIcons(drawer, units[i].startX, units[i].startY, units[i]);
                    }
                    break;
                case 4:
                    // Only this single-enemy case places the text at the sprite's origin
                    // instead of startX/startY, so it follows any shift applied to the sprite.
                    this.drawDodgeText(drawer, enemies[targetIndex].sprite.originX,
                            enemies[targetIndex].sprite.originY, enemies[targetIndex]);
                    this.drawComboCount(drawer, player);
                    break;
                case 5:
                    for (int i = 0; i < enemies.length; i++) {
                        this.drawDodgeText(drawer, enemies[i].startX, enemies[i].startY,
                                enemies[i]);
                    }
                    this.drawComboCount(drawer, player);
            }
        }

        // This is a separate if rather than an else, but the mode checks cannot both hold in one
        // call.
        if (player.mode == 1 && ((skill.kind & 0xf0) == 16
                || (skill.kind & 0xf0) == 32)) {
            switch (skill.kind & 15) {
                case 1:
                    this.drawHitIcons(drawer, player.startX, player.startY, player);
                    break;
                case 2:
                    this.drawHitIcons(drawer, enemies[targetIndex].startX,
                            enemies[targetIndex].startY, enemies[targetIndex]);
                    break;
                case 3:
                    for (int i = 0; i < enemies.length; i++) {
                            this.drawHitIcons(drawer, enemies[i].startX, enemies[i].startY,
                                    enemies[i]);
                    }
                    break;
                case 4:
                    this.drawDodgeText(
                            drawer, units[targetIndex].startX, units[targetIndex].startY,
                            units[targetIndex]);
                    break;
                case 5:
                    for (int i = 0; i < units.length; i++) {
                        this.drawDodgeText(
                                drawer, units[i].startX, units[i].startY, units[i]);
                    }
            }
        }

    }

    /**
     * Draws the current attack effect on its target or targets.
     */
    private void playEffects(Graphics drawer) {
        // With no effect sprite loaded, nothing is drawn for any target pattern.
        if (this.action == null) {
            return;
        } else {
            // This uses the same kind decoding and side swapping as drawTargets.
            if (player.mode == 0 && ((skill.kind & 0xf0) == 16
                    || (skill.kind & 0xf0) == 32)) {
                switch (skill.kind & 15) {
                    case 1:
                        this.action.setPosition(player.startX, player.startY);
                        this.action.draw(drawer);
                        break;
                    case 2:
                        this.action.setPosition(units[targetIndex].startX,
                                units[targetIndex].startY);
                        this.action.draw(drawer);
                        break;
                    case 3:
                        for (int i = 0; i < units.length; i++) {
                            this.action.setPosition(units[i].startX, units[i].startY);
                            // In pattern 3 the sprite is repositioned for every unit, but it is
                            // drawn only where active is false.
                            if (!units[i].active) {
                                this.action.draw(drawer);
                            }
                        }
                        break;
                    case 4:
                        this.action.setPosition(enemies[targetIndex].startX,
                                enemies[targetIndex].startY);
                        this.action.draw(drawer);
                        break;
                    case 5:
                        // For pattern 5, height chooses the layout. 0 draws one frame index per
                        // enemy, 1 draws a single effect at the group's centre, and 2 draws every
                        // enemy regardless of active.
                        switch (skill.height) {
                            case 0:
                                if (enemies.length == 3) {
                                    // With three enemies, index 2 is drawn first. Drawn later
                                    // means drawn on top, so enemies 0 and 1 overlap it. Each
                                    // enemy keeps its own frame index whatever the order.
                                    this.action.setPosition(enemies[2].startX, enemies[2].startY);
                                    if (!enemies[2].active) {
                                        this.action.drawPart(drawer, 2);
                                    }

                                    this.action.setPosition(enemies[0].startX, enemies[0].startY);
                                    if (!enemies[0].active) {
                                        this.action.drawPart(drawer, 0);
                                    }

                                    this.action.setPosition(enemies[1].startX, enemies[1].startY);
                                    if (!enemies[1].active) {
                                        this.action.drawPart(drawer, 1);
                                    }
                                } else if (enemies.length == 2) {
                                    this.action.setPosition(enemies[0].startX, enemies[0].startY);
                                    if (!enemies[0].active) {
                                        this.action.drawPart(drawer, 0);
                                    }

                                    this.action.setPosition(enemies[1].startX, enemies[1].startY);
                                    if (!enemies[1].active) {
                                        this.action.drawPart(drawer, 1);
                                    }
                                } else if (enemies.length == 1) {
                                    this.action.setPosition(enemies[0].startX, enemies[0].startY);
                                    if (!enemies[0].active) {
                                        this.action.drawPart(drawer, 0);
                                    }
                                }
                                break;
                            case 1:
                                int x = 0;
                                int y = 0;

                                // Example: enemies at x 100, 160 and 220 give an effect centred at
                                // x 160. The array must be non-empty here, because the sum is
                                // divided by its length.
                                for (int i = 0; i < enemies.length; i++) {
                                    x += enemies[i].startX;
                                    y += enemies[i].startY;
                                }

                                x = x / enemies.length;
                                y = y / enemies.length;
                                this.action.setPosition(x, y);
                                this.action.draw(drawer);
                                break;
                            case 2:
                                for (int i = 0; i < enemies.length; i++) {
                                    this.action.setPosition(enemies[i].startX, enemies[i].startY);
                                    this.action.drawPart(drawer, i);
                                }
                        }
                }
            }

            if (player.mode == 1 && ((skill.kind & 0xf0) == 16
                    || (skill.kind & 0xf0) == 32)) {
                switch (skill.kind & 15) {
                    case 1:
                        this.action.setPosition(player.startX, player.startY);
                        this.action.draw(drawer);
                        break;
                    case 2:
                        this.action.setPosition(enemies[targetIndex].startX,
                                enemies[targetIndex].startY);
                        this.action.draw(drawer);
                        break;
                    case 3:
                        for (int i = 0; i < enemies.length; i++) {
                            this.action.setPosition(enemies[i].startX, enemies[i].startY);
                            if (!enemies[i].active) {
                                this.action.draw(drawer);
                            }
                        }
                        break;
                    case 4:
                        this.action.setPosition(units[targetIndex].startX,
                                units[targetIndex].startY);
                        this.action.draw(drawer);
                        break;
                    case 5:
                        switch (skill.height) {
                            case 0:
                                if (units.length == 3) {
                                    this.action.setPosition(units[2].startX, units[2].startY);
                                    if (!units[2].active) {
                                        this.action.drawPart(drawer, 2);
                                    }

                                    this.action.setPosition(units[0].startX, units[0].startY);
                                    if (!units[0].active) {
                                        this.action.drawPart(drawer, 0);
                                    }

                                    this.action.setPosition(units[1].startX, units[1].startY);
                                    if (!units[1].active) {
                                        this.action.drawPart(drawer, 1);
                                    }
                                } else if (units.length == 2) {
                                    this.action.setPosition(units[0].startX, units[0].startY);
                                    if (!units[0].active) {
                                        this.action.drawPart(drawer, 0);
                                    }

                                    this.action.setPosition(units[1].startX, units[1].startY);
                                    if (!units[1].active) {
                                        this.action.drawPart(drawer, 1);
                                    }
                                } else if (units.length == 1) {
                                    this.action.setPosition(units[0].startX, units[0].startY);
                                    if (!units[0].active) {
                                        this.action.drawPart(drawer, 0);
                                    }
                                }
                                break;
                            case 1:
                                int x = 0;

                                for (int i = 0; i < units.length; i++) {
                                    x += units[i].startX;
                                }

                                x = x / units.length;
                                // On this side only x is averaged, and the effect sits at the
                                // player's startY.
                                this.action.setPosition(x, player.startY);
                                this.action.draw(drawer);
                                break;
                            case 2:
                                for (int i = 0; i < units.length; i++) {
                                    this.action.setPosition(units[i].startX, units[i].startY);
                                    this.action.drawPart(drawer, i);
                                }
                        }
                }
            }

        }
    }

    private void drawDodgeText(Graphics drawer, int x, int y, Combatant player) {
        // While critical stays set, every call restarts the bounce from the given point, so the
        // rise only plays once critical is cleared.
        if (critical) {
            bouncing = true;
            this.bounceHeight = 0;
            this.bounceX = x;
            this.bounceY = y;
        }

        if (bouncing) {
            this.bounceHeight += 6;
            // Points left of x 128 place the image 20 pixels to the right, and the others 20
            // pixels to the left. This keeps the image toward the screen's middle.
            if (bounceX < 128) {
                drawer.drawImage(critImage, bounceX + 20, bounceY - 50 - bounceHeight, 20);
            } else {
                drawer.drawImage(critImage, bounceX - 20, bounceY - 50 - bounceHeight, 20);
            }

            // The bounce runs five calls: 6, 12, 18, 24, 30.
            if (bounceHeight == 30) {
                bouncing = false;
                this.bounceHeight = 0;
            }
        }

        int index;
        // Each damage entry is {rise, value, x, y}. Entries of length 2 or less are skipped.
        for (index = 0; index < player.buffs.size(); index++) {
            int[] entry = (int[]) player.buffs.get(index);
            // 数值飘字
            if (entry[1] >= 0 && entry.length > 2) {
                MathUtil.drawCenteredNumber(drawer, (entry[0] > 7) ? this.cursorImage
                                        : dodgeImage,
                                entry[1], entry[2] - (entry[0] >> 1), entry[3] - entry[0] - 30, 3,
                                0);
            } else if (entry.length > 2) {
                // A negative value draws this fixed label in colour 65280 instead of a number.
                MathUtil.drawOutlinedString(drawer, "\u95ea\u907f", entry[2],
                        entry[3] - entry[0] - 30, 20, 65280, 0);
            }
        }
    }

    private void drawComboCount(Graphics drawer, Combatant player) {
        System.out.println("连击数!!!!!!!!!!" + player.debuffs.size());
        // Every entry draws at the same fixed point, so later entries cover earlier ones.
        // backgroundImage is drawn after each number, with anchor 6, which is LEFT|VCENTER.
        for (int i1 = 0; i1 < player.debuffs.size(); i1++) {
            int[] animTypes = (int[]) player.debuffs.get(i1);
            MathUtil.drawCenteredNumber(drawer, this.cursorImage, animTypes[1], 240, 40, 10, 0);
            drawer.drawImage(backgroundImage, 240, 40, 6);
        }
    }

    private void drawHitIcons(Graphics drawer, int x, int y, Combatant player) {
        // Each stats entry is {rise, value, style}. A style of 0 picks frameImage and anything
        // else picks iconImage. The number climbs as the rise grows.
        for (int i = 0; i < player.stats.size(); i++) {
            int[] buffArr = (int[]) player.stats.get(i);
            MathUtil.drawCenteredNumber(drawer,
                    (buffArr[2] == 0) ? this.frameImage
                            : iconImage,
                    buffArr[1], x, y - buffArr[0] - 30, 3, 0);
        }
    }

    /**
     * state is the source's kind. Each call advances source.tick once, and reaching the limit
     * clears battleOver. Callers gate this method on battleOver, so one finished source stops
     * floating text for all sources.
     */
    private void drawFloatingText(Graphics drawer, int state, Combatant source) {
        switch (state) {
            case 1:
                // The label is hidden for the first four calls. Then eight black copies, offset by
                // one pixel in each direction, draw an outline before the white text goes on top.
                if (source.tick > 3) {
                    drawer.setColor(0, 0, 0);
                    drawer.drawString(source.label, source.startX + 1, source.startY - 80,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    drawer.drawString(source.label, source.startX,
                            source.startY - 80 + 1, Graphics.HCENTER | Graphics.BOTTOM);
                    drawer.drawString(source.label, source.startX - 1, source.startY - 80,
                            Graphics.HCENTER | Graphics.BOTTOM);
                    drawer.drawString(source.label, source.startX,
                            source.startY - 80 - 1, Graphics.HCENTER | Graphics.BOTTOM);
                    drawer.drawString(source.label, source.startX + 1,
                            source.startY - 80 + 1, Graphics.HCENTER | Graphics.BOTTOM);
                    drawer.drawString(source.label, source.startX - 1,
                            source.startY - 80 - 1, Graphics.HCENTER | Graphics.BOTTOM);
                    drawer.drawString(source.label, source.startX + 1,
                            source.startY - 80 - 1, Graphics.HCENTER | Graphics.BOTTOM);
                    drawer.drawString(source.label, source.startX - 1,
                            source.startY - 80 + 1, Graphics.HCENTER | Graphics.BOTTOM);
                    drawer.setColor(255, 255, 255);
                    drawer.drawString(source.label, source.startX, source.startY - 80,
                            Graphics.HCENTER | Graphics.BOTTOM);
                }

                // This is a post-increment test, so the reset happens on the 22nd call. Kind
                // returns to 0.
                if (source.tick++ > 20) {
                    source.tick = 0;
                    source.kind = 0;
                    this.battleOver = false;
                }
                break;
            case 2:
                // Kind 2 draws nothing and resets on the 4th call.
                if (source.tick++ > 2) {
                    source.tick = 0;
                    source.kind = 0;
                    this.battleOver = false;
                }
                break;
            default:
                // Any other kind also lasts 22 calls, but its kind is left unchanged.
                if (source.tick++ > 20) {
                    source.tick = 0;
                    this.battleOver = false;
                }
                break;
        }
    }

    /**
     * Draws the enemy unit at the given index.
     */
    private void drawEnemyUnit(Graphics drawer, int enemyNumber) {
        // Indices at or past the end are ignored. Enemies whose active flag is true are not drawn
        // at all.
        if (enemyNumber < enemies.length) {
            if (!enemies[enemyNumber].active) {
                if (nextState != 13) {
                    // A positive combo value pushes the enemy left by that many pixels. At zero
                    // the position is not reset here, so the sprite keeps its last placement.
                    if (comboValues[enemyNumber] > 0) {
                        enemies[enemyNumber].sprite.setPosition(enemies[enemyNumber].startX
                                - comboValues[enemyNumber], enemies[enemyNumber].startY);
                    }

                    enemies[enemyNumber].sprite.setOffset(0, GameState.shake);
                    // In state 6 the shadow and health bar are skipped for an enemy the player
                    // stands on, so only one figure is drawn at that spot.
                    if (player == null || nextState != 6 ||
                            player.startX != enemies[enemyNumber].startX
                            || player.startY != enemies[enemyNumber].startY) {
                        drawer.drawImage(shadowImage,
                                enemies[enemyNumber].sprite.originX,
                                enemies[enemyNumber].sprite.originY + 5,
                                0x21);

                        // Health bar width is the current hp over the monster's stats[0]
                        // maximum. Example: 60 of 120 on a 40-pixel image fills 20 pixels.
                        drawer.drawRegion(enemyHpBarImage, 0, 0,
                                enemyHpBarImage.getWidth() * enemies[enemyNumber].hp
                                        / Assets.monsters[enemies[enemyNumber].id].stats[0]
                                ,
                                enemyHpBarImage.getHeight(), 0,
                                enemies[enemyNumber].startX - enemyHpBarImage.getWidth() / 2,
                                enemies[enemyNumber].startY + 3, 20);
                    }

                    if (this.battleOver) {
                        this.drawFloatingText(drawer, enemies[enemyNumber].kind,
                                enemies[enemyNumber]);
                    }

                    // RecordData entries are walked only outside states 6, 13 and 14.
                    if (nextState != 6 && nextState != 13
                            && nextState != 14) {
                        for (int i1 = 0; i1 < enemies[enemyNumber].statuses.size(); i1++) {
                            AnimatedSprite statusSprite = this.statusSprites[((Integer) enemies[enemyNumber].statuses.get(i1)).intValue()];
                            statusSprite.setPosition(enemies[enemyNumber].startX + 30,
                                    enemies[enemyNumber].startY);
                            statusSprite.draw(drawer);
                            statusSprite.update();
                        }
                    }

                    System.out.println("1111111111111111111111111111");
                    enemies[enemyNumber].sprite.draw(drawer);
                } else {
                    // State 13 takes this path. In any mode other than 1, the enemy is drawn, and
                    // a pattern 4 effect aimed at it is drawn afterwards so it sits on top.
                    if (player.mode != 1) {
                        if (comboValues[enemyNumber] > 0) {
                            enemies[enemyNumber].sprite.setPosition(
                                    enemies[enemyNumber].startX
                                            - comboValues[enemyNumber],
                                    enemies[enemyNumber].startY);
                        }

                        enemies[enemyNumber].sprite.setOffset(0, GameState.shake);

                        drawer.drawImage(shadowImage,
                                enemies[enemyNumber].sprite.originX,
                                enemies[enemyNumber].startY + 5,
                                0x21);
                        System.out.println("222222222222222222222222222");
                        enemies[enemyNumber].sprite.draw(drawer);
                        if ((skill.kind & 15) == 4
                                && this.targetIndex == enemyNumber) {

                            this.action.setPosition(
                                    enemies[this.targetIndex].startX,
                                    enemies[this.targetIndex].startY);

                            this.action.draw(drawer);
                        }
                    } else {
                        // In mode 1 the enemy at cooldowns[0] is left out of state 13's drawing.
                        if (cooldowns[0] != enemyNumber) {
                            if (comboValues[enemyNumber] > 0) {
                                enemies[enemyNumber].sprite.setPosition(
                                        enemies[enemyNumber].startX
                                                - comboValues[enemyNumber],
                                        enemies[enemyNumber].startY);
                            }

                            enemies[enemyNumber].sprite.setOffset(0, GameState.shake);

                            drawer.drawImage(shadowImage,
                                    enemies[enemyNumber].sprite.originX,
                                    enemies[enemyNumber].startY + 5,
                                    0x21);
                            System.out.println("33333333333333333333333333333");
                            enemies[enemyNumber].sprite.draw(drawer);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the player unit at the given index.
     */
    private void drawPlayerUnit(Graphics drawer, int playerNumber) {
        // This mirrors drawEnemyUnit for the unit side, with actorSpeeds pushing right instead of
        // left. Units have no health bar here.
        if (playerNumber < units.length) {
            if (!units[playerNumber].active) {
                if (nextState != 13) {
                    if (actorSpeeds[playerNumber] > 0) {
                        units[playerNumber].sprite.setPosition(
                                units[playerNumber].startX + actorSpeeds[playerNumber],
                                units[playerNumber].startY);
                    }

                    units[playerNumber].sprite.setOffset(0, GameState.shake);
                    if (player == null || nextState != 6
                            || player.startX != units[playerNumber].startX
                            || player.startY != units[playerNumber].startY) {
                        drawer.drawImage(shadowImage,
                                units[playerNumber].sprite.originX,
                                units[playerNumber].startY + 5,
                                0x21);
                    }

                    if (this.battleOver) {
                        this.drawFloatingText(drawer, units[playerNumber].kind,
                                units[playerNumber]);
                    }

                    if (nextState != 6
                            && nextState != 13
                            && nextState != 14) {
                        for (int i1 = 0; i1 < units[playerNumber].statuses.size(); i1++) {
                            AnimatedSprite statusSprite = this.statusSprites[((Integer) units[playerNumber].statuses.get(i1)).intValue()];
                            statusSprite.setPosition(units[playerNumber].startX,
                                    units[playerNumber].startY);
                            statusSprite.draw(drawer);
                            statusSprite.update();
                        }
                    }

                    units[playerNumber].sprite.draw(drawer);
                } else {
                    if (player.mode != 0) {
                        if (actorSpeeds[playerNumber] > 0) {
                            units[playerNumber].sprite.setPosition(
                                    units[playerNumber].startX
                                            + actorSpeeds[playerNumber],
                                    units[playerNumber].startY);
                        }

                        units[playerNumber].sprite.setOffset(0, GameState.shake);
                        // Unlike the enemy side, state 6 drops every unit's shadow in this branch,
                        // not just the one under the player.
                        if (nextState != 6) {
                            drawer.drawImage(shadowImage,
                                    units[playerNumber].sprite.originX,
                                    units[playerNumber].startY + 5,
                                    0x21);
                        }

                        units[playerNumber].sprite.draw(drawer);
                        if ((skill.kind & 15) == 4
                                && this.targetIndex == playerNumber) {
                            this.action.setPosition(units[this.targetIndex].startX,
                                    units[this.targetIndex].startY);
                            this.action.draw(drawer);
                        }
                    } else {
                        // Returning here skips only this unit. The caller's loop goes on with the
                        // rest.
                        if (cooldowns[0] == playerNumber) {
                            return;
                        }

                        if (actorSpeeds[playerNumber] > 0) {
                            units[playerNumber].sprite.setPosition(
                                    units[playerNumber].startX
                                            + actorSpeeds[playerNumber],
                                    units[playerNumber].startY);
                        }

                        units[playerNumber].sprite.setOffset(0, GameState.shake);
                        if (nextState != 6) {
                            drawer.drawImage(shadowImage,
                                    units[playerNumber].sprite.originX,
                                    units[playerNumber].startY + 5,
                                    0x21);
                        }

                        units[playerNumber].sprite.draw(drawer);
                    }
                }
            } else {
                // Active units still advance their animation each frame before drawing, with no
                // offset, shadow or effects.
                units[playerNumber].sprite.update();
                units[playerNumber].sprite.draw(drawer);
            }
        }
    }
 
   /**
    * Builds the whole fight scene: particle tables, images, player and enemy combatants, menus and
    * backdrop. LoadingScreen.percent is raised along the way and ends at 100 before the last menu
    * images load. animDelay must be 0 on entry, because it is only incremented here.
    */
   public final void hide()
   {
     // 40 rows of 6 values. Column 0 is 0..239, column 1 is 241..319 (the remainder of nextInt() %
     // 40 runs from -39 to 39), column 2 is -4..4 because it has no abs, column 3 is 1..5, column
     // 4 is 0..1 and column 5 is 0..2.
     this.gridMap = new int[40][6];
     for (int i = 0; i < this.gridMap.length; i++)
     {
       this.gridMap[i][0] = Math.abs(this.random.nextInt() % 240);
       this.gridMap[i][1] = (this.random.nextInt() % 40 + 280);
       this.gridMap[i][2] = (this.random.nextInt() % 5);
       this.gridMap[i][3] = (Math.abs(this.random.nextInt() % 5) + 1);
       this.gridMap[i][4] = Math.abs(this.random.nextInt() % 2);
       this.gridMap[i][5] = Math.abs(this.random.nextInt() % 3);
     }
     // Column 0 is 141..339, column 1 is 0..239, column 2 is 10..29, column 3 is 20..39 and column
     // 4 is 0..2.
     this.hitMap = new int[40][5];
     for (int i = 0; i < this.hitMap.length; i++)
     {
       this.hitMap[i][0] = (this.random.nextInt() % 100 + 240);
       this.hitMap[i][1] = Math.abs(this.random.nextInt() % 240);
       this.hitMap[i][2] = (Math.abs(this.random.nextInt() % 20) + 10);
       this.hitMap[i][3] = (Math.abs(this.random.nextInt() % 20) + 20);
       this.hitMap[i][4] = Math.abs(this.random.nextInt() % 3);
     }
     this.statusSprites = new AnimatedSprite[Assets.statusDefs.length];
     for (int i = 0; i < this.statusSprites.length; i++) {
       this.statusSprites[i] = new AnimatedSprite(Assets.spriteDefs[Assets.statusDefs[i].spriteId]);
     }
     this.enemyHpBarImage = MathUtil.loadImage("/fight/enemyHP.png");
     this.auxImage = MathUtil.loadImage("/fight/kuang.png");
     this.frameImages = new Image[4];
     for (int i = 0; i < this.frameImages.length; i++) {
       this.frameImages[i] = MathUtil.loadImage("/fight/head" + (i + 1) + ".png");
     }
     this.effectImages = new Image[3];
     this.effectImages[0] = MathUtil.loadImage("/fight/fightHead0.png");
     this.effectImages[1] = MathUtil.loadImage("/fight/fightHead1.png");
     this.effectImages[2] = MathUtil.loadImage("/fight/fightHead2.png");
     this.critImage = MathUtil.loadImage("/fight/baoji.png");
     MathUtil.loadImage("/fight/black.png");
     this.selectImage = MathUtil.loadImage("/fight/select.png");
 
     MathUtil.loadImage("/common/numbg.png");
     this.buttonHover = MathUtil.loadImage("/gamemenu/num1.png");
     this.arrowImage = MathUtil.loadImage("/gamemenu/gameMenu2.png");
 
     LoadingScreen.percent = 0;
     loadPlayers();
 
     MathUtil.loadImage("/gamemenu/light.png");
     this.hpBarImage = MathUtil.loadImage("/fight/hp1.png");
     this.mpBarImage = MathUtil.loadImage("/fight/mp1.png");
     this.rageBarImage = MathUtil.loadImage("/gamemenu/exp.png");
     this.barEnd = MathUtil.loadImage("/common/menuExpSemi.png");
     // menuWidth must be set before this point, since it sizes the array. drawSkillPanel reads
     // icons[13] and icons[14], so it needs at least 15.
     this.icons = new Image[this.menuWidth];
     for (int i = 0; i < this.icons.length; i++) {
       this.icons[i] = MathUtil.loadImage("/string/" + (i + 1) + ".png");
     }
     LoadingScreen.percent = 5;
     loadFightData();
     LoadingScreen.percent = 10;
     this.actionTable = new BoxDrawer();
     this.attackIcon = MathUtil.loadImage("/fight/map_choose.png");
     this.frameImage = MathUtil.loadImage("/common/num03.png");
 
     this.iconImage = MathUtil.loadImage("/common/num04.png");
     this.dodgeImage = MathUtil.loadImage("/common/num02.png");
     MathUtil.loadImage("/common/num06.png");
     LoadingScreen.percent = 20;
     LoadingScreen.percent = 30;
     this.cursorImage = MathUtil.loadImage("/common/num08.png");
     this.backgroundImage = MathUtil.loadImage("/common/combalwords.png");
     LoadingScreen.percent = 40;
     MathUtil.loadImage("/common/num09.png");
     MathUtil.loadImage("/common/num10.png");
     MathUtil.loadImage("/fight/gang.png");
     this.shadowImage = MathUtil.loadImage("/fight/shadow.png");
     this.iconImage2 = MathUtil.loadImage("/common/numbg.png");
     this.goldIcon = MathUtil.loadImage("/gamemenu/gold.png");
     MathUtil.loadImage("/fight/selectPlayer.png");
     MathUtil.loadImage("/common/menuExpNum.png");
     LoadingScreen.percent = 50;
     this.bubble = new ScrollingText(2, 2, 200, 25);
     this.actorSelected = new boolean[this.units.length];
     this.actorQueues = new Vector[this.units.length];
     this.actorSpeeds = new int[this.units.length];
     LoadingScreen.percent = 55;
     // Recruited units are packed to the front of units, and animDelay is the next packed slot.
     // Position comes from startX[i] of the loop index, not the packed slot. The first recruited
     // unit gets speed 20 and every later one 40.
     for (int i = 0; i < this.units.length; i++)
     {
       if (GameState.unitActive[this.units[i].id])
       {
         System.out.println("player[i].id = " + this.units[i].id);
         this.units[this.animDelay].mode = 0;
 
         this.units[this.animDelay].name = GameState.unitStates[this.units[this.animDelay].id].name;
         this.units[this.animDelay].startX = (baseX + this.startX[i]);
         this.units[this.animDelay].startY = (baseY + this.startY[i]);
         this.units[this.animDelay].sprite = new AnimatedSprite(
           Assets.spriteDefs[this.actorIdxMap[this.units[this.animDelay].id]]);
         if (this.units[i].id == 0)
         {
           this.units[this.animDelay].spare = new AnimatedSprite(Assets.spriteDefs[109]);
           this.units[this.animDelay].anchor = new AnimatedSprite(Assets.spriteDefs[110]);
         }
         else if ((this.units[i].id == 1) || (this.units[i].id == 3))
         {
           this.units[this.animDelay].spare = new AnimatedSprite(Assets.spriteDefs[113]);
           this.units[this.animDelay].anchor = new AnimatedSprite(Assets.spriteDefs[114]);
         }
         else if (this.units[i].id == 2)
         {
           this.units[this.animDelay].spare = new AnimatedSprite(Assets.spriteDefs[111]);
           this.units[this.animDelay].anchor = new AnimatedSprite(Assets.spriteDefs[112]);
         }
         // Marks this animation id as in use in the shared flag table.
         fightSetup.active[Assets.spriteDefs[this.actorIdxMap[this.units[this.animDelay].id]].id] = true;
 
         this.units[this.animDelay].move();
         this.units[this.animDelay].loadStats(
           GameState.unitStates[this.units[this.animDelay].id].getStatsOrCurrent());
         this.units[this.animDelay].init();
         GameState.unitStates[this.units[this.animDelay].id].computeFlags();
         this.units[this.animDelay].slots = GameState.unitStates[this.units[this.animDelay].id].flagBytes;
         // Progress is integer-divided on each step. With 4 units the unconditional part below
         // adds 1, 3, 5 and 7. The absolute value set afterwards hides any overshoot.
         LoadingScreen.percent += 8 * (i + 1) / this.units.length;
         if (this.animDelay == 0) {
           this.actorSpeeds[this.animDelay] = 20;
         } else {
           this.actorSpeeds[this.animDelay] = 40;
         }
         this.animDelay += 1;
       }
       LoadingScreen.percent += 7 * (i + 1) / this.units.length;
     }
     LoadingScreen.percent = 70;
     this.comboValues = new int[this.enemies.length];
     for (int i = 0; i < this.enemies.length; i++)
     {
       this.enemies[i].mode = 1;
       this.enemies[i].name = Assets.monsters[this.enemies[i].id].name;
       // Enemies mirror the player offsets around baseX, so startX and startY must have at least
       // as many entries as enemies.
       this.enemies[i].startX = (baseX - this.startX[i]);
       this.enemies[i].startY = (baseY + this.startY[i]);
       this.enemies[i].sprite = new AnimatedSprite(
         Assets.spriteDefs[this.enemyIdxMap[this.enemies[i].id]]);
       fightSetup.active[Assets.spriteDefs[this.enemyIdxMap[this.enemies[i].id]].id] = true;
 
       this.enemies[i].move();
       this.enemies[i].loadStats(
         Assets.monsters[this.enemies[i].id].stats);
       // mp is cleared after loadStats, so it does not keep a loaded value.
       this.enemies[i].mp = 0;
       this.enemies[i].init();
       // Faces the enemy the other way from the players.
       this.enemies[i].sprite.direction = 1;
       this.enemies[i].slots = Assets.monsters[this.enemies[i].id].elements;
       LoadingScreen.percent += 10 * (i + 1) / this.enemies.length;
       // The first enemy gets 20 and every other one 40, matching the player speeds.
       if (i == 0) {
         this.comboValues[i] = 20;
       } else {
         this.comboValues[i] = 40;
       }
       LoadingScreen.percent += 10 * (i + 1) / this.enemies.length;
     }
     LoadingScreen.percent = 90;
     this.actionPanel = new FightMenu();
     this.actionPanel.visible = false;
     LoadingScreen.percent = 93;
     // Phase 2 uses a fixed media image. Every other phase reads its backdrop from chunk `phase`
     // of media path 1.
     switch (this.phase)
     {
     case 2:
       this.backgroundImage3 = MediaLoader.getImage(0, 101);
       break;
     default:
       byte[] data = MediaLoader.readChunk(MediaLoader.mediaPaths[1], this.phase);
       this.backgroundImage3 = Image.createImage(data, 0, data.length);
     }
     LoadingScreen.percent = 95;
     pickTargets(this.cooldowns, this.isPlayerTurn);
     this.nextState = -1;
     this.effectLayer = new Billboard(100, 80, 20, this.rowOrder, this.hitChance, this.evadeChance, this.iconImage2);
     LoadingScreen.percent = 100;
     this.backgroundImage2 = MathUtil.loadImage("/gamemenu/kuang.png");
     this.scrollBarImage = MathUtil.loadImage("/gamemenu/move0.png");
     this.scrollThumbImage = MathUtil.loadImage("/gamemenu/move1.png");
     this.gameSelectImage = MathUtil.loadImage("/gamemenu/select.png");
     this.barFrame = MathUtil.loadImage("/gamemenu/num0.png");
     this.descPanel = new ScrollingText(80, 180, 160, 24);
     this.bossSprite = new ScrollingText(80, 156, 160, 24);
     this.descPanel.left = 80;
     this.descPanel.top = 180;
     this.descPanel.width = 160;
     this.descPanel.height = 24;
     this.bossSprite.left = 80;
     this.bossSprite.top = 156;
     this.bossSprite.width = 160;
     this.bossSprite.height = 24;
   }
 
   /**
    * Draws the skill list. Up to 4 rows are shown, 22 px apart, starting at scroll offset
    * animCount. animCount + max must not exceed the skills size, or get() fails.
    */
   private void drawSkillPanel(Graphics g)
   {
     drawFrame(g, this.panelX, this.panelY + 18, 176, 190);
     g.setColor(22, 32, 34);
     g.fillRect(this.panelX + 5, this.panelY + 23, 165, 179);
     g.setColor(71, 118, 82);
     g.drawRect(this.panelX + 5, this.panelY + 39, 165, 163);
     g.drawRect(this.panelX + 5, this.panelY + 23, 165, 179);
     g.drawRect(this.panelX + 5, this.panelY + 137, 165, 51);
     int max;
     if (GameState.unitStates[this.player.id].skills.size() < 4) {
       max = GameState.unitStates[this.player.id].skills.size();
     } else {
       max = 4;
     }
     System.out.println("GlobalControl.game_Actors[role_select].skill.size() = " + GameState.unitStates[this.player.id].skills.size());
     System.out.println("max = " + max);
     for (int i = this.animCount; i < this.animCount + max; i++)
     {
       int[] record = (int[])GameState.unitStates[this.player.id].skills.get(i);
       g.setColor(134, 137, 113);
       g.drawRect(this.panelX + 13, this.panelY + 49 + (i - this.animCount) * 22, 19, 19);
       g.drawImage(MediaLoader.getImage(4, Assets.skills[record[0]].width), this.panelX + 14, this.panelY + 50 + (i - this.animCount) * 22, 20);
       g.setColor(255, 255, 255);
       g.drawString(Assets.skills[record[0]].label, this.panelX + 32, this.panelY + 48 + (i - this.animCount) * 22, 20);
       // record[1] is stored zero-based and shown as one-based before the level suffix.
       g.drawString(new StringBuffer().append("").append(record[1] + 1).append("级").toString(), this.panelX + 130, this.panelY + 48 + (i - this.animCount) * 22, 20);
     }
     // Divisor for the scrollbar thumb. A one-entry list gives 0, which is raised to 1 to avoid
     // dividing by zero. With 9 entries and sel 4, the thumb sits at 46 + 4*75/8 = 46 + 37.
     int lastIndex = GameState.unitStates[this.player.id].skills.size() - 1;
     if (lastIndex == 0) {
       lastIndex = 1;
     }
     int sel = this.animCount + this.cursorRow;
     g.drawImage(this.scrollBarImage, this.panelX + 162, this.panelY + 38, 20);
     g.drawImage(this.scrollThumbImage, this.panelX + 162, this.panelY + 46 + sel * 75 / lastIndex, 20);
     g.drawRegion(this.gameSelectImage, 0, 0, 19, 18, 0, this.panelX + 22, this.panelY + 55 + this.cursorRow * 22, 20);
     this.descPanel.drawText(g, 16777215);
     this.bossSprite.drawText(g, 768267);
     g.drawImage(this.icons[13], this.panelX + 9, this.panelY + 189, 20);
     g.drawImage(this.icons[14], this.panelX + 166, this.panelY + 189, 24);
   }
 
   /**
    * RecordData-menu input. Up and down scroll a 4-row window: cursorRow is 0..3 inside the window and
    * animCount is the window start. Both moves reload the selected skill, so the skills list must
    * not be empty.
    */
   private void handleInput()
   {
     if (KeyState.consumeKey(1028))
     {
       this.cursorRow -= 1;
       if (this.cursorRow < 0)
       {
         if (this.animCount > 0) {
           this.animCount -= 1;
         }
         this.cursorRow = 0;
       }
       int sel = this.cursorRow + this.animCount;
       this.skill = Assets.skills[((int[])GameState.unitStates[this.player.id].skills.get(sel))[0]];
       this.level = ((int[])GameState.unitStates[this.player.id].skills.get(sel))[1];
       this.bossSprite.setText(this.skill.label);
       this.descPanel.setText(SkillDescriptions.getText(this.skill.value, this.level));
     }
     else if (KeyState.consumeKey(2304))
     {
       this.cursorRow += 1;
       if (this.cursorRow > GameState.unitStates[this.player.id].skills.size() - 1) {
         this.cursorRow = (GameState.unitStates[this.player.id].skills.size() - 1);
       }
       // Past the last visible row, the window scrolls only if another entry exists. The cursor
       // then stays on row 3.
       if (this.cursorRow > 3)
       {
         if (this.cursorRow + this.animCount < GameState.unitStates[this.player.id].skills.size()) {
           this.animCount += 1;
         }
         this.cursorRow = 3;
       }
       int sel = this.cursorRow + this.animCount;
       this.skill = Assets.skills[((int[])GameState.unitStates[this.player.id].skills.get(sel))[0]];
       this.level = ((int[])GameState.unitStates[this.player.id].skills.get(sel))[1];
       this.bossSprite.setText(this.skill.label);
       this.descPanel.setText(SkillDescriptions.getText(this.skill.value, this.level));
     }
     else if (KeyState.consumeKey(49184))
     {
       // The first entry bypasses the cost checks. It targets the first enemy with hp above 0, and
       // targetIndex keeps its old value if none qualifies.
       if (this.animCount + this.cursorRow == 0)
       {
         if ((this.player.id == 1) && (GameState.flags[339]))
         {
           for (int j = 0; j < this.enemies.length; j++)
           {
             if (this.enemies[j].hp > 0)
             {
               this.targetIndex = j;
               break;
             }
           }
           this.nextState = 2;
         }
         else
         {
           int enemyCounti = 0;
           for (Combatant enemie : this.enemies)
           {
             if (enemie.hp > 0) {
               enemyCounti++;
             }
           }
           // actionEnded is set only when more than one enemy is still standing.
           if (enemyCounti > 1)
           {
             for (int j = 0; j < this.enemies.length; j++)
             {
               if (this.enemies[j].hp > 0)
               {
                 this.targetIndex = j;
                 break;
               }
             }
             this.actionEnded = true;
             this.nextState = 2;
           }
           else
           {
             for (int j = 0; j < this.enemies.length; j++)
             {
               if (this.enemies[j].hp > 0)
               {
                 this.targetIndex = j;
                 break;
               }
             }
             this.nextState = 2;
           }
         }
         return;
       }
       int sel = this.cursorRow + this.animCount;
       if (GameState.unitStates[this.player.id].skills.size() > 0)
       {
         this.skill = Assets.skills[((int[])GameState.unitStates[this.player.id].skills.get(sel))[0]];
         this.level = ((int[])GameState.unitStates[this.player.id].skills.get(sel))[1];
         // depth -1 means the skill has no animation.
         if (this.skill.depth == -1)
         {
           this.action = null;
         }
         else
         {
           if (((this.skill.kind & 0xF) == 5) && (this.skill.height == 0))
           {
             System.out.println("技能等级：" + this.level);
             this.action = new AnimatedSprite(Assets.spriteDefs[this.skill.depth], true, this.enemies.length);
             if (this.player.id == 0)
             {
               System.out.println("设置技能等级");
               this.action.setFrame(this.level);
             }
           }
           else
           {
             this.action = new AnimatedSprite(Assets.spriteDefs[this.skill.depth]);
             if (this.player.id == 0)
             {
               this.action.setFrame(this.level);
             }
           }
           // forceFrame(0) resets the frame, so for unit 0 the skill level is applied again
           // afterwards.
           this.action.forceFrame(0);
           if (this.player.id == 0) {
             this.action.setFrame(this.level);
           }
           this.action.setMode(-1);
           this.action.direction = 0;
         }
         int costValue = 0;
         // Unit 2 with event 336 pays half cost. For example, values[1]=10, values[24]=4 at level
         // 2 gives (10+8)/2 = 9.
         if ((this.player.id == 2) && (GameState.flags[336]))
         {
           costValue = (this.skill.values[1] + this.skill.values[24] * this.level) / 2;
         }
         else if (this.skill.value == 3)
         {
           if (GameState.gold < this.skill.values[25] + this.skill.values[26] * this.level)
           {
             this.actionPanel.visible = false;
             this.confirmed = false;
             this.phase2 = 2;
             setState(24);
             return;
           }
         }
         else if (this.skill.value == 11)
         {
           System.out.println("123");
           // Needs hp of at least 30% of the first computed stat. For example, 200 gives 60; below
           // that the action is refused and leads to state 18.
           int expectedHP = GameState.unitStates[this.player.id].computeAllStats()[0] * 3 / 10;
           if (this.player.hp < expectedHP)
           {
             System.out.println("1233456");
             this.escaped = false;
             this.actionPanel.visible = false;
             this.confirmed = false;
             this.phase2 = 2;
             setState(18);
             return;
           }
           costValue = 0;
         }
         else
         {
           costValue = this.skill.values[1] + this.skill.values[24] * this.level;
         }if (costValue <= this.player.mp)
         {
           // A negative cost is refused when hp is not above it.
           if ((costValue < 0) && (this.player.hp <= costValue))
           {
             this.escaped = false;
             this.actionPanel.visible = false;
             this.confirmed = false;
             this.phase2 = 2;
             setState(18);
             return;
           }
           // Target preselection applies only when the high nibble is 16 or 32, and it is chosen
           // by the low nibble. Other kinds keep the previous targetIndex.
           if (((this.skill.kind & 0xF0) == 16) || ((this.skill.kind & 0xF0) == 32)) {
             switch (this.skill.kind & 0xF)
             {
             case 3:
               this.targetIndex = -1;
               // Only when values[14] is nonzero does the skill need an active unit. If none is
               // found it goes to state 23 without setting confirmed or the panel.
               if (this.skill.values[14] != 0)
               {
                 for (int i = 0; i < this.units.length; i++)
                 {
                   if (this.units[i].active)
                   {
                     this.targetIndex = i;
                     break;
                   }
                 }
                 if (this.targetIndex == -1)
                 {
                   this.phase2 = 2;
                   setState(23);
                   return;
                 }
               }
               break;
             case 2:
               for (int i = 0; i < this.units.length; i++)
               {
                 if (this.units[i].hp > 0)
                 {
                   this.targetIndex = i;
                   break;
                 }
               }
               break;
             case 4:
               for (int i = 0; i < this.enemies.length; i++)
               {
                 if (this.enemies[i].hp > 0)
                 {
                   this.targetIndex = i;
                   break;
                 }
               }
               // If no enemy has hp above 0, this uses whatever targetIndex was left from before.
               this.bubble.setText(this.enemies[this.targetIndex].name);
             }
           }
           this.actionPanel.visible = false;
           this.confirmed = false;
           setState(8);
         }
         else
         {
           this.confirmed = false;
           this.escaped = true;
           this.phase2 = 2;
           this.actionPanel.visible = false;
           setState(18);
         }
       }
     }
     else if (KeyState.consumeKey(65536))
     {
       this.actionPanel.reset();
       this.nextState = 20;
     }
   }
 
   // Fills the box and draws its border from 9x9 tiles
   private void drawFrame(Graphics g, int x, int y, int w, int h)
   {
     // The clip stops the extra tile from spilling out of the box.
     g.setClip(x, y, w, h);
     g.setColor(49, 68, 66);
     g.fillRect(x, y, w, h);
     // One tile more than fits, so the edge covers the whole side. For example, w=176 gives 20
     // tiles (180 px), and 4 px are clipped.
     int cols = w / 9 + 1;
     int rows = h / 9 + 1;
     for (int j = 0; j < cols; j++) {
       g.drawRegion(this.backgroundImage2, 9, 0, 9, 9, 0, x + j * 9, y, 20);
     }
     for (int j = 0; j < cols; j++) {
       g.drawRegion(this.backgroundImage2, 9, 18, 9, 9, 0, x + j * 9, y + h, 36);
     }
     for (int m = 0; m < rows; m++) {
       g.drawRegion(this.backgroundImage2, 0, 9, 9, 9, 0, x, y + m * 9, 20);
     }
     for (int m = 0; m < rows; m++) {
       g.drawRegion(this.backgroundImage2, 18, 9, 9, 9, 0, x + w, y + m * 9, 24);
     }
     // Corners are drawn last so they cover the ends of the edge runs.
     g.drawRegion(this.backgroundImage2, 0, 0, 9, 9, 0, x, y, 20);
     g.drawRegion(this.backgroundImage2, 18, 0, 9, 9, 0, x + w, y, 24);
     g.drawRegion(this.backgroundImage2, 0, 18, 9, 9, 0, x, y + h, 36);
     g.drawRegion(this.backgroundImage2, 18, 18, 9, 9, 0, x + w, y + h, 40);
     // Restores a full-screen clip, which assumes a 320x240 screen.
     g.setClip(0, 0, 320, 240);
   }

	private void updateCursor() {
		int pageSize = columnCount * gridRows;
		// Rows beyond one page: whole rows needed minus visible rows. With 8 columns and 5 rows,
		// 45 items give 6 - 5 = 1; 13 items give -3.
		int maxScroll = cellList.size() / columnCount + (cellList.size() % columnCount > 0 ? 1 : 0) - gridRows;
		int[] entry;
		// cellCount is a sub-step. 0 means browsing the grid, and 1 means an item was picked and
		// its default target still needs resolving.
		if (cellCount == 0) {
			if (KeyState.consumeKey(1028)) {
				// A list longer than one page scrolls by a row when the cursor crosses the top
				// edge. The cursor stays in the same column.
				if (cellList.size() > pageSize) {
					cursorIndex -= columnCount;
					if (cursorIndex < 0) {
						if (cursorRow2 > 0)
							cursorRow2--;
						cursorIndex += columnCount;
					}
				} else {
					cursorIndex -= columnCount;
					if (cursorIndex < 0)
						cursorIndex += columnCount;
				}
			} else if (KeyState.consumeKey(2304)) {
				if (cellList.size() > pageSize) {
					cursorIndex += columnCount;
					if (cursorIndex > pageSize - 1) {
						if (cursorRow2 < maxScroll)
							cursorRow2++;
						cursorIndex -= columnCount;
					}
				} else {
					cursorIndex += columnCount;
					if (cursorIndex > pageSize - 1)
						cursorIndex -= columnCount;
				}
			} else if (KeyState.consumeKey(4112)) {
				if (cellList.size() > pageSize) {
					cursorIndex--;
					if (cursorIndex < 0)
						if (cursorRow2 > 0) {
							cursorRow2--;
							cursorIndex = columnCount - 1;
						} else {
							cursorIndex = 0;
						}
				}
				else {
					cursorIndex--;
					if (cursorIndex < 0)
						cursorIndex = 0;
				}
			} else if (KeyState.consumeKey(8256)) {
				if (cellList.size() > pageSize) {
					cursorIndex++;
					if (cursorIndex > pageSize - 1)
						if (cursorRow2 < maxScroll) {
							cursorRow2++;
							cursorIndex = pageSize - columnCount;
						} else {
							cursorIndex = pageSize - 1;
						}
				}
				else {
					cursorIndex++;
					if (cursorIndex > pageSize - 1)
						cursorIndex = pageSize - 1;
				}
			} else if (KeyState.consumeKey(49184)) {
				// Only an occupied cell can be chosen, so empty cells past the list end do
				// nothing.
				if (cursorIndex + cursorRow2 * columnCount < cellList.size()) {
					entry = (int[])cellList.elementAt(cursorIndex + cursorRow2 * columnCount);
					selectedItem = Assets.items[entry[0]];
					if (selectedItem.y == -1) {
						action = null;
					} else {
						action = new AnimatedSprite(Assets.spriteDefs[27]);
						action.setMode(-1);
					}
					cellCount = 1;
				}
			} else if (KeyState.consumeKey(65536)) {
				// Cancel returns before the text refresh below, so both panels stay cleared.
				cursorRow2 = 0;
				cursorIndex = 0;
				bossSprite.setText("");
				descPanel.setText("");
				selectedUnit = player;
				nextState = 20;
				return;
			}
		} else if (cellCount == 1) {
			// pick the default target for the chosen item
			if ((selectedItem.type & 0xF0) == 16 || (selectedItem.type & 0xF0) == 32)
				switch (selectedItem.type & 0xF) {
					case 4:
						// Picks the first enemy with hp > 0. If none qualifies, targetIndex keeps
						// its old value.
						for (int i = 0; i < this.enemies.length; i++) {
							if ((this.enemies[i]).hp > 0) {
								this.targetIndex = i;
								break;
							}
						}
						break;
					case 3:
						this.targetIndex = -1;
						// When ints[17] is 1, the item needs an active unit. Having none aborts
						// into state 23 with phase2 = 2.
						if (selectedItem.ints[17] == 1) {
							for (int i = 0; i < this.units.length; i++) {
								if ((this.units[i]).active) {
									this.targetIndex = i;
									break;
								}
							}
							if (this.targetIndex == -1) {
								this.confirmed = false;
								this.phase2 = 2; setState(23);
								return;
							}
						}
						break;
					case 2:
						this.targetIndex = -1;
						if (selectedItem.ints[17] == 1) {
							for (int i = 0; i < this.units.length; i++) {
								if ((this.units[i]).active) {
									this.targetIndex = i;
									break;
								}
							}
							if (this.targetIndex != -1)
								this.selectedUnit = this.units[this.targetIndex];
							if (this.targetIndex == -1) {
								this.confirmed = false;
								this.phase2 = 2; setState(23);
								return;
							}
						} else {
							for (int i = 0; i < this.units.length; i++) {
								if ((this.units[i]).hp > 0) {
									this.targetIndex = i;
									break;
								}
							}
							if (this.targetIndex != -1)
								this.selectedUnit = this.units[this.targetIndex];
						}
						break;
				}
			FightMenu menu;
			(menu = this.actionPanel).visible = false;
			setState(15);
			cellCount = 0;
		}
		// The text panels follow the cell under the cursor and are cleared on an empty cell.
		entry = null;
		if (cursorIndex + cursorRow2 * columnCount < cellList.size())
			entry = (int[])cellList.elementAt(cursorIndex + cursorRow2 * columnCount);
		if (cursorIndex + cursorRow2 * columnCount < cellList.size()) {
			System.out.println("1-----------------------1");
			bossSprite.updateText(Assets.items[entry[0]].name);
			descPanel.updateText(Assets.items[entry[0]].text);
		} else {
			System.out.println("2-----------------------2");
			bossSprite.setText("");
			descPanel.setText("");
		}
	}

	private void buildItemList() {
		cellList.removeAllElements();
		int[] entry;
		for (int i = 0; i < GameState.itemCounts.length; i++) {
			// Only owned items with ints[8] equal to 0 or 4 are listed. Each entry is {map index,
			// count}.
			if (GameState.itemCounts[i] > 0 && (Assets.items[i].ints[8] == 0 || Assets.items[i].ints[8] == 4)) {
				entry = new int[2];
				entry[0] = i;
				entry[1] = GameState.itemCounts[i];
				cellList.addElement(entry);
			}
		}
	}

	private void drawPanel(Graphics graphics) { drawFrame(graphics, panelX, panelY + 18, 176, 190);

		graphics.setColor(22, 32, 34);
		graphics.fillRect(panelX + 5, panelY + 23, 165, 179);
		graphics.setColor(49, 68, 66);
		graphics.fillRect(panelX + 5, panelY + 23, 165, 114);
		graphics.setColor(71, 118, 82);
		graphics.drawRect(panelX + 5, panelY + 23, 165, 179);
		graphics.drawRect(panelX + 5, panelY + 137, 165, 51);
		graphics.setColor(22, 32, 34);
		graphics.fillRect(panelX + 8, panelY + 38, 152, 95);
		graphics.setColor(71, 118, 82); int j;
		// An 8 x 5 frame of 19-pixel cells. It uses the same stride as the icons drawn in
		// drawItemGrid.
		for (int i = 0; i < 8; i++)
			for (j = 0; j < 5; j++)
				graphics.drawRect(panelX + 8 + i * 19, panelY + 38 + j * 19, 19, 19);
	}

	private void drawItemGrid(Graphics graphics) {
		int pageSize = columnCount * gridRows;
		for (int i = 0; i < pageSize; i++) {
			if (i + cursorRow2 * columnCount < this.cellList.size()) {
				int[] entry = (int[])this.cellList.elementAt(i + cursorRow2 * this.columnCount);
				graphics.drawImage(MediaLoader.getImage(4, Assets.items[entry[0]].icon), panelX + 9 + i % columnCount * 19, panelY + 39 + i / columnCount * 19, 20);
				MathUtil.drawCenteredNumber(graphics, this.barFrame, GameState.itemCounts[entry[0]], panelX + 26 + i % columnCount * 19, panelY + 50 + i / columnCount * 19, 24, 0);
			}
		} 
		// The +4 keeps the divisor at least 4, even when everything fits on one page. For example,
		// a range of 1 becomes 5, and scrollIndex 3 puts the thumb 3 * 75 / 5 = 45 px down.
		int scrollRange = this.cellList.size() / columnCount + ((this.cellList.size() % columnCount > 0) ? 1 : 0) - this.gridRows;
		if (scrollRange < 0)
			scrollRange = 0;
		scrollRange += 4;
		// cursorIndex / 8 counts the cursor's row within the page, assuming 8 columns.
		int scrollIndex = this.cursorRow2 + this.cursorIndex / 8;
		graphics.drawImage(this.scrollBarImage, panelX + 162, panelY + 38, 20);
		graphics.drawImage(this.scrollThumbImage, panelX + 162, panelY + 46 + scrollIndex * 75 / scrollRange, 20);
	}

	private void updateTransform() {
		System.out.println("变身================================");
		if (this.player.locked) {
			// Ids 0 to 3 choose the skill. Any other id leaves skill unchanged.
			if (this.player.id == 0) {
				this.skill = Assets.skills[14];
			} else if (this.player.id == 1 || this.player.id == 3) {
				this.skill = Assets.skills[13];
			} else if (this.player.id == 2) {
				this.skill = Assets.skills[15];
			} 
			this.level = 0;
			this.action = new AnimatedSprite(Assets.spriteDefs[this.skill.depth]);
			this.action.setMode(-1);
			if ((this.skill.kind & 0xF0) == 16 || (this.skill.kind & 0xF0) == 32) {
				switch (this.skill.kind & 0xF) {
					case 4:
						// Unlike item targeting, there is no break here, so the last enemy with hp
						// > 0 is chosen.
						for (int i = 0; i < this.enemies.length; i++) {
							if ((this.enemies[i]).hp > 0)
								this.targetIndex = i; 
						} 
						this.bubble.setText((this.enemies[this.targetIndex]).name);
						break;
					case 3:
						this.targetIndex = -1;
						if (this.skill.values[14] != 0) {
							for (int i = 0; i < this.units.length; i++) {
								if ((this.units[i]).active)
									this.targetIndex = i; 
							} 
							if (this.targetIndex == -1) {
								this.phase2 = 2; setState(23);
								return;
							} 
						} 
						break;
					case 2:
						for (int i = 0; i < this.units.length; i++) {
							if ((this.units[i]).hp > 0)
								this.targetIndex = i;
						}
						break;
				}
			}
			FightMenu menu;
			(menu = this.actionPanel).visible = false;
			this.confirmed = false;
			setState(8);
			return;
		} 
		// not transformed yet: play the transition animation, then switch to the final one
		if (this.goldSpent == 0) {
			// The position is copied so the replacement sprite appears where the old one stood.
			int px = this.player.sprite.getX();
			int py = this.player.sprite.getY();
			System.out.println("x = " + px);
			System.out.println("y = " + py);
			this.player.sprite = this.player.spare;
			this.player.sprite.player.setAnimation(0);
			this.player.sprite.setPosition(px, py);
			this.goldSpent = 1;
		} else if (this.goldSpent == 1) {
			if (this.player.sprite.player.getSubFrame() == this.player.sprite.player.getSubFrameCount() - 1) {
				int px = this.player.sprite.getX();
				int py = this.player.sprite.getY();
				this.player.sprite = this.player.anchor;
				this.player.sprite.player.setAnimation(0);
				this.player.sprite.setPosition(px, py);
				this.goldSpent = 2;
			} 
		} else if (this.goldSpent == 2) {
			this.player.locked = true;
			this.goldSpent = 0;
			this.nextState = 20;
		} 
	}

	private void drawSecondGrid(Graphics graphics) {
		int pageSize = columnCount * gridRows;
		for (int i = 0; i < pageSize; i++) {
			if (i + cursorRow2 * columnCount < this.listItems.size()) {
				int[] entry = (int[])this.listItems.elementAt(i + cursorRow2 * this.columnCount);
				graphics.drawImage(MediaLoader.getImage(4, Assets.items[entry[0]].icon), panelX + 9 + i % columnCount * 19, panelY + 39 + i / columnCount * 19, 20);
			} 
		} 
		int scrollRange = this.listItems.size() / columnCount + ((this.listItems.size() % columnCount > 0) ? 1 : 0) - this.gridRows;
		if (scrollRange < 0)
			scrollRange = 0;
		scrollRange += 4;
		// cursorPos plays the role that cursorIndex plays in drawItemGrid, for the listItems grid.
		int scrollIndex = this.cursorRow2 + this.cursorPos / 8;
		graphics.drawImage(this.goldIcon, panelX + 53, panelY + 190, 20);
		graphics.setColor(255, 255, 0);
		MathUtil.drawRightAlignedNumber(graphics, this.buttonHover, GameState.gold, panelX + 120, panelY + 192, 24, 0);
		graphics.drawImage(this.scrollBarImage, panelX + 162, panelY + 38, 20);
		graphics.drawImage(this.scrollThumbImage, panelX + 162, panelY + 46 + scrollIndex * 75 / scrollRange, 20);
	}
}
