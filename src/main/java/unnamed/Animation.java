/*
 * Runs an entity's script: an array of Block commands, each an opcode with boxed args, which
 * execute() steps through once per call until a command must wait, the array ends, or shared state
 * blocks it (the scene's running or shaking flag, an open shop or dialog, mapBusy, or the owner's
 * alive flag). Branches, loops and the part sets of opcode 8 run in a child Animation, which
 * execute() drives before anything else and whose unfinished work holds the parent back. Jump
 * targets in args are absolute indices into the top-level array, so each runner keeps baseIndex,
 * the absolute index of its own first command, and reads commands[target - baseIndex]. Choice,
 * dialog, battle and prompt commands take two passes over the same command: the first stores
 * jumpTable and returnIndex and waits for a result, and the second starts the chosen range in the
 * child and moves pc to returnIndex.
 */
package unnamed;

import cn.com.garrevel.GameMIDlet;
import cn.com.garrevel.GameScreen;

/**
 * 脚本指令执行器。驱动一个实体的指令序列逐条执行，
 * 支持子序列、条件跳转、延时与等待选择结果。
 */
public final class Animation {

    // ---------- 状态 ----------
    /** 指令数组 */
    private Block[] commands;
    /**
     * Index of the next command within this runner's own commands array. Absolute jump targets are
     * converted by subtracting baseIndex before they are stored here. It advances by one after
     * each command that lets execute() go on, unless waiting is set.
     */
    private int pc;

    /** 正在等待选择结果，结果出来后再跳转 */
    public boolean waiting;

    /** 跳转表 [条件索引][{startIndex, endIndex}] */
    private int[][] jumpTable;

    /** 跳转后子循环返回索引 */
    private int returnIndex;

    /** 延时计数器 */
    private int delayTicks;

    /** 超出 pc 数组末尾时是否跳回开头 */
    private boolean looping;

    /** 循环是否应退出 */
    private static boolean loopExit;

    /** 数组偏移（子循环的索引转换用） */
    private int baseIndex;

    /** 嵌套子运行器 */
    private Animation subRunner;

    /** 关联的实体 */
    private Entity owner;

    /**
     * Leaves waiting, delayTicks and looping untouched, so they keep their values across begin;
     * beginWith clears looping, which only a call sets again. A fresh child runner is made here,
     * and its own subRunner stays null until its beginWith runs.
     */
    private void reset() {
        jumpTable = null;
        returnIndex = 0;
        baseIndex = 0;
        // Every begin or beginWith replaces the child with a fresh one, so a branch or loop still
        // running in the old child is dropped without finishing.
        subRunner = new Animation();
    }

    // ---------- 入口 ----------

    /**
     * 启动实体的指令执行。
     */
    public final void begin(Entity owner) {
        // The owner's own parts array becomes the top-level sequence. baseIndex stays 0, so
        // absolute jump targets equal array indices at this level.
        reset();
        this.owner = owner;
        this.commands = owner.parts;
        this.pc = 0;
    }

    /**
     * 启动子序列执行。
     */
    private void beginWith(Entity owner, Block[] commands) {
        // Callers set baseIndex, and looping for calls, only after this returns. reset() zeroes
        // baseIndex and the next line clears looping, so setting either one beforehand would lose
        // it. A null array, as opcode 5 passes for a skipped branch, gives a child that
        // hasCommands() reports as finished at once.
        reset();
        looping = false;
        this.owner = owner;
        this.commands = commands;
        this.pc = 0;
    }

    /**
     * 检查是否有指令在执行。
     */
    public final boolean hasCommands() {
        // A null array is the only marker of a finished runner. The end-of-array path, opcode 9
        // and a null beginWith all produce it, and execute() uses this check to decide whether the
        // parent must keep waiting on its child.
        return commands != null;
    }

    // ---------- 主循环 ----------

