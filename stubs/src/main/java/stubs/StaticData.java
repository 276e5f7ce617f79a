/*
 * Stand-in for the game's server, which can't be had. This part answers the static data of request
 * 1000000 in the layouts the client's readers read, with the smallest valid content.
 */
package stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

/**
 * Each answer starts with the reply code (the client reads and drops it), then the reader's layout.
 * The readers are named with the client file that holds them (package unnamed).
 */
final class StaticData {

    /** The sprite table the client indexes up to Assets.sprites[32]. */
    static final int SPRITE_COUNT = 33;
    /** Shadow sprite a body draws under itself (FrameInfo frameData[3] = Assets.sprites index). */
    static final int SHADOW_SPRITE = 2;
    /** GameSettings derives the map grid from the land tile's frame size. */
    static final int TILE = 36;
    /** Glyph codes of a Font2 (Font2.CODE_COUNT) and the server font's cell size (Font2(in, 8)). */
    static final int GLYPHS = 163, FONT_CELL = 8;

    /**
     * loadConstants (GameClient.loadConstants) read order: I int, U string, Z boolean, L long; every
     * count and array is sent empty (one int 0), so loops read nothing. h and w are the two ints
     * Strategy.defaultHeight and defaultWidth (the hero's bounds, Strategy.setBounds).
     * Other lower-case letters are the item screens' values, written by HeroJobs.constant.
     */
    private static final String CONSTANTS = "IUZUUUIUUIIIIIhwIIIIIIUIIIUUIIIIIIIIIIIIIIIIIIIIIIIIIINXIIIIIIIIIIIIII"
            + "IIdIILLLIIIIIcnptIUtIUtIUtIUtIUtIUtIUtIUrknpceIIIlugIIIIIIIIIfIIIIIIIIIIIIIIIIII"
            + "ImIIIsIIIIIIULIIZZZZZZZZZUICI";
    /** N and X: the length bounds of a new password (GameClient.minPasswordLength, maxPasswordLength). */
    static final int PASSWORD_MIN = 6, PASSWORD_MAX = 16;
    static final int HERO_HEIGHT = 30, HERO_WIDTH = 20, LEVELS = 10, LANDS = 24;

    private final byte[] dot = png(1, 1, 0xff808080);
    private final byte[] tile = png(TILE, TILE, 0xff406030);
    private final byte[] glyphs = png(GLYPHS * FONT_CELL, FONT_CELL, 0xffc0c0c0);
    /** Identifies this data set (request 1000000/10); the client reloads when it changes. */
    final int dataId;

    StaticData() {
        CRC32 crc = new CRC32();
        int[] types = {13, 1, 3, 970, 971, 990, 996, 972, 973, 974, 910, 920, 930, 940, 950, 961, 962, 963, 964,
                965, 71};
        for (int i = 0; i < types.length; i++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                answer(types[i], new DataInputStream(new java.io.ByteArrayInputStream(new byte[16])),
                        new DataOutputStream(bytes));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            crc.update(bytes.toByteArray());
        }
        dataId = (int) crc.getValue();
    }

