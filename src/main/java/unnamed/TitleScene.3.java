package unnamed;

import cn.com.garrevel.GameMIDlet;
import cn.com.garrevel.GameScreen;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Battle scene: runs unit actions, tallies rewards and level-ups, then hands the screen back to
 * host2.
 */
public final class TitleScene implements Renderable
{
    private Animation host;
    private Renderable host2;
    private byte subState;
    private int elapsedTicks;
    private int nextState;
    public static ClearableSlots gameFlags;
    private Image hudImage;
    private int[] actorSpeeds;
    private int cellCount;
    private Vector cellList;
    private MapData selectedItem;
    private RecordData battleConfig;
    private Image iconImage;
    private int columnCount;
    private int cursorRow2;
    private int cursorIndex;
    private int gridX;
    private AnimatedSprite action;
    private Image backgroundImage;
    private Image shadowImage;
    private int popupType;
    private Image attackIcon;
    private Image frameImage;
    private Image auxImage;
    private int phase;
    private Combatant player;
    private Combatant selectedUnit;
    private int listOffset;
    private int cellCount2;
    private Combatant[] units;
    private FightMenu actionPanel;
    private BoxDrawer actionTable;
    private DialogBubble hudOverlay;
    private int delayCounter = 0;
    private boolean collisionPending = false;
    private int coinReward;
    private Vector dropList;
    private Vector[] actorQueues;
    private Vector effectList;
    private boolean[] actorSelected;
    private int animDelay;
    private int delayTurns;
    private int scrollStep;
    private int turnLimit;
    private boolean battleWon;
    private Combatant[] enemies;
    private boolean battleOver;
    private boolean bossDefeated;
    private boolean busy;
    private int currentUnitIndex;

    /**
     * Stops and closes the player, then restarts the stored track from the beginning. A trackId of
     * -1 means nothing is resumed.
     */
    private static void flushTurn()
    {
        GameState.music.stop();
        GameState.music.close();

        if (GameState.music.trackId == -1) {
            return;
        }

        GameState.music.play(GameState.music.trackId, GameState.music.looping);
    }