    /**
     * 执行指令序列，直到某条指令要求等待或序列结束。
     * 子序列未结束、场景特效进行中、对话框/提示框打开时暂停执行。
     */
    public final void execute() {
        // goOn decides whether the loop runs another command in this same call. Handlers return
        // false to stop until the next execute() call and true to keep going.
        boolean goOn;
        do {
            // 子程序优先
            if (subRunner.hasCommands()) {
                // The child goes through this same method, so the same blocking checks apply to
                // it. If it finishes during this call, the parent falls through and carries on in
                // the same tick.
                subRunner.execute();
                // 子程序没执行完则等待
                if (subRunner.hasCommands()) break;
            }
            // These checks come before the delay and the dispatch, so a blocked script also stops
            // counting down delayTicks. A command that sets one of these flags and returns true is
            // stopped here on the very next iteration.
            if (SceneHost.currentScene.running) break;
            if (SceneHost.currentScene.shaking) break;
            if (GameState.shopOpen) break;
            // 对话框、提示框等阻塞时等待
            if (GameState.dialogActive || GameState.dialogBlocking || this.owner.alive || GameState.mapBusy) break;
            // 延时
            if (delayTicks > 0) {
                // One tick is used per execute() call. Take opcode 45 with 3: that call sets 3,
                // loops back and drops it to 2. The next two calls take it to 0, and the command
                // after the delay runs on the fourth call.
                delayTicks--;
                break;
            }

            if (commands != null) {
                // 检查是否超出指令末尾
                if (pc >= commands.length) {
                    if (looping) {
                        if (loopExit) {
                            commands = null;
                            loopExit = false;
                        } else {
                            pc = 0;
                        }
                    } else {
                        commands = null;
                    }
                    goOn = false;
                } else {
                    // 按指令类型分派
                    switch (commands[pc].opcode) {
                        case 100:
                            goOn = true;
                            break;

                        case 30: // {00011110}
                            ((Integer) commands[pc].args[0]).intValue();
                            ((Integer) commands[pc].args[1]).intValue();
                            goOn = true;
                            break;

                        case 20: // {00010100}
                        {
                            // args[0] selects the event that is handed to GameState.triggerEvent.
                            int eventId = ((Integer) commands[pc].args[0]).intValue();
                            ((Boolean) commands[pc].args[1]).booleanValue();
                            ((Boolean) commands[pc].args[2]).booleanValue();
                            ((Integer) commands[pc].args[3]).intValue();
                            GameState.triggerEvent(eventId);
                            goOn = true;
                            break;
                        }

                        case 21: // {00010101}
                        {
                            // Sets whether unit args[0] counts as active. The all-units handlers
                            // and condition type 3 read this. When args[2] is true, the unit's
                            // state is also re-initialised through init().
                            int id = ((Integer) commands[pc].args[0]).intValue();
                            GameState.unitActive[id] = ((Boolean) commands[pc].args[1]).booleanValue();
                            boolean reset = ((Boolean) commands[pc].args[2]).booleanValue();
                            if (reset) {
                                GameState.unitStates[id].init();
                            }
                            goOn = true;
                            break;
                        }

                        case 47: // {101111}
                        {
                            // Hiding a target also removes it from GameState.actors. Showing it
                            // only writes animIndex and calls refresh() when the index actually
                            // changes. findTarget runs again on each access, so an id that matches
                            // no layer fails with a NullPointerException on the first write.
                            int id = ((Integer) commands[pc].args[0]).intValue();
                            boolean active = ((Boolean) commands[pc].args[1]).booleanValue();
                            int index = ((Integer) commands[pc].args[2]).intValue();
                            (findTarget(id)).visible = active;
                            if (!(findTarget(id)).visible) {
                                GameState.actors.remove(findTarget(id));
                            } else if ((findTarget(id)).animIndex != index) {
                                (findTarget(id)).animIndex = index;
                                (findTarget(id)).refresh();
                            }
                            goOn = true;
                            break;
                        }

                        // The owner must be an Actor for this cast. pc is raised here and again
                        // after the switch, so the command right after this one is skipped: from
                        // pc 5, execution resumes at 7.
                        case 15: // {00001111}
                            ((Actor) owner).completed = true;
                            pc++;
                            goOn = true;
                            break;

                        case 45: // {00101101}
                            // Only sets the length of the pause. The countdown happens at the top
                            // of the loop on the following iterations.
                            if (delayTicks <= 0) {
                                delayTicks = ((Integer) commands[pc].args[0]).intValue();
                            }
                            goOn = true;
                            break;

                        case 35: // {00100011}
                        {
                            if (GameState.mapBusy) {
                                goOn = false;
                                break;
                            }
                            // With args[0] true, the map scene follows actor args[1]. Otherwise it
                            // moves to tile args[1], args[2], converted to pixels by the tile size
                            // (column 4 with 16-pixel tiles gives 64), with args[3] as the third
                            // moveTo argument.
                            boolean follow = ((Boolean) commands[pc].args[0]).booleanValue();
                            if (follow) {
                                int actorId = ((Integer) commands[pc].args[1]).intValue();
                                ((MapScene) SceneHost.currentScene).setFollowTarget(findTarget(actorId));
                            } else {
                                ((MapScene) SceneHost.currentScene).moveTo(((Integer) commands[pc].args[1]).intValue() * TileMap.tileWidth, ((Integer) commands[pc].args[2]).intValue() * TileMap.tileHeight, ((Integer) commands[pc].args[3]).intValue());
                                // mapBusy is a shared static, so it blocks this runner and every
                                // other one at the top check until something clears it. The follow
                                // branch leaves it untouched and does not block.
                                GameState.mapBusy = true;
                            }
                            goOn = true;
                            break;
                        }

                        case 12: // {00001100}
                            // Writes the current scene's state byte directly from args[0].
                            SceneHost.currentScene.state = ((Byte) commands[pc].args[0]).byteValue();
                            goOn = true;
                            break;

                        case 7: // {00000111}
                            // loopExit is static, so it ends whichever looping runner next reaches
                            // the end of its array, not necessarily the one holding this command.
                            // handleCall clears it again before each new loop starts.
                            loopExit = true;
                            goOn = true;
                            break;

                        case 6: // {00000110} call
                            goOn = handleCall();
                            break;

                        case 8: // {00001000}
                        {
                            // Runs part set args[0] from Assets as a subroutine with baseIndex 0,
                            // so jump targets inside it are indices into that set. A null entry is
                            // skipped. The child starts on the next loop iteration, before this
                            // runner's next command.
                            SpriteSet part = Assets.partSets[((Integer) commands[pc].args[0]).intValue()];
                            if (part != null) {
                                subRunner.beginWith(owner, part.parts);
                            }
                            goOn = true;
                            break;
                        }

                        case 13: // {00001101}
                        {
                            boolean play = ((Boolean) commands[pc].args[0]).booleanValue();
                            if (play) {
                                // A track id of -1 stops and frees the player. A different id
                                // restarts playback at the given volume, and the same id only
                                // changes the volume when it differs. currentTrack and volume are
                                // recorded in every play case, so after -1 any later real track
                                // counts as new. With args[0] false, the player is stopped and the
                                // recorded track and volume stay as they were.
                                int musicId = ((Integer) commands[pc].args[1]).intValue();
                                ((Integer) commands[pc].args[2]).intValue();
                                int volume = ((Integer) commands[pc].args[3]).intValue();
                                if (musicId == -1) {
                                    GameState.midiPlayer.stop();
                                    GameState.midiPlayer.release();
                                } else if (GameState.midiPlayer.currentTrack != musicId) {
                                    GameState.midiPlayer.stop();
                                    GameState.midiPlayer.release();
                                    GameState.midiPlayer.playBgm(musicId, volume);
                                } else if (GameState.midiPlayer.volume != volume) {
                                    GameState.midiPlayer.setVolume(volume);
                                }
                                GameState.midiPlayer.currentTrack = musicId;
                                GameState.midiPlayer.volume = volume;
                            } else {
                                GameState.midiPlayer.stop();
                            }
                            goOn = true;
                            break;
                        }

                        case 1: // {00000001} 对话框参数设置
                            // Sets the static defaults in DialogBubble, which stay in place until
                            // the next opcode 1. Opcodes 2 and 3 overwrite defaultAlign, and
                            // opcode 3 also defaultAnchor, only while building their own bubble,
                            // and restore them right after.
                            DialogBubble.defaultAnchor = ((Byte) commands[pc].args[0]).byteValue();
                            ((Byte) commands[pc].args[1]).byteValue();
                            DialogBubble.defaultAlign = ((Integer) commands[pc].args[2]).intValue();
                            DialogBubble.defaultShowFrame = ((Boolean) commands[pc].args[3]).booleanValue();
                            DialogBubble.defaultHasRect = ((Boolean) commands[pc].args[4]).booleanValue();
                            DialogBubble.defaultRectX = ((Integer) commands[pc].args[5]).intValue();
                            DialogBubble.defaultRectY = ((Integer) commands[pc].args[6]).intValue();
                            DialogBubble.defaultRectW = ((Integer) commands[pc].args[7]).intValue();
                            DialogBubble.defaultRectH = ((Integer) commands[pc].args[8]).intValue();
                            goOn = true;
                            break;

                        case 4: // {00000100} 对话框
                        {
                            if (GameState.dialogActive) {
                                goOn = false;
                                break;
                            }
                            // Setting dialogActive first means that after pc++ the loop stops at
                            // the blocking check on its next pass, so the script waits until the
                            // dialog clears the flag. The title comes from args[2] as text when
                            // args[1] is true, and otherwise from the name of character args[3].
                            // With args[0] false, the previous title stays in place.
                            GameState.dialogActive = true;
                            if (((Boolean) commands[pc].args[0]).booleanValue()) {
                                if (((Boolean) commands[pc].args[1]).booleanValue()) {
                                    DialogBubble.title = (String) commands[pc].args[2];
                                } else {
                                    DialogBubble.title = Assets.characters[((Integer) commands[pc].args[3]).intValue()].name;
                                }
                            }
                            // With args[4] set, args[5] picks between a still image from
                            // MediaLoader.getImage(3, ...) and an animated sprite, both indexed by
                            // args[6]. args[7] is the sprite's starting frame. With args[4] false,
                            // whatever portrait or sprite was set before stays.
                            if (((Boolean) commands[pc].args[4]).booleanValue()) {
                                if (((Boolean) commands[pc].args[5]).booleanValue()) {
                                    DialogBubble.portrait = MediaLoader.getImage(3, ((Integer) commands[pc].args[6]).intValue());
                                } else {
                                    (DialogBubble.sprite = new AnimatedSprite(Assets.spriteDefs[((Integer) commands[pc].args[6]).intValue()]))
                                            .setFrame(((Integer) commands[pc].args[7]).intValue());
                                }
                            }
                            DialogBubble.portraitAlign = ((Byte) commands[pc].args[8]).byteValue();
                            // autoAdvance is the inverse of args[9]. timer and timerStart both
                            // start at args[10], so the countdown begins full.
                            DialogBubble.autoAdvance = !((Boolean) commands[pc].args[9]).booleanValue();
                            DialogBubble.timerStart = DialogBubble.timer = ((Integer) commands[pc].args[10]).intValue();
                            DialogBubble.waitClick = ((Boolean) commands[pc].args[11]).booleanValue();
                            String text = (String) commands[pc].args[12];
                            GameState.dialog = new DialogBubble(text);
                            goOn = true;
                            break;
                        }

                        case 50: // {110010} 提示框
                        {
                            if (GameState.dialogBlocking) {
                                goOn = false;
                                break;
                            }
                            // Sets dialogBlocking rather than dialogActive; either flag stops
                            // execute() at the top check. Unlike opcode 4, the portrait is always
                            // a still image. The bubble is tied to actor args[7] through
                            // findTarget, with args[8] and args[9] as its offsets.
                            GameState.dialogBlocking = true;
                            if (((Boolean) commands[pc].args[0]).booleanValue()) {
                                if (((Boolean) commands[pc].args[1]).booleanValue()) {
                                    DialogBubble.title = (String) commands[pc].args[2];
                                } else {
                                    DialogBubble.title = Assets.characters[((Integer) commands[pc].args[3]).intValue()].name;
                                }
                            }
                            if (((Boolean) commands[pc].args[4]).booleanValue()) {
                                DialogBubble.portrait = MediaLoader.getImage(3, ((Integer) commands[pc].args[5]).intValue());
                            }
                            DialogBubble.portraitAlign = ((Byte) commands[pc].args[6]).byteValue();
                            byte offsetX = ((Byte) commands[pc].args[8]).byteValue();
                            byte offsetY = ((Byte) commands[pc].args[9]).byteValue();
                            String text = (String) commands[pc].args[10];
                            GameState.dialog = new DialogBubble(text, offsetX, offsetY,
                                    findTarget(((Integer) commands[pc].args[7]).intValue()));
                            goOn = true;
                            break;
                        }

                        case 51: // {110011} 对话框(可自动关闭)
                        {
                            if (GameState.dialogActive) {
                                goOn = false;
                                break;
                            }
                            // The layout matches opcode 50 up to args[6], and then args[7] chooses
                            // manual closing. Only an auto-closing bubble takes its timer from
                            // args[8] and sets dialogCloseLocked from args[9]; a manual one leaves
                            // both as they were.
                            GameState.dialogActive = true;
                            if (((Boolean) commands[pc].args[0]).booleanValue()) {
                                if (((Boolean) commands[pc].args[1]).booleanValue()) {
                                    DialogBubble.title = (String) commands[pc].args[2];
                                } else {
                                    DialogBubble.title = Assets.characters[((Integer) commands[pc].args[3]).intValue()].name;
                                }
                            }
                            if (((Boolean) commands[pc].args[4]).booleanValue()) {
                                DialogBubble.portrait = MediaLoader.getImage(3, ((Integer) commands[pc].args[5]).intValue());
                            }
                            DialogBubble.portraitAlign = ((Byte) commands[pc].args[6]).byteValue();
                            String text = (String) commands[pc].args[10];
                            // The bubble is created before autoAdvance and the timer are written
                            // below. Anything the constructor reads from those statics is
                            // therefore still the value left by an earlier command.
                            GameState.dialog = new DialogBubble(text);
                            boolean manualClose;
                            DialogBubble.autoAdvance = !(manualClose = ((Boolean) commands[pc].args[7]).booleanValue());
                            if (!manualClose) {
                                DialogBubble.timer = DialogBubble.timerStart = ((Integer) commands[pc].args[8]).intValue();
                                GameState.dialogCloseLocked = ((Boolean) commands[pc].args[9]).booleanValue();
                            }
                            goOn = true;
                            break;
                        }

                        case 5: // {00000101} 选择支
                            goOn = handleChoice();
                            break;

                        case 27: // {00011011}
                            goOn = true;
                            break;

                        case 41: // {00101001}
                            System.out.println("1-------------");
                            // Only raises GameState.exitRequested. The script keeps running in
                            // this call, since true is returned.
                            GameState.exitRequested = true;
                            goOn = true;
                            break;

                        case 34: // {00100010} 设置人物坐标
                        {
                            // args[0] names the target: -1 is the owner, -2 the player, and any
                            // other value a layer id. Modes 0 and 1 share one body: mode 0 uses
                            // args[2] and args[3] as tile coordinates, and mode 1 uses them as
                            // indices into GameState.vars. A negative direction byte keeps the
                            // current facing. Other modes change nothing.
                            int tp = ((Integer) commands[pc].args[0]).intValue();
                            int mode = ((Integer) commands[pc].args[1]).intValue();
                            switch (mode) {
                                case 0: // 直接设置
                                case 1: // 直接设置(变量设坐标,方向与变量无关)
                                    int tx = ((Integer) commands[pc].args[2]).intValue();
                                    int ty = ((Integer) commands[pc].args[3]).intValue();
                                    byte dir = ((Byte) commands[pc].args[4]).byteValue();
                                    findTarget(tp).setPosition(mode == 0 ? tx : GameState.vars[tx], mode == 0 ? ty : GameState.vars[ty]);
                                    findTarget(tp).direction = dir < 0 ? findTarget(tp).direction : dir;
                                    break;
                                case 2: // 交换位置
                                    // The partner id is args[2] minus 1, so 3 swaps with layer
                                    // actor 2, 0 with the owner, and -1 with the player. The
                                    // partner's tile is saved first because setPosition overwrites
                                    // col and row.
                                    int tp2 = ((Integer) commands[pc].args[2]).intValue() - 1;
                                    byte dir2 = ((Byte) commands[pc].args[3]).byteValue();
                                    int saveX = findTarget(tp2).col;
                                    int saveY = findTarget(tp2).row;
                                    findTarget(tp2).setPosition(findTarget(tp).col, findTarget(tp).row);
                                    findTarget(tp).setPosition(saveX, saveY);
                                    findTarget(tp).direction = dir2 < 0 ? findTarget(tp).direction : dir2;
                                    break;
                            }
                            goOn = true;
                            break;
                        }

                        case 10: // {00001010}
                            // While running is true, execute() stops at the top check, so the
                            // script resumes only after the scene resets the flag. backColor and
                            // fadeTimer are taken straight from args[0] and args[1].
                            SceneHost.currentScene.running = true;
                            SceneHost.currentScene.backColor = ((Integer) commands[pc].args[0]).intValue();
                            SceneHost.currentScene.fadeTimer = ((Integer) commands[pc].args[1]).intValue();
                            goOn = true;
                            break;

                        case 39: // {00100111}
                            goOn = handleLoadItems();
                            break;

                        case 11: // {00001011}
                            // The shake amount is capped at 3, so a request of 5 becomes 3; there
                            // is no lower bound. shaking blocks the script the same way running
                            // does.
                            SceneHost.currentScene.shaking = true;
                            SceneHost.currentScene.shakeAmount = ((Integer) commands[pc].args[0]).intValue();
                            if (SceneHost.currentScene.shakeAmount > 3) {
                                SceneHost.currentScene.shakeAmount = 3;
                            }
                            SceneHost.currentScene.shakeTimer = ((Integer) commands[pc].args[1]).intValue();
                            goOn = true;
                            break;

                        case 36: // {00100100}
                            goOn = handleSpawnSprite();
                            break;

                        case 38: // {00100110}
                            goOn = handleFightScene();
                            break;

                        case 17: // {00010001}
                            goOn = handleAssign();
                            break;

                        case 9: // {00001001}
                        {
                            // Stops whichever runner the owner keeps in body by nulling its
                            // commands. If that is this runner, pc is still incremented, but the
                            // next loop pass finds commands null and ends.
                            Animation old4 = owner.body;
                            old4.commands = null;
                            goOn = true;
                            break;
                        }

                        case 25: // {00011001}
                            goOn = handleSetLevel();
                            break;

                        case 19: // {00010011}
                        {
                            // Adjusts item count args[0]. When args[2] is true, args[3] is the
                            // amount itself; when false, it is an index into GameState.vars. The
                            // result is floored at 0, so subtracting 5 from a count of 2 leaves 0.
                            int targetPart = ((Integer) commands[pc].args[0]).intValue();
                            boolean add = ((Boolean) commands[pc].args[1]).booleanValue();
                            boolean isVar = ((Boolean) commands[pc].args[2]).booleanValue();
                            int val = ((Integer) commands[pc].args[3]).intValue();
                            int delta = isVar ? val : GameState.vars[val];
                            GameState.itemCounts[targetPart] += add ? delta : -delta;
                            if (GameState.itemCounts[targetPart] < 0) {
                                GameState.itemCounts[targetPart] = 0;
                            }
                            goOn = true;
                            break;
                        }

                        case 28: // {00011100}
                        {
                            // Writes args[2] into equipment slot args[1] of unit args[0].
                            // Condition type 6 later searches these slots.
                            int targetUnit = ((Integer) commands[pc].args[0]).intValue();
                            int tag = ((Integer) commands[pc].args[1]).intValue();
                            int val = ((Integer) commands[pc].args[2]).intValue();
                            GameState.unitStates[targetUnit].equipment[tag] = val;
                            goOn = true;
                            break;
                        }

                        case 18: // {00010010}
                        {
                            // Uses the same amount rule as the item case, with args[1] choosing a
                            // literal or a variable. Gold never goes below 0, so 30 minus 50 gives
                            // 0.
                            boolean add = ((Boolean) commands[pc].args[0]).booleanValue();
                            boolean isVar = ((Boolean) commands[pc].args[1]).booleanValue();
                            int val = ((Integer) commands[pc].args[2]).intValue();
                            int delta = isVar ? val : GameState.vars[val];
                            GameState.gold += add ? delta : -delta;
                            if (GameState.gold < 0) {
                                GameState.gold = 0;
                            }
                            goOn = true;
                            break;
                        }

                        case 37: // {00100101}
                            // The owner's alive flag is part of the top blocking check. This
                            // runner therefore stops on its next pass and stays stopped until that
                            // flag is cleared elsewhere.
                            owner.alive = true;
                            goOn = true;
                            break;

                        case 29: // {00011101}
                        {
                            int targetUnit = ((Integer) commands[pc].args[0]).intValue();
                            // Renames unit args[0]. Condition type 4 compares against the names in
                            // Assets.characters, not against this one.
                            GameState.unitStates[targetUnit].name = ((String) commands[pc].args[1]);
                            goOn = true;
                            break;
                        }

                        case 44: // {00101100} 设置角色动画帧与模式
                        {
                            // In view mode 0, the target's own sprite gets animation args[1] and
                            // loop frame args[2]. In view mode 1, only target 0 is handled, and it
                            // drives the screen scene's mapView player. Any other mode or target
                            // changes nothing.
                            switch (GameState.viewMode) {
                                case 0:
                                    int index = ((Integer) commands[pc].args[0]).intValue();
                                    findTarget(index).sprite.player.setAnimation(((Integer) commands[pc].args[1]).intValue());
                                    findTarget(index).sprite.player.setLoopFrame(((Integer) commands[pc].args[2]).intValue());
                                    break;
                                case 1:
                                    int index2 = ((Integer) commands[pc].args[0]).intValue();
                                    if (index2 == 0) {
                                        ((ScreenScene) SceneHost.currentScene).mapView.player.setAnimation(((Integer) commands[pc].args[1]).intValue());
                                        ((ScreenScene) SceneHost.currentScene).mapView.player.setLoopFrame(((Integer) commands[pc].args[2]).intValue());
                                    }
                                    break;
                            }
                            goOn = true;
                            break;
                        }

                        case 46: // {00101110}
                            goOn = handleShowPrompt();
                            break;

                        case 22: // {00010110}
                            goOn = handleIncrement();
                            break;

                        case 49: // {110001}
                            goOn = handleSetTiles();
                            break;

                        case 42: // {00101010}
                            goOn = true;
                            break;

                        case 43: // {00101011}
                            (SceneHost.currentScene) = null;
                            // Drops both scenes and switches to the main menu through a loading
                            // screen. Returning false ends this call, so no later command runs
                            // against the cleared scene.
                            SceneHost.splashScene = null;
                            GameScreen.setScreen(new LoadingScreen(new MainMenuScreen()));
                            goOn = false;
                            break;

                        case 26: // {00011010}
                            goOn = handleAddCounter();
                            break;

                        case 16: // {00010000}
                        {
                            // Stores args[1] into flag args[0]. The Boolean is unboxed, so a null
                            // there fails. Condition type 0 reads these flags.
                            int index = ((Integer) commands[pc].args[0]).intValue();
                            GameState.flags[index] = ((Boolean) commands[pc].args[1]);
                            goOn = true;
                            break;
                        }

                        case 40: // {00101000}
                            // Opens the level table through a loading screen and hands it the
                            // current screen. true is returned, so the script carries on in the
                            // same call.
                            GameScreen.setScreen(new LoadingScreen(new LevelTable(GameScreen.getScreen(), (byte) 6)));
                            goOn = true;
                            break;

                        case 33: // {00100001}
                        {
                            boolean isVar = ((Boolean) commands[pc].args[0]).booleanValue();
                            int vx = ((Integer) commands[pc].args[1]).intValue();
                            int vy = ((Integer) commands[pc].args[2]).intValue();
                            int vd = ((Integer) commands[pc].args[3]).intValue();
                            byte setDir = ((Byte) commands[pc].args[4]).byteValue();
                            // Chooses the next scene and start tile. With args[0] true, args[1..3]
                            // are the literal scene id, x and y; otherwise they are indices into
                            // GameState.vars. A negative args[4] keeps the player's current
                            // facing. Because false is returned before pc++, this command stays
                            // current and runs again if execute() is called again.
                            GameState.sceneId = isVar ? vx : GameState.vars[vx];
                            GameState.startX = isVar ? vy : GameState.vars[vy];
                            GameState.startY = isVar ? vd : GameState.vars[vd];
                            System.out.println(new StringBuffer().append("GlobalControl.player_new_direction = ").append(GameState.newDirection).toString());
                            System.out.println(new StringBuffer().append("d = ").append(setDir).toString());
                            GameState.newDirection = setDir < 0 ? GameState.player.direction : setDir;
                            System.out.println(new StringBuffer().append("GlobalControl.player_new_direction = ").append(GameState.newDirection).toString());
                            GameState.flags[485] = true;
                            goOn = false;
                            break;
                        }

                        case 24: // {00011000}
                            goOn = handleAddStat();
                            break;

                        case 31: // {00011111}
                        {
                            int targetUnit = ((Integer) commands[pc].args[0]).intValue();
                            // spriteId is stored for unit args[0] first. A negative id only
                            // records it and leaves the player's sprite alone.
                            GameState.unitStates[targetUnit].spriteId = ((Integer) commands[pc].args[1]);
                            if (GameState.unitStates[targetUnit].spriteId >= 0) {
                                // The new sprite is always applied to GameState.player, whichever
                                // unit index was given.
                                GameState.player.sprite = new AnimatedSprite(Assets.spriteDefs[(GameState.unitStates[targetUnit].spriteId)]);
                                // Only one bit of frameDir is replaced. Facings 1 and 3 set bit 0
                                // from direction >> 1 (1 gives 0, 3 gives 1). Facings 0 and 2 set
                                // bit 1 (0 gives 0, 2 gives 2) and keep bit 0. From frameDir 2 and
                                // facing 3, the result is 3.
                                if (GameState.player.direction == 1) {
                                    GameState.player.frameDir = GameState.player.frameDir >> 1 << 1 | GameState.player.direction >> 1;
                                }
                                if (GameState.player.direction == 3) {
                                    GameState.player.frameDir = GameState.player.frameDir >> 1 << 1 | GameState.player.direction >> 1;
                                }
                                if (GameState.player.direction == 2) {
                                    GameState.player.frameDir = (GameState.player.frameDir & 1) | GameState.player.direction >> 1 << 1;
                                }
                                if (GameState.player.direction == 0) {
                                    GameState.player.frameDir = (GameState.player.frameDir & 1) | GameState.player.direction >> 1 << 1;
                                }
                                // The frame index packs animRow above the two direction bits:
                                // animRow 1 with frameDir 3 gives 4 | 3 = 7.
                                GameState.player.sprite.setFrame((GameState.player.animRow << 2) | GameState.player.frameDir);
                                GameState.player.sprite.setPosition(GameState.player.x, GameState.player.y);
                            }
                            goOn = true;
                            break;
                        }

                        case 14: // {00001110}
                        {
                            // Gives target args[0] a new sprite built from definition args[1] and
                            // copies that definition's width and height onto the actor.
                            int tp = ((Integer) commands[pc].args[0]).intValue();
                            int t2 = ((Integer) commands[pc].args[1]).intValue();
                            findTarget(tp).sprite = new AnimatedSprite((Assets.spriteDefs[t2]));
                            findTarget(tp).width = (Assets.spriteDefs[t2]).width;
                            findTarget(tp).height = (Assets.spriteDefs[t2]).height;
                            (findTarget(tp)).sprite.player.setLoopFrame(-1);
                            goOn = true;
                            break;
                        }

                        case 2: // {00000010} 多项选择
                        {
                            if (GameState.dialogActive) {
                                goOn = false;
                                break;
                            }
                            // Second pass. The option the bubble reports as selected is used
                            // directly as a jumpTable row, so it must lie in 0..count-1. The child
                            // gets the option's range from start to end, both absolute and
                            // inclusive. Since false is returned, the command at returnIndex is
                            // the next one this runner executes once the child finishes.
                            if (waiting) {
                                int index = (GameState.dialog).selected;
                                Block[] sub = new Block[jumpTable[index][1] - jumpTable[index][0] + 1];
                                for (int i = 0; i < sub.length; i++) {
                                    sub[i] = commands[jumpTable[index][0] + i - baseIndex];
                                }
                                subRunner.beginWith(owner, sub);
                                subRunner.baseIndex = jumpTable[index][0];
                                pc = returnIndex;
                                waiting = false;
                                goOn = false;
                                break;
                            }
                            // First pass. waiting is not set here; this runner is passed to the
                            // bubble and waiting is public, so moving to the second pass depends
                            // on the flag being set outside this method. Returning false keeps pc
                            // on this command in the meantime.
                            GameState.dialogActive = true;
                            GameState.selectMode = true;
                            // Each option takes three args after the count: text, start and end.
                            // With count 2 they are args[1..3] and args[4..6]. The texts are
                            // joined by newlines, and returnIndex is the last option's end,
                            // args[6], relative to baseIndex.
                            int count = ((Integer) commands[pc].args[0]).intValue();
                            jumpTable = new int[count][2];
                            StringBuffer buffer = new StringBuffer();
                            for (int i = 0; i < count; i++) {
                                buffer.append((String) commands[pc].args[i * 3 + 1]);
                                if (i < count - 1) {
                                    buffer.append('\n');
                                } else {
                                    returnIndex = ((Integer) commands[pc].args[i * 3 + 3]).intValue() - baseIndex;
                                }
                                jumpTable[i][0] = ((Integer) commands[pc].args[i * 3 + 2]).intValue();
                                jumpTable[i][1] = ((Integer) commands[pc].args[i * 3 + 3]).intValue();
                            }
                            // defaultX serves as a save slot: defaultAlign is replaced by the
                            // option count only while the bubble is built, and then restored.
                            DialogBubble.defaultX = DialogBubble.defaultAlign;
                            DialogBubble.defaultAlign = count;
                            GameState.dialog = new DialogBubble(buffer.toString(), this);
                            DialogBubble.defaultAlign = DialogBubble.defaultX;
                            goOn = false;
                            break;
                        }

                        case 3: // {00000011} 二选一对话框
                            goOn = handleDialog();
                            break;

                        case 32: // {00100000}
                            goOn = handleResetCounters();
                            break;

                        case 23: // {00010111}
                            goOn = handleSetFlag();
                            break;

                        default:
                            goOn = false;
                            break;
                    }
                }
            } else {
                // A finished runner does nothing until begin or beginWith gives it a new array.
                goOn = false;
            }
            // A false result stops this call with pc unchanged, so the same command is dispatched
            // again on the next execute() call.
            if (!goOn) break;
            // While waiting is true, pc stays put. This is how opcode 5 dispatches itself a second
            // time within the same call.
            if (!waiting) {
                pc++;
            }
        } while (true);
    }