    /** One answer to 1000000 with subtype type; req holds the parameters after the subtype. */
    void answer(int type, DataInputStream req, DataOutputStream out) throws IOException {
        out.writeInt(StandInServer.DATA + 1);
        switch (type) {
            case 10: // GameClient.loadGameData: data id
                out.writeInt(dataId);
                break;
            case 11: // loaded from the client's cache: the leading int only
                break;
            case 13: // title font: Font2(in, 8) -> FontInfo(in)
                font(out);
                break;
            case 1: // sprite page count (Assets.unitCount), then Catalog.load: index table, skills
                out.writeInt(1);
                out.writeInt(0);
                HeroJobs.writeSkills(out);
                break;
            case 3: // GameClient.loadConstants
                constants(out);
                break;
            case 970: // StageData.load: races
                races(out);
                break;
            case 971: // graphics mode 1, per page sheet: Assets.loadPages(in, sheet)
                req.readInt();
                if (req.readShort() == 0) {
                    out.writeShort(1);
                }
                out.writeShort(1);
                out.writeInt(dot.length);
                out.write(dot);
                break;
            case 990: case 997: case 910: case 920: case 930: case 940: case 950: case 968:
                pack(type, lastInt(req), out);
                break;
            case 995: case 996: // Assets.loadSprites; graphics mode 2 adds two FontInfo (chat, title)
                out.writeInt(SPRITE_COUNT);
                for (int i = 0; i < SPRITE_COUNT; i++) {
                    sheet(out, "sprites", 1, 1, new int[] {0, 0, 0, 0});
                }
                if (type == 995) {
                    font(out);
                    font(out);
                }
                break;
            case 972: // AnimationSet.loadAll
            case 973: case 991: // Sprite.loadSprites
            case 974: // Stage.loadStages
                out.writeShort(0);
                break;
            case 961: case 992: // bodies: FrameInfo(in) = U, z visible, SHEET (frameData: offsets, shadow)
                out.writeInt(1);
                out.writeUTF("");
                out.writeBoolean(true);
                sheet(out, type == 992 ? "sprites" : "body", 1, 1, new int[] {0, 0, 0, SHADOW_SPRITE});
                break;
            case 962: case 969: // decorations: MapState(in) = i id, i, z visible, z active, i seed, SHEET
                out.writeInt(1);
                out.writeInt(0);
                out.writeInt(0);
                out.writeBoolean(false);
                out.writeBoolean(false);
                out.writeInt(-1);
                sheet(out, "decor", 1, 1, new int[] {0, 0});
                break;
            case 963: case 967: // lands: GameSettings(in) = 5 SHEETs, z blocking, i priority, i color
                // TileMapRenderer draws land 23 outside the map, so there are 24
                out.writeInt(LANDS);
                for (int land = 0; land < LANDS; land++) {
                    for (int i = 0; i < 5; i++) {
                        sheet(out, "land", TILE, TILE, new int[0]);
                    }
                    out.writeBoolean(false);
                    out.writeInt(0);
                    out.writeInt(0x406030);
                }
                break;
            case 964: case 993: // heads: SpriteLoader(in) = U, SHEET (frameData: frame offsets)
                out.writeInt(1);
                out.writeUTF("");
                sheet(out, type == 993 ? "sprites" : "head", 1, 1, new int[] {0, 0});
                break;
            case 965: case 966: case 994: // creatures, see creatures()
                creatures(type != 966, type == 994 ? "sprites" : "effect", out);
                break;
            case 71: // world-map image: offsets, tile size, PNG
                out.writeInt(0);
                out.writeInt(0);
                out.writeInt(2);
                out.writeInt(2);
                out.writeInt(dot.length);
                out.write(dot);
                break;
            default:
                System.out.println("data subtype " + type + " not served");
                break;
        }
    }

    /** FontInfo(in): i n + PNG, i c + c widths + c heights, i m + m glyph codes, i spacing. */
    private void font(DataOutputStream out) throws IOException {
        out.writeInt(glyphs.length);
        out.write(glyphs);
        out.writeInt(0); // no widths: Font2 measures each cell from its pixels
        out.writeInt(GLYPHS);
        for (int i = 0; i < GLYPHS; i++) {
            out.writeInt(i);
        }
        out.writeInt(1);
    }

    private static void constants(DataOutputStream out) throws IOException {
        for (int i = 0; i < CONSTANTS.length(); i++) {
            if (ShopJobs.constant(i, out)) {
                continue;
            }
            if (SocialJobs.constant(i, out) || WorldJobs.constant(i, out)) {
                continue;
            }
            if (BattleJobs.constant(i, out)) {
                continue;
            }
            switch (CONSTANTS.charAt(i)) {
                case 'I': out.writeInt(0); break;
                case 'U': out.writeUTF(""); break;
                case 'Z': out.writeBoolean(false); break;
                case 'L': out.writeLong(0L); break;
                case 'h': out.writeInt(HERO_HEIGHT); break;
                case 'w': out.writeInt(HERO_WIDTH); break;
                case 'N': out.writeInt(PASSWORD_MIN); break;
                case 'X': out.writeInt(PASSWORD_MAX); break;
                case 'C': out.writeLong(BattleJobs.CLAN_WAR_POLL_MS); break; // GameClient.checkInterval
                case 'd': // one base delay, index 0, that the map-sync actor rows name (GameClient.enemyCount)
                    out.writeInt(1);
                    out.writeInt(0);
                    break;
                case 'e': // experience needed per level (GameClient.experience)
                    HeroJobs.writeInts(out, HeroJobs.EXPERIENCE);
                    break;
                default:
                    if (!HeroJobs.constant(CONSTANTS.charAt(i), out)) {
                        throw new IllegalStateException("layout " + CONSTANTS.charAt(i));
                    }
                    break;
            }
        }
    }

