package unnamed;

import cn.com.garrevel.GameMIDlet;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle scene painter for a 320x240 screen. renderMode 0 draws the battle with the overlay chosen
 * by nextState, and renderMode 1 draws the pause screen.
 */
public final class TitleScene implements Renderable {
	private int phase;
	private BattleUnit player;
	private BattleUnit selectedUnit;
	private int targetIndex;
	private BattleUnit[] units;
	private BattleUnit[] enemies;
	private ActionPanel actionPanel;
	private Image attackIcon;
	private Image iconImage;
	private Image dodgeImage;
	private Image auxImage;
	private Image goldIcon;
	private Image overlayImage;
	private byte subState;
	private String statusText;
	private int[] extraValues;
	private int delayCounter = 0;
	private boolean critical;
	private boolean actionEnded;
	private byte phase2;
	private byte bubbleTick;
	private boolean actorSelected;
	private boolean escaped;
	private TextBox bubble;
	private boolean confirmed;
	private ItemInfo selectedItem;
	private BattleConfig battleConfig;
	private ActionEffect action;
	private HudOverlay hudOverlay;
	private int expReward;
	private int coinReward;
	private int[] cooldowns;
	private boolean[] isPlayerTurn;
	private Image selectImage;
	private int tickCount;
	private TextBox descPanel;
	private TextBox bossSprite;
	private Image borderImage;
	private Image gameSelectImage;
	private Image[] icons;
	private Image buttonHover;
	private Image arrowImage;
	private Image[] frameImages;
	private Image turnBarImage;
	private int nextState;
	private static int baseX;
	private Image backgroundImage3;
	private byte renderMode;
	private int popupType;
	private int currentUnitIndex;
	private boolean[] leveledUp;
	private boolean busy;
	private int animFrame;
	private int animTick;
	private int bounceHeight;
	private int specialTick;
	private int tutorialStep;
	private int mode;
	private int[][] gridMap;
	private int panelX;
	private int panelY;
	private int columnCount;
	private int cursorRow2;
	private int cursorIndex;
	private int cellCount;
	private int menuMode;
	private int cursorPos;
	private Vector listItems;
	private int difficulty;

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
			g.drawImage(backgroundImage3, i + baseX, GameState.backgroundY,
					Graphics.TOP | Graphics.HCENTER);
			g.drawImage(turnBarImage, 315, 10, Graphics.RIGHT | Graphics.TOP);
			// turn order icons
			for (i = 0; i < 6; i++) {
				if (isPlayerTurn[i]) {
					// frameImages[3] is the enemy-turn frame, so a level 3 unit reuses frame 1.
					// Player frames sit at x 311 - 20i and enemy frames at 309 - 20i. isPlayerTurn
					// and cooldowns need six entries, and cooldowns[i] must be a valid index into
					// units.
					if (units[cooldowns[i]].level == 3) {
						g.drawImage(frameImages[1], 311 - (i * 20), 10,
								Graphics.RIGHT | Graphics.TOP);
					} else {
						g.drawImage(frameImages[units[cooldowns[i]].level],
								311 - (i * 20), 10, Graphics.RIGHT
										| Graphics.TOP);
					}
				} else {
					g.drawImage(frameImages[3], 309 - (i * 20), 10,
							Graphics.RIGHT | Graphics.TOP);
				}
			}
			if (actorSelected) {
				drawStatBars(g, selectedUnit);
			}
			if (player != null && player.mode == 0
					&& player.machine.state.getCode() == 0
					&& nextState != 22) {
				// The selection marker is drawn 10 px above the player only in mode 0 with machine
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
				if (mode == 4) {
					// With battleConfig.height 1, a unit standing on the player's start position
					// is not drawn. Any other height draws every unit. units[0] and enemies[0] are
					// read without a length check, so both arrays need at least one element.
					if (units[0].startX != player.startX
							|| units[0].startY != player.startY
							|| battleConfig.height != 1) {
						drawPlayerUnit(g, 0);
					}
					if (units.length >= 2
							&& (units[1].startX != player.startX
									|| units[1].startY != player.startY || battleConfig.height != 1)) {
						drawPlayerUnit(g, 1);
					}
					if (units.length >= 3
							&& (units[2].startX != player.startX
									|| units[2].startY != player.startY || battleConfig.height != 1)) {
						drawPlayerUnit(g, 2);
					}

					if (enemies[0].startX != player.startX
							|| enemies[0].startY != player.startY
							|| battleConfig.height != 1) {
						drawEnemyUnit(g, 0);
					}
					if (enemies.length >= 2
							&& (enemies[1].startX != player.startX
									|| enemies[1].startY != player.startY || battleConfig.height != 1)) {
						drawEnemyUnit(g, 1);
					}
					if (enemies.length >= 3
							&& (enemies[2].startX != player.startX
									|| enemies[2].startY != player.startY || battleConfig.height != 1)) {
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
			if (nextState == 22 && mode == 4) {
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
						GraphicsUtil.drawCenteredNumber(g,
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
				// At player level 1 with flags[339] set, every enemy with x > 0 gets a marker
				// instead of only the current target.
				if (player.level == 1 && GameState.flags[339]) {
					for (i = 0; i < enemies.length; i++) {
						if (enemies[i].x > 0) {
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
					if (player.level == 1 && GameState.flags[339]) {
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
						&& ((battleConfig.kind & 240) == 16 || (battleConfig.kind & 240) == 32)) {
					switch (battleConfig.kind & 15) {
					case 2:
						if (targetIndex < units.length) {
							g.drawImage(attackIcon, units[targetIndex].startX + 15,
									units[targetIndex].startY - 17 + (animTick % 2),
									Graphics.TOP | Graphics.HCENTER);
						}
						break;
					case 3:
						for (i = 0; i < units.length; i++) {
							if (units[i].x > 0) {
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
							if (enemies[i].x > 0) {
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
						// Unlike state 8, this loop marks every ally without checking x > 0. The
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
					// Mode 1 mirrors mode 0 with the sides swapped: targets 2 and 3 hit enemies,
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
				if (actorSelected) {
					drawStatBars(g, selectedUnit);
				}
				switch (popupType) {
				case 0:
					switch (subState) {
					case 0:
						if (busy) {
							drawFrame(g, panelX, panelY + 18, 176, 190);
							g.setColor(16777215);
							// icons is indexed by level only for levels 0 to 2. Higher levels fall
							// back to icons[1].
							if (units[currentUnitIndex].level <= 2) {
								g.drawImage(icons[units[currentUnitIndex].level], 160, 55,
										Graphics.TOP | Graphics.HCENTER);
							} else {
								g.drawImage(icons[1], 160, 55, Graphics.TOP
										| Graphics.HCENTER);
							}
							g.drawString("\u83b7\u5f97\u7ecf\u9a8c", 160, 90,
									Graphics.TOP | Graphics.HCENTER);
							GraphicsUtil
									.drawCenteredNumber(g, dodgeImage, expReward, 160,
											115, Graphics.TOP
													| Graphics.HCENTER, 0);
							if (leveledUp[currentUnitIndex]) {
								g.drawString("\u7b49\u7ea7\u5347\u81f3", 160, 140,
										Graphics.TOP | Graphics.HCENTER);
								// levelTable is indexed by the unit's current level, so that level
								// must be inside the table.
								GraphicsUtil
										.drawCenteredNumber(
												g,
												dodgeImage,
												GameState.levelTable[units[currentUnitIndex].level].requiredExp,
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
						GraphicsUtil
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
					GraphicsUtil.drawCenteredNumber(g, dodgeImage, 10000, 160, 145,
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
					selectedItem = Assets.levels[arrayOfInt[0]];
					drawFrame(g, panelX + 25, panelY + 50, 130, 110);
					g.setColor(22, 32, 34);
					g.fillRect(panelX + 30, panelY + 55, 119, 99);
					g.setColor(255, 255, 255);
					g
							.drawString(selectedItem.text, 160,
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
					GraphicsUtil.drawRightAlignedNumber(g, buttonHover,
							difficulty, panelX + 100, panelY + 92,
							Graphics.TOP | Graphics.RIGHT, 0);
					// The total is selectedItem.x times difficulty, for example 5 × 3 = 15.
					GraphicsUtil.drawRightAlignedNumber(g, buttonHover,
							selectedItem.x * difficulty, panelX + 140,
							panelY + 122, Graphics.TOP | Graphics.RIGHT, 0);
					g.drawImage(icons[13], panelX + 30, panelY + 155,
							Graphics.BOTTOM | Graphics.LEFT);
					g.drawImage(icons[14], panelX + 150, panelY + 155,
							Graphics.BOTTOM | Graphics.RIGHT);
					break;
				case 2:
					// the payment screen draws without the panel buttons
					GameMIDlet.commonPay.paint(g);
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
							difficulty).append("\u4e2a").toString();
					g.drawString(str, 160, 95, Graphics.TOP | Graphics.HCENTER);
					g.setColor(255, 255, 255);
					g.drawString(selectedItem.text, 160, 120, Graphics.TOP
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
				GameMIDlet.commonPay.paint(g);
				// States 30 and 31 return here, so the action panel, bubble and tutorial overlays
				// are not drawn over the payment screen.
				return;
			case 31:
				// State 31 draws nothing further unless flags[512] is set.
				if (!GameState.flags[512]) {
					return;
				}
				GameMIDlet.commonPay.paint(g);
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
}
