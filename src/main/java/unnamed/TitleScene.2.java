package unnamed;

import cn.com.garrevel.GameMIDlet;
import cn.com.garrevel.GameScreen;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Battle scene updated once per frame through show(). renderMode 0 runs the battle state machine
 * keyed on nextState, and renderMode 1 waits for a key with the music stopped.
 */
public final class TitleScene implements Renderable
{
    private int delayCounter = 0;

    /**
     * Per-enemy return countdown, indexed like enemies. It drops by 8 per frame.
     */
    private int[] comboValues;
    private int animState;

    /**
     * Per-unit return countdown, indexed like units.
     */
    private int[] actorSpeeds;
    private int columnCount;
    private int gridRows;

    private byte phase2;

    /**
     * One frame: background particles, panel slide, text scroll and music, then the current battle
     * state, then per-combatant upkeep and the panel slide trigger.
     */
    public final void show()
    {
        switch (this.renderMode)
        {
            // Any pressed key returns to battle mode 0. Input is cleared either way.
            case 1:
                GameData.music.stop();

                if (Input.pressedKeys != 0)
                {
                    int i = 0;

                    this.renderMode = 0;
                }

                Input.reset();
                break;

            case 0:
				// prevSceneId holds the state as it was before this frame's transitions. The
				// checks after the state switch compare against it to start the panel slide when
				// state 20 is entered or left.
				this.autoScroll=false;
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
                if (GameData.soundOn)
                {
                    GameData.music.play(GameData.music.currentTrack);
                }
                else
                {
                    GameData.music.stop();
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
                        // per turn for level 1 with flag 338, otherwise 10.
                        if (this.player.mode == 0)
                        {
                            if (!this.player.locked)
                            {
                                if (this.player.level == 1 && GameData.flags[338])
                                {
                                    this.player.range += 16;
                                }
                                else
                                {
                                    this.player.range += 10;
                                }
                            }

                            // range never exceeds 300. Exactly 300 is what the menu's option 3
                            // tests for.
                            if (this.player.range >= 300)
                            {
                                this.player.range = 300;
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
                        // cameraX is post-incremented. Starting from 0, the countdown branch runs
                        // for 11 frames and the turn starts on the 12th.
                        if (this.cameraX++ > 10)
                        {
                            boolean allulLock = true;

                            for (int i = 0; i < this.units.length; i++)
                            {
                                if (this.units[i].x > 0 && this.units[i].priority != -1)
                                {
                                    allulLock = false;
                                }
                            }

                            for (int i = 0; i < this.enemies.length; i++)
                            {
                                if (this.enemies[i].x > 0 && this.enemies[i].priority != -1)
                                {
                                    allulLock = false;
                                }
                            }

                            if (allulLock)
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
                                Input.reset();
                            }

                            beginTurn(player);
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
                                        this.units[i].machine.setPosition(this.units[i].startX, this.units[i].startY);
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
                                        this.enemies[i].machine.setPosition(enemies[i].startX, enemies[i].startY);
                                    }
                                }
                            }
                        }

                        break;

                    case 0:
                        // Only an exact 0 ends the locked form. Once below 0 the count keeps
                        // falling without retriggering. Elsewhere it is set to 3 when range is
                        // spent.
                        this.player.turnCount -= 1;

                        if (this.player.turnCount == 0)
                        {
                            this.player.locked = false;
                            int oldX = this.player.machine.getX();
                            int oldY = this.player.machine.getY();
                            // The sprite is rebuilt from actorIdxMap for the member level, and the
                            // old position is copied over so the actor does not jump.
                            this.player.machine = new AnimatedSprite(Assets.animations[this.actorIdxMap[this.player.level]]);
                            this.player.machine.player.setFrame(0);
                            this.player.machine.setPosition(oldX, oldY);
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
                        
                        // A round is over when every combatant with x above 0 has priority -1,
                        // meaning it has acted. Combatants with x of 0 or less are ignored.
                        // Priorities are then refilled from speed.
                        boolean allulLock = true;

                        for (int i = 0; i < this.units.length; i++)
                        {
                            if (this.units[i].x > 0 && this.units[i].priority != -1)
                            {
                                allulLock = false;
                            }
                        }

                        for (int i = 0; i < this.enemies.length; i++)
                        {
                            if (this.enemies[i].x > 0 && this.enemies[i].priority != -1)
                            {
                                allulLock = false;
                            }
                        }

                        if (allulLock)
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
                            Input.reset();
                        }

                        if (!this.initialized)
                        {
                            this.initialized = true;
                        }

                        // In this branch nextState is set before beginTurn, so beginTurn may still
                        // override it. The -1 branch does the opposite and forces state 1 after
                        // beginTurn.
                        this.nextState = 1;

                        beginTurn(this.player);
                        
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
                                // Units with x of 0 or less are skipped. When currentUnitIndex
                                // passes the end, the sequence moves on to coins.
                                if (this.currentUnitIndex < this.units.length)
                                {
                                    if (this.units[this.currentUnitIndex].x > 0)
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
                                                if ((this.actorQueues[this.currentUnitIndex] != null) && (this.actorQueues[this.currentUnitIndex].size() > 0))
                                                {
                                                    int idx = ((Integer) this.actorQueues[this.currentUnitIndex].firstElement()).intValue();
                                                    this.statusText = Assets.skills[idx].name;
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

                                                if ((this.busy) && (Input.consumeKey(49184)))
                                                {
                                                    this.busy = false;
                                                    Input.reset();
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
                                    GameData.money +=this.coinReward;
                                    this.busy = true;
                                }
                                else if (Input.consumeKey(49184))
                                {
                                    this.busy = false;
                                    this.popupType++;
                                    Input.reset();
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
                                        GameData.itemCounts[itemId] += (count - 1);
                                        this.busy = true;
                                    }
                                }
                                else if (!this.busy)
                                {
                                    this.popupType++;
                                }

                                if ((this.busy) && (Input.consumeKey(49184)))
                                {
                                    this.busy = false;
                                    Input.reset();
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
                                        this.statusText = (Assets.equipment[effectId].name + " X " + (count - 1));
                                        GameData.addEquipment(effectId);
                                        this.busy = true;
                                    }
                                }
                                else if (!this.busy)
                                {
                                    this.popupType++;
                                }

                                if ((this.busy) && (Input.consumeKey(49184)))
                                {
                                    this.busy = false;
                                    Input.reset();
                                }

                                break;

                            case 4:
                                finishResults();
                                break;

                            case 5:
                                if (Input.consumeKey(49184))
                                {
                                    this.popupType = 6;
                                }

                                break;

                            case 6:
                                if (Input.consumeKey(49184))
                                {
                                    this.popupType = 0;
                                }

                                break;
                        }

