/*
 * Draws a loading overlay: a clock animation that steps through rotations, an optional percent
 * label and an optional framed text box. setPercent and showText change state under the object's
 * lock, and drawProgress reads that state under the same lock, so updates can come from another
 * thread while frames are drawn. startLoading marks the shared canvas busy and may start the
 * render thread. releaseResources and hide stop that thread and clear the flag again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen
    implements InputHandler
{

    /**
     * A negative value hides the label, because drawProgress draws the percent only when it is 0
     * or more; startLoading resets it to -1.
     */
    public void setPercent(int p)
    {
        synchronized (this)
        {
            percent = p;
        }
    }

    public void showText(String s)
    {
        // Text is dropped until the dialog font exists, since laying it out needs that font.
        if (GameClient.dialogFont == null)
            return;
        synchronized (this)
        {
            hasText = true;
            pendingText = s;
        }
    }

    /**
     * Stops the render thread before clearing busy, so the next startLoading can start a new
     * one.
     */
    public static void releaseResources()
    {
        // The thread is stopped before busy is cleared, so no frame can still be drawing once the
        // canvas is reset and its events are cleared.
        RenderThread.stop();
        GameClient.gameCanvas.busy = false;
        GameUtil.tick();
        GameUtil.clampDelta();
        GameClient.gameCanvas.reset();
        GameClient.gameCanvas.clearEvents();
    }

    /**
     * The busy flag makes only the first call start the render thread; later calls while busy only
     * reset the text, timer and percent. Setting lastTickMs here keeps the first frame's dt from
     * counting time spent before loading began.
     */
    private void startLoading(boolean useThread, boolean paused, int delay, boolean hasText, String text)
    {
        GameClient.gameCanvas.reset();
        this.hasText = hasText;
        pendingText = text;
        elapsed = 0L;
        percent = -1;
        lastTickMs = System.currentTimeMillis();
        if (!GameClient.gameCanvas.busy)
        {
            GameClient.gameCanvas.busy = true;
            if (useThread)
                RenderThread.start(paused, delay);
        }
    }

    /**
     * These public methods are thin wrappers: start and show give no pause and no delay, and none
     * of them turns on the text box.
     */
    public void startWithOptions(boolean useThread, boolean paused, int delay)
    {
        startLoading(useThread, paused, delay, false, "");
    }

    public void start(boolean useThread)
    {
        startLoading(useThread, false, 0, false, "");
    }

    public void show(boolean useThread)
    {
        start(useThread);
    }

    public void setProgress(int p)
    {
        setPercent(p);
    }

    public void setText(String s)
    {
        showText(s);
    }

    /**
     * Like releaseResources, but a chat form the request opened (MessageScreen.open: canvas
     * paused, isChanged for the map sync's chat polling) stays as it is.
     */
    public static void hide()
    {
        // releaseResources resets the canvas, so both flags are saved first and then written back.
        boolean chatOpen = GameClient.isChanged;
        boolean paused = GameClient.gameCanvas.paused;
        releaseResources();
        GameClient.isChanged = chatOpen;
        GameClient.gameCanvas.paused = paused;
    }

    public void paint(Graphics g)
    {
        drawProgress(g);
    }

    public void drawProgress(Graphics g)
    {
        synchronized (this)
        {
            long now = System.currentTimeMillis();
            // The wall-clock gap since the previous frame is added to elapsed below, so the
            // animation speed does not depend on the frame rate.
            long dt = now - lastTickMs;
            lastTickMs = now;
            if (hasText && GameClient.dialogFont != null)
            {
                // The text is laid out again only when it changes, wrapped to barWidth. Example:
                // if setText("Saving") was called after "Loading", the next frame lays out
                // "Saving" once and later frames reuse it.
                if (!shownText.equals(pendingText))
                {
                    shownText = pendingText;
                    TextLayout parser = new TextLayout();
                    parser.parse(pendingText, GameClient.dialogFont);
                    textLayout = new TextLayout2();
                    textLayout.layout(parser, barWidth(), 1, GameClient.dialogFont);
                }
                // The box is at least two lines tall plus one pixel, so short text does not shrink
                // it.
                int textTotalHeight = Math.max(GameClient.dialogFont.height * 2 + 1, textLayout.measureHeight(GameClient.dialogFont));
                int textAreaWidth = Math.max(barWidth(), textLayout.maxLineWidth);
                textBox.setBounds(GameClient.viewport.width, GameClient.viewport.height, 3, 0, 4, 0, 0, textAreaWidth + 4, 0, textTotalHeight, true);
                textBox.paint(g);
            }
            elapsed += dt;
            byte frameDuration = 120;
            byte totalCycle = 4;
            // One full cycle lasts 120 * 4 * 2 = 960 ms. step is the 120 ms slot (0..7); its low
            // bit switches between the two clock frames, and step / 2 picks one of four rotations
            // held for 240 ms each. Example: elapsed 500 gives cycleTime 500, step 4, frame 0 and
            // rotation index 2.
            int cycleTime = (int)(elapsed % (long)(frameDuration * totalCycle * 2));
            int step = cycleTime / frameDuration;
            int frameIndex = step % 2;
            Image clockFrame = frameIndex != 0 ? Assets.loadingClockFrame1 : Assets.loadingClockFrame0;
            step /= 2;
            int regionWidth = 0;
            int regionHeight = 0;
            int spinAngle = 0;
            // The transforms are the MIDP Sprite constants: 0 is none, 5 is 90 degrees, 3 is 180
            // degrees and 6 is 270 degrees. The quarter turns swap width and height, so the drawn
            // region stays centred.
            switch (step)
            {
            case 0:
                spinAngle = 0;
                regionWidth = clockFrame.getWidth();
                regionHeight = clockFrame.getHeight();
                break;

            case 1:
                spinAngle = 5;
                regionWidth = clockFrame.getHeight();
                regionHeight = clockFrame.getWidth();
                break;

            case 2:
                spinAngle = 3;
                regionWidth = clockFrame.getWidth();
                regionHeight = clockFrame.getHeight();
                break;

            case 3:
                spinAngle = 6;
                regionWidth = clockFrame.getHeight();
                regionHeight = clockFrame.getWidth();
                break;
            }
            // Everything is raised by half the clock's height, so the animation sits above the
            // screen centre.
            int yOffset = -Assets.loadingClock.getHeight() / 2;
            g.drawRegion(clockFrame, 0, 0, clockFrame.getWidth(), clockFrame.getHeight(), spinAngle, GameClient.viewport.width / 2 - regionWidth / 2, GameClient.viewport.height / 2 - regionHeight / 2 + yOffset, 0);
            // The clock image is drawn over the rotating frame, and the percent label is drawn on
            // top of both, centred on the same point.
            g.drawImage(Assets.loadingClock, GameClient.viewport.width / 2 - Assets.loadingClock.getWidth() / 2, GameClient.viewport.height / 2 - Assets.loadingClock.getHeight() / 2 + yOffset, 0);
            if (percent >= 0 && GameClient.digitFont != null)
            {
                String label = percent + "%";
                int labelWidth = GameClient.digitFont.stringWidth(label);
                GameClient.digitFont.drawText(g, label, GameClient.viewport.width / 2 - labelWidth / 2, GameClient.viewport.height / 2 - GameClient.digitFont.height / 2 + yOffset);
            }
        }
    }

    private static int barWidth()
    {
        // Text wraps at 176 pixels at most, or at the viewport width minus 14 when that is
        // smaller. Example: a 128 pixel wide viewport gives 114.
        return Math.min(176, GameClient.viewport.width - 10 - 4);
    }

    public void onActivate(Widget widget)
    {
    }

    private int percent;
    private boolean hasText = false;
    /**
     * pendingText is the latest requested text and shownText is the text that textLayout currently
     * holds; comparing the two triggers relayout.
     */
    private String pendingText = "";
    private String shownText = "";
    private TextLayout2 textLayout = null;
    private long lastTickMs;
    private long elapsed = 0L;
    /**
     * The text box uses this object as its handler, so its content is drawn by drawContent under
     * id 9.
     */
    private Widget textBox = new Widget(this, Skin.instance, 9, 7, false);

    public void onPointerTapped(Widget widget, int x, int y)
    {
    }

    public void onPointerEvent(Widget widget, int x, int y, boolean dragging)
    {
    }

    public void onDragRegion(Widget widget, int x, int y, int w, int h)
    {
    }

    public void onScroll(Widget widget, int x, int y)
    {
    }

    public void onPointerPressed(Widget widget, int x, int y)
    {
    }

    public void onFling(Widget widget, int x, int y)
    {
    }

    public void onYTweenEnd(Widget widget)
    {
    }

    public void onFocusLost(Widget widget)
    {
    }

    public void onYMoved(Widget widget, int delta)
    {
    }

    public void onXMoved(Widget widget)
    {
    }

    public void onXTweenEnd(Widget widget)
    {
    }

    public void onHeightChanged(Widget widget, int a)
    {
    }

    public void onWidthChanged(Widget widget, int a)
    {
    }

    public void drawContent(Widget widget, Graphics g)
    {
        switch (widget.id)
        {
        case 9:
            // The laid-out text starts 2 pixels in and is centred vertically inside the box.
            textLayout.paint(g, 2, (widget.height - textLayout.measureHeight(GameClient.dialogFont)) / 2, textBox.width - 4, textBox.height, 0, 0, GameClient.dialogFont);
            break;
        }
    }

    public void paintContent(Widget widget, Graphics g)
    {
    }

    public void onPointerReleased(Widget widget)
    {
    }
}
