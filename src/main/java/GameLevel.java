/*
 * Runs one level of a top-down game: it loads the shared sprites and the packed level file, builds
 * each level's cave map and entities, advances the per-frame logic, and draws the play field and
 * status bar. Nearly all state is static and shared. loadLevel must run before restoreState, which
 * calls startLevel; startLevel parses one record with loadMap and generates the map. After that,
 * update and paint run each frame: update moves entities, effects and the camera, counts finished
 * targets and raises dirty bits, and paint draws the scene and the minimap, then lets renderHud
 * redraw only the status-bar parts marked dirty.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so there is one set of level state however many instances exist; an
 * instance is needed for loadLevel, unloadLevel, restoreState and paint, and paint passes it to
 * the entity painters.
 */
public class GameLevel {

	/**
	 * Counts paint calls; bit value 4 of it flips every four frames, alternating the minimap blips
	 * with the off-screen target arrow.
	 */
	public static int frameCounter;

	public static int currentLevel = 0;

	/**
	 * Together with loadCompleted, drives the two-step completion sequence at the end of update.
	 */
	public static boolean levelComplete;

	/**
	 * Set by startLevel once a level is parsed and consumed once by update to show the get-ready
	 * dialog; while levelComplete is set it is reused as the one-shot trigger for the completion
	 * banner.
	 */
	public static boolean loadCompleted;

	/**
	 * Only when above zero does startLevel carry playerEnergy over into the player's health.
	 */
	public static int difficulty;

	/**
	 * Armed when the get-ready dialog opens; the first active update with no dialog clears it,
	 * starts a scroll and may show the tutorial speech.
	 */
	public static boolean speechCallback;

	/**
	 * Bit set; renderHud draws one icon per bit (1, 2, 4, 16, with 8 picking the ship map), and
	 * startLevel keeps only bit 2 between levels.
	 */
	public static int playerInventory;

	/**
	 * The inventory seen on the previous updateCamera call; a difference marks DIRTY_FLAGS.
	 */
	public static int cachedInventory;

	public static int ammo;

	/**
	 * The last ammo value converted to digits; a difference triggers recomputing ammoDigits and
	 * marks DIRTY_BOMBS.
	 */
	public static int cachedAmmo;

	/**
	 * Mirrors player.health on each running update so it can be saved at level start and restored
	 * on resume.
	 */
	public static int playerEnergy;

	/**
	 * New games set 0 when the tutorial is on and 65535 otherwise, so the 0x100 test in update
	 * shows the presentation speech once, and only with the tutorial on.
	 */
	public static int tutorialFlags;

	/**
	 * Six score digits, most significant first; 4321 gives 0,0,0,4,3,2,1 trimmed to 0,0,4,3,2,1,
	 * and any place above the sixth is dropped.
	 */
	public static byte[] hudDigits = new byte[6];

	/**
	 * Three ammo digits; the starting 200 gives 2,0,0.
	 */
	public static byte[] ammoDigits = new byte[3];

	public static final int MODE_NONE = 0;

	public static final int MODE_PLAY = 1;

	public static final int MODE_WAIT = 2;

	public static final int FLAG_1 = 1;

	public static final int FLAG_2 = 2;

	public static final int FLAG_4 = 4;

	public static final int FLAG_8 = 8;

	public static final int FLAG_16 = 16;

	public static final int UNIT_256 = 256;

	public static final int UNIT_512 = 512;

	public static final int UNIT_1024 = 1024;

	public static final int ENTITY_KIND_0 = 0;

	public static final int ENTITY_KIND_1 = 1;

	public static final int ENTITY_KIND_2 = 2;

	public static final int ENTITY_KIND_3 = 3;

	public static final int ENTITY_KIND_4 = 4;

	public static final int ENTITY_KIND_5 = 5;

	public static final int ENTITY_KIND_6 = 6;

	public static final int ENTITY_KIND_7 = 7;

	public static final int ENTITY_KIND_8 = 8;

	public static final int ENTITY_KIND_9 = 9;

	public static final int ENTITY_KIND_10 = 10;

	public static final int ENTITY_KIND_11 = 11;

	public static final int ENTITY_KIND_12 = 12;

	/**
	 * An index into this array is an effect kind; the sprite file is the name plus ".kspr".
	 */
	public static final String[] EFFECT_NAMES = { "Effect_WaterSplash01", "Effect_Smoke01", "Effect_Magic01" };

	/**
	 * Picks the paint pass: false kinds are drawn before props and units, true kinds after
	 * pickups; both kinds end when their frames run out.
	 */
	public static final boolean[] EFFECT_LOOPING = { false, true, true };

	public static final int PHASE_NONE = 0;

	public static final int PHASE_START = 1;

	public static final int PHASE_END = 2;

	public static final int SIZE_16 = 16;

	public static final int SIZE_4 = 4;

	public static final int MAP_WIDTH = 64;

	public static final int MAP_HEIGHT = 64;

	/**
	 * These limits are set in loadLevel to 1008 minus the play area size, and updateCamera clamps
	 * viewX and viewY against them.
	 */
	public static int scrollMaxX = 0;

	public static int scrollMaxY = 0;

	public static int scrollLimitX = 0;

	public static int scrollLimitY = 0;

	public static final int CAMERA_PAD = 32;

	public static final int SLOT_COUNT_0 = 32;

	public static final int SLOT_COUNT_1 = 32;

	public static final int SLOT_COUNT_2 = 32;

	/**
	 * Camera centre in fixed point; shifting right by 9 gives pixels, as updateCamera does.
	 */
	public static int cameraWorldX;

	public static int cameraWorldY;

	/**
	 * Pixel coordinate of the play area's top-left, kept between 16 and scrollMaxX by
	 * updateCamera.
	 */
	public static int viewX;

	public static int viewY;

	/**
	 * Pixel offset inside the first visible tile (0 to 15); paint starts the tile grid this far
	 * left or up.
	 */
	public static int cameraOffsetX;

	public static int cameraOffsetY;

	/**
	 * Player position copied each update; updateCamera blends it with smoothedCenter.
	 */
	public static int[] targetPos = new int[2];

	/**
	 * Used first as a sum of nearby unit positions, then divided into their average with the
	 * player.
	 */
	public static int[] groupCenter = new int[2];

	/**
	 * Eases a quarter of the way toward groupCenter per update while a group stays near the
	 * player.
	 */
	public static int[] smoothedCenter = new int[2];

	/**
	 * Weight from 0 to 256 given to smoothedCenter against the player's position when placing the
	 * camera.
	 */
	public static int cameraBlend;

	public static boolean wasGrouped;

	/**
	 * First visible tile column, never below 1; it also anchors the 8x8 tile window where update
	 * spawns waves.
	 */
	public static int tileStartX;

	public static int tileStartY;

	public static AnimatedSprite grassTile = null;

	public static AnimatedSprite cornerTile = null;

	public static AnimatedSprite cornerInvertedTile = null;

	public static AnimatedSprite straightTile = null;

	public static AnimatedSprite arrowSprite = null;

	public static AnimatedSprite outlineTop = null;

	public static AnimatedSprite outlineBottom = null;

	public static AnimatedSprite outlineLeft = null;

	public static AnimatedSprite outlineRight = null;

	public static AnimatedSprite waveStraight = null;

	public static AnimatedSprite waveCorner = null;

	public static AnimatedSprite counterSprite = null;

	public static AnimatedSprite totemSprite = null;

	public static AnimatedSprite scoreSprite = null;

	public static AnimatedSprite ammoSprite = null;

	public static int enemyCount;

	public static int mineCount;

	public static int totemCount;

	/**
	 * Created once by the constructor and placed by the type 1 record in loadMap.
	 */
	public static Enemy player = null;

