import javax.microedition.lcdui.Font;

/**
 * Orchestrates an active gameplay session.
 * <p/>
 * This class manages the level lifecycle, including loading assets,
 * initializing game objects, processing player input, and handling
 * state transitions. It delegates rendering to the {@link TileGameCanvas}
 * and updates the game state on a per-frame basis.
 */
public final class GameLevel {
    // Canvas and parent screen references
    public TileGameCanvas game;
    private MenuScreen controller;

    // Play field objects and simulation state
    public Column[] columns;
    public Obstacle[] shots;
    public Obstacle[] obstacles;
    public byte state;
    public byte previousState;
    public byte phase;
    public byte counter;
    public byte spareByte;

    // Player vitals
    public byte lives;
    public byte ammo;

    // Player motion constants
    public byte[][] moveDeltaX;
    public byte[][] moveDeltaY;
    public final byte canvas = 0;

    // Player animation indices
    public final byte modeRun = 1;
    public final byte modeJump = 2;
    public final byte modeFall = 3;
    public final byte modeClimb = 4;
    public final byte modeHurt = 5;
    public final byte modeSwim = 6;
    public final byte modeDie = 7;

    // Obstacle kinds
    public final byte kindFirst = 0;
    public final byte kindSecond = 1;

    // State ticks and timers
    public char timer;
    public char timerLimit;

    // Camera transform
    public int cameraX;
    public int cameraY;
    public int prevCameraX;
    public int prevCameraY;

    // Level metrics
    public int levelIndex;
    public int levelWidth;
    public int groundY;
    public int columnCount;

    // Special actor positions
    public int targetX;
    public int targetY;

    // Combat / effects flags
    public boolean reversing;
    public boolean fellFar;
    public boolean showEffect;
    public boolean effectFlip;
    public boolean fallen;

    // Overlay / input flags
    public boolean paused;
    public boolean alive;
    public int effectFrame;

    // Player world position
    public int playerX;
    public int playerY;

    // Motion deltas
    public int velocityX;
    public int playerLeft;
    public int playerTop;
    public int startDelay;

    // Lifecycle ticks
    public int ticks;
    public int ladderBottomY;
    public int ladderTopY;
    public int floatOffset;
    public int lastX;
    public int lastY;
    public int fixedX;
    public int fixedY;
    public int sideCounter;
    public int fallSpeed;
    public int columnIndex;

    // Goal points
    public int goalX;
    public int goalColumn;
    public int flagX;
    public int flagColumn;
    public int climbMode;

    // Level timer
    public int minutesLeft;
    public int secondsLeft;
    public int frameTick;
    public int animFrame;

    // Actor variant and state selectors
    public int variant;
    public int turnStartY;
    public int spareA;
    public int spareB;

    // Orientation and behavior flags
    public boolean facingLeft;
    public boolean canAct;
    public boolean hidden;
    public boolean actionDone;
    public boolean blinkOn;
    public boolean airborne;
    public boolean onGround;
    public boolean inAction;
    public boolean alternateAction;

    // Sprite animations
    public Animation currentAnim;
    public Animation effectAnim;
    public Animation idleAnim;
    public Animation walkAnim;
    public Animation crouchAnim;
    public Animation dizzyAnim;
    public Animation hurtAnim;
    public Animation jumpAnim;
    public Animation fallAnim;
    public Animation landAnim;
    public Animation deathAnim;
    public Animation deadAnim;
    public Animation fallDownAnim;
    public Animation turnAnim;
    public Animation climbAnim;
    public Animation ladderAnim;
    public Animation lookAnim;
    public Animation flyAnim;
    public Animation effectAnimB;
    public Animation blastAnim;
    public Animation splashAnim;
    public Animation sparkAnim;
    public Animation bubbleAnim;
    public Animation effectAnimC;
    public Animation hudIcon1;
    public Animation hudIcon2;
    public Animation healthIcon;
    public Animation hudIcon4;
    public Animation menuIcon;
    public Animation stateIcon;
    public Animation bulletAnim;
    public Animation shotAnim;
    public Animation shotIconAnim;
    public Animation alertAnim;
    public Animation warnAnim;
    public Animation bannerAnim;
    public Animation boltAnim;
    public Animation[] digitAnims;
    public Animation scoreIcon;
    public Animation clockIcon;
    public Animation ammoIcon;

    public Font font;

    public GameLevel(MenuScreen parent, char level) {
        game = parent;
        controller = parent;
        animFrame = 0;
        inAction = false;
        alternateAction = false;
        facingLeft = false;
        fellFar = false;
        paused = false;
        cameraX = -1;
        cameraY = -1;
        prevCameraX = -1;
        prevCameraY = -1;
        state = 0;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        loadLevel(level);
    }

    public void unload() {
        game.unloadMap();
        game.unloadAllTiles();
    }

    /**
     * Loads map data, initializes variant-specific assets, configures
     * collision tables, and prepares animations for a level.
     */
    public void loadLevel(char code) {
        levelIndex = code;

        switch (code) {
            case 0:
                game.loadMap(156, 71, game.screenWidth, game.screenHeight);
                variant = 0;
                break;
            case 1:
                game.loadMap(157, 71, game.screenWidth, game.screenHeight);
                variant = 0;
                break;
            case 2:
                game.loadMap(158, 73, game.screenWidth, game.screenHeight);
                variant = 1;
                break;
            case 3:
                game.loadMap(159, 73, game.screenWidth, game.screenHeight);
                variant = 1;
                break;
            case 4:
                game.loadMap(160, 76, game.screenWidth, game.screenHeight);
                variant = 2;
                break;
            case 5:
                game.loadMap(161, 76, game.screenWidth, game.screenHeight);
                variant = 2;
                break;
            case 6:
                game.loadMap(162, 71, game.screenWidth, game.screenHeight);
                variant = 0;
                break;
            case 7:
                game.loadMap(163, 73, game.screenWidth, game.screenHeight);
                variant = 1;
                break;
            case 8:
                game.loadMap(164, 76, game.screenWidth, game.screenHeight);
                variant = 2;
                break;
            case 9:
                game.loadMap(165, 76, game.screenWidth, game.screenHeight);
                variant = 2;
                break;
        }

        levelWidth = game.cellWidth * game.mapWidth;
        groundY = game.cellHeight * game.mapHeight;

        loadVariantAnims();
        loadMotionTables();
        loadAnimations();

        placeAt(goalX, goalColumn);
        updateColumn();

        minutesLeft = 2;
        secondsLeft = 30;
        frameTick = 0;

        if (levelIndex == 2 || levelIndex == 3 || levelIndex == 7) {
            minutesLeft = 5;
            secondsLeft = 0;
        }
        if (levelIndex == 8) {
            minutesLeft = 2;
            secondsLeft = 0;
        }
        if (levelIndex == 9) {
            minutesLeft = 3;
            secondsLeft = 0;
        }

        blinkOn = true;
        timer = 0;
        timerLimit = 10;

        digitAnims = new Animation[10];
        digitAnims[0] = game.loadTile(58);
        digitAnims[1] = game.loadTile(59);
        digitAnims[2] = game.loadTile(60);
        digitAnims[3] = game.loadTile(61);
        digitAnims[4] = game.loadTile(62);
        digitAnims[5] = game.loadTile(63);
        digitAnims[6] = game.loadTile(64);
        digitAnims[7] = game.loadTile(65);
        digitAnims[8] = game.loadTile(66);
        digitAnims[9] = game.loadTile(67);
        scoreIcon = game.loadTile(68);
        clockIcon = game.loadTile(69);
        ammoIcon = game.loadTile(70);

        updateCamera();
    }

