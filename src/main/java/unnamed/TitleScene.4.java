package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Holds both sides' fighters and runs item selection, targeting, effect application and attack
 * animation for a battle.
 */
public final class TitleScene implements Drawable {

    private int phase;
    private Fighter player;
    private Fighter selectedUnit;
    private int targetIndex;
    private Fighter[] units;
    private Fighter[] enemies;
    private Image attackIcon;
    private Image frameImage;
    private Image iconImage;
    private Image dodgeImage;
    private Image iconImage2;
    private String statusText;
    private Image backgroundImage;
    private Image shadowImage;
    private boolean actionEnded;
    private byte phase2;
    private boolean collisionPending = false;
    private Menu actionTable;
    private boolean confirmed;
    private boolean autoBattle;
    private LevelData selectedItem;
    private Inventory battleConfig;
    private Sprite2 action;
    private int elapsedTicks;
    private int coinReward;
    private Vector effectList;
    private int gridX;
    private int gridY;
    private Image barFillA;
    private Image auxImage;
    private int nextState;
    private int animDelay;
    private int delayTurns;
    private boolean escapeFlag;
    private boolean battleWon;
    private boolean battleOver;
    private int cooldown;
    private boolean isPlaying;
    private int columnCount;
    private int cursorRow2;
    private int cursorIndex;
    private Vector cellList;
    private int cellCount;