    private void updateUnitProgress()
    {
        if (!busy) {
            // update profile counters
            if (GameState.party[units[currentUnitIndex].level].level == 99) {
                UnitState unit = GameState.party[units[currentUnitIndex].level];
                unit.counter = unit.counter;
            } else {
                GameState.party[units[currentUnitIndex].level].counter += elapsedTicks;
            }

            // level up check
            while (GameState.party[units[currentUnitIndex].level].counter >= DataTables.heroes[units[currentUnitIndex].level].expTable[GameState.party[units[currentUnitIndex].level].level - 1] 
                && GameState.party[units[currentUnitIndex].level].level < DataTables.heroes[units[currentUnitIndex].level].maxLevel) {
                actorSelected[currentUnitIndex] = true;
                UnitState unit = GameState.party[units[currentUnitIndex].level];
                UnitState copy = unit;
                unit.level++;

                if (copy.level > DataTables.heroes[copy.index].maxLevel) {
                    copy.level = DataTables.heroes[copy.index].maxLevel;
                } else {
                    for (int i = 0; i < copy.stats.length; i++) {
                        copy.stats[i] = DataTables.heroes[copy.index].statTable[i][copy.level - 1];
                        copy.refreshStats();
                    }
                }

                GameState.party[units[currentUnitIndex].level].refreshStats();
                // Each level gained resets x to the first recomputed stat.
                units[currentUnitIndex].x = GameState.party[units[currentUnitIndex].level].computeAllStats()[0];

                actorQueues[currentUnitIndex] = new Vector();
                int[] ids = DataTables.heroes[units[currentUnitIndex].level].skillLevels;

                for (int i = 0; i < ids.length; i++) {
                    // A skill is queued only when it unlocks at the new level and tryAddTarget
                    // accepts it as not yet known.
                    if (ids[i] == GameState.party[units[currentUnitIndex].level].level
                        && tryAddTarget(GameState.party[units[currentUnitIndex].level], new Integer(DataTables.heroes[units[currentUnitIndex].level].skillIds[i]).intValue())) {
                        actorQueues[currentUnitIndex].addElement(new Integer(DataTables.heroes[units[currentUnitIndex].level].skillIds[i]));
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
            // Battle-only range values are written back to the party before the unit array is
            // dropped.
            GameState.party[units[i].level].mark = units[i].range;
        }

        popupType = 0;
        GameState.inBattle = false;
        host.waiting = true;
        // gameFlags is static, so it is cleared and set to null here. The next battle must supply
        // a new instance.
        gameFlags.clearSlots();
        gameFlags = null;
        flushTurn();
        units = null;
        enemies = null;
        actionPanel = null;
        System.gc();
        GameScreen.setScreen(host2);
        KeyState.reset();
    }

    /**
     * Adds value to the unit's list unless it is already there. Returns true only when it was
     * added, so an empty list always accepts.
     */
    private static boolean tryAddTarget(UnitState unit, int value)
    {
        int found = 0;

        for (int k = 0; k < unit.inventory.size(); k++) {
            int existing;

            if ((existing = ((Integer)unit.inventory.get(k)).intValue()) == value) {
                found = 1;
            }
        }

        if (found == 0) {
            unit.inventory.add(new Integer(value));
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
            TitleScene scene = this;

            for (int i = 0; i < scene.units.length; i++) {
                scene.restoreUnitStats(i);
            }

            TitleScene sceneB = scene;
            int total = 0;

            for (int i = 0; i < sceneB.enemies.length; i++) {
                total += DataTables.monsters[sceneB.enemies[i].level].exp;
            }

            // Flags 335 and 337 double the experience and coin totals independently.
            if (GameState.flags[335]) {
                sceneB.elapsedTicks = total << 1;
            } else {
                sceneB.elapsedTicks = total;
            }

            TitleScene sceneC = scene;
            int totalB = 0;

            for (int i = 0; i < sceneC.enemies.length; i++) {
                totalB += DataTables.monsters[sceneC.enemies[i].level].money;
            }

            if (GameState.flags[337]) {
                sceneC.coinReward = totalB << 1;
            } else {
                sceneC.coinReward = totalB;
            }

            // The coin total is paid out in steps of coinReward / turnLimit, at least 1: 250 over
            // 100 gives 2, 50 over 100 gives 0 and is raised to 1. turnLimit must not be zero.
            sceneC.scrollStep = sceneC.coinReward / sceneC.turnLimit;

            if (sceneC.scrollStep <= 0) {
                sceneC.scrollStep = 1;
            }

            TitleScene sceneD = scene;
            scene.dropList = new Vector();

            // drops are kept as (id, count) pairs
            for (int i = 0; i < sceneD.enemies.length; i++) {
                int[] dropIds = DataTables.monsters[sceneD.enemies[i].level].dropIds;

                for (int k = 0; k < dropIds.length; k++) {
                    if (DataTables.monsters[sceneD.enemies[i].level].dropEnabled[k]) {
                        new Random();
                        boolean dropped = false;

                        // A drop chance of zero in stats[13] means the drop always happens.
                        // Otherwise a roll from randomInRange(0, 100) must not exceed it.
                        if (DataTables.monsters[sceneD.enemies[i].level].stats[13] != 0) {
                            int roll = GraphicsUtil.randomInRange(0, 100);
                            System.out.println("概率掉落key = " + roll);
                            System.out.println("概率掉落 = " + DataTables.monsters[sceneD.enemies[i].level].stats[13]);

                            if (roll <= DataTables.monsters[sceneD.enemies[i].level].stats[13]) {
                                dropped = true;
                            }
                        } else {
                            System.out.println("绝对掉落");
                            dropped = true;
                        }

                        System.out.println("掉落结果 = " + dropped);

                        if (dropped) {
                            if (sceneD.dropList.size() == 0) {
                                sceneD.dropList.addElement(new Integer(dropIds[k]));
                                sceneD.dropList.addElement(new Integer(1));
                            }

                            for (int m = 0; m < sceneD.dropList.size() / 2; m++) {
                                if (((Integer)sceneD.dropList.elementAt(m << 1)).intValue() == dropIds[k]) {
                                    // Counts live at odd indexes. Inserting the new count after
                                    // the old one and then removing the old keeps the pair order:
                                    // [7,1] becomes [7,1,2], then [7,2].
                                    sceneD.dropList.insertElementAt(new Integer(((Integer)sceneD.dropList.elementAt((m << 1) + 1)).intValue() + 1), m * 2 + 2);
                                    sceneD.dropList.removeElementAt((m << 1) + 1);
                                    break;
                                }

                                // Reaching the last pair without a match appends a new (id, 1)
                                // pair.
                                if (m >= sceneD.dropList.size() / 2 - 1) {
                                    sceneD.dropList.addElement(new Integer(dropIds[k]));
                                    sceneD.dropList.addElement(new Integer(1));
                                }
                            }
                        }
                    }
                }
            }

            scene.buildRewardList();
            KeyState.reset();

            if (bossDefeated) {
                popupType = 5;
            }

            nextState = 17;
        } else {
            // Returns until every unit's animation is done, so this branch is re-entered each
            // frame until then.
            for (int i = 0; i < units.length; i++) {
                if (!units[i].machine.animationDone) {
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
                    GameMIDlet.commonPay.pay(BillingPanel.KEY_CODES[4]);
                }

                nextState = 31;
            }
        }
    }

    private void buildRewardList()
    {
        effectList = new Vector();

        for (int i = 0; i < enemies.length; i++) {
            int[] ids = DataTables.monsters[enemies[i].level].rewardIds;

            for (int j = 0; j < ids.length; j++) {
                if (DataTables.monsters[enemies[i].level].rewardEnabled[j]) {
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
        // x written back is floored at 1, so the unit is never stored at zero. y is floored at 0.
        if (units[index].x <= 0) {
            GameState.party[units[index].level].stats[0] = 1;
        } else {
            GameState.party[units[index].level].stats[0] = units[index].x;
        }

        if (units[index].y <= 0) {
            GameState.party[units[index].level].stats[1] = 0;
        } else {
            GameState.party[units[index].level].stats[1] = units[index].y;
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

        if (player.machine.animationDone) {
            player.move();
            player.machine.actionStarted = true;
        }

        if (action != null) {
            int count = action.player.hitCount();

            for (int i = 0; i < count; i++) {
                int[] info;

                // A value above 10 in info[2] marks a hit frame. A value above 10 in info[3] sets
                // delayTurns to the excess: 13 gives 3 turns of delay.
                if ((info = action.player.hitInfo(i))[2] - 10 > 0) {
                    applyDamage(actor);
                    sendState(player);
                }

                if (info[3] - 10 > 0) {
                    delayTurns = info[3] - 10;
                    animDelay = 0;
                }

                if (player.mode == 0) {
                    actor.machine.moveTo(actor.startX + info[0], actor.startY + info[1]);
                } else {
                    actor.machine.moveTo(actor.startX + info[0] + info[2], actor.startY + info[1]);
                }
            }

            advanceRightProjectiles(actor);
            advanceLeftProjectiles(player);
            updateHitEffect();

            // collisionPending lets attached states apply once per action, on the first frame that
            // scored a hit. It is cleared when the action ends.
            if (!collisionPending && player.score > 0) {
                collisionPending = true;

                int skillId = selectedItem.skillId;

                processAttachedStates(actor);
            }

            // The action ends only when every queued hit is drained, the move has started, the
            // animation is finished and no delay remains.
            if (!hasQueuedHits(actor) && player.machine.actionStarted && action.finished && delayTurns == 0) {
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
                player.machine.actionStarted = false;
                collisionPending = false;
            }
        } else {
            advanceRightProjectiles(actor);

            if (player.machine.actionStarted && !hasQueuedHits(actor)) {
                battleWon = true;
                nextState = 11;
                player.machine.actionStarted = false;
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
            if (player.machine.animationDone) {
                player.move();
                player.machine.actionStarted = true;
            }

            if (action.multi) {
                // In multi mode player track i drives actors[i], so actors must be at least as
                // long as action.players. A track starts only once its delay has run out.
                for (int i = 0; i < action.players.length; i++) {
                    if (action.delays[i] <= 0) {
                        // Targets at x <= 0 take no hits, but their projectiles still advance.
                        if (actors[i].x > 0) {
                            int partCount = action.getPartFrame(i);

                            for (int j = 0; j < partCount; j++) {
                                int[] info = action.getPartBounds(j, i);

                                if (actors[i].x > 0) {
                                    if (info[2] - 10 > 0) {
                                        applyDamage(actors[i]);
                                        sendState(player);
                                    }

                                    if (info[3] - 10 > 0) {
                                        delayTurns = info[3] - 10;
                                        animDelay = 0;
                                    }

                                    if (player.mode == 0) {
                                        actors[i].machine.moveTo(actors[i].startX + info[0], actors[i].startY + info[1]);
                                    } else {
                                        actors[i].machine.moveTo(actors[i].startX + info[0] + info[2], actors[i].startY + info[1]);
                                    }
                                }
                            }
                        }

                        advanceRightProjectiles(actors[i]);
                        advanceLeftProjectiles(player);
                        updateHitEffect();

                        if (!collisionPending && player.score > 0) {
                            collisionPending = true;

                            if (selectedItem.skillId >= 0) {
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
                    if (actors[i].x > 0) {
                        int partCount = action.getPartFrame(actors[i].level);

                        for (int j = 0; j < partCount; j++) {
                            int[] info = action.getPartBounds(j, actors[i].level);

                            if (actors[i].x > 0) {
                                if (info[2] - 10 > 0) {
                                    applyDamage(actors[i]);
                                    sendState(player);
                                }

                                if (info[3] - 10 > 0) {
                                    delayTurns = info[3] - 10;
                                    animDelay = 0;
                                }

                                if (player.mode == 0) {
                                    actors[i].machine.moveTo(actors[i].startX + info[0], actors[i].startY + info[1]);
                                } else {
                                    actors[i].machine.moveTo(actors[i].startX + info[0] + info[2], actors[i].startY + info[1]);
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

                    if (selectedItem.skillId >= 0) {
                        Combatant[] actors1 = actors;
                        TitleScene scene = this;

                        for (int i = 0; i < actors1.length; i++) {
                            scene.processAttachedStates(actors1[i]);
                        }
                    } else {
                        System.out.println("\u7269\u54c1\u7279\u6548");
                    }
                }
            }

            if (!anyHasQueuedHits(actors) && player.machine.actionStarted && action.finished && delayTurns == 0) {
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
                player.machine.actionStarted = false;
                collisionPending = false;
            }
        } else {
            if (!player.machine.actionStarted && player.machine.animationDone) {
                player.move();

                for (int i = 0; i < actors.length; i++) {
                    if (actors[i].x > 0) {
                        Combatant actor = actors[i];
                        TitleScene scene = this;

                        // With a looping item one count is consumed for each living target.
                        if (selectedItem.loop) {
                            int[] info = (int[])scene.cellList.elementAt(scene.cursorIndex + scene.cursorRow2 * scene.columnCount);
                            GameState.itemCounts[info[0]]--;
                            scene.buildItemList();
                        }

                        int[] info = new int[2];
                        int power = scene.selectedItem.ints[0];

                        // In mode 0 a slot value of 1 raises power by half and 2 doubles it; in
                        // other modes power doubles where battleConfig enables the slot and bit 2
                        // is set. Power 40 through a 1 and then a 2 gives 60, then 120.
                        for (int k = 0; k < scene.player.slots.length; k++) {
                            if (scene.player.mode == 0) {
                                if (scene.selectedItem.bools[k]) {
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
                                if (scene.battleConfig.flags[k] && (actor.slots[k] & 2) == 2) {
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

                player.machine.actionStarted = true;
            }

            for (int i = 0; i < actors.length; i++) {
                if (actors[i].x > 0) {
                    advanceRightProjectiles(actors[i]);
                }
            }

            if (player.machine.actionStarted && !anyHasQueuedHits(actors)) {
                battleWon = true;
                nextState = 11;
                player.machine.actionStarted = false;
            }
        }
    }

    private void applyDamage(Combatant actor)
    {
        int[] info = new int[4];
        byte bestSlot = -1;
        int chance;

        // Hit chance is the attacker's defense minus the target's agility, clamped to 0..100:
        // defense 70 against agility 25 gives 45, so a roll below 45 hits.
        if ((chance = player.defense - actor.agility) < 0) {
            chance = 0;
        }

        if (chance > 100) {
            chance = 100;
        }

        if (GraphicsUtil.randomInRange(0, 100) < chance) {
            player.score++;
            actor.useItem();

            int amount;

            // A non-positive item amount always deals a flat 1.
            if ((amount = selectedItem.ints[2]) <= 0) {
                actor.rank = 1;
            } else {
                for (int i = 0; i < player.slots.length; i++) {
                    if (player.mode == 0) {
                        if (selectedItem.bools[i] && actor.slots[i] > bestSlot) {
                            bestSlot = actor.slots[i];
                        }
                    } else {
                        if (selectedItem.bools[i]) {
                            switch (DataTables.affinities[GameState.party[actor.level].tier].modifiers[i]) {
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
                                if (DataTables.items[GameState.party[actor.level].equipment[k]].resists[i]) {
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

                actor.rank = amount;
            }

            info[1] = actor.rank;

            if (info[1] < 0) {
                info[1] = 0;
            }

            actor.x -= info[1];

            if (actor.x <= 0) {
                actor.x = 0;
            }

            if (actor.mode == 0) {
                // Damage refills y in proportion to the target's maxima: 30 damage with maxima 200
                // and 50 gives 30*100*50/100/200 = 7. A zero first maximum would divide by zero.
                int gain = info[1] * 100 * GameState.party[actor.level].computeAllStats()[1] / 100 / GameState.party[actor.level].computeAllStats()[0];
                actor.y += gain;
                if (actor.y > GameState.party[actor.level].computeAllStats()[1]) {
                    actor.y = GameState.party[actor.level].computeAllStats()[1];
                }
            } else {
                int gain = info[1] * 100 * DataTables.monsters[actor.level].stats[1] / 100 / DataTables.monsters[actor.level].stats[0];
                actor.y += gain;
                if (actor.y > DataTables.monsters[actor.level].stats[1]) {
                    actor.y = DataTables.monsters[actor.level].stats[1];
                }
            }
        } else {
            // A miss is recorded as -1 so the entry still carries the target position for the miss
            // display.
            info[1] = -1;
        }

        info[2] = actor.machine.posX;
        info[3] = actor.machine.posY;
        actor.buffs.add(info);
    }
}