    public void loadAnimations() {
        hudIcon1 = game.loadTile(46);
        hudIcon2 = game.loadTile(48);
        healthIcon = game.loadTile(49);

        if (levelIndex == 0 || levelIndex == 1) {
            hudIcon4 = game.loadTile(45);
        } else if (levelIndex == 2 || levelIndex == 3 || levelIndex == 7) {
            alertAnim = game.loadTile(47);
            warnAnim = game.loadTile(57);
            bannerAnim = game.loadTile(56);
        }

        if (variant == 2) {
            shotAnim = game.loadTile(51);
            shotIconAnim = game.loadTile(52);
            shots = new Obstacle[12];
            for (int i = 0; i < 12; i++) {
                shots[i] = new Obstacle(shotIconAnim, 100, 0, 0, 0, 0, 0, this);
            }
        }

        columnCount = 6;

        if (levelIndex == 2 || levelIndex == 3) {
            columnCount = 10;
        } else if (levelIndex == 6) {
            columnCount = 1;
        } else if (levelIndex == 7) {
            columnCount = 13;
        }

        columns = new Column[columnCount];

        for (int k = 0; k < columnCount; k++) {
            columns[k] = new Column(this, k, groundY - 64 - 64 * k);
        }

        if (levelIndex == 6) {
            goalX = 27;
            goalColumn = 0;
            flagX = 2519;
            flagColumn = 0;
            columns[0].itemCount = 2;
            columns[0].build();
            columns[0].addItem(0, 0, 0, false, false, this);
            columns[0].addItem(0, 0, 0, false, false, this);
            return;
        }

        int blobSize = loadObjects(false);

        for (int m = 0; m < columnCount; m++) {
            columns[m].build();
        }

        obstacles = new Obstacle[blobSize];
        loadObjects(true);

        if (levelIndex == 6) {
            goalX = 30;
            goalColumn = 0;
        }

        if (goalX < levelWidth / 2) {
            facingLeft = false;
        } else {
            facingLeft = true;
        }
    }

    public void updateColumn() {
        int colIndex = (playerY + currentAnim.height / 2) / 64;
        columnIndex = (byte) (columnCount - colIndex);
    }

    public int columnIndexFor(int yPos) {
        yPos -= 64;
        int colIndex = yPos / 64;
        return columnCount - 1 - colIndex;
    }

    public int loadObjects(boolean run) {
        if (levelIndex > 6 && levelIndex != 9) {
            game.openBitStream(141 + (levelIndex - 7));
        } else {
            game.openBitStream(135 + levelIndex);
        }

        if (levelIndex == 9) {
            game.openBitStream(143);
        }

        int totalCount = 0;

        int n = game.readBits(8);
        for (int i = 0; i < n; i++) {
            int type = game.readBits(6);
            int x = game.readBits(12);
            int y = game.readBits(12);
            int col = columnIndexFor(y);

            if (run) {
                columns[col].addBlock(type, x, y, this);
            } else {
                columns[col].blockCount++;
            }
        }

        n = game.readBits(8);
        for (int c = 0; c < n; c++) {
            game.readBits(6);
            int pickupType = game.readBits(12);
            int y = game.readBits(12);
            int x = game.readSignedBits(12);
            int arg = game.readBits(12);
            int col = columnIndexFor(y);

            if (run) {
                columns[col].addItem(pickupType, x, arg, false, true, this);
            } else {
                columns[col].itemCount++;
            }
        }

        n = game.readBits(8);
        for (int idx = 0; idx < n; idx++) {
            int props = game.readBits(6);
            int x = game.readBits(12);
            int y = game.readBits(12);
            int arg1 = game.readBits(12);
            int arg2 = game.readBits(12);
            int col = columnIndexFor(y);

            if (run) {
                if (props == 20) {
                    goalX = x;
                    goalColumn = col;
                } else if (props == 21) {
                    flagX = x;
                    flagColumn = col;
                } else columns[col].addObject(props, x, y, arg1, arg2, this);

            } else {
                if (props != 20 && props != 21) {
                    columns[col].hazardCount++;
                }
                if (props == 10) {
                    columns[col].itemCount++;
                }
            }
        }

        n = game.readBits(8);
        for (int k = 0; k < n; k++) {
            int spriteType = game.readBits(6);
            int x = game.readBits(12);
            int y = game.readBits(12);
            int col = columnIndexFor(y);

            if (run) {
                columns[col].addSprite(spriteType, x, y, this);
            } else {
                columns[col].spawnCount++;
            }
        }

        // This block's records are read and discarded
        n = game.readBits(8);
        for (int b = 0; b < n; b++) {
            game.readBits(6);
            game.readBits(12);
            game.readBits(12);
            game.readBits(12);
            game.readBits(12);
        }

        n = game.readBits(8);
        totalCount += n;
        Obstacle obstacle;
        for (int em = 0; em < n; em++) {
            int emitterType = game.readBits(6);
            int x = game.readBits(12);
            int y = game.readBits(12);
            int speed = game.readSignedBits(12);
            int minX = game.readBits(12);
            int maxX = game.readBits(12);

            if (run) {
                obstacle = new Obstacle(null, emitterType, x, y, 0, 0, -1, this);
                obstacle.setup(speed, minX, maxX);
                if (obstacles[0] != null) {
                    Obstacle tail = obstacles[0];
                    for (; tail.next != null; tail = tail.next) ;
                    tail.next = obstacle;
                    obstacle = null;
                } else {
                    obstacles[0] = obstacle;
                }
            }
        }

        n = game.readBits(8);
        totalCount += n;
        for (int f = 0; f < n; f++) {
            int floatType = game.readBits(6);
            int x = game.readBits(12);
            int y = game.readBits(12);
            int speed = game.readSignedBits(12);
            int minX = game.readBits(12);
            int maxX = game.readBits(12);

            if (run) {
                obstacle = new Obstacle(null, floatType, x, y, 0, 0, -1, this);
                obstacle.setup(speed, minX, maxX);
                if (obstacles[0] != null) {
                    Obstacle tail = obstacles[0];
                    for (; tail.next != null; tail = tail.next) ;
                    tail.next = obstacle;
                    obstacle = null;
                } else {
                    obstacles[0] = obstacle;
                }
            }
        }

        game.closeBitStream();
        return totalCount;
    }