	/**
	 * Fixed pool of 32; loadMap fills slots 0 to enemyCount-1 in record order, and the other slots
	 * stay disabled.
	 */
	public static Enemy[] units = new Enemy[32];

	public static AnimatedSprite[] effectSprites = null;

	/**
	 * Two ints per effect slot, x then y, in the same fixed point as entity positions.
	 */
	public static int[] effectParams;

	/**
	 * -1 marks a free slot; otherwise a tick count that update advances and that paint halves to
	 * get the sprite frame.
	 */
	public static int[] effectTimers;

	public static int[] effectKinds;

	/**
	 * Random 0 to 7 per level; paint derives the wave sprite's transform and its straight or
	 * corner variant from it.
	 */
	public static int facingIndex;

	public static int[] facingOffset = new int[2];

	/**
	 * update decrements waveTimer and respawns when it drops below zero, so with 3 a wave cell is
	 * tried every fourth call.
	 */
	public static int waveInterval = 3;

	public static int waveTimer;

	public static boolean spawnEnabled;

	public static int[] wavePos = new int[2];

	/**
	 * Objective of the loaded level: 0 counts totems, 1 enemy ships and catapults, 2 mines; it
	 * also picks the get-ready text and the HUD totem frame.
	 */
	public static long levelKind;

	/**
	 * pickups are all updated and drawn each frame, while props only uses its first propCount
	 * slots, filled from the level record.
	 */
	public static Pickup[] pickups;

	public static Pickup[] props;

	public static int propCount;

	/**
	 * Same values as the literals in the hudY formula in update.
	 */
	public static final int HUD_Y_BASE = 21;

	public static final int HUD_Y_RANGE = 95;

	public static int hudX = 32;

	/**
	 * Minimap top edge, recomputed each running update from hudSlide.
	 */
	public static int hudY;

	/**
	 * Runs from 0 to 48 in steps of 4; at 0 hudY is 21, at 48 it is -74, and paint skips the
	 * minimap entirely at 48.
	 */
	public static int hudSlide;

	/**
	 * While set, update skips all gameplay logic and slides hudSlide toward 0, bringing the
	 * minimap down.
	 */
	public static boolean hudHidden;

	/**
	 * hudHidden as of the previous update; logic runs only when both flags are clear, so it
	 * resumes one update after hudHidden is cleared.
	 */
	public static boolean lastHudHidden;

	public static Image hudImage = null;

	/**
	 * Filled by Background.getBoundMaskRange from the camera centre and viewHalfSize on every
	 * camera update.
	 */
	public static int[] viewMask = new int[2];

	public static int[] viewHalfSize = new int[2];

	public static int totalTargets;

	/**
	 * Recomputed each update as the number of targets already dealt with for the current
	 * levelKind.
	 */
	public static int activeTargets;

	/**
	 * Set to -1 after a load so the first update always differs and redraws the counter.
	 */
	public static int lastActiveTargets;

	/**
	 * What the arrow and the yellow minimap marker point at; chosen per update from the level
	 * objective.
	 */
	public static MotionState targetEntity;

	/**
	 * Direction index from the player to the target; paint compares it against 0 to 7 to place the
	 * arrow and uses it as the arrow frame.
	 */
	public static int targetDirection;

	public static boolean levelStarted;

	/**
	 * Three anchors per axis: 10 px from the start, centred, and 10 px from the far edge of the
	 * play area.
	 */
	public static int[] arrowX = new int[3];

	public static int[] arrowY = new int[3];

	public static final int COLOR_LINE = 0xd7d7d7;

	public static final int COLOR_SHADOW = 0x261308;

	public static final int COLOR_HUD_BG = 0x745f3b;

	/**
	 * Status bar height in pixels; loadLevel ends the play area this far above the screen bottom.
	 */
	public static int hudHeight = 25;

	public static int hudLeftPad = 2;

	public static int hudTopPad = 5;

	/**
	 * Bits mark status-bar parts for renderHud to redraw; renderHud clears it afterwards, and
	 * DIRTY_ALL also repaints the bar background.
	 */
	public static int dirtyFlags;

	public static int DIRTY_ENERGY = 0x1;

	public static int DIRTY_HUD_ICONS = 0x2;

	public static int DIRTY_FLAGS = 0x4;

	public static int DIRTY_8 = 0x8;

	public static int DIRTY_SCORE = 0x10;

	public static int DIRTY_BOMBS = 0x20;

	public static int DIRTY_TOTEM_BAR = 0x40;

	public static int DIRTY_ALL = 0xff;

	/**
	 * Compared with the recent key buffer while GameScreen.inDialog is set; a match completes the
	 * level.
	 */
	public static byte[] CHEAT_CODE_SKIP = { 0x1, 0x0, 0x1, 0x1, 0x1, 0x0 };

	/**
	 * Matched the same way; a match sets the player's health to 256.
	 */
	public static byte[] CHEAT_CODE_ENERGY = { 0x1, 0x0, 0x1, 0x0, 0x3 };

	/**
	 * Whole level file after its length prefix; it starts with the level count, then one 8-byte
	 * offset and length pair per level.
	 */
	public static byte[] levelData = null;

	/**
	 * Sets the play-area clip and scroll limits, looks up every shared sprite, creates the effect
	 * pool, reads levels.ccp, and fills the pickup and prop pools. It must run before restoreState
	 * or update, which index these arrays without allocating them.
	 */
	public void loadLevel() {
		AnimatedSprite.clipRight = HugoCC.viewWidth;
		AnimatedSprite.clipBottom = HugoCC.viewHeight - hudHeight;
		playerInventory = 0;
		viewHalfSize[0] = AnimatedSprite.clipRight >> 1;
		viewHalfSize[1] = AnimatedSprite.clipBottom >> 1;
		// 1008 is 63 tiles of 16 pixels, so a 176 pixel wide play area gives scrollMaxX 832.
		scrollMaxX = 1008 - AnimatedSprite.clipRight;
		scrollMaxY = 1008 - AnimatedSprite.clipBottom;
		scrollLimitX = 1008 - AnimatedSprite.clipRight;
		scrollLimitY = 1008 - AnimatedSprite.clipBottom;
		grassTile = SpriteBank.findSprite("Tile_Grass01.kspr");
		cornerTile = SpriteBank.findSprite("Tiles_Corner.kspr");
		cornerInvertedTile = SpriteBank.findSprite("Tiles_Corner_Inverted.kspr");
		straightTile = SpriteBank.findSprite("Tiles_Streight.kspr");
		waveStraight = SpriteBank.findSprite("Wave_Streight.kspr");
		waveCorner = SpriteBank.findSprite("Wave_CornerAnim.kspr");
		outlineTop = SpriteBank.findSprite("Map_Outline_Top.kspr");
		outlineBottom = SpriteBank.findSprite("Map_Outline_Bottom.kspr");
		outlineLeft = SpriteBank.findSprite("Map_Outline_Left.kspr");
		outlineRight = SpriteBank.findSprite("Map_Outline_Right.kspr");
		counterSprite = SpriteBank.findSprite("Menu_Counter.kspr");
		totemSprite = SpriteBank.findSprite("Menu_Totem.kspr");
		scoreSprite = SpriteBank.findSprite("Menu_Score.kspr");
		ammoSprite = SpriteBank.findSprite("Menu_Bomb.kspr");
		arrowSprite = SpriteBank.findSprite("GameArrows.kspr");
		arrowX[0] = 10;
		// Subtraction binds tighter than the shift, so this is (clipRight - width) / 2, centring
		// the arrow.
		arrowX[1] = AnimatedSprite.clipRight - arrowSprite.width >> 1;
		arrowX[2] = AnimatedSprite.clipRight - arrowSprite.width - 10;
		arrowY[0] = 10;
		arrowY[1] = AnimatedSprite.clipBottom - arrowSprite.height >> 1;
		arrowY[2] = AnimatedSprite.clipBottom - arrowSprite.height - 10;
		effectParams = new int[64];
		effectTimers = new int[32];
		effectKinds = new int[32];
		int i;
		// Marks all 32 effect slots free.
		for (i = 0; i < effectTimers.length; ++i) {
			effectTimers[i] = -1;
		}

		effectSprites = new AnimatedSprite[EFFECT_NAMES.length];
		for (i = 0; i < EFFECT_NAMES.length; ++i) {
			effectSprites[i] = SpriteBank.findSprite(EFFECT_NAMES[i] + ".kspr");
			effectSprites[i].setOffset(effectSprites[i].width >> 1, effectSprites[i].height >> 1);
		}

		Enemy.loadIcons();
		Pickup.loadSprites();
		// The file begins with a 4-byte unsigned length, and exactly that many following bytes are
		// read into levelData.
		DataInputStream stream = SpriteBank.openResource("levels.ccp");
		byte[] header = new byte[4];
		SpriteBank.readFully(stream, header);
		int dataLength = (int) SpriteBank.readUnsignedInt(header, 0);
		header = null;
		levelData = new byte[dataLength];
		SpriteBank.readFully(stream, levelData);
		SpriteBank.closeStream(stream);
		// Both pools are filled with 32 Pickup objects now, and level loading reuses them instead
		// of allocating new ones.
		pickups = new Pickup[32];
		int slot;
		for (slot = 0; slot < pickups.length; ++slot) {
			pickups[slot] = new Pickup();
		}

		props = new Pickup[32];
		for (slot = 0; slot < props.length; ++slot) {
			props[slot] = new Pickup();
		}

	}

