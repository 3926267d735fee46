/**
 * One floor of a level: floor k of GameLevel, its band from y to the floor line at y + 64.
 * <p/>
 * Blocks: 1 stairs up to the right (foot at x, top at x + 64 on the floor above), 2 stairs up to
 * the left (top at x - 64), 3 wall (16 wide), 4 hole in the floor line (32 wide), 5 hiding place
 * (24 wide), 6 health point (one point of health, taken with the up key). Stairs belong to the
 * floor of their foot.
 * Items: 0 health (one point), 1 ammo (a full magazine), picked up by walking over them. An item
 * not placed waits: one held by an object drops where the object breaks, a free one in slot i
 * drops in at the right edge of the view once the camera is 2 * (i + 1) screen widths along.
 * Objects: crates (16 wide) that a blow or a shot breaks; kind 10 holds an item of type arg1.
 * Enemies: stand at x (24 wide), fire along the floor at the player while he is on it, in reach
 * and not hidden; one blow or shot ends them.
 */
public final class Column {

    private static final int ENEMY_WIDTH = 24;

    private GameLevel level;

    private int index;

    private int y;

    private boolean onScreen;

    public int blockCount;

    public int itemCount;

    public int hazardCount;

    public int spawnCount;

    private int[] blockType;

    private int[] blockX;

    private int[] itemType;

    private int[] itemX;

    // 0 waiting, 1 held by an object, 2 on the floor, 3 taken
    private int[] itemState;

    private int[] objectX;

    // The held item's slot, -1 for none, -2 once broken
    private int[] objectItem;

    private int[] enemyX;

    private int[] enemyWait;

    private int[] shotX;

    private int[] shotSpeed;

    // A health point taken, to add on the next update
    private boolean healing;

    public Column(GameLevel level, int index, int y) {
        this.level = level;
        this.index = index;
        this.y = y;
    }

    /**
     * Sizes the arrays from the counts, which then start again at 0 as things are added.
     */
    public void build() {
        blockType = new int[blockCount];
        blockX = new int[blockCount];
        itemType = new int[itemCount];
        itemX = new int[itemCount];
        itemState = new int[itemCount];
        objectX = new int[hazardCount];
        objectItem = new int[hazardCount];
        enemyX = new int[spawnCount];
        enemyWait = new int[spawnCount];
        shotX = new int[spawnCount];
        shotSpeed = new int[spawnCount];
        blockCount = 0;
        itemCount = 0;
        hazardCount = 0;
        spawnCount = 0;
    }

    public void addBlock(int type, int x, int y, GameLevel level) {
        blockType[blockCount] = type;
        blockX[blockCount++] = x;
    }

    public void addItem(int type, int x, int arg, boolean held, boolean placed, GameLevel level) {
        itemType[itemCount] = type;
        itemX[itemCount] = x;
        itemState[itemCount++] = placed ? 2 : held ? 1 : 0;
    }

    public void addObject(int kind, int x, int y, int arg1, int arg2, GameLevel level) {
        objectX[hazardCount] = x;
        objectItem[hazardCount] = -1;

        if (kind == 10) {
            objectItem[hazardCount] = itemCount;
            addItem(arg1, x, 0, true, false, level);
        }

        hazardCount++;
    }

    public void addSprite(int type, int x, int y, GameLevel level) {
        enemyX[spawnCount] = x;
        enemyWait[spawnCount++] = 12;
    }

    /**
     * Returns the first block of the kind that the span from x, width wide, overlaps, or -1.
     */
    private int findBlock(int kind, int x, int width, int blockWidth) {
        for (int i = 0; i < blockCount; i++) {
            if (blockType[i] == kind && x < blockX[i] + blockWidth && x + width > blockX[i]) {
                return i;
            }
        }

        return -1;
    }

    /**
     * What is under the player: type 1 the up key, 2 the down key, 32 keys 7 and 9. Returns 0
     * blocked, 1 or 2 stairs (climbMode set and the player lined up at their end), 5 a hiding
     * place, 6 a health point taken, 100 nothing.
     */
    public int scanColumn(int type, int x, int y, int width) {
        if (type == 32) {
            if (level.hidden) {
                // Only a new press comes out, not the one that went in
                if (!level.actionDone) {
                    level.hidden = false;
                    level.currentAnim = level.ladderAnim;
                    level.animFrame = 0;
                }

                return 100;
            }

            return findBlock(5, x, width, 24) != -1 ? 5 : 100;
        }

        Column stairs = type == 1 ? this : index > 0 ? level.columns[index - 1] : null;
        int centre = x + width / 2;

        for (int i = 0; stairs != null && i < stairs.blockCount; i++) {
            int kind = stairs.blockType[i];

            if (kind == 1 || kind == 2) {
                int end = stairs.blockX[i];

                if (type == 2) {
                    end += kind == 1 ? 64 : -64;
                }

                if (centre > end - 5 && centre < end + 5) {
                    // The ends are the player's y on the two floors, as GameLevel.placeAt sets it
                    level.climbMode = kind;
                    level.ladderTopY = stairs.y + 64 - 18;
                    level.ladderBottomY = level.ladderTopY - 64;
                    level.playerX = end;
                    return kind;
                }
            }
        }

        int point = findBlock(6, x, width, 12);

        if (type == 1 && point != -1 && level.lives < 8) {
            // It heals on the next update, after the caller has read lives
            healing = true;
            blockType[point] = 0;
            return 6;
        }

        return findBlock(3, x - 4, width + 8, 16) != -1 ? 0 : 100;
    }

