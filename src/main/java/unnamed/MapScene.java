/*
 * Runs one map screen: the constructor reads a map index, its tile bytes and an event list from a
 * stream, update advances the map-name banner, the events, the player and the camera once per
 * frame, and render draws the map, actors, weather, banner, overlays and softkeys. State is shared
 * through GameState statics (map, player, actors, flags), and update must rebuild GameState.actors
 * before render can draw them. Four static flags put the scene in a modal message mode: update
 * then only waits for key 49184, and render draws only the message box.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import cn.com.garrevel.GameScreen;

/**
 * Uses inherited fields: layers holds the events, label is the map name, state selects weather (1
 * rain, 2 snow), and moveTo stores a pan target point in frameIndex and frameCount.
 */
public final class MapScene extends GameScene
{
	private Image bubbleImage;
	private Image frameImage;
	private Image leftSoftkeyImage;
	private Image rightSoftkeyImage;
	private Image hintImage;
	private int bubbleX;
	private int bubbleY;
	private int bubbleWidth;
	private int bubbleHeight;
	/**
	 * Half the banner's current height; it grows by 4 each frame, and render also uses it as the
	 * half-height of the text clip band.
	 */
	private int bubbleReveal;
	/**
	 * Tile bytes read row-major from the stream, indexed [row][col].
	 */
	public byte[][] tileMap;
	/**
	 * Half of the 320x240 screen; the camera puts its target at the view centre by subtracting
	 * these.
	 */
	private int halfViewWidth;
	private int halfViewHeight;
	/**
	 * Map pixel size minus screen size; if the map is smaller than the screen this is negative,
	 * and the Math.max(0, ...) clamps in updateCamera then pin scroll at 0.
	 */
	private int maxScrollX;
	private int maxScrollY;
	/**
	 * Pixels per frame for a camera pan started by moveTo.
	 */
	public int moveSpeed;
	public Actor followTarget;
	/**
	 * Banner phase: 0 grows, 1 holds for 20 frames, 2 slides right, 3 hidden.
	 */
	private int titleState;
	private int titleTimer;
	/**
	 * While any of these four is set, update does nothing but wait for key 49184 to clear it.
	 */
	public static boolean flagTalismanLost;
	public static boolean flagExitRequired;
	public static boolean flagNotOpen;
	public static boolean flagInSixthSpace;
	/**
	 * Pan state; the target and speed are captured once when a pan starts, so a moveTo during a
	 * running pan takes effect only after that pan ends.
	 */
	private boolean panning;
	private int panSpeed;
	private int panTargetX;
	private int panTargetY;
	private int panX;
	private int panY;
	/**
	 * Frame counter for the battle transition drawn by render; it only advances while
	 * GameState.inBattle is set.
	 */
	private int fadeFrame;
	private int bubbleBaseX;
	private int bubbleBaseY;
	private int snowSpeed;
	/**
	 * Per-particle end point: rain deactivates when x drops below the end x, snow when y passes
	 * the end y.
	 */
	private int[][] particleEnd;
	private int rainStepX;
	private int rainStepY;
	private int[][] particlePos;
	private boolean[] particleActive;
	
