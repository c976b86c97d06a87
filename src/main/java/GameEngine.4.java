/*
 * Runs a staged loading sequence on a MIDP canvas. runLoadStep executes the step whose id sits in
 * levelIds at position speedScale, then moves to the next position unless the step left busy set,
 * and sets finished once progressTotal positions have run. Steps open and close resource archives,
 * read the save record, fill the shared layers array with sprites, and decide which sprites a
 * level needs; the rest are queued for release through setSlot and processSlots. Sprites are built
 * by createSprite and loadSprite, which use the hudCells table to override cache flags and bind
 * shared cache slots. All state lives in static fields, so several steps read what earlier ones
 * left behind, such as the archive an earlier step opened.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One shared instance is kept in the static instance field, and step 34 passes it to
 * DeviceUtil.init.
 */
public final class GameEngine extends Canvas implements LayoutBounds, ScreenSize, Runnable {

	public static int level;
	public static boolean isLoadingScreen;
	private static int loadState;
	private static byte[] tileData;
	public static int spriteWidth;
	/**
	 * Holds the background sprite id plus its palette flags shifted left by 8, or -1 when nothing
	 * is cached; for example, sprite 3 with flags 2 gives 3 + 512 = 515.
	 */
	private static int cachedSpriteKey;
	static int currentSpriteId;
	private static byte[] levelData;
	private static int[] frameOffsets;
	private static int[] frameLengths;
	private static String[] levelArchives;
	private static int[] slotSizes;
	private static byte[] byteBuffer;
	private static byte[] levelTable;
	// Ids of the loading steps, run one per call of runLoadStep()
	private static int[] levelIds;
	private static int nextScreen;
	/**
	 * Position in levelIds of the step to run next; runLoadStep advances it only after a step that
	 * does not leave busy set.
	 */
	private static int speedScale;
	/**
	 * Number of positions in levelIds to run; reaching it sets finished.
	 */
	private static int progressTotal;
	private static boolean finished;
	/**
	 * Set by steps 140 and 141 while they still have work, so the same step runs again on the next
	 * call.
	 */
	private static boolean busy;
	/**
	 * Counts how many extra calls a busy step has taken; it is reset to 0 whenever the position
	 * advances.
	 */
	private static int phaseCounterA;
	/**
	 * Request count taken on the first call of step 140 or 141.
	 */
	private static int bonusDivisor;
	private static int resumeIndex;
	public static Image logoImage;
	private static Graphics gameGraphics;
	private static byte[] resourceFlags;
	/**
	 * One entry per sprite id from 0 to 98; step 53 sets an entry to 1 when the level uses that
	 * sprite and it still has to be loaded.
	 */
	private static int[] neededSprites;
	private static byte[] levelData2;
	private static int[] slotOrder;
	private static int[] defaultValues;
	private static int[] slotStates;
	private static int[] actorIds;
	public static byte[] saveData;
	private static byte[] blockFlagsC;
	private static byte[] blockFlagsA;
	private static byte[] animData;
	public static int currentPlayer;
	private static boolean vibration;
	private static boolean fastMode;
	private static boolean checkedSave;
	private static int difficulty;
	private static boolean bonusUnlocked2;
	public static byte[] cutsceneData;
	private static short[][][] moduleTables;
	private static short[][][] frameTables;
	private static Sprite[] coreSprites;
	private static boolean audioEnabled;
	private static boolean bonusUnlocked;
	private static boolean hasKeyC;
	static int cursorX;
	static int cursorY;
	public static boolean repaintNeeded;
	private static short[][] bonusTableA;
	private static short[][] bonusTableB;
	public static boolean dirty2;
	private static Animation currentActor;
	private static byte lastButton;
	private static boolean pausePending;
	private static boolean resumePending;
	public static int menuIndex;
	private static int[] fixedSlots;
	private static boolean buttonHeld;
	private static boolean hasEffectB;
	/**
	 * Rows are found by data id and sprite id: column 2 picks the load mode, column 3 holds flag
	 * bits or -1, and per-level values follow from column 4.
	 */
	private static int[][] hudCells;
	private static int currentDataId;
	private static boolean menuVisible;
	private static boolean canGoBack;
	private static boolean bonusLocked;
	private static boolean backlightOn;
	private static int lastLevel;
	public static int currentLevel;
	private static int characterId;
	/**
	 * Sprites indexed by id; the loops scan ids 0 to 98, and ids 102, 105, 106 and 108 hold
	 * sprites created by specific steps.
	 */
	public static Sprite[] layers;
	private static short[] moduleMap;
	private static String statusText;
	public static boolean hudActive;
	public static int currentHp;
	public static int lastSavedSlot;
	private static Animation currentMenu;
	private static int screenWidth = 240;
	private static int screenHeight = 320;
	private static Display display;
	static GameEngine instance;
	private static Random random;
	private static int[] configValues;
	private static byte[] recordBuffer;
	private static boolean mapsInitialized;
	private static int featureMask;
	private static int[][] effectParams;
	private static int fastMask;
	private static int viewWidth;
	private static int viewHeight;

