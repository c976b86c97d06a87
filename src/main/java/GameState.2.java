import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/** Game state helpers: actor state save and restore, asset slot and sound
 *  stream management, music playback, item lists and title drawing. */
public final class GameState extends MathUtil implements Updatable, MenuLayout, HudLayout, Drawable, SlotTable, ScreenConstants, LayoutTable {
    /*#region Data*/

    static final int[] gridSizes = new int[] {
        2,
        2,
        2,
        2,
        2,
        2,
        2
    };

    public static int pendingState = -1;
    public static int pendingAction = -1;
    public static final int[] dirKeys = new int[] {
        30,
        1,
        31,
        32,
        0
    };

    public static final int[] entrySequence = new int[] {
        46, 8, 45, 0, 55, 56, 2, 54, 0, 55, 44, 6, 140, 0, 55, 7, 43, 0, 55, 2, 41, 40, 0,
        55, 9, 53, 0, 42
    };

    public static final int[] shortEntrySequence = new int[] {
        24, 22, 21, 20, 23, 25, 57, 52, 6, 140, 0, 55
    };

    static byte[][] tileTable = {
        {
            1,
            0,
            5
        },
        {
            1,
            1,
            5
        },
        {
            10,
            0,
            14
        },
        {
            10,
            0,
            14
        },
        {
            10,
            1,
            14
        },
        {
            15,
            0,
            18
        },
        {
            15,
            0,
            18
        }
    };

    public static int lives;

    public static int modeReady = 1;

    public static int modeRunning = 2;

    public static int menuMode;

    public static int mapWidth;

    public static int elapsedTicks;

    public static int frameCounter;

    public static byte[] levelTimes;

    public static Graphics screenGraphics;

    public static boolean savedDirty = false;

    public static boolean toggleFlag;

    public static SpriteFrames[] panels;

    public static int stageCounter;

    /** Index of the current level, used as the row into tileTable and gridSizes. */
    public static int levelIndex;

    public static int[] stageValues;

    /** Per-slot load flags: bit 0 load, bit 1 unload, bit 2 keep, higher bits load options. */
    static byte[] slotFlags;

    public static int[] rowTable;

    public static int[] columnTable;

    public static int[] cellTable;

    public static int selectionValue;

    public static int focusIndex;

    public static boolean needsRedraw;

    public static boolean soundOn;

    public static boolean waitFlag;

    public static boolean readyFlag;

    public static boolean optionFlag;

    public static Actor focusEntity;

    public static SpriteFrames[] sprites2;

    public static boolean dirty;

    /*#endregion*/

    /*#region Core Methods*/

    /** Releases the item kind table. */
    private static void clearData() {
        itemKindTable = null;
    }

    public static void playCurrent() {
        if (panels[1] != null) {
            panels[1].setVariant(tileTable[levelIndex][modeReady]);
        }
    }

    public static void replayCurrent() {
        panels[1].setVariant(tileTable[levelIndex][modeReady]);
    }

    public static void restartCurrent() {
        panels[1].setVariant(tileTable[levelIndex][modeReady]);
    }

    /** Loads panel 1 and the item kind table for the current level. */
    private static void loadTrack() throws Exception {
        // tileTable columns: index lives selects the sprite, column 1 (modeReady) the variant, and
        // column 2 (modeRunning) the item kind resource.
        panels[1] = createSprite(tileTable[levelIndex][lives], 7, false, false, false);
        panels[1].setVariant(tileTable[levelIndex][modeReady]);
        // Buffer 3 is sized to 50 before panel 1 is attached to it.
        SpriteFrames.setBufferSize(3, 50);
        panels[1].useBuffer(3);
        itemKindTable = MathUtil.loadResource(tileTable[levelIndex][modeRunning]);
        runGc();
    }

    /** Releases the panels and the screen graphics. */
    private static void releaseAll() {
        // All panels and the graphics reference are dropped before the GC runs, so their memory
        // can be reclaimed.
        panels[1] = null;
        panels[2] = null;
        panels[3] = null;
        panels[4] = null;
        panels[0] = null;
        screenGraphics = null;
        Animator.clear(0, true);
        runGc();
    }

    private static void reset() {
        runGc();
    }
    /*#endregion*/

    /*#region Entity Save/Restore*/

    /** Six-byte records holding an actor id and its state flags. */
    public static byte[] recordBuffer;

    /** Number of records written to recordBuffer. */
    public static int cursor;

    static void clearRecords() {
        for (int i = 0; i < GameState.recordBuffer.length; i++) {
            GameState.recordBuffer[i] = 0;
        }
        GameState.cursor = 0;
    }

    /** Buffer holding the serialized actor state. */
    public static byte[] audioBuffer;

    /** Current read or write offset within audioBuffer. */
    public static int bufferPos;