	public MapScene(DataInputStream dis)
	{
		new LinkedCollection();
		this.bubbleImage = null;
		this.bubbleReveal = 0;
		this.halfViewWidth = 160;
		this.halfViewHeight = 120;
		this.moveSpeed = 1;
		this.titleState = 0;
		this.titleTimer = 0;
		this.bubbleBaseX = 72;
		this.bubbleBaseY = 16;
		this.snowSpeed = 3;
		this.particleEnd = new int[100][2];
		this.rainStepX = 8;
		this.rainStepY = 16;
		this.particlePos = new int[100][2];
		this.particleActive = new boolean[100];
		try
		{
			// The index picks the Assets.maps entry whose cols and rows size the tile block, so
			// the stream must hold exactly rows*cols bytes after the index, followed by the
			// events.
			int mapIndex = dis.readInt();
			GameState.map = null; System.out.println("DB.dataBase_Maps.length = " + Assets.maps.length);
			GameState.map = new TileMap(Assets.maps[mapIndex]);
			 int mapW = Assets.maps[mapIndex].cols;
			 int mapH = Assets.maps[mapIndex].rows;
			this.tileMap = new byte[mapH][mapW];
			for (int i = 0; i < mapH; i++)
				for (int j = 0; j < mapW; j++)
					this.tileMap[i][j] = dis.readByte();
			// Progress is 20 after the tiles; loadEvents raises it toward 90 as it reads events.
			LoadingScreen.percent = 20;
			loadEvents(dis);
		}
		catch (IOException e){
			e.printStackTrace();
		}
		// The player is created after the events are loaded and before scroll limits are computed.
		GameState.player = new Player2();
		GameState.player.initLevel();
		// Example: a map 640 pixels wide gives maxScrollX 320, so the view can scroll from 0 to
		// 320.
		this.maxScrollX = GameState.map.mapCols * TileMap.tileWidth - 320;
	    this.maxScrollY = GameState.map.mapRows * TileMap.tileHeight - 240;
		setFollowTarget(GameState.player);
		// Needs maxScroll and the follow target set first; the first frame then starts already
		// centred on the player.
		updateCamera();
		LoadingScreen.percent = 90;
		this.titleState = 0;
		this.titleTimer = 0;
		this.bubbleImage = MathUtil.loadImage("/ui/text_bubble.png");
		this.bubbleReveal = 0;
		// Placeholder values; the first update in banner phase 0 sets bubbleX to 265.
		this.bubbleX = 35;
		this.bubbleWidth = 30;
		this.leftSoftkeyImage = MathUtil.loadImage("/string/20.png");
		this.rightSoftkeyImage = MathUtil.loadImage("/string/21.png");
		this.hintImage = MathUtil.loadImage("/string/40.png");
		this.frameImage = MathUtil.loadImageDirect("/gamemenu/kuang.png");
		KeyState.reset();
	}
	/**
	 * With a target the camera centres on its x and y each update; null switches updateCamera to
	 * pan mode.
	 */
	public final void setFollowTarget(Actor newTarget) {
	    this.followTarget = newTarget;
	}

