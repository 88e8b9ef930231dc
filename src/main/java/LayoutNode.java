/*
 * Builds and lays out a tree of UI nodes drawn on a MIDP Graphics canvas: factory methods create
 * boxes, rows, columns, overlays, text, sprites, panels, frames, scroll panes and text fields,
 * each keeping its settings in the int and object slots inherited from ValueHolder. Setters that
 * affect size mark the topmost node dirty, and paint on that root calls validate, which reruns the
 * measure, distribute and place passes of layoutPass before drawing. Every pass recurses through
 * the firstChild/nextSibling links, with the kind field choosing how a node sizes, positions and
 * paints itself. Text measuring and drawing, clipping and frame timing go through static
 * BitmapFontRenderer calls. Text fields are driven by repeated updateInput calls that rewrite
 * their string in place.
 */
import javax.microedition.lcdui.Graphics;

// Layout tree node: element definitions and dirty-flag layout algorithm.
public final class LayoutNode extends ValueHolder {

    // Node flags (bits 16-31 of this.flags).
    static final int FLAG_DIRTY = 0x00010000;      // tree needs re-layout
    /**
     * Cleared by setVisible(false); paint then returns before drawing this node or any descendant,
     * though layoutPass still sizes and places it.
     */
    static final int FLAG_VISIBLE = 0x00020000;
    /**
     * Set by markShrinkable on a panel's inner box and on a text field's text node.
     */
    static final int FLAG_SHRINKABLE = 0x00040000;

    /**
     * Horizontal bits (HCENTER, LEFT, RIGHT) and vertical bits (VCENTER, TOP, BOTTOM) are tested
     * by placeX and placeY in a fixed order; a node with no bit set on an axis keeps its previous
     * position on that axis.
     */
    static final int ALIGN_HCENTER = 0x01;
    static final int ALIGN_VCENTER = 0x02;
    static final int ALIGN_LEFT = 0x04;
    static final int ALIGN_RIGHT = 0x08;
    static final int ALIGN_TOP = 0x10;
    static final int ALIGN_BOTTOM = 0x20;

    /**
     * Chooses the branch taken in layoutPass and paint: 0 box, 1 overlay, 2 stretch, 3 column, 4
     * row, 6 text, 7 sprite, 9 scroll pane, 10 panel, 13 text field, 17 frame, as set by the
     * factory methods.
     */
    private int kind;
    /**
     * The node this one is linked under, which is the parent argument's root rather than the
     * argument itself; null only for a root box.
     */
    private LayoutNode parent;
    /**
     * Node that receives the children created with this node as parent; it is the node itself
     * except for panels (their inner box) and text fields (their text node).
     */
    private LayoutNode root;
    /**
     * Singly linked child list; list order is creation order, and that is also the order of layout
     * and painting.
     */
    private LayoutNode firstChild;
    private LayoutNode nextSibling;
    /**
     * High bits hold the FLAG_ constants and the bits passed to create; text nodes also keep their
     * text alignment bits 0x30 in the low bits.
     */
    private int flags;

    /**
     * Outer top-left corner set during phase 3; content starts at this position plus the left and
     * top margins.
     */
    private short posX;
    private short posY;

    /**
     * Size inside the margins; outerWidth and outerHeight add the margins back.
     */
    private short width;
    private short height;

    /**
     * Fill request from setExpand or createOverlay, read in phase 1 to derive growX and growY.
     */
    private short expandX;
    private short expandY;

    /**
     * Growth weight computed in phase 1; a parent gives a child a target size only when that
     * child's weight is above zero.
     */
    private short growX;
    private short growY;
    /**
     * Size offered by the parent during phase 2; reset to zero at the start of phase 1.
     */
    private short targetWidth;
    private short targetHeight;

    /**
     * A node's own margins enlarge its outer size, and a parent's margins offset where placeX and
     * placeY put that parent's children.
     */
    private short marginLeft;
    private short marginRight;
    private short marginTop;
    private short marginBottom;

    /**
     * Position of this node inside its parent, stored after setAlign applies the column and row
     * rules.
     */
    private int alignFlags;

    /**
     * Two-element buffer that measureSize fills with width and height; it is static and shared, so
     * each use reads it right after filling it.
     */
    private static int[] scratch = new int[2];

    /**
     * Common path for every factory: the constructor links the node in, then the given creation
     * bits are ORed into flags. A new child marks its root dirty so the tree is laid out again; a
     * root (null parent) is not marked here, so its factory marks it.
     */
    private static LayoutNode create(int kind, LayoutNode parent, int intSlots, int objectSlots, int flags) {
        LayoutNode node = new LayoutNode(kind, parent, intSlots, objectSlots);
        node.flags |= flags;
        if (parent != null) {
            node.markDirty();
        }
        return node;
    }

    // Creates a node and appends it to the parent's child list.
    private LayoutNode(int kind, LayoutNode parent, int intSlots, int objectSlots) {
        super(intSlots, objectSlots);
        this.kind = kind;
        this.parent = parent;
        // A node starts as its own root, so children created under it attach to it directly;
        // createPanel and createTextField redirect root afterwards.
        this.root = this;
        if (parent != null) {
            // Links under the parent's root. The walk to the end of the list appends, so siblings
            // keep creation order.
            this.parent = parent.root;
            if (this.parent.firstChild == null) {
                this.parent.firstChild = this;
            } else {
                LayoutNode sib = this.parent.firstChild;
                while (sib.nextSibling != null) {
                    sib = sib.nextSibling;
                }
                sib.nextSibling = this;
            }
        }
        // New nodes are visible and centred on both axes; setAlign runs after parent is set so it
        // can apply the column and row rules.
        flags |= FLAG_VISIBLE;
        setAlign(ALIGN_HCENTER | ALIGN_VCENTER);
    }

