import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {

	public static GameCanvas instance;

	public static GameMIDlet midlet;

	public static boolean suspended = false;

	public boolean initialized = false;

	private boolean running = true;

	public static int screenWidth = 240;

	public static int screenHeight = 320;

	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public static final int lineHeight = font.getHeight() + 2;

	public static final int charWidth = font.stringWidth("\u7530");

	public static int frameRate = 10;

	public static int keyMode = 2;

	public static int screenState;

	public int pendingState = 101;

	public int fadeStep = 3;

	public InputState inputState = new InputState();

	public static int animFrame2 = 0;

	public static int animStep2 = 0;

	public static int cameraX = 0;

	public static int cameraY = 0;

	public static int prevCameraX = 0;

	public static int prevCameraY = 0;

	public static boolean paused;

	public wnyzfmrdwa.Runtime runtime = wnyzfmrdwa.Runtime.getRuntime();

	public static Random random = new Random();

	public int tickCount = 0;

	public long lastFpsTime = 0L;

	public int choice;

	public int count;

	public boolean[] keyHeld = new boolean[3];

	public static int bottomBarHeight = 73;

	public int animTick;

	public boolean mapReady = false;

	public int[] buttonRect2 = new int[]
	{
	(screenWidth - 96) / 2,
	screenHeight / 2 - 36,
	96,
	24
	};

	public String[] menuItems = {
	"\u5f00\u59cb\u6e38\u620f",
	"\u7ee7\u7eed\u6e38\u620f",
	"\u97f3\u4e50", "\u5e2e\u52a9",
	"\u6e38\u620f\u76f8\u5173",
	"\u9000\u51fa\u6e38\u620f"
	};

	public boolean showingMessage = false;

	public int menuIndex = 0;

	public int[] dropSelected;

	public int archiveIndex = 0;

	public int subMenuIndex = 0;

	public int musicIndex = 0;

	public int cursorPos = 0;

	public int browseIndex = 0;

	public int tabIndex = 0;

	public int pageIndex = 0;

	public int visibleRows = 3;

	public int selectedSlot = 0;

	public int focusArea = 0;

	public int equipStage = 0;

	public Vector textLines = new Vector();

	public int lineTotal = 0;

	public int currentPage = 0;

	public boolean battleMode = false;

	public int cameraLock;

	public static Vector entities = new Vector();

	public static Vector activeSprites = new Vector();

	public byte typeWriteSpeed;

	public int currentStage;

	public int currentLevel;

	public Layer[] effects = new Layer[2];

	public int activeLayer = 0;

	public int portraitFrame = 0;

	public int portraitTick = 0;

	public static Hero playerSprite;

	public static int[] resourceCounts = new int[3];

	public static Vector[][] temp = new Vector[3][2];

	public static TileMap map;

	public static Vector npcs = new Vector();

	public Inventory inventory;

	public Image[] kl_png;

	public int kl_png2 = 1;

	public Image cornerIcon;

	public Image bgImage;

	public Image mainMenuImage0;

	public Image mainMenuImage1;

	public static Image numberFont;

	public Image[] bkImages;

	public Image bkImage7;

	public static FontRenderer fontRenderer;

	public static boolean soundOn = true;

	public static Stage[] stages;

	public AudioPlayer audio;

	public static Reward[] chests;

	public static Item[] items;

	public static Equipment[] equips;

	public static Quest[] quests;

	public static boolean gameOver = false;

	public int toastTimer = 0;

	public Image background;

	public boolean scrollActive = false;

	public boolean scrollReverse = false;

	public int scrollStep = 4;

	public int[] fullViewport = { 0, 0, 240, 320 };

	public int[] targetRect = { 0, 0, 240, 320 };

	public int barHeight = 0;

	public boolean[] flags = new boolean[6];

	public Image[] bgLayers;

	public static boolean noEncounter = false;

	public int lastDropRate = 0;

	public Image arrowImage;

	public int blinkTimer2;

	public boolean blinkActive = false;

	private boolean containsIndex(int index)
	{
		for (int i = 0; i < dropSelected.length; i++)
		{
			if (i == index) return true;
		}
		return false;
	}

	public void updateDialog()
	{
		if (isKeyPressed(32768))
		{
			int count = 0;
			// Each page shows two lines, so page p covers lines 2p and 2p+1. With 3 lines, page 1
			// has end clamped from 4 to 3.
			int end = currentPage * 2 + 2;
			if (end > textLines.size())
			{
				end = textLines.size();
			}
			for (int k = currentPage * 2; k < end; k++)
			{
				count += ((String) textLines.elementAt(k)).length();
			}
			// first press reveals the whole page, the next one turns to the following page
			if (animTick < count)
			{
				// Setting animTick to exactly count would make neither branch fire on the next
				// press, so the extra 1 is what lets that press turn the page.
				animTick = count + 1;
			} else if (animTick > count)
			{
				currentPage++;
				animTick = 0;
				typeWriteSpeed = 0;
				// The dialog closes once the page index reaches lineTotal, after the last page has
				// been fully revealed and confirmed.
				if (currentPage >= lineTotal)
				{
					mapReady = false;
				}
			}
		}

		if (isKeyPressed(524288))
		{
			mapReady = false;
			animTick = 0;
		}
		// Once every character of the current page is shown, the layer belonging to the speaking
		// stage is told to finish.
		if (animTick > countDialogChars())
		{
			for (int i = 0; i < effects.length; i++)
			{
				if (effects[i] != null)
				{
					if (effects[i].stageId == currentStage)
					{
						effects[i].finish();
					}
				}
			}
		}

		for (int i = 0; i < 2; i++)
		{
			if (effects[i] != null) effects[i].update();
		}
	}

	private int countDialogChars()
	{
		int count = 0;
		int end = currentPage * 2 + 2;
		if (end > textLines.size()) end = textLines.size();
		for (int k = currentPage * 2; k < end; k++)
			count += ((String) textLines.elementAt(k)).length();
		return count;
	}

	
	public void resetPlayerMove()
	{
		if (isKeyPressed(32768))
		{
			playerSprite.dx = 0;
			playerSprite.dy = 0;
			startEffect(5, 3, 3);
		}
	}

	private void checkPickups()
	{
		if (!soundOn) return;

		for (int i = 0; i < activeSprites.size(); i++)
		{
			Effect effect = (Effect) activeSprites.elementAt(i);

			effect.update();

			if (effect.active && !noEncounter)
			{
				// A 12x8 box centred on the player is tested against a 16x16 box centred on the
				// effect. With the player at (100,100) that box spans x 94..106 and y 96..104.
				if (intersects(playerSprite.x - 6, playerSprite.y - 4, 12, 8, effect.x - 8, effect.y - 8, 16, 16))
				{
					startEffect(3, 2, 50);

					effect.active = false;

					// The level of the picked effect becomes the base for the next drop roll.
					lastDropRate = effect.level;
				}
			}
		}
	}

	private int[] pickRandomItems()
	{
		int selectedCount = 0;

		for (int i = 0; i < resourceCounts.length; i++)
		{
			if (resourceCounts[i] == 1) selectedCount++;
		}

		// Math.abs(nextInt() % 2) is 0 or 1. Exactly one selected resource gives 1 or 2 drops; any
		// other count, including zero, gives 2 or 3.
		int[] randomValues = new int[selectedCount == 1 ? 1 + Math.abs(random.nextInt() % 2) : 2 + Math.abs(random.nextInt() % 2)];

		for (int i = 0; i < randomValues.length; i++)
		{
			randomValues[i] = pickRandomDrop();
		}

		return randomValues;
	}

	private int pickRandomDrop()
	{
		int itemId = 0;

		for (int i = 0; i < quests.length; i++)
		{
			if (quests[i].status == 1)
			{
				itemId = quests[i].itemId;
				break;
			}
		}

		// nextInt() % 3 ranges from -2 to 2, so the result is lastDropRate ±2, floored at 0. Above
		// 40 it is redrawn as 38..42, so the result can still reach 42.
		int rate = lastDropRate + random.nextInt() % 3;
		if (rate < 0) rate = 0;
		if (rate > 40) rate = 40 + random.nextInt() % 3;

		return rate;
	}

	private int randomInRange(int min, int max)
	{
		// The range is inclusive, e.g. (2, 4) yields 2, 3 or 4. Callers must pass max >= min; max
		// == min - 1 divides by zero and throws ArithmeticException.
		return min + Math.abs(random.nextInt() % (max - min + 1));
	}

	private int[] collectSelectedIndices()
	{
		int count = 0;

		for (int i = resourceCounts.length - 1; i >= 0; i--)
		{
			if (resourceCounts[i] == 1) count++;
		}

		int[] indices = new int[count];
		int idx = 0;

		for (int i = 0; i < resourceCounts.length; i++)
		{
			if (resourceCounts[i] == 1)
			{
				indices[idx] = i;
				idx++;
			}
		}

		return indices;
	}

	public void showDialog(String text)
	{
		// The portrait layer is chosen before the text is laid out, and the player is stopped so
		// no movement carries into the dialog.
		switchEffectSlot(currentStage, currentLevel);

		playerSprite.stop();
		resetState();

		// The stage name is prefixed to the text, which is laid out 5 px inside each screen edge
		// within the bottom bar height.
		layoutPageText(stages[currentStage].name + ":" + text, screenWidth - 10, bottomBarHeight);
		mapReady = true;
	}

	private void switchEffectSlot(int stageId, int level)
	{
		for (int i = 0; i < effects.length; i++)
		{
			if (effects[i] != null)
			{
				effects[i].finish();
			}
		}

		// levels up to 4 use the first slot, higher ones the second
		if (level <= 4)
		{
			activeLayer = 1;

			if (effects[1] != null)
			{
				effects[1].dispose();
				effects[1] = null;
			}

			// An existing layer for the same stage is kept rather than reloaded; any other layer
			// in the slot is disposed first.
			if (effects[0] != null)
			{
				if (effects[0].stageId != stageId)
				{
					effects[0].dispose();
					effects[0] = new Layer(stageId, level);
				}
			} else
			{
				effects[0] = new Layer(stageId, level);
			}
		} else
		{
			activeLayer = 0;

			if (effects[0] != null)
			{
				effects[0].dispose();
				effects[0] = null;
			}

			if (effects[1] != null)
			{
				if (effects[1].stageId != stageId)
				{
					effects[1].dispose();
					effects[1] = new Layer(stageId, level);
				}
			} else
			{
				effects[1] = new Layer(stageId, level);
			}
		}
	}

	public void clearEffects()
	{
		for (int i = 0; i < effects.length; i++)
		{
			if (effects[i] != null)
			{
				effects[i].dispose();
				effects[i] = null;
			}
		}
	}

	private void handlePlayerCollision()
	{
		// Collision is skipped entirely while the player is in state 12.
		if (playerSprite.state == 12) return;

		// The player centre must stay at least 8 pixels inside the map on each axis. Otherwise the
		// move is undone before any tile lookup, which also keeps the tile indices non-negative.
		if (playerSprite.y - 8 < 0 || playerSprite.y + 8 > map.getPixelHeight())
		{
			playerSprite.undoMove();
			return;
		}

		if (playerSprite.x - 8 < 0 || playerSprite.x + 8 > map.getPixelWidth())
		{
			playerSprite.undoMove();
			return;
		}

		// These are the tile cells of the four corners of the 12x8 hitbox, using 16-pixel tiles.
		// At x=100, y=50 the columns are 6 and 5 and the rows are 3 and 2.
		int x1 = (playerSprite.x + 6) / 16;
		int y1 = (playerSprite.y + 4) / 16;

		int x2 = (playerSprite.x + 6) / 16;
		int y2 = (playerSprite.y - 4) / 16;

		int x3 = (playerSprite.x - 6) / 16;
		int y3 = (playerSprite.y + 4) / 16;

		int x4 = (playerSprite.x - 6) / 16;
		int y4 = (playerSprite.y - 4) / 16;

		if (!map.isBlocked(x1, y1) && !map.isBlocked(x2, y2) &&
				!map.isBlocked(x3, y3) && !map.isBlocked(x4, y4))
		{
			return;
		}

		// The move is undone first, then the player is nudged 2 pixels across the movement axis
		// toward whichever leading corner is still free. lastX/lastY take the nudged value, and
		// followers are shifted by the same amount so the party keeps its spacing.
		playerSprite.undoMove();

		// slide around a blocked corner when only one side of the hitbox is stuck
		if (playerSprite.dx == 0)
		{
			if (playerSprite.dy < 0)
			{
				if (!map.isBlocked(x4, y4))
				{
					playerSprite.x -= 2;
					playerSprite.shiftHistory(0, -2);
					playerSprite.lastX = playerSprite.x;
					shiftMonsters(0, -2);
				} else if (!map.isBlocked(x2, y2))
				{
					playerSprite.x += 2;
					playerSprite.shiftHistory(0, 2);
					playerSprite.lastX = playerSprite.x;
					shiftMonsters(0, 2);
				}
			} else if (playerSprite.dy > 0)
			{
				if (!map.isBlocked(x3, y3))
				{
					playerSprite.x -= 2;
					playerSprite.shiftHistory(0, -2);
					playerSprite.lastX = playerSprite.x;
					shiftMonsters(0, -2);
				} else if (!map.isBlocked(x1, y1))
				{
					playerSprite.x += 2;
					playerSprite.shiftHistory(0, 2);
					playerSprite.lastX = playerSprite.x;
					shiftMonsters(0, 2);
				}
			}
		} else if (playerSprite.dy == 0)
		{
			if (playerSprite.dx < 0)
			{
				if (!map.isBlocked(x4, y4))
				{
					playerSprite.y -= 2;
					playerSprite.shiftHistory(1, -2);
					playerSprite.lastY = playerSprite.y;
					shiftMonsters(1, -2);
				} else if (!map.isBlocked(x3, y3))
				{
					playerSprite.y += 2;
					playerSprite.shiftHistory(1, 2);
					playerSprite.lastY = playerSprite.y;
					shiftMonsters(1, 2);
				}
			} else if (playerSprite.dx > 0)
			{
				if (!map.isBlocked(x2, y2))
				{
					playerSprite.y -= 2;
					playerSprite.shiftHistory(1, -2);
					playerSprite.lastY = playerSprite.y;
					shiftMonsters(1, -2);
				} else if (!map.isBlocked(x1, y1))
				{
					playerSprite.y += 2;
					playerSprite.shiftHistory(1, 2);
					playerSprite.lastY = playerSprite.y;
					shiftMonsters(1, 2);
				}
			}
		}
	}

	private void shiftMonsters(int axis, int delta)
	{
		// Index 0 is never shifted here. Entries with followIndex -1 are not followers and stay
		// put.
		for (int i = 1; i < entities.size(); i++)
		{
			BattleScene battleScene = (BattleScene) entities.elementAt(i);
			if (battleScene.followIndex == -1) continue;
			if (axis == 0)
			{
				battleScene.x += delta;
				battleScene.lastX = battleScene.x;
			} else
			{
				battleScene.y += delta;
				battleScene.lastY = battleScene.y;
			}
		}
	}

	private void updateCamera()
	{
		if (cameraLock != 0) return;

		// The camera scrolls only on an axis where the map is larger than the screen. It starts
		// following once the player centre crosses the screen middle while moving that way, and is
		// clamped to 0..mapSize-screenSize. For example, 30 columns of 16 px on a 240 px screen
		// gives a maximum cameraX of 240.
		if (TileMap.cols * TileMap.tileWidth > screenWidth)
		{
			if (playerSprite.getCenterX() - cameraX < screenWidth / 2 && playerSprite.dx < 0)
			{
				// Both previous camera coordinates are recorded before map.scroll() so it can
				// compare old and new positions.
				prevCameraX = cameraX;
				cameraX += playerSprite.dx;
				prevCameraY = cameraY;
				if (cameraX <= 0)
				{
					cameraX = 0;
				}
				map.scroll();
			}
			if (playerSprite.getCenterX() - cameraX > screenWidth / 2 && playerSprite.dx > 0)
			{
				prevCameraX = cameraX;
				cameraX += playerSprite.dx;
				prevCameraY = cameraY;
				if (cameraX >= TileMap.cols * TileMap.tileWidth - screenWidth)
				{
					cameraX = TileMap.cols * TileMap.tileWidth - screenWidth;
				}
				map.scroll();
			}
		}
		if (TileMap.rows * TileMap.tileHeight > screenHeight)
		{
			if (playerSprite.getCenterY() - cameraY < screenHeight / 2 && playerSprite.dy < 0)
			{
				prevCameraY = cameraY;
				cameraY += playerSprite.dy;
				prevCameraX = cameraX;
				if (cameraY <= 0)
				{
					cameraY = 0;
				}
				map.scroll();
			}
			if (playerSprite.getCenterY() - cameraY > screenHeight / 2 && playerSprite.dy > 0)
			{
				prevCameraY = cameraY;
				cameraY += playerSprite.dy;
				prevCameraX = cameraX;
				if (cameraY >= TileMap.rows * TileMap.tileHeight - screenHeight)
				{
					cameraY = TileMap.rows * TileMap.tileHeight - screenHeight;
				}
				map.scroll();
			}
		}
	}

	private void handleBattleToggle()
	{
		if (isKeyPressed(262144))
		{
			paused = true;
			screenState = 101;
			if (paused) resumeMusic();
		}
		if (isKeyPressed(524288))
		{
			paused = false;
			screenState = 101;
		}
	}

	public void sleepMillis(long ms)
	{
		try
		{
			Thread.sleep(ms);
		} catch (Exception ex)
		{
		}
	}

	public static final void fillScreen(int color, Graphics graphics)
	{
		// The clip is reset first so the fill covers the whole screen whatever clip the last draw
		// left.
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(color);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	public final void start2(int state, GameMIDlet midletRef, int extra)
	{
		lastFpsTime = System.currentTimeMillis();
		keyMode = 0;
		screenState = state;
		midlet = midletRef;
		instance = this;
		initResources();
		new Thread(this).start();
	}

	private void initResources()
	{
		initMidletState();
		fontRenderer = new FontRenderer();
		numberFont = loadImage("/number_01.png");
		cornerIcon = loadImage("/select_ico.png");
		bkImages = new Image[3];

		bkImages[0] = loadImage("/bk_05.png");
		bkImages[1] = loadImage("/bk_06.png");
		bkImages[2] = loadImage("/btn_036.png");
		bkImage7 = loadImage("/bk_07.png");

		loadBackgrounds();
		mainMenuImage0 = loadImage("/mainmenuzi0.png");
		mainMenuImage1 = loadImage("/mainmenuzi1.png");
		loadStringTable();
		loadTaskTable();
		loadItemEntries();
		loadMapData();
		loadShopTable();
		audio = new AudioPlayer(this);
		Layer.preload();
		for (int i = 0; i < temp.length; i++)
		{
			for (int j = 0; j < temp[i].length; j++)
			{
				temp[i][j] = BlockFactory.create(i, j);
			}
		}
		setupGame(false);
		playMusic(0);

		kl_png = new Image[kl_png2];
		for (int i = 0; i < kl_png.length; i++)
		{
			kl_png[i] = loadImage("/logo" + i + ".png");
		}
		// screenState becomes 0 only after every table, image and sound is loaded.
		screenState = 0;
	}

	private void loadBackgrounds()
	{
		bgLayers = new Image[3];

		for (int i = 0; i < 3; i++)
		{
			bgLayers[i] = loadImage("/layer" + i + ".png");
		}

		bgImage = loadImage("/mainmenubeijing.png");

		arrowImage = loadImage("/jiantou.png");
	}

	private void updateGame()
	{

		// Only one modal branch runs per tick, in this priority order. The player, follower,
		// camera and trigger updates below still run every tick.
		if (mapReady)
		{
			updateDialog();
		} else if (blinkActive)
		{
			blinkTimer2--;
			if (blinkTimer2 < 0)
			{
				blinkActive = false;
			}
		} else if (gameOver)
		{
			// The game-over toast stays up for 51 ticks and then clears the background.
			if (++toastTimer > 50)
			{
				toastTimer = 0;
				gameOver = false;
				background = null;
			}
		} else if (scrollActive)
		{
			// The bar stops only on an exact match with targetRect[1]. The distance travelled must
			// therefore be a multiple of scrollStep (4).
			if (barHeight == targetRect[1])
			{
				scrollActive = false;
				// This shares the array rather than copying it, so later writes to targetRect also
				// change fullViewport.
				fullViewport = targetRect;
			} else
			{
				if (scrollReverse)
				{
					barHeight -= scrollStep;
				} else
				{
					barHeight += scrollStep;
				}
			}
		} else if (battleMode)
		{
			updateBattle();
			for (int i = 0; i < entities.size(); i++)
			{
				((BattleScene) entities.elementAt(i)).update();
			}

		} else
		{
			if (soundOn)
			{
				if (playerSprite.state == 1)
				{
					// Each direction clears the other axis, so movement is never diagonal. When
					// several direction keys are held, the later check in this sequence wins.
					if (isKeyHeld(2048))
					{
						playerSprite.dx = 0;
						playerSprite.dy = -playerSprite.speed;
						playerSprite.direction = 1;
					}
					if (isKeyReleased(2048))
					{
						playerSprite.dy = 0;
					}

					if (isKeyHeld(4096))
					{
						playerSprite.dx = 0;
						playerSprite.dy = playerSprite.speed;
						playerSprite.direction = 2;
					}
					if (isKeyReleased(4096))
					{
						playerSprite.dy = 0;
					}

					if (isKeyHeld(8192))
					{
						playerSprite.dy = 0;
						playerSprite.dx = -playerSprite.speed;
						playerSprite.direction = 3;
					}
					if (isKeyReleased(8192))
					{
						playerSprite.dx = 0;
					}

					if (isKeyHeld(16384))
					{
						playerSprite.dy = 0;
						playerSprite.dx = playerSprite.speed;
						playerSprite.direction = 4;
					}
					if (isKeyReleased(16384))
					{
						playerSprite.dx = 0;
					}

					if (isKeyPressed(32768))
					{
						for (int i = 1; i < entities.size(); i++)
						{
							BattleScene battleScene = (BattleScene) entities.elementAt(i);
							// The talk range is the player's box against a 48x48 square around the
							// entity. Only the first type-2 trigger targeting that entity's kind
							// is run.
							if (intersects(playerSprite.x - playerSprite.width / 2, playerSprite.y - playerSprite.height / 2, playerSprite.width, playerSprite.height, battleScene.x - 24, battleScene.y - 24, 48, 48) && battleScene.talkable)
							{
								for (int triggerIdx = 0; triggerIdx < map.triggers.size(); triggerIdx++)
								{
									Trigger trigger = (Trigger) map.triggers.elementAt(triggerIdx);
									if (trigger.type == 2 && trigger.target.kind == battleScene.kind)
									{
										AudioPlayer.run(AudioPlayer.create(trigger.script, trigger.target, false));
										break;
									}
								}
							}
						}

						for (int i = 0; i < npcs.size(); i++)
						{
							Npc npc = (Npc) npcs.elementAt(i);
							if (npc.visible == true && npc.opened == false)
							{
								if (intersects(playerSprite.x - 6, playerSprite.y - 4, 12, 8, npc.x - 24, npc.y - 24, 48, 48))
								{
									// Type 0 entries add items and type 1 entries add equipment,
									// count copies each. Each entry becomes one "|"-separated
									// line, and gold is appended only when nonzero.
									chests[npc.chestIndex].opened = true;
									StringBuffer sb = new StringBuffer();
									for (int j1 = 0; j1 < chests[npc.chestIndex].entries.length; j1++)
									{
										if (chests[npc.chestIndex].entries[j1].type == 0)
										{
											int count = randomInRange(chests[npc.chestIndex].entries[j1].min, chests[npc.chestIndex].entries[j1].max);
											for (int j11 = 0; j11 < count; j11++)
											{
												inventory.add(items[chests[npc.chestIndex].entries[j1].id]);
											}
											sb.append(items[chests[npc.chestIndex].entries[j1].id].name + " x " + count + "|");

										} else if (chests[npc.chestIndex].entries[j1].type == 1)
										{
											int count = randomInRange(chests[npc.chestIndex].entries[j1].min, chests[npc.chestIndex].entries[j1].max);
											for (int j11 = 0; j11 < count; j11++)
											{
												inventory.add(equips[chests[npc.chestIndex].entries[j1].id]);
											}
											sb.append(equips[chests[npc.chestIndex].entries[j1].id].name + " x " + count + "|");
										}
									}
									if (chests[npc.chestIndex].gold != 0)
									{
										PlayerData.gold += chests[npc.chestIndex].gold;
										sb.append("\u91d1\u94b1\uff1a" + chests[npc.chestIndex].gold);
									}
									showMessage(sb.toString(), 0, 0, 0, true);
									npc.opened = true;
									npc.frame = 1;
								}
							}
						}

					}

					if (isKeyPressed(262144))
					{
						screenState = 104;
						onStageStart();
						focusArea = 0;
						equipStage = 0;
						archiveIndex = 0;
					}

					if (isKeyPressed(256))
					{
						showMessage(currentTaskText(), 0, 0, 0, true);
					}


					if (isKeyPressed(524288))
					{
						screenState = 11111;
					}

					// The no-encounter toggle is available only when flags[4] is set.
					if (isKeyPressed(1024) && flags[4])
					{
						noEncounter = !noEncounter;
						if (noEncounter)
						{
							showMessage("\u4e0d\u9047\u654c\u5f00", 0, 1511, 0, false);
						} else
						{
							showMessage("\u4e0d\u9047\u654c\u5173", 0, 1511, 0, false);
						}
					}


					if (playerSprite.dx != 0 || playerSprite.dy != 0)
					{
						playerSprite.moving = 1;
					} else
					{
						playerSprite.moving = 0;
					}
				}
			} else
			{
				if (playerSprite.state == 1)
				{
					if (playerSprite.moveTarget != null)
					{
						playerSprite.stop();
						resetState();
					}
				}
			}
		}
		playerSprite.update();

		updateSprites();
		checkPickups();
		updateNpcs();
		handlePlayerCollision();
		playerSprite.afterMove();
		// followers stand still while the player has not moved
		if (playerSprite.x == playerSprite.lastX && playerSprite.y == playerSprite.lastY)
		{
			for (int i = 1; i < entities.size(); i++)
			{
				BattleScene battleScene = (BattleScene) entities.elementAt(i);
				if (battleScene.kind < 3 && battleScene.followIndex != -1)
				{
					battleScene.dx = 0;
					battleScene.dy = 0;
					battleScene.moving = 0;
				}
			}
		} else
		{
			for (int i = 1; i < entities.size(); i++)
			{
				BattleScene battleScene = (BattleScene) entities.elementAt(i);
				if (battleScene.kind < 3 && battleScene.followIndex != -1)
				{
					battleScene.follow(playerSprite, battleScene.followIndex);
					battleScene.moving = 1;
				}
			}
		}
		for (int i = 1; i < entities.size(); i++)
		{
			((BattleScene) entities.elementAt(i)).update();
		}
		updateCamera();
		map.update();

		if (soundOn)
		{
			for (int i = 0; i < map.triggers.size(); i++)
			{
				// At most one map trigger fires per tick; the scan stops at the first check()
				// returning true.
				if (((Trigger) map.triggers.elementAt(i)).check()) break;
			}
		}
		audio.update();

		// While a message is showing, portals and screen shake are skipped, so the player cannot
		// change map mid-message.
		if (showingMessage) return;

		if (soundOn)
		{
			for (int i = 0; i < map.portals.length; i++)
			{
				if (intersects(playerSprite.x - 6, playerSprite.y - 4, 12, 8, map.portals[i].x - 8,
						map.portals[i].y - 8, 16, 16))
				{
					changeMap(map.getMapName(map.portalTargets[i].mapId), map.portalTargets[i].targetX, map.portalTargets[i].targetY, -1);
				}
			}
		}
		updateShake();
	}

	private void onStageStart()
	{
	}

	private void updateNpcs()
	{
		for (int i = 0; i < npcs.size(); i++)
		{
			((Npc) npcs.elementAt(i)).update();
		}
	}
}
