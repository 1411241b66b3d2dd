/*
 * Runs the title menu: hide loads images, text pages and the particle array while reporting
 * progress; show runs each tick and handles keys for the current state; draw renders either the
 * pause overlay or the menu, its particle effect and the overlay for that state. The state byte,
 * selectedIndex and selectedRecord are shared between show and render. Confirm in show sets
 * itemChosen, actionPending and frameCounter. render then plays a particle burst and acts on the
 * chosen item seven frames later. hide must run before draw, because particles and the menu images
 * are created only there.
 */
package unnamed;

import cn.com.garrevel.GameMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuScreen implements Renderable {

    // --- State ---
    private int selectedIndex = 6;
    /**
     * Highlighted record slot, kept within 0..3 by the record-list key handling.
     */
    private int selectedRecord;
    /**
     * Ticks spent in the no-record overlay; set back to 0 when that overlay closes.
     */
    private int timeoutCounter;
    /**
     * Steps by 2 from 0 to 10 and wraps to 0 on each main-menu tick.
     */
    private byte animTick = 0;

    // Screen state byte (state=1 is initial)
    private byte state = 1;

    /**
     * Choice shown in the sound overlay; it reaches GameState.soundEnabled only on confirm, so
     * backing out discards it.
     */
    private boolean soundOn;

    // --- Sub-screen data ---
    private Image wordsImage;           // menu words/title
    private Image particleImage;        // /fight/lizi.png sprite sheet
    private Image lastImage;            // last.png (wap page)
    private Image menuBackground;       // menuBg0.png
    private TextScroller helpPage;
    private TextScroller aboutPage;

    // Phase: 0=normal run, 1=pause
    private byte phase;

    // --- Particle system ---
    // Each particle is int[8]:
    //   [0]=x, [1]=y, [2]=frame column, [3]=frame row, [4]=velX, [5]=velY, [6]=angle, [7]=speed
    private int[][] particles;
    /**
     * Number of particles drawn and the size of the array hide allocates; confirm raises it to 50
     * and the idle branch of render sets it to 15.
     */
    private int particleCount = 50;
    /**
     * Counts render calls and wraps at 10000; confirm resets it to 0 so the chosen item runs when
     * it reaches 7.
     */
    private int frameCounter = 0;
    /**
     * 1 from confirm until a sub-screen returns to state 1. While it is 1, the selection cannot
     * move and the idle particle update is skipped.
     */
    private int itemChosen = 0;
    private boolean actionPending = false;
    private Random random = new Random();

    // Clip rect for render
    private int clipX = 0;
    private int clipY = 0;
    private int clipWidth = 0;
    private int clipHeight = 0;

    // News data (read from the /news resource)
    private String newsText = null;
    /**
     * Filled by downloadNews and handed to platformRequest when the news page is confirmed.
     */
    private String downloadUrl = null;
    private String newsImageName = null;
    /**
     * Stays null if no news image was loaded; drawDownloadPage then starts the text at the top.
     */
    private Image newsImage;

    // Text layout splits text into wrapped lines for rendering
    private TextLayout textLayout;

    /**
     * Sets the menu music's loops to -1 and starts it at volume 50, then copies the global sound
     * flag for the sound overlay.
     */
    public MainMenuScreen() {
    	int[] values = new int[] {1,21,24,49,79,81,82,83,84,85,86,87,88,89};
        animTick = 0;
        
        MidiPlayer music = GameState.midiPlayer;
        music.loops = -1;
        music.stop();
        music.stop();
        music.playResource("/menu/0.mid", 50);
        music.volume = 50;

        this.soundOn = GameState.soundEnabled;
    }

    // --- State enum ---
    // Screen state byte:
    //   0 = nothing/idle
    //   1 = main menu
    //   2 = records browsing
    //   3 = sound toggle overlay
    //   4 = help page
    //   5 = about page
    //   6 = news/download page
    //   7 = reading records overlay
    //   8 = no record overlay
    //   9 = network module (QQ game center) prompt
    //  10 = wap page

    public final void draw(Graphics g) {
        // Phase 0 draws the menu, phase 1 falls through to the pause overlay, and any other phase
        // draws nothing after setting the font.
        g.setFont(Fonts.defaultFont);

        switch (phase) {
        case 0:
            render(g);
            return;
        case 1:
            break;
        default:
            return;
        }

        // Pause overlay
        g.setColor(0x000000);
        // The overlay covers the full 320x240 screen; anchor 17 is TOP|HCENTER, so the text is
        // centred on x=160.
        g.fillRect(0, 0, 320, 240);
        g.setColor(0xFF0000);
        g.drawString("游戏暂停", 160, 105, 17);
        g.drawString("按任意键继续", 160, 135, 17);
    }

    // =========================================================================
    // Phase 0: Main rendering
    // =========================================================================

    private void render(Graphics g) {
        // Index 6 is row 0 at the top and index 0 is row 6; each row adds 30 px to respawn
        // heights. For example, index 4 gives row 2, so y lands in 81..99.
        int selectedRow = 6 - this.selectedIndex;
        this.frameCounter++;
        if (this.frameCounter == 10000) this.frameCounter = 0;
        
        // Idle branch: the loop moves and respawns 50 entries, but only the first 15 are drawn.
        if (this.itemChosen == 0) {
        	 this.particleCount = 15;
	            for (int i = 0; i < 50; i++) {
	                this.particles[i][0] += this.particles[i][4];
	                this.particles[i][1] += this.particles[i][5];
	                // The frame row advances every second frame; a row of 3 or more means the
	                // particle has used up its sprite rows and is respawned.
	                if (this.frameCounter % 2 == 0)
	                    this.particles[i][3]++;
	                if (this.particles[i][3] >= 3) {
	                    // nextInt() % n keeps the sign, so x lands in 101..219, y in 21..39 plus
	                    // the row offset, velocities in -1..1 and speed in -14..34. abs gives a
	                    // column of 0..2, a starting row of 0..1 and an angle of 0..359.
	                    this.particles[i][0] = 160 + this.random.nextInt() % 60;
	                    this.particles[i][1] = 30 + this.random.nextInt() % 10 + selectedRow * 30;
	                    this.particles[i][2] = Math.abs(this.random.nextInt() % 3);
	                    this.particles[i][3] = Math.abs(this.random.nextInt() % 2);
	                    this.particles[i][4] = this.random.nextInt() % 2;
	                    this.particles[i][5] = this.random.nextInt() % 2;
	                    this.particles[i][6] = Math.abs(this.random.nextInt() % 360);
	                    this.particles[i][7] = this.random.nextInt() % 25 + 10;
	                }
	            }
	    } else {
	    	System.out.println("fff");
            // Burst branch: particles move by TitleScene.cos and sin of their angle times speed,
            // divided by 1024, and are not respawned. Their rows run past 2, so drawParticles
            // stops drawing them.
            if (this.actionPending) {
                // The chosen item runs on the seventh frame after confirm, so the burst plays
                // first; the cases follow selectedIndex, with 6 the top row.
                if (this.frameCounter == 7) {
                    switch (this.selectedIndex) {
                    case 6: // start a new game
                        GameState.saveGame();
                        // Leaves the menu for a loading screen; the record-load path passes true
                        // as the second SceneHost argument instead of false.
                        cn.com.garrevel.GameScreen.setScreen(new LoadingScreen(new SceneHost(true, false)));
                        break;
                    case 3: // 声音开关
                        this.state = 3;
                        break;
                    case 0: // 游戏新闻/下载
                        // The news entry is read before the state changes, so drawDownloadPage
                        // finds textLayout already filled.
                        this.downloadNews();
                        this.state = 6;
                        break;
                    case 5: // 读取记录
                        GameState.saveGame();
                        this.state = 2;
                        break;
                    case 1: // QQ游戏中心
                        this.state = 9;
                        break;
                    case 4: // 游戏帮助
                        this.state = 4;
                        break;
                    case 2: // 关于
                        this.state = 5;
                        break;
                    default:
                        break;
                    }
                    // The reset keeps the counter from reaching 7 again. itemChosen stays 1 until
                    // a sub-screen returns to state 1.
                    this.frameCounter = 0;
                    this.actionPending = false;
                }
                if (this.frameCounter % 2 == 0)
                    for (int i = 0; i < 50; i++)
                        this.particles[i][3]++;
                for (int i = 0; i < 50; i++) {
                    int[] particle = this.particles[i];
                    particle[0] = particle[0] + TitleScene.cos(this.particles[i][6]) * this.particles[i][7] / 1024;
                    particle = this.particles[i];
                    particle[1] = particle[1] - TitleScene.sin(this.particles[i][6]) * this.particles[i][7] / 1024;
                }
            }
    	}
        
        
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 320, 240);
        g.drawImage(this.menuBackground, 40, 0, 20);
        
        this.clipX = 35;
        this.clipY = 60;
        this.clipWidth = 170;
        this.clipHeight = 230;
        g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        g.setClip(0, 0, 320, 240);
        System.out.println(this.selectedIndex + "----");
        
        // Particles are drawn after the background but before the title words and any overlay, so
        // overlays sit on top of them.
        this.drawParticles(g);
        g.drawImage(this.wordsImage, 160, 30, 17);
        // State 1 adds nothing beyond the menu, and states 0 and unknown ones return here. States
        // 7 and 8 draw the record list beneath their message box.
        switch (state) {
        case 1:
            break;
        case 3:
            drawSoundSwitch(g, this.soundOn);
            break;
        case 4:
            BoxDrawer.drawBox(g, 90, 20, 140, 180);
            MathUtil.drawOutlinedString(g, "游戏帮助", 93, 23, 20, 0xFF0000, 0x000000);
            // Draw scrolled text
            this.helpPage.paint(g, 93, 40);
            drawSoftKeys(g, "", "返回");
            break;
        case 5:
            BoxDrawer.drawBox(g, 90, 20, 140, 180);
            MathUtil.drawOutlinedString(g, "关于", 93, 23, 20, 0xFF0000, 0x000000);
            // Draw scrolled text
            this.aboutPage.paint(g, 93, 40);
            drawSoftKeys(g, "", "返回");
            break;
        case 6:
            this.drawDownloadPage(g);
            break;
        case 2:
            this.drawRecords(g);
            break;
        case 8:
            this.drawRecords(g);
            BoxDrawer.drawBox(g, 100, 105, 120, 30);
            g.setColor(0);
            g.drawString("无记录", 160, 110, 17);
            drawSoftKeys(g, "确定", "返回");
            break;
        case 7:
            this.drawRecords(g);
            BoxDrawer.drawBox(g, 100, 105, 120, 30);
            g.setColor(0);
            g.drawString("正在读取...", 160, 110, 17);
            break;
        // The prompt replaces the whole screen; anchors 36 and 40 are BOTTOM|LEFT and
        // BOTTOM|RIGHT, so the labels go in the lower corners.
        case 9: {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 320, 240);
            g.setColor(255, 255, 255);
            g.drawString("进入联网模块将退出游戏", 160, 80, 17);
            g.drawString("是否进入QQ游戏中心？", 160, 120, 17);
            g.drawString("确定", 0, 240, 36);
            g.drawString("返回", 320, 240, 40);
            break;
        }
        case 10:
            g.drawImage(this.lastImage, 0, 0, 20);
            g.setColor(0xFFFFFF);
            g.drawString("跟多精彩游戏", 120, 100, 17);
            g.drawString("尽在游戏频道", 120, 130, 17);
            g.drawString("wap.games.example", 120, 160, 17);
            g.drawString("访问", 0, 320, 36);
            g.drawString("退出", 240, 320, 40);
            break;
        default:
            return;
        }
    }

    /**
     * The left label is drawn bottom-left at (2,238) and the right one bottom-right at (318,238),
     * both outlined; an empty string leaves that corner blank.
     */
    private static void drawSoftKeys(Graphics g, String left, String right) {
        MathUtil.drawOutlinedString(g, left, 2, 238, 36, 0x000000, 0xECE7CB);
        MathUtil.drawOutlinedString(g, right, 318, 238, 40, 0x000000, 0xECE7CB);
    }

    /**
     * Draws each of the first particleCount particles whose row is under 3, cutting an 18x18 cell
     * at (column*18, row*18). For example, column 2, row 1 is the cell at (36,18). particles must
     * hold at least particleCount entries.
     */
    private void drawParticles(Graphics g) {
        for (int i = 0; i < particleCount; i++)
            if (particles[i][3] < 3)
            	g.drawRegion(particleImage, particles[i][2] * 18,
                        particles[i][3] * 18, 18, 18, 0, particles[i][0], particles[i][1], 20);
    }

    /**
     * The sound switch's box, also the start's sound question (SoundSettingScene).
     */
    static void drawSoundSwitch(Graphics g, boolean soundOn) {
            // The current choice is drawn outlined in white on green and the other in grey; on is
            // left-aligned at x=102 and off right-aligned at x=218.
            BoxDrawer.drawBox(g, 100, 90, 120, 60);
            g.setColor(0);
            g.drawString("声音开关", 160, 95, 17);
            g.setColor(0);
            g.drawString("声音开关", 160, 95, 17);
            drawSoftKeys(g, "确定", "返回");

            // 开启/关闭
            if (soundOn) {
                MathUtil.drawOutlinedString(g, "开启", 102, 145, 36, 0xFFFFFF, 0x00AA00);
                g.setColor(0x999999);
                g.drawString("关闭", 218, 145, 40);
            } else {
                g.setColor(0x999999);
                g.drawString("开启", 102, 145, 36);
                MathUtil.drawOutlinedString(g, "关闭", 218, 145, 40, 0xFFFFFF, 0x00AA00);
            }
    }

    /**
     * The instance form passes this screen's title and its selected slot.
     */
    private void drawRecords(Graphics g) {
        drawRecords(g, "读取记录", selectedRecord);
    }

    /**
     * The four record slots, also the in-game save screen's (LevelTable).
     */
    static void drawRecords(Graphics g, String title, int selectedRecord) {
        BoxDrawer.drawBox(g, 110, 20, 100, 180);
        MathUtil.drawOutlinedString(g, title, 117, 25, 20, 0xFF0000, 0x000000);
        g.setColor(0x999999);
        // The bar sits 3 px below each slot's text top: slot i text starts at y=50+35i and the bar
        // at 53+35i. For example, slot 2 has text at 120 and a bar covering 123..157.
        g.fillRect(115, 53 + selectedRecord * 35, 90, 35);
        for (int i = 0; i < GameState.records.length; i++) {
            g.setColor(0);
            // An unused slot shows one line; a used slot shows year-month-day, with hour:minute 20
            // px lower.
            if (!GameState.records[i].used) {
                g.drawString("空记录", 160, 50 + i * 35, 17);
            } else {
                g.drawString(new StringBuffer().append(GameState.records[i].year).append("-").append(GameState.records[i].month).append("-").append(GameState.records[i].day).toString(), 160, 50 + i * 35, 17);
                g.drawString(new StringBuffer().append(GameState.records[i].hour).append(":").append(GameState.records[i].minute).toString(), 160, 50 + i * 35 + 20, 17);
            }
        }
        drawSoftKeys(g, "确定", "返回");
    }

    /**
     * Picks one random entry from the /news resource, which holds a count byte followed by entries
     * of three UTF strings: text, URL and image name. It skips 0..count-1 whole entries (e.g.
     * count 4 gives 0..3), reads the next one and loads its image from "/" plus the name. It then
     * wraps the text to the layout width, 300, for drawDownloadPage.
     */
    private void downloadNews() {
    	
    	Random random = new Random();
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(new String().getClass().getResourceAsStream("/news"));
            byte entryCount = stream.readByte();
            int skipCount = Math.abs(random.nextInt() % entryCount);
            for (int i = 0; i < skipCount; ++i) {
                stream.readUTF();
                stream.readUTF();
                stream.readUTF();
            }

            this.newsText = stream.readUTF();
            this.downloadUrl = stream.readUTF();
            this.newsImageName = stream.readUTF();

            Image image = ImageLoader.load(new StringBuffer().append("/").append(this.newsImageName).toString());
            this.newsImage = image;
            System.out.println(this.newsText);

            this.textLayout = new TextLayout(300, 320, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            // newsText as single-element array to reuse wrapText which takes String[]
            String[] texts = new String[1];
            texts[0] = this.newsText;
            this.textLayout.lines = ObjectSlots.wrapText(texts, this.textLayout.font, this.textLayout.width);
            System.out.println(this.textLayout.lines[0]);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private void drawDownloadPage(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 320, 240);
        if (this.newsImage != null) {
            g.drawImage(this.newsImage, 160, 5, 17);
        }

        g.setColor(255, 255, 255);
        if (this.newsImage != null) {
            for (int i = 0; i < this.textLayout.lines.length; ++i) {
                g.drawString(this.textLayout.lines[i], 10, 150 + i * 25 - 25, 20);
            }
        } else {
            for (int i = 0; i < this.textLayout.lines.length; ++i) {
                g.drawString(this.textLayout.lines[i], 10, 25 + i * 25 - 25, 20);
            }
        }

        g.setColor(255, 255, 255);
        g.drawString("下载", 0, 240, 36);
        g.drawString("退出", 320, 240, 40);
    }

    // =========================================================================
    // Update
    // =========================================================================

    public final void show() {
        MidiPlayer music;
        // Phase 1 only waits for a key to resume; phase 0 syncs the music and then handles keys
        // for the current state.
        switch (phase) {
        case 0:
            break;
        case 1:
            // Paused: any key resumes
            music = GameState.midiPlayer;
            music.stop();
            // Any pressed bit resumes. reset then clears both masks, so the resuming key is not
            // also read as a menu command.
            if (KeyState.pressedKeys != 0) {
            	phase = 0;
            }
            KeyState.reset();
            return;
        default:
            return;
        }
        // Phase 0: keep music in step with the sound setting
        music = GameState.midiPlayer;
        // Re-applies the stored volume on every tick while sound is on, and stops the music while
        // it is off.
        if (GameState.soundEnabled) {
            music.setVolume(music.volume);
        } else {
            music.stop();
        }
        // Phase 0: normal menu update
        switch (state) {
            case 0:
                break;
            case 1: { // 主菜单
            	// Advance animTick: cycles 0 → 2 → 4 → ... → 10 → 0
                if (this.animTick < 10) {
                	this.animTick += 2;
                } else {
                	this.animTick = 0;
                }

                // Handle key input
                if (KeyState.consumeKey(0x404) && this.itemChosen != 1) {
                	// 0x404 combines the masks keyToMask gives codes 1 and 116. It raises the
                	// index, wrapping 6 to 0, which moves the highlight up a row.
                	this.selectedIndex ++;
                	if (this.selectedIndex > 6) this.selectedIndex = 0;
                }
                if (KeyState.consumeKey(0x900)  && this.itemChosen != 1) {
                	// 0x900 combines codes 6 and 98. It lowers the index, wrapping 0 to 6, which
                	// moves the highlight down a row.
                	this.selectedIndex --;
                	if (this.selectedIndex < 0) this.selectedIndex = 6;
                }

                if (KeyState.consumeKey(0xC020)) {
                    // 0xC020 combines codes -6, 8 and 103. Confirm starts the burst with all 50
                    // particles drawn and restarts the counter, so render acts at frame 7.
                    this.particleCount = 50;
                    this.frameCounter = 0;
                    this.actionPending = true;
                    this.itemChosen = 1;
                }
                return;
            }
            case 2: { // 记录读取
                if (KeyState.consumeKey(0x0900)) {
                	// Here 0x900 raises the slot number and 0x404 lowers it, so both keys move the
                	// highlight the same way on screen as in the main menu.
                	this.selectedRecord ++;
                    if (this.selectedRecord > 3) this.selectedRecord = 0;
                }
                if (KeyState.consumeKey(0x0404)) {
                    this.selectedRecord--;
                    if (this.selectedRecord < 0) this.selectedRecord = 3;
                }
                if (KeyState.consumeKey(0xC020)) {
                    // Only a used slot loads. The slot goes to GameState.selectedSlot and three
                    // menu images are dropped before System.gc and the loading screen; an empty
                    // slot opens the no-record overlay.
                    if (GameState.records[this.selectedRecord].used) {
                        GameState.selectedSlot = this.selectedRecord;
                        this.wordsImage = null;
                        this.particleImage = null;
                        this.lastImage = null;
                        System.gc();
                        cn.com.garrevel.GameScreen.setScreen(new LoadingScreen(new SceneHost(true, true)));
                    } else {
                    	this.state = 8;
                    }
                }
                // 0x10000 is the mask for code -7. Back returns to the main menu and clears
                // itemChosen, so selection and idle particles resume.
                if (KeyState.consumeKey(0x10000)) {
                	this.itemChosen = 0;
                    this.state = 1;
                }
                return;
            }
            case 3: { // 声音开关
                // These checks use wasKeyPressed, which stays true while a key is held and never
                // clears held bits, so a held key keeps setting the choice each tick.
                if (KeyState.wasKeyPressed(0x1010)) {
                	this.soundOn = true;
                }
                if (KeyState.wasKeyPressed(0x2040)) {
                	this.soundOn = false;
                }
                if (KeyState.wasKeyPressed(0x10000)) {
                	this.itemChosen = 0;
                	this.state = 1;
                }
                if (KeyState.wasKeyPressed(0xC020)) {
                    this.itemChosen = 0;
                    GameState.soundEnabled = this.soundOn;
                    this.state = 1;
                }
                return;
            }
            case 4: { // 游戏帮助
            	// The page scrolls on every tick, before the back key is checked.
            	this.helpPage.scroll();
                if (KeyState.wasKeyPressed(0x10000)) {
                	this.itemChosen = 0;
                	this.state = 1;
                }
                return;
            }
            case 5: { // 关于
            	this.aboutPage.scroll();
                if (KeyState.wasKeyPressed(0x10000)) {
                	this.itemChosen = 0;
                	this.state = 1;
                }
                return;
            }
            case 6: { // 游戏新闻
                this.handleExitKeys();
                return;
            }
            case 7:
                return;
            case 8: { // 没有记录
                // Post-increment means the overlay closes on the 22nd tick (counter 21 > 20), or
                // earlier on back or confirm. || short-circuits, so the keys are consumed only
                // before the timeout.
                if (this.timeoutCounter++ > 20
                        || KeyState.consumeKey(0x10000)
                        || KeyState.consumeKey(0xC020)) {
                	this.timeoutCounter = 0;
                	this.state = 2;
                }
                return;
            }
            case 9: { // QQ游戏中心
                this.handleMoreGamesKeys();
                return;
            }
            case 10:
                handleWapKeys();
                return;
            default:
                return;
        }
    }

    // =========================================================================
    // State 6: Game news page
    // =========================================================================

    private void handleExitKeys() {
    	// 下载
        if (KeyState.consumeKey(49184)) {
            // 49184 is 0xC020, the confirm mask. The URL read by downloadNews goes to the
            // platform, and the app quits whether or not that request throws.
            try {
                GameMIDlet.instance.platformRequest(this.downloadUrl);
            } catch (ConnectionNotFoundException e) {
                e.printStackTrace();
            }
            GameMIDlet.quitApp();
        }

        // Back quits the app from the news page instead of returning to the menu.
        if (KeyState.consumeKey(65536)) {
        	GameMIDlet.quitApp();
        }
    }

    /**
     * Loads the screen's assets and raises LoadingScreen.percent from 0 to 100 as it goes. The
     * particle array is sized by the current particleCount. It finishes in phase 0, state 1.
     */
    public final void hide() {
    	LoadingScreen.percent = 0;
        
        this.particles = new int[this.particleCount][8];
        for (int i = 0; i < this.particleCount; i++) {
            // Uses the same ranges as the respawn in render but with no row offset, so particles
            // start around the top row.
            this.particles[i][0] = 160 + this.random.nextInt() % 60;
            this.particles[i][1] = 30 + this.random.nextInt() % 10;
            this.particles[i][2] = Math.abs(this.random.nextInt() % 3);
            this.particles[i][3] = Math.abs(this.random.nextInt() % 2);
            this.particles[i][4] = this.random.nextInt() % 2;
            this.particles[i][5] = this.random.nextInt() % 2;
            this.particles[i][6] = Math.abs(this.random.nextInt() % 360);
            this.particles[i][7] = this.random.nextInt() % 25 + 10;
        }
        particleImage = MathUtil.loadImage("/fight/lizi.png");
       menuBackground = MathUtil.loadImage("/menu/menuBg0.png");
        LoadingScreen.percent = 50;
        // Load UI assets
       MathUtil.loadImage("/ui/text_bubble.png");
        LoadingScreen.percent = 70;
        wordsImage = MathUtil.loadImage("/menu/words.png");
        lastImage = MathUtil.loadImage("/menu/last.png");
        LoadingScreen.percent = 80;

        // Help and about text pages
        helpPage = new TextScroller(125, 150, "/help.txt", (byte) 0);

        LoadingScreen.percent = 90;

        aboutPage = new TextScroller(125, 150, "/about.txt", (byte) 0);
        LoadingScreen.percent = 100;

        phase = 0;
        state = 1;
    }


    // =========================================================================
    // State 9: Network module prompt
    // =========================================================================

    private void handleMoreGamesKeys() {
        // A confirm mask requests GameScreen.adUrl and back returns to the main menu. The finally
        // block quits the app after the request, even when it throws and the catch returns.
        if (!KeyState.consumeKey(49184)
                && !KeyState.consumeKey(32)
                && !KeyState.consumeKey(32768))
        {
        	
            if (KeyState.consumeKey(65536)) {
            	itemChosen = 0;
            	state = 1;
            }
            return;
        }
        try {
            GameMIDlet midlet = GameMIDlet.instance;
            midlet.platformRequest(cn.com.garrevel.GameScreen.adUrl);
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
            return;
        } finally {
        	GameMIDlet.quitApp();
        }
    }


    // =========================================================================
    // State 10: 访问 WAP page
    // =========================================================================

    private static void handleWapKeys() {
        // Follows the same flow as handleMoreGamesKeys but requests a fixed address, and back
        // quits the app instead of returning to the menu.
        if (!KeyState.consumeKey(49184)
                && !KeyState.consumeKey(32)
                && !KeyState.consumeKey(32768))
        {

            if (KeyState.consumeKey(65536)) {
            	GameMIDlet.quitApp();
            }
            return;
        }
        try {
        	GameMIDlet midlet = GameMIDlet.instance;
            midlet.platformRequest("http://portal.example/gamecms/go/game");
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
            return;
        } finally {
        	GameMIDlet.quitApp();
        }
    }

}
