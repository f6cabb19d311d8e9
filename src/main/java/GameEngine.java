import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The play of one level: tiles stacked in layers over the background, removed in free matching
 * pairs against the level clock.
 */
final class GameEngine {
    private static final int TILE_WIDTH = 20;
    private static final int TILE_HEIGHT = 26;
    // Each layer is drawn this many pixels up and left of the one below, so the stack shows.
    private static final int LAYER_SHIFT = 3;
    // The score and the timer bar take this much of the top of the play area.
    private static final int TOP_LINE = 14;
    private static final int HINT_TIME = 1000;
    /**
     * The faces are cells of tilesImage, in one row: 8 plain faces, then 4 zodiac and 4 death
     * sign faces. A plain face matches only itself; a zodiac or death sign face matches its whole
     * group.
     */
    private static final int PLAIN_FACES = 8;
    private static final int GROUP_FACES = 4;
    private static final int FACES = PLAIN_FACES + 2 * GROUP_FACES;
    /**
     * Each layout is a list of blocks {layer, column, row, columns, rows}, bottom layer first, so
     * tiles come bottom to top in the order they are built: 44, 36 and 48 tiles.
     */
    private static final int[][][] LAYOUTS = {
        {{0, 0, 0, 6, 5}, {1, 1, 1, 4, 3}, {2, 2, 2, 2, 1}},
        {{0, 0, 0, 6, 4}, {1, 1, 1, 4, 2}, {2, 2, 1, 2, 2}},
        {{0, 0, 0, 8, 4}, {1, 0, 1, 2, 2}, {1, 6, 1, 2, 2}, {2, 0, 1, 2, 2}, {2, 6, 1, 2, 2}}
    };

    private final GameScreen screen;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    // Fields without a modifier are read and set by the tests.
    private int layout;
    private int timeScale;
    int timeLimit;
    private int startPoints;

    int count = 0;
    int remaining = 0;
    private int[] column;
    private int[] row;
    private int[] layer;
    int[] tileX;
    int[] tileY;
    // -1 once the tile is removed
    int[] face;
    int selected = -1;
    private int points;
    long elapsed;
    private long hintTimer;
    private boolean warned;

    public GameEngine(int layout, GameScreen screen, int x, int y, int width, int height,
        int timeScale, int timeLimit, int points) {
        this.screen = screen;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.configure(layout, timeScale, timeLimit, points);
    }

    /**
     * Sets the layout, the range of getTimeLeft, the time limit in ms and the points the level
     * starts with. They take effect at the next begin.
     */
    public final void configure(int layout, int timeScale, int timeLimit, int points) {
        this.layout = layout;
        this.timeScale = timeScale;
        this.timeLimit = timeLimit;
        this.startPoints = points;
    }

    /**
     * Deals the layout anew in shuffled matching pairs, with the full time and no selection.
     */
    public final void begin() {
        int[][] blocks = LAYOUTS[this.layout];
        int columns = 0;
        int rows = 0;
        int layers = 0;
        this.count = 0;
        for(int i = 0; i < blocks.length; ++i) {
            this.count += blocks[i][3] * blocks[i][4];
            columns = Math.max(columns, blocks[i][1] + blocks[i][3]);
            rows = Math.max(rows, blocks[i][2] + blocks[i][4]);
            layers = Math.max(layers, blocks[i][0] + 1);
        }

        this.column = new int[this.count];
        this.row = new int[this.count];
        this.layer = new int[this.count];
        this.tileX = new int[this.count];
        this.tileY = new int[this.count];
        this.face = new int[this.count];
        // Centers the stack, upper layers' shift included, below the top line.
        int shift = (layers - 1) * LAYER_SHIFT;
        int left = this.x + (this.width - columns * TILE_WIDTH - shift) / 2 + shift;
        int top = this.y + TOP_LINE + (this.height - TOP_LINE - rows * TILE_HEIGHT - shift) / 2 + shift;
        int tile = 0;
        for(int i = 0; i < blocks.length; ++i) {
            for(int r = 0; r < blocks[i][4]; ++r) {
                for(int c = 0; c < blocks[i][3]; ++c) {
                    this.layer[tile] = blocks[i][0];
                    this.column[tile] = blocks[i][1] + c;
                    this.row[tile] = blocks[i][2] + r;
                    this.tileX[tile] = left + this.column[tile] * TILE_WIDTH - this.layer[tile] * LAYER_SHIFT;
                    this.tileY[tile] = top + this.row[tile] * TILE_HEIGHT - this.layer[tile] * LAYER_SHIFT;
                    ++tile;
                }
            }
        }

        for(int i = 0; i < this.count; i += 2) {
            int first = this.screen.randomInt(FACES);
            this.face[i] = first;
            this.face[i + 1] = first < PLAIN_FACES ? first : group(first) + this.screen.randomInt(GROUP_FACES);
        }

        for(int i = this.count - 1; i > 0; --i) {
            int j = this.screen.randomInt(i + 1);
            int swap = this.face[i];
            this.face[i] = this.face[j];
            this.face[j] = swap;
        }

        this.remaining = this.count;
        this.selected = -1;
        this.points = this.startPoints;
        this.elapsed = 0L;
        this.hintTimer = 0L;
        this.warned = false;
    }

