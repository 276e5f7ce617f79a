package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The map's ambient effect layer: weather particles spawned in the camera view and one-shot
 * bursts at a map point. Each particle plays one attack animation (an index into
 * Assets.attackDefs): a weather particle loops it for its lifetime in ms, a burst plays it once.
 */
public final class WorldRenderer {

    public static final WorldRenderer instance = new WorldRenderer();

    /** Index of the "expl" animation in Assets.attackTable, played by burst. */
    private static final int BURST_ANIM = 6;

    /** While true, spawn is skipped by the caller. */
    public boolean suspended = false;

    // Each entry is { animation index, x, y, elapsed ms, lifetime ms (0 = play once) }.
    private final Vector particles = new Vector();

    public final void clear() {
        // Every access to the vector is locked on it, so adding, ageing and drawing never
        // interleave.
        synchronized (particles) {
            particles.removeAllElements();
        }
    }

    /** Adds one particle of animation type at a random point of the camera view. */
    public final void spawn(int type, int lifetime, Rect cam) {
        // The bound is at least 1, so a zero-width or zero-height view still gets a position.
        int x = cam.x + GameUtil.randomInt(Math.max(1, cam.width));
        int y = cam.y + GameUtil.randomInt(Math.max(1, cam.height));
        add(type, x, y, lifetime);
    }

    public static void burst(int x, int y) {
        instance.add(BURST_ANIM, x, y, 0);
    }

    private void add(int type, int x, int y, int lifetime) {
        synchronized (particles) {
            // Elapsed time starts at 0.
            particles.addElement(new int[]{type, x, y, 0, lifetime});
        }
    }

    /** The per-frame step: ages the particles and drops the finished ones. */
    public final void reload(Rect view) {
        // Every particle ages by the same frame time.
        int dt = (int) GameUtil.deltaTime;
        synchronized (particles) {
            // Runs backwards so that removeElementAt does not shift the entry that is checked
            // next.
            for (int i = particles.size() - 1; i >= 0; i--) {
                int[] p = (int[]) particles.elementAt(i);
                p[3] += dt;
                // A particle with a lifetime ends when its time runs out; a lifetime of 0 ends
                // when its animation finishes.
                if (p[4] > 0 ? p[3] >= p[4] : Assets.attackDefs[p[0]].isFinished(p[3])) {
                    particles.removeElementAt(i);
                }
            }
        }
    }

    /** Draws the particles in map coordinates; g is already translated by the camera. */
    public final void draw(Graphics g, Rect cam) {
        synchronized (particles) {
            for (int i = 0; i < particles.size(); i++) {
                int[] p = (int[]) particles.elementAt(i);
                AnimSprite anim = Assets.attackDefs[p[0]];
                // The test is widened by the frame size, so particles only partly in view are
                // still drawn.
                if (cam.isInsideExpanded(p[1], p[2], anim.frameWidth, anim.frameHeight)) {
                    // A particle with a lifetime is drawn looping; a burst is drawn once.
                    anim.drawTimed(g, p[3], p[4] > 0, p[1] - anim.centerX, p[2] - anim.centerY, false);
                }
            }
        }
    }

    /** The layer has nothing in screen space; the particles are drawn with the map. */
    public final void drawOverlay(Graphics g) {
    }
}