    static void clearAudioBuffer() {
        for (int i = 0; i < GameState.audioBuffer.length; i++) {
            GameState.audioBuffer[i] = 0;
        }
        // After clearing, entity data starts at offset 215 instead of 0.
        GameState.bufferPos = 215;
    }

    /** Serializes an entity's runtime state into the save buffer. */
    public static void saveEntity(Actor actor) {
        if (actor.hasStateFlag(8192) || actor.hasStateFlag(2097152) || actor == focusEntity) {
            return;
        }
        // The bits of classMasks choose which sections are written, in this fixed order: position
        // (2), flags (16), motion (4), counters (8), animation (64), action (32), dead byte (128).
        // loadEntity reads the sections in the same order, so adding or moving a section means
        // changing both methods and getEntitySize.
        short flags = Drawable.classMasks[actor.actorType];
        if ((flags & 2) != 0) {
            // Position is cut to a short, so only values from -32768 to 32767 survive a save and
            // load.
            MathUtil.writeShort(GameState.audioBuffer, GameState.bufferPos, (short) actor.posX);
            GameState.bufferPos += 2;
            MathUtil.writeShort(GameState.audioBuffer, GameState.bufferPos, (short) actor.posY);
            GameState.bufferPos += 2;
        }
        if ((flags & 16) != 0) {
            MathUtil.writeInt(GameState.audioBuffer, GameState.bufferPos, actor.stateFlags);
            GameState.bufferPos += 4;
            MathUtil.writeInt(GameState.audioBuffer, GameState.bufferPos, actor.renderFlags);
            GameState.bufferPos += 4;
        }
        if ((flags & 4) != 0) {
            // Motion values are stored shifted right by 8 and restored shifted left by 8, so the
            // low 8 bits are lost. For example, velocityX 4660 is stored as 18 and read back as
            // 4608.
            MathUtil.writeShort(GameState.audioBuffer, GameState.bufferPos, (short) (actor.velocityX >> 8));
            GameState.bufferPos += 2;
            MathUtil.writeShort(GameState.audioBuffer, GameState.bufferPos, (short) (actor.velocityY >> 8));
            GameState.bufferPos += 2;
            MathUtil.writeShort(GameState.audioBuffer, GameState.bufferPos, (short) (actor.accelX >> 8));
            GameState.bufferPos += 2;
            MathUtil.writeShort(GameState.audioBuffer, GameState.bufferPos, (short) (actor.accelY >> 8));
            GameState.bufferPos += 2;
        }
        if ((flags & 8) != 0) {
            if (actor.counters != null) {
                for (int i = 0; i < actor.counters.length; i++) {
                    MathUtil.writeInt(GameState.audioBuffer, GameState.bufferPos, actor.counters[i]);
                    GameState.bufferPos += 4;
                }
            }
        }
        if ((flags & 64) != 0) {
            MathUtil.writeShort(GameState.audioBuffer, GameState.bufferPos, (short) actor.getFrameIndex());
            GameState.bufferPos += 2;
            MathUtil.writeShort(GameState.audioBuffer, GameState.bufferPos, (short) actor.animator.currentFrame);
            GameState.bufferPos += 2;
            MathUtil.writeInt(GameState.audioBuffer, GameState.bufferPos, actor.animCode);
            GameState.bufferPos += 4;
        }
        if ((flags & 32) != 0) {
            MathUtil.writeShort(GameState.audioBuffer, GameState.bufferPos, (short) actor.actionId);
            GameState.bufferPos += 2;
            MathUtil.writeShort(GameState.audioBuffer, GameState.bufferPos, (short) actor.actionState);
            GameState.bufferPos += 2;
            MathUtil.writeInt(GameState.audioBuffer, GameState.bufferPos, (short) actor.actionTimer);
            GameState.bufferPos += 4;
            MathUtil.writeInt(GameState.audioBuffer, GameState.bufferPos, (short) actor.actionCounter);
            GameState.bufferPos += 4;
        }
        if ((flags & 128) != 0) {
            GameState.audioBuffer[GameState.bufferPos++] = (byte) (actor.isDead() ? 1 : 0);
        }
    }

    /** Returns the byte size of an entity's serialized form.
     *  param type entity type; */
    private static int getEntitySize(int type) {
        // The size is the sum of the selected sections, so the order of the tests does not matter.
        // For example, a mask of 2|16|128 gives 4 + 8 + 1 = 13 bytes.
        int size = 0;
        short flags = Drawable.classMasks[type];
        if ((flags & 2) != 0) {
            size += 4;
        }
        if ((flags & 16) != 0) {
            size += 8;
        }
        if ((flags & 32) != 0) {
            // The action section is 2 + 2 + 4 + 4 = 12 bytes: id, state, timer and counter.
            size += 12;
        }
        if ((flags & 4) != 0) {
            size += 8;
        }
        if ((flags & 8) != 0) {
            // The counter section counts getTileValue(type, 16) ints, while saveEntity writes
            // actor.counters.length ints. The two must agree for offsets to line up.
            if (TileUtil.getTileValue(type, 16) > 0) {
                size += TileUtil.getTileValue(type, 16) * 4;
            }
        }
        if ((flags & 64) != 0) {
            size += 8;
        }
        if ((flags & 128) != 0) {
            size += 1;
        }
        return size;
    }
    /*#endregion*/

