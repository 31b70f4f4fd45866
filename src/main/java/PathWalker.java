/*
 * Steps a sprite through rows of frame numbers and draws the current frame. paths holds one int
 * array per row. setRow picks a row and rewinds to position 0, advance and retreat move the
 * position with wrap-around, and draw looks up the frame's source rectangle in the ImageLoader
 * tables chosen by pathIndex. Entries from -1 to -49 are jump markers that advance follows, while
 * draw skips any negative entry. reset must run before setCell, because reset creates the two-int
 * cell array.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PathWalker {

    boolean active;
    int row;
    int direction;
    /**
     * Set only from an even direction, so it is always even; draw renders only modes 0 and 2.
     */
    int mode;
    int position;
    int[] cell;
    final int size;
    int pathIndex;
    int[][] paths;
    boolean atEnd;
    boolean stopped;
    int routeId;
    int step;

    /**
     * Starts active at row 0, position 0; setPaths rejects a null or empty set of paths.
     */
    public PathWalker(int size, int pathIndex, int[][] paths) {
        this.pathIndex = 0;
        this.paths = null;
        this.active = true;
        this.routeId = 0;
        this.step = 0;
        this.row = 0;
        this.direction = 0;
        this.mode = 0;
        this.position = 0;
        this.cell = null;
        this.atEnd = false;
        this.stopped = false;
        this.size = size;
        setPathIndex(pathIndex);
        setPaths(paths);
    }

    public int getRow() {
        return this.row;
    }

    public int getDirection() {
        return this.direction;
    }

    public int getPosition() {
        return this.position;
    }

    public int getPathLength(int row) {
        return this.paths[row].length;
    }

    public int getPathIndex() {
        return this.pathIndex;
    }

    /**
     * Wraps to index 0 at the end and returns the raw entry, jump markers included. In a row of
     * length 4 at position 3, it reads entry 0.
     */
    public int nextTile() {
        return this.paths[this.row][(this.position + 1) % this.paths[this.row].length];
    }

    public int getMode() {
        return this.mode;
    }

    public int[] getCell() {
        return this.cell;
    }

    public int getRouteId() {
        return this.routeId;
    }

    public int getStep() {
        return this.step;
    }

    /**
     * array[0] becomes routeId and array[1] becomes step. setDirection and setRow act only on a
     * change, so passing the current row keeps the position.
     */
    public void reset(int[] array, int direction, int row) {
        this.setRouteId(array[0]);
        this.setStep(array[1]);
        this.setDirection(direction);
        this.setRow(row);
        this.cell = new int[]{-1, -1};
        this.setAtEnd(false);
        this.setStopped(false);
    }

    public boolean isStopped() {
        return this.stopped;
    }

    public boolean isActive() {
        return this.active;
    }

    public boolean isAtEnd() {
        return this.atEnd;
    }

    public void advanceRouteId(int amount) {
        this.routeId += amount;
    }

    public void advanceStep(int amount) {
        this.step += amount;
    }

    public void advance() {
        if (this.active) {
            // For row {0, 1, 2, -2} at position 2, the position moves to 3, finds -2 and jumps to
            // position 1. A marker pointing past the row's end throws IndexOutOfBoundsException.
            this.position = (this.position + 1) % this.paths[this.row].length;
            // Values between -49 and -1 are jump markers to another position in the path
            if (this.paths[this.row][this.position] < 0 && this.paths[this.row][this.position] > -50) {
                this.setPosition(-this.paths[this.row][this.position] - 1);
            } else {
                this.setPosition(this.position);
            }
        }
    }

    public void draw(Graphics graphics, Image[] images, int x, int y) {
        if (graphics == null) {
            throw new NullPointerException();
        }
        if (this.active) {
            if (this.paths[this.row][this.position] < 0) {
                return;
            }
            int frame = this.paths[this.row][this.position];
            // Mode 2 draws from images[0] through drawFrame, and mode 0 from images[1] through
            // drawImageRegion. Anchor 33 is Graphics.BOTTOM | HCENTER.
            if (this.mode == 2) {
                GameCanvas.drawFrame(graphics, images[0], x, y, ImageLoader.POSITIONS[this.pathIndex][frame], ImageLoader.SIZES[this.pathIndex][frame], 33);
            } else if (this.mode == 0) {
                GameCanvas.drawImageRegion(graphics, images[1], x, y, ImageLoader.POSITIONS[this.pathIndex][frame], ImageLoader.SIZES[this.pathIndex][frame], 33);
            }
        }
    }

    public void retreat() {
        if (this.active) {
            // Moving back ignores jump markers; position 0 wraps to the last entry.
            if (this.position == 0) {
                this.setPosition(this.paths[this.row].length - 1);
            } else {
                this.setPosition(this.position - 1);
            }
        }
    }

    public void setRow(int row) {
        if (this.row != row) {
            this.row = row;
            this.setPosition(0);
        }
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public void setDirection(int direction) {
        if (this.direction != direction) {
            this.direction = direction;
            // Direction 2 sets mode to 2, while direction 3 changes only direction.
            if (direction % 2 == 0 && this.mode != direction) {
                this.mode = direction;
            }
        }
    }

    public void setPosition(int position) {
        // The position must lie between 0 and the row length minus 1.
        if (position < 0 || position >= this.paths[this.row].length) {
            throw new IndexOutOfBoundsException();
        }
        this.position = position;
    }

    public void setPaths(int[][] paths) {
        if (paths == null) {
            throw new NullPointerException();
        }
        if (paths.length < 1) {
            throw new IllegalArgumentException();
        }
        this.paths = paths;
    }

    public void setPathIndex(int pathIndex) {
        this.pathIndex = pathIndex;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setAtEnd(boolean atEnd) {
        this.atEnd = atEnd;
    }

    public void setCell(int x, int y) {
        this.cell[0] = x;
        this.cell[1] = y;
    }

    public void setRouteId(int routeId) {
        this.routeId = routeId;
    }

    public void setStep(int step) {
        this.step = step;
    }
}
