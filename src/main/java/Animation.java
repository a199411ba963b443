import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite frames stored as pairs per index (2*index and 2*index+1) when animated, and as single
 * frames otherwise, plus a moving offset used for hit tests.
 */
public final class Animation
{
    private final Backdrop owner;

    public Image[] frames;

    public int frameIndex;

    public int kind;

    public int offset;

    public boolean ready; // re-armed once the size frame drops below 3

    public int anchor;

    public boolean flip;

    public int speedFactor = 0; // animation speed
    public int lateral;

    public boolean animated; // turn animation on/off

    public Animation(Backdrop owner, Image[] fullImages, int fullImagesOffset, int count, int delay, int kind, int anchor, boolean animated, int animationSpeed)
    {
        this.owner = owner;

        this.frames = new Image[count];
        this.speedFactor = animationSpeed;
        this.frameIndex = 0;
        this.kind = kind;
        this.anchor = anchor;

        try
        {
            for (int i = 0; i < count; ++i)
            {
                frames[i] = fullImages[fullImagesOffset + i];
            }
        }
        catch (Exception e)
        {
            // bad resource loading
        }

        this.offset = 0;
        this.frameIndex = 0;

        // The hit width is twice the width of the last frame.
        this.lateral = 2 * frames[count - 1].getWidth();

        this.flip = false;
        this.animated = animated;
        this.ready = true;
    }

    public final int spanOf(int sizeFrame)
    {
        if (!animated) return 0;

        // Arms the offset once per approach: when the size frame reaches 3 while ready. With
        // speedFactor 2 that is 600, and draw takes 60 off per call.
        if (sizeFrame == 3 && ready)
        {
            offset = (speedFactor * 30) * 10;
            ready = false;
            frameIndex = 0;
        }

        // Dropping below 3 re-arms the next approach.
        if (sizeFrame < 3)
        {
            ready = true;
        }

        return offset;
    }

    public final void draw(Graphics g, int screenX, int screenY, int index)
    {
        if (animated)
        {
            offset -= speedFactor * 30;

            if (owner.mode == 0)
            {
                // Alternates between the two frames of the pair on every paint.
                flip = !flip;

                g.drawImage( frames[(index << 1) + (flip ? 1 : 0)], screenX, screenY - 1,
                             anchor);
            }
            else if (owner.mode == 3)
            {
                // For the first 2 of every 4 paints, the first frame is clipped to the band
                // starting frameOffsets[index] above screenY. The second frame is then drawn
                // raised by that amount.
                if (frameIndex < 2)
                {
                    g.setClip(0, screenY - owner.frameOffsets[index],
                              132,
                              screenY);
                }

                g.drawImage( frames[index << 1], screenX, screenY,
                             anchor);

                if (frameIndex < 2)
                {
                    g.setClip(0, 0,
                              132,
                              176);

                    g.drawImage( frames[(index << 1) + 1], screenX, screenY - owner.frameOffsets[index],
                                 anchor);
                }

                ++frameIndex;
                if (frameIndex == 4)
                {
                    frameIndex = 0;
                }
            }
            else if (owner.mode == 1)
            {
                ++frameIndex;

                // Over five paints the lift is 5, 10, 15, 5, 0. Frames 3 and 4 use the second
                // image of the pair, and dividing by index + 1 halves the lift for index 1.
                int offsetY = flip ? 5 * (5 - frameIndex) : 5 * frameIndex;

                if (frameIndex == 3)
                    flip = true;
                else if (frameIndex == 5)
                {
                    flip = false;
                    frameIndex = 0;
                }

                offsetY /= (index + 1);

                g.drawImage( frames[(index << 1) + (flip ? 1 : 0)], screenX, screenY - offsetY,
                             anchor);
            }
        }
        else
        {
            g.drawImage( frames[index], screenX, screenY, anchor);
        }
    }

    public final void draw(Graphics g, int leftX, int rightX, int screenY, int index)
    {
        g.drawImage( frames[index], leftX, screenY, anchor);
        g.drawImage( frames[index], rightX, screenY, anchor);
    }

    public final int collide(int obstacleX, int x, int radius)
    {
        int numHits = 0;

        final int currentFrameX = obstacleX - offset;
        // Overlap with the span behind the frame scores 2, and overlap with the span ahead adds 1,
        // so the result is 0..3. For example, with obstacleX 60, offset 0, lateral 20, x 50 and
        // radius 5, the result is 2.
        if (x - radius <= currentFrameX
                && x + radius >= currentFrameX - lateral)
        {
            numHits = 2;
        }

        if (x - radius <= currentFrameX + lateral
                && x + radius >= currentFrameX)
        {
            numHits++;
        }

        // an animated obstacle that is hit moves out of frame
        if (animated && numHits > 0)
        {
            offset = -3000; // move out of frame
        }

        return numHits;
    }
}
