package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle screen drawing: unit sprites, status bars, floating numbers and
 * attack effects.
 */
public final class TitleScene implements Renderable {

    private Image[] effectImages;
    private int[] cooldowns;
    private int[] actorSpeeds;
    private int[] comboValues;
    private boolean critical;
    private boolean battleOver;
    private Image critImage;
    private int cooldown2;
    private Image backgroundImage;
    private int exp;
    /**
     * Cycles 0..3. It advances once for every three calls to drawStatBars, with exp as the
     * sub-counter.
     */
    private int animFrame2;
    private int nextState;
    private RecordData battleConfig;
    private Image shadowImage;
    private Image barFillA;
    private Image barFrame;
    private Image barFillC;
    private Image barEnd;
    private AnimatedSprite action;
    private boolean autoScroll;
    private Image dodgeImage;
    private int targetIndex;
    private Image cursorImage;
    private Combatant[] units;
    private Combatant[] enemies;
    private Combatant selectedUnit;
    private Image frameImage;
    private Image iconImage;
    private Image dodgeImage2;
    private Image[] icons;
    private Image armorImage;
    private Combatant player;
    /**
     * Rises by 6 per drawDodgeText call and resets at exactly 30, so it must start at 0 and keep a
     * step that divides 30.
     */
    private int bounceHeight;
    private boolean bouncing;
    private int bounceX;
    private int bounceY;

    /**
     * The parameter shadows the player field. It may be null, and then nothing but the counters
     * runs. Example: twelve calls move animFrame2 through 0,1,2,3 once.
     */
    private void drawStatBars(Graphics drawer, Combatant player) {
        exp++;
        if (this.exp == 3) {
            this.animFrame2++;
            this.exp = 0;
        }

        if (this.animFrame2 > 3) {
            this.animFrame2 = 0;
        }
        System.out.println("specialDrawState = " + autoScroll);

        // Both branches draw the same three bars. In this branch each bar is gated on the targeted
        // unit's value being positive, while its length still comes from the player argument.
        if (autoScroll && targetIndex != -1) {
            if (player != null) {
                // Only mode 0 draws bars. Any other mode draws nothing in either branch.
                if (player.mode == 0) {
                    if (player.level <= 2) {
                        // Levels 0..2 pick their own portrait, so effectImages needs at least
                        // three entries. Every higher level reuses entry 1. Anchor 33 is
                        // HCENTER|BOTTOM.
                        drawer.drawImage(this.effectImages[player.level], 160, 240, 33);
                    } else {
                        drawer.drawImage(this.effectImages[1], 160, 240, 33);
                    }

                    if (units[targetIndex].x > 0) {
                        drawer.drawRegion(barFillA, 0, 0, barFillA.getWidth() * player.x
                                        / GameData.unitStates[player.level].computeAllStats()[0],
                                barFillA.getHeight(), 0, 210, 185, 20);
                    }

                    drawer.drawImage(icons[3], 210, 175, 20);
                    GraphicsUtil.drawFraction(drawer, barFrame, barEnd, player.x,
                            GameData.unitStates[player.level]
                                    .computeAllStats()[0],
                            310, 178, 24, 0);
                    if (units[targetIndex].y > 0) {
                        drawer.drawRegion(armorImage, 0, 0, armorImage.getWidth() * player.y
                                        / GameData.unitStates[player.level].computeAllStats()[1],
                                armorImage.getHeight(), 0, 210, 205, 20);
                    }

                    drawer.drawImage(icons[4], 210, 195, 20);
                    GraphicsUtil.drawFraction(drawer, barFrame, barEnd, player.y,
                            GameData.unitStates[player.level]
                                    .computeAllStats()[1],
                            310, 198, 24, 0);
                    // The third bar has a fixed maximum of 300 rather than a per-level stat.
                    if (units[targetIndex].range > 0) {
                        drawer.drawRegion(barFillC, 0, 0, barFillC.getWidth() * player.range
                                        / 300,
                                barFillC.getHeight(), 0, 210, 225, 20);
                    }

                    drawer.drawImage(icons[32], 210, 215, 20);
                    GraphicsUtil
                            .drawFraction(drawer, barFrame, barEnd, player.range, 300, 310, 218, 24, 0);
                }
            }
        } else if (player != null && player.mode == 0) {
            if (player.level <= 2) {
                drawer.drawImage(this.effectImages[player.level], 160, 240, 33);
            } else {
                drawer.drawImage(this.effectImages[1], 160, 240, 33);
            }

            // Bar fill width scales with the current value over its maximum.
            if (player.x > 0) {
                drawer.drawRegion(barFillA, 0, 0, barFillA.getWidth() * player.x
                                / GameData.unitStates[player.level].computeAllStats()[0],
                        barFillA.getHeight(), 0, 210, 185, 20);
            }

            // The icon and the "current/max" fraction are drawn even when the fill is skipped.
            drawer.drawImage(icons[3], 210, 175, 20);
            GraphicsUtil.drawFraction(drawer, barFrame, barEnd, player.x,
                    GameData.unitStates[player.level].computeAllStats()[0],
                    310, 178, 24, 0);
            if (player.y > 0) {
                drawer.drawRegion(armorImage, 0, 0, armorImage.getWidth() * player.y
                                / GameData.unitStates[player.level].computeAllStats()[1],
                        armorImage.getHeight(), 0, 210, 205, 20);
            }

            drawer.drawImage(icons[4], 210, 195, 20);
            GraphicsUtil.drawFraction(drawer, barFrame, barEnd, player.y,
                    GameData.unitStates[player.level].computeAllStats()[1],
                    310, 198, 24, 0);
            if (player.range > 0) {
                // Example: range 150 of the fixed 300 fills half of barFillC's width.
                drawer.drawRegion(barFillC, 0, 0, barFillC.getWidth() * player.range
                                / 300,
                        barFillC.getHeight(), 0, 210, 225, 20);
            }

            drawer.drawImage(icons[32], 210, 215, 20);
            GraphicsUtil.drawFraction(drawer, barFrame, barEnd, player.range, 300, 310, 218, 24, 0);
        }

        System.out.println("step = " + nextState);
    }

