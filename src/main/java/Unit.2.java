// A game object in the world: position, animation sprite, bounding box and camera handling
final class Unit implements GameFlags, ScreenLayout, Renderable {
    /**
     * Four-slot static array of units; the methods below never read it.
     */
    static Unit[] layerTails = new Unit[4];

    // The player unit instance
    static Unit playerUnit;

    // Scratch rectangle for the current view
    private static int[] scratchBounds = new int[4];

    /**
     * Scanned by updateTargeting from index 0 until the first null, so entries must be packed at
     * the front; any unit after a null slot is never seen.
     */
    static Unit[] activeSprites2 = new Unit[25];
    static int[] activeTimers = new int[25];

    static Unit[] allUnits = new Unit[100];
    public static int KIND_OTHER = 7;
    public static int KIND_INFANTRY = 9;
    public static int KIND_BASE = 1;
    public static int KIND_HQ = 2;
    public static int KIND_MINE = 6;

    public static boolean downHeld;
    public static boolean devMode;
    public static boolean fullscreen;
    public static boolean gameOver;
    public static boolean showGrid;
    public static boolean extraSetting;
    public static boolean spareSetting;

    // Bit flags
    int flags = -86065491;
    // Parent unit
    Unit parent;
    // Unit type
    int type;
    // Location
    int posX;
    int posY;
    /**
     * Vertical offset that snapToGrid sets to zero once the unit has landed.
     */
    int offsetY;
    /**
     * Horizontal speed; updateTargeting moves the camera faster when its absolute value exceeds
     * 2048.
     */
    int moveDX;
    /**
     * Vertical speed; hasRoomAhead answers false at once when it points against the static
     * direction.
     */
    int moveDY;
    /**
     * Only the low three bits are used; they are passed as the anchor to every sprite box
     * calculation.
     */
    int anchor;

    // Explicit bounding box used for type -2
    int[] stats;
    // Level parameters
    int[] levelParams = null;
    // List of child units
    Unit[] children = null;

    // Bounding box, like a hitbox
    int[] bounds;
    /**
     * Chooses type 0 hitboxes and camera placement. setTarget passes it to setOrder, which ORs it
     * into flags as their upper part.
     */
    int currentFrame;
    /**
     * Sub-state read alongside currentFrame. When given to setOrder, only its low 16 bits go into
     * flags.
     */
    int frameStep;

    // Sprite for animating the object
    Sprite sprite;

    static int[] cache = new int[150];

    static int[] altCache = null;

    static byte[] dataBytes;

    // Scratch rectangle for screen bounds
    static int[] layerCounts = new int[4];
    // Scratch rectangle for the wanted camera view
    private static int[] lastPerLayer = new int[4];
    /**
     * One-shot request for the faster camera step; updateTargeting clears it on every call that
     * moves the camera.
     */
    static boolean bonusFlag = false;
    /**
     * When set and the focus's currentFrame is 524288, updateTargeting forces camera mode 3
     * instead of the caller's mode.
     */
    public static boolean forceLayer = false;
    public static long timerValue = -86065491L;
    /**
     * Its sign picks the edge hasRoomAhead tests: zero or above tests the bottom, negative tests
     * the top.
     */
    static int direction;
    static Unit focusUnit;
    /**
     * In the type 0, frame 524288, step 24 hitbox, the values 0 and 180 select the wide, low box.
     * Any other value selects the upright one.
     */
    private static int attackLeft;
    public static byte[] bufferBytes;
    static final int[] constantTable;

    // Blinks the sprite while the counter runs down
    public final void updateAnimation(int v) {
        // The counter drops by one per call while in combat. Odd values show frame 1 and even
        // values show frame 0. From 3 this shows 1, 0, 1, then frame 0 stays once the counter
        // reaches 0.
        int counter = this.getProperty2();
        if (isInCombat() && counter > 0) {
            this.setProperty2(counter - 1);
            if (counter % 2 == 1) {
                this.sprite.setFrame(1);
            } else {
                this.sprite.setFrame(0);
            }
        } else {
            this.sprite.setFrame(0);
        }

    }

    // Moves a child object to the same position as the parent object
    public final void relocateChild(int index) {
        // Slots holding -1 are empty, and indices past the end of levelParams are ignored.
        if (index < this.levelParams.length && this.levelParams[index] != -1) {
            Unit child;
            // If no unit has that id, the call does nothing.
            if ((child = findById(this.levelParams[index], false)) != null) {
                child.setPosition(this.posX, this.posY);
            }
        }
    }

