import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's own sprite and font class. Its art is a blank placeholder: every module is a plain
 * rectangle of one palette colour. A font sprite has no glyph art, so its text and glyphs are
 * drawn with the device font in the current palette's colour 0.
 *
 * Binary format read by load(data, offset); all values little-endian, u = unsigned, s = signed:
 *
 *   u8   font size    0 = art sprite; 1 small, 2 medium, 3 large device font
 *   u8   font style   Font.STYLE_* bits (0 plain, 1 bold, 2 italic, 4 underlined); 0 for art
 *   u8   P            palette count (at least 1)
 *   u8   C            colours per palette (at least 1)
 *   P*C  u32          ARGB colours, palette by palette (alpha 0 = transparent)
 *   u16  M            module count
 *   M *  { u16 width, u16 height (both at least 1), u8 colour index (below C) }
 *   u16  F            frame count
 *   F *  { u16 n, n * { u16 module, s16 x, s16 y, u8 flags } }
 *                     x, y: the module's top-left corner from the frame origin;
 *                     flags: bit 0 mirrors the module in X, bit 1 in Y
 *   u16  A            animation count
 *   A *  { u16 n, n * { u16 frame, u16 duration in ms (0 holds the frame for ever) } }
 *
 * A font sprite has M = F = A = 0 and one text colour (colour 0) per palette; its glyph g is the
 * character c for which sharedTable[c] == g.
 */
public class Sprite {
    // character map loaded from /d1 entry 9: glyph index of each character code
    public static byte[] sharedTable;

    // set by measureText
    public static int textWidth;
    public static int textHeight;

    // the last result of wrapText
    public static short[] wrappedLines;

    // scratch pixels for translucent fills: one 60x60 block
    public static int[] pixelBuffer = new int[3600];

    // when not -1, measureText measures only the characters segStart..segEnd-1
    public static int segStart = -1;
    public static int segEnd = -1;

    // MIDP transforms for the flip bits: none, mirror X, mirror Y, both
    private static final int[] TRANSFORMS = { 0, 2, 1, 3 };

    // reverse of sharedTable, rebuilt when the table changes
    private static char[] glyphChars;
    private static byte[] glyphSource;

    // a 60x60 block of the last translucent fill colour
    private static Image blendImage;
    private static int blendColor;

    // number of palettes (the sprite loader caches palettes 0..moduleCount-1)
    public int moduleCount;
    // keeps pixelData after finishCache
    public boolean keepData;
    // extra pixels after every character
    public int charSpacing;
    // extra pixels between wrapped lines
    public int lineSpacing;
    // current palette
    public int palette;
    // byte offset of each module in pixelData (only when C <= 16)
    public int[] frameOffsets;
    // 4 bits per pixel, both nibbles of a byte hold the pixel's colour index (only when C <= 16)
    public byte[] pixelData;
    public int[][] palettes;
    // cached module images [palette][module]; after setTiles [palette][tile]
    public Image[][] images;

    private short[] moduleWidths;
    private short[] moduleHeights;
    private byte[] moduleColors;
    // per frame: module, x, y, flags for each placement
    private short[][] frames;
    // per animation: frame, duration (ms) for each step; read by Actor
    int[][] animations;
    private Font font;
    private boolean isFont;
    // set by setTiles: images are then indexed by tile, not by module
    private boolean tiled;
    private int alpha = 256;
    private int savedAlpha = 256;

    public Sprite() {
    }

