/*
 * Holds one map unit's position, its animation frames and its talk or fight settings; spawn and
 * setAi fill a slot, move and setPos change its half-cell position, and screenX and screenY turn
 * that position into steps from the shared static camera in GameCanvas.
 */
package zallevia;

/**
 * One map unit: the hero in units[0], or a merchant, servant, story boss or roaming enemy.
 * Positions are in half-cells. A unit whose state is -1 is a free slot.
 */
public class Unit
{
    /**
     * Starts at -1, so a new Unit is a free slot until spawn gives it a frame.
     */
    public byte state = -1;
    public int x,
            y,
            timer,
            frameWidth,
            frameHeight;
    public byte[] frames;
    /**
     * [0] 1 talks, 2 fights on contact. [1] playerImages sheet, negative for no AI. [2] dialogTexts
     * index or enemyTable row. [3] story advance. [4] nonzero opens the shop.
     */
    public int[] info = new int[5];

    /**
     * Marks the slot live by storing the frame number in state, which is therefore never -1 for a
     * spawned unit unless the frame passed is -1.
     */
    public void spawn(int x, int y, int frameWidth, int frameHeight, int frame, byte[] frames)
    {
        setPos(x, y);
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.frames = frames;
        state = (byte) frame;
    }

    public void setAi(int kind, int sheet, int index, int story, int shop)
    {
        info[0] = kind;
        info[1] = sheet;
        info[2] = index;
        info[3] = story;
        info[4] = shop;
    }

    public void move(int dx, int dy)
    {
        x += dx;
        y += dy;
    }

    public void setPos(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    /**
     * Isometric steps from the camera, matching drawWorld's tiles: drawUnit multiplies these by 8
     * and 4.
     */
    public int screenX()
    {
        // Example: unit at (12, 20) with the camera at (2, 20) gives screenX 10 - 0 = 10 and
        // screenY 10 + 0 = 10.
        return (x - GameCanvas.cameraX) - (y - GameCanvas.cameraY);
    }

    public int screenY()
    {
        return (x - GameCanvas.cameraX) + (y - GameCanvas.cameraY);
    }
}
