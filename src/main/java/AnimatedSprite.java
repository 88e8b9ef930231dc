/*
 * Draws one frame of a sprite sheet whose header lives in BitmapFontRenderer's data block, and can
 * step through frames on a timed sequence. The constructor reads the header, and selectFrame turns
 * a frame number into a source cell and a transform. drawWithClip first advances any sequence
 * given to setSequence, then culls against the clip rectangle and draws the cell. The anchor
 * offsets shift where posX/posY sit relative to the coordinates callers pass in and read back.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Renders an animated sprite described by packed resource data.
 */

public final class AnimatedSprite extends Drawable {

    /**
     * Anchor point measured from the top-left corner; setPosition and getX/getY work in anchor
     * coordinates while posX/posY hold the corner.
     */
    private int offsetX;
    private int offsetY;

    /**
     * Shared by every sprite to save the clip rectangle during one drawWithClip call and restore
     * it afterwards.
     */
    private static int[] scratchBuffer = new int[6];

    /**
     * Address of the sprite header: byte 0 holds format bits, +7 the frame count, +9 the cell
     * width, +11 the cell height, and +13 an optional table of 3-byte frame entries.
     */
    private int dataOffset;
    private int resourceId;
    /**
     * Only type 1 is drawn from a sheet; other values leave totalFrames at 0 and currentImage
     * unset.
     */
    private int type;

    /**
     * Frame sequence: either one int holding a data address of 4-byte (dwell, frame) entries, or
     * an int[] in object slot 0 holding dwell, frame pairs.
     */
    private ValueHolder sequence;
    /**
     * Bit 1 loops the sequence, bit 2 stops advancing, and bit 4 marks a non-looping sequence that
     * has reached its last entry.
     */
    private int stateFlags;
    /**
     * Milliseconds accumulated on the current sequence entry, compared with that entry's dwell
     * time.
     */
    private int sequenceTime;
    /**
     * Position in the sequence in int units, stepping by 2 per (dwell, frame) entry.
     */
    private int sequenceIndex;

    private Image[] frames;
    private int totalFrames;
    private int currentFrame;
    private Image currentImage;
    /**
     * Transform passed to Graphics.drawRegion; 0 means the cell is drawn untransformed with
     * drawImage.
     */
    private int transform;
    /**
     * Source rectangle of the current cell inside currentImage; only set for type 1.
     */
    private int srcX;
    private int srcY;
    private int srcWidth;
    private int srcHeight;


    /**
     * Resolves the resource number to its image slot and header address, then takes the size from
     * the header and shows frame 0. The header address is indirect: the int at resource +4 is
     * itself resolved to an address.
     */
    public AnimatedSprite(int resourceNumber) {
        resourceId = BitmapFontRenderer.getSlotIndex(resourceNumber);
        Image[] frameImages = BitmapFontRenderer.getImages(resourceId);
        int resourceIndex = BitmapFontRenderer.resolveAddress(resourceNumber);
        dataOffset = BitmapFontRenderer.getInt(resourceIndex + 4);
        dataOffset = BitmapFontRenderer.resolveAddress(dataOffset);
        type = BitmapFontRenderer.isEnabled(dataOffset);
        int spriteWidth = BitmapFontRenderer.getUnsignedShort(dataOffset + 9);
        int spriteHeight = BitmapFontRenderer.getUnsignedShort(dataOffset + 11);

        switch (type) {
            case 1:
                // Flag 2 makes drawWithClip narrow the clip to the current cell while drawing.
                flags |= 2;
                break;
            default:
                resourceId = -1;
                break;
        }
        width = spriteWidth;
        height = spriteHeight;
        // Bit 1 is the visible flag that Drawable.setVisible toggles, so new sprites start
        // visible.
        flags |= 1;

        Image[] images = frameImages;
        AnimatedSprite drawable = this;

        drawable.frames = images;

        switch (drawable.type) {
            case 1: {
                drawable.totalFrames = BitmapFontRenderer.getUnsignedShort(drawable.dataOffset + 7);
            }
        }
        // Must come after frames, type and size are set, because the cell grid is computed from
        // them.
        this.selectFrame(0);
    } // end of constructor

    protected AnimatedSprite() {
    }

