import javax.microedition.lcdui.Graphics;

/**
 * A player's shot (type 100), or a platform of a chain that starts at GameLevel.obstacles[0].
 * <p/>
 * A platform's type is its width in 16-pixel cells; it moves speed pixels a tick along x and turns
 * back at minX and maxX, carrying the player who stands on it.
 */
public final class Obstacle {

    private Animation animation;

    private int type;

    private int width;

    private int minX;

    private int maxX;

    private GameLevel level;

    public boolean active;

    public int x;

    public int y;

    public int speed;

    public int column;

    public Obstacle next;

    public Obstacle(Animation animation, int type, int x, int y, int speed, int spare, int column,
                    GameLevel level) {
        this.animation = animation;
        this.type = type;
        this.x = x;
        this.y = y;
        this.speed = speed;
        this.column = column;
        this.level = level;
        width = 16 * type;
    }

    public void setup(int speed, int minX, int maxX) {
        this.speed = speed;
        this.minX = minX;
        this.maxX = maxX;
    }

    private boolean isOn(int px) {
        return px >= x && px < x + width;
    }

    /**
     * A shot moves and ends on the first enemy or object in its way or off the level. A platform
     * moves with the rest of its chain.
     */
    public void advance() {
        if (type == 100) {
            x += speed;
            active = x >= 0 && x <= level.levelWidth && !level.columns[column].shoot(x, 1);
            return;
        }

        boolean carrying = level.airborne && level.currentAnim != level.jumpAnim
                && level.playerY + level.currentAnim.height / 2 == y && isOn(level.playerX);
        int step = speed;
        x += step;

        if (x <= minX || x >= maxX) {
            speed = -speed;
        }

        if (carrying) {
            level.playerX += step;
        }

        if (next != null) {
            next.advance();
        }
    }

    public void draw(Graphics g) {
        draw(g, true);
    }

    public void draw(Graphics g, boolean chain) {
        if (animation != null) {
            animation.draw(x - level.cameraX, y - level.cameraY, 0, speed < 0 ? 1 : 0);
        } else {
            g.setColor(0xB08040);
            g.fillRect(x - level.cameraX, y - level.cameraY, width, 6);
        }

        if (chain && next != null) {
            next.draw(g, true);
        }
    }

    /**
     * The top of the platform under x that feet height h below top crossed since lastTop, or -1.
     */
    public int landingTop(int px, int top, int spare, int h, int lastTop) {
        for (Obstacle platform = this; platform != null; platform = platform.next) {
            if (platform.isOn(px) && lastTop + h <= platform.y && top + h >= platform.y) {
                return platform.y;
            }
        }

        return -1;
    }

    /**
     * Whether x is over a platform of the chain.
     */
    public boolean isOnPlatform(int px, int spare) {
        for (Obstacle platform = this; platform != null; platform = platform.next) {
            if (platform.isOn(px)) {
                return true;
            }
        }

        return false;
    }
}
