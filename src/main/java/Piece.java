import javax.microedition.lcdui.Graphics;

/**
 * A piece of a level. Types: 0 an item, 1 a machine, 2 a machine's port, 3 a gate's switch, 4 a
 * gate, 5 the part below a gate, 6 a splitter, 7 and 8 the spawn and ejector of a pair, 9 the
 * start, 10 the goal. Items move in the run modes the way Level.traceFlow traces the flow: along
 * the conveyor bits from cell to cell, and through a piece from the cell before it to the cell
 * after it (Level.stepPiece).
 */
public final class Piece {

    /**
     * All pieces share this one level, and it must be set before tileIndex, contains, update or
     * paint runs.
     */
    public static Level level;

    /** Pixels an item moves a step; it divides the half cell, so items stop at cell centres. */
    private static final int SPEED = 4;
    /** Steps an item stays inside a machine. */
    private static final int MACHINE_STEPS = 12;

    public int type;
    /**
     * What each slot means depends on type. For an item: [0] is 0, or 9 while inside a machine and
     * 10 while inside a pair; [1] is the way in and [2] the way out (1 up, 2 right, 4 down, 8
     * left, 0 none); [7] is the product; [8] is the drawing frame.
     */
    public byte[] data = new byte[12];
    /**
     * An item's links[0] is the piece it is passing through, or null. A machine holds its two
     * ports here, and a port holds its machine in links[0].
     */
    public Piece[] links = new Piece[2];
    public boolean[] marks = new boolean[2];
    public int tileX;
    public int tileY;
    public int tileEndX;
    public int tileEndY;
    public int pixelX;
    public int pixelY;
    public int pixelW = 32;
    public int pixelH = 32;
    public int spanX;
    public int spanY;
    public int boundW;
    public int boundH;

    // An item's way: progress 0..32 across its cell (entering along data[1], leaving along
    // data[2]), or a passage through a piece from one cell centre to another.
    private int progress;
    private int transitSteps;
    private int transitLength;
    private int fromX;
    private int fromY;
    private int toX;
    private int toY;
    private Piece transitPiece;

    public Piece(int type) {
        this.type = type;
    }

    public static int toPixels(int tile) {
        // Cells are 32 pixels, so tile 3 starts at pixel 96. The right shift in toTile floors, so
        // pixel -1 gives tile -1.
        return tile << 5;
    }

    public static int toTile(int pixels) {
        return pixels >> 5;
    }

    /** The 0-7 direction index of Level.drawFrame: up 0, right 2, down 4, left 6. */
    public static byte frameForDir(int dir) {
        if (dir == 2) {
            return 2;
        }
        if (dir == 4) {
            return 4;
        }
        if (dir == 8) {
            return 6;
        }
        return 0;
    }

    public final void setTile(int x, int y) {
        tileX = x;
        tileY = y;
        // This uses the size already set, so a 2x1 piece placed at (4,5) ends at (5,5).
        tileEndX = x + toTile(pixelW) - 1;
        tileEndY = y + toTile(pixelH) - 1;
        pixelX = toPixels(x);
        pixelY = toPixels(y);
    }

    public final void setSize(int w, int h) {
        pixelW = toPixels(w);
        pixelH = toPixels(h);
        tileEndX = tileX + w - 1;
        tileEndY = tileY + h - 1;
    }

    /** An item starts at the centre of its cell, heading dir. */
    public final void setHeading(int steps, int dir) {
        // steps 1 gives 16, the cell centre; steps 0 puts the item at the edge it enters by.
        progress = 16 * steps;
        data[1] = (byte) dir;
        data[2] = (byte) dir;
    }

    public final int tileIndex() {
        // Row-major order: with mapWidth 20, cell (3,2) is 43.
        return tileY * level.mapWidth + tileX;
    }

    public final boolean contains(int x, int y) {
        if (x < tileX || x > tileEndX || y < tileY || y > tileEndY) {
            return false;
        }
        if (type == 1) {
            // Shape cells of -1 are holes in the machine. The bounds test above keeps this index
            // inside the shape.
            byte[] cells = level.machineShapes[data[11]][data[9]];
            return cells[(y - tileY) * (tileEndX - tileX + 1) + x - tileX] != -1;
        }
        return true;
    }

