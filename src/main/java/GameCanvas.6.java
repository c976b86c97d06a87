/*
 * Drives a staged loader. runLoadStep runs the step code at loadSteps[loadStepIndex] through
 * loadStep, then moves to the next entry until loadStepCount entries are done, so a caller can
 * spread loading over many calls. Step codes open and close packs, read the save record, and load
 * shared and per-level sprites and sounds. They also scan the level's object list to decide which
 * sprites to keep, unload or request, and they build touch areas. Steps 140 and 141 keep
 * stepInProgress true until their request queues drain, which holds the index in place.
 * loadSpriteWithOptions reads currentPack to look up overrides, so a pack step must set it before
 * sprites from that pack load.
 */
import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable, HudOffsets, BaseMetrics
{
	public static Session session;
	private static int[][] levelTables;
	public static boolean paused;
	public static boolean needsRepaint;
	public static boolean running;
	public static int level;
	public static int gameMode;
	private static byte[] soundData;
	/**
	 * Raw object list of the current level; step 53 keeps it so step 55 can spawn objects from it,
	 * and step 91 drops it.
	 */
	private static byte[] levelObjects;
	private static boolean loadingStarted;
	private static int[] spriteSizes;
	private static String[] levelPackNames;
	private static byte[] levelSpritePalettes;
	/**
	 * Five entries per level at level * 5 + slot, with -1 for an empty slot; levelSpritePalettes
	 * uses the same layout and holds a palette index per slot.
	 */
	private static byte[] levelSpriteIds;
	/**
	 * Step codes that runLoadStep runs in order; loadStepIndex is the position in this array and
	 * loadStepCount the number of entries to run.
	 */
	private static int[] loadSteps;
	private static int nextState;
	private static int loadStepIndex;
	private static int loadStepCount;
	private static boolean loadingActive;
	private static boolean loadingDone;
	/**
	 * Steps 140 and 141 set this while their requests are unfinished, and runLoadStep then repeats
	 * the same step instead of advancing.
	 */
	private static boolean stepInProgress;
	private static int stepRepeatCount;
	private static int requestCount;
	private static byte[] spriteFlags;
	/**
	 * One flag per sprite id, 97 in all. Step 53 sets it for the sprites the level needs and ends
	 * with it set only for those still to be loaded.
	 */
	private static int[] spriteNeeded;
	private static byte[] soundPending;
	private static int[] scratchValues;
	private static int[] defaultSettings;
	private static int[] extraValues;
	private static boolean interruptPending;
	private static boolean resumePending;
	public static int[] savedOptions;
	/**
	 * Two bytes per level, one per difficulty, read at (level << 1) + difficulty; levelScores,
	 * levelTimes and levelRanks use the same layout.
	 */
	public static byte[] levelRecords;
	private static byte[] levelScores;
	private static byte[] levelTimes;
	private static byte[] levelRanks;
	public static int difficulty;
	private static boolean introSeen;
	private static boolean tutorialDone;
	private static int lastSavedLevel;
	private static boolean hintsOn;
	public static byte[] cinematicData;
	static Sprite[] commonSprites;
	private static boolean soundOn;
	private static boolean musicOn;
	private static boolean vibrationOn;
	public static int screenOffset;
	static int pointerX;
	static int pointerY;
	static int pointerZone;
	private static Player loadingAnim;
	private static short[][] statTable;
	private static short[][] bonusTable;
	public static boolean cinematicPlaying;
	private static Player cinematicAnim;
	private static byte tutorialStep;
	public static int screenId;
	private static int[][] animTable;
	public static int cinematicId;
	private static int[] spritePools;
	private static boolean cacheOverrideImages;
	private static boolean freeOverrideData;
	/**
	 * Rows that findOverride searches by pack and sprite id; column 3 of a row is passed when a
	 * new sprite pool must be allocated.
	 */
	private static int[][] spriteOverrides;
	/**
	 * Number of the open pack, parsed from its path without the leading slash.
	 * loadSpriteWithOptions uses it to find overrides and to apply the pack-specific changes to
	 * sprites 3 and 9.
	 */
	private static int currentPack;
	private static boolean pauseRequested;
	private static boolean firstRun;
	private static boolean autoSave;
	private static boolean controlsSwapped;
	private static int brightness;
	public static int savedChapter;
	private static int language;
	private static boolean noSaveData;
	public static Sprite[] sprites;
	public static boolean cinematicActive;
	private static String[] packNames;
	private static Actor[] actors;
	public static int cinematicFrame;
	public static int levelRecord;
	private static Player playerAnim;
	static int screenWidth = 400;
	static int screenHeight = 240;
	static GameCanvas instance;
	private static int[] mainTableData;
	private static boolean touchInitialized;
	static int touchState;
	/**
	 * Indexed by area id. Step 57 gives arrays only to ids 9, 10, 12, 13, 14 and 16, and the rest
	 * stay null.
	 */
	static int[][] touchAreas;
	private static int touchCount;
	private static int touchWidth;
	private static int touchHeight;

	/**
	 * Runs one step code; codes not listed reach the default branch and only build a message.
	 * Every case either returns or breaks, and nothing follows the switch, so both end the step
	 * the same way.
	 */
	private static void loadStep(int step)
	{
		switch (step)
		{
			case 0:
				closePack();
				return;
			case 1:
				// Pack 2 becomes current; the number is the path without its slash, so "/2" gives
				// 2.
				currentPack = Integer.parseInt("/2".substring(1));
				openPack("/2");
				return;
			case 6:
				openPack("/5");
				currentPack = Integer.parseInt("/5".substring(1));
				return;
			case 7:
				openPack("/6");
				currentPack = Integer.parseInt("/6".substring(1));
				return;
			case 20:
				// Queues an unload for each of the 97 sprite ids whose flags have neither bit 0x04
				// nor bit 0x40 set, then applies the whole queue in one pass.
				for (int i = 0; i < 97; i++)
				{
					if ((spriteFlags[i] & 0x44) == 0)
					{
						requestSpriteUnload(i, 65535, 1, 0);
					}
				}
				applySpriteRequests();
				return;
			case 21:
				Player.stopChannel(0);
				Player.stopChannel(1);
				Player.stopChannel(0);
				releaseSounds();
				soundData = null;
				return;
			case 22:
				Actor.removeAll();
				Actor.reset(true);
				cinematicAnim = null;
				cinematicPlaying = false;
				cinematicData = null;
				cinematicId = -1;
				loadingAnim = null;
				return;
			case 23:
				return;
			case 25:
				resetInterface();
				return;
			case 30:
			{
				// Text folder for the chosen language; tables 0 and 1 are loaded here, while step
				// 53 loads table level + 2.
				String path = new StringBuffer().append("/").append(languageFolder(language)).toString();
				loadText(path, 0);
				loadText(path, 1);
				return;
			}
			case 31:
				sprites[100] = loadSprite(0, 1, true, false);
				return;
			case 32:
			{
				short[] colors = (short[]) readPackObject(1);
				sprites[100].setColorTable(colors);
				return;
			}
			case 33:
				return;
			case 34:
				Layout.init(GloftIRO3.instance, instance, screenWidth, screenHeight);
				return;
			case 35:
				return;
			case 36:
				// Without a save record, sound and music default to on.
				nextState = 5;
				if (noSaveData)
				{
					soundOn = true;
					musicOn = true;
					return;
				}
				break;
			case 37:
				openPack("/1");
				mainTableData = (int[]) readPackObject(0);
				readPackObject(1);
				closePack();
				Actor.initTables();
				Actor.initPools();
				return;
			case 38:
			{
				byte[] save = readRecord("IronMan3_v");
				// The record is used only when it holds at least 124 bytes and its first byte is
				// 1; otherwise the flags are reset and noSaveData is set, which step 36 reads.
				if (save != null && save.length >= 124 && save[0] == 1)
				{
					language = save[1];
					soundOn = save[2] == 1;
					musicOn = save[12] == 1;
					vibrationOn = save[4] == 1;
					introSeen = save[14] > 0;
					tutorialDone = save[120] > 0;
					hintsOn = save[116] == 1;
					firstRun = save[117] == 0;
					autoSave = save[119] == 1;
					controlsSwapped = save[118] == 1;
					language = defaultSettings[0];
					savedOptions[0] = save[7];
					savedOptions[1] = save[8];
					savedOptions[2] = save[9];
					lastSavedLevel = save[15];
					// two bytes per level for each of the saved tables
					for (int i = 0; i < 10; i++)
					{
						// Records come from bytes 96 to 115, scores from 36 to 55, times from 56
						// to 75 and ranks from 76 to 95; for level 3, save[102] and save[103] go
						// to levelRecords[6] and [7].
						levelRecords[i << 1] = save[96 + (i << 1)];
						levelRecords[(i << 1) + 1] = save[96 + (i << 1) + 1];
					}
					for (int i = 0; i < 10; i++)
					{
						levelScores[i << 1] = save[36 + (i << 1)];
						levelScores[(i << 1) + 1] = save[36 + (i << 1) + 1];
					}
					for (int i = 0; i < 10; i++)
					{
						levelTimes[i << 1] = save[56 + (i << 1)];
						levelTimes[(i << 1) + 1] = save[56 + (i << 1) + 1];
					}
					for (int i = 0; i < 10; i++)
					{
						levelRanks[i << 1] = save[76 + (i << 1)];
						levelRanks[(i << 1) + 1] = save[76 + (i << 1) + 1];
					}
					// A zero byte keeps the current brightness rather than storing zero.
					if (save[122] != 0)
					{
						brightness = save[122];
					}
					savedChapter = save[121];
					tutorialStep = save[123];
				}
				else
				{
					noSaveData = true;
					resetSaveData();
				}
				// In mode 2, sound and music are forced on whatever the record says, and the
				// options are applied at once.
				if (gameMode == 2)
				{
					soundOn = true;
					musicOn = true;
					applyOptions();
					return;
				}
				break;
			}
			case 39:
				openSoundPack("/0");
				Player.init(33);
				Player.setVolume(100);
				// Each of the 33 sounds that is not already loaded is flagged as pending.
				for (int i = 0; i < 33; i++)
				{
					if (!Player.isLoaded(i))
					{
						soundPending[i] = 1;
					}
				}
				break;
			case 40:
				openPack("/7");
				// UI sprites 0 to 20 and 22 come from pack 7, and the pack is closed twice
				// afterwards.
				for (int i = 0; i <= 20; i++)
				{
					loadUiSprite(i, false);
				}
				loadUiSprite(22, false);
				closePack();
				closePack();
				return;
			case 41:
				if (commonSprites[0] == null)
				{
					commonSprites[0] = loadSprite(0, 1, true, true);
				}
				if (commonSprites[1] == null)
				{
					commonSprites[1] = loadSprite(1, 1, false, false);
				}
				if (commonSprites[2] == null)
				{
					commonSprites[2] = loadSprite(2, 1, true, true);
				}
				if (commonSprites[3] == null)
				{
					commonSprites[3] = loadSprite(3, 1, true, false);
				}
				return;
			case 48:
			{
				// When sprite 9 of pack 5 has no pool for its override, it is changed in edit mode
				// and its source data released before the player animation is built on it.
				int overrideIndex = findOverride(Integer.parseInt("/5".substring(1)), 9, spriteOverrides);
				if (poolForOverride(overrideIndex, 9) == -1)
				{
					sprites[9].setEditMode(true);
					sprites[9].setAnimation(1, 26, -1);
					sprites[9].setEditMode(false);
					sprites[9].releaseData(true);
				}
				playerAnim = new Player(sprites[9], 0, 0);
				if (sprites[75] != null && level == 0)
				{
					sprites[75].removeAnimation(0, 32, -1);
					sprites[75].removeAnimation(0, 29, -1);
					sprites[75].releaseData(true);
				}
				// Sprite 8 loses level-specific animations in levels 0, 1 and 3 only; in other
				// levels it is left as it is.
				if (sprites[8] != null)
				{
					if (level == 0)
					{
						sprites[8].removeAnimation(0, 6, -1);
						sprites[8].releaseData(true);
						break;
					}
					if (level == 1)
					{
						sprites[8].removeAnimationRange(0, 0, 21, -1);
						sprites[8].releaseData(true);
						break;
					}
					if (level == 3)
					{
						sprites[8].removeAnimation(0, 9, -1);
						sprites[8].removeAnimation(0, 12, -1);
						sprites[8].removeAnimation(0, 16, -1);
						sprites[8].releaseData(true);
					}
				}
				return;
			}
			case 49:
				currentPack = Integer.parseInt("/8".substring(1));
				openPack("/8");
				return;
			case 50:
				// Slots 1, 2 and 4 of this level's row fill sprites 103, 104 and 106, so level 2
				// reads indices 11, 12 and 14. The mask 1 << palette caches only that palette, and
				// setPalette selects it.
				if (levelSpriteIds[level * 5 + 1] != -1)
				{
					sprites[103] = loadSprite(levelSpriteIds[level * 5 + 1], 1 << levelSpritePalettes[level * 5 + 1], true, true);
					sprites[103].setPalette(levelSpritePalettes[level * 5 + 1]);
				}
				if (levelSpriteIds[level * 5 + 2] != -1)
				{
					sprites[104] = loadSprite(levelSpriteIds[level * 5 + 2], 1 << levelSpritePalettes[level * 5 + 2], true, true);
					sprites[104].setPalette(levelSpritePalettes[level * 5 + 2]);
				}
				if (levelSpriteIds[level * 5 + 4] != -1)
				{
					sprites[106] = loadSprite(levelSpriteIds[level * 5 + 4], 1, true, true);
					return;
				}
				break;
			case 51:
				openPack(levelPackNames[level]);
				return;
			case 52:
				prepareLevel();
				return;
			case 53:
			{
				int levelIndex = level;
				// Entry 1 of the open pack is the object list, and entry 0 is the level layout
				// passed to LevelLoader.
				byte[] objectData = readPackData(1);
				byte[] levelData = readPackData(0);
				levelObjects = objectData;
				for (int i = 0; i < 97; i++)
				{
					spriteNeeded[i] = 0;
				}
				// mark the sprites used by the objects placed in the level
				int pos = 0;
				while (pos < levelObjects.length)
				{
					// Each record is one type byte, three 16-bit fields, a count byte and that
					// many 16-bit parameters numbered from 3, so a record takes 8 + 2 * count
					// bytes.
					int type = levelObjects[pos] & 0xff;
					pos++;
					// skip three 16-bit fields
					pos += 2;
					pos += 2;
					pos += 2;
					int paramCount = levelObjects[pos] & 0xff;
					pos++;
					short param = -1;
					// Only one parameter per type is kept, chosen by its number. For type 15 with
					// a count of 4, parameters 3 to 6 are read, and number 6, the last, becomes
					// param.
					for (int p = 3; p < paramCount + 3; p++)
					{
						if (type == 15 && p == 6 || type == 14 && p == 8 || type == 12 && p == 7 || type == 18 && p == 6
								|| type == 16 && p == 6 || type == 41 && p == 10)
						{
							param = readShort(levelObjects, pos);
						}
						pos += 2;
					}
					// An object whose type matched no branch, or whose parameter was out of range,
					// falls back to the per-type sprite table if that has an entry. Type 41 needs
					// a parameter above zero; the other types accept zero or more.
					boolean handled = false;
					if (type == 15 && param >= 0 && Actor.enemySprites[param] >= 0)
					{
						spriteNeeded[Actor.enemySprites[param]] = 1;
						handled = true;
					}
					else if (type == 12 && param >= 0)
					{
						spriteNeeded[Actor.itemSprites[param]] = 1;
						handled = true;
					}
					else if (type == 18 && param >= 0 && Actor.enemySprites[param] >= 0)
					{
						spriteNeeded[Actor.enemySprites[param]] = 1;
						handled = true;
					}
					else if (type == 16 && param >= 0)
					{
						spriteNeeded[Actor.pickupSprites[param]] = 1;
						handled = true;
					}
					else if (type == 41 && param > 0)
					{
						spriteNeeded[Actor.propSprites[param]] = 1;
						handled = true;
					}
					else if (type == 60)
					{
						spriteNeeded[78] = 1;
						handled = true;
					}
					if (type < ObjectTypes.spriteIds.length && ObjectTypes.spriteIds[type] != -1 && !handled)
					{
						spriteNeeded[ObjectTypes.spriteIds[type]] = 1;
					}
				}
				if (hasReducedGraphics())
				{
					spriteNeeded[48] = 1;
				}
				if (level != 0)
				{
					spriteNeeded[40] = 1;
				}
				// Sprites every level needs, plus sprites tied to given level numbers or to
				// sprites already marked.
				spriteNeeded[4] = 1;
				spriteNeeded[3] = 1;
				spriteNeeded[5] = 1;
				spriteNeeded[6] = 1;
				spriteNeeded[7] = 1;
				spriteNeeded[9] = 1;
				spriteNeeded[12] = 1;
				spriteNeeded[13] = 1;
				if (level == 0 || level == 1 || level == 2 || level == 3)
				{
					spriteNeeded[10] = 1;
				}
				spriteNeeded[11] = 1;
				spriteNeeded[15] = 1;
				if (spriteNeeded[20] == 1)
				{
					spriteNeeded[17] = 1;
				}
				if (spriteNeeded[58] == 1)
				{
					spriteNeeded[59] = 1;
				}
				else if (!hasReducedGraphics())
				{
					spriteNeeded[59] = 1;
				}
				if (level == 1 || level == 2 || level == 5 || level == 8)
				{
					spriteNeeded[16] = 1;
					spriteNeeded[27] = 1;
				}
				if (level == 1 || level == 4 || level == 6 || level == 8)
				{
					spriteNeeded[37] = 1;
				}
				if (spriteNeeded[30] == 1 || spriteNeeded[67] == 1 || level == 0 || level == 1 || level == 2 || level == 5 || level == 6
						|| spriteNeeded[43] == 1 || spriteNeeded[84] == 1)
				{
					spriteNeeded[50] = 1;
				}
				if (level == 2)
				{
					spriteNeeded[63] = 1;
				}
				if (level == 4)
				{
					spriteNeeded[55] = 1;
				}
				if (level == 5)
				{
					spriteNeeded[32] = 1;
				}
				if (!hasReducedGraphics())
				{
					spriteNeeded[35] = 1;
				}
				if (level == 1 || level == 2 || level == 3)
				{
					spriteNeeded[8] = 1;
				}
				spriteNeeded[82] = 1;
				if (level == 8)
				{
					spriteNeeded[52] = 1;
				}
				if (level == 9)
				{
					spriteNeeded[94] = 1;
				}
				if (spriteNeeded[0] == 1)
				{
					spriteNeeded[91] = 1;
				}
				spriteNeeded[96] = 1;
				// Sprites that are not needed are unloaded. Ids 14, 19, 20, 73 and 75 are unloaded
				// whenever they are loaded, even if needed.
				for (int i = 0; i < 97; i++)
				{
					if ((spriteNeeded[i] == 0 || i == 14 || i == 19 || i == 73 || i == 75 || i == 20)
							&& sprites[i] != null)
					{
						requestSpriteUnload(i, 65535, 1, 0);
					}
				}
				applySpriteRequests();
				// sprites that are still loaded need no new request
				for (int i = 0; i < 97; i++)
				{
					if (spriteNeeded[i] == 1 && sprites[i] != null)
					{
						spriteNeeded[i] = 0;
					}
				}
				LevelLoader.load(levelData);
				String path = new StringBuffer().append("/").append(languageFolder(language)).toString();
				// levelIndex was taken before the pack was read, and text table level + 2 follows
				// the two tables loaded by step 30.
				loadText(path, levelIndex + 2);
				return;
			}
			case 54:
				startLevel();
				return;
			case 55:
			{
				// Two entries per level; for level 3 at difficulty 1 the record is
				// levelRecords[7].
				levelRecord = levelRecords[(level << 1) + difficulty];
				// The same parameter array is passed to each of the three creates.
				int[] params = {-10, 0, 0, -1, 196608, 0};
				// Actor 501 needs slot 0 of the level's row and actor 502 needs slot 1; actor 500
				// is always created.
				if (levelSpriteIds[level * 5] != -1)
				{
					Actor.create(501, params).setState(-1);
				}
				if (levelSpriteIds[level * 5 + 1] != -1)
				{
					Actor.create(502, params).setState(-1);
				}
				Actor.create(500, params).setState(-1);
				spawnLevelObjects(levelObjects);
				// commonSprites[5] is set by step 170.
				loadingAnim = new Player(commonSprites[5], 0, 0);
				return;
			}
			case 56:
				return;
			case 57:
				// Runs once, because touchInitialized stops later passes from rebuilding the
				// areas.
				if (!touchInitialized)
				{
					touchState = 0;
					touchWidth = screenWidth;
					touchHeight = screenHeight;
					touchAreas = new int[18][];
					touchAreas[9] = new int[3];
					initTouchArea(9);
					touchAreas[10] = new int[6];
					initTouchArea(10);
					touchAreas[12] = new int[2];
					initTouchArea(12);
					touchAreas[13] = new int[5];
					initTouchArea(13);
					touchAreas[16] = new int[1];
					initTouchArea(16);
					touchAreas[14] = new int[1];
					initTouchArea(14);
					touchCount = 0;
					touchInitialized = true;
					Sprite.initText(Sprite.textTables);
					return;
				}
				break;
			case 58:
				openPack("/19");
				return;
			case 59:
			{
				// Sprite 1 gets palettes from entries 0 and 1 of the open pack only with full
				// graphics. Levels 2 and 4 also recolor sprite 0, and level 4 sets a second
				// palette from entry 3.
				if (!hasReducedGraphics() && sprites[1] != null)
				{
					byte[] firstPalette = readPackData(0);
					sprites[1].setPaletteData(0, firstPalette);
					byte[] secondPalette = readPackData(1);
					sprites[1].setPaletteData(1, secondPalette);
				}
				if (level != 2 && level != 4)
				{
					break;
				}
				byte[] levelPalette = readPackData(2);
				sprites[0].setPaletteData(0, levelPalette);
				if (level == 4)
				{
					byte[] extraPalette = readPackData(3);
					sprites[0].setPaletteData(1, extraPalette);
					return;
				}
				break;
			}
			case 60:
				Actor.count = 0;
				pointerX = -1;
				pointerY = -1;
				cinematicActive = false;
				return;
			case 61:
				Actor.clear();
				cinematicData = null;
				cinematicFrame = 0;
				cinematicAnim = null;
				cinematicPlaying = false;
				cinematicId = -1;
				cinematicActive = false;
				return;
			case 62:
				if (level != 1 && level == 4)
				{
					requestSpriteLoad(55);
					return;
				}
				break;
			case 63:
			{
				// The tables are allocated once as 10 rows of 6 and refilled from pack 20 each
				// time this step runs.
				if (statTable == null)
				{
					statTable = new short[10][6];
				}
				if (bonusTable == null)
				{
					bonusTable = new short[10][6];
				}
				openPack("/20");
				parseTable(readPackData(0), statTable);
				parseTable(readPackData(1), bonusTable);
				closePack();
				return;
			}
			case 64:
				sprites[100].buildCache(0, 0, -1, -1);
				sprites[100].buildCache(0, 0, -1, -1);
				return;
			case 91:
				Actor.clear();
				levelObjects = null;
				return;
			case 92:
				releaseLevel();
				return;
			case 93:
				sprites[100].clearCache();
				sprites[100].clearCache();
				sprites[101] = null;
				return;
			case 100:
				return;
			case 140:
				// repeated until every sprite request is done
				if (!stepInProgress)
				{
					// Only the first pass counts requests; later passes process more until
					// processSpriteRequests returns false.
					stepInProgress = true;
					requestCount = countSpriteRequests();
					new StringBuffer().append("[0/").append(requestCount).append("] - EXECUTE SPRITE REQUESTS");
				}
				// If processing throws, stepInProgress stays true, so runLoadStep repeats this
				// step.
				stepInProgress = processSpriteRequests();
				return;
			case 141:
				// repeated until every sound request is done
				if (!stepInProgress)
				{
					// Same repeat scheme as step 140, driven by processSoundRequests.
					stepInProgress = true;
					requestCount = countSoundRequests();
					new StringBuffer().append("[0/").append(requestCount).append("] - EXECUTE SOUND REQUESTS");
				}
				stepInProgress = processSoundRequests();
				return;
			case 170:
				commonSprites[5] = loadSprite(5, 1, true, true);
				return;
			default:
			{
				new StringBuffer().append("Loading_LoadStep: Unknown loading step ").append(step).append("!")
						.toString();
				break;
			}
		}
	}

	private static void runLoadStep()
	{
		// a failing step is skipped
		try
		{
			loadStep(loadSteps[loadStepIndex]);
		}
		catch (Exception e)
		{
		}
		// Once loadingDone is set, the index stops moving. While a step reports work left,
		// stepRepeatCount counts its extra passes and the index stays put; otherwise the index
		// advances and the count resets.
		if (!loadingDone)
		{
			if (stepInProgress)
			{
				stepRepeatCount++;
				return;
			}
			loadStepIndex++;
			stepRepeatCount = 0;
			if (loadStepIndex >= loadStepCount)
			{
				loadingDone = true;
			}
		}
	}

	/**
	 * Loads with no frame offset, no preserved data and no mirroring; palettes is a bit mask of
	 * the palettes to cache.
	 */
	private static Sprite loadSprite(int id, int palettes, boolean cache, boolean freeData)
	{
		return loadSpriteWithOptions(id, palettes, 0, 0, cache, freeData, false, false);
	}

	private static Sprite loadSpriteWithOptions(int id, int palettes, int frameX, int frameY, boolean cache, boolean freeData, boolean preserve, boolean mirrored)
	{
		new StringBuffer().append("+++++++++++++++++++++++++++++++++++++load sprite: ").append(id).toString();
		new StringBuffer().append("+++++++++++++++++++++++++++++dataID ").append(id).append(":").append(currentPack).toString();
		// An override replaces the caller's cache and free choices with the global flags and turns
		// preserve off.
		int overrideIndex = findOverride(currentPack, id, spriteOverrides);
		int pool = poolForOverride(overrideIndex, id);
		if (overrideIndex != -1)
		{
			cache = cacheOverrideImages;
			freeData = freeOverrideData;
			preserve = false;
		}
		Sprite sprite = new Sprite();
		sprite.load(readPackData(id), 0);
		if (preserve)
		{
			sprite.setPreserveData(true);
		}
		// Sprite 3 loaded in level 4 from pack 5 loses animation 62 of set 1.
		if (id == 3 && level == 4)
		{
			if (currentPack == Integer.parseInt("/5".substring(1)))
			{
				sprite.setEditMode(true);
				sprite.removeAnimation(1, 62, -1);
				sprite.setEditMode(false);
			}
		}
		// build a cached image for every palette bit that is set
		int cachedCount = 0;
		int lastPalette = -1;
		// The loop runs while bits remain at or above the current position. Palettes 5 (binary
		// 101) caches palettes 0 and 2, and palettes 4 caches only 2. With cache false nothing is
		// built and cachedCount stays 0.
		for (int palette = 0; palettes >> palette != 0; palette++)
		{
			if ((palettes >> palette & 1) != 0 && cache)
			{
				try
				{
					sprite.buildCache(palette, 0, -1, -1);
				}
				catch (Exception e)
				{
					System.out.println(new StringBuffer().append("Sprite ").append(id).append("  ").append(sprite)
							.toString());
					e.printStackTrace();
				}
				// Counted even when buildCache threw.
				cachedCount++;
				lastPalette = palette;
			}
		}
		// A single cached palette other than 0 becomes the active one; with palettes 4 that is
		// palette 2.
		if (cachedCount == 1 && lastPalette != 0)
		{
			sprite.setPalette(lastPalette);
		}
		if (id == 9)
		{
			if (currentPack == Integer.parseInt("/5".substring(1)))
			{
				sprite.swapPalette(0, 2, 2);
			}
		}
		// Source data is dropped only after caching, so a sprite loaded without a cache keeps it.
		if (cache && freeData)
		{
			sprite.releaseData(true);
		}
		if (pool != -1)
		{
			// A pool index past the current pool count is allocated first, sized by column 3 of
			// the matching override row.
			if (pool >= spritePools.length)
			{
				Sprite.allocatePool(pool, spriteOverrides[overrideIndex][3]);
			}
			sprite.setPool(pool);
		}
		return sprite;
	}

	/**
	 * True for every id except 0 and 9.
	 */
	private static boolean isOptionalSprite(int id)
	{
		if (id != 0 && id != 9)
		{
			return true;
		}
		return false;
	}

	// Runs pending sprite requests until one is not finished; true while any remain.
	private static boolean processSpriteRequests()
	{
		// request is advanced before the check, so after a break it names the next pending
		// request, and the result is true only when such a request exists.
		int request = nextSpriteRequest(0);
		while (request != -1)
		{
			boolean finished = executeSpriteRequest(request);
			request = nextSpriteRequest(request + 1);
			if (!finished)
			{
				break;
			}
		}
		if (request >= 0)
		{
			return true;
		}
		return false;
	}
}