	/**
	 * Drops the follow target so the next updateCamera starts a pan toward (newX, newY) at speed
	 * pixels per frame.
	 */
	public final void moveTo(int newX, int newY, int speed) {
	    this.followTarget = null;
	    this.frameIndex = newX;
	    this.frameCount = newY;
	    this.moveSpeed = speed;
	}
	/**
	 * Sets the map scroll either by following followTarget or by stepping a pan, then refreshes
	 * the map view.
	 */
	private void updateCamera() {
	    if(followTarget == null) {
	        // pan the view towards the target point by panSpeed per frame
	        if(panning == false) {
	            panSpeed = moveSpeed;
	            panTargetX = frameIndex;
	            panTargetY = frameCount;
	            panX =  GameState.map.scrollX + halfViewWidth;
	            panY = GameState.map.scrollY + halfViewHeight;
	            panning = true;
	        }
	        
	        // Each axis steps by panSpeed and snaps onto the target instead of passing it; e.g.
	        // panX 100, target 107, speed 5 gives 105, then 107.
	        if (panTargetY > panY) {
	        	panY = (panY + panSpeed) >= panTargetY ? panTargetY : panY + panSpeed;
	        }
	        if (panTargetY < panY) {
	        	panY = (panY - panSpeed) <= panTargetY ? panTargetY : panY - panSpeed;
	        }
	        if (panTargetX > panX) {
	        	panX = (panX + panSpeed) >= panTargetX ? panTargetX : panX + panSpeed;
	        }
	        if (panTargetX < panX) {
	        	panX = (panX - panSpeed) <= panTargetX ? panTargetX : panX - panSpeed;
	        }
	        // The pan ends when both axes reach the target, or when one axis reaches it and the
	        // other axis's scroll is pinned at 0 or its maximum, where clamping would keep it from
	        // moving further; the check reads the scroll set on the previous frame.
	        if (((panX == panTargetX && panY == panTargetY)
	        		|| (panX == panTargetX && GameState.map.scrollY == maxScrollY)
	        		|| (GameState.map.scrollX == maxScrollX && panY == panTargetY)
	        		|| (GameState.map.scrollX == maxScrollX && GameState.map.scrollY == maxScrollY)
	        		|| (panX == panTargetX && GameState.map.scrollY == 0)
	        		|| (GameState.map.scrollX == 0 && panY == panTargetY)
	        		|| (GameState.map.scrollX == 0 && GameState.map.scrollY == 0)
	                                                                                         )) {
	            // Clearing mapBusy signals elsewhere that the pan has finished.
	            GameState.mapBusy = false;
	            panning = false;
	        }
	        
	        // Scroll is the centre minus half the view, clamped to [0, max].
	        GameState.map.scrollX = Math.max(0, Math.min(panX - halfViewWidth, maxScrollX));
	        GameState.map.scrollY = Math.max(0, Math.min(panY - halfViewHeight, maxScrollY));
	    } else {
	        // Example: target x 500 gives 500-160 = 340, clamped to maxScrollX 320 on a 640-pixel
	        // map.
	        GameState.map.scrollX = Math.max(0, Math.min(followTarget.x - halfViewWidth, maxScrollX));
	        GameState.map.scrollY = Math.max(0, Math.min(followTarget.y - halfViewHeight, maxScrollY));
	    }
	    
	    GameState.map.updateView();
	}
	/**
	 * Reads eventCount records: id, col and row, then optional fields each preceded by a boolean
	 * presence flag, an animation group, the type and four booleans, a delay, and then a list of
	 * action blocks.
	 */
	private void loadEvents(DataInputStream dis) {
	    try {
	        int eventCount = dis.readInt();
	        this.layers = new Actor[eventCount];
	        System.out.println("eventN = " + eventCount);
	        for(int i = 0; i < eventCount; i++) {
	            this.layers[i] = new Actor();
	            this.layers[i].id = dis.readInt();
	            this.layers[i].col = dis.readInt();
	            this.layers[i].row = dis.readInt();
	            this.layers[i].hasSprite = dis.readBoolean();
	            if(this.layers[i].hasSprite) {
	            	this.layers[i].spriteIndex = dis.readInt();
	            }
	            this.layers[i].needsFlag = dis.readBoolean();
	            if(this.layers[i].needsFlag) {
	            	this.layers[i].flagId = dis.readInt();
	            }
	            this.layers[i].needsVar = dis.readBoolean();
	            if(this.layers[i].needsVar) {
	                this.layers[i].varId = dis.readInt();
	                this.layers[i].varMin = dis.readInt();
	            }
	            this.layers[i].hasExtra1 = dis.readBoolean();
	            if(this.layers[i].hasExtra1) {
	                // These two optional values are read only to keep the stream aligned and are
	                // not stored.
	                dis.readInt();
	            }
	            this.layers[i].hasExtra2 = dis.readBoolean();
	            if(this.layers[i].hasExtra2) {
	                dis.readInt();
	            }
	            this.layers[i].hasCount = dis.readBoolean();
	            if(this.layers[i].hasCount) {
	                this.layers[i].limit = dis.readInt();
	            }
	            
	            int aniCount = dis.readInt();
	            // Group blocks, and the two booleans after them, are read only when the count
	            // exceeds 1.
	            this.layers[i].isGroup = aniCount > 1;
	            if(this.layers[i].isGroup) {
	                this.layers[i].partGroup.parts = new Block[aniCount];
	                for(int j = 0; j < aniCount; j++) {
	                    int aniType = dis.readInt();
	                    this.layers[i].partGroup.parts[j] = new Block();
	                    this.layers[i].partGroup.parts[j].opcode = aniType;
	                    // How many bytes a block's arguments take depends on its opcode, which is
	                    // passed to Assets.readBlockData.
	                    this.layers[i].partGroup.parts[j].args = Assets.readBlockData(dis, aniType);
	                }
	                this.layers[i].partGroup.enabled = dis.readBoolean();
	                this.layers[i].partGroup.loop = dis.readBoolean();
	            }
	            
	            this.layers[i].type = dis.readInt();
	            this.layers[i].passable = dis.readBoolean();
	            this.layers[i].flagTwo = dis.readBoolean();
	            this.layers[i].flagThree = dis.readBoolean();
	            this.layers[i].flagFour = dis.readBoolean();
	            this.layers[i].delay = dis.readInt();
	            
	            int actionCount = dis.readInt();
	            this.layers[i].parts = new Block[actionCount];
	            
	            for(int j = 0; j < actionCount; j++) {
	                int actionType = dis.readInt();
	                this.layers[i].parts[j] = new Block();
	                this.layers[i].parts[j].opcode = actionType;
	                // An action with opcode 2 or 4 marks the whole event special.
	                if(actionType == 2 || actionType == 4) {
	                    this.layers[i].special = true;
	                }
	                this.layers[i].parts[j].args = Assets.readBlockData(dis, actionType);
	            }
	            // Ready events of types 3 and 4 start their scripts at load time, before the first
	            // update.
	            this.layers[i].init();
	            if(this.layers[i].isReady()) {
	                switch(this.layers[i].type) {
	                    case 3:
	                        this.layers[i].body.begin(this.layers[i]);
	                        break;
	                    case 4:
	                        this.layers[i].body.begin(this.layers[i]);
	                        break;
	                }
	            }
	            // Example: 10 events, i = 5 gives 20 + 350/10 = 55; the value stays below 90.
	            LoadingScreen.percent = 20 + (70 * i) / eventCount;
	        }
	    } catch(IOException ex) {
	        System.out.println("地图场景异常");
	    }
	}