    // Three-pass layout algorithm.
    // Measure: bottom-up, compute growX/growY and preferred size.
    // Propagate: top-down, distribute extra space to children.
    // Place: top-down, set posX/posY for rendering.
    private void layoutPass(int phase) {
        // Phase 1 first zeroes size, growth and target for every kind, so values from an earlier
        // layout never carry over.
        switch (phase) {
            case 1:
                width = 0;
                height = 0;

                growX = 0;
                growY = 0;

                targetWidth = 0;
                targetHeight = 0;
                break;
        }
        switch (kind) {
            // Fixed box: slots 0 and 1 hold its outer size, so the content size is that size minus
            // the margins.
            case 0:
                switch (phase) {
                    case 1: {
                        int w = getInt(0);
                        int h = getInt(1);

                        this.width = (short)(w - this.marginLeft - this.marginRight);
                        this.height = (short)(h - this.marginTop - this.marginBottom);

                        // Only the first child is measured here, while phases 2 and 3 visit every
                        // child.
                        if (this.firstChild != null) {
                            this.firstChild.layoutPass(1);
                        }
                        break;
                    }
                    case 2:
                        propagateSize();
                        break;
                    case 3:
                        // Only a root takes its position from slots 2 and 3; a nested box has
                        // already been positioned by its parent's placeX and placeY.
                        if (parent == null) {
                            this.posX = (short)getInt(2);
                            this.posY = (short)getInt(3);
                        }

                        // Each child is aligned inside this node's content area and then places
                        // its own children before the next sibling is handled.
                        for (LayoutNode child = this.firstChild; child != null; child = child.nextSibling) {
                            child.placeX(posX);
                            child.placeY(posY);
                            child.layoutPass(3);
                        }
                        break;
                }
                break;
            // Overlay: children share one area, so on an axis that does not expand the size is the
            // largest child outer size; on an expanding axis the growth is 1, and phase 2 replaces
            // the measured size with the target.
            case 1:
                switch (phase) {
                    case 1:
                        this.growX = (short)((this.expandX > 0) ? 1 : 0);
                        this.growY = (short)((this.expandY > 0) ? 1 : 0);

                        for (LayoutNode child = this.firstChild; child != null; child = child.nextSibling) {
                            child.layoutPass(1);

                            if (this.expandX == 0) {
                                this.width = (short)Math.max(this.width, child.outerWidth());
                            }
                            if (this.expandY == 0) {
                                this.height = (short)Math.max(this.height, child.outerHeight());
                            }
                        }
                        break;
                    case 2:
                        // Expanding axes take the size the parent offered; the other axes keep the
                        // measured maximum.
                        if (this.expandX > 0) {
                            this.width = this.targetWidth;
                        }
                        if (this.expandY > 0) {
                            this.height = this.targetHeight;
                        }

                        propagateSize();
                        break;
                    case 3:
                        for (LayoutNode child = this.firstChild; child != null; child = child.nextSibling) {
                            child.placeX(posX);
                            child.placeY(posY);
                            child.layoutPass(3);
                        }
                        break;
                }
                break;
            // Stretch filler: its growth equals its expand value (1 from createStretch), so phase
            // 2 adopts the parent's target outright.
            case 2:
                switch (phase) {
                    case 1:
                        this.growX = this.expandX;
                        this.growY = this.expandY;

                        if (this.firstChild != null) {
                            // Only the first child is measured, and the return ends the pass.
                            this.firstChild.layoutPass(1);
                            return;
                        }
                        break;
                    case 2:
                        // Both axes take the target. A target is zero after phase 1 unless a
                        // parent set it, and parents set it only for a growing axis, so an axis
                        // that does not grow ends at zero.
                        this.width = this.targetWidth;
                        this.height = this.targetHeight;

                        propagateSize();
                        break;
                    case 3:
                        for (LayoutNode child = this.firstChild; child != null; child = child.nextSibling) {
                            child.placeX(posX);
                            child.placeY(posY);
                            child.layoutPass(3);
                        }
                        break;
                }
                break;
            // Column phase 1: slot 0 sums the children's vertical growth weights, and the column
            // grows vertically if any child does. Its width is the widest child outer width unless
            // it grows horizontally, and its height is the sum of the child outer heights.
            case 3:
                switch (phase) {
                    case 1:
                        // Cleared before summing, because the slot still holds the count from the
                        // last layout.
                        setInt(0, 0);

                        this.growX = (short)((this.expandX > 0) ? 1 : 0);

                        for (LayoutNode child = this.firstChild; child != null; child = child.nextSibling) {
                            child.layoutPass(1);

                            if (child.growY > 0) {
                                this.growY = 1;
                                addInt(0, child.growY);
                            }
                            if (this.growX == 0) {
                                this.width = (short)Math.max(this.width, child.outerWidth());
                            }
                            this.height = (short)(this.height + child.outerHeight());
                        }
                        break;
                    case 2: {
                        int growthCount;
                        int base = 0;
                        int remainder = 0;
                        int i = 0;

                        // A horizontally growing column fills the offered width minus its own
                        // margins, and horizontally growing children then receive that width as
                        // their target.
                        if (this.growX > 0) {
                            this.width = (short)(this.targetWidth - this.marginLeft - this.marginRight);
                        }

                        // Height beyond the measured sum is split among the growing children in
                        // proportion to growY. E.g. growth 10 over count 3 gives base 3 and
                        // remainder 1, so one child gets 4 and two get 3. A target smaller than
                        // the content gives zero growth, never a shrink.
                        if ((growthCount = getInt(0)) > 0) {
                            int growth = Math.max(0, this.targetHeight - this.height);
                            base = growth / growthCount;
                            remainder = growth % growthCount;

                            // The column's own height never drops below its content height.
                            this.height = (short)Math.max(this.height, this.targetHeight);
                        }

                        for (LayoutNode child = this.firstChild; child != null; child = child.nextSibling) {
                            if (child.growX > 0) {
                                child.targetWidth = this.width;
                            }
                            if (child.growY > 0) {
                                child.targetHeight = (short)(child.height + child.growY * base);

                                // distribute ranks the growing children; a child whose rank is
                                // below the remainder takes one extra pixel. For count 3 and
                                // remainder 2 the ranks are 0, 2, 1, so the first and last
                                // children get the extra.
                                if (distribute(i, growthCount) < remainder) {
                                    child.targetHeight++;
                                }
                                i++;
                            }
                            // Each child runs phase 2 right after its target is set; children that
                            // do not grow keep their measured size.
                            child.layoutPass(2);
                        }
                        break;
                    }
                    case 3: {
                        LayoutNode child = this.firstChild;
                        // Children stack downward from the column's top, each starting where the
                        // previous child's outer height ends; setAlign forced ALIGN_TOP on them,
                        // so only their horizontal alignment varies.
                        short y = this.posY;

                        while (child != null) {
                            child.placeX(this.posX);
                            child.placeY(y);
                            y = (short)(y + child.outerHeight());

                            child.layoutPass(3);
                            child = child.nextSibling;
                        }
                        break;
                    }
                }
                break;
            case 4:
                switch (phase) {
                    case 1:
                        // Cleared before summing the horizontal weights, as in the column.
                        setInt(0, 0);

                        this.growY = (short)((this.expandY > 0) ? 1 : 0);

                        for (LayoutNode child = this.firstChild; child != null; child = child.nextSibling) {
                            child.layoutPass(1);

                            // Mirror of the column: a child growing horizontally makes the row
                            // grow, and its weight is added to slot 0. The width sums the child
                            // outer widths, and the height is the tallest child unless the row
                            // grows vertically.
                            if (child.growX > 0) {
                                this.growX = 1;
                                addInt(0, child.growX);
                            }
                            this.width = (short)(this.width + child.outerWidth());
                            if (this.growY == 0) {
                                this.height = (short)Math.max(this.height, child.outerHeight());
                            }
                        }
                        break;
                    case 2: {
                        int growthCount;
                        int base = 0;
                        int remainder = 0;
                        int i = 0;

                        // A vertically growing row takes the offered height minus its margins, and
                        // vertically growing children then receive that height.
                        if (this.growY > 0) {
                            this.height = (short)(this.targetHeight - this.marginTop - this.marginBottom);
                        }
                        // Extra width is split as in the column: each growing child gets its growX
                        // times the base share, plus one pixel when distribute ranks it below the
                        // remainder.
                        if ((growthCount = getInt(0)) > 0) {
                            int growth = Math.max(0, this.targetWidth - this.width);
                            base = growth / growthCount;
                            remainder = growth % growthCount;

                            this.width = (short)Math.max(this.width, this.targetWidth);
                        }

                        LayoutNode child = this.firstChild;
                        while (child != null) {
                            if (child.growX > 0) {
                                child.targetWidth = (short)(child.width + child.growX * base);

                                if (distribute(i, growthCount) < remainder) {
                                    child.targetWidth++;
                                }
                                i++;
                            }
                            if (child.growY > 0) {
                                child.targetHeight = this.height;
                            }
                            child.layoutPass(2);

                            child = child.nextSibling;
                        }
                        break;
                    }
                    case 3: {
                        // Children run left to right, each starting where the previous child's
                        // outer width ends; setAlign forced ALIGN_LEFT on them.
                        short x = this.posX;

                        LayoutNode child = this.firstChild;
                        while (child != null) {
                            child.placeX(x);
                            child.placeY(this.posY);

                            x = (short)(x + child.outerWidth());
                            child.layoutPass(3);

                            child = child.nextSibling;
                        }
                        break;
                    }
                }
                break;
            case 6: {
                int textAddr, wrapMode;
                switch (phase) {
                    case 1: {
                        // Measuring switches the renderer to this node's font from slot 2 and
                        // restores the previous font before the pass ends, so other drawing keeps
                        // its font.
                        int prevFont = BitmapFontRenderer.getCurrentFontId();
                        textAddr = getInt(1);
                        wrapMode = getInt(3);

                        BitmapFontRenderer.setFont(getInt(2));

                        // Mode 0x200 grows horizontally. Its height is the line height times a
                        // short that the renderer returns for the entry just before the string id,
                        // and its width stays zero until phase 2 assigns the target.
                        if ((wrapMode & 0x200) != 0) {
                            this.growX = 1;
                            this.height = (short)(BitmapFontRenderer.getLineHeight() * BitmapFontRenderer.getShort(BitmapFontRenderer.resolveAddress(getInt(0) - 1)));
                        } else if ((wrapMode & 0x100) != 0) {
                            this.width = (short)getInt(4);

                            if (this.width != 0) {
                                BitmapFontRenderer.countWrappedLines(textAddr, this.width);
                            } else {
                                this.growX = 1;
                            }

                            BitmapFontRenderer.measureSize(textAddr, scratch);
                            // The width never exceeds the measured text width; e.g. wrap width 120
                            // with text measuring 80 leaves 80.
                            if (this.width != 0 && this.width > (short)scratch[0]) {
                                this.width = (short)scratch[0];
                            }
                            this.height = (short)scratch[1];
                        } else {
                            // Single line: the measured width, and a height of one line.
                            BitmapFontRenderer.measureSize(textAddr, scratch);

                            this.width = (short)scratch[0];
                            this.height = (short)BitmapFontRenderer.getLineHeight();
                        }
                        BitmapFontRenderer.setFont(prevFont);
                        break;
                    }
                    case 2:
                        // Only the wrap modes act in phase 2; single-line text keeps its phase 1
                        // size.
                        if ((getInt(3) & 0x300) != 0) {
                            if ((getInt(3) & 0x100) != 0) {
                                // Word-wrapped text with no fixed wrap width wraps at the width
                                // its parent offered.
                                if (this.width == 0) {
                                    this.width = this.targetWidth;
                                }

                                int prevFont = BitmapFontRenderer.getCurrentFontId();
                                BitmapFontRenderer.setFont(getInt(2));
                                textAddr = getInt(1);

                                BitmapFontRenderer.countWrappedLines(textAddr, this.width);
                                BitmapFontRenderer.measureSize(textAddr, scratch);
                                BitmapFontRenderer.setFont(prevFont);

                                // If wrapping at the final width changes the height, the root is
                                // marked dirty so validate runs the passes once more; validate
                                // stops after two rounds.
                                if (this.height != scratch[1]) {
                                    markDirty();
                                }
                            } else {
                                // Mode 0x200 takes the offered width directly.
                                this.width = this.targetWidth;
                            }
                        }
                        break;
                }
                break;
            }
            case 7:
                switch (phase) {
                    case 1: {
                        // Sprite node: its size comes from the sprite, and phase 3 moves the
                        // sprite to the content corner, where paint draws it.
                        AnimatedSprite label = getSprite();

                        this.width = (short)label.getWidth();
                        this.height = (short)label.getHeight();
                        break;
                    }
                    case 2:
                        break;
                    case 3: {
                        AnimatedSprite label = getSprite();
                        label.setPosition(posX + marginLeft, posY + marginTop);
                        break;
                    }
                }
                break;
            case 9:
                switch (phase) {
                    case 1:
                        // Scroll pane: it always grows on both axes, so it fills whatever its
                        // parent offers, minus its margins. Only the first child is measured.
                        this.growX = 1;
                        this.growY = 1;

                        if (this.firstChild != null) {
                            this.firstChild.layoutPass(1);
                        }
                        break;
                    case 2:
                        this.width = (short)(this.targetWidth - this.marginLeft - this.marginRight);
                        this.height = (short)(this.targetHeight - this.marginTop - this.marginBottom);

                        propagateSize();
                        break;
                    case 3: {
                        LayoutNode child = this.firstChild;
                        while (child != null) {
                            child.placeX(this.posX);
                            child.placeY(this.posY);
                            child.layoutPass(3);
                            child = child.nextSibling;
                        }

                        // Scroll limits and arrow visibility are recomputed only when slot 2 is
                        // nonzero, which createScrollPane ensures by setting bit 31; this runs
                        // after the content has been sized and placed.
                        if (getInt(2) != 0) {
                            placeScrollBar(true);
                            placeScrollBar(false);
                        }
                        break;
                    }
                }
                break;
            case 10:
                switch (phase) {
                    case 1:
                        if (this.firstChild != null) {
                            this.firstChild.layoutPass(1);

                            // The panel takes the size of its inner fixed box, whose size is set
                            // by createPanel.
                            this.width = (short)this.firstChild.outerWidth();
                            this.height = (short)this.firstChild.outerHeight();
                        }
                        break;
                    case 2:
                        // The inner box has zero growth, so this only passes phase 2 on to it.
                        propagateSize();
                        break;
                    case 3:
                        for (LayoutNode child = this.firstChild; child != null; child = child.nextSibling) {
                            child.placeX(posX);
                            child.placeY(posY);
                            child.layoutPass(3);
                        }
                        break;
                }
                break;
            case 13: {
                int growth = 0;
                switch (phase) {
                    case 1:
                        if (this.firstChild != null) {
                            this.firstChild.layoutPass(1);

                            // Text field: it takes the text child's outer size and growth weights
                            // as its own, so it grows exactly when its text does.
                            this.growX = this.firstChild.growX;
                            this.width = (short)(this.width + this.firstChild.outerWidth());

                            this.growY = this.firstChild.growY;
                            this.height = (short)(this.height + this.firstChild.outerHeight());
                        }
                        break;
                    case 2: {
                        growth = 0;
                        // Growth beyond the field's measured size goes to the text child in full,
                        // scaled by the child's weight; e.g. measured 60, target 100 and growX 1
                        // give the child 40 extra.
                        if (this.growX > 0) {
                            growth = Math.max(0, this.targetWidth - this.width);
                            this.width = (short)Math.max(this.width, this.targetWidth);
                        }
                        int growthY = 0;
                        if (this.growY > 0) {
                            growthY = Math.max(0, this.targetHeight - this.height);
                            this.height = (short)Math.max(this.height, this.targetHeight);
                        }
                        if (this.firstChild != null) {
                            if (this.firstChild.growX > 0) {
                                this.firstChild.targetWidth = (short)(this.firstChild.width + this.firstChild.growX * growth);
                            }
                            if (this.firstChild.growY > 0) {
                                this.firstChild.targetHeight = (short)(this.firstChild.height + this.firstChild.growY * growthY);
                            }
                            this.firstChild.layoutPass(2);
                        }
                        break;
                    }
                    case 3:
                        if (this.firstChild != null) {
                            this.firstChild.placeX(posX);
                            this.firstChild.placeY(posY);
                            this.firstChild.layoutPass(3);
                        }
                        break;
                }
                break;
            }
            case 17:
                switch (phase) {
                    case 1:
                        // Frame phase 1: at least two tile widths across, square, then enlarged to
                        // hold its child. firstChild is read directly, so a frame must have a
                        // child before layout.
                        this.width = (short)(2 * ((AnimatedSprite)getObject(0)).getWidth());
                        this.height = this.width;

                        this.firstChild.layoutPass(1);
                        this.width = (short)Math.max(this.width, this.firstChild.outerWidth());
                        this.height = (short)Math.max(this.height, this.firstChild.outerHeight());
                        break;
                    case 2: {
                        // The frame first widens to the larger of its own width and the parent's
                        // width, and heightens to the larger of its own width and the parent's
                        // height, so growing children fill that area. After propagating, its size
                        // is recomputed from the child's outer size with the two-tile minimum.
                        this.targetWidth = (short)Math.max(this.width, this.parent.width);
                        this.targetHeight = (short)Math.max(this.width, this.parent.height);

                        this.width = this.targetWidth;
                        this.height = this.targetHeight;

                        propagateSize();

                        short minSize = (short)(2 * ((AnimatedSprite)getObject(0)).getWidth());
                        this.width = (short)Math.max(minSize, this.firstChild.outerWidth());
                        this.height = (short)Math.max(minSize, this.firstChild.outerHeight());
                        break;
                    }
                    case 3: {
                        AnimatedSprite sprite = (AnimatedSprite)getObject(0);

                        int cellSize = sprite.getHeight();
                        // Tile counts use the sprite height as the tile size and integer division;
                        // e.g. width 100 with 16-pixel tiles gives 6 columns. Slots 0-2 keep the
                        // counts and the size for paint.
                        int cols = this.width / cellSize;
                        int rows = this.height / cellSize;

                        setInt(0, cols);
                        setInt(1, rows);
                        setInt(2, cellSize);

                        for (LayoutNode child = this.firstChild; child != null; child = child.nextSibling) {
                            child.placeX(posX);
                            child.placeY(posY);
                            child.layoutPass(3);
                        }
                        break;
                    }
                }
                break;
        }
    }