    private void drawTargets(Graphics drawer) {
        // The high nibble of kind must be 0x10 or 0x20 for anything to draw. The low nibble picks
        // the target pattern. Example: kind 0x24 is category 0x20, pattern 4.
        if (player.mode == 0 && ((battleConfig.kind & 0xf0) == 16
                || (battleConfig.kind & 0xf0) == 32)) {
            // In mode 0: 1 is the player itself, 2 is one unit, 3 is all units, 4 is one enemy and
            // 5 is all enemies. Mode 1 swaps units and enemies. Low nibbles outside 1..5 draw
            // nothing.
            switch (battleConfig.kind & 15) {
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
                    // Only this single-enemy case places the text at the sprite machine's origin
                    // instead of startX/startY, so it follows any shift applied to the machine.
                    this.drawDodgeText(drawer, enemies[targetIndex].machine.originX,
                            enemies[targetIndex].machine.originY, enemies[targetIndex]);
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
        if (player.mode == 1 && ((battleConfig.kind & 0xf0) == 16
                || (battleConfig.kind & 0xf0) == 32)) {
            switch (battleConfig.kind & 15) {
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
            if (player.mode == 0 && ((battleConfig.kind & 0xf0) == 16
                    || (battleConfig.kind & 0xf0) == 32)) {
                switch (battleConfig.kind & 15) {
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
                        switch (battleConfig.height) {
                            case 0:
                                if (enemies.length == 3) {
                                    // With three enemies, index 2 is drawn first. Drawn later
                                    // means drawn on top, so enemies 0 and 1 overlap it. Each
                                    // enemy keeps its own frame index whatever the order.
                                    this.action.setPosition(enemies[2].startX, enemies[2].startY);
                                    if (!enemies[2].active) {
                                        this.action.draw(drawer, 2);
                                    }

                                    this.action.setPosition(enemies[0].startX, enemies[0].startY);
                                    if (!enemies[0].active) {
                                        this.action.draw(drawer, 0);
                                    }

                                    this.action.setPosition(enemies[1].startX, enemies[1].startY);
                                    if (!enemies[1].active) {
                                        this.action.draw(drawer, 1);
                                    }
                                } else if (enemies.length == 2) {
                                    this.action.setPosition(enemies[0].startX, enemies[0].startY);
                                    if (!enemies[0].active) {
                                        this.action.draw(drawer, 0);
                                    }

                                    this.action.setPosition(enemies[1].startX, enemies[1].startY);
                                    if (!enemies[1].active) {
                                        this.action.draw(drawer, 1);
                                    }
                                } else if (enemies.length == 1) {
                                    this.action.setPosition(enemies[0].startX, enemies[0].startY);
                                    if (!enemies[0].active) {
                                        this.action.draw(drawer, 0);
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
                                    this.action.draw(drawer, i);
                                }
                        }
                }
            }

            if (player.mode == 1 && ((battleConfig.kind & 0xf0) == 16
                    || (battleConfig.kind & 0xf0) == 32)) {
                switch (battleConfig.kind & 15) {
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
                        switch (battleConfig.height) {
                            case 0:
                                if (units.length == 3) {
                                    this.action.setPosition(units[2].startX, units[2].startY);
                                    if (!units[2].active) {
                                        this.action.draw(drawer, 2);
                                    }

                                    this.action.setPosition(units[0].startX, units[0].startY);
                                    if (!units[0].active) {
                                        this.action.draw(drawer, 0);
                                    }

                                    this.action.setPosition(units[1].startX, units[1].startY);
                                    if (!units[1].active) {
                                        this.action.draw(drawer, 1);
                                    }
                                } else if (units.length == 2) {
                                    this.action.setPosition(units[0].startX, units[0].startY);
                                    if (!units[0].active) {
                                        this.action.draw(drawer, 0);
                                    }

                                    this.action.setPosition(units[1].startX, units[1].startY);
                                    if (!units[1].active) {
                                        this.action.draw(drawer, 1);
                                    }
                                } else if (units.length == 1) {
                                    this.action.setPosition(units[0].startX, units[0].startY);
                                    if (!units[0].active) {
                                        this.action.draw(drawer, 0);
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
                                    this.action.draw(drawer, i);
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
        for (index = 0; index < player.damage.size(); index++) {
            int[] entry = (int[]) player.damage.get(index);
            // 数值飘字
            if (entry[1] >= 0 && entry.length > 2) {
                GraphicsUtil
                        .drawNumberCentered(drawer, (entry[0] > 7) ? (Image) this.cursorImage
                                        : dodgeImage,
                                entry[1], entry[2] - (entry[0] >> 1), entry[3] - entry[0] - 30, 3,
                                0);
            } else if (entry.length > 2) {
                // A negative value draws this fixed label in colour 65280 instead of a number.
                GraphicsUtil.drawText(drawer, "\u95ea\u907f", entry[2],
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
            GraphicsUtil.drawNumber(drawer, this.cursorImage, animTypes[1], 240, 40, 10, 0);
            drawer.drawImage(backgroundImage, 240, 40, 6);
        }
    }

    private void drawHitIcons(Graphics drawer, int x, int y, Combatant player) {
        // Each stats entry is {rise, value, style}. A style of 0 picks frameImage and anything
        // else picks iconImage. The number climbs as the rise grows.
        for (int i = 0; i < player.stats.size(); i++) {
            int[] buffArr = (int[]) player.stats.get(i);
            GraphicsUtil.drawNumber(drawer,
                    (buffArr[2] == 0) ? (Image) this.frameImage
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
                    // the position is not reset here, so the machine keeps its last placement.
                    if (comboValues[enemyNumber] > 0) {
                        enemies[enemyNumber].machine.setPosition(enemies[enemyNumber].startX
                                - comboValues[enemyNumber], enemies[enemyNumber].startY);
                    }

                    enemies[enemyNumber].machine.setOffset(0, GameData.shakeOffset);
                    // In state 6 the shadow and health bar are skipped for an enemy the player
                    // stands on, so only one figure is drawn at that spot.
                    if (player == null || nextState != 6 ||
                            player.startX != enemies[enemyNumber].startX
                            || player.startY != enemies[enemyNumber].startY) {
                        drawer.drawImage(shadowImage,
                                enemies[enemyNumber].machine.originX,
                                enemies[enemyNumber].machine.originY + 5,
                                0x21);

                        // Health bar width is the current x over the enemy level's values[0]
                        // maximum. Example: 60 of 120 on a 40-pixel image fills 20 pixels.
                        drawer.drawRegion(dodgeImage2, 0, 0,
                                dodgeImage2.getWidth() * enemies[enemyNumber].x
                                        / EnemyData.actionTable[enemies[enemyNumber].level].values[0]
                                ,
                                dodgeImage2.getHeight(), 0,
                                enemies[enemyNumber].startX - dodgeImage2.getWidth() / 2,
                                enemies[enemyNumber].startY + 3, 20);
                    }

                    if (this.battleOver) {
                        this.drawFloatingText(drawer, enemies[enemyNumber].kind,
                                enemies[enemyNumber]);
                    }

                    // Inventory entries are walked only outside states 6, 13 and 14.
                    if (nextState != 6 && nextState != 13
                            && nextState != 14) {
                        for (int i1 = 0; i1 < enemies[enemyNumber].inventory.size(); i1++) {
                            // the effect sprite for an entry is a null reference here
                            ((Integer) enemies[enemyNumber].inventory.get(i1)).intValue();
                            ((AnimatedSprite) null).setPosition(enemies[enemyNumber].startX + 30,
                                    enemies[enemyNumber].startY);
                            ((AnimatedSprite) null).draw(drawer);
                            ((AnimatedSprite) null).update();
                        }
                    }

                    System.out.println("1111111111111111111111111111");
                    enemies[enemyNumber].machine.draw(drawer);
                } else {
                    // State 13 takes this path. In any mode other than 1, the enemy is drawn, and
                    // a pattern 4 effect aimed at it is drawn afterwards so it sits on top.
                    if (player.mode != 1) {
                        if (comboValues[enemyNumber] > 0) {
                            enemies[enemyNumber].machine.setPosition(
                                    enemies[enemyNumber].startX
                                            - comboValues[enemyNumber],
                                    enemies[enemyNumber].startY);
                        }

                        enemies[enemyNumber].machine.setOffset(0, GameData.shakeOffset);

                        drawer.drawImage(shadowImage,
                                enemies[enemyNumber].machine.originX,
                                enemies[enemyNumber].startY + 5,
                                0x21);
                        System.out.println("222222222222222222222222222");
                        enemies[enemyNumber].machine.draw(drawer);
                        if ((battleConfig.kind & 15) == 4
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
                                enemies[enemyNumber].machine.setPosition(
                                        enemies[enemyNumber].startX
                                                - comboValues[enemyNumber],
                                        enemies[enemyNumber].startY);
                            }

                            enemies[enemyNumber].machine.setOffset(0, GameData.shakeOffset);

                            drawer.drawImage(shadowImage,
                                    enemies[enemyNumber].machine.originX,
                                    enemies[enemyNumber].startY + 5,
                                    0x21);
                            System.out.println("33333333333333333333333333333");
                            enemies[enemyNumber].machine.draw(drawer);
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
                        units[playerNumber].machine.setPosition(
                                units[playerNumber].startX + actorSpeeds[playerNumber],
                                units[playerNumber].startY);
                    }

                    units[playerNumber].machine.setOffset(0, GameData.shakeOffset);
                    if (player == null || nextState != 6
                            || player.startX != units[playerNumber].startX
                            || player.startY != units[playerNumber].startY) {
                        drawer.drawImage(shadowImage,
                                units[playerNumber].machine.originX,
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
                        for (int i1 = 0; i1 < units[playerNumber].inventory.size(); i1++) {
                            // the effect sprite for an entry is a null reference here
                            ((Integer) units[playerNumber].inventory.get(i1)).intValue();
                            ((AnimatedSprite) null).setPosition(units[playerNumber].startX,
                                    units[playerNumber].startY);
                            ((AnimatedSprite) null).draw(drawer);
                            ((AnimatedSprite) null).update();
                        }
                    }

                    units[playerNumber].machine.draw(drawer);
                } else {
                    if (player.mode != 0) {
                        if (actorSpeeds[playerNumber] > 0) {
                            units[playerNumber].machine.setPosition(
                                    units[playerNumber].startX
                                            + actorSpeeds[playerNumber],
                                    units[playerNumber].startY);
                        }

                        units[playerNumber].machine.setOffset(0, GameData.shakeOffset);
                        // Unlike the enemy side, state 6 drops every unit's shadow in this branch,
                        // not just the one under the player.
                        if (nextState != 6) {
                            drawer.drawImage(shadowImage,
                                    units[playerNumber].machine.originX,
                                    units[playerNumber].startY + 5,
                                    0x21);
                        }

                        units[playerNumber].machine.draw(drawer);
                        if ((battleConfig.kind & 15) == 4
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
                            units[playerNumber].machine.setPosition(
                                    units[playerNumber].startX
                                            + actorSpeeds[playerNumber],
                                    units[playerNumber].startY);
                        }

                        units[playerNumber].machine.setOffset(0, GameData.shakeOffset);
                        if (nextState != 6) {
                            drawer.drawImage(shadowImage,
                                    units[playerNumber].machine.originX,
                                    units[playerNumber].startY + 5,
                                    0x21);
                        }

                        units[playerNumber].machine.draw(drawer);
                    }
                }
            } else {
                // Active units still advance their animation each frame before drawing, with no
                // offset, shadow or effects.
                units[playerNumber].machine.update();
                units[playerNumber].machine.draw(drawer);
            }
        }
    }

}
