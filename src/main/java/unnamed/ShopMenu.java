/*
 * Runs a full-screen shop for buying and selling equipment or items with in-game gold, drawn over
 * a stored screenshot of the previous screen. hide() loads every image and creates both scrolling
 * text boxes, so it has to run before show() or draw(), which use them without null checks. show()
 * handles one frame of input and moves a state machine: category menu (0), buy/sell/back menu (1),
 * an 8x5 item grid (2), a confirm dialog (3), a result message (4), a billing panel (5) and a
 * billing-success message (6). draw() paints the panel that matches the same state, and
 * buildList() fills the shared shop Vector that the grid, the dialog and the trades all index
 * through cursor + scrollRow * columns. Trades change GameState gold, equipment slots and item
 * counts directly, then rebuild the list so the grid shows the new holdings.
 */
package unnamed;

import cn.com.garrevel.GameMIDlet;
import cn.com.garrevel.GameScreen;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopMenu implements Renderable {
    public static ImageData stock;
    /**
     * Screen handed to GameScreen.setScreen when the player backs out of the category menu or
     * picks its third entry.
     */
    private Renderable previousScreen;
    /**
     * Shop state: 0 category menu, 1 buy/sell/back menu, 2 item grid, 3 confirm dialog, 4 result
     * message, 5 billing in progress, 6 billing-success message.
     */
    private int state;
    // 0 = shop, 1 = paused
    private byte mode;
    /**
     * Top-left of the 176x208 main panel; 72 + 176 + 72 = 320 and 16 + 208 + 16 = 240, so the
     * panel sits centred on a 320x240 screen.
     */
    private int originX;
    private int originY;
    /**
     * Cell under the highlight, counted within the visible page from 0 to columns * rows - 1
     * (0..39). The list index is cursor + scrollRow * columns, so the cursor can sit on an empty
     * cell past the end of a short list.
     */
    private int cursor;
    /**
     * Current list, built by buildList(): each element is an int[] whose first element indexes
     * Assets.EQUIPMENT_CONST_DATA or Assets.items, depending on shopType.
     */
    private Vector shop;
    /**
     * Units in an item trade. Kept at 1 or more, capped at 99 when buying and at the owned count
     * when selling. Reset to 1 when leaving the dialog or the result message.
     */
    private int quantity;
    /**
     * Grid size 8x5 = 40 cells. drawBackground() draws 8 by 5 cells and drawShop() divides the
     * cursor by 8, both as fixed numbers, so these values have to stay in step with them.
     */
    private int columns;
    private int rows;
    /**
     * Index of the first list row shown in the grid; moves only when the list has more entries
     * than one page holds.
     */
    private int scrollRow;
    // 0 = equipment shop, 1 = item shop
    private int shopType;
    /**
     * Row picked in the category menu, 0..2. Row 2 leaves the shop. Rows 0 and 1 pick which half
     * of the list mapping buildList() receives.
     */
    private int categoryIndex;
    // 0 = buy, 1 = sell, 2 = back
    private int tradeIndex;
    /**
     * Item being traded, looked up again from the cursor entry on each frame in state 3 and in
     * draw().
     */
    private MapData selectedItem;
    /**
     * Equipment being traded. Still read by the state 4 message after a sale, even though the sold
     * entry has already left the rebuilt list.
     */
    private LevelInfo selectedEquipment;
    /**
     * Created in hide(). Both text boxes have advance() called on each frame in mode 0, so they
     * must exist before show() runs.
     */
    private ScrollingText descriptionText;
    private ScrollingText nameText;
    private Image frameImage;
    private Image scrollBarImage;
    private Image scrollThumbImage;
    private Image selectImage;
    private Image smallNumberImage;
    private Image numberImage;
    /**
     * Thirty label images: slots 0..6 are reloaded from different files in hide(), and draw() uses
     * slots 0..6, 13, 14, 23 and 24.
     */
    private Image[] labelImages;
    private Image menuImage;
    private Image goldImage;

    /**
     * Sets only layout and starting selections, with the shop opening on the category menu (state
     * 0). The images, text boxes and shopType come from hide().
     */
    public ShopMenu(Renderable screen) {
        int[] pointerKeyCodes = {1, 0, 2};
        int[] pointerSpeeds = {20, 120, 20};
        int[] pointerTypes = {20, 20, 20};
        int[] pointerOrder = {1, 2, 0, 2};
        int[] pointerOffsets = {20, 20, 80, 50};
        int[] pointerSizes = {20, 20, 36, 10};
        this.originX = 72;
        this.originY = 16;
        this.cursor = 0;
        this.shop = new Vector();
        this.quantity = 1;
        this.columns = 8;
        this.rows = 5;
        this.scrollRow = 0;
        this.shopType = 0;
        this.categoryIndex = 0;
        this.tradeIndex = 0;
        new Vector();
        this.previousScreen = screen;
        this.state = 0;
    }

    /**
     * One frame of shop logic. In mode 0, each state reads at most one key action per call,
     * changes the selections or GameState, and then advances both scrolling texts.
     */
    public final void show() {
        switch (this.mode) {
            case 0:
                // Applied on each frame: with sound on, the MIDI player is set to its own stored
                // volume; with sound off, it is stopped.
                if (GameState.soundEnabled) {
                    GameState.midiPlayer.setVolume(GameState.midiPlayer.volume);
                } else {
                    GameState.midiPlayer.stop();
                }

                // While the game is paused, only the billing panel is updated, so shop keys are
                // not consumed and the texts do not advance.
                if (GameState.paused) {
                    GameMIDlet.commonPay.update();
                    break;
                }

                switch (this.state) {
                    case 0:
                        // Moving up stops at the first row, but moving down wraps: from row 2 it
                        // goes back to row 0 instead of stopping.
                        if (KeyState.consumeKey(1028)) {
                            --this.categoryIndex;
                            if (this.categoryIndex < 0) {
                                this.categoryIndex = 0;
                            }
                        } else if (KeyState.consumeKey(2304)) {
                            ++this.categoryIndex;
                            if (this.categoryIndex > 2) {
                                this.categoryIndex = 0;
                            }
                        } else if (!KeyState.consumeKey(49184) && !KeyState.consumeKey(32768)) {
                            // Back restores the previous screen at once. It returns so that the
                            // text advance below does not run on a screen that is being left.
                            if (KeyState.consumeKey(65536)) {
                                GameState.shopOpen = false;
                                ImageData.screenshot = null;
                                GameScreen.setScreen(this.previousScreen);
                                return;
                            }
                        } else {
                            // The third row behaves like back: the shop flag is cleared and the
                            // stored screenshot reference dropped before control returns to the
                            // previous screen.
                            if (this.categoryIndex == 2) {
                                GameState.shopOpen = false;
                                ImageData.screenshot = null;
                                GameScreen.setScreen(this.previousScreen);
                                return;
                            }
                            // Rows 0 and 1 go on to the buy/sell/back menu; tradeIndex keeps its
                            // last value, which is 0 after any return to state 0.
                            this.state = 1;
                        }

                        this.descriptionText.advance();
                        this.nameText.advance();
                        break;
                    case 1:
                        // Same up-clamp and down-wrap as the category menu, over buy (0), sell (1)
                        // and back (2).
                        if (KeyState.consumeKey(1028)) {
                            --this.tradeIndex;
                            if (this.tradeIndex < 0) {
                                this.tradeIndex = 0;
                            }
                        } else if (KeyState.consumeKey(2304)) {
                            ++this.tradeIndex;
                            if (this.tradeIndex > 2) {
                                this.tradeIndex = 0;
                            }
                        } else if (!KeyState.consumeKey(49184) && !KeyState.consumeKey(32768)) {
                            // Back returns to the category menu and resets both indices, so the
                            // next visit starts on the first rows again.
                            if (KeyState.consumeKey(65536)) {
                                this.categoryIndex = 0;
                                this.tradeIndex = 0;
                                this.state = 0;
                            }
                        } else if (this.tradeIndex != 2) {
                            // listType works out to shopType * 4 + categoryIndex * 2 + tradeIndex.
                            // For example, item shop (1), category 1, sell (1) gives 4 + 2 + 1 =
                            // 7.
                            int listType = 0;
                            if (this.shopType == 0) {
                                if (this.categoryIndex == 0) {
                                    if (this.tradeIndex == 0) {
                                        listType = 0;
                                    } else if (this.tradeIndex == 1) {
                                        listType = 1;
                                    }
                                } else if (this.categoryIndex == 1) {
                                    if (this.tradeIndex == 0) {
                                        listType = 2;
                                    } else if (this.tradeIndex == 1) {
                                        listType = 3;
                                    }
                                }
                            } else if (this.categoryIndex == 0) {
                                if (this.tradeIndex == 0) {
                                    listType = 4;
                                } else if (this.tradeIndex == 1) {
                                    listType = 5;
                                }
                            } else if (this.categoryIndex == 1) {
                                if (this.tradeIndex == 0) {
                                    listType = 6;
                                } else if (this.tradeIndex == 1) {
                                    listType = 7;
                                }
                            }

                            // cursor and scrollRow are already 0 on entry, because the only way
                            // out of the grid back to state 0 resets them.
                            this.buildList(listType);
                            this.state = 2;
                        } else {
                            this.categoryIndex = 0;
                            this.tradeIndex = 0;
                            this.state = 0;
                        }

                        this.descriptionText.advance();
                        this.nameText.advance();
                        break;
                    case 2: {
                        // Cells in one page: 8 * 5 = 40.
                        int pageSize = this.columns * this.rows;
                        // Highest scrollRow: the number of list rows (rounded up) minus the
                        // visible rows. With 45 entries that is 6 - 5 = 1. With 15 entries it is
                        // negative, which is harmless because scrolling only runs when the list
                        // exceeds a page.
                        int maxScroll = this.shop.size() / this.columns + (this.shop.size() % this.columns > 0 ? 1 : 0) - this.rows;
                        // Labelled block so that the back action can skip the text refresh below
                        // after clearing both texts.
                        updateInfo: {
                            if (this.state == 2) {
                                if (KeyState.consumeKey(1028)) {
                                    // Long list: moving up from the top row scrolls one row, if
                                    // possible, and puts the cursor back in the same column of the
                                    // top row.
                                    if (this.shop.size() > pageSize) {
                                        this.cursor -= this.columns;
                                        if (this.cursor < 0) {
                                            if (this.scrollRow > 0) {
                                                --this.scrollRow;
                                            }

                                            this.cursor += this.columns;
                                        }
                                    } else {
                                        this.cursor -= this.columns;
                                        if (this.cursor < 0) {
                                            this.cursor += this.columns;
                                        }
                                    }
                                } else if (KeyState.consumeKey(2304)) {
                                    // Moving down from the bottom row scrolls one row, stopping at
                                    // maxScroll, and keeps the cursor on the bottom row.
                                    if (this.shop.size() > pageSize) {
                                        this.cursor += this.columns;
                                        if (this.cursor > pageSize - 1) {
                                            if (this.scrollRow < maxScroll) {
                                                ++this.scrollRow;
                                            }

                                            this.cursor -= this.columns;
                                        }
                                    } else {
                                        this.cursor += this.columns;
                                        if (this.cursor > pageSize - 1) {
                                            this.cursor -= this.columns;
                                        }
                                    }
                                } else if (KeyState.consumeKey(4112)) {
                                    // Moving left from cell 0 wraps to the end of the previous
                                    // row: at scrollRow 2, cursor 0 (index 16) it becomes
                                    // scrollRow 1, cursor 7, which is index 15.
                                    if (this.shop.size() > pageSize) {
                                        --this.cursor;
                                        if (this.cursor < 0) {
                                            if (this.scrollRow > 0) {
                                                --this.scrollRow;
                                                this.cursor = this.columns - 1;
                                            } else {
                                                this.cursor = 0;
                                            }
                                        }
                                    } else {
                                        --this.cursor;
                                        if (this.cursor < 0) {
                                            this.cursor = 0;
                                        }
                                    }
                                } else if (KeyState.consumeKey(8256)) {
                                    // Moving right from cell 39 scrolls and jumps to cell 32, the
                                    // start of the bottom row. At scrollRow 0 the next index is
                                    // 40, which equals 1 * 8 + 32 after scrolling.
                                    if (this.shop.size() > pageSize) {
                                        ++this.cursor;
                                        if (this.cursor > pageSize - 1) {
                                            if (this.scrollRow < maxScroll) {
                                                ++this.scrollRow;
                                                this.cursor = pageSize - this.columns;
                                            } else {
                                                this.cursor = pageSize - 1;
                                            }
                                        }
                                    } else {
                                        // Without scrolling, the cursor stops at cell 39 even when
                                        // the list is shorter, so it may rest on an empty cell.
                                        ++this.cursor;
                                        if (this.cursor > pageSize - 1) {
                                            this.cursor = pageSize - 1;
                                        }
                                    }
                                } else if (KeyState.consumeKey(49184)) {
                                    // Selecting works only on a cell that holds an entry. This
                                    // check is what lets states 3 and 4 and draw() read the cursor
                                    // entry without a bounds test.
                                    if (this.cursor + this.scrollRow * this.columns < this.shop.size()) {
                                        int[] entry = (int[]) this.shop.elementAt(this.cursor + this.scrollRow * this.columns);
                                        if (this.shopType == 0) {
                                            this.selectedEquipment = Assets.EQUIPMENT_CONST_DATA[entry[0]];
                                        } else {
                                            this.selectedItem = Assets.items[entry[0]];
                                        }

                                        this.state = 3;
                                    }
                                } else if (KeyState.consumeKey(65536)) {
                                    this.state = 0;
                                    this.scrollRow = 0;
                                    this.cursor = 0;
                                    this.nameText.setText("");
                                    this.descriptionText.setText("");
                                    break updateInfo;
                                }
                            }

                            // Runs after every key action, including a switch to state 3, so the
                            // texts always describe the entry under the cursor.
                            int[] entry = null;
                            if (this.cursor + this.scrollRow * this.columns < this.shop.size()) {
                                entry = (int[]) this.shop.elementAt(this.cursor + this.scrollRow * this.columns);
                            }

                            // On an empty cell both texts are cleared; otherwise they take the
                            // title and description, or the item name and text, of the entry.
                            if (this.cursor + this.scrollRow * this.columns < this.shop.size()) {
                                System.out.println("1-----------------------1");
                                if (this.shopType == 0) {
                                    this.nameText.updateText(Assets.EQUIPMENT_CONST_DATA[entry[0]].title);
                                    this.descriptionText.updateText(Assets.EQUIPMENT_CONST_DATA[entry[0]].description);
                                } else {
                                    this.nameText.updateText(Assets.items[entry[0]].name);
                                    this.descriptionText.updateText(Assets.items[entry[0]].text);
                                }
                            } else {
                                System.out.println("2-----------------------2");
                                this.nameText.setText("");
                                this.descriptionText.setText("");
                            }
                        }

                        this.descriptionText.advance();
                        this.nameText.advance();
                        break;
                    }
                    case 3: {
                        // Confirm dialog. maxQuantity stays 0 for equipment, which ignores
                        // quantity.
                        int maxQuantity = 0;
                        // No bounds check is needed: the grid only enters this state on an
                        // occupied cell, and states 5 and 6 return here without rebuilding the
                        // list.
                        int[] entry = (int[]) this.shop.elementAt(this.cursor + this.scrollRow * this.columns);
                        if (this.shopType == 0) {
                            this.selectedEquipment = Assets.EQUIPMENT_CONST_DATA[entry[0]];
                        } else {
                            this.selectedItem = Assets.items[entry[0]];
                        }

                        // Buying items allows up to 99 per trade. Selling allows up to the number
                        // held, which is at least 1 for any listed entry because sell lists skip
                        // zero counts.
                        if (this.tradeIndex == 0) {
                            if (this.shopType != 0) {
                                maxQuantity = 99;
                            }
                        } else if (this.shopType != 0) {
                            maxQuantity = GameState.itemCounts[this.selectedItem.id];
                        }

                        // Equipment trades one piece per confirm; left and right do nothing in
                        // this branch.
                        if (this.shopType == 0) {
                            if (!KeyState.consumeKey(49184) && !KeyState.consumeKey(32768)) {
                                if (KeyState.consumeKey(65536)) {
                                    this.state = 2;
                                    this.quantity = 1;
                                }
                            } else if (this.tradeIndex == 0) {
                                // Equipment costs its price and sells for half, using integer
                                // division: 151 sells for 75.
                                if (GameState.gold >= this.selectedEquipment.price) {
                                    GameState.gold -= this.selectedEquipment.price;
                                    // The equipment index is passed to GameState.addEquipment, and
                                    // then the list is rebuilt with the same listType mapping as
                                    // state 1.
                                    GameState.addEquipment(entry[0]);
                                    this.state = 4;
                                    int listType = 0;
                                    if (this.shopType == 0) {
                                        if (this.categoryIndex == 0) {
                                            if (this.tradeIndex == 0) {
                                                listType = 0;
                                            } else if (this.tradeIndex == 1) {
                                                listType = 1;
                                            }
                                        } else if (this.categoryIndex == 1) {
                                            if (this.tradeIndex == 0) {
                                                listType = 2;
                                            } else if (this.tradeIndex == 1) {
                                                listType = 3;
                                            }
                                        }
                                    } else if (this.categoryIndex == 0) {
                                        if (this.tradeIndex == 0) {
                                            listType = 4;
                                        } else if (this.tradeIndex == 1) {
                                            listType = 5;
                                        }
                                    } else if (this.categoryIndex == 1) {
                                        if (this.tradeIndex == 0) {
                                            listType = 6;
                                        } else if (this.tradeIndex == 1) {
                                            listType = 7;
                                        }
                                    }

                                    this.buildList(listType);
                                } else {
                                    // Not enough gold: billing is started with one fixed entry of
                                    // BillingPanel.KEY_CODES, and state 5 waits for its result.
                                    GameMIDlet.commonPay.startBilling(BillingPanel.KEY_CODES[6]);
                                    this.state = 5;
                                }
                            } else {
                                // Selling equipment frees the owned slot recorded in entry[2].
                                // Only the owned-equipment lists (types 1 and 3) create that third
                                // element, and selling is only reachable through those lists.
                                GameState.gold += this.selectedEquipment.price / 2;
                                GameState.playerEquipment[entry[2]][0] = -1;
                                this.state = 4;
                                int listType = 0;
                                if (this.shopType == 0) {
                                    if (this.categoryIndex == 0) {
                                        if (this.tradeIndex == 0) {
                                            listType = 0;
                                        } else if (this.tradeIndex == 1) {
                                            listType = 1;
                                        }
                                    } else if (this.categoryIndex == 1) {
                                        if (this.tradeIndex == 0) {
                                            listType = 2;
                                        } else if (this.tradeIndex == 1) {
                                            listType = 3;
                                        }
                                    }
                                } else if (this.categoryIndex == 0) {
                                    if (this.tradeIndex == 0) {
                                        listType = 4;
                                    } else if (this.tradeIndex == 1) {
                                        listType = 5;
                                    }
                                } else if (this.categoryIndex == 1) {
                                    if (this.tradeIndex == 0) {
                                        listType = 6;
                                    } else if (this.tradeIndex == 1) {
                                        listType = 7;
                                    }
                                }

                                // Rebuilding drops the freed slot from the sell list, so the grid
                                // no longer shows the sold piece.
                                this.buildList(listType);
                            }
                        } else if (KeyState.consumeKey(4112)) {
                            // Left lowers the quantity but not below 1.
                            --this.quantity;
                            if (this.quantity <= 0) {
                                this.quantity = 1;
                            }
                        } else if (KeyState.consumeKey(8256)) {
                            // Right raises the quantity up to maxQuantity; for example, holding 3
                            // units while selling caps it at 3.
                            ++this.quantity;
                            if (this.quantity > maxQuantity) {
                                this.quantity = maxQuantity;
                            }
                        } else if (!KeyState.consumeKey(49184) && !KeyState.consumeKey(32768)) {
                            if (KeyState.consumeKey(65536)) {
                                this.state = 2;
                                this.quantity = 1;
                            }
                        } else if (this.quantity > 0) {
                            if (this.tradeIndex == 0) {
                                // Item price is per unit. Selling pays half the total, divided
                                // after multiplying: price=15 and quantity=3 pay 22.
                                if (GameState.gold >= this.selectedItem.price * this.quantity) {
                                    GameState.gold -= this.selectedItem.price * this.quantity;
                                    GameState.itemCounts[this.selectedItem.id] += this.quantity;
                                    this.state = 4;
                                } else {
                                    // Not enough gold for the total: the same billing entry as for
                                    // equipment is started.
                                    GameMIDlet.commonPay.startBilling(BillingPanel.KEY_CODES[6]);
                                    this.state = 5;
                                }
                            } else {
                                GameState.gold += this.selectedItem.price * this.quantity / 2;
                                // Cannot go below zero, because quantity was capped at the count
                                // held when the dialog opened.
                                GameState.itemCounts[this.selectedItem.id] -= this.quantity;
                                this.state = 4;
                            }

                            // Rebuilding updates the counts stored in the entries and, for sell
                            // lists, removes items whose count reached zero.
                            int listType = 0;
                            if (this.shopType == 0) {
                                if (this.categoryIndex == 0) {
                                    if (this.tradeIndex == 0) {
                                        listType = 0;
                                    } else if (this.tradeIndex == 1) {
                                        listType = 1;
                                    }
                                } else if (this.categoryIndex == 1) {
                                    if (this.tradeIndex == 0) {
                                        listType = 2;
                                    } else if (this.tradeIndex == 1) {
                                        listType = 3;
                                    }
                                }
                            } else if (this.categoryIndex == 0) {
                                if (this.tradeIndex == 0) {
                                    listType = 4;
                                } else if (this.tradeIndex == 1) {
                                    listType = 5;
                                }
                            } else if (this.categoryIndex == 1) {
                                if (this.tradeIndex == 0) {
                                    listType = 6;
                                } else if (this.tradeIndex == 1) {
                                    listType = 7;
                                }
                            }

                            // A failed purchase also rebuilds the list, which leaves its contents
                            // unchanged because nothing was bought.
                            this.buildList(listType);
                        }

                        this.descriptionText.advance();
                        this.nameText.advance();
                        break;
                    }
                    case 4:
                        // Either confirm or back closes the result message and returns to the grid
                        // with quantity reset to 1.
                        if (KeyState.consumeKey(65536) || KeyState.consumeKey(49184)) {
                            this.quantity = 1;
                            this.state = 2;
                        }

                        this.descriptionText.advance();
                        this.nameText.advance();
                        break;
                    case 5:
                        // Polls the billing panel on each frame. State 1 adds 50000 gold and shows
                        // the success message, state 0 returns to the dialog, and any other value
                        // keeps waiting.
                        GameMIDlet.commonPay.update();
                        if (GameMIDlet.commonPay.getState() == 1) {
                            GameState.gold += 50000;
                            this.state = 6;
                        } else if (GameMIDlet.commonPay.getState() == 0) {
                            this.state = 3;
                        }

                        this.descriptionText.advance();
                        this.nameText.advance();
                        break;
                    case 6:
                        // Dismissing the success message returns to the confirm dialog, where the
                        // added gold can now pay for the trade.
                        if (KeyState.consumeKey(49184) || KeyState.consumeKey(65536)) {
                            this.state = 3;
                        }

                        this.descriptionText.advance();
                        this.nameText.advance();
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                // Pause screen: music is stopped, any held key returns to the shop, and the key
                // state is cleared so the key that ends the pause does not also act in the shop.
                GameState.midiPlayer.stop();
                if (KeyState.pressedKeys != 0) {
                    this.mode = 0;
                }

                KeyState.reset();
                break;
            default:
                break;
        }
    }

    /**
     * Paints the screen for the current mode and state. draw() only reads state, apart from
     * refreshing the selected entry in state 3.
     */
    public final void draw(Graphics g) {
        g.setFont(Fonts.defaultFont);
        switch (this.mode) {
            case 0:
                // The stored screenshot of the previous screen is drawn full-screen behind every
                // shop panel; anchor 20 is Graphics.TOP | Graphics.LEFT.
                g.drawImage(ImageData.screenshot, 0, 0, 20);
                switch (this.state) {
                    case 0:
                        // Small three-row menu panel. The labels start 76 pixels down and are
                        // spaced 19 pixels apart, matching the highlight step below.
                        this.drawFrame(g, this.originX + 59, this.originY + 65, 57, 77);
                        g.setColor(22, 32, 34);
                        g.fillRect(this.originX + 64, this.originY + 70, 46, 66);
                        // Clears any clip left from drawing the frame, so the labels are not cut
                        // off.
                        g.setClip(0, 0, 320, 240);
                        // The equipment shop and the item shop show different labels on the first
                        // two rows; the third row uses slot 4 in both, and that row leaves the
                        // shop.
                        if (this.shopType == 0) {
                            g.drawImage(this.labelImages[0], this.originX + 75, this.originY + 76, 20);
                            g.drawImage(this.labelImages[1], this.originX + 75, this.originY + 76 + 19, 20);
                            g.drawImage(this.labelImages[4], this.originX + 75, this.originY + 76 + 38, 20);
                        } else if (this.shopType == 1) {
                            g.drawImage(this.labelImages[2], this.originX + 75, this.originY + 76, 20);
                            g.drawImage(this.labelImages[3], this.originX + 75, this.originY + 76 + 19, 20);
                            g.drawImage(this.labelImages[4], this.originX + 75, this.originY + 76 + 38, 20);
                        }

                        // Highlight tile beside the chosen row: for categoryIndex 2 it sits at
                        // originY + 81 + 38.
                        g.drawRegion(this.selectImage, 0, 0, 19, 18, 0, this.originX + 96, this.originY + 81 + 19 * this.categoryIndex, 20);
                        break;
                    case 1:
                        this.drawFrame(g, this.originX + 59, this.originY + 65, 57, 77);
                        g.setColor(22, 32, 34);
                        g.fillRect(this.originX + 64, this.originY + 70, 46, 66);
                        g.setClip(0, 0, 320, 240);
                        g.drawImage(this.labelImages[5], this.originX + 75, this.originY + 76, 20);
                        g.drawImage(this.labelImages[6], this.originX + 75, this.originY + 76 + 19, 20);
                        g.drawImage(this.labelImages[4], this.originX + 75, this.originY + 76 + 38, 20);
                        g.drawRegion(this.selectImage, 0, 0, 19, 18, 0, this.originX + 96, this.originY + 81 + 19 * this.tradeIndex, 20);
                        break;
                    case 2:
                        // Grid view: the frame and cells, then the icons, gold and scroll bar,
                        // then both texts in white (0xFFFFFF) and green (0x0BB90B).
                        this.drawBackground(g);
                        this.drawShop(g);
                        this.descriptionText.drawText(g, 16777215);
                        this.nameText.drawText(g, 768267);
                        // Cursor highlight at column cursor % 8 and row cursor / 8, in 19-pixel
                        // steps; cursor 10 lands in column 2, row 1.
                        g.drawRegion(this.selectImage, 0, 0, 19, 18, 0, this.originX + 18 + this.cursor % this.columns * 19, this.originY + 47 + this.cursor / this.columns * 19, 20);
                        // Two prompt labels at the bottom corners, anchored top-left and top-right
                        // (24 is TOP | RIGHT).
                        g.drawImage(this.labelImages[13], this.originX + 9, this.originY + 189, 20);
                        g.drawImage(this.labelImages[14], this.originX + 166, this.originY + 189, 24);
                        break;
                    case 3: {
                        this.drawBackground(g);
                        this.drawShop(g);
                        this.descriptionText.drawText(g, 16777215);
                        this.nameText.drawText(g, 768267);
                        // The selected entry is looked up from the cursor again, as in show(), so
                        // the dialog matches the grid.
                        int[] entry = (int[]) this.shop.elementAt(this.cursor + this.scrollRow * this.columns);
                        if (this.shopType == 0) {
                            this.selectedEquipment = Assets.EQUIPMENT_CONST_DATA[entry[0]];
                        } else {
                            this.selectedItem = Assets.items[entry[0]];
                        }

                        // Dialog frame 130 wide drawn over the grid. The name is centred at x 160,
                        // the middle of the screen, with anchor 17 (TOP | HCENTER).
                        this.drawFrame(g, this.originX + 25, this.originY + 50, 130, 110);
                        g.setColor(22, 32, 34);
                        g.fillRect(this.originX + 30, this.originY + 55, 119, 99);
                        g.setColor(255, 255, 255);
                        if (this.shopType == 0) {
                            g.drawString(this.selectedEquipment.title, 160, this.originY + 60, 17);
                        } else {
                            g.drawString(this.selectedItem.name, 160, this.originY + 60, 17);
                        }

                        // Equipment shows one label row; items show a quantity row at +90 and a
                        // price row at +120.
                        if (this.shopType == 0) {
                            g.drawImage(this.labelImages[23], this.originX + 40, this.originY + 90, 20);
                        } else {
                            g.drawImage(this.labelImages[24], this.originX + 40, this.originY + 90, 20);
                            g.drawImage(this.labelImages[23], this.originX + 40, this.originY + 120, 20);
                        }

                        if (this.shopType != 0) {
                            // Arrows on both sides of the quantity: the right one is the same 9x13
                            // region drawn with transform 2, a horizontal mirror.
                            g.drawRegion(this.menuImage, 0, 0, 9, 13, 0, this.originX + 75, this.originY + 90, 20);
                            g.drawRegion(this.menuImage, 0, 0, 9, 13, 2, this.originX + 105, this.originY + 90, 20);
                        }

                        // Equipment shows the full price when buying and half of it, rounded down,
                        // when selling, matching the gold change in show().
                        if (this.shopType == 0) {
                            if (this.tradeIndex == 0) {
                                MathUtil.drawRightAlignedNumber(g, this.numberImage, this.selectedEquipment.price, this.originX + 140, this.originY + 92, 24, 0);
                            } else {
                                MathUtil.drawRightAlignedNumber(g, this.numberImage, this.selectedEquipment.price / 2, this.originX + 140, this.originY + 92, 24, 0);
                            }
                        } else {
                            // Items show the quantity and the total, halved after multiplying when
                            // selling, matching show(): price 15, quantity 3 shows 22.
                            MathUtil.drawRightAlignedNumber(g, this.numberImage, this.quantity, this.originX + 100, this.originY + 92, 24, 0);
                            if (this.tradeIndex == 0) {
                                MathUtil.drawRightAlignedNumber(g, this.numberImage, this.selectedItem.price * this.quantity, this.originX + 140, this.originY + 122, 24, 0);
                            } else {
                                MathUtil.drawRightAlignedNumber(g, this.numberImage, this.selectedItem.price * this.quantity / 2, this.originX + 140, this.originY + 122, 24, 0);
                            }
                        }

                        // Prompts at the dialog's bottom corners (36 is BOTTOM | LEFT, 40 is
                        // BOTTOM | RIGHT), with the grid's prompts repeated at the panel bottom.
                        g.drawImage(this.labelImages[13], this.originX + 30, this.originY + 155, 36);
                        g.drawImage(this.labelImages[14], this.originX + 150, this.originY + 155, 40);
                        g.drawImage(this.labelImages[13], this.originX + 9, this.originY + 189, 20);
                        g.drawImage(this.labelImages[14], this.originX + 166, this.originY + 189, 24);
                        break;
                    }
                    case 4:
                        // Result message, chosen by shop and trade. Sales add a third line with
                        // the gold paid, worked out the same way as in show().
                        if (this.shopType == 0) {
                            if (this.tradeIndex == 0) {
                                this.drawFrame(g, this.originX, this.originY, 176, 208);
                                g.setColor(22, 32, 34);
                                g.fillRect(this.originX + 5, this.originY + 5, 165, 197);
                                g.setColor(255, 255, 255);
                                g.drawString("\u83b7\u5f97", 160, 95, 17);
                                g.setColor(255, 255, 255);
                                g.drawString(this.selectedEquipment.title, 160, 120, 17);
                            } else {
                                this.drawFrame(g, this.originX, this.originY, 176, 208);
                                g.setColor(22, 32, 34);
                                g.fillRect(this.originX + 5, this.originY + 5, 165, 197);
                                g.setColor(255, 255, 255);
                                g.drawString("\u5356\u51fa", 160, 95, 17);
                                g.setColor(255, 255, 255);
                                g.drawString(this.selectedEquipment.title, 160, 120, 17);
                                g.setColor(255, 255, 255);
                                g.drawString("\u83b7\u5f97" + this.selectedEquipment.price / 2 + "\u91d1", 160, 145, 17);
                            }
                        } else if (this.tradeIndex == 0) {
                            this.drawFrame(g, this.originX, this.originY, 176, 208);
                            g.setColor(22, 32, 34);
                            g.fillRect(this.originX + 5, this.originY + 5, 165, 197);
                            g.setColor(255, 255, 255);
                            g.drawString("\u83b7\u5f97" + this.quantity + "\u4e2a", 160, 95, 17);
                            g.setColor(255, 255, 255);
                            g.drawString(this.selectedItem.name, 160, 120, 17);
                        } else {
                            this.drawFrame(g, this.originX, this.originY, 176, 208);
                            g.setColor(22, 32, 34);
                            g.fillRect(this.originX + 5, this.originY + 5, 165, 197);
                            g.setColor(255, 255, 255);
                            g.drawString("\u5356\u51fa" + this.quantity + "\u4e2a", 160, 95, 17);
                            g.setColor(255, 255, 255);
                            g.drawString(this.selectedItem.name, 160, 120, 17);
                            g.setColor(255, 255, 255);
                            g.drawString("\u83b7\u5f97" + this.selectedItem.price * this.quantity / 2 + "\u91d1", 160, 145, 17);
                        }
                        break;
                    case 5:
                        // The billing panel draws itself over the screenshot; the grid is not
                        // drawn behind it.
                        GameMIDlet.commonPay.draw(g);
                        break;
                    case 6:
                        // Fixed two-line message shown after billing reports success.
                        this.drawFrame(g, this.originX, this.originY, 176, 208);
                        g.setColor(22, 32, 34);
                        g.fillRect(this.originX + 5, this.originY + 5, 165, 197);
                        g.setColor(255, 255, 255);
                        g.drawString("\u77ed\u4fe1\u53d1\u9001\u6210\u529f", 160, 95, 17);
                        g.setColor(255, 255, 255);
                        g.drawString("\u8bf7\u53ca\u65f6\u5b58\u6863", 160, 120, 17);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                // Pause screen: a full black screen with two fixed lines of red (0xFF0000) text
                // centred at x 160.
                g.setColor(0);
                g.fillRect(0, 0, 320, 240);
                g.setColor(16711680);
                g.drawString("\u6e38\u620f\u6682\u505c", 160, 105, 17);
                g.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 160, 135, 17);
                break;
            default:
                break;
        }
    }

    /**
     * Loads the shop's resources and sets LoadingScreen.percent to 0, 50, 70 and 100 as it goes.
     * It also picks shopType here, so each call can switch the shop between equipment and items.
     */
    public final void hide() {
        LoadingScreen.percent = 0;
        this.frameImage = MathUtil.loadImage("/gamemenu/kuang.png");
        this.scrollBarImage = MathUtil.loadImage("/gamemenu/move0.png");
        this.scrollThumbImage = MathUtil.loadImage("/gamemenu/move1.png");
        this.selectImage = MathUtil.loadImage("/gamemenu/select.png");
        this.smallNumberImage = MathUtil.loadImage("/gamemenu/num0.png");
        this.numberImage = MathUtil.loadImage("/gamemenu/num1.png");
        this.menuImage = MathUtil.loadImage("/gamemenu/gameMenu2.png");
        this.goldImage = MathUtil.loadImage("/gamemenu/gold.png");
        // The description box sits 24 pixels below the name box, inside the lower panel that
        // drawBackground() draws.
        this.descriptionText = new ScrollingText(80, 180, 160, 24);
        this.nameText = new ScrollingText(80, 156, 160, 24);
        this.descriptionText.left = 80;
        this.descriptionText.top = 180;
        this.descriptionText.width = 160;
        this.descriptionText.height = 24;
        this.nameText.left = 80;
        this.nameText.top = 156;
        this.nameText.width = 160;
        this.nameText.height = 24;
        LoadingScreen.percent = 50;
        this.labelImages = new Image[30];

        // Loads /string/1.png through /string/30.png into slots 0..29.
        for (int index = 0; index < this.labelImages.length; ++index) {
            this.labelImages[index] = MathUtil.loadImage(new StringBuffer().append("/string/").append(index + 1).append(".png").toString());
        }

        // Slots 0..6 are then reloaded from other files; these hold the category and trade labels
        // that draw() uses.
        this.labelImages[0] = MathUtil.loadImage("/string/35.png");
        this.labelImages[1] = MathUtil.loadImage("/string/37.png");
        this.labelImages[2] = MathUtil.loadImage("/string/30.png");
        this.labelImages[3] = MathUtil.loadImage("/string/36.png");
        this.labelImages[4] = MathUtil.loadImage("/string/34.png");
        this.labelImages[5] = MathUtil.loadImage("/string/38.png");
        this.labelImages[6] = MathUtil.loadImage("/string/39.png");
        LoadingScreen.percent = 70;
        // When flags[1] is set, this is the equipment shop (0); otherwise it is the item shop (1).
        if (GameState.flags[1]) {
            this.shopType = 0;
        } else {
            this.shopType = 1;
        }

        LoadingScreen.percent = 100;
    }

    /**
     * Draws a bordered box from a 3x3 sheet of 9-pixel tiles. The top-left tile of the sheet is
     * the top-left corner and the middle-top tile is the top edge. The clip keeps tiles that
     * overrun the box from drawing outside it.
     */
    private void drawFrame(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        g.setColor(49, 68, 66);
        g.fillRect(x, y, w, h);
        // One tile more than fits, so the edge reaches the far side: w = 176 gives 20 tiles
        // covering 180 pixels, clipped at 176.
        int tileColumns = w / 9 + 1;
        int tileRows = h / 9 + 1;

        for (int index = 0; index < tileColumns; ++index) {
            g.drawRegion(this.frameImage, 9, 0, 9, 9, 0, x + index * 9, y, 20);
        }

        // The bottom edge is anchored BOTTOM | LEFT at y + h, so its tiles end exactly on the
        // box's lower edge.
        for (int index = 0; index < tileColumns; ++index) {
            g.drawRegion(this.frameImage, 9, 18, 9, 9, 0, x + index * 9, y + h, 36);
        }

        for (int index = 0; index < tileRows; ++index) {
            g.drawRegion(this.frameImage, 0, 9, 9, 9, 0, x, y + index * 9, 20);
        }

        // The right edge is anchored TOP | RIGHT at x + w, so its tiles end exactly on the box's
        // right side.
        for (int index = 0; index < tileRows; ++index) {
            g.drawRegion(this.frameImage, 18, 9, 9, 9, 0, x + w, y + index * 9, 24);
        }

        // Corners are drawn last so they cover the ends of the edge runs.
        g.drawRegion(this.frameImage, 0, 0, 9, 9, 0, x, y, 20);
        g.drawRegion(this.frameImage, 18, 0, 9, 9, 0, x + w, y, 24);
        g.drawRegion(this.frameImage, 0, 18, 9, 9, 0, x, y + h, 36);
        g.drawRegion(this.frameImage, 18, 18, 9, 9, 0, x + w, y + h, 40);
        // Resets the clip to the full 320x240 screen for the callers' later drawing.
        g.setClip(0, 0, 320, 240);
    }

    /**
     * Main grid panel: it starts 18 pixels below originY and ends at originY + 208, the same
     * bottom as the full-size message frames.
     */
    private void drawBackground(Graphics g) {
        this.drawFrame(g, this.originX, this.originY + 18, 176, 190);
        g.setColor(22, 32, 34);
        g.fillRect(this.originX + 5, this.originY + 23, 165, 179);
        g.setColor(49, 68, 66);
        // A lighter upper area 114 pixels tall holds the grid, with an outlined 51-pixel box below
        // it for the name and description texts.
        g.fillRect(this.originX + 5, this.originY + 23, 165, 114);
        g.setColor(71, 118, 82);
        g.drawRect(this.originX + 5, this.originY + 23, 165, 179);
        g.drawRect(this.originX + 5, this.originY + 23 + 114, 165, 51);
        g.setColor(22, 32, 34);
        // Dark grid area 152x95, exactly 8 cells by 5 cells of 19 pixels.
        g.fillRect(this.originX + 8, this.originY + 38, 152, 95);
        g.setColor(71, 118, 82);

        // Cell outlines at 19-pixel steps. drawShop() places each icon 1 pixel inside its cell.
        for (int column = 0; column < 8; ++column) {
            for (int row = 0; row < 5; ++row) {
                g.drawRect(this.originX + 8 + column * 19, this.originY + 38 + row * 19, 19, 19);
            }
        }

    }

    // Fills the shop list for the chosen category and trade (buy/sell) combination.
    private void buildList(int listType) {
        // Entry layouts: catalog lists store {index, -1}; owned-equipment lists store {equipment
        // index, second slot value, slot number}; item lists store {item index, count at build
        // time}.
        int[] entry;
        switch (listType) {
            case 0:
                System.out.println(new StringBuffer().append("DB.dataBase_Equipments.length =").append(Assets.EQUIPMENT_CONST_DATA.length).toString());
                // Every case clears the list before filling it, so a rebuild never keeps stale or
                // duplicate entries.
                this.shop.removeAllElements();

                for (int index = 0; index < Assets.EQUIPMENT_CONST_DATA.length; ++index) {
                    // Types 0 and 2 differ only in whether kind is zero. Both leave out entries
                    // whose icon is -1 and require values[17] == 3.
                    if (Assets.EQUIPMENT_CONST_DATA[index].kind == 0 && Assets.EQUIPMENT_CONST_DATA[index].icon != -1 && Assets.EQUIPMENT_CONST_DATA[index].values[17] == 3) {
                        entry = new int[]{index, -1};
                        System.out.println(new StringBuffer().append("加入").append(entry[0]).toString());
                        this.shop.addElement(entry);
                    }
                }
                break;
            case 1:
                this.shop.removeAllElements();

                // Owned equipment of kind 0. Empty slots hold -1 as their first value and are
                // skipped.
                for (int index = 0; index < GameState.playerEquipment.length; ++index) {
                    if (GameState.playerEquipment[index][0] != -1 && Assets.EQUIPMENT_CONST_DATA[GameState.playerEquipment[index][0]].kind == 0) {
                        // The third element records the slot in playerEquipment, which the sale in
                        // show() clears.
                        entry = new int[]{GameState.playerEquipment[index][0], GameState.playerEquipment[index][1], index};
                        this.shop.addElement(entry);
                    }
                }
                break;
            case 2:
                this.shop.removeAllElements();

                for (int index = 0; index < Assets.EQUIPMENT_CONST_DATA.length; ++index) {
                    if (Assets.EQUIPMENT_CONST_DATA[index].kind != 0 && Assets.EQUIPMENT_CONST_DATA[index].icon != -1 && Assets.EQUIPMENT_CONST_DATA[index].values[17] == 3) {
                        entry = new int[]{index, -1};
                        this.shop.addElement(entry);
                    }
                }
                break;
            case 3:
                this.shop.removeAllElements();

                for (int index = 0; index < GameState.playerEquipment.length; ++index) {
                    // Same as type 1 for owned equipment of any nonzero kind.
                    if (GameState.playerEquipment[index][0] != -1 && Assets.EQUIPMENT_CONST_DATA[GameState.playerEquipment[index][0]].kind != 0) {
                        entry = new int[]{GameState.playerEquipment[index][0], GameState.playerEquipment[index][1], index};
                        this.shop.addElement(entry);
                    }
                }
                break;
            case 4:
                this.shop.removeAllElements();
                // Fixed catalog of 15 items in this display order, whatever the player owns; the
                // counts are read from GameState at build time.
                entry = new int[]{4, GameState.itemCounts[4]};
                this.shop.addElement(entry);
                entry = new int[]{0, GameState.itemCounts[0]};
                this.shop.addElement(entry);
                entry = new int[]{1, GameState.itemCounts[1]};
                this.shop.addElement(entry);
                entry = new int[]{2, GameState.itemCounts[2]};
                this.shop.addElement(entry);
                entry = new int[]{3, GameState.itemCounts[3]};
                this.shop.addElement(entry);
                entry = new int[]{22, GameState.itemCounts[22]};
                this.shop.addElement(entry);
                entry = new int[]{16, GameState.itemCounts[16]};
                this.shop.addElement(entry);
                entry = new int[]{23, GameState.itemCounts[23]};
                this.shop.addElement(entry);
                entry = new int[]{19, GameState.itemCounts[19]};
                this.shop.addElement(entry);
                entry = new int[]{26, GameState.itemCounts[26]};
                this.shop.addElement(entry);
                entry = new int[]{25, GameState.itemCounts[25]};
                this.shop.addElement(entry);
                entry = new int[]{28, GameState.itemCounts[28]};
                this.shop.addElement(entry);
                entry = new int[]{29, GameState.itemCounts[29]};
                this.shop.addElement(entry);
                entry = new int[]{17, GameState.itemCounts[17]};
                this.shop.addElement(entry);
                entry = new int[]{20, GameState.itemCounts[20]};
                this.shop.addElement(entry);
                break;
            case 5:
                this.shop.removeAllElements();

                // Held items whose ints[8] is 0 or 4. This assumes Assets.items has at least as
                // many entries as GameState.itemCounts.
                for (int index = 0; index < GameState.itemCounts.length; ++index) {
                    if (GameState.itemCounts[index] > 0 && (Assets.items[index].ints[8] == 0 || Assets.items[index].ints[8] == 4)) {
                        entry = new int[]{index, GameState.itemCounts[index]};
                        this.shop.addElement(entry);
                    }
                }
                break;
            case 6:
                this.shop.removeAllElements();

                // Catalog of every item whose ints[8] is 1, listed whether owned or not.
                for (int index = 0; index < Assets.items.length; ++index) {
                    if (Assets.items[index].ints[8] == 1) {
                        entry = new int[]{index, -1};
                        this.shop.addElement(entry);
                    }
                }
                break;
            case 7:
                this.shop.removeAllElements();

                // Held items whose ints[8] is 1, so the list shrinks as sales bring counts to
                // zero.
                for (int index = 0; index < GameState.itemCounts.length; ++index) {
                    if (GameState.itemCounts[index] > 0 && Assets.items[index].ints[8] == 1) {
                        entry = new int[]{index, GameState.itemCounts[index]};
                        this.shop.addElement(entry);
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Draws the visible page of icons, the gold total and the scroll bar. It reads scrollRow and
     * cursor but does not change them.
     */
    private void drawShop(Graphics g) {
        System.out.println(new StringBuffer().append("shop.size() =").append(this.shop.size()).toString());
        int pageSize = this.columns * this.rows;
        int[] entry;
        if (this.shopType == 0) {
            // Only cells that map to an existing entry get an icon; the rest of the page stays
            // empty.
            for (int slot = 0; slot < pageSize; ++slot) {
                if (slot + this.scrollRow * this.columns < this.shop.size()) {
                    entry = (int[]) this.shop.elementAt(slot + this.scrollRow * this.columns);
                    g.drawImage(MediaLoader.getImage(4, Assets.EQUIPMENT_CONST_DATA[entry[0]].icon), this.originX + 9 + slot % this.columns * 19, this.originY + 39 + slot / this.columns * 19, 20);
                }
            }
        } else {
            for (int slot = 0; slot < pageSize; ++slot) {
                if (slot + this.scrollRow * this.columns < this.shop.size()) {
                    entry = (int[]) this.shop.elementAt(slot + this.scrollRow * this.columns);
                    g.drawImage(MediaLoader.getImage(4, Assets.items[entry[0]].icon), this.originX + 9 + slot % this.columns * 19, this.originY + 39 + slot / this.columns * 19, 20);
                    // When selling items, each cell shows the count read from GameState at draw
                    // time, right-aligned near the cell's bottom-right corner.
                    if (this.tradeIndex == 1) {
                        MathUtil.drawCenteredNumber(g, this.smallNumberImage, GameState.itemCounts[entry[0]], this.originX + 26 + slot % this.columns * 19, this.originY + 50 + slot / this.columns * 19, 24, 0);
                    }
                }
            }
        }

        // Same highest scrollRow as in show(), clamped at 0 for lists that fit on one page.
        int scrollRange = this.shop.size() / this.columns + (this.shop.size() % this.columns > 0 ? 1 : 0) - this.rows;
        if (scrollRange < 0) {
            scrollRange = 0;
        }

        // Adding 4, the last cursor row, makes scrollRange equal to the highest scrollPosition:
        // with 45 entries, maxScroll is 1 and the range is 5.
        scrollRange += 4;
        // Position is the absolute row under the cursor, using the fixed 8 columns.
        int scrollPosition = this.scrollRow + this.cursor / 8;
        g.drawImage(this.goldImage, this.originX + 53, this.originY + 190, 20);
        g.setColor(255, 255, 0);
        // Gold total right-aligned at originX + 120 in the larger digit image, beside the gold
        // icon.
        MathUtil.drawRightAlignedNumber(g, this.numberImage, GameState.gold, this.originX + 120, this.originY + 192, 24, 0);
        g.drawImage(this.scrollBarImage, this.originX + 162, this.originY + 38, 20);
        // The thumb moves over 75 pixels: with range 5 and scrollRow 1 on cursor row 4, position 5
        // gives 46 + 75; on a single-page list the range is 4, so row 2 gives 46 + 37.
        g.drawImage(this.scrollThumbImage, this.originX + 162, this.originY + 46 + scrollPosition * 75 / scrollRange, 20);
    }
}
