/*
 * DataGen: writes the game's data archives into a directory of its classpath at build time.
 *
 *   java src/gen/DataGen.java <outputDir> [strings file, default src/gen/strings.txt]
 *
 * Archives (the format GameCanvas.loadResources reads): u16 LE count N, N u32 LE offsets of the
 * entries from the end of this header (the last one is the end), then the entries; entry i is
 * off[i+1] - off[i] bytes and an empty entry reads as null.
 *   /d1 boot sprites, fonts and tables   /sp text (from strings.txt)   /t /s1 /s2 /s3 /s4 sprites
 *   /s sky strips and club distances     /m /m1 /m2 terrain tiles       /ig heightmaps and trees
 *   /h0../h5 holes (9 a file, 10 entries a hole)   /mnmp hole maps   /spl splash   /snd sounds
 * The art is a blank placeholder: every module is one rectangle of one palette colour, in the
 * format of Sprite.load (described at the top of Sprite.java). Tables, holes and sounds are
 * computed here.
 * Units: world pixels (16 a map cell, 22 graphic pixels a cell) are feet; distances shown and
 * club tables are half of that.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class DataGen {

    static File outDir;

    // terrain tiles 0..7: rough, fairway, green, bunker, water, path, deep rough, out of bounds
    // (deep rough); their colours are the ones GameCanvas.toTileType turns into terrain codes
    static final int[] TERRAIN_COLOR = {0x65A326, 0x86C238, 0xAED056, 0xD8E695, 0x84B0AC, 0x646464, 0x436E16, 0x927F33};
    /**
     * This is the code for each tile 0..7; out of bounds is 22.
     */
    static final int[] TERRAIN_CODE = {0, 1, 2, 3, 4, 5, 6, 22};
    static final int ROUGH = 0, FAIRWAY = 1, GREEN = 2, BUNKER = 3, WATER = 4, DEEP = 6, OB = 7;

    // UI colours: 0 white, 1 yellow, 2 dark grey, 3 black, 4 dark green, 5 green, 6 light grey,
    // 7 red, 8 blue, 9 brown, 10 sand, 11 leaf green, then T + tile the terrain colours
    static final int[] UI = {0xFFFFFF, 0xFFE040, 0x404040, 0x000000, 0x1E4A1E, 0x3C7A3C, 0xC0C0C0, 0xD03030,
            0x3060C0, 0x806030, 0xD8C890, 0x2E6E22, 0x65A326, 0x86C238, 0xAED056, 0xD8E695, 0x84B0AC, 0x646464,
            0x436E16, 0x927F33};
    /**
     * These are indices into UI; T + tile picks a terrain colour, so T + FAIRWAY is 13.
     */
    static final int WHITE = 0, YELLOW = 1, DARK = 2, BLACK = 3, DKGREEN = 4, GREEN_UI = 5, LIGHT = 6, RED = 7,
            BLUE = 8, BROWN = 9, SAND = 10, LEAF = 11, T = 12;

    // the five golfers' shirt colours (portraits and golfer palettes)
    static final int[] SHIRT = {0xD03030, 0x3060C0, 0xE0C020, 0x30A040, 0x9040C0};

    // font palettes: colour 0 of palette p; the code selects palettes 0..12 (12 is the outline)
    static final int[] FONT = {0xFFFFFF, 0xFFE040, 0x909090, 0xA0E0A0, 0xFFA030, 0x80C0FF, 0xFF5050, 0xFFFF80,
            0xC0C0C0, 0x60A0FF, 0x80FF80, 0xFF80FF, 0x000000, 0x404040, 0xA0A0A0, 0xE0E0E0};

    // clubs 0..10 (0 driver .. 8 sand wedge, 9 long putter, 10 short putter): ball speed in mph,
    // backspin in rpm, launch angle in tenths of a degree (0: the ball rolls), and the distance at
    // full power on the fairway (the putters' on the green, whose friction is not the fairway's),
    // measured with the game's own flight and roll rules
    static final int[] CLUB_MPH = {99, 88, 82, 74, 68, 63, 60, 59, 59, 66, 28};
    static final int[] CLUB_RPM = {2500, 3000, 3500, 4000, 4500, 5500, 6500, 7500, 8500, 0, 0};
    static final int[] CLUB_LOFT = {110, 140, 160, 180, 210, 250, 300, 350, 420, 0, 0};
    static final int[] CLUB_DIST = {230, 210, 195, 180, 165, 145, 125, 105, 80, 60, 26};
    // the speed factor (out of 256) of each power stat 0..6 for clubs 0..8 (GameCanvas.iconCodesAlt)
    static final int[] SKIN_SPEED = {232, 234, 236, 240, 244, 250, 256};

    static final int[][] PAR = {
            {4, 4, 3, 5, 4, 4, 3, 4, 5, 4, 3, 4, 5, 4, 4, 3, 5, 4},
            {4, 5, 4, 3, 4, 4, 5, 3, 4, 4, 4, 3, 5, 4, 3, 4, 5, 4},
            {5, 4, 3, 4, 4, 5, 4, 3, 4, 4, 3, 5, 4, 4, 3, 4, 4, 5}};

    public static void main(String[] args) throws IOException {
        // args[0] is required.
        outDir = new File(args[0]);
        outDir.mkdirs();
        String strings = args.length > 1 ? args[1] : "src/gen/strings.txt";
        write("d1", archive(boot()));
        write("sp", archive(strings(strings)));
        write("t", archive(loadingSprite()));
        // Entry positions are sprite numbers: /s1 holds sprites 0..10, /s2 11..15, /s3 16..17, /s4
        // 18..30 and /t 31. The nulls keep that numbering.
        write("s1", archive(mapTree(), pin(), null, null, null, greenBoard(), null, null, null, null, null));
        write("s2", archive(null, banner(), null, null, null));
        write("s3", archive(golfer(), golferShadow()));
        write("s4", archive(ball(), hud(), slopeArrows(), mapMarks(), effects(), null, null, cupInset(),
                greenBackdrop(), meter(), null, progressBar(), null));
        write("s", archive(sky()));
        write("m", archive(overlayClasses(), tiles(TERRAIN_COLOR), overlays(), terrainCodes()));
        write("m1", archive(tiles(TERRAIN_COLOR)));
        write("m2", archive(tiles(TERRAIN_COLOR)));
        write("ig", archive(heightmaps(), trees(LEAF), trees(GREEN_UI), trees(DKGREEN), trees(LEAF)));
        // Entry 0 is the hole cards and entry 1 + level the map of level course * 18 + hole, for
        // 54 levels.
        byte[][] maps = new byte[55][];
        maps[0] = holeCards();
        // There are six files of nine holes: h0 and h1 are course 0, h2 and h3 course 1, h4 and h5
        // course 2. Hole i of a file fills entries i * 10 .. i * 10 + 9.
        for (int file = 0; file < 6; file++) {
            byte[][] entries = new byte[90][];
            for (int i = 0; i < 9; i++) {
                int level = file * 9 + i;
                Hole h = new Hole(level / 18, level % 18);
                System.arraycopy(h.entries(), 0, entries, i * 10, 10);
                maps[1 + level] = h.map();
            }
            write("h" + file, archive(entries));
        }
        write("mnmp", archive(maps));
        write("spl", archive(splash()));
        write("snd", archive(sounds()));
    }

    // ---------------------------------------------------------------- archives and bytes

    static byte[] archive(byte[]... entries) {
        Out out = new Out();
        // The count is one more than the entries because the table holds a leading 0 and then each
        // entry's end. For {3 bytes, null, 2 bytes} that gives count 4 and offsets 0, 3, 3, 5, so
        // the null entry has length 0 and reads back as null.
        out.u16(entries.length + 1);
        int offset = 0;
        out.u32(0);
        for (byte[] e : entries) {
            // A null entry adds nothing, so its end equals the previous end. A zero-length array
            // is stored the same way.
            offset += e == null ? 0 : e.length;
            out.u32(offset);
        }
        for (byte[] e : entries) {
            if (e != null) {
                out.write(e, 0, e.length);
            }
        }
        return out.toByteArray();
    }

    static void write(String name, byte[] data) throws IOException {
        FileOutputStream f = new FileOutputStream(new File(outDir, name));
        f.write(data);
        f.close();
    }

    // little-endian writer
    static class Out extends ByteArrayOutputStream {
        Out u8(int v) {
            write(v);
            return this;
        }

        Out u16(int v) {
            // write(int) keeps only the low 8 bits, so this emits the low byte and then the next
            // one. Bits above 16 are dropped, and negative values come out in two's complement
            // (-70 as BA FF). Frame offsets left of or above the origin are stored that way.
            write(v);
            write(v >> 8);
            return this;
        }

        Out u32(int v) {
            // Low half first: 0x12345678 comes out as 78 56 34 12. The arithmetic shift of a
            // negative value only sets bits that u16 drops.
            u16(v);
            u16(v >> 16);
            return this;
        }
    }

    static byte[] ints(int... values) {
        Out out = new Out();
        for (int v : values) {
            out.u32(v);
        }
        return out.toByteArray();
    }

    static byte[] shorts(int... values) {
        Out out = new Out();
        for (int v : values) {
            out.u16(v);
        }
        return out.toByteArray();
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    static int fixed(double v) {
        // Rounded 16.16 fixed point: 0.82 becomes 53740.
        return (int) Math.round(v * 65536);
    }

    // ---------------------------------------------------------------- sprites

    /** A sprite blob in Sprite.load's format: palettes, one-colour modules, frames, animations. */
    static class Spr {
        int fontSize;
        int fontStyle;
        List<int[]> palettes = new ArrayList<int[]>();
        List<int[]> modules = new ArrayList<int[]>();
        List<int[]> frames = new ArrayList<int[]>();
        List<int[]> anims = new ArrayList<int[]>();

        // one palette of opaque RGB colours
        Spr(int... rgb) {
            palette(rgb);
        }

        Spr palette(int... rgb) {
            int[] argb = new int[rgb.length];
            for (int i = 0; i < rgb.length; i++) {
                argb[i] = 0xFF000000 | rgb[i];
            }
            palettes.add(argb);
            return this;
        }

        /**
         * This reuses an existing module of the same size and colour index. Repeated rectangles
         * therefore share one module, and the returned index can be older than the last one.
         */
        int module(int w, int h, int color) {
            for (int i = 0; i < modules.size(); i++) {
                int[] m = modules.get(i);
                if (m[0] == w && m[1] == h && m[2] == color) {
                    return i;
                }
            }
            modules.add(new int[] {w, h, color});
            return modules.size() - 1;
        }

        // a frame of placements {module, x, y, flags}...
        int frame(int... placements) {
            frames.add(placements);
            return frames.size() - 1;
        }

        // a frame of rectangles {x, y, w, h, colour}..., (x, y) the top-left from the frame origin
        int rects(int... r) {
            // Each five rectangle values become four placement values. Flags stay 0, and a
            // trailing partial group is ignored.
            int[] p = new int[r.length / 5 * 4];
            for (int i = 0; i < r.length / 5; i++) {
                p[i * 4] = module(r[i * 5 + 2], r[i * 5 + 3], r[i * 5 + 4]);
                p[i * 4 + 1] = r[i * 5];
                p[i * 4 + 2] = r[i * 5 + 1];
            }
            return frame(p);
        }

        // a w x h rectangle centred on the frame origin
        int centred(int w, int h, int color) {
            // Halving is integer, so an odd size sits one pixel off centre toward the right or
            // bottom: w = 5 starts at x -2.
            return rects(-w / 2, -h / 2, w, h, color);
        }

        // steps {frame, duration in ms}...
        Spr anim(int... steps) {
            anims.add(steps);
            return this;
        }

        byte[] bytes() {
            Out out = new Out();
            // Every palette must be as long as the first. Only that length is written, but every
            // colour of each palette is, so a palette of another length would shift everything
            // after it.
            out.u8(fontSize).u8(fontStyle).u8(palettes.size()).u8(palettes.get(0).length);
            for (int[] p : palettes) {
                for (int c : p) {
                    out.u32(c);
                }
            }
            out.u16(modules.size());
            for (int[] m : modules) {
                // Width and height are 16-bit; the colour is a one-byte palette index.
                out.u16(m[0]).u16(m[1]).u8(m[2]);
            }
            out.u16(frames.size());
            for (int[] f : frames) {
                // Each placement is module, x and y as 16-bit values, then one flags byte.
                out.u16(f.length / 4);
                for (int i = 0; i < f.length; i += 4) {
                    out.u16(f[i]).u16(f[i + 1]).u16(f[i + 2]).u8(f[i + 3]);
                }
            }
            out.u16(anims.size());
            for (int[] a : anims) {
                out.u16(a.length / 2);
                for (int v : a) {
                    out.u16(v);
                }
            }
            return out.toByteArray();
        }
    }

    static Spr ui() {
        return new Spr(UI);
    }

    // fills frames up to count - 1 with small centred squares
    static void pad(Spr s, int count, int color) {
        // Padding stops when the frame count reaches count, so the next frame added gets index
        // count. A count at or below the current size adds nothing.
        while (s.frames.size() < count) {
            s.centred(8, 8, color);
        }
    }

    // a font: no art, one text colour per palette (the device font draws the text)
    static byte[] font(int size, int style) {
        Spr s = new Spr(FONT[0]);
        for (int p = 1; p < FONT.length; p++) {
            s.palette(FONT[p]);
        }
        s.fontSize = size;
        s.fontStyle = style;
        return s.bytes();
    }

    // tiles 22 x 22, one per colour, frame k = module k
    static byte[] tiles(int[] colors) {
        Spr s = new Spr(colors);
        for (int i = 0; i < colors.length; i++) {
            // The colour indices are distinct, so each call makes a new module and frame k uses
            // module k.
            s.frame(s.module(22, 22, i), 0, 0, 0);
        }
        return s.bytes();
    }

    // ---------------------------------------------------------------- /d1: boot sprites, fonts, tables

    static byte[][] boot() {
        byte[][] e = new byte[30][];
        Spr logo = ui();
        logo.rects(-80, -30, 160, 60, GREEN_UI, -70, -6, 140, 12, WHITE);
        e[0] = logo.bytes();
        // 3D view ground stripes: 0..5 the terrain ranks (rough, fairway, green, bunker, water, deep
        // rough), 6 + 2r / 7 + 2r the two edges of rank r (darker); 30 x 23 textures
        int[] rank = {0, 1, 2, 3, 4, 6};
        int[] colors = new int[18];
        for (int r = 0; r < 6; r++) {
            colors[r] = TERRAIN_COLOR[rank[r]];
            // This halves each channel (the mask clears the bit shifted in from the channel above)
            // and then raises it; & binds tighter than |. Rough 0x65A326 gives 0x327133 here and
            // 0x725153 on the next line.
            colors[6 + 2 * r] = (TERRAIN_COLOR[rank[r]] >> 1) & 0x7F7F7F | 0x202020;
            colors[7 + 2 * r] = (TERRAIN_COLOR[rank[r]] >> 1) & 0x7F7F7F | 0x404040;
        }
        Spr ground = new Spr(colors);
        for (int m = 0; m < 18; m++) {
            // These are modules only, with no frames; module m uses colour m.
            ground.module(30, 23, m);
        }
        e[1] = ground.bytes();
        // main menu buttons 0 (plain) and 1 (selected), two mirrored halves 70 x 25 around x; 2 the
        // splash screen's bottom strip; 4 the main menu's logo plate (drawn in palette 1)
        int[] lighter = UI.clone();
        // Palette 1 differs from palette 0 only in GREEN_UI.
        lighter[GREEN_UI] = 0x5A9A3A;
        Spr effect = ui().palette(lighter);
        int half = effect.module(70, 25, DARK);
        // Both placements use the one module: the first sits left of x with flags 0, the second
        // right of it with flag 1.
        effect.frame(half, -70, 0, 0, half, 0, 0, 1);
        int lit = effect.module(70, 25, GREEN_UI);
        effect.frame(lit, -70, 0, 0, lit, 0, 0, 1);
        effect.rects(-100, -12, 200, 12, DKGREEN);
        // This filler frame 3 puts the logo plate on frame 4.
        effect.centred(8, 8, WHITE);
        effect.rects(40, 40, 160, 70, GREEN_UI, 50, 66, 140, 18, WHITE);
        e[2] = effect.bytes();
        // Entries 3, 17 and 18 stay null and read back as null.
        e[4] = font(2, 1);
        e[5] = font(1, 0);
        e[6] = font(2, 1);
        e[7] = font(1, 0);
        e[8] = font(1, 1);
        byte[] map = new byte[256];
        // Bytes 0..254 map to themselves and 255 maps to '?'.
        for (int c = 0; c < 255; c++) {
            map[c] = (byte) c;
        }
        map[255] = '?';
        e[9] = map;
        // menu parts: 0/8 soft-key plate, 1/7 selected/plain row bar, 3 background, 4 title band
        Spr menu = ui();
        menu.rects(-35, -9, 70, 18, DKGREEN);
        menu.rects(-112, 0, 224, 24, GREEN_UI);
        menu.centred(8, 8, WHITE);
        menu.rects(-120, -148, 240, 297, DKGREEN);
        menu.rects(-120, -14, 240, 28, BLACK);
        menu.centred(8, 8, WHITE);
        menu.centred(8, 8, WHITE);
        menu.rects(-112, 0, 224, 24, DARK);
        menu.rects(-35, -9, 70, 18, GREEN_UI);
        e[10] = menu.bytes();
        Spr corner = ui();
        corner.rects(0, 0, 8, 8, LIGHT);
        e[11] = corner.bytes();
        // icons and bars: 0 stat bar frame, 1..3 course icons, 4 locked course, 5/6 selection box
        // (blinking pair), 7/8 cleared mark (pair), 10 lock, 11..15 stat bar fills
        Spr icons = ui();
        icons.rects(0, 0, 102, 12, DARK);
        icons.rects(0, 0, 40, 40, GREEN_UI);
        icons.rects(0, 0, 40, 40, LEAF);
        icons.rects(0, 0, 40, 40, SAND);
        icons.rects(0, 0, 40, 40, DARK);
        icons.rects(0, 0, 52, 2, YELLOW, 0, 50, 52, 2, YELLOW, 0, 0, 2, 52, YELLOW, 50, 0, 2, 52, YELLOW);
        icons.rects(0, 0, 52, 2, WHITE, 0, 50, 52, 2, WHITE, 0, 0, 2, 52, WHITE, 50, 0, 2, 52, WHITE);
        icons.rects(0, 0, 16, 16, YELLOW);
        icons.rects(0, 0, 16, 16, WHITE);
        icons.rects(0, 0, 8, 8, WHITE);
        icons.rects(0, 0, 12, 12, LIGHT);
        for (int i = 0; i < 5; i++) {
            icons.rects(1, 1, 100, 10, new int[] {YELLOW, RED, BLUE, GREEN_UI, WHITE}[i]);
        }
        e[12] = icons.bytes();
        // golfer portraits 0..4
        Spr portraits = new Spr(SHIRT);
        for (int i = 0; i < 5; i++) {
            portraits.rects(0, 0, 48, 48, i);
        }
        e[13] = portraits.bytes();
        // event marks in the list: 0 completed, 1 perfect
        Spr marks = ui();
        marks.rects(0, 0, 10, 10, WHITE);
        marks.rects(0, 0, 10, 10, YELLOW);
        e[14] = marks.bytes();
        // panel corners 1..4 and tabs 0, 5, 6
        Spr panel = ui();
        panel.rects(0, 0, 20, 10, LIGHT);
        panel.rects(0, 0, 5, 5, LIGHT);
        panel.rects(-5, 0, 5, 5, LIGHT);
        panel.rects(-5, -5, 5, 5, LIGHT);
        panel.rects(0, -5, 5, 5, LIGHT);
        panel.rects(0, -5, 12, 5, LIGHT);
        panel.rects(-12, -5, 12, 5, LIGHT);
        e[15] = panel.bytes();
        // sine of a quarter turn: 1025 x s16, 4096 = 1.0
        int[] sine = new int[1025];
        for (int i = 0; i <= 1024; i++) {
            // Both ends are stored: i = 0 gives 0, and i = 1024 (a quarter of 4096) gives 4096.
            sine[i] = (int) Math.round(4096 * Math.sin(i * Math.PI / 2048));
        }
        e[16] = shorts(sine);
        // arctangent of i / 512 in half units of a 4096 circle
        int[] atan = new int[513];
        for (int i = 0; i <= 512; i++) {
            // i = 256 gives 151. At i = 512 the value is 256, which does not fit a byte, so the
            // clamp makes it 255.
            atan[i] = Math.min(255, (int) Math.round(Math.atan(i / 512.0) * 1024 / Math.PI));
        }
        e[19] = bytes(atan);
        // ground contact per [ball band (0 clubs, 1 putters) * 7 + terrain] in 16.16: bounce
        // restitution, tangent keep factor (1.0 slides, 5/7 rolls), rolling friction per second
        double[] bounce = {0.20, 0.35, 0.30, 0.05, 0, 0.40, 0.10};
        double[] keep = {0.82, 0.88, 0.90, 0.74, 0.72, 0.92, 0.78};
        double[][] roll = {{1.6, 0.9, 1.0, 3.0, 3.0, 0.8, 2.4}, {1.6, 0.9, 0.5, 3.0, 3.0, 0.8, 2.4}};
        int[] t20 = new int[14];
        int[] t21 = new int[14];
        int[] t22 = new int[14];
        for (int i = 0; i < 14; i++) {
            // Bounce and keep are the same for both bands; only rolling friction on the green
            // differs (1.0 for clubs, 0.5 for putters). Terrain runs over tiles 0..6, so out of
            // bounds has no column. 0.82 becomes 53740.
            t20[i] = fixed(bounce[i % 7]);
            t21[i] = fixed(keep[i % 7]);
            t22[i] = fixed(roll[i / 7][i % 7]);
        }
        e[20] = ints(t20);
        e[21] = ints(t21);
        e[22] = ints(t22);
        // surface normals of the overlay slope classes: 0..15 tilted toward i * 22.5 degrees, 16 flat
        int[] normals = new int[17 * 3];
        for (int i = 0; i < 16; i++) {
            // The normal is not normalised: a tilt of 0.1 against a z of 1.0. Class 4 gives (0,
            // 6554, 65536), because its cosine is not exactly 0 but rounds to 0.
            normals[i * 3] = fixed(0.1 * Math.cos(i * Math.PI / 8));
            normals[i * 3 + 1] = fixed(0.1 * Math.sin(i * Math.PI / 8));
            normals[i * 3 + 2] = 65536;
        }
        // Index 50 is the z of flat class 16; its x and y stay 0.
        normals[50] = 65536;
        e[23] = ints(normals);
        e[24] = ints(CLUB_MPH);
        e[25] = ints(CLUB_RPM);
        e[26] = ints(CLUB_LOFT);
        int[] root = new int[256];
        for (int i = 0; i < 256; i++) {
            // The value stays within a byte: i = 64 gives 128 and i = 255 gives 255.
            root[i] = (int) Math.floor(16 * Math.sqrt(i));
        }
        e[27] = bytes(root);
        // CPU aim error per skill row 0..6: (min, max) pairs for long shots, rough/bunker and putts,
        // in 4096-circle units doubled; row 6 is the careful retry
        int[] moves = new int[42];
        for (int r = 0; r < 6; r++) {
            // Row 0 is {16, 48, 20, 60, 0, 16} and row 5 is {6, 18, 10, 30, 0, 6}. The ranges
            // narrow as r rises, and every value fits a byte.
            int[] row = {2 * (8 - r), 2 * (24 - 3 * r), 2 * (10 - r), 2 * (30 - 3 * r), 0, 2 * (8 - r)};
            System.arraycopy(row, 0, moves, r * 6, 6);
        }
        System.arraycopy(new int[] {0, 4, 0, 6, 0, 2}, 0, moves, 36, 6);
        e[28] = bytes(moves);
        byte[] par = new byte[54];
        for (int i = 0; i < 54; i++) {
            // The index is course * 18 + hole.
            par[i] = (byte) PAR[i / 18][i % 18];
        }
        e[29] = par;
        return e;
    }

    // ---------------------------------------------------------------- /sp: the string table

    static byte[][] strings(String file) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
        String[] text = new String[315];
        for (String line : lines) {
            int tab = line.indexOf('\t');
            // A line needs an id before a tab, and lines starting with '#' are skipped. A repeated
            // id keeps its last text, and an id outside 0..314 or one that is not a number throws.
            // A literal backslash-n becomes a newline.
            if (tab > 0 && !line.startsWith("#")) {
                text[Integer.parseInt(line.substring(0, tab).trim())] = line.substring(tab + 1).replace("\\n", "\n");
            }
        }
        Out data = new Out();
        Out ends = new Out();
        ends.u16(text.length);
        for (int i = 0; i < text.length; i++) {
            // Every id 0..314 must have text; a gap stops the build.
            if (text[i] == null) {
                throw new IOException("no text for id " + i + " in " + file);
            }
            // modified UTF-8 without writeUTF's length prefix, then one pad byte
            ByteArrayOutputStream utf = new ByteArrayOutputStream();
            new DataOutputStream(utf).writeUTF(text[i]);
            // This skips writeUTF's 2-byte length. Modified UTF-8 writes a NUL char as two nonzero
            // bytes, so the 0 byte written after each string never occurs inside one.
            data.write(utf.toByteArray(), 2, utf.size() - 2);
            data.u8(0);
            // The ends are cumulative u16 offsets that include the pad byte, so string i runs from
            // the previous end (0 for the first) up to its own end minus 1. The table holds
            // offsets up to 65535 only.
            ends.u16(data.size());
        }
        return new byte[][] {data.toByteArray(), ends.toByteArray()};
    }

    // ---------------------------------------------------------------- /t, /s1../s4: game sprites

    // sprites[31]: 0 menu button, 1/4/5/12 soft-key plates at the bottom corners, 13/14 turn
    // arrows, 10/11/15/16 pointers and the speaker icon; animations 0/1 the loading icons
    static byte[] loadingSprite() {
        Spr s = ui();
        s.rects(0, 0, 20, 16, DKGREEN);
        s.rects(0, -18, 48, 18, DKGREEN);
        s.centred(10, 10, WHITE);
        s.centred(10, 10, YELLOW);
        s.rects(-40, -18, 40, 18, DKGREEN);
        s.rects(-40, -18, 40, 18, GREEN_UI);
        pad(s, 10, WHITE);
        s.centred(16, 16, YELLOW);
        s.centred(24, 24, WHITE);
        s.rects(-40, -18, 40, 18, DKGREEN);
        s.centred(12, 16, YELLOW);
        s.centred(12, 16, YELLOW);
        s.centred(16, 16, YELLOW);
        s.centred(16, 16, YELLOW);
        s.anim(2, 150, 3, 150);
        s.anim(3, 150, 2, 150);
        return s.bytes();
    }

    // sprites[0]: a tree seen from above on the map (object map frame 0); palette 1 marks the tree
    // in the way of the planned shot
    static byte[] mapTree() {
        Spr s = new Spr(UI[LEAF]).palette(UI[YELLOW]);
        s.centred(18, 18, 0);
        return s.bytes();
    }

    // a flagstick of height h with its foot at the frame origin
    static int flag(Spr s, int h) {
        // The flag is a third of the pole height wide (at least 3) and two thirds of that high (at
        // least 2), so h = 30 gives a 10 x 6 flag.
        int w = Math.max(3, h / 3);
        return s.rects(0, -h, 1, h, WHITE, 1, -h, w, Math.max(2, w * 2 / 3), RED);
    }

    // sprites[1]: the pin; frames 0..14 and 15..29 by nearness (15 + 2..12 in the 3D view, 0..12 in
    // the green view), 29 on the map
    static byte[] pin() {
        Spr s = ui();
        for (int i = 0; i < 29; i++) {
            // Frames 0..14 are 6..62 px high, and frames 15..28 repeat 6..58. Frame 29 is the
            // 10-px map pin.
            flag(s, 6 + 4 * (i % 15));
        }
        flag(s, 10);
        return s.bytes();
    }

    // sprites[5]: frames 0..2 the far tree line of the green view per course; animation 0 a small
    // board, step 0 for rounds of 9 holes or less, step 1 for 18
    static byte[] greenBoard() {
        Spr s = ui();
        for (int k = 0; k < 3; k++) {
            s.rects(-120, -18, 240, 6, new int[] {DKGREEN, LEAF, BROWN}[k]);
        }
        s.rects(88, -180, 24, 14, DKGREEN);
        s.rects(88, -180, 24, 14, GREEN_UI);
        s.anim(3, 0, 4, 0);
        return s.bytes();
    }

    // sprites[12]: the turn banner, animation 0 of 8 steps
    static byte[] banner() {
        Spr s = ui();
        s.rects(100, 60, 40, 16, WHITE);
        // Eight steps of frame 0 keep the banner up for 480 ms.
        s.anim(0, 60, 0, 60, 0, 60, 0, 60, 0, 60, 0, 60, 0, 60, 0, 60);
        return s.bytes();
    }

    // golfer animations 0..15 (frames: 0 address, 1..3 backswing, 4 impact, 5..6 finish, 7 cheer,
    // 8 slump): 0, 3, 5, 6, 8 swings, 1, 2, 4, 7 address, 9, 12..15 follow-through, 10 cheer, 11 slump
    static void golferAnims(Spr s) {
        // A swing is 8 steps of 80 ms (640 ms) through frames 0..6, holding the finish. The shadow
        // uses the same table, so its 9 frames line up with the golfer's.
        int[] swing = {0, 80, 1, 80, 2, 80, 3, 80, 4, 80, 5, 80, 6, 80, 6, 80};
        int[] address = {0, 150, 0, 150, 0, 150, 0, 150};
        int[] follow = {5, 150, 6, 150, 6, 150, 6, 150};
        for (int a = 0; a < 16; a++) {
            if (a == 0 || a == 3 || a == 5 || a == 6 || a == 8) {
                s.anim(swing);
            } else if (a == 1 || a == 2 || a == 4 || a == 7) {
                s.anim(address);
            } else if (a == 10) {
                s.anim(7, 150, 0, 150, 7, 150, 0, 150, 7, 150, 0, 150);
            } else if (a == 11) {
                s.anim(8, 150, 8, 150, 8, 150, 8, 150);
            } else {
                s.anim(follow);
            }
        }
    }

    // sprites[16]: the golfer, one palette (shirt colour) per golfer 0..4; colours: 0 skin, 1 shirt,
    // 2 trousers, 3 club
    static byte[] golfer() {
        // All five palettes have 4 colours, as Spr.bytes requires.
        Spr s = new Spr(0xE0B090, SHIRT[0], 0x303040, 0xC0C0C0);
        for (int p = 1; p < 5; p++) {
            s.palette(0xE0B090, SHIRT[p], 0x303040, 0xC0C0C0);
        }
        // club head offsets of frames 0..8 relative to the hands
        int[][] club = {{2, 14}, {-10, 4}, {-14, -8}, {-8, 6}, {2, 14}, {12, -2}, {10, -12}, {0, -16}, {2, 14}};
        for (int[] c : club) {
            // The club rectangle starts at the hands (0, -22) and reaches toward the head offset.
            // A negative offset therefore moves its top-left: {-10, 4} gives x -10, y -22 and 12 x
            // 6.
            s.rects(-4, -40, 8, 8, 0, -6, -32, 12, 16, 1, -5, -16, 10, 16, 2,
                    Math.min(0, c[0]), -22 + Math.min(0, c[1]), Math.abs(c[0]) + 2, Math.abs(c[1]) + 2, 3);
        }
        golferAnims(s);
        return s.bytes();
    }

    // sprites[17]: the golfer's shadow, drawn with the golfer's animation and step
    static byte[] golferShadow() {
        Spr s = new Spr(0x000000);
        // There are nine frames, one per golfer frame 0..8.
        for (int i = 0; i < 9; i++) {
            s.centred(24, 6, 0);
        }
        golferAnims(s);
        return s.bytes();
    }

    // sprites[18]: the ball; frames 0..32 by height (0 highest, 27 on the ground, centred by the
    // code), 33..37 spare, 38/39 ball and shadow on the map, 40 the shadow under the 3D ball
    static byte[] ball() {
        Spr s = new Spr(0xFFFFFF, 0x000000);
        for (int f = 0; f < 38; f++) {
            // The size falls from 14 at frame 0 to 5 at frame 27. Frames 30..37 are all 4, because
            // a negative numerator truncates to 0.
            int d = Math.max(3, 4 + (30 - Math.min(f, 32)) / 3);
            s.rects(0, 0, d, d, 0);
        }
        s.centred(4, 4, 0);
        s.centred(4, 4, 1);
        s.centred(8, 4, 1);
        return s.bytes();
    }

    // sprites[19]: HUD pieces (frame numbers as the code draws them) and animations 0..15:
    // 0..3 spin arrows, 4..6 pin pointer (centre, right edge, left edge), 7..14 player icons,
    // 15 the menu button
    static byte[] hud() {
        Spr s = ui();
        s.centred(8, 8, WHITE);
        // The pads place later frames at the numbers the code draws: 24..27 the 24 x 24 plates,
        // then 30/31, 60..63, 70..73, 84..88, 91 the tall strip and 92/93.
        pad(s, 24, WHITE);
        s.rects(-24, -24, 24, 24, DKGREEN);
        s.rects(-24, -24, 24, 24, GREEN_UI);
        s.rects(-24, -24, 24, 24, DARK);
        s.rects(-24, -24, 24, 24, LEAF);
        pad(s, 30, YELLOW);
        s.centred(20, 20, WHITE);
        s.centred(20, 20, YELLOW);
        pad(s, 60, WHITE);
        s.centred(12, 6, YELLOW);
        s.centred(12, 6, YELLOW);
        s.centred(8, 12, YELLOW);
        s.centred(8, 12, YELLOW);
        pad(s, 70, WHITE);
        s.centred(30, 20, T + FAIRWAY);
        s.centred(30, 20, T + ROUGH);
        s.centred(30, 20, T + DEEP);
        s.centred(30, 20, T + BUNKER);
        pad(s, 84, WHITE);
        s.centred(20, 20, YELLOW);
        s.centred(20, 20, YELLOW);
        s.centred(20, 20, WHITE);
        s.centred(20, 20, WHITE);
        s.centred(10, 10, WHITE);
        pad(s, 91, WHITE);
        s.rects(0, 0, 30, 297, WHITE);
        s.centred(10, 10, YELLOW);
        s.centred(10, 10, YELLOW);
        for (int a = 0; a < 4; a++) {
            s.anim(30, 80, 31, 80, 30, 80, 31, 80);
        }
        for (int a = 4; a < 7; a++) {
            s.anim(60, 200, 61, 200);
        }
        for (int a = 7; a < 15; a++) {
            // Player icons 7..14 show one frame each, cycling 87, 84, 85, 86 by a % 4.
            s.anim(84 + a % 4, 200);
        }
        // Animation 15 alternates plates 27 and 24.
        s.anim(27, 300, 24, 300);
        return s.bytes();
    }

    // sprites[20]: animations 0..9 of the map overlays (slope arrows), 2 steps each
    static byte[] slopeArrows() {
        Spr s = ui();
        for (int i = 0; i < 10; i++) {
            s.centred(6, 6, WHITE);
            s.centred(4, 4, YELLOW);
            s.anim(2 * i, 200, 2 * i + 1, 200);
        }
        return s.bytes();
    }

    // sprites[21]: frames 0/1, player markers on the map
    static byte[] mapMarks() {
        Spr s = ui();
        s.centred(6, 6, YELLOW);
        s.centred(6, 6, RED);
        return s.bytes();
    }

    // sprites[22]: landing and lie effects, animations 0..7 (0 sand, 1 water, 2 fairway, 3 rough,
    // 4 deep rough, 5..7 mishit puffs), 4 growing steps each
    static byte[] effects() {
        Spr s = ui();
        int[] colors = {SAND, WHITE, GREEN_UI, DKGREEN, LEAF, SAND, DKGREEN, LEAF};
        for (int a = 0; a < 8; a++) {
            int[] steps = new int[8];
            for (int k = 0; k < 4; k++) {
                // centred returns the new frame, sized 4 x 2 up to 16 x 8. Animations of one
                // colour share modules.
                steps[k * 2] = s.centred(4 + 4 * k, 2 + 2 * k, colors[a]);
                steps[k * 2 + 1] = 80;
            }
            s.anim(steps);
        }
        return s.bytes();
    }

    // sprites[25]: the cup inset (72 x 136): 0 its border, 1 its background, 6 the cup, 7 the cup's
    // front lip, 8 the ball; animation 0 the rolling ball
    static byte[] cupInset() {
        Spr s = ui();
        s.rects(0, 0, 72, 2, WHITE, 0, 134, 72, 2, WHITE, 0, 0, 2, 136, WHITE, 70, 0, 2, 136, WHITE);
        s.rects(0, 0, 72, 136, GREEN_UI);
        // Filler frames 2..5 keep the cup at frame 6.
        pad(s, 6, WHITE);
        s.centred(10, 4, BLACK);
        s.rects(-5, 0, 10, 2, DARK);
        s.centred(4, 4, WHITE);
        s.anim(8, 100, 8, 100);
        return s.bytes();
    }

    // sprites[26]: the putting surface of the green view per course, below the horizon at y 175
    static byte[] greenBackdrop() {
        Spr s = new Spr(TERRAIN_COLOR[GREEN]);
        for (int k = 0; k < 3; k++) {
            s.rects(-120, -12, 240, 122, 0);
        }
        return s.bytes();
    }

    // sprites[27]: swing meter parts: 0 marker under the bar, 1 cursor, 3..5 scale ticks
    static byte[] meter() {
        Spr s = ui();
        s.rects(-2, 0, 5, 4, YELLOW);
        s.rects(0, 0, 2, 11, WHITE);
        // Filler frame 2 keeps the ticks at 3..5.
        s.centred(2, 2, WHITE);
        s.rects(0, 0, 2, 4, WHITE);
        s.rects(0, 0, 2, 4, WHITE);
        s.rects(0, 0, 2, 4, WHITE);
        return s.bytes();
    }

    // sprites[29]: the loading bar, 0 the frame and 1 the fill
    static byte[] progressBar() {
        Spr s = ui();
        s.rects(-100, 0, 200, 8, DARK);
        s.rects(-100, 0, 200, 8, YELLOW);
        return s.bytes();
    }

    // ---------------------------------------------------------------- /s: sky strips and club tables

    static byte[][] sky() {
        byte[][] e = new byte[24][];
        // 8 strips of 12 tiles per course kind, top to bottom, as tile module ids
        int[][] strips = {{0, 0, 1, 1, 2, 2, 3, 5}, {0, 0, 1, 7, 7, 6, 3, 4}, {0, 0, 1, 1, 2, 3, 9, 8}};
        for (int k = 0; k < 3; k++) {
            // The header is 12 wide, 8 high and a 0 byte, followed by the 8 strip ids.
            Out header = new Out().u8(12).u8(8).u8(0);
            for (int id : strips[k]) {
                header.u16(id);
            }
            e[3 * k] = header.toByteArray();
            byte[] cells = new byte[12 * 8];
            for (int i = 0; i < cells.length; i++) {
                // Cell i belongs to row i / 12, so every cell of row r holds r.
                cells[i] = (byte) (i / 12);
            }
            e[3 * k + 1] = cells;
            // This is one zero byte per four cells: 24 bytes for 96 cells.
            e[3 * k + 2] = new byte[cells.length / 4];
        }
        e[9] = tiles(new int[] {0x1E5AA0, 0x3C82C8, 0x64A0DC, 0xA0C8E6, 0x4A7A3A, 0x2E5A2A, 0xE0A060, 0xC08090,
                0xC8B080, 0x3070A0});
        // full-power distance of each club per power stat 0..6: for the player's meter (10..16) and
        // the CPU (17..23); distance goes with the square of the speed factor, putters unscaled
        for (int skin = 0; skin < 7; skin++) {
            int[] d = new int[11];
            for (int c = 0; c < 11; c++) {
                int f = c <= 8 ? SKIN_SPEED[skin] : 256;
                // For the driver at stat 0, 230 * 232 * 232 / 65536 = 188; at stat 6 the factor
                // 256 leaves it at 230.
                d[c] = CLUB_DIST[c] * f * f / (256 * 256);
            }
            e[10 + skin] = shorts(d);
            // The player and CPU tables are identical.
            e[17 + skin] = shorts(d);
        }
        return e;
    }

    // ---------------------------------------------------------------- /m: overlay tiles

    // overlay module 0..15 slope toward k * 22.5 degrees, 16 flat; /m 0 maps each to its normal class
    static byte[] overlayClasses() {
        byte[] b = new byte[17];
        for (int i = 0; i < 17; i++) {
            b[i] = (byte) i;
        }
        return b;
    }

    // overlay shading: blue byte = brightness, 128 neutral (and, for the tile mask, no slope data)
    static byte[] overlays() {
        int[] grey = new int[17];
        for (int i = 0; i < 16; i++) {
            int b = 128 + (int) Math.round(24 * Math.cos(i * Math.PI / 8 - Math.PI * 3 / 4));
            // No sloped tile may read as 128, which means flat or no data, so tile 2 (cosine 0)
            // becomes 129. Tile 6 is the brightest at 152 and tile 14 the darkest at 104.
            b = b == 128 ? 129 : b;
            grey[i] = b * 0x010101;
        }
        grey[16] = 128 * 0x010101;
        return tiles(grey);
    }

    static byte[] terrainCodes() {
        return bytes(TERRAIN_CODE);
    }

    // ---------------------------------------------------------------- /ig: heightmaps and trees

    static final int HEIGHT_BLOCKS = 24; // the green's heightmap: 24 x 24 blocks of 8 world px

    // /ig 0: frame level + 1 is the heightmap of level (course * 18 + hole): flat, height 128
    static byte[] heightmaps() {
        // Blue byte 0x80 is height 128 everywhere.
        Spr s = new Spr(0x000080);
        int m = s.module(HEIGHT_BLOCKS, HEIGHT_BLOCKS, 0);
        // There are 55 frames: frame 0 plus one for each level 0..53.
        for (int f = 0; f <= 54; f++) {
            s.frame(m, 0, 0, 0);
        }
        return s.bytes();
    }

    // trees in the 3D view, frame c by nearness (2..12 drawn), foot at the frame origin
    static byte[] trees(int leaf) {
        Spr s = ui();
        for (int c = 0; c < 13; c++) {
            int w = 4 + 4 * c;
            int h = Math.max(1, 6 * c);
            int tw = Math.max(1, c / 2);
            int th = Math.max(1, 2 * c);
            s.rects(-w / 2, -th - h, w, h, leaf, -tw / 2, -th, tw, th, BROWN);
        }
        return s.bytes();
    }

    // ---------------------------------------------------------------- holes

    /**
     * One hole: a W x H grid of 16-px cells running up the map from the tee (bottom) to the green
     * (top): out of bounds on the outer columns, deep rough inside them, rough, a fairway band
     * (bent on doglegs), a round green with the pin, a bunker, water on some holes, trees.
     */
    static class Hole {
        static final int W = 24;
        final int par;
        final int variant;
        final int length; // tee to pin in cells
        final int h;
        final int pinX, pinY, teeX, teeY;
        final int[] grid;
        final List<int[]> trees = new ArrayList<int[]>();
        final List<int[]> aims = new ArrayList<int[]>();

        Hole(int course, int hole) {
            par = PAR[course][hole];
            variant = (course * 18 + hole) % 4;
            // Length is in units of 8 a cell: par 3 is 150..170, par 4 360..390 and par 5
            // 480..510, stepping with hole % 3. For a par 4 hole 0, 360 / 8 = 45 cells, so teeY is
            // 52 and h is 58.
            int units = par == 3 ? 150 + 10 * (hole % 3) : par == 4 ? 360 + 15 * (hole % 3) : 480 + 15 * (hole % 3);
            length = units / 8;
            pinY = 7;
            teeY = pinY + length;
            h = teeY + 6;
            teeX = 12;
            // variant cycles 0..3 over the levels, putting the pin on, right of, on or left of the
            // tee column. Odd variants bend the fairway.
            pinX = 12 + new int[] {0, 4, 0, -4}[variant];
            grid = new int[W * h];
            for (int y = 0; y < h; y++) {
                int c = centre(y);
                for (int x = 0; x < W; x++) {
                    int t = ROUGH;
                    if (x == 0 || x == W - 1) {
                        t = OB;
                    } else if (x <= 2 || x >= W - 3) {
                        t = DEEP;
                    } else if (Math.abs(x - c) <= 3 && y >= pinY + 4 && y <= (par == 3 ? pinY + 6 : teeY - 3)) {
                        t = FAIRWAY;
                    }
                    grid[y * W + x] = t;
                }
            }
            fill(teeX - 1, teeY - 1, 3, 3, FAIRWAY);
            for (int y = pinY - 3; y <= pinY + 3; y++) {
                for (int x = pinX - 3; x <= pinX + 3; x++) {
                    // A squared distance of at most 10 gives 37 cells in rows of 3, 5, 7, 7, 7, 5,
                    // 3.
                    if ((x - pinX) * (x - pinX) + (y - pinY) * (y - pinY) <= 10) {
                        grid[y * W + x] = GREEN;
                    }
                }
            }
            int side = variant % 2 == 0 ? -1 : 1;
            // The bunker is two cells wide and sits 5..6 columns from the pin on either side. The
            // -1 keeps the left one at the same gap as the right one.
            fill(pinX + side * 5 - (side < 0 ? 1 : 0), pinY, 2, 2, BUNKER);
            if (variant == 1) {
                // The water sits 11/20 of the way from tee to pin, 5..8 columns right of the
                // fairway centre.
                int y = teeY - length * 11 / 20;
                fill(centre(y) + 5, y - 2, 4, 4, WATER);
            } else if (variant == 2) {
                int y = par == 3 ? pinY + 6 : teeY - length / 2;
                fill(centre(y) - (par == 3 ? 3 : 8), y - 1, 4, 3, WATER);
            } else if (variant == 3 && par > 3) {
                // This row is 30 cells (240 units) from the tee. Par 4 and par 5 holes are at
                // least 45 cells long, so it lies within the fairway rows.
                int y = teeY - 30;
                fill(centre(y) - 3, y, 2, 2, BUNKER);
            }
            int[][] spots = {{3, teeY - length / 4}, {20, teeY - length / 2}, {4, pinY + 2}, {20, pinY + 4},
                    {3, teeY - length * 2 / 3}, {20, teeY - length * 4 / 5}, {5, teeY - 2}};
            for (int[] p : spots) {
                // Only spots that are still rough get a tree.
                if (grid[p[1] * W + p[0]] == ROUGH) {
                    trees.add(p);
                }
            }
            // Aim points sit on the fairway centre 30 and 48 cells from the tee; a par 5 gets
            // both.
            if (par >= 4) {
                aims.add(new int[] {centre(teeY - 30), teeY - 30});
            }
            if (par == 5) {
                aims.add(new int[] {centre(teeY - 48), teeY - 48});
            }
        }

        // the fairway's centre column in row y: from the tee column at the tee to the pin column
        int centre(int y) {
            if (y >= teeY) {
                return teeX;
            }
            if (y <= pinY) {
                return pinX;
            }
            // The interpolation truncates toward zero: pin column 16, tee column 12, pinY 7, teeY
            // 52 and y = 30 give 16 - 92 / 45 = 14.
            return pinX + (teeX - pinX) * (y - pinY) / (teeY - pinY);
        }

        void fill(int x0, int y0, int w, int hh, int t) {
            for (int y = y0; y < y0 + hh; y++) {
                for (int x = x0; x < x0 + w; x++) {
                    grid[y * W + x] = t;
                }
            }
        }

        // a cell's centre in graphic pixels (22 a cell)
        static int g(int cell) {
            // Cell 12 centres at 275.
            return cell * 22 + 11;
        }

        // the ten entries of the hole in its /h file
        byte[][] entries() {
            byte[][] e = new byte[10][];
            int n = W * h;
            byte[] cells = new byte[n];
            for (int i = 0; i < n; i++) {
                cells[i] = (byte) grid[i];
            }
            byte[] none = new byte[n];
            java.util.Arrays.fill(none, (byte) 0xFF);
            int[] identity = new int[TERRAIN_CODE.length];
            for (int i = 0; i < identity.length; i++) {
                identity[i] = i;
            }
            // overlay list: modules 0..16, padded to 256 so the 0xFF (none) index exists
            int[] overlayList = new int[256];
            for (int i = 0; i < 256; i++) {
                // The padding holds -1, which u16 writes as 0xFFFF.
                overlayList[i] = i < 17 ? i : -1;
            }
            // The header is width, height (one byte each, at most 76 here) and 0, then the
            // identity tile list.
            e[0] = concat(bytes(W, h, 0), shorts(identity));
            e[1] = cells;
            // (n + 3) / 4 rounds up: 24 x 58 = 1392 cells take 348 bytes.
            e[2] = new byte[(n + 3) / 4];
            e[3] = concat(bytes(0, 0, 0), shorts(identity));
            e[4] = cells;
            e[5] = new byte[(n + 3) / 4];
            e[6] = concat(bytes(0, 0, 0), shorts(overlayList));
            e[7] = none;
            e[8] = new byte[(n + 3) / 4];
            Out obj = new Out();
            obj.u8(4).u16(1).u16(g(teeX)).u16(g(teeY)).u16(0);
            obj.u8(5).u16(8).u16((teeX - 1) * 22).u16((teeY - 1) * 22).u16(3 * 22).u16(3 * 22);
            // The heightmap is 24 blocks of 8 px, which is 192 world px or 12 cells. HEIGHT_BLOCKS
            // / 4 = 6 cells therefore puts the pin at its centre.
            obj.u8(5).u16(3).u16((pinX - HEIGHT_BLOCKS / 4) * 22).u16((pinY - HEIGHT_BLOCKS / 4) * 22)
                    .u16(HEIGHT_BLOCKS).u16(HEIGHT_BLOCKS);
            for (int[] a : aims) {
                obj.u8(3).u16(5).u16(g(a[0])).u16(g(a[1]));
            }
            // objects sorted by y: trees (map frame 0, on map and in 3D) and the pin (also in the
            // green view)
            List<int[]> objects = new ArrayList<int[]>();
            for (int[] t : trees) {
                objects.add(new int[] {g(t[0]), g(t[1]), 0, 0, 3});
            }
            // Trees use sprites[0] frame 0, and the pin uses sprites[1] frame 29, the map pin.
            objects.add(new int[] {g(pinX), g(pinY), 1, 29, 7});
            // List.sort is stable, so a tree on the pin's row stays ahead of the pin.
            objects.sort((a, b) -> a[1] - b[1]);
            for (int[] o : objects) {
                obj.u8(7).u16(2).u16(o[0]).u16(o[1]).u16(o[2]).u16(o[3]).u16(o[4]).u16(0);
            }
            e[9] = obj.toByteArray();
            return e;
        }

        // the hole's map for /mnmp: the grid in rectangles of S px a cell; placement 0 marks the
        // tee and 1 the pin (the code scales the map from them), both repeated on top at the end
        byte[] map() {
            // A cell gets at most 4 px, so the map stays within 170 px: h = 58 gives 2 and h = 31
            // gives 4.
            int s = Math.min(4, 170 / h);
            int[] colors = java.util.Arrays.copyOf(TERRAIN_COLOR, TERRAIN_COLOR.length + 2);
            // Colours 8 and 9 are the tee and pin marks.
            colors[8] = 0xFFFFFF;
            colors[9] = 0xD03030;
            Spr spr = new Spr(colors);
            int tee = spr.module(2, 2, 8);
            int pin = spr.module(2, 2, 9);
            // Cell centres are scaled: tee column 12 at s = 2 is 200 * 2 / 16 = 25.
            int[] marks = {tee, (teeX * 16 + 8) * s / 16, (teeY * 16 + 8) * s / 16, 0,
                    pin, (pinX * 16 + 8) * s / 16, (pinY * 16 + 8) * s / 16, 0};
            List<Integer> p = new ArrayList<Integer>();
            for (int v : marks) {
                p.add(v);
            }
            // runs of one terrain in a row, grown downward while the rows below repeat them
            boolean[] done = new boolean[W * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < W; x++) {
                    if (done[y * W + x]) {
                        continue;
                    }
                    int t = grid[y * W + x];
                    int w = 1;
                    // A run grows right over uncovered cells of the same terrain.
                    while (x + w < W && grid[y * W + x + w] == t && !done[y * W + x + w]) {
                        w++;
                    }
                    int rows = 1;
                    // Rows are added only while the row below holds exactly this run, ending at
                    // the same columns. Each rectangle is then one terrain, and every cell is
                    // covered once.
                    while (y + rows < h && sameRun(x, y + rows, w, t, done)) {
                        rows++;
                    }
                    for (int yy = y; yy < y + rows; yy++) {
                        for (int xx = x; xx < x + w; xx++) {
                            done[yy * W + xx] = true;
                        }
                    }
                    p.add(spr.module(w * s, rows * s, t));
                    p.add(x * s);
                    p.add(y * s);
                    p.add(0);
                }
            }
            // The marks are repeated last so that they draw above the terrain.
            for (int v : marks) {
                p.add(v);
            }
            int[] placements = new int[p.size()];
            for (int i = 0; i < placements.length; i++) {
                placements[i] = p.get(i);
            }
            spr.frame(placements);
            return spr.bytes();
        }

        boolean sameRun(int x, int y, int w, int t, boolean[] done) {
            for (int xx = x; xx < x + w; xx++) {
                if (grid[y * W + xx] != t || done[y * W + xx]) {
                    return false;
                }
            }
            // The run must end at x + w and start at x: each neighbour is the edge, another
            // terrain or an already covered cell.
            return (x + w >= W || grid[y * W + x + w] != t || done[y * W + x + w])
                    && (x == 0 || grid[y * W + x - 1] != t || done[y * W + x - 1]);
        }
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    // /mnmp 0: the hole card of the intro screen, animation course * 18 + hole (frame = course)
    static byte[] holeCards() {
        Spr s = ui();
        s.centred(100, 60, GREEN_UI);
        s.centred(100, 60, LEAF);
        s.centred(100, 60, SAND);
        for (int a = 0; a < 54; a++) {
            // Animation a shows frame a / 18 (the course) with duration 0.
            s.anim(a / 18, 0);
        }
        return s.bytes();
    }

    // /spl 0: the splash picture, frame 0 drawn at (0, 148)
    static byte[] splash() {
        Spr s = ui();
        // Drawn at y 148, the top at -148 lands on y 0.
        s.rects(0, -148, 240, 297, DKGREEN, 20, -60, 200, 40, GREEN_UI);
        return s.bytes();
    }

    // ---------------------------------------------------------------- /snd: tones

    // 27 sounds, each a one-note MIDI file (format 0, 96 ticks a beat); 21..26 (music) are longer
    static byte[][] sounds() {
        byte[][] e = new byte[27][];
        for (int i = 0; i < 27; i++) {
            // 48 ticks is half a beat at 96 ticks a beat, and 384 is four beats.
            int ticks = i >= 21 ? 384 : 48;
            Out w = new Out();
            w.write('M');
            w.write('T');
            w.write('h');
            w.write('d');
            // The header is length 6, format 0, one track, 96 ticks a beat.
            w.write(new byte[] { 0, 0, 0, 6, 0, 0, 0, 1, 0, 96 }, 0, 10);
            w.write('M');
            w.write('T');
            w.write('r');
            w.write('k');
            // The 13 track bytes are: note on at delta 0 (key 60 + i, velocity 100), a two-byte
            // delta (48 becomes 80 30, 384 becomes 83 00), note off, and end of track at delta 0.
            // Two bytes hold ticks below 16384.
            w.write(new byte[] { 0, 0, 0, 13, 0, (byte) 0x90, (byte) (60 + i), 100,
                    (byte) (0x80 | ticks >> 7), (byte) (ticks & 127), (byte) 0x80, (byte) (60 + i), 0,
                    0, (byte) 0xff, 0x2f, 0 }, 0, 17);
            e[i] = w.toByteArray();
        }
        return e;
    }
}
