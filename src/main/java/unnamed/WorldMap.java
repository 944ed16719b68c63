/*
 * Loads one map and derives its collision data, its drawing data and the lists used to choose
 * targets. blockGrid holds one bit per half-tile sub-cell and backs sweepDistance, isWalkable and
 * findPath. A wrap-around cache image holds the tiles and static layer sprites and is patched as
 * the view scrolls. Each frame buildRenderCommands fills and sorts renderCommands, nearbyTargets
 * and pickTargets, and drawView then paints the cache, the static draw queue, the sorted commands,
 * the queued overlays and the minimap. The target searches and sweepDistanceShapes read the lists
 * from the most recent buildRenderCommands call, and loadPalette must run before any map is built
 * because loading reads layoutConfig.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WorldMap
{
  /**
   * Source map: dimensions, layout kind, the tile index grid in rows, the three sprite layers
   * (each a short[4][n] of sprite id, x, y and current frame) and the exit tables.
   */
  public Tileset mapData;
  private Sprite tileSet = null;
  /**
   * Layout 0 tile table indexed by tile byte: row 0 gives the frame in tileSet, row 1 gives flags
   * (bit 0 blocks, bits 1-5 pick a minimap colour, bits 6-7 give the transform).
   */
  private byte[][] tileInfo = null;
  /**
   * Layout 1 only: one selector per layer, used both to choose tiles in buildCellData and to draw
   * them in drawCell.
   */
  private WeightedSelector[] layers = null;
  /**
   * Layout 1 per-layer, per-tile flags with the same bit meaning as row 1 of tileInfo: bit 0
   * blocks, bits 1-5 pick a minimap colour.
   */
  private byte[][] layerTileFlags = null;
  /**
   * Layout 1 only: one int per tile cell packing up to three stacked tiles; dropped by unload and
   * rebuilt by ensureLoaded.
   */
  private int[][] cellData = null;
  /**
   * While true, layout 1 cell drawing and the minimap are skipped because cellData and the minimap
   * buffers may be gone.
   */
  private boolean unloaded = true;
  /**
   * One bit per sub-cell: row index is the sub-row, bit (c & 7) of byte (c >> 3) is sub-column c,
   * and a set bit means blocked.
   */
  private byte[][] blockGrid = null;
  /**
   * Minimap pixels, (miniWidth - 4) by (miniHeight - 4), only allocated when layoutConfig[0] is
   * nonzero.
   */
  private int[] minimapPixels = null;
  /**
   * Minimap size in pixels including the 4-pixel border that computeScale adds.
   */
  private int miniWidth;
  private int miniHeight;
  /**
   * Minimap blink timer: [0] is the tick at which the next frame starts, [1] indexes each marked
   * actor's colors array.
   */
  private int[] blinkState = null;
  /**
   * When true, the next WorldMap constructor reloads the shared npcSheet from its map context and
   * clears this flag.
   */
  public static boolean npcSheetPending = true;
  /**
   * Sprite sheet shared by all maps and used for every layer sprite: getBounds gives its
   * rectangle, getWidth its frame count and paintGroup draws a frame.
   */
  static DataBundle npcSheet = null;
  /**
   * Per layer sprite id, pairs of ints: the first packs an x offset in the high 16 bits and a
   * signed y offset in the low 16, the second packs width high and height low.
   */
  private int[][] collisionShapes = null;
  private int tileW;
  private int tileH;
  private int cols;
  private int rows;
  /**
   * Sub-cell size, half a tile each way; blockGrid, sweepDistance and findPath all work in these
   * units.
   */
  public int cellW;
  public int cellH;
  /**
   * Sub-cell grid size, twice the tile columns and rows.
   */
  private int subCols;
  private int subRows;
  /**
   * Nothing in this class clears it; when false, drawView paints tiles straight to the screen and
   * animated sprites are always redrawn.
   */
  private boolean cacheEnabled = true;
  /**
   * viewCols by viewRows tiles; tile (col, row) lives at (col % viewCols, row % viewRows), so
   * pixel p of the world sits at p % cacheW in the cache.
   */
  private Image cacheImage = null;
  /**
   * When set, the next cached drawView clears the cache and redraws the whole visible tile window.
   */
  public boolean cacheDirty = true;
  private Graphics cacheGraphics;
  /**
   * Tile window currently held in the cache; drawView compares it with the new window to redraw
   * only newly exposed strips.
   */
  private int cachedColStart;
  private int cachedRowStart;
  /**
   * Cache size in tiles, one or two more than the screen holds, so any scroll offset is covered.
   */
  private int viewCols;
  private int viewRows;
  private int cacheW;
  private int cacheH;
  private int cachedColEnd;
  private int cachedRowEnd;
  /**
   * Screen offset at which the cache image is blitted.
   */
  public int cacheOffsetX;
  public int cacheOffsetY;
  /**
   * Records of four shorts: draw type, index, sort key (y, shifted per layer) and x; types are 1
   * player, 2-4 the three sprite layers, 5 kinds 3 and 5, 6 characters, 9 exits, 10 dynamic
   * actors, 11 kind 6.
   */
  private short[] renderCommands = null;
  /**
   * Number of shorts in use in renderCommands, always a multiple of four once built.
   */
  private int commandCount = 0;
  /**
   * Targets within pathLimit as records of type, index, biased distance and 0, sorted so the
   * nearest comes first; uses the nearby biases.
   */
  private short[] nearbyTargets = null;
  /**
   * Same actors and exits as nearbyTargets but keyed with the pick biases, so its order can
   * differ.
   */
  private short[] pickTargets = null;
  private int nearbyCount = 0;
  private int pickCount = 0;
  /**
   * Draw items for the current frame only; flushOverlays draws the back list and then the top
   * list, and empties both.
   */
  private Vector overlays = new Vector();
  private Vector topOverlays = new Vector();
  /**
   * Screen rectangles covered by things painted so far in this frame, padded by 8 pixels; mid and
   * back layer sprites repaint only inside them.
   */
  private Vector dirtyRects = new Vector();

  /**
   * Minimap colours, indexed by bits 1-5 of a tile's flags.
   */
  private static int[] colorTable;
  /**
   * Minimap settings read here: 0 alpha mask, 1 blink interval, 2 blink frame count, 3 dot size,
   * 4-5 border colours, 6/8/10 packed size ranges with scales in 7/9/11, 12-13 placement, 14-15
   * bar size, 16 onward bar colours.
   */
  public static int[] layoutConfig;
  public static boolean minimapShown = false;
  public static int colorIndex = 1; // selects the bar color entry in layoutConfig
  private static int screenHeight;
  private static int screenWidth;
  public static boolean animateSprites = true;
  /**
   * Gap sequence for shellSortCommands, walked from the largest chosen gap down to 1.
   */
  public static int[] shellGaps = { 1, 4, 10, 23, 57, 132, 301, 701, 1577, 3548, 7983, 17961, 40412, 90927, 204585, 460316, 1035711, 2330349 };

  /**
   * Static, so jobs survive a map change until removed; keys come from idGen and values are drawn
   * in key order every frame.
   */
  private static OrderedMap drawQueue = new OrderedMap();
  private GameUtil idGen = new GameUtil();

  /**
   * RGB image built lazily from minimapPixels; computeScale clears it whenever the pixels are
   * rebuilt.
   */
  private static Image minimapImage = null;

  /**
   * Last view origin, so the edge sprite lists are recomputed only when the view moves.
   */
  private int lastViewX = 0;
  private int lastViewY = 0;
  private static boolean reserveFlag = false;

  /**
   * Records of sprite id, frame 0 and screen x and y for layer sprites that touch a map edge,
   * drawn unclipped when the screen is larger than the map.
   */
  private static final Vector frontEdgeSprites = new Vector();
  private static final Vector midEdgeSprites = new Vector();
  private static final Vector backEdgeSprites = new Vector();
  public static Sprite defaultTileSet = null;

  /**
   * Eight neighbours as dx, dy and step cost: 2 for straight moves and 3 for diagonals.
   */
  private static final byte[][] neighborOffsets = { { -1, 0, 2 }, { 1, 0, 2 }, { 0, -1, 2 }, { 0, 1, 2 }, { -1, -1, 3 }, { 1, -1, 3 }, { -1, 1, 3 }, { 1, 1, 3 } };

  /**
   * loadResources runs first and already needs layoutConfig, so loadPalette must have been called;
   * the static screen size is copied afterwards.
   */
  public WorldMap(Tileset map) {
    this.mapData = map;
    loadResources();
    screenWidth = GameConfig.screenWidth;
    screenHeight = GameConfig.screenHeight;
  }

  /**
   * Queues a sprite drawn every frame at world position (x, y) until removeJob is called with the
   * returned id; with a bundle the frame picks an animated group, otherwise a sprite frame.
   */
  public final int addSprite(DataBundle bundle, Sprite sprite, int frame, int x, int y, int transform, int anchor)
  {
    int id = this.idGen.nextCounter();
    ItemSlot job = new ItemSlot(bundle, sprite, frame, x, y, transform, anchor);
    drawQueue.put(new Integer(id), job);
    return id;
  }

  public static void removeJob(int id) {
    drawQueue.remove(new Integer(id));
  }

  public static void clearJobs() {
    drawQueue.clear();
  }

  /**
   * Lists hold records of kind, index, biased distance and 0, sorted ascending. The first valid
   * actor within attackRange is returned. In non-strict mode an actor is returned only when
   * isTargetable is false. When nothing qualifies the result is null.
   */
  public final Actor findTarget(boolean prioritize)
  {
    short[] list = this.pickTargets;
    int count = pickCount;

    // The prioritized search uses the nearby list and its biases; otherwise the pick list is used.
    if (prioritize) {
      list = nearbyTargets;
      count = nearbyCount;
    }

    if (list == null) {
      return null;
    }

    Actor entity = null;

    boolean strict = TargetSelector.isVarSelectMode();

    // Records are sorted by biased distance, so the first accepted record is the closest after
    // bias.
    for (int i = 0; i < count; i += 4) {
      short kind = list[i];
      short index = list[(i + 1)];
      if ((list[(i + 2)] <= GameConfig.attackRange) &&
        (entity = getElement(kind, index)) != null) {
        Actor valid = isValidTarget(entity);
        if (valid != null) {
          if (strict) {
            return valid;
          }
          if (!TargetSelector.isTargetable(valid)) {
            return valid;
          }
        }
      }
    }
    return null;
  }

  /**
   * Scans only type 5 records, which buildRenderCommands gives to actors of kind 3 and kind 5, and
   * skips those already ready.
   */
  public final Actor findActionTarget()
  {
    GameWorld.player.refreshTarget();

    short[] list = this.pickTargets;
    int count = pickCount;

    if (list == null) {
      return null;
    }

    Actor entity = null;

    boolean strict = TargetSelector.isVarSelectMode();

    for (int i = 0; i < count; i += 4) {
      short kind = list[i];
      short index = list[(i + 1)];
      // Records beyond attackRange are skipped even though the list continues, since sorting by
      // distance does not stop the scan.
      if ((kind == 5) && (list[(i + 2)] <= GameConfig.attackRange)) {
        entity = getElement(kind, index);

        if ((entity == null) || (entity.ready)) {
          continue;
        }

        Actor valid = isValidTarget(entity);
        if (valid != null) {
          if (strict) {
            return valid;
          }
          if (!TargetSelector.isTargetable(valid)) {
            return valid;
          }
        }
      }
    }
    return null;
  }

  /**
   * Cycles through the pick list: it finds prevTarget, searches the records after it, and if
   * nothing fits wraps to the records before it.
   */
  public final Actor findNextTarget(Actor prevTarget)
  {
    if (this.pickTargets == null) {
      return null;
    }

    Actor candidate = null;
    Actor entity = null;
    // -4 makes the forward scan start at record 0 when there is no previous target or it is not in
    // the list; the wrap-around loop then runs zero times.
    int offset = -4;

    boolean strict = TargetSelector.isVarSelectMode();

    if (prevTarget != null) {
      for (int i = 0; i < pickCount; i += 4) {
        entity = getElement(pickTargets[i], pickTargets[(i + 1)]);
        entity = isValidTarget(entity);
        if (entity == prevTarget) {
          offset = i;
          break;
        }
      }

    }

    // Example: prevTarget at offset 8 scans offsets 12 onward, then, if nothing qualifies, offsets
    // 0 and 4.
    for (int i = offset + 4; i < pickCount; i += 4) {
      entity = getElement(pickTargets[i], pickTargets[(i + 1)]);
      entity = isValidTarget(entity);
      if (entity != null) {
        if (strict) {
          candidate = entity;
          break;
        }
        if (!TargetSelector.isTargetable(entity)) {
          candidate = entity;
          break;
        }
      }
    }

    if (candidate == null) {
      for (int i = 0; i < offset; i += 4) {
        entity = getElement(pickTargets[i], pickTargets[(i + 1)]);
        entity = isValidTarget(entity);
        if (entity != null) {
          if (strict) {
            return entity;
          }
          if (!TargetSelector.isTargetable(entity)) {
            return entity;
          }
        }
      }
    }

    return candidate;
  }

  /**
   * Unlike the other searches, this one wants a fixture that is ready and not blocked, or null.
   */
  public final Actor findSelectedTarget()
  {
    GameWorld.player.refreshTarget();

    short[] list = this.pickTargets;
    int count = pickCount;

    if (list == null) {
      return null;
    }

    Actor candidate = null;

    for (int i = 0; i < count; i += 4) {
      short kind = list[i];
      short index = list[(i + 1)];
      // The list is from the last build, so the index is checked against the current allActors
      // size before the lookup.
      if ((kind == 5) && (list[(i + 2)] <= GameConfig.attackRange) &&
        (index < GameWorld.allActors.size()) &&
        ((candidate = (Actor)
        GameWorld.allActors.elementAt(index)) != null) &&
        (!candidate.blocking) &&
        (candidate.ready)) {
        return candidate;
      }
    }
    return null;
  }

  /**
   * Maps a record type to its actor: types 5 and 6 read allActors, 9 reads exits and other types,
   * including 11, give null.
   */
  private static Actor getElement(int kind, int idx) {
    Actor entity = null;
    try {
      // Vector.elementAt throws ArrayIndexOutOfBoundsException for a bad index; the catch turns a
      // stale record into a null result.
      switch (kind) {
      case 5:
      case 6:
        entity = (Actor)
          GameWorld.allActors.elementAt(idx);
        break;
      case 9:
        entity = (Actor)
          GameWorld.exits.elementAt(idx);
        break;
      default:
        break;
      }
    } catch (ArrayIndexOutOfBoundsException e) {
    }
    return entity;
  }

  /**
   * Returns actor itself if it may be targeted, else null. Inactive actors and kind 6 are always
   * rejected. Kinds 1 and 3 are rejected when both blocked and ready. Fixtures are rejected at
   * quest id -2, or when their quest is missing or in state 0 or 2. Quest id -1 is always accepted.
   */
  public static Actor isValidTarget(Actor actor)
  {
    Actor result = actor;
    if ((actor != null) && (result.active)) {
      switch (result.kind) {
      case 1:
      case 3:
        if ((!result.blocking) || (!result.ready)) break;
        result = null;
        break;
      case 5:
        Fixture fixture = (Fixture)
          result;
        DeviceService quest;
        switch (fixture.questId) {
        case -2:
          result = null;
          break;
        case -1:
          break;
        default:
          if (((quest =
            DeviceService.lookup(fixture.questId, false)) != null) &&
            (quest.state != 2) &&
            (quest.state != 0)) break;
          result = null;
        }
        break;
      case 6:
        result = null;
        break;
      }
    } else {
      result = null;
    }

    return result;
  }

  /**
   * Runs after the lists are sorted and walks nearbyTargets nearest first, so the first valid
   * actor within interactRange gets its captions and later ones lose theirs.
   */
  private void refreshObjects()
  {
    int[] playerBox = new int[4];
    int[] exitBox = new int[4];
    int[] actorBox = new int[4];
    int[] playerRect = GameWorld.player.mover.getHitBox(
      playerBox, false);
    boolean hasSelected = false;

    // Exits show captions within attackRange and send command 10140 once each time the player's
    // hit box starts overlapping their widened box.
    for (int i = 0; i < nearbyCount; i += 4)
    {
      short kind = nearbyTargets[i];
      short id = nearbyTargets[(i + 1)];

      switch (kind)
      {
      case 5:
      case 6:
        Actor entity = (Actor)
          GameWorld.allActors.elementAt(id);

        // Only actors that pass isValidTarget have their captions changed; while highlighting is
        // off nothing here is touched.
        if ((entity != null) && (GameWorld.highlightEnabled) && (isValidTarget(entity) != null))
        {
          actorBox = entity.mover.getHitBox(actorBox, false);
          actorBox[3] <<= 1;

          // Once one actor is selected, every later one, and every one beyond interactRange, has
          // captions turned off, except the player's current target, which keeps its state.
          if ((hasSelected) || (nearbyTargets[(i + 2)] > GameConfig.interactRange)) {
            if (entity == GameWorld.player.target) break; entity.mover.setShowCaptions(false); break;
          }

          hasSelected = true;

          if (entity != GameWorld.player.target) {
            entity.mover.setShowCaptions(true);
          }
        }

        break;
      case 9:
        ExitScreen exit = (ExitScreen)
          GameWorld.exits.elementAt(id);

        if (exit != null)
        {
          exitBox = exit.mover.getHitBox(exitBox, false);
          // The exit box is widened by 8 pixels on each side and extended 12 pixels downward
          // before the overlap test.
          exitBox[0] -= 8;
          exitBox[2] += 16;
          exitBox[3] += 12;

          if (nearbyTargets[(i + 2)] <= GameConfig.attackRange) {
            exit.mover.setShowCaptions(true);
          }
          else {
            exit.mover.setShowCaptions(false);
          }

          // exitEnabled latches so the command is sent only on the first overlapping frame, and it
          // is reset once the player is outside the box.
          if (GameUtil.rectsIntersect(playerRect[0], playerRect[1], playerRect[2], playerRect[3], exitBox[0], exitBox[1], exitBox[2], exitBox[3])) {
            if (exit.exitEnabled) break;
            exit.sendCommand(10140, null);
            exit.exitEnabled = true; break;
          }

          exit.exitEnabled = false;
        }

        break;
      // Type 11 records (kind 6 actors) always show captions, without validity or range checks.
      case 11:
        Actor actor = (Actor)
          GameWorld.allActors.elementAt(id);
        actor.mover.setShowCaptions(true);
        break;
      default:
        break;
      }
    }
  }

  /**
   * Clips the strip swept by a width x height box moving in direction dir from (fromX, fromY) to
   * (toX, toY) against blocked sub-cells. It returns the smallest distanceToEdge found, or
   * maxDistance when nothing blocks.
   */
  public final int sweepDistance(int toX, int toY, int width, int height, int dir, int fromX, int fromY, int maxDistance)
  {
    int minDist = maxDistance;

    int startX = 0; int startY = 0; int endX = 0; int endY = 0;

    // Picks the strip newly swept by the move: dir 0 the rows below the old bottom edge, 1 the
    // columns right of the old right edge, 2 those left of the old left edge, 3 those above the
    // old top edge.
    switch (dir) {
    case 0:
      startX = toX;
      endX = toX + width;
      startY = fromY + height;
      endY = toY + height;
      break;
    case 1:
      startX = fromX + width;
      endX = toX + width;
      startY = toY;
      endY = toY + height;
      break;
    case 2:
      startX = toX;
      endX = fromX;
      startY = toY;
      endY = toY + height;
      break;
    case 3:
      startX = toX;
      endX = toX + width;
      startY = toY;
      endY = fromY;
    }

    // Example with cellW 8, moving right from x 10 with width 6 to x 14: startX 16 and endX 20
    // both give sub-column 2.
    int startCol = startX / this.cellW;
    int startRow = startY / this.cellH;
    int endCol = endX / this.cellW;
    int endRow = endY / this.cellH;

    // The range is clamped into the grid so an edge move cannot index outside blockGrid.
    if (startCol < 0) {
      startCol = 0;
    }
    if (startRow < 0) {
      startRow = 0;
    }
    if (endCol >= this.subCols) {
      endCol = this.subCols - 1;
    }
    if (endRow >= this.subRows) {
      endRow = this.subRows - 1;
    }

    for (int r = startRow; r <= endRow; r++) {
      for (int c = startCol; c <= endCol; c++) {
        int dist = minDist;
        int cx = c * this.cellW;
        int cy = r * this.cellH;
        int cw = this.cellW;
        int ch = this.cellH;

        // Only blocked sub-cells compute a distance; the min with the saved value keeps the
        // smallest seen.
        if (((this.blockGrid[r][(c >> 3)] >> (c & 0x7) & 0x1) == 1)) {
          minDist = GameUtil.distanceToEdge(cx, cy, cw, ch, fromX, fromY, width, height, dir);
        }

        minDist = Math.min(minDist, dist);
      }
    }
    return minDist;
  }

  /**
   * Tests only the top-left sub-cell of the tile holding (x, y); positions outside the grid count
   * as not walkable.
   */
  public final boolean isWalkable(int x, int y)
  {
    // Division runs before the shift, so this is tile column times two; with tileW 16 and x 40 it
    // is tile 2, sub-column 4, byte 0, bit 4.
    int subCol = x / this.tileW << 1;
    int byteIndex = subCol >> 3;
    int bitIndex = subCol & 0x7;

    int subRow = y / this.tileH << 1;

    if ((byteIndex < 0) || (byteIndex >= this.blockGrid[0].length) ||
      (subRow < 0) || (subRow >= this.blockGrid.length)) {
      return false;
    }

    return (this.blockGrid[subRow][byteIndex] >> bitIndex & 0x1) == 0;
  }

  /**
   * Same clipping as sweepDistance, but against the collision shapes of front and mid sprites and
   * against solid fixtures. The iteration relies on the render commands built last
   * frame.
   */
  public final int sweepDistanceShapes(int toX, int toY, int width, int height, int dir, int fromX, int fromY, int maxDistance)
  {
    int minDist = maxDistance;
    int[] rect = new int[4];

    for (int i = 0; i < this.commandCount; i += 4) {
      int dist = minDist;

      // For layer records the index is a sprite slot in that layer; for type 5 it is an allActors
      // index.
      int idx = this.renderCommands[(i + 1)];

      switch (this.renderCommands[i]) {
      case 2:
      case 3:
        short[][] layer = null;
        if (this.renderCommands[i] == 2)
          layer = this.mapData.frontLayer;
        else {
          layer = this.mapData.midLayer;
        }
        // Sprites of the back layer (type 4) are not tested, matching buildBlockGrid, which only
        // adds front and mid shapes.
        int tileId = layer[0][idx];

        int shapes = this.collisionShapes[tileId].length >> 1;

        for (int j = 0; j < shapes; j++) {
          int tempDist = minDist;

          // The x offset comes from an arithmetic shift and the y offset from a short cast, so
          // both keep their sign; width and height are read unsigned.
          rect[0] = (layer[1][idx] + (this.collisionShapes[tileId][(j << 1)] >> 16));
          rect[1] = (layer[2][idx] + (short)this.collisionShapes[tileId][(j << 1)]);
          rect[2] = (this.collisionShapes[tileId][((j << 1) + 1)] >> 16);
          rect[3] = (this.collisionShapes[tileId][((j << 1) + 1)] & 0xFFFF);

          boolean contains = GameUtil.rectsIntersect(rect[0], rect[1], rect[2], rect[3], toX, toY, width, height);
          if (contains) {
            minDist = GameUtil.distanceToEdge(rect[0], rect[1], rect[2], rect[3], fromX, fromY, width, height, dir);
          }

          minDist = Math.min(minDist, tempDist);
        }
        break;
      // Type 5 records are cast to Fixture and only solid ones clip the move.
      case 5:
        Fixture fixture = (Fixture)
          GameWorld.allActors.elementAt(idx);

        if (!fixture.solid) {
          break;
        }
        rect = fixture.mover.getHitBox(rect, true);

        if (GameUtil.rectsIntersect(rect[0], rect[1], rect[2], rect[3], toX, toY, width, height)) {
          minDist = GameUtil.distanceToEdge(rect[0], rect[1], rect[2], rect[3], fromX, fromY, width, height, dir);
        }

        minDist = Math.min(minDist, dist);
      }
    }

    return minDist;
  }

  /**
   * Must run before any WorldMap is built, because loading reads layoutConfig and minimap colours
   * come from colorTable.
   */
  public static void loadPalette(DataPacket packet)
  {
    colorTable = packet.readIntArray();
    layoutConfig = packet.readIntArray();
  }

  /**
   * Draws a two-pixel border, the pixel image inside it, a bar below it and a dot or icon per
   * marked actor and exit; the top-left corner is (x, y).
   */
  private void drawMinimap(Graphics g, int x, int y)
  {
    if (this.unloaded) // check if map is loaded
      return;

    int dotSize = layoutConfig[3];
    int w = this.miniWidth;
    int h = this.miniHeight;

    g.setColor(layoutConfig[4]);
    g.drawRect(x, y, w - 1, h - 1);
    g.setColor(layoutConfig[5]);
    g.drawRect(x + 1, y + 1, w - 3, h - 3);

    x += 2;
    y += 2;
    w -= 4;
    h -= 4;

    // Map size in pixels; positions scale by w / mw, so with 64 tiles of 16 pixels and w 60, an
    // actor at x 512 lands at 30.
    int mw = this.cols * this.tileW;
    int mh = this.rows * this.tileH;
    int offset = dotSize / 2;

    // Mask 0xFF000000 draws the pixels as opaque RGB every frame; any other nonzero mask draws a
    // cached image with alpha; 0 draws no map pixels.
    if (layoutConfig[0] == -16777216) {
      g.drawRGB(this.minimapPixels, 0, w, x, y, w, h, false);
    }
    else if (layoutConfig[0] != 0) {
      if (minimapImage == null) {
        minimapImage = Image.createRGBImage(this.minimapPixels, w, h, true);
      }

      g.drawImage(minimapImage, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // The bar colour comes from layoutConfig[16 + colorIndex]; a configured bar width of 0 means
    // the full inner width.
    g.setColor(layoutConfig[(colorIndex + 16)]);
    g.fillRect(x - 1, y + h + 2, layoutConfig[14] == 0 ? this.miniWidth - 2 : layoutConfig[14], layoutConfig[15]);

    int count = GameWorld.allActors.size();

    for (int i = 0; i < count; i++) {
      Actor entity = (Actor)
        GameWorld.allActors.elementAt(i);

      int ex = entity.mover.getPosX() * w / mw;
      int ey = entity.mover.getPosY() * h / mh;

      // Marked actors without payload on this map get a square dot whose colour cycles with
      // blinkState[1].
      if ((entity.marked) && (entity.mover.getMapId() == this.mapData.mapId) && (entity.payload == null))
      {
        g.setColor(entity.colors[this.blinkState[1]]);
        g.fillRect(ex + x - offset, ey + y - offset, dotSize, dotSize);
      }

      // Actors with payload on this map draw an icon: payload[0] names a global sprite and
      // payload[1] is its frame, centred on the point.
      if ((entity.mover.getMapId() == this.mapData.mapId) && (entity.payload != null)) {
        Sprite sp = (Sprite)GameUtil.getGlobal(
          (String)entity.payload[0]);

        sp.drawTransformedAnchored(g, ((Integer)entity.payload[1]).intValue(), ex + x - offset, ey + y - offset, 0, Graphics.HCENTER | Graphics.VCENTER);
      }
    }

    int eCount = GameWorld.exits.size();

    for (int i = 0; i < eCount; i++) {
      Actor exit = (Actor)
        GameWorld.exits.elementAt(i);
      if (!exit.marked) {
        continue;
      }
      int ex = exit.mover.getPosX() * w / mw;
      int ey = exit.mover.getPosY() * h / mh;

      g.setColor(exit.colors[this.blinkState[1]]);
      g.fillRect(ex + x - offset, ey + y - offset, dotSize, dotSize);
    }
  }

  /**
   * Rebuilds the draw list and both target lists for a view at (viewX, viewY), sorts them, updates
   * captions and exit triggers, and steps the minimap blink.
   */
  public final void buildRenderCommands(int viewX, int viewY)
  {
    int rcIdx = 0;
    int nearbyIdx = 0;
    int pickIdx = 0;

    int visibleActors = 0;

    int pX = GameWorld.player.mover.getPosX();
    int pY = GameWorld.player.mover.getPosY();

    int vW = GameConfig.screenWidth;
    int vH = GameConfig.screenHeight;

    // The player is always the first record, keyed by its y, so it sorts among other things by
    // depth.
    this.renderCommands[(rcIdx++)] = 1;
    this.renderCommands[(rcIdx++)] = 0;
    this.renderCommands[(rcIdx++)] = (short)GameWorld.player.mover.getPosY();
    this.renderCommands[(rcIdx++)] = (short)GameWorld.player.mover.getPosX();

    // Exits are drawn only when their bounds meet the view, and become targets only within
    // pathLimit of the player, with an unbiased distance.
    for (int i = 0; i < GameWorld.exits.size(); i++) {
      ExitScreen exit = (ExitScreen)
        GameWorld.exits.elementAt(i);

      int[] rect = exit.mover.getWorldBounds();

      if (!GameUtil.rectsIntersect(
        rect[0], rect[1], rect[2], rect[3],
        viewX, viewY, vW, vH))
      {
        continue;
      }
      visibleActors++;

      this.renderCommands[(rcIdx++)] = 9;
      this.renderCommands[(rcIdx++)] = (short)i;
      this.renderCommands[(rcIdx++)] = (short)exit.mover.getPosY();

      this.renderCommands[(rcIdx++)] = (short)exit.mover.getPosX();

      // renderCommands[rcIdx - 1] is the x just written and [rcIdx - 2] the y.
      int dist = GameUtil.distance(this.renderCommands[(rcIdx - 1)], this.renderCommands[(rcIdx - 2)], pX, pY);

      if (dist > GameConfig.pathLimit) {
        continue;
      }
      this.nearbyTargets[(nearbyIdx++)] = 9;
      this.nearbyTargets[(nearbyIdx++)] = (short)i;

      this.nearbyTargets[(nearbyIdx++)] = (short)GameUtil.distance(this.renderCommands[(rcIdx - 1)], this.renderCommands[(rcIdx - 2)], pX, pY);
      this.nearbyTargets[(nearbyIdx++)] = 0;

      this.pickTargets[(pickIdx++)] = 9;
      this.pickTargets[(pickIdx++)] = (short)i;

      this.pickTargets[(pickIdx++)] = (short)GameUtil.distance(this.renderCommands[(rcIdx - 1)], this.renderCommands[(rcIdx - 2)], pX, pY);
      this.pickTargets[(pickIdx++)] = 0;
    }

    short[][] elem = null;
    int type = 3;

    int offset = 0;

    // Front layer keys are lowered by twice the map height so they sort ahead of everything, and
    // back layer keys are raised by the map height so they sort after; mid layer keys are plain y.
    for (int li = 0; li < 3; li++) {
      switch (li) {
      case 0:
        elem = this.mapData.frontLayer;
        type = 2;
        offset = -this.mapData.height << 1;
        break;
      case 1:
        elem = this.mapData.midLayer;
        type = 3;
        offset = 0;
        break;
      case 2:
        elem = this.mapData.backLayer;
        type = 4;
        offset = this.mapData.height;
      }

      int[] rect = new int[4];
      for (int i = 0; i < elem[0].length; i++) {
        int index = elem[0][i];
        // The shared sheet gives the sprite's bounds relative to its anchor, which is moved to the
        // sprite's world position before the view test.
        rect = npcSheet.getBounds(rect, index);

        rect[0] += elem[1][i];
        rect[1] += elem[2][i];

        if (!GameUtil.rectsIntersect(
          rect[0], rect[1], rect[2], rect[3],
          viewX, viewY, vW, vH)) {
          continue;
        }
        visibleActors++;

        this.renderCommands[(rcIdx++)] = (short)type;
        this.renderCommands[(rcIdx++)] = (short)i;
        this.renderCommands[(rcIdx++)] = (short)(elem[2][i] + offset);

        this.renderCommands[(rcIdx++)] = elem[1][i];
      }
    }

    int shownCharacters = 0;
    int[] rect = new int[4];
    // Only kinds 1, 3, 5 and 6 on the player's map id and map slot, inside the view, are listed.
    for (int i = 0; i < GameWorld.allActors.size(); i++) {
      Actor entity = (Actor)GameWorld.allActors.elementAt(i);

      switch (entity.kind) {
      case 1:
      case 3:
      case 5:
      case 6:
        rect = entity.mover.getHitBox(rect, false);

        if ((!GameUtil.rectsIntersect(
          rect[0], rect[1], rect[2], rect[3],
          viewX, viewY, vW, vH)) ||
          (entity.mover.getMapId() != this.mapData.mapId) ||
          (entity.mover.getMapSlot() != GameWorld.player.mover.getMapSlot()))
        {
          break;
        }
        // Characters past the first maxFlagged are flagged and dropped from all lists; the rest
        // are unflagged and listed as type 6.
        if (entity.kind == 1) {
          if (shownCharacters >= GameConfig.maxFlagged)
          {
            ((Character)entity).flagged = true;
            break;
          }

          ((Character)entity).flagged = false;
          shownCharacters++;
          this.renderCommands[(rcIdx++)] = 6;
        }
        else if (entity.kind == 6)
          this.renderCommands[(rcIdx++)] = 11;
        else {
          this.renderCommands[(rcIdx++)] = 5;
        }

        visibleActors++;

        this.renderCommands[(rcIdx++)] = (short)i;
        this.renderCommands[(rcIdx++)] = (short)entity.mover.getPosY();

        this.renderCommands[(rcIdx++)] = (short)entity.mover.getPosX();

        // Distance is to the player's position; beyond pathLimit the actor is drawn but not added
        // as a target.
        int dist = GameUtil.distance(this.renderCommands[(rcIdx - 1)], this.renderCommands[(rcIdx - 2)], pX, pY);

        if (dist > GameConfig.pathLimit) {
          break;
        }
        if (entity.kind == 1) {
          this.nearbyTargets[(nearbyIdx++)] = 6;
          this.pickTargets[(pickIdx++)] = 6;
        }
        else if (entity.kind == 6) {
          this.nearbyTargets[(nearbyIdx++)] = 11;
          this.pickTargets[(pickIdx++)] = 11;
        }
        else {
          this.nearbyTargets[(nearbyIdx++)] = 5;
          this.pickTargets[(pickIdx++)] = 5;
        }

        this.nearbyTargets[(nearbyIdx++)] = (short)i;

        this.pickTargets[(pickIdx++)] = (short)i;

        // Subtracting a bias lowers the sort key, so a larger bias moves that group of actors
        // toward the front; the nearby and pick lists use separate biases.
        if ((entity.kind == 3) || (entity.kind == 5)) {
          if (entity.ready) {
            this.nearbyTargets[(nearbyIdx++)] = (short)(dist - TargetSelector.nearbyReadyFixtureBias);
            this.pickTargets[(pickIdx++)] = (short)(dist - TargetSelector.pickReadyFixtureBias);
          }
          else
          {
            this.nearbyTargets[(nearbyIdx++)] = (short)(dist - TargetSelector.nearbyFixtureBias);
            this.pickTargets[(pickIdx++)] = (short)(dist - TargetSelector.pickFixtureBias);
          }
        }
        else if (entity.ready) {
          this.nearbyTargets[(nearbyIdx++)] = (short)(dist - TargetSelector.nearbyReadyBias);
          this.pickTargets[(pickIdx++)] = (short)(dist - TargetSelector.pickReadyBias);
        }
        else
        {
          // Not-ready actors whose typeId has no entityTable entry use the unknown bias, others
          // the known bias.
          if (GameWorld.entityTable.get(new Integer(entity.typeId)) == null) {
            this.nearbyTargets[(nearbyIdx++)] = (short)(dist - TargetSelector.nearbyUnknownBias);
            this.pickTargets[(pickIdx++)] = (short)(dist - TargetSelector.pickUnknownBias);
          }
          else
          {
            this.nearbyTargets[(nearbyIdx++)] = (short)(dist - TargetSelector.nearbyKnownBias);
            this.pickTargets[(pickIdx++)] = (short)(dist - TargetSelector.pickKnownBias);
          }
        }
        this.nearbyTargets[(nearbyIdx++)] = 0;

        this.pickTargets[(pickIdx++)] = 0;
        break;
      default:
        break;
      }
    }

    // Dynamic actors are drawn as type 10 but never become targets.
    for (int i = 0; i < GameWorld.dynamicActors.size(); i++) {
      Actor dyn = (Actor)
        GameWorld.dynamicActors.elementAt(i);

      rect = dyn.mover.getHitBox(rect, false);

      if (!GameUtil.rectsIntersect(
        rect[0], rect[1], rect[2], rect[3],
        viewX, viewY, vW, vH)) {
        continue;
      }
      this.renderCommands[(rcIdx++)] = 10;

      this.renderCommands[(rcIdx++)] = (short)i;
      this.renderCommands[(rcIdx++)] = (short)dyn.mover.getPosY();

      this.renderCommands[(rcIdx++)] = (short)dyn.mover.getPosX();
    }

    if (visibleActors == -1)
    {
      this.commandCount = (this.nearbyCount = 0);
    }
    else {
      // Counts are shorts used; each list is sorted by field 2 and then field 3, so draw records
      // order by key then x and target records by biased distance.
      this.commandCount = rcIdx;

      shellSortCommands(this.renderCommands, this.commandCount >> 2);

      this.nearbyCount = nearbyIdx;

      shellSortCommands(this.nearbyTargets, this.nearbyCount >> 2);

      this.pickCount = pickIdx;

      shellSortCommands(this.pickTargets, this.pickCount >> 2);
    }

    // Runs after sorting because it relies on nearest-first order.
    refreshObjects();

    if (minimapShown) { // advance the minimap blink frame
      // Every layoutConfig[1] ticks the blink frame advances and wraps at layoutConfig[2]; with
      // interval 5 and 2 frames the colour swaps every 5 ticks.
      if ((!this.unloaded) && (GameConfig.tickCount >= this.blinkState[0])) {
        this.blinkState[0] = (GameConfig.tickCount + layoutConfig[1]);
        this.blinkState[1] += 1;

        if (this.blinkState[1] >= layoutConfig[2])
          this.blinkState[1] = 0;
      }
    }
  }

  /**
   * Paints the map view at (viewX, viewY): tiles (from the cache when it exists), queued jobs, the
   * sorted scene, overlays and the minimap, leaving the clip at full screen.
   */
  public final void drawView(Graphics g, int viewX, int viewY)
  {
    {
      // When the map is smaller than the screen on an axis, drawing is clipped to where the map
      // lands, -viewX or -viewY, with the map size.
      int sX = 0;
      int sY = 0;
      int sW = screenWidth;
      int sH = screenHeight;

      if (screenWidth > this.mapData.width) {
        sX = -viewX;
        sW = this.mapData.width;
      }

      if (screenHeight > this.mapData.height) {
        sY = -viewY;
        sH = this.mapData.height;
      }

      g.setClip(sX, sY, sW, sH);
    }

    // Without a cache each visible tile is drawn directly; the +1 covers a partly visible last
    // column or row.
    if ((!this.cacheEnabled) || (this.cacheImage == null)) {
      int startX = viewX / this.tileW;
      int startY = viewY / this.tileH;

      if (startX < 0) {
        startX = 0;
      }
      if (startY < 0) {
        startY = 0;
      }

      int endX = Math.min(this.cols, (viewX + GameConfig.screenWidth) / this.tileW + 1);

      int endY = Math.min(this.rows, (viewY + GameConfig.screenHeight) / this.tileH + 1);

      for (int row = startY; row < endY; row++) {
        if ((row < 0) || (row >= this.rows))
          continue;
        Object data = null;
        if (this.mapData.layout == 0) {
          data = this.mapData.rows[row];
        }
        else {
          if (this.unloaded) {
            continue;
          }
          data = this.cellData[row];
        }

        for (int col = startX; col < endX; col++) {
          if ((col < 0) || (col >= this.cols)) {
            continue;
          }
          drawCell(g, col * this.tileW - viewX, row * this.tileH - viewY, col, data);
        }
      }

    }
    else
    {
      // The new tile window spans viewCols by viewRows tiles from the tile holding the view
      // origin.
      int newColStart = viewX / this.tileW;
      int newRowStart = viewY / this.tileH;
      int newColEnd = newColStart + this.viewCols - 1;
      int newRowEnd = newRowStart + this.viewRows - 1;

      // A dirty cache is cleared to black and fully redrawn, and the cached window is reset to the
      // new one.
      if (this.cacheDirty) {
        this.cacheDirty = false;
        this.cacheGraphics.setColor(0);
        this.cacheGraphics.fillRect(0, 0, this.cacheW, this.cacheH);
        redrawRegion(newColStart, newRowStart, newColEnd, newRowEnd);

        this.cachedColStart = newColStart;
        this.cachedColEnd = newColEnd;

        this.cachedRowStart = newRowStart;
        this.cachedRowEnd = newRowEnd;
      }

      // On a horizontal scroll only the newly exposed columns are drawn; with cached columns 10-25
      // and a new start of 12, columns 26-27 are drawn, and with a new start of 8, columns 8-9.
      if (this.cachedColStart != newColStart) {
        int startCol;
        int endCol;
        if (newColStart < this.cachedColStart) {
          startCol = newColStart;
          endCol = this.cachedColStart - 1;
          if (endCol > newColEnd) {
            endCol = newColEnd;
          }
        } else {
          startCol = this.cachedColEnd + 1;

          if (startCol < newColStart) {
            startCol = newColStart;
          }

          endCol = newColEnd;
        }

        // Columns are patched over the old rows and rows over the new columns, so a diagonal move
        // redraws both strips.
        redrawRegion(startCol, this.cachedRowStart, endCol, this.cachedRowEnd);

        this.cachedColStart = newColStart;
        this.cachedColEnd = newColEnd;
      }

      if (this.cachedRowStart != newRowStart) {
        int startRow;
        int endRow;
        if (newRowStart < this.cachedRowStart) {
          startRow = newRowStart;
          endRow = this.cachedRowStart - 1;
          if (endRow > newRowEnd) {
            endRow = newRowEnd;
          }
        } else {
          startRow = this.cachedRowEnd + 1;

          if (startRow < newRowStart) {
            startRow = newRowStart;
          }

          endRow = newRowEnd;
        }

        redrawRegion(this.cachedColStart, startRow, this.cachedColEnd, endRow);

        this.cachedRowStart = newRowStart;
        this.cachedRowEnd = newRowEnd;
      }

      // diffX is where the view's left edge falls in the wrapped cache; when the right edge's
      // position is not greater, the view crosses the seam and needs two pieces.
      int diffX = viewX % this.cacheW;
      int diffX2 = (viewX + GameConfig.screenWidth) % this.cacheW;
      int diffY = viewY % this.cacheH;
      int diffY2 = (viewY + GameConfig.screenHeight) % this.cacheH;

      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();

      // Example: cacheW 256, viewX 300, screen 240: diffX 44 and diffX2 28, so a 212-pixel piece
      // is drawn at the left and a 28-pixel piece after it.
      if (diffX2 > diffX)
      {
        if (diffY2 > diffY) {
          g.drawImage(this.cacheImage, -
            diffX + this.cacheOffsetX, -
            diffY + this.cacheOffsetY, 0);
        }
        else
        {
          // Crossing only the vertical seam: the top piece takes cacheH - diffY rows and the rest
          // comes from the cache top, drawn below it.
          g.clipRect(this.cacheOffsetX, this.cacheOffsetY,
            GameConfig.screenWidth, this.cacheH - diffY);

          g.drawImage(this.cacheImage, -
            diffX + this.cacheOffsetX, -
            diffY + this.cacheOffsetY, 0);

          g.setClip(clipX, clipY, clipW, clipH);
          g.clipRect(this.cacheOffsetX, this.cacheH - diffY + this.cacheOffsetY,
            GameConfig.screenWidth, diffY2);

          g.drawImage(this.cacheImage, -
            diffX + this.cacheOffsetX, this.cacheH -
            diffY + this.cacheOffsetY, 0);
        }
      }
      else if (diffY2 > diffY)
      {
        // Crossing only the horizontal seam: the left piece takes cacheW - diffX columns and the
        // rest comes from the cache's left edge.
        g.clipRect(this.cacheOffsetX, this.cacheOffsetY,
          this.cacheW - diffX, GameConfig.screenHeight);

        g.drawImage(this.cacheImage, -
          diffX + this.cacheOffsetX, -
          diffY + this.cacheOffsetY, 0);

        g.setClip(clipX, clipY, clipW, clipH);
        g.clipRect(this.cacheW - diffX + this.cacheOffsetX, this.cacheOffsetY,
          diffX2, GameConfig.screenHeight);

        g.drawImage(this.cacheImage, this.cacheW - diffX + this.cacheOffsetX, -diffY + this.cacheOffsetY, 0);
      }
      else
      {
        // Crossing both seams takes four blits, one per quadrant, restoring the saved clip before
        // each.
        g.clipRect(this.cacheOffsetX, this.cacheOffsetY, this.cacheW - diffX, this.cacheH - diffY);

        g.drawImage(this.cacheImage, -diffX + this.cacheOffsetX, -diffY + this.cacheOffsetY, 0);

        g.setClip(clipX, clipY, clipW, clipH);
        g.clipRect(this.cacheW - diffX + this.cacheOffsetX, this.cacheOffsetY, diffX2, this.cacheH - diffY);

        g.drawImage(this.cacheImage, this.cacheW - diffX + this.cacheOffsetX, -diffY + this.cacheOffsetY, 0);

        g.setClip(clipX, clipY, clipW, clipH);
        g.clipRect(this.cacheOffsetX, this.cacheH - diffY + this.cacheOffsetY, this.cacheW - diffX, diffY2);

        g.drawImage(this.cacheImage, -diffX + this.cacheOffsetX, this.cacheH - diffY + this.cacheOffsetY, 0);

        g.setClip(clipX, clipY, clipW, clipH);
        g.clipRect(this.cacheW - diffX + this.cacheOffsetX, this.cacheH - diffY + this.cacheOffsetY, diffX2, diffY2);

        g.drawImage(this.cacheImage, this.cacheW - diffX + this.cacheOffsetX, this.cacheH - diffY + this.cacheOffsetY, 0);
      }

      // When the screen exceeds the map, sprites on the map edge are drawn again under a
      // full-screen clip so parts beyond the map edge show.
      if ((GameConfig.screenWidth > this.mapData.width) || (GameConfig.screenHeight > this.mapData.height))
      {
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

        if ((this.lastViewX != viewX) || (this.lastViewY != viewY)) {
          this.lastViewX = viewX;
          this.lastViewY = viewY;
          collectOutOfView(this.mapData.frontLayer, frontEdgeSprites, viewX, viewY);
          collectOutOfView(this.mapData.midLayer, midEdgeSprites, viewX, viewY);
          collectOutOfView(this.mapData.backLayer, backEdgeSprites, viewX, viewY);
        }

        for (int i = 0; i < frontEdgeSprites.size(); i++) {
          int[] rect = (int[])frontEdgeSprites.elementAt(i);
          npcSheet.paintGroup(g, rect[0], rect[1], rect[2], rect[3]);
        }
        for (int i = 0; i < midEdgeSprites.size(); i++) {
          int[] rect = (int[])midEdgeSprites.elementAt(i);
          npcSheet.paintGroup(g, rect[0], rect[1], rect[2], rect[3]);
        }
        for (int i = 0; i < backEdgeSprites.size(); i++) {
          int[] rect = (int[])backEdgeSprites.elementAt(i);
          npcSheet.paintGroup(g, rect[0], rect[1], rect[2], rect[3]);
        }
      }

      g.setClip(clipX, clipY, clipW, clipH);
    }

    // Any exception ends the queue pass for this frame; the scene drawing below still runs.
    try
    {
      int size = drawQueue.keyList.size();

      for (int i = 0; i < size; i++) {
        ItemSlot job = (ItemSlot)
          drawQueue.valueAt(i);

        // Jobs without a bundle draw one sprite frame; others run a group animation at frame
        // tickCount % width; bad indexes are skipped.
        if (job.template == null) {
          if ((job.icon == null) || (job.index >= job.icon.getFrameCount()))
            continue;
          job.icon.drawTransformedAnchored(g, job.index, job.posX - viewX, job.posY - viewY, job.transform, job.anchor);
        }
        else
        {
          if (job.index >= job.template.groupStart.length) {
            continue;
          }
          int length = job.template.getWidth(job.index);

          job.template.paintGroup(g,
            job.index, GameConfig.tickCount % length, job.posX - viewX,
            job.posY - viewY);
        }
      }
    }
    catch (Exception e)
    {
    }

    short[][] elem = null;

    if (this.renderCommands != null) {
      // Dirty rectangles are collected in draw order, so a layer sprite sees only things painted
      // before it in the sorted list.
      this.dirtyRects.removeAllElements();

      Vector out = null;

      int[] rect = new int[4];
      for (int i = 0; i < this.commandCount; i += 4) {
        short type = this.renderCommands[i];
        short index = this.renderCommands[(i + 1)];
        switch (type) {
        case 1:
          GameWorld.player.paint(g, viewX, viewY);
          addDirtyRect(GameWorld.player.mover.getWorldBounds(), viewX, viewY);
          break;
        case 2:
        case 3:
        case 4: {
          switch (type) {
          case 2:
            elem = this.mapData.frontLayer;
            break;
          case 3:
            elem = this.mapData.midLayer;
            break;
          case 4:
            elem = this.mapData.backLayer;
            break;
          }

          // The sprite's world bounds, used both for dirty rects and for overlap with them.
          short tileId = elem[0][index];
          rect = npcSheet.getBounds(rect, tileId);
          rect[0] += elem[1][index];
          rect[1] += elem[2][index];

          // Animated sprites, or every sprite when there is no cache, are painted in full each
          // frame and mark their area dirty.
          if ((animateSprites) &&
            ((npcSheet.getWidth(tileId) > 1) || (!this.cacheEnabled)))
          {
            addDirtyRect(rect, viewX, viewY);
            drawAnimFrame(g, viewX, viewY, elem, index, true);
            break;
          }

          // Static front layer sprites are not redrawn: their keys sort first, so nothing has been
          // painted over their cached image yet.
          if (type != 2)
          {
            // sprites already in the cache are redrawn only where moving objects overlapped them
            rect[0] -= viewX;
            rect[1] -= viewY;

            out = new Vector();
            int count = this.dirtyRects.size();
            for (int j = 0; j < count; j++) {
              int[] dirty = (int[])this.dirtyRects.elementAt(j);
              if (GameUtil.rectsIntersect(rect[0], rect[1], rect[2], rect[3], dirty[0], dirty[1], dirty[2], dirty[3])) {
                out.addElement(dirty);
              }
            }
            if (out.size() == 0) {
              out = null;
            }

            if (out != null) {
              int last = out.size() - 1;
              for (int j = 0; j <= last; j++) {
                int[] dirty = (int[])out.elementAt(j);
                g.setClip(dirty[0], dirty[1], dirty[2], dirty[3]);
                // The sprite is repainted once per overlapping dirty rect; its frame advances only
                // on the last pass and only when animation is off.
                drawAnimFrame(g, viewX, viewY, elem, index, j == last && !animateSprites);
              }
              g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            }
          }

          break;
        }
        case 5:
        case 6:
        case 11: {
          Actor entity = (Actor)
            GameWorld.allActors.elementAt(index);
          entity.paint(g, viewX, viewY);
          addDirtyRect(entity.mover.getWorldBounds(), viewX, viewY);
          break;
        }
        case 9: {
          ExitScreen exit = (ExitScreen)
            GameWorld.exits.elementAt(index);
          exit.paint(g, viewX, viewY);
          addDirtyRect(exit.mover.getWorldBounds(), viewX, viewY);
          break;
        }
        case 10:
          if (index < GameWorld.dynamicActors.size()) {
            Actor dyn = (Actor)
              GameWorld.dynamicActors.elementAt(index);
            dyn.paint(g, viewX, viewY);
            addDirtyRect(dyn.mover.getWorldBounds(), viewX, viewY);
          }
          break;
        default:
          break;
        }
      }
    }

    // Overlays are drawn over the scene, and the minimap over both, with its right edge at
    // layoutConfig[12].
    flushOverlays(g);

    if (minimapShown) {
      drawMinimap(g,
        layoutConfig[12] - this.miniWidth,
        layoutConfig[13]);
    }
    g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
  }

  /**
   * Queues text for this frame only; front items go to the list drawn last.
   */
  public final void addText(String text, int x, int y, int color, int outlineColor, int anchor, boolean outlined, boolean front)
  {
    DrawItem d = new DrawItem();
    d.kind = 0;
    d.payload = text;
    d.posX = x;
    d.posY = y;
    d.color = color;
    d.outlineColor = outlineColor;
    d.anchor = anchor;
    d.outlined = outlined;

    if (front)
      this.topOverlays.addElement(d);
    else
      this.overlays.addElement(d);
  }

  /**
   * The frame is carried in the item's color field.
   */
  public final void addImage(Sprite sprite, int frame, int x, int y, int anchor, boolean front)
  {
    DrawItem d = new DrawItem();
    d.kind = 3;
    d.payload = sprite;
    d.posX = x;
    d.posY = y;
    d.color = frame;
    d.anchor = anchor;

    if (front)
      this.topOverlays.addElement(d);
    else
      this.overlays.addElement(d);
  }

  /**
   * Icons always go in the back overlay list.
   */
  public final void addIcon(RenderItem icon, int x, int y)
  {
    DrawItem d = new DrawItem();
    d.kind = 1;
    d.payload = icon;
    d.posX = x;
    d.posY = y;

    this.overlays.addElement(d);
  }

  public final void addAnimation(SpriteAnimation anim, int x, int y, boolean front)
  {
    DrawItem d = new DrawItem();
    d.kind = 2;
    d.payload = anim;
    d.posX = x;
    d.posY = y;

    if (front)
      this.topOverlays.addElement(d);
    else
      this.overlays.addElement(d);
  }

  public final void addMenu(String[] items, int x, int y, boolean front)
  {
    TextBoxItem m = new TextBoxItem(items, x, y);

    if (front)
      this.topOverlays.addElement(m);
    else
      this.overlays.addElement(m);
  }

  /**
   * Draws the back list and then the top list, clearing each, so callers must re-add items every
   * frame.
   */
  private void flushOverlays(Graphics g) {
    int count = this.overlays.size();

    for (int i = 0; i < count; i++) {
      DrawItem d = (DrawItem)
        this.overlays.elementAt(i);
      d.draw(g);
    }

    this.overlays.removeAllElements();

    count = this.topOverlays.size();

    for (int i = 0; i < count; i++) {
      DrawItem d = (DrawItem)
        this.topOverlays.elementAt(i);
      d.draw(g);
    }

    this.topOverlays.removeAllElements();
  }

  /**
   * Turns a world rectangle into a screen rectangle padded 8 pixels on every side, writing into
   * the given array; world (100, 50, 16, 24) at view (80, 40) becomes (12, 2, 32, 40).
   */
  private void addDirtyRect(int[] dirty, int x, int y)
  {
    dirty[0] -= x + 8;
    dirty[1] -= y + 8;
    dirty[2] += 16;
    dirty[3] += 16;

    // Each existing rect that intersects is grown to the union; the new rect is added too.
    int count = this.dirtyRects.size();
    for (int i = 0; i < count; ) {
      int[] rect = (int[])this.dirtyRects
        .elementAt(i);

      if (GameUtil.rectsIntersect(rect[0], rect[1], rect[2], rect[3], dirty[0], dirty[1], dirty[2], dirty[3]))
      {
        GameUtil.unionRect(rect, dirty);
      }
      i++;
    }

    // A copy is stored because the caller's array was written in place.
    int[] nd = new int[4];
    System.arraycopy(dirty, 0, nd, 0, 4);
    this.dirtyRects.addElement(nd);
  }

  /**
   * Sorts count records of four shorts in place by field 2, then field 3, using insertion passes
   * over shrinking gaps.
   */
  private static void shellSortCommands(short[] data, int count)
  {
    short[] row = new short[4];

    int k;
    int idx = 7;
    int i = 0;

    // The search starts at index 7 and stops at the first gap above count / 9; with count 50 that
    // is gap 701, so gaps 701 down to 1 run and the larger ones pass without moves.
    for (; idx < 17; idx++)
    {
      if (shellGaps[idx] > count / 9) {
        break;
      }
    }
    for (; idx >= 0; idx--) {
      k = shellGaps[idx];
      for (int p = k; p < count; p++)
      {
        System.arraycopy(data, p << 2, row, 0, 4);

        i = p - k;
        int d = 0;

        // Records with a larger key are shifted up by one gap until one not greater is found; the
        // saved row then goes into the freed slot.
        while (i >= 0) {
          if (data[(i << 2) + 2] - row[2] == 0)
          {
            d = data[(i << 2) + 3] - row[3];
          }
          else d = data[(i << 2) + 2] - row[2];

          if (d <= 0) {
            break;
          }
          System.arraycopy(data, i << 2, data, i + k << 2, 4);

          i -= k;
        }

        System.arraycopy(row, 0, data,
          i + k << 2, 4);
      }
    }
  }

  /**
   * Draws a layer sprite at its current frame, read from row 3; in update mode the frame advances
   * on even ticks and wraps at the sheet's frame count.
   */
  private static void drawAnimFrame(Graphics g, int viewX, int viewY, short[][] elem, int index, boolean updateMode) {
    short tileId = elem[0][index];
    int dx = elem[1][index] - viewX;
    int dy = elem[2][index] - viewY;
    int frame = elem[3][index];

    npcSheet.paintGroup(g, tileId,
      frame, dx, dy);

    // Example: 3 frames, frame 2, even tick: it becomes 3 and wraps to 0.
    if (updateMode) {
      if ((GameConfig.tickCount & 0x1) == 0)
        frame++;
      if (frame >= npcSheet.getWidth(tileId))
        frame = 0;
      elem[3][index] = (short)frame;
    }
  }

  /**
   * Drops the layout 1 cells and minimap buffers; blockGrid is kept, so collision and path search
   * keep working.
   */
  public final void unload() {
    if (this.unloaded) {
      return;
    }

    this.unloaded = true;
    this.cellData = null;
    this.minimapPixels = null;
    this.blinkState = null;
    System.gc();
  }

  /**
   * Rebuilds what unload dropped: layout 1 cells (seeded from mapData.seed again) and the minimap,
   * then forces a full cache redraw.
   */
  public final void ensureLoaded() {
    if (!this.unloaded) {
      return;
    }
    System.gc();

    switch (this.mapData.layout) {
    case 1:
      buildCellData();
      break;
    default:
      break;
    }

    computeScale();

    this.unloaded = false;
    this.cacheDirty = true;
  }

  /**
   * Builds packed layout 1 cells: the base layer fills every cell, then each other layer adds
   * tiles chosen from a neighbourhood mask around its cells.
   */
  private void buildCellData()
  {
    int rows = mapData.rows.length;
    int cols = mapData.rows[0].length;

    int[][] data = new int[rows][cols];

    // Base layer cells are picked with the full mask 15 and put in the top slot; a pick of -1
    // leaves the cell empty.
    if (mapData.baseLayer != -1)
    {
      RandomGen rng = new RandomGen(mapData.seed);
      WeightedSelector selector = layers[mapData.baseLayer];

      selector.buildGroups();

      for (int r = 0; r < rows; r++) {
        for (int c = 0; c < cols; c++)
        {
          int[] match = selector.pick(rng, 15);

          if (match[0] == -1)
            continue;
          data[r][c] = (Tileset.pack(mapData.baseLayer,
            match[0], match[1]) << 22);
        }
      }
    }

    // Each layer starts a fresh generator from the same seed.
    for (int i = 0; i < layers.length; i++) {
      if (i == mapData.baseLayer)
      {
        continue;
      }
      RandomGen rng = new RandomGen(mapData.seed);
      byte[][] grid = mapData.rows;
      int width = grid[0].length;
      int height = grid.length;

      // The mask is padded by one cell on each side so the 3x3 stamp never leaves the array; cell
      // (r, c) reads mask[r + 1][c + 1].
      byte[][] mask = new byte[height + 2][width + 2];

      // Stamp values: 15 at the centre, 3 above, 12 below, 5 left, 10 right and 1, 2, 4, 8 at the
      // diagonals; overlapping stamps OR together.
      byte[][] pattern = new byte[3][3];
      for (int r = 0; r < 3; r++) {
        for (int c = 0; c < 3; c++) {
          if (r == 0) {
            if (c == 0) {
              pattern[r][c] = 1;
            } else if (c == 2) {
              pattern[r][c] = 2;
            } else {
              pattern[r][c] = 3;
            }
          }
          else if (r == 2) {
            if (c == 0) {
              pattern[r][c] = 4;
            } else if (c == 2) {
              pattern[r][c] = 8;
            }
            else {
              pattern[r][c] = 12;
            }
          }
          else if (c == 0) {
            pattern[r][c] = 5;
          } else if (c == 2) {
            pattern[r][c] = 10;

          }
          else
          {
            pattern[r][c] = 15;
          }
        }
      }
      for (int r = 0; r < height; r++) {
        for (int c = 0; c < width; c++) {
          if (grid[r][c] == i)
          {
            mask[r][c] |= pattern[0][0];
            mask[r][(c + 1)] |= pattern[0][1];
            mask[r][(c + 2)] |= pattern[0][2];

            mask[(r + 1)][c] |= pattern[1][0];
            mask[(r + 1)][(c + 1)] |= pattern[1][1];
            mask[(r + 1)][(c + 2)] |= pattern[1][2];

            mask[(r + 2)][c] |= pattern[2][0];
            mask[(r + 2)][(c + 1)] |= pattern[2][1];
            mask[(r + 2)][(c + 2)] |= pattern[2][2];
          }
        }
      }

      WeightedSelector selector = layers[i];
      selector.buildGroups();

      for (int r = 0; r < rows; r++) {
        for (int c = 0; c < cols; c++)
        {
          // The selector picks a tile fitting the mask value; -1 means no tile fits and the cell
          // is unchanged.
          int[] match = selector.pick(rng, mask[(r + 1)][(c + 1)]);

          if (match[0] == -1) continue;
          // A full mask replaces the whole cell with this layer's tile in the top slot.
          if (mask[(r + 1)][(c + 1)] == 15)
          {
            data[r][c] = (Tileset.pack(i, match[0], match[1]) << 22);
          }
          else
          {
            // Partial tiles stack: top slot in bits 22-31, middle in 11-21, bottom in 0-10; with
            // both upper slots used the bottom slot is replaced.
            int existing = data[r][c];
            int firstSlot = existing >> 22 & 0x3FF;
            int secondSlot = existing >> 11 & 0x7FF;
            int packed = Tileset.pack(i, match[0], match[1]);

            if (firstSlot == 0)
              data[r][c] = (packed << 22);
            else if (secondSlot == 0)
              data[r][c] = (firstSlot << 22 | packed << 11);
            else
              data[r][c] = (firstSlot << 22 | secondSlot << 11 | packed);
          }
        }
      }
      // Drops the groups built by buildGroups; they are rebuilt on the next build.
      selector.groupIndices = null;
    }
    this.cellData = data;
  }

  /**
   * Loads tile data for the map's layout, the shared sheet if pending, collision shapes and exits,
   * then sizes the buffers, builds blockGrid and creates the cache; exceptions are printed.
   */
  private void loadResources() {
    try {
      // Layout 0 reads one tile sheet and tile table; layout 1 reads one selector per layer and
      // the layer flags, then builds the cells.
      switch (this.mapData.layout) {
      case 0:
        this.tileW = this.mapData.context.tileWidth;
        this.tileH = this.mapData.context.tileHeight;

        Sprite tileSet = new Sprite(this.mapData.context.getEntry("/tile.pip"));

        tileSet.source = "tile.pip";
        this.tileSet = tileSet;
        this.tileInfo = AppContext.parseTileInfo(this.mapData.context.getEntry("/tile.ts"));

        break;
      case 1:
        this.tileW = this.mapData.context.altTileWidth;
        this.tileH = this.mapData.context.altTileHeight;
        WeightedSelector[] layers = new WeightedSelector[this.mapData.context.layerCount];

        for (int i = 0; i < layers.length; i++) {
          layers[i] =
            new WeightedSelector(this.mapData.context
            .getEntry(new StringBuffer().append("/l").append(i).append(".ldf").toString()));
        }
        this.layers = layers;

        this.layerTileFlags = this.mapData.context.loadLayerFlags();
        buildCellData();
        break;
      default:
        break;
      }

      // Set before computeScale so later calls on this map don't skip cell data.
      this.unloaded = false;

      if (npcSheetPending) {
        npcSheet = null;
        System.gc();
        npcSheet = AppContext.parseNpcSheet(this.mapData.context
          .getEntry("/npc.anp"));
        npcSheetPending = false;
      }
      // Needed before buildBlockGrid, which adds front and mid sprite shapes.
      this.collisionShapes = this.mapData.context.loadCollisionShapes();

      this.cols = this.mapData.rows[0].length;
      this.rows = this.mapData.rows.length;

      computeScale();

      // Buffer sizes are records * 4 with 100 spare records. commandCount and nearbyCount hold
      // capacities here until the first buildRenderCommands.
      this.commandCount = 4 * (this.mapData.exitIds.length + this.mapData.frontLayer[0].length + this.mapData.midLayer[0].length + this.mapData.backLayer[0].length + 100);

      this.renderCommands = new short[this.commandCount];

      this.nearbyCount = (4 * (this.mapData.exitIds.length + 100));
      this.nearbyTargets = new short[this.nearbyCount];

      this.pickCount = this.nearbyCount;
      this.pickTargets = new short[this.pickCount];

      // Exits are rebuilt from the map tables; each exit's position in the list is the index used
      // in draw and target records.
      GameWorld.exits.removeAllElements();

      for (int i = 0; i < this.mapData.exitIds.length; i++) {
        ExitScreen exit = ExitScreen.create(this.mapData.exitNames[i], this.mapData.exitX[i], this.mapData.exitY[i], i);

        GameWorld.exits.addElement(exit);
      }

      // Half tiles must be set before buildBlockGrid and the sweep and path code use them.
      this.cellW = (this.tileW >> 1);

      this.cellH = (this.tileH >> 1);

      this.subCols = (this.cols << 1);
      this.subRows = (this.rows << 1);

      buildBlockGrid();

      // Example: screen 240 and tile 16 give 16 columns; screen 180 gives 11 + 1, plus 1 for the
      // remainder, so 13.
      if (this.cacheEnabled) {
        this.viewCols = (GameConfig.screenWidth / this.tileW + 1);
        this.viewRows = (GameConfig.screenHeight / this.tileH + 1);

        if (GameConfig.screenWidth % this.tileW != 0) {
          this.viewCols += 1;
        }
        if (GameConfig.screenHeight % this.tileH != 0) {
          this.viewRows += 1;
        }

        this.cacheW = (this.viewCols * this.tileW);
        this.cacheH = (this.viewRows * this.tileH);

        this.cacheImage = null;

        this.cacheImage = Image.createImage(this.cacheW,
          this.cacheH);

        this.cacheGraphics = this.cacheImage.getGraphics();
        this.cacheDirty = true;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Marks a sub-cell blocked when its tile is flagged blocking, or when any front or mid layer
   * collision rectangle covers it.
   */
  private void buildBlockGrid()
  {
    // One spare byte per row keeps byte (c >> 3) in range when subCols is a multiple of 8.
    this.blockGrid = new byte[this.subRows][(this.subCols >> 3) + 1];

    for (int r = 0; r < this.rows; r++)
    {
      int[] row = null;
      if (this.mapData.layout == 1) {
        row = this.cellData[r];
      }
      for (int c = 0; c < this.cols; c++) {
        int subCol = c << 1;
        int subRow = r << 1;
        int tile = 0;
        boolean block = true;

        // Layout 1 tests the lowest filled slot (bottom, else middle, else top), which is the last
        // tile stacked; an empty cell gives index -1 and does not block.
        if (this.mapData.layout == 1) {
          tile = row[c];
          int layerId = -1;

          if ((tile & 0x7FF) != 0) {
            layerId = tile >> 7 & 0xF;
            tile = (tile & 0x1F) - 1;
          } else if ((tile & 0x3FF800) != 0) {
            layerId = tile >> 18 & 0xF;
            tile = (tile >> 11 & 0x1F) - 1;
          }
          else {
            layerId = tile >> 29 & 0x7;
            tile = (tile >> 22 & 0x1F) - 1;
          }

          // A blocking tile marks its four sub-cells.
          block = tile >= 0 && (this.layerTileFlags[layerId][tile] & 0x1) == 1;
        }
        else {
          block = (this.tileInfo[1][(this.mapData.rows[r][c] & 0xFF)] & 0x1) == 1;
        }

        if (!block) continue;
        for (int r2 = 0; r2 < 2; r2++) {
          for (int c2 = 0; c2 < 2; c2++) {
            int bitIndex = subCol + c2 & 0x7;
            int byteIndex = subCol + c2 >> 3;
            // Both blocked sub-cells of each of the two rows are marked.
            this.blockGrid[(subRow + r2)][byteIndex] = ((byte)(this.blockGrid[(subRow + r2)][byteIndex] | 1 << bitIndex));
          }
        }
      }

    }

    // Collision rectangles of front and mid layer sprites mark every sub-cell they touch, clamped
    // to the grid.
    int[] rect = new int[4];
    for (int i = 0; i < 2; i++) {
      short[][] layer = null;

      if (i == 0)
        layer = this.mapData.frontLayer;
      else {
        layer = this.mapData.midLayer;
      }
      for (int j = 0; j < layer[0].length; j++) {
        int tileId = layer[0][j];

        int shapeCount = this.collisionShapes[tileId].length >> 1;

        int maxCol = this.subCols - 1;
        int maxRow = this.subRows - 1;

        for (int k = 0; k < shapeCount; k++) {
          rect[0] = (layer[1][j] + (this.collisionShapes[tileId][(k << 1)] >> 16));
          rect[1] = (layer[2][j] + (short)this.collisionShapes[tileId][(k << 1)]);
          rect[2] = (this.collisionShapes[tileId][((k << 1) + 1)] >> 16);
          rect[3] = (this.collisionShapes[tileId][((k << 1) + 1)] & 0xFFFF);

          // With cellW 8, a shape at x 20 width 10 covers sub-columns 2 through 3.
          int startCol = rect[0] / this.cellW;
          int startRow = rect[1] / this.cellH;
          int endCol = (rect[0] + rect[2]) / this.cellW;
          int endRow = (rect[1] + rect[3]) / this.cellH;

          startCol = Math.max(0, startCol);
          startRow = Math.max(0, startRow);
          endCol = Math.max(0, endCol);
          endRow = Math.max(0, endRow);

          startCol = Math.min(maxCol, startCol);
          startRow = Math.min(maxRow, startRow);

          endCol = Math.min(maxCol, endCol);
          endRow = Math.min(maxRow, endRow);

          for (int r = startRow; r <= endRow; r++) {
            for (int c = startCol; c <= endCol; c++) {
              int bitIndex = c & 0x7;
              int byteIndex = c >> 3;

              if (((this.blockGrid[r][byteIndex] >> bitIndex & 0x1) == 1))
              {
                continue;
              }

              this.blockGrid[r][byteIndex] = ((byte)(this.blockGrid[r][byteIndex] | 1 << bitIndex));
            }
          }
        }
      }
    }
  }

  /**
   * Returns a new {width, height} array including the border.
   */
  public final int[] getMinimapSize() {
    int[] size = new int[2];
    size[0] = this.miniWidth;
    size[1] = this.miniHeight;
    return size;
  }

  /**
   * Sizes the minimap from the map's larger pixel side and, when layoutConfig[0] is nonzero,
   * renders its pixels from tile flags.
   */
  public final void computeScale()
  {
    // layoutConfig[7] is the default; each range packs an inclusive low bound in the high 16 bits
    // and an exclusive high bound in the low 16, and later matching ranges win.
    int scale = layoutConfig[7];

    int maxDim = this.mapData.width > this.mapData.height ? this.mapData.width : this.mapData.height;

    if ((maxDim >= layoutConfig[6] >> 16) &&
      (maxDim < (layoutConfig[6] & 0xFFFF))) {
      scale = layoutConfig[7];
    }
    if ((maxDim >= layoutConfig[8] >> 16) &&
      (maxDim < (layoutConfig[8] & 0xFFFF))) {
      scale = layoutConfig[9];
    }
    if ((maxDim >= layoutConfig[10] >> 16) &&
      (maxDim < (layoutConfig[10] & 0xFFFF))) {
      scale = layoutConfig[11];
    }

    int alphaMask = layoutConfig[0];

    // Scale is a percentage of tiles; 80 columns at scale 75 give 60 pixels, then 64 with the
    // border.
    this.miniWidth = (this.cols * scale / 100);
    this.miniHeight = (this.rows * scale / 100);

    this.blinkState = new int[2];

    // Each minimap pixel samples the tile at pixel * 100 / scale, clamped to the last row or
    // column.
    if (alphaMask != 0) {
      int mw = this.miniWidth;
      int mh = this.miniHeight;
      this.minimapPixels = new int[mw * mh];
      minimapImage = null;

      for (int y = 0; y < mh; y++) {
        int tileY = y * 100 / scale;
        tileY = Math.min(tileY, this.rows - 1);

        int[] cells = null;
        if (this.mapData.layout == 1) {
          Object row = this.cellData[tileY];
          if ((row instanceof int[]))
            cells = this.cellData[tileY];
        }
        for (int x = 0; x < mw; x++) {
          int tileX = x * 100 / scale;
          tileX = Math.min(tileX, this.cols - 1);

          int layerId = 0;
          byte flags = 0;

          // Layout 1 takes flags from the same lowest filled slot that buildBlockGrid uses; empty
          // cells give flags 0.
          if (this.mapData.layout == 1) {
            int cell = cells[tileX];

            if ((cell & 0x7FF) != 0) {
              layerId = cell >> 7 & 0xF;
              cell = (cell & 0x1F) - 1;
            } else if ((cell & 0x3FF800) != 0) {
              layerId = cell >> 18 & 0xF;
              cell = (cell >> 11 & 0x1F) - 1;
            }
            else {
              layerId = cell >> 29 & 0x7;
              cell = (cell >> 22 & 0x1F) - 1;
            }

            flags = cell < 0 ? 0 : this.layerTileFlags[layerId][cell];

          }
          else
          {
            flags = this.tileInfo[1][(this.mapData.rows[tileY][tileX] & 0xFF)];
          }

          // Bits 1-5 of the flags select the colour, and the alpha mask is ORed in.
          int colorIdx = flags >> 1 & 0x1F;

          int color = colorTable[colorIdx] | alphaMask;
          this.minimapPixels[(y * mw + x)] = color;
        }
      }

    }

    this.miniWidth += 4;
    this.miniHeight += 4;
    // blinkState is replaced here, which restarts the blink timer and frame.
    this.blinkState = new int[4];
  }

  /**
   * Lists layer sprites whose bounds touch or cross any map edge, converted to screen positions
   * for the given view.
   */
  private void collectOutOfView(short[][] elem, Vector out, int viewX, int viewY)
  {
    out.removeAllElements();

    int mW = this.mapData.width;
    int mH = this.mapData.height;

    int vX = -viewX;
    int vY = -viewY;
    int[] rect = new int[4];

    for (int j = 0; j < elem[0].length; j++) {
      short tileId = elem[0][j];

      rect = npcSheet.getBounds(rect, tileId);

      rect[0] += elem[1][j];
      rect[1] += elem[2][j];

      // Uses <= and >=, so a sprite exactly on an edge counts too.
      if ((rect[0] <= 0) || (rect[0] + rect[2] >= mW) ||
        (rect[1] <= 0) || (rect[1] + rect[3] >= mH))
      {
        // Record: sprite id, frame 0, screen x, screen y.
        out.addElement(new int[] { tileId, 0, elem[1][j] + vX, elem[2][j] + vY });
      }
    }
  }

  /**
   * Groups redrawn cache cells into rectangles of eight ints: cache x, y, w, h, then the world
   * origin (col * tileW, row * tileH) and world w, h; w and h here are the column and row.
   */
  private void mergeDirtyRect(Vector src, int x, int y, int w, int h)
  {
    int size = src.size();
    boolean exists = false;

    int[] rect = null;
    // A cell already covered by a grouped rectangle adds nothing.
    for (int i = 0; i < size; i++) {
      rect = (int[])src.elementAt(i);
      if (GameUtil.rectsIntersect(rect[0], rect[1], rect[2], rect[3], x, y, this.tileW, this.tileH))
      {
        exists = true; break;
      }
    }
    if (exists) {
      return;
    }

    // Extends the first rectangle ending right at x and starting no lower, else one ending right
    // at y and starting no further right; cache and world sizes grow together.
    boolean merged = false;
    for (int i = 0; i < size; i++) {
      rect = (int[])src.elementAt(i);
      if ((rect[0] + rect[2] == x) && (rect[1] <= y)) {
        rect[2] += this.tileW;
        rect[6] += this.tileW;
        merged = true;
      }
      else if ((rect[1] + rect[3] == y) && (rect[0] <= x)) {
        rect[3] += this.tileH;
        rect[7] += this.tileH;
        merged = true;
      }if (merged)
        break;
    }
    if (!merged)
      src.addElement(new int[] { x, y, this.tileW, this.tileH, w * this.tileW, h * this.tileH, this.tileW, this.tileH });
  }

  /**
   * Draws the tiles of the given window into the wrapped cache, then repaints static layer sprites
   * over each grouped region so the cache matches the scene.
   */
  private void redrawRegion(int colStart, int rowStart, int colEnd, int rowEnd)
  {
    Vector regions = new Vector();

    for (int row = rowStart; row <= rowEnd; row++) {
      if ((row < 0) || (row >= this.rows))
        continue;
      Object data;
      if (this.mapData.layout == 0) {
        data = this.mapData.rows[row];
      }
      else {
        if (this.unloaded) {
          continue;
        }
        data = this.cellData[row];
      }

      // the cache image wraps around, so cells land in it modulo its size
      int cy = row % this.viewRows * this.tileH;
      for (int col = colStart; col <= colEnd; col++) {
        if ((col < 0) || (col >= this.cols)) {
          continue;
        }
        int cx = col % this.viewCols * this.tileW;
        drawCell(this.cacheGraphics, cx, cy, col, data);
        mergeDirtyRect(regions, cx, cy, col, row);
      }
    }

    // Layers are drawn front, mid, back, so within the cache back sprites cover mid ones and mid
    // cover front, as in the sorted draw order.
    int[] rect = new int[4];
    for (int i = 0; i < regions.size(); i++) {
      int[] region = (int[])regions.elementAt(i);
      drawLayerClipped(this.cacheGraphics, this.mapData.frontLayer, region[4], region[5], region[6], region[7], region[0] - region[4], region[1] - region[5], rect);
      drawLayerClipped(this.cacheGraphics, this.mapData.midLayer, region[4], region[5], region[6], region[7], region[0] - region[4], region[1] - region[5], rect);
      drawLayerClipped(this.cacheGraphics, this.mapData.backLayer, region[4], region[5], region[6], region[7], region[0] - region[4], region[1] - region[5], rect);
    }
  }

  /**
   * Draws static sprites (or all sprites when animation is off) of one layer at frame 0; (x, y, w,
   * h) is a world rectangle and the offset moves world positions into the target.
   */
  private void drawLayerClipped(Graphics g, short[][] elem, int x, int y, int w, int h, int offsetX, int offsetY, int[] rect)
  {
    g.setClip(x + offsetX, y + offsetY, w, h);

    for (int i = 0; i < elem[0].length; i++) {
      short tileId = elem[0][i];
      // Animated sprites are left out of the cache because drawView repaints them each frame.
      if ((npcSheet.getWidth(tileId) <= 1) || (!animateSprites)) {
        rect = npcSheet.getBounds(rect, tileId);
        rect[0] += elem[1][i];
        rect[1] += elem[2][i];

        // The overlap test is in world coordinates; the clip set above limits the paint to the
        // region.
        if (GameUtil.rectsIntersect(rect[0], rect[1], rect[2], rect[3], x, y, w, h)) {
          npcSheet.paintGroup(g, tileId, 0, elem[1][i] + offsetX, elem[2][i] + offsetY);
        }
      }
    }

    if (this.cacheEnabled) {
      g.setClip(0, 0, this.cacheW, this.cacheH);
      return;
    }
    g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
  }

  /**
   * Paints one tile cell at (x, y): layout 0 from tileSet, layout 1 from the packed cell.
   */
  private void drawCell(Graphics g, int x, int y, int col, Object data)
  {
    switch (this.mapData.layout) {
    case 0: {
      byte[] row = (byte[])data;
      // Frame and transform come from the tile table, transform from flag bits 6-7.
      int frame = this.tileInfo[0][(row[col] & 0xFF)] & 0xFF;
      int transform = this.tileInfo[1][(row[col] & 0xFF)] >> 6 & 0x3;
      this.tileSet.drawTransformed(g, frame, x, y, transform);
      return;
    }
    case 1: {
      if (this.unloaded) {
        return;
      }
      // a cell stacks up to three tiles, each packed as layer, transform and tile index + 1
      int cell = ((int[])data)[col];
      // A cell with an empty top slot draws nothing; otherwise slots draw top, then middle, then
      // bottom, so later ones paint over earlier ones.
      if ((cell & ~0x3FFFFF) != 0) {
        this.layers[(cell >> 29 & 0x7)].drawTransformed(g, (cell >> 22 & 0x1F) - 1, x, y, cell >> 27 & 0x3);
        if ((cell & 0x3FF800) != 0) {
          this.layers[(cell >> 18 & 0xF)].drawTransformed(g, (cell >> 11 & 0x1F) - 1, x, y, cell >> 16 & 0x3);
          if ((cell & 0x7FF) != 0) {
            this.layers[(cell >> 7 & 0xF)].drawTransformed(g, (cell & 0x1F) - 1, x, y, cell >> 5 & 0x3);
          }
        }
      }
      break;
    }
    default:
      break;
    }
  }

  /**
   * Searches the sub-cell grid from (sx, sy) to (ex, ey) and returns turn points with straight
   * runs merged, excluding the start; null for out of range, equal ends, a blocked goal or no
   * route.
   */
  public final short[][] findPath(int sx, int sy, int ex, int ey, int lineMode)
  {
    if ((sx < 0) || (sx >= this.subCols) || (sy < 0) || (sy >= this.subRows) ||
      (ex < 0) || (ex >= this.subCols) || (ey < 0) || (ey >= this.subRows))
    {
      return null;
    }
    if ((sx == ex) && (sy == ey)) {
      return null;
    }
    if (((this.blockGrid[ey][(ex >> 3)] >> (ex & 0x7) & 0x1) != 0))
    {
      return null;
    }

    // grid holds step cost plus one (the start is 1), 0 for unseen and -1 for blocked cells.
    short[][] grid = new short[this.subRows][this.subCols];
    // Circular queue of (subRows + subCols) * 16 entries; each entry packs x in the high byte and
    // y in the low, so coordinates must stay within 0..255.
    int queueSize = this.subRows + this.subCols << 4;
    short[] queue = new short[queueSize];

    int front = 0;
    int back = 1;
    int cx = sx;
    int cy = sy;
    grid[cy][cx] = 1;
    queue[front] = ((short)(sx << 8 | sy));

    boolean found = false;
    // Ends when the goal is dequeued or the queue empties; a cell is requeued whenever a cheaper
    // cost reaches it.
    while (front != back) {
      cx = queue[front] >> 8 & 0xFF;
      cy = queue[front] & 0xFF;
      short cellCost = grid[cy][cx];

      if (++front >= queueSize)
        front = 0;
      if ((cx == ex) && (cy == ey)) {
        found = true; break;
      }

      for (int i = 0; i < 8; i++)
      {
        byte[] offset = neighborOffsets[i];
        int nx = cx + offset[0];
        int ny = cy + offset[1];
        byte cost = offset[2];

        if ((nx < 0) || (nx >= this.subCols) ||
          (ny < 0) || (ny >= this.subRows))
        {
          continue;
        }
        short val = grid[ny][nx];

        // Blocked cells are marked -1 on first sight and never entered.
        if ((val == 0) || (val > cellCost + cost)) {
          if ((val == 0) &&
            (((this.blockGrid[ny][(nx >> 3)] >> (nx & 0x7) & 0x1) != 0)))
          {
            grid[ny][nx] = -1;
            continue;
          }

          grid[ny][nx] = ((short)(cellCost + cost));

          // Neighbours not moving away from the goal on either axis go to the front to be explored
          // next; others go to the back.
          if (((ny - cy) * (ey - cy) >= 0) && (
            (nx - cx) * (ex - cx) >= 0))
          {
            if (--front < 0)
              front = queueSize - 1;
            queue[front] = ((short)(nx << 8 | ny));
          }
          else
          {
            queue[back] = ((short)(nx << 8 | ny));
            if (++back >= queueSize)
              back = 0;
          }
        }
      }
    }
    if (!found)
      return null;
    // Cost grows by at least 2 per step, so cost is an upper bound on the number of steps to
    // store.
    int cost = grid[ey][ex];

    short[][] buffer = new short[cost][2];
    int index = buffer.length - 1;

    // Walks back from the goal to any neighbour whose value equals the current one minus the step
    // cost, filling the buffer from its end.
    while ((ex != sx) || (ey != sy))
    {
      buffer[index][0] = ((short)ex);
      buffer[index][1] = ((short)ey);
      index--;

      for (int i = 0; i < 8; i++) {
        byte[] offset = neighborOffsets[i];

        int nx = ex + offset[0];
        int ny = ey + offset[1];
        byte stepCost = offset[2];

        if ((nx < 0) || (nx >= this.subCols) ||
          (ny < 0) || (ny >= this.subRows)) {
          continue;
        }

        // Example: start 1 and two diagonal steps give 7 at the goal; backtracking steps to 4 and
        // then to the start.
        if (grid[ny][nx] != cost - stepCost)
          continue;
        ex = nx;
        ey = ny;
        cost -= stepCost;
        break;
      }
    }

    // Only the filled tail of the buffer is kept, so the start is not in the path.
    short[][] path = new short[buffer.length - index - 1][2];
    System.arraycopy(buffer, index + 1, path, 0, path.length);

    // Keeps the points where the step direction changes, plus the last point.
    Vector nodes = new Vector();
    cx = 0; cy = 0;
    for (int i = 0; i < path.length - 1; i++) {
      int dx = path[i][0] - path[(i + 1)][0];
      int dy = path[i][1] - path[(i + 1)][1];
      if ((dx != cx) || (dy != cy)) {
        cx = dx;
        cy = dy;
        nodes.addElement(path[i]);
      }
    }
    nodes.addElement(path[(path.length - 1)]);

    // For each node, later nodes are skipped while a clear line reaches them, removing the nodes
    // between.
    for (int i = 0; i < nodes.size() - 2; i++) {
      for (int j = i + 2; j < nodes.size(); j++) {
        short[] p1 = (short[])nodes.elementAt(i);
        short[] p2 = (short[])nodes.elementAt(j);

        if (!hasClearLine(p1[0], p1[1], p2[0], p2[1], lineMode))
          break;
        nodes.removeElementAt(i + 1);
        j--;
      }
    }

    short[][] optPath = new short[nodes.size()][];
    nodes.copyInto(optPath);

    return optPath;
  }

  /**
   * With lineMode 0 (the player's kind, as planRoute passes the actor kind) the test samples
   * pixel centres of the sub-cells every 2 pixels. Otherwise it steps one sub-cell at a time in
   * grid units. Either way it walks the longer axis, so the division never uses a zero divisor.
   */
  private boolean hasClearLine(int sx, int sy, int ex, int ey, int lineMode)
  {
    int x0 = 0; int y0 = 0; int x1 = 0; int y1 = 0;

    if (lineMode == 0) {
      // Sub-cell centres in pixels; the sampled pixel is divided back by the sub-cell size for the
      // grid lookup.
      x0 = sx * this.cellW + this.cellW / 2; y0 = sy * this.cellH + this.cellH / 2; x1 = ex * this.cellW + this.cellW / 2; y1 = ey * this.cellH + this.cellH / 2;

      int dy = y1 - y0;
      int dx = x1 - x0;
      int b = y0;

      if (Math.abs(dx) > Math.abs(dy)) {
        int inc = 2;
        int x = x0;
        int mx = Math.min(x0, x1);
        for (x = mx; x < Math.max(x0, x1); x += inc) {
          // Walks x from the smaller end to the larger, stopping before the far end, and
          // interpolates y along the line.
          int interpY = dy * (x - x0) / dx + b;

          if (((this.blockGrid[(interpY / this.cellH)][(x / this.cellW >> 3)] >> (x / this.cellW & 0x7) & 0x1) != 0))
          {
            return false;
          }
        }
      }
      else {
        int inc = 2;
        int y = y0;
        int my = Math.min(y0, y1);
        for (y = my; y < Math.max(y0, y1); y += inc) {
          int interpX = dx * (y - y0) / dy + x0;

          if (((this.blockGrid[(y / this.cellH)][(interpX / this.cellW >> 3)] >> (interpX / this.cellW & 0x7) & 0x1) != 0))
          {
            return false;
          }
        }
      }
    } else {
      // Grid mode example: from (2, 3) to (8, 5) dx is 6 and dy 2, so x runs 2 through 7 and x 5
      // gives y 2 * 3 / 6 + 3 = 4.
      int dy = ey - sy;
      int dx = ex - sx;
      int b = sy;

      if (Math.abs(dx) > Math.abs(dy)) {
        int inc = 1;
        int x = sx;
        int mx = Math.min(sx, ex);
        for (x = mx; x < Math.max(sx, ex); x += inc) {
          int interpY = dy * (x - sx) / dx + b;

          if (((this.blockGrid[interpY][(x >> 3)] >> (x & 0x7) & 0x1) != 0))
          {
            return false;
          }
        }
      }
      else {
        int inc = 1;
        int y = sy;
        int my = Math.min(sy, ey);
        for (y = my; y < Math.max(sy, ey); y += inc) {
          int interpX = dx * (y - sy) / dy + sx;

          if (((this.blockGrid[y][(interpX >> 3)] >> (interpX & 0x7) & 0x1) != 0))
          {
            return false;
          }
        }
      }
    }return true;
  }
}
