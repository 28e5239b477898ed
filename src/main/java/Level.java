/*
 * Runs one puzzle level of conveyor belts. It loads sprite banks, lookup tables, a theme and a
 * level file into per-cell byte grids indexed as row * mapWidth + col, and registers Piece objects
 * in category vectors. Player input from a slot bar places and removes belt tiles, splitters,
 * linked spawn/ejector pairs and machines. Each edit re-links neighbouring cells, and
 * resetPathFlags then walks the belt from the start piece, marking the cells that carry flow.
 * update() runs a state machine (setup, intro message, scripted camera tour, play, result), and
 * paint() draws map rows interleaved with pieces sorted by their bottom edge. Static pause
 * bookkeeping pushes elapsedMillis forward so that paused time is not charged to the countdown.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Level {

    public Game game;

    /**
     * The most recently constructed level. The constructor sets it, and the static
     * removePauseReason reads it to credit paused time.
     */
    public static Level current;

    /**
     * Used by update(): 0 idle, 1 setup, 2 intro message, 3 scripted camera tour, 4 play, 5 result
     * screen.
     */
    public int state;
    public int screenWidth = 320;
    public int screenHeight = 240;
    /**
     * Letterbox offsets that centre the map when its pixel size is smaller than the screen. They
     * stay 0 otherwise.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Camera goal in pixels. scrollCamera eases cameraX/cameraY toward it, and setCamera clamps it
     * to the map.
     */
    private int targetX;
    private int targetY;
    public int cameraX;
    public int cameraY;

    /**
     * Tool kind for each slot in the bar. 0 tile, 1 splitter, 2 spawn/ejector pair, 3 cycle, 4
     * collect, 5 machine, matching the switch in useTool. The last two slots are always kinds 3
     * and 4.
     */
    private byte[] slotKinds;
    /**
     * Number of facings a slot can cycle through. moveSelection wraps facing modulo this value.
     */
    private byte[] slotValues;
    /**
     * Remaining stock per slot. loadLevel sets the last two entries to -1, and drawSlots never
     * prints them.
     */
    private byte[] slotCounts;
    private byte selectedSlot;
    private byte currentTool;
    private byte facing;
    private byte selectedShape;
    /**
     * Index of the first machine slot. A machine slot's shape number is slot - firstToolSlot.
     */
    private byte firstToolSlot;
    /**
     * Sum of the machine stock counts read in loadLevel. spawnItem picks a special sprite when it
     * is zero.
     */
    public byte bonusFlag;
    public byte spriteCount;
    /**
     * Baseline time for the play countdown. finishLevel sets it one second ahead of now, and
     * removePauseReason adds each paused span to it.
     */
    public long elapsedMillis;
    /**
     * Counts down from 600000 ms in updateGame. showResult subtracts it from 600000 to get the
     * time taken.
     */
    private long timeLeftMillis;
    private static byte[] outputTable;
    private static byte[] rotationTable;
    public int mapWidth;
    public int mapHeight;
    public int pixelWidth;
    public int pixelHeight;
    public int firstCol;
    public int lastCol;
    public int firstRow;
    public int lastRow;
    /**
     * Per-cell bits. The low five bits are belt sides (1 up, 4 down, 8 left, 2 right, 16 a tile
     * with no link). 0x20 marks a machine body cell and 0x40 a fixed cell that belongs to a piece.
     */
    public byte[] tileFlags;
    /**
     * Per-cell belt sprite state, or -1 for none. The low nibble is the sprite kind, 0x10 means
     * flow reached the cell and 0x20 means the flow matches outputTable's direction.
     */
    public byte[] tileState;
    /**
     * Index into activePieces of the piece that owns or borders the cell, or -1. Removing a piece
     * never shrinks activePieces, so these indices stay valid.
     */
    public byte[] tileLink;
    public int cursorX;
    public int cursorY;
    public int endX;
    public int endY;
    public static SpriteImage[] conveyorSprites;
    public int animFrame;
    public static Vector machinePieces;
    public static Vector splitterPieces;
    public static Vector switchPieces;
    public static Vector gatePieces;
    public static Vector spawnPieces;
    public static Vector ejectorPieces;
    /**
     * Pieces whose index can be stored in tileLink. updateRegistry marks removed ones with type -1
     * instead of deleting them, which keeps later indices stable.
     */
    public Vector activePieces;
    public Vector itemPieces;
    public Vector drawOrder;
    public Vector allPieces;
    public Piece startPiece;
    public int startX;
    public int startY;
    public int goalX;
    public int goalY;
    public byte startDir;
    public byte goalDir;
    /**
     * Camera tour waypoints as x,y byte pairs. The last four bytes are the goal cell and the cell
     * two steps out from the start.
     */
    private byte[] scriptPath;
    /**
     * Pairs of (waypoint number, message offset). update shows Game.strings[140 + offset] when the
     * tour reaches that waypoint.
     */
    private byte[] messageTriggers;
    private int scriptIndex;
    private int phaseTimer;
    public int retries;
    public int deliveredCount;
    public int mode;
    public int inspectMode;
    public Piece focusPiece;
    public boolean dialogOpen;
    public boolean dialogQueued;
    private String[] messageLines;
    private int messageKind;
    private int messageFirstLine;
    private int messageLastLine;
    private int messageAction;
    private int startAnim;
    private int messageXLeft;
    private int messageXRight;
    private int linesPerPage;
    private static SpriteImage ownerIcon;
    private static SpriteImage moneyIcon;
    private static SpriteImage timeIcon;
    private static SpriteImage messageBackdrop;
    private int exitKind;
    private int exitX;
    private int exitY;
    private int bounceCounter;
    private int bounceLimit;
    public boolean highlightActive;
    public boolean highlightVisible;
    public Piece highlightPiece;
    private int delayTicks;
    private int hintState;
    private int hintTimer;
    private int hintOffset;
    private int hintWrap;
    private int hintHeight;
    private String[] hintLines;
    private String[] tipLines;
    public int levelScore;
    private int resultStage;
    private int timeTaken;
    private int oldScore;
    private int newScore;
    private int rankIndex;
    private boolean newRecord;
    private boolean bonusEarned;
    private boolean unlockedNext;
    private String resultText;
    public static SpriteImage[] steamSprites;
    public static SpriteImage[] frameSprites;
    public static SpriteImage[] counterSprites;
    public static SpriteImage[] digitSprites;
    public int themeId = -1;
    public int levelIndex = -1;
    public boolean resourcesLoaded = false;
    public byte[][][] machineShapes;
    public byte[][][] machineOverlays;
    private byte[] machineInfo;
    private SpriteImage[] activeRowSprites;
    private SpriteImage[] inactiveRowSprites;
    private int scrollOffset;
    private int panelOffset;
    private int cursorOffset;
    private int rowWidth;
    private int rowHeightNormal;
    private int rowHeightSelected;
    private int hintTimerTick;
    /**
     * Time the first active pause reason arrived. removePauseReason uses it to measure the paused
     * span.
     */
    private static long pausedAt;
    /**
     * True while at least one pause reason is active. updateGame does not count down while it is
     * set.
     */
    private static boolean timing;
    /**
     * Bit set of active pause reasons. The bits are added by addPauseReason and removed by
     * removePauseReason.
     */
    private static byte pauseFlags;
    private long lastSelectTime;
    /**
     * Neighbour order left, right, up, down. refreshTile walks it starting at rotateIndex.
     */
    private static final int[] dirBits = { 8, 2, 1, 4 };
    private int rotateIndex;
    public boolean blinkOn;
    private int pendingCount;
    private int placeStage;
    private int placeLength;
    private int placeStartX;
    private int placeStartY;
    private int placeDir;
    public static byte[] overlayKinds;
    public static int sprOffsetX;
    public static int sprOffsetY;
    /**
     * Two dot patterns per theme for drawGate, read at themeId*2 and themeId*2+1.
     */
    private static final short[] frameTable = { 341, 170, 414, 97, 311, 473 };
    private static byte conveyorFlag = 1;
    private static byte[] tileTypeFlags;
    /**
     * Line colour per theme that drawGate uses for the separators beside a gate.
     */
    public static final int[] palette = { 2959872, 2829099, 1646136 };
    private int cursorState;
    private static byte[] rotateTable;
    private static byte[] tileAnimFlags;
    private static byte[] flipTable;
    private static byte[] tileOverlayTable;
    public SpriteImage[] rotateSprites;
    public SpriteImage[] paletteSprites;
    private byte[][] frameData;
    private int frameOffsetX;
    private int frameOffsetY;
    private byte[][] animFrames;
    public byte[] tileGround;
    public byte[] tileOverlay;
    public byte[] tileBackup;
    public static byte[] tileWalkable;
    private static byte[] overlayIndex;
    public boolean justMoved;
    private byte savedSlot;
    private byte savedFacing;
    private int slotTotal;
    private int visibleSlots;
    private int slotsX;
    private int firstVisibleSlot;
    private int lastVisibleSlot;
    public static int maxSlotsWide = 3;
    /**
     * Money added to levelScore per theme when a level is completed.
     */
    public static final int[] scoreGain = { 100, 400, 800 };
    public static final int[] scoreThresholds = { 10000, 20000, 37000, 50000, 70000, 90000 };
    /**
     * String index per theme, used for the pair tool's hint and for the exit messages.
     */
    private static final int[] levelTitleIndex = { 95, 99, 100 };
    private static byte[] bodyFrames;
    private static byte[] headFrames;
    private static byte edgeFrameLeft;
    private static byte edgeFrameUp;
    private static byte edgeFrameRight;
    /**
     * Up to 24 sprite banks. frameIndex maps (bank, sequence, step) to a frame in a bank, and
     * frameOffsets holds optional per-frame x/y shifts.
     */
    public static SpriteImage[][] spriteBanks;
    public static byte[][][] frameIndex;
    public static byte[][][] frameOffsets;
    /**
     * Cursor and byte width (1 or 2) used by readInt while parsing sprite and product data.
     */
    private static int readPos;
    private static int readStep;

    /**
     * The loading order matters. Shared resources come first, then the theme banks that loadLevel
     * reads (bank 21 for the default ground), then the level grid and pieces, then product
     * sprites, and start() runs last because it needs the map size and endX/endY.
     */
    public Level(Game game, int theme, int level) {
        this.game = game;
        // Set before anything loads, so the static pause helpers and the Pieces built in loadLevel
        // can reach this level.
        current = this;

        Piece.level = this;
        Game.screenChanged = false;

        initResources();
        loadTheme(theme);
        loadLevel(theme, level);
        loadProductSprites(theme);
        start();
    }

    /**
     * Keeps only the five belt-side bits and drops the 0x20 and 0x40 markers.
     */
    public final byte tileBitsAt(int index) {
        return (byte) (tileFlags[index] & 31);
    }

    /**
     * A cell counts as occupied only when it has side bits and a drawn state. A bare 0x40 fixed
     * cell, whose low bits are zero, is not occupied.
     */
    public final boolean isOccupied(int index) {
        if ((tileFlags[index] & 31) != 0 && tileState[index] != -1)
            return true;

        return false;
    }

    /**
     * The index is a ground frame, not a cell. -1 (no ground) fails the range test, so a cleared
     * ground cell is never walkable.
     */
    private static boolean isWalkable(int index) {
        if (index >= 0 && tileWalkable[index] == 1)
            return true;

        return false;
    }

    /**
     * The cell must have no owning piece, no flags at all, and walkable ground. Every placement
     * check in computeCursorState relies on this.
     */
    private boolean isEmptyFloor(int index) {
        if (tileLink[index] == -1 && tileFlags[index] == 0 && isWalkable(tileGround[index]))
            return true;

        return false;
    }

    /**
     * Maps a side mask to a belt sprite kind. For example, 5 (up and down) gives 0, 10 (left and
     * right) gives 2, and 16 (isolated) also gives 2. Any mask not listed, such as 15, gives -1.
     */
    private static byte stateForFlags(int flags) {
        switch (flags) {
            case 0:  return -1;
            case 1:  return 0;
            case 2:  return 2;
            case 3:  return 7;
            case 4:  return 0;
            case 5:  return 0;
            case 6:  return 4;
            case 8:  return 2;
            case 9:  return 6;
            case 10: return 2;
            case 12: return 5;
            case 16: return 2;
            default: return -1;
        }
    }

    /**
     * Loads the shared tables and HUD sprite banks used by every theme.
     */
    private void initResources() {
        // The static piece registries are rebuilt before the early return, so each new level
        // starts with empty vectors even when resources are already loaded.
        machinePieces = new Vector(1);
        splitterPieces = new Vector(1);
        switchPieces = new Vector(1);
        gatePieces = new Vector(1);
        spawnPieces = new Vector(1);
        ejectorPieces = new Vector(1);
        allPieces = new Vector(5);
        itemPieces = new Vector(5);
        drawOrder = new Vector(5);
        activePieces = new Vector(5);
        if (resourcesLoaded) {
            return;
        }

        tileTypeFlags = ResourceLoader.getResource(65726);
        tileOverlayTable = ResourceLoader.getResource(65727);
        headFrames = ResourceLoader.getResource(65728);
        bodyFrames = ResourceLoader.getResource(65729);
        outputTable = ResourceLoader.getResource(65731);
        ResourceLoader.getResource(65732);
        flipTable = ResourceLoader.getResource(65733);
        rotateTable = ResourceLoader.getResource(65734);
        overlayKinds = ResourceLoader.getResource(65735);
        rotationTable = ResourceLoader.getResource(65736);
        tileWalkable = ResourceLoader.getResource(65737);
        overlayIndex = ResourceLoader.getResource(65738);
        // Builds a table from rotateTable shifted by one entry with 1 subtracted from each value.
        // loadMachineShape uses it to rotate overlay frame numbers.
        tileAnimFlags = new byte[rotateTable.length - 1];
        for (int i = 0; i < tileAnimFlags.length; i++) {
            tileAnimFlags[i] = (byte) (rotateTable[i + 1] - 1);
        }

        Font2.load(3);
        Font2.load(4);
        loadSprite(6, 65591, 65592, false);
        loadSprite(7, 65591, 65592, 65608, false);
        loadSprite(8, 65591, 65592, 65607, false);
        loadSprite(9, 65552, 65553, false);
        loadSprite(10, 65552, 65553, 65600, false);
        loadSprite(11, 65552, 65553, 65599, false);
        loadSprite(23, 65554, 65555, 65601, false);
        loadSprite(12, 65552, 65553, 65601, false);
        loadSprite(16, 65618, 65617, false);
        // Hint text wraps short of the score panel at the top right, with a 2-pixel gap.
        hintWrap = screenWidth - spriteBanks[16][15].width - 2;
        tipLines = Game.wrapString(83, hintWrap, 3);
        // Slot bar metrics. Sprite 0 is the raised, selected slot and sprite 1 the normal one,
        // each trimmed by 3 pixels of overlap.
        rowWidth = spriteBanks[16][0].width;
        rowHeightNormal = spriteBanks[16][1].height - 3;
        rowHeightSelected = spriteBanks[16][0].height - 3;
        loadSprite(13, 65583, 65584, false);
        messageBackdrop = new SpriteImage(65569);
        byte[] counterData = ResourceLoader.getResource(65561);
        // Four colour variants of the same counter image, made by swapping palettes. drawGate and
        // drawSwitch pick one by their color argument.
        counterSprites = new SpriteImage[] { new SpriteImage(counterData),
                new SpriteImage(Game.applyPalette(counterData, ResourceLoader.getResource(65602))),
                new SpriteImage(Game.applyPalette(counterData, ResourceLoader.getResource(65604))),
                new SpriteImage(Game.applyPalette(counterData, ResourceLoader.getResource(65603))) };
        byte[] digitData = ResourceLoader.getResource(65562);
        digitSprites = new SpriteImage[] { new SpriteImage(digitData),
                new SpriteImage(Game.applyPalette(digitData, ResourceLoader.getResource(65602))),
                new SpriteImage(Game.applyPalette(digitData, ResourceLoader.getResource(65604))),
                new SpriteImage(Game.applyPalette(digitData, ResourceLoader.getResource(65603))) };
        SpriteImage frameStrip = new SpriteImage(65573);
        // Splits the strip into frames 32 pixels wide. For example, a 128-pixel strip gives four
        // frames.
        frameSprites = frameStrip.split(frameStrip.width / 32);
        loadSprite(1, 65581, 65582, false);
        loadSprite(2, 65543, 65544, false);
        moneyIcon = new SpriteImage(65556);
        timeIcon = new SpriteImage(65557);
        resourcesLoaded = true;
    }

    /**
     * Loads theme-specific sprites and message layout. It skips the work when the theme is already
     * loaded.
     */
    private void loadTheme(int theme) {
        if (theme == themeId) {
            return;
        }

        themeId = theme;
        loadSpriteByName(0, "conveyor_sprite.dat", new StringBuffer().append("conveyor_sprite_t").append(theme).append(".png").toString(), false);
        conveyorSprites = new SpriteImage(new StringBuffer().append("conveyor_portal_t").append(theme).append(".png").toString()).split(3);
        // The last three frames of bank 0 are the edge pieces that drawTile and drawMarkerStatic
        // add at belt joins.
        edgeFrameLeft = (byte) (spriteBanks[0].length - 3);
        edgeFrameUp = (byte) (spriteBanks[0].length - 2);
        edgeFrameRight = (byte) (spriteBanks[0].length - 1);
        // Centres the portal horizontally in a 32-pixel tile and places it 9 pixels above the tile
        // bottom. For example, a 20x14 portal gives offsets 6 and 9.
        sprOffsetX = 32 - conveyorSprites[0].width >> 1;
        sprOffsetY = 32 - conveyorSprites[0].height - 9;
        loadSpriteByName(21, "walls_floor_sprite.dat", new StringBuffer().append("walls_floor_sprite_t").append(theme).append(".png").toString(), false);
        loadSpriteByName(20, "machinetiles_sprite.dat", new StringBuffer().append("machinetiles_t").append(theme).append(".png").toString(), false);
        loadSpriteByName(3, "gate_sprite.dat", new StringBuffer().append("gate_t").append(theme).append(".png").toString(), false);
        // Each theme loads its own extra banks, and only theme 0 loads the steam animation.
        if (theme == 0) {
            loadSprite(5, 65576, 65539, false);
            steamSprites = new SpriteImage(65538).split(4);
        } else if (theme == 1) {
            loadSprite(14, 65589, 65590, false);
            loadSprite(19, 65570, 65571, false);
        } else {
            loadSprite(15, 65574, 65575, false);
        }

        ownerIcon = new SpriteImage(new StringBuffer().append("icon_owner_t").append(themeId).append(".png").toString());
        // Right edge for text in message boxes with an icon (kinds 1 and 2). The owner-portrait
        // box uses messageXLeft.
        messageXRight = screenWidth - 4 - moneyIcon.width - 40;
        short sideWidth = spriteAt(2, 1, 2).width;
        messageXLeft = screenWidth - ownerIcon.width - sideWidth - 40;
        // Lines that fit beside the portrait after 12 pixels of margins. For example, a 60-pixel
        // icon with 10-pixel font rows (12 with spacing) fits 4 lines.
        linesPerPage = (ownerIcon.height - 4 - 4 - 4) / (Font2.heights[3] + 2);
    }

    /**
     * Parses the level file in order: header bytes, tour path, message triggers, machine shapes,
     * then the map and its gates. Every coordinate in the file is shifted by 2 because the map
     * gets a two-cell border on every side.
     */
    private void loadLevel(int theme, int level) {
        levelIndex = level;
        byte[] data = ResourceLoader.getResourceByName(new StringBuffer().append("level_t").append(theme).append("_").append(level).append(".dat").toString());
        int offset = 0;
        startAnim = data[offset++];
        startX = data[offset++] + 2;
        startY = data[offset++] + 2;
        startDir = data[offset++];
        goalX = data[offset++] + 2;
        goalY = data[offset++] + 2;
        goalDir = data[offset++];
        // Stock counts for the tile, pair and splitter tools. Zero hides the tool from the slot
        // bar.
        byte slotFlagA = data[offset++];
        byte slotFlagB = data[offset++];
        byte slotFlagC = data[offset++];
        // Room for the file's waypoints plus four trailing bytes. For example, 3 waypoints give 10
        // bytes, of which 6 are copied. The +2 loop also touches the trailing four, but all four
        // are overwritten afterwards.
        scriptPath = new byte[data[offset++] * 2 + 4];
        System.arraycopy(data, offset, scriptPath, 0, scriptPath.length - 4);
        for (int idx = 0; idx < scriptPath.length; idx++) {
            scriptPath[idx] += 2;
        }

        scriptPath[scriptPath.length - 4] = (byte) goalX;
        scriptPath[scriptPath.length - 3] = (byte) goalY;
        offset += scriptPath.length - 4;
        // Two bytes per trigger: the waypoint number and the string offset.
        messageTriggers = new byte[data[offset++] * 2];
        System.arraycopy(data, offset, messageTriggers, 0, messageTriggers.length);
        offset += messageTriggers.length;
        // In demo mode this one level tours its first two waypoints in swapped order and uses a
        // fixed pair of triggers.
        if (DemoManager.isDemoMode() && theme == 1 && level == 22) {
            byte swapA = scriptPath[0];
            byte swapB = scriptPath[1];
            scriptPath[0] = scriptPath[2];
            scriptPath[1] = scriptPath[3];
            scriptPath[2] = swapA;
            scriptPath[3] = swapB;
            messageTriggers = new byte[] { 0, 0, 1, 1 };
        }

        byte shapeCount;
        // Four bytes per machine shape: resource number, stock count, input variant and output
        // variant. These are passed to loadMachineShape.
        byte[] shapeData = new byte[(shapeCount = data[offset++]) * 4];
        System.arraycopy(data, offset, shapeData, 0, shapeData.length);
        offset += shapeData.length;
        // Adds the two-cell border on each side. The file's interior is mapWidth-4 by mapHeight-4.
        mapWidth = data[offset++] + 4;
        mapHeight = data[offset++] + 4;
        pixelWidth = Piece.toPixels(mapWidth);
        pixelHeight = Piece.toPixels(mapHeight);
        // For example, a 256-pixel-wide map on the 320-pixel screen is drawn 32 pixels in from the
        // left.
        if (pixelWidth < screenWidth) {
            offsetX = screenWidth - pixelWidth >> 1;
        }

        if (pixelHeight < screenHeight) {
            offsetY = screenHeight - pixelHeight >> 1;
        }

        int cellCount = mapWidth * mapHeight;
        tileFlags = new byte[cellCount];
        tileState = new byte[cellCount];
        tileLink = new byte[cellCount];
        tileBackup = new byte[cellCount];
        for (int idx = tileFlags.length - 1; idx >= 0; idx--) {
            tileFlags[idx] = 0;
            tileState[idx] = -1;
            tileLink[idx] = -1;
            tileBackup[idx] = -1;
        }

        tileGround = new byte[cellCount];
        tileOverlay = new byte[cellCount];
        // The last frame of ground sequence 0 fills the border and any cell the file leaves as -1.
        byte defaultGround = (byte) (frameIndex[21][0].length - 1);
        int col = 0;
        int row = 0;
        for (int idx = 0; idx < tileGround.length; idx++) {
            // File bytes are consumed only for interior cells, so the ground block in the file
            // holds exactly (mapWidth-4)*(mapHeight-4) bytes.
            if (col < 2 || col > mapWidth - 1 - 2 || row < 2 || row > mapHeight - 1 - 2) {
                tileGround[idx] = defaultGround;
            } else {
                byte groundByte;
                if ((groundByte = data[offset++]) == -1) {
                    tileGround[idx] = defaultGround;
                } else {
                    tileGround[idx] = groundByte;
                }
            }

            col++;
            if (col == mapWidth) {
                col = 0;
                row++;
            }
        }

        // Start piece, type 9. The flow trace and item spawning both begin here.
        startPiece = new Piece(9);
        startPiece.setTile(startX, startY);
        int sx = startX;
        int sy = startY;
        // Steps one cell in startDir to find the belt cell directly in front of the start.
        if (startDir == 1) {
            sy--;
        } else if (startDir == 4) {
            sy++;
        } else if (startDir == 8) {
            sx--;
        } else if (startDir == 2) {
            sx++;
        }

        int startIndex = sy * mapWidth + sx;
        // When the start faces up, the ground under it is cleared so that cell is not drawn.
        if (startDir == 1) {
            tileGround[startPiece.tileIndex() + mapWidth] = -1;
        }

        // Marks the start cell as fixed.
        tileFlags[startPiece.tileIndex()] = 64;
        // The index is read before registerPiece, so it equals the start piece's position in
        // activePieces. The same pattern recurs for every piece.
        tileLink[startIndex] = (byte) activePieces.size();
        registerPiece(startPiece);
        refreshTile(startIndex);
        // A second step gives endX/endY, two cells from the start. start() places the cursor
        // there, and it also becomes the tour's final waypoint.
        if (startDir == 1) {
            sy--;
        } else if (startDir == 4) {
            sy++;
        } else if (startDir == 8) {
            sx--;
        } else if (startDir == 2) {
            sx++;
        }

        endX = sx;
        endY = sy;
        scriptPath[scriptPath.length - 2] = (byte) sx;
        scriptPath[scriptPath.length - 1] = (byte) sy;
        // Goal piece, type 10, set up like the start. Flow reaching it sets blinkOn.
        Piece goal = new Piece(10);
        goal.setTile(goalX, goalY);
        int gx = goalX;
        int gy = goalY;
        if (goalDir == 1) {
            gy--;
        } else if (goalDir == 4) {
            gy++;
        } else if (goalDir == 8) {
            gx--;
        } else if (goalDir == 2) {
            gx++;
        }

        int goalIndex = gy * mapWidth + gx;
        if (goalDir == 1) {
            tileGround[goal.tileIndex() + mapWidth] = -1;
        }

        tileFlags[goal.tileIndex()] = 64;
        tileLink[goalIndex] = (byte) activePieces.size();
        registerPiece(goal);
        refreshTile(goalIndex);
        // Each gate record is x, y and a switch count, followed by that many switch records of
        // type, x and y.
        byte gateCount = data[offset++];
        for (int s = 0; s < gateCount; s++) {
            byte gateX = (byte) (data[offset++] + 2);
            byte gateY = (byte) (data[offset++] + 2);
            byte switchCount = data[offset++];
            Piece gate = new Piece(4);
            gate.setTile(gateX, gateY);
            // data[2] holds the gate's switch count, which drawGate shows as dots.
            gate.data[2] = switchCount;
            // data[0] is 1 when the cell to the left is walkable. Only then is an extra piece of
            // type 5 placed below, and the gate keeps its default bounds.
            gate.data[0] = (byte) (tileWalkable[tileGround[gateY * mapWidth + gateX - 1]] == 1 ? 1 : 0);
            tileFlags[gateY * mapWidth + gateX] |= 64;
            if (gate.data[0] == 1) {
                Piece gateBase = new Piece(5);
                gateBase.setTile(gate.tileX, gate.tileY + 1);
                registerPiece(gateBase);
            }

            // gateIndex is taken before registerPiece, so it numbers this gate among the gates
            // already loaded.
            byte gateIndex = (byte) gatePieces.size();
            byte groupIdx = (byte) activePieces.size();
            gate.data[4] = gateIndex;
            registerPiece(gate);
            if (gate.data[0] == 0) {
                gate.spanX = -1;
                gate.spanY = -1;
                gate.boundW = 1;
            }

            // Each switch is a type 3 piece linked to its gate. Its data[0] is 1 for type-0
            // switches, which keep their full vertical span.
            for (int k = 0; k < switchCount; k++) {
                byte linkType = data[offset++];
                byte linkX = (byte) (data[offset++] + 2);
                byte linkY = (byte) (data[offset++] + 2);
                Piece link = new Piece(3);
                link.setTile(linkX, linkY);
                link.data[0] = (byte) (linkType == 0 ? 1 : 0);
                link.links[0] = gate;
                link.data[3] = gateIndex;
                if (link.data[0] == 0) {
                    link.spanY = -1;
                }

                // Both entry cells of the switch point at it, and both are re-linked to any belt
                // already nearby.
                tileLink[link.firstY() * mapWidth + link.firstX()] = (byte) activePieces.size();
                tileLink[link.secondY() * mapWidth + link.secondX()] = (byte) activePieces.size();
                registerPiece(link);
                tileFlags[linkY * mapWidth + linkX] = 64;
                // Type-0 switches get belt state 2 and others state 0, so the fixed cell draws as
                // a straight piece.
                tileState[linkY * mapWidth + linkX] = linkType == 0 ? (byte) 2 : (byte) 0;
                refreshTile(link.firstY() * mapWidth + link.firstX());
                refreshTile(link.secondY() * mapWidth + link.secondX());
            }

            // The gate's two entry cells point at the gate's activePieces index taken before it
            // was registered.
            int firstCell = gate.firstY() * mapWidth + gate.firstX();
            tileLink[firstCell] = groupIdx;
            refreshTile(firstCell);
            int secondCell = gate.secondY() * mapWidth + gate.secondX();
            tileLink[secondCell] = groupIdx;
            refreshTile(secondCell);
        }

        machineShapes = new byte[shapeCount][][];
        machineOverlays = new byte[shapeCount][][];
        machineInfo = new byte[shapeCount * 8];
        activeRowSprites = new SpriteImage[machineShapes.length];
        inactiveRowSprites = new SpriteImage[machineShapes.length];
        byte[] shapeHeights = new byte[shapeCount];
        // Each shape is loaded and rotated in loadMachineShape. Its stock count also goes into
        // shapeHeights and bonusFlag.
        for (int s = 0; s < machineShapes.length; s++) {
            int base = s * 4;
            byte partX = shapeData[base + 0];
            byte partW = shapeData[base + 1];
            byte partY = shapeData[base + 2];
            byte partFlag = shapeData[base + 3];
            shapeHeights[s] = partW;
            bonusFlag += partW;
            loadMachineShape(s, theme, partX, partY, partFlag);
        }

        // Three optional tools, one slot per machine shape, and the two fixed cycle and collect
        // slots. For example, tile stock 5, pair stock 0, splitter stock 2 and two shapes give
        // 5+2-1 = 6 slots.
        int frameCount = 5 + machineShapes.length;
        if (slotFlagA == 0) {
            frameCount--;
        }

        if (slotFlagC == 0) {
            frameCount--;
        }

        if (slotFlagB == 0) {
            frameCount--;
        }

        // The order is tile, splitter, pair, then machines. slotKinds below follows the same
        // order.
        slotCounts = new byte[frameCount];
        int slot = 0;
        if (slotFlagA > 0) {
            slotCounts[slot++] = slotFlagA;
        }

        if (slotFlagC > 0) {
            slotCounts[slot++] = slotFlagC;
        }

        if (slotFlagB > 0) {
            slotCounts[slot++] = slotFlagB;
        }

        System.arraycopy(shapeHeights, 0, slotCounts, slot, shapeHeights.length);
        int countOffset = slot + shapeHeights.length;
        // The cycle and collect slots have no stock, and -1 keeps useTool's counting away from
        // them.
        slotCounts[countOffset++] = -1;
        slotCounts[countOffset] = -1;
        slotKinds = new byte[frameCount];
        slotValues = new byte[frameCount];
        int kind = 0;
        if (slotFlagA > 0) {
            slotValues[0] = 0;
            slotKinds[kind++] = 0;
        }

        if (slotFlagC > 0) {
            slotValues[kind] = 4;
            slotKinds[kind++] = 1;
        }

        if (slotFlagB > 0) {
            // The pair slot rotates through four facings in themes 0 and 1. In theme 2 it has
            // none, so moveSelection's clockwise step is skipped.
            slotValues[kind] = (byte) (themeId < 2 ? 4 : 0);
            slotKinds[kind++] = 2;
        }

        firstToolSlot = (byte) kind;
        while (kind < slotKinds.length - 2) {
            slotKinds[kind++] = 5;
        }

        // A shape needs only 2 facings when it maps onto itself under a half turn. That means its
        // input at rotation 0 sits where its output sits at rotation 2, and its cell mask reads
        // the same reversed. Otherwise it gets 4.
        for (int s = 0; s < machineShapes.length; s++) {
            int ok;
            if ((ok = portPosition(s, 0, 0, 0, 0) == portPosition(s, 2, 0, 0, 1) ? 1 : 0) != 0) {
                byte[] shape;
                int hi = (shape = machineShapes[s][0]).length - 1;
                for (int lo = 0; lo < hi; lo++, hi--) {
                    // Compares opposite cells of the reversed mask and stops at the first pair
                    // where exactly one cell is empty.
                    if (shape[lo] == -1 && shape[hi] != -1 || shape[lo] != -1 && shape[hi] == -1) {
                        ok = 0;
                        break;
                    }
                }
            }

            slotValues[firstToolSlot + s] = (byte) (ok != 0 ? 2 : 4);
        }

        slotValues[kind] = 0;
        slotKinds[kind] = 3;
        kind++;
        slotValues[kind] = 0;
        slotKinds[kind] = 4;
        currentTool = slotKinds[0];
        // Counts the two fixed slots plus every slot with positive stock. computeSlotLayout and
        // scrollSlots treat this as the bar's length.
        slotTotal = 2;

        for (int i = 0; i < slotCounts.length; i++) {
            if (slotCounts[i] > 0) {
                slotTotal++;
            }
        }

        computeSlotLayout();
    }

    /**
     * Reads one machine file. It records the port data in machineInfo, builds all four rotations
     * of the cell and overlay masks, and draws two slot-bar icons for the shape.
     */
    private void loadMachineShape(int shape, int theme, int machineKind, int variantA, int variantB) {
        byte[] data = ResourceLoader.getResourceByName(new StringBuffer().append("machine_t0_").append(machineKind).append(".dat").toString());
        int offset = 0;
        // Each variant is three bytes. By use, the first goes to the direction slot read by
        // portDir and the next two to the x and y slots read by portX/portY.
        byte[] variants = new byte[data[offset++] * 3];
        System.arraycopy(data, offset, variants, 0, variants.length);
        offset += variants.length;
        byte vaX = variants[variantA * 3];
        byte vaY = variants[variantA * 3 + 1];
        byte vaFlag = variants[variantA * 3 + 2];
        // machineInfo holds 8 bytes per shape: width, height, input x, input y, input dir, output
        // x, output y, output dir.
        machineInfo[shape * 8 + 2] = vaY;
        machineInfo[shape * 8 + 3] = vaFlag;
        machineInfo[shape * 8 + 4] = vaX;
        byte vbX = variants[variantB * 3];
        byte vbY = variants[variantB * 3 + 1];
        byte vbFlag = variants[variantB * 3 + 2];
        machineInfo[shape * 8 + 5] = vbY;
        machineInfo[shape * 8 + 6] = vbFlag;
        machineInfo[shape * 8 + 7] = vbX;
        byte w = data[offset++];
        byte h = data[offset++];
        machineInfo[shape * 8 + 0] = w;
        machineInfo[shape * 8 + 1] = h;
        int cells = w * h;
        // Rotation 1 is built from 0, 2 from 1, and 3 from 2. Each step passes the source's own
        // width, which alternates between w and h, and remaps cell values through rotateTable.
        machineShapes[shape] = new byte[4][cells];
        System.arraycopy(data, offset, machineShapes[shape][0], 0, cells);
        offset += cells;
        machineShapes[shape][1] = rotateBytes(w, h, machineShapes[shape][0], rotateTable);
        machineShapes[shape][2] = rotateBytes(h, w, machineShapes[shape][1], rotateTable);
        machineShapes[shape][3] = rotateBytes(w, h, machineShapes[shape][2], rotateTable);
        machineOverlays[shape] = new byte[4][w * h];
        System.arraycopy(data, offset, machineOverlays[shape][0], 0, cells);
        // Overlay frames are remapped through tileAnimFlags instead, so they rotate with their own
        // numbering.
        machineOverlays[shape][1] = rotateBytes(w, h, machineOverlays[shape][0], tileAnimFlags);
        machineOverlays[shape][2] = rotateBytes(h, w, machineOverlays[shape][1], tileAnimFlags);
        machineOverlays[shape][3] = rotateBytes(w, h, machineOverlays[shape][2], tileAnimFlags);
        SpriteImage[] hudSprites = spriteBanks[16];
        // Cells overlap by one pixel. For example, a 3-wide shape with 12-pixel cell sprites (tile
        // 11) and 4-pixel edges is 3*11+1+8 = 42 pixels wide.
        int tile = hudSprites[2].width - 1;
        short edgeSize = hudSprites[3].height;
        short outlineSize = hudSprites[7].height;
        int imgW = w * tile + 1 + edgeSize * 2;
        int imgH = h * tile + 1 + edgeSize * 2;
        SpriteImage activeImage = new SpriteImage(imgW, imgH);
        Graphics activeGraphics = activeImage.getGraphics();
        // The two icons differ only in background colour. drawSlots uses the first for the
        // selected slot and the second otherwise.
        activeGraphics.setColor(16749358);
        activeGraphics.fillRect(0, 0, imgW, imgH);
        SpriteImage inactiveImage = new SpriteImage(imgW, imgH);
        Graphics inactiveGraphics = inactiveImage.getGraphics();
        inactiveGraphics.setColor(7031353);
        inactiveGraphics.fillRect(0, 0, imgW, imgH);
        int xPos = edgeSize;
        int yPos = edgeSize;
        int cellIdx = -1;
        byte[] cellsData = machineShapes[shape][0];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                cellIdx++;
                if (cellsData[cellIdx] != -1) {
                    hudSprites[2].drawFrame(activeGraphics, xPos, yPos, 20);
                    hudSprites[2].drawFrame(inactiveGraphics, xPos, yPos, 20);
                    // Outlines are drawn on a side only where the shape ends or the neighbouring
                    // cell is empty, which gives one border around the filled region.
                    if (col == 0 || cellsData[cellIdx - 1] == -1) {
                        hudSprites[8].drawFrame(activeGraphics, xPos, yPos, 20);
                        hudSprites[8].drawFrame(inactiveGraphics, xPos, yPos, 20);
                    }

                    if (row == 0 || cellsData[cellIdx - w] == -1) {
                        hudSprites[7].drawFrame(activeGraphics, xPos, yPos, 20);
                        hudSprites[7].drawFrame(inactiveGraphics, xPos, yPos, 20);
                    }

                    if (col == w - 1 || cellsData[cellIdx + 1] == -1) {
                        hudSprites[8].drawFrame(activeGraphics, xPos + tile, yPos, 20);
                        hudSprites[8].drawFrame(inactiveGraphics, xPos + tile, yPos, 20);
                    }

                    if (row == h - 1 || cellsData[cellIdx + w] == -1) {
                        hudSprites[7].drawFrame(activeGraphics, xPos, yPos + tile, 20);
                        hudSprites[7].drawFrame(inactiveGraphics, xPos, yPos + tile, 20);
                    }
                }

                xPos += tile;
            }

            // Each row restarts at hudSprites[6].width rather than edgeSize; the two values agree only if
            // that sprite's width equals hudSprites[3]'s height.
            xPos = hudSprites[6].width;
            yPos += tile;
        }

        // Draws a port marker on the side each port faces, for the input and the output.
        for (int side = 0; side < 2; side++) {
            int sx = edgeSize + portX(shape, 0, 0, side) * tile;
            int sy = edgeSize + portY(shape, 0, 0, side) * tile;
            byte portKind;
            if ((portKind = portDir(shape, 0, side)) == 1) {
                hudSprites[3].draw(activeGraphics, sx, sy + tile - edgeSize);
                hudSprites[3].draw(inactiveGraphics, sx, sy + tile - edgeSize);
            } else if (portKind == 2) {
                hudSprites[4].draw(activeGraphics, sx + tile - edgeSize - outlineSize, sy);
                hudSprites[4].draw(inactiveGraphics, sx + tile - edgeSize - outlineSize, sy);
            } else if (portKind == 4) {
                hudSprites[5].draw(activeGraphics, sx, sy + outlineSize);
                hudSprites[5].draw(inactiveGraphics, sx, sy + outlineSize);
            } else if (portKind == 8) {
                hudSprites[6].draw(activeGraphics, sx + tile - edgeSize, sy);
                hudSprites[6].draw(inactiveGraphics, sx + tile - edgeSize, sy);
            }
        }

        activeRowSprites[shape] = activeImage;
        inactiveRowSprites[shape] = inactiveImage;
    }

    /**
     * Resets run state, puts the cursor two cells out from the start, snaps the camera there and
     * starts the 10-minute clock. State 1 then starts the intro on the next update.
     */
    private void start() {
        resetLevelState();
        cursorX = endX;
        cursorY = endY;
        computeCursorState();
        refreshCamera(true);
        scrollCamera();
        timeLeftMillis = 600000L;
        rebuildDrawList();
        Game.resetKeys();
        state = 1;
    }

    /**
     * Reason bits are combined, so several sources can pause at once. Only the first reason
     * records pausedAt, so nested pauses are measured from the earliest one.
     */
    public static void addPauseReason(int reason) {
        if (reason == 2) {
            GameView.runCommand(1);
        }

        pauseFlags |= reason;
        if (timing) {
            return;
        }

        pausedAt = System.currentTimeMillis();
        timing = true;
    }

    /**
     * Reason 16 drops every reason at once without crediting time. finishLevel uses it to start
     * the clock clean.
     */
    public static void removePauseReason(int reason) {
        if (reason == 16) {
            timing = false;
            pauseFlags = 0;
            return;
        }

        if (reason == 2) {
            GameView.runCommand(3, 1 + current.themeId);
        }

        // Once the last reason is gone, and only in play state, the paused span is added to
        // elapsedMillis. For example, a 5000 ms pause moves the baseline 5000 ms later and leaves
        // the remaining time unchanged.
        pauseFlags &= ~reason;
        if (pauseFlags == 0) {
            timing = false;
        }

        if (timing) {
            return;
        }

        if (current != null && current.state == 4) {
            current.elapsedMillis += System.currentTimeMillis() - pausedAt;
        }
    }

    /**
     * Ends the tour and starts play.
     */
    private void finishLevel() {
        refreshCamera(false);
        // The clock starts one second late. delayTicks holds back the mode icon and key handling
        // for ten ticks.
        state = 4;
        elapsedMillis = System.currentTimeMillis() + 1000L;
        levelScore = 0;
        delayTicks = 10;
        // Starting the offset at rowHeightNormal hides the slot bar. tickAnimations then halves it
        // each tick so the bar slides up.
        panelOffset = rowHeightNormal;
        removePauseReason(16);
    }

    public final void update() {
        switch (state) {
            case 0:
                return;
            // If the level has an intro message (startAnim is not -1), it is shown first. Closing
            // it with action 2 moves to the tour. Otherwise the tour starts at once.
            case 1:
                Game.resetKeys();
                GameView.runCommand(3, 1 + themeId);
                if (startAnim != -1) {
                    state = 2;
                    showMessage(Game.strings[127 + startAnim], 0, 2, false);
                    return;
                }

                scriptIndex = 0;
                advanceScript();
                state = 3;
                return;
            case 2:
            case 4:
                updateGame();
                return;
            // Tour: the dialog blocks progress. Each time the camera reaches its target, any
            // message for that waypoint is shown, then the next waypoint is taken or play begins.
            case 3:
                if (dialogOpen) {
                    scrollMessage();
                    tickAnimations();
                    return;
                }

                if (cameraX == targetX && cameraY == targetY) {
                    for (int i = 0; i < messageTriggers.length; i += 2) {
                        // (scriptIndex - 2) >> 1 is the number of the waypoint just reached. For
                        // example, after the first advanceScript scriptIndex is 2, which gives
                        // waypoint 0.
                        if (messageTriggers[i] == scriptIndex - 2 >> 1) {
                            showMessage(Game.strings[140 + messageTriggers[i + 1]], 2, 0, false);
                            break;
                        }
                    }

                    if (scriptIndex == scriptPath.length) {
                        finishLevel();
                    } else {
                        advanceScript();
                    }
                }

                updateGame();
                return;
            // Result screen: the first finished transition turns the summary into the extra report
            // text (record, rank, bonus) when there is any. A later one leaves for the next
            // screen.
            case 5:
                if (Game.transitionDone()) {
                    boolean bonus = bonusEarned;
                    if (resultStage == 0 && (rankIndex > -1 || newRecord || bonus)) {
                        StringBuffer buffer = new StringBuffer();
                        if (newRecord) {
                            buffer.append(new StringBuffer().append(Game.strings[106]).append("\n").append(Game.strings[107]).append(": $").append(formatNumber(Game.getScore())).append("\n\n").toString());
                        }

                        if (rankIndex >= 0) {
                            buffer.append(new StringBuffer().append(Game.formatString(142, new String[] { Game.strings[143 + rankIndex] })).append("\n\n").toString());
                        }

                        if (bonus) {
                            buffer.append(new StringBuffer().append(Game.strings[108]).append("\n\n").toString());
                        }

                        buffer.append(Game.strings[79]);
                        resultText = buffer.toString();
                        resultStage = 1;
                        return;
                    }

                    // Finishing the game for the first time goes to an end dialog instead of the
                    // page screens.
                    if (unlockedNext) {
                        if (!DemoManager.isDemoMode()) {
                            game.setScreen(Game.createDialog(null, Game.strings[150], null, Game.resultOverlay), false);
                            game.pageScreen.overlay = null;
                        }

                        Game.screenChanged = true;
                        Game.screenDelay = 40;
                        return;
                    }

                    if (!bonusEarned && (!Game.isLevelUnlocked(themeId) || themeId == 2)) {
                        game.setScreen(Game.nextScreen, false);
                        game.pageScreen.overlay = Game.resultScreen;
                        game.pageScreen.pageIndex++;
                        // The page index is clamped so stepping past the last page stays on it.
                        if (game.pageScreen.pageIndex == game.pageScreen.pages.length) {
                            game.pageScreen.pageIndex = game.pageScreen.pages.length - 1;
                        }
                    } else {
                        game.setScreen(Game.resultScreen, false);
                        game.pageScreen.overlay = Game.resultOverlay;
                        game.pageScreen.pageIndex = game.savedPage;
                        game.pageScreen.pageIndex = game.savedPage + 1;
                        if (game.pageScreen.pageIndex == game.pageScreen.pages.length) {
                            game.pageScreen.pageIndex = game.pageScreen.pages.length - 1;
                        }
                    }

                    game.refreshPage();
                    Game.screenChanged = true;
                    Game.screenDelay = 40;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the world shifted by the letterbox offsets, then the result box, fade, HUD or message
     * box depending on state.
     */
    public final void paint(Graphics graphics) {
        graphics.translate(offsetX, offsetY);
        drawWorld(graphics, cameraX, cameraY);
        graphics.translate(-offsetX, -offsetY);
        // Fills bands of height offsetY above and below the map when it is smaller than the
        // screen.
        if (offsetX != 0 || offsetY != 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, offsetY);
            graphics.fillRect(0, screenHeight - offsetY, screenWidth, offsetY);
        }

        if (state == 5) {
            drawResult(graphics);
            return;
        }

        // During the tour the world is dimmed unless a message is showing.
        if (state == 3 && !dialogOpen) {
            Game.drawFade(graphics, 2);
        }

        if (state != 3 && state != 1 && state != 0 && !dialogOpen) {
            drawHud(graphics);
        }

        if (dialogOpen) {
            drawMessageBox(graphics);
            if (delayTicks == 0) {
                Game.drawFade(graphics, 2);
            }
        }
    }

    /**
     * Pages a message on key 4096. delayTicks must be zero so the keypress that opened the box
     * cannot turn its page at once.
     */
    private void scrollMessage() {
        if (Game.keyPressed(4096) && delayTicks == 0) {
            if (messageLastLine == messageLines.length - 1) {
                closeMessage();
                return;
            }

            // Advances one page. The last line is clamped so a short final page shows only the
            // remaining lines.
            messageFirstLine += linesPerPage;
            messageLastLine += linesPerPage;
            if (messageLastLine >= messageLines.length) {
                messageLastLine = messageLines.length - 1;
            }
        }
    }

    /**
     * Handles one tick of input. Dialogs take priority, then the tour, the run or inspect modes,
     * and finally the editing keys.
     */
    private void handleInput() {
        if (dialogOpen) {
            scrollMessage();
            return;
        }

        // During the tour the camera snaps to the last waypoint once the screen transition
        // finishes.
        if (state == 3) {
            if (Game.transitionDone()) {
                focusTile(scriptPath[scriptIndex - 2], scriptPath[scriptIndex - 2 + 1], true);
            }

            return;
        }

        if (Game.keyPressed(4096) && delayTicks == 0) {
            moveSelection(4);
        }

        // Outside editing (mode not 0), only camera inspection is handled.
        if (mode != 0) {
            moveInspect();
            return;
        }

        if (Game.isBusy(false)) {
            return;
        }

        // Mask 15 is any direction key (1 up, 2 down, 4 left, 8 right). With the pair tool these
        // steer the pair being laid instead of the plain cursor.
        if (Game.keyHeld(15)) {
            if (currentTool == 2) {
                rotatePiece();
            } else {
                moveCursor();
            }

            refreshCamera(false);
            updateCursorState();
            lastSelectTime = 0L;
        }

        if (Game.keyPressed(32)) {
            moveSelection(2);
        } else if (Game.keyPressed(64)) {
            moveSelection(3);
        } else if (Game.keyPressed(128)) {
            moveSelection(0);
        } else if (Game.keyPressed(256)) {
            moveSelection(1);
        } else if (Game.keyPressed(16)) {
            useTool();
        } else if (Game.keyPressed(512)) {
            moveSelection(5);
        } else if (Game.keyPressed(1024)) {
            moveSelection(6);
        } else if (Game.keyPressed(2048)) {
            moveSelection(7);
        }

        // More than 400 ms after a slot change, the camera follows the cursor again. This repeats
        // each tick until a direction key clears lastSelectTime.
        if (lastSelectTime != 0L && System.currentTimeMillis() - lastSelectTime > 400L) {
            refreshCamera(false);
        }
    }

    /**
     * Moves the cursor one cell per held key. x stays within 3..mapWidth-4 and y within
     * 3..mapHeight-4. For example, a 14-wide map allows x from 3 to 10.
     */
    private void moveCursor() {
        justMoved = false;
        if (Game.keyHeld(4) && cursorX > 3) {
            cursorX--;
        } else if (Game.keyHeld(8) && cursorX < mapWidth - 2 - 2) {
            cursorX++;
        }

        if (Game.keyHeld(1) && cursorY > 3) {
            cursorY--;
        } else if (Game.keyHeld(2) && cursorY < mapHeight - 2 - 2) {
            cursorY++;
        }

        if (currentTool == 5) {
            clampCursor();
        }
    }

    /**
     * Keeps the whole machine footprint left of and above the last three rows and columns. For
     * example, mapWidth 14 and a 3-wide machine cap cursorX at 8.
     */
    private void clampCursor() {
        int width = machineWidth(selectedShape, facing, false);
        int height = machineHeight(selectedShape, facing, false);
        if (cursorX + width >= mapWidth - 1 - 2) {
            cursorX = mapWidth - 1 - 2 - width;
        }

        if (cursorY + height >= mapHeight - 1 - 2) {
            cursorY = mapHeight - 1 - 2 - height;
        }
    }

    /**
     * Applies the current tool at the cursor. Stock is adjusted first, by cursorState: 0 takes one
     * item, 1 gives one back. cursorState 2 is a blocked spot.
     */
    private void useTool() {
        if (cursorState == 2) {
            // Using a blocked spot with empty stock starts hintTimerTick, which flashes the count
            // and shows the tip lines.
            if (slotCounts[selectedSlot] == 0) {
                hintTimerTick = 10;
            }

            return;
        }

        // Pair stock is charged only at the final stage, when the ejector is placed. Removing a
        // pair refunds it, and removing a plain tile under the pair tool refunds the tile slot 0.
        if (currentTool == 2) {
            if (cursorState != 1) {
                if (placeStage == 2) {
                    slotCounts[selectedSlot]--;
                }
            } else {
                // Pressing on the pair's start cell while laying it cancels the placement.
                if (placeStage != 0 && cursorX == placeStartX && cursorY == placeStartY) {
                    placeStage = 0;
                    computeCursorState();
                    return;
                }

                if (isOccupied(cursorY * mapWidth + cursorX)) {
                    slotCounts[0]++;
                } else {
                    slotCounts[selectedSlot]++;
                }
            }
        } else if (currentTool != 4 && currentTool != 3) {
            if (cursorState == 0) {
                slotCounts[selectedSlot]--;
            } else {
                slotCounts[selectedSlot]++;
            }
        }

        switch (currentTool) {
            case 0:
                placeTile();
                break;
            case 1:
                placeSplitter();
                break;
            case 2:
                placePair();
                break;
            case 3:
                cycleTile();
                break;
            case 4:
                collectItem();
                break;
            case 5:
                placeMachine();
                break;
            default:
                break;
        }

        // Every edit re-runs the flow trace and recomputes the cursor state.
        resetPathFlags();
        updateCursorState();
        // Hides the cursor after an edit until it moves again, except while a pair is half laid or
        // when cycling.
        justMoved = (currentTool != 2 || placeStage == 0) && currentTool != 3 && cursorState != 0;
    }

    /**
     * Removes what is under the cursor and refunds it. Machines refund their shape slot, splitters
     * and pairs refund their tool slot, and a plain tile refunds slot 0. Gates, switches, start
     * and goal leave things unchanged.
     */
    private void collectItem() {
        int cell = cursorY * mapWidth + cursorX;
        int i = 0;
        // Removed pieces keep their slot with type -1, so the test skips them.
        while (i < activePieces.size()) {
            Piece piece = (Piece) activePieces.elementAt(i);
            if (piece.type == -1 || !piece.contains(cursorX, cursorY)) {
                i++;
                continue;
            }

            if (piece.type == 1) {
                slotCounts[firstToolSlot + piece.data[11]]++;
                removeMachine(piece);
            } else {
                if (piece.type != 7 && piece.type != 8) {
                    if (piece.type == 6) {
                        // Adds one to every splitter-kind slot. loadLevel creates at most one such
                        // slot.
                        for (int j = 0; j < slotKinds.length; j++) {
                            if (slotKinds[j] == 1) {
                                slotCounts[j]++;
                            }
                        }

                        removeSplitter(piece);
                    }

                    return;
                }

                for (int j = 0; j < slotKinds.length; j++) {
                    if (slotKinds[j] == 2) {
                        slotCounts[j]++;
                    }
                }

                removePair();
            }

            return;
        }

        // No piece covers the cell, so it is treated as a belt tile.
        slotCounts[0]++;
        clearTile(cell);
    }

    /**
     * Places a belt tile, removes a pair, or clears an existing tile, depending on what the cell
     * holds.
     */
    private void placeTile() {
        int cell = cursorY * mapWidth + cursorX;
        if (isPieceKind(cell, 7) || isPieceKind(cell, 8)) {
            for (int i = 0; i < slotKinds.length; i++) {
                if (slotKinds[i] == 2) {
                    slotCounts[i]++;
                    break;
                }
            }

            // The pair's slot gets the refund, so the one useTool made to this tool's slot is taken
            // back.
            slotCounts[selectedSlot]--;
            removePair();
            return;
        }

        // An existing tile is cleared. useTool has already refunded it, because computeCursorState
        // reported state 1.
        if (tileFlags[cell] != 0) {
            clearTile(cell);
            return;
        }

        // refreshTile links the new tile to up to two neighbours and picks its sprite.
        refreshTile(cell);
        // The first tile placed in the session shows a one-time hint.
        if (!Game.hintShown) {
            Game.hintShown = true;
            showMessage(Game.strings[137], 2, 0, true);
        }
    }

    /**
     * Empties a cell. Each neighbour that pointed at it is re-linked. A neighbouring spawn piece
     * whose only side faced this cell is re-pointed through setTileWith.
     */
    private void clearTile(int cell) {
        tileFlags[cell] = 0;
        tileState[cell] = -1;
        int up = cell - mapWidth;
        // For example, the cell above pointed down (bit 4) into this one, so it is refreshed and
        // may link elsewhere.
        if (isOccupied(up)) {
            if ((tileBitsAt(up) & 4) != 0) {
                refreshTile(up);
            }
        } else if (isPieceKind(up, 7) && tileBitsAt(up) == 4) {
            setTileWith((byte) 1, up);
        }

        int down = cell + mapWidth;
        if (isOccupied(down)) {
            if ((tileBitsAt(down) & 1) != 0) {
                refreshTile(down);
            }
        } else if (isPieceKind(down, 7) && tileBitsAt(down) == 1) {
            setTileWith((byte) 4, down);
        }

        int left = cell - 1;
        if (isOccupied(left)) {
            if ((tileBitsAt(left) & 2) != 0) {
                refreshTile(left);
            }
        } else if (isPieceKind(left, 7) && tileBitsAt(left) == 2) {
            setTileWith((byte) 8, left);
        }

        int right = cell + 1;
        if (isOccupied(right)) {
            if ((tileBitsAt(right) & 8) != 0) {
                refreshTile(right);
            }
        } else if (isPieceKind(right, 7) && tileBitsAt(right) == 8) {
            setTileWith((byte) 2, right);
        }
    }

    /**
     * Marks the spawn cell as isolated, then tries directions in a fixed preference order per
     * freed side. The first neighbour that accepts ends the search.
     */
    private void setTileWith(byte dir, int cell) {
        tileFlags[cell] = 16;
        if (dir == 1) {
            if (!tryConnect((byte) 1, cell) && !tryConnect((byte) 8, cell)) {
                tryConnect((byte) 2, cell);
            }
        } else if (dir == 4) {
            if (!tryConnect((byte) 4, cell) && !tryConnect((byte) 8, cell)) {
                tryConnect((byte) 2, cell);
            }
        } else if (dir == 8) {
            if (!tryConnect((byte) 1, cell) && !tryConnect((byte) 4, cell)) {
                tryConnect((byte) 8, cell);
            }
        } else if (dir == 2) {
            if (!tryConnect((byte) 1, cell) && !tryConnect((byte) 4, cell)) {
                tryConnect((byte) 2, cell);
            }
        }
    }

    /**
     * Joins the cell to the neighbour in dir only when that neighbour's sides are exactly dir. The
     * neighbour becomes a straight piece (5 or 10), and the cell and its piece's data[0] take dir.
     */
    private boolean tryConnect(byte dir, int cell) {
        int target = neighborIndex(dir, cell);
        if (tileBitsAt(target) == dir) {
            tileFlags[target] = stateForFlagsOpposite(dir);
            byte[] data = pieceAt(cell).data;
            tileFlags[cell] = dir;
            data[0] = dir;
            return true;
        }

        return false;
    }

    /**
     * Returns -1 for any value that is not one of the four single direction bits.
     */
    private int neighborIndex(int dir, int cell) {
        if (dir == 1) {
            return cell - mapWidth;
        }
        if (dir == 4) {
            return cell + mapWidth;
        }
        if (dir == 8) {
            return cell - 1;
        }
        if (dir == 2) {
            return cell + 1;
        }
        return -1;
    }

    /**
     * A vertical direction gives the up-down mask 5 and a horizontal one gives the left-right mask
     * 10.
     */
    private static byte stateForFlagsOpposite(int dir) {
        if (dir != 1 && dir != 4) {
            return (dir == 8 || dir == 2) ? (byte) 10 : 0;
        }

        return 5;
    }

    /**
     * Rebuilds one belt cell. Its links to its own piece's fixed cells are counted first, then the
     * four neighbours are tried starting at rotateIndex, up to two links in total.
     */
    private void refreshTile(int cell) {
        tileFlags[cell] = 0;
        tileState[cell] = -1;
        int count = 0;
        // Cells owned by a piece first pick up links to that piece's fixed cells, which count
        // toward the two-link limit.
        if (tileLink[cell] != -1) {
            count = countLinks(cell);
        }

        // links made so far and the link group of the last joined neighbour
        int[] linkState = { count, -2 };
        for (int i = 0; i < 4; i++) {
            connectNeighbor(dirBits[rotateIndex], cell, linkState);
            // rotateIndex persists across calls, so each refresh starts from a different side.
            // cycleTile depends on this to get a different shape.
            if (++rotateIndex == 4) {
                rotateIndex = 0;
            }
        }

        // A tile with no links is stored as 16 so it still counts as a placed tile.
        if (tileFlags[cell] == 0) {
            tileFlags[cell] = 16;
        }

        tileState[cell] = stateForFlags(tileFlags[cell]);
    }

    /**
     * linkState[0] is the number of links made so far, capped at 2. linkState[1] is the link group
     * of the last joined neighbour, so a tile never joins two cells of the same piece.
     */
    private void connectNeighbor(int dir, int cell, int[] linkState) {
        int links = linkState[0];
        int lastSide = linkState[1];
        // Left neighbour. It joins only if it has an open side, is not the last joined piece, is
        // not blocked, and is not an ejector facing elsewhere.
        if (dir == 8) {
            if (links < 2) {
                int n = cell - 1;
                int nb;
                if ((nb = openSides(n)) != 0 && !isLinkBlocked(cell, n) && lastSide != tileLink[n] && !isBlocked(n) && !isOccupiedDir(n, 2)) {
                    // A spawn cell is simply pointed back at this cell.
                    if (isPieceKind(n, 7)) {
                        tileFlags[n] = 2;
                    } else {
                        // If the neighbour has no side facing this cell, it drops one existing
                        // side in a fixed priority. This keeps it at two sides once the new link
                        // is added.
                        if ((nb & 2) == 0) {
                            if ((nb & 1) != 0) {
                                tileFlags[n] &= ~1;
                            } else if ((nb & 4) != 0) {
                                tileFlags[n] &= ~4;
                            } else if ((nb & 8) != 0) {
                                tileFlags[n] &= ~8;
                            }
                        }

                        // A lone 16 left after dropping is cleared so the new side bit stands
                        // alone.
                        if (tileFlags[n] == 16) {
                            tileFlags[n] = 0;
                        }
                    }

                    tileFlags[cell] |= 8;
                    // Only neighbours with a drawn state get the matching side bit and a new
                    // sprite. countLinks re-adds their own piece links.
                    if (tileState[n] != -1) {
                        tileFlags[n] |= 2;
                        if (tileLink[n] != -1) {
                            countLinks(n);
                            lastSide = tileLink[n];
                        }

                        tileState[n] = stateForFlags(tileFlags[n]);
                    }

                    links++;
                }
            }
        } else if (dir == 2) {
            if (links < 2) {
                int n = cell + 1;
                int nb;
                if ((nb = openSides(n)) != 0 && !isLinkBlocked(cell, n) && lastSide != tileLink[n] && !isBlocked(n) && !isOccupiedDir(n, 8)) {
                    if (isPieceKind(n, 7)) {
                        tileFlags[n] = 8;
                    } else {
                        if ((nb & 8) == 0) {
                            if ((nb & 1) != 0) {
                                tileFlags[n] &= ~1;
                            } else if ((nb & 4) != 0) {
                                tileFlags[n] &= ~4;
                            } else if ((nb & 2) != 0) {
                                tileFlags[n] &= ~2;
                            }
                        }

                        if (tileFlags[n] == 16) {
                            tileFlags[n] = 0;
                        }
                    }

                    tileFlags[cell] |= 2;
                    if (tileState[n] != -1) {
                        tileFlags[n] |= 8;
                        if (tileLink[n] != -1) {
                            countLinks(n);
                            lastSide = tileLink[n];
                        }

                        tileState[n] = stateForFlags(tileFlags[n]);
                    }

                    links++;
                }
            }
        } else if (dir == 1) {
            if (links < 2) {
                int n = cell - mapWidth;
                int nb;
                if ((nb = openSides(n)) != 0 && !isLinkBlocked(cell, n) && lastSide != tileLink[n] && !isBlocked(n) && !isOccupiedDir(n, 4)) {
                    if (isPieceKind(n, 7)) {
                        tileFlags[n] = 4;
                    } else {
                        if ((nb & 4) == 0) {
                            if ((nb & 8) != 0) {
                                tileFlags[n] &= ~8;
                            } else if ((nb & 2) != 0) {
                                tileFlags[n] &= ~2;
                            } else if ((nb & 1) != 0) {
                                tileFlags[n] &= ~1;
                            }
                        }

                        if (tileFlags[n] == 16) {
                            tileFlags[n] = 0;
                        }
                    }

                    tileFlags[cell] |= 1;
                    if (tileState[n] != -1) {
                        if (tileLink[n] != -1) {
                            countLinks(n);
                            lastSide = tileLink[n];
                        }

                        tileFlags[n] |= 4;
                        tileState[n] = stateForFlags(tileFlags[n]);
                    }

                    links++;
                }
            }
        } else if (dir == 4 && links < 2) {
            int n = cell + mapWidth;
            int nb;
            if ((nb = openSides(n)) != 0 && !isLinkBlocked(cell, n) && lastSide != tileLink[n] && !isBlocked(n) && !isOccupiedDir(n, 1)) {
                if (isPieceKind(n, 7)) {
                    tileFlags[n] = 1;
                } else {
                    if ((nb & 1) == 0) {
                        if ((nb & 8) != 0) {
                            tileFlags[n] &= ~8;
                        } else if ((nb & 2) != 0) {
                            tileFlags[n] &= ~2;
                        } else if ((nb & 4) != 0) {
                            tileFlags[n] &= ~4;
                        }
                    }

                    if (tileFlags[n] == 16) {
                        tileFlags[n] = 0;
                    }
                }

                tileFlags[cell] |= 4;
                if (tileState[n] != -1) {
                    tileFlags[n] |= 1;
                    if (tileLink[n] != -1) {
                        countLinks(n);
                        lastSide = tileLink[n];
                    }

                    tileState[n] = stateForFlags(tileFlags[n]);
                }

                links++;
            }
        }

        // Hands the updated count and last group back to refreshTile for the next direction.
        linkState[0] = links;
        linkState[1] = lastSide;
    }

    /**
     * An ejector is blocked when the cell it faces is occupied. A spawn is blocked when an
     * occupied neighbour or an ejector next to it already points into it.
     */
    private boolean isBlocked(int cell) {
        int up = cell - mapWidth;
        int down = cell + mapWidth;
        int left = cell - 1;
        int right = cell + 1;
        if (isPieceKind(cell, 8)) {
            byte kind;
            if ((kind = tileBitsAt(cell)) == 2 && isOccupied(right)) {
                return true;
            }

            if (kind == 8 && isOccupied(left)) {
                return true;
            }

            if (kind == 1 && isOccupied(up)) {
                return true;
            }

            if (kind == 4 && isOccupied(down)) {
                return true;
            }
        } else if (isPieceKind(cell, 7)) {
            if (isOccupied(cell + 1) && (tileBitsAt(right) & 8) != 0) {
                return true;
            }

            if (isOccupied(cell - 1) && (tileBitsAt(left) & 2) != 0) {
                return true;
            }

            if (isOccupied(cell + mapWidth) && (tileBitsAt(down) & 1) != 0) {
                return true;
            }

            if (isOccupied(cell - mapWidth) && (tileBitsAt(up) & 4) != 0) {
                return true;
            }

            if (isPieceKind(up, 8) && tileBitsAt(up) == 4) {
                return true;
            }

            if (isPieceKind(down, 8) && tileBitsAt(down) == 1) {
                return true;
            }

            if (isPieceKind(left, 8) && tileBitsAt(left) == 2) {
                return true;
            }

            if (isPieceKind(right, 8) && tileBitsAt(right) == 8) {
                return true;
            }
        }

        return false;
    }

    /**
     * True only for an ejector cell whose side bit differs from kind, so an ejector accepts a link
     * only on its own facing.
     */
    private boolean isOccupiedDir(int cell, int kind) {
        if (isPieceKind(cell, 8)) {
            if (kind != tileBitsAt(cell)) {
                return true;
            }

            return false;
        }

        return false;
    }

    private boolean isPlacedBlock(int cell) {
        if ((tileFlags[cell] & 64) != 0) {
            return true;
        }

        return false;
    }

    /**
     * Adds a side bit for each 0x40 neighbour that belongs to the same piece as this cell, and
     * returns how many were found. For example, a machine port with its body cell above gets bit 1
     * and a count of 1.
     */
    private int countLinks(int cell) {
        int count = 0;
        byte linkIdx = tileLink[cell];
        Piece piece = (Piece) activePieces.elementAt(linkIdx);
        int x = cell % mapWidth;
        int y = cell / mapWidth;
        if (isPlacedBlock(cell - mapWidth) && piece.contains(x, y - 1)) {
            tileFlags[cell] |= 1;
            count++;
        }

        if (isPlacedBlock(cell + mapWidth) && piece.contains(x, y + 1)) {
            tileFlags[cell] |= 4;
            count++;
        }

        if (isPlacedBlock(cell - 1) && piece.contains(x - 1, y)) {
            tileFlags[cell] |= 8;
            count++;
        }

        if (isPlacedBlock(cell + 1) && piece.contains(x + 1, y)) {
            tileFlags[cell] |= 2;
            count++;
        }

        return count;
    }

    /**
     * Returns the sides through which a cell can still take a link, or 0 when it is blocked.
     */
    private int openSides(int cell) {
        if (isBlocked(cell)) {
            return 0;
        }

        int sides = 0;
        byte flags = tileFlags[cell];
        int x = cell % mapWidth;
        int y = cell / mapWidth;
        // The down side is offered when the cell is isolated, is a dead end pointing up, or
        // already has bit 4. The cell below must not already point up into it, and it must not be
        // a fixed cell of the same piece.
        if (flags == 1 || (flags & 4) != 0 || flags == 16) {
            int n = cell + mapWidth;
            if ((tileFlags[n] & 1) == 0 && (tileLink[cell] == -1 || !isPlacedBlock(n) || !isLinkSide(cell, x, y + 1))) {
                sides = 4;
            }
        }

        if (flags == 4 || (flags & 1) != 0 || flags == 16) {
            int n = cell - mapWidth;
            if ((tileFlags[n] & 4) == 0 && (tileLink[cell] == -1 || !isPlacedBlock(n) || !isLinkSide(cell, x, y - 1))) {
                sides |= 1;
            }
        }

        if (flags == 8 || (flags & 2) != 0 || flags == 16) {
            int n = cell + 1;
            if ((tileFlags[n] & 8) == 0 && (tileLink[cell] == -1 || !isPlacedBlock(n) || !isLinkSide(cell, x + 1, y))) {
                sides |= 2;
            }
        }

        if (flags == 2 || (flags & 8) != 0 || flags == 16) {
            int n = cell - 1;
            if ((tileFlags[n] & 2) == 0 && (tileLink[cell] == -1 || !isPlacedBlock(n) || !isLinkSide(cell, x - 1, y))) {
                sides |= 8;
            }
        }

        return sides;
    }

    /**
     * Re-links the cursor cell from successive starting sides until its side mask changes, at most
     * four tries. If no shape differs, the cell ends with the same mask it had.
     */
    private void cycleTile() {
        int cell = cursorY * mapWidth + cursorX;
        byte before = tileFlags[cell];
        for (int i = 0; i < 4; i++) {
            if (++rotateIndex == 4) {
                rotateIndex = 0;
            }

            clearTile(cell);
            refreshTile(cell);
            if (tileFlags[cell] != before) {
                return;
            }
        }
    }

    /**
     * Clears all flow marks, recomputes each spawn's exit side, then traces flow again from the
     * start.
     */
    private void resetPathFlags() {
        exitKind = -1;
        blinkOn = false;
        pendingCount = 0;
        for (int i = 0; i < splitterPieces.size(); i++) {
            ((Piece) splitterPieces.elementAt(i)).data[4] = 0;
        }

        for (int i = 0; i < machinePieces.size(); i++) {
            ((Piece) machinePieces.elementAt(i)).data[7] = 0;
        }

        // A spawn gets an exit side only when exactly one neighbour points into it. Zero or
        // several give 0.
        for (int i = 0; i < spawnPieces.size(); i++) {
            Piece spawn = (Piece) spawnPieces.elementAt(i);
            int cell = spawn.tileIndex();
            int links = 0;
            if ((tileFlags[cell - mapWidth] & 4) != 0) {
                spawn.data[0] = 1;
                links++;
            }

            if ((tileFlags[cell + mapWidth] & 1) != 0) {
                spawn.data[0] = 4;
                links++;
            }

            if ((tileFlags[cell - 1] & 2) != 0) {
                spawn.data[0] = 8;
                links++;
            }

            if ((tileFlags[cell + 1] & 8) != 0) {
                spawn.data[0] = 2;
                links++;
            }

            if (links == 0 || links > 1) {
                spawn.data[0] = 0;
            }

            spawn.marks[1] = false;
        }

        // Keeps the sprite kind and drops the flowing and direction bits.
        for (int i = 0; i < tileState.length; i++) {
            if (tileState[i] != -1) {
                tileState[i] &= 0xf;
            }
        }

        traceFlow(startPiece.tileX, startPiece.tileY, startDir, pendingCount);
    }

    /**
     * Follows the belt from a cell. It marks each cell, steps one cell in dir, and lets any piece
     * there redirect or end the walk. Otherwise it turns with the cell's shape through
     * combineDirs. It stops on an empty cell, a dead end, or direction 0.
     */
    private void traceFlow(int x, int y, byte dir, int branch) {
        do {
            markFlow(dir, y * mapWidth + x);
            if (dir == 1) {
                y--;
            } else if (dir == 4) {
                y++;
            } else if (dir == 8) {
                x--;
            } else {
                if (dir != 2) {
                    return;
                }

                x++;
            }

            int cell = y * mapWidth + x;
            Piece piece = pieceAt(cell);
            if (piece != null) {
                int[] next = stepPiece(piece, x, y, dir);
                if (next == null) {
                    return;
                }

                x = next[0];
                y = next[1];
                dir = (byte) next[2];
            } else {
                if (tileBitsAt(cell) == 0) {
                    return;
                }

                byte bits;
                // The cell opens only back toward where flow came from. For example, moving right
                // (2) into a cell whose only side is left (8) marks it and stops.
                if ((bits = tileBitsAt(cell)) == dirFromBits(dir)) {
                    markFlow(dir, cell);
                    return;
                }

                dir = combineDirs(dir, bits);
            }
        } while (dir != 0);
    }

    /**
     * Moves the flow across a piece and returns the next x, y and direction, or null when flow
     * ends at this piece.
     */
    private int[] stepPiece(Piece piece, int x, int y, int dir) {
        int cell = y * mapWidth + x;
        switch (piece.type) {
            // Machine: data[6] records which port flow entered (0 for the input port) and data[7]
            // that flow passed. Flow jumps to the other port and continues in its exit direction.
            case 1: {
                markFlow(dir, cell);
                piece.data[6] = (byte) (piece.data[0] == x && piece.data[1] == y ? 0 : 1);
                piece.data[7] = 1;
                x = piece.secondX();
                y = piece.secondY();
                int next = y * mapWidth + x;
                if (piece.exitDir() == dirFromBits(tileBitsAt(next))) {
                    dir = 0;
                    break;
                }

                dir = combineDirs(piece.exitDir(), tileBitsAt(next));
                break;
            }
            // Switch or gate: data[1] is toggled when flow enters from the second cell, then flow
            // jumps to the second cell.
            case 3:
            case 4: {
                markFlow(dir, cell);
                markFlow(dir, piece.tileIndex());
                piece.data[1] = (byte) (piece.firstX() == x && piece.firstY() == y ? piece.data[1] : 1 - piece.data[1]);
                x = piece.secondX();
                y = piece.secondY();
                int next = y * mapWidth + x;
                dir = combineDirs(piece.exitDir(), tileBitsAt(next));
                break;
            }
            // Splitter: data[4] is 0 before flow arrives, 1 once it has split, and 2 once flow
            // passed back through its feed side. Repeated arrivals stop, so loops end.
            case 6: {
                byte orient = piece.data[0];
                if (piece.data[4] == 2) {
                    markFlow(dir, cell);
                    return null;
                }

                if (piece.data[4] == 1) {
                    break;
                }

                int px = piece.tileX;
                int py = piece.tileY;
                // Flow is entering from the feed side, the side the splitter does not link for its
                // facing. For example, facing 0 is fed from below and sends two branches out left
                // and right of the splitter.
                if (orient == 0 && y == py + 1 || orient == 1 && x == px - 1 || orient == 2 && y == py - 1
                        || orient == 3 && x == px + 1) {
                    markFlow(dir, cell);
                    markFlow(-1, piece.tileIndex());
                    piece.data[4] = 1;
                    if (orient != 0 && orient != 2) {
                        int bx = x + (orient == 1 ? 1 : -1);
                        traceFlow(bx, y - 1, combineDirs((byte) 1, tileBitsAt((y - 1) * mapWidth + bx)), ++pendingCount);
                        traceFlow(bx, y + 1, combineDirs((byte) 4, tileBitsAt((y + 1) * mapWidth + bx)), ++pendingCount);
                    } else {
                        int by = y + (orient == 0 ? -1 : 1);
                        traceFlow(x - 1, by, combineDirs((byte) 8, tileBitsAt(by * mapWidth + (x - 1))), ++pendingCount);
                        traceFlow(x + 1, by, combineDirs((byte) 2, tileBitsAt(by * mapWidth + (x + 1))), ++pendingCount);
                    }

                    return null;
                }

                // Flow entered from an output arm, so it leaves through the feed cell heading away
                // from the splitter.
                piece.data[4] = 2;
                x = piece.tileX;
                y = piece.tileY;
                int entry;
                if (orient == 0) {
                    entry = 4;
                    y++;
                } else if (orient == 1) {
                    entry = 8;
                    x--;
                } else if (orient == 2) {
                    entry = 1;
                    y--;
                } else {
                    entry = 2;
                    x++;
                }

                markFlow(0, piece.tileIndex());
                markFlow(dir, cell);
                int next = y * mapWidth + x;
                markFlow(dir, next);
                dir = combineDirs((byte) entry, tileBitsAt(next));
                break;
            }
            // Spawn: flow jumps to the linked ejector and takes its direction. marks[1] stops a
            // second pass, which would otherwise loop.
            case 7:
                if (piece.marks[1]) {
                    return null;
                }

                piece.marks[1] = true;
                x = piece.links[0].tileX;
                y = piece.links[0].tileY;
                dir = tileBitsAt(y * mapWidth + x);
                break;
            case 8:
                return null;
            case 9:
                markFlow(dir, cell);
                dir = combineDirs(startDir, tileBitsAt(cell));
                break;
            // Goal: blinkOn is set, and the first two times in a session a hint is shown.
            case 10:
                blinkOn = true;
                markFlow(dir, cell);
                if (!Game.firstGoalShown) {
                    Game.firstGoalShown = true;
                    showMessage(Game.strings[138], 2, 0, true);
                } else if (!Game.secondGoalShown) {
                    Game.secondGoalShown = true;
                    showMessage(Game.strings[139], 2, 0, true);
                }

                return null;
            default:
                break;
        }

        return new int[] { x, y, dir };
    }

    /**
     * Marks a belt cell as carrying flow, and also as running along the table direction when the
     * entry matches outputTable for its kind.
     */
    private void markFlow(int dir, int cell) {
        if (tileState[cell] != -1) {
            tileState[cell] &= 0xf;
            if (outputTable[tileState[cell]] == dir) {
                tileState[cell] |= 0x20;
            }

            tileState[cell] |= 0x10;
        }
    }

    /**
     * Returns the direction flow leaves a cell with the given sides, or 0 where it cannot enter.
     * Straights pass flow on unchanged. For example, travelling down (4) into a cell with up and
     * left (9) turns left (8), and travelling up into a down-only cell continues up.
     */
    public static byte combineDirs(byte dir, byte bits) {
        if (bits != 10 && bits != 5) {
            if (dir == 4 && bits == 9) {
                bits = 8;
            } else if (dir == 2 && bits == 9) {
                bits = 1;
            } else if (dir == 4 && bits == 3) {
                bits = 2;
            } else if (dir == 8 && bits == 3) {
                bits = 1;
            } else if (dir == 1 && bits == 12) {
                bits = 8;
            } else if (dir == 2 && bits == 12) {
                bits = 4;
            } else if (dir == 1 && bits == 6) {
                bits = 2;
            } else if (dir == 8 && bits == 6) {
                bits = 4;
            } else if (dir == 1 && bits == 4 || dir == 4 && bits == 1 || dir == 8 && bits == 2 || dir == 2 && bits == 8) {
                bits = dir;
            } else {
                if (dir == 1 && (bits == 3 || bits == 9 || bits == 10 || bits == 2 || bits == 8)) {
                    return 0;
                }

                if (dir == 4 && (bits == 6 || bits == 12 || bits == 10 || bits == 2 || bits == 8)) {
                    return 0;
                }

                if (dir == 8 && (bits == 12 || bits == 9 || bits == 5 || bits == 1 || bits == 4)) {
                    return 0;
                }

                if (dir == 2 && (bits == 6 || bits == 3 || bits == 5 || bits == 1 || bits == 4)) {
                    return 0;
                }
            }
        } else {
            bits = dir;
        }

        return bits;
    }

    /**
     * Lays a spawn/ejector pair in three presses: pick the start, stretch and aim, then set the
     * ejector's exit direction.
     */
    private void placePair() {
        if (cursorState == 1) {
            int cell = cursorY * mapWidth + cursorX;
            if (isOccupied(cell)) {
                clearTile(cell);
                return;
            }

            removePair();
            return;
        }

        // Stage 0 records the start and puts the cursor two cells above it, facing up. If that
        // runs off the top, the length is shortened by the overshoot.
        if (placeStage == 0) {
            placeStartX = cursorX;
            placeStartY = cursorY;
            placeLength = 2;
            cursorY -= 2;
            if (cursorY < 0) {
                placeLength += cursorY;
            }

            facing = 0;
            placeStage = 1;
            refreshCamera(false);
            return;
        }

        // Stage 1 locks the stretch and seeds the exit direction from rotationTable for the
        // facing.
        if (placeStage == 1) {
            placeDir = rotationTable[facing];
            placeStage = 2;
            return;
        }

        if (placeStage == 2) {
            Piece spawn = new Piece(7);
            spawn.setTile(placeStartX, placeStartY);
            Piece ejector = new Piece(8);
            ejector.setTile(cursorX, cursorY);
            spawn.links[0] = ejector;
            ejector.links[0] = spawn;
            // The spawn takes the start cell, and its old ground is kept in tileBackup for
            // removePair.
            int spawnCell = spawn.tileIndex();
            tileLink[spawnCell] = (byte) activePieces.size();
            registerPiece(spawn);
            tileBackup[spawnCell] = tileGround[spawnCell];
            tileFlags[spawnCell] = 16;
            // Neighbouring tiles that can still take a link are cleared and re-linked, so they may
            // connect to the new spawn.
            int up = spawnCell - mapWidth;
            if (isOccupied(up) && openSides(up) != 0) {
                clearTile(up);
                refreshTile(up);
            }

            int down = spawnCell + mapWidth;
            if (isOccupied(down) && openSides(down) != 0) {
                clearTile(down);
                refreshTile(down);
            }

            int left = spawnCell - 1;
            if (isOccupied(left) && openSides(left) != 0) {
                clearTile(left);
                refreshTile(left);
            }

            int right = spawnCell + 1;
            if (isOccupied(right) && openSides(right) != 0) {
                clearTile(right);
                refreshTile(right);
            }

            // Only theme 0 records the facing on the spawn.
            if (themeId == 0) {
                spawn.data[1] = facing;
            }

            int ejectorCell = ejector.tileIndex();
            tileLink[ejectorCell] = (byte) activePieces.size();
            // The ejector cell takes the chosen exit as its only side, and the tile it faces is
            // re-linked to accept it.
            tileFlags[ejectorCell] = (byte) placeDir;
            registerPiece(ejector);
            tileBackup[ejectorCell] = tileGround[ejectorCell];
            if (placeDir == 1 && isOccupied(ejectorCell - mapWidth)) {
                clearTile(ejectorCell - mapWidth);
                refreshTile(ejectorCell - mapWidth);
            } else if (placeDir == 4 && isOccupied(ejectorCell + mapWidth)) {
                clearTile(ejectorCell + mapWidth);
                refreshTile(ejectorCell + mapWidth);
            } else if (placeDir == 8 && isOccupied(ejectorCell - 1)) {
                clearTile(ejectorCell - 1);
                refreshTile(ejectorCell - 1);
            } else if (placeDir == 2 && isOccupied(ejectorCell + 1)) {
                clearTile(ejectorCell + 1);
                refreshTile(ejectorCell + 1);
            }

            placeStage = 0;
        }
    }

    /**
     * Removes the pair that owns the cursor cell, whichever end the cursor is on. Both cells are
     * emptied and their saved ground restored.
     */
    private void removePair() {
        int cell = cursorY * mapWidth + cursorX;
        byte idx = tileLink[cell];
        Piece spawn;
        Piece ejector;
        Piece piece = (Piece) activePieces.elementAt(idx);
        if (piece.type == 7) {
            spawn = piece;
            ejector = piece.links[0];
        } else {
            ejector = piece;
            spawn = piece.links[0];
        }

        int spawnCell = spawn.tileIndex();
        int ejectorCell = ejector.tileIndex();
        tileLink[spawnCell] = -1;
        tileLink[ejectorCell] = -1;
        unregisterPiece(spawn);
        unregisterPiece(ejector);
        clearTile(ejectorCell);
        clearTile(spawnCell);
        if (tileBackup[spawnCell] != -1) {
            tileGround[spawnCell] = tileBackup[spawnCell];
        }

        if (tileBackup[ejectorCell] != -1) {
            tileGround[ejectorCell] = tileBackup[ejectorCell];
        }
    }

    /**
     * While a pair is being laid, direction keys stretch or turn it instead of moving the cursor.
     * In theme 2 this happens only at the final stage. Otherwise the cursor moves normally.
     */
    private void rotatePiece() {
        if (placeStage != 0 && (themeId != 2 || placeStage != 1)) {
            boolean left = Game.keyHeld(4);
            boolean right = Game.keyHeld(8);
            boolean up = Game.keyHeld(1);
            boolean down = Game.keyHeld(2);
            // At the final stage the keys only choose the ejector's exit direction.
            if (placeStage == 2) {
                if (up) {
                    placeDir = 1;
                }

                if (right) {
                    placeDir = 2;
                }

                if (down) {
                    placeDir = 4;
                }

                if (left) {
                    placeDir = 8;
                }

                return;
            }

            // A key perpendicular to the stretch turns the facing, counter-clockwise on one side
            // and clockwise on the other.
            if (facing == 0 && left || facing == 1 && up || facing == 2 && right || facing == 3 && down) {
                moveSelection(0);
                return;
            }

            if (facing == 0 && right || facing == 1 && down || facing == 2 && left || facing == 3 && up) {
                moveSelection(1);
                return;
            }

            if (facing == 0) {
                // Stretches upward. Theme 0 caps the length at 4 cells.
                if (up && cursorY > 0 && (themeId != 0 || placeLength < 4)) {
                    cursorY--;
                    placeLength++;
                    return;
                }

                if (down && cursorY < mapHeight - 1) {
                    cursorY++;
                    placeLength--;
                    // Shortening to one cell flips the pair to the other side. For example, start
                    // at y 10 and cursor at y 8 (length 2): pressing down gives y 9, length 1,
                    // then jumps to y 12 with length 2 facing down.
                    if (placeLength == 1) {
                        cursorY += 3;
                        placeLength = 2;
                        facing = 2;
                        return;
                    }
                }
            } else if (facing == 1) {
                if (right && cursorX < mapWidth - 1 && (themeId != 0 || placeLength < 4)) {
                    cursorX++;
                    placeLength++;
                    return;
                }

                if (left && cursorX > 0) {
                    cursorX--;
                    placeLength--;
                    if (placeLength == 1) {
                        cursorX -= 3;
                        placeLength = 2;
                        facing = 3;
                        return;
                    }
                }
            } else if (facing == 2) {
                if (up && cursorY > 0) {
                    cursorY--;
                    placeLength--;
                    if (placeLength == 1) {
                        cursorY -= 3;
                        placeLength = 2;
                        facing = 0;
                        return;
                    }
                } else if (down && cursorY < mapHeight - 1 && (themeId != 0 || placeLength < 4)) {
                    cursorY++;
                    placeLength++;
                    return;
                }
            } else if (facing == 3) {
                if (right && cursorX < mapWidth - 1) {
                    cursorX++;
                    placeLength--;
                    if (placeLength == 1) {
                        cursorX += 3;
                        placeLength = 2;
                        facing = 1;
                        return;
                    }
                } else if (left && cursorX > 0 && (themeId != 0 || placeLength < 4)) {
                    cursorX--;
                    placeLength++;
                }
            }

            return;
        }

        moveCursor();
    }

    /**
     * Places a splitter, or removes the one under the cursor. It marks its cell fixed and links
     * the three neighbour cells on all sides but the feed side.
     */
    private void placeSplitter() {
        int cell = cursorY * mapWidth + cursorX;
        if (cursorState == 1) {
            collectItem();
            // useTool and collectItem have each refunded this removal, so one unit is taken back.
            for (int i = 0; i < slotKinds.length; i++) {
                if (slotKinds[i] == 1) {
                    slotCounts[i]--;
                    return;
                }
            }

            return;
        }

        Piece splitter = new Piece(6);
        splitter.data[0] = facing;
        if (facing == 0) {
            splitter.data[2] = facing;
        }

        splitter.setTile(cursorX, cursorY);
        splitter.spanX = -1;
        splitter.spanY = -1;
        splitter.boundW = 1;
        splitter.boundH = 1;
        tileFlags[cell] |= 64;
        // Side-facing splitters use belt state 1 and up/down-facing ones state 3 for their own
        // cell.
        if (facing != 0 && facing != 2) {
            tileState[splitter.tileIndex()] = 1;
        } else {
            tileState[splitter.tileIndex()] = 3;
        }

        byte idx = (byte) activePieces.size();
        registerPiece(splitter);
        // Facing 0 links every neighbour except the one above, facing 1 every neighbour except the
        // right, and so on. refreshTile then lets each linked cell join the belt.
        if (facing == 0 || facing == 1 || facing == 3) {
            tileLink[cell + mapWidth] = idx;
            refreshTile(cell + mapWidth);
        }

        if (facing == 1 || facing == 2 || facing == 3) {
            tileLink[cell - mapWidth] = idx;
            refreshTile(cell - mapWidth);
        }

        if (facing == 0 || facing == 2 || facing == 3) {
            tileLink[cell + 1] = idx;
            refreshTile(cell + 1);
        }

        if (facing == 0 || facing == 1 || facing == 2) {
            tileLink[cell - 1] = idx;
            refreshTile(cell - 1);
        }
    }

    /**
     * Undoes placeSplitter: it unlinks and clears the same three neighbours chosen by the stored
     * orientation, then releases the piece.
     */
    private void removeSplitter(Piece splitter) {
        unregisterPiece(splitter);
        byte orient = splitter.data[0];
        int cell = splitter.tileIndex();
        tileFlags[cell] = 0;
        tileState[cell] = -1;
        if (orient == 0 || orient == 1 || orient == 3) {
            tileLink[cell + mapWidth] = -1;
            clearTile(cell + mapWidth);
        }

        if (orient == 1 || orient == 2 || orient == 3) {
            tileLink[cell - mapWidth] = -1;
            clearTile(cell - mapWidth);
        }

        if (orient == 0 || orient == 2 || orient == 3) {
            tileLink[cell + 1] = -1;
            clearTile(cell + 1);
        }

        if (orient == 0 || orient == 1 || orient == 2) {
            tileLink[cell - 1] = -1;
            clearTile(cell - 1);
        }

        splitter.release();
    }

    /**
     * Places the selected machine at the cursor, or removes it when the cursor state says
     * removable.
     */
    private void placeMachine() {
        int width = machineWidth(selectedShape, facing, false);
        int height = machineHeight(selectedShape, facing, false);
        if (cursorState == 1) {
            removeMachineAt(cursorX, cursorY);
            return;
        }

        // Belt tiles sitting on either port cell are cleared and refunded to the tile slot.
        int inCell = portPosition(selectedShape, facing, cursorX, cursorY, 0);
        int outCell = portPosition(selectedShape, facing, cursorX, cursorY, 1);
        if (isOccupied(inCell)) {
            if (isOccupied(inCell)) {
                slotCounts[0]++;
            }

            clearTile(inCell);
        }

        if (isOccupied(outCell)) {
            if (isOccupied(outCell)) {
                slotCounts[0]++;
            }

            clearTile(outCell);
        }

        byte[] cells = machineShapes[selectedShape][facing];
        int index = 0;
        // Every filled cell of the rotated mask is marked as machine body.
        for (int row = 0; row < height; row++) {
            int cell = (cursorY + row) * mapWidth + cursorX;
            for (int col = 0; col < width; col++) {
                if (cells[index++] != -1) {
                    tileFlags[cell] |= 0x20;
                }

                cell++;
            }
        }

        Piece machine = new Piece(1);
        machine.data[9] = facing;
        machine.data[11] = selectedShape;
        machine.setTile(cursorX, cursorY);
        machine.setSize(width, height);
        byte pieceIndex = (byte) activePieces.size();
        registerPiece(machine);
        int inX = portX(selectedShape, facing, cursorX, 0);
        int inY = portY(selectedShape, facing, cursorY, 0);
        byte inDir = portDir(selectedShape, facing, 0);
        int inPort = inY * mapWidth + inX;
        // The body cell just behind each port is marked fixed. countLinks and openSides use it to
        // stop the port's belt from linking back into the machine.
        if (inDir == 1) {
            tileFlags[inPort + mapWidth] |= 0x40;
        } else if (inDir == 4) {
            tileFlags[inPort - mapWidth] |= 0x40;
        } else if (inDir == 8) {
            tileFlags[inPort + 1] |= 0x40;
        } else if (inDir == 2) {
            tileFlags[inPort - 1] |= 0x40;
        }

        // data[0..2] hold the input port's cell and direction, and data[3..5] the output's.
        // stepPiece compares against data[0] and data[1].
        machine.data[0] = (byte) inX;
        machine.data[1] = (byte) inY;
        machine.data[2] = inDir;
        tileLink[inPort] = pieceIndex;
        refreshTile(inPort);
        int outX = portX(selectedShape, facing, cursorX, 1);
        int outY = portY(selectedShape, facing, cursorY, 1);
        byte outDir = portDir(selectedShape, facing, 1);
        int outPort = outY * mapWidth + outX;
        if (outDir == 1) {
            tileFlags[outPort + mapWidth] |= 0x40;
        } else if (outDir == 4) {
            tileFlags[outPort - mapWidth] |= 0x40;
        } else if (outDir == 8) {
            tileFlags[outPort + 1] |= 0x40;
        } else if (outDir == 2) {
            tileFlags[outPort - 1] |= 0x40;
        }

        machine.data[3] = (byte) outX;
        machine.data[4] = (byte) outY;
        machine.data[5] = outDir;
        tileLink[outPort] = pieceIndex;
        refreshTile(outPort);
        int groundWidth = machineWidth(selectedShape, facing, false);
        int groundHeight = machineHeight(selectedShape, facing, false);
        byte[] ground = machineShapes[selectedShape][facing];
        int groundIndex = 0;
        for (int row = 0; row < groundHeight; row++) {
            int cell = (cursorY + row) * mapWidth + cursorX;
            for (int col = 0; col < groundWidth; col++) {
                byte tile;
                if ((tile = ground[groundIndex++]) != -1) {
                    // The old ground is kept in tileBackup so removeMachine can restore it.
                    tileBackup[cell] = tileGround[cell];
                    tileGround[cell] = tile;
                }

                cell++;
            }
        }

        // Overlay frames are copied for filled overlay cells only. removeMachine resets them to
        // -1.
        byte[] overlay = machineOverlays[selectedShape][facing];
        int overlayIndexPos = 0;
        for (int row = 0; row < groundHeight; row++) {
            int cell = (cursorY + row) * mapWidth + cursorX;
            for (int col = 0; col < groundWidth; col++) {
                byte tile;
                if ((tile = overlay[overlayIndexPos++]) != -1) {
                    tileOverlay[cell] = tile;
                }

                cell++;
            }
        }

        // buildPorts fills links[0] and links[1], which are registered so they update and draw
        // with the machine.
        machine.buildPorts();
        registerPiece(machine.links[0]);
        registerPiece(machine.links[1]);
    }

    /**
     * Finds the machine whose top-left cell is (x, y). Only an exact corner match removes one.
     */
    private void removeMachineAt(int x, int y) {
        Enumeration enumeration = machinePieces.elements();
        while (enumeration.hasMoreElements()) {
            Piece machine = (Piece) enumeration.nextElement();
            if (machine.tileX == x && machine.tileY == y) {
                removeMachine(machine);
                return;
            }
        }
    }

    /**
     * Clears body flags, restores the ground, drops overlays for every filled cell, unregisters
     * the machine and its two port pieces, then clears both port cells.
     */
    private void removeMachine(Piece machine) {
        byte shape = machine.data[11];
        byte rotation = machine.data[9];
        byte[] cells = machineShapes[shape][rotation];
        int width = machineWidth(shape, rotation, false);
        int height = machineHeight(shape, rotation, false);
        int index = 0;
        for (int row = 0; row < height; row++) {
            int cell = (machine.tileY + row) * mapWidth + machine.tileX;
            for (int col = 0; col < width; col++) {
                if (cells[index++] != -1) {
                    tileFlags[cell] = 0;
                    if (tileBackup[cell] != -1) {
                        tileGround[cell] = tileBackup[cell];
                    }

                    tileOverlay[cell] = -1;
                }

                cell++;
            }
        }

        unregisterPiece(machine);
        unregisterPiece(machine.links[0]);
        unregisterPiece(machine.links[1]);
        int inCell = portPosition(shape, rotation, machine.tileX, machine.tileY, 0);
        tileLink[inCell] = -1;
        clearTile(inCell);
        int outCell = portPosition(shape, rotation, machine.tileX, machine.tileY, 1);
        tileLink[outCell] = -1;
        clearTile(outCell);
    }

    /**
     * Rotations 1 and 3 swap width and height. With withPorts, one column is added for each port
     * lying outside the box. For example, width 3 with one port at x -1 gives 4.
     */
    public final int machineWidth(int shape, int rotation, boolean withPorts) {
        byte size = rotation != 0 && rotation != 2 ? machineInfo[shape * 8 + 1] : machineInfo[shape * 8 + 0];
        int extra = 0;
        if (withPorts) {
            int first;
            if ((first = portX(shape, rotation, 0, 0)) == -1 || first == size) {
                extra++;
            }

            int second;
            if ((second = portX(shape, rotation, 0, 1)) == -1 || second == size) {
                extra++;
            }
        }

        return size + extra;
    }

    public final int machineHeight(int shape, int rotation, boolean withPorts) {
        byte size = rotation != 0 && rotation != 2 ? machineInfo[shape * 8 + 0] : machineInfo[shape * 8 + 1];
        int extra = 0;
        if (withPorts) {
            int first;
            if ((first = portY(shape, rotation, 0, 0)) == -1 || first == size) {
                extra++;
            }

            int second;
            if ((second = portY(shape, rotation, 0, 1)) == -1 || second == size) {
                extra++;
            }
        }

        return size + extra;
    }

    /**
     * Maps the frame codes chosen in drawPort to positions 0..7 in bank 20, sequence 2. Unknown
     * codes map to 0.
     */
    private static int portFrameIndex(int frame) {
        if (frame == 5) {
            return 0;
        }
        if (frame == 17) {
            return 1;
        }
        if (frame == 9) {
            return 2;
        }
        if (frame == 20) {
            return 3;
        }
        if (frame == 24) {
            return 4;
        }
        if (frame == 6) {
            return 5;
        }
        if (frame == 18) {
            return 6;
        }
        if (frame == 10) {
            return 7;
        }
        return 0;
    }

    /**
     * Draws a port's wall piece. The body cell behind the port is found first, the shape's open
     * edges around that cell choose the wall frame, and the portal can be drawn on top.
     */
    public final void drawPort(int shape, int rotation, int side, boolean withPortal, int portalFrame, Graphics graphics, int x, int y) {
        int px = portX(shape, rotation, 0, side);
        int py = portY(shape, rotation, 0, side);
        byte dir = portDir(shape, rotation, side);
        byte[] cells = machineShapes[shape][rotation];
        int width = machineWidth(shape, rotation, false);
        int height = machineHeight(shape, rotation, false);
        // Steps from the port back into the body, against the port's direction.
        int cx = px;
        int cy = py;
        if (dir == 1) {
            cy++;
        } else if (dir == 4) {
            cy--;
        } else if (dir == 8) {
            cx++;
        } else if (dir == 2) {
            cx--;
        }

        // A body edge counts as open at the shape's border or next to an empty cell of the mask.
        boolean openLeft = cx == 0;
        boolean openRight = cx == width - 1;
        boolean openTop = cy == 0;
        boolean openBottom = cy == height - 1;
        if (!openLeft) {
            openLeft = cells[cy * width + cx - 1] == -1;
        }

        if (!openRight) {
            openRight = cells[cy * width + cx + 1] == -1;
        }

        if (!openTop) {
            openTop = cells[(cy - 1) * width + cx] == -1;
        }

        if (!openBottom) {
            openBottom = cells[(cy + 1) * width + cx] == -1;
        }

        int frame;
        if (dir == 1) {
            if (openLeft) {
                frame = 5;
            } else if (openRight) {
                frame = 9;
            } else {
                frame = 17;
            }
        } else if (dir == 4) {
            // Down-, left- and right-facing ports shift the drawing cell so the wall lines up with
            // the tile above or beside the port.
            py -= 2;
            if (openLeft) {
                frame = 6;
            } else if (openRight) {
                frame = 10;
            } else {
                frame = 18;
            }
        } else if (dir == 8) {
            px++;
            py--;
            if (openTop) {
                frame = 5;
            } else if (openBottom) {
                frame = 6;
            } else {
                frame = 20;
            }
        } else {
            px--;
            py--;
            if (openTop) {
                frame = 9;
            } else if (openBottom) {
                frame = 10;
            } else {
                frame = 24;
            }
        }

        int drawX = x + Piece.toPixels(px);
        int drawY = y + Piece.toPixels(py);
        int index = portFrameIndex(frame);
        drawFromBankOffset(20, 2, index, graphics, drawX, drawY);
        drawY += 32;
        byte overlay;
        // Overlay choices are refined by direction and by which neighbours of the body cell are
        // filled.
        if ((overlay = overlayKinds[index]) == 8 && dir == 4) {
            overlay = 9;
        } else if (overlay == 11 && !openLeft) {
            overlay = 13;
        } else if (overlay == 10 && !openRight) {
            overlay = 12;
        }

        if (overlay != -1) {
            drawFromBankOffset(20, 2, overlay, graphics, drawX, drawY);
        }

        if (withPortal) {
            int portalX = drawX + sprOffsetX;
            int portalY = drawY + sprOffsetY;
            conveyorSprites[portalFrame].draw(graphics, portalX, portalY);
        }
    }

    /**
     * A fixed belt marker: a bank 0 sequence frame plus the bottom edge piece, lifted 9 pixels
     * like every belt tile.
     */
    private static void drawMarkerStatic(Graphics graphics, int x, int y) {
        drawFromBank(0, 0, 0, graphics, x, y - 9);
        drawSprite(0, edgeFrameRight, graphics, x, y - 9 + 32);
    }

    private static void drawBlock(Graphics graphics, int x, int y) {
        drawFromBank(0, 2, 0, graphics, x, y - 9);
    }

    /**
     * Layout 0 draws a gate with side posts over the two neighbouring cells. The other layout
     * draws it stacked on its block. Both end with a 3x3 grid of dots counting down the gate's
     * switches.
     */
    public final void drawGate(int color, int count, int layout, int frame, int cell, Graphics graphics, int x, int y) {
        SpriteImage gate = spriteBanks[3][0];
        if (layout == 0) {
            int length = frameIndex[3][0].length;
            // Past the last animation frame, the next two frames draw a belt marker at two heights
            // for the closing motion.
            if (frame < length) {
                drawFromBank(3, 0, frame, graphics, x, y - 8);
            } else if (frame == length) {
                drawMarkerStatic(graphics, x, y - 4);
            } else if (frame == length + 1) {
                drawMarkerStatic(graphics, x, y);
            }

            x -= 32;
            y -= 17;
            graphics.setColor(palette[themeId]);
            gate.draw(graphics, x, y);
            drawIcon(cell - 1, graphics, x, y + 32);
            graphics.drawLine(x + 32 - 1, y + 32, x + 32 - 1, y + 32 + 17);
            x += 64;
            gate.draw(graphics, x, y);
            drawIcon(cell + 1, graphics, x, y + 32);
            graphics.drawLine(x, y + 32, x, y + 32 + 17);
        } else {
            y -= 49;
            gate.draw(graphics, x, y);
            int gateY = y + 32;
            int length = frameIndex[3][1].length;
            if (frame < length) {
                drawFromBank(3, 1, frame, graphics, x, gateY);
            } else {
                drawFromBank(3, 1, length - 1, graphics, x, gateY);
            }

            if (frame == length - 1) {
                drawBlock(graphics, x, gateY + 9);
            } else if (frame == length) {
                drawBlock(graphics, x, gateY + 17);
            }
        }

        int digitsX = x + 6;
        y += 2;
        int stepX = digitSprites[0].width + 4;
        int stepY = digitSprites[0].height + 1;
        counterSprites[color].draw(graphics, digitsX, y);
        // When no switches remain during a run, the dots alternate between two patterns. They
        // switch every 5 frames, because frameCounter % 10 * 2 < 10 holds for counts 0 to 4 of
        // each ten.
        if (count == 0 && (mode == 1 || mode == 2)) {
            short pattern = frameTable[themeId << 1];
            short alternatePattern = frameTable[(themeId << 1) + 1];
            // 3x3 dot pattern, one bit per dot
            int bits = Game.frameCounter % 10 * 2 < 10 ? pattern : alternatePattern;
            for (int row = 0; row < 3; row++) {
                int dotX = digitsX;
                for (int col = 0; col < 3; col++) {
                    if ((bits & 1) == 1) {
                        digitSprites[color].draw(graphics, dotX, y);
                    }

                    bits >>= 1;
                    dotX += stepX;
                }

                y += stepY;
            }

            return;
        }

        // One dot per remaining count, three per row. For example, 5 gives a full row and then two
        // dots.
        for (int row = 0; row < 3; row++) {
            int dotX = digitsX;
            for (int col = 0; col < 3; col++) {
                if (--count < 0) {
                    return;
                }

                digitSprites[color].draw(graphics, dotX, y);
                dotX += stepX;
            }

            y += stepY;
        }
    }

    /**
     * Chooses the belt-floor variant of the icon when the cell's ground type matches conveyorFlag.
     */
    public final void drawIcon(int cell, Graphics graphics, int x, int y) {
        if (tileTypeFlags[tileGround[cell]] == conveyorFlag) {
            spriteBanks[3][2].draw(graphics, x, y);
            return;
        }

        spriteBanks[3][1].draw(graphics, x, y);
    }

    /**
     * Kind 0 draws a framed switch with the portal animation inside. Other kinds draw only the two
     * frame sprites. Both show the coloured digit.
     */
    public static void drawSwitch(int kind, int color, int frame, Graphics graphics, int x, int y) {
        if (kind == 0) {
            frameSprites[2].draw(graphics, x, y - 32);
            digitSprites[color].draw(graphics, x + 16 - (digitSprites[color].width >> 1), y - 22);
            conveyorSprites[frame].draw(graphics, x + 2, y + 2);
            frameSprites[3].draw(graphics, x, y);
            return;
        }

        frameSprites[0].draw(graphics, x, y);
        frameSprites[1].draw(graphics, x, y - 32);
        digitSprites[color].draw(graphics, x + 16 - (digitSprites[color].width >> 1), y - 22);
    }

    /**
     * Frames 0 to 3 are right, up, down and left, and +4 selects the closed variant. Only downward
     * ends show the portal; its animation runs backwards when open.
     */
    public final void drawPairEnd(int dir, boolean open, boolean flowing, Graphics graphics, int x, int y) {
        int frame;
        if (dir == 1) {
            frame = 1;
        } else if (dir == 2) {
            frame = 0;
        } else if (dir == 4) {
            frame = 2;
        } else {
            frame = 3;
        }

        if (!open) {
            frame += 4;
        }

        // Ends facing left, right or down are lifted one tile. Right ends are also right-aligned
        // in the tile.
        if (dir == 8 || dir == 2 || dir == 4) {
            y -= 32;
        }

        if (dir == 2) {
            x += 32 - spriteBanks[13][frame].width;
        }

        if (dir == 4 || dir == 1) {
            y -= 9;
        }

        spriteBanks[13][frame].drawFrame(graphics, x, y, 20);
        if (dir == 4) {
            y += 41;
            int portal = 0;
            if (flowing) {
                portal = open ? 2 - animFrame : animFrame;
            }

            conveyorSprites[portal].draw(graphics, x + 2, y + 1);
        }
    }

    /**
     * Recomputes the cursor state and then blocks it when the action would take stock the slot no
     * longer has.
     */
    private void updateCursorState() {
        computeCursorState();
        if (slotCounts[selectedSlot] == 0 && cursorState == 0) {
            cursorState = 2;
        }
    }

    /**
     * Sets cursorState for the current tool: 0 placeable, 1 removable, 2 blocked, 3 collectable.
     */
    private void computeCursorState() {
        int cell = this.cursorY * mapWidth + this.cursorX;
        switch (currentTool) {
            case 0:
                if (isEmptyFloor(cell)) {
                    break;
                }

                // With the tile tool, an unlinked tile or either end of a pair can be removed.
                // Anything else that is not empty floor is blocked.
                if (isOccupied(cell) && tileLink[cell] == -1 || isPieceKind(cell, 7) || isPieceKind(cell, 8)) {
                    cursorState = 1;
                    return;
                }

                cursorState = 2;
                return;
            case 1:
                for (int i = 0; i < splitterPieces.size(); i++) {
                    Piece splitter = (Piece) splitterPieces.elementAt(i);
                    if (splitter.tileX == this.cursorX && splitter.tileY == this.cursorY) {
                        // A splitter under the cursor can be removed only while the facing matches
                        // its own.
                        if (facing == splitter.data[0]) {
                            cursorState = 1;
                            return;
                        }

                        cursorState = 2;
                        return;
                    }
                }

                // A new splitter needs empty floor on its own cell and on the three neighbours it
                // will link for the current facing.
                if (isEmptyFloor(cell) && (facing == 0 && isEmptyFloor(cell + mapWidth) && isEmptyFloor(cell - 1) && isEmptyFloor(cell + 1)
                        || facing == 1 && isEmptyFloor(cell - 1) && isEmptyFloor(cell - mapWidth) && isEmptyFloor(cell + mapWidth)
                        || facing == 2 && isEmptyFloor(cell - mapWidth) && isEmptyFloor(cell - 1) && isEmptyFloor(cell + 1)
                        || facing == 3 && isEmptyFloor(cell + 1) && isEmptyFloor(cell - mapWidth) && isEmptyFloor(cell + mapWidth))) {
                    cursorState = 0;
                    return;
                }

                cursorState = 2;
                return;
            case 2:
                if (placeStage != 0 && this.cursorX == placeStartX && this.cursorY == placeStartY) {
                    cursorState = 1;
                    return;
                }

                if (isEmptyFloor(cell)) {
                    break;
                }

                if (isOccupied(cell) && tileLink[cell] == -1) {
                    cursorState = 1;
                    return;
                }

                if (tileLink[cell] != -1) {
                    int type;
                    if ((type = ((Piece) activePieces.elementAt(tileLink[cell])).type) != 7 && type != 8) {
                        cursorState = 2;
                        return;
                    }

                    cursorState = 1;
                    return;
                }

                cursorState = 2;
                return;
            // The cycle tool works only on occupied cells: state 2 unless occupied, then it falls
            // through to 0.
            case 3:
                cursorState = 2;
                if (isOccupied(cell)) {
                    break;
                }

                return;
            case 4:
                // Machines, splitters and pair ends are collectable anywhere within their bounds,
                // and plain tiles only when unlinked or owned by a machine.
                for (int i = 0; i < activePieces.size(); i++) {
                    Piece piece = (Piece) activePieces.elementAt(i);
                    if ((piece.type == 1 || piece.type == 6 || piece.type == 8 || piece.type == 7)
                            && piece.contains(this.cursorX, this.cursorY)) {
                        cursorState = 3;
                        return;
                    }
                }

                if (isOccupied(cell) && (tileLink[cell] == -1 || isPieceKind(cell, 1))) {
                    cursorState = 3;
                    return;
                }

                cursorState = 2;
                return;
            case 5: {
                int inCell = portPosition(selectedShape, facing, this.cursorX, this.cursorY, 0);
                // Removable only when a machine of the same shape and facing has its top-left cell
                // exactly at the cursor.
                Piece machine = pieceOfKind(inCell, 1);
                if (machine != null && machine.tileX == this.cursorX && machine.tileY == this.cursorY) {
                    byte shape = machine.data[11];
                    byte rotation = machine.data[9];
                    if (shape == selectedShape && facing == rotation && inCell == portPosition(shape, rotation, this.cursorX, this.cursorY, 0)) {
                        cursorState = 1;
                        return;
                    }
                }

                byte[] cells = machineShapes[selectedShape][facing];
                int width = machineWidth(selectedShape, facing, false);
                int height = machineHeight(selectedShape, facing, false);
                int firstPort = portPosition(selectedShape, facing, this.cursorX, this.cursorY, 0);
                int secondPort = portPosition(selectedShape, facing, this.cursorX, this.cursorY, 1);
                // Each port cell must be empty floor or an unlinked tile, which placeMachine
                // clears.
                if (!isEmptyFloor(firstPort) && (!isOccupied(firstPort) || tileLink[firstPort] != -1)
                        || !isEmptyFloor(secondPort) && (!isOccupied(secondPort) || tileLink[secondPort] != -1)) {
                    cursorState = 2;
                    return;
                }

                int index = 0;
                // Every filled cell of the footprint must be empty floor.
                for (int y = this.cursorY; y < this.cursorY + height; y++) {
                    int c = y * mapWidth + this.cursorX;
                    for (int x = this.cursorX; x < this.cursorX + width; x++) {
                        if (cells[index] != -1 && !isEmptyFloor(c)) {
                            cursorState = 2;
                            return;
                        }

                        index++;
                        c++;
                    }
                }

                break;
            }
            default:
                return;
        }

        cursorState = 0;
    }

    /**
     * Returns the map cell of a port after rotating the shape about its own box. For example, in a
     * 3x2 shape a port at (2,0) lands at (1,2) for rotation 1, (0,1) for rotation 2 and (0,0) for
     * rotation 3, relative to (x, y).
     */
    private int portPosition(int shape, int rotation, int x, int y, int side) {
        int maxX = machineInfo[shape * 8 + 0] - 1;
        int maxY = machineInfo[shape * 8 + 1] - 1;
        byte px;
        byte py;
        if (side == 0) {
            px = machineInfo[shape * 8 + 2];
            py = machineInfo[shape * 8 + 3];
        } else {
            px = machineInfo[shape * 8 + 5];
            py = machineInfo[shape * 8 + 6];
        }

        int dx;
        int dy;
        if (rotation == 1) {
            dx = -py + maxY;
            dy = px;
        } else if (rotation == 2) {
            dx = -px + maxX;
            dy = -py + maxY;
        } else if (rotation == 3) {
            dx = py;
            dy = -px + maxX;
        } else {
            dx = px;
            dy = py;
        }

        return (y + dy) * mapWidth + (x + dx);
    }

    /**
     * Returns the x half of portPosition's rotation, offset by x. The result can be -1 or equal
     * the width when the port lies outside the box.
     */
    public final int portX(int shape, int rotation, int x, int side) {
        int maxX = machineInfo[shape * 8 + 0] - 1;
        int maxY = machineInfo[shape * 8 + 1] - 1;
        byte px;
        byte py;
        if (side == 0) {
            px = machineInfo[shape * 8 + 2];
            py = machineInfo[shape * 8 + 3];
        } else {
            px = machineInfo[shape * 8 + 5];
            py = machineInfo[shape * 8 + 6];
        }

        if (rotation == 1) {
            return x + (-py + maxY);
        }
        if (rotation == 2) {
            return x + (-px + maxX);
        }
        if (rotation == 3) {
            return x + py;
        }
        return x + px;
    }

    /**
     * Returns the y half of portPosition's rotation, offset by y.
     */
    public final int portY(int shape, int rotation, int y, int side) {
        int maxX = machineInfo[shape * 8 + 0] - 1;
        int maxY = machineInfo[shape * 8 + 1] - 1;
        byte px;
        byte py;
        if (side == 0) {
            px = machineInfo[shape * 8 + 2];
            py = machineInfo[shape * 8 + 3];
        } else {
            px = machineInfo[shape * 8 + 5];
            py = machineInfo[shape * 8 + 6];
        }

        if (rotation == 1) {
            return y + px;
        }
        if (rotation == 2) {
            return y + (-py + maxY);
        }
        if (rotation == 3) {
            return y + (-px + maxX);
        }
        return y + py;
    }

    /**
     * Each rotation step doubles the direction bit, wrapping 16 back to 1, so 1 up turns to 2
     * right, 4 down and 8 left. For example, 8 at rotation 1 gives 16, which becomes 1.
     */
    public final byte portDir(int shape, int rotation, int side) {
        int index = side == 0 ? 4 : 7;
        int dir;
        if ((dir = machineInfo[shape * 8 + index] << rotation) > 8) {
            dir >>= 4;
        }

        return (byte) dir;
    }

    /**
     * Adds the piece to, or removes it from, its category vectors and allPieces. Start, goal and
     * all placeable kinds are active. Type 0 items are kept only in itemPieces.
     */
    private void updateRegistry(Piece piece, int remove) {
        boolean machine = false;
        boolean splitter = false;
        boolean gateSwitch = false;
        boolean gate = false;
        boolean spawn = false;
        boolean ejector = false;
        boolean active = false;
        boolean item = false;
        if (piece.type == 9 || piece.type == 10) {
            active = true;
        }

        if (piece.type == 7) {
            active = true;
            spawn = true;
        } else if (piece.type == 8) {
            active = true;
            ejector = true;
        } else if (piece.type == 1) {
            active = true;
            machine = true;
        } else if (piece.type == 6) {
            active = true;
            splitter = true;
        } else if (piece.type == 3) {
            active = true;
            gateSwitch = true;
        } else if (piece.type == 4) {
            active = true;
            gate = true;
        } else if (piece.type == 0) {
            item = true;
        }

        if (remove == 0) {
            if (machine) {
                machinePieces.addElement(piece);
            }
            if (splitter) {
                splitterPieces.addElement(piece);
            }
            if (gateSwitch) {
                switchPieces.addElement(piece);
            }
            if (gate) {
                gatePieces.addElement(piece);
            }
            if (spawn) {
                spawnPieces.addElement(piece);
            }
            if (ejector) {
                ejectorPieces.addElement(piece);
            }
            if (item) {
                itemPieces.addElement(piece);
            }

            allPieces.addElement(piece);
            if (active) {
                activePieces.addElement(piece);
                return;
            }
        } else {
            if (machine) {
                machinePieces.removeElement(piece);
            }
            if (splitter) {
                splitterPieces.removeElement(piece);
            }
            if (gateSwitch) {
                switchPieces.removeElement(piece);
            }
            if (gate) {
                gatePieces.removeElement(piece);
            }
            if (spawn) {
                spawnPieces.removeElement(piece);
            }
            if (ejector) {
                ejectorPieces.removeElement(piece);
            }
            if (item) {
                itemPieces.removeElement(piece);
            }

            allPieces.removeElement(piece);
            // Active pieces stay in activePieces with type -1 so every tileLink index stays valid.
            // Checks that skip type -1 rely on this.
            if (active) {
                piece.type = -1;
            }
        }
    }

    private void registerPiece(Piece piece) {
        updateRegistry(piece, 0);
    }

    private void unregisterPiece(Piece piece) {
        updateRegistry(piece, 1);
    }

    /**
     * Centres the camera on the cursor, or on a machine footprint including its ports. Mode 3
     * keeps the camera where it was sent.
     */
    private void refreshCamera(boolean snap) {
        if (mode == 3) {
            return;
        }

        if (this.cursorX < 0) {
            this.cursorX = 0;
        } else if (this.cursorX >= mapWidth) {
            this.cursorX = mapWidth - 1;
        }

        if (this.cursorY < 0) {
            this.cursorY = 0;
        } else if (this.cursorY >= mapHeight) {
            this.cursorY = mapHeight - 1;
        }

        int cx = this.cursorX;
        int cy = this.cursorY;
        int w = 32;
        int h = 32;
        // For machines, a port outside the box adds a tile on that side. When only one horizontal
        // port sticks out, the box starts one column left. The vertical case works the same way
        // from the row below the cursor.
        if (currentTool == 5) {
            cy++;
            w = Piece.toPixels(machineWidth(selectedShape, facing, true));
            h = Piece.toPixels(machineHeight(selectedShape, facing, true));
            if (portX(selectedShape, facing, 0, 0) != -1 && portX(selectedShape, facing, 0, 1) != -1) {
                w -= 32;
            } else {
                cx--;
            }

            if (portY(selectedShape, facing, 0, 0) != -1 && portY(selectedShape, facing, 0, 1) != -1) {
                h -= 32;
            } else {
                cy--;
            }
        }

        setCamera(Piece.toPixels(cx) + (w >> 1), Piece.toPixels(cy) + (h >> 1), snap);
    }

    private void focusTile(int x, int y, boolean snap) {
        setCamera(Piece.toPixels(x) + 16, Piece.toPixels(y) + 16, snap);
    }

    /**
     * Turns a centre point into a top-left target clamped to the map. The lower bound is applied
     * last, so maps smaller than the screen get 0.
     */
    private void setCamera(int x, int y, boolean snap) {
        targetX = x - (screenWidth >> 1);
        targetY = y - (screenHeight >> 1);
        if (targetX >= pixelWidth - screenWidth) {
            targetX = pixelWidth - screenWidth - 1;
        }

        if (targetY >= pixelHeight - screenHeight) {
            targetY = pixelHeight - screenHeight - 1;
        }

        if (targetX < 0) {
            targetX = 0;
        }

        if (targetY < 0) {
            targetY = 0;
        }

        if (snap) {
            cameraX = targetX;
            cameraY = targetY;
        }
    }

    /**
     * Eases the camera toward its target and recomputes the visible tile range. In run modes the
     * target first follows the focused piece, or the piece it is moving toward.
     */
    private void scrollCamera() {
        if ((mode == 1 || mode == 2) && inspectMode == 0) {
            if (focusPiece.links[0] != null && focusPiece.data[0] != 9 && focusPiece.data[0] != 10) {
                Piece target;
                if ((target = focusPiece.links[0]).type != 1) {
                    setCamera(target.pixelX + target.pixelW / 2, target.pixelY + target.pixelH / 2, false);
                } else {
                    setCamera(focusPiece.pixelX, focusPiece.pixelY, false);
                }
            } else {
                setCamera(focusPiece.pixelX, focusPiece.pixelY, false);
            }
        }

        int dx = targetX - cameraX;
        int dy = targetY - cameraY;
        // The step is a quarter of the gap, or half when the quarter rounds to zero, and a gap of
        // 1 snaps. For example, a gap of 40 moves 10 and a gap of 3 moves 1.
        if (dx != 1) {
            int step;
            if ((step = dx >> 2) == 0) {
                step = dx >> 1;
            }

            cameraX += step;
        } else {
            cameraX = targetX;
        }

        if (dy != 1) {
            int step;
            if ((step = dy >> 2) == 0) {
                step = dy >> 1;
            }

            cameraY += step;
        } else {
            cameraY = targetY;
        }

        // For example, cameraX 100 on the 320-pixel screen gives columns 3 to 13. One extra row is
        // kept below so tall sprites from the next row are drawn.
        firstCol = cameraX / 32;
        firstRow = cameraY / 32;
        lastCol = (cameraX + screenWidth - 1) / 32;
        lastRow = (cameraY + screenHeight - 1) / 32 + 1;
        if (firstCol < 0) {
            firstCol = 0;
        }

        if (firstRow < 0) {
            firstRow = 0;
        }

        if (lastCol >= mapWidth) {
            lastCol = mapWidth - 1;
        }

        if (lastRow >= mapHeight) {
            lastRow = mapHeight - 1;
        }
    }

    /**
     * Aims the camera at the next waypoint pair and moves the index past it. update checks
     * messageTriggers against the index afterwards.
     */
    private void advanceScript() {
        focusTile(scriptPath[scriptIndex], scriptPath[scriptIndex + 1], false);
        scriptIndex += 2;
    }

    /**
     * Rotates a w-wide, h-tall grid a quarter turn clockwise, remapping each non-empty value
     * through table. For example, rows "a b c / d e f" become "d a / e b / f c".
     */
    private static byte[] rotateBytes(int w, int h, byte[] src, byte[] table) {
        byte[] out = new byte[src.length];
        int pos = 0;
        for (int x = 0; x < w; x++) {
            for (int y = h - 1; y >= 0; y--) {
                byte value = src[y * w + x];
                out[pos++] = value == -1 ? (byte) -1 : table[value];
            }
        }

        return out;
    }

    /**
     * Loads the item sprites for a theme. The optional _nopal image and palette add an alternate
     * look, and the data file lists sub-rectangles, multi-part frames per eight directions, and
     * animations made of parts.
     */
    private void loadProductSprites(int product) {
        byte[] noPalData;
        boolean hasNoPal;
        SpriteImage noPalImage = (hasNoPal = (noPalData = ResourceLoader.getResourceByName(new StringBuffer().append("product_t").append(product).append("_nopal.png").toString())) != null)
                ? new SpriteImage(noPalData) : null;
        byte[] baseData = ResourceLoader.getResourceByName(new StringBuffer().append("product_t").append(product).append(".png").toString());
        byte[] paletteData = hasNoPal ? ResourceLoader.getResourceByName(new StringBuffer().append("product_t").append(product).append(".plte").toString()) : null;
        SpriteImage baseImage = new SpriteImage(baseData);
        SpriteImage altImage = hasNoPal ? new SpriteImage(Game.applyPalette(baseData, paletteData)) : null;
        byte[] data = ResourceLoader.getResourceByName(new StringBuffer().append("product_t").append(product).append(".dat").toString());
        // The first byte chooses 16-bit or 8-bit fields, and reading starts after it.
        setReader(data[0] == 1, 1);
        int count = readInt(data);
        rotateSprites = new SpriteImage[count];
        paletteSprites = new SpriteImage[count];
        for (int i = 0; i < count; i++) {
            int source = readInt(data);
            int sx = readInt(data);
            int sy = readInt(data);
            int sw = readInt(data);
            int sh = readInt(data);
            // Source 0 cuts from the base image, and from its palette copy when that exists. Other
            // sources cut from the _nopal image.
            if (source == 0) {
                rotateSprites[i] = new SpriteImage(baseImage, sx, sy, sw, sh);
                if (hasNoPal) {
                    paletteSprites[i] = new SpriteImage(altImage, sx, sy, sw, sh);
                }
            } else {
                rotateSprites[i] = new SpriteImage(noPalImage, sx, sy, sw, sh);
            }
        }

        int partCount = readInt(data);
        frameData = new byte[partCount][];
        for (int p = 0; p < partCount; p++) {
            int pieces = readInt(data);
            // Four bytes (sprite, transform, dx, dy) per sprite, for each of the eight directions.
            frameData[p] = new byte[pieces * 8 * 4];
            int pos = 0;
            for (int dir = 0; dir < 8; dir++) {
                for (int k = 0; k < pieces; k++) {
                    byte sprite = (byte) readInt(data);
                    byte transform = (byte) readInt(data);
                    byte dx = (byte) readInt(data);
                    byte dy = (byte) readInt(data);
                    frameData[p][pos++] = sprite;
                    frameData[p][pos++] = transform;
                    frameData[p][pos++] = dx;
                    frameData[p][pos++] = dy;
                }
            }
        }

        int animCount = readInt(data);
        frameOffsetX = readInt(data);
        frameOffsetY = readInt(data);
        animFrames = new byte[animCount * 8][];
        for (int a = 0; a < animCount; a++) {
            for (int dir = 0; dir < 8; dir++) {
                int slot = a * 8 + dir;
                int length = readInt(data);
                animFrames[slot] = new byte[length];
                for (int k = 0; k < length; k++) {
                    byte part = (byte) readInt(data);
                    animFrames[slot][k] = part;
                }
            }
        }

        // One sprite variant per animation, plus one when the alternate image exists. spawnItem
        // picks the last variant when bonusFlag is zero.
        spriteCount = (byte) (animCount + (hasNoPal ? 1 : 0));
    }

    /**
     * Draws one animation step for a direction. Each part's block for that direction is found at
     * parts*dir*4, since a part holds parts*8*4 bytes. For example, 3 sprites per direction gives
     * 96 bytes, and direction 2 starts at 24.
     */
    public final void drawFrame(int anim, boolean alt, int dir, Graphics graphics, int x, int y) {
        int baseX = x - frameOffsetX;
        int baseY = y - frameOffsetY;
        byte[] parts = animFrames[anim * 8 + dir];
        for (int p = 0; p < parts.length; p++) {
            byte part = parts[p];
            byte[] frames;
            int count;
            int pos = (count = (frames = frameData[part]).length >> 5) * dir * 4;
            for (int k = 0; k < count; k++) {
                byte sprite = frames[pos++];
                byte transform = frames[pos++];
                byte dx = frames[pos++];
                byte dy = frames[pos++];
                // A sprite index of -1 leaves that slot empty.
                if (sprite != -1) {
                    if (alt && paletteSprites[sprite] != null) {
                        paletteSprites[sprite].drawTransformed(graphics, baseX + dx, baseY + dy, transform);
                    } else {
                        rotateSprites[sprite].drawTransformed(graphics, baseX + dx, baseY + dy, transform);
                    }
                }
            }
        }
    }

    /**
     * Returns the direction opposite a single side bit, for example 1 (up) gives 4 (down).
     * Isolated 16 stays 16, and any other mask gives 0.
     */
    public static byte dirFromBits(int bits) {
        int dir;
        if ((dir = bits & 0x1f) == 1) {
            return 4;
        }
        if (dir == 4) {
            return 1;
        }
        if (dir == 8) {
            return 2;
        }
        if (dir == 2) {
            return 8;
        }
        if (dir == 16) {
            return 16;
        }
        return 0;
    }

    /**
     * Draws a belt cell, animated only when flow reached it. In run modes the animation runs
     * backwards on cells marked with the output direction. Edge pieces are added where the sprite
     * meets a neighbour of a matching kind.
     */
    private void drawTile(int cell, Graphics graphics, int x, int y) {
        byte st;
        if ((st = tileState[cell]) != -1) {
            int frame = this.animFrame;
            if ((st & 0x10) == 0) {
                frame = 0;
            }

            if (mode != 0 && (st & 0x20) != 0) {
                frame = 2 - frame;
            }

            int kind = st & 0xf;
            drawFromBank(0, kind, frame, graphics, x, y - 9);
            int up;
            if ((kind == 0 || kind == 7 || kind == 6) && ((up = tileState[cell - mapWidth] & 0xf) == 15 || up == 7 || up == 6)) {
                drawSprite(0, edgeFrameUp, graphics, x, y - 9);
            }

            int left;
            if ((kind == 2 || kind == 6 || kind == 5) && ((left = tileState[cell - 1] & 0xf) == 15 || left == 5 || left == 6)) {
                drawSprite(0, edgeFrameLeft, graphics, x, y - 9);
            }

            int right;
            if ((kind == 2 || kind == 7 || kind == 4) && ((right = tileState[cell + 1] & 0xf) == 15 || right == 4 || right == 7)) {
                drawSprite(0, edgeFrameLeft, graphics, x + 32 - 1, y - 9);
            }

            int down;
            if ((kind == 0 || kind == 4 || kind == 5) && ((down = tileState[cell + mapWidth] & 0xf) == 15 || down == 4 || down == 5)) {
                drawSprite(0, edgeFrameRight, graphics, x, y + 32 - 9);
            }
        }
    }

    /**
     * Returns the piece owning a cell, or null for an out-of-range cell or one with no owner.
     */
    public final Piece pieceAt(int cell) {
        if (cell >= 0 && cell < tileLink.length) {
            byte idx;
            if ((idx = tileLink[cell]) != -1) {
                return (Piece) activePieces.elementAt(idx);
            }

            return null;
        }

        return null;
    }

    /**
     * Has no range check, so callers pass cells already inside the grid.
     */
    public final boolean isPieceKind(int cell, int kind) {
        byte idx;
        if ((idx = tileLink[cell]) != -1 && ((Piece) activePieces.elementAt(idx)).type == kind) {
            return true;
        }

        return false;
    }

    private Piece pieceOfKind(int cell, int kind) {
        if (cell >= 0 && cell < tileLink.length && tileLink[cell] != -1) {
            Piece piece = (Piece) activePieces.elementAt(tileLink[cell]);
            if (piece.type == kind) {
                return piece;
            }

            return null;
        }

        return null;
    }

    /**
     * Two cells cannot link when both belong to start or goal pieces, or when both belong to the
     * same piece. Cells outside the grid or without owners never block.
     */
    private boolean isLinkBlocked(int a, int b) {
        if (a >= 0 && a < tileLink.length && b >= 0 && b < tileLink.length) {
            byte first = tileLink[a];
            byte second = tileLink[b];
            if (first != -1 && second != -1) {
                Piece firstPiece = (Piece) activePieces.elementAt(first);
                Piece secondPiece = (Piece) activePieces.elementAt(second);
                boolean firstEnd = firstPiece.type == 9 || firstPiece.type == 10;
                boolean secondEnd = secondPiece.type == 9 || secondPiece.type == 10;
                if (firstEnd && secondEnd) {
                    return true;
                }

                if (tileLink[a] == tileLink[b]) {
                    return true;
                }

                return false;
            }

            return false;
        }

        return false;
    }

    /**
     * Tests whether (x, y) lies within the piece that owns cell. The cell must have an owner.
     */
    private boolean isLinkSide(int cell, int x, int y) {
        return ((Piece) activePieces.elementAt(tileLink[cell])).contains(x, y);
    }

    /**
     * Creates an item on the start piece heading out in startDir. Items facing down start one cell
     * higher.
     */
    private void spawnItem() {
        Piece item = new Piece(0);
        item.setTile(startPiece.tileX, startPiece.tileY);
        item.setHeading(1, startDir);
        item.data[1] = startDir;
        item.data[0] = 5;
        item.data[8] = Piece.frameForDir(startDir);
        item.data[2] = startDir;
        item.links[0] = startPiece;
        if (startDir == 4) {
            item.setTile(startPiece.tileX, startPiece.tileY - 1);
        }

        if (bonusFlag == 0) {
            item.data[7] = (byte) (spriteCount - 1);
        }

        registerPiece(item);
    }

    private static void deactivate(Piece piece) {
        piece.type = -1;
    }

    /**
     * Rebuilds draw order from allPieces, leaving out items, which sortDrawList places relative to
     * their linked piece.
     */
    private void rebuildDrawList() {
        drawOrder.removeAllElements();
        for (int i = 0; i < allPieces.size(); i++) {
            Piece piece = (Piece) allPieces.elementAt(i);
            if (piece.type != 0) {
                addToDrawList(piece);
            }
        }
    }

    /**
     * Inserts the piece before the first listed piece whose bottom edge is lower, so pieces
     * further down draw later. Equal bottoms keep insertion order.
     */
    public final void addToDrawList(Piece piece) {
        int size;
        if ((size = drawOrder.size()) > 0) {
            // Off-screen pieces are skipped, but only once the list already has an entry. The
            // first piece is always added.
            if (piece.tileX + piece.spanX > lastCol || piece.tileEndX + piece.boundW < firstCol || piece.tileY + piece.spanY > lastRow || piece.tileEndY + piece.boundH < firstRow) {
                return;
            }

            int bottom;
            // A machine's bottom comes from its rotated shape height, not its pixel height.
            if (piece.type == 1) {
                bottom = piece.pixelY + Piece.toPixels(machineHeight(piece.data[11], piece.data[9], false));
            } else {
                bottom = piece.pixelY + piece.pixelH;
            }

            for (int i = 0; i < size; i++) {
                Piece other;
                int otherBottom;
                if ((other = (Piece) drawOrder.elementAt(i)).type == 1) {
                    otherBottom = other.pixelY + Piece.toPixels(machineHeight(other.data[11], other.data[9], false));
                } else {
                    otherBottom = other.pixelY + other.pixelH;
                }

                if (otherBottom > bottom) {
                    drawOrder.insertElementAt(piece, i);
                    return;
                }
            }
        }

        drawOrder.addElement(piece);
    }

    /**
     * Moves each item just before or after the piece it is travelling through, depending on the
     * piece type and the item's direction.
     */
    private void sortDrawList() {
        for (int i = 0; i < itemPieces.size(); i++) {
            Piece item = (Piece) itemPieces.elementAt(i);
            if (item.links[0] != null && drawOrder.contains(item.links[0])) {
                boolean drawBefore = false;
                boolean drawAfter = false;
                Piece target = item.links[0];
                if (target.type != 3 && target.type != 9 && target.type != 10) {
                    if (target.type == 1) {
                        if (drawOrder.contains(item) && drawOrder.contains(target)) {
                            boolean up = item.data[0] == 1;
                            boolean fromUp = item.data[1] == 1;
                            boolean fromDown = item.data[1] == 4;
                            // An item going up that entered from above, or going down from below,
                            // is drawn after the machine's port on its entry side. data[6] tells
                            // which port that is.
                            if (up && fromUp || !up && fromDown) {
                                byte side = target.data[6];
                                if (up) {
                                    target = target.links[side];
                                } else {
                                    target = target.links[1 - side];
                                }

                                drawAfter = true;
                            } else if ((item.data[1] & 0xa) != 0) {
                                drawBefore = true;
                            }
                        }
                    } else if (target.type == 4) {
                        if (target.data[0] == 1) {
                            drawAfter = true;
                        } else {
                            drawAfter = true;
                        }
                    } else if (target.type == 8) {
                        if (themeId == 1) {
                            if (item.data[1] != 4) {
                                drawBefore = true;
                            }
                        } else if (themeId == 2) {
                            drawAfter = true;
                        }
                    } else if (target.type == 7) {
                        // In theme 0 an item on a spawn is placed after both the ejector and the
                        // spawn. Other themes place it just after the spawn.
                        if (themeId == 0) {
                            Piece partner = target.links[0];
                            int partnerIndex = drawOrder.indexOf(partner);
                            if (partnerIndex > drawOrder.indexOf(item)) {
                                drawOrder.removeElement(item);
                                drawOrder.insertElementAt(item, partnerIndex + 1);
                            }

                            int targetIndex = drawOrder.indexOf(target);
                            int ownIndex = drawOrder.indexOf(item);
                            if (drawOrder.indexOf(target) > ownIndex) {
                                drawOrder.removeElement(item);
                                drawOrder.insertElementAt(item, targetIndex + 1);
                            }
                        } else {
                            drawOrder.removeElement(item);
                            drawOrder.insertElementAt(item, drawOrder.indexOf(target) + 1);
                        }
                    }
                } else if (drawOrder.contains(item) && drawOrder.contains(target)) {
                    byte dir = item.data[0];
                    boolean up = dir == 3 || dir == 1 || dir == 8;
                    boolean fromUp = item.data[1] == 1;
                    boolean fromDown = item.data[1] == 4;
                    if (up && fromUp || !up && fromDown) {
                        drawAfter = true;
                    } else if ((item.data[1] & 0xa) != 0) {
                        drawBefore = true;
                    }
                }

                // The item is moved only when it sits on the wrong side of its target.
                if (drawAfter && drawOrder.indexOf(item) < drawOrder.indexOf(target)) {
                    drawOrder.removeElement(item);
                    drawOrder.insertElementAt(item, drawOrder.indexOf(target) + 1);
                } else if (drawBefore && drawOrder.indexOf(item) > drawOrder.indexOf(target)) {
                    drawOrder.removeElement(item);
                    drawOrder.insertElementAt(item, drawOrder.indexOf(target));
                }
            }
        }
    }

    /**
     * Draws a translucent arrow from bank 6 for one of the four direction bits.
     */
    private static void drawArrow(int dir, Graphics graphics, int x, int y) {
        if (dir == 8) {
            drawSpriteAlpha(6, 13, graphics, x, y, 3);
            return;
        }

        if (dir == 2) {
            drawSpriteAlpha(6, 14, graphics, x, y, 3);
            return;
        }

        if (dir == 1) {
            drawSpriteAlpha(6, 11, graphics, x, y, 3);
            return;
        }

        if (dir == 4) {
            drawSpriteAlpha(6, 12, graphics, x, y, 3);
        }
    }

    /**
     * Draws the cursor for the current tool, tinted by cursorState through bodyFrames and
     * headFrames. It is hidden after an edit until the cursor moves.
     */
    private void drawCursor(Graphics graphics, int x, int y) {
        int sx = Piece.toPixels(cursorX) - x;
        int sy = Piece.toPixels(cursorY) - y;
        if (justMoved) {
            return;
        }

        byte frame = bodyFrames[cursorState];
        if (currentTool == 0) {
            drawSpriteAlpha(frame, 9, graphics, sx + 16, sy + 16, 10);
            drawSpriteAlpha(frame, 10, graphics, sx - 1 + 16, sy + 16, 6);
            return;
        }

        if (currentTool == 1) {
            drawSplitterOutline(graphics, sx, sy);
            return;
        }

        if (currentTool == 2) {
            drawPairOutline(graphics, sx, sy);
            return;
        }

        if (currentTool == 5) {
            drawMachineOutline(graphics, selectedShape, facing, sx, sy, false);
            return;
        }

        if (currentTool == 3) {
            drawSpriteAlpha(headFrames[cursorState], 2, graphics, sx + 16, sy + 16, 3);
            return;
        }

        if (currentTool == 4) {
            if (cursorState == 2) {
                drawSpriteAlpha(7, 15, graphics, sx + 16, sy + 16, 3);
                return;
            }

            // The collect tool outlines the whole piece under the cursor: the machine body, both
            // ends of a pair, or the splitter. A plain tile gets a single frame.
            int cell = cursorY * mapWidth + cursorX;
            if ((tileFlags[cell] & 0x20) != 0) {
                for (int i = 0; i < machinePieces.size(); i++) {
                    Piece machine = (Piece) machinePieces.elementAt(i);
                    if (machine.contains(cursorX, cursorY)) {
                        drawMachineOutline(graphics, machine.data[11], machine.data[9], machine.pixelX - x, machine.pixelY - y, true);
                        break;
                    }
                }
            } else if (tileLink[cell] != -1) {
                Piece piece = pieceAt(cell);
                if (piece.type == 1) {
                    drawMachineOutline(graphics, piece.data[11], piece.data[9], piece.pixelX - x, piece.pixelY - y, true);
                } else if (piece.type == 7) {
                    drawSprite(7, 0, graphics, piece.pixelX - x, piece.pixelY - y);
                    Piece other = piece.links[0];
                    drawSprite(7, 0, graphics, other.pixelX - x, other.pixelY - y);
                } else if (piece.type == 8) {
                    drawSprite(7, 0, graphics, piece.pixelX - x, piece.pixelY - y);
                    Piece other = piece.links[0];
                    drawSprite(7, 0, graphics, other.pixelX - x, other.pixelY - y);
                } else if (piece.type == 6) {
                    drawSplitterOutline(graphics, piece.pixelX - x, piece.pixelY - y);
                }
            } else if ((tileFlags[cell] & 0x40) != 0) {
                for (int i = 0; i < splitterPieces.size(); i++) {
                    Piece splitter = (Piece) splitterPieces.elementAt(i);
                    if (splitter.contains(cursorX, cursorY)) {
                        drawSplitterOutline(graphics, splitter.pixelX - x, splitter.pixelY - y);
                        break;
                    }
                }
            } else {
                drawSprite(7, 0, graphics, sx - 1, sy - 2);
            }

            drawSpriteAlpha(10, 0, graphics, sx + 16, sy + 16, 3);
        }
    }

    /**
     * Outlines the splitter cell and the three linked neighbours, leaving out the feed side.
     */
    private void drawSplitterOutline(Graphics graphics, int x, int y) {
        drawSprite(bodyFrames[cursorState], 0, graphics, x - 1, y - 2);
        if (facing != 0) {
            drawSideMark(graphics, 1, x, y - 32);
        }

        if (facing != 2) {
            drawSideMark(graphics, 4, x, y + 32 - 1);
        }

        if (facing != 3) {
            drawSideMark(graphics, 8, x - 32, y);
        }

        if (facing != 1) {
            drawSideMark(graphics, 2, x + 32, y);
        }
    }

    /**
     * Outlines a pair being laid. In themes 0 and 1 segments run from the start toward the cursor
     * along the facing, and theme 2 marks just the start cell. After aiming, an arrow shows the
     * exit direction.
     */
    private void drawPairOutline(Graphics graphics, int x, int y) {
        int baseX = x;
        int baseY = y;
        byte frame = bodyFrames[cursorState];
        byte head = headFrames[cursorState];
        if (placeStage >= 1) {
            if (themeId < 2) {
                int length = Piece.toPixels(placeLength);
                if (facing == 0) {
                    for (int py = y + 32; py < y + length; py += 16) {
                        drawSpriteAlpha(frame, 6, graphics, x + 16, py, 17);
                    }

                    y += length - 1;
                } else if (facing == 1) {
                    for (int px = x - 16; px > x - length + 16; px -= 16) {
                        drawSpriteAlpha(frame, 5, graphics, px, y + 16, 6);
                    }

                    x -= length;
                } else if (facing == 2) {
                    for (int py = y - 16; py > y - length + 16; py -= 16) {
                        drawSpriteAlpha(frame, 6, graphics, x + 16, py, 17);
                    }

                    y -= length;
                } else if (facing == 3) {
                    for (int px = x + 32; px < x + length; px += 16) {
                        drawSpriteAlpha(frame, 5, graphics, px, y + 16, 6);
                    }

                    x += length - 1;
                }

                drawSprite(frame, 0, graphics, x - 1, y - 2);
            } else {
                drawSprite(6, 0, graphics, Piece.toPixels(placeStartX) - cameraX - 1, Piece.toPixels(placeStartY) - cameraY - 2);
            }
        }

        drawSprite(frame, 0, graphics, baseX - 1, baseY - 2);
        if (placeStage != 2) {
            drawSpriteAlpha(head, 1, graphics, x + 16, y + 16, 3);
            return;
        }

        graphics.setColor(65280);
        drawArrow(placeDir, graphics, baseX + 16, baseY + 16);
    }

    private void drawSideMark(Graphics graphics, int dir, int x, int y) {
        if (dir == 1) {
            drawSpriteAlpha(bodyFrames[cursorState], 7, graphics, x + 16, y + 32 - 2, 33);
            return;
        }

        if (dir == 4) {
            drawSpriteAlpha(bodyFrames[cursorState], 8, graphics, x + 16, y + 2, 17);
            return;
        }

        if (dir == 8) {
            drawSpriteAlpha(bodyFrames[cursorState], 9, graphics, x + 32 - 1, y + 16, 10);
            return;
        }

        if (dir == 2) {
            drawSpriteAlpha(bodyFrames[cursorState], 10, graphics, x + 1, y + 16, 6);
        }
    }

    /**
     * Outlines a machine footprint. Edges are drawn where a filled cell borders empty space, then
     * outer corners on filled cells and inner corners on empty ones. Unplaced machines also get a
     * centred badge.
     */
    private void drawMachineOutline(Graphics graphics, int shape, int rotation, int x, int y, boolean placed) {
        byte frame = bodyFrames[cursorState];
        for (int side = 0; side < 2; side++) {
            int px = portX(shape, rotation, 0, side);
            int py = portY(shape, rotation, 0, side);
            drawSideMark(graphics, portDir(shape, rotation, side), x + Piece.toPixels(px), y + Piece.toPixels(py));
        }

        byte[] cells = machineShapes[shape][rotation];
        int width = machineWidth(shape, rotation, false);
        int height = machineHeight(shape, rotation, false);
        int index = 0;
        int rowY = y;
        for (int row = 0; row < height; row++) {
            int colX = x;
            for (int col = 0; col < width; col++) {
                boolean openLeft = col == 0 || cells[index - 1] == -1;
                boolean openTop = row == 0 || cells[index - width] == -1;
                boolean openRight = col == width - 1 || cells[index + 1] == -1;
                boolean openBottom = row == height - 1 || cells[index + width] == -1;
                if (cells[index] != -1) {
                    if (openLeft) {
                        drawSpriteAlpha(frame, 6, graphics, colX, rowY, 24);
                        drawSpriteAlpha(frame, 6, graphics, colX, rowY + 16, 24);
                    }

                    if (openTop) {
                        drawSpriteAlpha(frame, 5, graphics, colX, rowY, 36);
                        drawSpriteAlpha(frame, 5, graphics, colX + 16, rowY, 36);
                    }

                    if (openRight) {
                        drawSpriteAlpha(frame, 6, graphics, colX + 32, rowY, 20);
                        drawSpriteAlpha(frame, 6, graphics, colX + 32, rowY + 16, 20);
                    }

                    if (openBottom) {
                        drawSpriteAlpha(frame, 5, graphics, colX, rowY + 32, 20);
                        drawSpriteAlpha(frame, 5, graphics, colX + 16, rowY + 32, 20);
                    }
                }

                index++;
                colX += 32;
            }

            rowY += 32;
        }

        int cornerIndex = 0;
        int cornerY = y;
        for (int row = 0; row < height; row++) {
            int cornerX = x;
            for (int col = 0; col < width; col++) {
                boolean openLeft = col == 0 || cells[cornerIndex - 1] == -1;
                boolean openTop = row == 0 || cells[cornerIndex - width] == -1;
                boolean openRight = col == width - 1 || cells[cornerIndex + 1] == -1;
                boolean openBottom = row == height - 1 || cells[cornerIndex + width] == -1;
                if (cells[cornerIndex] == -1) {
                    if (!openTop && !openLeft && openBottom && openRight) {
                        drawSpriteAlpha(frame, 1, graphics, cornerX, cornerY, 20);
                    }

                    if (openTop && !openLeft && !openBottom && openRight) {
                        drawSpriteAlpha(frame, 3, graphics, cornerX, cornerY + 32, 36);
                    }

                    if (!openTop && openLeft && openBottom && !openRight) {
                        drawSpriteAlpha(frame, 2, graphics, cornerX + 32, cornerY, 24);
                    }

                    if (openTop && openLeft && !openBottom && !openRight) {
                        drawSpriteAlpha(frame, 4, graphics, cornerX + 32, cornerY + 32, 40);
                    }
                } else {
                    if (openTop && openLeft) {
                        drawSpriteAlpha(frame, 1, graphics, cornerX, cornerY, 40);
                    }

                    if (openTop && openRight) {
                        drawSpriteAlpha(frame, 2, graphics, cornerX + 32, cornerY, 36);
                    }

                    if (openBottom && openLeft) {
                        drawSpriteAlpha(frame, 3, graphics, cornerX, cornerY + 32, 24);
                    }

                    if (openBottom && openRight) {
                        drawSpriteAlpha(frame, 4, graphics, cornerX + 32, cornerY + 32, 20);
                    }
                }

                cornerIndex++;
                cornerX += 32;
            }

            cornerY += 32;
        }

        if (!placed) {
            messageBackdrop.draw(graphics, x + (Piece.toPixels(width) - messageBackdrop.width) / 2, y + (Piece.toPixels(height) - messageBackdrop.height) / 2);
        }
    }

    /**
     * Handles slot and facing commands: 0 turn counter-clockwise, 1 clockwise, 2/3 previous/next
     * slot, 5 toggle the tile tool, 6 toggle the collect tool, 7 jump to the first machine, 4
     * start or advance a run.
     */
    private void moveSelection(int action) {
        justMoved = false;
        if (action == 0) {
            facing--;
            if (facing < 0) {
                // Turning back from facing 0 wraps to the slot's last facing.
                facing = (byte) (slotValues[this.selectedSlot] - 1);
            }
        } else if (action == 1 && slotValues[this.selectedSlot] != 0) {
            facing = (byte) ((facing + 1) % slotValues[this.selectedSlot]);
        } else if (action == 2) {
            GameView.runCommand(4, 4);
            if (this.selectedSlot > 0) {
                this.selectedSlot--;
                selectSlot(this.selectedSlot, 0);
                placeStage = 0;
                scrollSlots(-1);
                lastSelectTime = System.currentTimeMillis();
            }
        } else if (action == 3) {
            GameView.runCommand(4, 4);
            if (this.selectedSlot < slotKinds.length - 1) {
                this.selectedSlot++;
                selectSlot(this.selectedSlot, 0);
                placeStage = 0;
                scrollSlots(1);
                lastSelectTime = System.currentTimeMillis();
            }
        } else if (action == 5) {
            GameView.runCommand(4, 4);
            // Action 5 switches to the tile slot and back to the slot and facing saved before. If
            // slot 0 was saved, it goes to the last slot instead.
            if (currentTool == 0) {
                if (savedSlot == 0) {
                    savedSlot = (byte) (slotKinds.length - 1);
                }

                selectSlot(savedSlot, savedFacing);
                scrollSlots(this.selectedSlot);
            } else {
                savedSlot = this.selectedSlot;
                savedFacing = facing;
                selectSlot(0, 0);
                placeStage = 0;
                scrollSlots(-savedSlot);
            }
        } else if (action == 6) {
            GameView.runCommand(4, 4);
            if (currentTool == 4) {
                if (savedSlot == slotKinds.length - 1) {
                    savedSlot = 0;
                }

                selectSlot(savedSlot, 0);
                scrollSlots(-(slotKinds.length - 1 - this.selectedSlot));
            } else {
                savedSlot = this.selectedSlot;
                savedFacing = facing;
                selectSlot(slotKinds.length - 1, 0);
                placeStage = 0;
                scrollSlots(slotKinds.length - 1 - savedSlot);
            }
        } else if (action == 7) {
            GameView.runCommand(4, 4);
            byte previous = this.selectedSlot;
            selectSlot(firstToolSlot, 0);
            placeStage = 0;
            scrollSlots(this.selectedSlot - previous);
        } else if (action == 4) {
            toggleMenu();
            return;
        }

        if (currentTool == 5) {
            selectedShape = (byte) (this.selectedSlot - firstToolSlot);
        } else if (currentTool == 2 && themeId < 2 && placeStage == 1) {
            if (facing == 0) {
                cursorX = placeStartX;
                cursorY = placeStartY - placeLength;
                if (cursorY < 0) {
                    placeLength += cursorY;
                }
            } else if (facing == 1) {
                cursorX = placeStartX + placeLength;
                cursorY = placeStartY;
                if (cursorX >= mapWidth) {
                    placeLength -= cursorX - mapWidth + 1;
                }
            } else if (facing == 2) {
                cursorX = placeStartX;
                cursorY = placeStartY + placeLength;
                if (cursorY >= mapHeight) {
                    placeLength -= cursorY - mapHeight + 1;
                }
            } else if (facing == 3) {
                cursorX = placeStartX - placeLength;
                cursorY = placeStartY;
                if (cursorX < 0) {
                    placeLength += cursorX;
                }
            }

            refreshCamera(false);
        }

        updateCursorState();
    }

    /**
     * Selects a slot and facing. When switching into or out of a machine tool, the cursor shifts
     * by half the footprint so the outline stays over the same spot. For example, leaving a 3x2
     * machine moves the cursor by one cell each way.
     */
    private void selectSlot(int slot, int rotation) {
        byte kind = slotKinds[slot];
        if (currentTool == 5 && kind != 5) {
            cursorX += machineWidth(selectedShape, facing, false) >> 1;
            cursorY += machineHeight(selectedShape, facing, false) >> 1;
        } else if (currentTool != 5 && kind == 5) {
            cursorX -= machineWidth(slot - firstToolSlot, facing, false) >> 1;
            cursorY -= machineHeight(slot - firstToolSlot, facing, false) >> 1;
        }

        selectedSlot = (byte) slot;
        facing = (byte) rotation;
        currentTool = kind;
        if (currentTool == 5) {
            selectedShape = (byte) (selectedSlot - firstToolSlot);
        }

        if (currentTool == 5) {
            clampCursor();
        }

        hintTimerTick = 0;
        // Starts the slide-in hint for the new tool, wrapped to hintWrap pixels.
        if (Game.showHints) {
            hintState = 1;
            hintTimer = 10;
            hintOffset = 0;
            if (currentTool == 2 && themeId > 0) {
                hintLines = Game.wrapString(levelTitleIndex[themeId], hintWrap, 3);
            } else {
                hintLines = Game.wrapString(93 + currentTool, hintWrap, 3);
            }

            hintHeight = hintLines.length * (Font2.heights[3] + 2);
        }
    }

    /**
     * Cycles run modes: editing to a normal run, normal to fast, fast back to editing. A pending
     * exit from editing jumps to the exit view instead.
     */
    private void toggleMenu() {
        if (mode == 0 && exitKind != -1) {
            mode = 3;
            cursorX = exitX;
            cursorY = exitY;
            focusTile(exitX, exitY, false);
            return;
        }

        if (mode == 0) {
            addPauseReason(4);
            GameView.runCommand(4, 3);
            panelOffset = 1;
            mode = 1;
            // updateSequence runs first and spawns the first item, so itemPieces has an element
            // for firstElement.
            updateSequence();
            focusPiece = (Piece) itemPieces.firstElement();
            return;
        }

        if (mode == 1) {
            mode = 2;
            phaseTimer >>= 1;
            return;
        }

        if (mode == 2) {
            removePauseReason(4);
            refreshCamera(false);
            resetLevelState();
        }
    }

    /**
     * Draws map rows top to bottom, interleaved with pieces. Before each piece, every row up to
     * the tile holding its bottom edge is drawn, so a piece covers the rows above it and is
     * covered by later rows.
     */
    private void drawWorld(Graphics graphics, int x, int y) {
        int partX = x % 32;
        int partY = y % 32;
        int drawX = 0;
        int drawY = 0;
        if (partX > 0) {
            drawX = 0 - partX;
        }

        if (partY > 0) {
            drawY = 0 - partY;
        }

        int row = this.firstRow;
        Enumeration enumeration = drawOrder.elements();
        while (enumeration.hasMoreElements()) {
            Piece piece = (Piece) enumeration.nextElement();
            while (row <= Piece.toTile(piece.pixelY + piece.pixelH - 1)) {
                drawRow(row, graphics, drawX, drawY);
                row++;
                drawY += 32;
            }

            piece.paint(graphics, x, y);
        }

        while (row <= lastRow) {
            drawRow(row, graphics, drawX, drawY);
            row++;
            drawY += 32;
        }

        if (state == 4 && mode == 0) {
            drawCursor(graphics, x, y);
        }
    }

    /**
     * Draws one row of the visible range. Machine cells come from bank 20 with their connecting
     * pieces and overlay, other ground from bank 21 with a wall edge where needed, and then the
     * belt tile.
     */
    private void drawRow(int row, Graphics graphics, int x, int y) {
        int cell = row * mapWidth + this.firstCol;
        for (int col = this.firstCol; col <= lastCol; col++) {
            boolean machine = (tileFlags[cell] & 0x20) != 0;
            byte ground = tileGround[cell];
            if (machine) {
                drawFromBankOffset(20, 1, ground, graphics, x, y - 17);
                if (tileOverlayTable[ground] == 1) {
                    if (tileGround[cell - mapWidth] == 19) {
                        drawFromBankOffset(20, 3, 7, graphics, x, y - 17);
                    } else if (tileGround[cell - mapWidth] == 20) {
                        drawFromBankOffset(20, 3, 8, graphics, x, y - 17);
                    }
                }

                byte flip;
                if ((flip = flipTable[ground]) != -1) {
                    drawFromBank(20, 3, flip, graphics, x, y - 17 + 32);
                }

                byte overlay;
                if ((overlay = tileOverlay[cell]) != -1) {
                    drawFromBankOffset(20, 0, overlay, graphics, x, y - 32);
                }
            } else if (ground != -1) {
                drawFromBank(21, 0, ground, graphics, x, y);
                byte edge;
                if (tileWalkable[ground] == 2 && ((tileWalkable[tileGround[cell - mapWidth]] & 5) != 0 || (tileFlags[cell - mapWidth] & 0x20) != 0) && (edge = overlayIndex[ground]) != -1) {
                    drawFromBankFrame(21, 1, edge, graphics, x, y, 36);
                }
            }

            drawTile(cell, graphics, x, y);
            cell++;
            x += 32;
        }
    }

    /**
     * Works out how many slots fit between the corner buttons and scroll arrows, with neighbouring
     * slots overlapping by a pixel. Above maxSlotsWide the count is made odd so one slot sits in
     * the middle. For example, 8 slots that fit but 6 that exist give 6, which becomes 5.
     */
    private void computeSlotLayout() {
        SpriteImage[] hudSprites = spriteBanks[16];
        short arrowWidth = hudSprites[9].width;
        int buttons = 2 + hudSprites[12].width + 2 << 1;
        visibleSlots = (screenWidth - buttons - (arrowWidth + 4 << 1)) / (rowWidth - 1);
        if (visibleSlots > slotTotal) {
            visibleSlots = slotTotal;
        }

        if (visibleSlots > maxSlotsWide && visibleSlots % 2 == 0) {
            visibleSlots--;
        }

        int span = visibleSlots * (rowWidth - 1);
        // Centres the visible slots and leaves room for the left arrow.
        slotsX = (screenWidth - span >> 1) - 2 - arrowWidth;
        firstVisibleSlot = 0;
        lastVisibleSlot = visibleSlots - 1;
    }

    /**
     * Advances HUD animations once per tick: scroll and lift offsets decay to three quarters, the
     * slot bar slides, and hint and delay counters run down.
     */
    private void tickAnimations() {
        if (this.scrollOffset != 0) {
            // For example, 40 becomes 30, then 22, eventually reaching 0.
            this.scrollOffset = this.scrollOffset / 2 + this.scrollOffset / 4;
        }

        if (mode != 0 && panelOffset < rowHeightNormal) {
            panelOffset <<= 1;
        } else if (mode == 0 && panelOffset > 0) {
            panelOffset >>= 1;
        }

        if (cursorOffset != 0) {
            int distance;
            if ((distance = this.scrollOffset) < 0) {
                distance = -distance;
            }

            if (distance < rowWidth) {
                cursorOffset = cursorOffset / 2 + cursorOffset / 4;
            }
        }

        // Hint states: 1 waits ten ticks, 2 slides the text up one pixel per tick until it is off
        // the top, and 0 hides it.
        if (hintState == 1 && --hintTimer == 0) {
            hintState = 2;
        } else if (hintState == 2 && --hintOffset == -(hintHeight + 2)) {
            hintState = 0;
        }

        if (hintTimerTick > 0) {
            hintTimerTick--;
        }

        if (delayTicks > 0) {
            delayTicks--;
        }
    }

    /**
     * Re-centres the visible window on the selected slot and clamps it to the bar. The window
     * shift goes into scrollOffset so drawSlots can animate the slide.
     */
    private void scrollSlots(int step) {
        int oldFirst = this.firstVisibleSlot;
        this.firstVisibleSlot = selectedSlot - visibleSlots / 2;
        if (this.firstVisibleSlot < 0) {
            this.firstVisibleSlot = 0;
        }

        int position = selectedSlot - this.firstVisibleSlot + 1;
        // With an even window, stepping left past the middle shifts the window one further.
        if ((visibleSlots & 1) == 0 && step < 0 && position > visibleSlots / 2) {
            this.firstVisibleSlot++;
        }

        lastVisibleSlot = this.firstVisibleSlot + visibleSlots - 1;
        if (lastVisibleSlot >= slotTotal) {
            lastVisibleSlot = slotTotal - 1;
            this.firstVisibleSlot = lastVisibleSlot - visibleSlots + 1;
        }

        scrollOffset += (this.firstVisibleSlot - oldFirst) * rowWidth;
        int normal = rowHeightNormal + 3;
        int selected = rowHeightSelected + 3;
        // Lifts the selected slot by the height difference between the two slot sprites.
        // tickAnimations then eases it back.
        cursorOffset = selected - normal;
    }

    /**
     * Draws text in font 3 offset by a pixel as a shadow, then in font 4 on top.
     */
    private static void drawShadowText(Graphics graphics, String text, int x, int y, int anchor) {
        Font2.drawString(3, graphics, text, x + 1, y + 1, anchor);
        Font2.drawString(4, graphics, text, x, y, anchor);
    }

    private void drawHud(Graphics graphics) {
        drawSlots(graphics);
        if (hintTimerTick > 0) {
            for (int i = 0; i < tipLines.length; i++) {
                drawShadowText(graphics, tipLines[i], 2, 2 + i * (Font2.heights[3] + 2), 20);
            }
        } else if (hintState >= 1) {
            for (int i = 0; i < hintLines.length; i++) {
                drawShadowText(graphics, hintLines[i], 2, 2 + hintOffset + i * (Font2.heights[3] + 2), 20);
            }
        }

        SpriteImage[] hudSprites = spriteBanks[16];
        drawHudBottom(graphics);
        int panelX = screenWidth - hudSprites[15].width;
        hudSprites[15].draw(graphics, panelX, 0);
        // The score shown is capped at 999, or 1000 when that option and key state allow it.
        int maxShown = GameView.optionEnabled && GameView.keyState[6] == 0 ? 1000 : 999;
        Font2.drawString(6, graphics, String.valueOf(levelScore > maxShown ? maxShown : levelScore), panelX + 68, 5, 24);
        // In camera inspection the hint text and four arrows around the centre are shown.
        if (mode != 0 && inspectMode == 1) {
            drawShadowText(graphics, Game.strings[82], 2, 2, 20);
            int min = Math.min(screenWidth / 4, screenHeight / 4);
            SpriteImage arrowLeft = spriteBanks[6][13];
            SpriteImage arrowRight = spriteBanks[6][14];
            SpriteImage arrowUp = spriteBanks[6][11];
            SpriteImage arrowDown = spriteBanks[6][12];
            int cx = screenWidth / 2;
            int cy = screenHeight / 2;
            arrowLeft.drawFrame(graphics, cx - min, cy, 6);
            arrowUp.drawFrame(graphics, cx, cy - min, 17);
            arrowRight.drawFrame(graphics, cx + min, cy, 10);
            arrowDown.drawFrame(graphics, cx, cy + min, 33);
        }
    }

    /**
     * The mode icon and the menu icon swap corners when Game.mirrorLayout is set.
     */
    private void drawHudBottom(Graphics graphics) {
        SpriteImage[] hudSprites = spriteBanks[16];
        SpriteImage modeIcon = mode == 0 ? hudSprites[11] : mode == 1 ? hudSprites[12] : hudSprites[13];
        SpriteImage menuIcon = hudSprites[14];
        if (!Game.mirrorLayout) {
            if (state == 4 && delayTicks == 0) {
                modeIcon.drawFrame(graphics, 2, screenHeight - 2, 36);
            }

            menuIcon.drawFrame(graphics, screenWidth - 2, screenHeight - 2, 40);
            return;
        }

        if (state == 4 && delayTicks == 0) {
            modeIcon.drawFrame(graphics, screenWidth - 2, screenHeight - 2, 40);
        }

        menuIcon.drawFrame(graphics, 2, screenHeight - 2, 36);
    }

    /**
     * Draws the slot bar, sliding with panelOffset and scrolling with scrollOffset. Slots entering
     * or leaving during a scroll are lowered in proportion to how far the scroll has gone.
     */
    private void drawSlots(Graphics graphics) {
        if (panelOffset == rowHeightNormal) {
            return;
        }

        SpriteImage[] hudSprites = spriteBanks[16];
        SpriteImage leftArrow = hudSprites[9];
        SpriteImage rightArrow = hudSprites[10];
        int startX = this.slotsX;
        if (selectedSlot > 0) {
            leftArrow.draw(graphics, startX, screenHeight - rowHeightNormal + 2 + panelOffset);
        }

        if (selectedSlot < slotKinds.length - 1) {
            rightArrow.draw(graphics, screenWidth - startX - rightArrow.width, screenHeight - rowHeightNormal + 2 + panelOffset);
        }

        int x = startX + (leftArrow.width + 2);
        int first = this.firstVisibleSlot;
        int last = this.lastVisibleSlot;
        // A pending scroll adds the slot about to leave view on one side, and the x start moves by
        // the remaining offset.
        if (this.scrollOffset > 0) {
            int offset = this.scrollOffset;
            while (offset > rowWidth * 2) {
                offset -= rowWidth;
                first--;
                last--;
            }

            if (offset > 0) {
                first--;
            }

            x -= rowWidth - offset;
        } else if (this.scrollOffset < 0) {
            int offset = this.scrollOffset;
            while (offset < -rowWidth * 2) {
                offset += rowWidth;
                first++;
                last++;
            }

            if (offset < 0) {
                last++;
            }

            x += offset;
        }

        for (int slot = first; slot <= last; slot++) {
            int full = rowHeightNormal + 3;
            int lift = 0;
            if (slot == first) {
                if (this.scrollOffset > 0 && this.scrollOffset < rowWidth) {
                    lift = full - this.scrollOffset * full / rowWidth;
                } else if (this.scrollOffset < 0) {
                    lift = -this.scrollOffset * full / rowWidth;
                }
            } else if (slot == last) {
                if (this.scrollOffset > 0) {
                    lift = this.scrollOffset * full / rowWidth;
                } else if (this.scrollOffset < 0 && this.scrollOffset > -rowWidth) {
                    lift = full - -this.scrollOffset * full / rowWidth;
                }
            }

            if (slot == selectedSlot) {
                lift = cursorOffset;
            }

            int dy = lift + panelOffset;
            boolean selected = slot == selectedSlot;
            if (selected) {
                hudSprites[0].drawFrame(graphics, x, screenHeight + dy, 36);
            } else {
                hudSprites[1].drawFrame(graphics, x, screenHeight + dy, 36);
            }

            if (slotKinds[slot] == 5) {
                int shape = slot - firstToolSlot;
                short w = activeRowSprites[shape].width;
                short h = activeRowSprites[shape].height;
                int iconX = x + (rowWidth - w >> 1);
                if (selected) {
                    int iconY = screenHeight - rowHeightSelected + (rowHeightSelected - h >> 1) + dy;
                    activeRowSprites[shape].draw(graphics, iconX, iconY);
                } else {
                    int iconY = screenHeight - rowHeightNormal + (rowHeightNormal - h >> 1) + dy;
                    inactiveRowSprites[shape].draw(graphics, iconX, iconY);
                }
            } else {
                int bank = 0;
                int frame = 0;
                switch (slotKinds[slot]) {
                    case 0:
                        bank = 23;
                        frame = 0;
                        break;
                    case 1:
                        bank = 23;
                        frame = 1;
                        break;
                    case 2:
                        bank = 12;
                        frame = 1;
                        break;
                    case 3:
                        bank = 12;
                        frame = 2;
                        break;
                    case 4:
                        bank = 12;
                        frame = 0;
                        break;
                    default:
                        break;
                }

                SpriteImage icon = spriteBanks[bank][frame];
                icon.draw(graphics, x + (rowWidth - icon.width >> 1),
                        (selected ? screenHeight - rowHeightSelected + (rowHeightSelected - icon.height >> 1) : screenHeight - rowHeightNormal + (rowHeightNormal - icon.height >> 1)) + dy);
            }

            // Counts are drawn for stock slots only. While hintTimerTick runs, the selected count
            // blinks on odd ticks.
            if (slot < slotKinds.length - 2 && (slot != selectedSlot || hintTimerTick == 0 || (hintTimerTick & 1) == 0)) {
                Font2.drawString(5, graphics, new StringBuffer().append("").append(slotCounts[slot]).toString(), x + rowWidth - 1 - 2,
                        screenHeight - 2 + dy, 40);
            }

            x += rowWidth - 1;
        }
    }

    /**
     * Formats milliseconds as MM:SS. For example, 125000 ms gives 125 seconds, which prints as
     * "02:05".
     */
    public static String formatTime(long millis) {
        int tenths;
        int seconds;
        int minutes = (seconds = (tenths = (int) millis / 10) / 100) / 60;
        int rest = seconds - minutes * 60;
        StringBuffer buffer = new StringBuffer();
        if (minutes < 10) {
            buffer.append(0);
        }

        buffer.append(minutes);
        buffer.append(':');
        if (rest < 10) {
            buffer.append(0);
        }

        buffer.append(rest);
        return buffer.toString();
    }

    /**
     * Draws the message strip along the bottom: a portrait or icon on the left, a white panel with
     * a frame, then the current page of lines.
     */
    private void drawMessageBox(Graphics graphics) {
        SpriteImage corner = null;
        SpriteImage bottom;
        SpriteImage top;
        if (messageKind == 0) {
            bottom = spriteAt(2, 1, 1);
            top = spriteAt(2, 1, 0);
            corner = spriteAt(2, 1, 2);
        } else {
            bottom = spriteAt(2, 0, 1);
            top = spriteAt(2, 0, 0);
        }

        int y = screenHeight - ownerIcon.height + 4;
        graphics.setColor(0);
        graphics.drawLine(0, y, screenWidth, y);
        y++;
        graphics.setColor(12948579);
        graphics.drawLine(0, y, screenWidth, y);
        y++;
        graphics.setColor(7228735);
        graphics.fillRect(0, y, screenWidth, screenHeight - y);
        if (messageKind == 1) {
            moneyIcon.draw(graphics, 2, screenHeight - ownerIcon.height);
        } else if (messageKind == 2) {
            timeIcon.draw(graphics, 2, screenHeight - ownerIcon.height);
        } else {
            ownerIcon.draw(graphics, 0, screenHeight - ownerIcon.height);
        }

        int left;
        if (messageKind == 0) {
            left = ownerIcon.width + corner.width;
        } else {
            left = 4 + moneyIcon.width;
        }

        y += 2;
        int bottomY = screenHeight - 2 - 1;
        graphics.setColor(messageKind == 0 ? 6265261 : 5059626);
        graphics.drawLine(left, y, left, bottomY);
        graphics.drawLine(left, y, screenWidth, y);
        graphics.setColor(messageKind == 0 ? 6265261 : 12948579);
        graphics.drawLine(left, bottomY, screenWidth, bottomY);
        y++;
        graphics.setColor(16777215);
        graphics.fillRect(left + 1, y, screenWidth - left, screenHeight - y - 2 - 1);
        int textX = left + 20;
        int textY = y + 2;
        top.draw(graphics, left, y - 1);
        int bottomTop = screenHeight - 2 - bottom.height;
        bottom.draw(graphics, left, bottomTop);
        if (messageKind == 0) {
            corner.draw(graphics, left - (corner.width - 1), bottomTop - (5 + corner.height));
        }

        for (int line = messageFirstLine; line <= messageLastLine; line++) {
            Font2.drawString(3, graphics, messageLines[line], textX, textY, 20);
            textY += Font2.heights[3] + 2;
        }
    }

    /**
     * Draws the result box sized to the wrapped text. On the first stage the %U slots in the
     * template are filled with time taken, the theme's gain, the old score and the new score.
     */
    private void drawResult(Graphics graphics) {
        SpriteImage side = spriteBanks[17][5];
        SpriteImage top = spriteBanks[17][0];
        String text;
        if (resultStage == 0) {
            text = Game.formatString(resultText,
                    new String[] { formatTime(timeTaken), formatNumber(scoreGain[themeId]), formatNumber(oldScore), formatNumber(newScore) });
        } else {
            text = resultText;
        }

        String[] lines = Game.wrapText(text, screenWidth - (5 + side.width + 2) * 2, 3);
        int textHeight;
        int boxHeight = (textHeight = (Font2.heights[3] + 2) * lines.length) + (2 + top.height) * 2;
        Game.drawBox(graphics, 5, screenHeight - boxHeight >> 1, screenWidth - 10, boxHeight);
        int cx = screenWidth >> 1;
        int y = screenHeight - textHeight >> 1;
        for (int i = 0; i < lines.length; i++) {
            drawShadowText(graphics, lines[i], cx, y, 17);
            y += Font2.heights[3] + 2;
        }

        drawHudBottom(graphics);
    }

    /**
     * Inserts the separator string every three digits from the right. For example, "1234567"
     * becomes "1" sep "234" sep "567".
     */
    private static String formatNumber(int value) {
        String s;
        for (int length = (s = String.valueOf(value)).length(); length >= 3; length--) {
            if (length % 3 == 1) {
                s = new StringBuffer().append(s.substring(0, s.length() - length + 1)).append(Game.strings[20])
                        .append(s.substring(s.length() - length + 1)).toString();
            }
        }

        return s;
    }

    /**
     * Computes the level's results once: time used, money, best score, rank change and whether the
     * game was just completed. It then switches to the result state.
     */
    private void showResult() {
        if (state == 5) {
            return;
        }

        boolean wasComplete = Game.isGameComplete();
        // Completing the ninth level of theme 0 or 1 earns the bonus.
        if (Game.completedLevels(themeId) == 9 && themeId < 2) {
            bonusEarned = true;
        }

        timeTaken = 600000 - (int) timeLeftMillis;
        oldScore = levelScore;
        Game.totalPlayTime += timeTaken;
        int oldRank = Game.rankFor(Game.getScore());
        // The level's money is the remaining-time score plus the theme's fixed gain.
        levelScore += scoreGain[themeId];
        newScore = levelScore;
        if (levelScore > Game.getBestScore(themeId, levelIndex)) {
            Game.recordsSaved = false;
            newRecord = true;
            Game.setBestScore(themeId, levelIndex, levelScore);
        } else {
            newRecord = false;
        }

        int newRank;
        if ((newRank = Game.rankFor(Game.getScore())) > oldRank) {
            rankIndex = newRank;
        } else {
            rankIndex = -1;
        }

        unlockedNext = !wasComplete && Game.isGameComplete();
        resultText = new StringBuffer(new StringBuffer().append(Game.strings[101]).append("\n").append(Game.strings[102])
                .append(": %U\n\n").append(Game.strings[103]).append(": $%U\n").append(Game.strings[104]).append(": $%U\n")
                .append(Game.strings[105]).append(": $%U\n\n").append(Game.strings[79]).toString()).toString();
        resultStage = 0;
        Game.resetKeys();
        state = 5;
    }

    /**
     * Key 16 toggles free camera inspection. While it is on, held keys pan the camera 10 pixels
     * per tick.
     */
    private void moveInspect() {
        if (mode != 3 && Game.keyPressed(16)) {
            inspectMode = 1 - inspectMode;
        }

        if (inspectMode == 1) {
            int x = targetX;
            int y = targetY;
            if (Game.keyHeld(4)) {
                x -= 10;
            } else if (Game.keyHeld(8)) {
                x += 10;
            }

            if (Game.keyHeld(1)) {
                y -= 10;
            } else if (Game.keyHeld(2)) {
                y += 10;
            }

            setCamera(x + screenWidth / 2, y + screenHeight / 2, false);
        }
    }

    /**
     * In the exit view, once the camera arrives, the message for exitKind is shown with any name
     * it needs. In run modes items spawn on a timer and the belt animation advances.
     */
    private void updateSequence() {
        if (mode != 1 && mode != 2) {
            if (mode == 3 && cameraX == targetX && cameraY == targetY) {
                String s = Game.strings[84 + exitKind];
                if (exitKind != 2 && exitKind != 4) {
                    if (exitKind == 3) {
                        byte gate = highlightPiece.links[0].data[4];
                        s = Game.formatString(s, new String[] { Game.strings[89 + gate] });
                    }
                } else {
                    s = Game.formatString(s, new String[] { Game.strings[levelTitleIndex[themeId]] });
                }

                showMessage(s, 1, 1, true);
            }

            return;
        }

        // A new item appears every 15 ticks in the normal run and every 7 in the fast run, until
        // the ten retries are used.
        if (phaseTimer <= 0 && retries-- > 0) {
            spawnItem();
            phaseTimer = 15 >> (mode == 1 ? 0 : 1);
        }

        phaseTimer--;
        animFrame = (animFrame + 1) % 3;
    }

    /**
     * Returns the level to editing. It removes items and clears switch, gate, splitter, spawn and
     * ejector run state, and re-marks gate cells as fixed with no sprite.
     */
    private void resetLevelState() {
        mode = 0;
        exitKind = -1;
        phaseTimer = 0;
        deliveredCount = 0;
        retries = 10;
        inspectMode = 0;
        while (itemPieces.size() > 0) {
            allPieces.removeElement(itemPieces.elementAt(0));
            itemPieces.removeElementAt(0);
        }

        for (int i = 0; i < switchPieces.size(); i++) {
            Piece gateSwitch = (Piece) switchPieces.elementAt(i);
            gateSwitch.data[2] = 0;
            tileFlags[gateSwitch.tileIndex()] &= ~0x10;
        }

        for (int i = 0; i < gatePieces.size(); i++) {
            Piece gate = (Piece) gatePieces.elementAt(i);
            gate.data[3] = 0;
            gate.data[5] = 0;
            gate.data[6] = 0;
            int cell = gate.tileIndex();
            tileFlags[cell] = 64;
            tileState[cell] = -1;
        }

        for (int i = 0; i < splitterPieces.size(); i++) {
            ((Piece) splitterPieces.elementAt(i)).data[3] = 0;
        }

        for (int i = 0; i < spawnPieces.size(); i++) {
            Piece spawn = (Piece) spawnPieces.elementAt(i);
            spawn.data[2] = 0;
            spawn.marks[0] = false;
        }

        for (int i = 0; i < ejectorPieces.size(); i++) {
            Piece ejector = (Piece) ejectorPieces.elementAt(i);
            ejector.data[0] = 0;
            ejector.marks[0] = false;
        }
    }

    /**
     * Called when an item is delivered. The tenth delivery ends the level.
     */
    public final void onPieceDone(Piece piece) {
        GameView.runCommand(4, 0);
        deactivate(piece);
        inspectMode = 1;
        if (++deliveredCount == 10) {
            showResult();
        }
    }

    /**
     * Stops a run on a failure: the reason is stored, the cursor moves to the piece involved, and
     * the highlight blinks six times, toggling every two ticks.
     */
    public final void startReturn(int reason, Piece highlightPiece) {
        GameView.runCommand(4, 7);
        GameView.vibrate(500);
        exitKind = reason;
        this.highlightPiece = highlightPiece;
        bounceCounter = 2;
        bounceLimit = 6;
        highlightVisible = true;
        highlightActive = true;
        cursorX = highlightPiece.tileX;
        cursorY = highlightPiece.tileY;
        updateCursorState();
        inspectMode = 0;
        focusTile(cursorX, cursorY, false);
        mode = 3;
    }

    /**
     * Opens a message, or queues it when queued is true. A queued message opens at the end of the
     * current updateGame, after the pieces move. Either way the clock pauses under reason 8.
     */
    private void showMessage(String text, int kind, int action, boolean queued) {
        addPauseReason(8);
        Game.resetKeys();
        int width = kind == 0 ? messageXLeft : messageXRight;
        if (Game.mirrorLayout) {
            width -= spriteBanks[16][12].width + 4;
        }

        messageKind = kind;
        messageLines = Game.wrapText(text, width, 3);
        if (queued) {
            dialogQueued = true;
        } else {
            dialogOpen = true;
        }

        messageFirstLine = 0;
        // The first page shows up to linesPerPage lines.
        messageLastLine = linesPerPage - 1;
        if (messageLastLine >= messageLines.length) {
            messageLastLine = messageLines.length - 1;
        }

        messageAction = action;
        delayTicks = 10;
    }

    /**
     * Closes the message and lifts pause reasons 8 and 4, so a run's pause also ends. Action 1
     * resets to editing and action 2 starts the tour.
     */
    private void closeMessage() {
        removePauseReason(12);
        dialogOpen = false;
        if (messageAction == 1) {
            resetLevelState();
        } else if (messageAction == 2) {
            state = 3;
        }

        delayTicks = 10;
    }

    /**
     * Runs one play or tour tick: animations, input, then (unless a dialog is open) camera, item
     * spawning, piece updates, draw sorting and the clock.
     */
    private void updateGame() {
        if (Game.checkSkip(0)) {
            showResult();
            return;
        }

        tickAnimations();
        handleInput();
        if (dialogOpen) {
            // While the exit message is open, the highlight keeps blinking until bounceLimit runs
            // out.
            if (mode == 3 && bounceLimit > 0 && --bounceCounter == 0) {
                bounceCounter = 2;
                highlightVisible = !highlightVisible;
                if (--bounceLimit == 0) {
                    highlightPiece = null;
                    highlightActive = false;
                }
            }

            return;
        }

        scrollCamera();
        updateSequence();
        if (mode != 2) {
            rebuildDrawList();
        }

        Enumeration enumeration = allPieces.elements();
        while (enumeration.hasMoreElements()) {
            ((Piece) enumeration.nextElement()).update();
        }

        // The fast run updates every piece a second time each tick.
        if (mode == 2) {
            rebuildDrawList();
        }

        if (mode == 2) {
            Enumeration again = allPieces.elements();
            while (again.hasMoreElements()) {
                ((Piece) again.nextElement()).update();
            }
        }

        sortDrawList();
        // levelScore tracks the remaining time out of 1000. For example, 300000 ms left gives 500.
        if (state == 4 && !timing) {
            timeLeftMillis = 600000 - (int) (System.currentTimeMillis() - elapsedMillis);
            if (timeLeftMillis < 0L) {
                timeLeftMillis = 0L;
            }

            levelScore = (int) (timeLeftMillis * 1000L / 600000L);
        }

        if (dialogQueued) {
            dialogQueued = false;
            dialogOpen = true;
        }
    }

    /**
     * Resources are looked up by the hash of their file name.
     */
    private static SpriteImage loadSpriteByName(int id, String data, String image, boolean flag) {
        return loadSprite(id, ResourceLoader.findHashIndex(data.hashCode()), ResourceLoader.findHashIndex(image.hashCode()), flag);
    }

    public static SpriteImage loadSprite(int id, int dataId, int imageId, boolean flag) {
        return loadSprite(id, dataId, imageId, -1, flag);
    }

    private static SpriteImage loadSprite(int id, int dataId, int imageId, int paletteId, boolean flag) {
        SpriteImage sheet = paletteId == -1 ? new SpriteImage(imageId) : new SpriteImage(Game.applyPalette(ResourceLoader.getResource(imageId), ResourceLoader.getResource(paletteId)));
        loadBank(id, dataId, sheet);
        return sheet;
    }

    /**
     * Parses a bank description. Byte 0 selects packed rectangles, byte 1 per-frame offsets, and
     * byte 2 16-bit fields. Frames are cut from the sheet, then the frame sequences are read. A
     * parse error is logged with the read position and leaves the bank partly filled.
     */
    private static void loadBank(int bank, int resource, SpriteImage sheet) {
        try {
            if (spriteBanks == null) {
                spriteBanks = new SpriteImage[24][];
                frameIndex = new byte[24][][];
                frameOffsets = new byte[24][][];
            }

            byte[] data;
            boolean packed = (data = ResourceLoader.getResource(resource))[0] == 1;
            boolean hasOffsets = data[1] == 1;
            setReader(data[2] == 1, 3);
            int count = readInt(data);
            // Packed banks list unique rectangles first. Each frame then names a rectangle and a
            // transform, and a 255/255 pair leaves that frame null.
            if (packed) {
                int[] rects = new int[count * 4];
                int pos = 0;
                for (int i = 0; i < count; i++) {
                    int rx = readInt(data);
                    int ry = readInt(data);
                    int rw = readInt(data);
                    int rh = readInt(data);
                    rects[pos++] = rx;
                    rects[pos++] = ry;
                    rects[pos++] = rw;
                    rects[pos++] = rh;
                }

                int frames = readInt(data);
                spriteBanks[bank] = new SpriteImage[frames];
                if (hasOffsets) {
                    frameOffsets[bank] = new byte[frames][2];
                }

                for (int f = 0; f < frames; f++) {
                    int rect = readInt(data);
                    int transform = readInt(data);
                    if (hasOffsets) {
                        frameOffsets[bank][f][0] = (byte) readInt(data);
                        frameOffsets[bank][f][1] = (byte) readInt(data);
                    }

                    if (rect != 255 || transform != 255) {
                        int r = rect * 4;
                        int rx = rects[r++];
                        int ry = rects[r++];
                        int rw = rects[r++];
                        int rh = rects[r];
                        spriteBanks[bank][f] = new SpriteImage(sheet, rx, ry, rw, rh, transform);
                    }
                }
            } else {
                spriteBanks[bank] = new SpriteImage[count];
                if (hasOffsets) {
                    frameOffsets[bank] = new byte[count][2];
                }

                for (int f = 0; f < count; f++) {
                    int rx = readInt(data);
                    int ry = readInt(data);
                    int rw = readInt(data);
                    int rh = readInt(data);
                    if (hasOffsets) {
                        frameOffsets[bank][f][0] = (byte) readInt(data);
                        frameOffsets[bank][f][1] = (byte) readInt(data);
                    }

                    spriteBanks[bank][f] = new SpriteImage(sheet, rx, ry, rw, rh);
                }
            }

            int sequences = readInt(data);
            frameIndex[bank] = new byte[sequences][];
            for (int s = 0; s < sequences; s++) {
                int length = readInt(data);
                frameIndex[bank][s] = new byte[length];
                for (int k = 0; k < length; k++) {
                    frameIndex[bank][s][k] = (byte) readInt(data);
                }
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("id=").append(bank).append(" spriteResource=").append(resource)
                    .append(" ptr=").append(readPos).toString());
            e.printStackTrace();
        }

        System.gc();
    }

    /**
     * Sets where readInt starts and whether it reads two-byte or one-byte values.
     */
    private static void setReader(boolean flag, int pos) {
        readPos = pos;
        readStep = flag ? 2 : 1;
    }

    /**
     * Two-byte values are big-endian and unsigned. For example, 0x01 0x2C reads as 300.
     */
    private static int readInt(byte[] data) {
        int value;
        if (readStep == 2) {
            value = (data[readPos] & 0xff) << 8 | data[readPos + 1] & 0xff;
        } else {
            value = data[readPos] & 0xff;
        }

        readPos += readStep;
        return value;
    }

    public static void drawFromBank(int bank, int sequence, int index, Graphics graphics, int x, int y) {
        spriteBanks[bank][frameIndex[bank][sequence][index]].draw(graphics, x, y);
    }

    /**
     * Draws a sequence step shifted back by its stored offset. drawFromBankOffset adds the offset
     * instead.
     */
    public static void drawFromBankRelative(int bank, int sequence, int index, Graphics graphics, int x, int y) {
        byte frame = frameIndex[bank][sequence][index];
        int drawX = x - frameOffsets[bank][frame][0];
        int drawY = y - frameOffsets[bank][frame][1];
        spriteBanks[bank][frame].draw(graphics, drawX, drawY);
    }

    private static void drawFromBankOffset(int bank, int sequence, int index, Graphics graphics, int x, int y) {
        byte frame = frameIndex[bank][sequence][index];
        int drawX = x + frameOffsets[bank][frame][0];
        int drawY = y + frameOffsets[bank][frame][1];
        spriteBanks[bank][frame].draw(graphics, drawX, drawY);
    }

    public static void drawFromBankFrame(int bank, int sequence, int index, Graphics graphics, int x, int y, int anchor) {
        spriteBanks[bank][frameIndex[bank][sequence][index]].drawFrame(graphics, x, y, anchor);
    }

    public static void drawSprite(int bank, int frame, Graphics graphics, int x, int y) {
        spriteBanks[bank][frame].drawFrame(graphics, x, y, 20);
    }

    public static void drawSpriteAlpha(int bank, int frame, Graphics graphics, int x, int y, int anchor) {
        spriteBanks[bank][frame].drawFrame(graphics, x, y, anchor);
    }

    private static SpriteImage spriteAt(int bank, int sequence, int index) {
        return spriteBanks[bank][frameIndex[bank][sequence][index]];
    }
}