    /**
     * StageData.load: n races of U, U (labels per gender), i, i, I[] sizes, U, U (texts per gender),
     * z loop (shown), b slots (none). HeroMenu lists labels[gender]; the registration sends the
     * chosen race and gender back.
     */
    private static void races(DataOutputStream out) throws IOException {
        out.writeInt(World.RACES);
        for (int race = 0; race < World.RACES; race++) {
            out.writeUTF("race " + (race + 1) + " m");
            out.writeUTF("race " + (race + 1) + " f");
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(0);
            out.writeUTF("");
            out.writeUTF("");
            out.writeBoolean(true);
            out.writeByte(0);
        }
    }

    /**
     * UnitTypes.loadUnits: n:i [U, U, i, 18 i stats, 4 z flags]; then, for the full set only,
     * Assets.readAttacks: n:i [SHEET]; then GameClient.loadCreatures: n:i [Prop(in) = U, U, i sheet,
     * i frame, i offset].
     */
    private static void creatures(boolean full, String image, DataOutputStream out) throws IOException {
        out.writeInt(1);
        out.writeUTF("");
        out.writeUTF("");
        out.writeInt(0);
        for (int i = 0; i < 18; i++) {
            out.writeInt(0);
        }
        for (int i = 0; i < 4; i++) {
            out.writeBoolean(false);
        }
        if (full) {
            out.writeInt(1);
            sheet(out, image, 1, 1, new int[0]);
        }
        out.writeInt(1);
        out.writeUTF("");
        out.writeUTF("");
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
    }

    /**
     * ImageCache.loadImagePack, one request per chunk: chunk 0 carries the chunk count (1 here), then
     * n:i [U name, i size, PNG]. The names are what the SHEETs above refer to. Graphics mode 1 loads
     * 997 instead of 990 and mode 2 skips 910..950, so the sprite image comes in either pack and
     * the mode-2 requests (992, 993, 994) cut their sheets from it.
     */
    private void pack(int type, int chunk, DataOutputStream out) throws IOException {
        if (chunk == 0) {
            out.writeInt(1);
        }
        if (chunk != 0) {
            out.writeInt(0);
        } else if (type == 968) {
            out.writeInt(2);
            image(out, "land", tile);
            image(out, "decor", dot);
        } else {
            out.writeInt(1);
            String name = type == 990 || type == 997 ? "sprites" : type == 910 ? "body"
                    : type == 920 ? "decor" : type == 930 ? "land" : type == 940 ? "head" : "effect";
            image(out, name, type == 930 ? tile : dot);
        }
    }

    private static void image(DataOutputStream out, String name, byte[] png) throws IOException {
        out.writeUTF(name);
        out.writeInt(png.length);
        out.write(png);
    }

    /**
     * SpriteSheet(in): U image name, i x, i y, i w, i h, i frame count, i frame ms, n:i frameData.
     * The image must be loaded already and the region must fit in it.
     */
    static void sheet(DataOutputStream out, String image, int w, int h, int[] frameData) throws IOException {
        out.writeUTF(image);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(w);
        out.writeInt(h);
        out.writeInt(1);
        out.writeInt(100);
        out.writeInt(frameData.length);
        for (int i = 0; i < frameData.length; i++) {
            out.writeInt(frameData[i]);
        }
    }

    /** The chunk index is the last int of a pack request. */
    private static int lastInt(DataInputStream req) throws IOException {
        int value = 0;
        while (req.available() >= 4) {
            value = req.readInt();
        }
        return value;
    }

    /** A PNG of one flat colour, made with javax.imageio. */
    static byte[] png(int w, int h, int argb) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, argb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }
}