    /**
     * Moves the anchor without moving the reported position: posX shifts by the old offset minus
     * the new one, so getX stays put. Example: posX 10 with offset 0, then setAnchor(4, 0), gives
     * posX 6 and getX still 10.
     */
    public final void setAnchor(int posx, int posy) {
        int deltaX = offsetX - posx;
        int deltaY = offsetY - posy;
        offsetX = posx;
        offsetY = posy;
        posX += deltaX;
        posY += deltaY;
    }

    /**
     * Places the anchor at the given point by storing the corner at the point minus the offset.
     */
    public final void setPosition(int posx, int posy) {

        posx -= offsetX;
        posy -= offsetY;
        super.setPosition(posx, posy);
    }

    public final int getX() {
        return posX + offsetX;
    }

    public final int getY() {
        return posY + offsetY;
    }

    public final int getWidth() {
        return super.getWidth();
    }

    public final int getHeight() {
        return super.getHeight();
    }

    public final int getFrameCount() {
        return totalFrames;
    }

    public final int getCurrentFrame() {
        return currentFrame;
    }

    /**
     * Skips the header lookup when the frame is unchanged; drawWithClip calls this on every frame
     * while a sequence runs.
     */
    public final void setCurrentFrame(int newFrame) {
        if (newFrame != currentFrame) {
            this.selectFrame(newFrame);
        }
    }

    /**
     * A frame of -1 hides the sprite: nothing else is updated, and drawWithClip skips drawing.
     */
    private void selectFrame(int newFrame) {
        int frameIndex;
        this.currentFrame = newFrame;
        if (this.currentFrame != -1) {
            short flag = BitmapFontRenderer.getUnsignedByte(dataOffset);
            // Header bit 4 says a per-frame table exists; bit 8 says each entry's last two bytes
            // give the sheet cell instead of the frame number.
            int hasFrameTable = (flag & 4) != 0 ? 1 : 0;
            int useFrameIndex = (flag & 8) != 0 ? 1 : 0;
            int frameTableEntry = 0;
            if (hasFrameTable != 0) {
                // Entries are 3 bytes each from header offset 13, a transform byte and then an
                // unsigned short cell index; frame 2 starts at +19.
                frameTableEntry = dataOffset + 13 + this.currentFrame * 3;
            }
            if (hasFrameTable != 0) {
                short transformByte = BitmapFontRenderer.getUnsignedByte(frameTableEntry);
                transform = 0;
                if ((transformByte & 3) != 0) {
                    // The low two bits pick a base value from the bits of 44: 1 gives 6, 2 gives
                    // 3, 3 gives 5, and 0 leaves 0. Bits 8 and 4 then flip bits 1 and 2 of the
                    // result.
                    transform = 44 >> (transformByte & 3) & 7;
                }
                if ((transformByte & 8) != 0) {
                    transform = (transform ^ 1) & 7;
                }
                if ((transformByte & 4) != 0) {
                    transform = (transform ^ 2) & 7;
                }
            } else
                transform = 0;

            switch (type) {
                case 1:
                    currentImage = frames[0];
                    if (useFrameIndex != 0) {
                        frameIndex = BitmapFontRenderer.getUnsignedShort(frameTableEntry + 1);
                    } else
                        frameIndex = this.currentFrame;
                    {
                        // Cells run row by row across the sheet, with columns = sheet width / cell
                        // width. Example: a 64-pixel sheet with 16-pixel cells puts cell 6 at row
                        // 1, column 2, so srcX is 32 and srcY is one cell height.
                        int srcRowIndex = frameIndex / (currentImage.getWidth() / width);
                        int srcColIndex = frameIndex % (currentImage.getWidth() / width);
                        srcX = width * srcColIndex;
                        srcY = height * srcRowIndex;
                        srcWidth = width;
                        srcHeight = height;
                        currentImage.getWidth();
                        currentImage.getHeight();
                    }
                default:
            }
        }

    }

    /**
     * Builds a holder with no ints, so its size is 0 and drawWithClip reads it as an int[] of
     * dwell, frame pairs.
     */
    public static ValueHolder wrapIntArray(int[] intArray) {
        ValueHolder intHolder;
        (intHolder = new ValueHolder(0, 1)).setObject(0, intArray);
        return intHolder;
    }

    /**
     * Starts from the first entry with time 0, marked as looping and not finished, with the stop
     * bit cleared.
     */
    public final void setSequence(ValueHolder sequence) {
        stateFlags &= -4;
        stateFlags |= 1;

        this.sequence = sequence;
        sequenceTime = 0;
        sequenceIndex = 0;
        stateFlags &= -5;
    }