                        break;

                    case 18:
                        // Timed pause: with the counter starting at 0 it ends on the 22nd frame,
                        // or earlier when key 16384 is down. Input is cleared every frame so
                        // presses made during the pause do not reach the next state.
                        if ((this.cameraY++ > 20) || (Input.wasKeyPressed(16384)))
                        {
                            this.cameraY = 0;
                            setState(1);
                        }

                        Input.reset();
                        break;

                    case 19:
                        this.hudOverlay.update();

                        if (this.hudOverlay.isFinished())
                        {
                            // On leaving the battle, the shared gameFlags is cleared and the
                            // static reference is set to null. Anything reading it later needs a
                            // new instance. setScreen comes last, after the turn data is flushed.
                            GameData.inBattle = false;
                            this.host.waiting = true;
                            GameData.sceneMode = 2;
                            gameFlags.clear();
                            gameFlags = null;
                            flushTurn();
                            System.gc();
                            GameScreen.setScreen(this.host2);
                        }

                        break;

                    case 20:
                        // While flag 143 is set, state 20 runs a scripted walkthrough instead of
                        // the normal menu. The break at the end skips all menu input. magicBonus
                        // serves as a 20-frame timer between steps.
                        if (GameData.flags[143])
                        {
                            if (this.tutorialStep == 0)
                            {
                                // range is held at 300 on every frame of step 0, so the
                                // full-charge option stays available for the walkthrough.
                                this.player.range = 300;

                                if (Input.consumeKey(49184))
                                {
                                    this.tutorialStep = 1;
                                }
                            }
                            else if (this.tutorialStep == 1)
                            {
                                if (Input.consumeKey(49184))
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
                                    this.hp = 3;
                                    // Step 3 moves the menu cursor to option 3 to point it out
                                    // before step 4 spends the charge.
                                    this.actionPanel.menu.setAction(this.hp);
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
                                    this.player.range = 0;
                                    (this.actionPanel).visible = false;
                                    this.nextState = 27;
                                    this.magicBonus = 0;
                                    this.tutorialStep = 5;
                                }
                            }
                            else if ((this.tutorialStep == 5))
                            {
                                if (Input.consumeKey(49184))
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
                                    GameData.flags[143] = false;
                                    this.forceAttack=true;
                                }
                            }

                            break;
                        }

                        // The menu is reset each frame and then shown on option hp. While the
                        // actor is locked the same cursor is offset by 5, so the locked menu uses
                        // actions 5..9.
                        this.actionPanel.reset();

                        if (this.player.locked)
                        {
                            this.actionPanel.menu.setAction(this.hp + 5);
                        }
                        else
                        {
                            this.actionPanel.menu.setAction(this.hp);
                        }

                        // The four direction codes form two opposite pairs, 1 with 2 and 3 with 4.
                        // Pressing the direction opposite the current option returns the cursor to
                        // 0, and any other press jumps straight to that option.
                        if (Input.consumeKey(1028))
                        {
                            if (this.hp == 2)
                            {
                                this.hp = 0;
                            }
                            else
                            {
                                this.hp = 1;
                            }

                            if (this.player.locked)
                            {
                                this.actionPanel.menu.setAction(this.hp + 5);
                            }
                            else
                            {
                                this.actionPanel.menu.setAction(this.hp);
                            }
                        }
                        else if (Input.consumeKey(2304))
                        {
                            if (this.hp == 1)
                            {
                                this.hp = 0;
                            }
                            else
                            {
                                this.hp = 2;
                            }

                            if (this.player.locked)
                            {
                                this.actionPanel.menu.setAction(this.hp + 5);
                            }
                            else
                            {
                                this.actionPanel.menu.setAction(this.hp);
                            }
                        }
                        else if (Input.consumeKey(4112))
                        {
                            if (this.hp == 4)
                            {
                                this.hp = 0;
                            }
                            else
                            {
                                this.hp = 3;
                            }

                            if (this.player.locked)
                            {
                                this.actionPanel.menu.setAction(this.hp + 5);
                            }
                            else
                            {
                                this.actionPanel.menu.setAction(this.hp);
                            }
                        }
                        else if (Input.consumeKey(8256))
                        {
                            if (this.hp == 3)
                            {
                                this.hp = 0;
                            }
                            else
                            {
                                this.hp = 4;
                            }

                            if (this.player.locked)
                            {
                                this.actionPanel.menu.setAction(this.hp + 5);
                            }
                            else
                            {
                                this.actionPanel.menu.setAction(this.hp);
                            }
                        }
                        else if (Input.consumeKey(49184))
                        {
                            switch (this.hp)
                            {
                                case 0:
                                    this.skillTarget = 0;
                                    (this.actionPanel).visible = false;
                                    this.actionEnded = true;
                                    this.phase2 = 1;
                                    // Option 0 uses the first entry of the member's skill list.
                                    // Its first int is the skill index.
                                    this.battleConfig = Assets.skills[(((int[]) GameData.members[this.player.level].skillList.get(0))[0])];
                                    this.bossSprite.setText(this.battleConfig.name);
                                    this.descPanel.setText(SkillDescriptions.getText(this.battleConfig.skillId, this.level));
                                    this.animCount = 0;
                                    this.nextState = 25;
                                    break;

                                case 1:
                                    // Without flag 27 this option first asks commonPay with
                                    // KEY_CODES[5], and state 30 then polls for the outcome.
                                    if (GameData.flags[27])
                                    {
                                        
                                        (this.actionPanel).visible = false;
                                        this.confirmed = false;
                                        this.phase2 = 2;
                                        this.nextState = 32;
                                    }
                                    else
                                    {
                                        GameMIDlet.commonPay.request(BillingPanel.KEY_CODES[5]);
                                        this.nextState = 30;
                                    }

                                    break;

                                case 2:
                                    this.releaseResources();
                                    (this.actionPanel).visible = false;
                                    this.actionEnded = true;
                                    this.phase2 = 1;
                                    this.cellCount = 0;
                                    this.nextState = 26;
                                    break;

                                case 3:
                                    // Option 3 with full charge (300) locks nothing here. It sets
                                    // turnCount to 3 and spends range, and state 0 clears the lock
                                    // when the count reaches 0.
                                    if (!this.player.locked)
                                    {
                                        if (this.player.range != 300)
                                        {
                                            (this.actionPanel).visible = false;
                                            this.confirmed = false;
                                            this.phase2 = 2;
                                            setState(29);
                                        }
                                        else
                                        {
                                            this.player.turnCount = 3;
                                            this.player.range = 0;
                                            (this.actionPanel).visible = false;
                                            this.nextState = 27;
                                        }
                                    }
                                    else
                                    {
                                        int limit;
                                        
                                       
                                        // For a locked actor the y limit is 800 only for level 2
                                        // without flag 336, otherwise 400. Levels 0 to 2 need
                                        // their own flag (286, 287, 288); level 3 needs none.
                                        if ((this.player.level == 2) && !GameData.flags[336])
                                        {
                                            limit = 800;
                                        }
                                        else
                                        {
                                            limit = 400;
                                        }

                                        if ((this.player.level == 0) && GameData.flags[286])
                                        {
                                            // Below the limit, escaped is set and the short pause
                                            // in state 18 follows. At or above it the panel hides
                                            // and state 27 runs.
                                            if (this.player.y < limit)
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
                                        else if ((this.player.level == 1) && GameData.flags[287])
                                        {
                                            if (this.player.y < limit)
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
                                        else if ((this.player.level == 2) && GameData.flags[288])
                                        {
                                            if (this.player.y < limit)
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
                                        else if (this.player.level == 3)
                                        {
                                            if (this.player.y < limit)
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
                                            // Locked actors without a matching level and flag go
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
                                    items1[1] = GameData.itemCounts[22];
                                    this.listItems.addElement(items1);
                                    int[] items2 = new int[2];
                                    items2[0] = 16;
                                    items2[1] = GameData.itemCounts[16];
                                    this.listItems.addElement(items2);
                                    int[] items3 = new int[2];
                                    items3[0] = 23;
                                    items3[1] = GameData.itemCounts[23];
                                    this.listItems.addElement(items3);
                                    int[] items4 = new int[2];
                                    items4[0] = 19;
                                    items4[1] = GameData.itemCounts[19];
                                    this.listItems.addElement(items4);
                                    int[] items5 = new int[2];
                                    items5[0] = 26;
                                    items5[1] = GameData.itemCounts[26];
                                    this.listItems.addElement(items5);
                                    int[] items6 = new int[2];
                                    items6[0] = 25;
                                    items6[1] = GameData.itemCounts[25];
                                    this.listItems.addElement(items6);
                                    int[] items7 = new int[2];
                                    items7[0] = 28;
                                    items7[1] = GameData.itemCounts[28];
                                    this.listItems.addElement(items7);
                                    int[] items8 = new int[2];
                                    items8[0] = 29;
                                    items8[1] = GameData.itemCounts[29];
                                    this.listItems.addElement(items8);
                                    int[] items9 = new int[2];
                                    items9[0] = 17;
                                    items9[1] = GameData.itemCounts[17];
                                    this.listItems.addElement(items9);
                                    int[] items10 = new int[2];
                                    items10[0] = 20;
                                    items10[1] = GameData.itemCounts[20];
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
                        if ((this.hudOverlay.isFinished()) && (Input.consumeKey(49184)))
                        {
                            // Both exits tear down the battle the same way. Without flag 27 the
                            // music is also closed and the scene references are dropped before
                            // returning to the main menu.
                            if (GameData.flags[27])
                            {
                                GameData.inBattle = false;
                                this.host.waiting = true;
                                gameFlags.clear();
                                gameFlags = null;
                                flushTurn();
                                System.gc();
                                GameScreen.setScreen(this.host2);
                            }
                            else
                            {
                                GameData.inBattle = false;
                                this.host.waiting = true;
                                gameFlags.clear();
                                gameFlags = null;
                                flushTurn();
                                System.gc();
                                GameData.music.stop();
                                GameData.music.close();
                                SceneHost.currentScene = null;
                                SceneHost.splashScene = null;
                                GameScreen.setScreen(new LoadingScreen(new MainMenuScreen()));
                            }
                        }

                        break;

                    case 23:
                        if ((this.idleCounter++ > 20) || (Input.wasKeyPressed(16384)))
                        {
                            this.idleCounter = 0;
                            setState(1);
                        }

                        Input.reset();
                        break;

                    case 24:
                        if ((this.altTimer++ > 20) || (Input.wasKeyPressed(16384)))
                        {
                            this.altTimer = 0;

                            this.altTimer = 0;
                            this.actionPanel.enable();
                            this.actionPanel.show();
                            this.phase2 = 2;
                            this.confirmed = false;
                            setState(20);
                        }

                        Input.reset();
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
                                    if (Input.consumeKey(1028))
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
                                    else if (Input.consumeKey(2304))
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
                                    else if (Input.consumeKey(4112))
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
                                    else if (Input.consumeKey(8256))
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
                                    else if (Input.consumeKey(49184))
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
                                    else if (Input.consumeKey(65536))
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
                                    this.descPanel.updateText(Assets.items[select[0]].description);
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

                                if (Input.consumeKey(4112))
                                {
                                    // Quantity stays within 1..99.
                                    this.difficulty--;

                                    if (this.difficulty <= 0)
                                    {
                                        this.difficulty = 1;
                                    }
                                }
                                else if (Input.consumeKey(8256))
                                {
                                    this.difficulty++;

                                    if (this.difficulty > 99)
                                    {
                                        this.difficulty = 99;
                                    }
                                }
                                else if (Input.consumeKey(49184))
                                {
                                    // Cost is price times quantity, for example 150 x 3 = 450.
                                    // Money is only taken when it covers the whole amount.
                                    if (GameData.money >= (this.selectedItem.x * this.difficulty))
                                    {
                                        GameData.money -= (this.selectedItem.x * this.difficulty);
                                        // The bought amount is added at the item's sampleCount
                                        // index.
                                        GameData.itemCounts[this.selectedItem.sampleCount] += this.difficulty;
                                        this.releaseResources();
                                        this.menuMode = 4;
                                    }
                                    else
                                    {
                                        GameMIDlet.commonPay.request(BillingPanel.KEY_CODES[6]);
                                        this.menuMode = 2;
                                    }
                                }
                                else if (Input.consumeKey(65536))
                                {
                                    this.menuMode = 0;
                                    this.difficulty = 1;
                                }

                                break;

                            case 2:
                                // commonPay is polled every frame. Result 1 adds 50000 and shows
                                // mode 3 before returning to the quantity screen, result 0 returns
                                // there at once, and any other result keeps polling.
                                GameMIDlet.commonPay.update();

                                if (GameMIDlet.commonPay.getResult() == 1)
                                {
                                    GameData.money += 50000;
                                    this.menuMode = 3;
                                }
                                else if (GameMIDlet.commonPay.getResult() == 0)
                                {
                                    this.menuMode = 1;
                                }

                                break;

                            case 3:
                                if ((Input.consumeKey(49184)) || (Input.consumeKey(65536)))
                                {
                                    this.menuMode = 1;
                                }

                                break;

                            case 4:
                                if ((Input.consumeKey(49184)) || (Input.consumeKey(65536)))
                                {
                                    this.menuMode = 0;
                                    this.difficulty = 1;
                                }

                                break;
                        }

                        break;

                    case 29:
                        if ((this.cameraY++ > 20) || (Input.wasKeyPressed(16384)))
                        {
                            this.cameraY = 0;
                            setState(1);
                        }

                        Input.reset();
                        break;

                    case 30:
                        GameMIDlet.commonPay.update();

                        // Result 1 sets every enemy's x to 0, marks them active, adds 10000 and
                        // goes to the end check. Result 0 returns to the menu, and any other value
                        // keeps polling.
                        if (GameMIDlet.commonPay.getResult() == 1)
                        {
                            for (int i = 0; i < this.enemies.length; i++)
                            {
                                this.enemies[i].x = 0;
                                this.enemies[i].active = true;
                            }

                            GameData.money += 10000;
                            this.bossDefeated = true;
                            this.nextState = 11;
                        }
                        else if (GameMIDlet.commonPay.getResult() == 0)
                        {
                            this.nextState = 20;
                        }

                        break;

                    case 31:
                        // With flag 512 the restore needs commonPay to return 1 and then sets
                        // confirmExit at once. Without it the restore is immediate, and
                        // confirmExit waits for the key in state 33.
                        if (GameData.flags[512])
                        {
                            GameMIDlet.commonPay.update();

                            if (GameMIDlet.commonPay.getResult() == 1)
                            {
                                for (int i = 0; i < this.units.length; i++)
                                {
                                    // Each unit's x and y come from its member's getMaxStats()[0]
                                    // and [1].
                                    this.units[i].x = GameData.members[this.units[i].level].getMaxStats()[0];
                                    this.units[i].y = GameData.members[this.units[i].level].getMaxStats()[1];
                                    this.units[i].active = false;
                                }

                                this.confirmExit = true;
                                this.nextState = 34;
                            }
                            else if (GameMIDlet.commonPay.getResult() == 0)
                            {
                                this.nextState = 21;
                            }
                        }
                        else
                        {
                            for (int i = 0; i < this.units.length; i++)
                            {
                                this.units[i].x = GameData.members[this.units[i].level].getMaxStats()[0];
                                this.units[i].y = GameData.members[this.units[i].level].getMaxStats()[1];
                                this.units[i].active = false;
                            }

                            this.nextState = 33;
                        }

                        break;

                    case 32:
                        if ((this.cameraY++ > 20) || (Input.wasKeyPressed(16384)))
                        {
                            this.cameraY = 0;
                            this.actionPanel.enable();
                            this.actionPanel.show();
                            this.phase2 = 2;
                            this.confirmed = false;
                            setState(20);
                        }

                        Input.reset();
                        break;

                    case 33:
                        if (Input.consumeKey(49184))
                        {
                            
                            this.confirmExit=true;
                            this.nextState = 11;
                        }

                        break;

                    case 34:
                        if (Input.consumeKey(49184))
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
    * Static, so it is shared by every instance. It is set to null when the battle exits.
    */
   public static SharedData gameFlags;
    private int phase;
    private int idleCounter;
    private byte renderMode;
    private Image buttonPressed;
    private Image auxImage;
    /**
     * int[2] entries of item id and the count read when the list was built.
     */
    private Vector listItems;
    /**
     * Rows of six ints per particle: x, y, x drift, rise speed, and two small random values.
     */
    private int[][] gridMap;
    private int level;
	private int menuMode;
	private int tutorialStep;
	private int nextState;
	private int popupType;
	private int currentUnitIndex;
	/**
	 * Only element 0 is read: the index of the next actor in units or enemies.
	 */
	private int[] cooldowns;
	/**
	 * Flat Integer pairs of equipment id and count.
	 */
	private Vector effectList;
	/**
	 * Flat Integer pairs of item id and count, where count is one more than the amount granted.
	 */
	private Vector dropList;
	private	byte subState;
	private boolean[] actorSelected;
	private Combatant[] units;
	private int coinReward;
	private Image dodgeImage;
	private ScrollingText bubble;
	
    private Combatant player;
     private int targetIndex;
    private Combatant[] enemies;
    private ScrollingText descPanel;
    private ScrollingText bossSprite;
    private int cellCount;
    private int cursorPos;
    private int cursorRow2;
    private RecordData battleConfig;

    /**
     * Per-unit Vectors of Integer skill indexes, shown one by one on the results screen and set to
     * null once a unit is done.
     */
    private Vector[] actorQueues;
    private boolean confirmExit;
    private int gridX;
    private int gridY;
    private int animCount;
	/**
	 * Panel slide phase: 0 out, 1 in, 2 sliding out, 3 sliding in.
	 */
	private int defenseBonus;
	/**
	 * Panel offset from -110 (out) to 0 (in).
	 */
	private int critBonus;
	private int dodgeBonus;
	private int elapsedTicks;
	private boolean escaped;
	private boolean confirmed;
	/**
	 * Frame counter for the walkthrough steps, counting to 20.
	 */
	private int magicBonus;
	private	MapData selectedItem;
	private boolean forceAttack;
	private boolean busy;
	private int altTimer;
	private FightMenu actionPanel;
	/**
	 * Purchase quantity, 1..99. It is reset to 1 when the buy screen is left.
	 */
	private int difficulty;
	private boolean initialized;
	private int cameraY;
	private AnimatedSprite action;
	private boolean bossDefeated;
	private int cameraX;
	/**
	 * Only element 0 is read: true picks from units, false from enemies.
	 */
	private boolean[] isPlayerTurn;
	private boolean actionEnded;
	private Combatant selectedUnit;
	/**
	 * Fight menu cursor, 0..4.
	 */
	private int hp;
	
	private int prevSceneId;
	private int[] actorIdxMap;
	private Image gameSelectImage;
	private Image barFrame;
	private Image armorImage;
	private Image barFillC;
	private Image barEnd;
	private Image iconImage2;
	private Image hpBarImage;
	private Image attackIcon;
	private Image iconImage;
	private Image buttonHover;
	private Image cursorImage;
	private Image dodgeImage2;
	private Image menuImage;
	private Image backgroundImage;
	private String statusText;
	private HudOverlay hudOverlay;
	private BattleHost host;
	private Renderable host2;
	private boolean autoScroll;
	private Random random;
	private int skillTarget;
}