    public boolean hasFloor(int x, int y) {
        return findBlock(4, x, 1, 32) == -1;
    }

    /**
     * The player's x pushed back out of a wall that the span overlaps, or -1.
     */
    public int snapToLedge(int left, int top, int width, int height, boolean facingLeft,
                           boolean walls, boolean snap) {
        int wall = findBlock(3, left, width, 16);

        if (wall == -1) {
            return -1;
        }

        if (facingLeft) {
            return blockX[wall] + 16 + width / 2;
        }

        return blockX[wall] - width + width / 2;
    }

    /**
     * A blow or a shot at x: the first enemy or unbroken object there ends. Returns whether one did.
     */
    public boolean shoot(int x, int kind) {
        for (int i = 0; i < spawnCount; i++) {
            if (x >= enemyX[i] - 12 && x <= enemyX[i] + ENEMY_WIDTH + 12) {
                spawnCount--;
                enemyX[i] = enemyX[spawnCount];
                enemyWait[i] = enemyWait[spawnCount];
                shotX[i] = shotX[spawnCount];
                shotSpeed[i] = shotSpeed[spawnCount];
                return true;
            }
        }

        for (int i = 0; i < hazardCount; i++) {
            if (objectItem[i] != -2 && x >= objectX[i] - 4 && x <= objectX[i] + 20) {
                if (objectItem[i] >= 0) {
                    itemState[objectItem[i]] = 2;
                }

                objectItem[i] = -2;
                return true;
            }
        }

        return false;
    }

    public void update() {
        boolean here = level.columnIndex == index && level.climbMode == 0;
        int left = level.playerLeft;
        int right = left + level.currentAnim.width;

        if (healing) {
            healing = false;
            level.lives++;
        }

        if (here && level.currentAnim == level.climbAnim
                && level.animFrame == level.climbAnim.frameCount - 1) {
            level.hidden = true;
        }

        for (int i = 0; i < spawnCount; i++) {
            if (shotSpeed[i] != 0) {
                shotX[i] += shotSpeed[i];

                if (here && !level.hidden && shotX[i] >= left - 2 && shotX[i] <= right + 2) {
                    level.checkHit(shotX[i]);
                    shotSpeed[i] = 0;
                } else if (shotX[i] < 0 || shotX[i] > level.levelWidth) {
                    shotSpeed[i] = 0;
                }
            } else if (here && level.alive && !level.hidden
                    && Math.abs(enemyX[i] + ENEMY_WIDTH / 2 - level.playerX) < level.game.screenWidth
                    && --enemyWait[i] <= 0) {
                enemyWait[i] = 30;
                shotX[i] = enemyX[i] + ENEMY_WIDTH / 2;
                shotSpeed[i] = level.playerX < shotX[i] ? -4 : 4;
            }
        }

        for (int i = 0; here && i < itemCount; i++) {
            if (itemState[i] == 2 && itemX[i] + 10 > left && itemX[i] < right) {
                itemState[i] = 3;

                if (itemType[i] == 1) {
                    level.ammo = 6;
                } else if (level.lives < 8) {
                    level.lives++;
                }

                level.game.playSound(153);
            }
        }
    }

    public void onScrollX() {
        for (int i = 0; i < itemCount; i++) {
            if (itemState[i] == 0 && level.cameraX >= 2 * level.game.screenWidth * (i + 1)) {
                itemX[i] = level.cameraX + level.game.screenWidth - 16;
                itemState[i] = 2;
            }
        }
    }

    public void onScrollY() {
        onScreen = y < level.cameraY + level.game.screenHeight && y + 64 > level.cameraY;
    }

    private void drawTile(int tile, int x, int top, int transform) {
        level.game.loadTile(tile).draw(x - level.cameraX, top - level.cameraY, 0, transform);
    }

    /**
     * Layer 0, behind the player: blocks, objects and items. Layer 1, in front: enemies and their
     * shots.
     */
    public void drawLayer(int layer, boolean flag) {
        int floor = y + 64;

        if (!onScreen) {
            return;
        }

        if (layer == 1) {
            for (int i = 0; i < spawnCount; i++) {
                drawTile(10, enemyX[i], floor - 34, level.playerX < enemyX[i] ? 1 : 0);

                if (shotSpeed[i] != 0) {
                    drawTile(11, shotX[i], floor - 22, 0);
                }
            }

            return;
        }

        for (int i = 0; i < blockCount; i++) {
            int x = blockX[i];

            switch (blockType[i]) {
                case 1:
                case 2:
                    for (int step = 0; step < 4; step++) {
                        drawTile(13, blockType[i] == 1 ? x + 16 * step : x - 16 * (step + 1),
                                floor - 16 * (step + 1), 0);
                    }
                    break;
                case 3:
                    drawTile(12, x, y, 0);
                    break;
                case 5:
                    drawTile(14, x, floor - 40, 0);
                    break;
                case 6:
                    drawTile(15, x, floor - 28, 0);
                    break;
            }
        }

        for (int i = 0; i < hazardCount; i++) {
            if (objectItem[i] != -2) {
                drawTile(16, objectX[i], floor - 16, 0);
            }
        }

        for (int i = 0; i < itemCount; i++) {
            if (itemState[i] == 2) {
                drawTile(itemType[i] == 1 ? 53 : 50, itemX[i], floor - 10, 0);
            }
        }
    }
}