    public final void paint(Graphics g) {
        // Every node validates first, but only the root relays out, so painting from the root runs
        // any pending layout before anything is drawn.
        validate();

        if ((this.flags & FLAG_VISIBLE) == 0) {
            return;
        }
        int x, y, index;
        switch (this.kind) {
            case 0:
                if (this.firstChild != null) {
                    this.firstChild.paint(g);
                }
                break;
            case 1:
                for (LayoutNode child = this.firstChild; child != null; child = child.nextSibling) {
                    child.paint(g);
                }
                break;
            case 2: {
                LayoutNode child;
                if ((child = this.firstChild) != null) {
                    child.paint(g);
                }
                break;
            }
            case 3:
                for (LayoutNode child = this.firstChild; child != null; child = child.nextSibling) {
                    child.paint(g);
                }
                break;
            case 4:
                for (LayoutNode child = this.firstChild; child != null; child = child.nextSibling) {
                    child.paint(g);
                }
                break;
            case 6:
                paintText(g);
                break;
            case 7: {
                // The sprite was positioned in layout phase 3 or by setImageId, so it draws where
                // layout put it.
                AnimatedSprite label = (AnimatedSprite)getObject(0);
                label.draw(g);
                break;
            }
            case 9: {
                // The current clip is copied into locals first. The clip is then narrowed to the
                // content area and shifted by minus the scroll offset, so larger offsets show
                // content further right and down. After the child paints, the shift is undone and
                // the saved rectangle is passed back to intersectClip.
                int[] clip = BitmapFontRenderer.getClipRect();
                int clipX = clip[0];
                int clipY = clip[1];
                int clipWidth = clip[2];
                int clipHeight = clip[3];

                int scrollX = getInt(0);
                int scrollY = getInt(1);

                BitmapFontRenderer.intersectClip(g, clip, posX + marginLeft, posY + marginTop, outerWidth() - marginLeft - marginRight, outerHeight() - marginTop - marginBottom);
                BitmapFontRenderer.translateClip(g, clip, -scrollX, -scrollY);

                if (this.firstChild != null) {
                    this.firstChild.paint(g);
                }
                BitmapFontRenderer.translateClip(g, clip, scrollX, scrollY);
                BitmapFontRenderer.intersectClip(g, clip, clipX, clipY, clipWidth, clipHeight);
                break;
            }
            case 10: {
                // Border: the inner box's rectangle is filled in the border color, and the fill
                // color then covers it inset by the border width on each side; e.g. 100x40 with
                // border 2 leaves a 96x36 fill. The Graphics color is restored afterwards.
                int prevColor = g.getColor();
                int radius = getInt(1);
                int border;
                if ((border = getInt(2)) > 0) {
                    g.setColor(getInt(3));

                    if (radius > 0) {
                        g.fillRoundRect(posX + marginLeft, posY + marginTop, this.firstChild.width, this.firstChild.height, radius, radius);
                    } else {
                        g.fillRect(posX + marginLeft, posY + marginTop, this.firstChild.width, this.firstChild.height);
                    }
                }
                g.setColor(getInt(0));
                if (radius > 0) {
                    g.fillRoundRect(posX + marginLeft + border, posY + marginTop + border, this.firstChild.width - (border << 1), this.firstChild.height - (border << 1), radius, radius);
                } else {
                    g.fillRect(posX + marginLeft + border, posY + marginTop + border, this.firstChild.width - (border << 1), this.firstChild.height - (border << 1));
                }
                g.setColor(prevColor);

                // The panel has no null check on its child; createPanel always supplies one.
                this.firstChild.paint(g);
                break;
            }
            case 13: {
                int prevColor = g.getColor();

                // The text child is drawn first, then the cursor at the end of the text.
                this.firstChild.paintText(g);

                int firstChar = this.firstChild.getInt(1);
                int length = BitmapFontRenderer.getStringLength(firstChar, false);

                int state = getInt(0);
                boolean cursorAfter = (state & 0x100000) != 0;

                int endX = this.firstChild.posX + this.firstChild.outerWidth();
                int endY = this.firstChild.posY + this.firstChild.outerHeight();

                // Vertical bar after the text, or an underline below the last character.
                if (cursorAfter) {
                    x = endX;
                    y = endY - BitmapFontRenderer.getFontHeight(this.firstChild.getInt(2));
                } else {
                    // The underline starts back by the width the renderer reports for the last
                    // character's address and ends at the text's bottom-right corner.
                    x = endX - BitmapFontRenderer.getStringWidth(firstChar + length - 1, false);
                    y = endY;
                }

                // Blink: the line is drawn only in the second half of each period; e.g. period 300
                // shows it while the timer in slot 6 is 150 to 299. With period 0, as
                // createTextField sets it, 0 >= 0 holds and the cursor is always drawn.
                int totalSteps = getInt(5);
                int currentStep = getInt(6);
                if (currentStep >= totalSteps >> 1) {
                    g.setColor(getInt(4));
                    g.drawLine(x, y, endX, endY);
                }
                g.setColor(prevColor);
                break;
            }
            case 17: {
                // Tiles from the nine-frame sprite: frames 0, 1, 3 and 4 fill the top-left corner,
                // top edge, left edge and interior. The clip excludes the last tile column and the
                // last tile row, so overrunning tiles are cut off there.
                int cols = getInt(0);
                int rows = getInt(1);
                int size = getInt(2);

                AnimatedSprite sprite = (AnimatedSprite)getObject(0);
                int[] clip = BitmapFontRenderer.getClipRect();
                int clipX = clip[0];
                int clipY = clip[1];
                int clipWidth = clip[2];
                int clipHeight = clip[3];

                x = outerX();
                BitmapFontRenderer.intersectClip(g, clip, x, outerY(), this.width - size, this.height - size);
                for (int col = 0; col < cols; col++) {
                    y = posY + marginTop;

                    for (int row = 0; row < rows; row++) {
                        int index2;
                        if (col == 0) {
                            index2 = (row == 0) ? 0 : 3;
                        } else {
                            index2 = (row == 0) ? 1 : 4;
                        }
                        sprite.setCurrentFrame(index2);
                        sprite.setPosition(x, y);
                        sprite.draw(g);
                        y += size;
                    }
                    x += size;
                }

                // Bottom edge: frame 6 then frame 7 along the last tile row, with the clip
                // excluding the right column.
                BitmapFontRenderer.intersectClip(g, clip, outerX(), outerY(), this.width - size, this.height);
                x = this.posX + this.marginLeft;
                y = this.posY + this.marginTop + this.height - size;
                for (int col = 0; col < cols; col++) {
                    index = (col == 0) ? 6 : 7;
                    sprite.setCurrentFrame(index);
                    sprite.setPosition(x, y);
                    sprite.draw(g);
                    x += size;
                }
                // Right edge: frame 2 then frame 5 down the last tile column, with the clip
                // excluding the bottom row.
                BitmapFontRenderer.intersectClip(g, clip, outerX(), outerY(), this.width, this.height - size);

                x = outerX() + this.width - size;
                y = outerY();
                for (int row = 0; row < rows; row++) {
                    index = (row == 0) ? 2 : 5;
                    sprite.setCurrentFrame(index);
                    sprite.setPosition(x, y);
                    sprite.draw(g);
                    y += size;
                }
                // The saved clip is passed back before the bottom-right corner tile (frame 8) and
                // the child are drawn.
                BitmapFontRenderer.intersectClip(g, clip, clipX, clipY, clipWidth, clipHeight);

                x = outerX() + this.width - size;
                y = outerY() + this.height - size;
                sprite.setCurrentFrame(8);
                sprite.setPosition(x, y);
                sprite.draw(g);

                if (this.firstChild != null) {
                    this.firstChild.paint(g);
                }
                break;
            }
        }
    }