    // A machine passes from its entry port (data[0], data[1]) to its exit port (data[3], data[4]),
    // or the other way once data[6] is 1. Types 3 and 4 pass across their cell, left to right
    // (data[0] 1) or top to bottom, and the other way once data[1] is 1.

    public final int firstX() {
        return passCell(0, true);
    }

    public final int firstY() {
        return passCell(0, false);
    }

    public final int secondX() {
        return passCell(1, true);
    }

    public final int secondY() {
        return passCell(1, false);
    }

    /** The column (or row) of the cell before (side 0) or after (side 1) the piece along its pass. */
    private int passCell(int side, boolean column) {
        if (type == 1) {
            // data[6] 0 makes side 0 the entry port (data[0..1]); data[6] 1 swaps the two ports.
            return data[(data[6] == side ? 0 : 3) + (column ? 0 : 1)];
        }
        int tile = column ? tileX : tileY;
        // Only the axis of the pass moves. With data[0] 1 and data[1] 0, the first column is x-1
        // and the second is x+1.
        if ((type == 3 || type == 4) && data[0] == (column ? 1 : 0)) {
            return tile + (data[1] == side ? -1 : 1);
        }
        return tile;
    }

    /** The direction in which the pass leaves the piece's second cell. */
    public final byte exitDir() {
        if (type == 1) {
            return data[6] == 0 ? data[5] : data[2];
        }
        if (data[0] == 1) {
            return (byte) (data[1] == 0 ? 2 : 8);
        }
        return (byte) (data[1] == 0 ? 4 : 1);
    }

    /** A machine's two port pieces, links[0] and links[1], standing on its port cells. */
    public final void buildPorts() {
        for (int side = 0; side < 2; side++) {
            Piece port = new Piece(2);
            port.setTile(data[side * 3], data[side * 3 + 1]);
            port.data[0] = (byte) side;
            port.links[0] = this;
            links[side] = port;
        }
    }

    public final void release() {
        links[0] = null;
        links[1] = null;
    }

    public final void update() {
        if (type == 0) {
            if (level.mode == 1 || level.mode == 2) {
                moveItem();
            }
            // Items hidden in a machine (9) or a pair (10) are not drawn.
            if (type == 0 && data[0] != 9 && data[0] != 10) {
                level.addToDrawList(this);
            }
        } else if (type == 1 && data[10] > 0) {
            // A machine counts data[10] down while an item is inside, and it is drawn as working
            // until the count reaches 0.
            data[10]--;
        } else if (type == 4 && isOpen() && data[5] < gateFrames()) {
            // Once the switches passed (data[3]) reach the number needed (data[2]), the gate opens
            // one animation frame per update.
            data[5]++;
        }
    }

    private boolean isOpen() {
        return data[3] >= data[2];
    }

    private int gateFrames() {
        return data[0] == 0 ? Level.frameIndex[3][0].length + 1 : Level.frameIndex[3][1].length;
    }

    // ---- items ----

    private void moveItem() {
        if (transitSteps > 0) {
            transitSteps--;
            int done = transitLength - transitSteps;
            // Integer steps with the last step landing exactly on the target: length 8 from x 100
            // to 132 gives 108 after 2 steps.
            placeCentre(fromX + (toX - fromX) * done / transitLength, fromY + (toY - fromY) * done / transitLength);
            if (transitSteps == 0) {
                endTransit();
            }
            return;
        }
        // SPEED divides 16, so progress hits 16 and 32 exactly. atCentre relies on progress being
        // exactly 16.
        progress += SPEED;
        if (progress >= 32) {
            // Into the next cell along the way out of this one.
            byte dir = data[2];
            setTile(tileX + dx(dir), tileY + dy(dir));
            data[1] = dir;
            progress = 0;
            if (links[0] != null && links[0].type == 9) {
                links[0] = null;
            }
        }
        int centreX = toPixels(tileX) + 16;
        int centreY = toPixels(tileY) + 16;
        // In the first half of the cell the item comes in along data[1], and in the second half it
        // goes out along data[2]. For example, progress 8 heading right draws it 8 pixels left of
        // the centre.
        if (progress < 16) {
            placeCentre(centreX - dx(data[1]) * (16 - progress), centreY - dy(data[1]) * (16 - progress));
        } else {
            placeCentre(centreX + dx(data[2]) * (progress - 16), centreY + dy(data[2]) * (progress - 16));
        }
        if (progress == 16) {
            // atCentre runs once per cell and may start a pass, which takes over moving until the
            // pass ends.
            atCentre();
        }
        data[8] = frameForDir(progress < 16 ? data[1] : data[2]);
    }