    public void load(byte[] data, int offset) {
        int p = offset;
        int size = data[p++] & 0xFF;
        int style = data[p++] & 0xFF;
        int paletteCount = data[p++] & 0xFF;
        int colorCount = data[p++] & 0xFF;
        isFont = size != 0;
        font = Font.getFont(Font.FACE_PROPORTIONAL, style,
                size == 1 ? Font.SIZE_SMALL : size == 3 ? Font.SIZE_LARGE : Font.SIZE_MEDIUM);
        palettes = new int[paletteCount][colorCount];
        for (int i = 0; i < paletteCount; i++) {
            for (int k = 0; k < colorCount; k++) {
                palettes[i][k] = (data[p] & 0xFF) | (data[p + 1] & 0xFF) << 8 | (data[p + 2] & 0xFF) << 16
                        | (data[p + 3] & 0xFF) << 24;
                p += 4;
            }
        }
        moduleCount = paletteCount;
        palette = 0;

        int count = readU16(data, p);
        p += 2;
        moduleWidths = new short[count];
        moduleHeights = new short[count];
        moduleColors = new byte[count];
        for (int i = 0; i < count; i++) {
            moduleWidths[i] = (short) readU16(data, p);
            moduleHeights[i] = (short) readU16(data, p + 2);
            moduleColors[i] = data[p + 4];
            p += 5;
        }

        count = readU16(data, p);
        p += 2;
        frames = new short[count][];
        for (int i = 0; i < count; i++) {
            int n = readU16(data, p);
            p += 2;
            short[] f = new short[n * 4];
            for (int k = 0; k < n; k++) {
                f[k * 4] = (short) readU16(data, p);
                f[k * 4 + 1] = (short) readU16(data, p + 2);
                f[k * 4 + 2] = (short) readU16(data, p + 4);
                f[k * 4 + 3] = (short) (data[p + 6] & 0xFF);
                p += 7;
            }
            frames[i] = f;
        }

        count = readU16(data, p);
        p += 2;
        animations = new int[count][];
        for (int i = 0; i < count; i++) {
            int n = readU16(data, p);
            p += 2;
            int[] a = new int[n * 2];
            for (int k = 0; k < n * 2; k++) {
                a[k] = readU16(data, p);
                p += 2;
            }
            animations[i] = a;
        }

        images = new Image[paletteCount][];
        tiled = false;
        frameOffsets = null;
        pixelData = null;
        // the raw 4-bit pixels exist only where 16 colours are enough
        if (colorCount <= 16) {
            frameOffsets = new int[moduleWidths.length];
            int total = 0;
            for (int i = 0; i < moduleWidths.length; i++) {
                frameOffsets[i] = total;
                total += (moduleWidths[i] * moduleHeights[i] + 1) / 2;
            }
            pixelData = new byte[total];
            for (int i = 0; i < moduleWidths.length; i++) {
                int c = moduleColors[i] & 15;
                int end = i + 1 < moduleWidths.length ? frameOffsets[i + 1] : total;
                for (int k = frameOffsets[i]; k < end; k++) {
                    pixelData[k] = (byte) (c << 4 | c);
                }
            }
        }
    }

    private static int readU16(byte[] data, int p) {
        return (data[p] & 0xFF) | (data[p + 1] & 0xFF) << 8;
    }

    /**
     * Builds images[pal][first..last] (last -1 = the last module). With copyPal >= 0 the images
     * of palette copyPal are shared instead of built.
     */
    public void cacheModule(int pal, int first, int last, int copyPal) {
        if (images[pal] == null) {
            images[pal] = new Image[moduleWidths.length];
        }
        if (last < 0) {
            last = moduleWidths.length - 1;
        }
        for (int m = first; m <= last; m++) {
            if (copyPal >= 0) {
                images[pal][m] = images[copyPal][m];
            } else {
                int w = moduleWidths[m];
                int h = moduleHeights[m];
                int[] rgb = new int[w * h];
                int color = palettes[pal][moduleColors[m] & 0xFF];
                for (int i = rgb.length - 1; i >= 0; i--) {
                    rgb[i] = color;
                }
                images[pal][m] = Image.createRGBImage(rgb, w, h, true);
            }
        }
    }

    // Caching is over: the images stand for the pixels, so the raw data goes unless keepData.
    public void finishCache() {
        if (!keepData) {
            pixelData = null;
            frameOffsets = null;
        }
    }

    // The tile images were completed from outside (buildTileImage): caching is over as in finishCache.
    public void refresh() {
        finishCache();
    }

