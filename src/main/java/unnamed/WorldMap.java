package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The map of all locations, painted over the field while it is shown: GameClient.mapImage with
 * a marker on each location of the current quest rules (the same column and row pairs the menu's
 * world map is given), on the grid of GameClient.mapOffsetX/Y and mapTileW/H. The selected
 * location is centred and blinks.
 */
public final class WorldMap {

    public int mode = 0;
    private int selected = 0;
    private long openedAt = 0L;

    public WorldMap() {
    }

    public final void init() {
        selected = 0;
        openedAt = 0L;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    /** Opens the map with location index selected (clamped to the locations there are). */
    public final void open(int index) {
        // Not clamped here; paint clamps it to the last location.
        selected = index;
        // Restarts the blink cycle, so the selected marker is shown for the first 500 ms.
        openedAt = GameUtil.frameTime;
    }

    private static short[][] locations() {
        RuleSet rules = GameState.instance.activeQuest;
        // With no active quest there are no markers, and sel becomes -1 in paint.
        return rules != null ? rules.hits : new short[0][];
    }

    public final void paint(Graphics g, boolean skipCamera) {
        Rect view = GameClient.viewport;
        g.setColor(0);
        g.fillRect(0, 0, view.width, view.height);
        // Without an image only the black background is drawn.
        if (GameClient.mapImage == null) {
            return;
        }
        short[][] points = locations();
        int mapW = GameClient.mapImage.getWidth();
        int mapH = GameClient.mapImage.getHeight();
        // Centre the selected location, but keep the image on screen; a smaller image is centred.
        int offsetX = (view.width - mapW) / 2;
        int offsetY = (view.height - mapH) / 2;
        // With no locations sel is -1, and the image keeps its centred offsets.
        int sel = Math.min(selected, points.length - 1);
        if (sel >= 0) {
            if (mapW > view.width) {
                offsetX = view.width / 2 - (GameClient.mapOffsetX + points[sel][0] * GameClient.mapTileW);
                // Clamped between view minus image and 0: with a 240 view, a 400 image and the
                // location at 50, 120 - 50 = 70 becomes 0; at 380, -260 becomes -160.
                offsetX = Math.min(0, Math.max(view.width - mapW, offsetX));
            }
            if (mapH > view.height) {
                offsetY = view.height / 2 - (GameClient.mapOffsetY + points[sel][1] * GameClient.mapTileH);
                offsetY = Math.min(0, Math.max(view.height - mapH, offsetY));
            }
        }
        g.drawImage(GameClient.mapImage, offsetX, offsetY, 0);
        // The selected marker is hidden in the second half of each 1 s blink cycle.
        boolean blinkOff = (GameUtil.frameTime - openedAt) % 1000L >= 500L;
        for (int i = 0; i < points.length; i++) {
            if (i == sel && blinkOff) {
                continue;
            }
            int x = offsetX + GameClient.mapOffsetX + points[i][0] * GameClient.mapTileW;
            int y = offsetY + GameClient.mapOffsetY + points[i][1] * GameClient.mapTileH;
            g.drawImage(Assets.worldMapQuest, x, y,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