    // Re-layout if flagged dirty. Called lazily from paint().
    public final void validate() {
        // Only the topmost node lays out, and markDirty always sets the flag there, so calls on
        // other nodes return at once.
        if (this.parent != null) {
            return;
        }
        // The flag is cleared before the passes so that a text node can set it again in phase 2.
        // At most two rounds run per call, so a change found in the second round waits for the
        // next paint.
        for (int i = 0; (this.flags & FLAG_DIRTY) != 0 && i < 2; i++) {
            this.flags &= ~FLAG_DIRTY;
            this.layoutPass(1);
            this.layoutPass(2);
            this.layoutPass(3);
        }
    }

    // Marks the root dirty; the tree is laid out again on the next paint.
    public final void markDirty() {
        LayoutNode node;
        // Follows parent links to the node that has no parent.
        for (node = this; node.parent != null; node = node.parent) {}
        node.flags |= FLAG_DIRTY;
    }

    public final void setVisible(boolean visible) {
        if (visible) {
            this.flags |= FLAG_VISIBLE;
        } else {
            this.flags &= ~FLAG_VISIBLE;
        }
    }

    public final int getPosY() {
        return this.posY;
    }

    private int outerWidth() {
        // Content size plus margins, truncated to short like the fields.
        return (short)(this.width + this.marginLeft + this.marginRight);
    }