    // Angle from the first point to the second
    private static int pixelDistance(int x1, int y1, int x2, int y2) {
        // Arguments go to arctan as the difference (dx, dy), so it gives the angle from the first
        // point towards the second.
        return LineMath.arctan(x2 - x1, y2 - y1);
    }

    // Binary search for the last entry not greater than the value
    static int lookupIndex(int value) {
        // low and high bracket the answer. Entries must be in ascending order, and the final test
        // reads valueAt(high), which starts at ByteIO.count.
        int low = 0;
        int high = ByteIO.count;

        while (low + 1 < high) {
            int mid = low + high >> 1;
            // A value equal to the middle entry moves high, so equal values settle on the right
            // side. The check after the loop then returns that exact index.
            if (value > ByteIO.valueAt(mid)) {
                low = mid;
            } else {
                high = mid;
            }
        }

        // With entries 0, 10, 20, 30 and count 3, value 15 ends with low 1 and high 2. Since 15 <
        // 20, it returns 1, while value 20 returns 2. A value below the first entry returns 0.
        if (value >= ByteIO.valueAt(high)) {
            return high;
        } else {
            return low;
        }
    }

    final int getStateIndex() {
        // Same id that setOrder records as prevAnimId before changing animation.
        return this.sprite.getAnimId();
    }

    // Starts animation `v` with no new flags
    final void clearAndSet(int v) {
        // Both flag arguments are the sentinel -86065491. setOrder therefore leaves flags
        // untouched and starts the animation in mode -1.
        this.setOrder(v, -86065491, -86065491);
    }

    // Stops the sprite animation, starts the new one and dispatches event 6
    final void stopAndNotify(int order) {
        // The sprite is stopped before setOrder reads the current animation id. The event is
        // dispatched only after the new animation has been set.
        this.sprite.setAnimation(-1, -1);
        this.clearAndSet(order);
        ActorUpdater.dispatchEvent(this, 6, 0, 0);
    }

    public final void setTarget(int order, int frameStepValue) {
        // With the sentinel, flags are kept. Otherwise currentFrame and the given step are packed
        // into flags.
        if (frameStepValue != -86065491) {
            this.setOrder(order, this.currentFrame, frameStepValue);
        } else {
            this.clearAndSet(order);
        }
    }

    // Starts animation `order`; given flag values replace the unit's flags and play the animation once
    public final void setOrder(int order, int frameValue, int frameStepValue) {
        // Captured before anything changes, so the later tests compare the request against the
        // animation that was playing.
        int prevAnimId = this.sprite.getAnimId();
        int mode = -1;
        // & binds tighter than |, so only frameStepValue is masked. For example, 524288 | (24 &
        // 0xFFFF) gives 524312.
        if (frameValue != -86065491 && frameStepValue != -86065491) {
            this.sprite.setAnimation(-1, -1);
            this.flags = frameValue | frameStepValue & 0xFFFF;
            mode = 1;
        }
        // Asking again for the same animation, when bit 4194304 is clear and no flags were given,
        // stops the sprite first.
        if (prevAnimId == order && !this.hasFlag(4194304) && mode == -1) {
            this.sprite.setAnimation(-1, -1);
        }
        // Bit 4194304 records that the animation was started without explicit flags. A start with
        // flags clears it, even if frameValue carried that bit.
        if (mode == -1) {
            this.addFlag(4194304);
        } else {
            this.removeFlag(4194304);
        }
        this.sprite.setAnimation(order, mode);
        // The row offset and frame refresh run only on a real change of animation, never for -1.
        if (prevAnimId != order && order != -1) {
            this.sprite.setRowOffset(rowHeight);
        }
        if (prevAnimId != order && order != -1) {
            this.updateFrame();
        }
    }

    // Resets the flags, stops the animation and starts the given one
    public final void resetTo(int order) {
        // Flags go back to the sentinel before the sprite is stopped with -1 and the new animation
        // is started.
        this.flags = -86065491;
        this.clearAndSet(-1);
        this.clearAndSet(order);
    }

    // Resets the flags, stops the animation and calls setTarget
    public final void resetAndSet(int order, int frameStepValue) {
        // Same reset as resetTo, but setTarget may then pack currentFrame and the step into the
        // fresh flags.
        this.flags = -86065491;
        this.clearAndSet(-1);
        this.setTarget(order, frameStepValue);
    }