    public void loadMotionTables() {
        flyAnim = game.loadTile(21);
        effectAnimB = game.loadTile(17);
        blastAnim = game.loadTile(18);
        sparkAnim = game.loadTile(24);
        bubbleAnim = game.loadTile(23);
        splashAnim = game.loadTile(22);

        if (levelIndex == 4) {
            effectAnimC = game.loadTile(26);
        }

        moveDeltaX = new byte[6][6];
        moveDeltaY = new byte[6][6];

        moveDeltaX[0][0] = 0;
        moveDeltaY[0][0] = 0;

        moveDeltaX[1][0] = -2;
        moveDeltaY[1][0] = 1;

        moveDeltaX[1][1] = -2;
        moveDeltaY[1][1] = 2;

        moveDeltaX[1][2] = -1;
        moveDeltaY[1][2] = 2;

        moveDeltaX[1][3] = -1;
        moveDeltaY[1][3] = 0;

        moveDeltaX[1][4] = -2;
        moveDeltaY[1][4] = 2;

        moveDeltaX[1][5] = -1;
        moveDeltaY[1][5] = 1;

        moveDeltaX[2][0] = 0;
        moveDeltaY[2][0] = 0;

        moveDeltaX[2][1] = -1;
        moveDeltaY[2][1] = 0;

        moveDeltaX[3][0] = -1;
        moveDeltaY[3][0] = 0;

        moveDeltaX[4][0] = -1;
        moveDeltaY[4][0] = 2;

        moveDeltaX[4][1] = 0;
        moveDeltaY[4][1] = 2;

        moveDeltaX[5][0] = 1;
        moveDeltaY[5][0] = -1;

        moveDeltaX[5][1] = 4;
        moveDeltaY[5][1] = 2;
    }

    public void loadVariantAnims() {
        switch (variant) {
            case 0:
                idleAnim = game.loadTile(21);
                walkAnim = game.loadTile(17);
                crouchAnim = game.loadTile(20);
                dizzyAnim = game.loadTile(18);
                hurtAnim = game.loadTile(19);
                landAnim = game.loadTile(25);
                deathAnim = game.loadTile(26);
                fallDownAnim = game.loadTile(24);
                deadAnim = game.loadTile(22);
                turnAnim = game.loadTile(21);
                break;
            case 1:
                idleAnim = game.loadTile(28);
                walkAnim = game.loadTile(27);
                jumpAnim = game.loadTile(29);
                landAnim = game.loadTile(32);
                fallDownAnim = game.loadTile(31);
                deadAnim = game.loadTile(30);
                turnAnim = game.loadTile(28);
                climbAnim = game.loadTile(33);
                ladderAnim = game.loadTile(34);
                deathAnim = game.loadTile(35);
                lookAnim = game.loadTile(36);
                break;
            case 2:
                idleAnim = game.loadTile(38);
                walkAnim = game.loadTile(37);
                hurtAnim = game.loadTile(43);
                fallAnim = game.loadTile(39);
                landAnim = game.loadTile(42);
                fallDownAnim = game.loadTile(41);
                deadAnim = game.loadTile(40);
                turnAnim = game.loadTile(38);
                deathAnim = game.loadTile(44);
                break;
        }

        currentAnim = idleAnim;
        climbMode = 0;
        canAct = true;
        animFrame = 0;
        fallSpeed = 0;
        ammo = 6;
        airborne = false;
        onGround = true;
        startDelay = 0;
        ticks = 0;
        lives = 8;
        alive = true;
        columnIndex = 0;
        spareByte = 0;
        fallen = false;
    }

    public void placeAt(int tileX, int tileY) {
        playerX = tileX + currentAnim.width;
        fixedX = tileX << 16;
        playerY = groundY - tileY * 64 - 18;
        fixedY = playerY << 16;
        sideCounter = 0;
        fallSpeed = 0;
        lastX = playerX;
        lastY = playerY;
        playerLeft = playerX - currentAnim.width / 2;
        playerTop = playerY - currentAnim.height / 2;
    }

    public void tick() {
        updateState();
        for (int i = 0; i < columnCount; i++) {
            columns[i].update();
        }
        applyInput();
        updateShots();

        if ((levelIndex == 2 || levelIndex == 3 || levelIndex == 7) && obstacles[0] != null) {
            obstacles[0].advance();
        }

        frameTick++;
        if (frameTick == 6) {
            blinkOn = false;
        }

        if (frameTick == 12) {
            frameTick = 0;
            secondsLeft--;
            if (secondsLeft < 0) {
                secondsLeft = 59;
                minutesLeft--;
                if (minutesLeft < 0) {
                    minutesLeft = 0;
                    secondsLeft = 0;
                    state = 4;
                    timer = 0;
                }
            }

            blinkOn = true;

            if (minutesLeft == 0 && secondsLeft <= 10 && secondsLeft >= 1) {
                game.playSound(145);
                game.restartMusic(1000);
            }

            if (minutesLeft == 0 && secondsLeft == 0) {
                game.playSound(146);
                game.restartMusic(1000);
            }
        }
    }