    private void placeCentre(int x, int y) {
        pixelX = x - 16;
        pixelY = y - 16;
    }

    private static int dx(int dir) {
        return dir == 2 ? 1 : dir == 8 ? -1 : 0;
    }

    private static int dy(int dir) {
        return dir == 4 ? 1 : dir == 1 ? -1 : 0;
    }

    /** At a cell's centre the item takes its way out, or fails. */
    private void atCentre() {
        int cell = tileIndex();
        byte dir = data[1];
        Piece start = level.startPiece;
        // On the start cell the item always heads along startDir, before any piece there is looked
        // at.
        if (tileX == start.tileX && tileY == start.tileY) {
            data[2] = level.startDir;
            return;
        }
        Piece piece = level.pieceAt(cell);
        int pieceType = piece == null ? -1 : piece.type;
        switch (pieceType) {
            case 1: {
                // The port the item arrives at sets data[6]. It must be set before secondX,
                // secondY and exitDir are read below.
                piece.data[6] = (byte) (piece.data[0] == tileX && piece.data[1] == tileY ? 0 : 1);
                piece.data[10] = MACHINE_STEPS;
                // As Level.stepPiece traces it: out along the exit port's conveyor, unless it
                // points back into the port.
                byte bits = level.tileBitsAt(piece.secondY() * level.mapWidth + piece.secondX());
                byte exit = piece.exitDir() == Level.dirFromBits(bits) ? 0 : Level.combineDirs(piece.exitDir(), bits);
                // The item stays hidden for MACHINE_STEPS, the same count the machine's data[10]
                // starts from.
                pass(piece, piece.secondX(), piece.secondY(), exit, 9, MACHINE_STEPS);
                return;
            }
            case 3:
            case 4: {
                // Entering from the far side flips data[1], so the second cell is always the one
                // away from the item.
                piece.data[1] = (byte) (piece.firstX() == tileX && piece.firstY() == tileY ? piece.data[1] : 1 - piece.data[1]);
                if (piece.type == 4 && !piece.isOpen()) {
                    // The failure points at the first switch not yet passed, or at the gate itself
                    // if every switch has been passed.
                    level.startReturn(3, closedSwitch(piece));
                    return;
                }
                // Each switch adds to its gate's count only once, however many items pass it.
                if (piece.type == 3 && piece.data[2] == 0) {
                    piece.data[2] = 1;
                    piece.links[0].data[3]++;
                }
                pass(piece, piece.secondX(), piece.secondY(),
                        Level.combineDirs(piece.exitDir(), level.tileBitsAt(piece.secondY() * level.mapWidth + piece.secondX())), 0, 0);
                return;
            }
            case 6:
                passSplitter(piece);
                return;
            case 7: {
                Piece ejector = piece.links[0];
                // The distance in cells is crossed at 8 steps per cell, so cells 3 apart take
                // 3*32/4 = 24 steps.
                int steps = (Math.abs(ejector.tileX - tileX) + Math.abs(ejector.tileY - tileY)) * 32 / SPEED;
                pass(piece, ejector.tileX, ejector.tileY, level.tileBitsAt(ejector.tileIndex()), 10, steps);
                return;
            }
            case 8:
                // Reaching an ejector directly fails with reason 4.
                level.startReturn(4, piece);
                return;
            case 9:
                data[2] = Level.combineDirs(level.startDir, level.tileBitsAt(cell));
                if (data[2] == 0) {
                    level.startReturn(0, this);
                }
                return;
            case 10:
                // Only the last product, which a machine raises data[7] to, may enter the goal.
                // Anything else fails with reason 1.
                if (data[7] != level.spriteCount - 1) {
                    level.startReturn(1, this);
                    return;
                }
                pass(piece, level.goalX, level.goalY, 0, 0, 0);
                return;
            default:
                byte bits = level.tileBitsAt(cell);
                // No conveyor bits, or bits equal to dirFromBits of the heading, give no way out,
                // and the item fails with reason 0.
                data[2] = bits == 0 || bits == Level.dirFromBits(dir) ? 0 : Level.combineDirs(dir, bits);
                if (data[2] == 0) {
                    level.startReturn(0, this);
                }
        }
    }

