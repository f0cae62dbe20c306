public class MotionState
{
    public int depth;
    public boolean enabled;

    public boolean hasHit;

    public int[] prevVelocity;
    public int[] velocity;
    public int[] position;
    public int[] acceleration;

    public int lastX;
    public int lastY;

    public int frameCount;

    public int[] prevBounds;
    public int[] bounds;

    public int[] limits;

    public MotionState()
    {
        prevVelocity = new int[3];
        velocity = new int[3];
        position = new int[3];
        acceleration = new int[3];

        prevBounds = new int[2];
        bounds = new int[2];

        limits = new int[2];
    }
    
    public void snapshot()
    {
        this.prevVelocity[0] = this.position[0];this.prevVelocity[1] = this.position[1];this.prevVelocity[2] = this.position[2];
    }
}
