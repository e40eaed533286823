import javax.microedition.lcdui.Graphics;

/**
 * An animation player on a Sprite: it plays one animation of its sprite at a position, stepping
 * through the animation's frames by their durations.
 */
public class Actor {
    public Sprite sprite;
    // animation of the sprite being played
    public int animation;
    // step of that animation being shown
    public int frame;
    // flags handed to Sprite.drawFrame: bit 0 mirrors in X, bit 1 in Y
    public int flags;
    public int posX;
    public int posY;
    // while true, update steps the animation backwards, toward step 0
    public boolean reversed;

    // time spent on the current step, in ms << 12 like the main loop's frame time
    private long time;
    // set once the end step has run out
    private boolean done;

    public Actor() {
    }

    public void init(Sprite s, int anim) {
        sprite = s;
        setAnimation(anim);
    }

    // starts animation anim from its first step
    public void setAnimation(int anim) {
        animation = anim;
        setFrame(0);
    }

    // jumps to step `frame` of the current animation
    public void setFrame(int frame) {
        this.frame = frame;
        // The new step gets its full duration.
        time = 0;
        done = false;
    }

    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    /**
     * Advances by frameTime (elapsed ms << 12). When the last step runs out the actor is done
     * and keeps showing that step; updating a done actor further plays the animation again from
     * step 0 (isDone stays true until setAnimation, setFrame or init). While reversed, the steps
     * run backwards and the actor is done when step 0 runs out. A step of duration 0 never ends.
     */
    public void update(long frameTime) {
        int[] steps = sprite.animations[animation];
        // Steps are stored as (frame, duration) pairs, so 6 ints make 3 steps and the last step
        // index is 2.
        int last = steps.length / 2 - 1;
        time += frameTime;
        long duration;
        // Durations are shifted by 12 to match frameTime's ms << 12 units, so a 100 ms step is
        // 409600. A duration of 0 ends the loop, so that step never runs out. One long update can
        // pass through several steps.
        while ((duration = (long) steps[frame * 2 + 1] << 12) > 0 && time >= duration) {
            // Leftover time carries into the next step.
            time -= duration;
            if (reversed ? frame > 0 : frame < last) {
                frame += reversed ? -1 : 1;
            } else if (done) {
                // A done actor plays again from its start step, which is the last step when
                // reversed.
                frame = reversed ? last : 0;
            } else {
                // the end step stays on show, however long the update was
                done = true;
                time = 0;
                return;
            }
        }
    }

    public void draw(Graphics g) {
        sprite.drawFrameAt(g, animation, frame, posX, posY, flags, 0, 0);
    }

    public boolean isDone() {
        return done;
    }
}