	public final void update()
	{
		// Checked in order; only the first set flag is handled, and the frame ends there whether
		// or not the key was consumed.
		if (flagTalismanLost) {
			if (KeyState.consumeKey(49184)) {
				flagTalismanLost = false;
			}
			return;
		}
		if (flagExitRequired) {
			if (KeyState.consumeKey(49184)) {
				flagExitRequired = false;
			}
			return;
		}
		if (flagNotOpen) {
			if (KeyState.consumeKey(49184)) {
				flagNotOpen = false;
			}
			return;
		}
		if (flagInSixthSpace) {
			if (KeyState.consumeKey(49184)) {
				flagInSixthSpace = false;
			}
			return;
		}
		// While a battle transition runs, render advances it and no scene logic runs.
		if (GameState.inBattle) return;
		switch (this.titleState)
		{
		case 0: 
			this.bubbleX = 265;
			this.bubbleWidth = 30;
			this.bubbleReveal += 4;
			// temp is the banner height for the name length: 110 for 2-4 characters, 135 for 5,
			// 155 for 6, else 0.
			int temp = 0;
			if (label.length() == 4 || label.length() == 3 || label.length() == 2) {
				temp = 110;
			} else if (label.length() == 5) {
				temp = 135;
			} else if (label.length() == 6) {
				temp = 155;
			}
			// Keeps the banner centred on y = 17 + temp/2; for 4 characters the centre is 72, and
			// after one frame y is 68 and height 8.
			this.bubbleY = (17 + (temp) / 2 - this.bubbleReveal);
			this.bubbleHeight = (this.bubbleReveal << 1);
			// For 4 characters this ends after 14 frames, with reveal 56 and height 112; for other
			// lengths temp is 0 and it ends after one frame.
			if (this.bubbleReveal >= (temp) / 2  + 1) {
				this.titleState++;
			}
			break;
		case 1: 
			this.titleTimer += 1;
			if (this.titleTimer == 20) {
				this.titleState += 1;
			}
			break;
		// Slides off from 265 in 11 frames (265 + 55 = 320), after which phase 3 stops drawing.
		case 2: 
			this.bubbleX += 5;
			if (this.bubbleX >= 320) {
				this.titleState += 1;
			}
			break;
		}
		
		// Rebuilt every frame; addToScene fills it below and render iterates it.
		GameState.actors = new LinkedCollection();
		for (int k = 0; k < layers.length; k++) {
			layers[k].prepare();
		}
		
		GameState.player.prepare();
		
		// the first ready type 3 event is triggered alone; otherwise type 4, then types 0-2
		triggerEvents:
		{
			// When a type 3 event fires, types 4 and 0-2 get no trigger this frame.
			for (int i = 0; i < layers.length; i++) {
				switch (layers[i].type) {
				case 3:
					if (layers[i].isReady()) {
						layers[i].trigger();
						break triggerEvents;
					}
					break;
				}
			}
			for (int i = 0; i < layers.length; i++) {
				switch (layers[i].type) {
				case 4:
					if (layers[i].isReady()) {
						layers[i].trigger();
					}
					break;
				}
			}
			for (int i = 0; i < layers.length; i++) {
				switch (layers[i].type) {
				case 0:
				case 1:
				case 2:
					if (layers[i].isReady()) {
						layers[i].trigger();
					}
					break;
				}
			}
		}
		
		GameState.actorsChanged = true;
		for (int i = 0; i < layers.length; i++) {
			if (layers[i].isReady()) {
				layers[i].addToScene();
			}
		}
		GameState.player.tick();
		// Type 4 scripts restart when they run out of commands, so they repeat for as long as the
		// event is ready.
		for (int i = 0; i < layers.length; i++) {
			switch (layers[i].type) {
			case 4:
				if (layers[i].isReady()) {
					layers[i].update();
					if (!layers[i].body.hasCommands()) {
						layers[i].body.begin(layers[i]);
					}
				}
				break;
			}
		}
		// Only the first ready type 3 event runs; after it the method updates the camera and
		// returns, so types 0-2 and player.update are skipped for this frame.
		for (int i = 0; i < layers.length; i++) {
			switch (layers[i].type) {
			case 3:
				if (layers[i].isReady()) {
					layers[i].update();
					if (!layers[i].body.hasCommands()) {
						layers[i].body.begin(layers[i]);
					}
					updateCamera();
					return;
				}
				break;
			}
		}
		for (int i = 0; i < layers.length; i++) {
			switch (layers[i].type) {
			case 0:
			case 1:
			case 2:
				if (layers[i].isReady()) {
					layers[i].update();
				}
				break;
			}
		}
		GameState.player.update();
		updateCamera();
	}
	