    // Returns the animation
    public final Animation getMap() {
        // Null when there is no sprite. The type 1 branch of getNeighbours calls this without
        // checking.
        return this.sprite != null ? this.sprite.animation : null;
    }

    // Returns the unit's center x position
    public final int getCenterX() {
        // Reads the box from the last getNeighbours call, so it is stale after a move until that
        // runs again. The shift rounds down: -10 and -5 give -8.
        return this.bounds[0] + this.bounds[2] >> 1;
    }

    // Returns the unit's center y position
    public final int getCenterY() {
        return this.bounds[1] + this.bounds[3] >> 1;
    }

    // Returns the horizontal center of a rectangle
    private static int centerXOf(int[] rect) {
        // Same rounding as getCenterX, applied to any rectangle in left, top, right, bottom order.
        return rect[0] + rect[2] >> 1;
    }

    // Sprite bounding box of the current frame in world coordinates
    private int[] getScreenBounds() {
        // The shared static layerCounts array is filled and returned, so the next call overwrites
        // it. Callers that keep the box must copy it.
        int[] box = layerCounts;
        Animation anim;
        if ((anim = this.getMap()) != null) {
            this.fillSpriteBox(anim, box, this.sprite.getAnimId(), this.sprite.getDirection(), -1, this.anchor & 7);
            box[0] += this.posX;
            box[1] += this.posY;
            box[2] += this.posX;
            box[3] += this.posY;
            return box;
        }
        return null;
    }