    /** Restores an entity's runtime state from the save buffer. */
    private static void loadEntity(Actor actor) {
        if (actor.hasStateFlag(8192) || actor == focusEntity) {
            return;
        }
        short flags = Drawable.classMasks[actor.actorType];
        if ((flags & 2) != 0) {
            actor.setPosX(MathUtil.readShort(GameState.audioBuffer, GameState.bufferPos));
            GameState.bufferPos += 2;
            actor.setPosY(MathUtil.readShort(GameState.audioBuffer, GameState.bufferPos));
            GameState.bufferPos += 2;
        } else {
            actor.setPosX(actor.spawnParams[1]);
            actor.setPosY(actor.spawnParams[2]);
        }
        if ((flags & 16) != 0) {
            actor.stateFlags = MathUtil.readInt(GameState.audioBuffer, GameState.bufferPos);
            GameState.bufferPos += 4;
            actor.renderFlags = MathUtil.readInt(GameState.audioBuffer, GameState.bufferPos);
            GameState.bufferPos += 4;
        } else {
            // Bits 0x8000, 0x200 and 0x100 of the live stateFlags are kept when the flags are
            // reset to the spawn value.
            int k = actor.stateFlags & 0x8300;
            actor.stateFlags = actor.spawnParams[4];
            actor.stateFlags |= k;
            actor.renderFlags = actor.spawnParams[5];
        }
        if ((flags & 4) != 0) {
            actor.velocityX = MathUtil.readShort(GameState.audioBuffer, GameState.bufferPos) << 8;
            GameState.bufferPos += 2;
            actor.velocityY = MathUtil.readShort(GameState.audioBuffer, GameState.bufferPos) << 8;
            GameState.bufferPos += 2;
            actor.accelX = MathUtil.readShort(GameState.audioBuffer, GameState.bufferPos) << 8;
            GameState.bufferPos += 2;
            actor.accelY = MathUtil.readShort(GameState.audioBuffer, GameState.bufferPos) << 8;
            GameState.bufferPos += 2;
        } else {
            actor.resetMotion();
        }
        if ((flags & 8) != 0) {
            if (actor.counters != null) {
                for (int i = 0; i < actor.counters.length; i++) {
                    actor.counters[i] = MathUtil.readInt(GameState.audioBuffer, GameState.bufferPos);
                    GameState.bufferPos += 4;
                }
            }
        }
        if ((flags & 64) != 0) {
            short logicPage = MathUtil.readShort(GameState.audioBuffer, GameState.bufferPos);
            GameState.bufferPos += 2;
            short renderPage = MathUtil.readShort(GameState.audioBuffer, GameState.bufferPos);
            GameState.bufferPos += 2;
            int renderFlags = MathUtil.readInt(GameState.audioBuffer, GameState.bufferPos);
            GameState.bufferPos += 4;
            // A stored animation code is split into its high 16 bits and its low 16 bits before it
            // is passed to playAnimation.
            int highBits = renderFlags & 0xffff0000;
            int spriteType = renderFlags & 0xffff;
            if (renderFlags != -86065491) {
                actor.animCode = renderFlags;
                actor.clearStateFlag(4194304);
                actor.playAnimation(logicPage, highBits, spriteType);
                actor.animator.setCurrentFrame(renderPage);
            } else {
                actor.animCode = renderFlags;
                actor.setStateFlag(4194304);
                actor.setAnimation(logicPage);
                actor.animator.setCurrentFrame(renderPage);
            }
        } else {
            if (actor.animator != null) {
                actor.setAnimation(actor.spawnParams[3]);
            }
            actor.animCode = -86065491;
        }
        // The action fields are zeroed first, so an actor without an action section ends with all
        // four at 0.
        actor.actionId = 0;
        actor.actionState = 0;
        actor.actionTimer = 0;
        actor.actionCounter = 0;
        if ((flags & 32) != 0) {
            short aId = MathUtil.readShort(GameState.audioBuffer, GameState.bufferPos);
            GameState.bufferPos += 2;
            short aState = MathUtil.readShort(GameState.audioBuffer, GameState.bufferPos);
            GameState.bufferPos += 2;
            int agv = MathUtil.readInt(GameState.audioBuffer, GameState.bufferPos);
            GameState.bufferPos += 4;
            int ahv = MathUtil.readInt(GameState.audioBuffer, GameState.bufferPos);
            GameState.bufferPos += 4;
            // All four action values are read before this test, so the offset moves on even for
            // dead actors, which keeps the following records aligned.
            if (!actor.hasStateFlag(4096)) {
                actor.setAction(aId, aState);
                actor.actionTimer = agv;
                actor.actionCounter = ahv;
            }
        }
        if ((flags & 128) != 0) {
            byte isDead = GameState.audioBuffer[GameState.bufferPos++];
            if (isDead != 0) {
                actor.setStateFlag(4096);
            }
        }
        // The -2 action runs only for actors that are not flagged dead (4096).
        if (!actor.hasStateFlag(4096)) {
            SpriteUpdater.performAction(actor, -2, 0, 0);
        }
    }

