package unnamed;
import javax.microedition.lcdui.Image;

public final class TitleScene implements Drawable {

    private int         battleTimer;
    private Fighter     player;
    private Fighter     selectedUnit;
    private int         targetIndex;
    private Fighter[]   units;
    private Fighter[]   enemies;
    private CommandMenu actionPanel;
    private Image       hpBarImage;
    private Image       gameSelectImage;
    private Image       barFillA;
    private Image       attackIcon;
    private String      statusText;
    private boolean     actionEnded;
    private byte        phase2;
    private boolean     cancelPending;
    private boolean     collisionPending = false;
    private Camera      bubble;
    private boolean     phase;
    private int         baseSpeed;
    private int         baseDamage;
    private int         effectSpeed;
    private int         backwardSpeed;
    private ItemData    selectedItem;
    private SkillData   battleConfig;
    private int         level;
    private int         turnCounter;
    private int         spawnIndex;
    private int         restartFlag;
    private Image       iconImage;
    private Image       iconImage2;
    private Image       cursorImage;
    private int         nextState;
    private int         animDelay;
    private int         delayTurns;
    private boolean     escapeFlag;
    private boolean     battleWon;
    private boolean     autoScroll;
    private boolean     battleOver;
    private boolean     autoConfirm;       // confirms the all-enemies target without a key press
    private int         comboValue;

    // ========================================================================
    // Battle calculation helpers
    // ========================================================================