    public final int outerHeight() {
        return (short)(this.height + this.marginTop + this.marginBottom);
    }

    private int outerX() {
        // Left edge of the content area: the position plus the left margin.
        return this.posX + this.marginLeft;
    }

    private int outerY() {
        return this.posY + this.marginTop;
    }

    public final void setExpand(boolean fill) {
        // Sets both axes to the same value and marks the tree dirty only when either axis changes.
        int expand = fill ? 1 : 0;

        if ((this.expandX != expand) || (this.expandY != expand)) {
            this.expandX = (short)expand;
            this.expandY = (short)expand;

            markDirty();
        }
    }

    public final void setMargins(int left, int right, int top, int bottom) {
        this.marginLeft = (short)left;
        this.marginRight = (short)right;
        this.marginTop = (short)top;
        this.marginBottom = (short)bottom;

        markDirty();
    }

    public final void setMarginLeft(int margin) {
        this.marginLeft = (short)margin;
        markDirty();
    }

    public final void setMarginRight(int margin) {
        this.marginRight = (short)margin;
        markDirty();
    }

    public final void clearMarginTop() {
        // Stores the fixed value -39 as the top margin, which moves the content up by 39 and
        // reduces outerHeight by 39.
        this.marginTop = -39;
        markDirty();
    }

    public final void setMarginBottom(int margin) {
        this.marginBottom = (short)margin;
        markDirty();
    }

    public final void setAlign(int align) {
        // Inside a column the vertical bits are replaced by ALIGN_TOP, because the column stacks
        // its children itself; inside a row the horizontal bits become ALIGN_LEFT. E.g. the
        // default HCENTER|VCENTER becomes TOP|HCENTER in a column and LEFT|VCENTER in a row.
        if (this.parent != null) {
            switch (this.parent.kind) {
                case 3:
                    align = ALIGN_TOP | align & (ALIGN_HCENTER | ALIGN_LEFT | ALIGN_RIGHT);
                    break;
                case 4:
                    align = ALIGN_LEFT | align & (ALIGN_VCENTER | ALIGN_TOP | ALIGN_BOTTOM);
                    break;
            }
        }
        this.alignFlags = align;
        markDirty();
    }

    private void placeX(int x) {
        // LEFT is tested before HCENTER and HCENTER before RIGHT. x is the parent's posX, and the
        // parent's left margin is added; e.g. parent width 100, child outer width 40, centred
        // gives posX = x + 30 + marginLeft.
        if ((this.alignFlags & ALIGN_LEFT) != 0) {
            this.posX = (short)(x + parent.marginLeft);
        } else if ((this.alignFlags & ALIGN_HCENTER) != 0) {
            this.posX = (short)(x + (parent.width - outerWidth()) / 2 + parent.marginLeft);
        } else if ((this.alignFlags & ALIGN_RIGHT) != 0) {
            this.posX = (short)(x + (parent.width - outerWidth()) + parent.marginLeft);
        }
    }