    // ---------- 内部工具 ----------

    /**
     * 查找目标角色。
     * -1=自身, -2=玩家, 其他=按编号查找地图角色。
     */
    private Actor findTarget(int id) {
        // -2 and -1 are fixed. Any other id is looked up by Actor.id in the current scene's
        // layers, which requires that scene to be a MapScene. The first match wins, and no match
        // returns null, which callers such as opcodes 14 and 34 dereference directly.
        switch (id) {
            case -2:
                return GameState.player;
            case -1:
                return ((Actor) owner);
            default:
                Actor[] actors = ((MapScene) SceneHost.currentScene).layers;
                for (int i = 0; i < actors.length; i++) {
                    if (actors[i].id == id) {
                        return actors[i];
                    }
                }
                return null;
        }
    }

    /**
     * 二选一对话框，选择后跳转到对应指令段。
     */
    private boolean handleDialog() {
        if (GameState.dialogActive) {
            return false;
        }
        if (waiting) {

            // Second pass, reached after the dialog has cleared dialogActive. selected picks row 0
            // or 1 of jumpTable. Returning false leaves pc at returnIndex, the end of the second
            // branch, so the command there runs next once the child has finished.
            int index = (GameState.dialog).selected;

            Block[] sub = new Block[jumpTable[index][1] - jumpTable[index][0] + 1];
            for (int i = 0; i < sub.length; i++) {
                sub[i] = commands[jumpTable[index][0] + i - baseIndex];
            }
            subRunner.beginWith(owner, sub);
            subRunner.baseIndex = jumpTable[index][0];
            pc = returnIndex;
            waiting = false;
            return false;
        }
        // First pass. args[0] is the question, args[1] and args[4] are the two button labels, and
        // args[2..3] and args[5..6] are the branch ranges. Example: args 20, 25, 26, 30 with
        // baseIndex 0 give rows {20,25} and {26,30} and a returnIndex of 30.
        GameState.dialogActive = true;
        GameState.confirmMode = true;
        jumpTable = new int[2][2];
        jumpTable[0][0] = ((Integer) commands[pc].args[2]).intValue();
        jumpTable[0][1] = ((Integer) commands[pc].args[3]).intValue();
        jumpTable[1][0] = ((Integer) commands[pc].args[5]).intValue();
        jumpTable[1][1] = ((Integer) commands[pc].args[6]).intValue();
        returnIndex = jumpTable[1][1] - baseIndex;
        // defaultX and defaultFlag hold the current align and anchor so that both can be forced to
        // 1 while the bubble is built and put back right after. The labels are set on the finished
        // bubble.
        DialogBubble.defaultX = DialogBubble.defaultAlign;
        DialogBubble.defaultFlag = DialogBubble.defaultAnchor;
        DialogBubble.defaultAlign = 1;
        DialogBubble.defaultAnchor = 1;
        GameState.dialog = new DialogBubble((String) commands[pc].args[0]);
        GameState.dialog.leftLabel = (String) commands[pc].args[1];
        GameState.dialog.rightLabel = (String) commands[pc].args[4];
        DialogBubble.defaultAlign = DialogBubble.defaultX;
        DialogBubble.defaultAnchor = DialogBubble.defaultFlag;
        // waiting is set here, so the next dispatch of this command takes the branch above as soon
        // as the dialog is gone.
        waiting = true;
        // startBilling runs only when DialogBubble.paying is false and GameState.paid is false.
        // paying is set whenever it was false, paid or not, so later confirm dialogs skip this
        // until something resets paying.
        if (!DialogBubble.paying) {
            if (!GameState.paid) {
                GameMIDlet.commonPay.startBilling(BillingPanel.KEY_CODES[0]);
            }
            DialogBubble.paying = true;
        }
        return false;
    }

