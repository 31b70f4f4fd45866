/*
 * Holds the current map and draws its parallax background, foreground tiles and sprite groups in a
 * 6 by 7 tile view, and answers collision queries for moving objects. The single instance from
 * create is prepared in steps: setPage starts the load sequence, and applyOne, applyTwo and
 * applyThree each load on one call and raise loadStage on the next. setLevel then binds a map id
 * to its group tables, and initColumn, pushLeft and pushRight keep each static group's window
 * [groupStart, groupEnd] in step with scrolling. currentGroupType, currentTile and tileType are
 * scratch fields that most methods overwrite, so they hold meaning only within one call.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Level {

    static final int[] stepSize;
    static final byte tileSize = 32;
    static final int blockSize = 64;
    static final int[] frameLookup;
    /**
     * Every collidesWith result has this bit set, since its flags start from this value.
     */
    static final int emptyCell = 256;
    /**
     * Tile code that drawTiles skips, leaving the cell undrawn.
     */
    static final int emptyTile = 15;
    static final int solidFlag = 512;
    static final int pelletFlag = 16;
    static final int wallFlag = 32;
    static final int[] tileFlags;
    static final int[] tileStates;
    /**
     * One row per map id, 20 in all; entry i is the type of group i, where 0 is the static tile
     * group and 1 or 2 mark animated groups.
     */
    static final int[][] groupTypes;
    static final int[] mapSize;
    static final int mapBytes = 252;
    static final int bonusFlag = 1024;
    /**
     * Indexed [group type][tile code] to give the tile's collision flag.
     */
    static final int[][] tileFlagsByType;
    static final int layerCount = 3;
    /**
     * spriteSrc gives {x, y} and spriteSize gives {width, height} in the group's sprite sheet,
     * both indexed [group type][frame].
     */
    static final int[][][] spriteSrc;
    static final int[][][] spriteSize;
    static final byte moveSpeed = 8;
    static final int[] stepCounts;
    private int imageWidth;
    /**
     * Rises by one on every second apply call; getMode exposes it.
     */
    private byte loadStage;
    private Image bgImage;
    /**
     * When -1, drawBackground returns without drawing; groupFlag does the same for drawTiles.
     * setLevel copies both from tileFlags and tileStates.
     */
    private int groupState;
    private byte[] mapData;
    /**
     * Foreground tile codes as [row][column], 14 by 18, filled by loadMapData.
     */
    private byte[][] tileGrid;
    private Image tileImage;
    private int groupFlag;
    private int scrollX;
    private int scrollY;
    private int viewCol;
    private int viewRow;
    private Image skyImage;
    private int frameCount;
    /**
     * An apply method loads only when loadCounter equals lastLoadMark.
     */
    private int loadCounter;
    private int lastLoadMark;
    private static Level instance;
    private int tileType;
    Image[] spriteImages;
    private int currentGroupType;
    private int groupCount;
    /**
     * [group][tile]: the tile code for static groups, a frame counter for animated ones. It is the
     * MapTables array itself, so writes change that table.
     */
    private int[][] groupTiles;
    private int currentTile;
    /**
     * Inclusive range of tile indices that drawLayer draws for a static group.
     */
    private int[] groupEnd;
    private int[] groupStart;
    /**
     * [group][tile] as {column, row, claim}; for animated groups a claim of -1 means free and 1
     * means held. This is also the MapTables array itself.
     */
    private int[][][] tileCoords;
    private byte currentMapId;

    /**
     * Private, so instances come only from create.
     */
    private Level() {
        this.currentMapId = 0;
        this.loadStage = 0;
        this.lastLoadMark = 0;
        this.loadCounter = 0;
        this.frameCount = 0;
        this.imageWidth = 0;
        this.groupState = 0;
        this.groupFlag = 0;
        this.currentGroupType = 0;
        this.groupCount = 0;
        this.currentTile = 0;
        this.tileType = 0;
        this.groupTiles = null;
        this.tileCoords = null;
        this.mapData = null;
        this.tileGrid = null;
        this.skyImage = null;
        this.bgImage = null;
        this.tileImage = null;
        this.spriteImages = null;
        this.viewCol = 0;
        this.scrollX = 0;
        this.viewRow = 0;
        this.scrollY = 0;
        this.groupStart = null;
        this.groupEnd = null;
    }

    public void reset() {
        // The sky image survives. Foreground and sprite images must be reloaded, and setLevel must
        // run again before the group windows are used.
        this.tileGrid = null;
        this.bgImage = null;
        this.tileImage = null;
        this.spriteImages = null;
        this.groupStart = null;
        this.groupEnd = null;
        System.gc();
    }

    final void clearSprite(FrameAnimator sprite) {
        final int[] cell = sprite.getOffset();
        // A cell of {-1, -1} means the walker holds no claim. Releasing writes -1 into slot 2 of
        // the tile's coordinates, which pickTarget treats as free.
        if (cell[0] == -1) {
            return;
        }
        this.tileCoords[cell[0]][cell[1]][2] = -1;
        sprite.setOffset(-1, -1);
    }

    // Each loader does its work on one call and advances the load stage on the next
    public void applyOne() {
        // With setPage(0), the first call loads and sets the counter to 1. The second raises
        // loadStage to 1 and sets both counter and mark to 2, so the next loader sees a zero
        // difference and loads.
        if (this.loadCounter - this.lastLoadMark == 0) {
            try {
                this.skyImage = Image.createImage("/bg0.png");
                // If createImage throws, the field it targets keeps its earlier value, and the
                // counter still moves on, so the stage advances regardless.
                this.bgImage = Image.createImage("/bg1.png");
            } catch (IOException ex) {
            }
            ++this.loadCounter;
        } else {
            ++this.loadStage;
            ++this.loadCounter;
            this.lastLoadMark = this.loadCounter;
        }
    }

    public void applyTwo() {
        if (this.loadCounter - this.lastLoadMark == 0) {
            // The map grid is read before the tile sheet; drawTiles needs both.
            this.loadMapData();
            try {
                this.tileImage = Image.createImage("/fg.png");
            } catch (IOException ex) {
            }
            ++this.loadCounter;
        } else {
            ++this.loadStage;
            ++this.loadCounter;
            this.lastLoadMark = this.loadCounter;
        }
    }

    public void applyThree() {
        if (this.loadCounter - this.lastLoadMark == 0) {
            // Works for loadStage 2, 3 and 4: stage 2 creates the three-slot array, and stage n
            // loads /s(n-2).png into slot n-2, so stage 2 must run first. For example, stage 3
            // loads /s1.png into slot 1.
            this.currentGroupType = this.loadStage - 2;
            if (this.loadStage == 2) {
                this.spriteImages = new Image[3];
            }
            try {
                this.spriteImages[this.loadStage - 2] = Image.createImage("/s" + this.currentGroupType + ".png");
            } catch (IOException ex) {
            }
            ++this.loadCounter;
        } else {
            ++this.loadStage;
            ++this.loadCounter;
            this.lastLoadMark = this.loadCounter;
        }
    }

    final void drawBackground(final Graphics graphics) {
        if (this.groupState == -1) {
            return;
        }
        // Anchor 3 is Graphics.HCENTER | VCENTER, centring the sky on (88, 104).
        graphics.drawImage(this.skyImage, 88, 104, 3);
        this.imageWidth = this.bgImage.getWidth();
        for (int i = 0; i < 6; ++i) {
            // Strips move at half speed. The shift is (viewCol % 2 * 32 + scrollX) >> 1, and only
            // columns where (i + viewCol / 2) % 4 == 2 get a strip. With viewCol 3 and scrollX 10
            // the shift is 21, and i = 1 passes and draws at x = 11.
            if ((i + (this.viewCol >> 1)) % 4 == 2) {
                for (int j = 0; j < 7; ++j) {
                    // The source strip depends on the map row: row 0 uses y 0, row 1 uses y 32,
                    // rows with (row - 1) % 4 == 0 use y 96 and all others y 64. Row 5 therefore
                    // uses 96 and row 6 uses 64.
                    if (j + this.viewRow == 0) {
                        GameCanvas.drawFrame(graphics, this.bgImage, i * 32 - ((this.viewCol % 2 * 32 + this.scrollX) >> 1), j * 32 - this.scrollY, new int[]{0, 0}, new int[]{this.imageWidth, 32}, 20);
                    } else if (j + this.viewRow == 1) {
                        GameCanvas.drawFrame(graphics, this.bgImage, i * 32 - ((this.viewCol % 2 * 32 + this.scrollX) >> 1), j * 32 - this.scrollY, new int[]{0, 32}, new int[]{this.imageWidth, 32}, 20);
                    } else if ((j + this.viewRow - 1) % 4 == 0) {
                        GameCanvas.drawFrame(graphics, this.bgImage, i * 32 - ((this.viewCol % 2 * 32 + this.scrollX) >> 1), j * 32 - this.scrollY, new int[]{0, 96}, new int[]{this.imageWidth, 32}, 20);
                    } else {
                        GameCanvas.drawFrame(graphics, this.bgImage, i * 32 - ((this.viewCol % 2 * 32 + this.scrollX) >> 1), j * 32 - this.scrollY, new int[]{0, 64}, new int[]{this.imageWidth, 32}, 20);
                    }
                    // When scrollY exceeds 16, map row viewRow + 7 shows below the seven visible
                    // rows, so it is drawn at y 224 with the same 96 or 64 choice.
                    if (j == 6 && this.scrollY > 16) {
                        if ((this.viewRow + 7 - 1) % 4 == 0) {
                            GameCanvas.drawFrame(graphics, this.bgImage, i * 32 - ((this.viewCol % 2 * 32 + this.scrollX) >> 1), 224 - this.scrollY, new int[]{0, 96}, new int[]{this.imageWidth, 32}, 20);
                        } else {
                            GameCanvas.drawFrame(graphics, this.bgImage, i * 32 - ((this.viewCol % 2 * 32 + this.scrollX) >> 1), 224 - this.scrollY, new int[]{0, 64}, new int[]{this.imageWidth, 32}, 20);
                        }
                    }
                }
                // The last visible column, i = 5, also draws the column at x 192 when scrollX
                // exceeds 16 and that next column passes the same every-fourth test.
                if (i == 5 && this.scrollX > 16 && (i + 1 + (this.viewCol >> 1)) % 4 == 2) {
                    for (int k = 0; k < 7; ++k) {
                        if (k + this.viewRow == 0) {
                            GameCanvas.drawFrame(graphics, this.bgImage, 192 - ((this.viewCol % 2 * 32 + this.scrollX) >> 1), k * 32 - this.scrollY, new int[]{0, 0}, new int[]{this.imageWidth, 32}, 20);
                        } else if (k + this.viewRow == 1) {
                            GameCanvas.drawFrame(graphics, this.bgImage, 192 - ((this.viewCol % 2 * 32 + this.scrollX) >> 1), k * 32 - this.scrollY, new int[]{0, 32}, new int[]{this.imageWidth, 32}, 20);
                        } else if ((k + this.viewRow - 1) % 4 == 0) {
                            GameCanvas.drawFrame(graphics, this.bgImage, 192 - ((this.viewCol % 2 * 32 + this.scrollX) >> 1), k * 32 - this.scrollY, new int[]{0, 96}, new int[]{this.imageWidth, 32}, 20);
                        } else {
                            GameCanvas.drawFrame(graphics, this.bgImage, 192 - ((this.viewCol % 2 * 32 + this.scrollX) >> 1), k * 32 - this.scrollY, new int[]{0, 64}, new int[]{this.imageWidth, 32}, 20);
                        }
                        if (k == 6 && this.scrollY > 16) {
                            if ((this.viewRow + 7 - 1) % 4 == 0) {
                                GameCanvas.drawFrame(graphics, this.bgImage, 192 - ((this.viewCol % 2 * 32 + this.scrollX) >> 1), 224 - this.scrollY, new int[]{0, 96}, new int[]{this.imageWidth, 32}, 20);
                            } else {
                                GameCanvas.drawFrame(graphics, this.bgImage, 192 - ((this.viewCol % 2 * 32 + this.scrollX) >> 1), 224 - this.scrollY, new int[]{0, 64}, new int[]{this.imageWidth, 32}, 20);
                            }
                        }
                    }
                }
            }
        }
    }

    final void drawMiniMap(final Graphics graphics, final Image[] images, final int x, final int y) {
        // Draws every tile of every group at 7 pixels per tile from (x, y). images needs at least
        // 14 entries: icon 13 for animated groups, 6 for wall tiles (tile 10 skipped), 7 for the rest.
        for (int i = 0; i < this.groupTiles.length; ++i) {
            this.currentGroupType = Level.groupTypes[this.currentMapId][i];
            for (int j = 0; j < this.groupTiles[i].length; ++j) {
                this.currentTile = this.groupTiles[i][j];
                if (this.currentGroupType == 1 || this.currentGroupType == 2) {
                    // Anchor 36 is Graphics.BOTTOM | LEFT; the tile column and row are each scaled
                    // by 7.
                    graphics.drawImage(images[13], x + this.tileCoords[i][j][0] * 7, y + this.tileCoords[i][j][1] * 7, 36);
                } else {
                    this.tileType = Level.tileFlagsByType[this.currentGroupType][this.currentTile];
                    if (this.tileType == 32) {
                        if (this.currentTile == 10) {
                            continue;
                        }
                        graphics.drawImage(images[6], x + this.tileCoords[i][j][0] * 7, y + this.tileCoords[i][j][1] * 7, 36);
                    } else {
                        graphics.drawImage(images[7], x + this.tileCoords[i][j][0] * 7, y + this.tileCoords[i][j][1] * 7, 36);
                    }
                }
            }
        }
    }

    final void drawTiles(final Graphics graphics) {
        if (this.groupFlag == -1) {
            return;
        }
        // Here imageWidth is the number of 32-pixel tiles per sheet row, and code c is read from
        // (c % perRow * 32, c / perRow * 32). A 128-pixel sheet holds 4 per row, so code 6 comes
        // from (64, 32).
        this.imageWidth = this.tileImage.getWidth() / 32;
        for (int i = 0; i < 6; ++i) {
            for (int j = 0; j < 7; ++j) {
                // Row viewRow + 7 is read only when scrollY exceeds 16, and column viewCol + 6
                // only when scrollX exceeds 16. On the 14 by 18 grid, viewRow may then reach at
                // most 6 and viewCol 11; otherwise the limits are 7 and 12.
                if (this.tileGrid[this.viewRow + j][this.viewCol + i] != Level.emptyTile) {
                    GameCanvas.drawFrame(graphics, this.tileImage, i * 32 - this.scrollX, j * 32 - this.scrollY, new int[]{this.tileGrid[this.viewRow + j][this.viewCol + i] % this.imageWidth * 32, this.tileGrid[this.viewRow + j][this.viewCol + i] / this.imageWidth * 32}, new int[]{32, 32}, 20);
                }
                if (j == 6 && this.scrollY > 16 && this.tileGrid[this.viewRow + j + 1][this.viewCol + i] != Level.emptyTile) {
                    GameCanvas.drawFrame(graphics, this.tileImage, i * 32 - this.scrollX, 224 - this.scrollY, new int[]{this.tileGrid[this.viewRow + j + 1][this.viewCol + i] % this.imageWidth * 32, this.tileGrid[this.viewRow + j + 1][this.viewCol + i] / this.imageWidth * 32}, new int[]{32, 32}, 20);
                }
            }
            if (i == 5 && this.scrollX > 16) {
                for (int k = 0; k < 7; ++k) {
                    if (this.tileGrid[this.viewRow + k][this.viewCol + 6] != Level.emptyTile) {
                        GameCanvas.drawFrame(graphics, this.tileImage, 192 - this.scrollX, k * 32 - this.scrollY, new int[]{this.tileGrid[this.viewRow + k][this.viewCol + 6] % this.imageWidth * 32, this.tileGrid[this.viewRow + k][this.viewCol + 6] / this.imageWidth * 32}, new int[]{32, 32}, 20);
                    }
                    if (k == 6 && this.scrollY > 16 && this.tileGrid[this.viewRow + k + 1][this.viewCol + 6] != Level.emptyTile) {
                        GameCanvas.drawFrame(graphics, this.tileImage, 192 - this.scrollX, 224 - this.scrollY, new int[]{this.tileGrid[this.viewRow + k + 1][this.viewCol + 6] % this.imageWidth * 32, this.tileGrid[this.viewRow + k + 1][this.viewCol + 6] / this.imageWidth * 32}, new int[]{32, 32}, 20);
                    }
                }
            }
        }
    }

    final void drawLayer(final Graphics graphics, final int group) {
        // The sprite image is picked by the group's index; in every groupTypes row a group's type
        // equals its index, so the image matches the type.
        this.currentGroupType = Level.groupTypes[this.currentMapId][group];
        // Animated groups draw every tile, with the stored counter passed through frameLookup to
        // choose the frame.
        if (this.currentGroupType == 1 || this.currentGroupType == 2) {
            for (int i = 0; i < this.groupTiles[group].length; ++i) {
                this.currentTile = this.groupTiles[group][i];
                GameCanvas.drawFrame(graphics, this.spriteImages[group], (this.tileCoords[group][i][0] - this.viewCol) * 32 - this.scrollX, (this.tileCoords[group][i][1] - this.viewRow) * 32 - this.scrollY, Level.spriteSrc[this.currentGroupType][Level.frameLookup[this.groupTiles[group][i]]], Level.spriteSize[this.currentGroupType][Level.frameLookup[this.groupTiles[group][i]]], 36);
                // The counter wraps modulo 25, so one cycle shows frame 0 for 20 draws and then
                // frames 1 to 5.
                this.groupTiles[group][i] = (this.groupTiles[group][i] + 1) % (Level.frameLookup.length - 1);
            }
        } else {
            // Static groups draw only their window, using the tile code as the frame index into
            // spriteSrc and spriteSize.
            for (int j = this.groupStart[group]; j <= this.groupEnd[group]; ++j) {
                this.currentTile = this.groupTiles[group][j];
                GameCanvas.drawFrame(graphics, this.spriteImages[group], (this.tileCoords[group][j][0] - this.viewCol) * 32 - this.scrollX, (this.tileCoords[group][j][1] - this.viewRow) * 32 - this.scrollY, Level.spriteSrc[this.currentGroupType][this.currentTile], Level.spriteSize[this.currentGroupType][this.currentTile], 36);
            }
        }
    }

    final int[] lookupSpot(final FrameAnimator sprite) {
        final int[] cell = sprite.getOffset();
        // Returns the live {column, row, claim} array of the claimed cell, or null when nothing is
        // claimed; writes through it change the map table.
        if (cell[0] == -1) {
            return null;
        }
        return this.tileCoords[cell[0]][cell[1]];
    }

    public static Level create() {
        // The first call builds the instance; later calls return it, so load and scroll state
        // carry over between levels.
        if (Level.instance == null) {
            Level.instance = new Level();
        }
        return Level.instance;
    }

    public int getOffsetX() {
        return this.scrollX;
    }

    public int getOffsetY() {
        return this.scrollY;
    }

    public int getTileX() {
        return this.viewCol;
    }

    public int getTileY() {
        return this.viewRow;
    }

    public int getWidth() {
        return Level.mapSize[1];
    }

    public int getHeight() {
        return Level.mapSize[0];
    }

    public int getPageCount() {
        return this.frameCount;
    }

    final int[] pickTarget(final FrameAnimator sprite) {
        final int[] cell = sprite.getOffset();
        if (cell[0] == -1) {
            return null;
        }
        // Scans the walker's group in a cycle, starting at the cell after its current one. It
        // claims the first free cell by setting slot 2 to 1 and moves the walker there; the old
        // cell stays claimed. With four cells and current cell 2, it tests 3, 0 and 1, and returns
        // null if none is -1.
        int i = (cell[1] + 1) % this.tileCoords[cell[0]].length;
        while (i != cell[1]) {
            if (this.tileCoords[cell[0]][i][2] == -1) {
                this.tileCoords[cell[0]][i][2] = 1;
                sprite.setOffset(cell[0], i);
                return this.tileCoords[cell[0]][i];
            }
            i = (i + 1) % this.tileCoords[cell[0]].length;
        }
        return null;
    }

    public int getSelection() {
        return this.loadCounter;
    }

    // Returns a bit mask of the tile flags the walker touches within the given group
    final int collidesWith(final FrameAnimator sprite, final int x, final int y, final int group) {
        // With no groups bound, only the base bit comes back.
        if (this.groupCount == 0) {
            return Level.emptyCell;
        }
        int flags = Level.emptyCell;
        this.currentGroupType = Level.groupTypes[this.currentMapId][group];
        for (int i = 0; i < this.groupTiles[group].length; ++i) {
            this.currentTile = this.groupTiles[group][i];
            if (this.currentGroupType == 1 || this.currentGroupType == 2) {
                // Every tile of an animated group counts as flag 64, with no table lookup.
                this.tileType = 64;
            } else {
                this.tileType = Level.tileFlagsByType[this.currentGroupType][this.currentTile];
            }
            if (this.tileType == 512 || this.tileType == 1024 || this.tileType == 16) {
                // Horizontal overlap: x - tileX * 32 strictly between -size/2 and 32 + size/2;
                // size 16 accepts tileX * 32 - 7 to tileX * 32 + 39.
                if (x - this.tileCoords[group][i][0] * 32 > -(sprite.width >> 1) && x - this.tileCoords[group][i][0] * 32 < 32 + (sprite.width >> 1)) {
                    // Flags 512, 1024 and 16 add their own bit only when the walker stands exactly
                    // one tile above, at y = row * 32 - 32. Deeper overlap, down to y = row * 32,
                    // adds 0x400 instead. For tile row 3 that means the flag at y 64 and 0x400
                    // from y 65 to 96.
                    if (y - this.tileCoords[group][i][1] * 32 == -32) {
                        flags |= this.tileType;
                    } else if (y - this.tileCoords[group][i][1] * 32 > -32 && y - this.tileCoords[group][i][1] * 32 <= 0) {
                        flags |= 0x400;
                    }
                }
            } else if (this.tileType == 32) {
                if (x - this.tileCoords[group][i][0] * 32 > -(sprite.width >> 1) && x - this.tileCoords[group][i][0] * 32 < 32 + (sprite.width >> 1)) {
                    // Tile 10 sets 0x80 only when y equals row * 32. Other tiles with flag 32 set
                    // 0x20 for y from row * 32 - 32 through row * 32.
                    if (this.currentTile == 10) {
                        if (y == this.tileCoords[group][i][1] * 32) {
                            flags |= 0x80;
                        }
                    } else if (y - this.tileCoords[group][i][1] * 32 >= -32 && y - this.tileCoords[group][i][1] * 32 <= 0) {
                        flags |= 0x20;
                    }
                }
            } else if (this.tileType == 64 && x - this.tileCoords[group][i][0] * 32 > -(sprite.width >> 1) && x - this.tileCoords[group][i][0] * 32 < 32 + (sprite.width >> 1) && y == this.tileCoords[group][i][1] * 32) {
                // Landing on an animated tile's top records that cell on the walker, overwriting
                // any earlier claim without releasing it; stopped is set only at the tile's
                // horizontal centre, x * 32 + 16. The walker's cell array must exist, so configure
                // must have run.
                sprite.setOffset(group, i);
                if (x == this.tileCoords[group][i][0] * 32 + 16) {
                    sprite.setStopped(true);
                }
                flags |= 0x40;
            }
        }
        return flags;
    }

    public byte getMode() {
        return this.loadStage;
    }

    public int getLayerCount() {
        return this.groupCount;
    }

    public void init() {
        // Leaves frameCount at 10, the value getPageCount returns.
        this.frameCount = 4;
        this.frameCount += 6;
    }

    public void loadMapData() {
        try {
            // Any exception is swallowed. Because the buffer is allocated first, the grid then
            // comes from whatever bytes were read, or zeros if none were.
            this.mapData = null;
            this.mapData = new byte[Level.mapBytes];
            final InputStream stream = this.getClass().getResourceAsStream("/fg.map");
            stream.read(this.mapData);
            stream.close();
        } catch (Exception ex) {
        }
        this.tileGrid = null;
        this.tileGrid = new byte[Level.mapSize[0]][Level.mapSize[1]];
        for (int i = 0; i < Level.mapSize[0]; ++i) {
            // Copies row-major: row i takes bytes i * 18 through i * 18 + 17, so row 2 starts at
            // byte 36.
            System.arraycopy(this.mapData, i * Level.mapSize[1], this.tileGrid[i], 0, Level.mapSize[1]);
        }
        // Drops the buffer once copied, leaving tileGrid as the only copy of the map.
        this.mapData = null;
        System.gc();
    }

    final void pushLeft(final int x, final int screenX, final int group) {
        // Acts only when screenX is 96. Moves groupStart back over tiles right of x - 128 and
        // groupEnd back past tiles starting beyond x + 96. Like the other window methods, it relies
        // on each group's tiles being ordered by x.
        if (screenX == 96) {
            this.currentGroupType = Level.groupTypes[this.currentMapId][group];
            while (this.groupStart[group] > 0) {
                this.currentTile = this.groupTiles[group][this.groupStart[group] - 1];
                // With x 400, the start keeps moving back while the preceding tile's column * 32
                // exceeds 272, that is, column 9 or more.
                if (x - 128 >= this.tileCoords[group][this.groupStart[group] - 1][0] * 32) {
                    break;
                }
                --this.groupStart[group];
            }
            while (this.groupEnd[group] > 0) {
                this.currentTile = this.groupTiles[group][this.groupEnd[group]];
                // With x 400, the end keeps dropping while its column * 32 exceeds 496, that is,
                // column 16 or more.
                if (x + 96 >= this.tileCoords[group][this.groupEnd[group]][0] * 32) {
                    break;
                }
                --this.groupEnd[group];
            }
        }
    }

    final void pushRight(final int x, final int screenX, final int group) {
        // Acts only when screenX is 96. Moves groupStart forward past tiles whose successor lies
        // left of x - 128, and groupEnd forward over tiles starting before x + 96.
        if (screenX == 96) {
            this.currentGroupType = Level.groupTypes[this.currentMapId][group];
            // With x 400, the start advances while the next tile's column * 32 is below 272
            // (column 8 or less), and the end while it is below 496 (column 15 or less).
            while (this.groupStart[group] < this.tileCoords[group].length - 1 && this.tileCoords[group][this.groupStart[group] + 1][0] * 32 < x - 128) {
                ++this.groupStart[group];
            }
            while (this.groupEnd[group] < this.tileCoords[group].length - 1) {
                this.currentTile = this.groupTiles[group][this.groupEnd[group] + 1];
                if (this.tileCoords[group][this.groupEnd[group] + 1][0] * 32 >= x + 96) {
                    break;
                }
                ++this.groupEnd[group];
            }
        }
    }

    public void setOffsetX(final int scrollX) {
        this.scrollX = scrollX;
    }

    public void setOffsetY(final int scrollY) {
        this.scrollY = scrollY;
    }

    public void setTileX(final int viewCol) {
        this.viewCol = viewCol;
    }

    public void setTileY(final int viewRow) {
        this.viewRow = viewRow;
    }

    public void setPage(final int loadCounter) {
        // Restarts the load sequence. A nonzero value makes the first apply call advance the stage
        // instead of loading: setPage(1) followed by applyOne raises loadStage to 1 with counter
        // and mark at 2, skipping the sky and background loads.
        this.loadCounter = loadCounter;
        this.loadStage = 0;
        this.lastLoadMark = 0;
    }

    public void initColumn(final int x, final int group) {
        // Extends the window end to every tile starting before x + 192, never moving the start.
        while (this.groupEnd[group] < this.tileCoords[group].length - 1 && this.tileCoords[group][this.groupEnd[group] + 1][0] * 32 < x + 192) {
            ++this.groupEnd[group];
        }
    }

    public void setLevel(final byte currentMapId) {
        this.currentMapId = currentMapId;
        // Valid ids are 0 to 19, the row count of tileFlags, tileStates and groupTypes.
        this.groupState = Level.tileFlags[this.currentMapId];
        this.groupFlag = Level.tileStates[this.currentMapId];
        // The group count is the row length: map 9, with {0, 1, 2}, has three groups.
        this.groupCount = Level.groupTypes[this.currentMapId].length;
        this.groupStart = new int[this.groupCount];
        this.groupEnd = new int[this.groupCount];
        // These are the MapTables arrays themselves, so frame counters written by drawLayer
        // persist across setLevel calls; claims are reset below.
        this.groupTiles = MapTables.groupTiles[this.currentMapId];
        this.tileCoords = MapTables.tileCoords[this.currentMapId];
        for (int i = 0; i < this.groupCount; ++i) {
            // Both ends start at tile 0, so drawLayer draws tile 0 until initColumn or pushRight
            // widens the window. Every group therefore needs at least one tile.
            this.groupStart[i] = 0;
            this.groupEnd[i] = 0;
            this.currentGroupType = Level.groupTypes[this.currentMapId][i];
            // Animated groups get every claim slot set to -1, freeing cells held on the previous
            // map.
            if (this.currentGroupType == 1 || this.currentGroupType == 2) {
                for (int j = 0; j < this.groupTiles[i].length; ++j) {
                    this.tileCoords[i][j][2] = -1;
                }
            }
        }
    }

    static {
        // mapSize is {rows, columns}, so getHeight returns 14 and getWidth 18.
        mapSize = new int[]{14, 18};
        stepSize = new int[]{4, 4};
        // Type 0 has 14 frames, one per tile code 0 to 13; type 1 has 13 frames and type 2 has 7.
        spriteSrc = new int[][][]{{{0, 0}, {32, 0}, {64, 0}, {96, 5}, {0, 37}, {0, 69}, {32, 61}, {64, 37}, {64, 69}, {96, 64}, {128, 2}, {128, 5}, {128, 37}, {128, 69}}, {{0, 0}, {35, 0}, {70, 0}, {105, 0}, {0, 42}, {35, 42}, {70, 42}, {139, 0}, {104, 53}, {47, 83}, {0, 83}, {121, 106}, {156, 54}}, {{0, 0}, {35, 0}, {70, 0}, {105, 0}, {0, 42}, {35, 42}, {70, 42}}};
        spriteSize = new int[][][]{{{32, 37}, {32, 37}, {32, 37}, {32, 32}, {32, 32}, {32, 32}, {32, 40}, {32, 32}, {32, 32}, {32, 37}, {32, 3}, {32, 32}, {32, 32}, {32, 32}}, {{34, 41}, {34, 41}, {34, 41}, {34, 41}, {34, 41}, {34, 41}, {34, 41}, {48, 53}, {52, 53}, {52, 51}, {47, 48}, {29, 30}, {23, 23}}, {{34, 41}, {34, 41}, {34, 41}, {34, 41}, {34, 41}, {34, 41}, {34, 41}}};
        // Row 0 is indexed by tile code, one flag per tile; rows 1 and 2 are all 64, the
        // animated-group flag collidesWith assumes.
        tileFlagsByType = new int[][]{{512, 512, 512, 1024, 256, 256, 16, 256, 256, 512, 32, 32, 32, 32}, {64, 64, 64, 64, 64, 64, 64}, {64, 64, 64, 64, 64, 64, 64}};
        tileFlags = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        tileStates = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        groupTypes = new int[][]{{0}, {0}, {0}, {0}, {0}, {0, 1}, {0, 1}, {0, 1}, {0}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2}, {0, 1, 2}, {0, 1}, {0, 1, 2}, {0, 1, 2}, {0, 1}, {0, 1}, {0, 1}, {0}};
        // Has 26 entries: counters 0 to 19 map to frame 0, and 20 to 25 map to frames 1 to 6.
        frameLookup = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6};
        stepCounts = new int[]{-50, 7, 8, 10, 9, 7, 8, 10, 9, 7, 8, 10, 11, 12, 13, -50};
    }
}