    public void checkHit(int projX) {
        if (!alive) {
            return;
        }
        if (currentAnim == crouchAnim) {
            return;
        } else if (projX < playerLeft + currentAnim.width / 2) {
            if (projX < playerLeft - 2) {
                return;
            }
            if (currentAnim != jumpAnim) {
                canAct = false;
                currentAnim = fallDownAnim;
                animFrame = 0;
                inAction = false;
                counter = 0;
                game.playSound(152);
                game.restartMusic(1000);
            }

            lives--;
            if (lives <= 0) {
                game.stopSound(152);
                game.playSound(151);
                lives = 0;
                currentAnim = deadAnim;
                alive = false;
                canAct = false;
                timer = 0;
            }
        } else if (projX <= playerLeft + currentAnim.width / 2) {
            return;
        } else {
            if (projX > playerLeft + currentAnim.width + 2) {
                return;
            }
            if (currentAnim != jumpAnim) {
                canAct = false;
                currentAnim = fallDownAnim;
                animFrame = 0;
                inAction = false;
                counter = 0;
                game.playSound(152);
                game.restartMusic(1000);
            }

            lives--;
            if (lives <= 0) {
                game.stopSound(152);
                game.playSound(151);
                lives = 0;
                currentAnim = deadAnim;
                alive = false;
                canAct = false;
                timer = 0;
            }
        }
    }

    public void updateState() {
        if (currentAnim == deathAnim) {
            animFrame++;
            if (animFrame == currentAnim.frameCount) {
                animFrame = 0;
                currentAnim = idleAnim;
                if (levelIndex == 4) {
                    effectAnim = flyAnim;
                }

                if (levelIndex == 1) {
                    columns[columnIndex].spawnCount = 0;
                }
                state = 2;
            }

            if (levelIndex == 4) {
                effectFrame = animFrame;
            }
        } else if (currentAnim == ladderAnim) {
            animFrame++;
            if (animFrame == currentAnim.frameCount) {
                animFrame = 0;
                currentAnim = idleAnim;
                canAct = true;
            }
        } else if (currentAnim == climbAnim) {
            animFrame++;
            if (animFrame == currentAnim.frameCount) {
                animFrame = currentAnim.frameCount - 1;
            }
        } else if (currentAnim == deadAnim) {
            animFrame++;
            if (animFrame == currentAnim.frameCount) {
                animFrame = currentAnim.frameCount - 1;
                state = 3;
            }
        } else if (currentAnim == fallDownAnim) {
            if (counter >= 3) {
                canAct = true;
                currentAnim = idleAnim;
                counter = 0;
            }
            counter++;
        } else if (currentAnim == hurtAnim || currentAnim == dizzyAnim || currentAnim == fallAnim) {
            if (inAction) {
                // Play the action animation backwards after it has fired
                animFrame--;
                if (animFrame == -1) {
                    animFrame = 0;
                    inAction = false;
                    currentAnim = idleAnim;
                }
            } else {
                animFrame++;
                if (animFrame == currentAnim.frameCount) {
                    animFrame = currentAnim.frameCount - 1;
                    inAction = true;

                    if (currentAnim == fallAnim) {
                        fireShot();
                    } else {
                        int anchorX = playerLeft;
                        if (!facingLeft) {
                            anchorX = playerLeft + currentAnim.width;
                        }

                        if (variant == 0) {
                            columns[columnIndex].shoot(anchorX, 0);
                        } else if (variant == 2) {
                            columns[columnIndex].shoot(anchorX, 2);
                        }

                    }
                }
            }
        } else if (currentAnim == walkAnim) {
            animFrame++;
            if (animFrame == currentAnim.frameCount) {
                animFrame = 0;
            }
        } else if (currentAnim == jumpAnim) {
            if (animFrame == 0) {
                animFrame = 1;
                return;
            }

            if (animFrame == 1) {
                lastX = playerX;
                playerX += velocityX;
                resolveCollision();

                fixedY += fallSpeed;
                playerY = fixedY >> 16;
                fallSpeed += 63078;

                if (fallSpeed > 14680064) {
                    fallSpeed = 14680064;
                }

                if (fallSpeed > 0) {
                    if (obstacles[0] != null) {
                        int hit = obstacles[0].landingTop(playerX, playerY - currentAnim.height / 2, 0, currentAnim.height, lastY - currentAnim.height / 2);
                        if (hit != -1) {
                            lastY = playerY;
                            playerY = hit - currentAnim.height / 2;
                            animFrame++;
                            airborne = true;
                            onGround = false;

                            if (playerY - turnStartY >= 64) {
                                if (playerY - turnStartY >= 128) {
                                    lives = 0;
                                } else {
                                    game.playSound(152);
                                    lives -= 3;
                                }

                                if (lives <= 0) {
                                    game.stopSound(152);
                                    game.playSound(151);
                                    lives = 0;
                                    currentAnim = deadAnim;
                                    alive = false;
                                    canAct = false;
                                    timer = 0;
                                    fellFar = true;
                                }
                            }
                            return;
                        }
                    }

                    updateColumn();
                    int targetColumn = (lastY + currentAnim.height / 2) / 64;
                    targetColumn = columnCount - targetColumn;

                    if ((targetColumn > columnIndex || columnIndex > columnCount) && columns[targetColumn].hasFloor(playerX, 0)) {
                        columnIndex = targetColumn;
                        playerY = groundY - columnIndex * 64 - 18;
                        fixedY = playerY << 16;
                        fallSpeed = 0;
                        animFrame++;
                        onGround = true;

                        if (playerY - turnStartY >= 64) {
                            if (playerY - turnStartY >= 128) {
                                lives = 0;
                            } else {
                                game.playSound(152);
                                lives -= 3;
                            }

                            if (lives <= 0) {
                                game.stopSound(152);
                                game.playSound(151);
                                lives = 0;
                                currentAnim = deadAnim;
                                alive = false;
                                canAct = false;
                                fellFar = true;
                                timer = 0;
                            }
                        }
                    }
                }
            } else {
                animFrame++;
                if (animFrame == currentAnim.frameCount) {
                    animFrame = 0;
                    currentAnim = idleAnim;
                }
            }
        }
    }

