package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleScene implements Renderable
{
	/**
	 * Slots are checked for x > 0, which serves as the "still alive" test when picking a default
	 * target.
	 */
	private Combatant[] enemies;
	private int phase;
	private int level;
	private Combatant selectedUnit;
	private MapData selectedItem;
	private Vector cellList;

	private Vector listItems;
	private int targetIndex;

	private byte phase2;

	private ScrollingText descPanel;
	private ScrollingText bubble;

	private RecordData battleConfig;

	private Image iconImage2;

	private boolean confirmed;

	private AnimatedSprite action;

	private Image auxImage;

	private int[] actorSpeeds;

	private Combatant player;
	private FightMenu actionPanel; 

	private Image frameImage; 
	private Image iconImage;
	private Image critImage2;
	private Image hpBarImage;
	private Image barFrame;

	private ScrollingText bossSprite;
	private byte subState;
	private Image buttonPressed;
	private Image buttonHover;
	private int panelX;
	private int panelY;
	private int columnCount;
	private int gridRows;

	private Image backgroundImage3;

	private Combatant[] units;
	private int cursorRow2;
	private int cursorIndex;
	private int cellCount;

	private int cursorPos;
	private int goldSpent;
	private Image goldIcon;

	/**
	 * A state number requested for the next frame. 20 is set on cancel and when a transformation
	 * finishes.
	 */
	private int nextState;

	private void updateCursor() {
		int pageSize = columnCount * gridRows;
		// Rows beyond one page: whole rows needed minus visible rows. With 8 columns and 5 rows,
		// 45 items give 6 - 5 = 1; 13 items give -3.
		int maxScroll = cellList.size() / columnCount + (cellList.size() % columnCount > 0 ? 1 : 0) - gridRows;
		int[] entry;
		// cellCount is a sub-step. 0 means browsing the grid, and 1 means an item was picked and
		// its default target still needs resolving.
		if (cellCount == 0) {
			if (KeyState.consumeKey(1028)) {
				// A list longer than one page scrolls by a row when the cursor crosses the top
				// edge. The cursor stays in the same column.
				if (cellList.size() > pageSize) {
					cursorIndex -= columnCount;
					if (cursorIndex < 0) {
						if (cursorRow2 > 0)
							cursorRow2--;
						cursorIndex += columnCount;
					}
				} else {
					cursorIndex -= columnCount;
					if (cursorIndex < 0)
						cursorIndex += columnCount;
				}
			} else if (KeyState.consumeKey(2304)) {
				if (cellList.size() > pageSize) {
					cursorIndex += columnCount;
					if (cursorIndex > pageSize - 1) {
						if (cursorRow2 < maxScroll)
							cursorRow2++;
						cursorIndex -= columnCount;
					}
				} else {
					cursorIndex += columnCount;
					if (cursorIndex > pageSize - 1)
						cursorIndex -= columnCount;
				}
			} else if (KeyState.consumeKey(4112)) {
				if (cellList.size() > pageSize) {
					cursorIndex--;
					if (cursorIndex < 0)
						if (cursorRow2 > 0) {
							cursorRow2--;
							cursorIndex = columnCount - 1;
						} else {
							cursorIndex = 0;
						}
				}
				else {
					cursorIndex--;
					if (cursorIndex < 0)
						cursorIndex = 0;
				}
			} else if (KeyState.consumeKey(8256)) {
				if (cellList.size() > pageSize) {
					cursorIndex++;
					if (cursorIndex > pageSize - 1)
						if (cursorRow2 < maxScroll) {
							cursorRow2++;
							cursorIndex = pageSize - columnCount;
						} else {
							cursorIndex = pageSize - 1;
						}
				}
				else {
					cursorIndex++;
					if (cursorIndex > pageSize - 1)
						cursorIndex = pageSize - 1;
				}
			} else if (KeyState.consumeKey(49184)) {
				// Only an occupied cell can be chosen, so empty cells past the list end do
				// nothing.
				if (cursorIndex + cursorRow2 * columnCount < cellList.size()) {
					entry = (int[])cellList.elementAt(cursorIndex + cursorRow2 * columnCount);
					selectedItem = Assets.maps[entry[0]];
					if (selectedItem.effectId == -1) {
						action = null;
					} else {
						action = new AnimatedSprite(Assets.animations[27]);
						action.setMode(-1);
					}
					cellCount = 1;
				}
			} else if (KeyState.consumeKey(65536)) {
				// Cancel returns before the text refresh below, so both panels stay cleared.
				cursorRow2 = 0;
				cursorIndex = 0;
				bossSprite.setText("");
				descPanel.setText("");
				selectedUnit = player;
				nextState = 20;
				return;
			}
		} else if (cellCount == 1) {
			// pick the default target for the chosen item
			if ((selectedItem.type & 0xF0) == 16 || (selectedItem.type & 0xF0) == 32)
				switch (selectedItem.type & 0xF) {
					case 4:
						// Picks the first enemy with x > 0. If none qualifies, targetIndex keeps
						// its old value.
						for (int i = 0; i < this.enemies.length; i++) {
							if ((this.enemies[i]).x > 0) {
								this.targetIndex = i;
								break;
							}
						}
						break;
					case 3:
						this.targetIndex = -1;
						// When ints[17] is 1, the item needs an active unit. Having none aborts
						// into state 23 with phase2 = 2.
						if (selectedItem.ints[17] == 1) {
							for (int i = 0; i < this.units.length; i++) {
								if ((this.units[i]).active) {
									this.targetIndex = i;
									break;
								}
							}
							if (this.targetIndex == -1) {
								this.confirmed = false;
								this.phase2 = 2; setState(23);
								return;
							}
						}
						break;
					case 2:
						this.targetIndex = -1;
						if (selectedItem.ints[17] == 1) {
							for (int i = 0; i < this.units.length; i++) {
								if ((this.units[i]).active) {
									this.targetIndex = i;
									break;
								}
							}
							if (this.targetIndex != -1)
								this.selectedUnit = this.units[this.targetIndex];
							if (this.targetIndex == -1) {
								this.confirmed = false;
								this.phase2 = 2; setState(23);
								return;
							}
						} else {
							for (int i = 0; i < this.units.length; i++) {
								if ((this.units[i]).x > 0) {
									this.targetIndex = i;
									break;
								}
							}
							if (this.targetIndex != -1)
								this.selectedUnit = this.units[this.targetIndex];
						}
						break;
				}
			FightMenu menu;
			(menu = this.actionPanel).visible = false;
			setState(15);
			cellCount = 0;
		}
		// The text panels follow the cell under the cursor and are cleared on an empty cell.
		entry = null;
		if (cursorIndex + cursorRow2 * columnCount < cellList.size())
			entry = (int[])cellList.elementAt(cursorIndex + cursorRow2 * columnCount);
		if (cursorIndex + cursorRow2 * columnCount < cellList.size()) {
			System.out.println("1-----------------------1");
			bossSprite.updateText(Assets.maps[entry[0]].text);
			descPanel.updateText(Assets.maps[entry[0]].name);
		} else {
			System.out.println("2-----------------------2");
			bossSprite.setText("");
			descPanel.setText("");
		}
	}

	private void buildItemList() {
		cellList.removeAllElements();
		int[] entry;
		for (int i = 0; i < GameState.itemCounts.length; i++) {
			// Only owned items with ints[8] equal to 0 or 4 are listed. Each entry is {map index,
			// count}.
			if (GameState.itemCounts[i] > 0 && (Assets.maps[i].ints[8] == 0 || Assets.maps[i].ints[8] == 4)) {
				entry = new int[2];
				entry[0] = i;
				entry[1] = GameState.itemCounts[i];
				cellList.addElement(entry);
			}
		}
	}

	private void drawPanel(Graphics graphics) { drawFrame(graphics, panelX, panelY + 18, 176, 190);

		graphics.setColor(22, 32, 34);
		graphics.fillRect(panelX + 5, panelY + 23, 165, 179);
		graphics.setColor(49, 68, 66);
		graphics.fillRect(panelX + 5, panelY + 23, 165, 114);
		graphics.setColor(71, 118, 82);
		graphics.drawRect(panelX + 5, panelY + 23, 165, 179);
		graphics.drawRect(panelX + 5, panelY + 137, 165, 51);
		graphics.setColor(22, 32, 34);
		graphics.fillRect(panelX + 8, panelY + 38, 152, 95);
		graphics.setColor(71, 118, 82); int j;
		// An 8 x 5 frame of 19-pixel cells. It uses the same stride as the icons drawn in
		// drawItemGrid.
		for (int i = 0; i < 8; i++)
			for (j = 0; j < 5; j++)
				graphics.drawRect(panelX + 8 + i * 19, panelY + 38 + j * 19, 19, 19);
	}

	private void drawItemGrid(Graphics graphics) {
		int pageSize = columnCount * gridRows;
		for (int i = 0; i < pageSize; i++) {
			if (i + cursorRow2 * columnCount < this.cellList.size()) {
				int[] entry = (int[])this.cellList.elementAt(i + cursorRow2 * this.columnCount);
				graphics.drawImage(MediaLoader.getImage(4, Assets.maps[entry[0]].index), panelX + 9 + i % columnCount * 19, panelY + 39 + i / columnCount * 19, 20);
				GraphicsUtil.drawCenteredNumber(graphics, this.barFrame, GameState.itemCounts[entry[0]], panelX + 26 + i % columnCount * 19, panelY + 50 + i / columnCount * 19, 24, 0);
			}
		} 
		// The +4 keeps the divisor at least 4, even when everything fits on one page. For example,
		// a range of 1 becomes 5, and scrollIndex 3 puts the thumb 3 * 75 / 5 = 45 px down.
		int scrollRange = this.cellList.size() / columnCount + ((this.cellList.size() % columnCount > 0) ? 1 : 0) - this.gridRows;
		if (scrollRange < 0)
			scrollRange = 0;
		scrollRange += 4;
		// cursorIndex / 8 counts the cursor's row within the page, assuming 8 columns.
		int scrollIndex = this.cursorRow2 + this.cursorIndex / 8;
		graphics.drawImage(this.critImage2, panelX + 162, panelY + 38, 20);
		graphics.drawImage(this.hpBarImage, panelX + 162, panelY + 46 + scrollIndex * 75 / scrollRange, 20);
	}

	private void updateTransform() {
		System.out.println("变身================================");
		if (this.player.locked) {
			// Levels 0 to 3 choose the config. Any other level leaves battleConfig unchanged.
			if (this.player.level == 0) {
				this.battleConfig = Assets.items[14];
			} else if (this.player.level == 1 || this.player.level == 3) {
				this.battleConfig = Assets.items[13];
			} else if (this.player.level == 2) {
				this.battleConfig = Assets.items[15];
			} 
			this.level = 0;
			this.action = new AnimatedSprite(Assets.animations[this.battleConfig.depth]);
			this.action.setMode(-1);
			if ((this.battleConfig.kind & 0xF0) == 16 || (this.battleConfig.kind & 0xF0) == 32) {
				switch (this.battleConfig.kind & 0xF) {
					case 4:
						// Unlike item targeting, there is no break here, so the last enemy with x
						// > 0 is chosen.
						for (int i = 0; i < this.enemies.length; i++) {
							if ((this.enemies[i]).x > 0)
								this.targetIndex = i; 
						} 
						this.bubble.setText((this.enemies[this.targetIndex]).name);
						break;
					case 3:
						this.targetIndex = -1;
						if (this.battleConfig.values[14] != 0) {
							for (int i = 0; i < this.units.length; i++) {
								if ((this.units[i]).active)
									this.targetIndex = i; 
							} 
							if (this.targetIndex == -1) {
								this.phase2 = 2; setState(23);
								return;
							} 
						} 
						break;
					case 2:
						for (int i = 0; i < this.units.length; i++) {
							if ((this.units[i]).x > 0)
								this.targetIndex = i;
						}
						break;
				}
			}
			FightMenu menu;
			(menu = this.actionPanel).visible = false;
			this.confirmed = false;
			setState(8);
			return;
		} 
		// not transformed yet: play the transition animation, then switch to the final one
		if (this.goldSpent == 0) {
			// The position is copied so the replacement sprite appears where the old one stood.
			int px = this.player.machine.getX();
			int py = this.player.machine.getY();
			System.out.println("x = " + px);
			System.out.println("y = " + py);
			this.player.machine = this.player.spare;
			this.player.machine.player.forceFrame(0);
			this.player.machine.setPosition(px, py);
			this.goldSpent = 1;
		} else if (this.goldSpent == 1) {
			if (this.player.machine.player.currentFrame() == this.player.machine.player.frameTotal() - 1) {
				int px = this.player.machine.getX();
				int py = this.player.machine.getY();
				this.player.machine = this.player.anchor;
				this.player.machine.player.forceFrame(0);
				this.player.machine.setPosition(px, py);
				this.goldSpent = 2;
			} 
		} else if (this.goldSpent == 2) {
			this.player.locked = true;
			this.goldSpent = 0;
			this.nextState = 20;
		} 
	}

	private void drawSecondGrid(Graphics graphics) {
		int pageSize = columnCount * gridRows;
		for (int i = 0; i < pageSize; i++) {
			if (i + cursorRow2 * columnCount < this.listItems.size()) {
				int[] entry = (int[])this.listItems.elementAt(i + cursorRow2 * this.columnCount);
				graphics.drawImage(MediaLoader.getImage(4, Assets.maps[entry[0]].index), panelX + 9 + i % columnCount * 19, panelY + 39 + i / columnCount * 19, 20);
			} 
		} 
		int scrollRange = this.listItems.size() / columnCount + ((this.listItems.size() % columnCount > 0) ? 1 : 0) - this.gridRows;
		if (scrollRange < 0)
			scrollRange = 0;
		scrollRange += 4;
		// cursorPos plays the role that cursorIndex plays in drawItemGrid, for the listItems grid.
		int scrollIndex = this.cursorRow2 + this.cursorPos / 8;
		graphics.drawImage(this.goldIcon, panelX + 53, panelY + 190, 20);
		graphics.setColor(255, 255, 0);
		GraphicsUtil.drawRightAlignedNumber(graphics, this.buttonHover, GameState.gold, panelX + 120, panelY + 192, 24, 0);
		graphics.drawImage(this.critImage2, panelX + 162, panelY + 38, 20);
		graphics.drawImage(this.hpBarImage, panelX + 162, panelY + 46 + scrollIndex * 75 / scrollRange, 20);
	}
}
