/*
 * Runs a background loop that repaints the game canvas about every 100 ms and can also pass
 * elapsed-time progress to the loading screen. Each start call replaces the shared static instance
 * and thread. Clearing running asks the loop to end, and alive stays true until run has actually
 * left the loop; stop waits on alive.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class RenderThread
  implements Runnable
{
  public static RenderThread instance = new RenderThread();
  public static Thread thread;
  public boolean running = false;
  public boolean alive = false;
  public boolean showProgress = false;
  public long startMillis;
  public int durationMillis;

  /**
   * If the old loop is still alive, it is stopped and waited for before the static fields are
   * replaced. durationMillis is set only when progress is shown.
   */
  public static void start(boolean showProgress, int durationMillis) {
    if ((instance != null) && (instance.alive)) {
      stop();
    }

    instance = null;
    instance = new RenderThread();
    thread = new Thread(instance);
    instance.showProgress = showProgress;
    if (showProgress) {
      instance.durationMillis = durationMillis;
    }

    instance.alive = true;
    instance.running = true;
    instance.startMillis = System.currentTimeMillis();

    thread.start();
  }

  /**
   * Unlike stop, this returns at once without waiting for the loop to finish its current frame.
   */
  public static void pause()
  {
    if (instance == null) return;

    synchronized (instance) {
      instance.running = false;
    }
  }

  public static void stop()
  {
    if (instance == null) return;

    synchronized (instance) {
      instance.running = false;
    }
    // wait until the render loop has finished
    while (instance.alive)
      Thread.yield();
  }

  public final void run()
  {
    while (this.running) {
      renderFrame();
    }

    synchronized (this) {
      this.alive = false;
    }
  }

  private void renderFrame()
  {
    if (this.showProgress) {
      long elapsed = System.currentTimeMillis() - this.startMillis;
      // This is the percent of durationMillis that has elapsed, capped at 100. For example, a 2000
      // ms duration with 500 ms elapsed gives 25.
      int percent = (int)(elapsed * 100L / this.durationMillis);
      if (percent > 100) {
        percent = 100;
      }

      GameClient.loadingScreen.setPercent(percent);
    }

    GameClient.canvas.redraw();
    ((Canvas) GameClient.canvas).repaint();
    try
    {
      Thread.sleep(100L);
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    Thread.yield();
  }
}