	/**
	 * clearEntities runs first because it deactivates pickups and props, which are dropped
	 * afterwards; the remaining references are then cleared and a collection requested.
	 */
	public void unloadLevel() {
		clearEntities();
		Pickup.unloadSprites();
		Enemy.unloadIcons();
		grassTile = null;
		cornerTile = null;
		cornerInvertedTile = null;
		straightTile = null;
		waveStraight = null;
		waveCorner = null;
		outlineTop = null;
		outlineBottom = null;
		outlineLeft = null;
		outlineRight = null;
		effectParams = null;
		effectTimers = null;
		effectKinds = null;
		counterSprite = null;
		totemSprite = null;

		int i;
		for (i = 0; i < effectSprites.length; ++i) {
			effectSprites[i] = null;
		}

		effectSprites = null;
		if (pickups != null) {
			for (i = 0; i < pickups.length; ++i) {
				pickups[i].deactivate();
				pickups[i] = null;
			}

			pickups = null;
		}

		if (props != null) {
			for (i = 0; i < props.length; ++i) {
				props[i].deactivate();
				props[i] = null;
			}

			props = null;
		}

		levelData = null;
		System.gc();
	}

	/**
	 * With resume false, starts a new game at level 0 with default energy, score, ammo and
	 * inventory; otherwise it reloads the snapshot that startLevel saved in GameScreen and
	 * restarts that level.
	 */
	public void restoreState(boolean resume) {
		if (!resume) {
			// 256 is the same full value the energy cheat restores.
			playerEnergy = 256;
			GameScreen.score = 0;
			ammo = 200;
			playerInventory = 0;
			if (GameScreen.tutorialOn) {
				tutorialFlags = 0;
			} else {
				tutorialFlags = 65535;
			}

			currentLevel = 0;
			startLevel(currentLevel);
		} else {
			playerEnergy = GameScreen.savedEnergy;
			GameScreen.score = GameScreen.savedScore;
			ammo = GameScreen.savedAmmo;
			playerInventory = GameScreen.savedInventory;
			tutorialFlags = GameScreen.savedTutorial;
			currentLevel = GameScreen.savedLevel;
			difficulty = GameScreen.savedDifficulty;
			startLevel(currentLevel);
		}

	}

	/**
	 * Empties the cave map, disables and disposes all 32 units, deactivates every pickup and prop,
	 * and zeroes the entity counts so loadMap can refill from slot 0.
	 */
	private static void clearEntities() {
		targetEntity = null;
		CaveMap.reset();
		int i;
		if (units != null) {
			for (i = 0; i < units.length; ++i) {
				units[i].dispose();
				units[i].enabled = false;
			}
		}

		if (pickups != null) {
			for (i = 0; i < pickups.length; ++i) {
				pickups[i].deactivate();
			}
		}

		if (props != null) {
			for (i = 0; i < props.length; ++i) {
				props[i].deactivate();
			}
		}

		enemyCount = 0;
		mineCount = 0;
		totemCount = 0;
		propCount = 0;
	}

	/**
	 * Does nothing unless level is below the count stored at the start of levelData, in which case
	 * loadCompleted stays false. Otherwise it resets the HUD and camera, snapshots progress for
	 * resuming, picks a random wave direction, parses the level and builds its map.
	 */
	private static void startLevel(int level) {

		System.out.println("start parse!");

		if (level < SpriteBank.readUnsignedInt(levelData, 0)) {

			if (units != null) {
				for (int i = 0; i < units.length; ++i) {
					units[i].enabled = false;
				}
			}

			dirtyFlags = DIRTY_ALL;
			cameraWorldX = 0;
			cameraWorldY = 0;
			lastHudHidden = false;
			hudHidden = false;
			hudSlide = 48;
			hudY = -69;
			// Only bit 2 survives into the new level; inventory 0b11110 becomes 0b00010.
			playerInventory &= 2;
			// The snapshot is taken after the inventory mask, so resuming restarts this level with
			// the values held on entering it.
			GameScreen.savedLevel = level;
			GameScreen.savedDifficulty = difficulty;
			GameScreen.savedInventory = playerInventory;
			GameScreen.savedAmmo = ammo;
			GameScreen.savedTutorial = tutorialFlags;
			GameScreen.savedScore = GameScreen.score;
			GameScreen.savedEnergy = playerEnergy;
			levelStarted = true;
			// Direction is random in 0 to 7 and speed in 4 to 7.
			setDirection(HugoCC.random.nextInt() & 0x7,
					4 + (HugoCC.random.nextInt() & 0x3));
			if (loadMap(level)) {
				CaveMap.generate(MAP_WIDTH, MAP_HEIGHT);
				CaveMap.smooth(level);
				// The generated cave is painted into the 64x64 hudImage, which paint later shows
				// as the minimap.
				CaveMap.paint(hudImage.getGraphics());
			}

			if (difficulty > 0) {
				player.health = playerEnergy;
				System.out.println("player.energy: " + player.health);
			}

			loadCompleted = true;
			System.out.println("end parse");
		}

	}

