import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas implements Runnable{
	public static GameCanvas instance;
    public static boolean paused = false;
    public boolean paused2 = false;
    private boolean running = true;
    public static int screenWidth = 240;
	public static int screenHeight = 320;
	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final int lineHeight = font.getHeight() + 2; // 行高
	public static final int charWidth = font.stringWidth("田");   // 单个中文字符宽度
	public static int screenState;
	public int frameCounter2 = 101;
	public int fadeStep = 3;
	public static int animFrame2 = 0;
	public static int animStep2 = 0;
	public static int cameraY = 0;

	public static int prevCameraX = 0;
    public static int prevCameraY = 0;
    
    public static boolean musicEnabled;         // 音乐总开关
    public static boolean running2 = true;
    public static Random random = new Random();
    
    public boolean[] keyHeld = new boolean[3];
    public int itemCount;
    public int layoutY;
    public int lastInput;
    
    public String[] archiveNames = new String[3];
    
    public boolean mapReady = false;

    // 按钮区域
    public int[] buttonRect = {(screenWidth - 90)/2, screenHeight -45, 90, 25};
    
    public int energy = 100;
    
    public static String[] endMessages = {"主角挂了", "游戏结束"};
    
    public int animCount = 0;
    public int animPhase = 0;
    public int animFrame = 1;
    public int[] filterIndices;
    public int animStep = 0;
    public int focusArea = 0;
    public BlockFactory currentItem;
    public int equipTabIndex = 0;
    public int dropTimer = 0;
    public int dropCount2 = 3;
    public int columnCount = 3;
    public int actionIndex2 = 0;
    public int backState = 0;
    public Vector battleList;
    
    public int[] menuRect = {9, 141, 158, 59}; // x, y, width, height

    public GoodsSlot currentEquip;
    public Vector itemList; // 当前分页的道具（来自Inventory）
    
    public int bagIndex = 0;
    
    public int equipStage = 0;
    
    public static int[] pixelBuffer = new int[4800]; // 60*80 区域的遮罩像素
    public int fadeSpeed = 20;
    public boolean hidden = false;             // 程序是否在后台
	public int targetMap = 0;
	public int playerTileX;
    public int playerTileY;
	public int targetH;
	public int targetY;
	public static Vector entities = new Vector();
	public int dialogKind;
	public int dialogHeight = 100;
	
	public static boolean shaking = false; // 画布震动中
	public int heroLevel = 0;
	public static Hero currentScene;
	public static Character[] characters = new Character[3]; // 角色数组
	public static TileMap map;
	public static Vector actorList = new Vector();
	public Inventory inventory; // 背包状态
	public BattleScreen controller;
	
	public Player player = null;
	public InputStream midiStream = null;
	public int musicId;
	public boolean musicPlaying;
    public int lastState = 0;
    
    public boolean dialogOpen = false;
    public String dialogTitle;
    public String dialogText;
    
    public static Vector allSprites = new Vector();
    public static boolean drawWorld = true;

    public static Stage[] stages;

    public static MapEntry[] mapTable = new MapEntry[1];
    public static ItemSpec[] itemTable = new ItemSpec[1];
    public static NamedEntry[] namedTable = new NamedEntry[1];
    public static SpawnEntry[] spawnTable = new SpawnEntry[1];

    public static Reward[] chests;

    public static Item[] items;
    public static Equipment[] equips;

    public static Quest[] quests;
    public static ItemEntry[] itemEntries;

    public static boolean purchasing = false;
    
    public Image background;
    
    public static boolean overlayBlack = false; // 是否启用黑色遮罩
    
    public boolean scrollActive = false;
    public boolean scrollReverse = false;
    public int[] fullViewport = {0, 0, 240, 320}; // x, y, width, height
    public int[] targetRect = {0, 0, 240, 320}; // x, y, width, height
    public int barHeight = 0;
    
    public boolean inBattle = false;

    // 其他状态字段
    public boolean messageShort = false;
    public int messageTime = 10;
    
    public int messageX;

	public int cancelCode;
	public int dialogMode2 = 0;
	public int shakeTime;
	public int shakeMode;
	public boolean fadeIn;
	
    private String currentTask(){
    	String result = "无任务";
		// When several quests have state 1, the last one wins. quests must already be loaded.
		for (int q = 0; q < quests.length; q++) 
			if (quests[q].state == 1) 
				result = "当前任务：|" + quests[q].text;
    	return result;
    }
    
    public boolean[] tutorialFlags = new boolean[6];
    public int blinkTimer = 0;
    
    public int blinkTimer2;
    public int flashColorA;
    public int flashColorB;
    public boolean blinkActive = false;
    
    public boolean emptyWarning = false;
    public int equipIndex = 0;
	
	private void updateShake(){
		if (shaking) {
			heroLevel++;
			if (shakeMode == 0) {
				// The sign flips every tick and the size is 1 or 2 px, so the view jitters around
				// its rest position. shakeMode 0 moves animStep2; any other value moves
				// animFrame2.
				if (heroLevel % 2 == 0)
					animStep2 = -(1 + Math.abs(random.nextInt() % 2));
				else
					animStep2 = 1 + Math.abs(random.nextInt() % 2);
			} else {
				if (heroLevel % 2 == 0)
					animFrame2 = -(1 + Math.abs(random.nextInt() % 2));
				else
					animFrame2 = 1 + Math.abs(random.nextInt() % 2);
			}
			// When the time runs out, the offsets and the tick counter are reset, so the view
			// comes back to rest.
			shakeTime--;
			if (shakeTime == 0) {
				animFrame2 = 0;
				animStep2 = 0;
				heroLevel = 0;
				shaking = false;
			}
		}
	}
	
	private void drawOverlay(Graphics g) {
        map.drawBase(g);
		if (drawWorld) {
	        map.drawUpper(g);
			drawMenuBar(g);
		}
        
        if (fadeIn) {
        	// Tiles the 60x80 mask across the screen. The outer variable steps x by 60 and the
        	// inner one steps y by 80. The inclusive bounds give 5x5 tiles (0..240 by 0..320), one
        	// tile past each edge. processAlpha lets the mask's alpha blend over the map.
        	for (int y = 0; y <= screenWidth / 60; y++)
	        	for (int x = 0; x <= screenHeight / 80; x++)
	        		g.drawRGB(pixelBuffer, 0, 60, 60 * y, 80 * x, 60, 80, true);
        }
        
        if (purchasing) {
    		g.setColor(0x000000);
        	g.fillRect(0, 0, 240, 320);
        	
        	g.setColor(0xffffff);
        	g.drawString("CCCCCCCGGGGGGGGGGGGGG", 100, 100, 0);
        	
			// The image is drawn over the black fill.
			g.drawImage(background, 0, 0, 0);
        }
        
        if (overlayBlack) {
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xffffff);
        }
        
        if (blinkActive) {
        	if ((blinkTimer2 % 2) == 0)
                g.setColor(flashColorA);
            else
            	g.setColor(flashColorB);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        
        // The bars are drawn after every overlay so they stay on top. They are skipped while a
        // background image is shown.
        if (!purchasing) {
	        g.setColor(0x000000);
	        g.fillRect(0, 0, screenWidth, barHeight);
			g.fillRect(0, screenHeight - barHeight, screenWidth, barHeight);
        }
        
        // Messages are drawn last so no overlay hides them.
        if (mapReady)
        	drawMessages(g);
	}
	
	private void drawMenuBar(Graphics g) {
	    g.setColor(0xffffff);

	    //菜单项
	    g.drawString("菜单", 0, screenHeight - lineHeight, 0);
	    // Right-aligned by the width of its two characters.
	    g.drawString("商城", screenWidth - charWidth*2, screenHeight - lineHeight, 0);
	    
	    blinkTimer++;
	    // blinkTimer runs 0..11. The hint shows while blinkTimer % 4 is 0 or 1, so two frames on
	    // and two off.
	    if(blinkTimer == 12)
        	blinkTimer = 0;
	    
	    if (tutorialFlags[4] && (blinkTimer % 4) < 2) {
	    	String tuHint = "9键开关不遇怪";
	        g.drawString(tuHint, screenWidth / 2 - font.stringWidth(tuHint) / 2, screenHeight - lineHeight, 0);
	    }

	    g.drawString("任务", screenWidth - charWidth*2, 0, 0);
  	}
	
	public static Image loadImage(String path) {
        Image img = null;
        try {
            img = Image.createImage(path); // 尝试加载图片
        } catch (IOException e) {
            // A missing or unreadable file gives a 1x1 image, so callers always get an image back.
            img = Image.createImage(1, 1); // 加载失败时用1x1占位图
        }
        return img;
    }

	private void playMusic(int index) {
		musicId = index;
		// An existing player is kept and only musicId changes, so a new track needs releaseMusic
		// first.
		if (player != null){
			return;
		}
		try {
			midiStream = null;
			midiStream = this.getClass().getResourceAsStream("/" + index + ".mid");
			player = Manager.createPlayer(midiStream, "audio/midi");
			player.realize();
			player.prefetch();
			// The player is not started here; resumeMusic starts it.
			player.setLoopCount(-1); // 无限循环（-1表示无限循环）
			player.setMediaTime(0);
			// The stream is closed only after prefetch has read it.
			midiStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    private void stopMusic() {
        try {
            if (player != null) {
                // musicPlaying is cleared only when the player was actually running.
                if (player.getState() == Player.STARTED) {
                    player.stop();
                    musicPlaying = false;
                }
            }
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    private void releaseMusic() {
		try {
			if (player != null) {
				// 1. 先停止播放
				player.stop();
				
				// 2. 调用close()释放内部资源
				player.close();
				
				// 3. 将player设为null
				player = null;
			}
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	private void resumeMusic() {
		try {
			if (player == null) 
				return;
			// Any other state, including STARTED, leaves the player as it is but still sets
			// musicPlaying.
			switch (player.getState()) {
				case Player.UNREALIZED:
					player.prefetch();
					player.realize();
					player.start();
					break;
	
				case Player.REALIZED:
					player.prefetch();
					player.start();
					break;
	
				case Player.PREFETCHED:
					player.start();
					break;
			}
			musicPlaying = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Ends with the new track prefetched but not started. playMusic keeps an existing player, so
     * it must be released first. Callers start the track with resumeMusic, as onBattleEnd does
     * when music is enabled.
     */
    public void switchMusic(int newId) {
    	stopMusic();
    	releaseMusic();
    	playMusic(newId);
    	stopMusic();
    }

    // 碰撞检测（精灵中点距离法）
	public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		int cx1 = x1 + w1 / 2;
		int cy1 = y1 + h1 / 2;
		int cx2 = x2 + w2 / 2;
		int cy2 = y2 + h2 / 2;

		int dx = Math.abs(cx1 - cx2);
		int dy = Math.abs(cy1 - cy2);

		// Edges that just touch count as overlapping. With x1=0,w1=10 and x2=10,w2=10 the centers
		// are 5 and 15, and dx=10 <= (10+10)/2. Odd sizes lose a pixel to integer division.
		return dx <= (w1 + w2) / 2 && dy <= (h1 + h2) / 2;
	}

	public void hideNotify() {
        hidden = true;
        // Only a state other than 48 is saved, so a second hide does not overwrite the state to
        // return to.
        if (screenState != 48)
            lastState = screenState;
        screenState = 48; // 后台状态
        stopMusic();
        if (currentScene != null)
            currentScene.onHide();
    }

	public void showNotify() {
        hidden = false;
	}
	
	public void setDestination(int mapId, int tileX, int tileY, int targetHeight) {
        playerTileX = tileX;
        playerTileY = tileY;
        targetH = targetHeight;
        screenState = 22;
		targetMap = mapId;
	}
	
	public void setDialog(int kind, String title, String text) {
		dialogTitle = title;
		dialogText = text;
		dialogOpen = true;
		startDialogEffect(3, 2, 50);
	}

	public static Camera getCurrentScene() {
        return currentScene;
    }
	
	public static void loadStringTable() {
		try {
			// Every table file starts with a UTF string that is skipped, then an int record count.
			// A read error is only printed, leaving the array null or its later entries null.
			DataInputStream datainputstream = DialogRenderer.openStream((new StringBuffer()).append("/").append(ResourceNames.stageFile).append(".bin").toString());
			datainputstream.readUTF();
			int len = datainputstream.readInt();
			stages = new Stage[len];
			for (int i = 0; i < stages.length; i++)
				stages[i] = new Stage(datainputstream.readUTF(), datainputstream.readUTF(), datainputstream.readUTF());
			datainputstream.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	public static void loadItemEntries() {
		try {
			DataInputStream datainputstream = DialogRenderer.openStream((new StringBuffer()).append("/").append(ResourceNames.itemEntryFile).append(".bin").toString());
			datainputstream.readUTF();
			int len = datainputstream.readInt();
			itemEntries = new ItemEntry[len];
			for (int i = 0; i < itemEntries.length; i++)
				itemEntries[i] = new ItemEntry(datainputstream.readInt(), datainputstream.readInt(), datainputstream.readUTF(), datainputstream.readUTF(), datainputstream.readInt(), datainputstream.readInt(), datainputstream.readInt(), datainputstream.readInt(), datainputstream.readInt(), datainputstream.readInt(), datainputstream.readBoolean(), datainputstream.readBoolean(), datainputstream.readInt(), datainputstream.readInt(), datainputstream.readInt(), datainputstream.readInt(), datainputstream.readInt(), datainputstream.readInt(), datainputstream.readInt(), datainputstream.readInt(), datainputstream.readInt(), datainputstream.readUTF(), datainputstream.readUTF());
			datainputstream.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public static void loadTaskTable() {
		try {
			DataInputStream datainputstream = DialogRenderer.openStream((new StringBuffer()).append("/").append(ResourceNames.questFile).append(".bin").toString());
			datainputstream.readUTF();
			int len = datainputstream.readInt();
			quests = new Quest[len];
			for (int i = 0; i < quests.length; i++)
				quests[i] = new Quest(datainputstream.readInt(), datainputstream.readInt(), datainputstream.readUTF(), datainputstream.readUTF());
			datainputstream.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public static void loadMapData() {
		try {
			// The file holds four sections in this order, each an int count followed by its
			// records. Reading them in any other order misaligns the stream.
			DataInputStream datainputstream = DialogRenderer.openStream((new StringBuffer()).append("/").append(ResourceNames.mapDataFile).append(".bin").toString());
			datainputstream.readUTF();
			int len = datainputstream.readInt();
			mapTable = new MapEntry[len];
			// items runs parallel to mapTable: entry i of both is built from the same record.
			items = new Item[len];
			for (int i = 0; i < mapTable.length; i++)  {
				mapTable[i] = new MapEntry(i, datainputstream.readUTF(), datainputstream.readUTF(), datainputstream.readInt(), datainputstream.readInt(), datainputstream.readInt(), datainputstream.readInt(), datainputstream.readInt(), datainputstream.readInt());
				items[i] = new Item(i, mapTable[i].name, mapTable[i].info, mapTable[i].kind, mapTable[i].price, mapTable[i].power, 0, 0, mapTable[i].iconId);
			}
			len = datainputstream.readInt();
			itemTable = new ItemSpec[len];
			// equips runs parallel to itemTable and takes stats 0 to 3, 9 and 13 from each spec.
			equips = new Equipment[len];
			for (int i = 0; i < itemTable.length; i++)  {
				itemTable[i] = new ItemSpec(i);
				itemTable[i].read(datainputstream);
				equips[i] = new Equipment(i, itemTable[i].name, itemTable[i].info, itemTable[i].kind, itemTable[i].power, itemTable[i].iconId, itemTable[i].stats[0], itemTable[i].stats[1], itemTable[i].stats[2], itemTable[i].stats[3], itemTable[i].stats[9], itemTable[i].stats[13]);
			}
			len = datainputstream.readInt();
			namedTable = new NamedEntry[len];
			for (int i = 0; i < namedTable.length; i++)
				namedTable[i] = new NamedEntry(i, datainputstream.readUTF(), datainputstream.readUTF(), datainputstream.readInt());
			len = datainputstream.readInt();
			spawnTable = new SpawnEntry[len];
			for (int i = 0; i < spawnTable.length; i++)
				spawnTable[i] = new SpawnEntry(i, datainputstream.readUTF(), datainputstream.readUTF(), datainputstream.readInt(), datainputstream.readInt(), datainputstream.readInt());
			datainputstream.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	public static void loadShopTable() {
		try {
			DataInputStream datainputstream = DialogRenderer.openStream((new StringBuffer()).append("/").append(ResourceNames.rewardFile).append(".bin").toString());
			datainputstream.readUTF();
			chests = new Reward[datainputstream.readInt()];
			for (int i = 0; i < chests.length; i++) {
				chests[i] = new Reward();
				chests[i].read(datainputstream);
			}
			datainputstream.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	public static Level loadLevel(int index) {
		Level level = null;
		try {
			DataInputStream datainputstream = DialogRenderer.openStream((new StringBuffer()).append("/").append(ResourceNames.levelFile).append(".bin").toString());
			datainputstream.readUTF();
			// Returns null when index is past the stored level count. Otherwise the earlier levels
			// are skipped one by one, so higher indices take longer to load.
			if (index >= datainputstream.readInt())
				return null;
			for (int i = 0; i < index; i++)
				Level.skip(datainputstream);
			level = new Level(index);
			level.read(datainputstream);
			datainputstream.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return level;
	}
	
	public static PlayerData loadPlayer(int index, int levels, boolean throwException) {
		PlayerData data = null;
		// levels is 1-based. levels=3 skips two records and reads the third, and levels=1 or less
		// reads the first. A value above the stored record count is clamped to it.
		levels--;
		try {
			// The file name carries the index, so index 2 opens "/player2.bin". Only IOException
			// is caught; on that failure null is returned, and other exceptions reach the caller.
			DataInputStream datainputstream = DialogRenderer.openStream((new StringBuffer()).append("/player").append(index).append(".bin").toString());
			datainputstream.readUTF();
			String name = datainputstream.readUTF();
			String profession = datainputstream.readUTF();
			int size = datainputstream.readShort();
			if (levels > size)
				levels = size;
			for (int i = 0; i < levels; i++)
				PlayerData.skip(datainputstream);
			data = new PlayerData();
			data.name = name;
			data.profession = profession;
			data.read(datainputstream);
			datainputstream.close();
		} catch (IOException exception) {
			exception.printStackTrace();
		}
		return data;
	}

	public static BattleScene findSceneById(int id) {
		for (int i = 0; i < allSprites.size(); i++) {
			// Returns the first element with this id, or null. The match must be a BattleScene or
			// the cast throws.
			Camera bs = (Camera) allSprites.elementAt(i);
			if (bs.id == id)
				return (BattleScene) bs;
		}
		return null;
	}

	public boolean hasSpecialFlag() {
		// Every element of entities must be a BattleScene or the cast throws.
		for (int i = 0; i < entities.size(); i++) 
			if (((BattleScene) entities.elementAt(i)).type == 12)
				return true;
		return false;
	}

	public void onBattleEnd() {
        controller.settle();
        if (controller.defeated)
            screenState = 2012;
        else {
            screenState = 1511;
	        
	        // After a win, fallen characters come back with 1 hp.
	        for (int i = 0; i < characters.length; i++) 
	        	if(characters[i].hp == 0)
	        		characters[i].hp = 1;
	        
	        switchMusic(1);
	        // switchMusic leaves the track stopped, so it plays only when music is enabled.
	        if(musicEnabled)
	        	resumeMusic();
        }
	}

	public void showBackground(String image) {
		// This flag makes drawOverlay show the image full screen.
		purchasing = true;
		background = loadImage("/" + image + ".png");
	}

	public void setOverlay(boolean show) {
		overlayBlack = show;
	}
	
	public void setViewport(int[] newRect) {
	    targetRect = newRect;
	    // The scroll runs in reverse when the target top is at or above the current one. The array
	    // itself is stored, so later changes by the caller show up here.
	    if(targetRect[1] > fullViewport[1]) 
	    	scrollReverse = false;
	    else
	    	scrollReverse = true;
	    // The bars start from the current top edge.
	    barHeight = fullViewport[1];
	    scrollActive = true;
	}

	public void showMessage(String txt, int mode, int rounds, int y, boolean extended) {
		// In extended mode, rounds and y are kept as messageX and cancelCode. Both paths wrap the
		// text at screenWidth - 50, which is 190 px on a 240 px screen.
		if(extended){
			inBattle = true;
			resetTextBox();
			messageX = rounds;
			cancelCode = y;
			dialogMode2 = mode;
			layoutTextBox(txt, screenWidth - 50);
		} else {
			messageShort = true;
			messageTime = 20;
			dialogMode2 = mode;
			layoutTextBox(txt, screenWidth - 50);
		}
	}

	public static void resetScenes() {
	    // Index 0 is not disposed, and every later element must be a BattleScene. Afterwards
	    // currentScene, which must not be null, is the only entry in both lists.
	    for (int i = 1; i < allSprites.size(); i++) 
	    	((BattleScene) allSprites.elementAt(i)).dispose();
	    
	    entities.removeAllElements();
	    allSprites.removeAllElements();
	    
	    currentScene.active = true;
        entities.addElement(currentScene);
        allSprites.addElement(currentScene);
	}

	public boolean hasPending() {
		return actorList.size() != 0;
	}

	public void startShake(int time, int c) {
		// c picks the offset to shake as in updateShake, and time is the number of ticks.
		shaking = true;
		shakeTime = time;
		shakeMode = c;
	}

	// 按类型填充半透明遮罩像素
	public void setFade(boolean in, int c) {
		fadeIn = in;
		// The mask is drawn only while fadeIn is set. Pixels are ARGB with partial alpha: c == 0
		// gives a tinted layer and any other value a dark one.
		if (c == 0)
			for (int i = 0; i < pixelBuffer.length; i++)
				pixelBuffer[i] = 0x66FFFF00;
		else
			for (int i = 0; i < pixelBuffer.length; i++)
				pixelBuffer[i] = 0x88000000;
	}

	public void startBattle(int id, int[] groupMembers) {
		screenState = 49;
		animFrame = id;
		filterIndices = groupMembers;
		animPhase = 0;
		animCount = 0;
		animStep = 0;
	}

	public void setFlash(int count, int colorA, int colorB) {
		blinkActive = true;
		// Two ticks per flash, and the parity picks the color. count 3 gives 6 ticks, with colorA
		// shown while the counter is even.
		blinkTimer2 = count * 2;
		flashColorA = colorA;
		flashColorB = colorB;
	}
	
	public void openEquipMenu() {
        emptyWarning = true;
        equipIndex = 0;
        screenState = 104;
        
        focusArea = 1;
        equipStage = 2;
        
        // equipStage was just set to 2, so this branch always runs. With an empty list the label
        // reads "无属性" and currentEquip keeps its previous value.
        if (equipStage == 2) {
            if (equipTabIndex == 0)
                itemList = inventory.primaryItems;
            else
                itemList = inventory.secondaryItems;
            String name = "无属性";
            if (itemList.size() > 0) {
                currentEquip = (GoodsSlot) itemList.elementAt(0);
                name = currentEquip.goods.name;
            }
            wrapLines(name, menuRect[2]);
        }

        showMessage("请选择道具按确定键即可装备", 0, 0, 0, false);
	}
}