    /**
     * Turns the module images into a tile table: tile k shows module ids[k] (none when negative)
     * and the tables hold count tiles, so slots past ids.length can be filled in from outside.
     */
    public void setTiles(int count, short[] ids) {
        for (int pal = 0; pal < images.length; pal++) {
            Image[] old = images[pal];
            Image[] tiles = new Image[count];
            if (old != null) {
                for (int k = 0; k < count && k < ids.length; k++) {
                    if (ids[k] >= 0) {
                        tiles[k] = old[ids[k]];
                    }
                }
            }
            images[pal] = tiles;
        }
        tiled = true;
    }

    public int getFrameWidth(int frame) {
        short[] f = frames[frame];
        if (f.length == 0) {
            return 0;
        }
        int left = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        for (int i = 0; i < f.length; i += 4) {
            left = Math.min(left, f[i + 1]);
            right = Math.max(right, f[i + 1] + moduleWidths[f[i]]);
        }
        return right - left;
    }

    public int getFrameHeight(int frame) {
        short[] f = frames[frame];
        if (f.length == 0) {
            return 0;
        }
        int top = Integer.MAX_VALUE;
        int bottom = Integer.MIN_VALUE;
        for (int i = 0; i < f.length; i += 4) {
            top = Math.min(top, f[i + 2]);
            bottom = Math.max(bottom, f[i + 2] + moduleHeights[f[i]]);
        }
        return bottom - top;
    }

    // width of the module placed as entry `module` of the frame
    public int getModuleWidth(int frame, int module) {
        return moduleWidths[frames[frame][module * 4]];
    }

    // x offset of entry `module` of the frame
    public int getColumnValue(int frame, int module) {
        return frames[frame][module * 4 + 1];
    }

    // y offset of entry `module` of the frame
    public int getCell(int frame, int module) {
        return frames[frame][module * 4 + 2];
    }

    // number of steps of an animation
    public int frameCount(int anim) {
        return animations[anim].length / 2;
    }

    // The frame's rectangles are its module placements.
    public int getRectCount(int frame) {
        return frames[frame].length / 4;
    }

    // rect gets x, y, width, height of entry index of the frame
    public void getRect(int[] rect, int frame, int index) {
        short[] f = frames[frame];
        int m = f[index * 4];
        rect[0] = f[index * 4 + 1];
        rect[1] = f[index * 4 + 2];
        rect[2] = moduleWidths[m];
        rect[3] = moduleHeights[m];
    }

    // ARGB pixels of the frame's bounding box in the current palette, row by row (a new array)
    public int[] framePixels(int frame) {
        short[] f = frames[frame];
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        for (int i = 0; i < f.length; i += 4) {
            left = Math.min(left, f[i + 1]);
            top = Math.min(top, f[i + 2]);
        }
        int width = getFrameWidth(frame);
        int[] pixels = new int[width * getFrameHeight(frame)];
        for (int i = 0; i < f.length; i += 4) {
            int m = f[i];
            int color = palettes[palette][moduleColors[m] & 0xFF];
            int x0 = f[i + 1] - left;
            int y0 = f[i + 2] - top;
            for (int y = y0; y < y0 + moduleHeights[m]; y++) {
                for (int x = x0; x < x0 + moduleWidths[m]; x++) {
                    pixels[y * width + x] = color;
                }
            }
        }
        return pixels;
    }

    /**
     * Draws a frame with its origin at x + ox, y + oy; flags bit 0 mirrors it in X, bit 1 in Y.
     * A cached module is drawn from its image, any other (and every module while the alpha is
     * below 256) as a filled rectangle. On a font sprite the frame is a glyph, drawn as its
     * character with its top-left at x, y.
     */
    public void drawFrame(Graphics g, int frame, int x, int y, int flags, int ox, int oy) {
        x += ox;
        y += oy;
        int oldColor = g.getColor();
        if (isFont) {
            Font oldFont = g.getFont();
            g.setFont(font);
            g.setColor(palettes[palette][0] & 0xFFFFFF);
            g.drawChar(glyphChar(frame), x, y, Graphics.TOP | Graphics.LEFT);
            g.setFont(oldFont);
            g.setColor(oldColor);
            return;
        }
        short[] f = frames[frame];
        Image[] cache = tiled ? null : images[palette];
        for (int i = 0; i < f.length; i += 4) {
            int m = f[i];
            int w = moduleWidths[m];
            int h = moduleHeights[m];
            int mx = f[i + 1];
            int my = f[i + 2];
            if ((flags & 1) != 0) {
                mx = -mx - w;
            }
            if ((flags & 2) != 0) {
                my = -my - h;
            }
            if (alpha >= 256 && cache != null && cache[m] != null) {
                g.drawRegion(cache[m], 0, 0, w, h, TRANSFORMS[(f[i + 3] ^ flags) & 3], x + mx, y + my,
                        Graphics.TOP | Graphics.LEFT);
                continue;
            }
            int color = palettes[palette][moduleColors[m] & 0xFF];
            int a = (color >>> 24) * alpha >> 8;
            if (a >= 255) {
                g.setColor(color & 0xFFFFFF);
                g.fillRect(x + mx, y + my, w, h);
            } else if (a > 0) {
                fillBlended(g, a << 24 | color & 0xFFFFFF, x + mx, y + my, w, h);
            }
        }
        g.setColor(oldColor);
    }

