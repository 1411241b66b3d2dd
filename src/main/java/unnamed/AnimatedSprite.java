/*
 * Wraps one sprite renderer, or in multi mode an array of them built over one shared TileData,
 * behind an anchor position, a current animation number and a finished flag. Constructors get the
 * TileData either by parsing a resource stream with readData or through MediaLoader, then create
 * SpritePlayer objects that are each given this sprite. Each tick, callers run update and draw; in
 * multi mode each instance first waits out its own random delay before it advances and paints.
 * setFrame and forceFrame switch every instance to a new animation and reset the finished flag,
 * the completion count and the delays.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 动画组件。封装一个或多个SpritePlayer。
 */
public class AnimatedSprite {

    /**
     * Used when multi is false; players is used when multi is true, and each constructor fills
     * only one of the two.
     */
    public SpriteRenderer player;
    public SpriteRenderer[] players;
    /**
     * 锚点坐标
     */
    public int originX;
    public int originY;
    /**
     * 自身偏移
     */
    private int offsetX;
    private int offsetY;
    /**
     * Only read back through getDirection in the methods here.
     */
    public byte direction;
    /**
     * Animation number last requested; setFrame compares against it to skip selecting the same
     * animation again.
     */
    public int currentFrame;
    public boolean active;

    /**
     * 播放完成。
     */
    public boolean finished;
    /**
     * Set only by the three-argument constructor; every method below branches on it to use players
     * and delays instead of player.
     */
    public boolean multi;

    /**
     * 多实例模式下已推进的次数
     */
    public byte index;

    /**
     * 每个实例开始播放前的随机延迟帧数
     */
    public byte[] delays;