    /**
     * Tests the condition held in the current command, with args[0] as its type and args[6],
     * args[7] and args[8] as operands. Types 1 and 2 compare GameState.vars using op args[8] 0..5
     * as ==, >, <, >=, <=, !=. Breaking out of the varCompare block (type 2, or type 1 with an op
     * outside 0..5) reaches the variable-to-variable switch after it. A plain break from the type
     * switch (type 10, or type 9 with an unknown mode) reaches the item-count test at the block's
     * end.
     */
    private boolean evaluateCondition() {
        varCompare:
        {
            switch (((Integer) commands[pc].args[0]).intValue()) {
                case 0:
                    // Type 0 checks that flag args[6] equals the boolean args[7], so comparing
                    // with false tests that the flag is clear.
                    if (GameState.flags[((Integer) commands[pc].args[6]).intValue()] == ((Boolean) commands[pc].args[7]).booleanValue()) {
                        return true;
                    }
                    return false;
                case 1:
                    switch (((Byte) commands[pc].args[8]).byteValue()) {
                        case 0:
                            if (GameState.vars[((Integer) commands[pc].args[6]).intValue()] == ((Integer) commands[pc].args[7]).intValue()) {
                                return true;
                            }
                            return false;
                        case 1:
                            if (GameState.vars[((Integer) commands[pc].args[6]).intValue()] > ((Integer) commands[pc].args[7]).intValue()) {
                                return true;
                            }
                            return false;
                        case 2:
                            if (GameState.vars[((Integer) commands[pc].args[6]).intValue()] < ((Integer) commands[pc].args[7]).intValue()) {
                                return true;
                            }
                            return false;
                        case 3:
                            if (GameState.vars[((Integer) commands[pc].args[6]).intValue()] >= ((Integer) commands[pc].args[7]).intValue()) {
                                return true;
                            }
                            return false;
                        case 4:
                            if (GameState.vars[((Integer) commands[pc].args[6]).intValue()] <= ((Integer) commands[pc].args[7]).intValue()) {
                                return true;
                            }
                            return false;
                        case 5:
                            if (GameState.vars[((Integer) commands[pc].args[6]).intValue()] != ((Integer) commands[pc].args[7]).intValue()) {
                                return true;
                            }
                            return false;
                        default:
                            break varCompare;
                    }
                case 2:
                    break varCompare;
                case 3:
                    // Types 3 and 4 read a unit's active state and a character's name from Assets,
                    // not the name stored in unitStates.
                    return GameState.unitActive[((Integer) commands[pc].args[6]).intValue()];
                case 4:
                    return Assets.characters[((Integer) commands[pc].args[6]).intValue()].name.equals(commands[pc].args[7]);
                case 5:
                    return false;
                case 6:
                    // Type 6 is true when any equipment slot of unit args[6] holds args[7]; for
                    // example, slots {3, 0, 9} with args[7] 9 give true.
                    int[] extra = GameState.unitStates[((Integer) commands[pc].args[6]).intValue()].equipment;
                    for (int i = 0; i < extra.length; i++) {
                        if (extra[i] == ((Integer) commands[pc].args[7]).intValue()) {
                            return true;
                        }
                    }
                    return false;
                case 7:
                    // The loop tests flag args[7] on every pass, so the result is that flag's
                    // value, or false when the flags array is empty.
                    boolean[] skills = GameState.unitStates[((Integer) commands[pc].args[6]).intValue()].flags;
                    for (int i2 = 0; i2 < skills.length; i2++) {
                        if (skills[((Integer) commands[pc].args[7]).intValue()]) {
                            return true;
                        }
                    }
                    return false;
                case 8:
                    if (findTarget(((Integer) commands[pc].args[6]).intValue()).direction == ((Byte) commands[pc].args[7]).byteValue()) {
                        return true;
                    }
                    return false;
                case 9:
                    // For type 9, args[7] 0 means gold is at least args[6] and 1 means at most.
                    // Any other mode breaks to the item-count test below.
                    switch (((Byte) commands[pc].args[7]).byteValue()) {
                        case 0:
                            if (GameState.gold >= ((Integer) commands[pc].args[6]).intValue()) {
                                return true;
                            }
                            return false;
                        case 1:
                            if (GameState.gold <= ((Integer) commands[pc].args[6]).intValue()) {
                                return true;
                            }
                            return false;
                    }
                    break;
                case 10:
                    break;
                case 11:
                    return false;
                case 12:
                    // Type 12 maps args[6] 0..18 to one mask each and returns KeyState.consumeKey
                    // for it. Any other index is false.
                    switch (((Integer) commands[pc].args[6]).intValue()) {
                        case 0:
                            return KeyState.consumeKey(32768);
                        case 1:
                            return KeyState.consumeKey(65536);
                        case 2:
                            return KeyState.consumeKey(16384);
                        case 3:
                            return KeyState.consumeKey(4096);
                        case 4:
                            return KeyState.consumeKey(8192);
                        case 5:
                            return KeyState.consumeKey(1024);
                        case 6:
                            return KeyState.consumeKey(2048);
                        case 7:
                            return KeyState.consumeKey(2);
                        case 8:
                            return KeyState.consumeKey(4);
                        case 9:
                            return KeyState.consumeKey(8);
                        case 10:
                            return KeyState.consumeKey(16);
                        case 11:
                            return KeyState.consumeKey(32);
                        case 12:
                            return KeyState.consumeKey(64);
                        case 13:
                            return KeyState.consumeKey(128);
                        case 14:
                            return KeyState.consumeKey(256);
                        case 15:
                            return KeyState.consumeKey(512);
                        case 16:
                            return KeyState.consumeKey(1);
                        case 17:
                            return KeyState.consumeKey(262144);
                        case 18:
                            return KeyState.consumeKey(524288);
                    }
                    return false;
                default:
                    return false;
            }
            // Reached from type 10, or from type 9 with an unknown mode. It is true when item
            // count args[6] is above 0 and the counters array is not empty, since each loop pass
            // checks that same entry.
            int[] counters = GameState.itemCounts;
            for (int i3 = 0; i3 < counters.length; i3++) {
                if (counters[((Integer) commands[pc].args[6]).intValue()] > 0) {
                    return true;
                }
            }
            return false;
        }
        // Variable-to-variable compare for type 2 or an unknown type 1 op: both args[6] and
        // args[7] index GameState.vars. An op outside 0..5 ends in the default, which returns the
        // active state of unit args[6].
        switch (((Byte) commands[pc].args[8]).byteValue()) {
            case 0:
                if (GameState.vars[((Integer) commands[pc].args[6]).intValue()] == GameState.vars[((Integer) commands[pc].args[7]).intValue()]) {
                    return true;
                }
                return false;
            case 1:
                if (GameState.vars[((Integer) commands[pc].args[6]).intValue()] > GameState.vars[((Integer) commands[pc].args[7]).intValue()]) {
                    return true;
                }
                return false;
            case 2:
                if (GameState.vars[((Integer) commands[pc].args[6]).intValue()] < GameState.vars[((Integer) commands[pc].args[7]).intValue()]) {
                    return true;
                }
                return false;
            case 3:
                if (GameState.vars[((Integer) commands[pc].args[6]).intValue()] >= GameState.vars[((Integer) commands[pc].args[7]).intValue()]) {
                    return true;
                }
                return false;
            case 4:
                if (GameState.vars[((Integer) commands[pc].args[6]).intValue()] <= GameState.vars[((Integer) commands[pc].args[7]).intValue()]) {
                    return true;
                }
                return false;
            case 5:
                if (GameState.vars[((Integer) commands[pc].args[6]).intValue()] != GameState.vars[((Integer) commands[pc].args[7]).intValue()]) {
                    return true;
                }
                return false;
            default:
                return GameState.unitActive[((Integer) commands[pc].args[6]).intValue()];
        }
    }

