/*
 * Loads a global table of stages from a binary stream. Each stage holds three sprite references
 * and one animation set, looked up by index in the already loaded Sprite.sprites and
 * AnimationSet.sets tables. loadStages reads a short count and fills each stage in turn through
 * readFields, updating the loading screen as it goes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Stage {

    private void readFields(DataInputStream in) throws IOException {
        sprites = new Sprite[3];
        // The stream order is upper, lower, extra, then tileset, which is not the slot numbering;
        // a negative index leaves that slot null.
        short idx = in.readShort();
        sprites[SLOT_UPPER] = idx < 0 ? null : Sprite.sprites[idx];
        idx = in.readShort();
        sprites[SLOT_LOWER] = idx < 0 ? null : Sprite.sprites[idx];
        idx = in.readShort();
        sprites[SLOT_EXTRA] = idx < 0 ? null : Sprite.sprites[idx];
        idx = in.readShort();
        tileset = idx < 0 ? null : AnimationSet.sets[idx];
    }

    public static void loadStages(DataInputStream in) throws IOException {
        stages = new Stage[in.readShort()];
        for(int idx = 0; idx < stages.length; idx++) {
            // The progress text counts from 1, so the third of five stages shows 3/5.
            GameClient.loadingScreen.showText((new StringBuffer()).append("Спрайт в игре ").append(idx + 1).append("/").append(stages.length).toString());
            Stage s = new Stage();
            s.readFields(in);
            stages[idx] = s;
        }

    }

    public static byte SLOT_LOWER = 0;

    public static byte SLOT_UPPER = 1;

    public static byte SLOT_EXTRA = 2;

    public static Stage stages[];

    public Sprite sprites[];

    public AnimationSet tileset = null;

}