	/**
	 * Draws a box from a 3x3 sheet of 9-pixel tiles: middle tiles along the edges, corner tiles
	 * last on top, all clipped to the box; the right and bottom pieces are anchored at x+width and
	 * y+height (MIDP anchors 24, 36, 40).
	 */
	private void drawFrame(Graphics g, int x, int y, int width, int height) {
	    final int TILE_SIZE = 9;
	    
	    // 设置裁剪区域
	    g.setClip(x, y, width, height);
	    
	    // 绘制背景纯色
	    g.setColor(0x31, 0x44, 0x42);
	    g.fillRect(x, y, width, height);
	    
	    // One more tile than fits so the edge covers the full width; e.g. width 161 gives 18 tiles
	    // (162 pixels), and the clip trims the extra.
	    final int tilesX = (width / TILE_SIZE) + 1;
	    int i;
	    
	    // 绘制上下边框
	    for(i = 0; i < tilesX; i++) {
	        // 上边框
	        g.drawRegion(frameImage, TILE_SIZE, 0, TILE_SIZE, TILE_SIZE, 0, x + TILE_SIZE*i, y, 20);
	        // 下边框
	        g.drawRegion(frameImage, TILE_SIZE, TILE_SIZE*2, TILE_SIZE, TILE_SIZE, 0, x + TILE_SIZE*i, y + height, 36);
	    }
	    
	    final int tilesY = (height / TILE_SIZE) + 1;
	    
	    // 绘制左右边框
	    for(i = 0; i < tilesY; i++) {
	        // 左边框
	        g.drawRegion(frameImage, 0, TILE_SIZE, TILE_SIZE, TILE_SIZE, 0, x, y + TILE_SIZE*i, 20);
	        // 右边框
	        g.drawRegion(frameImage, TILE_SIZE*2, TILE_SIZE, TILE_SIZE, TILE_SIZE, 0, x + width, y + TILE_SIZE*i, 24);
	    }
	    
	    // 绘制四个角
	    g.drawRegion(frameImage, 0, 0, TILE_SIZE, TILE_SIZE, 0, x, y, 20);                           // 左上
	    g.drawRegion(frameImage, TILE_SIZE*2, 0, TILE_SIZE, TILE_SIZE, 0, x + width, y, 24);              // 右上
	    g.drawRegion(frameImage, 0, TILE_SIZE*2, TILE_SIZE, TILE_SIZE, 0, x, y + height, 36);      // 左下
	    g.drawRegion(frameImage, TILE_SIZE*2, TILE_SIZE*2, TILE_SIZE, TILE_SIZE, 0, x + width, y + height, 40);  // 右下
	    
	    // 重置裁剪区域
	    g.setClip(0, 0, 320, 240);
	}

