package unnamed;
import java.util.Random;
import javax.microedition.lcdui.Image;

// Battle logic: attack damage, recovery and status effects.
public final class TitleScene implements Renderable {

    private boolean battleWon;
    private int delayTurns;
    private int selectedAction;
    private int selectedItemIndex;
    private boolean collisionPending = false;

    private AnimatedSprite action;
    private Combatant player;
    private Combatant[] units;
    private boolean critical;
    private boolean isPlaying;

    private Combatant selectedUnit;

    private int focusedIndex;

    private Image dodgeImage;

    private int baseSpeed;
    private int effectSpeed;

    private int level;

    private int endDelay;
    private RecordData battleConfig;
    private Random random;
    private MapData selectedItem;
    private Image shadowImage;
    private int animDelay;
    private Image backgroundImage;

    private Image iconImage2;

    /**
     * Resolves one attack on one target. It always appends a record {0, amount, originX, originY}
     * to the target's buffs, with amount -1 on a miss, so the caller gets one entry per attack
     * whether or not it hit.
     */
    private void attackEnemy(int damageMultiplier, Combatant combatant) {
        int[] iArray = new int[4];
        // Hit chance is the attacker's defense minus the target's agility, clamped to 0..100. For
        // example, 70 - 25 gives 45.
        int accuracy = player.defense - combatant.agility;
        if (accuracy < 0) {
            accuracy = 0;
        }
        if (accuracy > 100) {
            accuracy = 100;
        }
        System.out.println("命中率：" + accuracy);
        if (GraphicsUtil.randomInRange(0, 100) < accuracy) {
            System.out.println("命中了");
            player.score++;
            combatant.useItem();
            // The remainder keeps the sign of nextInt, so abs gives 0..29 and the damage factor
            // (85 + roll) runs from 85 to 114 percent.
            int damageRoll = Math.abs(random.nextInt() % 30);
            int damage = 0;
            System.out.println("公式：(" + player.width + " + " + battleConfig.values[2] + " + ( " + level + " ) * " + battleConfig.values[14] + " - " + combatant.height + " ) * ( " + battleConfig.values[13] + " + " + level + " * " + battleConfig.values[15] + " ) * (85 + " + damageRoll + ") / 10000");
            // A locked side has its own stat scaled by 110/100, whether that is the attacker's
            // width or the target's height. Example: width 50, values[2] 10, level 2, values[14] 5
            // and height 20 give 50. With values[13] 100 and values[15] 10 the second factor is
            // 120, and a roll of 15 gives 50 * 120 * 100 / 10000 = 60. The whole product is formed
            // before the divide, so it has to fit in an int.
            if (player.locked) {
                if (combatant.locked) {
                    damage = (player.width * 110 / 100 + battleConfig.values[2] + level * battleConfig.values[14] - combatant.height * 110 / 100) * (battleConfig.values[13] + level * battleConfig.values[15]) * (damageRoll + 85) / 10000;
                } else {
                    damage = (player.width * 110 / 100 + battleConfig.values[2] + level * battleConfig.values[14] - combatant.height) * (battleConfig.values[13] + level * battleConfig.values[15]) * (damageRoll + 85) / 10000;
                }
            } else if (combatant.locked) {
                damage = (player.width + battleConfig.values[2] + level * battleConfig.values[14] - combatant.height * 110 / 100) * (battleConfig.values[13] + level * battleConfig.values[15]) * (damageRoll + 85) / 10000;
            } else {
                damage = (player.width + battleConfig.values[2] + level * battleConfig.values[14] - combatant.height) * (battleConfig.values[13] + level * battleConfig.values[15]) * (damageRoll + 85) / 10000;
            }
            System.out.println("预计总伤害：" + damage);
            // Negative damage becomes a floor of 1. Damage of exactly 0 still goes through the
            // multiplier and can end at 0.
            if (damage < 0) {
                combatant.rank = 1;
            } else {
                // A multiplier of 10 gives full damage. With the 60 above, 15 gives 90 and 5 gives
                // 30.
                combatant.rank = damage * damageMultiplier / 10;
                System.out.println("GlobalControl.game_switches[334] = " + GameState.switches[334]);
                if (player.level == 0 && GameState.switches[334]) {
                    System.out.println("宁采臣50%伤害");
                    combatant.rank = combatant.rank * 15 / 10;
                }
                System.out.println("该次伤害公式：" + damage + " * " + damageMultiplier + " / 10");
                System.out.println("该次伤害：" + combatant.rank);
                // When value is 3 the formula result is replaced by a fixed 2000 + level * 1000,
                // so level 2 gives 4000. It keeps the same 15/10 boost as the case above.
                if (battleConfig.value == 3) {
                    if (player.level == 0 && GameState.switches[334]) {
                        combatant.rank = (2000 + level * 1000) * 15 / 10;
                    } else {
                        combatant.rank = 2000 + level * 1000;
                    }
                }
            }
            int criticalChance = player.power;
            System.out.println("暴击率：" + player.power);
            if (GraphicsUtil.randomInRange(0, 99) < criticalChance) {
                critical = true;
                System.out.println("暴击了！！！");
                // A critical hit doubles the final damage, after the fixed override.
                combatant.rank <<= 1;
                System.out.println("最终伤害：" + combatant.rank);
            } else {
                System.out.println("没暴击！！！");
                System.out.println("最终伤害：" + combatant.rank);
                critical = false;
            }
            // Only a non-negative amount is subtracted, and x never goes below 0.
            iArray[1] = combatant.rank;
            if (iArray[1] < 0) {
                iArray[1] = 0;
            }
            combatant.x -= iArray[1];
            if (combatant.x <= 0) {
                combatant.x = 0;
            }
        } else {
            iArray[1] = -1;
        }
        iArray[2] = combatant.machine.originX;
        iArray[3] = combatant.machine.originY;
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
     * machine is active, the action is finished, the target has no pending effect records and
     * delayTurns is 0.
     */
    private void applyBattleEffects(Combatant combatant) {
        if (player.machine.finished) {
            player.move();
            player.machine.active = true;
        }
        int n = action.player.size();
        for (int i = 0; i < n; ++i) {
            int[] iArray = action.player.get(i);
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
        if (player.machine.active && action.finished && !hasPendingEffects(combatant) && delayTurns == 0) {
            battleWon = true;
            isPlaying = false;
            endDelay = 5;
            // The action is dropped once the turn ends, so this must not run again until a new
            // action is set.
            action = null;
            player.machine.active = false;
            collisionPending = false;
        }
    }

    private void updateStatuses(Combatant combatant) {
        // Removing an entry shifts the later ones down, so i is stepped back to recheck the same
        // slot.
        for (int i = 0; i < combatant.inventory.size(); ++i) {
            if (Assets.statusDefs[((Integer) combatant.inventory.get(i)).intValue()].cleared) {
                combatant.damage[((Integer) combatant.inventory.get(i)).intValue()] = 0;
                combatant.hitFlags[((Integer) combatant.inventory.get(i)).intValue()] = false;
                combatant.inventory.removeAt(i);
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
                    int randomChance = GraphicsUtil.randomInRange(1, 100);
                    if (randomChance > 50 && GraphicsUtil.randomInRange(1, 100) <= Assets.statusGroups[0].values[9]) {
                        // hitFlags keeps the stat bonuses and the inventory entry from being added
                        // twice. A repeat hit only refreshes damage.
                        if (!combatant.hitFlags[i]) {
                            combatant.hitFlags[i] = true;
                            TitleScene.applyStatModifiers(combatant, i, true);
                            combatant.inventory.add(new Integer(i));
                        }
                        combatant.damage[i] = Assets.statusDefs[i].value;
                        combatant.kind = 1;
                        combatant.label = Assets.statusDefs[i].label;
                    }
                    break;
                }
                case 2: {
                    if (GraphicsUtil.randomInRange(1, 100) > Assets.statusGroups[0].values[9]) break;
                    if (!combatant.hitFlags[i]) {
                        combatant.hitFlags[i] = true;
                        TitleScene.applyStatModifiers(combatant, i, true);
                        combatant.inventory.add(new Integer(i));
                    }
                    combatant.damage[i] = Assets.statusDefs[i].value;
                    combatant.kind = 1;
                    combatant.label = Assets.statusDefs[i].label;
                    break;
                }
            }
        }
    }

    /**
     * Applies battleConfig.data to one combatant, one slot per status index. -1 strips the status
     * and 1 tries to inflict it. The data must not be longer than hitFlags, damage or the status
     * tables.
     */
    private void processAbnormalStates(Combatant combatant) {
        System.out.println("异常状态!!!!!!");
        int i = 0;
        while (i < combatant.inventory.size()) {
            System.out.println("当前状态:" + Assets.statusDefs[((Integer) combatant.inventory.get(i)).intValue()].label);
            if (Assets.statusDefs[((Integer) combatant.inventory.get(i)).intValue()].cleared) {
                combatant.damage[((Integer) combatant.inventory.get(i)).intValue()] = 0;
                combatant.hitFlags[((Integer) combatant.inventory.get(i)).intValue()] = false;
                combatant.inventory.removeAt(i);
                --i;
            }
            ++i;
        }
        System.out.println("异常状态的数量是:" + battleConfig.data.length);
        int i2 = 0;
        while (i2 < battleConfig.data.length) {
            System.out.println("附加状态的问题:" + battleConfig.data[i2]);
            switch (battleConfig.data[i2]) {
                case -1: {
                    if (combatant.hitFlags[i2]) {
                        // This removes by value, not by position, so the Integer is matched by
                        // equality.
                        combatant.inventory.remove(new Integer(i2));
                        combatant.hitFlags[i2] = false;
                        TitleScene.applyStatModifiers(combatant, i2, false);
                    }
                    combatant.damage[i2] = 0;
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
                                randomChance = GraphicsUtil.randomInRange(1, 100);
                                if (randomChance > 50 && GraphicsUtil.randomInRange(1, 100) <= battleConfig.values[9]) {
                                    if (!combatant.hitFlags[i2]) {
                                        combatant.hitFlags[i2] = true;
                                        TitleScene.applyStatModifiers(combatant, i2, true);
                                        combatant.inventory.add(new Integer(i2));
                                    }
                                    combatant.damage[i2] = Assets.statusDefs[i2].value;
                                    combatant.kind = 1;
                                    combatant.label = Assets.statusDefs[i2].label;
                                }
                                break;
                            }
                            case 2: {
                                System.out.println("状态目中率为:" + battleConfig.values[9]);
                                if (GraphicsUtil.randomInRange(1, 100) > battleConfig.values[9]) break;
                                if (!combatant.hitFlags[i2]) {
                                    combatant.hitFlags[i2] = true;
                                    TitleScene.applyStatModifiers(combatant, i2, true);
                                    combatant.inventory.add(new Integer(i2));
                                }
                                combatant.damage[i2] = Assets.statusDefs[i2].value;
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
                    randomChance = GraphicsUtil.randomInRange(1, 100);
                    if (randomChance > battleConfig.values[9]) break;
                    if (!combatant.hitFlags[i2]) {
                        combatant.hitFlags[i2] = true;
                        TitleScene.applyStatModifiers(combatant, i2, true);
                        combatant.inventory.add(new Integer(i2));
                    }
                    combatant.damage[i2] = Assets.statusDefs[i2].value;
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
        while (i < combatant.inventory.size()) {
            if (Assets.statusDefs[((Integer) combatant.inventory.get(i)).intValue()].cleared) {
                combatant.damage[((Integer) combatant.inventory.get(i)).intValue()] = 0;
                combatant.hitFlags[((Integer) combatant.inventory.get(i)).intValue()] = false;
                combatant.inventory.removeAt(i);
                --i;
            }
            ++i;
        }
        for (int i2 = 0; i2 < selectedItem.bytes.length; ++i2) {
            switch (selectedItem.bytes[i2]) {
                case -1: {
                    if (combatant.hitFlags[i2]) {
                        combatant.inventory.remove(new Integer(i2));
                        combatant.hitFlags[i2] = false;
                        TitleScene.applyStatModifiers(combatant, i2, false);
                    }
                    combatant.damage[i2] = 0;
                    break;
                }
                case 1: {
                    int randomChance;
                    if (combatant.mode == 1) {
                        switch (combatant.frames[i2]) {
                            // Here frames 0 does not resist. It applies at the plain ints[9]
                            // chance, unlike the other two passes.
                            case 0: {
                                randomChance = GraphicsUtil.randomInRange(1, 100);
                                int modifier = selectedItem.modifier;
                                if (randomChance > selectedItem.ints[9]) break;
                                if (!combatant.hitFlags[i2]) {
                                    combatant.hitFlags[i2] = true;
                                    TitleScene.applyStatModifiers(combatant, i2, true);
                                    combatant.inventory.add(new Integer(i2));
                                }
                                combatant.damage[i2] = Assets.statusDefs[i2].value;
                                combatant.kind = 1;
                                combatant.label = Assets.statusDefs[i2].label;
                                break;
                            }
                            case 1: {
                                randomChance = GraphicsUtil.randomInRange(1, 100);
                                if (randomChance > 50 && GraphicsUtil.randomInRange(1, 100) <= selectedItem.ints[9]) {
                                    int modifier = selectedItem.modifier;
                                    if (!combatant.hitFlags[i2]) {
                                        combatant.hitFlags[i2] = true;
                                        TitleScene.applyStatModifiers(combatant, i2, true);
                                        combatant.inventory.add(new Integer(i2));
                                    }
                                    combatant.damage[i2] = Assets.statusDefs[i2].value;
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
                    randomChance = GraphicsUtil.randomInRange(1, 100);
                    int modifier = selectedItem.modifier;
                    if (randomChance > selectedItem.ints[9]) break;
                    System.out.println("玩家中状态");
                    if (!combatant.hitFlags[i2]) {
                        combatant.hitFlags[i2] = true;
                        TitleScene.applyStatModifiers(combatant, i2, true);
                        combatant.inventory.add(new Integer(i2));
                    }
                    combatant.damage[i2] = Assets.statusDefs[i2].value;
                }
            }
        }
    }

    // Adds (or removes) the stat bonuses of the given status effect.
    private static void applyStatModifiers(Combatant combatant, int n, boolean bl) {
        // Apply and remove must use the same statusDefs values, or the stats drift. The hitFlags
        // checks keep the calls paired one to one.
        if (bl) {
            combatant.width += Assets.statusDefs[n].values[2];
            combatant.height += Assets.statusDefs[n].values[3];
            combatant.speed += Assets.statusDefs[n].values[4];
            combatant.power += Assets.statusDefs[n].values[5];
            combatant.defense += Assets.statusDefs[n].values[6];
            combatant.agility += Assets.statusDefs[n].values[7];
        } else {
            combatant.width -= Assets.statusDefs[n].values[2];
            combatant.height -= Assets.statusDefs[n].values[3];
            combatant.speed -= Assets.statusDefs[n].values[4];
            combatant.power -= Assets.statusDefs[n].values[5];
            combatant.defense -= Assets.statusDefs[n].values[6];
            combatant.agility -= Assets.statusDefs[n].values[7];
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
     * Multi-target version of applyBattleEffects. Combatants with x at 0 or below are skipped for
     * recovery and effect ticking. delayTurns is set only if at least one target is still alive.
     */
    private void runBattleTurn(Combatant[] combatantArray) {
        if (player.machine.finished) {
            player.move();
            player.machine.active = true;
        }
        int n = action.player.size();
        for (int i = 0; i < n; ++i) {
            int[] iArray = action.player.get(i);
            for (int j = 0; j < combatantArray.length; ++j) {
                if (combatantArray[j].x <= 0) continue;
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
            if (combatantArray[i].x <= 0) continue;
            tickEffects(combatantArray[i]);
        }
        updateHitEffect();
        // Any target still holding an effect record keeps the turn open.
        if (player.machine.active && action.finished && !TitleScene.anyHasPendingEffects(combatantArray) && delayTurns == 0) {
            battleWon = true;
            isPlaying = false;
            endDelay = 5;
            action = null;
            player.machine.active = false;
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
     * Heals by a share of the unit's first computed stat, then caps x and y at that unit's limits.
     * The record added to stats holds the amount before the n/10 scaling.
     */
    private void applyRecovery(int n, Combatant combatant) {
        int[] iArray = new int[3];
        // Example: a base of 500 with values[20] 20, values[21] 5 and level 2 gives 30 percent,
        // which is 150.
        iArray[1] = GameState.units[combatant.level].computeAllStats()[0] * (battleConfig.values[20] + battleConfig.values[21] * level) / 100;
        // Randomised to 90..110 percent, so 150 becomes 135..165.
        iArray[1] = GraphicsUtil.randomInRange(iArray[1] * 90 / 100, iArray[1] * 110 / 100);
        // n is in tenths, so 10 gives the full amount and 5 gives half.
        combatant.x += iArray[1] * n / 10;
        iArray[2] = 0;
        combatant.stats.add(iArray);
        // Mode 0 caps against computed stats, and other modes cap against unitTable limits. y is
        // capped even though only x changes here.
        if (combatant.mode == 0) {
            if (combatant.x > GameState.units[combatant.level].computeAllStats()[0]) {
                combatant.x = GameState.units[combatant.level].computeAllStats()[0];
            }
            if (combatant.y > GameState.units[combatant.level].computeAllStats()[1]) {
                combatant.y = GameState.units[combatant.level].computeAllStats()[1];
            }
        } else {
            if (combatant.x > Assets.unitTable[combatant.level].limits[0]) {
                combatant.x = Assets.unitTable[combatant.level].limits[0];
            }
            if (combatant.y > Assets.unitTable[combatant.level].limits[1]) {
                combatant.y = Assets.unitTable[combatant.level].limits[1];
            }
        }
    }
}