    // draws step `frame` of animation anim
    public void drawFrameAt(Graphics g, int anim, int frame, int x, int y, int flags, int ox, int oy) {
        drawFrame(g, animations[anim][frame * 2], x, y, flags, ox, oy);
    }

    // Draws tile `tile` (see setTiles) with its top-left at x, y; rot bit 0 mirrors it in X, bit 1 in Y.
    public void drawTile(Graphics g, int tile, int x, int y, int rot) {
        Image image = images[palette][tile];
        if (image != null) {
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), TRANSFORMS[rot & 3], x, y,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Fills a rectangle with a translucent colour in 60x60 blocks. The blocks are drawn from an
     * image, since the host's drawRGB ignores alpha.
     */
    private static void fillBlended(Graphics g, int argb, int x, int y, int w, int h) {
        if (blendImage == null || blendColor != argb) {
            int[] buffer = pixelBuffer;
            for (int i = 0; i < 3600; i++) {
                buffer[i] = argb;
            }
            blendImage = Image.createRGBImage(buffer, 60, 60, true);
            blendColor = argb;
        }
        for (int by = 0; by < h; by += 60) {
            for (int bx = 0; bx < w; bx += 60) {
                g.drawRegion(blendImage, 0, 0, Math.min(60, w - bx), Math.min(60, h - by), 0, x + bx, y + by,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public void setPalette(int p) {
        palette = p;
    }

    // Starts a translucent stretch: the alpha in force now comes back at end().
    public void begin() {
        savedAlpha = alpha;
    }

    // 0 (invisible) .. 256 (opaque), applied to every later frame drawn by this sprite
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public void end() {
        alpha = savedAlpha;
    }

    /**
     * Draws one line of text; anchor is a MIDP anchor (0 = TOP | LEFT, VCENTER allowed).
     * "\u0001" followed by a character c switches to palette c for the rest of the string.
     */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        int saved = palette;
        drawLine(g, s, 0, s.length(), x, y, anchor);
        palette = saved;
    }

    /**
     * Draws lines first..first+count-1 (count -1 = to the last) of a wrapText result; the anchor
     * places the whole block vertically and each line horizontally.
     */
    public void drawWrapped(Graphics g, String s, short[] lines, int x, int y, int first, int count, int anchor) {
        if (count < 0) {
            count = lines[0] - first;
        }
        int advance = getLineHeight() + lineSpacing;
        int height = count * advance - lineSpacing;
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        anchor &= Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT;
        int saved = palette;
        for (int i = first; i < first + count; i++) {
            int start = i > 0 ? lines[2 * i - 1] : 0;
            int end = trimEnd(s, start, lines[2 * i + 1]);
            start = trimStart(s, start, end);
            drawLine(g, s, start, end, x, y, anchor);
            y += advance;
        }
        palette = saved;
    }

    private void drawLine(Graphics g, String s, int start, int end, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width(s, start, end) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width(s, start, end);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= font.getHeight() / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= font.getHeight();
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= font.getBaselinePosition();
        }
        Font oldFont = g.getFont();
        int oldColor = g.getColor();
        g.setFont(font);
        g.setColor(palettes[palette][0] & 0xFFFFFF);
        for (int i = start; i < end; i++) {
            char c = s.charAt(i);
            if (c == '\u0001') {
                if (++i < end) {
                    palette = s.charAt(i);
                    g.setColor(palettes[palette][0] & 0xFFFFFF);
                }
                continue;
            }
            g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
            x += font.charWidth(c) + charSpacing;
        }
        g.setFont(oldFont);
        g.setColor(oldColor);
    }

    // width in pixels of s[start..end-1], palette escapes taking none
    private int width(String s, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            char c = s.charAt(i);
            if (c == '\u0001') {
                i++;
                continue;
            }
            w += font.charWidth(c) + charSpacing;
        }
        return w;
    }

    private static int trimEnd(String s, int start, int end) {
        while (end > start && (s.charAt(end - 1) == ' ' || s.charAt(end - 1) == '\n')) {
            end--;
        }
        return end;
    }

    private static int trimStart(String s, int start, int end) {
        while (start < end && s.charAt(start) == ' ') {
            start++;
        }
        return start;
    }

    /**
     * Breaks s into lines no wider than width, at spaces and at every '\n'. The result, also left
     * in wrappedLines, is [0] = line count n, then for each line k: [2k+1] = index just past the
     * line (its breaking space or '\n' included; line k starts where line k-1 ends, line 0 at 0)
     * and [2k+2] = its width in pixels without the leading and trailing blanks.
     */
    public short[] wrapText(String s, int width) {
        int length = s.length();
        short[] spans = new short[2 * length + 3];
        int n = 0;
        int start = 0;
        while (start < length) {
            int end = length;
            int lastSpace = -1;
            int w = 0;
            for (int i = start; i < length; i++) {
                char c = s.charAt(i);
                if (c == '\n') {
                    end = i + 1;
                    break;
                }
                if (c == '\u0001') {
                    i++;
                    continue;
                }
                w += font.charWidth(c) + charSpacing;
                if (c == ' ') {
                    lastSpace = i;
                } else if (w > width && i > start) {
                    // a word wider than the whole line is cut where it overflows
                    end = lastSpace >= 0 ? lastSpace + 1 : i;
                    break;
                }
            }
            int last = trimEnd(s, start, end);
            spans[2 * n + 1] = (short) end;
            spans[2 * n + 2] = (short) width(s, trimStart(s, start, last), last);
            n++;
            start = end;
        }
        short[] lines = new short[2 * n + 1];
        lines[0] = (short) n;
        System.arraycopy(spans, 1, lines, 1, 2 * n);
        wrappedLines = lines;
        return lines;
    }

    // Sets textWidth and textHeight for one line of s (only segStart..segEnd-1 when those are set).
    public void measureText(String s) {
        int start = segStart >= 0 ? segStart : 0;
        int end = segEnd >= 0 ? segEnd : s.length();
        textWidth = width(s, start, end);
        textHeight = font.getHeight();
    }

    public int getLineHeight() {
        return font.getHeight();
    }

    public int spaceWidth(int style) {
        return font.charWidth(' ');
    }

    public int glyphAdvance(int glyph) {
        return font.charWidth(glyphChar(glyph));
    }

    // the character whose sharedTable entry is glyph (the lowest such code)
    private static char glyphChar(int glyph) {
        if (glyphSource != sharedTable) {
            glyphChars = new char[256];
            for (int c = 255; c >= 0; c--) {
                glyphChars[sharedTable[c] & 0xFF] = (char) c;
            }
            glyphSource = sharedTable;
        }
        return glyphChars[glyph];
    }

    /**
     * Splits s[from..to-1] at every c: out[0] = from - 1, out[1..n-1] = the positions of c,
     * out[n] = to. Returns n, the number of pieces; piece k is out[k]+1 .. out[k+1]-1.
     */
    public static int findBreaks(String s, int from, int to, char c, int[] out) {
        int n = 0;
        out[0] = from - 1;
        for (int i = from; i < to; i++) {
            if (s.charAt(i) == c) {
                out[++n] = i;
            }
        }
        out[++n] = to;
        return n;
    }
}