    /*#region Entity Records*/

    private static void appendRecord(byte[] data) {
        // cursor counts records, not bytes, so record n occupies bytes n*6 to n*6+5. For example,
        // cursor 2 writes at offset 12.
        System.arraycopy(data, 0, GameState.recordBuffer, GameState.cursor++ * 6, 6);
    }

    /** Appends a record of the actor's id and state flags. */
    public static void writeRecord(Actor actor) {
        byte[] data = new byte[6];
        MathUtil.writeShort(data, 0, (short) actor.actorId);
        // The (short) cast means the stored int holds only the low 16 bits of stateFlags,
        // sign-extended.
        MathUtil.writeInt(data, 2, (short) actor.stateFlags);
        appendRecord(data);
    }

    /** Restores the actor's state flags from its record. */
    private static void readRecord(Actor actor) {
        byte[] buffer = new byte[6];
        for (int i = 0; i < GameState.recordBuffer.length; i += 6) {
            // Only the first byte of each record is compared with actorId.
            if (GameState.recordBuffer[i + 0] == actor.actorId) {
                System.arraycopy(GameState.recordBuffer, i, buffer, 0, 6);
                break;
            }
        }
        // When no record matches, the buffer stays zero, so stateFlags becomes 0.
        actor.stateFlags = MathUtil.readInt(buffer, 2);
    }
    /*#endregion*/

    /*#region Helpers*/

    private static void initLabels() {
        if (sprites2[3] != null) {
            sprites2[3].setData(0, MathUtil.loadResource(0));
            sprites2[3].setData(1, MathUtil.loadResource(1));
            sprites2[3].setData(2, MathUtil.loadResource(2));
            sprites2[3].setData(3, MathUtil.loadResource(3));
        }
        if (sprites2[53] != null) {
            sprites2[53].setData(0, MathUtil.loadResource(4));
            sprites2[53].setData(1, MathUtil.loadResource(5));
        }
    }

    private static boolean containsByte(int value, byte[] array) {
        for (int i = 0; i < array.length; i++) {
            if (value == array[i]) {
                return true;
            }
        }
        return false;
    }

    private static int countActiveSlots() {
        int count = 0;
        for (int i = 0; i < 78; i++) {
            // Only slots with a pending load (bit 0) are counted.
            if ((GameState.slotFlags[i] & 1) != 0) {
                count++;
            }
        }
        return count;
    }
    /*#endregion*/
    /*#region Slot Management*/

    private static void allocateSlots() {
        GameState.slotFlags = new byte[78];
        GameState.glyphWidths = new short[78];
    }

    /** Processes queued slots; returns true while a slot is still pending. */
    private static boolean hasPendingLoads() {
        // loadSlot returns false after a load, so each call performs at most one load but any
        // number of unloads. The method returns true while another pending slot remains.
        int slot = findNextSlot(0);
        boolean stop = slot == -1;
        while (!stop) {
            boolean loaded = loadSlot(slot);
            slot = findNextSlot(slot + 1);
            stop = !(loaded && slot != -1);
        }
        if (slot < 0) {
            return false;
        }
        return true;
    }

    /** Loads all queued asset slots into memory. */
    private static void loadPending() {
        int slot = findNextSlot(0);
        while (slot != -1) {
            loadSlot(slot);
            slot = findNextSlot(slot + 1);
        }
    }

