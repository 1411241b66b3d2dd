package unnamed;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Battle turn logic. player is the battler whose turn it is. Mode 0 is player-controlled and
 * targets enemies; mode 1 is AI-controlled and targets units.
 */
public final class TitleScene implements Renderable {

	private int currentTurn;

	private Combatant player;

	private Combatant selectedUnit;

	private int targetIndex;

	private Combatant[] units;

	private Combatant[] enemies;

	private FightMenu actionPanel;

	private Image portraitBg;

	private Image leftPanel;

	private Image iconImage;

	private Image cursorIcon;

	private Image frameImage;

	private byte phase;

	private String statusText;

	private int[] comboValues;

	private int cellCount2;

	private int delayCounter = 0;

	private boolean critical;

	private byte phase2;

	private boolean cannotAct = false;

	private boolean collisionPending = false;

	private boolean escaped;

	private ScrollingText bubble;

	private Billboard effectLayer;

	private boolean confirmed;

	// Speed system
	private int baseSpeed;

	private int effectSpeed;

	private MapData selectedItem;

	private RecordData battleConfig;

	private AnimatedSprite action;

	private int scale;

	private Vector itemIds;

	private int gridY;

	private Image barFrame;

	private Image barFillA;

	private Image armorImage;

	private Image barFillC;

	private Image barEnd;

	private int nextState;

	private int combo;

	private Random random;

	private int animCount;

	private int cursorRow;

	private int coinReward;

