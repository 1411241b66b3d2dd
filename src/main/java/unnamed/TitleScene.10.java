package unnamed;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

 public final class TitleScene
   implements Renderable
 {
   public static ClearableSlots gameFlags;
   private int phase;
   private Combatant player;
   private Combatant selectedUnit;
   private int targetIndex;
   private Combatant[] units;
   private Combatant[] enemies;
   private FightMenu actionPanel;
   private Image attackIcon;
   private Image frameImage;
   private Image iconImage;
   private Image dodgeImage;
   private Image iconImage2;
   private Image goldIcon;
   private Image cursorImage;
   private String statusText;
   private Image backgroundImage;
   private Image shadowImage;
   private int[] actorSpeeds;
   private int[] comboValues;
   private int cellCount2;
   private boolean actionEnded;
   private byte phase2;
   private boolean escaped;
   private ScrollingText bubble;
   private BoxDrawer actionTable;
   private Billboard effectLayer;
   private boolean confirmed;
   private int[] rowOrder = {1, 0, 2, 3};
   private int[] hitChance = {20, 85, 20, 0};
   private int[] evadeChance = {20, 20, 20, 20};
   private Skill skillData;
   private int skillLevel;
   private AnimatedSprite action;
   private Vector[] actorQueues;
   private int[] cooldowns;
   private boolean[] isPlayerTurn;
   private Image critImage;
   private Image selectImage;
   private ScrollingText descPanel;
   private ScrollingText bossSprite;
   private Image backgroundImage2;
   private Image critImage2;
   private Image hpBarImage;
   private Image gameSelectImage;
   private Image enemyHpImage;
   private Image barFrame;
   private Image[] icons;
   private Image barFillA;
   private Image armorImage;
   private Image barFillC;
   private Image barEnd;
   private int menuWidth;
   private Image dodgeImage2;
   private Image buttonHover;
   private Image[] frameImages;
   private Image auxImage;
   private Image[] effectImages;
   private int newState;
   private int[] actorIdxMap;
   private int[] enemyIdxMap;
   private static int baseX;
   private static int baseY;
   private int[] startX;
   private int[] startY;
   private Image backgroundImage3;
   private boolean[] actorSelected;
   private int animDelay;
   private Random random;
   private int[][] hitMap;
   private int[][] gridMap;
   private int panelX;
   private int panelY;
   private int animCount;
   private int cursorRow;
   private int cellCount;
 
   /**
    * Builds the whole fight scene: particle tables, images, player and enemy combatants, menus and
    * backdrop. LoadingScreen.percent is raised along the way and ends at 100 before the last menu
    * images load. animDelay must be 0 on entry, because it is only incremented here.
    */
   public final void hide()
   {
     // 40 rows of 6 values. Column 0 is 0..239, column 1 is 241..319 (the remainder of nextInt() %
     // 40 runs from -39 to 39), column 2 is -4..4 because it has no abs, column 3 is 1..5, column
     // 4 is 0..1 and column 5 is 0..2.
     this.gridMap = new int[40][6];
     for (int i = 0; i < this.gridMap.length; i++)
     {
       this.gridMap[i][0] = Math.abs(this.random.nextInt() % 240);
       this.gridMap[i][1] = (this.random.nextInt() % 40 + 280);
       this.gridMap[i][2] = (this.random.nextInt() % 5);
       this.gridMap[i][3] = (Math.abs(this.random.nextInt() % 5) + 1);
       this.gridMap[i][4] = Math.abs(this.random.nextInt() % 2);
       this.gridMap[i][5] = Math.abs(this.random.nextInt() % 3);
     }
     // Column 0 is 141..339, column 1 is 0..239, column 2 is 10..29, column 3 is 20..39 and column
     // 4 is 0..2.
     this.hitMap = new int[40][5];
     for (int i = 0; i < this.hitMap.length; i++)
     {
       this.hitMap[i][0] = (this.random.nextInt() % 100 + 240);
       this.hitMap[i][1] = Math.abs(this.random.nextInt() % 240);
       this.hitMap[i][2] = (Math.abs(this.random.nextInt() % 20) + 10);
       this.hitMap[i][3] = (Math.abs(this.random.nextInt() % 20) + 20);
       this.hitMap[i][4] = Math.abs(this.random.nextInt() % 3);
     }
     this.enemyHpImage = ResourceLoader.loadImage("/fight/enemyHP.png");
     this.auxImage = ResourceLoader.loadImage("/fight/kuang.png");
     this.frameImages = new Image[4];
     for (int i = 0; i < this.frameImages.length; i++) {
       this.frameImages[i] = ResourceLoader.loadImage("/fight/head" + (i + 1) + ".png");
     }
     this.effectImages = new Image[3];
     this.effectImages[0] = ResourceLoader.loadImage("/fight/fightHead0.png");
     this.effectImages[1] = ResourceLoader.loadImage("/fight/fightHead1.png");
     this.effectImages[2] = ResourceLoader.loadImage("/fight/fightHead2.png");
     this.critImage = ResourceLoader.loadImage("/fight/baoji.png");
     ResourceLoader.loadImage("/fight/black.png");
     this.selectImage = ResourceLoader.loadImage("/fight/select.png");
 
     ResourceLoader.loadImage("/common/numbg.png");
     this.dodgeImage2 = ResourceLoader.loadImage("/gamemenu/num1.png");
     this.buttonHover = ResourceLoader.loadImage("/gamemenu/gameMenu2.png");
 
     LoadingScreen.percent = 0;
     loadPlayers();
 
     ResourceLoader.loadImage("/gamemenu/light.png");
     this.barFillA = ResourceLoader.loadImage("/fight/hp1.png");
     this.armorImage = ResourceLoader.loadImage("/fight/mp1.png");
     this.barFillC = ResourceLoader.loadImage("/gamemenu/exp.png");
     this.barEnd = ResourceLoader.loadImage("/common/menuExpSemi.png");
     // menuWidth must be set before this point, since it sizes the array. drawSkillPanel reads
     // icons[13] and icons[14], so it needs at least 15.
     this.icons = new Image[this.menuWidth];
     for (int i = 0; i < this.icons.length; i++) {
       this.icons[i] = ResourceLoader.loadImage("/string/" + (i + 1) + ".png");
     }
     LoadingScreen.percent = 5;
     loadFightData();
     LoadingScreen.percent = 10;
     this.actionTable = new BoxDrawer();
     this.attackIcon = ResourceLoader.loadImage("/fight/map_choose.png");
     this.frameImage = ResourceLoader.loadImage("/common/num03.png");
 
     this.iconImage = ResourceLoader.loadImage("/common/num04.png");
     this.dodgeImage = ResourceLoader.loadImage("/common/num02.png");
     ResourceLoader.loadImage("/common/num06.png");
     LoadingScreen.percent = 20;
     LoadingScreen.percent = 30;
     this.cursorImage = ResourceLoader.loadImage("/common/num08.png");
     this.backgroundImage = ResourceLoader.loadImage("/common/combalwords.png");
     LoadingScreen.percent = 40;
     ResourceLoader.loadImage("/common/num09.png");
     ResourceLoader.loadImage("/common/num10.png");
     ResourceLoader.loadImage("/fight/gang.png");
     this.shadowImage = ResourceLoader.loadImage("/fight/shadow.png");
     this.iconImage2 = ResourceLoader.loadImage("/common/numbg.png");
     this.goldIcon = ResourceLoader.loadImage("/gamemenu/gold.png");
     ResourceLoader.loadImage("/fight/selectPlayer.png");
     ResourceLoader.loadImage("/common/menuExpNum.png");
     LoadingScreen.percent = 50;
     this.bubble = new ScrollingText(2, 2, 200, 25);
     this.actorSelected = new boolean[this.units.length];
     this.actorQueues = new Vector[this.units.length];
     this.actorSpeeds = new int[this.units.length];
     LoadingScreen.percent = 55;
     // Recruited units are packed to the front of units, and animDelay is the next packed slot.
     // Position comes from startX[i] of the loop index, not the packed slot. The first recruited
     // unit gets speed 20 and every later one 40.
     for (int i = 0; i < this.units.length; i++)
     {
       if (GameState.recruited[this.units[i].level])
       {
         System.out.println("player[i].id = " + this.units[i].level);
         this.units[this.animDelay].mode = 0;
 
         this.units[this.animDelay].name = GameState.unitStates[this.units[this.animDelay].level].name;
         this.units[this.animDelay].startX = (baseX + this.startX[i]);
         this.units[this.animDelay].startY = (baseY + this.startY[i]);
         this.units[this.animDelay].machine = new AnimatedSprite(
           Assets.animations[this.actorIdxMap[this.units[this.animDelay].level]]);
         if (this.units[i].level == 0)
         {
           this.units[this.animDelay].spare = new AnimatedSprite(Assets.animations[109]);
           this.units[this.animDelay].anchor = new AnimatedSprite(Assets.animations[110]);
         }
         else if ((this.units[i].level == 1) || (this.units[i].level == 3))
         {
           this.units[this.animDelay].spare = new AnimatedSprite(Assets.animations[113]);
           this.units[this.animDelay].anchor = new AnimatedSprite(Assets.animations[114]);
         }
         else if (this.units[i].level == 2)
         {
           this.units[this.animDelay].spare = new AnimatedSprite(Assets.animations[111]);
           this.units[this.animDelay].anchor = new AnimatedSprite(Assets.animations[112]);
         }
         // Marks this animation id as in use in the shared flag table.
         gameFlags.active[Assets.animations[this.actorIdxMap[this.units[this.animDelay].level]].id] = true;
 
         this.units[this.animDelay].move();
         this.units[this.animDelay].loadStats(
           GameState.unitStates[this.units[this.animDelay].level].getStatsOrCurrent());
         this.units[this.animDelay].init();
         GameState.unitStates[this.units[this.animDelay].level].computeFlags();
         this.units[this.animDelay].slots = GameState.unitStates[this.units[this.animDelay].level].flagBytes;
         // Progress is integer-divided on each step. With 4 units the unconditional part below
         // adds 1, 3, 5 and 7. The absolute value set afterwards hides any overshoot.
         LoadingScreen.percent += 8 * (i + 1) / this.units.length;
         if (this.animDelay == 0) {
           this.actorSpeeds[this.animDelay] = 20;
         } else {
           this.actorSpeeds[this.animDelay] = 40;
         }
         this.animDelay += 1;
       }
       LoadingScreen.percent += 7 * (i + 1) / this.units.length;
     }
     LoadingScreen.percent = 70;
     this.comboValues = new int[this.enemies.length];
     for (int i = 0; i < this.enemies.length; i++)
     {
       this.enemies[i].mode = 1;
       this.enemies[i].name = Assets.unitTemplates[this.enemies[i].level].index;
       // Enemies mirror the player offsets around baseX, so startX and startY must have at least
       // as many entries as enemies.
       this.enemies[i].startX = (baseX - this.startX[i]);
       this.enemies[i].startY = (baseY + this.startY[i]);
       this.enemies[i].machine = new AnimatedSprite(
         Assets.animations[this.enemyIdxMap[this.enemies[i].level]]);
       gameFlags.active[Assets.animations[this.enemyIdxMap[this.enemies[i].level]].id] = true;
 
       this.enemies[i].move();
       this.enemies[i].loadStats(
         Assets.unitTemplates[this.enemies[i].level].flagBytes);
       // y is cleared after loadStats, so it does not keep a loaded value.
       this.enemies[i].y = 0;
       this.enemies[i].init();
       // Faces the enemy the other way from the players.
       this.enemies[i].machine.direction = 1;
       this.enemies[i].slots = Assets.unitTemplates[this.enemies[i].level].name;
       LoadingScreen.percent += 10 * (i + 1) / this.enemies.length;
       // The first enemy gets 20 and every other one 40, matching the player speeds.
       if (i == 0) {
         this.comboValues[i] = 20;
       } else {
         this.comboValues[i] = 40;
       }
       LoadingScreen.percent += 10 * (i + 1) / this.enemies.length;
     }
     LoadingScreen.percent = 90;
     this.actionPanel = new FightMenu();
     this.actionPanel.visible = false;
     LoadingScreen.percent = 93;
     // Phase 2 uses a fixed media image. Every other phase reads its backdrop from chunk `phase`
     // of media path 1.
     switch (this.phase)
     {
     case 2:
       this.backgroundImage3 = MediaLoader.getImage(0, 101);
       break;
     default:
       byte[] data = MediaLoader.readChunk(MediaLoader.mediaPaths[1], this.phase);
       this.backgroundImage3 = Image.createImage(data, 0, data.length);
     }
     LoadingScreen.percent = 95;
     pickTargets(this.cooldowns, this.isPlayerTurn);
     this.newState = -1;
     this.effectLayer = new Billboard(100, 80, 20, this.rowOrder, this.hitChance, this.evadeChance, this.iconImage2);
     LoadingScreen.percent = 100;
     this.backgroundImage2 = ResourceLoader.loadImage("/gamemenu/kuang.png");
     this.critImage2 = ResourceLoader.loadImage("/gamemenu/move0.png");
     this.hpBarImage = ResourceLoader.loadImage("/gamemenu/move1.png");
     this.gameSelectImage = ResourceLoader.loadImage("/gamemenu/select.png");
     this.barFrame = ResourceLoader.loadImage("/gamemenu/num0.png");
     this.descPanel = new ScrollingText(80, 180, 160, 24);
     this.bossSprite = new ScrollingText(80, 156, 160, 24);
     this.descPanel.left = 80;
     this.descPanel.top = 180;
     this.descPanel.width = 160;
     this.descPanel.height = 24;
     this.bossSprite.left = 80;
     this.bossSprite.top = 156;
     this.bossSprite.width = 160;
     this.bossSprite.height = 24;
   }
 
   /**
    * Draws the skill list. Up to 4 rows are shown, 22 px apart, starting at scroll offset
    * animCount. animCount + max must not exceed the inventory size, or get() fails.
    */
   private void drawSkillPanel(Graphics g)
   {
     drawFrame(g, this.panelX, this.panelY + 18, 176, 190);
     g.setColor(22, 32, 34);
     g.fillRect(this.panelX + 5, this.panelY + 23, 165, 179);
     g.setColor(71, 118, 82);
     g.drawRect(this.panelX + 5, this.panelY + 39, 165, 163);
     g.drawRect(this.panelX + 5, this.panelY + 23, 165, 179);
     g.drawRect(this.panelX + 5, this.panelY + 137, 165, 51);
     int max;
     if (GameState.unitStates[this.player.level].inventory.size() < 4) {
       max = GameState.unitStates[this.player.level].inventory.size();
     } else {
       max = 4;
     }
     System.out.println("GlobalControl.game_Actors[role_select].skill.size() = " + GameState.unitStates[this.player.level].inventory.size());
     System.out.println("max = " + max);
     for (int i = this.animCount; i < this.animCount + max; i++)
     {
       int[] record = (int[])GameState.unitStates[this.player.level].inventory.get(i);
       g.setColor(134, 137, 113);
       g.drawRect(this.panelX + 13, this.panelY + 49 + (i - this.animCount) * 22, 19, 19);
       g.drawImage(MediaLoader.getImage(4, Assets.records[record[0]].width), this.panelX + 14, this.panelY + 50 + (i - this.animCount) * 22, 20);
       g.setColor(255, 255, 255);
       g.drawString(Assets.records[record[0]].label, this.panelX + 32, this.panelY + 48 + (i - this.animCount) * 22, 20);
       // record[1] is stored zero-based and shown as one-based before the level suffix.
       g.drawString(new StringBuffer().append("").append(record[1] + 1).append("级").toString(), this.panelX + 130, this.panelY + 48 + (i - this.animCount) * 22, 20);
     }
     // Divisor for the scrollbar thumb. A one-entry list gives 0, which is raised to 1 to avoid
     // dividing by zero. With 9 entries and sel 4, the thumb sits at 46 + 4*75/8 = 46 + 37.
     int lis = GameState.unitStates[this.player.level].inventory.size() - 1;
     if (lis == 0) {
       lis = 1;
     }
     int sel = this.animCount + this.cursorRow;
     g.drawImage(this.critImage2, this.panelX + 162, this.panelY + 38, 20);
     g.drawImage(this.hpBarImage, this.panelX + 162, this.panelY + 46 + sel * 75 / lis, 20);
     g.drawRegion(this.gameSelectImage, 0, 0, 19, 18, 0, this.panelX + 22, this.panelY + 55 + this.cursorRow * 22, 20);
     this.descPanel.drawText(g, 16777215);
     this.bossSprite.drawText(g, 768267);
     g.drawImage(this.icons[13], this.panelX + 9, this.panelY + 189, 20);
     g.drawImage(this.icons[14], this.panelX + 166, this.panelY + 189, 24);
   }
 
   /**
    * Skill-menu input. Up and down scroll a 4-row window: cursorRow is 0..3 inside the window and
    * animCount is the window start. Both moves reload the selected skill, so the inventory must
    * not be empty.
    */
   private void handleInput()
   {
     if (KeyInput.keyTriggered(1028))
     {
       this.cursorRow -= 1;
       if (this.cursorRow < 0)
       {
         if (this.animCount > 0) {
           this.animCount -= 1;
         }
         this.cursorRow = 0;
       }
       int sel = this.cursorRow + this.animCount;
       this.skillData = Assets.records[((int[])GameState.unitStates[this.player.level].inventory.get(sel))[0]];
       this.skillLevel = ((int[])GameState.unitStates[this.player.level].inventory.get(sel))[1];
       this.bossSprite.setText(this.skillData.label);
       this.descPanel.setText(SkillDescriptions.getText(this.skillData.value, this.skillLevel));
     }
     else if (KeyInput.keyTriggered(2304))
     {
       this.cursorRow += 1;
       if (this.cursorRow > GameState.unitStates[this.player.level].inventory.size() - 1) {
         this.cursorRow = (GameState.unitStates[this.player.level].inventory.size() - 1);
       }
       // Past the last visible row, the window scrolls only if another entry exists. The cursor
       // then stays on row 3.
       if (this.cursorRow > 3)
       {
         if (this.cursorRow + this.animCount < GameState.unitStates[this.player.level].inventory.size()) {
           this.animCount += 1;
         }
         this.cursorRow = 3;
       }
       int sel = this.cursorRow + this.animCount;
       this.skillData = Assets.records[((int[])GameState.unitStates[this.player.level].inventory.get(sel))[0]];
       this.skillLevel = ((int[])GameState.unitStates[this.player.level].inventory.get(sel))[1];
       this.bossSprite.setText(this.skillData.label);
       this.descPanel.setText(SkillDescriptions.getText(this.skillData.value, this.skillLevel));
     }
     else if (KeyInput.keyTriggered(49184))
     {
       // The first entry bypasses the cost checks. It targets the first enemy with x above 0, and
       // targetIndex keeps its old value if none qualifies.
       if (this.animCount + this.cursorRow == 0)
       {
         if ((this.player.level == 1) && (GameState.eventFlags[339]))
         {
           for (int j = 0; j < this.enemies.length; j++)
           {
             if (this.enemies[j].x > 0)
             {
               this.targetIndex = j;
               break;
             }
           }
           this.newState = 2;
         }
         else
         {
           int enemyCounti = 0;
           for (Combatant enemie : this.enemies)
           {
             if (enemie.x > 0) {
               enemyCounti++;
             }
           }
           // actionEnded is set only when more than one enemy is still standing.
           if (enemyCounti > 1)
           {
             for (int j = 0; j < this.enemies.length; j++)
             {
               if (this.enemies[j].x > 0)
               {
                 this.targetIndex = j;
                 break;
               }
             }
             this.actionEnded = true;
             this.newState = 2;
           }
           else
           {
             for (int j = 0; j < this.enemies.length; j++)
             {
               if (this.enemies[j].x > 0)
               {
                 this.targetIndex = j;
                 break;
               }
             }
             this.newState = 2;
           }
         }
         return;
       }
       int sel = this.cursorRow + this.animCount;
       if (GameState.unitStates[this.player.level].inventory.size() > 0)
       {
         this.skillData = Assets.records[((int[])GameState.unitStates[this.player.level].inventory.get(sel))[0]];
         this.skillLevel = ((int[])GameState.unitStates[this.player.level].inventory.get(sel))[1];
         // depth -1 means the skill has no animation.
         if (this.skillData.depth == -1)
         {
           this.action = null;
         }
         else
         {
           if (((this.skillData.kind & 0xF) == 5) && (this.skillData.height == 0))
           {
             System.out.println("技能等级：" + this.skillLevel);
             this.action = new AnimatedSprite(Assets.animations[this.skillData.depth], true, this.enemies.length);
             if (this.player.level == 0)
             {
               System.out.println("设置技能等级");
               this.action.setFrame(this.skillLevel);
             }
           }
           else
           {
             this.action = new AnimatedSprite(Assets.animations[this.skillData.depth]);
             if (this.player.level == 0)
             {
               this.action.setFrame(this.skillLevel);
             }
           }
           // forceFrame(0) resets the frame, so for unit level 0 the skill level is applied again
           // afterwards.
           this.action.forceFrame(0);
           if (this.player.level == 0) {
             this.action.setFrame(this.skillLevel);
           }
           this.action.setMode(-1);
           this.action.direction = 0;
         }
         int costValue = 0;
         // Unit 2 with event 336 pays half cost. For example, values[1]=10, values[24]=4 at level
         // 2 gives (10+8)/2 = 9.
         if ((this.player.level == 2) && (GameState.eventFlags[336]))
         {
           costValue = (this.skillData.values[1] + this.skillData.values[24] * this.skillLevel) / 2;
         }
         else if (this.skillData.value == 3)
         {
           if (GameState.mp < this.skillData.values[25] + this.skillData.values[26] * this.skillLevel)
           {
             this.actionPanel.visible = false;
             this.confirmed = false;
             this.phase2 = 2;
             setState(24);
             return;
           }
         }
         else if (this.skillData.value == 11)
         {
           System.out.println("123");
           // Needs x of at least 30% of the first computed stat. For example, 200 gives 60; below
           // that the action is refused and leads to state 18.
           int expectedHP = GameState.unitStates[this.player.level].computeAllStats()[0] * 3 / 10;
           if (this.player.x < expectedHP)
           {
             System.out.println("1233456");
             this.escaped = false;
             this.actionPanel.visible = false;
             this.confirmed = false;
             this.phase2 = 2;
             setState(18);
             return;
           }
           costValue = 0;
         }
         else
         {
           costValue = this.skillData.values[1] + this.skillData.values[24] * this.skillLevel;
         }if (costValue <= this.player.y)
         {
           // A negative cost is refused when x is not above it.
           if ((costValue < 0) && (this.player.x <= costValue))
           {
             this.escaped = false;
             this.actionPanel.visible = false;
             this.confirmed = false;
             this.phase2 = 2;
             setState(18);
             return;
           }
           // Target preselection applies only when the high nibble is 16 or 32, and it is chosen
           // by the low nibble. Other kinds keep the previous targetIndex.
           if (((this.skillData.kind & 0xF0) == 16) || ((this.skillData.kind & 0xF0) == 32)) {
             switch (this.skillData.kind & 0xF)
             {
             case 3:
               this.targetIndex = -1;
               // Only when values[14] is nonzero does the skill need an active unit. If none is
               // found it goes to state 23 without setting confirmed or the panel.
               if (this.skillData.values[14] != 0)
               {
                 for (int i = 0; i < this.units.length; i++)
                 {
                   if (this.units[i].active)
                   {
                     this.targetIndex = i;
                     break;
                   }
                 }
                 if (this.targetIndex == -1)
                 {
                   this.phase2 = 2;
                   setState(23);
                   return;
                 }
               }
               break;
             case 2:
               for (int i = 0; i < this.units.length; i++)
               {
                 if (this.units[i].x > 0)
                 {
                   this.targetIndex = i;
                   break;
                 }
               }
               break;
             case 4:
               for (int i = 0; i < this.enemies.length; i++)
               {
                 if (this.enemies[i].x > 0)
                 {
                   this.targetIndex = i;
                   break;
                 }
               }
               // If no enemy has x above 0, this uses whatever targetIndex was left from before.
               this.bubble.setText(this.enemies[this.targetIndex].name);
             }
           }
           this.actionPanel.visible = false;
           this.confirmed = false;
           setState(8);
         }
         else
         {
           this.confirmed = false;
           this.escaped = true;
           this.phase2 = 2;
           this.actionPanel.visible = false;
           setState(18);
         }
       }
     }
     else if (KeyInput.keyTriggered(65536))
     {
       this.actionPanel.reset();
       this.newState = 20;
     }
   }
 
   // Fills the box and draws its border from 9x9 tiles
   private void drawFrame(Graphics g, int x, int y, int w, int h)
   {
     // The clip stops the extra tile from spilling out of the box.
     g.setClip(x, y, w, h);
     g.setColor(49, 68, 66);
     g.fillRect(x, y, w, h);
     // One tile more than fits, so the edge covers the whole side. For example, w=176 gives 20
     // tiles (180 px), and 4 px are clipped.
     int xxx = w / 9 + 1;
     int yyy = h / 9 + 1;
     for (int j = 0; j < xxx; j++) {
       g.drawRegion(this.backgroundImage2, 9, 0, 9, 9, 0, x + j * 9, y, 20);
     }
     for (int j = 0; j < xxx; j++) {
       g.drawRegion(this.backgroundImage2, 9, 18, 9, 9, 0, x + j * 9, y + h, 36);
     }
     for (int m = 0; m < yyy; m++) {
       g.drawRegion(this.backgroundImage2, 0, 9, 9, 9, 0, x, y + m * 9, 20);
     }
     for (int m = 0; m < yyy; m++) {
       g.drawRegion(this.backgroundImage2, 18, 9, 9, 9, 0, x + w, y + m * 9, 24);
     }
     // Corners are drawn last so they cover the ends of the edge runs.
     g.drawRegion(this.backgroundImage2, 0, 0, 9, 9, 0, x, y, 20);
     g.drawRegion(this.backgroundImage2, 18, 0, 9, 9, 0, x + w, y, 24);
     g.drawRegion(this.backgroundImage2, 0, 18, 9, 9, 0, x, y + h, 36);
     g.drawRegion(this.backgroundImage2, 18, 18, 9, 9, 0, x + w, y + h, 40);
     // Restores a full-screen clip, which assumes a 320x240 screen.
     g.setClip(0, 0, 320, 240);
   }
 }
