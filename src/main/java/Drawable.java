/*
 * Base for positioned, sized items drawn through a clip rectangle: draw fetches the shared clip
 * from BitmapFontRenderer and hands it to the subclass's drawWithClip. Bit 1 of flags marks
 * visibility and is set and cleared by setVisible.
 */
import javax.microedition.lcdui.Graphics;

/*
 *This class provides a mechanism for drawing drawable objects within
 *a clipping region.
 */
public abstract class Drawable {
    int posX;
    int posY;
    int width;
    int height;
    int flags;

    public int getWidth() {
        return width;
    }
    public int getHeight() {
        return height;
    }
    public final void setVisible(boolean visible) {
        if(visible)
            flags = flags | 1;
        else
            flags = flags & ~1;
    }
    public void setPosition(int px, int py) {
        posX = px;
        posY = py;
    }

    public final void draw(Graphics graphics) {
        drawWithClip(graphics, BitmapFontRenderer.getClipRect());
    }

    protected abstract void drawWithClip(Graphics graphics, int clip[]);

}
