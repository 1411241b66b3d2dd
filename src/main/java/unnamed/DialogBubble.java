package unnamed;

import cn.com.garrevel.GameMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogBubble {
    public static int defaultAlign = 2;

    public static int defaultX;

    public static byte defaultAnchor = 2;

    public static byte defaultFlag;

    public static boolean defaultShowFrame = true;

    public static boolean defaultHasRect = false;

    public static int defaultRectX = 0;

    public static int defaultRectY = 0;

    public static int defaultRectW = 0;

    public static int defaultRectH = 0;

    public static String title;

    public static Image portrait;

    public static byte portraitAlign = 0;

    private int padding = 8;

    private int defaultColor = 0;

    private int textColor;

    private int charWidth;

    private int lineHeight;

    private String text;

    private int charIndex;

    private int tickCount;

    private int[][] colorRanges;

    private int[][] delayRanges;

    private char[] chars;

    private Image buffer;

    public static AnimatedSprite sprite;

    private Graphics bufferGraphics;

    private int cursorX;

    private int cursorY;

    private boolean pageEnd;

    private boolean needRedraw;

    private boolean waiting;

    private boolean finished;

    private boolean started;

    private int anchorMode;

    private boolean showBackground = true;

    private boolean useDefaultRect;

    private int maxLines;

    private int contentX;

    private int contentY;

    private int contentW;

    private int contentH;

    private int boxX;

    private int boxY;

    private int boxW;

    private int boxH;

    private int portraitX = boxX;

    private int portraitY = boxY;

    private int portraitAnchor = 36;

    private int titleX;

    private int titleY;

    private int titleW;

    private int titleH;

    private int tailX;

    private int tailY;

    public int selected;

    public String leftLabel;

    public String rightLabel;

    private Animation listener;

    private Image bubbleImage;

    private Image tailImage;

    boolean dynamicPos;

    private Actor owner;

    private byte tailDir;

    public static int timerStart;

    public static int timer;

    public static boolean autoAdvance;

    public static boolean waitClick;

    public static boolean paying = false;

    public DialogBubble(String str) {
        this.text = str;
        DialogBubble self = this;
        this.lineHeight = Fonts.defaultFont.getHeight();
        self.charWidth = Fonts.defaultFont.charWidth('米');
        self.bubbleImage = MathUtil.loadImage("/ui/text_bubble.png");
        self.tailImage = MathUtil.loadImage("/ui/text_bubblev.png");
        self.maxLines = defaultAlign;
        self.anchorMode = defaultAnchor;
        self.showBackground = defaultShowFrame;
        self.useDefaultRect = defaultHasRect;
        // a 44px wide portrait sits inside the box, left of the text
        int framed = (portrait == null || portrait.getWidth() != 44) ? 0 : 1;
        if (self.useDefaultRect) {
            self.contentX = defaultRectX;
            self.contentY = defaultRectY;
            self.contentW = defaultRectW;
            self.contentH = defaultRectH;
            self.boxX = self.contentX - self.padding;
            self.boxY = self.contentY - self.padding;
            self.boxW = self.contentW + (self.padding << 1);
            self.boxH = self.contentH + (self.padding << 1);
        } else {
            // On a 320-wide screen with padding 8 and a framed portrait, contentW = 320 - 16 - 44
            // = 260 and contentX = 52.
            self.contentW = (320 - (self.padding << 1)) - (framed != 0 ? 44 : 0);
            self.contentH = self.maxLines * self.lineHeight;
            self.contentX = self.padding + (framed != 0 ? 44 : 0);
            self.boxY = 0;
            self.boxW = 320;
            self.boxH = self.contentH + (self.padding << 1);
            if (framed != 0) {
                // With a framed portrait the box is at least tall enough for the 44 px image plus
                // padding, and one more line if a title is shown. contentH is then rebuilt from
                // the final boxH.
                int minHeight = (self.padding << 1) + 44;
                if (title != null) {
                    minHeight += self.lineHeight;
                }
                self.boxH = self.boxH > minHeight ? self.boxH : minHeight;
                self.contentH = self.boxH > minHeight ? self.boxH - (self.padding << 1) : minHeight - (self.padding << 1);
            }
            // Anchor 0 puts the box at the top of the 240 px screen, 1 centres it, and 2 puts it
            // at the bottom with padding. Any other value leaves contentY at 0.
            switch (self.anchorMode) {
                case 0:
                    self.contentY = self.padding;
                    break;
                case 1:
                    self.contentY = (240 - self.contentH) / 2;
                    break;
                case 2:
                    self.contentY = (240 - self.contentH) - self.padding;
                    break;
            }
            self.boxY = self.contentY - self.padding;
        }
        if (portrait != null) {
            self.portraitY = self.boxY + (framed != 0 ? self.padding : 0);
            switch (portraitAlign) {
                case 0:
                    self.portraitX = self.boxX + (framed != 0 ? self.padding : 0);
                    // Graphics anchor 20 is TOP|LEFT, and 36 is BOTTOM|LEFT. A framed portrait
                    // hangs from the box's top-left inside the padding; otherwise it stands on the
                    // box's top edge.
                    self.portraitAnchor = framed != 0 ? 20 : 36;
                    break;
                case 1:
                    self.portraitX = self.boxX + (self.boxW / 2);
                    self.portraitAnchor = 33;
                    break;
                case 2:
                    self.portraitX = self.boxX + self.boxW;
                    self.portraitAnchor = 40;
                    break;
            }
        }
        if (sprite != null) {
            self.portraitY = self.boxY;
            switch (portraitAlign) {
                case 0:
                    // This uses (boxX + boxW) >> 2, a quarter of the box's right edge, not of its
                    // width; for a full-width box at x 0 that is x 80.
                    self.portraitX = (self.boxX + self.boxW) >> 2;
                    self.portraitAnchor = 36;
                    break;
                case 1:
                    self.portraitX = (self.boxX + self.boxW) >> 1;
                    self.portraitAnchor = 33;
                    break;
                case 2:
                    self.portraitX = (self.boxX + self.boxW) - (self.boxW >> 2);
                    self.portraitAnchor = 40;
                    break;
            }
            // The offsets 20 and 3 are pixel offsets applied to the sprite relative to the
            // computed portrait point.
            sprite.setPosition(self.portraitX - 20, self.portraitY + 3);
        }
        if (title != null) {
            self.titleH = self.lineHeight + 4;
            self.titleW = Fonts.defaultFont.stringWidth(title) + 8;
            // The title tab sits 7 px above the top text line, clear of the frame padding.
            self.titleY = (self.contentY - self.titleH) - 7;
            switch (portraitAlign) {
                case 0:
                    self.titleX = 320 - self.titleW;
                    break;
                case 2:
                    self.titleX = (self.contentX + self.contentW) - self.titleW;
                    break;
            }
        }
        // The text buffer is only content-sized, so every drawChar uses coordinates relative to
        // contentX and contentY.
        self.buffer = Image.createImage(self.contentW, self.contentH);
        self.bufferGraphics = self.buffer.getGraphics();
        self.bufferGraphics.setFont(Fonts.defaultFont);
        self.drawBackground(self.bufferGraphics);
        self.started = false;
        // The tick delay starts from the config value, and /T ranges override it per char.
        self.defaultColor = Assets.config.textDelay;
        self.textColor = 15658734;
        self.parseText();
        System.gc();
        self.selected = 0;
        updateColor();
        updateBaseColor();
    }

    public DialogBubble(String str, Animation listener) {
        this(str);
        this.listener = listener;
    }

    /**
     * This constructor builds a bubble that follows an actor. b is the line width in chars, capped
     * to what fits in 320 px, and b2 is the line count. The box position is computed in update(),
     * which runs once here so the first paint already has valid coordinates.
     */
    public DialogBubble(String str, byte b, byte b2, Actor actor) {
        this.dynamicPos = true;
        this.text = str;
        byte b3 = b2;
        byte b4 = b;
        DialogBubble self = this;
        this.lineHeight = Fonts.defaultFont.getHeight();
        self.charWidth = Fonts.defaultFont.charWidth('斌');
        self.bubbleImage = MathUtil.loadImage("/ui/text_bubble.png");
        self.tailImage = MathUtil.loadImage("/ui/text_bubblev.png");
        self.maxLines = b3;
        // Width comes from one wide CJK glyph, so a line holds at most that many full-width chars.
        // With padding 8 and a 16 px glyph this is (320-16)/16 = 19.
        int maxChars = (320 - (self.padding << 1)) / self.charWidth;
        self.contentW = self.charWidth * (b4 < maxChars ? b4 : maxChars);
        self.contentH = self.maxLines * self.lineHeight;
        self.boxW = (self.padding << 1) + self.contentW;
        self.boxH = (self.padding << 1) + self.boxW;
        if (title != null) {
            self.titleH = self.lineHeight + 4;
            self.titleW = Fonts.defaultFont.stringWidth(title) + 8;
        }
        self.buffer = Image.createImage(self.contentW, self.contentH);
        self.bufferGraphics = self.buffer.getGraphics();
        self.bufferGraphics.setFont(Fonts.defaultFont);
        self.bufferGraphics.setColor(0);
        self.bufferGraphics.fillRect(0, 0, self.buffer.getWidth(), self.buffer.getHeight());
        self.started = false;
        self.defaultColor = Assets.config.textDelay;
        self.textColor = 15658734;
        self.parseText();
        System.gc();
        self.selected = 0;
        Actor actor2 = actor;
        this.owner = actor2;
        update();
        updateColor();
        updateBaseColor();
        // Clears pending keys so the key press that opened the bubble does not immediately advance
        // it.
        KeyState.reset();
    }

    /**
     * Fills the text buffer. When there is no frame, the buffer is filled with the matching slice
     * of the full 320x240 scene (or black under flag 124), drawn at -contentX/-contentY, so the
     * text sits on what is behind it.
     */
    private void drawBackground(Graphics graphics) {
        System.out.println("aaa");
        if (this.showBackground) {
            graphics.setColor(22, 32, 34);
            graphics.fillRect(0, 0, this.boxW, this.boxH);
        } else if (GameState.flags[124]) {
            Image image = Image.createImage(320, 240);
            Graphics graphics2 = image.getGraphics();
            graphics2.setColor(0, 0, 0);
            graphics2.fillRect(this.boxX, this.boxY, this.boxW, this.boxH);
            graphics.drawImage(image, -this.contentX, -this.contentY, 20);
            System.out.println(new StringBuffer().append("aaaaa1234567 = ").append(this.boxW).toString());
            System.out.println(new StringBuffer().append("aaaaa1234567 = ").append(this.boxH).toString());
            graphics.setColor(0, 0, 0);
            graphics.fillRect(this.boxX, this.boxY, this.boxW, this.boxH);
        } else {
            Image image = Image.createImage(320, 240);
            Graphics graphics3 = image.getGraphics();
            SceneHost.currentScene.render(graphics3);
            graphics.drawImage(image, -this.contentX, -this.contentY, 20);
        }
    }

    /**
     * Draws a 9-slice frame from 9x9 cells of text_bubble.png: the corners stay fixed, and the
     * edges are tiled to boxW-18 and boxH-18. The box therefore needs to be at least 18 px in each
     * direction.
     */
    private void drawFrame(Graphics graphics) {
        Graphics graphics2 = graphics;
        DialogBubble self = this;
        if (self.showBackground) {
            System.out.println("2---");
            graphics2.setColor(22, 32, 34);
            graphics2.fillRect(self.boxX, self.boxY, self.boxW, self.boxH);
            graphics2.drawRegion(self.bubbleImage, 0, 0, 9, 9, 0, self.boxX, self.boxY, 20);
            graphics2.drawRegion(self.bubbleImage, 18, 0, 9, 9, 0, (self.boxX + self.boxW) - 9, self.boxY, 20);
            MathUtil.drawTiledRegion(graphics2, self.bubbleImage, 9, 0, 9, 9, 0, self.boxW - 18, 9, self.boxX + 9, self.boxY, 20);
            MathUtil.drawTiledRegion(graphics2, self.bubbleImage, 0, 9, 9, 9, 0, 9, self.boxH - 18, self.boxX, self.boxY + 9, 20);
            MathUtil.drawTiledRegion(graphics2, self.bubbleImage, 18, 9, 9, 9, 0, 9, self.boxH - 18, (self.boxX + self.boxW) - 9, self.boxY + 9, 20);
            MathUtil.drawTiledRegion(graphics2, self.bubbleImage, 9, 18, 9, 9, 0, self.boxW - 18, 9, self.boxX + 9, (self.boxY + self.boxH) - 9, 20);
            graphics2.drawRegion(self.bubbleImage, 0, 18, 9, 9, 0, self.boxX, (self.boxY + self.boxH) - 9, 20);
            graphics2.drawRegion(self.bubbleImage, 18, 18, 9, 9, 0, (self.boxX + self.boxW) - 9, (self.boxY + self.boxH) - 9, 20);
        }
        if (GameState.flags[124]) {
            System.out.println("8568568585685");
            graphics2.setColor(0, 0, 0);
            graphics2.fillRect(self.boxX, self.boxY, self.boxW, self.boxH);
        }
        if (self.started) {
            // While a choice or a confirmation is shown, the whole text is drawn at once instead
            // of typing it out.
            if (GameState.selectMode || GameState.confirmMode) {
                self.waiting = true;
            }
            // The buffer is repainted with the background only on a page turn, because the chars
            // already drawn stay in it between frames.
            if (self.needRedraw) {
                self.drawBackground(self.bufferGraphics);
                self.needRedraw = false;
            }
            if (!self.pageEnd) {
                if (!self.waiting) {
                    // Newlines (10) move the cursor but draw no glyph.
                    if (self.chars[self.charIndex] != 10) {
                        self.bufferGraphics.setColor(self.textColor);
                        self.bufferGraphics.drawChar(self.chars[self.charIndex], self.cursorX, self.cursorY, 20);
                    }
                } else {
                    // skip ahead: draw the rest of the page at once
                    while (true) {
                        // waiting can be cleared only by input handling in update(), so in
                        // practice this loop runs until pageEnd is set.
                        if (self.pageEnd || !self.waiting) {
                            break;
                        }
                        if (self.chars[self.charIndex] != 10) {
                            self.bufferGraphics.setColor(self.textColor);
                            self.bufferGraphics.drawChar(self.chars[self.charIndex], self.cursorX, self.cursorY, 20);
                        }
                        self.updateBaseColor();
                        self.advanceChar();
                        self.charIndex++;
                        self.updateColor();
                    }
                }
            }
            graphics2.drawImage(self.buffer, self.contentX, self.contentY, 20);
        }
        if (GameState.selectMode) {
            graphics2.setColor(15658734);
            graphics2.drawRect(self.contentX - 1, (self.contentY - 1) + (self.selected * self.lineHeight), self.contentW, self.lineHeight);
        }
        if (GameState.confirmMode) {
            graphics2.setFont(Fonts.defaultFont);
            graphics2.setColor(0);
            graphics2.fillRect(0, (240 - self.lineHeight) - 4, Fonts.defaultFont.stringWidth(self.leftLabel) + 8, self.lineHeight + 4);
            graphics2.fillRect((320 - Fonts.defaultFont.stringWidth(self.rightLabel)) - 8, (240 - self.lineHeight) - 4, Fonts.defaultFont.stringWidth(self.rightLabel) + 8, self.lineHeight + 4);
            graphics2.setColor(15658734);
            graphics2.drawString(self.leftLabel, 2, 238, 36);
            graphics2.drawString(self.rightLabel, 318, 238, 40);
        }
    }

    /**
     * Ends the dialog: it hands control back to the game and clears the static portrait, sprite
     * and title. Those are shared by every bubble, so the next bubble starts without them unless
     * they are set again.
     */
    private void reset() {
        GameState.dialogActive = false;
        GameState.inputEnabled = true;
        GameState.selectMode = false;
        GameState.confirmMode = false;
        GameState.dialogBlocking = false;
        sprite = null;
        portrait = null;
        title = null;
        this.buffer = null;
        this.bufferGraphics = null;
        this.bubbleImage = null;
        this.tailImage = null;
    }

    /**
     * The first call only sets started, so the key press that opened the dialog is not read as an
     * advance on that same tick.
     */
    public final synchronized void update() {
        // While a payment is running, all dialog logic is suspended. A result of 1 marks the game
        // paid and saves with selected 0, a result of 0 sets selected 1, and any other result
        // keeps waiting.
        if (paying) {
            if (GameState.paid) {
                this.selected = 0;
                reset();
                paying = false;
                return;
            }
            GameMIDlet.commonPay.update();
            if (GameMIDlet.commonPay.getState() == 1) {
                GameState.paid = true;
                GameState.flags[26] = true;
                GameState.save();
                this.selected = 0;
                reset();
                paying = false;
                return;
            } else if (GameMIDlet.commonPay.getState() == 0) {
                this.selected = 1;
                reset();
                paying = false;
                return;
            } else {
                return;
            }
        }
        if (dynamicPos) {
            // place the bubble above the speaker (or beside the portrait) and aim the tail at it
            DialogBubble self = this;
            int targetX = self.owner.x - GameState.map.scrollX;
            int targetY = self.owner.y - GameState.map.scrollY;
            int left = targetX - (self.contentW / 2);
            int top = ((targetY - 60) - self.contentH) - self.padding;
            self.tailDir = 0;
            if (portrait != null) {
                self.portraitY = 240;
                switch (portraitAlign) {
                    case 0:
                        self.portraitX = 0;
                        self.portraitAnchor = 36;
                        // targetX is reassigned inside the expression, so the tail points at the
                        // portrait's edge rather than at the actor.
                        left = ((targetX = portrait.getWidth()) - (self.contentW / 2)) - self.padding;
                        break;
                    case 1:
                        self.portraitX = 160;
                        self.portraitAnchor = 33;
                        left = (targetX = self.portraitX) - (self.contentW / 2);
                        break;
                    case 2:
                        self.portraitX = 320;
                        self.portraitAnchor = 40;
                        left = ((targetX = 320 - portrait.getWidth()) - (self.contentW / 2)) + self.padding;
                        self.tailDir = 2;
                        break;
                }
                // With a portrait, the bubble sits above the portrait's top, leaving room for the
                // tail image.
                top = ((targetY = (240 - portrait.getHeight()) - self.tailImage.getHeight()) - self.contentH) - self.padding;
            }
            self.tailX = targetX;
            // The box is clamped to stay inside the 320x240 screen, padding included. The bottom
            // check also counts the tail height.
            if (left < self.padding) {
                left = self.padding;
            }
            if (left + self.contentW + self.padding > 320) {
                left = (320 - self.contentW) - self.padding;
            }
            if (top + self.contentH + self.padding + self.tailImage.getHeight() > 240) {
                top = 240 - (self.contentH + self.padding + self.tailImage.getHeight());
            }
            if (top < self.padding) {
                top = self.padding;
            }
            // If the speaker is too near the top for the bubble to fit above them, the bubble
            // moves to the top of the screen and the tail flips (tailDir 1) to point down at the
            // speaker.
            if (portrait == null && targetY < top + self.contentH + (self.padding << 1) + 30) {
                top = 11 + self.padding;
                self.tailY = (top - 11) - self.padding;
                self.tailDir = 1;
            }
            if (self.tailX < left) {
                self.tailX = left;
            }
            // The tail is kept inside the box width. When it is pushed to the right end, tailDir
            // gains 2 so the image is mirrored.
            if (self.tailX > (left + self.contentW) - 8) {
                self.tailX = (left + self.contentW) - 8;
                self.tailDir = (byte) (self.tailDir + 2);
            }
            self.contentX = left;
            self.contentY = top;
            self.boxX = self.contentX - self.padding;
            self.boxY = self.contentY - self.padding;
            self.boxW = (self.padding << 1) + self.contentW;
            self.boxH = (self.padding << 1) + self.contentH;
            if (self.tailDir == 0 || self.tailDir == 2) {
                // The downward tails overlap the box's bottom edge by 3 px so that no seam shows.
                self.tailY = (self.boxY + self.boxH) - 3;
            }
        }
        if (this.started) {
            if (GameState.confirmMode) {
                if (!KeyState.consumeKey(32768)) {
                    if (!KeyState.consumeKey(65536)) {
                        return;
                    }
                    this.selected = 1;
                } else {
                    this.selected = 0;
                }
                reset();
            } else if (!GameState.selectMode) {
                if (!this.pageEnd) {
                    updateBaseColor();
                    this.tickCount++;
                    // defaultColor is the number of update ticks per revealed char, so a value of
                    // 0 or 1 reveals one char every tick.
                    if (this.tickCount >= this.defaultColor) {
                        advanceChar();
                        this.charIndex++;
                        this.tickCount = 0;
                    }
                    updateColor();
                }
                if (sprite != null) {
                    sprite.update();
                }
                // In auto mode, a page turns when timer runs out. The last page closes either on
                // timer alone (waitClick) or on a key press or the timer, whichever comes first.
                if (autoAdvance) {
                    System.out.println("1-----------");
                    if (this.finished) {
                        if (waitClick) {
                            if (timer-- <= 0) {
                                reset();
                                return;
                            }
                        } else if (KeyState.consumeKey(49184) || timer-- <= 0) {
                            reset();
                            return;
                        }
                    } else if (this.pageEnd && timer-- <= 0) {
                        // The timer restarts from timerStart for each page.
                        timer = timerStart;
                        this.pageEnd = false;
                        this.needRedraw = true;
                        this.waiting = false;
                        return;
                    }
                } else if (KeyState.consumeKey(49184)) {
                    if (this.finished) {
                        reset();
                        return;
                    }
                    // The first press fast-forwards the page, and a press at the page end turns
                    // the page.
                    if (!this.waiting && !this.pageEnd) {
                        this.waiting = true;
                    }
                    if (this.pageEnd) {
                        this.pageEnd = false;
                        this.needRedraw = true;
                        this.waiting = false;
                        return;
                    }
                }
            } else {
                // A press confirms the highlighted line and reports it to the listener, which is
                // set only by the two-argument constructor.
                if (KeyState.consumeKey(49184)) {
                    reset();
                    this.listener.waiting = true;
                }
                if (KeyState.consumeKey(2304)) {
                    this.selected++;
                    // The selection is clamped to 0..maxLines-1 and does not wrap.
                    if (this.selected == this.maxLines) {
                        this.selected = this.maxLines - 1;
                    }
                } else if (KeyState.consumeKey(1028)) {
                    this.selected--;
                    if (this.selected < 0) {
                        this.selected = 0;
                    }
                }
            }
        } else {
            this.started = true;
        }
    }

    /**
     * Paint order: the sprite goes behind the frame, and the portrait and title go on top of it.
     */
    public final void paint(Graphics graphics) {
        if (paying) {
            GameMIDlet.commonPay.draw(graphics);
            return;
        }
        if (sprite != null) {
            System.out.println("2-----");
            sprite.draw(graphics);
        }
        drawFrame(graphics);
        if (portrait != null) {
            System.out.println("1-----");
            graphics.drawImage(portrait, this.portraitX, this.portraitY, this.portraitAnchor);
        }
        if (title != null) {
            System.out.println("3-----");
            graphics.setFont(Fonts.defaultFont);
            int frameX = this.titleX - 6;
            int frameY = this.titleY;
            int frameW = this.titleW + 6;
            int frameH = this.titleH;
            Graphics graphics2 = graphics;
            DialogBubble self = this;
            System.out.println("2---");
            graphics2.setColor(22, 32, 34);
            graphics2.fillRect(frameX, frameY, frameW, frameH);
            graphics2.drawRegion(self.bubbleImage, 0, 0, 9, 9, 0, frameX, frameY, 20);
            graphics2.drawRegion(self.bubbleImage, 18, 0, 9, 9, 0, (frameX + frameW) - 9, frameY, 20);
            MathUtil.drawTiledRegion(graphics2, self.bubbleImage, 9, 0, 9, 9, 0, frameW - 18, 9, frameX + 9, frameY, 20);
            MathUtil.drawTiledRegion(graphics2, self.bubbleImage, 0, 9, 9, 9, 0, 9, frameH - 18, frameX, frameY + 9, 20);
            MathUtil.drawTiledRegion(graphics2, self.bubbleImage, 18, 9, 9, 9, 0, 9, frameH - 18, (frameX + frameW) - 9, frameY + 9, 20);
            MathUtil.drawTiledRegion(graphics2, self.bubbleImage, 9, 18, 9, 9, 0, frameW - 18, 9, frameX + 9, (frameY + frameH) - 9, 20);
            graphics2.drawRegion(self.bubbleImage, 0, 18, 9, 9, 0, frameX, (frameY + frameH) - 9, 20);
            graphics2.drawRegion(self.bubbleImage, 18, 18, 9, 9, 0, (frameX + frameW) - 9, (frameY + frameH) - 9, 20);
            graphics.setColor(16777215);
            graphics.drawString(title, this.titleX + 1, this.titleY + 2, 20);
        }
    }

    public final void paintOverlay(Graphics graphics) {
        drawFrame(graphics);
        if (portrait != null) {
            graphics.drawImage(portrait, this.portraitX, this.portraitY, this.portraitAnchor);
        }
        // The tail is drawn with tailDir as the region transform. Values 0 to 3 select the
        // no-transform, vertical-mirror, horizontal-mirror and 180-degree rotation transforms.
        graphics.drawRegion(this.tailImage, 0, 0, this.tailImage.getWidth(), this.tailImage.getHeight(), this.tailDir, this.tailX, this.tailY, 20);
        if (title != null) {
            graphics.setFont(Fonts.defaultFont);
            graphics.setColor(0);
            graphics.fillRect(this.titleX, this.titleY, this.titleW, this.titleH);
            graphics.setColor(16777215);
            graphics.drawRect(this.titleX, this.titleY, this.titleW - 1, this.titleH - 1);
            graphics.drawString(title, this.titleX + 4, this.titleY + 2, 20);
        }
    }

    private void advanceChar() {
        // charIndex is never negative here, so this branch always runs: the cursor moves past the
        // char just drawn, and reaching the last char ends both the page and the dialog.
        if (this.charIndex + 1 > 0) {
            this.cursorX += Fonts.defaultFont.charWidth(this.chars[this.charIndex]);
            if (this.charIndex + 1 == this.chars.length) {
                this.finished = true;
                this.pageEnd = true;
                return;
            }
        }
        // A newline or a next character that would overflow contentW starts a new line; if the
        // following char is also a newline, the wrap is deferred so that char does the move, so
        // "\n\n" gives one blank line, not two.
        if (this.chars[this.charIndex] == 10 || this.cursorX + this.charWidth > this.contentW) {
            if (this.chars[this.charIndex + 1] == 10) {
                return;
            }
            this.cursorY += this.lineHeight;
            this.cursorX = 0;
            // A line that would not fit in contentH ends the page; the cursor goes back to the top
            // so the next page starts at 0,0 after a redraw clears the buffer.
            if (this.cursorY + this.lineHeight > this.contentH) {
                this.cursorY = 0;
                this.pageEnd = true;
            }
        }
    }

    // Markup: /C[hex] text colour, /T[n] per-char delay, /E[n], /N[n] and /V[n] insert looked-up text
    private void parseText() {
        String str = "";
        for (int i = 0; i < this.text.length(); i++) {
            char charAt;
            switch (charAt = this.text.charAt(i)) {
                case '/':
                    i++;
                    switch (this.text.charAt(i)) {
                        case 'C': {
                            i += 2;
                            int indexOf = this.text.indexOf(93, i);
                            String substring = this.text.substring(i, indexOf);
                            i = indexOf;
                            if (this.colorRanges == null) {
                                this.colorRanges = new int[1][2];
                                // Ranges are keyed by position in the expanded output text, not in
                                // the source, so colours stay aligned after /E, /N and /V insert
                                // names.
                                this.colorRanges[0][0] = str.length();
                                this.colorRanges[0][1] = Integer.parseInt(substring, 16);
                                continue;
                            }
                            int[][] iArr = new int[(this.colorRanges.length + 1)][2];
                            System.arraycopy(this.colorRanges, 0, iArr, 0, this.colorRanges.length);
                            iArr[this.colorRanges.length][0] = str.length();
                            iArr[this.colorRanges.length][1] = Integer.parseInt(substring, 16);
                            this.colorRanges = iArr;
                            continue;
                        }
                        case 'E': {
                            i += 2;
                            int indexOf2 = this.text.indexOf(93, i);
                            String substring2 = this.text.substring(i, indexOf2);
                            i = indexOf2;
                            // The argument is a decimal index into Assets.items; a non-number or
                            // an out-of-range index throws here.
                            str = new StringBuffer().append(str).append(Assets.items[Integer.parseInt(substring2)].name).toString();
                            continue;
                        }
                        case 'N': {
                            i += 2;
                            int indexOf3 = this.text.indexOf(93, i);
                            String substring3 = this.text.substring(i, indexOf3);
                            i = indexOf3;
                            str = new StringBuffer().append(str).append(Assets.characters[Integer.parseInt(substring3)].name).toString();
                            continue;
                        }
                        case 'T': {
                            i += 2;
                            int indexOf4 = this.text.indexOf(93, i);
                            String substring4 = this.text.substring(i, indexOf4);
                            i = indexOf4;
                            if (this.delayRanges == null) {
                                this.delayRanges = new int[1][2];
                                this.delayRanges[0][0] = str.length();
                                this.delayRanges[0][1] = Integer.parseInt(substring4);
                                continue;
                            }
                            int[][] iArr2 = new int[(this.delayRanges.length + 1)][2];
                            System.arraycopy(this.delayRanges, 0, iArr2, 0, this.delayRanges.length);
                            iArr2[this.delayRanges.length][0] = str.length();
                            iArr2[this.delayRanges.length][1] = Integer.parseInt(substring4);
                            this.delayRanges = iArr2;
                            continue;
                        }
                        case 'V': {
                            i += 2;
                            int indexOf5 = this.text.indexOf(93, i);
                            String substring5 = this.text.substring(i, indexOf5);
                            i = indexOf5;
                            str = new StringBuffer().append(str).append(GameState.vars[Integer.parseInt(substring5)]).toString();
                            continue;
                        }
                        default:
                            continue;
                    }
                default:
                    str = new StringBuffer().append(str).append(charAt).toString();
                    break;
            }
        }
        this.chars = str.toCharArray();
    }

    /**
     * Picks the colour of the last range whose start is <= charIndex. Before the first range it
     * uses the built-in 15658734. Ranges are appended in text order, so the starts are ascending
     * and a linear scan is enough.
     */
    private void updateColor() {
        if (this.colorRanges != null) {
            int i = 0;
            while (i < this.colorRanges.length) {
                if (this.charIndex < this.colorRanges[i][0]) {
                    if (i == 0) {
                        this.textColor = 15658734;
                        return;
                    } else {
                        this.textColor = this.colorRanges[i - 1][1];
                        return;
                    }
                } else if (this.charIndex < this.colorRanges[i][0] || i != this.colorRanges.length - 1) {
                    i++;
                } else {
                    this.textColor = this.colorRanges[i][1];
                    return;
                }
            }
        }
    }

    /**
     * Same lookup as updateColor, but over delayRanges: it sets defaultColor, which holds the
     * per-char tick delay, falling back to Assets.config.textDelay before the first /T tag.
     */
    private void updateBaseColor() {
        if (this.delayRanges != null) {
            int i = 0;
            while (i < this.delayRanges.length) {
                if (this.charIndex < this.delayRanges[i][0]) {
                    if (i == 0) {
                        this.defaultColor = Assets.config.textDelay;
                        return;
                    } else {
                        this.defaultColor = this.delayRanges[i - 1][1];
                        return;
                    }
                } else if (this.charIndex < this.delayRanges[i][0] || i != this.delayRanges.length - 1) {
                    i++;
                } else {
                    this.defaultColor = this.delayRanges[i][1];
                    return;
                }
            }
        }
    }

    public final boolean isFinished() {
        return this.finished;
    }
}