	/**
	 * Resolves one normal attack from player on target. It writes the damage into target.rank,
	 * subtracts it from target.x and queues the hit entry.
	 */
	private void attack(int multiplier, Combatant target) {
		int[] buffData = new int[4];
		byte maxElement = -1;
		target.prepareHit();

		// Hit chance
		int hitChance;
		// Hit chance is the attacker's defense minus the target's agility, clamped to 0..100.
		if ((hitChance = player.defense - target.agility) < 0)
			hitChance = 0;
		if (hitChance > 100)
			hitChance = 100;
		System.out.println((new StringBuffer()).append("命中率：").append(hitChance).toString());
		if (GraphicsUtil.randomInRange(0, 100) < hitChance) {
			player.score++;

			// Damage roll
			if (player.width - target.height < 0)
				target.rank = 1;
			else {
				int critChance = player.power;
				System.out.println((new StringBuffer()).append("暴击率：").append(critChance).toString());
				critical = false;

				if (GraphicsUtil.randomInRange(0, 99) < critChance) {
					System.out.println("暴击了！！！");
					// A locked attacker adds 10 percent (width 50 becomes 55). A locked target
					// adds 10 percent to height in the formula below.
					target.rank = player.locked ? player.width * 110 / 100 : player.width;

					// Find highest matching element slot
					for (int i = 0; i < player.slots.length; i++)
						if (player.mode == 0
								&& Assets.weapons[GameState.heroes[player.level].equipment[0]].elements[i]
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
					System.out.println((new StringBuffer()).append("公式：(").append(target.rank).append(" - ").append(target.height).append(") * ( 85 + ").append(variation).append(") * ").append(multiplier).append("/ 100 / 10 * 2").toString());
					// Crit formula: ((attack - defense) * multiplier * (85 + variation) / 10) <<
					// 1, then / 100. Multiplication and division bind tighter than the shift, so
					// the doubling comes after the / 10. Example: attack 50, defense 20,
					// multiplier 10, variation 15 gives (30 * 10 * 100 / 10) << 1 = 6000, / 100 =
					// 60.
					target.rank = ((target.rank - (target.locked ? target.height * 110 / 100 : target.height)) * multiplier * (variation + 85) / 10 << 1) / 100;
					System.out.println((new StringBuffer()).append("造成的伤害：").append(target.rank).toString());
				} else {
					System.out.println("没暴击！！！");
					target.rank = player.locked ? player.width * 110 / 100 : player.width;

					// Find highest matching element slot
					for (int i = 0; i < player.slots.length; i++)
						if (player.mode == 0
								&& Assets.weapons[GameState.heroes[player.level].equipment[0]].elements[i]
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
					System.out.println((new StringBuffer()).append("公式：(").append(target.rank).append(" - ").append(target.height).append(") * ( 85 + ").append(variation).append(") * ").append(multiplier).append("/ 100 / 10").toString());
					// Same formula without the doubling. The example inputs give 30 * 100 * 10 /
					// 10 / 100 = 30, half the critical result.
					target.rank = (target.rank - (target.locked ? target.height * 110 / 100 : target.height)) * (variation + 85) * multiplier / 10 / 100;
					System.out.println((new StringBuffer()).append("造成的伤害：").append(target.rank).toString());
				}
			}

			// A hit always deals at least 1, including when width is below height and rank is set
			// to 1. A miss stores -1 in this slot.
			buffData[1] = target.rank;
			if (target.rank <= 0)
				buffData[1] = 1;

			// Apply damage
			target.x -= buffData[1];
			if (target.x <= 0)
				target.x = 0;
		} else {
			// Miss
			buffData[1] = -1;
		}

		// Queue the hit feedback at the target's position
		buffData[2] = target.machine.x;
		buffData[3] = target.machine.y;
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
				player.machine.moveTo(enemies[targetIndex].startX,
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
			targetIndex = GraphicsUtil.randomInRange(0, units.length - 1);
			// Needs at least one unit with x > 0, or this loop never ends. The same holds for the
			// stepping loops in moveTargetCursor and setState.
			while (units[targetIndex].x <= 0)
				targetIndex = GraphicsUtil.randomInRange(0, units.length - 1);
			player.machine.moveTo(units[targetIndex].startX,
					units[targetIndex].startY);
			selectedUnit = units[targetIndex];
			nextState = 6;
		}
	}

	private void moveTargetCursor() {
		// Battler 1 with flag 339 set: target the first living enemy
		if (player.level == 1
				&& GameState.flags[339]
				&& cursorRow + animCount == 0) {
			for (int i = 0; i < enemies.length; i++) {
				if (enemies[i].x > 0) {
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
			while (enemies[targetIndex].x <= 0) {
				if (--targetIndex < 0)
					targetIndex = enemies.length - 1;
			}
			bubble.setText(enemies[targetIndex].name);
		}

		// Next target
		if (KeyState.consumeKey(8256) || KeyState.consumeKey(2304)) {
			if (++targetIndex > enemies.length - 1)
				targetIndex = 0;
			while (enemies[targetIndex].x <= 0) {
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
				ListCursor.selected -= ListCursor.selected > 0 ? 1 : 0;
				ListCursor.offset = ListCursor.selected < ListCursor.offset ? ListCursor.selected : ListCursor.offset;
			} else if (KeyState.consumeKey(2304)) {
				// Move the list cursor down
				ListCursor.selected += ListCursor.selected < ListMenu.count() - 1 ? 1 : 0;
				ListCursor.offset = ListCursor.selected >= 0 ? ListCursor.selected + 1 : 0;
			}

			if (KeyState.consumeKey(49184)) {
				// Confirm item use
				int itemIndex = effectLayer.margin;
				selectedItem = null;
				if (selectedItem == null) {
					// Nothing selected -- back to menu
					nextState = 1;
				} else {
					int assetId = ((Integer) itemIds.elementAt(itemIndex))
							.intValue();
					if (GameState.itemCounts[assetId] > 0) {
						if (selectedItem.skillId == -1)
							action = null;
						else {
							battleConfig = Assets.skills[selectedItem.skillId];
							if (((selectedItem.type & 0xf) == 5))
								action = new AnimatedSprite(
										Assets.animations[battleConfig.depth], true,
										enemies.length);
							else
								action = new AnimatedSprite(
										Assets.animations[battleConfig.depth]);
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
										if (units[i].x > 0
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
									if (enemies[i].x > 0) {
										targetIndex = i;
										break;
									}
								}
								break;
							}
						}
						actionPanel.visible = false;
						setState(15);
					} else if (GameState.money >= selectedItem.price) {
						// Without stock, the item is bought on the spot for its price and then
						// used. Without enough money, state 24 follows.
						GameState.itemCounts[assetId]++;
						GameState.money = GameState.money - selectedItem.price;
						if (selectedItem.skillId == -1)
							action = null;
						else {
							battleConfig = Assets.skills[selectedItem.skillId];
							if (((selectedItem.type & 0xf) == 5))
								action = new AnimatedSprite(
										Assets.animations[battleConfig.depth], true,
										enemies.length);
							else
								action = new AnimatedSprite(
										Assets.animations[battleConfig.depth]);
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
										if (units[i].x > 0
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
									if (enemies[i].x > 0) {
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
			if (selectedItem.skillId == -1)
				action = null;
			else {
				battleConfig = Assets.skills[selectedItem.skillId];
				if (((selectedItem.type & 0xf) == 5))
					action = new AnimatedSprite(
							Assets.animations[battleConfig.depth], true,
							units.length);
				else
					action = new AnimatedSprite(
							Assets.animations[battleConfig.depth]);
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
			int menuIndex = ListCursor.selected;
			// Runs only when the hero has skills. ListCursor.selected indexes that list.
			if (GameState.heroes[player.level].skills.size() > 0) {
				battleConfig = Assets.skills[((Integer) GameState.heroes[player.level].skills
						.get(menuIndex)).intValue()];
				if (battleConfig.depth == -1)
					action = null;
				else {
					if (((battleConfig.kind & 0xf) == 5)
							&& battleConfig.height == 0)
						action = new AnimatedSprite(
								Assets.animations[battleConfig.depth], true,
								enemies.length);
					else
						action = new AnimatedSprite(
								Assets.animations[battleConfig.depth]);
					action.forceFrame(0);
					action.setMode(-1);
					action.direction = 0;
				}

				// values[1] is compared with y. When values[1] is negative, x must also exceed
				// values[0]. escaped tells state 18 which check failed: false for x, true for y.
				if (battleConfig.values[1] <= player.y) {
					// HP-cost skill the battler cannot afford
					if (battleConfig.values[1] < 0
							&& player.x <= battleConfig.values[0]) {
						escaped = false;
						actionPanel.visible = false;
						confirmed = false;
						phase2 = 2;
						setState(18);
						return;
					}
					if ((battleConfig.kind & 0xf0) == 16
							|| (battleConfig.kind & 0xf0) == 32) {
						switch (battleConfig.kind & 0xf) {
						case 2:
							int i;
							for (i = 0; i < units.length; i++)
								if (units[i].x > 0) {
									targetIndex = i;
									break;
								}
							break;
						case 3:
							targetIndex = -1;
							if (battleConfig.values[14] != 0) {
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
								if (enemies[i].x > 0) {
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
			int skillId = combo;
			battleConfig = Assets.skills[skillId];
			if (((battleConfig.kind & 0xf) == 5)
					&& battleConfig.height == 0)
				action = new AnimatedSprite(Assets.animations[battleConfig.depth],
						true, units.length);
			else
				action = new AnimatedSprite(Assets.animations[battleConfig.depth]);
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
		TitleScene s = this;
		for (int i = 0; i < player.effects.size(); i++) {
			int[] effect = (int[]) player.effects.get(i);
			effect[0] += effectSpeed;
			if (effect[0] > baseSpeed) {
				// Effects expire once effect[0] passes baseSpeed. i-- keeps the loop on the
				// element shifted into slot i. The turn waits while any remain.
				player.effects.remove(i);
				i--;
			}
		}
		if (player.effects.size() > 0) {}
		else {
			boolean atTarget = true;
			// The battle ends (state 12) only when the current battler and every battler on its
			// side have x <= 0. battleResult is 1 if that side is the player's and 0 if it is the
			// enemies'.
			if (s.player.mode == 0) {
				// Player side
				if (s.player.x > 0) {
					s.player.move();
					atTarget = false;
				} else {
					// active is set on downed battlers. The item and skill code uses it to find a
					// downed target.
					s.player.active = true;
					for (int i = 0; i < s.units.length; i++) {
						if (s.units[i].x > 0) {
							s.units[i].move();
							atTarget = false;
						} else {
							s.units[i].active = true;
							s.units[i].x = 0;
						}
					}
					s.nextState = 0;
				}
				if (atTarget) {
					s.nextState = 12;
					GameState.battleResult = 1;
				}
			} else {
				// Enemy side
				if (s.player.x > 0) {
					s.player.move();
					atTarget = false;
				} else {
					s.player.active = true;
					for (int i = 0; i < s.enemies.length; i++) {
						if (s.enemies[i].x > 0) {
							s.enemies[i].move();
							atTarget = false;
						} else {
							s.enemies[i].active = true;
							s.enemies[i].x = 0;
						}
					}
					s.nextState = 0;
				}
				if (atTarget) {
					s.nextState = 12;
					GameState.battleResult = 0;
				}
			}
			// A downed current battler or a finished battle skips the status countdown and the
			// action start below.
			if (nextState == 12 || nextState == 0)
				return;

			// Count down active status effects
			for (int j = 0; j < player.inventory.size(); j++) {
				// inventory lists status ids. hitFlags marks them as set and damage holds the
				// turns left. Type 4 is checked before the countdown, so it still blocks the turn
				// on which it runs out.
				if (player.hitFlags[((Integer) player.inventory
						.get(j)).intValue()]) {
					// Status type 4 prevents acting
					if (Assets.statusEffects[((Integer) player.inventory
							.get(j)).intValue()].type == 4)
						cannotAct = true;

					player.damage[((Integer) player.inventory.get(j))
							.intValue()]--;

					if (player.damage[((Integer) player.inventory.get(j))
							.intValue()] <= 0) {
						player.hitFlags[((Integer) player.inventory
								.get(j)).intValue()] = false;
						player.inventory
								.remove(j);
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
				GraphicsUtil.randomInRange(0, 100);
				System.out.println((new StringBuffer())
						.append("1-----current_battler.id = ").append(player.level).toString());
				System.out.println((new StringBuffer())
						.append("1-----current_battler.actTimer = ").append(player.counter).toString());
				// Action table entry 0 is a basic attack (state 2). Entry n uses skill n - 1
				// (state 3). The counter wraps to 0 at the table's end.
				if (GameState.enemyActions[player.level][player.counter] != 0) {
					combo = GameState.enemyActions[player.level][player.counter] - 1;
					player.counter++;
					if (player.counter >= GameState.enemyActions[player.level].length)
						player.counter = 0;
					player.defend();
					nextState = 3;
				} else {
					player.counter++;
					if (player.counter >= GameState.enemyActions[player.level].length)
						player.counter = 0;
					player.castSkill();
					nextState = 2;
				}
				System.out.println((new StringBuffer())
						.append("2-----current_battler.id = ").append(player.level)
						.toString());
				System.out.println((new StringBuffer())
						.append("2-----current_battler.actTimer = ").append(player.counter)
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
			while (enemies[targetIndex].x <= 0) {
				if (--targetIndex < 0)
					targetIndex = enemies.length - 1;
			}
			break;
		case 8:
			// Skill: skip to a living target
			if ((battleConfig.kind & 0xf0) == 16
					|| (battleConfig.kind & 0xf0) == 32) {
				switch (battleConfig.kind & 0xf) {
				case 2:
					while (units[targetIndex].x <= 0) {
						if (--targetIndex < 0)
							targetIndex = units.length - 1;
					}
					break;
				case 4:
					while (enemies[targetIndex].x <= 0) {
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

}