	/**
	 * Advances one frame of level logic, HUD animation, dialog keys, waves, target counts and the
	 * completion flow. It returns 1 once the game is over or complete and 2 otherwise, and
	 * gameplay only runs when active with no dialog and no level-complete state.
	 */
	public static int update(boolean active) {
		if (active && !levelComplete
				&& !DialogBox.isReadyToDismiss()
				&& !DialogBox.isActive()) {
			int i;
			// Key 6 opens the speech box with no text.
			if (HugoCC.isKeyPressed(6)) {
				GameScreen.showSpeech(true, null);
			}

			if (!lastHudHidden && !hudHidden) {
				if (units != null) {
					// Each unit updates its target before moving.
					for (i = 0; i < enemyCount; ++i) {
						units[i].updateTarget();
						units[i].update();
					}
				}

				if (player != null) {
					player.update();
					playerEnergy = player.health;
				}

				if (props != null) {
					for (i = 0; i < propCount; ++i) {
						props[i].update();
					}
				}

				if (pickups != null) {
					for (i = 0; i < pickups.length; ++i) {
						pickups[i].update();
					}
				}

				// Each live effect advances one tick per update and shows frame tick/2, so a
				// 5-frame effect frees its slot when its tick reaches 10.
				if (effectTimers != null && effectSprites != null) {
					for (i = 0; i < effectTimers.length; ++i) {
						if (effectTimers[i] != -1) {
							int kind = effectKinds[i];
							if (effectSprites[kind] != null) {
								++effectTimers[i];
								if (effectTimers[i] >> 1 >= effectSprites[kind].frameCount) {
									effectTimers[i] = -1;
								}
							}
						}
					}
				}

				boolean grouped = false;
				if (player != null) {
					player.getPosition(targetPos);
					int groupSize = 0;

					// Scans all 32 unit slots, not just enemyCount, but only enemy ships and
					// catapults can join the group or be alerted.
					for (int u = 0; u < units.length; ++u) {
						int type = units[u].getType();
						if (type != Enemy.TYPE_ENEMY_SHIP && type != Enemy.TYPE_CATAPULT) {
							continue;
						}

						// 12544 is 112 squared in the units that pointDistanceSquaredShifted
						// returns.
						if (Background.pointDistanceSquaredShifted(player.position,
								units[u].position) < 12544L) {
							// The sums are reset at the first match only, so with no nearby units
							// groupCenter keeps last frame's value.
							if (groupSize == 0) {
								groupCenter[1] = 0;
								groupCenter[0] = 0;
							}

							++groupSize;
							groupCenter[0] += units[u].position[0];
							groupCenter[1] += units[u].position[1];
							units[u].setAlerted(true);
						} else {
							units[u].setAlerted(false);
						}
					}

					// Camera follows the average of the player and the nearby enemies
					if (groupSize > 0) {
						groupCenter[0] += targetPos[0];
						groupCenter[1] += targetPos[1];
						grouped = true;
						// The player is part of the average, hence groupSize + 1; a player at 0
						// with ships at 300 and 600 gives a centre of 300.
						groupCenter[0] /= groupSize + 1;
						groupCenter[1] /= groupSize + 1;
					}

					// Moves a quarter of the gap per update: smoothed 0 toward 400 becomes 100,
					// then 175.
					if (wasGrouped) {
						smoothedCenter[0] += (groupCenter[0] - smoothedCenter[0])
								* 64 >> 8;
						smoothedCenter[1] += (groupCenter[1] - smoothedCenter[1])
								* 64 >> 8;
					} else {
						// On the first grouped frame the centre snaps instead of easing from a
						// stale value.
						smoothedCenter[0] = groupCenter[0];
						smoothedCenter[1] = groupCenter[1];
					}

					wasGrouped = grouped;
				}

				// Only the player against mobile units; a tone plays when resolveCollision returns
				// true.
				for (i = 0; i < enemyCount; ++i) {
					if (units[i].isMobile()
							&& Background.testMaskCollision(player.boundMask,
									units[i].boundMask)) {
						if (Background.resolveCollision(player, units[i]))
							SoundEffects.playShortTone();
					}
				}

				int j;
				// Each pair of units is tested once, with j always after i.
				for (i = 0; i < enemyCount; ++i) {
					for (j = i + 1; j < enemyCount; ++j) {
						if (units[i].isMobile()
								&& units[j].isMobile()
								&& Background.testMaskCollision(units[i].boundMask,
										units[j].boundMask)) {
							Background.resolveCollision(units[i],
									units[j]);
						}
					}
				}

				// Picks the entity the arrow points at: in levelKind 0 the potion until inventory
				// bit 1 is held, then the first totem still uncollected; in 1 an enemy ship or
				// catapult; in 2 a mine. If nothing is found, a bridge prop is used.
				if (levelStarted) {
					switch ((int) levelKind) {
					case 0:
						if ((playerInventory & 1) == 0) {
							targetEntity = Background.findEntity(props, Pickup.KIND_POTION,
									0, 0, false);
						} else {
							targetEntity = null;

							for (j = 0; j < totemCount; ++j) {
								Pickup totem = (Pickup) Background
										.findEntity(props, Pickup.KIND_TOTEM,
												15, j, true);
								if (totem != null && totem.getCollected() == 0) {
									targetEntity = totem;
									break;
								}
							}
						}
						break;
					case 1:
						int[] enemyTypes = new int[] { Enemy.TYPE_ENEMY_SHIP, Enemy.TYPE_CATAPULT };
						targetEntity = Background.findEntityByType(units,
								enemyTypes);
						break;
					case 2:
						int[] mineTypes = new int[] { Pickup.KIND_MINE };
						targetEntity = Background.findEntityByType(props,
								mineTypes);
					}

					if (targetEntity == null) {
						Pickup nearest = (Pickup) Background.findEntity(
								props, Pickup.KIND_BRIDGE, 131072, 131072, true);
						if (nearest != null) {
							targetEntity = nearest;
						}
					}
				}

				if (targetEntity != null && player != null) {
					targetDirection = Background.directionIndex(player,
							targetEntity);
				}

				updateCamera(grouped);
			}

			// Recorded after the logic, so the update on which hudHidden changes still uses the
			// old gating.
			lastHudHidden = hudHidden;
			if (!lastHudHidden) {
				// Steps of 4 take 12 updates to move between 0 and 48.
				if (hudSlide < 48) {
					hudSlide += 4;
				}

				if (hudSlide > 48) {
					hudSlide = 48;
				}
			} else {
				if (hudSlide > 0) {
					hudSlide -= 4;
				}

				if (hudSlide < 0) {
					hudSlide = 0;
				}
			}

			// Quadratic easing: hudSlide 24 gives 576/9 = 64, 95*64 >> 8 = 23, so hudY is -2.
			hudY = 21 - (95 * (hudSlide * hudSlide / 9) >> 8);
		}

		// While a dialog shows, the bar is fully redrawn each frame; once the dialog can be
		// dismissed, keys 3 and 2 scroll it and holding 4, 5 or 6 hides it.
		if (DialogBox.isActive()) {
			dirtyFlags = DIRTY_ALL;
			if (DialogBox.isReadyToDismiss()) {
				if (HugoCC.isKeyPressed(3)) {
					DialogBox.scrollUp();
				}

				if (HugoCC.isKeyPressed(2)) {
					DialogBox.scrollDown();
				}

				if (HugoCC.isKeyHeld(5) || HugoCC.isKeyHeld(4) || HugoCC.isKeyHeld(6)) {
					DialogBox.hide();
				}
			}
		}

		// Every fourth call picks a random cell in the 8x8 tiles from tileStartX/tileStartY and
		// starts a wave there if it is water.
		--waveTimer;
		if (waveTimer < 0) {
			waveTimer = waveInterval;
			wavePos[0] = (HugoCC.random.nextInt() & 0x7) + tileStartX;
			wavePos[1] = (HugoCC.random.nextInt() & 0x7) + tileStartY;
			if (wavePos[0] >= 0 && wavePos[1] >= 0
					&& wavePos[0] < CaveMap.mapW
					&& wavePos[1] < CaveMap.mapH) {
				int cellIndex = wavePos[1] * CaveMap.mapW
						+ wavePos[0];
				byte cell = CaveMap.map[cellIndex];
				// A high nibble of 0 means water; starting only when the value is below 2 avoids
				// restarting a running wave, and 15 is the start of the countdown that paint
				// decrements.
				if ((cell & 240) == 0 && cell < 2) {
					CaveMap.map[cellIndex] = 15;
				}
			}
		}

		// Counts finished targets fresh each update: totems whose state is non-zero, disabled
		// ships and catapults, or disabled mines.
		activeTargets = 0;
		switch ((int) levelKind) {
		case 0:
			for (int i = 0; i < propCount; ++i) {
				if (props[i].type == Pickup.KIND_TOTEM && props[i].state != 0) {
					++activeTargets;
				}
			}
			break;
		case 1:
			for (int i = 0; i < enemyCount; ++i) {
				if ((units[i].type == Enemy.TYPE_ENEMY_SHIP || units[i].type == Enemy.TYPE_CATAPULT)
						&& !units[i].enabled) {
					++activeTargets;
				}
			}
			break;
		case 2:
			for (int i = 0; i < propCount; ++i) {
				if (props[i].type == Pickup.KIND_MINE && !props[i].enabled) {
					++activeTargets;
				}
			}
		}

		if (activeTargets != lastActiveTargets) {
			dirtyFlags |= DIRTY_HUD_ICONS;
		}

		lastActiveTargets = activeTargets;
		// Digits are also rebuilt when DIRTY_SCORE is already set, for example by a full redraw,
		// so the bar never shows stale digits.
		if (GameScreen.cachedScore != GameScreen.score || (dirtyFlags & DIRTY_SCORE) != 0) {
			GameScreen.cachedScore = GameScreen.score;
			dirtyFlags |= DIRTY_SCORE;
			hudDigits[0] = (byte) (GameScreen.score / 100000 % 10);
			hudDigits[1] = (byte) (GameScreen.score / 10000 % 10);
			hudDigits[2] = (byte) (GameScreen.score / 1000 % 10);
			hudDigits[3] = (byte) (GameScreen.score / 100 % 10);
			hudDigits[4] = (byte) (GameScreen.score / 10 % 10);
			hudDigits[5] = (byte) (GameScreen.score % 10);
		}

		if (ammo != cachedAmmo) {
			cachedAmmo = ammo;
			dirtyFlags |= DIRTY_BOMBS;
			ammoDigits[0] = (byte) (ammo / 100 % 10);
			ammoDigits[1] = (byte) (ammo / 10 % 10);
			ammoDigits[2] = (byte) (ammo % 10);
		}

		// Runs after the get-ready dialog closes; bit 0x100 makes the tutorial speech appear only
		// once.
		if (speechCallback && !levelComplete && active
				&& !DialogBox.isActive()) {
			speechCallback = false;
			GameScreen.startScroll(256, 0, HugoCC.colorBackground);
			if ((tutorialFlags & 0x100) == 0) {
				tutorialFlags |= 0x100;
				GameScreen.showSpeech(true, LanguageStrings.translate("TutorialPresentation"));
			}
		}

		// Shown once per loaded level, on the first active update after startLevel finished.
		if (loadCompleted && !levelComplete && active) {
			System.out.println("next level is ready.. display hugo");
			loadCompleted = false;
			speechCallback = true;
			switch ((int) levelKind) {
			case 0:
				DialogBox
						.show(200, LanguageStrings.translate("InGameGetReadyTotem"), 0,
								0, 0, 10);
				break;
			case 1:
				DialogBox.show(200,
						LanguageStrings.translate("InGameGetReadyEnemies"), 0, 0, 0, 10);
				break;
			case 2:
				DialogBox
						.show(200, LanguageStrings.translate("InGameGetReadyMines"), 0,
								0, 0, 10);
			}

			System.out.println("play get ready jingle");
			MusicPlayer.startTrack(false, MusicPlayer.TRACK_GET_READY);
			System.out.println("returning from playSound(...)");
		}

		// Cheat keys are checked only while GameScreen.inDialog is set, and the key buffer is
		// cleared after a match so it fires once.
		if (GameScreen.inDialog) {
			if (HugoCC.matchesRecentKeys(CHEAT_CODE_SKIP)) {
				levelComplete = true;
				loadCompleted = true;
				HugoCC.clearKeyBuffer();
				GameScreen.showSpeech(false, null);
			}

			if (HugoCC.matchesRecentKeys(CHEAT_CODE_ENERGY)) {
				player.health = 256;
				HugoCC.clearKeyBuffer();
			}
		}

		// Completion has two steps: the first pass (loadCompleted set) adds 2000 points, shows the
		// banner, plays music and starts a scroll; a later pass, once scroll and dialog are done,
		// clears the level and starts the next, or ends the game after the last. The
		// player-disabled branch ends the game the same way once startScroll returns false.
		if (levelComplete) {
			if (loadCompleted) {
				GameScreen.score += 2000;
				loadCompleted = false;
				DialogBox.show(200, LanguageStrings.translate("InGameLevelComplete"), 0, 0, 0, 10);
				MusicPlayer.startTrack(false, MusicPlayer.TRACK_LEVEL_COMPLETE);
				GameScreen.startScroll(0, 256, HugoCC.colorBackground);
			} else if (active && !GameScreen.isScrolling() && !DialogBox.isActive()) {
				levelComplete = false;
				clearEntities();
				// The next index is checked against the level count at the start of levelData.
				if (currentLevel + 1 < SpriteBank.readUnsignedInt(levelData, 0)) {
					++currentLevel;
					startLevel(currentLevel);
					System.out.println("continue game");
				} else {
					System.out.println("game complete!");
					if (!GameScreen.isScrolling() && !GameScreen.startScroll(0, 256, HugoCC.colorBackground)) {

						GameScreen.gameComplete = true;

						GameScreen.gameOver = true;
						return 1;
					}
				}
			}
		} else if (!player.enabled && !GameScreen.isScrolling() && !GameScreen.startScroll(0, 256, HugoCC.colorBackground)) {

			GameScreen.gameOver = true;
			return 1;
		}

		return 2;
	}

