import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One tile of the resource pack: an image cut into frames of the same size.
 * <p/>
 * Layout 0 is one frame, the whole image. Layout 1 stacks the frames top to bottom, each as tall
 * as the image is wide (a 16x112 map strip holds 7 cells of 16x16). Layout 2 sets them side by
 * side, each as wide as the image is tall.
 */
public final class Animation {

    // Sprite transforms for draw's 0 plain, 1 mirrored left-right, 2 flipped top-bottom, 3 both
    private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR,
            Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};

    private TileGameCanvas canvas;

    private int frameX;

    private int frameY;

    public int width;

    public int height;

    public int frameCount;

    public int layout;

    public Image image;

    public int tileIndex;

    public int sheetIndex;

    public Animation(TileGameCanvas canvas, int width, int height, int hotspotX, int hotspotY,
                     int layout, Image image, int frameX, int frameY, boolean sprite,
                     int tileIndex, int sheetIndex, boolean loop) {
        this.canvas = canvas;
        this.layout = layout;
        this.image = image;
        this.frameX = frameX;
        this.frameY = frameY;
        this.tileIndex = tileIndex;
        this.sheetIndex = sheetIndex;
        frameCount = 1;

        if (layout == 1) {
            frameCount = height / width;
            height = width;
        } else if (layout == 2) {
            frameCount = width / height;
            width = height;
        }

        this.width = width;
        this.height = height;
    }

    /**
     * Draws frame number frame with its top-left corner at (x, y) on the canvas's graphics.
     */
    public void draw(int x, int y, int frame, int transform) {
        int left = frameX;
        int top = frameY;

        if (layout == 1) {
            top += frame * height;
        } else if (layout == 2) {
            left += frame * width;
        }

        canvas.graphics.drawRegion(image, left, top, width, height, TRANSFORMS[transform], x, y,
                Graphics.TOP | Graphics.LEFT);
    }
}
