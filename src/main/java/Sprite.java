/*
 * Parses a sprite resource into three tables and draws animation frames from an image supplied by
 * the caller. regions holds source rectangles in that image, parts holds frames built from pieces
 * that each point at a region, and sequences lists the parts each animation shows along with a
 * mirror mode. setSequence, setFrame and nextFrame pick the current part. paint draws that part's
 * pieces relative to offsetX and offsetY, repositioning and transforming each piece when the
 * mirror mode is not 0.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

    // draw transform for a part's own transform (row) combined with the sequence's mirror mode (column)
    public static int[][] rotationTable = new int[][]{
            {0, 1, 2, 3, 4, 5, 6, 7},
            {1, 0, 3, 2, 5, 4, 7, 6},
            {2, 3, 0, 1, 6, 7, 4, 5},
            {3, 2, 1, 0, 7, 6, 5, 4},
            {4, 6, 5, 7, 0, 2, 1, 3},
            {5, 7, 4, 6, 1, 3, 0, 2},
            {6, 4, 7, 5, 2, 0, 3, 1},
            {7, 5, 6, 4, 3, 1, 2, 0}};

    // follow-up mirror mode for each current mode; toggleMirror uses column 2
    public static int[][] mirrorTable = new int[][]{
            {6, 5, 2, 1},
            {7, 4, 3, 0},
            {4, 7, 0, 3},
            {5, 6, 1, 2},
            {1, 2, 5, 6},
            {0, 3, 4, 7},
            {3, 0, 7, 4},
            {2, 1, 6, 5}};

    /**
     * Each row holds its own length, the frame count and the mirror mode, followed by the frame
     * entries from index 3 on.
     */
    public int[][] sequences;
    public int sequenceCount;
    /**
     * Each row holds its own length, the piece count and a second count, followed by four ints per
     * piece (region, x, y, transform), then four ints per second entry; paint reads only the
     * pieces.
     */
    public int[][] parts;
    public int partCount;
    /**
     * Each region is x, y, width and height within image.
     */
    public int[][] regions;
    public int regionCount;
    public int currentSequence;
    public int currentFrame;
    public Image image;
    public int offsetX;
    public int offsetY;
    public boolean loaded;
    public byte flags;
    public boolean extended;

    public Sprite(String path, Image image) {
        try {
            InputStream stream = BattleUnit.getResource(getClass(), path);
            DataInputStream input = new DataInputStream(stream);
            // On a mismatch, the exception is caught below and loaded stays false, so paint draws
            // nothing.
            if (input.readInt() != 0x53505258) {
                throw new Exception("invalid SpriteX format\n");
            }

            this.flags = input.readByte();
            // Bit 0 of the flags selects the extended sequence layout, which stores two ints per
            // frame.
            if ((this.flags & 1) != 0) {
                this.extended = true;
            }

            this.regionCount = input.readInt();
            this.regions = new int[this.regionCount][4];

            for (int i = 0; i < this.regionCount; ++i) {
                this.regions[i][0] = input.readInt();
                this.regions[i][1] = input.readInt();
                this.regions[i][2] = input.readInt();
                this.regions[i][3] = input.readInt();
            }

            this.partCount = input.readInt();
            this.parts = new int[this.partCount][];

            int row;

            int i;

            for (row = 0; row < this.partCount; ++row) {
                int pieceCount = input.readInt();
                int secondCount = input.readInt();
                // Example: 2 pieces and 1 second entry give 2 * 4 + 1 * 4 + 3 = 15 ints.
                i = pieceCount * 4 + secondCount * 4 + 3;
                this.parts[row] = new int[i];
                this.parts[row][0] = i;
                this.parts[row][1] = pieceCount;
                this.parts[row][2] = secondCount;
                i = 3;

                int j;
                for (j = 0; j < pieceCount; ++j) {
                    this.parts[row][0 + i] = input.readInt();
                    this.parts[row][1 + i] = input.readInt();
                    this.parts[row][2 + i] = input.readInt();
                    this.parts[row][3 + i] = input.readInt();
                    i += 4;
                }

                for (j = 0; j < secondCount; ++j) {
                    this.parts[row][0 + i] = input.readInt();
                    this.parts[row][1 + i] = input.readInt();
                    this.parts[row][2 + i] = input.readInt();
                    this.parts[row][3 + i] = input.readInt();
                    i += 4;
                }
            }

            this.sequenceCount = input.readInt();
            this.sequences = new int[this.sequenceCount][];
            int frameCount;
            if (this.extended) {
                for (row = 0; row < this.sequenceCount; ++row) {
                    frameCount = input.readInt();
                    // Two ints per frame plus three header ints; 4 frames give 11.
                    i = frameCount * 2 + 3;
                    this.sequences[row] = new int[i];
                    this.sequences[row][0] = i;
                    this.sequences[row][1] = frameCount;
                    this.sequences[row][2] = input.readInt();
                    i = 3;

                    int j;
                    for (j = 0; j < frameCount; ++j) {
                        this.sequences[row][i] = input.readInt();
                        this.sequences[row][i + 1] = input.readInt();
                        i += 2;
                    }
                }
            } else {
                for (row = 0; row < this.sequenceCount; ++row) {
                    frameCount = input.readInt();
                    i = frameCount + 3;
                    this.sequences[row] = new int[i];
                    this.sequences[row][0] = i;
                    this.sequences[row][1] = frameCount;
                    this.sequences[row][2] = input.readInt();
                    i = 3;

                    int j;
                    for (j = 0; j < frameCount; ++j) {
                        this.sequences[row][i] = input.readInt();
                        ++i;
                    }
                }
            }

            // image and loaded are set only after every table has been read, so a truncated file
            // leaves the sprite undrawable rather than half-built.
            this.image = image;
            this.loaded = true;
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The clip is narrowed to the target rectangle and left that way, so later drawing on the same
     * Graphics stays clipped until a caller resets it. Anchor 0 draws from the top-left corner.
     * Transforms 4 to 7 swap the axes, so the target is height wide and width high.
     */
    private static void drawRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height,
            int transform, int x, int y, int anchor) {
        graphics.setClip(x, y, transform < 4 ? width : height, transform < 4 ? height : width);
        graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
    }

    /**
     * The frame resets to 0 so the index stays inside the new sequence's frame count; ids outside
     * 0 to sequenceCount - 1 throw.
     */
    public final void setSequence(int seqId) {
        if (seqId >= 0 && seqId < this.sequenceCount) {
            this.currentSequence = seqId;
            this.currentFrame = 0;
        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Valid frames run from 0 to the current sequence's frame count minus one.
     */
    public final void setFrame(int frame) {
        if (frame < 0 || frame >= getSequenceLength()) {
            System.out.println("getSequenceLength:" + getSequenceLength());
            throw new IndexOutOfBoundsException();
        }
        this.currentFrame = frame;
    }

    /**
     * Changes the stored mode of the current sequence in place, so every later paint of that
     * sequence uses it. Column 2 pairs modes 0 with 2, 1 with 3, 4 with 5, and 6 with 7, so two
     * calls restore the original mode.
     */
    public final void toggleMirror() {
        int cur = this.sequences[this.currentSequence][2];
        this.sequences[this.currentSequence][2] = mirrorTable[cur][2];
    }

    public final void nextFrame() {
        // Wraps to the start: with 4 frames, frame 3 becomes 0.
        this.currentFrame = (this.currentFrame + 1) % getSequenceLength();
    }

    public final int getSequenceLength() {
        return this.sequences[this.currentSequence][1];
    }

    public final void paint(Graphics graphics) {
        if (graphics == null) {
            throw new NullPointerException();
        }

        if (loaded) {
            // Mode 0 draws each piece at its stored position with its own transform; any other
            // mode reflects positions around offsetX and offsetY.
            int mirror = this.sequences[this.currentSequence][2];
            if (mirror == 0) {
                // Frame entries start after the three header ints of the sequence row.
                int partIndex = this.sequences[this.currentSequence][this.currentFrame + 3];
                int pieceCount = this.parts[partIndex][1];
                int entry = 3;

                for (int piece = 0; piece < pieceCount; piece++) {
                    int regionIndex = this.parts[partIndex][0 + entry];
                    int posX = this.parts[partIndex][1 + entry] + this.offsetX;
                    int posY = this.parts[partIndex][2 + entry] + this.offsetY;
                    int transform = this.parts[partIndex][3 + entry];
                    int x = this.regions[regionIndex][0];
                    int y = this.regions[regionIndex][1];
                    int width = this.regions[regionIndex][2];
                    int height = this.regions[regionIndex][3];
                    drawRegion(graphics, this.image, x, y, width, height, transform, posX, posY, 0);
                    entry += 4;
                }
            } else {
                int partIndex = this.sequences[this.currentSequence][this.currentFrame + 3];
                int pieceCount = this.parts[partIndex][1];
                int entry = 3;

                for (int piece = 0; piece < pieceCount; piece++) {
                    int regionIndex = this.parts[partIndex][0 + entry];
                    int posX = this.parts[partIndex][1 + entry] + this.offsetX;
                    int posY = this.parts[partIndex][2 + entry] + this.offsetY;
                    int transform = this.parts[partIndex][3 + entry];
                    int x = this.regions[regionIndex][0];
                    int y = this.regions[regionIndex][1];
                    int width = this.regions[regionIndex][2];
                    int height = this.regions[regionIndex][3];
                    // offx and offy are the piece's stored x and y with the sign flipped.
                    int offx = this.offsetX - posX;
                    int offy = this.offsetY - posY;
                    // The row is the piece's own transform and the column is the sequence mode.
                    int drawtransform = rotationTable[transform][mirror];

                    switch (mirror) {
                        case 1:
                            posY = this.offsetY - (height - offy);
                            break;
                        case 2:
                            // The piece is reflected across the vertical line at offsetX. Example:
                            // offsetX 100, piece x 5 and width 10 normally span 105 to 115; here
                            // posX = 100 - (10 + 5) = 85, so the piece spans 85 to 95.
                            posX = this.offsetX - (width - offx);
                            break;
                        case 3:
                            posX = this.offsetX - (width - offx);
                            posY = this.offsetY - (height - offy);
                            break;
                        case 4:
                            // Modes 4 to 7 swap the piece's x and y offsets, matching the swapped
                            // axes of those transforms. Modes 5 to 7 also subtract height or width
                            // in the same way as modes 1 to 3.
                            posX = this.offsetX - offy;
                            posY = this.offsetY - offx;
                            break;
                        case 5:
                            posX = this.offsetX - (height - offy);
                            posY = this.offsetY - offx;
                            break;
                        case 6:
                            posX = this.offsetX - offy;
                            posY = this.offsetY - (width - offx);
                            break;
                        case 7:
                            posX = this.offsetX - (height - offy);
                            posY = this.offsetY - (width - offx);
                            break;
                        default:
                            break;
                    }

                    drawRegion(graphics, this.image, x, y, width, height, drawtransform, posX, posY, 0);
                    entry += 4;
                }
            }

        }
    }
}