    /**
     * 条件分支：按条件结果执行对应指令段。
     */
    private boolean handleChoice() {
        // Both passes normally run in one execute() call. The first returns true with waiting set,
        // and because pc is not incremented while waiting, the loop dispatches this command again
        // at once. With args[1] true, the condition picks branch 0 or 1. Otherwise only branch 0
        // exists, and a false condition starts a child with no commands.
        if (waiting) {
            if (((Boolean) commands[pc].args[1]).booleanValue()) {

                boolean result = evaluateCondition();
                int index = result ? 0 : 1;
                Block[] sub = new Block[jumpTable[index][1] - jumpTable[index][0] + 1];
                for (int i = 0; i < sub.length; i++) {
                    sub[i] = commands[jumpTable[index][0] + i - baseIndex];
                }
                subRunner.beginWith(owner, sub);
                subRunner.baseIndex = jumpTable[index][0];
                pc = returnIndex;
            } else {
                boolean result2 = evaluateCondition();
                int index2 = result2 ? 0 : 1;
                if (index2 == 0) {
                    Block[] sub2 = new Block[jumpTable[0][1] - jumpTable[0][0] + 1];
                    for (int i2 = 0; i2 < sub2.length; i2++) {
                        sub2[i2] = commands[jumpTable[0][0] + i2 - baseIndex];
                    }
                    subRunner.beginWith(owner, sub2);
                    subRunner.baseIndex = jumpTable[0][0];
                    pc = returnIndex;
                } else {
                    // A null array leaves the child finished at once, so nothing runs for a false
                    // condition in the one-branch form.
                    subRunner.beginWith(owner, null);
                    subRunner.baseIndex = baseIndex;
                    pc = returnIndex;
                }
            }
            // Returning true lets pc++ run, so the parent resumes one past returnIndex. Example
            // with baseIndex 0 and args[2..5] 11, 14, 15, 18: returnIndex is 18, a true condition
            // runs commands 11..14 in the child, and the parent continues at 19.
            waiting = false;
            return true;
        }
        jumpTable = new int[2][2];
        jumpTable[0][0] = ((Integer) commands[pc].args[2]).intValue();
        jumpTable[0][1] = ((Integer) commands[pc].args[3]).intValue();
        jumpTable[1][0] = ((Integer) commands[pc].args[4]).intValue();
        jumpTable[1][1] = ((Integer) commands[pc].args[5]).intValue();
        // returnIndex is the end of the else-branch when args[1] allows one, and otherwise the end
        // of the then-branch, so the parent skips the branch bodies it hands to the child.
        if ((((Boolean) commands[pc].args[1])).booleanValue()) {
            returnIndex = ((Integer) commands[pc].args[5]).intValue() - baseIndex;
        } else {
            returnIndex = ((Integer) commands[pc].args[3]).intValue() - baseIndex;
        }
        waiting = true;
        return true;
    }