    private void placeY(int y) {
        // Same rules vertically: TOP before VCENTER before BOTTOM, with the parent's top margin
        // added.
        if ((this.alignFlags & ALIGN_TOP) != 0) {
            this.posY = (short)(y + parent.marginTop);
        } else if ((this.alignFlags & ALIGN_VCENTER) != 0) {
            this.posY = (short)(y + (parent.height - outerHeight()) / 2 + parent.marginTop);
        } else if ((this.alignFlags & ALIGN_BOTTOM) != 0) {
            this.posY = (short)(y + (parent.height - outerHeight()) + parent.marginTop);
        }
    }

    private static LayoutNode markShrinkable(LayoutNode node) {
        // Sets FLAG_SHRINKABLE and returns the same node so the call can be chained.
        node.flags |= FLAG_SHRINKABLE;
        return node;
    }

    //== Factory methods ==================================================

    // Root box: slots 0/1 hold its size, slots 2/3 its position. The first two arguments are not used.
    public static LayoutNode createBox(int x, int y, int width, int height) {
        // A root has no parent, so create does not mark it; the markDirty below makes the first
        // paint lay it out. Its position slots are set to 0,0.
        LayoutNode node = create(0, null, 4, 0, 0xA00000);
        node.setInt(2, 0);
        node.setInt(3, 0);
        node.setInt(0, width);
        node.setInt(1, height);
        node.markDirty();
        return node;
    }

    // Box of fixed size: 2 slots (width, height).
    public static LayoutNode createSized(LayoutNode parent, int width, int height) {
        // Child box with a fixed outer size; its growth stays zero, so parents never resize it.
        LayoutNode node = create(0, parent, 2, 0, 0xA00000);
        node.setInt(0, width);
        node.setInt(1, height);
        return node;
    }

    // Filler that grows in both directions.
    public static LayoutNode createStretch(LayoutNode parent) {
        LayoutNode node = create(2, parent, 0, 0, 0x200000);
        node.setExpand(true);
        return node;
    }

    // Vertical box: children stacked top to bottom; slot 0 counts the growing children.
    public static LayoutNode createColumn(LayoutNode parent, boolean expand) {
        // expand makes the column grow horizontally in phase 1; its vertical growth comes only
        // from its children.
        LayoutNode node = create(3, parent, 1, 0, 0x400000);
        node.setExpand(expand);
        return node;
    }

    // Order in which growing children receive the leftover pixels, alternating from both ends.
    private static int distribute(int i, int count) {
        // Ranks the i-th growing child: the front half get the even ranks 0, 2, 4 and so on, and
        // the rest get odd ranks counted back from the end. For count 4, i = 0, 1, 2, 3 give 0, 2,
        // 3, 1.
        if (i << 1 < count) {
            return i << 1;
        }
        return ((count - 1 - i) << 1) + 1;
    }

    // Overlay box: children share one area. Bit 0 of flags grows it horizontally, bit 1 vertically.
    public static LayoutNode createOverlay(LayoutNode parent, int flags) {
        LayoutNode node = create(1, parent, 0, 0, 0x400000);
        int horizontal = (flags & 1) != 0 ? 1 : 0;
        int vertical = (flags & 2) != 0 ? 1 : 0;
        // Both expand values of a new node are zero, so markDirty runs only when a flag bit is
        // set.
        if ((node.expandX != horizontal) || (node.expandY != vertical)) {
            node.expandX = (short)horizontal;
            node.expandY = (short)vertical;
            node.markDirty();
        }
        return node;
    }

    // Scrolling viewport: slots 0/1 hold the scroll offset, slot 2 the scroll limits
    // (bit 31 enables them); object slots 0-3 hold the arrow sprites.
    public static LayoutNode createScrollPane(LayoutNode parent) {
        LayoutNode node = create(9, parent, 3, 4, 0x200000);
        // Bit 31 enables the limits in scrollBy and makes layout phase 3 compute them; the limit
        // fields start at zero.
        node.setInt(2, Integer.MIN_VALUE);
        return node;
    }

    // Horizontal box: children placed left to right; slot 0 counts the growing children.
    public static LayoutNode createRow(LayoutNode parent, boolean expand) {
        LayoutNode node = create(4, parent, 1, 0, 0x400000);
        node.setExpand(expand);
        return node;
    }

    // Sprite node: object slot 0 holds the sprite.
    public static LayoutNode createLabel(LayoutNode parent, int resID) {
        LayoutNode node = create(7, parent, 0, 1, 0xA00000);
        // The sprite is built from the resource id and gives the node its size in layout.
        node.setObject(0, new AnimatedSprite(resID));
        return node;
    }

    public final void setImageId(int id) {
        // Replaces the sprite and moves it to the current content corner without marking the tree
        // dirty, so the node keeps its measured size until another change triggers layout.
        setObject(0, new AnimatedSprite(id));
        AnimatedSprite sprite = (AnimatedSprite)this.getObject(0);
        sprite.setPosition(this.posX + this.marginLeft, this.posY + this.marginTop);
    }

    public final AnimatedSprite getSprite() {
        return (AnimatedSprite)getObject(0);
    }

    // Text node: 5 slots. 0=string id, 1=resolved string address, 2=font,
    // 3=wrap mode (0x100 word wrap, 0x200 fixed line count), 4=wrap width.
    // Bits 0x30 of style are kept in the node flags and used when drawing the text.
    public static LayoutNode createText(LayoutNode parent, int strIdx, int style) {
        int textAlign = style & 0x30;
        // The wrap bits 0x300 go into slot 3 and also choose between two sets of creation flags.
        // The font starts at 1, and the wrap width starts at zero, so word-wrapped text wraps at
        // the width its parent offers.
        LayoutNode node = create(6, parent, 5, 0, 0x100000 | ((style & 0x300) != 0 ? 0 : 0x800000));
        node.flags |= textAlign;
        node.setText(strIdx);
        node.setInt(3, style & 0x300);
        node.setInt(4, 0);
        node.setFont(1);
        return node;
    }

    public final void setText(int str) {
        setInt(0, str);
        // Layout and paint read the address in slot 1, and text fields edit the string at that
        // address.
        setInt(1, BitmapFontRenderer.resolveAddress(str));
        markDirty();
    }

    public final void setFont(int font) {
        setInt(2, font);
        markDirty();
    }

    // Draws the text with this node's font.
    private void paintText(Graphics g) {
        int textAlign = this.flags & 0x30;
        int prevFont = BitmapFontRenderer.getCurrentFontId();

        BitmapFontRenderer.setFont(getInt(2));
        int textAddr = getInt(1);
        // The text is laid out across the node's full outer width, starting at the content corner,
        // with the alignment bits that createText stored.
        BitmapFontRenderer.drawTextLayout(g, textAddr, posX + marginLeft, posY + marginTop, 0, textAlign, outerWidth());
        BitmapFontRenderer.setFont(prevFont);
    }

    // Propagate target dimensions to children and recurse into their layoutPass(2).
    private final void propagateSize() {
        // Growing children receive this node's content size as their target, then every child runs
        // phase 2, so the pass reaches the whole subtree; children that do not grow keep their
        // measured size.
        LayoutNode node = this.firstChild;
        while (node != null) {
            if (node.growX > 0) {
                node.targetWidth = this.width;
            }
            if (node.growY > 0) {
                node.targetHeight = this.height;
            }
            node.layoutPass(2);
            node = node.nextSibling;
        }
    }

