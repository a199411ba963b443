import javax.microedition.lcdui.Graphics;

/**
 * Draws one frame of a horizontal strip image. It clips to one frame width and shifts the image
 * left by frame * width.
 */
public final class ScrollStrip
{
    private final Backdrop owner;

    public int frame;
    public boolean mirrored;
    public int frameCount;
    public int x;
    public int y;

    public ScrollStrip(Backdrop owner, int frame, boolean mirrored, int frameCount)
    {
        this.owner = owner;
        this.mirrored = mirrored;
        this.frameCount = frameCount;

        reset(frame);
    }

    public final void reset(int frame)
    {
        x = 0;
        y = 0;
        this.frame = frame;
    }

    public final void setPosition(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public final void advance()
    {
        // Frames run from 0 to frameCount inclusive, so there are frameCount + 1 frames.
        if (++frame > frameCount) frame = 0;
    }

    public final void draw(Graphics g)
    {
        if (mirrored)
        {
            // With a width of 20, x = 66 and frame 2, the clip spans 56..76 and the image is drawn
            // at 16.
            g.setClip(x - (Backdrop.stripFrameWidth >> 1), 0, Backdrop.stripFrameWidth, 204);
            g.drawImage( owner.warningStrip, x - (Backdrop.stripFrameWidth >> 1) - frame * Backdrop.stripFrameWidth, y,
                         Graphics.LEFT | Graphics.VCENTER);
        }
        else
        {
            g.setClip(x - (Backdrop.barFrameWidth >> 1), 0, Backdrop.barFrameWidth, 204);
            g.drawImage( owner.warningIcon, x - (Backdrop.barFrameWidth >> 1) - frame * Backdrop.barFrameWidth, y,
                         Graphics.LEFT | Graphics.VCENTER);
        }
    }
}