    /**
     * Paints the background and the tiles, bottom layer first, and the frame over the selected
     * tile. While running, the level clock and the hint advance by the screen's frame time; the
     * clock stands still once the level has ended.
     */
    public final void draw(Graphics graphics, boolean running) {
        graphics.drawImage(this.screen.backgroundImage, this.x, this.y, Graphics.TOP | Graphics.LEFT);
        for(int i = 0; i < this.count; ++i) {
            if(this.face[i] >= 0) {
                this.screen.drawClipped(graphics, this.tileX[i], this.tileY[i], TILE_WIDTH,
                    TILE_HEIGHT, this.screen.tilesImage, this.face[i] * TILE_WIDTH, 0);
            }
        }

        if(this.selected >= 0) {
            graphics.drawImage(this.screen.frameImage, this.tileX[this.selected], this.tileY[this.selected],
                Graphics.TOP | Graphics.LEFT);
        }

        if(!running) return;
        this.hintTimer -= this.screen.frameTime;
        if(this.remaining == 0 || this.hasLost() || this.hasNoMoreMatches()) return;
        this.elapsed = Math.min(this.elapsed + this.screen.frameTime, this.timeLimit);
        // The warning sounds once, when a fifth of the time is left.
        if(!this.warned && (this.timeLimit - this.elapsed) * 5 <= this.timeLimit) {
            this.warned = true;
            this.screen.replaySound(this.screen.warningSound);
        }
    }

    /**
     * Shows the hand over a free tile, the stop sign over a blocked one, else the arrow.
     */
    public final void moveCursor(int x, int y) {
        int tile = this.tileAt(x, y);
        Image image = this.screen.arrowCursorImage;
        if(tile >= 0) {
            image = this.isFree(tile) ? this.screen.handCursorImage : this.screen.stopCursorImage;
        }

        this.screen.cursor.setImage(image);
    }

    /**
     * Picks the top tile at (x, y). A free tile is selected, or let go if it was selected, or
     * removed with the selected one when they match; a blocked tile brings the hint.
     */
    public final void move(int x, int y) {
        int tile = this.tileAt(x, y);
        if(tile < 0) return;
        if(!this.isFree(tile)) {
            this.hintTimer = HINT_TIME;
            this.screen.replaySound(this.screen.missSound);
            return;
        }

        if(tile == this.selected) {
            this.selected = -1;
            return;
        }

        if(this.selected < 0) {
            this.selected = tile;
            this.screen.replaySound(this.screen.selectSound);
            return;
        }

        if(group(this.face[tile]) != group(this.face[this.selected])) {
            this.selected = tile;
            this.screen.replaySound(this.screen.missSound);
            return;
        }

        // The faster the pair, the more it is worth.
        this.points += 10 + this.getTimeLeft();
        this.face[tile] = -1;
        this.face[this.selected] = -1;
        this.selected = -1;
        this.remaining -= 2;
        this.screen.replaySound(this.screen.matchSound);
    }

    public final int getTimeLeft() {
        return (int)((this.timeLimit - this.elapsed) * this.timeScale / this.timeLimit);
    }

    public final int getBonus() {
        return this.points;
    }

    public final boolean showsHint() {
        return this.hintTimer > 0L;
    }

    public final boolean isLevelComplete() {
        return this.remaining == 0;
    }

    /**
     * True when tiles are left but no two free tiles match.
     */
    public final boolean hasNoMoreMatches() {
        if(this.remaining == 0) return false;
        for(int i = 0; i < this.count; ++i) {
            if(this.face[i] < 0 || !this.isFree(i)) continue;
            for(int j = i + 1; j < this.count; ++j) {
                if(this.face[j] >= 0 && group(this.face[i]) == group(this.face[j]) && this.isFree(j)) {
                    return false;
                }
            }
        }

        return true;
    }

    public final boolean hasLost() {
        return this.elapsed >= this.timeLimit;
    }

    /**
     * The face a tile matches by: itself for a plain face, the first face of its group otherwise.
     */
    private static int group(int face) {
        return face < PLAIN_FACES ? face : face - (face - PLAIN_FACES) % GROUP_FACES;
    }

    /**
     * The top tile drawn at (x, y), or -1. Tiles are kept bottom layer first, so the last hit is
     * the top one.
     */
    private int tileAt(int x, int y) {
        for(int i = this.count - 1; i >= 0; --i) {
            if(this.face[i] >= 0 && x >= this.tileX[i] && x < this.tileX[i] + TILE_WIDTH
                && y >= this.tileY[i] && y < this.tileY[i] + TILE_HEIGHT) {
                return i;
            }
        }

        return -1;
    }

    /**
     * A tile is free when no tile lies on it and its left or its right side is open.
     */
    private boolean isFree(int tile) {
        boolean left = false;
        boolean right = false;
        for(int i = 0; i < this.count; ++i) {
            if(this.face[i] < 0 || this.row[i] != this.row[tile]) continue;
            if(this.layer[i] == this.layer[tile] + 1 && this.column[i] == this.column[tile]) return false;
            if(this.layer[i] == this.layer[tile]) {
                left |= this.column[i] == this.column[tile] - 1;
                right |= this.column[i] == this.column[tile] + 1;
            }
        }

        return !left || !right;
    }
}