    // Filled panel with optional rounded corners and border: 4 slots
    // (fill color, corner radius, border width, border color).
    // Children go into an inner box of the given size.
    public static final LayoutNode createPanel(LayoutNode parent, int width, int height, int color) {
        LayoutNode node;
        // The inner box is created while the panel is still its own root, so it becomes the
        // panel's child. root then points to it, so later children created with the panel as
        // parent go into the inner box. Slot 0 holds the fill color, and paint reads radius,
        // border width and border color from slots 1-3.
        LayoutNode inner = markShrinkable(createSized(node = create(10, parent, 4, 0, 0xA00000), width, height)).root;
        node.root = inner;
        node.setInt(0, color);
        return node;
    }

    // Current vertical scroll offset.
    public final int getScrollOffset() {
        // paint passes the negative of this offset to translateClip.
        return getInt(1);
    }

    // Scrolls the content vertically by scrollY; the first argument is ignored.
    // Returns true if the scroll position reached a limit.
    public final boolean scrollBy(int scrollX, int scrollY) {
        // A negative scrollY increases the offset and shows content further down. Limits apply
        // only when bit 31 of slot 2 is set: the range runs from scrollMin, the negated low 16
        // bits, to scrollMin plus the content's excess height. E.g. viewport 100 with centred
        // content 250 stores 75, so offsets run from -75 to 75; going past 75 clamps there, hides
        // the down arrow and returns true.
        boolean atLimit = false;

        // The horizontal offset is left unchanged.
        this.addInt(0, 0);
        this.addInt(1, -scrollY);

        if ((getInt(2) & 0x80000000) != 0) {
            LayoutNode content = root.firstChild;

            if (scrollY != 0) {
                AnimatedSprite vertUp = (AnimatedSprite)getObject(0);
                AnimatedSprite vertDown = (AnimatedSprite)getObject(1);

                int scrollMin = -(getInt(2) & 0xFFFF);
                int contentH = content.outerHeight();
                int scrollPos = getInt(1);

                if (scrollY > 0 && scrollPos <= scrollMin) {
                    this.setInt(1, scrollMin);
                    if (vertUp != null) {
                        vertUp.setVisible(false);
                    }
                    atLimit = true;
                } else if (scrollY < 0 && scrollPos >= scrollMin + (contentH - this.height)) {
                    // Content no taller than the viewport pins the offset at scrollMin.
                    if (contentH > this.height) {
                        this.setInt(1, scrollMin + (contentH - this.height));
                        if (vertDown != null) {
                            vertDown.setVisible(false);
                        }
                    } else {
                        this.setInt(1, scrollMin);
                    }
                    atLimit = true;
                } else {
                    // Between the limits, each arrow is shown while the updated offset leaves more
                    // to scroll in its direction.
                    if (vertUp != null) {
                        vertUp.setVisible(scrollPos > scrollMin);
                    }
                    if (vertDown != null) {
                        vertDown.setVisible(scrollPos < scrollMin + contentH - this.height);
                    }
                }
            }
        }
        return atLimit;
    }

    // Updates the scroll limit for one axis and shows the arrow sprites that apply
    // (called from layoutPass(3)).
    private void placeScrollBar(boolean vertical) {
        // The scroll origin depends on the content's alignment on this axis: centred content
        // starts at viewport/2 - content/2, right- or bottom-aligned content at viewport -
        // content, and other content at 0. E.g. viewport 100 with centred content 250 gives 50 -
        // 125 = -75.
        LayoutNode content = root.firstChild;
        AnimatedSprite up, down;
        if (vertical) {
            up = (AnimatedSprite)getObject(0);
            down = (AnimatedSprite)getObject(1);
        } else {
            up = (AnimatedSprite)getObject(2);
            down = (AnimatedSprite)getObject(3);
        }

        int contentSize = vertical ? content.outerHeight() : content.outerWidth();
        short viewportSize = vertical ? this.height : this.width;
        int alignMask = content.alignFlags & (vertical ? ALIGN_VCENTER | ALIGN_BOTTOM | ALIGN_TOP : ALIGN_HCENTER | ALIGN_LEFT | ALIGN_RIGHT);

        int scrollMin = 0;
        if ((alignMask & (ALIGN_HCENTER | ALIGN_VCENTER)) != 0) {
            scrollMin = viewportSize / 2 - contentSize / 2;
        } else if ((alignMask & (ALIGN_RIGHT | ALIGN_BOTTOM)) != 0) {
            scrollMin = viewportSize - contentSize;
        }

        // Only a zero or negative origin is stored, as its magnitude: in the low 16 bits for
        // vertical, or in bits 16 and up for horizontal. The masks keep bit 31 and the other axis.
        if (scrollMin <= 0) {
            if (vertical) {
                setInt(2, (getInt(2) & 0xFFFF0000) | -scrollMin);
            } else {
                setInt(2, (getInt(2) & 0x8000FFFF) | (-scrollMin << 16));
            }
        }
        int scrollPos = getInt(vertical ? 1 : 0);
        // Visibility uses the local origin; e.g. viewport 100 with centred content 50 gives origin
        // 25 and upper bound -25, so at offset 0 both arrows hide.
        if (up != null) {
            up.setVisible(scrollPos > scrollMin);
        }
        if (down != null) {
            down.setVisible(scrollPos < scrollMin + contentSize - viewportSize);
        }
    }

    // Frame tiled from a nine-frame sprite: 3 slots (columns, rows, tile size),
    // object slot 0 holds the tile sprite.
    public static final LayoutNode createFrame(LayoutNode parent, int res) {
        // The tile sprite goes into object slot 0. The frame needs a child added before layout,
        // because phases 1 and 2 read firstChild directly.
        LayoutNode node = create(17, parent, 3, 1, 0x200000);
        AnimatedSprite sprite = new AnimatedSprite(res);
        node.setObject(0, sprite);
        return node;
    }

    // Sets the cursor color and starts the cursor blinking.
    public final void setCursorColor(int color) {
        setInt(4, color);
        // A period of 300 turns blinking on: the cursor then shows for the second half of each
        // 300-unit period of frame time.
        setInt(5, 300);
    }

    //== Field-specific update methods ====================================

