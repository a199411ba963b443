import javax.microedition.lcdui.Graphics;

/**
 * Draws one frame of a horizontal strip image: the race's burst strip, or its star strip. It clips to one frame width and shifts the image
 * left by frame * width.
 */
public final class ScrollStrip
{
    private final Backdrop owner;

    public int frame;
    public boolean burst;
    public int frameCount;
    public int x;
    public int y;

    public ScrollStrip(Backdrop owner, int frame, boolean burst, int frameCount)
    {
        this.owner = owner;
        this.burst = burst;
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
        if (burst)
        {
            // With a width of 20, x = 66 and frame 2, the clip spans 56..76 and the image is drawn
            // at 16.
            g.setClip(x - (Backdrop.burstFrameWidth >> 1), 0, Backdrop.burstFrameWidth, 204);
            g.drawImage( owner.burstImage, x - (Backdrop.burstFrameWidth >> 1) - frame * Backdrop.burstFrameWidth, y,
                         Graphics.LEFT | Graphics.VCENTER);
        }
        else
        {
            g.setClip(x - (Backdrop.starFrameWidth >> 1), 0, Backdrop.starFrameWidth, 204);
            g.drawImage( owner.starImage, x - (Backdrop.starFrameWidth >> 1) - frame * Backdrop.starFrameWidth, y,
                         Graphics.LEFT | Graphics.VCENTER);
        }
    }
}