	/**
	 * Draws a modal box if a flag is set; otherwise the background fade, the map, actors, weather,
	 * side bars, banner, battle transition, item captions and softkeys, in that order.
	 */
	public final void render(Graphics g) 
	{
		if (flagTalismanLost) {
			// The box sits at (81, 70), 161x56; anchor 17 (TOP|HCENTER) centres the text at x 160.
			drawFrame(g, bubbleBaseX + 9, bubbleBaseY + 54, 161, 56);
			g.setColor(0xe3, 0xd7, 0xb1);
			g.drawString("天雷符法力消失", bubbleBaseX + 88, bubbleBaseY + 60, 17);
			g.drawString("可在系统菜单修复", bubbleBaseX + 88, bubbleBaseY + 60 + 24, 17);
			return;
		}
		if (flagNotOpen) {
			drawFrame(g, bubbleBaseX + 9, bubbleBaseY + 54, 161, 56);
			g.setColor(0xe3, 0xd7, 0xb1);
			g.drawString("此功能尚未开启", bubbleBaseX + 88, bubbleBaseY + 75, 17);
			return;
		}
		if (flagInSixthSpace) {
			drawFrame(g, bubbleBaseX + 9, bubbleBaseY + 54, 161, 56);
			g.setColor(0xe3, 0xd7, 0xb1);
			g.drawString("已在六道空间中", bubbleBaseX + 88, bubbleBaseY + 75, 17);
			return;
		}
		if (flagExitRequired) {
			drawFrame(g, bubbleBaseX + 9, bubbleBaseY + 54, 161, 56);
			g.setColor(0xe3, 0xd7, 0xb1);
			g.drawString("请从出口回", bubbleBaseX + 88, bubbleBaseY + 60, 17);
			g.drawString("到六道空间", bubbleBaseX + 88, bubbleBaseY + 60 + 24, 17);
			return;
		}
		if (this.running) {
			drawBackground(g);
			// While fadeTimer is non-negative only the background is drawn.
			if (this.fadeTimer >= 0) {
				return;
			}
		}
		g.setColor(0);
		g.fillRect(0, 0, 320, 240);
		if (this.shaking) {
			applyShake(g);
		}
		GameState.map.paint(g);
		// Flags 124 and 130 black out the map but not the actors drawn after it; flag 118 below
		// also covers the actors.
		if (GameState.flags[124]) { 
			g.setClip(0, 0, 320, 240); 
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 320, 240);
		}
		if (GameState.flags[130]) {
			g.setClip(0, 0, 320, 240); 
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 320, 240);
		}
		if (GameState.actors != null)
		{
			// Walks the collection with reset/next, taking size() items.
			GameState.actors.reset(); for (int i = 0; i < GameState.actors.size(); i++)
			{
				Actor e = (Actor)GameState.actors.next();
				e.draw(g);
			}
		}
		if (GameState.flags[118]) { 
			g.setClip(0, 0, 320, 240); 
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 320, 240);
		}
		switch (state) {
		case 1: 
			// rain
			for (int i = 0; i < particleActive.length; i++) {
				// Inactive particles respawn with a random end point; the start x equals the end
				// x, and the start y sits above the end y by twice a random amount.
				if (!particleActive[i]) {
					particleEnd[i][0] = (MathUtil.randomInRange(0, 320) - 240);
					particleEnd[i][1] = MathUtil.randomInRange(0, 480);
					particlePos[i][0] = particleEnd[i][0];
					particlePos[i][1] = (particleEnd[i][1] - 2 * MathUtil.randomInRange(0, 320));
					
					particleActive[i] = true;
				}
			}
			for (int i = 0; i < particleEnd.length; i++) {
				g.setColor(0xffffff);
				// Wraps particles by one screen width so they stay within 320 pixels of scrollX,
				// moving the end point with them.
				if (particlePos[i][0] - GameState.map.scrollX < 0) {
					particlePos[i][0] += 320;
					particleEnd[i][0] += 320; }
				if (particlePos[i][0] - GameState.map.scrollX > 320) {
					particlePos[i][0] -= 320;
					particleEnd[i][0] -= 320;
				}
				// Streak of random length, drawn with slope 2 down and to the right.
				int len = MathUtil.randomInRange(2, 8);
				g.drawLine(particlePos[i][0], particlePos[i][1], particlePos[i][0] + len, particlePos[i][1] + len * 2);
				
				// Moves 8 left and 16 down per frame; once x is below the end x the particle is
				// inactive and respawns on the next render.
				particlePos[i][0] -= rainStepX;
				particlePos[i][1] += rainStepY;
				if (particlePos[i][0] >= particleEnd[i][0]) continue;
				particleActive[i] = false;
			}
			break;
		case 2: 
			// snow
			for (int i = 0; i < particleActive.length; i++) {
				if (!particleActive[i]) {
					// Snow spawns in world coordinates around the current scroll, starting up to
					// 240 pixels above its end y.
					particleEnd[i][0] = (MathUtil.randomInRange(0, 320) + GameState.map.scrollX);
					particleEnd[i][1] = (MathUtil.randomInRange(0, 480) + GameState.map.scrollY);
					particlePos[i][0] = particleEnd[i][0];
					particlePos[i][1] = (particleEnd[i][1] - MathUtil.randomInRange(0, 240));
					
					particleActive[i] = true;
				}
			}
			for (int i = 0; i < particleEnd.length; i++) {
				g.setColor(0xffffff);
				if (particlePos[i][0] - GameState.map.scrollX < 0) {
					particlePos[i][0] += 320;
					particleEnd[i][0] += 320; }
				if (particlePos[i][0] - GameState.map.scrollX > 320) {
					particlePos[i][0] -= 320;
					particleEnd[i][0] -= 320;
				}
				// World to screen: subtract the scroll and add the screen offsets.
				g.fillRect(particlePos[i][0] - GameState.map.scrollX + GameState.offsetX, 
						particlePos[i][1] - GameState.map.scrollY + GameState.offsetY, 2, 2);
				
				// Each flake falls 2-3 pixels per frame and deactivates once its y passes the end
				// y.
				snowSpeed = MathUtil.randomInRange(2, 3);
				particlePos[i][1] += snowSpeed;
				if (particlePos[i][1] <= particleEnd[i][1]) continue;
				particleActive[i] = false;
			}
			break;
		}
		// Black bars as wide as offsetX and offsetY on all four sides; e.g. offsetY 10 masks
		// 10-pixel strips at the top and bottom.
		g.setColor(0);
		g.fillRect(0, 0, 320, GameState.offsetY); 
		g.fillRect(0, 0, GameState.offsetX, 240); 
		g.fillRect(320 - GameState.offsetX, 0, GameState.offsetX, 240); 
		g.fillRect(0, 240 - GameState.offsetY, 320, GameState.offsetY);
		g.setFont(Fonts.defaultFont);
		g.setColor(255, 255, 255);
		// The banner shows until phase 3 and is hidden while flag 142 or 118 is set.
		if ((this.titleState != 3) && (!GameState.flags[142]) && (!GameState.flags[118])) {
				g.setColor(22, 32, 34);
				
				// Fills the interior, then draws a nine-slice border of 9-pixel pieces, with the
				// edges tiled over width-18 and height-18.
				g.fillRect(bubbleX, bubbleY, bubbleWidth, bubbleHeight);
				g.drawRegion(bubbleImage, 0, 0, 9, 9, 0, bubbleX, bubbleY, 20);
				g.drawRegion(bubbleImage, 18, 0, 9, 9, 0, bubbleX + bubbleWidth - 9, bubbleY, 20);
				MathUtil.drawTiledRegion(g, bubbleImage, 9, 0, 9, 9, 0, bubbleWidth - 18, 9, bubbleX + 9, bubbleY, 20);
				MathUtil.drawTiledRegion(g, bubbleImage, 0, 9, 9, 9, 0, 9, bubbleHeight - 18, bubbleX, bubbleY + 9, 20);
				MathUtil.drawTiledRegion(g, bubbleImage, 18, 9, 9, 9, 0, 9, bubbleHeight - 18, bubbleX + bubbleWidth - 9, bubbleY + 9, 20);
				MathUtil.drawTiledRegion(g, bubbleImage, 9, 18, 9, 9, 0, bubbleWidth - 18, 9, bubbleX + 9, bubbleY + bubbleHeight - 9, 20);
				g.drawRegion(bubbleImage, 0, 18, 9, 9, 0, bubbleX, bubbleY + bubbleHeight - 9, 20);
				g.drawRegion(bubbleImage, 18, 18, 9, 9, 0, bubbleX + bubbleWidth - 9, bubbleY + bubbleHeight - 9, 20);
				
				// Clips to the revealed band around the banner centre, so the characters appear as
				// the banner opens.
				g.setClip(0, bubbleY + bubbleHeight / 2 - bubbleReveal, 320, bubbleReveal << 1);
				// the map name is written vertically, one character per line
				if (label.length() == 2) {
					StoryScene.drawOutlinedString(g, label.charAt(0) + "", bubbleX - 3 + 8, 50, 16777215, 0);
					StoryScene.drawOutlinedString(g, label.charAt(1) + "", bubbleX - 3 + 8, 75, 16777215, 0);
				} else if (label.length() == 3) {
					StoryScene.drawOutlinedString(g, label.charAt(0) + "", bubbleX - 3 + 8, 40, 16777215, 0);
					StoryScene.drawOutlinedString(g, label.charAt(1) + "", bubbleX - 3 + 8, 65, 16777215, 0); 
					StoryScene.drawOutlinedString(g, label.charAt(2) + "", bubbleX - 3 + 8, 90, 16777215, 0);
				} else if (label.length() == 4) {
					StoryScene.drawOutlinedString(g, label.charAt(0) + "", bubbleX - 3 + 8, 25, 16777215, 0); 
					StoryScene.drawOutlinedString(g, label.charAt(1) + "", bubbleX - 3 + 8, 50, 16777215, 0); 
					StoryScene.drawOutlinedString(g, label.charAt(2) + "", bubbleX - 3 + 8, 75, 16777215, 0); 
					StoryScene.drawOutlinedString(g, label.charAt(3) + "", bubbleX - 3 + 8, 100, 16777215, 0); 
				} else if (label.length() == 5) {
					StoryScene.drawOutlinedString(g, label.charAt(0) + "", bubbleX - 3 + 8, 20, 16777215, 0); 
					StoryScene.drawOutlinedString(g, label.charAt(1) + "", bubbleX - 3 + 8, 45, 16777215, 0); 
					StoryScene.drawOutlinedString(g, label.charAt(2) + "", bubbleX - 3 + 8, 70, 16777215, 0); 
					StoryScene.drawOutlinedString(g, label.charAt(3) + "", bubbleX - 3 + 8, 95, 16777215, 0); 
					StoryScene.drawOutlinedString(g, label.charAt(4) + "", bubbleX - 3 + 8, 120, 16777215, 0);
				} else if (label.length() == 6) {
					StoryScene.drawOutlinedString(g, label.charAt(0) + "", bubbleX - 3 + 8, 18, 16777215, 0); 
					StoryScene.drawOutlinedString(g, label.charAt(1) + "", bubbleX - 3 + 8, 43, 16777215, 0); 
					StoryScene.drawOutlinedString(g, label.charAt(2) + "", bubbleX - 3 + 8, 68, 16777215, 0); 
					StoryScene.drawOutlinedString(g, label.charAt(3) + "", bubbleX - 3 + 8, 93, 16777215, 0); 
					StoryScene.drawOutlinedString(g, label.charAt(4) + "", bubbleX - 3 + 8, 118, 16777215, 0); 
					StoryScene.drawOutlinedString(g, label.charAt(5) + "", bubbleX - 3 + 8, 143, 16777215, 0);
				}
				g.setClip(0, 0, 320, 240);
		}
		if (GameState.inBattle) {
				// Flashes white on frames 1 and 3, then narrows black bars toward a band around
				// the player's y minus 10: 56 pixels each side on frame 5, 16 on frames 6-13, 2 on
				// frame 14, then full black.
				if ((fadeFrame == 1) || (fadeFrame == 3)) {
					g.setColor(16777215); 
					g.fillRect(0, 0, 320, 240);
				}
				int centY = GameState.player.y - 10; 
				g.setColor(0);
				if (fadeFrame == 5) { 
					g.fillRect(0, 0, 320, centY - 16 - 40); 
					g.fillRect(0, centY + 16 + 40, 320, 240 - centY - 16 - 40); }
				if ((fadeFrame > 5) && (fadeFrame < 14)) { 
					g.fillRect(0, 0, 320, centY - 16); 
					g.fillRect(0, centY + 16, 320, 240 - centY - 16); }
				if (fadeFrame == 14) { 
					g.fillRect(0, 0, 320, centY - 2); 
					g.fillRect(0, centY + 2, 320, 240 - centY - 2); }
				if (fadeFrame > 14) { 
					g.fillRect(0, 0, 320, 240); }
				fadeFrame += 1;
				// After frame 40 the counter resets and the screen is replaced by a loading screen
				// for TitleScene.
				if (fadeFrame > 40) {
					fadeFrame = 0;
					GameScreen.setScreen(new LoadingScreen(new TitleScene(GameScreen.getScreen())));
				}
		}
		if (GameState.flags[126]) { 
			g.setColor(255, 255, 255); 
			g.drawString("天地灵宝--洛书", 160, 120, 17); }
		if (GameState.flags[127]) { 
			g.setColor(255, 255, 255); 
			g.drawString("天地灵宝--龙珠", 160, 120, 17); }
		AnimatedSprite sprite;
		if (GameState.flags[141]) {
			// A new sprite is built, updated once and drawn at (160, 90) above the caption on each
			// render while flag 141 is set.
			sprite = new AnimatedSprite(Assets.spriteDefs[149]); 
			sprite.setPosition(160, 90); 
			sprite.update(); 
			sprite.draw(g);
			g.setColor(255, 255, 255); 
			g.drawString("仙草", 160, 120, 17);
		}
		if (GameState.flags[144]) {
			sprite = new AnimatedSprite(Assets.spriteDefs[136]); 
			sprite.setPosition(180, 240); 
			sprite.update(); 
			sprite.draw(g);
		}
		g.setColor(255, 255, 255);
		// Two 54x20 hint regions stacked in one image, drawn with anchor 33 (BOTTOM|HCENTER) at x
		// 114 and 204; the softkey images are anchored to the bottom-right and bottom-left
		// corners.
		g.drawRegion(hintImage, 0, 0, 54, 20, 0, 114, 240, 33);
		g.drawRegion(hintImage, 0, 20, 54, 20, 0, 204, 240, 33);
		g.drawImage(rightSoftkeyImage, 320, 240, 40);
		g.drawImage(leftSoftkeyImage, 0, 240, 36);
	}
	
}