    // Calculates the bounding box in world coordinates; returns null if there is no sprite to measure
    public final int[] getNeighbours() {
        // Allocated once and reused. The returned array belongs to the unit and changes on the
        // next call.
        if (this.bounds == null) {
            this.bounds = new int[4];
        }

        boolean hasBounds;

        // Each case either writes a fixed or level-driven box relative to the position (hasBounds
        // true) or falls back to measuring the sprite. For example, -9, -35, 9, 0 is 18 wide and
        // 35 tall, with the position at bottom centre.
        switch (this.type) {
            // The explicit box is copied and then offset by the position like every other case.
            case -2:
                this.bounds[0] = this.stats[0];
                this.bounds[1] = this.stats[1];
                this.bounds[2] = this.stats[2];
                this.bounds[3] = this.stats[3];
                hasBounds = true;
                break;
            case 0:
                switch (this.currentFrame) {
                    // Step 5 of this frame has no fixed box, so the sprite is measured instead.
                    case 65536:
                        switch (this.frameStep) {
                            case 5:
                                hasBounds = false;
                                break;
                            default:
                                this.bounds[0] = -9;
                                this.bounds[1] = -35;
                                this.bounds[2] = 9;
                                this.bounds[3] = 0;
                                hasBounds = true;
                                break;
                        }
                        break;
                    case 131072:
                        this.bounds[0] = -9;
                        this.bounds[1] = -35;
                        this.bounds[2] = 9;
                        this.bounds[3] = 0;
                        hasBounds = true;
                        break;
                    case 524288:
                        switch (this.frameStep) {
                            case 24:
                                // 0 or 180 gives a box 52 wide and 15 tall (-27 to 25). Any other
                                // value keeps the 18 by 35 upright box.
                                if (attackLeft != 0 && attackLeft != 180) {
                                    this.bounds[0] = -9;
                                    this.bounds[1] = -35;
                                    this.bounds[2] = 9;
                                    this.bounds[3] = 0;
                                } else {
                                    this.bounds[0] = -27;
                                    this.bounds[1] = -15;
                                    this.bounds[2] = 25;
                                    this.bounds[3] = 0;
                                }
                                hasBounds = true;
                                break;
                            case 27:
                                // Step 27 keeps the usual width but is only 15 tall.
                                this.bounds[0] = -9;
                                this.bounds[1] = -15;
                                this.bounds[2] = 9;
                                this.bounds[3] = 0;
                                hasBounds = true;
                                break;
                            default:
                                this.bounds[0] = -9;
                                this.bounds[1] = -35;
                                this.bounds[2] = 9;
                                this.bounds[3] = 0;
                                hasBounds = true;
                                break;
                        }
                        break;
                    default:
                        this.bounds[0] = -9;
                        this.bounds[1] = -35;
                        this.bounds[2] = 9;
                        this.bounds[3] = 0;
                        hasBounds = true;
                        break;
                }
                break;
            case 1:
                // A frame whose cell value is 0 gets a zero-size box at the position. Otherwise
                // the sprite is measured.
                if (this.getMap().getCellValue(this.getMap().getCellIndex(this.sprite.getAnimId(), this.sprite.getDirection())) == 0) {
                    this.bounds[0] = 0;
                    this.bounds[1] = 0;
                    this.bounds[2] = 0;
                    this.bounds[3] = 0;
                    hasBounds = true;
                    break;
                }
                hasBounds = false;
                break;
            case 2:
            case 3:
            case 4:
            case 10:
            case 57:
            case 76:
            case 88:
                // Size comes from the level parameters
                this.bounds[0] = 0;
                this.bounds[1] = 0;
                // Entries 6 and 7 act as width and height, with the box starting at the position.
                this.bounds[2] = this.levelParams[6];
                this.bounds[3] = this.levelParams[7];
                hasBounds = true;
                break;
            case 8:
            case 54:
                // Very small bounds at unit's position
                this.bounds[0] = 0;
                this.bounds[1] = 0;
                this.bounds[2] = 1;
                this.bounds[3] = 1;
                hasBounds = true;
                break;
            case 11:
                this.bounds[0] = -9;
                this.bounds[1] = -35;
                this.bounds[2] = 9;
                this.bounds[3] = 0;
                hasBounds = true;
                break;
            case 12:
                // Entries 6 and 7 are an offset, and entries 8 and 9 are added to them as a size.
                // children must have at least two slots.
                this.bounds[0] = this.levelParams[6];
                this.bounds[1] = this.levelParams[7];
                this.bounds[2] = this.levelParams[6] + this.levelParams[8];
                this.bounds[3] = this.levelParams[7] + this.levelParams[9];
                // Follow the linked child's displacement from its start position
                if (this.children[1] != null) {
                    Unit link = this.children[1];
                    // Displacement is the link's current position minus its start in levelParams 1
                    // and 2. A link that began at (100, 50) and is now at (130, 50) shifts the box
                    // 30 right.
                    int dx = link.posX - link.levelParams[1];
                    int dy = link.posY - link.levelParams[2];
                    this.bounds[0] += dx;
                    this.bounds[1] += dy;
                    this.bounds[2] += dx;
                    this.bounds[3] += dy;
                }

                hasBounds = true;
                break;
            case 17:
                this.bounds[0] = this.levelParams[6];
                this.bounds[1] = this.levelParams[7];
                // Unlike type 12, entries 8 and 9 are taken directly as right and bottom, not as a
                // size.
                this.bounds[2] = this.levelParams[8];
                this.bounds[3] = this.levelParams[9];
                hasBounds = true;
                break;
            case 56:
                // Step 1 collapses the box to a point. Other steps give 24 wide and 55 tall,
                // reaching 4 below the position.
                if (this.frameStep != 1) {
                    this.bounds[0] = -12;
                    this.bounds[1] = -51;
                    this.bounds[2] = 12;
                    this.bounds[3] = 4;
                } else {
                    this.bounds[0] = 0;
                    this.bounds[1] = 0;
                    this.bounds[2] = 0;
                    this.bounds[3] = 0;
                }
                hasBounds = true;
                break;
            case 59:
                this.bounds[0] = -11;
                this.bounds[1] = -23;
                this.bounds[2] = 11;
                this.bounds[3] = 0;
                hasBounds = true;
                break;
            case 63:
                this.bounds[0] = -9;
                this.bounds[1] = -35;
                this.bounds[2] = 9;
                this.bounds[3] = 0;
                hasBounds = true;
                break;
            case 89:
                this.bounds[0] = -20;
                this.bounds[1] = -45;
                this.bounds[2] = 20;
                // The whole box lies above the position, since its bottom is -15.
                this.bounds[3] = -15;
                hasBounds = true;
                break;
            default:
                hasBounds = false;
                break;
        }

        if (hasBounds) {
            // Flag 1 mirrors horizontally by negating and swapping the edges, so -27..25 becomes
            // -25..27. Type 10 is skipped because its box is a level size starting at the
            // position.
            if (this.type != 10 && this.hasFlag(1)) {
                // Mirror x bounds
                int left = this.bounds[0];
                this.bounds[0] = -this.bounds[2];
                this.bounds[2] = -left;
            }

            // Flag 2 mirrors vertically in the same way.
            if (this.hasFlag(2)) {
                // Mirror y bounds
                int top = this.bounds[1];
                this.bounds[1] = -this.bounds[3];
                this.bounds[3] = -top;
            }
        } else {
            // Measure the current sprite frame instead
            if (this.sprite == null) {
                // Returns before the position offset. The fixed-box cases did not touch bounds on
                // this path.
                return null;
            }

            if (this.bounds == null) {
                this.bounds = new int[4];
            }

            Animation anim = this.getMap();
            int animId = this.sprite.getAnimId();
            int direction = this.sprite.getDirection();
            // A frame whose cell value is zero or less uses the whole-frame box (item -1).
            // Otherwise item 0 is measured.
            if (anim.getCellValue(anim.getCellIndex(animId, direction)) <= 0) {
                this.fillSpriteBox(anim, this.bounds, animId, direction, -1, this.anchor & 7);
            } else {
                this.fillSpriteBox(anim, this.bounds, animId, direction, 0, this.anchor & 7);
            }
        }

        // Converts the relative box to world coordinates.
        this.bounds[0] += this.posX;
        this.bounds[1] += this.posY;
        this.bounds[2] += this.posX;
        this.bounds[3] += this.posY;
        int[] box = this.bounds;
        // Normalising guarantees left ≤ right and top ≤ bottom, whichever path filled the box.
        if (box[0] > box[2]) {
            int swap = box[0];
            box[0] = box[2];
            box[2] = swap;
        }

        if (box[1] > box[3]) {
            int swap = box[1];
            box[1] = box[3];
            box[3] = swap;
        }

        return this.bounds;
    }

