/**
 * Holds one object's motion data: three-component origin, last and current position and velocity,
 * plus two-component half size, screen position and bound mask, each allocated once in the
 * constructor. snapshot copies position into origin element by element, keeping the two arrays
 * separate.
 */
public class MotionState
{
    public int param;
    public boolean enabled;

    public boolean onScreen;

    public int[] origin;
    public int[] lastPosition;
    public int[] position;
    public int[] velocity;

    public int state;
    public int type;

    public int radius;

    public int[] halfSize;
    public int[] screenPos;

    public int[] boundMask;

    public MotionState()
    {
        origin = new int[3];
        lastPosition = new int[3];
        position = new int[3];
        velocity = new int[3];

        halfSize = new int[2];
        screenPos = new int[2];

        boundMask = new int[2];
    }
    
    public void snapshot()
    {
        this.origin[0] = this.position[0];this.origin[1] = this.position[1];this.origin[2] = this.position[2];
    }
}