    /**
     * Parses sprite data from the class-path resource at path, pairing its image slots with
     * images. Any failure is printed and leaves player null. The player starts on the animation it
     * reports, which is applied again through setAnimation.
     */
    public AnimatedSprite(String path, Image[] images) {
        try {
            // A missing resource makes readData fail on its first read, and the catch below prints
            // that failure.
            TileData sg = readData(new DataInputStream(new String().getClass().getResourceAsStream(path)), images);

            player = new SpritePlayer(sg, this);
            currentFrame = player.getAnimation();
            player.setAnimation(currentFrame);
            finished = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the sprite data through MediaLoader by the reference's group, entry and source.
     */
    public AnimatedSprite(ResourceRef rid) {
        try {
            TileData sg = MediaLoader.getSprite(rid.group, rid.entry, rid.source);

            player = new SpritePlayer(sg, this);
            currentFrame = player.getAnimation();
            player.setAnimation(currentFrame);
            finished = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds count players over one TileData, each with its own start delay. With a count of 0,
     * players is empty and the first call to advance sets finished, since 0 >= 0.
     */
    public AnimatedSprite(ResourceRef ra, boolean flag, int count) {
        multi = true;
        if (multi) {
            try {
                TileData tr = MediaLoader.getSprite(ra.group, ra.entry, ra.source);
                players = new SpriteRenderer[count];
                delays = new byte[count];
                for (int i = 0; i < count; i++) {
                    // A delay drawn from the range 0 to 20 fits in a byte.
                    delays[i] = (byte) MathUtil.randomInRange(0, 20);
                    players[i] = new SpritePlayer(tr, this);
                    // currentFrame is overwritten on each pass, so it ends up holding what the
                    // last player reports.
                    currentFrame = players[i].getAnimation();
                    players[i].setAnimation(currentFrame);
                    finished = false;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The index is looked up three times in Assets.spriteDefs. An index outside the table throws
     * and is swallowed by the catch below.
     */
    public AnimatedSprite(SpriteIndex spriteIndex) {
        try {
            TileData sg = MediaLoader.getSprite(Assets.spriteDefs[spriteIndex.index].group, Assets.spriteDefs[spriteIndex.index].entry,
                    Assets.spriteDefs[spriteIndex.index].source);

            player = new SpritePlayer(sg, this);
            currentFrame = player.getAnimation();
            player.setAnimation(currentFrame);
            finished = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * offsetX is only ever set to 0, so this returns originX.
     */
    public int getX() {
        return originX + offsetX;
    }

    /**
     * Example: originY 50 after setOffset(7, -4) gives 50 + (-4) = 46.
     */
    public int getY() {
        return originY + offsetY;
    }

    public byte getDirection() {
        return this.direction;
    }

    /**
     * This counts how many instances have completed. In multi mode finished only turns true once
     * every player has reported; setFrame and forceFrame start the count again.
     */
    public void advance() {
        if (multi) {
            index++;
            // Example: with three players, the third call makes index 3 and sets finished, and
            // later calls leave it true.
            if (index >= players.length) {
                finished = true;
            }
        } else {
            finished = true;
        }

    }

    /**
     * Does nothing when i equals currentFrame, so a running animation is not restarted; forceFrame
     * restarts it. If setAnimation throws, the player falls back to animation 0, but currentFrame
     * still records i, so a later setFrame(i) is skipped.
     */
    public void setFrame(int i) {
        if (multi) {
            if (currentFrame != i) {
                for (int k = 0; k < players.length; k++) {
                    // Fresh random delays make the instances restart out of step with each other.
                    delays[k] = (byte) MathUtil.randomInRange(0, 20);
                    try {
                        players[k].setAnimation(i);
                    } catch (Exception e) {
                        players[k].setAnimation(0);
                    }
                }
                currentFrame = i;
                finished = false;
                index = 0;
            }
        } else {
            if (currentFrame != i) {
                try {
                    player.setAnimation(i);

                } catch (Exception e) {
                    player.setAnimation(0);
                }
                currentFrame = i;
                finished = false;
            }
        }
    }

    /**
     * Same as setFrame without the equality check, so passing the current number restarts the
     * animation.
     */
    public void forceFrame(int i) {
        if (multi) {
            for (int k = 0; k < players.length; k++) {
                delays[k] = (byte) MathUtil.randomInRange(0, 20);
                try {
                    players[k].setAnimation(i);
                } catch (Exception e) {
                    players[k].setAnimation(0);
                }
            }
            currentFrame = i;
            finished = false;
            index = 0;
        } else {
            try {
                player.setAnimation(i);

            } catch (Exception ex) {
                player.setAnimation(0);
            }
            currentFrame = i;
            finished = false;
        }
    }

    /**
     * 更新动画坐标。
     */
    public void setPosition(int x, int y) {
        this.originX = x;
        this.originY = y;
    }

    /**
     * 设置当前动画偏移量（横向偏移固定为0）。
     */
    public void setOffset(int dx, int dy) {
        this.offsetX = 0;
        this.offsetY = dy;
    }

    /**
     * 更新动画帧。
     */
    public void update() {

        if (multi) {
            for (int k = 0; k < players.length; k++) {
                // An instance with delay left is not advanced on this tick; only its delay drops
                // by one.
                if (delays[k] > 0) {
                    delays[k]--;
                } else {
                    players[k].advance();
                }
            }
        } else {
            player.advance();
        }
    }

    /**
     * 渲染当前动画帧。
     */
    public void draw(Graphics g) {
        if (multi) {
            for (int k = 0; k < players.length; k++) {
                // draw also counts delays down, so when update and draw both run each tick, a
                // delay falls by two per tick; for example, a delay of 6 clears after three ticks.
                if (delays[k] > 0) {
                    delays[k]--;
                } else {
                    players[k].paint(g);
                }
            }
        } else {
            player.paint(g);

        }
    }

    /**
     * Paints one instance, and only in multi mode, since delays is null otherwise. The delay is
     * counted down first and the instance paints in the same call once it reaches zero, so a delay
     * of 1 paints right away, unlike draw, which paints only on a later call.
     */
    public void drawPart(Graphics g, int part) {
        if (delays[part] > 0) {
            delays[part]--;
        }
        if (delays[part] <= 0) {
            players[part].paint(g);
        }
    }

    public void setMode(int mode) {
        if (multi) {
            for (int k = 0; k < players.length; k++) {
                // Every instance gets the same loop setting.
                players[k].setLoopFrame(mode);
            }
        } else {
            player.setLoopFrame(mode);
        }
    }

    public int getPartFrame(int part) {
        if (multi) {
            // In single mode part is ignored and the single player answers.
            return players[part].countMarkers();
        }
        return player.countMarkers();
    }

    public int[] getPartBounds(int frame, int part) {
        if (multi) {
            // Returns the marker data that findMarker gives for frame on the chosen instance.
            return players[part].findMarker(frame);
        }
        return player.findMarker(frame);
    }

    /**
     * Leaves player and players null, so update and draw throw until a caller assigns one of them.
     */
    public AnimatedSprite() {
    }

    /**
     * Reads sections in a fixed order, each a count followed by fixed-width records flattened into
     * one array: xs pairs, ys quads, widths runs, heights quads grouped per image, frames of five
     * values, durations and offsets of three, extraFrames of five and sizes pairs. The leading
     * short and UTF string are read and dropped. A bounding box per widths run is then computed
     * into tags. Any Throwable is rethrown unchecked through sneakyThrow.
     */
    public static TileData readData(DataInputStream stream, Image[] images) {
        try {
            LinkedCollection payloads = new LinkedCollection();
            TileData sd = new TileData();
            short[] xs;
            short[] ys;
            short[] widths;
            short[] flagsTable;
            short[] heights;
            int[] frames;
            int[] durations;
            int[] offsets;
            int[] extraFrames;
            short[] sizes;
            try {
                stream.readShort();
                stream.readUTF();

                // The count is a signed byte, so at most 127 pairs can be read.
                byte xsCount = stream.readByte();
                xs = new short[xsCount << 1];
                for (int k = 0; k < xsCount; k++) {
                    xs[k * 2] = stream.readShort();
                    xs[k * 2 + 1] = stream.readShort();
                }

                short ysCount = stream.readShort();
                ys = new short[ysCount << 2];
                for (int k = 0; k < ysCount; k++) {
                    ys[k * 4] = stream.readShort();
                    // The second value is stored on disk as a single signed byte and widened to
                    // short.
                    ys[k * 4 + 1] = (short) stream.readByte();
                    ys[k * 4 + 2] = stream.readShort();
                    ys[k * 4 + 3] = stream.readShort();
                }

                // widths holds runs of four-value entries; flagsTable keeps the first and last index of each run
                widths = new short[stream.readShort()];
                short runCount = stream.readShort();
                short widthIndex = 0;
                flagsTable = new short[runCount << 1];
                for (int k = 0; k < runCount; k++) {
                    // Index of the run's first value; a run with 2 entries starting here at 0 ends
                    // at 7, and the next run starts at 8.
                    flagsTable[k * 2] = widthIndex;
                    short entryCount = stream.readShort();
                    for (int n = 0; n < entryCount; n++) {
                        widths[widthIndex++] = stream.readShort();
                        widths[widthIndex++] = stream.readShort();
                        widths[widthIndex++] = stream.readShort();
                        // The lowest bit of this fourth value marks entries that the bounding-box
                        // pass skips.
                        widths[widthIndex++] = (short) stream.readByte();
                    }
                    // For a run with no entries this stores start - 1, which the box pass treats
                    // as empty.
                    flagsTable[k * 2 + 1] = (short) (widthIndex - 1);
                }

                short heightCount = stream.readShort();
                // images must have at least imageCount slots. Null slots are skipped, so payloads
                // holds only the non-null images, in order.
                byte imageCount = stream.readByte();
                heights = new short[heightCount << 2];
                short heightIndex = 0;
                short[] imageStarts = new short[imageCount];
                short imageStart = 0;
                for (int k = 0; k < imageCount; k++) {
                    // Counts of 3 and then 2 entries give starts 0 and 3, counted in entries
                    // rather than shorts.
                    imageStarts[k] = imageStart;
                    short entryCount = stream.readShort();
                    for (int n = 0; n < entryCount; n++) {
                        heights[heightIndex++] = stream.readShort();
                        heights[heightIndex++] = stream.readShort();
                        heights[heightIndex++] = stream.readShort();
                        heights[heightIndex++] = stream.readShort();
                    }
                    imageStart += entryCount;
                    if (images[k] != null) {
                        payloads.add(images[k]);
                    }
                }

                short frameCount = stream.readShort();
                frames = new int[frameCount * 5];
                for (int k = 0; k < frameCount; k++) {
                    // The first four values are shorts widened to int, and the fifth is a full
                    // int.
                    frames[k * 5] = stream.readShort();
                    frames[k * 5 + 1] = stream.readShort();
                    frames[k * 5 + 2] = stream.readShort();
                    frames[k * 5 + 3] = stream.readShort();
                    frames[k * 5 + 4] = stream.readInt();
                }

                short durationCount = stream.readShort();
                durations = new int[durationCount * 3];
                for (int k = 0; k < durationCount; k++) {
                    durations[k * 3] = stream.readShort();
                    durations[k * 3 + 1] = stream.readShort();
                    durations[k * 3 + 2] = stream.readInt();
                }

                short offsetCount = stream.readShort();
                offsets = new int[offsetCount * 3];
                for (int k = 0; k < offsetCount; k++) {
                    offsets[k * 3] = stream.readShort();
                    offsets[k * 3 + 1] = stream.readShort();
                    offsets[k * 3 + 2] = stream.readInt();
                }

                short extraCount = stream.readShort();
                extraFrames = new int[extraCount * 5];
                for (int k = 0; k < extraCount; k++) {
                    extraFrames[k * 5] = stream.readShort();
                    extraFrames[k * 5 + 1] = stream.readShort();
                    extraFrames[k * 5 + 2] = stream.readShort();
                    extraFrames[k * 5 + 3] = stream.readShort();
                    extraFrames[k * 5 + 4] = stream.readInt();
                }

                short sizeCount = stream.readShort();
                sizes = new short[sizeCount << 1];
                for (int k = 0; k < sizeCount; k++) {
                    sizes[k * 2] = stream.readShort();
                    sizes[k * 2 + 1] = stream.readShort();
                }
            } finally {
                if (stream != null) {
                    // A failing close, as on a missing resource, leaves the parse error to be
                    // thrown.
                    try {
                        stream.close();
                    } catch (Exception e) {
                    }
                }
            }

            // bounding box of each run's visible entries: x, y, width, height (-1 size for empty runs)
            int runs = flagsTable.length >> 1;
            short[] tags = new short[runs << 2];
            for (int k = 0; k < runs; k++) {
                boolean firstMark = true;
                short left = 0;
                short top = 0;
                short right = 0;
                short bottom = 0;
                short start = flagsTable[k << 1];
                short end = flagsTable[(k << 1) + 1];
                // A run with n entries has end = start + 4n - 1, which is greater than start for n
                // >= 1; an empty run has end = start - 1 and takes the else branch.
                if (end > start) {
                    // The addition binds before the shift: start 8 and end 15 give (15 - 8 + 1) >>
                    // 2 = 2 entries.
                    int entries = end - start + 1 >> 2;
                    for (int n = 0; n < entries; n++) {
                        // Entries whose flag value has bit 0 set are left out; if all of them are
                        // left out, firstMark stays true and the box is 0, 0 with size 0, 0.
                        if ((widths[(n << 2) + start + 3] & 1) == 0) {
                            short id = widths[(n << 2) + start];
                            short x = widths[(n << 2) + start + 1];
                            short y = widths[(n << 2) + start + 2];
                            // The first value of an entry picks a heights quad, whose third and
                            // fourth values give width and height; x 10 with width 16 gives x2 26.
                            short x2 = (short) (x + heights[(id << 2) + 2]);
                            short y2 = (short) (y + heights[(id << 2) + 3]);
                            if (firstMark) {
                                left = x;
                                top = y;
                                right = x2;
                                bottom = y2;
                                firstMark = false;
                            } else {
                                if (x < left) {
                                    left = x;
                                }
                                if (y < top) {
                                    top = y;
                                }
                                if (x2 > right) {
                                    right = x2;
                                }
                                if (y2 > bottom) {
                                    bottom = y2;
                                }
                            }
                        }
                    }
                    int base = k << 2;
                    tags[base] = left;
                    tags[base + 1] = top;
                    // Example: left -4 and right 20 give a width of 24.
                    tags[base + 2] = (short) (right - left);
                    tags[base + 3] = (short) (bottom - top);
                } else {
                    int base = k << 2;
                    // Empty runs keep x and y at 0 and mark width and height as -1.
                    tags[base + 2] = -1;
                    tags[base + 3] = -1;
                }
            }

            sd.payloads = payloads.toArray();
            sd.xs = xs;
            sd.ys = ys;
            // The run index table is stored as codes, and extraFrames is stored under flagsTable.
            sd.codes = flagsTable;
            sd.widths = widths;
            sd.heights = heights;
            sd.frames = frames;
            sd.durations = durations;
            sd.offsets = offsets;
            sd.flagsTable = extraFrames;
            sd.sizes = sizes;
            sd.tags = tags;
            return sd;
        } catch (Throwable t) {
            // sneakyThrow never returns; the throw keyword only lets this branch end without a
            // return value.
            throw sneakyThrow(t);
        }
    }

    /**
     * 不声明受检异常而直接重新抛出。
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original Throwable, checked or not,
        // propagates unchanged from a method that declares none.
        throw (T) thrown;
    }

}
