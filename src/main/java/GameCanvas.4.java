import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int FIRST_ROW_Y;

    public static final int MAX_SCALE;

    public static final int maxIndex;

    public static final int HALF_STEP;

    public static final int cellCount;

    public static final int cellSize;

    public static int timeLimit;

    public static int frameCounter2;

    public static int counter;

    public static int gameState2;

    public static int level;

    public static Sprite font;

    public static Sprite fontSmall;

    public static Sprite menuSprite;

    public static Sprite bodyFont;

    public static Sprite accentFont;

    public static int frameCounter3;

    public static int pendingAction;

    public static int screenState;

    public static boolean dragging;

    public static Sprite[] sprites;

    public static long keyPressed;

    public static int carX;

    public static int inputFlags;

    public static int inputFlags2;

    public static int cameraX3;

    public static int cameraY2;

    public static int[] resourceOffsets;

    public static byte[][] resourceData;

    public static byte[] dataBlock;

    public static short[] shortTable;

    public static int currentMusicIndex;

    public static boolean confirmed;

    public static boolean fireHeld2;

    public static int lastKey;

    public static boolean flashPending;

    public static Player player;

    public static ByteArrayInputStream[] inputStreams;

    public static String[] labelTexts;

    public static int[] flashOffsets;

    public static int flashIndex;

    public static int bonus;

    public static int[] levelSequence;

    public static Random random;

    public static short[] bigCharWidths;

    public static byte[] arctanTable;

    public static Actor[] actors;

    public static int[] actorTimers;

    public static int actorCount;

    public static int[] channelVolumes;

    public static int[] channelPans;

    public static byte[][] answerGrid;

    public static final int[][] table1;

    static {
        int i = -27;
        FIRST_ROW_Y = CELL_SIZE;
        MAX_SCALE = FIRST_ROW_Y + 1;
        maxIndex = MAX_SCALE - 1;
        HALF_STEP = absolute(i) / 3;
        cellCount = CELL_SIZE;
        i = 95;
        cellSize = i / (CELL_SIZE + 2);
        timeLimit = 1500;
        frameCounter2 = 0;
        counter = 0;
        pendingAction = -1;
        screenState = -1;
        dragging = false;
        currentMusicIndex = -1;
        fireHeld2 = false;
        lastKey = -2;
        flashPending = false;
        flashOffsets = new int[5];
        flashIndex = 0;
        bonus = 0;
        random = new Random();
        actors = new Actor[44];
        actorTimers = new int[44];
        channelVolumes = new int[4];
        channelPans = new int[4];
        answerGrid = new byte[10][18];
        table1 = new int[][] {
                {0, -1, 4},
                {10, -1, 3},
                {15, -2, 3},
                {20, -2, 2},
                {25, -2, 1},
        };
    }

    private static boolean hasFlag2(int flag) {
        if ((cameraX3 & flag) != 0) {
            return true;
        }
        return false;
    }

    // Archive layout: 16-bit entry count, then 32-bit little-endian offsets, then the entry bytes.
    private static boolean loadResources(String path) {
        releaseResources();
        try {
            System.gc();
            InputStream stream;
            cameraY2 = (stream = "a".getClass().getResourceAsStream(path)).read() & 255;
            cameraY2 += (stream.read() & 255) << 8;
            resourceOffsets = new int[cameraY2];
            for (int i = 0; i < cameraY2; i++) {
                resourceOffsets[i] = stream.read() & 255;
                resourceOffsets[i] += (stream.read() & 255) << 8;
                resourceOffsets[i] += (stream.read() & 255) << 16;
                resourceOffsets[i] += (stream.read() & 255) << 24;
            }
            resourceData = new byte[cameraY2][];
            int size;
            for (int i = 0; i < cameraY2 - 1; i++) {
                if ((size = resourceOffsets[i + 1] - resourceOffsets[i]) > 0) {
                    resourceData[i] = new byte[size];
                    stream.read(resourceData[i]);
                }
            }
            stream.close();
            System.gc();
        } catch (Exception ignored) {
            return false;
        }
        return true;
    }

    private static void releaseResources() {
        resourceOffsets = null;
        resourceData = (byte[][]) null;
        cameraY2 = 0;
        System.gc();
    }

    private static void releaseResource(int index) {
        if (index < 0 || index >= cameraY2 - 1 || resourceData == null) {
            return;
        }
        resourceData[index] = (byte[]) null;
    }

    private static byte[] getResource(int index) {
        return resourceData[index];
    }

    private static void loadStringTable(byte[] data, byte[] offsets) {
        dataBlock = data;
        int i;
        int count = (offsets[0] & 255) | ((offsets[1] & 255) << 8);
        int previous = 0;
        shortTable = new short[count];
        for (i = 0; i < count; i++) {
            shortTable[i] = (short) ((offsets[i * 2 + 2] & 255) + ((offsets[i * 2 + 3] & 255) << 8));
        }
    }

    // Prefixes the stored bytes with a big-endian length so they can be read as modified UTF-8.
    private static String getString(int index) {
        int i;
        int previous = index == 0 ? 0 : shortTable[index - 1] & '\uffff';
        if ((i = (shortTable[index] & '\uffff') - previous - 1) == 0) {
            return "";
        }
        try {
            byte[] buf = new byte[i + 2];
            System.arraycopy(dataBlock, previous, buf, 2, i);
            buf[0] = (byte) (i >> 8 & 255);
            buf[1] = (byte) (i & 255);
            DataInputStream stream;
            return (stream = new DataInputStream(new ByteArrayInputStream(buf))).readUTF();
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String encodeChar(int c) {
        return new StringBuffer().append("\u0001").append((char) c).toString();
    }

    private static void loadSounds() {
        try {
            loadResources("/snd");
            int index = 0;
            inputStreams = new ByteArrayInputStream[27];
            labelTexts = new String[27];
            for (int i = 0; i < 27; i++) {
                byte[] data;
                if ((data = getResource(i)) != null) {
                    inputStreams[i] = new ByteArrayInputStream(data);
                    labelTexts[i] = detectMimeType(data);
                }
            }
            releaseResources();
        } catch (Exception ignored) {
            return;
        }
    }

    private static void requestMusic(int index) {
        if (!confirmed || index < 0) {
            return;
        }
        if ((currentMusicIndex != 23 && currentMusicIndex != 24 || !isPlayerStarted()) && !isMusicPlaying() || index == 20) {
            lastKey = index;
            fireHeld2 = true;
        }
    }

    private static void playMusic(int index) {
        requestMusic(index);
    }

    private static void startPendingMusic() {
        if (!confirmed || lastKey < 0) {
            return;
        }
        if (inputStreams[lastKey] == null) {
            return;
        }
        if (isMusicPlaying()) {
            lastKey = -2;
            fireHeld2 = false;
            return;
        }
        try {
            fireHeld2 = false;
            stopMusic();
            inputStreams[lastKey].reset();
            player = Manager.createPlayer(inputStreams[lastKey], labelTexts[lastKey]);
            player.prefetch();
            ((VolumeControl) ((Controllable) player).getControl("VolumeControl")).setLevel(100);
            player.start();
            currentMusicIndex = lastKey;
            lastKey = -2;
        } catch (Exception ignored) {
            return;
        }
    }

    private static int stopMusic() {
        try {
            if (player != null) {
                player.stop();
                player.close();
            }
            player = null;
            currentMusicIndex = -1;
        } catch (Exception ignored) {
            player = null;
            currentMusicIndex = -1;
        }
        return -1;
    }

    private static void silenceMusic() {
        stopMusic();
    }

    private static void queueSound(int index) {
        if (!confirmed || index < 0) {
            return;
        }
        if ((currentMusicIndex != 23 && currentMusicIndex != 24 || !isPlayerStarted()) && !isMusicPlaying()) {
            if (flashIndex + bonus < 5) {
                bonus++;
                flashOffsets[flashIndex + bonus - 1] = index;
            }
            flashPending = true;
        }
    }

    private static void clearSoundQueue() {
        flashPending = false;
        flashIndex = 0;
        bonus = 0;
    }

    private static boolean isPlayerStarted() {
        if (player != null) {
            try {
                if (player.getState() != 400) {
                    return false;
                }
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }
        return false;
    }

    private static boolean isMusicPlaying() {
        int musicFlag = currentMusicIndex != 21 && currentMusicIndex != 22 && currentMusicIndex != 23 && currentMusicIndex != 24 ? 0 : 1;
        if (isPlayerStarted() && musicFlag != 0) {
            return true;
        }
        return false;
    }

    // Picks the content type from the file's magic bytes (RIFF, #!AMR, cmid), MIDI otherwise.
    private static String detectMimeType(byte[] data) {
        if (data[0] == 82 && data[1] == 73 && data[2] == 70 && data[3] == 70) {
            return "audio/x-wav";
        }
        if (data[0] == 35 && data[1] == 33 && data[2] == 65 && data[3] == 77 && data[4] == 82) {
            return "audio/amr";
        }
        if (data[0] == 99 && data[1] == 109 && data[2] == 105 && data[3] == 100) {
            return "audio/pmd";
        }
        return "audio/midi";
    }

    private static int signum(int value) {
        if (value == 0) {
            return 0;
        }
        if (value < 0) {
            return -1;
        }
        return 1;
    }

    // Integer square root: recurses on value / 4 and refines the doubled result by one bit.
    private static long sqrtLong(long value) {
        if (value == 0L) {
            return 0L;
        }
        long guess;
        long sub;
        long half;
        if ((half = value >> 2) >= 4294967296L) {
            sub = sqrtLong(half);
        } else {
            sub = approxSqrt(half);
        }
        guess = (sub << 1) + 1L;
        if (value < guess * guess) {
            return guess - 1L;
        }
        return guess;
    }

    // Table-driven integer square root for values below 2^32.
    private static long approxSqrt(long value) {
        int shifted = 0;
        if (value >= 2147483647L) {
            value >>= 16;
            shifted = 1;
        }
        int n = (int) value;
        if (value < 0L) {
            n = -n;
        }
        int estimate = 0;
        int root;
        if (n >= 65536) {
            int table;
            int exp;
            if (n >= 16777216) {
                if (n >= 268435456) {
                    if (n >= 1073741824) {
                        table = levelSequence[n >> 24];
                        exp = 8;
                    } else {
                        table = levelSequence[n >> 22];
                        exp = 7;
                    }
                } else if (n >= 67108864) {
                    table = levelSequence[n >> 20];
                    exp = 6;
                } else {
                    table = levelSequence[n >> 18];
                    exp = 5;
                }
            } else if (n >= 1048576) {
                if (n >= 4194304) {
                    table = levelSequence[n >> 16];
                    exp = 4;
                } else {
                    table = levelSequence[n >> 14];
                    exp = 3;
                }
            } else if (n >= 262144) {
                table = levelSequence[n >> 12];
                exp = 2;
            } else {
                table = levelSequence[n >> 10];
                exp = 1;
            }
            int scaled;
            root = ((scaled = table << exp) + 1 + n / scaled) / 2;
        } else {
            if (n < 256) {
                int small = levelSequence[n] >> 4;
                if (shifted != 0) {
                    small <<= 8;
                }
                return small;
            }
            if (n >= 4096) {
                if (n >= 16384) {
                    root = (levelSequence[n >> 8] >> 0) + 1;
                } else {
                    root = (levelSequence[n >> 6] >> 1) + 1;
                }
            } else if (n >= 1024) {
                root = (levelSequence[n >> 4] >> 2) + 1;
            } else {
                root = (levelSequence[n >> 2] >> 3) + 1;
            }
        }
        if (root * root > n) {
            root--;
        }
        if (shifted != 0) {
            root <<= 8;
        }
        return root;
    }

    private static int mulFixed(int a, int b) {
        return (int) ((long) a * b >> 16);
    }

    private static long mulFixedLong(long a, long b) {
        return a * b >> 16;
    }

    private static int divFixed(int divisor, int dividend) {
        if (divisor == 0) {
            divisor = 1;
        }
        return (int) (((long) dividend << 16) / divisor);
    }

    private static int scaleFixed(int value, int num, int den) {
        return mulFixed(num, divFixed(den, value));
    }

    // 16.16 fixed-point square root by eight Newton iterations.
    private static long fixedSqrt(long value) {
        long guess = value + 65536L >> 1;
        for (int i = 0; i < 8; i++) {
            guess = guess + (value << 16) / guess >> 1;
        }
        return guess;
    }

    private static int squareFixed(int value) {
        return mulFixed(value, value);
    }

    private static int randomBelow(int bound) {
        return absolute(random.nextInt()) % bound;
    }

    private static void setVector(int[] v, int x, int y, int z) {
        v[0] = x;
        v[1] = y;
        v[2] = z;
    }

    private static void copyVector(int[] to, int[] from) {
        to[0] = from[0];
        to[1] = from[1];
        to[2] = from[2];
    }

    private static void copyToLong(long[] to, int[] from) {
        to[0] = from[0];
        to[1] = from[1];
        to[2] = from[2];
    }

    private static void subtractVectors(int[] result, int[] from, int[] to) {
        result[0] = to[0] - from[0];
        result[1] = to[1] - from[1];
        result[2] = to[2] - from[2];
    }

    private static int vectorLength(int[] v) {
        long squared;
        squared = ((long) v[0] * v[0] >> 16) + ((long) v[1] * v[1] >> 16) + ((long) v[2] * v[2] >> 16);
        return (int) fixedSqrt(squared);
    }

    private static void addVectors(int[] to, int[] from) {
        to[0] += from[0];
        to[1] += from[1];
        to[2] += from[2];
    }

    private static void addToLong(long[] to, int[] from) {
        to[0] += from[0];
        to[1] += from[1];
        to[2] += from[2];
    }

    private static void subtractFrom(int[] to, int[] from) {
        to[0] -= from[0];
        to[1] -= from[1];
        to[2] -= from[2];
    }

    private static void scaleVector(int[] v, int scale) {
        v[0] = (int) ((long) v[0] * scale >> 16);
        v[1] = (int) ((long) v[1] * scale >> 16);
        v[2] = (int) ((long) v[2] * scale >> 16);
    }

    private static void scaleLongVector(long[] v, long scale) {
        v[0] = v[0] * scale >> 16;
        v[1] = v[1] * scale >> 16;
        v[2] = v[2] * scale >> 16;
    }

    private static void crossProduct(int[] result, int[] a, int[] b) {
        long ax = a[0];
        long ay = a[1];
        long az = a[2];
        long bx = b[0];
        long by = b[1];
        long bz = b[2];
        result[0] = (int) (ay * bz - az * by >> 16);
        result[1] = (int) (az * bx - ax * bz >> 16);
        result[2] = (int) (ax * by - ay * bx >> 16);
    }

    private static int dotProduct(int[] a, int[] b) {
        return (a[0] >> 8) * (b[0] >> 8) + (a[1] >> 8) * (b[1] >> 8) + (a[2] >> 8) * (b[2] >> 8);
    }

    private static void normalizeVector(int[] v) {
        long x = v[0];
        long y = v[1];
        long z = v[2];
        long squared;
        long length;
        if ((length = fixedSqrt(squared = x * x + y * y + z * z >> 16)) == 0L) {
            length = 1L;
        }
        v[0] = (int) ((x << 16) / length);
        v[1] = (int) ((y << 16) / length);
        v[2] = (int) ((z << 16) / length);
    }

    private static void rotateVector(int[] v, int angle) {
        int x = v[0];
        int y = v[1];
        int cos = cosDegrees(angle);
        int sin = sinDegrees(angle);
        v[0] = mulFixed(x, cos) - mulFixed(y, sin);
        v[1] = mulFixed(y, cos) + mulFixed(x, sin);
    }

    private static void rotate2D(int[] v, int cos, int sin) {
        long x = v[0];
        long y = v[1];
        v[0] = (int) (x * cos - y * sin >> 12);
        v[1] = (int) (y * cos + x * sin >> 12);
    }

    private static long distanceSquared(int[] a, int[] b) {
        long dx = (long) a[0] - b[0];
        long dy = (long) a[1] - b[1];
        long squared;
        return squared = (dx * dx >> 16) + (dy * dy >> 16);
    }

    private static int distanceFixed(int[] a, int[] b) {
        long dx = a[0] - b[0];
        long dy = a[1] - b[1];
        long squared;
        return (int) (sqrtLong(squared = dx * dx + dy * dy) >> 16);
    }

    private static long distanceSquaredLong(int[] a, int[] b) {
        long dx = a[0] - b[0];
        long dy = a[1] - b[1];
        long squared;
        return sqrtLong(squared = dx * dx + dy * dy);
    }

    private static void transformPoint(int[] out, int[] p, int[] matrix) {
        long x = p[0];
        long y = p[1];
        long z = p[2];
        out[0] = (int) ((x * matrix[0] + y * matrix[3] + z * matrix[6] >> 16) + matrix[9]);
        out[1] = (int) ((x * matrix[1] + y * matrix[4] + z * matrix[7] >> 16) + matrix[10]);
        out[2] = (int) ((x * matrix[2] + y * matrix[5] + z * matrix[8] >> 16) + matrix[11]);
    }

    private static void projectPoint(int[] out, int[] p) {
        long depth;
        if ((depth = -p[2]) > -65536L) {
            out[0] = 0;
            out[1] = 0;
            return;
        }
        long scale = 35184372088832L / depth >> 6;
        out[0] = 120 - (int) (scale * p[0] >> 32);
        out[1] = 187 + (int) (scale * p[1] >> 32);
    }

    // Builds a 3x3 rotation plus translation (12 entries) looking from eye towards target.
    private static void lookAtMatrix(int[] out, int[] eye, int[] target) {
        long dx = target[0] - eye[0];
        long dy = target[1] - eye[1];
        long dz = target[2] - eye[2];
        long squared;
        long length = fixedSqrt(squared = dx * dx + dy * dy + dz * dz >> 16);
        long nx = (dx << 16) / length;
        long ny = (dy << 16) / length;
        long nz = (dz << 16) / length;
        long squared2;
        long length2 = fixedSqrt(squared2 = ny * ny + nx * nx >> 16);
        long ax = (-ny << 16) / length2;
        long ay = (nx << 16) / length2;
        long bx = -nz * ay >> 16;
        long by = nz * ax >> 16;
        long bz = nx * ay - ny * ax >> 16;
        out[0] = (int) ax;
        out[1] = (int) bx;
        out[2] = (int) nx;
        out[3] = (int) ay;
        out[4] = (int) by;
        out[5] = (int) ny;
        out[6] = 0;
        out[7] = (int) bz;
        out[8] = (int) nz;
        long ex = eye[0];
        long ey = eye[1];
        long ez = eye[2];
        out[9] = -(int) (ax * ex + ay * ey >> 16);
        out[10] = -(int) (bx * ex + by * ey + bz * ez >> 16);
        out[11] = -(int) (nx * ex + ny * ey + nz * ez >> 16);
    }

    private static void projectPointAlt(int[] out, int[] p) {
        long depth;
        if ((depth = -p[2]) > -65536L) {
            out[0] = 0;
            out[1] = 0;
            return;
        }
        long scale = 35184372088832L / depth >> 6;
        out[0] = 120 - (int) (scale * p[0] >> 32);
        out[1] = 148 + (int) (scale * p[1] >> 32);
    }

    // Angles here use 4096 units per full turn; the table holds one quarter wave.
    private static int sinFixed(int angle) {
        int phase;
        if ((phase = angle & 4095) > 2048) {
            int reduced;
            if ((reduced = phase - 2048) > 1024) {
                return -bigCharWidths[2048 - reduced];
            }
            return -bigCharWidths[reduced];
        }
        if (phase > 1024) {
            return bigCharWidths[2048 - phase];
        }
        return bigCharWidths[phase];
    }

    private static int cosFixed(int angle) {
        return sinFixed(angle + 1024);
    }

    private static int sinDegrees(int degrees) {
        return sinFixed(degrees * 4096 / 360) << 4;
    }

    private static int cosDegrees(int degrees) {
        return cosFixed(degrees * 4096 / 360) << 4;
    }

    private static int angleBetween(int x, int y) {
        return atan2Vectors(x, y) * 360 >> 12;
    }

    // Octant-based arctangent returning 0..4095 for a full turn.
    private static int atan2Fixed(int x, int y) {
        int index;
        int absX;
        int absY;
        if (x == 0) {
            if (y >= 0) {
                return 1024;
            }
            return 3072;
        }
        if (x > 0) {
            if (y >= 0) {
                if (x >= y) {
                    index = y * 512 / x;
                    return ((arctanTable[index] & 255) << 1) + 1;
                }
                index = x * 512 / y;
                return 1023 - ((arctanTable[index] & 255) << 1);
            }
            absY = -y;
            if (x >= absY) {
                index = absY * 512 / x;
                return 4095 - ((arctanTable[index] & 255) << 1);
            }
            index = x * 512 / absY;
            return 3073 + ((arctanTable[index] & 255) << 1);
        }
        absX = -x;
        if (y >= 0) {
            if (absX >= y) {
                index = y * 512 / absX;
                return 2047 - ((arctanTable[index] & 255) << 1);
            }
            index = absX * 512 / y;
            return 1025 + ((arctanTable[index] & 255) << 1);
        }
        absY = -y;
        if (absX >= absY) {
            index = absY * 512 / absX;
            return 2049 + ((arctanTable[index] & 255) << 1);
        }
        index = absX * 512 / absY;
        return 3071 - ((arctanTable[index] & 255) << 1);
    }

    private static int atan2Vectors(int x, int y) {
        return atan2Fixed(x >> 8, -(y >> 8));
    }

    private static int randomRange(int min, int max) {
        return absolute(random.nextInt()) % (max - min + 1) + min;
    }

    // Moves the free-slot cursor to the first unused actor slot at or after min(index, cursor).
    private static void updateChannelCursor(int index) {
        int next = 0;
        boolean searching;
        if (index < actorCount) {
            next = index;
            searching = false;
        } else {
            searching = true;
        }
        while (true) {
            if (searching) {
                if (actorCount < 44) {
                    if ((actorTimers[actorCount] & 131072) == 0) {
                        return;
                    }
                    next = actorCount + 1;
                    searching = false;
                    continue;
                }
                return;
            }
            actorCount = next;
            searching = true;
        }
    }

    private static int playChannel(int spriteIndex, int frame, int param, int flags) {
        if (actorCount >= 44) {
            return -1;
        }
        actors[actorCount] = new Actor();
        actors[actorCount].setSprite(sprites[spriteIndex], frame);
        actors[actorCount].setParam(param);
        actors[actorCount].flags = flags & 255;
        actorTimers[actorCount] = 131072 | flags & -256;
        int slot;
        updateChannelCursor(slot = actorCount);
        return slot;
    }

    private static void setChannel(int index, int spriteIndex, int frame, int flags) {
        if (actors[index] == null) {
            actors[index] = new Actor();
        }
        actors[index].setSprite(sprites[spriteIndex], frame);
        actors[index].flags = flags & 255;
        actorTimers[index] = 131072 | flags & -256;
        if (index == actorCount) {
            updateChannelCursor(index);
        }
    }

    private static void setChannelVolume(int index, int volume) {
        if (actors[index] == null) {
            return;
        }
        actors[index].setFrame(volume);
    }

    private static void releaseChannel(int index) {
        actors[index] = null;
        actorTimers[index] = 0;
        updateChannelCursor(index);
    }

    private static void drawLayer(int index, Graphics graphics, int x, int y) {
        if (!isFlagSet(index)) {
            return;
        }
        drawSlot(index, graphics, x, y);
        updateSlot(index);
    }
}