    /**
     * Advances the sequence by at most one entry per call, using the time accumulated by earlier
     * calls, then draws the current cell if it overlaps the clip.
     */
    public final void drawWithClip(Graphics graphics, int[] clip) {
        int packed;
        AnimatedSprite sprite;

        if ((this.flags & 1) == 0)
            return;

        advance:
        {
            if (sequence != null)
                if ((stateFlags & 2) == 0) {
                    sprite = this;
                    // A holder with exactly one int is a data address of packed entries; any other
                    // size is read as holding an int[].
                    packed = sprite.sequence.size() == 1 ? 1 : 0;

                    int[] sequenceData = null;
                    int currentNode = 0;
                    int dwellTime = 0;
                    boolean isLastNode = false;
                    if (packed != 0) {
                        int startValue = sprite.sequence.getInt(0);
                        // The index counts ints while packed entries are two shorts, so index * 2
                        // is the byte offset; index 4 is the third entry, at +8.
                        startValue += sprite.sequenceIndex << 1;
                        currentNode = BitmapFontRenderer.getShort(startValue + 2);
                        dwellTime = BitmapFontRenderer.getUnsignedShort(startValue);
                        // A following entry whose dwell is 65535 ends the packed list.
                        isLastNode = BitmapFontRenderer.getUnsignedShort(startValue + 4) == 65535;
                    } else {
                        sequenceData = (int[]) sprite.sequence.getObject(0);
                        currentNode = sequenceData[sprite.sequenceIndex + 1];
                        dwellTime = sequenceData[sprite.sequenceIndex];
                        // In the array form the last pair starts two before the end.
                        isLastNode = sequenceData.length - sprite.sequenceIndex == 2;
                    }
                    // Once the entry's dwell has elapsed, the sequence steps to the next entry or,
                    // at the end, wraps to the first while keeping the excess time. A non-looping
                    // end sets bit 4 and skips the frame change.
                    if (sprite.sequenceTime >= dwellTime) {
                        if (isLastNode) {
                            if ((sprite.stateFlags & 1) == 0) {
                                sprite.stateFlags |= 4;
                                break advance;
                            }
                            // Example: dwell 100 and time 130 wrap to time 30 at entry 0.
                            sprite.sequenceTime = sprite.sequenceTime % dwellTime;
                            sprite.sequenceIndex = 0;
                        } else
                            sprite.sequenceIndex += 2;
                        if (packed != 0) {
                            currentNode = BitmapFontRenderer.getShort(sprite.sequence.getInt(0) + (sprite.sequenceIndex << 1) + 2);
                        } else
                            currentNode = sequenceData[sprite.sequenceIndex + 1];
                    }
                    sprite.setCurrentFrame(currentNode);
                    // Time is added after the frame is set, so each entry is held for at least its
                    // dwell.
                    sprite.sequenceTime += BitmapFontRenderer.getFrameTime();
                }
        }

        int clipLeft = clip[0];
        int clipTop = clip[1];
        int clipWidth = clip[2];
        int clipHeight = clip[3];
        // Skips drawing when the sprite rectangle lies wholly outside the clip; the sequence has
        // still advanced.
        if (((posX + width) < clipLeft) || ((posY + height) < clipTop)
                || (posX >= (clipLeft + clipWidth)) || (posY >= (clipTop + clipHeight))) {
            return;
        }
        // The clip is saved before it is narrowed and restored at the end, so the caller's clip
        // survives.
        if ((flags & 2) != 0)
            BitmapFontRenderer.copyClip(scratchBuffer, clip);


        if ((frames != null) && (currentFrame != -1)) {

            if ((flags & 2) != 0) {
                // Limits drawing to the cell at posX, posY, which keeps the untransformed path
                // from showing neighbouring cells.
                BitmapFontRenderer.intersectClipWith(graphics, clip, posX, posY, srcWidth, srcHeight);
            }

            if (transform != 0) {
                graphics.drawRegion(currentImage, srcX, srcY, srcWidth, srcHeight, transform, posX, posY, 20);
            } else {
                // Draws the whole sheet shifted so that the cell at srcX, srcY lands on posX,
                // posY; anchor 20 is Graphics.TOP | Graphics.LEFT.
                graphics.drawImage(currentImage, posX - srcX, posY - srcY, 20);
            }

        }
        if ((flags & 2) != 0)
            BitmapFontRenderer.restoreClip(graphics, clip, scratchBuffer);


    }
}