    /** The first switch of a closed gate that no item has passed yet. */
    private static Piece closedSwitch(Piece gate) {
        // Switches are tried in switchPieces order.
        for (int i = 0; i < Level.switchPieces.size(); i++) {
            Piece link = (Piece) Level.switchPieces.elementAt(i);
            if (link.links[0] == gate && link.data[2] == 0) {
                return link;
            }
        }
        return gate;
    }

    /**
     * From the input side a splitter sends items to its two branches in turn (data[3]); from a
     * branch they pass through its body and out of the input side.
     */
    private void passSplitter(Piece splitter) {
        int x = splitter.tileX;
        int y = splitter.tileY;
        int orient = splitter.data[0];
        // The input side lies opposite orient: 0 below, 1 left, 2 above, 3 right.
        boolean input = orient == 0 && tileY == y + 1 || orient == 1 && tileX == x - 1 || orient == 2 && tileY == y - 1
                || orient == 3 && tileX == x + 1;
        byte dir;
        if (input) {
            int branch = splitter.data[3];
            // The branch flips before the item leaves, so the next item from the input takes the
            // other branch.
            splitter.data[3] = (byte) (1 - branch);
            if (orient == 0 || orient == 2) {
                dir = (byte) (branch == 0 ? 8 : 2);
            } else {
                dir = (byte) (branch == 0 ? 1 : 4);
            }
        } else {
            // Items from a branch leave toward the input side.
            dir = (byte) (orient == 0 ? 4 : orient == 1 ? 8 : orient == 2 ? 1 : 2);
        }
        int targetX = x + dx(dir);
        int targetY = y + dy(dir);
        pass(splitter, targetX, targetY, Level.combineDirs(dir, level.tileBitsAt(targetY * level.mapWidth + targetX)), 0, 0);
    }

    /**
     * Moves the item through a piece to the centre of another cell, leaving it along exit;
     * hidden (9 in a machine, 10 in a pair) for the given steps, else at the item's speed.
     */
    private void pass(Piece piece, int x, int y, int exit, int hidden, int steps) {
        transitPiece = piece;
        links[0] = piece;
        fromX = pixelX + 16;
        fromY = pixelY + 16;
        toX = toPixels(x) + 16;
        toY = toPixels(y) + 16;
        if (hidden == 0) {
            // With no hidden time, the pass runs at item speed: 64 pixels takes 16 steps.
            steps = (Math.abs(toX - fromX) + Math.abs(toY - fromY)) / SPEED;
        }
        // At least 1, so moveItem never divides by zero on a pass of length 0.
        transitLength = steps > 0 ? steps : 1;
        transitSteps = transitLength;
        data[0] = (byte) hidden;
        // The tile changes at once while the pixels catch up, so pieceAt and tileIndex see the
        // target cell during the pass.
        setTile(x, y);
        data[2] = (byte) exit;
    }