    /** Loads or unloads a single asset slot.
     *  Returns true if the slot operation should continue. */
    private static boolean loadSlot(int slot) {
        boolean done = false;
        // Slot 2 is never loaded or unloaded here. It returns false, which also ends the loop in
        // hasPendingLoads.
        if (slot == 2) {
            return false;
        }
        if ((GameState.slotFlags[slot] & 0b0000_0001) != 0) {
            if (sprites2[slot] == null) {
                boolean flag1 = (GameState.slotFlags[slot] & 0b0000_1000) != 0;
                boolean flag2 = (GameState.slotFlags[slot] & 0b0001_0000) != 0;
                boolean flag3 = (GameState.slotFlags[slot] & 0b0010_0000) != 0;
                // Slot 3 and the slots listed in pieceCounts always ignore option bits 3 to 5.
                if (slot == 3) {
                    flag1 = false;
                    flag2 = false;
                    flag3 = false;
                }
                if (isSlotProtected(slot)) {
                    flag1 = false;
                    flag2 = false;
                    flag3 = false;
                }
                sprites2[slot] = createSprite(slot, GameState.glyphWidths[slot], flag1, flag2, flag3);
                // Only the load, unload and keep bits are cleared. The option bits stay so that
                // updateSlot can compare them on a later request.
                GameState.slotFlags[slot] &= ~0b0000_0111;
                if (slot == 3) {
                    SpriteFrames.setBufferSize(1, 200);
                    sprites2[3].useBuffer(1);
                }
                if (isSlotProtected(slot)) {
                    sprites2[slot].useBuffer(2);
                }
            }
        } else if ((GameState.slotFlags[slot] & 0b0000_0010) != 0) {
            // glyphWidths holds the requested bank mask, and 65535 means every bank, so the whole
            // sprite is released and its flags are cleared. Any other mask drops only banks that
            // are both loaded and requested.
            if ((GameState.glyphWidths[slot] & 0xffff) == 65535) {
                sprites2[slot].release();
                sprites2[slot] = null;
                GameState.slotFlags[slot] = 0;
            } else {
                int oldBanks = getSlotMask(slot);
                for (int bank = 0; bank < 16; bank++) {
                    if ((oldBanks & GameState.glyphWidths[slot] & 1 << bank) != 0) {
                        sprites2[slot].setBank(bank, -1);
                    }
                }
                GameState.slotFlags[slot] &= ~0b0000_0010;
            }
            GameState.glyphWidths[slot] = 0;
            done = true;
        } else if ((GameState.slotFlags[slot] & 0b0000_0100) != 0) {
            done = true;
        }
        // This runs after every slot operation, whether or not the slot loaded.
        if (sprites2[12] != null) {
            if (gridSizes[levelIndex] == 2) {
                sprites2[12].setPaletteEntry(0, 153);
            }
        }
        return done;
    }
    /*#endregion*/

    /*#region Slot Memory*/

    private static void unloadUnused() {
        // Only slots 0 to 72 are covered. Slot 2, and slots with the keep bit (4) or bit 6 set,
        // are left alone.
        for (int i = 0; i < 73; i++) {
            if (i == 2) {
                continue;
            }
            if ((GameState.slotFlags[i] & (0b0000_0100 | 0b0100_0000)) != 0) {
                continue;
            }
            updateSlot(i, 65535, 1, 0);
        }
    }
    /*#endregion*/

    /*#region Slot State*/

    private static void setSlotFlags(int slot, int banks, int loadFlags) {
        updateSlot(slot, banks, 0, loadFlags);
    }

    private static void updateSlot(int slot, int banks, int op, int loadFlags) {
        if (op == 0) {
            // A load request is dropped only when the sprite exists, every requested bank is
            // loaded and every option bit is already set. For example, loaded 0b0011 with request
            // 0b0001 gives ~0b0011 & 0b0001 = 0, so nothing changes.
            boolean banksChanged = ((~getSlotMask(slot)) & banks) != 0;
            boolean loadFlagsChanged = ((~(GameState.slotFlags[slot] & ~0b0000_0111)) & loadFlags) != 0;
            if (sprites2[slot] != null && !banksChanged && !loadFlagsChanged) {
                return;
            }
        } else if (op == 1) {
            // An unload cancels a pending load. If nothing is loaded, there is nothing to queue.
            if ((GameState.slotFlags[slot] & 0b0000_0001) != 0) {
                GameState.slotFlags[slot] = 0b0000_0000;
            }
            if (sprites2[slot] == null) {
                return;
            }
        }
        // The op becomes bit 0 (load) or bit 1 (unload), so loadFlags must not use bits 0 to 2.
        // For example, op 1 with loadFlags 0 stores 0b010.
        GameState.slotFlags[slot] = (byte) ((1 << op) | loadFlags);
        GameState.glyphWidths[slot] = (short) banks;
    }

    /** Returns the first slot from fromSlot on with a pending load or unload,
     *  or -1 if there is none. */
    private static int findNextSlot(int fromSlot) {
        for (int i = fromSlot; i < 78; i++) {
            if ((GameState.slotFlags[i] & 0b0000_0011) != 0) {
                return i;
            }
        }
        return -1;
    }

    /** Returns the bitmask of banks currently loaded for the given slot,
     *  including extended banks when flag 0x20 is set. */
    private static int getSlotMask(int slot) {
        if (sprites2[slot] == null) {
            return 0;
        }
        int bitmask = 0;
        for (int i = 0; i < 16; i++) {
            // && binds tighter than ||, so extended banks count only when option bit 0x20 is set.
            if (sprites2[slot].isBankLoaded(i) || (GameState.slotFlags[slot] & 0x20) != 0
                    && sprites2[slot].isBankExtended(i)) {
                bitmask |= 1 << i;
            }
        }
        return bitmask;
    }