    public void applyInput() {
        Animation next = null;

        lastX = playerX;
        lastY = playerY;

        next = handleInput();

        if (next != null) {
            currentAnim = next;
            animFrame = 0;
            inAction = false;
            if (next == jumpAnim && fallSpeed == 0) {
                animFrame = 1;
            }
        }

        if (playerX != lastX || playerY != lastY) {
            resolveCollision();
        }

        playerLeft = playerX - currentAnim.width / 2;
        playerTop = playerY - currentAnim.height / 2;
        fixedY = playerY << 16;

        if (game.sampleKeys() == 0) {
            actionDone = false;
        }
    }

    public void resolveCollision() {
        if (variant == 1) {
            if (playerLeft < 16 && facingLeft) {
                if (currentAnim == walkAnim) {
                    currentAnim = lookAnim;
                    animFrame = 0;
                }
                playerX = 16 + currentAnim.width / 2;
            } else if (playerLeft + currentAnim.width > levelWidth - 16 && !facingLeft) {
                if (currentAnim == walkAnim) {
                    currentAnim = lookAnim;
                    animFrame = 0;
                }
                playerX = levelWidth - currentAnim.width / 2 - 16;
            }
        } else if (playerLeft <= 17 && facingLeft) {
            playerX = 16 + currentAnim.width / 2 + 1;
        } else if (playerLeft + currentAnim.width >= levelWidth - 16 - 1 && !facingLeft) {
            playerX = levelWidth - currentAnim.width / 2 - 16 - 1;
        }

        if (!airborne && onGround && !hidden && climbMode == 0) {
            int adjust = columns[columnIndex].snapToLedge(playerLeft, playerTop, currentAnim.width, currentAnim.height, facingLeft, true, true);
            if (adjust != -1) {
                playerX = adjust;
            }

            if (columnIndex == flagColumn && playerX > flagX - 3 && playerX < flagX + 6) {
                if (levelIndex == 1 || levelIndex == 2 || levelIndex == 4 || levelIndex == 5) {
                    state = 6;
                    phase = 0;
                    if (levelIndex == 4) {
                        effectFrame = 0;
                        effectAnim = effectAnimB;
                        targetY = playerY;
                        targetX = playerX + 50;
                        showEffect = true;
                        effectFlip = true;
                        facingLeft = false;
                    }
                } else {
                    currentAnim = idleAnim;
                    animFrame = 0;
                    state = 2;
                    game.playSound(154);
                }
                timer = 0;
            }
        }
    }

    public Animation tryTurn(boolean left) {
        if (currentAnim == lookAnim) {
            return null;
        }

        if (currentAnim == jumpAnim) {
            if (reversing) {
                if (left) {
                    velocityX = -4;
                    facingLeft = true;
                } else {
                    velocityX = 4;
                    facingLeft = false;
                }
            } else if (facingLeft && !left) {
                velocityX = -4;
            } else if (!facingLeft && left) {
                velocityX = 4;
            }
        } else if (left) {
            if (currentAnim == dizzyAnim || currentAnim == hurtAnim || currentAnim == crouchAnim || currentAnim == fallAnim) {
                return null;
            }

            facingLeft = true;
            playerX -= 4;

            if (airborne) {
                if (isOverGap()) {
                    turnStartY = playerY;
                    velocityX = -6;
                    reversing = true;
                    return jumpAnim;
                }
            } else if ((levelIndex == 2 || levelIndex == 3 || levelIndex == 7) && !columns[columnIndex].hasFloor(playerX, 0)) {
                turnStartY = playerY;
                onGround = false;
                fallSpeed = 0;
                velocityX = -6;
                reversing = true;
                return jumpAnim;
            }

            if (currentAnim != walkAnim) {
                return walkAnim;
            }
        } else {
            if (currentAnim == dizzyAnim || currentAnim == hurtAnim || currentAnim == crouchAnim || currentAnim == fallAnim) {
                return null;
            }

            facingLeft = false;
            playerX += 4;
            if (airborne) {
                if (isOverGap()) {
                    turnStartY = playerY;
                    velocityX = 6;
                    reversing = true;
                    return jumpAnim;
                }
            } else if ((levelIndex == 2 || levelIndex == 3 || levelIndex == 7) && !columns[columnIndex].hasFloor(playerX, 0)) {
                turnStartY = playerY;
                onGround = false;
                fallSpeed = 0;
                velocityX = 6;
                reversing = true;
                return jumpAnim;
            }

            if (currentAnim != walkAnim) {
                return walkAnim;
            }
        }

        return null;
    }

    public Animation chooseAction() {
        Animation tmp = null;

        switch (variant) {

            case 0:
                if (currentAnim == dizzyAnim || currentAnim == hurtAnim || currentAnim == crouchAnim || currentAnim == fallDownAnim) {
                    return null;
                }

                if (!alternateAction) {
                    alternateAction = true;
                    tmp = dizzyAnim;
                    break;
                } else {
                    alternateAction = false;
                    tmp = hurtAnim;
                    break;
                }


            case 1:
                if (currentAnim != jumpAnim) {
                    tmp = jumpAnim;
                    fallSpeed = -412876;
                    airborne = false;
                    velocityX = 0;
                    reversing = true;
                    turnStartY = playerY;
                    game.playSound(150);
                }
                break;

            case 2:
                if (currentAnim == hurtAnim || currentAnim == fallAnim) {
                    return null;
                } else {
                    tmp = fallAnim;
                    break;
                }
        }

        return tmp;
    }

    public Animation chooseWalkAnim() {
        Animation next = null;

        if (currentAnim == jumpAnim) {
            return null;
        }

        switch (variant) {
            case 0:
                if (currentAnim == dizzyAnim || currentAnim == hurtAnim || currentAnim == crouchAnim || currentAnim == fallAnim) {
                    return null;
                }

                next = crouchAnim;
                break;

            case 1:
                if (!actionDone || currentAnim != idleAnim) {
                    if (hidden) {
                        columns[columnIndex].scanColumn(32, playerLeft, playerTop, currentAnim.width);
                        actionDone = true;
                        return next;
                    }

                    int obsColumn = probeColumn(32, playerLeft, playerTop, currentAnim.width);

                    if (obsColumn == 5 && currentAnim != climbAnim) {
                        canAct = false;
                        actionDone = true;
                        return climbAnim;
                    }
                }

                if (currentAnim == idleAnim || currentAnim == dizzyAnim || currentAnim == hurtAnim || currentAnim == fallAnim || currentAnim == jumpAnim || actionDone) {
                } else {
                    next = idleAnim;
                }
                break;

            case 2:
                if (currentAnim == dizzyAnim || currentAnim == hurtAnim || currentAnim == crouchAnim || currentAnim == fallAnim) {
                    return null;
                } else {
                    next = hurtAnim;
                }
                break;
        }

        return next;
    }