	/**
	 * Places the camera between the player and the smoothed group centre by cameraBlend, clamps
	 * the view to the map's scroll limits, and derives the tile origin and viewMask from the
	 * result.
	 */
	private static void updateCamera(boolean grouped) {
		int previousBlend = cameraBlend;
		if (!grouped) {
			// Decays by a quarter per update; once the integer step rounds to zero (any value
			// below 4) the blend snaps to 0.
			cameraBlend -= cameraBlend * 64 >> 8;
			if (previousBlend == cameraBlend) {
				cameraBlend = 0;
			}
		} else {
			// Rises by a quarter of the remaining gap: 0, 64, 112, 148, and stalls a few steps
			// below 256.
			cameraBlend += (256 - cameraBlend) * 64 >> 8;
		}

		cameraWorldX = (targetPos[0] * (256 - cameraBlend) + smoothedCenter[0]
				* cameraBlend) >> 8;
		cameraWorldY = (targetPos[1] * (256 - cameraBlend) + smoothedCenter[1]
				* cameraBlend) >> 8;
		// The view is centred on the camera, so the camera's pixel position minus half the play
		// area gives the corner.
		viewX = (cameraWorldX >> 9) - (AnimatedSprite.clipRight >> 1);
		viewY = (cameraWorldY >> 9) - (AnimatedSprite.clipBottom >> 1);
		// Shift binds looser than subtraction, so the camera moves by (viewX - 16) << 9; viewX 10
		// pushes it 6 pixels right, keeping camera and view consistent.
		if (viewX < 16) {
			cameraWorldX -= viewX - 16 << 9;
			viewX = 16;
		}

		if (viewY < 16) {
			cameraWorldY -= viewY - 16 << 9;
			viewY = 16;
		}

		if (viewX > scrollMaxX) {
			cameraWorldX -= viewX - scrollLimitX << 9;
			viewX = scrollMaxX;
		}

		if (viewY > scrollMaxY) {
			cameraWorldY -= viewY - scrollLimitY << 9;
			viewY = scrollMaxY;
		}

		// viewX 37 gives tile 2 with a 5 pixel offset.
		cameraOffsetX = viewX & 0xF;
		cameraOffsetY = viewY & 0xF;
		tileStartX = viewX >> 4;
		tileStartY = viewY >> 4;
		if (tileStartX < 1) {
			tileStartX = 1;
		}

		if (tileStartY < 1) {
			tileStartY = 1;
		}


		// A new array is built on each call to pass the camera centre.
		Background.getBoundMaskRange(new int[] { cameraWorldX, cameraWorldY }, viewHalfSize, viewMask);
		if (playerInventory != cachedInventory) {
			dirtyFlags |= DIRTY_FLAGS;
		}

		cachedInventory = playerInventory;
	}