    private void endTransit() {
        Piece piece = transitPiece;
        transitPiece = null;
        links[0] = null;
        data[0] = 0;
        data[1] = data[2];
        // At 16 the centre counts as handled. The next step makes 20, so atCentre does not run
        // again in this cell.
        progress = 16;
        byte exit = data[2];
        if (piece.type == 10) {
            level.onPieceDone(this);
            return;
        }
        if (piece.type == 1 && data[7] < level.spriteCount - 1) {
            // Each machine raises the product by one, up to the last.
            data[7]++;
        }
        if (piece.type == 7) {
            // The ejector must hand the item to a conveyor or a piece.
            int next = (tileY + dy(exit)) * level.mapWidth + tileX + dx(exit);
            byte bits = level.tileBitsAt(next);
            if (level.pieceAt(next) == null && (bits == 0 || Level.combineDirs(exit, bits) == 0)) {
                level.startReturn(2, piece.links[0]);
            }
            // Pairs return here, so a pair never reaches the exit 0 check below.
            return;
        }
        if (exit == 0) {
            level.startReturn(0, this);
        }
    }

    // ---- drawing ----

    public final void paint(Graphics g, int cameraX, int cameraY) {
        // The highlighted piece is not drawn while highlightVisible is off.
        if (level.highlightPiece == this && !level.highlightVisible) {
            return;
        }
        int x = pixelX - cameraX;
        int y = pixelY - cameraY;
        switch (type) {
            case 0: {
                int product = data[7];
                boolean alt = false;
                // With a palette variant the last product is the one before it in other colours.
                if (product > 0 && product == level.spriteCount - 1 && level.paletteSprites.length > 0 && level.paletteSprites[0] != null) {
                    product--;
                    alt = true;
                }
                level.drawFrame(product, alt, data[8], g, x + 16, y + 16);
                break;
            }
            case 1:
                if (level.themeId == 0 && data[10] > 0) {
                    // Steam is drawn only in theme 0, only while the machine is busy, and half a
                    // cell above it.
                    Level.steamSprites[level.animFrame].draw(g, x, y - 16);
                }
                Level.drawSprite(level.themeId == 0 ? 5 : level.themeId == 1 ? 14 : 15, data[10] > 0 ? 1 : 0, g, x, y);
                break;
            case 2: {
                Piece machine = links[0];
                // A port is drawn from its machine's origin, not from its own cell.
                level.drawPort(machine.data[11], machine.data[9], data[0], machine.data[10] > 0, level.animFrame, g,
                        machine.pixelX - cameraX, machine.pixelY - cameraY);
                break;
            }
            case 3:
                Level.drawSwitch(data[0] == 1 ? 0 : 1, links[0].data[4], data[2] != 0 ? level.animFrame : 0, g, x, y);
                break;
            case 4:
                // The remaining count, data[2] minus data[3], is never drawn below 0.
                level.drawGate(data[4], data[2] - data[3] > 0 ? data[2] - data[3] : 0, data[0], data[5], tileIndex(), g, x, y);
                break;
            case 5:
                Level.drawSprite(3, 0, g, x, y);
                break;
            case 6: {
                // The arrow shows the branch the next item takes.
                int orient = data[0];
                int frame = orient == 0 || orient == 2 ? (data[3] == 0 ? 13 : 14) : (data[3] == 0 ? 11 : 12);
                Level.drawSpriteAlpha(6, frame, g, x + 16, y + 16, Graphics.VCENTER | Graphics.HCENTER);
                break;
            }
            case 7:
                level.drawPairEnd(data[0], false, marks[1], g, x, y);
                if (level.themeId == 1) {
                    Level.drawSprite(19, marks[1] ? 1 : 0, g, x, y);
                }
                break;
            case 8:
                level.drawPairEnd(level.tileBitsAt(tileIndex()), true, links[0] != null && links[0].marks[1], g, x, y);
                break;
            case 9:
                Level.drawSprite(1, 0, g, x, y);
                break;
            case 10:
                // With blinkOn set, frame 2 shows for 5 of every 10 frames.
                Level.drawSprite(1, level.blinkOn && Game.frameCounter % 10 < 5 ? 2 : 1, g, x, y);
                break;
            default:
                break;
        }
    }
}