    /** Returns true if the slot is listed in ScreenConstants.pieceCounts. */
    private static boolean isSlotProtected(int slot) {
        for (int i = ScreenConstants.pieceCounts.length - 1; i >= 0; i--) {
            if (slot == ScreenConstants.pieceCounts[i]) {
                return true;
            }
        }
        return false;
    }
    /*#endregion*/

    /*#region Slot Links*/

    /** Applies the bank links recorded for the given slot; each entry holds
     *  the bank in its top six bits and the value in the low ten bits. */
    private static void applySlotLinks(int slot) {
        if (SpriteFrames.links[slot] != null) {
            for (int i = 0; i < SpriteFrames.links[slot].length; i++) {
                SpriteFrames sprite = SpriteFrames.linkTargets[slot][i];
                short data = SpriteFrames.links[slot][i];
                if (sprite != null && data != -1) {
                    // Example: data 0x0C05 gives bank 3 and value 5. Entries equal to -1 are
                    // skipped.
                    sprite.setBank(data >> 10, data & 0x3ff);
                }
            }
        }
    }
    /*#endregion*/

    /*#region Music Management*/

    /** Pending open and release flags per sound slot. */
    static byte[] soundFlags;

    private static void allocateSounds() {
        // Sound flags and streams share the same 24 slot indices.
        GameState.soundFlags = new byte[24];
        allocateStreams(24);
    }

    /** Processes queued sound slots; returns true while a slot is still pending. */
    private static boolean hasPendingSounds() {
        int slot = findNextSound(0);
        boolean stop = slot == -1;
        while (!stop) {
            boolean processed = processSound(slot);
            slot = findNextSound(slot + 1);
            stop = !(processed && slot != -1);
        }
        if (slot < 0) {
            return false;
        }
        return true;
    }

    /** Opens or releases the stream of one sound slot as requested. */
    private static boolean processSound(int slot) {
        boolean done = false;
        // The return value is true when there is nothing to do or after a release, and false after
        // an open. As a result, hasPendingSounds opens at most one stream per call.
        if (GameState.soundFlags[slot] == 0) {
            return true;
        }
        // Bits 0 and 2 request an open, and bits 1 and 3 request a release. Only bit 0 is cleared
        // after opening, so a slot with bit 2 stays marked while its stream is open.
        if ((GameState.soundFlags[slot] & 0b0000_0101) != 0) {
            if (isStreamOpen(slot)) {
                return true;
            }
            try {
                openStream(slot);
                GameState.soundFlags[slot] &= ~0b0000_0001;
            } catch (Exception e) {
            }
        } else if ((GameState.soundFlags[slot] & 0b0000_1010) != 0) {
            if (!isStreamOpen(slot)) {
                return true;
            }
            try {
                releaseStream(slot);
            } catch (Exception e) {
            }
            done = true;
        }
        return done;
    }

    private static void requestSound(int slot) {
        setSoundState(slot, 0);
    }

    private static void setSoundState(int slot, int op) {
        switch (op) {
            case 0: {
                // An open request for a stream that is already open is ignored.
                if (isStreamOpen(slot)) {
                    return;
                }
                break;
            }
            case 1: {
                if (isStreamOpen(slot)) {
                    // A close request (op 1) leaves an open stream alone when bit 2 is set.
                    if ((GameState.soundFlags[slot] & 0b0000_0100) == 4) {
                        return;
                    }
                }
                if (!isStreamOpen(slot)) {
                    // A close request for a stream that is not open just cancels any pending open.
                    if ((GameState.soundFlags[slot] & 0b0000_0101) != 0) {
                        GameState.soundFlags[slot] = 0;
                    }
                    return;
                }
                break;
            }
            case 3: {
                if (!isStreamOpen(slot)) {
                    if ((GameState.soundFlags[slot] & 0b0000_0101) != 0) {
                        GameState.soundFlags[slot] = 0;
                    }
                    return;
                }
                break;
            }
        }
        // The op replaces all earlier bits of the slot. For example, op 2 stores 0b0100 and op 3
        // stores 0b1000.
        GameState.soundFlags[slot] = (byte) (1 << op);
    }

    private static void setAndProcess(int slot, int op) {
        setSoundState(slot, op);
        processSound(slot);
    }

    private static int findNextSound(int fromSlot) {
        for (int i = fromSlot; i < 24; i++) {
            if (GameState.soundFlags[i] != 0) {
                return i;
            }
        }
        return -1;
    }

    private static int countActiveSounds() {
        int count = 0;
        for (int i = 0; i < 24; i++) {
            if ((GameState.soundFlags[i] & 1) != 0) {
                count++;
            }
        }
        return count;
    }
    /*#endregion*/

    /*#region Audio Streams*/

    /** Index of the currently playing background music track. -1 indicates
     *  none is scheduled. */
    public static int currentTrack;