	/**
	 * Turns a direction 0 to 7 into an x, y offset scaled by speed: directions are 16 table steps
	 * apart, both reads wrap at 128 entries, and the x read is 32 steps behind the y read.
	 */
	private static void setDirection(int direction, int speed) {
		facingIndex = direction & 0x7;
		direction = -(facingIndex + 2 << 4);
		facingOffset[0] = speed * HugoCC.sineTable[direction + 32 & 0x7f] >> 8;
		facingOffset[1] = speed * HugoCC.sineTable[direction + 64 & 0x7f] >> 8;
	}

	public static void spawnEffect(int x, int y, int kind) {
		spawnEffectAfter(x, y, kind, 0);
	}

	/**
	 * Takes the first free slot; if kind is out of range or all 32 slots are busy the effect is
	 * silently dropped. startFrame is in ticks, so the first frame shown is startFrame/2.
	 */
	public static void spawnEffectAfter(int x, int y, int kind, int startFrame) {
		if (kind < EFFECT_NAMES.length) {
			for (int slot = 0; slot < effectTimers.length; ++slot) {
				if (effectTimers[slot] == -1) {
					effectTimers[slot] = startFrame;
					effectParams[slot << 1] = x;
					effectParams[(slot << 1) + 1] = y;
					effectKinds[slot] = kind;
					return;
				}
			}

		}
	}

	/**
	 * Draws in layers: background fill, trail layers, tiles and waves, catapult parts, non-looping
	 * effects, props, units, player, pickups, looping effects, minimap, target arrow, then the
	 * status bar. frameCounter advances at the end.
	 */
	public void paint(Graphics graphics) {
		Background.setClip(graphics, 0, 0, AnimatedSprite.clipRight,
				AnimatedSprite.clipBottom);
		// Two extra tiles cover the partial tiles at both edges; the end is clamped to the map
		// size.
		int tileEndX = tileStartX + AnimatedSprite.clipRight / 16 + 2;
		int tileEndY = tileStartY + AnimatedSprite.clipBottom / 16 + 2;
		if (tileEndX > CaveMap.mapW) {
			tileEndX = CaveMap.mapW;
		}

		if (tileEndY > CaveMap.mapH) {
			tileEndY = CaveMap.mapH;
		}

		if (CaveMap.map != null) {
			// Facing 0 to 7 maps to transforms 3,3,2,2,1,1,0,0, and odd facings use the corner
			// wave sprite.
			int transform = 3 - ((facingIndex & 0x7) >> 1);
			boolean cornerWave = (facingIndex & 1) == 1;
			// Filled before any tile, so water cells without a wave show this fill and the trail
			// layers drawn next.
			graphics.setColor(2254438);
			graphics.fillRect(0, 0, AnimatedSprite.clipRight, AnimatedSprite.clipBottom);
			if (player != null) {
				player.paintTrailLayer(graphics, this);
			}

			if (units != null) {
				for (int i = 0; i < enemyCount; ++i) {
					if (units[i] != null) {
						units[i].paintTrailLayer(graphics, this);
					}
				}
			}

			int screenY = 0 - cameraOffsetY;

			for (int tileY = tileStartY; tileY < tileEndY; ++tileY) {
				int screenX = 0 - cameraOffsetX;

				for (int tileX = tileStartX; tileX < tileEndX; ++tileX) {
					if (screenX < AnimatedSprite.clipRight && screenY < AnimatedSprite.clipBottom && tileX >= 0 && tileY >= 0) {
						int cellIndex = tileY * CaveMap.mapW + tileX;
						byte cell = CaveMap.map[cellIndex];
						// Water cells keep a wave countdown in the low nibble; paint decrements it
						// each call and shows frame count/4, so 15 shows frame 3 and 1 to 3 show
						// frame 0.
						if ((cell & 240) == 0) {
							int frame = (cell & 15) >> 2;
							if (cell > 0) {
								CaveMap.map[cellIndex]--;
								if (!cornerWave) {
									waveStraight.setFrame(frame);
									waveStraight.setPosition2(screenX, screenY);
									waveStraight.paintWithTransform(graphics, transform);
								} else {
									waveCorner.setFrame(frame);
									waveCorner.setPosition2(screenX, screenY);
									waveCorner.paintWithTransform(graphics, transform);
								}
							}
						} else {
							// The high nibble picks the tile set and the low nibble its frame;
							// grass only uses the low three bits.
							int variant = cell & 15;
							int kind = cell & 240;
							if (kind != 0) {
								if (kind == CaveMap.FLAG_SOLID) {
									grassTile.setFrame(variant & 0x7);
									grassTile.setPosition2(screenX, screenY);
									grassTile.paint2(graphics);
								} else if (kind == CaveMap.FLAG_EDGE_A) {
									cornerTile.setPosition2(screenX, screenY);
									cornerTile.setFrame(variant);
									cornerTile.paint2(graphics);
								} else if (kind == CaveMap.FLAG_EDGE_B) {
									cornerInvertedTile.setPosition2(screenX, screenY);
									cornerInvertedTile.setFrame(variant);
									cornerInvertedTile.paint2(graphics);
								} else if (kind == CaveMap.FLAG_EDGE_C) {
									straightTile.setPosition2(screenX, screenY);
									straightTile.setFrame(variant);
									straightTile.paint2(graphics);
								}
							}
						}
					}

					screenX += 16;
				}

				screenY += 16;
			}
		}

		int i;
		if (units != null) {
			for (i = 0; i < enemyCount; ++i) {
				if (units[i] != null) {
					units[i].paintCatapultParts(graphics, this);
				}
			}
		}

		if (effectTimers != null && effectSprites != null) {
			for (i = 0; i < effectTimers.length; ++i) {
				if (effectTimers[i] != -1) {
					int kind = effectKinds[i];
					if (!EFFECT_LOOPING[kind] && effectSprites[kind] != null) {
						// Effect positions are fixed point, so shifting by 9 gives pixels before
						// subtracting the view corner.
						effectSprites[kind].setPosition2((effectParams[i << 1] >> 9) - viewX,
								(effectParams[(i << 1) + 1] >> 9) - viewY);
						effectSprites[kind].setFrame(effectTimers[i] >> 1);
						effectSprites[kind].paintIfInClip(graphics);
					}
				}
			}
		}

		if (props != null) {
			for (i = 0; i < propCount; ++i) {
				if (props[i] != null) {
					props[i].render(graphics);
				}
			}
		}

		if (units != null) {
			for (i = 0; i < enemyCount; ++i) {
				if (units[i] != null) {
					units[i].paint(graphics, this);
				}
			}
		}

		if (player != null) {
			player.paint(graphics, this);
		}

		if (pickups != null) {
			for (i = 0; i < pickups.length; ++i) {
				if (pickups[i] != null) {
					pickups[i].render(graphics);
				}
			}
		}

		if (effectTimers != null && effectSprites != null) {
			for (i = 0; i < effectTimers.length; ++i) {
				if (effectTimers[i] != -1) {
					int kind = effectKinds[i];
					if (EFFECT_LOOPING[kind] && effectSprites[kind] != null) {
						effectSprites[kind].setPosition2((effectParams[i << 1] >> 9)
								- viewX, (effectParams[(i << 1) + 1] >> 9) - viewY);
						effectSprites[kind].setFrame(effectTimers[i] >> 1);
						effectSprites[kind].paintIfInClip(graphics);
					}
				}
			}
		}

		// Drawn unless fully slid away; the four outline pieces frame the 64x64 image 5 pixels
		// outside it, and anchor 20 is TOP plus LEFT in MIDP.
		if (hudImage != null && hudSlide != 48) {
			outlineTop.setPosition2(hudX - 5, hudY - 5);
			outlineTop.paintIfInClip(graphics);
			outlineBottom.setPosition2(hudX - 5, hudY + 64);
			outlineBottom.paintIfInClip(graphics);
			outlineLeft.setPosition2(hudX - 5, hudY);
			outlineLeft.paintIfInClip(graphics);
			outlineRight.setPosition2(hudX + 64, hudY);
			outlineRight.paintIfInClip(graphics);
			graphics.drawImage(hudImage, hudX, hudY, 20);
			// With inventory bit 8, each enabled unit is drawn as a dot at its minimap cell.
			if ((playerInventory & 8) != 0) {
				graphics.setColor(15996695);

				for (i = 0; i < enemyCount; ++i) {
					if (units[i].enabled) {
						graphics.drawRect(hudX + units[i].cellX, hudY
								+ units[i].cellY, 1, 1);
					}
				}
			}

			// Player and target blink on alternate four-frame blocks; position >> 13 is one
			// minimap pixel per 16 pixel tile.
			if ((frameCounter & 4) != 0) {
				graphics.setColor(4259648);
				graphics.drawRect(hudX + player.cellX, hudY + player.cellY, 1, 1);
				if (targetEntity != null) {
					graphics.setColor(16777040);
					int markerX = targetEntity.position[0] >> 13;
					int markerY = targetEntity.position[1] >> 13;
					graphics.drawRect(hudX + markerX, hudY + markerY, 1, 1);
				}
			}
		}

		// Directions 3 to 5 use the bottom row, 2 and 6 the middle, the rest the top; 5 to 7 use
		// the left column, 1 to 3 the right, the rest the centre, so direction 2 lands middle
		// right.
		if (arrowSprite != null && targetEntity != null && player != null
				&& (frameCounter & 4) == 0 && !targetEntity.onScreen) {
			int arrowPosY;
			if (targetDirection >= 2 && targetDirection < 7) {
				if (targetDirection >= 3 && targetDirection <= 5) {
					arrowPosY = arrowY[2];
				} else {
					arrowPosY = arrowY[1];
				}
			} else {
				arrowPosY = arrowY[0];
			}

			int arrowPosX;
			if (targetDirection >= 5 && targetDirection <= 7) {
				arrowPosX = arrowX[0];
			} else if (targetDirection >= 1 && targetDirection <= 3) {
				arrowPosX = arrowX[2];
			} else {
				arrowPosX = arrowX[1];
			}

			arrowSprite.setPosition2(arrowPosX, arrowPosY);
			arrowSprite.setFrame(targetDirection);
			arrowSprite.paintIfInClip(graphics);
		}

		renderHud(graphics);
		++frameCounter;
	}

