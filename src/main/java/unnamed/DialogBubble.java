/*
 * Shows dialogue text in a box on the 320x240 screen and reveals it one character at a time. A
 * constructor lays the box out, either at a fixed anchored spot or floating above a speaking Actor
 * with a tail. It then turns inline markup into plain chars plus colour and delay ranges, and
 * prepares an offscreen buffer for the text. update() moves the reveal forward and handles page
 * breaks, keys, select and confirm choices, and payment polling. paint() or paintOverlay() draws
 * the frame and writes the current char into the buffer, so each update() needs a paint between it
 * and the next, or that char is never drawn. Static fields such as title, portrait and sprite set
 * up the next bubble, and reset() clears them when the dialogue closes.
 */
package unnamed;

import cn.com.garrevel.GameMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogBubble {
    /**
     * Becomes maxLines of a fixed bubble: the number of text lines the box is tall, and also the
     * number of selectable rows in select mode.
     */
    public static int defaultAlign = 2;

    public static int defaultX;

    /**
     * Becomes anchorMode: 0 puts the fixed box at the top of the screen, 1 centres it vertically,
     * and 2 puts it at the bottom.
     */
    public static byte defaultAnchor = 2;

    public static byte defaultFlag;

    public static boolean defaultShowFrame = true;

    /**
     * When true, the fixed constructor takes the content rectangle from defaultRectX/Y/W/H instead
     * of computing it, and the frame grows by padding on every side.
     */
    public static boolean defaultHasRect = false;

    public static int defaultRectX = 0;

    public static int defaultRectY = 0;

    public static int defaultRectW = 0;

    public static int defaultRectH = 0;

    /**
     * Shared by every bubble; paint draws it in a framed tag above the content, and reset() sets
     * it back to null.
     */
    public static String title;

    public static Image portrait;

    /**
     * 0, 1 or 2 places the portrait, sprite and title on the left, centre or right of the box; the
     * title only handles 0 and 2.
     */
    public static byte portraitAlign = 0;

    /**
     * Gap in pixels between the frame edge and the text area; it appears doubled in every box
     * width and height.
     */
    private int padding = 8;

    /**
     * Number of update ticks per revealed character; /T tags change it through updateDelay.
     */
    private int textDelay = 0;

    private int textColor;

    /**
     * Width of one wide glyph. Line wrapping reserves this much room, and the dynamic constructor
     * divides by it to count columns.
     */
    private int charWidth;

    private int lineHeight;

    private String text;

    private int charIndex;

    private int tickCount;

    /**
     * Pairs of {position in chars, RGB colour} made from /C tags, kept in ascending position order
     * because parseText appends them as it scans.
     */
    private int[][] colorRanges;

    private int[][] delayRanges;

    private char[] chars;

    /**
     * Offscreen image the size of the content area. Characters accumulate in it across frames, and
     * drawFrame copies it onto the screen at contentX, contentY.
     */
    private Image buffer;

    public static AnimatedSprite sprite;

    private Graphics bufferGraphics;

    /**
     * Pen position inside buffer, not on the screen; both go back to 0 at each new line or page.
     */
    private int cursorX;

    private int cursorY;

    /**
     * Set when the visible page is full or the last char is revealed; the reveal stops until a key
     * press or the auto timer starts the next page.
     */
    private boolean pageEnd;

    /**
     * Asks drawFrame to repaint the buffer background once, which wipes the previous page's text
     * before the next page is drawn.
     */
    private boolean needRedraw;

    /**
     * While set and the page is not yet full, drawFrame draws every remaining char of the page in
     * one frame.
     */
    private boolean waiting;

    private boolean finished;

    /**
     * Stays false until the first update(); until then drawFrame shows no text and update()
     * handles no keys.
     */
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

    /**
     * These initialisers run while boxX and boxY are still 0, so both fields start at 0 until a
     * constructor or update() sets them.
     */
    private int portraitX = boxX;

    private int portraitY = boxY;

    /**
     * A Graphics anchor bit mask: 36 is BOTTOM|LEFT, 33 BOTTOM|HCENTER, 40 BOTTOM|RIGHT and 20
     * TOP|LEFT.
     */
    private int portraitAnchor = 36;

    private int titleX;

    private int titleY;

    private int titleW;

    private int titleH;

    private int tailX;

    private int tailY;

    /**
     * Result of the dialogue: the highlighted row in select mode, 0 or 1 for the two confirm keys,
     * or the payment outcome (0 paid, 1 not paid).
     */
    public int selected;

    public String leftLabel;

    public String rightLabel;

    /**
     * In select mode, update() sets this listener's waiting flag once the choice is confirmed.
     */
    private Animation listener;

    private Image bubbleImage;

    private Image tailImage;

    boolean dynamicPos;

    private Actor owner;

    /**
     * Transform passed to drawRegion for the tail: 0 none, 1 flipped vertically (pointing up), 2
     * mirrored, 3 rotated 180, picked in update().
     */
    private byte tailDir;

    public static int timerStart;

    /**
     * Counts down once per update tick in auto-advance mode; when it passes 0 the page turns or
     * the dialogue closes, and it is reloaded from timerStart at each page.
     */
    public static int timer;

    public static boolean autoAdvance;

    public static boolean waitClick;

    /**
     * While true, update() only polls GameMIDlet.commonPay and paint() only draws it, until a
     * result is known.
     */
    public static boolean paying = false;

    /**
     * Builds a bubble fixed to one screen position. Example with maxLines 2, a 16-pixel line
     * height and no portrait: contentW = 320 - 16 = 304, contentH = 32, boxH = 48; anchor 2 gives
     * contentY = 240 - 32 - 8 = 200 and boxY = 192.
     */
    public DialogBubble(String str) {
        this.text = str;
        this.lineHeight = Fonts.defaultFont.getHeight();
        this.charWidth = Fonts.defaultFont.charWidth('米');
        this.bubbleImage = MathUtil.loadImage("/ui/text_bubble.png");
        this.tailImage = MathUtil.loadImage("/ui/text_bubblev.png");
        this.maxLines = defaultAlign;
        this.anchorMode = defaultAnchor;
        this.showBackground = defaultShowFrame;
        this.useDefaultRect = defaultHasRect;
        // a 44px wide portrait sits inside the box, left of the text
        int framed = (portrait == null || portrait.getWidth() != 44) ? 0 : 1;
        if (this.useDefaultRect) {
            this.contentX = defaultRectX;
            this.contentY = defaultRectY;
            this.contentW = defaultRectW;
            this.contentH = defaultRectH;
            this.boxX = this.contentX - this.padding;
            this.boxY = this.contentY - this.padding;
            this.boxW = this.contentW + (this.padding << 1);
            this.boxH = this.contentH + (this.padding << 1);
        } else {
            // The full screen width minus padding on both sides, and minus the 44-pixel portrait
            // column when the portrait sits inside the frame.
            this.contentW = (320 - (this.padding << 1)) - (framed != 0 ? 44 : 0);
            this.contentH = this.maxLines * this.lineHeight;
            this.contentX = this.padding + (framed != 0 ? 44 : 0);
            this.boxY = 0;
            this.boxW = 320;
            this.boxH = this.contentH + (this.padding << 1);
            if (framed != 0) {
                int minHeight = (this.padding << 1) + 44;
                if (title != null) {
                    minHeight += this.lineHeight;
                }
                // A framed portrait needs the box to be at least its 44 pixels plus padding (plus
                // a title line), so the box grows to that height and the text area grows with it.
                this.boxH = this.boxH > minHeight ? this.boxH : minHeight;
                this.contentH = this.boxH > minHeight ? this.boxH - (this.padding << 1) : minHeight - (this.padding << 1);
            }
            switch (this.anchorMode) {
                case 0:
                    this.contentY = this.padding;
                    break;
                case 1:
                    this.contentY = (240 - this.contentH) / 2;
                    break;
                case 2:
                    this.contentY = (240 - this.contentH) - this.padding;
                    break;
            }
            this.boxY = this.contentY - this.padding;
        }
        if (portrait != null) {
            // A framed portrait is anchored TOP|LEFT inside the padding; otherwise it is anchored
            // by its bottom edge to boxY and stands on top of the box.
            this.portraitY = this.boxY + (framed != 0 ? this.padding : 0);
            switch (portraitAlign) {
                case 0:
                    this.portraitX = this.boxX + (framed != 0 ? this.padding : 0);
                    this.portraitAnchor = framed != 0 ? 20 : 36;
                    break;
                case 1:
                    this.portraitX = this.boxX + (this.boxW / 2);
                    this.portraitAnchor = 33;
                    break;
                case 2:
                    this.portraitX = this.boxX + this.boxW;
                    this.portraitAnchor = 40;
                    break;
            }
        }
        if (sprite != null) {
            this.portraitY = this.boxY;
            switch (portraitAlign) {
                case 0:
                    // Splits the combined box right edge into quarters: align 0 puts the sprite at
                    // 1/4 of it, 1 at the middle, and 2 at 3/4 of the box width.
                    this.portraitX = (this.boxX + this.boxW) >> 2;
                    this.portraitAnchor = 36;
                    break;
                case 1:
                    this.portraitX = (this.boxX + this.boxW) >> 1;
                    this.portraitAnchor = 33;
                    break;
                case 2:
                    this.portraitX = (this.boxX + this.boxW) - (this.boxW >> 2);
                    this.portraitAnchor = 40;
                    break;
            }
            sprite.setPosition(this.portraitX - 20, this.portraitY + 3);
        }
        if (title != null) {
            this.titleH = this.lineHeight + 4;
            this.titleW = Fonts.defaultFont.stringWidth(title) + 8;
            // Puts the title tag above the content area, with its bottom 7 pixels over contentY.
            // With align 1 titleX is left unchanged, so it stays 0.
            this.titleY = (this.contentY - this.titleH) - 7;
            switch (portraitAlign) {
                case 0:
                    this.titleX = 320 - this.titleW;
                    break;
                case 2:
                    this.titleX = (this.contentX + this.contentW) - this.titleW;
                    break;
            }
        }
        this.buffer = Image.createImage(this.contentW, this.contentH);
        this.bufferGraphics = this.buffer.getGraphics();
        this.bufferGraphics.setFont(Fonts.defaultFont);
        // Fills buffer with the background before any text is drawn, so glyphs land on the frame
        // colour or on a copy of the scene.
        this.drawBackground(this.bufferGraphics);
        this.started = false;
        this.textDelay = Assets.config.textDelay;
        // 0xEEEEEE, the light grey used for text before the first /C tag takes effect.
        this.textColor = 15658734;
        this.parseText();
        System.gc();
        this.selected = 0;
        // Applies any /C or /T range that starts at position 0 before the first char is drawn.
        updateColor();
        updateDelay();
    }

    public DialogBubble(String str, Animation listener) {
        this(str);
        this.listener = listener;
    }

    /**
     * Builds a bubble that follows actor: b is the wanted characters per line and b2 the number of
     * lines. Example with a 16-pixel glyph: maxChars = 304 / 16 = 19, so b = 25 gives contentW =
     * 19 * 16 = 304.
     */
    public DialogBubble(String str, byte b, byte b2, Actor actor) {
        this.dynamicPos = true;
        this.text = str;
        this.lineHeight = Fonts.defaultFont.getHeight();
        this.charWidth = Fonts.defaultFont.charWidth('斌');
        this.bubbleImage = MathUtil.loadImage("/ui/text_bubble.png");
        this.tailImage = MathUtil.loadImage("/ui/text_bubblev.png");
        this.maxLines = b2;
        int maxChars = (320 - (this.padding << 1)) / this.charWidth;
        this.contentW = this.charWidth * (b < maxChars ? b : maxChars);
        this.contentH = this.maxLines * this.lineHeight;
        this.boxW = (this.padding << 1) + this.contentW;
        this.boxH = (this.padding << 1) + this.boxW;
        if (title != null) {
            this.titleH = this.lineHeight + 4;
            this.titleW = Fonts.defaultFont.stringWidth(title) + 8;
        }
        this.buffer = Image.createImage(this.contentW, this.contentH);
        this.bufferGraphics = this.buffer.getGraphics();
        this.bufferGraphics.setFont(Fonts.defaultFont);
        this.bufferGraphics.setColor(0);
        // Unlike the fixed bubble, this buffer starts filled with solid black instead of
        // drawBackground's output.
        this.bufferGraphics.fillRect(0, 0, this.buffer.getWidth(), this.buffer.getHeight());
        this.started = false;
        this.textDelay = Assets.config.textDelay;
        this.textColor = 15658734;
        this.parseText();
        System.gc();
        this.selected = 0;
        this.owner = actor;
        // Runs the positioning pass once, so the box, tail and portrait coordinates are valid
        // before the first paint; it also sets started.
        update();
        updateColor();
        updateDelay();
        KeyState.reset();
    }

    /**
     * Paints the text buffer's background in buffer coordinates, so anything drawn in screen space
     * is shifted by -contentX, -contentY to line up. Rectangles larger than the buffer are clipped
     * to it.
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
            // Renders the current scene into a full-screen image and copies the part behind the
            // content area, so the text appears over the scene instead of over a solid box.
            SceneHost.currentScene.render(graphics3);
            graphics.drawImage(image, -this.contentX, -this.contentY, 20);
        }
    }

    /**
     * Draws the box, then the text. The frame is a nine-slice of bubbleImage: 9x9 corners at
     * offsets 0 and 18, with the edge tiles between them repeated to fill the box.
     */
    private void drawFrame(Graphics graphics) {
        if (this.showBackground) {
            System.out.println("2---");
            graphics.setColor(22, 32, 34);
            graphics.fillRect(this.boxX, this.boxY, this.boxW, this.boxH);
            graphics.drawRegion(this.bubbleImage, 0, 0, 9, 9, 0, this.boxX, this.boxY, 20);
            graphics.drawRegion(this.bubbleImage, 18, 0, 9, 9, 0, (this.boxX + this.boxW) - 9, this.boxY, 20);
            MathUtil.drawTiledRegion(graphics, this.bubbleImage, 9, 0, 9, 9, 0, this.boxW - 18, 9, this.boxX + 9, this.boxY, 20);
            MathUtil.drawTiledRegion(graphics, this.bubbleImage, 0, 9, 9, 9, 0, 9, this.boxH - 18, this.boxX, this.boxY + 9, 20);
            MathUtil.drawTiledRegion(graphics, this.bubbleImage, 18, 9, 9, 9, 0, 9, this.boxH - 18, (this.boxX + this.boxW) - 9, this.boxY + 9, 20);
            MathUtil.drawTiledRegion(graphics, this.bubbleImage, 9, 18, 9, 9, 0, this.boxW - 18, 9, this.boxX + 9, (this.boxY + this.boxH) - 9, 20);
            graphics.drawRegion(this.bubbleImage, 0, 18, 9, 9, 0, this.boxX, (this.boxY + this.boxH) - 9, 20);
            graphics.drawRegion(this.bubbleImage, 18, 18, 9, 9, 0, (this.boxX + this.boxW) - 9, (this.boxY + this.boxH) - 9, 20);
        }
        if (GameState.flags[124]) {
            System.out.println("8568568585685");
            graphics.setColor(0, 0, 0);
            graphics.fillRect(this.boxX, this.boxY, this.boxW, this.boxH);
        }
        if (this.started) {
            // Select and confirm prompts need the whole text on screen at once, so they force the
            // instant page fill.
            if (GameState.selectMode || GameState.confirmMode) {
                this.waiting = true;
            }
            if (this.needRedraw) {
                this.drawBackground(this.bufferGraphics);
                this.needRedraw = false;
            }
            if (!this.pageEnd) {
                if (!this.waiting) {
                    // Code 10 is a newline; it only moves the cursor, in advanceChar, and is never
                    // drawn.
                    if (this.chars[this.charIndex] != 10) {
                        this.bufferGraphics.setColor(this.textColor);
                        this.bufferGraphics.drawChar(this.chars[this.charIndex], this.cursorX, this.cursorY, 20);
                    }
                } else {
                    // skip ahead: draw the rest of the page at once
                    while (true) {
                        if (this.pageEnd || !this.waiting) {
                            break;
                        }
                        if (this.chars[this.charIndex] != 10) {
                            this.bufferGraphics.setColor(this.textColor);
                            this.bufferGraphics.drawChar(this.chars[this.charIndex], this.cursorX, this.cursorY, 20);
                        }
                        // Same order as one tick in update(): delay and colour are looked up for
                        // the current index before and after it moves, so each char uses its own
                        // range's colour.
                        this.updateDelay();
                        this.advanceChar();
                        this.charIndex++;
                        this.updateColor();
                    }
                }
            }
            graphics.drawImage(this.buffer, this.contentX, this.contentY, 20);
        }
        if (GameState.selectMode) {
            graphics.setColor(15658734);
            // Outlines the row at index selected, one lineHeight per option, starting at the top
            // of the content area.
            graphics.drawRect(this.contentX - 1, (this.contentY - 1) + (this.selected * this.lineHeight), this.contentW, this.lineHeight);
        }
        if (GameState.confirmMode) {
            graphics.setFont(Fonts.defaultFont);
            graphics.setColor(0);
            graphics.fillRect(0, (240 - this.lineHeight) - 4, Fonts.defaultFont.stringWidth(this.leftLabel) + 8, this.lineHeight + 4);
            graphics.fillRect((320 - Fonts.defaultFont.stringWidth(this.rightLabel)) - 8, (240 - this.lineHeight) - 4, Fonts.defaultFont.stringWidth(this.rightLabel) + 8, this.lineHeight + 4);
            graphics.setColor(15658734);
            // Anchor 36 (BOTTOM|LEFT) and 40 (BOTTOM|RIGHT) pin the two labels to the lower screen
            // corners, inside the black boxes filled above.
            graphics.drawString(this.leftLabel, 2, 238, 36);
            graphics.drawString(this.rightLabel, 318, 238, 40);
        }
    }

    /**
     * Ends the dialogue. It clears the global dialogue and input flags, drops the shared portrait,
     * sprite and title so the next bubble starts without them, and releases this bubble's images.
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

    public final synchronized void update() {
        if (paying) {
            // The purchase already counts as done, so the dialogue ends as if paid. State 1
            // records a new purchase and saves it; state 0 reports refusal through selected = 1;
            // any other state keeps polling next tick.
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
            int targetX = this.owner.x - GameState.map.scrollX;
            int targetY = this.owner.y - GameState.map.scrollY;
            int left = targetX - (this.contentW / 2);
            int top = ((targetY - 60) - this.contentH) - this.padding;
            this.tailDir = 0;
            if (portrait != null) {
                this.portraitY = 240;
                switch (portraitAlign) {
                    case 0:
                        this.portraitX = 0;
                        this.portraitAnchor = 36;
                        // With a portrait the tail aims at the portrait instead of the owner: its
                        // right edge for align 0, the screen centre for 1, its left edge for 2
                        // (mirrored). The box sits just above the portrait's top and the tail.
                        left = ((targetX = portrait.getWidth()) - (this.contentW / 2)) - this.padding;
                        break;
                    case 1:
                        this.portraitX = 160;
                        this.portraitAnchor = 33;
                        left = (targetX = this.portraitX) - (this.contentW / 2);
                        break;
                    case 2:
                        this.portraitX = 320;
                        this.portraitAnchor = 40;
                        left = ((targetX = 320 - portrait.getWidth()) - (this.contentW / 2)) + this.padding;
                        this.tailDir = 2;
                        break;
                }
                top = ((targetY = (240 - portrait.getHeight()) - this.tailImage.getHeight()) - this.contentH) - this.padding;
            }
            this.tailX = targetX;
            // Horizontal clamping keeps at least padding pixels between the box and each screen
            // edge. Example: owner at x 20 with contentW 160 gives left = -60, clamped to 8.
            if (left < this.padding) {
                left = this.padding;
            }
            if (left + this.contentW + this.padding > 320) {
                left = (320 - this.contentW) - this.padding;
            }
            if (top + this.contentH + this.padding + this.tailImage.getHeight() > 240) {
                top = 240 - (this.contentH + this.padding + this.tailImage.getHeight());
            }
            if (top < this.padding) {
                top = this.padding;
            }
            // Without a portrait, if the bubble would cover the speaker (its bottom plus 30 pixels
            // is below the owner), it moves to the top of the screen and the tail is flipped to
            // point up from y 0.
            if (portrait == null && targetY < top + this.contentH + (this.padding << 1) + 30) {
                top = 11 + this.padding;
                this.tailY = (top - 11) - this.padding;
                this.tailDir = 1;
            }
            // The tail stays within the box's width: at most 8 pixels short of its right edge.
            // Hitting that edge adds 2 to tailDir, which turns the transform into its mirrored
            // form (0 to 2, 1 to 3).
            if (this.tailX < left) {
                this.tailX = left;
            }
            if (this.tailX > (left + this.contentW) - 8) {
                this.tailX = (left + this.contentW) - 8;
                this.tailDir = (byte) (this.tailDir + 2);
            }
            this.contentX = left;
            this.contentY = top;
            this.boxX = this.contentX - this.padding;
            this.boxY = this.contentY - this.padding;
            this.boxW = (this.padding << 1) + this.contentW;
            this.boxH = (this.padding << 1) + this.contentH;
            if (this.tailDir == 0 || this.tailDir == 2) {
                // A downward tail starts 3 pixels inside the bottom edge, so it overlaps the frame
                // border.
                this.tailY = (this.boxY + this.boxH) - 3;
            }
        }
        if (this.started) {
            if (GameState.confirmMode) {
                // Either confirm key ends the prompt: the first mask records 0, the second 1; with
                // neither pressed nothing changes this tick.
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
                    // Looking up the delay first lets a /T tag at the current char take effect
                    // before the tick counter is compared.
                    updateDelay();
                    this.tickCount++;
                    // textDelay is the number of update ticks per revealed char, so a value of
                    // 0 or 1 reveals one char every tick.
                    if (this.tickCount >= this.textDelay) {
                        advanceChar();
                        this.charIndex++;
                        this.tickCount = 0;
                    }
                    updateColor();
                }
                if (sprite != null) {
                    sprite.update();
                }
                if (autoAdvance) {
                    System.out.println("1-----------");
                    if (this.finished) {
                        if (waitClick) {
                            // Post-decrement: a timer of 3 closes on the fourth tick after
                            // finishing. With waitClick set, only the timer closes the dialogue;
                            // otherwise a key press can close it early.
                            if (timer-- <= 0) {
                                reset();
                                return;
                            }
                        } else if (KeyState.consumeKey(49184) || timer-- <= 0) {
                            reset();
                            return;
                        }
                    } else if (this.pageEnd && timer-- <= 0) {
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
                    // The first key press while text is still being revealed only asks drawFrame
                    // to fill the rest of the page; a later press turns the page or closes the
                    // dialogue.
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
                // Confirming a choice ends the dialogue and flags listener; the up and down key
                // masks move the highlight, clamped to rows 0 through maxLines - 1.
                if (KeyState.consumeKey(49184)) {
                    reset();
                    this.listener.waiting = true;
                }
                if (KeyState.consumeKey(2304)) {
                    this.selected++;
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
            // The first update() only marks the bubble as started, so no key or reveal step
            // happens on the tick the bubble is created.
            this.started = true;
        }
    }

    public final void paint(Graphics graphics) {
        if (paying) {
            GameMIDlet.commonPay.draw(graphics);
            return;
        }
        // The sprite is drawn before the frame, so the box paints over any overlap, while the
        // portrait is drawn after it, on top.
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
            // The title frame begins 6 pixels left of titleX and is 6 pixels wider, so the text at
            // titleX + 1 has room inside the nine-slice border.
            int frameX = this.titleX - 6;
            int frameY = this.titleY;
            int frameW = this.titleW + 6;
            int frameH = this.titleH;
            System.out.println("2---");
            graphics.setColor(22, 32, 34);
            graphics.fillRect(frameX, frameY, frameW, frameH);
            graphics.drawRegion(this.bubbleImage, 0, 0, 9, 9, 0, frameX, frameY, 20);
            graphics.drawRegion(this.bubbleImage, 18, 0, 9, 9, 0, (frameX + frameW) - 9, frameY, 20);
            MathUtil.drawTiledRegion(graphics, this.bubbleImage, 9, 0, 9, 9, 0, frameW - 18, 9, frameX + 9, frameY, 20);
            MathUtil.drawTiledRegion(graphics, this.bubbleImage, 0, 9, 9, 9, 0, 9, frameH - 18, frameX, frameY + 9, 20);
            MathUtil.drawTiledRegion(graphics, this.bubbleImage, 18, 9, 9, 9, 0, 9, frameH - 18, (frameX + frameW) - 9, frameY + 9, 20);
            MathUtil.drawTiledRegion(graphics, this.bubbleImage, 9, 18, 9, 9, 0, frameW - 18, 9, frameX + 9, (frameY + frameH) - 9, 20);
            graphics.drawRegion(this.bubbleImage, 0, 18, 9, 9, 0, frameX, (frameY + frameH) - 9, 20);
            graphics.drawRegion(this.bubbleImage, 18, 18, 9, 9, 0, (frameX + frameW) - 9, (frameY + frameH) - 9, 20);
            graphics.setColor(16777215);
            graphics.drawString(title, this.titleX + 1, this.titleY + 2, 20);
        }
    }

    /**
     * Draws the same box plus the speech tail, using the transform and position chosen in
     * update(); here the title gets a plain black box with a white outline instead of the
     * nine-slice frame.
     */
    public final void paintOverlay(Graphics graphics) {
        drawFrame(graphics);
        if (portrait != null) {
            graphics.drawImage(portrait, this.portraitX, this.portraitY, this.portraitAnchor);
        }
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

    /**
     * Moves the pen past chars[charIndex] and decides whether the next char wraps or starts a new
     * page. The caller increments charIndex afterwards.
     */
    private void advanceChar() {
        if (this.charIndex + 1 > 0) {
            this.cursorX += Fonts.defaultFont.charWidth(this.chars[this.charIndex]);
            // The last char ends both the page and the text; returning here also means
            // chars[charIndex + 1] below is always in range.
            if (this.charIndex + 1 == this.chars.length) {
                this.finished = true;
                this.pageEnd = true;
                return;
            }
        }
        // Wraps when the current char is a newline or a full wide glyph no longer fits. Example:
        // contentW 304 with a 16-pixel glyph wraps once cursorX passes 288.
        if (this.chars[this.charIndex] == 10 || this.cursorX + this.charWidth > this.contentW) {
            // If the next char is a newline, wrapping now would give two line breaks; that newline
            // does the wrap on the next step instead.
            if (this.chars[this.charIndex + 1] == 10) {
                return;
            }
            this.cursorY += this.lineHeight;
            this.cursorX = 0;
            // A line that would cross the bottom of the content area starts a new page at the top
            // instead; needRedraw later clears the old text.
            if (this.cursorY + this.lineHeight > this.contentH) {
                this.cursorY = 0;
                this.pageEnd = true;
            }
        }
    }

    // Markup: /C[hex] text colour, /T[n] per-char delay, /E[n], /N[n] and /V[n] insert looked-up text
    private void parseText() {
        // Builds the plain text while scanning. Each tag /X[arg] is consumed by skipping the
        // letter and '[', reading up to ']' (char 93), and letting the loop's i++ step past it.
        // Example: "/C[FF0000]Hi" gives chars "Hi" and colorRanges {{0, 0xFF0000}}.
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
                                // The range starts at the current length of the plain text, so it
                                // counts tags and inserted names as their output and not as raw
                                // markup.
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
                            // Inserted names become ordinary characters, so they wrap and take
                            // colour ranges like the rest of the text.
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
                            int[][] ranges = new int[(this.delayRanges.length + 1)][2];
                            System.arraycopy(this.delayRanges, 0, ranges, 0, this.delayRanges.length);
                            ranges[this.delayRanges.length][0] = str.length();
                            ranges[this.delayRanges.length][1] = Integer.parseInt(substring4);
                            this.delayRanges = ranges;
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
                            // An unknown letter after '/' is dropped together with the slash.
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
     * Picks the range whose start is the last one at or before charIndex, or the default grey
     * before the first. Example with {{0, red}, {5, blue}}: index 3 gives red, index 7 gives blue.
     * Without ranges, textColor is left unchanged.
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
     * Same lookup as updateColor, but over delayRanges: it sets textDelay, which holds the
     * per-char tick delay, falling back to Assets.config.textDelay before the first /T tag.
     */
    private void updateDelay() {
        if (this.delayRanges != null) {
            int i = 0;
            while (i < this.delayRanges.length) {
                if (this.charIndex < this.delayRanges[i][0]) {
                    if (i == 0) {
                        this.textDelay = Assets.config.textDelay;
                        return;
                    } else {
                        this.textDelay = this.delayRanges[i - 1][1];
                        return;
                    }
                } else if (this.charIndex < this.delayRanges[i][0] || i != this.delayRanges.length - 1) {
                    i++;
                } else {
                    this.textDelay = this.delayRanges[i][1];
                    return;
                }
            }
        }
    }

    /**
     * True once the last character has been revealed; nothing in this code sets it back to false.
     */
    public final boolean isFinished() {
        return this.finished;
    }
}