    /**
     * 子程序调用：以循环方式执行指定指令段。
     */
    private boolean handleCall() {
        // Copies the absolute range args[0]..args[1] inclusive into a looping child whose
        // baseIndex is args[0]. With baseIndex 0 and args 10, 15, the child holds 6 commands and
        // repeats them until an opcode 7 sets loopExit and the child next reaches its end.
        Block[] sub = new Block[((Integer) commands[pc].args[1]).intValue() - ((Integer) commands[pc].args[0]).intValue() + 1];
        for (int i = 0; i < sub.length; i++) {
            sub[i] = commands[((Integer) commands[pc].args[0]).intValue() + i - baseIndex];
        }
        subRunner.beginWith(owner, sub);
        subRunner.baseIndex = ((Integer) commands[pc].args[0]).intValue();
        // Each time the child wraps to 0 it stops for that call, so one round of the loop takes at
        // least one execute() call and an endless loop still returns control each tick.
        subRunner.looping = true;
        // loopExit is cleared after the child is set up, so an exit request left over from earlier
        // cannot end this new loop on its first round.
        loopExit = false;
        // Because false is returned, pc is not incremented. After the loop ends, the parent
        // executes the command at args[1], the loop's last index, itself.
        pc = ((Integer) commands[pc].args[1]).intValue() - baseIndex;
        return false;
    }

    /**
     * 变量赋值。
     */
    private boolean handleAssign() {
        // val starts at 0, so a source mode outside 0..6, or a sub-case below that matches
        // nothing, feeds 0 into the operation.
        int val = 0;
        // args[2] picks the source: 0 is the literal args[3], 1 is vars[args[3]], 2 is
        // MathUtil.randomInRange(args[3], args[4]), 3 is item count args[3], 4 is a unit value, 5
        // is a target's col, row or direction, and 6 is the turn count, the number of active
        // units, or gold.
        int sub = ((Integer) commands[pc].args[2]).intValue();
        switch (sub) {
            case 0:
                val = ((Integer) commands[pc].args[3]).intValue();
                break;
            case 1:
                val = GameState.vars[((Integer) commands[pc].args[3]).intValue()];
                break;
            case 2:
                val = MathUtil.randomInRange(((Integer) commands[pc].args[3]).intValue(), ((Integer) commands[pc].args[4]).intValue());
                break;
            case 3:
                int ctr = ((Integer) commands[pc].args[3]).intValue();
                val = GameState.itemCounts[ctr];
                break;
            case 4:
                int magicId = ((Integer) commands[pc].args[3]).intValue();
                int statType = ((Integer) commands[pc].args[4]).intValue();
                int statIdx = ((Integer) commands[pc].args[5]).intValue();
                // For unit args[3], stat type 0 gives level when args[5] is 0 and exp otherwise.
                // Type 1 gives a stored stat, and type 2 gives an entry of computeAllStats().
                switch (statType) {
                    case 0:
                        if (statIdx == 0) {
                            val = GameState.unitStates[magicId].level;
                        } else {
                            val = GameState.unitStates[magicId].exp;
                        }
                        break;
                    case 1:
                        val = GameState.unitStates[magicId].stats[statIdx];
                        break;
                    case 2:
                        val = GameState.unitStates[magicId].computeAllStats()[statIdx];
                        break;
                }
                break;
            case 5:
                int tn = ((Integer) commands[pc].args[3]).intValue();
                int ts = ((Integer) commands[pc].args[4]).intValue();
                if (ts == 0) {
                    val = findTarget(tn).col;
                }
                if (ts == 1) {
                    val = findTarget(tn).row;
                }
                if (ts == 2) {
                    val = findTarget(tn).direction;
                }
                break;
            case 6:
                int mm = ((Integer) commands[pc].args[3]).intValue();
                if (mm == 0) {
                    val = GameState.turnCount;
                }
                if (mm == 1) {
                    int cnt = 0;
                    for (int i = 0; i < (GameState.unitActive).length; i++) {
                        if ((GameState.unitActive)[i]) {
                            cnt++;
                        }
                    }
                    val = cnt;
                }
                if (mm == 2) {
                    val = GameState.gold;
                }
                break;
            default:
                break;
        }
        // args[1] applies the value to vars[args[0]] as =, +=, -=, *=, /= or %=. Ops 4 and 5 with
        // a value of 0 throw ArithmeticException, and any other op leaves the variable unchanged.
        // Example: vars 7, op 5 and value 3 give 1.
        int op = ((Integer) commands[pc].args[1]).intValue();
        switch (op) {
            case 0:
                GameState.vars[((Integer) commands[pc].args[0]).intValue()] = val;
                break;
            case 1:
                GameState.vars[((Integer) commands[pc].args[0]).intValue()] += val;
                break;
            case 2:
                GameState.vars[((Integer) commands[pc].args[0]).intValue()] -= val;
                break;
            case 3:
                GameState.vars[((Integer) commands[pc].args[0]).intValue()] *= val;
                break;
            case 4:
                GameState.vars[((Integer) commands[pc].args[0]).intValue()] /= val;
                break;
            case 5:
                GameState.vars[((Integer) commands[pc].args[0]).intValue()] %= val;
                break;
        }
        return true;
    }

    /**
     * 属性递增。
     */
    private boolean handleIncrement() {
        // Here args[2] decides the sign and args[3] the source: args[2] true adds and false
        // subtracts, while args[3] true uses args[4] itself and false uses vars[args[4]]. A
        // negative unit id applies the change to every active unit. Example: args 0, 2, false,
        // true, 5 lower stat 2 of unit 0 by 5.
        int targetUnit = ((Integer) commands[pc].args[0]).intValue();
        int statIdx = ((Integer) commands[pc].args[1]).intValue();
        boolean isVar = ((Boolean) commands[pc].args[2]).booleanValue();
        boolean add = ((Boolean) commands[pc].args[3]).booleanValue();
        int val = ((Integer) commands[pc].args[4]).intValue();
        if (targetUnit < 0) {
            for (int i = 0; i < (GameState.unitActive).length; i++) {
                if ((GameState.unitActive)[i]) {
                    if (isVar) {
                        if (add) {
                            GameState.unitStates[i].stats[statIdx] += val;
                        } else {
                            GameState.unitStates[i].stats[statIdx] += GameState.vars[val];
                        }
                    } else if (add) {
                        GameState.unitStates[i].stats[statIdx] -= val;
                    } else {
                        GameState.unitStates[i].stats[statIdx] -= GameState.vars[val];
                    }
                }
            }
        } else if (isVar) {
            if (add) {
                GameState.unitStates[targetUnit].stats[statIdx] += val;
            } else {
                GameState.unitStates[targetUnit].stats[statIdx] += GameState.vars[val];
            }
        } else if (add) {
            GameState.unitStates[targetUnit].stats[statIdx] -= val;
        } else {
            GameState.unitStates[targetUnit].stats[statIdx] -= GameState.vars[val];
        }
        return true;
    }

    /**
     * 技能标志设置。
     */
    private boolean handleSetFlag() {
        // A negative unit id writes flag args[1] = args[2] on every active unit; otherwise only
        // unit args[0] is changed.
        int targetUnit = ((Integer) commands[pc].args[0]).intValue();
        if (targetUnit < 0) {
            for (int i = 0; i < (GameState.unitActive).length; i++) {
                if ((GameState.unitActive)[i]) {
                    int flagIdx = ((Integer) commands[pc].args[1]).intValue();
                    boolean set = ((Boolean) commands[pc].args[2]).booleanValue();
                    GameState.unitStates[i].flags[flagIdx] = set;
                }
            }
        } else {
            int i2 = ((Integer) commands[pc].args[1]).intValue();
            boolean b2 = ((Boolean) commands[pc].args[2]).booleanValue();
            GameState.unitStates[targetUnit].flags[i2] = b2;
        }
        return true;
    }