	/**
	 * Redraws only the status-bar parts whose dirty bits are set, then clears the bits. During a
	 * scroll or dialog every part is redrawn, since those can draw over the bar.
	 */
	private static void renderHud(Graphics graphics) {
		if (GameScreen.isScrolling() || GameScreen.inDialog) {
			dirtyFlags = DIRTY_ALL;
		}

		// Status bar below the play area
		int hudTopY = AnimatedSprite.clipBottom;
		graphics.setClip(0, AnimatedSprite.clipBottom, HugoCC.viewWidth,
				HugoCC.viewHeight - AnimatedSprite.clipBottom);
		graphics.setColor(14145495);
		// The top line is drawn every frame, even when nothing is dirty.
		graphics.drawLine(0, hudTopY, HugoCC.viewWidth, hudTopY);
		if (dirtyFlags != 0) {
			// The bar background is repainted only when every bit is set, since parts drawn alone
			// clear their own area.
			if ((dirtyFlags & DIRTY_ALL) == DIRTY_ALL) {
				graphics.setColor(2495240);
				graphics.drawLine(0, hudTopY + 1, HugoCC.viewWidth, hudTopY + 1);
				graphics.drawLine(0, HugoCC.viewHeight - 1, HugoCC.viewWidth,
						HugoCC.viewHeight - 1);
				graphics.setColor(7626555);
				graphics.fillRect(0, hudTopY + 2, HugoCC.viewWidth, hudHeight - 2);
			}

			if ((dirtyFlags & DIRTY_ENERGY) != 0) {
				GameScreen.drawBar(graphics, 25, AnimatedSprite.clipBottom + 7, 44, 3,
						player.health, 13635610, true);
			}

			if ((dirtyFlags & DIRTY_FLAGS) != 0) {
				graphics.setColor(7626555);
				int iconX = 107;
				// Icons sit in a 2x2 grid of 10 pixel cells; inventory bit 4 shows the map, and
				// bit 8 switches it to the ship map.
				int iconY = 120;
				graphics.fillRect(iconX, iconY, 20, 20);
				if ((playerInventory & 4) != 0) {
					if ((playerInventory & 8) == 0) {
						Pickup.drawKind(graphics, Pickup.KIND_MAP, iconX, iconY, 0);
					} else {
						Pickup.drawKind(graphics, Pickup.KIND_MAP_SHIP, iconX, iconY, 0);
					}
				}

				if ((playerInventory & 1) != 0) {
					Pickup.drawKind(graphics, Pickup.KIND_POTION, iconX + 10, iconY, 0);
				}

				if ((playerInventory & 16) != 0) {
					Pickup.drawKind(graphics, Pickup.KIND_CLUSTER, iconX, iconY + 10, 0);
				}

				if ((playerInventory & 2) != 0) {
					Pickup.drawKind(graphics, Pickup.KIND_SPEED, iconX + 10, iconY + 10, 0);
				}
			}

			// Fill is 256 minus the reload share: fireDelay 20 and reloadTimer 5 give 192; the
			// colour changes once reloadTimer reaches 0.
			if ((dirtyFlags & DIRTY_TOTEM_BAR) != 0
					&& player.fireDelay >= 0) {
				int barColor = 15790320;
				if (player.reloadTimer == 0) {
					barColor = 10941184;
				}

				GameScreen.drawBar(graphics, 64, AnimatedSprite.clipBottom + 7, 26, 3,
						256 - player.reloadTimer * 256 / player.fireDelay,
						barColor, true);
			}

			if ((dirtyFlags & DIRTY_HUD_ICONS) != 0) {
				graphics.setColor(7626555);
				graphics.fillRect(81, hudTopY + 5, totemSprite.width + 5,
						totemSprite.height + 2);
				// The totem icon frame follows levelKind, so it matches the objective.
				totemSprite.setFrame((int) levelKind);
				totemSprite.setPosition2(87, hudTopY + 5);
				totemSprite.paint2(graphics);
				int padX = hudLeftPad;
				int counterY = hudTopPad + (HugoCC.viewHeight - hudHeight) + 8;
				counterSprite.setPosition2(81, counterY - 3);
				// Counts are drawn as single counter frames (the frame index is the count), with
				// frame 10 between done and total.
				counterSprite.setFrame(activeTargets);
				counterSprite.paint2(graphics);
				counterSprite.setPosition2(84, counterY - 1);
				counterSprite.setFrame(10);
				counterSprite.paint2(graphics);
				counterSprite.setPosition2(88, counterY + 3);
				counterSprite.setFrame(totalTargets);
				counterSprite.paint2(graphics);
			}

			if ((dirtyFlags & DIRTY_SCORE) != 0) {
				int digitX = hudLeftPad;
				int digitY = hudTopPad + (HugoCC.viewHeight - hudHeight) + 8;
				graphics.setColor(7626555);
				scoreSprite.setPosition2(digitX, digitY);
				scoreSprite.paint2(graphics);
				// Digits sit one pixel below the label and step by width minus 2, so neighbouring
				// digits overlap by 2 pixels.
				++digitY;
				digitX += 10;
				graphics.fillRect(digitX, digitY, hudDigits.length
						* (counterSprite.width - 2), counterSprite.height);

				for (int i = 0; i < hudDigits.length; ++i) {
					counterSprite.setPosition2(digitX, digitY);
					counterSprite.setFrame(hudDigits[i]);
					counterSprite.paint2(graphics);
					digitX += counterSprite.width - 2;
				}
			}

			if ((dirtyFlags & DIRTY_BOMBS) != 0) {
				int digitX = hudLeftPad + 48;
				int digitY = hudTopPad + (HugoCC.viewHeight - hudHeight) + 8;
				ammoSprite.setPosition2(digitX, digitY);
				ammoSprite.paint2(graphics);
				++digitY;
				digitX += 10;
				graphics.setColor(7626555);
				graphics.fillRect(digitX, digitY, ammoDigits.length
						* (counterSprite.width - 2), counterSprite.height);

				for (int i = 0; i < ammoDigits.length; ++i) {
					counterSprite.setPosition2(digitX, digitY);
					counterSprite.setFrame(ammoDigits[i]);
					counterSprite.paint2(graphics);
					digitX += counterSprite.width - 2;
				}
			}

			dirtyFlags = 0;
		}

	}