    public Animation chooseMove(boolean up) {
        if (currentAnim == jumpAnim) {
            return null;
        }

        if (currentAnim == dizzyAnim || currentAnim == hurtAnim || currentAnim == crouchAnim || currentAnim == fallAnim) {
            return null;
        }

        Animation animation = null;
        int hit = -1;

        if (up) {
            hit = probeColumn(1, playerLeft, playerTop, currentAnim.width);

            if (hit == 0) {
                playerX = lastX;
                animation = idleAnim;
            } else if (hit == 1 || hit == 2) {
                animation = landAnim;
            } else if (hit == 6 && lives != 8) {
                animation = turnAnim;
                playerX = lastX;
                game.playSound(148);
            } else if (hit == 100) {
                animation = tryTurn(facingLeft);

                hit = probeColumn(1, playerLeft, playerTop, currentAnim.width);
                if (hit == 1 || hit == 2) {
                    animation = landAnim;
                }
            } else if (currentAnim != idleAnim) {
                animation = idleAnim;
            }
        } else {
            hit = probeColumn(2, playerLeft, playerTop, currentAnim.width);

            if (hit == 0) {
                playerX = lastX;
                animation = idleAnim;
            } else if (hit == 1 || hit == 2) {
                animation = landAnim;
            } else if (hit == 100) {
                animation = tryTurn(facingLeft);

                hit = probeColumn(2, playerLeft, playerTop, currentAnim.width);
                if (hit == 1 || hit == 2) {
                    animation = landAnim;
                }
            } else if (currentAnim != idleAnim) {
                animation = idleAnim;
            }
        }

        return animation;
    }

    public Animation handleInput() {
        Animation tmpAnim = null;

        if (!canAct) {
            if (hidden && lives != 0 && currentAnim != fallDownAnim) {
                int keys = game.sampleKeys();
                if ((keys & (0x40 | 0x100)) != 0) {
                    tmpAnim = chooseWalkAnim();
                }
            }
            return tmpAnim;
        }

        if (climbMode == 0) {
            int keys = game.sampleKeys();
            if ((keys & 4) != 0) {
                tmpAnim = tryTurn(true);
            } else if ((game.sampleKeys() & 8) != 0) {
                tmpAnim = tryTurn(false);
            } else if ((game.sampleKeys() & 1) != 0) {
                tmpAnim = chooseMove(true);
            } else if ((game.sampleKeys() & 2) != 0) {
                tmpAnim = chooseMove(false);
            } else if ((game.sampleKeys() & 0x20) != 0 && variant == 1) {
                if (currentAnim != jumpAnim) {
                    turnStartY = playerY;
                    tmpAnim = jumpAnim;
                    fallSpeed = -412876;
                    airborne = false;
                    facingLeft = true;
                    velocityX = -6;
                    reversing = false;
                    game.playSound(150);
                }
            } else if ((game.sampleKeys() & 0x80) != 0 && variant == 1) {
                if (currentAnim != jumpAnim) {
                    turnStartY = playerY;
                    tmpAnim = jumpAnim;
                    fallSpeed = -412876;
                    airborne = false;
                    facingLeft = false;
                    velocityX = 6;
                    reversing = false;
                    game.playSound(150);
                }
            } else if ((game.sampleKeys() & 0x10) != 0) {
                tmpAnim = chooseAction();
            } else if ((game.sampleKeys() & (0x40 | 0x100)) != 0) {
                tmpAnim = chooseWalkAnim();
            } else if (currentAnim == idleAnim || currentAnim == dizzyAnim || currentAnim == hurtAnim || currentAnim == fallAnim || currentAnim == jumpAnim) {
                if (currentAnim == jumpAnim) {
                    if (reversing) {
                        velocityX = 0;
                    } else if (velocityX == -4) {
                        velocityX = -6;
                    } else if (velocityX == 4) {
                        velocityX = 6;
                    }
                }
            } else {
                tmpAnim = idleAnim;
            }
        } else if (climbMode == 1) {
            if (currentAnim != landAnim) {
                tmpAnim = landAnim;
            }

            if ((game.sampleKeys() & 2) != 0) {
                facingLeft = true;
                if (animFrame == 0) {
                    animFrame = 1;
                    playerX--;
                    playerY += 4;
                } else {
                    animFrame = 0;
                    playerX -= 7;
                    playerY += 4;
                }

                if (playerY == ladderTopY) {
                    tmpAnim = idleAnim;
                    climbMode = 0;
                    updateColumn();
                }
            } else if ((game.sampleKeys() & 1) != 0) {
                facingLeft = false;
                if (animFrame == 1) {
                    animFrame = 0;
                    playerX++;
                    playerY -= 4;
                } else {
                    animFrame = 1;
                    playerX += 7;
                    playerY -= 4;
                }

                if (playerY == ladderBottomY) {
                    tmpAnim = idleAnim;
                    climbMode = 0;
                    updateColumn();
                }
            }
        } else if ((game.sampleKeys() & 2) != 0) {
            facingLeft = false;
            if (animFrame == 0) {
                animFrame = 1;
                playerX++;
                playerY += 4;
            } else {
                animFrame = 0;
                playerX += 7;
                playerY += 4;
            }

            if (playerY == ladderTopY) {
                tmpAnim = idleAnim;
                climbMode = 0;
                updateColumn();
            }
        } else if ((game.sampleKeys() & 1) != 0) {
            facingLeft = true;
            if (animFrame == 1) {
                animFrame = 0;
                playerX--;
                playerY -= 4;
            } else {
                animFrame = 1;
                playerX -= 7;
                playerY -= 4;
            }
            if (playerY == ladderBottomY) {
                tmpAnim = idleAnim;
                climbMode = 0;
                updateColumn();
            }
        }

        return tmpAnim;
    }

    public int probeColumn(int type, int x, int y, int width) {
        return columns[columnIndex].scanColumn(type, x, y, width);
    }