    // Fills the box of the given frame item for the current animation and moves it to the unit's position
    public final int[] transformBounds(int[] box, int item) {
        // Writes into the caller's array and returns it. Item -1 takes the whole frame.
        this.fillSpriteBox(this.getMap(), box, this.sprite.getAnimId(), this.sprite.getDirection(), item, this.anchor & 7);
        box[0] += this.posX;
        box[1] += this.posY;
        box[2] += this.posX;
        box[3] += this.posY;
        return box;
    }

    private int[] transformBoundsAt(int[] box, int animId, int direction, int unused) {
        // Uses the given animation and direction instead of the sprite's current ones, and always
        // measures item 0.
        this.fillSpriteBox(this.getMap(), box, animId, direction, 0, this.anchor & 7);
        box[0] += this.posX;
        box[1] += this.posY;
        box[2] += this.posX;
        box[3] += this.posY;
        return box;
    }

    // Returns whether a one-time animation is finished
    public final boolean isReady() {
        // Delegates to the sprite, so it reports on the animation most recently started through
        // setOrder.
        return this.sprite.isFinished();
    }

    // Fills the box (left, top, right, bottom) of one item of an animation frame, relative to the unit;
    // item -1 takes the whole frame, and a frame without that item gives an empty box
    private void fillSpriteBox(Animation anim, int[] boundsOut, int animId, int direction, int itemFlag, int anchor) {
        int frameFlags;
        // The cell value bounds the usable item numbers. With value 2, items 0 and 1 are measured
        // and item 2 gives a zero box. Item -1 is zeroed only when the value is below 0.
        if (anim.getCellValue(anim.getCellIndex(animId, direction)) <= itemFlag) {
            for (int i = 0; i < 4; ++i) {
                boundsOut[i] = 0;
            }

        } else {
            if (itemFlag != -1) {
                // computeBox returns left, top, width and height. These are converted to edges
                // below.
                anim.computeBox(animId, direction, itemFlag, boundsOut, anchor);
                int left = boundsOut[0];
                int top = boundsOut[1];
                int width = boundsOut[2];
                int height = boundsOut[3];
                frameFlags = anim.getFlags(animId, direction);
                int frameXOffset = anim.getOffsetX(animId, direction);
                int frameYOffset = anim.getOffsetY(animId, direction);
                // The frame's own offset is mirrored with the unit, so a flipped unit places the
                // item on the other side.
                if (this.hasFlag(1)) {
                    frameXOffset = -frameXOffset;
                }

                if (this.hasFlag(2)) {
                    frameYOffset = -frameYOffset;
                }

                // Rotated item: turn the box a quarter turn
                if ((frameFlags & 4) != 0) {
                    // Edges (l, t, r, b) become (-b, l, -t, r). With left 2, top 3, width 4,
                    // height 5, that is x from -8 to -3 and y from 2 to 6.
                    boundsOut[0] = left;
                    boundsOut[2] = left + width;
                    boundsOut[1] = top;
                    boundsOut[3] = top + height;
                    int bottom = boundsOut[3];
                    boundsOut[3] = boundsOut[2];
                    boundsOut[2] = -boundsOut[1];
                    boundsOut[1] = boundsOut[0];
                    boundsOut[0] = -bottom;
                    if (this.hasFlag(1)) {
                        int oldLeft = boundsOut[0];
                        // The left terms cancel, so this is the same negate-and-swap as
                        // getNeighbours: -8..-3 becomes 3..8.
                        boundsOut[0] = -(boundsOut[2] - left) - left;
                        boundsOut[2] = -(oldLeft - left) - left;
                    }

                    if (this.hasFlag(2)) {
                        int oldTop = boundsOut[1];
                        boundsOut[1] = -(boundsOut[3] - top) - top;
                        boundsOut[3] = -(oldTop - top) - top;
                    }

                    boundsOut[0] += frameXOffset;
                    boundsOut[2] += frameXOffset;
                    boundsOut[1] += frameYOffset;
                    boundsOut[3] += frameYOffset;
                } else {
                    // Unrotated items simply add width and height to the corner and apply the
                    // offset.
                    boundsOut[0] = left + frameXOffset;
                    boundsOut[2] = left + width + frameXOffset;
                    boundsOut[1] = top + frameYOffset;
                    boundsOut[3] = top + height + frameYOffset;
                }
            } else {
                // For item -1, computeBoxAt fills the whole-frame box directly in edge form.
                anim.computeBoxAt(boundsOut, animId, direction, anchor);
            }
        }
    }