    /**
     * 经验值增减。
     */
    private boolean handleAddStat() {
        // exp changes by args[3], or by vars[args[3]] when args[2] is false, and the change is
        // added when args[1] is true. No bounds are applied, so exp can go negative.
        int targetUnit = ((Integer) commands[pc].args[0]).intValue();
        if (targetUnit < 0) {
            for (int i = 0; i < (GameState.unitActive).length; i++) {
                if ((GameState.unitActive)[i]) {
                    boolean add5 = ((Boolean) commands[pc].args[1]).booleanValue();
                    boolean isVar5 = ((Boolean) commands[pc].args[2]).booleanValue();
                    int val5 = ((Integer) commands[pc].args[3]).intValue();
                    int delta5 = isVar5 ? val5 : GameState.vars[val5];
                    GameState.unitStates[i].exp += add5 ? delta5 : -delta5;
                }
            }
        } else {
            boolean add2 = ((Boolean) commands[pc].args[1]).booleanValue();
            boolean isVar2 = ((Boolean) commands[pc].args[2]).booleanValue();
            int val2 = ((Integer) commands[pc].args[3]).intValue();
            int delta2 = isVar2 ? val2 : GameState.vars[val2];
            GameState.unitStates[targetUnit].exp += add2 ? delta2 : -delta2;
        }
        return true;
    }