	// Runs the current step of the loading sequence and advances to the next one
	private static void runLoadStep() {
		try {
			int step;
			// The switch uses the step id, not the position, so one step can be listed at several
			// positions in levelIds.
			switch (step = levelIds[speedScale]) {
			case 0:
				closeArchive();
				break;
			case 1:
				currentDataId = parseLevelNumber("/2");
				openArchive("/2");
				break;
			case 6:
				openArchive("/5");
				currentDataId = parseLevelNumber("/5");
				break;
			case 7:
				String tutoSpriteFile1 = "/6";
				openArchive(tutoSpriteFile1);
				currentDataId = parseLevelNumber(tutoSpriteFile1);
				break;
			case 20:
				// Each id from 0 to 98 whose flags have neither bit 0x04 nor 0x40 set is queued
				// with setSlot, and processSlots then runs the queue.
				for (int i = 0; i < 99; i++)
					if ((resourceFlags[i] & 0x44) == 0)
						setSlot(i, 65535, 1, 0);
				processSlots();
				break;
			case 21:
				Animation.clearCache(0);
				Animation.clearCache(1);
				Animation.clearCache(0);
				releaseSprites();
				tileData = null;
				break;
			case 22:
				Unit.clearLists();
				Unit.clearPools(true);
				currentActor = null;
				dirty2 = false;
				cutsceneData = null;
				menuIndex = -1;
				break;
			case 23:
				releaseLevel();
				break;
			case 25:
				releaseResources2();
				break;
			case 30: {
				String file;
				// Chunks 0 and 1 both come from the file named "/" followed by
				// countryCode(characterId); step 53 later loads chunk level + 2 from the same
				// file.
				loadChunk(file = new StringBuffer().append("/").append(countryCode(characterId)).toString(), 0);
				loadChunk(file, 1);
				break;
			}
			case 31:
				layers[102] = createSprite(0, 1, true, false);
				break;
			case 32: {
				// Reads entry 1 of the open archive into layer 102, which step 31 creates, so step
				// 31 has to run first.
				short[] table = (short[]) readObject(1);
				layers[102].setModuleMap(table);
				break;
			}
			case 33:
			case 35:
			case 100:
				break;
			case 34:
				DeviceUtil.init(GloftIRO3.app, instance, screenWidth, screenHeight);
				break;
			case 36:
				nextScreen = 5;
				// Value 5 is overwritten on both paths: nextScreen ends as 6 when resumeIndex is
				// zero or more, and as 3 otherwise.
				if (resumeIndex >= 0) {
					nextScreen = 6;
					break;
				}
				nextScreen = 3;
				break;
			case 37:
				String name = "/1";
				openArchive(name);
				// Entry 1 becomes configValues, and entry 0 is read and dropped before the archive
				// closes.
				configValues = (int[]) readObject(1);
				readObject(0);
				closeArchive();
				Unit.initTypes();
				Unit.initTables();
				break;
			case 38:
				String loadRMSEvent = "Loading RMS...";
				byte[] data;
				// The record is used only when it exists, has at least 124 bytes and starts with
				// 1; in every other case clearSaveBuffer resets the save state.
				if ((data = loadRecord("IronMan3_v")) != null && data.length >= 124 && data[0] == 1) {
					characterId = data[1];
					audioEnabled = (data[2] == 1);
					bonusUnlocked = (data[12] == 1);
					hasKeyC = (data[4] == 1);
					fastMode = data[14] > 0;
					checkedSave = data[120] > 0;
					bonusUnlocked2 = (data[116] == 1);
					canGoBack = (data[117] == 0);
					bonusLocked = (data[119] == 1);
					backlightOn = (data[118] == 1);

					actorIds[0] = data[7];
					actorIds[1] = data[8];
					actorIds[2] = data[9];
					difficulty = data[15];

					// Each of the four loops copies 20 bytes, two per index, from offsets 96, 36,
					// 56 and 76; for example, i = 3 copies data[102] and data[103] into
					// saveData[6] and saveData[7].
					for (int i = 0; i < 10; i++) {
						saveData[i << 1] = data[96 + (i << 1)];
						saveData[(i << 1) + 1] = data[96 + (i << 1) + 1];
					}
					for (int i = 0; i < 10; i++) {
						blockFlagsC[i << 1] = data[36 + (i << 1)];
						blockFlagsC[(i << 1) + 1] = data[36 + (i << 1) + 1];
					}
					for (int i = 0; i < 10; i++) {
						blockFlagsA[i << 1] = data[56 + (i << 1)];
						blockFlagsA[(i << 1) + 1] = data[56 + (i << 1) + 1];
					}
					for (int i = 0; i < 10; i++) {
						animData[i << 1] = data[76 + (i << 1)];
						animData[(i << 1) + 1] = data[76 + (i << 1) + 1];
					}
					// A zero at offset 122 leaves lastLevel as it was.
					if (data[122] != 0) {
						lastLevel = data[122];
					}
					currentLevel = data[121];
					lastButton = data[123];
				} else {
					clearSaveBuffer();
				}
				// When loadState is 2, audio and the bonus are forced on and written back with
				// updateSave.
				if (loadState == 2) {
					audioEnabled = true;
					bonusUnlocked = true;
					updateSave();
				}
				break;
			case 39:
				loadStringTable("/0");
				AudioPlayer.init(33);
				// For each of the 33 sounds that AudioPlayer reports as not loaded, levelData2
				// gets a 1; the other entries keep their values.
				for (int i = 0; i < 33; i++)
					if (!AudioPlayer.isLoaded(i))
						levelData2[i] = 1;
				break;
			case 40:
				// Sections 0 to 20 are read from the archive left open by an earlier step, only
				// section 0 with true, and the archive is closed afterwards.
				loadSection(0, true);
				loadSection(1, false);
				loadSection(2, false);
				loadSection(3, false);
				loadSection(4, false);
				loadSection(5, false);
				loadSection(6, false);
				loadSection(7, false);
				loadSection(8, false);
				loadSection(9, false);
				loadSection(10, false);
				loadSection(11, false);
				loadSection(12, false);
				loadSection(13, false);
				loadSection(14, false);
				loadSection(15, false);
				loadSection(16, false);
				loadSection(17, false);
				loadSection(18, false);
				loadSection(19, false);
				loadSection(20, false);
				closeArchive();
				break;
			case 41:
				// Each core sprite is created only when its slot is empty, so running this step
				// again keeps existing ones; sprite 3 is created without the cache-release flag.
				if (coreSprites[0] == null)
					coreSprites[0] = createSprite(0, 1, true, true);
				if (coreSprites[1] == null)
					coreSprites[1] = createSprite(1, 1, true, true);
				if (coreSprites[2] == null)
					coreSprites[2] = createSprite(2, 1, true, true);
				if (coreSprites[3] == null)
					coreSprites[3] = createSprite(3, 1, true, false);
				break;
			case 48:
				currentMenu = new Animation(layers[10], 0, 0);
				// Selected frames are cached before the raw data is dropped: layer 77 only on
				// level 0, and layer 9 on levels 0, 1 and 3, each with its own frame set.
				if (layers[77] != null && level == 0) {
					layers[77].cacheFrame(0, 32);
					layers[77].cacheFrame(0, 29);
					layers[77].releaseRawData();
				}
				if (layers[9] != null) {
					if (level == 0) {
						layers[9].cacheFrame(0, 6);
						layers[9].releaseRawData();
						break;
					}
					if (level == 1) {
						layers[9].cacheFrames(0, 0, 21, -1);
						layers[9].releaseRawData();
						break;
					}
					if (level == 3) {
						layers[9].cacheFrame(0, 9);
						layers[9].cacheFrame(0, 12);
						layers[9].cacheFrame(0, 16);
						layers[9].releaseRawData();
					}
				}
				break;
			case 49:
				currentDataId = parseLevelNumber("/8");
				openArchive("/8");
				break;
			case 50:
				// levelTable and byteBuffer hold five entries per level starting at cc; for
				// example, level 2 uses indexes 11, 12 and 14 here. A levelTable value of -1 means
				// no sprite, and the byteBuffer value is the palette, so 1 << palette caches only
				// that palette.
				int cc = level * 5;

				if (levelTable[cc + 1] != -1) {
					layers[105] = createSprite(levelTable[cc + 1], 1 << byteBuffer[cc + 1], true, true);
					layers[105].setPalette(byteBuffer[cc + 1]);
				}

				if (levelTable[cc + 2] != -1) {
					layers[106] = createSprite(levelTable[cc + 2], 1 << byteBuffer[cc + 2], true, true);
					layers[106].setPalette(byteBuffer[cc + 2]);
				}

				if (levelTable[cc + 4] != -1)
					layers[108] = createSprite(levelTable[cc + 4], 1, true, true);

				break;
			case 51:
				openArchive(levelArchives[level]);
				break;
			case 52:
				prepareLevel();
				break;
			case 53: {
				// Mark the sprites the level's objects need, free the others
				int backupLevel = level;
				// Each record is one unit-id byte, three shorts that are skipped, a count byte,
				// and then that many shorts, so a record takes 8 + 2 × count bytes.
				levelData = readEntry(1);

				byte[] data1 = readEntry(0);

				for (int i = 0; i < 99; i++) {
					neededSprites[i] = 0;
				}

				int pos = 0;
				while (pos < levelData.length) {
					int unitId = levelData[pos] & 0xff;
					pos++;
					pos += 2;
					pos += 2;
					pos += 2;
					int numOfRounds = levelData[pos] & 0xff;
					pos++;
					short code = -1;
					// round starts at 3, so it matches the parameter's index; for unit 15 with
					// five parameters, rounds run 3 to 7 and code takes the short read at round 6.
					for (int round = 3; round < numOfRounds + 3; round++) {
						if ((unitId == 15 && round == 6) || (unitId == 14 && round == 8) || (unitId == 12 && round == 7)
								|| (unitId == 18 && round == 6) || (unitId == 16 && round == 6) || (unitId == 41 && round == 10)) {
							code = readShortAt(levelData, pos);
						}
						pos += 2;
					}
					boolean exceptionskipEnemy = false;
					// When the code picks a sprite for the unit, that sprite is marked and the
					// type's default from UnitSprites.byType is skipped; unit 60 always marks
					// sprite 80.
					if (unitId == 15 && code >= 0 && Unit.directionOffsets[code] >= 0) {
						neededSprites[Unit.directionOffsets[code]] = 1;
						exceptionskipEnemy = true;
					} else if (unitId == 12 && code >= 0) {
						neededSprites[Unit.colorPalette[code]] = 1;
						exceptionskipEnemy = true;
					} else if (unitId == 18 && code >= 0 && Unit.directionOffsets[code] >= 0) {
						neededSprites[Unit.directionOffsets[code]] = 1;
						exceptionskipEnemy = true;
					} else if (unitId == 16 && code >= 0) {
						neededSprites[Unit.itemSprites[code]] = 1;
						exceptionskipEnemy = true;
					} else if (unitId == 41 && code > 0) {
						neededSprites[Unit.bulletSprites[code]] = 1;
						exceptionskipEnemy = true;
					} else if (unitId == 60) {
						neededSprites[80] = 1;
						exceptionskipEnemy = true;
					}

					if (unitId < UnitSprites.byType.length && UnitSprites.byType[unitId] != -1 && !exceptionskipEnemy) {
						neededSprites[UnitSprites.byType[unitId]] = 1;
					}
				}

				// A fixed set of ids is added, plus ids that depend on the level number and on ids
				// already marked.
				if (isActiveLevel()) {
					neededSprites[50] = 1;
				}
				if (level != 0) {
					neededSprites[41] = 1;
				}
				neededSprites[5] = 1;
				neededSprites[4] = 1;
				neededSprites[6] = 1;
				neededSprites[7] = 1;
				neededSprites[8] = 1;
				neededSprites[10] = 1;
				neededSprites[13] = 1;
				neededSprites[14] = 1;
				if (level == 0 || level == 1 || level == 2 || level == 3) {
					neededSprites[11] = 1;
				}
				neededSprites[12] = 1;
				neededSprites[16] = 1;
				if (neededSprites[21] == 1) {
					neededSprites[18] = 1;
				}
				if (neededSprites[60] == 1) {
					neededSprites[61] = 1;
				} else if (!isActiveLevel()) {
					neededSprites[61] = 1;
				}
				if (level == 1 || level == 2 || level == 5 || level == 8) {
					neededSprites[17] = 1;
					neededSprites[28] = 1;
				}
				if (level == 1 || level == 4 || level == 6 || level == 8) {
					neededSprites[38] = 1;
				}
				if (neededSprites[31] == 1 || neededSprites[69] == 1 || level == 0 || level == 1 || level == 2 || level == 5
						|| level == 6 || neededSprites[45] == 1 || neededSprites[85] == 1) {
					neededSprites[52] = 1;
				}
				if (level == 2) {
					neededSprites[65] = 1;
				}
				if (level == 4) {
					neededSprites[57] = 1;
				}
				if (level == 5) {
					neededSprites[33] = 1;
				}
				if (!isActiveLevel()) {
					neededSprites[36] = 1;
				}
				if (level == 1 || level == 2 || level == 3) {
					neededSprites[9] = 1;
				}
				neededSprites[84] = 1;
				if (level == 8) {
					neededSprites[54] = 1;
				}
				if (level == 9) {
					neededSprites[97] = 1;
				}
				if (neededSprites[0] == 1) {
					neededSprites[93] = 1;
				}
				if (level != 6 && level != 8) {
					neededSprites[23] = 1;
				}

				for (int i = 0; i < 99; i++) {
					// Loaded sprites are queued for release when they are not marked, and ids 15,
					// 20, 21, 23, 75 and 77 are always queued.
					if ((neededSprites[i] == 0 || i == 15 || i == 20 || i == 75 || i == 77 || i == 23 || i == 21) && layers[i] != null) {
						setSlot(i, 65535, 1, 0);
					}
				}
				processSlots();

				// After the release, marks on sprites that are still loaded are cleared, so
				// neededSprites ends up holding only the sprites that still have to be loaded.
				for (int i = 0; i < 99; i++) {
					if (neededSprites[i] == 1 && layers[i] != null) {
						neededSprites[i] = 0;
					}
				}
				SoundPlayer.loadRequests(data1);
				String tutoSpriteFile = "/" + countryCode(characterId);
				loadChunk(tutoSpriteFile, backupLevel + 2);

				break;
			}
			case 54:
				initSlots();
				break;
			case 55: {
				// saveData keeps two bytes per level, chosen by currentPlayer; level 3 with player
				// 1 reads saveData[7].
				lastSavedSlot = saveData[(level << 1) + currentPlayer];
				int[] params = { -10, 0, 0, -1, 196608, 0 };

				Unit.create(106, params).getFlagState(-1);

				// Units 101 and 102 are created only when the level's levelTable entries at cc and
				// cc + 1 are not -1; units 106 and 100 are always created, all with the same
				// params array.
				if (levelTable[level * 5] != -1) {
					Unit.create(101, params).getFlagState(-1);
				}
				if (levelTable[(level * 5) + 1] != -1) {
					Unit.create(102, params).getFlagState(-1);
				}
				Unit.create(100, params).getFlagState(-1);

				parseLevelRecords(levelData);
				break;
			}
			case 56: {
				int levelFlag = 1;
				byte flags = byteBuffer[level * 5];
				currentSpriteId = levelTable[level * 5];

				// The reload is skipped only when the cached key equals the current id plus flags
				// << 8 and the layer is still loaded; for sprite 3 with flags 2, the key must be
				// 515.
				boolean skipReload = cachedSpriteKey != -1
						&& layers[currentSpriteId] != null
						&& cachedSpriteKey == currentSpriteId + (flags << 8);

				// Reuse the background sprite when it is already loaded
				if (!skipReload) {
					releaseLevel();
					currentDataId = parseLevelNumber("/5");
					if (!isActiveLevel()) {
						// levelFlag << flags builds the cache for just that palette.
						layers[currentSpriteId] = createSprite(currentSpriteId,
								levelFlag << flags, true, true);
						layers[currentSpriteId].setPalette(flags);
						cachedSpriteKey = currentSpriteId + (flags << 8);
					}
				}
				if (!isActiveLevel()) {
					int[] bounds = new int[4];
					// spriteWidth takes bounds[2] from the rectangle of frame 0.
					layers[currentSpriteId].getFrameRect(bounds, 0, 0, 0, 0, 0);
					spriteWidth = bounds[2];
				}
				if (!isActiveLevel()) {
					// The background is painted once into the offscreen logoImage of size centerX
					// by displayHeight; the sprite is then queued with setSlot and updated with
					// updateSlot.
					gameGraphics = (logoImage = Image.createImage(ScreenSize.centerX,
							ScreenSize.displayHeight)).getGraphics();
					Sprite backgroundSprite;
					if ((backgroundSprite = layers[currentSpriteId]) != null)
						backgroundSprite.paintFrame(gameGraphics, 0, 0, 0, 0);
					setSlot(currentSpriteId, 65535, 1, 0);
					updateSlot(currentSpriteId);
				}
				break;
			}
			case 57:
				// mapsInitialized makes this run once; only effect indexes 9, 10, 12, 13, 14 and
				// 16 receive arrays and defaults.
				if (!mapsInitialized) {
					featureMask = 0;
					viewWidth = screenWidth;
					viewHeight = screenHeight;
					(effectParams = new int[18][])[9] = new int[3];
					applyDefaults(9);
					effectParams[10] = new int[6];
					applyDefaults(10);
					effectParams[12] = new int[2];
					applyDefaults(12);
					effectParams[13] = new int[5];
					applyDefaults(13);
					effectParams[16] = new int[1];
					applyDefaults(16);
					effectParams[14] = new int[1];
					applyDefaults(14);
					fastMask = 0;
					mapsInitialized = true;
					Sprite.setCaching(Sprite.defaultCaching);
				}
				break;
			case 58:
				openArchive("/19");
				break;
			case 59:
				// Layer 2 receives entries 0 and 1; on levels 2 and 4, layer 0 receives entry 2,
				// and on level 4 also entry 3.
				if (!isActiveLevel() && layers[2] != null) {
					byte[] bonusData = readEntry(0);
					layers[2].setExtraData(0, bonusData);

					byte[] enemyQueueData = readEntry(1);
					layers[2].setExtraData(1, enemyQueueData);
				}
				if (level == 2 || level == 4) {
					byte[] playerData = readEntry(2);
					layers[0].setExtraData(0, playerData);

					if (level == 4) {
						byte[] environmentData = readEntry(3);
						layers[0].setExtraData(1, environmentData);
					}
				}

				break;
			case 60:
				Unit.activeCount = 0;
				cursorX = -1;
				cursorY = -1;
				hudActive = false;
				break;
			case 61:
				Unit.reset();
				cutsceneData = null;
				currentHp = 0;
				currentActor = null;
				dirty2 = false;
				menuIndex = -1;
				hudActive = false;
				break;
			case 62:
				if (level != 1 && level == 4) {
					loadExtraSprite(57);
				}
				break;
			case 63:
				// Each table is allocated once as 10 by 6 and refilled from entries 0 and 1 of its
				// archive.
				if (bonusTableA == null) {
					bonusTableA = new short[10][6];
				}
				if (bonusTableB == null) {
					bonusTableB = new short[10][6];
				}
				openArchive("/20");
				readShortTable(readEntry(0), bonusTableA);
				readShortTable(readEntry(1), bonusTableB);
				closeArchive();
				break;
			case 64:
				layers[102].buildCache(0, 0, -1, -1);
				layers[102].buildCache(0, 0, -1, -1);
				break;
			case 91:
				Unit.reset();
				levelData = null;
				break;
			case 92:
				releaseResources();
				break;
			case 93:
				layers[102].unload();
				layers[102].unload();
				layers[103] = null;
				break;
			case 140:
				// This step runs over several calls: the first call sets busy and counts the
				// requests, and each later call continues until processSpriteQueue returns false,
				// so the position does not move in the meantime.
				if (!busy) {
					busy = true;
					bonusDivisor = countActiveSlots();
					new StringBuffer().append("[0/").append(bonusDivisor).append("] - EXECUTE SPRITE REQUESTS");
				}
				busy = processSpriteQueue();
				break;
			case 141:
				if (!busy) {
					busy = true;
					bonusDivisor = countPending();
					new StringBuffer().append("[0/").append(bonusDivisor).append("] - EXECUTE SOUND REQUESTS");
				}
				busy = hasPendingWork();
				break;
			default:
				new StringBuffer().append("Loading_LoadStep: Unknown loading step ").append(step).append("!").toString();
				break;
			}

		} catch (Exception ex) {
			// swallow
		}
		// A step that threw still advances, unless finished or busy is set; for example, with
		// progressTotal 10, the step at position 9 moves speedScale to 10 and sets finished.
		if (finished)
			return;
		else if (busy) {
			phaseCounterA++;
			return;
		} else {
			speedScale++;
			phaseCounterA = 0;
			if (speedScale >= progressTotal) {
				finished = true;
			}
		}
	}

