/*
 * Draws a tile map or a static background, scrolled by scrollX and scrollY. A tiled map is read
 * from a map chunk (columns, rows, tile size, then one short per cell) and pre-rendered into an
 * off-screen buffer about one tile larger than the screen, which is used as a ring. updateView
 * redraws only the columns and rows that scrolled into view, at buffer positions taken modulo the
 * buffer size, and paint draws the buffer up to four times so the wrap seams line up. load also
 * centers maps smaller than the screen through GameState.offsetX and offsetY, which paint adds to
 * every draw.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    private Image staticLayer;
    private Image mapImage;
    private int mapWidth;
    private int mapHeight;
    public int scrollX;
    public int scrollY;
    private int lastScrollX;
    private int lastScrollY;
    private boolean hasTiles;
    private boolean hasStatic;
    private Image tileset;
    private int tilesPerRow;
    public int mapCols;
    public int mapRows;
    /**
     * Static, so the tile size of the last loaded map is shared by all instances.
     */
    public static int tileWidth;
    public static int tileHeight;
    /**
     * Indexed [row][col]; 0 is an empty cell, and any value n > 0 draws tileset tile n - 1.
     */
    private short[][] tiles;

    public TileMap(ViewState state) {
        this.load(state);
    }

    private void load(ViewState state) {
        this.hasTiles = state.hasTiles;
        this.hasStatic = state.hasStatic;
        if (this.hasTiles) {
            this.tileset = MediaLoader.getImage(5, state.tileset);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(MediaLoader.readChunk("/media/m_d_map", state.mapChunk)));

            try {
                this.mapCols = in.readInt();
                this.mapRows = in.readInt();
                tileWidth = in.readInt();
                tileHeight = in.readInt();
                // Tiles are numbered row by row across the tileset image; for example, a 256 px
                // wide tileset with 32 px tiles has 8 per row.
                this.tilesPerRow = this.tileset.getWidth() / tileWidth;
                this.tiles = new short[this.mapRows][this.mapCols];

                for (int row = 0; row < this.mapRows; row++) {
                    for (int col = 0; col < this.mapCols; col++) {
                        this.tiles[row][col] = in.readShort();
                    }
                }

                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // the buffer holds the whole map when it fits the screen, else the screen plus a border of tiles
            this.mapWidth = this.mapCols * tileWidth <= 320
                    ? this.mapCols
                    : 320 % tileWidth == 0 ? 320 / tileWidth + 1 : 320 / tileWidth + 2;
            // With 32 px tiles, 320 divides evenly, giving 11 columns or 352 px; with 24 px tiles
            // it does not, giving 13 + 2 = 15 columns or 360 px, so a partly shown tile at each
            // edge still fits.
            this.mapWidth *= tileWidth;
            this.mapHeight = this.mapRows * tileHeight <= 240
                    ? this.mapRows
                    : 240 % tileHeight == 0 ? 240 / tileHeight + 1 : 240 / tileHeight + 2;
            this.mapHeight *= tileHeight;
            this.mapImage = Image.createImage(this.mapWidth, this.mapHeight);
            Graphics graphics = this.mapImage.getGraphics();
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.mapImage.getWidth(), this.mapImage.getHeight());

            // Only the top-left part of the map that fits the buffer is drawn at load; cells
            // beyond the map stay black.
            for (int row = 0; row < this.mapHeight / tileHeight; row++) {
                for (int col = 0; col < this.mapWidth / tileWidth; col++) {
                    if (row < this.tiles.length && col < this.tiles[0].length && this.tiles[row][col] > 0) {
                        this.drawTile(graphics, this.tiles[row][col] - 1, tileWidth * col, row * tileHeight);
                    }
                }
            }
        } else {
            // Without tiles, the grid size still comes from the view state, because it sets the
            // centering offsets below.
            this.mapCols = state.cols;
            this.mapRows = state.rows;
            tileWidth = state.tileWidth;
            tileHeight = state.tileHeight;
        }

        if (this.mapCols * tileWidth <= 320) {
            // A map narrower than the screen is centered; for example, 8 columns of 32 px give
            // (320 - 256) / 2 = 32.
            GameState.offsetX = (320 - this.mapCols * tileWidth) / 2;
        } else {
            GameState.offsetX = 0;
        }

        if (this.mapRows * tileHeight <= 240) {
            GameState.offsetY = (240 - this.mapRows * tileHeight) / 2;
        } else {
            GameState.offsetY = 0;
        }

        if (this.hasStatic) {
            this.staticLayer = MediaLoader.getImage(1, state.background);
        }
    }

    /**
     * Horizontal changes are handled before vertical ones. The column pass uses the old
     * lastScrollY, then the row pass uses the just-updated lastScrollX, so together they cover the
     * new view. Each pass caps the redrawn span at one buffer's worth, since older columns or rows
     * would be overwritten anyway.
     */
    public final void updateView() {
        if (this.tileset != null) {
            if (this.scrollX > this.lastScrollX) {
                Graphics graphics = this.mapImage.getGraphics();
                int cols = this.mapImage.getWidth() / tileWidth;
                int rows = this.mapImage.getHeight() / tileHeight;
                int fromCol = this.lastScrollX / tileWidth;
                int toCol = this.scrollX / tileWidth;
                int topRow = this.lastScrollY / tileHeight;
                if (toCol - fromCol > cols) {
                    fromCol = toCol - cols;
                }

                for (int col = fromCol; col < toCol; col++) {
                    // col runs over the tile columns that left the view on the left. The column
                    // cols further right is the one entering on the right, and it lands in the
                    // same buffer slot as the one that left.
                    int mapCol = cols + col;

                    for (int row = 0; row < this.mapImage.getHeight() / tileHeight; row++) {
                        int mapRow = topRow + row;
                        if (mapRow >= 0 && mapRow < this.mapRows && mapCol >= 0 && mapCol < this.mapCols
                                && this.tiles[mapRow][mapCol] > 0) {
                            this.drawTile(graphics, this.tiles[mapRow][mapCol] - 1, tileWidth * (mapCol % cols), tileHeight * (mapRow % rows));
                        }
                    }
                }

                this.lastScrollX = this.scrollX;
            }

            if (this.scrollX < this.lastScrollX) {
                Graphics graphics = this.mapImage.getGraphics();
                int cols = this.mapImage.getWidth() / tileWidth;
                int rows = this.mapImage.getHeight() / tileHeight;
                int fromCol = this.lastScrollX / tileWidth;
                int toCol = this.scrollX / tileWidth;
                int topRow = this.lastScrollY / tileHeight;
                if (fromCol - toCol > cols) {
                    fromCol = toCol + cols;
                }

                for (int col = fromCol; col >= toCol; col--) {
                    // Scrolling left redraws columns from the old left column down to the new one;
                    // these enter on the left.
                    int mapCol = col;

                    for (int row = 0; row < this.mapImage.getHeight() / tileHeight; row++) {
                        int mapRow = topRow + row;
                        if (mapRow >= 0 && mapRow < this.mapRows && mapCol >= 0 && mapCol < this.mapCols
                                && this.tiles[mapRow][mapCol] > 0) {
                            this.drawTile(graphics, this.tiles[mapRow][mapCol] - 1, tileWidth * (mapCol % cols), tileHeight * (mapRow % rows));
                        }
                    }
                }

                this.lastScrollX = this.scrollX;
            }

            if (this.scrollY > this.lastScrollY) {
                Graphics graphics = this.mapImage.getGraphics();
                int cols = this.mapImage.getWidth() / tileWidth;
                int rows = this.mapImage.getHeight() / tileHeight;
                int fromRow = this.lastScrollY / tileHeight;
                int toRow = this.scrollY / tileHeight;
                int leftCol = this.lastScrollX / tileWidth;
                if (toRow - fromRow > rows) {
                    fromRow = toRow - rows;
                }

                for (int row = fromRow; row < toRow; row++) {
                    // As in the column pass, the row rows further down replaces, in the same
                    // buffer slot, each row that scrolled off the top.
                    int mapRow = rows + row;

                    for (int col = 0; col < this.mapImage.getWidth() / tileWidth; col++) {
                        int mapCol = leftCol + col;
                        if (mapRow >= 0 && mapRow < this.mapRows && mapCol >= 0 && mapCol < this.mapCols
                                && this.tiles[mapRow][mapCol] > 0) {
                            this.drawTile(graphics, this.tiles[mapRow][mapCol] - 1, tileWidth * (mapCol % cols), tileHeight * (mapRow % rows));
                        }
                    }
                }

                this.lastScrollY = this.scrollY;
            }

            if (this.scrollY < this.lastScrollY) {
                Graphics graphics = this.mapImage.getGraphics();
                int cols = this.mapImage.getWidth() / tileWidth;
                int rows = this.mapImage.getHeight() / tileHeight;
                int fromRow = this.lastScrollY / tileHeight;
                int toRow = this.scrollY / tileHeight;
                int leftCol = this.lastScrollX / tileWidth;
                if (fromRow - toRow > rows) {
                    fromRow = toRow + rows;
                }

                for (int row = fromRow; row >= toRow; row--) {
                    int mapRow = row;

                    for (int col = 0; col < this.mapImage.getWidth() / tileWidth; col++) {
                        int mapCol = leftCol + col;
                        if (mapRow >= 0 && mapRow < this.mapRows && mapCol >= 0 && mapCol < this.mapCols
                                && this.tiles[mapRow][mapCol] > 0) {
                            this.drawTile(graphics, this.tiles[mapRow][mapCol] - 1, tileWidth * (mapCol % cols), tileHeight * (mapRow % rows));
                        }
                    }
                }

                this.lastScrollY = this.scrollY;
            }
        }
    }

    /**
     * Copies one tile out of the tileset grid; for example, with 8 tiles per row, tile 10 comes
     * from row 1, column 2. Anchor 20 is TOP|LEFT.
     */
    private void drawTile(Graphics graphics, int tile, int x, int y) {
        int tileRow = tile / this.tilesPerRow;
        int tileCol = tile % this.tilesPerRow;
        graphics.drawRegion(
                this.tileset, tileCol * tileWidth, tileRow * tileHeight, tileWidth, tileHeight, 0, x, y, 20
        );
    }

    public final void paint(Graphics graphics) {
        if (this.hasStatic) {
            graphics.drawImage(this.staticLayer, GameState.offsetX - this.scrollX, GameState.offsetY - this.scrollY, 20);
        }

        if (this.hasTiles) {
            // Shifts the buffer by scrollX modulo its width so that the wrap seam falls in place.
            // For example, a 352 px buffer at scrollX 400 is drawn at offsetX - 48, which puts map
            // column 12 (slot 1) at -16, exactly where 400 px of scroll places it.
            int x = GameState.offsetX - this.scrollX + this.scrollX / this.mapImage.getWidth() * this.mapImage.getWidth();
            int y = GameState.offsetY - this.scrollY + this.scrollY / this.mapImage.getHeight()
                    * this.mapImage.getHeight();
            graphics.drawImage(this.mapImage, x, y, 20);
            // When the buffer's bottom edge ends above the screen bottom, a second copy below
            // fills in the wrapped rows; the copy to the right does the same for columns.
            if (this.mapRows * tileHeight > 240 && y + this.mapImage.getHeight() < 240) {
                System.out.println("aaaaaa");
                graphics.drawImage(this.mapImage, x, y + this.mapImage.getHeight(), 20);
            }

            if (this.mapCols * tileWidth > 320 && x + this.mapImage.getWidth() < 320) {
                System.out.println("bbbbbb");
                graphics.drawImage(this.mapImage, x + this.mapImage.getWidth(), y, 20);
            }

            // A map no wider or no taller than the screen needs no diagonal copy.
            if (this.mapCols * tileWidth <= 320 || this.mapRows * tileHeight <= 240) {
                return;
            }

            // The diagonal copy covers the bottom-right corner when both wraps show at once.
            if (y + this.mapImage.getHeight() < 240 && x + this.mapImage.getWidth() < 320) {
                System.out.println("cccccc");
                graphics.drawImage(this.mapImage, x + this.mapImage.getWidth(), y + this.mapImage.getHeight(), 20);
            }
        }
    }
}