    /** Loaded audio streams, indexed by track number. */
    static ByteArrayInputStream[] soundStreams;

    public static int[] frameCounts;

    private static void allocateStreams(int count) {
        GameState.currentTrack = -1;
        GameState.soundStreams = new ByteArrayInputStream[count];
        GameState.frameCounts = new int[count];
    }

    private static void releaseStream(int track) {
        GameState.soundStreams[track] = null;
        GameState.frameCounts[track] = -1;
    }

    private static void openStream(int track) {
        try {
            if (GameState.soundStreams[track] == null) {
                byte[] data = MathUtil.loadResource(track);
                // frameCounts takes the size reported for the last loaded resource. -1 marks a
                // stream that is not loaded.
                GameState.frameCounts[track] = MathUtil.lastResourceSize;
                GameState.soundStreams[track] = new ByteArrayInputStream(data);
            }
        } catch (Exception e) {
            GameState.soundStreams[track] = null;
            GameState.frameCounts[track] = -1;
        }
    }

    /** Returns true when the audio stream for the given track is loaded. */
    private static boolean isStreamOpen(int track) {
        if (GameState.soundStreams[track] != null) {
            return true;
        }
        return false;
    }
    /*#endregion*/

    /*#region BGM Playback*/

    /** Tracks above this index never interrupt music that is playing. */
    public static int bonusCount2;

    /** The platform's audio player instance. */
    public static Player bgmPlayer;

    private static boolean canPlay(int track) {
        if (GameState.bgmPlayer == null) {
            return true;
        }
        if (GameState.currentTrack < 0) {
            return true;
        }
        if (!isPlayerStarted()) {
            return true;
        }
        // While music is playing, a track does not interrupt it if its number is above
        // bonusCount2, if it is the same track, or if its priority value is larger. For example,
        // with the current priority at 2, priority 1 plays and priority 3 does not.
        if (track > GameState.bonusCount2 || track == GameState.currentTrack
                || TrackInfo.priorities[track] > TrackInfo.priorities[GameState.currentTrack]) {
            return false;
        }
        return true;
    }

    private static void playIfAllowed(int track) {
        if (!canPlay(track)) {
            return;
        }
        // The index is handed to PlaybackThread, and currentTrack is updated only when playback is
        // allowed.
        PlaybackThread.setPendingIndex(track);
        GameState.currentTrack = track;
    }

    /** Stops the player unless the current track index is 8 or above. */
    private static void flushPending() {
        if (GameState.currentTrack >= 8) {
            return;
        }
        PlaybackThread.stopPlayer();
    }

    public static String getMimeType(int type) {
        switch (type) {
            case 0: {
                return "audio/x-wav";
            }
            case 1: {
                return "audio/midi";
            }
            case 2: {
                return "audio/amr";
            }
            case 3: {
                return "audio/mpeg";
            }
        }
        // Unknown types give an empty string.
        return "";
    }

    /** Returns true when the BGM player is currently playing. */
    private static boolean isPlayerStarted() {
        if (GameState.bgmPlayer == null) {
            return false;
        }
        if (GameState.bgmPlayer.getState() == Player.STARTED) {
            return true;
        }
        return false;
    }
    /*#endregion*/

    /*#region Item Management*/

    /** Item list last passed to setPlaylist. */
    public static int[] itemIds;

    /** Working copy of the item list; hidden entries have the top bit set. */
    public static int[] itemCodes;

    /** Number of playlist entries in the current item playlist. */
    public static int heldFrames;

    /** Currently visible item index within the playlist. */
    public static int cursorIndex;

    public static int[] cursorSlots;

    public static int flashCounter;

    /** Maximum number of items shown in the selector at once. */
    public static int fadeLevel;

    /** Scroll offset within the playlist for paged display. */
    public static int flashLimit;

    /** Playlist setup for items */
    private static void setPlaylist(int slot, int[] items, int page) {
        // itemIds keeps the caller's array, while itemCodes receives a copy of the entries.
        // itemCodes must be at least items.length long.
        GameState.itemIds = items;
        GameState.heldFrames = items.length;
        for (int i = 0; i < heldFrames; i++) {
            GameState.itemCodes[i] = items[i];
        }
        setWindow(slot, page);
    }

    private static void setWindow(int slot, int page) {
        GameState.flashLimit = 0;
        GameState.fadeLevel = page;
        // A negative slot starts at entry 0, and a stored index past the list end also falls back
        // to 0. The window scrolls so that the cursor is the last visible row. For example, page 5
        // with cursor 7 gives flashLimit 3, showing rows 3 to 7.
        GameState.cursorIndex = slot < 0 ? 0 : GameState.cursorSlots[slot];
        if (GameState.cursorIndex > GameState.heldFrames) {
            GameState.cursorIndex = 0;
        }
        if (GameState.cursorIndex > GameState.fadeLevel - 1) {
            GameState.flashLimit = GameState.cursorIndex - (GameState.fadeLevel - 1);
        }
    }