    /** Handles target selection and pays the cost of the current skill for the acting fighter. */
    private void applySkillEffect() {
        // Mode 0 is the player choosing a target. The kind's high nibble (0x10 or 0x20) makes this
        // a skill, and its low nibble selects how the target is chosen. Mode 1 below is the enemy
        // side, which pays a flat values[1] from y.
        if (player.mode == 0) {
            if ((battleConfig.kind & 0xf0) == 0x10 || (battleConfig.kind & 0xf0) == 0x20) {
                switch (battleConfig.kind & 0xf) {

                    // Case 1 has no target choice, so the cost is paid at once without a key
                    // press.
                    case 1: {
                        player.defend();
                        // Cost rules are checked in order, and only the first match is paid. A
                        // negative values[1] takes values[0] from x. Otherwise the level-2
                        // flag-336 case pays half of the usual y cost, e.g. (10 + 3 * 4) / 2 = 11.
                        // Category 3 charges GameState.reserve. Category 11 takes 30% of stats[0]
                        // from x, e.g. 47 * 3 / 10 = 14. Everything else pays values[1] +
                        // values[24] * level from y.
                        if (this.battleConfig.values[1] < 0)
                        {
                            player.x -= this.battleConfig.values[0];
                        }
                        else if (player.level == 2 && GameState.flags[336]) {
                            int v = (this.battleConfig.values[1] + this.battleConfig.values[24] * level) / 2;
                            player.y -= v;
                        }
                        else if(this.battleConfig.category == 3){
                            int v = this.battleConfig.values[25] + this.battleConfig.values[26] * level;
                            GameState.reserve -= v;
                        }else if(this.battleConfig.category == 11){
                            int v = (GameState.levels[player.level].getStats()[0] * 3) / 10;
                            player.x -= v;
                        }
                        else {
                            int v = this.battleConfig.values[1] + this.battleConfig.values[24] * level;
                            player.y -= v;
                        }
                        // State 22 goes on to resolve the skill, and state 20 goes back to the
                        // command menu with the panel shown.
                        phase2 = 2;
                        nextState = 22;
                        phase = false;
                        break;
                    }
                    case 2: {


                        player.machine.setPosition(player.startX, player.startY);
                        phase = false;
                        autoScroll = true;
                        bubble.setText(units[targetIndex].name);
                        if (KeyInput.consumeKey(8256) || KeyInput.consumeKey(2304)) {
                            targetIndex++;
                            if (targetIndex > units.length - 1) {
                                targetIndex = 0;
                            }
                            // With values[17] == 1 the cursor stops only on units whose x is 0 or
                            // less. Otherwise it stops only on units with x > 0, the same test
                            // checkBattleEnd uses for a fighter still in the fight.
                            if (this.battleConfig.values[17] == 1)
                            {
                                // The loop wraps around until it finds a qualifying unit. At least
                                // one unit must qualify, or it never ends.
                                while(units[targetIndex].x > 0)
                                {
                                    targetIndex++;
                                    if (targetIndex > units.length - 1) {
                                        targetIndex = 0;
                                    }
                                }
                            }else
                            {
                                while(units[targetIndex].x <= 0)
                                {
                                    targetIndex++;
                                    if (targetIndex > units.length - 1) {
                                        targetIndex = 0;
                                    }
                                }
                            }

                            selectedUnit = units[targetIndex];
                        }
                        if (KeyInput.consumeKey(4112) || KeyInput.consumeKey(1028)) {
                            targetIndex--;
                            if (targetIndex < 0) {
                                targetIndex = units.length - 1;
                            }

                            if (this.battleConfig.values[17] == 1)
                            {
                                while(units[targetIndex].x > 0)
                                {
                                    targetIndex--;
                                    if (targetIndex < 0) {
                                        targetIndex = units.length - 1;
                                    }
                                }
                            }else
                            {
                                while(units[targetIndex].x <= 0)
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
                        if (KeyInput.consumeKey(16384)) {
                            phase2 = 2;
                            player.defend();
                            if (this.battleConfig.values[1] < 0)
                            {
                                player.x -= this.battleConfig.values[0];
                            }
                            else if (player.level == 2 && GameState.flags[336]) {
                                int v = (this.battleConfig.values[1] + this.battleConfig.values[24] * level) / 2;
                                player.y -= v;
                            }
                            else if(this.battleConfig.category == 3){
                                int v = this.battleConfig.values[25] + this.battleConfig.values[26] * level;
                                GameState.reserve -= v;
                            }else if(this.battleConfig.category == 11){
                                int v = (GameState.levels[player.level].getStats()[0] * 3) / 10;
                                player.x -= v;
                            }
                            else {
                                int v = this.battleConfig.values[1] + this.battleConfig.values[24] * level;
                                player.y -= v;
                            }
                            nextState = 22;
                        }
                        if (KeyInput.consumeKey(65536)) {
                            actionPanel.visible = true;
                            actionPanel.visible = true;
                            phase2 = 2;
                            nextState = 20;
                        }
                        break;
                    }
                    case 3: {
                        if (KeyInput.consumeKey(16384)) {
                            player.defend();
                            if (this.battleConfig.values[1] < 0)
                            {
                                player.x -= this.battleConfig.values[0];
                            }
                            else if (player.level == 2 && GameState.flags[336]) {
                                int v = (this.battleConfig.values[1] + this.battleConfig.values[24] * level) / 2;
                                player.y -= v;
                            }
                            else if(this.battleConfig.category == 3){
                                int v = this.battleConfig.values[25] + this.battleConfig.values[26] * level;
                                GameState.reserve -= v;
                            }else if(this.battleConfig.category == 11){
                                int v = (GameState.levels[player.level].getStats()[0] * 3) / 10;
                                player.x -= v;
                            }
                            else {
                                int v = this.battleConfig.values[1] + this.battleConfig.values[24] * level;
                                player.y -= v;
                            }
                            phase2 = 2;
                            nextState = 22;
                            phase = false;
                        }

                        if (KeyInput.consumeKey(65536)) {
                            actionPanel.visible = true;
                            actionPanel.visible = true;
                            phase2 = 2;
                            nextState = 20;
                        }
                        break;
                    }
                    case 4: {

                        phase = false;
                        cancelPending = false;
                        // phase2 is moved from 1 to 2 on every call while this target mode is
                        // active.
                        if (this.phase2 == 1) {
                            this.phase2 = 2;
                        }

                        this.moveTargetCursor();
                        if (KeyInput.consumeKey(16384)) {
                            player.defend();
                            // Unlike cases 1 to 3, this cost chain has no negative-values[1]
                            // branch, so such a skill pays through the later rules.
                            if (player.level == 2 && GameState.flags[336]) {
                                int v = (this.battleConfig.values[1] + this.battleConfig.values[24] * level) / 2;
                                player.y -= v;
                            }
                            else if(this.battleConfig.category == 3){
                                int v = this.battleConfig.values[25] + this.battleConfig.values[26] * level;
                                GameState.reserve -= v;
                            }else if(this.battleConfig.category == 11){
                                int v = (GameState.levels[player.level].getStats()[0] * 3) / 10;
                                player.x -= v;
                            }
                            else {
                                int v = this.battleConfig.values[1] + this.battleConfig.values[24] * level;
                                player.y -= v;
                            }
                            nextState = 22;
                        }

                        if (KeyInput.consumeKey(65536)) {
                            // Only cases 4 and 5 set actionEnded and cancelPending when cancelled.
                            actionEnded  = true;
                            cancelPending = true;
                            actionPanel.visible = true;
                            actionPanel.visible = true;
                            phase2 = 2;
                            nextState = 20;
                        }
                        break;
                    }
                    case 5: {
                        System.out.println("敌全体");
                        // autoConfirm pays and resolves without a key press, and is cleared so the
                        // next use waits for a key again.
                        if (this.autoConfirm || KeyInput.consumeKey(16384)) {
                            player.defend();
                            if (player.level == 2 && GameState.flags[336]) {
                                int v = (this.battleConfig.values[1] + this.battleConfig.values[24] * level) / 2;
                                player.y -= v;
                            }
                            else if(this.battleConfig.category == 3){
                                int v = this.battleConfig.values[25] + this.battleConfig.values[26] * level;
                                GameState.reserve -= v;
                            }else if(this.battleConfig.category == 11){
                                int v = (GameState.levels[player.level].getStats()[0] * 3) / 10;
                                player.x -= v;
                            }
                            else {
                                int v = this.battleConfig.values[1] + this.battleConfig.values[24] * level;
                                player.y -= v;
                            }
                            nextState = 22;
                            phase2 = 2;
                            phase = false;
                            this.autoConfirm = false;

                        }
                        if (KeyInput.consumeKey(65536)) {
                            actionEnded = true;
                            cancelPending = true;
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
            if ((battleConfig.kind & 0xf0) == 0x10 || (battleConfig.kind & 0xf0) == 0x20) {
                switch (battleConfig.kind & 0xf) {

                    case 1: {
                        player.defend();
                        player.y -= this.battleConfig.values[1];

                        nextState = 22;

                        break;
                    }
                    case 2: {
                        // Enemy side picks a random index and rerolls until that fighter has x >
                        // 0. At least one must have x > 0, or the loop never ends.
                        targetIndex = MathUtil.randomInRange((0),enemies.length - 1);

                        while(this.enemies[targetIndex].x <= 0)
                        {
                            targetIndex = MathUtil.randomInRange((0),enemies.length - 1);
                        }

                        player.defend();
                        player.y -= this.battleConfig.values[1];

                        nextState = 22;

                        break;
                    }
                    case 3: {
                        player.defend();
                        player.y -= this.battleConfig.values[1];

                        nextState = 22;

                        break;
                    }
                    case 4: {

                        targetIndex = MathUtil.randomInRange((0),units.length - 1);

                        while(this.units[targetIndex].x <= 0)
                        {
                            targetIndex = MathUtil.randomInRange((0),units.length - 1);
                        }

                        player.defend();
                        player.y -= this.battleConfig.values[1];

                        nextState = 22;



                        break;
                    }
                    case 5: {
                        player.defend();
                        player.y -= this.battleConfig.values[1];

                        nextState = 22;

                        break;
                    }
                }
            }
        }

    }

    /** Moves the target cursor between units on key presses, skipping units that don't qualify. */
    private void cycleTarget() {
        autoScroll = true;
        bubble.setText(units[targetIndex].name);
        if (KeyInput.consumeKey(8256) || KeyInput.consumeKey(2304)) {
            targetIndex++;
            if (targetIndex > units.length - 1) targetIndex = 0;
            // This is the same wrap-around cycling as skill targeting, driven by
            // selectedItem.ints[17]. At least one unit must qualify, or the loop never ends.
            if (this.selectedItem.ints[17] == 1) {
                while (units[targetIndex].x > 0) {
                    targetIndex++;
                    if (targetIndex > units.length - 1) targetIndex = 0;
                }
            } else {
                while (units[targetIndex].x <= 0) {
                    targetIndex++;
                    if (targetIndex > units.length - 1) targetIndex = 0;
                }
            }
            selectedUnit = units[targetIndex];
        }

        if (KeyInput.consumeKey(4112) || KeyInput.consumeKey(1028)) {
            targetIndex--;
            if (targetIndex < 0) targetIndex = units.length - 1;
            if (this.selectedItem.ints[17] == 1) {
                while (this.units[targetIndex].x > 0) {
                    targetIndex--;
                    if (targetIndex < 0) targetIndex = units.length - 1;
                }
            } else {
                while (this.units[targetIndex].x <= 0) {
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
        // Only the first fighter with x > 0 in array order sets nextState 0. Any one left alive
        // keeps the battle going.
        boolean allDead = true;
        if (!this.battleOver) {
            if (this.player.mode == 0) {
                for (int idx = 0; idx < this.enemies.length; ++idx) {
                    if (this.enemies[idx].x > 0) {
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
                        // Fighters with x at 0 or below are reactivated and get special() on every
                        // call, even while others are still moving.
                        this.enemies[idx].active = true;
                        this.enemies[idx].special();
                    }
                }
                // State 12 with outcome 0 is reached only when no enemy has x > 0. The branch
                // below sets outcome 1 when no unit has x > 0.
                if (!allDead) {
                    return;
                }
                this.nextState = 12;
                actionPanel.visible = false;
                GameState.outcome = 0;
            } else {
                for (int idx = 0; idx < this.units.length; ++idx) {
                    if (this.units[idx].x > 0) {
                        this.units[idx].move();
                        this.nextState = 0;
                        allDead = false;
                    } else {
                        this.units[idx].active = true;
                        // Negative x is clamped to 0 on this side only.
                        this.units[idx].x = 0;
                        this.units[idx].special();
                    }
                }
                if (!allDead) {
                    return;
                }
                this.nextState = 12;
                System.out.println("失败了");
                actionPanel.visible = false;
                GameState.outcome = 1;
            }
        }
    }

    private void runTurn() {
        System.out.println("普通攻击1 = " + delayTurns);
        System.out.println("普通攻击2 = " + player.machine.ready);

        // battleWon is set when a turn ends, so score is zeroed at the start of the next turn
        // rather than immediately.
        if (battleWon) {
            player.score = 0;
            this.battleWon = false;
        }

        // When the animation finishes, the fighter moves and ready is set. The turn can end on the
        // next check.
        if (player.machine.finished) {
            player.move();
            player.machine.ready = true;
        }

        int s = player.machine.player.size();
        for (int i = 0; i < s; i++) {

            int[] ints;
            // Frame fields are stored with an offset of 10, so only values above 10 trigger an
            // effect. For example, ints[2] = 25 deals 15 and ints[2] = 10 deals nothing.
            if ((ints = player.machine.player.get(i))[2] - 10 > 0) {
                if (player.mode == 0) {
                    // On level 1 with flag 339 every enemy with x > 0 is hit and moved, not just
                    // the selected target.
                    if (player.level == 1 && GameState.flags[339]) {
                        for (int m = 0; m < enemies.length; m++) {
                            if (enemies[m].x > 0) {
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
                if (player.level == 1 && GameState.flags[339]) {
                    for (int m = 0; m < enemies.length; m++) {
                        if (enemies[m].x > 0) {
                            enemies[m].machine.setPosition(enemies[m].startX + ints[0], enemies[m].startY + ints[1]);
                        }
                    }
                } else {
                    enemies[this.targetIndex].machine.setPosition(enemies[this.targetIndex].startX + ints[0], enemies[this.targetIndex].startY + ints[1]);
                }
            } else {
                // In this branch the horizontal offset also includes ints[2].
                units[this.targetIndex].machine.setPosition(units[targetIndex].startX + ints[0] + ints[2], units[targetIndex].startY + ints[1]);
            }
        }

        if (player.mode == 0) {
            if (player.level == 1 && GameState.flags[339]) {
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
        if (this.player.machine.ready && (player.mode == 0 ? !hasQueuedHits(enemies[targetIndex]) : !hasQueuedHits(units[targetIndex])) && delayTurns == 0) {
            {
                {
                    if (player.mode == 0) {
                        // A locked fighter gets no range gain. range is capped at 300, e.g. 297 +
                        // 5 becomes 300.
                        if (!player.locked) {
                            if (this.player.level == 1 && GameState.flags[338]) {
                                player.range +=  8;
                            } else {
                                player.range +=  5;
                            }
                        }
                        if (player.range >= 300) {
                            player.range = 300;
                        }
                    } else {
                        if (! units[this.targetIndex].locked) {
                            if (this.units[targetIndex].level == 1 && GameState.flags[338]) {
                                units[this.targetIndex].range +=  8;
                            } else {
                                units[this.targetIndex].range +=  5;
                            }
                        }
                        if (units[this.targetIndex].range >= 300) {
                            units[this.targetIndex].range = 300;
                        }
                    }
                }
            }

            this.battleWon = true;
            this.nextState = 11;
            player.machine.ready = false;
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

    private void advanceRightProjectiles(Fighter fr) {
        for (int i = 0; i < fr.buffs.size(); ++i) {
            int[] ints;
            (ints = (int[]) fr.buffs.get(i))[0] += this.effectSpeed;
            if (ints[0] >= this.baseSpeed) {
                // Removing an entry shifts the next one into index i, so i is stepped back to
                // avoid skipping it. Rightward entries drop at baseSpeed or beyond; leftward ones
                // below drop only once past baseDamage.
                fr.buffs.remove(i);
                --i;
            }
        }
    }

    private void advanceLeftProjectiles(Fighter fr) {
        for (int i = 0; i < fr.debuffs.size(); ++i) {
            int[] ints;
            (ints = (int[]) fr.debuffs.get(i))[0] += this.backwardSpeed;
            if (ints[0] > this.baseDamage) {
                fr.debuffs.remove(i);
                --i;
            }
        }
    }

    private static void applyStatusBonuses(Fighter fr) {
        int overdriveOffset = 0;
        for (int i = 0; i < fr.inventory.size(); i++) {
            int[] arrayPlus = new int[2];
            // Every inventory entry must be an Integer index into GameData.items. A null entry
            // throws on unboxing.
            int inventoryObject = (Integer)fr.inventory.get(i);
            // Only items with a nonzero values[0] apply. Such an item adds values[0] to x and
            // values[1] to y. Items with values[0] == 0 add nothing, not even values[1].
            if (GameData.items[inventoryObject].values[0] != 0) {
                arrayPlus[1] = GameData.items[inventoryObject].values[0];
                // Effect offsets start at -5 and step by -5 per applying item, e.g. -5, -10, -15.
                // Skipped items take no offset.
                overdriveOffset -= 5;
                arrayPlus[0] = overdriveOffset;
                fr.x += GameData.items[inventoryObject].values[0];
                fr.y += GameData.items[inventoryObject].values[1];
                fr.effects.add(arrayPlus);
            }
        }
    }


    /**
     * This returns true while the fighter still has rightward projectiles queued in buffs.
     */
    private static boolean hasQueuedHits(Fighter fr) {
        if (fr.buffs.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean anyHasQueuedHits(Fighter[] frs) {
        for (int i = 0; i < frs.length; i++) {
            if (frs[i].buffs.size() > 0) {
                return true;
            }
        }
        return false;
    }
}