    // Handles a key press of a text entry field (multi-tap input).
    // 16384 deletes the last character, 32768 toggles the letter case,
    // 16..8192 are the character keys.
    public final void updateInput(int keyCode) {
        int state = getInt(0);
        int keyTimer = getInt(1);
        // Mode bits in slot 3: 0x1 upper case, 0x2 locks the case toggle, 0x4 digits only, 0x8
        // capitalises the first character, 0x10 blocks key group 1 and digit characters, 0x20
        // blocks key group 0 and the space character.
        boolean upperCase = (getInt(3) & 1) != 0;
        boolean digitsOnly = (getInt(3) & 4) != 0;
        // Bits 4-19 hold the last key group; 0xFFFF means none, as set by createTextField.
        int rowIdx = (state & 0xFFFF0) >> 4;
        int colIdx = state & 0xF;
        // colIdx 0 means no character is pending, so the next one is appended and the cursor sits
        // after the text.
        boolean appendNew = colIdx == 0;
        boolean cursorAfter = appendNew;

        // Both the key timer and the blink timer advance by the frame time reported by
        // BitmapFontRenderer.getFrameTime.
        keyTimer += BitmapFontRenderer.getFrameTime();
        // The blink timer wraps by one period per call; e.g. period 300 and timer 290 plus a
        // 30-unit frame gives 20.
        int blinkPeriod = getInt(5);
        if (blinkPeriod > 0) {
            this.addInt(6, BitmapFontRenderer.getFrameTime());
            int blinkTime;
            if ((blinkTime = getInt(6)) >= blinkPeriod) {
                this.setInt(6, blinkTime - blinkPeriod);
            }
        }

        int maxChars = getInt(2);
        int textAddr = this.firstChild.getInt(1);
        int charCount = BitmapFontRenderer.getStringLength(textAddr, false);
        short ch = -1;

        // Delete writes a terminator over the last character, because appendNew false writes at
        // charCount - 1, and ends any pending cycle; on empty text nothing changes.
        if (keyCode == 16384) {
            if (charCount > 0) {
                ch = 0;
                colIdx = 0;
                appendNew = false;
                cursorAfter = true;
            }
        } else if (keyCode == 32768 && (getInt(3) & 0x2) == 0) {
            boolean toggled = !upperCase;
            colIdx = 0;
            if (charCount < maxChars) {
                cursorAfter = true;
            }
            int mode = getInt(3);

            if (toggled) {
                this.setInt(3, mode | 0x1);
            } else {
                this.setInt(3, mode & ~0x1);
            }
        } else if (16 <= keyCode && keyCode <= 8192) {
            if (digitsOnly && charCount != maxChars) {
                // Digits-only maps the key's group straight to a byte from the renderer's table;
                // colIdx stays zero in this mode, so each digit is appended.
                ch = BitmapFontRenderer.getUnsignedByte(BitmapFontRenderer.log2Index(keyCode) + 1404 + 1);
            } else if (charCount != maxChars || !cursorAfter) {
                // Character table: a byte with the characters per key, then one row per key.
                int table = upperCase ? 1248 : 1196;
                // The table's first byte is the number of characters per key; rows of that many
                // bytes follow, one row per key group.
                byte charsPerKey = BitmapFontRenderer.getByte(table);

                int group = BitmapFontRenderer.log2Index(keyCode);
                // An unrecognised key returns before the state and timers are stored.
                if (group == -1) {
                    return;
                }

                int mode = getInt(3);
                // Group 0 is ignored when mode bit 0x20 is set, and group 1 when bit 0x10 is set.
                if ((group != 0 || (mode & 0x20) == 0) && (group != 1 || (mode & 0x10) == 0)) {
                    cursorAfter = false;
                    if (rowIdx == group) {
                        // Pressing the same key again cycles the character within the key's row,
                        // 1..charsPerKey.
                        colIdx = colIdx % charsPerKey + 1;
                    } else if (charCount < maxChars) {
                        // A different key with room starts a new character at column 1; with the
                        // text full, the previous group and column stay, so the pending character
                        // is written again.
                        appendNew = true;
                        rowIdx = group;
                        colIdx = 1;
                    }

                    int modeNow = getInt(3);
                    if ((modeNow & 8) != 0) {
                        // Upper case for the first character only.
                        boolean upper;
                        // Auto-capitalise: upper case for empty text, or while the only character
                        // is still being cycled; text holding a committed 'a' plus a new key gives
                        // lower case. Bit 0 is updated to match.
                        if (charCount <= 1 && (charCount <= 0 || !appendNew)) {
                            this.setInt(3, modeNow | 0x1);
                            upper = true;
                        } else {
                            this.setInt(3, modeNow & ~0x1);
                            upper = false;
                        }
                        table = upper ? 1248 : 1196;
                    }
                    // 65535 is the no-group value set by createTextField; in that case the last
                    // existing character is written back.
                    if (rowIdx != 65535) {
                        int rowStart = table + 1 + charsPerKey * rowIdx;
                        // Entries equal to 31 are skipped by moving to the next column, which
                        // wraps from charsPerKey back to 1.
                        for (ch = BitmapFontRenderer.getUnsignedByte(rowStart + colIdx - 1); ch == 31; ch = BitmapFontRenderer.getUnsignedByte(rowStart + colIdx - 1)) {
                            colIdx = colIdx % charsPerKey + 1;
                        }
                        // A space blocked by 0x20, or a digit blocked by 0x10, is replaced by the
                        // row's first character.
                        if ((ch == 32 && (getInt(3) & 0x20) != 0) || (ch >= 48 && ch <= 57 && (getInt(3) & 0x10) != 0)) {
                            ch = BitmapFontRenderer.getUnsignedByte(rowStart);
                            colIdx = 1;
                        }
                    } else {
                        ch = BitmapFontRenderer.getUnsignedByte(textAddr + charCount - 1);
                    }
                }
            }
        } else if ((colIdx != 0 && keyTimer > 2000) || digitsOnly) {
            colIdx = 0;
            cursorAfter = true;
        }

        // newCount counts a character about to be added; a replacement while cycling (cursorAfter
        // false) does not lengthen the text.
        int newCount = charCount + (cursorAfter ? 1 : 0);

        if (ch != -1) {
            // A deletion (ch 0) is written even when the text is at its maximum length.
            if (newCount <= maxChars || ch == 0) {
                // Appends at textAddr + charCount, or replaces the last character at charCount -
                // 1. E.g. with "ab", a new key writes offset 2 and a terminator at 3; pressing it
                // again rewrites offset 2.
                BitmapFontRenderer.setChar(textAddr + charCount + (appendNew ? 0 : -1), (char)ch);

                if (appendNew) {
                    // Write null terminator
                    BitmapFontRenderer.setChar(textAddr + charCount + 1, (char)0);
                }
                markDirty();
            }
            // Any chosen character restarts the key timer, even when it was not written.
            keyTimer = 0;
        }

        // Pack state: cursor flag (bit 20) | key group (bits 4-19) | character index (bits 0-3).
        state = (cursorAfter ? 0x100000 : 0) | rowIdx << 4 | colIdx;

        setInt(0, state);
        this.setInt(1, keyTimer);
    }

    //== Type-specific create methods =====================================

    // Text entry field: a text node plus cursor state. 7 slots:
    // 0=packed key state, 1=key timer, 2=max length, 3=input mode flags,
    // 4=cursor color, 5=blink period, 6=blink timer. The second argument is not used.
    public static final LayoutNode createTextField(LayoutNode parent, int unused, int textId) {
        // The text child is built with style 0 (single line), marked shrinkable and given font 5.
        // root then points to it, so children created with the field as parent go under the text
        // node. Defaults: state 0xFFFF0 (no group, nothing pending), at most 9 characters, mode 59
        // (upper case, toggle locked, auto-capital, groups 0 and 1 blocked), and blink period 0,
        // so the cursor always shows.
        LayoutNode node = create(13, parent, 7, 0, 0x100000);
        // Bit 0x1000000 stays set only while the text child is built and is cleared before
        // returning.
        node.flags |= 0x1000000;
        LayoutNode text = markShrinkable(createText(node, textId, 0));
        text.setFont(5);
        node.setInt(0, 0xFFFF0);
        node.setInt(2, 9);
        node.setInt(3, 59);
        node.setInt(4, 65280);
        node.setInt(5, 0);
        node.setInt(6, 0);
        node.root = text;
        node.flags &= ~0x1000000;
        return node;
    }

}