    public boolean isOverGap() {
        if (!obstacles[0].isOnPlatform(playerX, 0)) {
            fallSpeed = 0;
            airborne = false;
            return true;
        }
        return false;
    }

    public void fireShot() {
        if (ammo == 0) {
            game.playSound(144);
            return;
        }

        game.playSound(147);
        ammo--;

        for (int i = 0; i < 12; i++) {
            if (!shots[i].active) {
                shots[i].active = true;
                shots[i].x = playerX;
                shots[i].y = playerY - currentAnim.height / 2 + 5;
                shots[i].speed = 8;
                shots[i].column = columnIndex;
                if (facingLeft) {
                    shots[i].speed = -shots[i].speed;
                }
                break;
            }
        }
    }

    public void updateShots() {
        if (variant != 2) {
            return;
        }

        for (int i = 0; i < 12; i++) {
            if (shots[i].active) {
                shots[i].advance();
            }
        }
    }

    public void updateCamera() {
        prevCameraX = cameraX;
        prevCameraY = cameraY;

        cameraX = playerX - game.screenWidth / 2;
        cameraY = playerY - game.screenHeight / 2;

        if (cameraY >= groundY - game.screenHeight) {
            cameraY = groundY - game.screenHeight;
        }

        if (cameraY <= 0) {
            cameraY = 0;
        }

        if (cameraX <= 0) {
            cameraX = 0;
        }

        if (cameraX >= levelWidth - game.screenWidth) {
            cameraX = levelWidth - game.screenWidth;
        }

        if (cameraY != prevCameraY) {
            for (int i = 0; i < columnCount; i++) {
                columns[i].onScrollY();
            }
        }

        if (cameraX == prevCameraX && canAct) {
            return;
        }

        for (int i = 0; i < columnCount; i++) {
            columns[i].onScrollX();
        }
    }

    public char runFrame() {
        if (state == 5) {
            game.setSoftKeys(game.loadText(120), game.loadText(82), paused, 16777215, false);
        } else if (state == 7) {
            game.setSoftKeys(game.loadText(83), game.loadText(84), paused, 16777215, false);
        } else {
            game.setSoftKeys(game.loadText(129), game.loadText(82), paused, 16777215, false);
        }

        game.drawMap(cameraX, cameraY);
        if (game.screenHeight > 128 && levelIndex == 6) {
            game.graphics.setColor(0);
            game.graphics.fillRect(0, 128, game.screenWidth, game.screenHeight - 128);
        }

        if (climbMode == 0) {
            drawLayer(0, true);
            drawLayer(1, false);
            drawPlayer();
        } else {
            drawLayer(0, false);
            drawPlayer();
            drawLayer(1, true);
        }

        if (showEffect) {
            effectAnim.draw(targetX - effectAnim.width / 2 - cameraX, targetY - effectAnim.height / 2 - cameraY, effectFrame, effectFlip ? 1 : 0);
        }

        drawHud();

        if (game.lastAction == 11) {
            if (state != 7) {
                previousState = state;
                state = 7;
            } else {
                state = previousState;
            }
        }

        if (game.lastAction == 10) {
            if (state == 7) {
                controller.introPending = true;
                return MenuScreen.STATE_MAIN_MENU;
            } else if (state != 5) {
                paused = true;
                previousState = state;
                state = 5;
            } else if (state == 5) {
                paused = false;
                if (state == previousState) {
                    state = 1;
                } else {
                    state = previousState;
                }
            }
        }

        switch (state) {
            case 0:
                timer++;
                if (timer == 24) {
                    state = 1;
                    timer = 0;
                }
                break;

            case 1:
                tick();
                break;

            case 2:
                timer++;
                if (timer == 36) {
                    controller.introPending = true;
                    return MenuScreen.STATE_LEVEL_COMPLETE;
                }
                break;

            case 3:
            case 4:
                timer++;
                if (timer == 36) {
                    controller.introPending = true;
                    return MenuScreen.STATE_MAIN_MENU;
                }
                break;

            case 5:
            case 7:
                drawMessage();
                break;

            case 6:
                updateState();
                if (phase == 0) {
                    if (levelIndex == 1 || levelIndex == 5) {
                        currentAnim = walkAnim;
                        playerX -= 4;
                        int edge = 42;
                        if (levelIndex == 5) {
                            edge = 26;
                        }

                        if (playerX - currentAnim.width / 2 <= edge) {
                            playerX = edge + currentAnim.width / 2;
                            currentAnim = deathAnim;
                            animFrame = 0;
                            phase = 1;
                        }
                    } else if (levelIndex == 2) {
                        currentAnim = walkAnim;
                        playerX += 4;
                        int edge = 440 - currentAnim.width / 2;

                        if (playerX - currentAnim.width / 2 >= edge) {
                            playerX = edge + currentAnim.width / 2;
                            currentAnim = deathAnim;
                            animFrame = 0;
                            phase = 1;
                        }
                    } else if (levelIndex == 4) {
                        currentAnim = idleAnim;
                        animFrame = 0;
                        targetX -= 4;
                        if (effectAnim == effectAnimB) {
                            effectFrame++;
                            if (effectFrame == effectAnim.frameCount) {
                                effectFrame = 0;
                            }
                        }

                        if (targetX - effectAnim.width / 2 <= playerX + currentAnim.width / 2) {
                            targetX = playerX + currentAnim.width;
                            effectFrame = 0;
                            effectAnim = effectAnimC;
                            currentAnim = deathAnim;
                            phase = 1;
                        }
                    }
                }
                break;
        }

        updateCamera();
        return MenuScreen.STATE_INVALID;
    }

    public void drawHud() {
        String healthText = null;
        switch (lives) {

            case 0:
                healthText = "   0%";
                break;

            case 8:
                healthText = " 100%";
                break;

            case 4:
                healthText = "  50%";
                break;

            case 1:
                healthText = "12.5%";
                break;

            case 7:
                healthText = "87.5%";
                break;

            case 3:
                healthText = "37.5%";
                break;

            case 6:
                healthText = "  75%";
                break;

            case 2:
                healthText = "  25%";
                break;

            case 5:
                healthText = "62.5%";
                break;
        }

        healthIcon.draw(10, 10, 0, 0);
        game.drawText(healthText, 20, 4, game.graphics, 16777215);

        clockIcon.draw(game.screenWidth - 50, 6, 0, 0);
        if (secondsLeft >= 10) {
            game.drawText(minutesLeft + ":" + secondsLeft, game.screenWidth - 34, 4, game.graphics, 16777215);
        } else {
            game.drawText(minutesLeft + ":0" + secondsLeft, game.screenWidth - 34, 4, game.graphics, 16777215);
        }
        if (variant == 2) {
            for (int i = 0; i < ammo; i++) {
                shotAnim.draw(game.screenWidth - 57 - i * 3, 6, 0, 0);
            }
        }

        if (state != 1) {
            drawMessage();
        }
    }