	/**
	 * Parses level record level from levelData into CaveMap parameters and entity setups and
	 * returns false if the index is past the count. Within a record, the entity count is at byte
	 * 16. After skipping 20 bytes come the threshold at +8, three 8-entry tables at +12, +44 and
	 * +76, levelKind at +108, and 20-byte entity records from +112.
	 */
	private static boolean loadMap(int level) {
		System.out.println("loading map!");
		if (level < SpriteBank.readUnsignedInt(levelData, 0)) {
			// Each table entry is 8 bytes, so level 1 reads its offset at byte 12 and its length
			// at byte 16.
			int offset = (int) SpriteBank.readUnsignedInt(levelData, 4 + (level << 3));
			int length = (int) SpriteBank.readUnsignedInt(levelData, 8 + (level << 3));
			long entityCount = SpriteBank.readUnsignedInt(levelData, offset + 16);
			offset += 20;
			CaveMap.threshold = (int) SpriteBank.readUnsignedInt(levelData,
					offset + 8);

			int i;
			for (i = 0; i < CaveMap.octaves; ++i) {
				CaveMap.caveOffsets[i] = (int) SpriteBank
						.readUnsignedInt(levelData, offset + 12
								+ (i << 2));
				CaveMap.yOctaves[i] = (int) SpriteBank
						.readUnsignedInt(levelData, offset + 12 + 32
								+ (i << 2));
				CaveMap.xOctaves[i] = (int) SpriteBank
						.readUnsignedInt(levelData, offset + 12 + 64
								+ (i << 2));
			}

			levelKind = SpriteBank.readUnsignedInt(levelData, offset + 12 + 96);
			enemyCount = 0;
			propCount = 0;
			totemCount = 0;
			mineCount = 0;

			// Each entity record holds five 32-bit values
			for (i = 0; i < entityCount; ++i) {
				// Entity i starts 20 bytes after entity i-1, so entity 2 is at offset + 152; its
				// first word is not read.
				int record = offset + 12 + 100 + i * 4 * 5;
				int type = (int) SpriteBank.readUnsignedInt(levelData, record + 4);
				int x = (int) SpriteBank.readUnsignedInt(levelData, record + 8);
				int y = (int) SpriteBank.readUnsignedInt(levelData, record + 12);
				int param = (int) SpriteBank.readUnsignedInt(levelData, record + 16);
				switch (type) {
				case 1:
					// x << 13 turns a tile coordinate into fixed point (16 pixels times 512); the
					// camera snaps to the spawn with no blend, so the first frame does not ease.
					player.setup(1, x, y, param);
					player.enabled = true;
					cameraWorldX = x << 13;
					cameraWorldY = y << 13;
					targetPos[0] = cameraWorldX;
					targetPos[1] = cameraWorldY;
					cameraBlend = 0;
					updateCamera(false);
					break;
				case 2:
					// Types 2 and 3 fill unit slots in record order, and other types fill prop
					// slots the same way.
					units[enemyCount].setup(2, x, y, param);
					units[enemyCount].enabled = true;
					enemyCount++;
					break;
				case 3:
					units[enemyCount].setup(3, x, y, param);
					units[enemyCount].enabled = true;
					enemyCount++;
					break;
				case 4:
					props[propCount].spawnAt(Pickup.KIND_SPEED, x, y, param);
					props[propCount].enabled = true;
					propCount++;
					break;
				case 5:
					props[propCount].spawnAt(Pickup.KIND_MINE, x, y, param);
					props[propCount].enabled = true;
					propCount++;
					mineCount++;
					break;
				case 6:
					props[propCount].spawnAt(Pickup.KIND_WAYPOINT, x, y, param);
					props[propCount].enabled = true;
					propCount++;
					break;
				case 7:
					props[propCount].spawnAt(Pickup.KIND_TOTEM, x, y, param);
					props[propCount].enabled = true;
					propCount++;
					totemCount++;
					break;
				case 8:
					props[propCount].spawnAt(Pickup.KIND_MAP, x, y, param);
					props[propCount].enabled = true;
					propCount++;
					break;
				case 9:
					// The ship map prop is placed disabled, unlike the others.
					props[propCount].spawnAt(Pickup.KIND_MAP_SHIP, x, y, param);
					props[propCount].enabled = false;
					propCount++;
					break;
				case 10:
					props[propCount].spawnAt(Pickup.KIND_BRIDGE, x, y, param);
					props[propCount].enabled = true;
					propCount++;
					break;
				case 11:
					props[propCount].spawnAt(Pickup.KIND_CLUSTER, x, y, param);
					props[propCount].enabled = true;
					propCount++;
					break;
				case 12:
					props[propCount].spawnAt(Pickup.KIND_POTION, x, y, param);
					props[propCount].enabled = true;
					propCount++;
				}
			}

			// totalTargets uses the count that matches the objective.
			switch ((int) levelKind) {
			case 0:
				totalTargets = totemCount;
				break;
			case 1:
				totalTargets = enemyCount;
				break;
			case 2:
				totalTargets = mineCount;
			}

			activeTargets = 0;
			lastActiveTargets = -1;
			System.out.println("loading map done!");
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Creates the 64x64 minimap image (one pixel per map tile) and every Enemy object, giving each
	 * unit its slot index as spawnCounter; later loads reuse these objects.
	 */
	public GameLevel() {
		hudImage = Image.createImage(64, 64);
		player = new Enemy();

		for (int i = 0; i < units.length; ++i) {
			units[i] = new Enemy();
			units[i].spawnCounter = i;
		}

	}
}