    // Moves the unit down in 11-pixel grid steps until it stands on a solid tile, then stops vertical motion
    public final void snapToGrid() {
        // Refreshes bounds first, because the search starts from the current bottom edge.
        this.getNeighbours();
        int centerX = this.bounds[0] + this.bounds[2] >> 1;
        int baseY;

        // Starts one pixel below the bottom and steps a tile at a time until a high-priority tile
        // or the map height is reached.
        for (baseY = this.bounds[3] + 1; baseY < GameWorld.mapHeight && !LineMath.isHighPriority(toGridIndex(centerX, baseY)); baseY += 11) {
        }

        // Places the bottom edge on the last pixel above the found tile row. With posY and bottom
        // both 100 and the tile at 101, row 9 starts at 99, so posY becomes 98.
        int newPosY = this.posY - this.bounds[3] + baseY / 11 * 11 - 1;
        this.setPosition(this.posX, newPosY);

        this.offsetY = 0;
        this.moveDY = 0;
    }

    public static int toGridIndex(int sx, int sy) {
        // Pixel to tile with 11-pixel tiles; for example, (25, 100) reads tile (2, 9).
        return GameWorld.getTile(sx / 11, sy / 11);
    }

    // Checks the tile just below or above the unit, depending on the direction
    private boolean hasRoomAhead() {
        // Uses the current bounds, so getNeighbours must have run since the last move.
        if (direction >= 0) {
            if (this.moveDY < 0) {
                return false;
            } else {
                // Tests column posX one pixel below the box. A unit moving upward (negative
                // moveDY) never gets here.
                return MathHelper.isWithinRange(this.posX, this.bounds[3] + 1);
            }
        } else {
            if (this.moveDY > 0) {
                return false;
            } else {
                return MathHelper.isWithinRange(this.posX, this.bounds[1] - 1);
            }
        }
    }