    public void drawMessage() {
        String buffer[] = null;
        String messages[] = null;
        String text = null;

        game.graphics.setFont(font);
        int lineHeight = font.getHeight();

        if (state == 0 && levelIndex < 6) {
            messages = game.loadStrings(111, buffer);
            if (levelIndex == 2) {
                messages = game.loadStrings(113, buffer);
            }
            if (levelIndex == 3) {
                messages = game.loadStrings(114, buffer);
            }
            if (levelIndex == 4) {
                messages = game.loadStrings(116, buffer);
            }
            if (levelIndex == 5) {
                messages = game.loadStrings(118, buffer);
            }

            int n = 2 + lineHeight * messages.length;
            int y = 64 - n / 2;
            if (levelIndex == 5) {
                y -= lineHeight;
            }

            text = "";

            if (levelIndex == 0) {
                text = "1 - 1";
            } else if (levelIndex == 1) {
                text = "1 - 2";
            } else if (levelIndex == 2) {
                text = "2 - 1";
            } else if (levelIndex == 3) {
                text = "2 - 2";
            } else if (levelIndex == 4) {
                text = "3 - 1";
            } else if (levelIndex == 5) {
                text = "3 - 2";
            }

            int xOffset = font.stringWidth(text);

            game.graphics.setColor(0);
            game.drawText(text, game.screenWidth / 2 - xOffset / 2, y + 1, game.graphics, game.graphics.getColor());
            game.graphics.setColor(16777068);
            game.drawText(text, game.screenWidth / 2 - xOffset / 2, y, game.graphics, game.graphics.getColor());
        } else if (state == 0 && levelIndex >= 6) {
            text = game.loadText(102);
            messages = game.loadStrings(106, buffer);
            if (levelIndex == 7) {
                text = game.loadText(103);
                messages = game.loadStrings(107, buffer);
            }
            if (levelIndex == 8) {
                text = game.loadText(104);
                messages = game.loadStrings(108, buffer);
            }
            if (levelIndex == 9) {
                text = game.loadText(105);
                messages = game.loadStrings(109, buffer);
            }

            int y = 64 - (2 + lineHeight * messages.length) / 2;
            int offset = font.stringWidth(text);

            game.graphics.setColor(0);
            game.drawText(text, game.screenWidth / 2 - offset / 2, y + 1, game.graphics, game.graphics.getColor());
            game.graphics.setColor(16777068);
            game.drawText(text, game.screenWidth / 2 - offset / 2, y, game.graphics, game.graphics.getColor());
        } else if (state == 4) {
            messages = game.loadStrings(126, buffer);
        } else if (state == 3) {
            if (fellFar) {
                messages = game.loadStrings(134, buffer);
            } else {
                messages = game.loadStrings(127, buffer);
            }
        } else if (state == 2) {
            messages = game.loadStrings(112, buffer);
            if (levelIndex == 3) {
                messages = game.loadStrings(115, buffer);

            }
            if (levelIndex == 4) {
                messages = game.loadStrings(117, buffer);
            }
            if (levelIndex == 5) {
                messages = game.loadStrings(119, buffer);
            }
        } else if (state == 5) {
            messages = game.loadStrings(131, buffer);
        } else if (state == 7) {
            messages = game.loadStrings(110, buffer);
        }

        if (messages == null) {
            return;
        }

        int y = 64 - lineHeight * messages.length / 2;
        if (state == 5 || state == 7) {
            y = game.screenHeight / 2 - 2 * lineHeight;
        }

        if (levelIndex == 5) {
            y -= lineHeight;
        }

        for (int i = 0; i < messages.length; i++) {
            int xOffset = font.stringWidth(messages[i]);

            game.graphics.setColor(0);
            game.drawText(messages[i], game.screenWidth / 2 - xOffset / 2 + 1, y + (i + 2) * lineHeight + 1, game.graphics, game.graphics.getColor());
            game.graphics.setColor(16777068);
            game.drawText(messages[i], game.screenWidth / 2 - xOffset / 2, y + (i + 2) * lineHeight, game.graphics, game.graphics.getColor());
        }
    }

    public void drawPlayer() {

        int offsetX = 0;
        int offsetY = 0;

        if (hidden) {
            return;
        }

        if (climbMode != 0) {
            if (climbMode == 1) {
                if (!facingLeft) {
                    if (animFrame == 0) {
                        offsetX = -3;
                        offsetY = 2;
                    } else {
                        offsetX = -1;
                    }
                }
            } else {
                if (facingLeft) {
                    if (animFrame == 1) {
                        offsetX = -2;
                        offsetY = -2;
                    } else {
                        offsetX = -1;
                    }
                } else {
                    offsetX = 1;
                    offsetY = 2;
                }
            }
            offsetY += floatOffset;
        }

        currentAnim.draw(playerX - currentAnim.width / 2 - cameraX + offsetX, playerY - currentAnim.height / 2 - cameraY + offsetY, animFrame, facingLeft ? 1 : 0);
    }

    public void drawLayer(int idx, boolean flag) {
        if (idx == 1) {
            if (levelIndex == 2 || levelIndex == 3 || levelIndex == 7) {
                if (obstacles[0] != null) {
                    obstacles[0].draw(game.graphics);
                }
            }
        }

        for (int i = 0; i < columnCount; i++) {
            columns[i].drawLayer(idx, flag);
        }

        if (idx != 1 || variant != 2) {
            return;
        }

        for (int i = 0; i < 12; i++) {
            if (shots[i].active) {
                shots[i].draw(game.graphics, false);
            }
        }
    }

    public void pauseGame() {
        if (state != 5 && state != 7) {
            game.lastAction = 0;
            game.clearKeys();
            paused = true;
            previousState = state;
            state = 5;
        }
    }
}