    public static byte[] itemKindTable;

    static short[] glyphWidths;

    /** Hides an item in the playlist, compacting the list when it was used. */
    private static void removeItem(int item, boolean used) {
        boolean skip = false;
        for (int i = 0; i < heldFrames; i++) {
            if (GameState.itemCodes[i] == item) {
                // Setting the top bit hides the entry from navigation. When used is true, every
                // entry from the match onward takes the value of the next one, so itemCodes needs
                // one element past heldFrames.
                GameState.itemCodes[i] |= 0x80000000;
                if (used) {
                    skip = true;
                }
            }
            if (skip) {
                GameState.itemCodes[i] = GameState.itemCodes[i + 1];
            }
        }
        if (skip) {
            GameState.heldFrames--;
            if (GameState.cursorIndex > GameState.heldFrames) {
                GameState.cursorIndex = 0;
            }
            if (GameState.cursorIndex > GameState.fadeLevel - 1) {
                GameState.flashLimit = GameState.cursorIndex - (GameState.fadeLevel - 1);
            }
        }
    }

    /** Iterates through the playlist and replaces an item code. */
    private static void replaceItem(int oldItem, int newItem) {
        for (int i = 0; i < heldFrames; i++) {
            // Only the first matching entry is replaced.
            if (GameState.itemCodes[i] == oldItem) {
                GameState.itemCodes[i] = newItem;
                break;
            }
        }
    }

    /** Handles scrolling the visible list according to player input. */
    private static void handleNavigation() {
        int key = MathUtil.getKey();
        if (key == 1 || key == 8) {
            showInfo(19);
            GameState.flashCounter = GameState.cursorIndex;
            // Hidden entries are skipped, so at least one entry must be visible or this loop does
            // not end. Wrapping to the last entry scrolls to the final page. For example, 10
            // entries with fadeLevel 4 gives flashLimit 6.
            do {
                GameState.cursorIndex--;
                if (GameState.cursorIndex < GameState.flashLimit) {
                    GameState.flashLimit--;
                }
                if (GameState.cursorIndex < 0) {
                    GameState.cursorIndex = GameState.heldFrames - 1;
                    GameState.flashLimit = 0 > GameState.heldFrames - GameState.fadeLevel ? 0 : GameState.heldFrames - GameState.fadeLevel;
                }
            } while ((GameState.itemCodes[GameState.cursorIndex] & 0x80000000) == 0x80000000);
            GameState.needsRedraw = true;
            // flashCounter holds the index before the move, so dirty is set only when moving up
            // from the first entry.
            if (GameState.flashCounter == 0) {
                GameState.dirty = true;
            }
        }
        if (key == 2 || key == 14) {
            showInfo(19);
            GameState.flashCounter = GameState.cursorIndex;
            do {
                GameState.cursorIndex++;
                if (GameState.cursorIndex > GameState.flashLimit + GameState.fadeLevel - 1) {
                    GameState.flashLimit++;
                }
                if (GameState.cursorIndex == GameState.heldFrames) {
                    GameState.cursorIndex = 0;
                    GameState.flashLimit = 0;
                }
            } while ((GameState.itemCodes[GameState.cursorIndex] & 0x80000000) == 0x80000000);
            GameState.needsRedraw = true;
        }
    }
    /*#endregion*/

    /*#region Reusable UI*/

    /** Runs the focused menu action when activated, then clears the focus. */
    private static boolean handleMenuAction(boolean activate) {
        // Focus 0 does nothing. Focus is always cleared afterwards, and the method always returns
        // true.
        if (activate) {
            if (GameState.focusIndex == 4) {
                queueState(GameState.menuMode);
            } else if (GameState.focusIndex == 1) {
                resetFrame();
                queueState(4);
            } else if (GameState.focusIndex == 2) {
                GameState.soundOn = true;
                GameState.dirty = true;
            } else if (GameState.focusIndex == 3) {
                GameState.soundOn = false;
                GameState.dirty = true;
            }
        }
        GameState.focusIndex = 0;
        return true;
    }

    /*#endregion*/

    /*#region Screen*/

    /** Draws the upper-cased text for the given id as a title bar. */
    private static void drawTitle(int id) {
        sprites2[75].setVariant(0);
        String title = getText(id);
        // The title is drawn in upper case, and a 2-pixel bar is drawn at y 15 across the screen
        // width.
        String upper = title.toUpperCase();
        MathUtil.setColor(0x77d1ff);
        MathUtil.fillRect(0, 15, ScreenConstants.screenWidth, 2);
        sprites2[2].drawFrame(MathUtil.graphics, 4, 80, 15, 0);
        sprites2[75].drawString(MathUtil.graphics, upper, 80, 15, 3);
    }
    /*#endregion*/
}