    // Moves the camera towards the target, keeping nearby active enemies in view
    private void updateTargeting(Unit target, int p2) {

        if (target == GameWorld.cameraTarget) {
            // Camera mode passed to setCamera, unless the forced case near the end replaces it.
            int mode = p2;

            Unit focus = GameWorld.cameraTarget;
            if (GameWorld.camera != null) {
                boolean facingRight = focus.isFacingRight();
                int baseX;
                int offset;
                if (focus.frameStep == 27) {
                    baseX = focus.posX;
                    // Frame step 27 centres the focus. Other steps keep it 40% or 60% across; with
                    // a 240-wide screen, 2/5 is 96 and 3/5 is 144.
                    offset = ByteIO.getWidth() >> 1;
                } else {
                    baseX = focus.posX;
                    offset = facingRight ? ScreenLayout.menuBottom : ScreenLayout.menuTop;
                }

                // The camera's left edge is placed offset pixels to the left of the focus.
                int newCamX = baseX - offset;
                int newCamY;
                // Step 40 places the focus a quarter of the screen below the top, other steps
                // three quarters. With height 320 that is 80 or 240.
                if (focus.frameStep == 40) {
                    newCamY = focus.posY - ByteIO.getHeight() / 4;
                } else {
                    newCamY = focus.posY - ByteIO.getHeight() * 3 / 4;
                }

                int speed;
                // While the focus moves horizontally, speed comes from CreatureAi.addCapped with
                // step 1, or 3 for fast motion or a pending bonusFlag. A still focus uses 12.
                if (GameWorld.lastCameraX != focus.posX) {
                    int step = 1;
                    if (Math.abs(focus.moveDX) > 2048 || bonusFlag) {
                        step = 3;
                    }

                    speed = CreatureAi.addCapped(step);
                } else {
                    speed = 12;
                }

                // Frame 524288 keeps the facing-based position. Otherwise step 17 centres the
                // focus and step 206 places it by the player's horizontal speed.
                switch (focus.currentFrame) {
                    case 524288:
                        break;
                    default:
                        switch (focus.frameStep) {
                            case 17:
                                newCamX = focus.posX - (ByteIO.getWidth() >> 1);
                                break;
                            case 206:
                                // A player moving left keeps the focus 3/5 across, otherwise 2/5;
                                // on a 240-wide screen that is 144 or 96.
                                newCamX = focus.posX - (playerUnit.moveDX < 0 ? ByteIO.getWidth() * 3 / 5 : (ByteIO.getWidth() << 1) / 5);
                                break;
                            default:
                                break;
                        }
                        break;
                }

                // Cleared here, so a request lasts only one camera update.
                bonusFlag = false;
                Unit nearLeft = null;
                Unit farLeft = null;
                Unit nearRight = null;
                Unit farRight = null;
                int[] view;
                (view = scratchBounds)[0] = GameWorld.viewLeft;
                view[1] = GameWorld.viewTop;
                view[2] = GameWorld.viewLeft + ScreenLayout.screenWidth;
                view[3] = GameWorld.viewTop + ScreenLayout.screenHeight;
                int[] wanted;
                (wanted = lastPerLayer)[0] = newCamX;
                wanted[1] = newCamY;
                wanted[2] = newCamX + ScreenLayout.screenWidth;
                wanted[3] = newCamY + ScreenLayout.screenHeight;

                Unit other;
                for (int i = 0; i < activeSprites2.length && (other = activeSprites2[i]) != null; ++i) {
                    // Only type 11 and type 56 units in combat can pull the camera.
                    if ((other.type == 11 || other.type == 56) && other.isInCombat()) {
                        // Refreshes the enemy's box before the overlap tests.
                        other.getNeighbours();
                        // The wanted rectangle is re-anchored for each enemy, by that enemy's side
                        // of the player, before it is tested.
                        if (other.posX < playerUnit.posX) {
                            wanted[0] = focus.posX - ByteIO.getWidth() * 3 / 5;
                        } else {
                            wanted[0] = focus.posX - (ByteIO.getWidth() << 1) / 5;
                        }

                        wanted[2] = wanted[0] + ScreenLayout.screenWidth;
                        boolean inView = MathHelper.rectsOverlap(view, other.bounds);
                        boolean inWanted = MathHelper.rectsOverlap(wanted, other.bounds);
                        // Counted when it overlaps either view and lies within 55 pixels
                        // vertically of the focus; type 56 skips the height test.
                        if ((inView || inWanted) && (Math.abs(other.posY - focus.posY) < 55 || other.type == 56)) {
                            if (other.posX > focus.posX) {
                                // Near units have the edge closest to the focus and far units the
                                // edge furthest out: smallest left edge and largest right edge on
                                // the right side, the reverse on the left.
                                if (nearRight == null || nearRight.bounds[0] > other.bounds[0]) {
                                    nearRight = other;
                                }

                                if (farRight == null || farRight.bounds[2] < other.bounds[2]) {
                                    farRight = other;
                                }
                            } else {
                                if (nearLeft == null || nearLeft.bounds[2] < other.bounds[2]) {
                                    nearLeft = other;
                                }

                                if (farLeft == null || farLeft.bounds[0] > other.bounds[0]) {
                                    farLeft = other;
                                }
                            }
                        }
                    }
                }

                // Chosen is the far enemy only when just one side has enemies. It is null when
                // both sides or neither do.
                Unit chosen = farRight == null ? farLeft : farLeft == null ? farRight : null;
                if (nearRight != null && nearLeft != null) {
                    // Enemies on both sides: fit them into one screen if possible
                    if (nearRight.bounds[0] + 10 - (nearLeft.bounds[2] - 10) <= ScreenLayout.screenWidth) {
                        chosen = null;
                        // Both already visible: hold the current left edge.
                        if (MathHelper.rectsOverlap(view, nearRight.bounds) && MathHelper.rectsOverlap(view, nearLeft.bounds)) {
                            newCamX = GameWorld.viewLeft;
                        } else if (MathHelper.rectsOverlap(wanted, nearRight.bounds) && MathHelper.rectsOverlap(wanted, nearLeft.bounds)) {
                            speed = CreatureAi.addCapped(1);
                        } else {
                            int span = nearRight.bounds[2] - nearLeft.bounds[0];
                            // With at least 40 pixels to spare, the camera keeps a 20-pixel margin
                            // on the side the focus faces. Otherwise it centres between the inner
                            // edges.
                            if (ScreenLayout.screenWidth - span >= 40) {
                                newCamX = focus.isFacingLeft() ? nearLeft.bounds[0] - 20 : nearRight.bounds[2] + 20 - ScreenLayout.screenWidth;
                                speed = CreatureAi.addCapped(1);
                            } else {
                                newCamX = (nearRight.bounds[0] + nearLeft.bounds[2] >> 1) - ScreenLayout.halfScreenWidth;
                                speed = CreatureAi.addCapped(1);
                            }
                        }
                    } else {
                        // Too far apart: the side whose near enemy is closer to the focus wins,
                        // preferring that side's far enemy when one exists.
                        chosen = nearRight.distanceToEntity(focus) < nearLeft.distanceToEntity(focus) ? (farRight == null ? nearRight : farRight) : (farLeft == null ? nearLeft : farLeft);
                    }
                }

                if (chosen != null) {
                    // The focus sits 2/5 across with the enemy to its right, 3/5 with it to the
                    // left. An enemy within a quarter screen is centred instead.
                    int camX = chosen.posX > focus.posX ? focus.posX - (ByteIO.getWidth() << 1) / 5 : focus.posX - ByteIO.getWidth() * 3 / 5;
                    if (ByteIO.absOf(chosen.posX - focus.posX) < ByteIO.getWidth() >> 2) {
                        camX = chosen.posX - ScreenLayout.halfScreenWidth;
                    }

                    if (chosen.type == 55) {
                        camX = chosen.posX - ScreenLayout.halfScreenWidth;
                    }

                    newCamX = camX;
                    speed = CreatureAi.addCapped(1);
                }

                // Remembered so the next call can tell whether the focus moved horizontally.
                GameWorld.lastCameraX = focus.posX;
                // Frame 524288 combined with forceLayer overrides the caller's mode with 3.
                if (focus.currentFrame == 524288 && forceLayer) {
                    GameWorld.setCamera(newCamX, newCamY, speed, 3, 0);
                    return;
                }
                GameWorld.setCamera(newCamX, newCamY, speed, mode, 0);
            }
        } else {
            if (GameWorld.camera != null) {
                if (target == GameWorld.cameraTarget) {
                    this.posX = target.posX - (target.hasFlag(1) ? ByteIO.getWidth() * 3 / 5 : (ByteIO.getWidth() << 1) / 5);
                } else {
                    this.posX = target.posX - ByteIO.getWidth() * 3 / 5;
                }

                // This path stores the camera origin in this unit's own position before passing it
                // to setCamera.
                this.posY = target.posY - ByteIO.getHeight() * 3 / 4;
                int speed;
                // While the target moves, speed ramps up by one per call through the shared
                // cameraStep, capped at 20. A still target uses 12.
                if (GameWorld.lastCameraX != target.posX) {
                    if (GameWorld.cameraStep < 20) {
                        speed = ++GameWorld.cameraStep;
                    } else {
                        speed = 20;
                    }
                } else {
                    speed = 12;
                }

                if (target.moveDX == 0 && target == GameWorld.cameraTarget) {
                    speed = 0;
                }

                // Records the target's x for the next movement test, then moves the camera with
                // the caller's mode.
                GameWorld.lastCameraX = target.posX;
                GameWorld.setCamera(this.posX, this.posY, speed, p2, 0);
            }
        }
    }
}