	/**
	 * Calls loadSprite with effect and param ids 0 and isEffect false; imageFlags is a bit mask of
	 * the palettes to cache.
	 */
	private static Sprite createSprite(int spriteId, int imageFlags,
	        boolean loadAnim, boolean loadCache)

	{

	    return loadSprite(spriteId, imageFlags, 0, 0, loadAnim,
	            loadCache, false, false);
	}

	private static Sprite loadSprite(int spriteId, int imageFlags, int effectId,
			int paramId, boolean loadAnim, boolean forceLoad,
			boolean isEffect, boolean unusedFlag)

	{

		new StringBuffer().append("+++++++++++++++++++++++++++++++++++++load sprite: ").append(spriteId).toString();

		new StringBuffer().append("+++++++++++++++++++++++++++++dataID ").append(spriteId).append(":").append(
				currentDataId).toString();
		// Returns the hudCells row for the current data id and this sprite, or -1 when there is no
		// row.
		int spriteDataIndex = findSpawnIndex(currentDataId, spriteId,
				hudCells);
		int spriteCommandIndex = -1;
		if (spriteDataIndex != -1) {

			// In mode 0 with room, bits 1 and 2 of column 3 set the two cache flags; in modes 1
			// and 2 with room, both flags are cleared and a shared slot index is looked up; with
			// no row, both are cleared. In mode 0 without room, the flags keep the values left by
			// the previous load.
			if (hudCells[spriteDataIndex][2] == 0) {

				if (hasRoom(spriteDataIndex, hudCells)) {

					if (hasFlag(1, hudCells[spriteDataIndex][3]))

						buttonHeld = true;

					else

						buttonHeld = false;

					if (hasFlag(2, hudCells[spriteDataIndex][3]))

						hasEffectB = true;

					else

						hasEffectB = false;

				}

			}

			else if ((hudCells[spriteDataIndex][2] == 1 || hudCells[spriteDataIndex][2] == 2)

					&& hasRoom(spriteDataIndex, hudCells)) {

				buttonHeld = false;

				hasEffectB = false;

				spriteCommandIndex = findSlotIndex(currentDataId, spriteId);

			}

		} else {

			buttonHeld = false;

			hasEffectB = false;

		}
		// Table entries override the caller's cache flags
		if (spriteDataIndex != -1) {

			loadAnim = buttonHeld;

			forceLoad = hasEffectB;

			isEffect = false;

		}
		Sprite result;
		(result = new Sprite()).load(readEntry(spriteId), 0);
		if (isEffect) {

			result.setCaching(true);

		}
		// Sprite 0, loaded while the "/5" data id is current, keeps its raw data and drops its
		// image and palette data.
		if (spriteId == 0 && currentDataId == parseLevelNumber("/5")) {

			result.setKeepRaw(true);

			result.setPaletteRange(0, -1);

			result.imageData = null;

			result.paletteData = null;

		}
		int frameIndex = 0;
		int totalFrames = -1;
		int flagMask = 0;
		// Build a cache for every palette bit set in imageFlags
		while ((imageFlags >> flagMask) != 0) {
			// Each set bit builds that palette's cache, but only when loadAnim is true; imageFlags
			// 4 builds one cache, giving frameIndex 1 and totalFrames 2, so setPalette(2) follows.
			if ((((imageFlags >> flagMask) & 1) == 0) || !loadAnim) {
				flagMask++;
				continue;
			}
			try {
				result.buildCache(flagMask, 0, -1, -1);
			} catch (Exception e) {
				System.out.println(new StringBuffer().append("Sprite ").append(spriteId).append(
						"  ").append(result).toString());
				e.printStackTrace();

			}
			frameIndex++;
			totalFrames = flagMask;
			flagMask++;
		}
		if (frameIndex == 1 && totalFrames != 0) {
			result.setPalette(totalFrames);
		}
		// Raw data is released only when caches were allowed and the release flag is set.
		if (loadAnim && forceLoad) {
			result.releaseRawData();
		}
		if (spriteCommandIndex != -1) {
			// Slot indexes beyond fixedSlots bind a shared cache; when column 3 is -1, column 4 +
			// level is used, so level 2 reads column 6.
			if (spriteCommandIndex >= fixedSlots.length) {
				if (hudCells[spriteDataIndex][3] == -1)
					Sprite.assignSharedCache(
							spriteCommandIndex,
							hudCells[spriteDataIndex][3 + level + 1]);
				else
					Sprite.assignSharedCache(spriteCommandIndex,
							hudCells[spriteDataIndex][3]);
			}
			result.setCacheSlot(spriteCommandIndex);
		}
		return result;
	}

	/**
	 * True for every slot except 0 and 10.
	 */
	private static boolean isRegularSlot(int slotIndex) {
	    return slotIndex != 0 && slotIndex != 10;
	}

	// Updates the active slots in turn until one reports no more work
	private static boolean processSpriteQueue() {
	    // Returns true while an active slot remains after stopping, so step 140 stays busy; each
	    // call restarts from the first active slot and stops at the first slot whose update
	    // reports no more work.
	    boolean stop = false;
	    int slot = nextActiveSlot(0);
	    if (slot == -1) stop = true;

	    while (!stop) {
	        boolean hasWork = updateSlot(slot);
	        slot = nextActiveSlot(slot + 1);
	        stop = !hasWork || slot == -1;
	    }
	    return slot >= 0 ? true : false;
	}
}