    /**
     * 等级设置，并按新等级刷新属性与经验值。
     */
    private boolean handleSetLevel() {
        // Uses the same sign and source rules as the exp handler, but the level is then clamped to
        // 1..maxLevel of the matching Assets character.
        int targetUnit = ((Integer) commands[pc].args[0]).intValue();
        if (targetUnit < 0) {
            System.out.println("1-----------------------");
            for (int i = 0; i < (GameState.unitActive).length; i++) {
                if ((GameState.unitActive)[i]) {
                    boolean add7 = ((Boolean) commands[pc].args[1]).booleanValue();
                    boolean isVar7 = ((Boolean) commands[pc].args[2]).booleanValue();
                    int val7 = ((Integer) commands[pc].args[3]).intValue();
                    int delta7 = isVar7 ? val7 : GameState.vars[val7];
                    GameState.unitStates[i].level += add7 ? delta7 : -delta7;
                    if (GameState.unitStates[i].level < 1) {
                        GameState.unitStates[i].level = 1;
                    }
                    // Unit index i also indexes Assets.characters, so the two tables must line up.
                    // A level pushed past maxLevel is capped and nothing else is refreshed; one
                    // pushed below 1, the first column of the tables, is raised to 1.
                    if (GameState.unitStates[i].level > Assets.characters[i].maxLevel) {
                        GameState.unitStates[i].level = Assets.characters[i].maxLevel;
                    } else {
                        // stats[j] is read from row j, column level-1 of statTable, so level 1
                        // uses column 0. refreshStats runs after each stat write, not once at the
                        // end.
                        for (int j = 0; j < (GameState.unitStates[i].stats).length; j++) {
                            GameState.unitStates[i].stats[j] = (Assets.characters[i].statTable)[j][GameState.unitStates[i].level - 1];
                            GameState.unitStates[i].refreshStats();
                        }
                        if (GameState.unitStates[i].level > 0) {
                            // exp is reset to the table value for the new level, so a unit dropped
                            // to level 1 gets expTable[0].
                            GameState.unitStates[i].exp = Assets.characters[i].expTable[GameState.unitStates[i].level - 1];
                        } else {
                            GameState.unitStates[i].exp = 0;
                        }
                        if (add7) {
                            int[] talent = Assets.characters[i].talentLevels;
                            for (int k = 0; k < talent.length; k++) {
                                if (talent[k] <= GameState.unitStates[i].level) {
                                    new Integer(Assets.characters[i].talentIds[k]).intValue();
                                }
                            }
                        }
                    }
                }
            }
        } else {
            System.out.println("2-----------------------");
            boolean add = ((Boolean) commands[pc].args[1]).booleanValue();
            boolean isVar = ((Boolean) commands[pc].args[2]).booleanValue();
            int val = ((Integer) commands[pc].args[3]).intValue();
            int delta = isVar ? val : GameState.vars[val];
            // Worked case: level 5 minus 10 gives -5, which is raised to 1, and stats come from
            // column 0 with exp from expTable[0]. Level 5 plus 3 with maxLevel 6 gives 8, which is
            // capped to 6, and then stats and exp are not reloaded.
            GameState.unitStates[targetUnit].level += add ? delta : -delta;
            if (GameState.unitStates[targetUnit].level < 1) {
                GameState.unitStates[targetUnit].level = 1;
            }
            if (GameState.unitStates[targetUnit].level > Assets.characters[targetUnit].maxLevel) {
                GameState.unitStates[targetUnit].level = Assets.characters[targetUnit].maxLevel;
            } else {
                int j2;
                for (j2 = 0; j2 < (GameState.unitStates[targetUnit].stats).length; j2++) {
                    // Same table lookup as the all-units branch, on the single unit args[0], whose
                    // index must also be valid in Assets.characters.
                    GameState.unitStates[targetUnit].stats[j2] = (Assets.characters[targetUnit].statTable)[j2][GameState.unitStates[targetUnit].level - 1];
                    GameState.unitStates[targetUnit].refreshStats();
                }
                if (GameState.unitStates[targetUnit].level > 0) {
                    System.out.println("a-----------------------");
                    GameState.unitStates[targetUnit].exp = Assets.characters[targetUnit].expTable[GameState.unitStates[targetUnit].level - 1];
                } else {
                    System.out.println("b-----------------------");
                    GameState.unitStates[targetUnit].exp = 0;
                }
                if (add) {
                    int[] talent2 = Assets.characters[targetUnit].talentLevels;
                    for (int k2 = 0; k2 < talent2.length; k2++) {
                        if (talent2[k2] <= GameState.unitStates[targetUnit].level) {
                            new Integer(Assets.characters[targetUnit].talentIds[k2]).intValue();
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * 属性加成增减。
     */
    private boolean handleAddCounter() {
        // bonus[args[1]] changes by args[4], or by vars[args[4]] when args[3] is false, and the
        // change is added when args[2] is true. There is no clamp. A negative unit id repeats the
        // change for each active unit.
        int targetUnit = ((Integer) commands[pc].args[0]).intValue();
        if (targetUnit < 0) {
            for (int i = 0; i < (GameState.unitActive).length; i++) {
                if ((GameState.unitActive)[i]) {
                    int bonusIdx5 = ((Integer) commands[pc].args[1]).intValue();
                    boolean add5 = ((Boolean) commands[pc].args[2]).booleanValue();
                    boolean isVar5 = ((Boolean) commands[pc].args[3]).booleanValue();
                    int val5 = ((Integer) commands[pc].args[4]).intValue();
                    int delta5 = isVar5 ? val5 : GameState.vars[val5];
                    GameState.unitStates[i].bonus[bonusIdx5] += add5 ? delta5 : -delta5;
                }
            }
        } else {
            int bonusIdx2 = ((Integer) commands[pc].args[1]).intValue();
            boolean add2 = ((Boolean) commands[pc].args[2]).booleanValue();
            boolean isVar2 = ((Boolean) commands[pc].args[3]).booleanValue();
            int val2 = ((Integer) commands[pc].args[4]).intValue();
            int delta2 = isVar2 ? val2 : GameState.vars[val2];
            GameState.unitStates[targetUnit].bonus[bonusIdx2] += add2 ? delta2 : -delta2;
        }
        return true;
    }

    /**
     * 重新计算单位属性（-1 表示全部在队单位）。
     */
    private boolean handleResetCounters() {
        // Only -1 means all active units. Any other value, including other negatives, indexes
        // unitStates directly.
        int v = ((Integer) commands[pc].args[0]).intValue();
        if (v == -1) {
            for (int i = 0; i < (GameState.unitActive).length; i++) {
                if ((GameState.unitActive)[i]) {
                    GameState.unitStates[i].refreshStats();
                }
            }
        } else {
            GameState.unitStates[v].refreshStats();
        }
        return true;
    }

    /**
     * 为目标角色设置新的指令组，原指令组保存以便恢复。
     */
    private boolean handleSpawnSprite() {
        // The absolute, inclusive range args[3]..args[4] becomes a new PartGroup for target
        // args[0], with args[1] and args[2] as its enabled and loop flags.
        PartGroup grp = new PartGroup();
        int targetPart = ((Integer) commands[pc].args[0]).intValue();
        boolean enabled = ((Boolean) commands[pc].args[1]).booleanValue();
        boolean loop = ((Boolean) commands[pc].args[2]).booleanValue();
        int start = ((Integer) commands[pc].args[3]).intValue();
        int end = ((Integer) commands[pc].args[4]).intValue();
        Block[] parts = new Block[end - start + 1];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = commands[start + i - baseIndex];
        }
        grp.enabled = enabled;
        grp.loop = loop;
        grp.parts = parts;
        Actor actor = findTarget(targetPart);
        // The actor's original group and state index are saved only when nothing is saved yet, so
        // a second override keeps the first original rather than the override it replaces.
        if (actor.savedGroup == null) {
            actor.savedGroup = actor.partGroup;
            actor.savedStateIndex = actor.stateIndex;
        }
        actor.partGroup = grp;
        actor.stateIndex = 0;
        actor.dirty = true;
        actor.owner = this.owner;
        // x and y are divided by the tile size and passed to setPosition, snapping the actor to
        // the tile it stands on: with 16-pixel tiles, an x of 70 gives column 4.
        actor.setPosition(actor.x / TileMap.tileWidth, actor.y / TileMap.tileHeight);
        actor.pathIndex = 0;
        // pc jumps to the range end and pc++ follows, so this runner skips the commands it handed
        // to the actor. With baseIndex 0 and range 30..34, it continues at 35.
        pc = (end) - baseIndex;
        return true;
    }

    /**
     * 战斗场景准备，战斗结束后按结果跳转。
     */
    private boolean handleFightScene() {
        if (waiting) {
            // Second pass: GameState.battleResult, which must be 0, 1 or 2, selects one of the
            // three branch ranges. The false return leaves pc at returnIndex, and the command
            // there runs after the child.
            int index = GameState.battleResult;
            Block[] sub = new Block[jumpTable[index][1] - jumpTable[index][0] + 1];
            for (int i = 0; i < sub.length; i++) {
                sub[i] = commands[jumpTable[index][0] + i - baseIndex];
            }
            subRunner.beginWith(owner, sub);
            subRunner.baseIndex = jumpTable[index][0];
            pc = returnIndex;
            waiting = false;
            return false;
        }
        // The setup object is static on TitleScene and keeps this runner as its owner. With
        // args[1] true, units are listed explicitly, with their count in args[2] and the ids after
        // it. With args[1] false, every active unit is enrolled and count stays 0, so the enemy
        // data starts at args[3].
        TitleScene.fightSetup = new ClearableSlots();
        TitleScene.fightSetup.dirty = ((Boolean) commands[pc].args[0]).booleanValue();
        boolean byZone;
        int count;
        if (byZone = ((Boolean) commands[pc].args[1]).booleanValue()) {
            count = ((Integer) commands[pc].args[2]).intValue();
            TitleScene.fightSetup.unitIds = new int[count];
            for (int i = 0; i < (TitleScene.fightSetup.unitIds).length; i++) {
                TitleScene.fightSetup.unitIds[i] = ((Integer) commands[pc].args[i + 3]).intValue();
            }
        } else {
            count = 0;
            int cnt = 0;
            for (int i2 = 0; i2 < (GameState.unitActive).length; i2++) {
                if ((GameState.unitActive)[i2]) {
                    cnt++;
                }
            }
            TitleScene.fightSetup.unitIds = new int[cnt];
            int j = 0;
            for (int i3 = 0; i3 < (GameState.unitActive).length; i3++) {
                if ((GameState.unitActive)[i3]) {
                    TitleScene.fightSetup.unitIds[j] = i3;
                    j++;
                }
            }
        }
        // Enemy count follows the unit ids, then the enemy ids, fightSetup.count and six range
        // bounds. With count 2 and one slot: slot count args[5], slot args[6], count args[7],
        // ranges args[8..13].
        int slotCount = ((Integer) commands[pc].args[count + 3]).intValue();
        TitleScene.fightSetup.enemyIds = new int[slotCount];
        for (int i4 = 0; i4 < (TitleScene.fightSetup.enemyIds).length; i4++) {
            TitleScene.fightSetup.enemyIds[i4] = ((Integer) commands[pc].args[i4 + count + 4]).intValue();
        }
        TitleScene.fightSetup.count = ((Integer) commands[pc].args[(count + 4) + slotCount]).intValue();
        TitleScene.fightSetup.owner = this;
        GameState.inBattle = true;
        // The current music is stopped and released, and the battle track plays at the recorded
        // volume; currentTrack is not updated here.
        GameState.midiPlayer.stop();
        GameState.midiPlayer.release();
        GameState.midiPlayer.playResource("/fight/fight.mid", GameState.midiPlayer.volume);
        // Example with count 0 and two enemy slots: the slot count is args[3], the enemies
        // args[4..5], the fight count args[6], and the branch ranges args[7..12].
        jumpTable = new int[3][2];
        jumpTable[0][0] = ((Integer) commands[pc].args[(count + 5) + slotCount]).intValue();
        jumpTable[0][1] = ((Integer) commands[pc].args[(count + 6) + slotCount]).intValue();
        jumpTable[1][0] = ((Integer) commands[pc].args[(count + 7) + slotCount]).intValue();
        jumpTable[1][1] = ((Integer) commands[pc].args[(count + 8) + slotCount]).intValue();
        jumpTable[2][0] = ((Integer) commands[pc].args[(count + 9) + slotCount]).intValue();
        jumpTable[2][1] = ((Integer) commands[pc].args[(count + 10) + slotCount]).intValue();
        // returnIndex ends at the third range when args[0] is true and at the second otherwise.
        if (TitleScene.fightSetup.dirty) {
            returnIndex = ((Integer) commands[pc].args[(count + 10) + slotCount]).intValue() - baseIndex;
        } else {
            returnIndex = ((Integer) commands[pc].args[(count + 8) + slotCount]).intValue() - baseIndex;
        }
        // waiting is set and false returned, so the next dispatch of this command takes the branch
        // above and reads battleResult.
        waiting = true;
        return false;
    }

    /**
     * 商店物品加载。
     */
    private boolean handleLoadItems() {
        // Item i occupies args[3i+2] for its kind and args[3i+3] for its id, so item 1 uses
        // args[5] and args[6]. Kind 1 takes its price from Assets.items and kind 0 from
        // EQUIPMENT_CONST_DATA; any other kind costs 0.
        ShopMenu.stock = new ImageData();
        ((Integer) commands[pc].args[0]).intValue();
        int count = ((Integer) commands[pc].args[1]).intValue();
        ShopMenu.stock.kinds = new byte[count];
        ShopMenu.stock.ids = new int[count];
        ShopMenu.stock.prices = new int[count];
        for (int i = 0; i < count; i++) {
            ShopMenu.stock.kinds[i] = ((Byte) commands[pc].args[i * 3 + 2]).byteValue();
            ShopMenu.stock.ids[i] = ((Integer) commands[pc].args[i * 3 + 3]).intValue();
            ShopMenu.stock.prices[i] = ShopMenu.stock.kinds[i] == 1 ? (Assets.items[ShopMenu.stock.ids[i]]).price : ShopMenu.stock.kinds[i] == 0 ? (Assets.EQUIPMENT_CONST_DATA[ShopMenu.stock.ids[i]]).price : 0;
        }
        // shopOpen makes the top check of execute() stop this runner after pc++, so the script
        // resumes at the next command once the shop clears the flag.
        GameState.shopOpen = true;
        return true;
    }

    /**
     * 显示发送提示界面，按选择结果跳转。
     */
    private boolean handleShowPrompt() {
        if (waiting) {
            // Second pass: GameState.sendIndex, 0 or 1, selects the branch. As with the other
            // two-pass commands, pc stays at returnIndex.
            int index = GameState.sendIndex;
            Block[] sub = new Block[jumpTable[index][1] - jumpTable[index][0] + 1];
            for (int i = 0; i < sub.length; i++) {
                sub[i] = commands[jumpTable[index][0] + i - baseIndex];
            }
            subRunner.beginWith(owner, sub);
            subRunner.baseIndex = jumpTable[index][0];
            pc = returnIndex;
            waiting = false;
            return false;
        }
        // The banner is static on SendPrompt, with args[0] as its id and args[1] as its text.
        // args[4..7] are the two branch ranges, and the second one ends at returnIndex.
        SendPrompt.banner = new PromptInfo();
        SendPrompt.banner.id = ((Integer) commands[pc].args[0]).intValue();
        SendPrompt.banner.text = commands[pc].args[1].toString();
        commands[pc].args[2].toString();
        commands[pc].args[3].toString();
        jumpTable = new int[2][2];
        jumpTable[0][0] = ((Integer) commands[pc].args[4]).intValue();
        jumpTable[0][1] = ((Integer) commands[pc].args[5]).intValue();
        jumpTable[1][0] = ((Integer) commands[pc].args[6]).intValue();
        jumpTable[1][1] = ((Integer) commands[pc].args[7]).intValue();
        returnIndex = ((Integer) commands[pc].args[7]).intValue() - baseIndex;
        waiting = true;
        // The prompt screen receives the current screen and is shown through a loading screen.
        // false is returned with waiting set, so this runner stays on this command until it is
        // dispatched again.
        GameScreen.setScreen(new LoadingScreen(new SendPrompt(GameScreen.getScreen())));
        return false;
    }

    /**
     * 批量设置地图瓦片可通行/不可通行。
     */
    private boolean handleSetTiles() {
        // The last arg is the value, and every earlier pair is a column then a row, with k
        // advancing twice per loop. Example: args 3, 4, 7, 8 and byte 0 set tileMap[4][3] and
        // tileMap[8][7] to 1, while a nonzero byte writes 0. The number of values before the byte
        // must be even; with an odd number, the second read lands on the Byte and the cast fails.
        int len = commands[pc].args.length - 1;
        byte val = ((Byte) commands[pc].args[len]).byteValue();
        for (int k = 0; k < len; k++) {
            int i = ((Integer) commands[pc].args[k]).intValue();
            int j = ((Integer) commands[pc].args[++k]).intValue();
            // The coordinates are read before this check, so when the current scene is not a
            // MapScene the args are still consumed but nothing is written.
            if (SceneHost.currentScene instanceof MapScene) {
                (((MapScene) SceneHost.currentScene).tileMap)[j][i] = (byte) (val == 0 ? 1 : 0);
            }
        }
        return true;
    }
}