    /**
     * Applies the selected item to one fighter once, then waits for its effects to drain before
     * moving to state 11.
     */
    private void actUnit(final Fighter fighter) {
        // This block runs only while the machine is idle and finished. Setting machine.active at
        // its end keeps the item from being applied again on later ticks until completion clears
        // it.
        if (!this.player.machine.active && this.player.machine.finished) {
            this.player.move();
            if (this.selectedItem.loop && fighter.mode == 0) {
                // The cursor cell is found row-major: with columnCount 4, cursorRow2 2 and
                // cursorIndex 1, the index is 9. Slot 0 of that cell indexes GameState.counts,
                // which is decremented before the list is rebuilt.
                final int[] array = (int[]) this.cellList
                        .elementAt(this.cursorIndex + this.cursorRow2 * this.columnCount);
                final int[] unitCounts = GameState.counts;
                final int n = array[0];
                unitCounts[n]--;
                this.buildItemList();
            }
            final int[] array2;
            (array2 = new int[3])[1] = (this.selectedItem.ints[0]
                    + GameState.unitDefs[fighter.level].getStats()[0])
                    * this.selectedItem.ints[14] / 100;
            array2[2] = 0;
            if (array2[1] > 0) {
                fighter.stats.loadStats(array2);
                this.autoBattle = true;
            }
            final int[] array3;
            (array3 = new int[3])[1] = (this.selectedItem.ints[1]
                    + GameState.unitDefs[fighter.level].getStats()[1])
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
                fighter.stats.loadStats(array3);
            }
            final int[] array4;
            (array4 = new int[3])[1] = this.selectedItem.ints[22];
            array4[2] = 1;
            if (array4[1] > 0) {
                if (this.autoBattle) {
                    array4[0] = MathUtil.randomInRange(4, 8);
                    this.autoBattle = false;
                }
                fighter.stats.loadStats(array4);
            }
            final Fighter fighter2 = fighter;
            // The same amounts are added directly to x and y, then capped below. Both modes
            // compute the amount from GameState.unitDefs.
            fighter2.x += (this.selectedItem.ints[0]
                    + GameState.unitDefs[fighter2.level].getStats()[0]) * this.selectedItem.ints[14]
                    / 100;
            final Fighter fighter3 = fighter;
            fighter3.y += (this.selectedItem.ints[1]
                    + GameState.unitDefs[fighter3.level].getStats()[1]) * this.selectedItem.ints[15]
                    / 100;
            final Fighter fighter4 = fighter;
            fighter4.range += this.selectedItem.ints[22];
            // Mode 0 caps at GameState.unitDefs and also caps range at 300. Other modes cap x and
            // y at GameData.unitTypes maxStats and leave range uncapped.
            if (fighter.mode == 0) {
                if (fighter.x > GameState.unitDefs[fighter.level].getStats()[0]) {
                    fighter.x = GameState.unitDefs[fighter.level].getStats()[0];
                }
                if (fighter.y > GameState.unitDefs[fighter.level].getStats()[1]) {
                    fighter.y = GameState.unitDefs[fighter.level].getStats()[1];
                }
                if (fighter.range > 300) {
                    fighter.range = 300;
                }
            } else {
                if (fighter.x > GameData.unitTypes[fighter.level].maxStats[0]) {
                    fighter.x = GameData.unitTypes[fighter.level].maxStats[0];
                }
                if (fighter.y > GameData.unitTypes[fighter.level].maxStats[1]) {
                    fighter.y = GameData.unitTypes[fighter.level].maxStats[1];
                }
            }
            // A nonzero ints[14] deactivates the fighter and snaps it back to its start position.
            if (this.selectedItem.ints[14] != 0) {
                fighter.active = false;
                fighter.machine.setPosition(fighter.startX, fighter.startY);
                fighter.move();
            }
            this.player.machine.active = true;
        }
        this.tickEffects(fighter);
        // Attached states are skipped while collisionPending is set; completion clears it.
        if (!this.collisionPending) {
            this.processAttachedStates(fighter);
        }
        // Completion waits until the item has been applied and the fighter has no effects left.
        // Targets of kind 1 or 2 also end the battle.
        if (this.player.machine.active && !hasPendingEffects(fighter)) {
            this.nextState = 11;
            this.player.machine.active = false;
            if (fighter.kind == 1 || fighter.kind == 2) {
                this.battleOver = true;
            }
            this.collisionPending = false;
        }
    }

    /**
     * Group form of actUnit; which fighters are affected depends on whether ints[17] is nonzero.
     */
    private void actUnits(final Fighter[] array) {
        if (!this.player.machine.active && this.player.machine.finished) {
            this.player.move();
            if (this.selectedItem.loop) {
                final int[] array2 = (int[]) this.cellList
                        .elementAt(this.cursorIndex + this.cursorRow2 * this.columnCount);
                final int[] unitCounts = GameState.counts;
                final int n = array2[0];
                unitCounts[n]--;
                this.buildItemList();
            }
            int[] array3 = new int[3];
            for (int i = 0; i < array.length; ++i) {
                // With a nonzero ints[17], only active fighters are affected. Each one gets the x
                // and y bonus but no range bonus, and is always deactivated and reset to its start
                // position.
                if (this.selectedItem.ints[17] != 0) {
                    if (array[i].active) {
                        array3[1] = (this.selectedItem.ints[0]
                                + GameState.unitDefs[array[i].level].getStats()[0])
                                * this.selectedItem.ints[14] / 100;
                        array3[2] = 0;
                        if (array3[1] > 0) {
                            array[i].stats.loadStats(array3);
                            this.autoBattle = true;
                        }
                        (array3 = new int[3])[1] = (this.selectedItem.ints[1]
                                + GameState.unitDefs[array[i].level].getStats()[1])
                                * this.selectedItem.ints[15] / 100;
                        array3[2] = 1;
                        if (array3[1] > 0) {
                            if (this.autoBattle) {
                                array3[0] = MathUtil.randomInRange(4, 8);
                                this.autoBattle = false;
                            }
                            array[i].stats.loadStats(array3);
                        }
                        final Fighter fighter = array[i];
                        fighter.x += (this.selectedItem.ints[0]
                                + GameState.unitDefs[array[i].level].getStats()[0])
                                * this.selectedItem.ints[14] / 100;
                        final Fighter fighter2 = array[i];
                        fighter2.y += (this.selectedItem.ints[1]
                                + GameState.unitDefs[array[i].level].getStats()[1])
                                * this.selectedItem.ints[15] / 100;
                        if (array[i].mode == 0) {
                            if (array[i].x > GameState.unitDefs[array[i].level].getStats()[0]) {
                                array[i].x = GameState.unitDefs[array[i].level].getStats()[0];
                            }
                            if (array[i].y > GameState.unitDefs[array[i].level].getStats()[1]) {
                                array[i].y = GameState.unitDefs[array[i].level].getStats()[1];
                            }
                        } else {
                            if (array[i].x > GameData.unitTypes[array[i].level].maxStats[0]) {
                                array[i].x = GameData.unitTypes[array[i].level].maxStats[0];
                            }
                            if (array[i].y > GameData.unitTypes[array[i].level].maxStats[1]) {
                                array[i].y = GameData.unitTypes[array[i].level].maxStats[1];
                            }
                        }
                        array[i].active = false;
                        array[i].machine.setPosition(array[i].startX, array[i].startY);
                        array[i].move();
                    }
                } else if (!array[i].active) {
                    array3[1] = (this.selectedItem.ints[0]
                            + GameState.unitDefs[array[i].level].getStats()[0])
                            * this.selectedItem.ints[14] / 100;
                    array3[2] = 0;
                    if (array3[1] > 0) {
                        array[i].stats.loadStats(array3);
                        this.autoBattle = true;
                    }
                    final int[] array6;
                    (array6 = new int[3])[1] = (this.selectedItem.ints[1]
                            + GameState.unitDefs[array[i].level].getStats()[1])
                            * this.selectedItem.ints[15] / 100;
                    array6[2] = 1;
                    if (array6[1] > 0) {
                        if (this.autoBattle) {
                            array6[0] = MathUtil.randomInRange(4, 8);
                            this.autoBattle = false;
                        }
                        array[i].stats.loadStats(array6);
                    }
                    (array3 = new int[3])[1] = this.selectedItem.ints[22];
                    array3[2] = 1;
                    if (array3[1] > 0) {
                        if (this.autoBattle) {
                            array3[0] = MathUtil.randomInRange(4, 8);
                            this.autoBattle = false;
                        }
                        array[i].stats.loadStats(array3);
                    }
                    final Fighter fighter3 = array[i];
                    fighter3.x += (this.selectedItem.ints[0]
                            + GameState.unitDefs[array[i].level].getStats()[0])
                            * this.selectedItem.ints[14] / 100;
                    final Fighter fighter4 = array[i];
                    fighter4.y += (this.selectedItem.ints[1]
                            + GameState.unitDefs[array[i].level].getStats()[1])
                            * this.selectedItem.ints[15] / 100;
                    final Fighter fighter5 = array[i];
                    fighter5.range += this.selectedItem.ints[22];
                    if (array[i].mode == 0) {
                        if (array[i].x > GameState.unitDefs[array[i].level].getStats()[0]) {
                            array[i].x = GameState.unitDefs[array[i].level].getStats()[0];
                        }
                        if (array[i].y > GameState.unitDefs[array[i].level].getStats()[1]) {
                            array[i].y = GameState.unitDefs[array[i].level].getStats()[1];
                        }
                        if (array[i].range > 300) {
                            array[i].range = 300;
                        }
                    } else {
                        if (array[i].x > GameData.unitTypes[array[i].level].maxStats[0]) {
                            array[i].x = GameData.unitTypes[array[i].level].maxStats[0];
                        }
                        if (array[i].y > GameData.unitTypes[array[i].level].maxStats[1]) {
                            array[i].y = GameData.unitTypes[array[i].level].maxStats[1];
                        }
                    }
                }
            }
            this.player.machine.active = true;
        }
        for (int j = 0; j < array.length; ++j) {
            // With a nonzero ints[14], every fighter is ticked; otherwise only those with positive
            // x are.
            if (this.selectedItem.ints[14] != 0) {
                this.tickEffects(array[j]);
            } else if (array[j].x > 0) {
                this.tickEffects(array[j]);
            }
        }
        // Unlike the single-target path, completion here neither sets battleOver nor clears
        // collisionPending.
        if (this.player.machine.active && !anyHasPendingEffects(array)) {
            this.nextState = 11;
            this.player.machine.active = false;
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
                        if (KeyInput.consumeKey(49184)) {
                            // The confirm only counts as a use if the item would change something.
                            // Either the target is already at its x cap or the item adds no x, the
                            // same holds for y, the range is already 300 or no range is added, and
                            // ints[17] is not positive; when all of these are true the flow goes
                            // to state 32 instead and nothing is used.
                            if (((this.units[this.targetIndex].x == GameState.unitDefs[this.units[this.targetIndex].level].getStats()[0] || (this.selectedItem.ints[0] <= 0 && this.selectedItem.ints[14] <= 0)) && (this.units[this.targetIndex].y == GameState.unitDefs[this.units[this.targetIndex].level].getStats()[1] || (this.selectedItem.ints[1] <= 0 && this.selectedItem.ints[15] <= 0)) && (this.selectedItem.ints[22] <= 0 || this.units[this.targetIndex].range == 300) && this.selectedItem.ints[17] <= 0)) {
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
                        if (KeyInput.consumeKey(65536)) {
                            this.actionEnded = true;
                            this.selectedUnit = this.player;
                            this.nextState = 26;
                            return;
                        }
                        break;
                    }
                    case 3: {
                        boolean b = false;
                        // Only fighters with positive x are checked; any one that would gain
                        // something allows the use.
                        for (int i = 0; i < this.units.length; ++i) {
                            if (this.units[i].x > 0) {
                                if (this.units[i].x != GameState.unitDefs[this.units[i].level].getStats()[0] && (this.selectedItem.ints[0] > 0 || this.selectedItem.ints[14] > 0)) {
                                    b = true;
                                }
                                if (this.units[i].y != GameState.unitDefs[this.units[i].level].getStats()[1] && (this.selectedItem.ints[1] > 0 || this.selectedItem.ints[15] > 0)) {
                                    b = true;
                                }
                                if (this.selectedItem.ints[22] > 0 && this.units[i].range != 300) {
                                    b = true;
                                }
                                if (this.selectedItem.ints[17] > 0) {
                                    b = true;
                                }
                            }
                        }
                        if (KeyInput.consumeKey(49184)) {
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
                        if (KeyInput.consumeKey(65536)) {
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
                        if (KeyInput.consumeKey(49184)) {
                            this.player.rest();
                            this.phase2 = 2;
                            if (this.selectedItem.ints[8] == 4) {
                                this.escapeFlag = true;
                            }
                            this.nextState = 14;
                        }
                        if (KeyInput.consumeKey(65536)) {
                            this.actionEnded = true;
                            this.nextState = 26;
                            return;
                        }
                        break;
                    }
                    case 5: {
                        if (KeyInput.consumeKey(49184)) {
                            this.confirmed = false;
                            this.player.rest();
                            this.phase2 = 2;
                            if (this.selectedItem.ints[8] == 4) {
                                this.escapeFlag = true;
                            }
                            this.nextState = 14;
                        }
                        if (KeyInput.consumeKey(65536)) {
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
                    // Draws random indices until it finds an enemy with positive x, so at least
                    // one such enemy must exist or this never ends.
                    while (this.enemies[this.targetIndex].x <= 0) {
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
                    // positive x must exist.
                    while (this.units[this.targetIndex].x <= 0) {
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
            // Dispatch uses battleConfig.actionCode, not selectedItem.type. Cases 1 to 3 act on
            // the user's own side and 4 and 5 on the opposing side, with single and group
            // variants.
            if ((this.battleConfig.actionCode & 0xF0) == 0x10 || (this.battleConfig.actionCode & 0xF0) == 0x20) {
                switch (this.battleConfig.actionCode & 0xF) {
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
        } else if ((this.battleConfig.actionCode & 0xF0) == 0x10 || (this.battleConfig.actionCode & 0xF0) == 0x20) {
            switch (this.battleConfig.actionCode & 0xF) {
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
    private void playSingleTarget(final Fighter fighter) {
        // battleWon marks that the previous action finished. The first call of a new action clears
        // the leftover score.
        if (this.battleWon) {
            this.player.score = 0;
            this.battleWon = false;
        }
        if (this.player.machine.finished) {
            this.player.move();
            this.player.machine.active = true;
        }
        for (int size = this.action.player.size(), i = 0; i < size; ++i) {
            final int[] frame = this.action.player.getFrame(i);
            if (this.player.mode == 0) {
                // Every frame the action holds is applied on each call. In modes other than 0,
                // frame[2] also shifts the target's x.
                fighter.machine.setPosition(fighter.startX + frame[0], fighter.startY + frame[1]);
            } else {
                fighter.machine.setPosition(fighter.startX + frame[0] + frame[2],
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
        // run out. cooldown is then set to 5 and all per-action flags reset.
        if (!hasQueuedHits(fighter) && this.player.machine.active && this.action.finished
                && this.delayTurns == 0) {
            this.player.score = 0;
            if (fighter.kind == 1 || fighter.kind == 2) {
                this.battleOver = true;
            }
            this.battleWon = true;
            this.isPlaying = false;
            this.cooldown = 5;
            this.action = null;
            this.player.machine.active = false;
            this.collisionPending = false;
        }
    }

    /**
     * Group form of playSingleTarget, with either one track per target or one shared track.
     */
    private void playGroupTarget(final Fighter[] array) {
        System.out.println("全体魔法");
        if (this.battleWon) {
            this.player.score = 0;
            this.battleWon = false;
        }
        if (this.player.machine.finished) {
            this.player.move();
            this.player.machine.active = true;
        }
        if (this.action.multi) {
            // Track i drives target i, so players must not be longer than the target array. Only
            // tracks whose delay has reached 0 or less run.
            for (int i = 0; i < this.action.players.length; ++i) {
                if (this.action.delays[i] <= 0) {
                    for (int size = this.action.players[i].size(), j = 0; j < size; ++j) {
                        final int[] frame = this.action.players[i].getFrame(j);
                        if (this.player.mode == 0) {
                            array[i].machine.setPosition(array[i].startX + frame[0],
                                    array[i].startY + frame[1]);
                        } else {
                            array[i].machine.setPosition(array[i].startX + frame[0] + frame[2],
                                    array[i].startY + frame[1]);
                        }
                        // Targets with x of 0 or less are still moved but take no hits and set no
                        // delay.
                        if (array[i].x > 0) {
                            if (frame[2] - 10 > 0) {
                                this.attackEnemy(frame[2] - 10, array[i]);
                                sendState(this.player);
                            }
                            if (frame[3] - 10 > 0) {
                                this.delayTurns = frame[3] - 10;
                                this.animDelay = 0;
                            }
                        }
                    }
                    this.advanceRightProjectiles(array[i]);
                    this.advanceLeftProjectiles(this.player);
                    this.updateHitEffect();
                    if (!this.collisionPending && this.player.score > 0) {
                        this.collisionPending = true;
                        this.processGroupAbnormalStates(array);
                    }
                }
            }
        } else {
            // A single track drives all targets, with the same offsets for each and no frame[2]
            // shift in any mode.
            for (int size2 = this.action.player.size(), k = 0; k < size2; ++k) {
                final int[] frame2 = this.action.player.getFrame(k);
                for (int l = 0; l < array.length; ++l) {
                    array[l].machine.setPosition(array[l].startX + frame2[0],
                            array[l].startY + frame2[1]);
                    if (array[l].x > 0) {
                        if (frame2[2] - 10 > 0) {
                            this.attackEnemy(frame2[2] - 10, array[l]);
                            sendState(this.player);
                        }
                        if (frame2[3] - 10 > 0) {
                            this.delayTurns = frame2[3] - 10;
                            this.animDelay = 0;
                        }
                    }
                }
            }
            for (int n = 0; n < array.length; ++n) {
                this.advanceRightProjectiles(array[n]);
            }
            this.advanceLeftProjectiles(this.player);
            this.updateHitEffect();
            if (!this.collisionPending && this.player.score > 0) {
                this.collisionPending = true;
                this.processGroupAbnormalStates(array);
            }
        }
        if (!anyHasQueuedHits(array) && this.player.machine.active && this.action.finished
                && this.delayTurns == 0) {
            // Any target of kind 1 or 2 in the group ends the battle.
            for (int n2 = 0; n2 < array.length; ++n2) {
                if (array[n2].kind == 1 || array[n2].kind == 2) {
                    this.battleOver = true;
                }
            }
            this.battleWon = true;
            this.isPlaying = false;
            this.cooldown = 5;
            this.action = null;
            this.player.machine.active = false;
            this.collisionPending = false;
        }
    }
}
