/*
 * Runs one turn-based battle: updateBattle advances a per-frame state machine, and draw renders
 * the matching screen from the same fields. The party picks a command (states 0-1), a target (2),
 * winds up (3) and resolves the action (4); enemies then take turns through states 5-9, a win
 * leads to the result pages in state 10, and states 11-15 are the skill, item and shop menus. All
 * fighters live in actors, split by partyCount, and currentActor, targetActor, targetGroup and the
 * cursors carry each choice from one state to the next. A turn only moves on once the acting
 * Combatant is back in state 0 and the effects list is empty. updateBattle rebuilds the sprites
 * list every frame, and draw then paints it in order.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance covers one battle: the constructor loads images, initActors fills the fighter list,
 * and dispose releases them. Several fields are static (the shake offsets, writingImages,
 * avatarImage), so every instance shares them.
 */
public class BattleScreen {
   /**
    * Current step of the state machine in updateBattle. draw reads the same value to choose its
    * overlays, and values 0 to 15 are handled.
    */
   public int state = 0;
   /**
    * The owning canvas, used for fading, the inventory, panel and scroll bar drawing, and the
    * calls that end or leave the battle (onBattleEnd, startAction).
    */
   public GameCanvas game;
   /**
    * Shared by the escape and boss rolls, enemy target choice, damage jitter, drop rolls and shake
    * offsets. Values go through % and often Math.abs, so results fall in small ranges such as
    * 0..99 or -1..1.
    */
   public Random random = new Random();
   /**
    * Holds every combatant in one list. Party members (side 0) sit at indices 0 to partyCount-1
    * and enemies (side 1) at partyCount to partyCount+enemyCount-1. Every index calculation in this
    * class relies on that split.
    */
   public Vector actors = new Vector();
   /**
    * DamageText entries in play: hit and cast animations (type 0), numbers and miss texts (type 1)
    * and the cast marker (type 2). While this list is non-empty, none of the turn hand-offs fires,
    * and flushEffects removes finished entries each frame.
    */
   public Vector effects = new Vector();
   /**
    * Draw list rebuilt in every updateBattle from actors and effects and kept ordered by
    * insertSorted; draw paints it from first to last.
    */
   public Vector sprites = new Vector();
   /**
    * Fighter whose turn it is: a party member in states 0-4 and 11-15, an enemy in states 5-9.
    * Updates and draws read it without a null check, so initActors must set it before the first
    * frame.
    */
   public Combatant currentActor;
   /**
    * Highlighted or struck fighter. For all-target actions it still holds one fighter, so the
    * status panel has something to show.
    */
   public Combatant targetActor;
   public int partyCount = 0;
   public int enemyCount = 0;
   /**
    * Party index of currentActor during the party phase. Enemy targeting in state 6 reuses it for
    * the struck member, and the next party turn resumes by advancing from that index.
    */
   public int cursor = 0;
   /**
    * Offset inside the enemy block when targetGroup is 0, plain party index when targetGroup is 1.
    * The enemy phase also uses it to walk through the enemies.
    */
   public int targetCursor = 0;
   /**
    * 0 when the pending action targets enemies (index partyCount + targetCursor), 1 when it
    * targets party members (index targetCursor).
    */
   public int targetGroup = 0;
   /**
    * Read-only table of {x, y} pairs in two groups, each holding three tables of one, two and
    * three pairs. This class reads only the y of the first pair in each group, as the fixed height
    * of all-target cast effects: 176 in group 0 and 153 in group 1.
    */
   public static int[][][][] lanePositions = new int[][][][]{{{{193, 176}}, {{193, 121}, {188, 196}}, {{196, 160}, {182, 197}, {194, 240}}}, {{{43, 153}}, {{52, 122}, {40, 195}}, {{39, 151}, {69, 195}, {34, 230}}}};
   public Image backgroundImage;
   public Image panelImage;
   public Image barImage;
   public Image menuBackground;
   public Image buttonImage;
   public Image upArrowImage;
   public Image battleUi;
   public Image[] pointerImages;
   public Image battleBackdrop;
   public Image skillIcon;
   /**
    * Static, so each new BattleScreen replaces the array for every instance, and dispose clears it
    * for all of them.
    */
   public static Image[] writingImages;
   /**
    * When set, a lost battle refills the party's hp and mp instead of setting partyDefeated.
    */
   public boolean storyBattle = false;
   /**
    * escapeSucceeded and pendingEscape are set together when the escape roll is made. The result
    * waits in them until the modal message is dismissed, and handlePendingEscape then acts on it.
    */
   public boolean escapeSucceeded = false;
   public boolean pendingEscape = false;
   /**
    * Result text: [0] holds the experience and level-up lines, [1] the loot list and the gold.
    * Entries are joined with '|', which layoutMessage turns into line breaks.
    */
   public StringBuffer[] logBuffers = new StringBuffer[2];
   public Inventory battleLoot;
   /**
    * 0 or 1: which logBuffers entry is currently laid out in the result box.
    */
   public int resultPage = 0;
   /**
    * While true, updateBattle only waits for a held key, and draw adds the message box on top of
    * everything else.
    */
   public boolean messageActive = false;
   public boolean bubbleActive = false;
   public int bubbleTimer = 10;
   public Vector messageLines;
   public Vector bubbleLines;
   public int messageX = 0;
   /**
    * One slot per visible character of the last laid-out text. A slot holds the color marker that
    * came just before that character, or the default char value when there was none.
    */
   public char[] colorCodes;
   public int colorIndex = 0;
   public int messageColor = 16777215;
   public int messageLeft;
   public int messageTop;
   public int messageWidth;
   public int messageHeight;
   public boolean waiting = false;
   public int lastInput = 0;
   /**
    * Step through comboOffsets for multi-hit damage numbers. It runs 1, 2, 0, 1, ..., so
    * successive hits land at x offsets of 0, +15 and -15 px from the target's centre.
    */
   public int comboCount = 0;
   public int[] comboOffsets = new int[]{-1, 0, 1};
   public Vector textLines = new Vector();
   /**
    * Set by checkBattleEnd: 0 once all enemies are dead, 1 once the whole party is dead.
    */
   public int battleResult = 0;
   /**
    * Set when a non-story battle is lost, just before game.onBattleEnd is called.
    */
   public boolean partyDefeated = false;
   /**
    * Wind-up counters for states 3 and 8: windUpFrames counts the frames of windUp(0), and
    * pauseFrames counts the idle frames after them. Both go back to 0 when the action begins, so
    * the next wind-up starts clean.
    */
   public int windUpFrames = 0;
   public int pauseFrames = 0;
   /**
    * shakeFrames counts down the draws left in a shake, shakeAxis picks vertical (0) or horizontal
    * (any other value), and shakeTick alternates the direction.
    */
   public int shakeFrames;
   public int shakeAxis;
   public boolean shaking = false;
   public int shakeTick = 0;
   /**
    * Offsets of the three list rows inside a menu panel. With the panel at (50, 40), the rows sit
    * at (55, 52), (55, 82) and (55, 112), each slotSize wide and tall.
    */
   public int[][] menuSlotOffsets = new int[][]{{5, 12}, {5, 42}, {5, 72}};
   public int[] slotSize = new int[]{120, 24};
   /**
    * x, y, width and height of the description box, relative to the panel. The width, 130, is also
    * the wrap width passed to wrapDescription.
    */
   public int[] descriptionBounds = new int[]{5, 104, 130, 75};
   /**
    * x, y, width and height of the scroll bar, relative to the panel; every menu passes it to
    * game.drawScrollBar.
    */
   public int[] scrollBarBounds = new int[]{127, 15, 4, 78};
   /**
    * Shop version of the description box: same x, y and width but 25 px shorter, and the gold line
    * is drawn at its bottom edge.
    */
   public int[] infoBoxBounds = new int[]{5, 104, 130, 50};
   /**
    * Rest position of the shake offsets. Both are static and 0, so a shake moves things at most 2
    * px either way around 0.
    */
   public static int shakeBaseX = 0;
   public static int shakeBaseY = 0;
   public int[] topPanelPos = new int[]{108, 253};
   public int[] barSize = new int[]{90, 12};
   public int[] logPos = new int[]{172, 257};
   public int[][] targetPositions = new int[][]{{202, 256}, {202, 274}, {202, 292}};
   /**
    * x, y, width and height of the skill and item panels. The shop has its own array with equal
    * values.
    */
   public int[] itemPanelBounds = new int[]{50, 40, 140, 185};
   public int[] shopPanelBounds = new int[]{50, 40, 140, 185};
   /**
    * Top-left of the status frame, which drawStatus draws across the full screen width and 70 px
    * tall.
    */
   public int[] statusPanelPos = new int[]{0, 250};
   public int[] nameLabelPos = new int[]{138, 254};
   /**
    * Screen positions of the stat bars. drawStatus draws one bar per row here, so these two rows
    * give the hp and mp bars.
    */
   public int[][] statusBarOffsets = new int[][]{{107, 275}, {107, 293}};
   /**
    * Current shake offsets, added to the pointers here and to every Combatant and DamageText when
    * drawn. They are reset to shakeBaseX and shakeBaseY when a shake ends. They are static, so
    * every BattleScreen shares them.
    */
   public static int shakeX = shakeBaseX;
   public static int shakeY = shakeBaseY;
   /**
    * Index into itemList of the highlighted row. scrollOffset is the index shown in the top row;
    * the menu handlers keep it between 0 and itemList.size() - visibleRows, so with visibleRows 3
    * the selection stays on screen.
    */
   public int selectedIndex = 0;
   public int visibleRows = 3;
   public int scrollOffset = 0;
   /**
    * List behind the open menu, with a different element type per state: BlockFactory skills in
    * states 11 and 14, GoodsSlot entries in 12 and 15, and Goods in 13. The update and draw code
    * casts by state, so the list and the state must always be set together.
    */
   public Vector itemList;
   public BlockFactory selectedSkill;
   public GoodsSlot selectedItem;
   public Goods selectedShopGoods;
   public int maxLevel = 6;
   public int maxCost = 19;
   /**
    * Highlighted command: 0 to 4 index menuIconOffsets and menuLabels, and 5 stands for the extra
    * icon drawn above the menu. The confirm switch in state 1 maps each value to its action.
    */
   public int menuChoice = 0;
   public String[] attributeLabels = new String[]{"等级", "生命", "法力", "怒气"};
   /**
    * Icon positions inside the 84 px command menu: 0, 1 and 2 form a middle row from left to
    * right, 3 sits above 1, and 4 sits below it.
    */
   public int[][] menuIconOffsets = new int[][]{{3, 29}, {29, 29}, {55, 29}, {29, 3}, {29, 55}};
   public String[] menuLabels = new String[]{"技", "攻", "逃", "商", "物"};
   /**
    * Scratch list used only inside flushEffects and emptied at the end of each call.
    */
   public Vector removedEffects = new Vector();
   public Image defeatAllIcon;
   /**
    * Loaded when the class is first initialised and never cleared by dispose. drawPortrait cuts
    * one 68 x 89 frame per class index from it.
    */
   public static Image avatarImage = GameCanvas.loadImage("/zdtouxiang.png");

   /**
    * Only images are loaded here. The fighters come from a separate initActors call, which must
    * run before the first updateBattle or draw, because both read currentActor.
    */
   public BattleScreen(GameCanvas game) {
      this.game = game;
      this.game.setFade(false, 1);
      this.loadImages();
   }

   /**
    * Each image is loaded through GameCanvas.loadImage by resource path. The backdrop depends on
    * GameCanvas.map.index, so the map must be set before this screen is built.
    */
   public void loadImages() {
      this.defeatAllIcon = GameCanvas.loadImage("/mie.png");
      this.panelImage = GameCanvas.loadImage("/bk_07.png");
      this.barImage = GameCanvas.loadImage("/hpmpsp.png");
      this.menuBackground = GameCanvas.loadImage("/bk_03.png");
      this.buttonImage = GameCanvas.loadImage("/btn_05.png");
      this.upArrowImage = GameCanvas.loadImage("/shang.png");
      this.battleUi = GameCanvas.loadImage("/zhandouUI-1.png");
      this.pointerImages = new Image[2];

      // Two pointers with index suffixes 0 and 1. Pointer 0 is drawn above a fighter, and pointer
      // 1 beside an enemy target.
      for(int index = 0; index < this.pointerImages.length; ++index) {
         this.pointerImages[index] = GameCanvas.loadImage("/zhizhen" + index + ".png");
      }

      this.backgroundImage = GameCanvas.loadImage("/bk_02.png");
      this.battleBackdrop = GameCanvas.loadImage("/zdbj" + GameCanvas.map.index + ".png");
      writingImages = new Image[2];

      for(int index = 0; index < writingImages.length; ++index) {
         writingImages[index] = GameCanvas.loadImage("/xieshuzi" + index + ".png");
      }

      this.skillIcon = GameCanvas.loadImage("/skills_ico.png");
   }

   /**
    * Builds the fighter list from two id arrays. Each Combatant gets its side, its id, its side's
    * array length and a slot number. actors should be empty beforehand, because addActor only adds
    * and counts.
    */
   public void initActors(int[] partyIds, int[] enemyIds, boolean storyBattle) {
      for(int index = 0; index < partyIds.length; ++index) {
         // Each party member is pushed to the front, so the final list order is the reverse of
         // partyIds. Passing partyIds.length - 1 - index makes the fourth argument equal the
         // member's final position. With three ids, ids[0] gets 2 and ends at index 2, and ids[2]
         // gets 0 and ends at index 0.
         this.addActor(new Combatant(0, partyIds[index], partyIds.length, partyIds.length - 1 - index, false));
      }

      // Enemies are appended in array order, so enemyIds[i] ends at actors index partyCount + i
      // with slot i.
      for(int index = 0; index < enemyIds.length; ++index) {
         this.addActor(new Combatant(1, enemyIds[index], enemyIds.length, index, false));
      }

      // With a non-empty partyIds, element 0 is the party member built from the last id of
      // partyIds.
      this.currentActor = (Combatant)this.actors.elementAt(0);
      this.storyBattle = storyBattle;
   }

   /**
    * Party members are inserted at index 0 and enemies are appended, so the party block always
    * stays ahead of the enemy block, whatever order actors arrive in. partyCount and enemyCount
    * must follow these inserts, because nothing else records where the split is.
    */
   public void addActor(Combatant actor) {
      if (actor.side == 0) {
         ++this.partyCount;
         this.actors.insertElementAt(actor, 0);
      } else {
         ++this.enemyCount;
         this.actors.addElement(actor);
      }

   }

   /**
    * Runs one frame. A modal message blocks the whole state machine until any key is held. Effects
    * still update and the sprite list is still rebuilt below, so animations keep running behind
    * the box.
    */
   public void updateBattle() {
      if (this.messageActive) {
         if (GameCanvas.anyHeld()) {
            // Escape is settled only here, once its message is dismissed. For any other modal text
            // pendingEscape is false, and handlePendingEscape does nothing.
            this.handlePendingEscape();
            this.messageActive = false;
         }
      } else {
         switch(this.state) {
         // Chooses which living party member acts next. Key 2048 steps back and 4096 steps forward
         // through members that have not acted, and 32768 opens the command menu.
         case 0:
            if (GameCanvas.isPressed(2048)) {
               // Moves to the previous party member that has neither acted nor died, wrapping from
               // 0 to partyCount-1. At least one such member must exist or this loop never ends.
               do {
                  --this.cursor;
                  if (this.cursor < 0) {
                     this.cursor = this.partyCount - 1;
                  }

                  this.currentActor = (Combatant)this.actors.elementAt(this.cursor);
               } while(this.currentActor.acted || this.currentActor.dead);
            }

            // Mirror of the loop above: it steps forward and wraps from partyCount-1 to 0.
            if (GameCanvas.isPressed(4096)) {
               do {
                  ++this.cursor;
                  if (this.cursor == this.partyCount) {
                     this.cursor = 0;
                  }

                  this.currentActor = (Combatant)this.actors.elementAt(this.cursor);
               } while(this.currentActor.acted || this.currentActor.dead);
            }

            if (!GameCanvas.isPressed(32768)) {
               break;
            }

            // The command menu opens with menuChoice 1, the attack entry in the confirm switch
            // below.
            this.state = 1;
            this.menuChoice = 1;
            break;
         // Command menu. Key 2048 moves menuChoice from 1 to 3, from 4 to 1, and from 3 to 5 only
         // while GameCanvas.restoreTypeY is false; key 4096 reverses those steps.
         case 1:
            if (GameCanvas.isPressed(2048)) {
               if (this.menuChoice == 1) {
                  this.menuChoice = 3;
               } else if (this.menuChoice == 4) {
                  this.menuChoice = 1;
               } else if (this.menuChoice == 3 && !GameCanvas.restoreTypeY) {
                  this.menuChoice = 5;
               }
            }

            if (GameCanvas.isPressed(4096)) {
               if (this.menuChoice == 1) {
                  this.menuChoice = 4;
               } else if (this.menuChoice == 3) {
                  this.menuChoice = 1;
               } else if (this.menuChoice == 5) {
                  this.menuChoice = 3;
               }
            }

            // Keys 8192 and 16384 step menuChoice down or up by one. The downward step applies to
            // any value above 0, so it also turns 4 into 3 and 5 into 4, while the upward step
            // only climbs as far as 2.
            if (GameCanvas.isPressed(8192) && this.menuChoice > 0) {
               --this.menuChoice;
            }

            if (GameCanvas.isPressed(16384) && this.menuChoice < 2) {
               ++this.menuChoice;
            }

            if (GameCanvas.isPressed(32768)) {
               switch(this.menuChoice) {
               // Skills: itemList refers to the list GameCanvas keeps for this class, and that
               // list must not be empty, because element 0 is read at once.
               case 0:
                  this.state = 11;
                  this.itemList = GameCanvas.skillLists[this.currentActor.classIndex][0];
                  this.selectedIndex = 0;
                  this.scrollOffset = 0;
                  this.selectedSkill = (BlockFactory)this.itemList.elementAt(this.selectedIndex);
                  this.wrapDescription(this.selectedSkill.description, this.descriptionBounds[2]);
                  break;
               case 1:
                  // Plain attack: targetCursor starts at -1, so the first pass lands on enemy 0,
                  // and the loop settles on the first living enemy in list order.
                  this.currentActor.targetMode = 1;
                  this.currentActor.actionKind = 0;
                  this.targetGroup = 0;
                  this.targetCursor = -1;

                  do {
                     ++this.targetCursor;
                     if (this.targetCursor == this.enemyCount) {
                        this.targetCursor = 0;
                     }

                     this.targetActor = (Combatant)this.actors.elementAt(this.partyCount + this.targetCursor);
                  } while(this.targetActor.dead);

                  this.state = 2;
                  break;
               case 2:
                  // Escape fails at once against any boss, dead or alive. Otherwise
                  // Math.abs(nextInt % 100) gives 0..99, and values of 80 and up succeed, about
                  // one roll in five. Either way the result is held until the modal message is
                  // dismissed.
                  if (!this.hasBossEnemy() && Math.abs(this.random.nextInt() % 100) >= 80) {
                     this.pendingEscape = true;
                     this.escapeSucceeded = true;
                     this.showMessage("逃跑成功", 0, true);
                     break;
                  }

                  this.pendingEscape = true;
                  this.escapeSucceeded = false;
                  this.showMessage("逃跑失败", 0, true);
                  break;
               case 3:
                  // Shop: lists items of kind below 6. At least one must exist, because element 0
                  // is read at once.
                  this.state = 13;
                  this.itemList = this.collectShopGoods(0);
                  this.selectedIndex = 0;
                  this.scrollOffset = 0;
                  this.selectedShopGoods = (Goods)this.itemList.elementAt(this.selectedIndex);
                  this.wrapDescription(this.selectedShopGoods.description, this.descriptionBounds[2]);
                  break;
               case 4:
                  // Items: unlike the other lists, an empty result is allowed. selectedItem then
                  // keeps its old value, and the menu draws its empty view.
                  this.state = 12;
                  this.itemList = this.collectUsableItems(0);
                  this.selectedIndex = 0;
                  this.scrollOffset = 0;
                  if (this.itemList.size() <= 0) {
                     break;
                  }

                  this.selectedItem = (GoodsSlot)this.itemList.elementAt(this.selectedIndex);
                  this.wrapDescription(this.selectedItem.goods.description, this.descriptionBounds[2]);
                  break;
               case 5:
                  // Choice 5 hands control to game.startAction(1) and leaves state unchanged.
                  this.game.startAction(1);
               }
            }

            // Key 524288 backs out of the command menu to the choice of party member.
            if (!GameCanvas.isPressed(524288)) {
               break;
            }

            this.state = 0;
            break;
         case 2:
            this.updateTargetSelect();
            break;
         case 3:
            // Plain attacks and melee skills wind up for 3 frames of animation 0 (windUpFrames 0 to
            // 3). They then idle 3 more frames (pauseFrames 1 to 3) before beginAction, six frames
            // in total.
            if (this.currentActor.actionKind == 0) {
               if (this.windUpFrames > 2) {
                  ++this.pauseFrames;
                  if (this.pauseFrames <= 2) {
                     break;
                  }

                  this.pauseFrames = 0;
                  this.windUpFrames = 0;
                  this.currentActor.beginAction();
                  this.state = 4;
                  break;
               }

               this.currentActor.windUp(0);
               ++this.windUpFrames;
               break;
            }

            if (this.currentActor.skill.melee) {
               if (this.windUpFrames > 2) {
                  ++this.pauseFrames;
                  if (this.pauseFrames <= 2) {
                     break;
                  }

                  this.pauseFrames = 0;
                  this.windUpFrames = 0;
                  this.currentActor.beginAction();
                  this.state = 4;
               } else {
                  this.currentActor.windUp(0);
                  ++this.windUpFrames;
                  break;
               }
            } else {
               // A ranged skill has no wind-up. It waits until the cast marker added at confirm,
               // and any other effect, has finished, and then begins.
               if (this.effects.size() != 0) {
                  break;
               }

               this.currentActor.beginAction();
               this.state = 4;
            }

            // Reached only on the frame a skill begins. An all-enemy skill shakes the screen
            // vertically for 8 draws.
            if (this.currentActor.skill != null && this.currentActor.skill.hitsAll && this.currentActor.skill.targetsEnemies) {
               this.startShake(8, 0);
            }
            break;
         case 4:
            this.updatePartyAction();
            break;
         case 5:
            // The enemy phase spends one frame in state 5 before the enemy decides in state 6.
            this.state = 6;
            break;
         case 6:
            // A boss uses its own skill, currentActor.skillId, when the roll lands in 0..14 of
            // 0..99, about 15 percent of the time. A skill action skips the wind-up of states 7
            // and 8 and goes straight to state 9.
            if (this.currentActor.isBoss && Math.abs(this.random.nextInt() % 100) < 15) {
               this.selectedSkill = BlockFactory.skillById(this.currentActor.skillId);
               if (!this.selectedSkill.hitsAll) {
                  this.currentActor.skill = this.selectedSkill;
                  this.currentActor.skillEffect = new Actor(this.selectedSkill.animName, 1);
                  this.currentActor.targetMode = 1;
                  this.currentActor.actionKind = 1;
                  // Picks a random start in 0..partyCount-1, then advances once before checking,
                  // so the first candidate is the next index, wrapping. partyCount must be above 0
                  // and some member must be alive.
                  this.cursor = Math.abs(this.random.nextInt() % this.partyCount);

                  do {
                     ++this.cursor;
                     if (this.cursor == this.partyCount) {
                        this.cursor = 0;
                     }

                     this.targetActor = (Combatant)this.actors.elementAt(this.cursor);
                  } while(this.targetActor.dead);

                  this.currentActor.addTarget(this.targetActor);
               } else {
                  // All-party skill: every living member becomes a target, and targetActor is set
                  // to slot 0 for the status panel.
                  this.currentActor.skill = this.selectedSkill;
                  this.currentActor.skillEffect = new Actor(this.selectedSkill.animName, 1);
                  this.currentActor.targetMode = 3;
                  this.currentActor.actionKind = 1;

                  for(int index = 0; index < this.partyCount; ++index) {
                     Combatant actor = (Combatant)this.actors.elementAt(index);
                     if (!actor.dead) {
                        this.currentActor.addTarget(actor);
                     }
                  }

                  this.targetActor = (Combatant)this.actors.elementAt(0);
               }

               this.currentActor.commitAction();
               this.currentActor.beginAction();
               this.state = 9;
            } else {
               // Any other enemy turn is a plain attack on a random living member. It is committed
               // in state 7 and wound up in state 8.
               this.currentActor.targetMode = 1;
               this.currentActor.actionKind = 0;
               this.cursor = Math.abs(this.random.nextInt() % this.partyCount);

               do {
                  ++this.cursor;
                  if (this.cursor == this.partyCount) {
                     this.cursor = 0;
                  }

                  this.targetActor = (Combatant)this.actors.elementAt(this.cursor);
               } while(this.targetActor.dead);

               this.currentActor.addTarget(this.targetActor);
               this.state = 7;
            }
            break;
         case 7:
            this.currentActor.commitAction();
            this.state = 8;
            break;
         case 8:
            // Same six-frame wind-up as a party plain attack in state 3, before the strike is
            // resolved in state 9.
            if (this.windUpFrames > 2) {
               ++this.pauseFrames;
               if (this.pauseFrames <= 2) {
                  break;
               }

               this.pauseFrames = 0;
               this.windUpFrames = 0;
               this.currentActor.beginAction();
               // Enemy id 55 also sends out an extra effect named E13 from the target's position
               // with velocity (11, 0) as it strikes.
               if (this.currentActor.side == 1 && this.currentActor.id == 55) {
                  DamageText hitEffect = new DamageText(0, 0, this.targetActor.centerX(), this.targetActor.footY() + 1, 0, "E13");
                  hitEffect.setVelocity(11, 0);
                  this.effects.addElement(hitEffect);
               }

               this.state = 9;
               break;
            }

            this.currentActor.windUp(0);
            ++this.windUpFrames;
            break;
         case 9:
            this.updateEnemyAction();
            break;
         case 10:
            this.updateResult();
            break;
         case 11:
         // States 14 and 15 share the handlers of 11 and 12. updateSkillMenu tells 11 and 14 apart
         // to choose between the mp check and the rage check.
         case 14:
            this.updateSkillMenu();
            break;
         case 12:
         case 15:
            this.updateItemMenu();
            break;
         case 13:
            this.updateShop();
         }
      }

      // Effects are updated and pruned before the sprites are gathered, so a finished effect is
      // not drawn again in this frame.
      this.flushEffects();
      this.sprites.removeAllElements();

      // Every actor is updated each frame, dead or alive. Dead enemies are left out of the draw
      // list, while dead party members stay in it.
      for(int index = 0; index < this.actors.size(); ++index) {
         Combatant actor = (Combatant)this.actors.elementAt(index);
         actor.update();
         if (actor.side == 1) {
            if (!actor.dead) {
               this.insertSorted(this.sprites, actor);
            }
         } else {
            this.insertSorted(this.sprites, actor);
         }
      }

      for(int index = 0; index < this.effects.size(); ++index) {
         this.insertSorted(this.sprites, (Sprite)this.effects.elementAt(index));
      }

   }

   /**
    * Settles a pending escape once its message is gone. Success ends the battle through
    * game.onBattleEnd. Failure spends the current member's turn and hands over as
    * updatePartyAction does, but without a battle-end check.
    */
   private void handlePendingEscape() {
      if (this.pendingEscape) {
         this.pendingEscape = false;
         if (this.escapeSucceeded) {
            this.game.onBattleEnd();
         } else {
            this.currentActor.acted = true;
            this.currentActor.resetTurn();
            // If that was the last living member to act, party debuffs tick, and the first enemy
            // in list order that can act takes over in state 5.
            if (this.allPartyDone()) {
               this.tickDebuffs();
               this.state = 5;
               this.targetCursor = -1;

               do {
                  ++this.targetCursor;
                  if (this.targetCursor == this.enemyCount) {
                     this.targetCursor = 0;
                  }

                  this.currentActor = (Combatant)this.actors.elementAt(this.partyCount + this.targetCursor);
               } while(this.currentActor.acted || this.currentActor.dead);
            } else {
               this.state = 0;

               do {
                  ++this.cursor;
                  if (this.cursor == this.partyCount) {
                     this.cursor = 0;
                  }

                  this.currentActor = (Combatant)this.actors.elementAt(this.cursor);
               } while(this.currentActor.acted || this.currentActor.dead);
            }
         }
      }

   }

   /**
    * Dead bosses count too, so escape stays blocked for the whole battle.
    */
   private boolean hasBossEnemy() {
      for(int index = 0; index < this.enemyCount; ++index) {
         if (((Combatant)this.actors.elementAt(this.partyCount + index)).isBoss) {
            return true;
         }
      }

      return false;
   }

   /**
    * State 9 handler. Effects are applied every frame, and the turn only ends once the enemy is
    * idle and the last effect has gone.
    */
   private void updateEnemyAction() {
      this.applyEnemyEffects();
      if (this.currentActor.state == 0 && this.effects.size() == 0) {
         this.currentActor.acted = true;
         this.currentActor.resetTurn();
         // Battle over. A win builds the result pages and moves to state 10. A loss sets
         // partyDefeated, or in a story battle refills the party, and either way ends through
         // game.onBattleEnd.
         if (this.checkBattleEnd()) {
            if (this.battleResult == 0) {
               this.finishBattle();
               this.state = 10;
            } else {
               if (!this.storyBattle) {
                  this.partyDefeated = true;
               } else {
                  this.refillParty();
               }

               this.game.onBattleEnd();
            }
         } else if (!this.allEnemiesDone()) {
            // More enemies to act: targetCursor restarts at -1, so the next actor is the first
            // enemy in list order that is alive and has not acted.
            this.state = 5;
            this.targetCursor = -1;

            do {
               ++this.targetCursor;
               if (this.targetCursor == this.enemyCount) {
                  this.targetCursor = 0;
               }

               this.currentActor = (Combatant)this.actors.elementAt(this.partyCount + this.targetCursor);
            } while(this.currentActor.acted || this.currentActor.dead);
         } else {
            // Round over: enemy buffs tick, every acted flag is cleared, and play returns to the
            // first living member after cursor.
            this.tickBuffs();
            this.resetFlags();
            this.state = 0;

            do {
               ++this.cursor;
               if (this.cursor == this.partyCount) {
                  this.cursor = 0;
               }

               this.currentActor = (Combatant)this.actors.elementAt(this.cursor);
            } while(this.currentActor.acted || this.currentActor.dead);
         }
      }

   }

   /**
    * Refills every party member's hp and mp to max plus bonus. Called after a story battle is
    * lost.
    */
   private void refillParty() {
      for(int index = 0; index < this.partyCount; ++index) {
         Combatant actor = (Combatant)this.actors.elementAt(index);
         actor.stats.hp = actor.stats.maxHp + actor.stats.hpBonus();
         actor.stats.mp = actor.stats.maxMp + actor.stats.mpBonus();
      }

   }

   /**
    * Builds the two result pages and pays out. Experience and gold are summed over every enemy
    * slot. Each party member, dead ones included, gains the full experience total rather than a
    * share: two enemies worth 10 and 15 give every member 25.
    */
   private void finishBattle() {
      if (this.battleResult == 0) {
         for(int index = 0; index < this.logBuffers.length; ++index) {
            this.logBuffers[index] = new StringBuffer();
         }

         int totalExp = 0;
         int totalGold = 0;
         this.battleLoot = new Inventory();

         for(int index = 0; index < this.enemyCount; ++index) {
            Combatant enemy = (Combatant)this.actors.elementAt(this.partyCount + index);
            totalExp += enemy.stats.expGain;
            totalGold += enemy.gold;

            for(int drop = 0; drop < enemy.dropIds.length; ++drop) {
               // Each drop slot rolls on its own. Math.abs(nextInt) % 100 gives 0..99, so a rate
               // of 30 succeeds on 30 of the 100 values. dropTypes 0 draws from GameCanvas.items,
               // and any other value from GameCanvas.equips.
               if (Math.abs(this.random.nextInt()) % 100 < enemy.dropRates[drop]) {
                  if (enemy.dropTypes[drop] == 0) {
                     // Drops go both to the game inventory and to battleLoot. battleLoot is a
                     // fresh Inventory used only to list this battle's loot on page [1].
                     this.game.inventory.add(GameCanvas.items[enemy.dropIds[drop]]);
                     this.battleLoot.add(GameCanvas.items[enemy.dropIds[drop]]);
                  } else {
                     this.game.inventory.add(GameCanvas.equips[enemy.dropIds[drop]]);
                     this.battleLoot.add(GameCanvas.equips[enemy.dropIds[drop]]);
                  }
               }
            }
         }

         for(int index = 0; index < this.partyCount; ++index) {
            Combatant member = (Combatant)this.actors.elementAt(index);
            member.stats.gainExp(totalExp);
            this.logBuffers[0].append(member.name + "得到" + totalExp + "经验");
            if (member.stats.leveledUp) {
               this.logBuffers[0].append("|(升到" + member.stats.level + "级)");
            }

            this.logBuffers[0].append("|");
         }

         for(int index = 0; index < this.battleLoot.consumables.size(); ++index) {
            GoodsSlot slot = (GoodsSlot)this.battleLoot.consumables.elementAt(index);
            this.logBuffers[1].append(slot.goods.name + " X " + slot.count + "|");
         }

         for(int index = 0; index < this.battleLoot.equipment.size(); ++index) {
            GoodsSlot slot = (GoodsSlot)this.battleLoot.equipment.elementAt(index);
            this.logBuffers[1].append(slot.goods.name + " X " + slot.count + "|");
         }

         this.logBuffers[1].append("金钱：" + totalGold);
         // The gold goes into the static PlayerCharacter.gold, and page 0 is laid out first.
         PlayerCharacter.gold += totalGold;
         this.resultPage = 0;
         this.messageX = 0;
         this.layoutMessage(this.logBuffers[0].toString(), GameCanvas.screenWidth - 50);
      } else {
         // Only reached when battleResult is not 0. Nothing is built, and resultPage keeps its
         // value.
         System.out.println("gameover");
      }

   }

   /**
    * Confirm on page 0 lays out the loot page in the same box. Confirm on page 1 leaves the
    * battle.
    */
   private void updateResult() {
      if (GameCanvas.isPressed(32768)) {
         if (this.resultPage == 0) {
            this.resultPage = 1;
            this.messageX = 0;
            this.layoutMessage(this.logBuffers[1].toString(), GameCanvas.screenWidth - 50);
         } else {
            this.game.onBattleEnd();
         }
      }

   }

   /**
    * modal true opens a centred box that blocks updateBattle until any key is held. modal false
    * adds a line to the bubble list, which keeps only the newest 3 lines.
    */
   public void showMessage(String text, int x, boolean modal) {
      if (modal) {
         this.messageActive = true;
         // The key state is cleared before the box starts waiting on GameCanvas.anyHeld in
         // updateBattle.
         GameCanvas.clearKeyState();
         this.messageX = x;
         this.layoutMessage(text, GameCanvas.screenWidth - 50);
      } else {
         this.bubbleActive = true;
         this.bubbleTimer = 50;
         if (this.bubbleLines == null) {
            this.bubbleLines = new Vector();
         }

         if (this.bubbleLines.size() >= 3) {
            this.bubbleLines.removeElementAt(0);
         }

         this.bubbleLines.addElement(text);
      }

   }

   /**
    * Splits text into messageLines and sizes a box centred on the screen. Characters for which
    * ColorTable.indexOf is not -1 are color markers and are never displayed. '|' forces a
    * line break and is dropped.
    */
   private void layoutMessage(String text, int maxWidth) {
      this.messageLines = null;
      this.messageLines = new Vector();
      this.messageLines.removeAllElements();
      StringBuffer plainBuffer = new StringBuffer();

      for(int index = 0; index < text.length(); ++index) {
         if (ColorTable.indexOf(text.charAt(index)) == -1) {
            plainBuffer.append(text.charAt(index));
         }
      }

      String plain = plainBuffer.toString();
      // colorCodes gets one slot per character of plain, which also counts '|'. codeIndex below
      // counts only visible characters, so slot k belongs to the k-th character that drawMessage
      // draws.
      this.colorCodes = new char[plain.length()];
      // Example: for 'a', a marker, then 'bc', plain is "abc". 'a' moves codeIndex to 1, the
      // marker is stored in colorCodes[1], and 'b' is drawn in that color. 'c' keeps it, because
      // the draw code changes color only at a marker.
      int codeIndex = 0;

      // color markers apply to the next visible character
      for(int index = 0; index < text.length(); ++index) {
         if (ColorTable.indexOf(text.charAt(index)) != -1) {
            this.colorCodes[codeIndex] = text.charAt(index);
         } else if (text.charAt(index) != '|') {
            ++codeIndex;
         }
      }

      StringBuffer lineBuffer = new StringBuffer();

      // A character is added while the line so far is at most maxWidth - 20 wide, so a line can
      // end one character past that limit. Consecutive '|' give empty lines: "a||b" yields "a",
      // "", "b".
      for(int index = 0; index < plain.length(); ++index) {
         if (GameCanvas.font.stringWidth(lineBuffer.toString()) <= maxWidth - 20 && plain.charAt(index) != '|') {
            lineBuffer.append(plain.charAt(index));
         } else {
            this.messageLines.addElement(lineBuffer.toString());
            lineBuffer.delete(0, lineBuffer.toString().length());
            if (plain.charAt(index) != '|') {
               lineBuffer.append(plain.charAt(index));
            }
         }
      }

      this.messageLines.addElement(lineBuffer.toString());
      // Text that ends in '|' leaves an empty last line, which is dropped here so the box is not
      // one line too tall.
      if (((String)this.messageLines.lastElement()).length() == 0) {
         this.messageLines.removeElement(this.messageLines.lastElement());
      }

      this.colorIndex = 0;
      this.messageColor = 16777215;
      // The width comes from the character count of the longest line times GameCanvas.charWidth
      // plus 20, not from pixel widths: a 6-character line with charWidth 12 gives 92.
      if (this.messageLines.size() == 1) {
         this.messageWidth = ((String)this.messageLines.elementAt(0)).length() * GameCanvas.charWidth + 20;
      } else {
         this.messageWidth = maxWidth;
         String longest = "";

         for(int index = 0; index < this.messageLines.size(); ++index) {
            String line = (String)this.messageLines.elementAt(index);
            if (line.length() > longest.length()) {
               longest = line;
            }
         }

         this.messageWidth = longest.length() * GameCanvas.charWidth + 20;
      }

      // Height is one lineHeight per line plus 10, and the box is centred on the screen. For
      // example, width 92 on a 240 px screen puts its left edge at 120 - 46 = 74.
      this.messageHeight = this.messageLines.size() * GameCanvas.lineHeight + 10;
      this.messageLeft = GameCanvas.screenWidth / 2 - this.messageWidth / 2;
      this.messageTop = GameCanvas.screenHeight / 2 - this.messageHeight / 2;
   }

   /**
    * Draws messageLines character by character, so color markers can change the color in the
    * middle of a line. Each line is centred in the box, and colorIndex runs on across lines, in
    * step with colorCodes.
    */
   private void drawMessage(Graphics graphics) {
      this.game.drawRoundBox(graphics, this.messageLeft, this.messageTop, this.messageWidth, this.messageHeight);
      graphics.setColor(16777215);
      this.colorIndex = 0;

      for(int line = 0; line < this.messageLines.size(); ++line) {
         String text = (String)this.messageLines.elementAt(line);
         int x = this.messageLeft + (this.messageWidth - GameCanvas.font.stringWidth(text)) / 2;

         for(int index = 0; index < text.length(); ++index) {
            char ch = text.charAt(index);
            // The color changes only where a marker was stored. Otherwise the earlier color
            // carries on, starting with white (16777215 is 0xFFFFFF).
            if (ColorTable.indexOf(this.colorCodes[this.colorIndex]) != -1) {
               graphics.setColor(ColorTable.colors[ColorTable.indexOf(this.colorCodes[this.colorIndex])]);
            }

            graphics.drawChar(ch, x, this.messageTop + 6 + line * GameCanvas.font.getHeight(), 0);
            x += graphics.getFont().charWidth(ch);
            ++this.colorIndex;
         }
      }

   }

   /**
    * Draws exactly as drawMessage does. draw uses drawMessage for the result pages in state 10 and
    * this method for a modal message on top of any state.
    */
   private void drawMessageBox(Graphics graphics) {
      this.game.drawRoundBox(graphics, this.messageLeft, this.messageTop, this.messageWidth, this.messageHeight);
      graphics.setColor(16777215);
      this.colorIndex = 0;

      for(int line = 0; line < this.messageLines.size(); ++line) {
         String text = (String)this.messageLines.elementAt(line);
         int x = this.messageLeft + (this.messageWidth - GameCanvas.font.stringWidth(text)) / 2;

         for(int index = 0; index < text.length(); ++index) {
            char ch = text.charAt(index);
            if (ColorTable.indexOf(this.colorCodes[this.colorIndex]) != -1) {
               graphics.setColor(ColorTable.colors[ColorTable.indexOf(this.colorCodes[this.colorIndex])]);
            }

            graphics.drawChar(ch, x, this.messageTop + 6 + line * GameCanvas.font.getHeight(), 0);
            x += graphics.getFont().charWidth(ch);
            ++this.colorIndex;
         }
      }

   }

   /**
    * Resolves an enemy action against party members. Unlike applyPartyEffects, a landed plain hit
    * adds 5 rage to the member struck, capped at 100.
    */
   private void applyEnemyEffects() {
      // Plain attack: damage lands on the frames when the attacker reports isStriking, using the
      // damage value already stored on the target. A miss shows a miss text instead.
      if (this.currentActor.actionKind == 0) {
         if (this.currentActor.isStriking()) {
            if (this.targetActor.evaded) {
               DamageText missText = new DamageText(1, 0, this.targetActor.centerX(), this.targetActor.footY() + 1, 1, "");
               this.effects.addElement(missText);
            } else {
               DamageText hitEffect = new DamageText(0, 0, this.targetActor.centerX(), this.targetActor.footY() + 1, 0, "M07");
               hitEffect.setVelocity(0, 0);
               this.effects.addElement(hitEffect);
               int damage = this.targetActor.damage;
               // Values above 1 get a jitter of nextInt % 2, which is -1, 0 or 1, so a stored 5
               // lands as 4, 5 or 6. Values of 0 and 1 land unchanged.
               if (damage > 1) {
                  damage += this.random.nextInt() % 2;
               }

               DamageText damageText = new DamageText(1, -damage, this.targetActor.centerX(), this.targetActor.footY() + 1, 0, "");
               damageText.tint = this.targetActor.tint;
               this.effects.addElement(damageText);
               this.targetActor.stats.hp -= damage;
               if (this.targetActor.stats.hp < 0) {
                  this.targetActor.stats.hp = 0;
               }

               if (this.targetActor.damage != 0) {
                  this.targetActor.stats.rage += 5;
                  if (this.targetActor.stats.rage > this.targetActor.stats.maxRage) {
                     this.targetActor.stats.rage = this.targetActor.stats.maxRage;
                  }
               }
            }

            // The target is put in state 3 on every striking frame, hit or miss.
            this.targetActor.state = 3;
         }
      } else if (this.currentActor.targetMode == 1) {
         // Single-target skill: the cast animation starts at the target once the caster reports
         // isCasting, and each hit frame of a type-0 effect deals one more hit.
         if (this.currentActor.isCasting()) {
            DamageText castEffect = new DamageText(0, 0, this.targetActor.centerX(), this.targetActor.footY() + 1, 0, this.selectedSkill.animName);
            castEffect.setVelocity(0, 0);
            this.effects.addElement(castEffect);
         }

         // Each type-0 effect that reports isHitFrame lands one more hit of the target's damage.
         // The loop re-reads size() on every pass, so it also visits the damage texts it appends
         // here. Those are type 1 and are skipped.
         for(int index = 0; index < this.effects.size(); ++index) {
            DamageText effect = (DamageText)this.effects.elementAt(index);
            if (effect.type == 0 && effect.effect.isHitFrame()) {
               ++this.comboCount;
               if (this.comboCount > 2) {
                  this.comboCount = 0;
               }

               int x = this.targetActor.centerX() + 15 * this.comboOffsets[this.comboCount];
               int damage = this.targetActor.damage;
               if (damage > 1) {
                  damage += this.random.nextInt() % 2;
               }

               DamageText damageText = new DamageText(1, -damage, x, this.targetActor.footY() + 1, 0, "");
               this.effects.addElement(damageText);
               this.targetActor.stats.hp -= damage;
               if (this.targetActor.stats.hp < 0) {
                  this.targetActor.stats.hp = 0;
               }
            }
         }
      } else {
         // All-party skill: one cast animation at targetActor's x and a fixed y from
         // lanePositions, moving with velocity (1, 0). Its order of 1 makes insertSorted place it
         // after every order-0 sprite. Each hit frame damages every target in the list.
         if (this.currentActor.isCasting()) {
            DamageText castEffect = new DamageText(0, 0, this.targetActor.centerX(), lanePositions[0][0][0][1], 0, this.selectedSkill.animName);
            castEffect.setVelocity(1, 0);
            castEffect.order = 1;
            this.effects.addElement(castEffect);
         }

         for(int index = 0; index < this.effects.size(); ++index) {
            DamageText effect = (DamageText)this.effects.elementAt(index);
            if (effect.type == 0 && effect.effect.isHitFrame()) {
               ++this.comboCount;
               if (this.comboCount > 2) {
                  this.comboCount = 0;
               }

               for(int targetIndex = 0; targetIndex < this.currentActor.targets.size(); ++targetIndex) {
                  Combatant target = (Combatant)this.currentActor.targets.elementAt(targetIndex);
                  int x = target.centerX() + 15 * this.comboOffsets[this.comboCount];
                  int damage = target.damage;
                  if (damage > 1) {
                     damage += this.random.nextInt() % 2;
                  }

                  DamageText damageText = new DamageText(1, -damage, x, target.footY() + 1, 0, "");
                  this.effects.addElement(damageText);
                  target.stats.hp -= damage;
                  if (target.stats.hp < 0) {
                     target.stats.hp = 0;
                  }
               }
            }
         }
      }

      // Party deaths are settled only once the enemy is idle, so a member stays standing until the
      // action has finished. The fallen member is then put in state 4.
      if (this.currentActor.state == 0) {
         for(int index = 0; index < this.partyCount; ++index) {
            Combatant member = (Combatant)this.actors.elementAt(index);
            if (member.stats.hp <= 0 && !member.dead) {
               member.dead = true;
               member.state = 4;
            }
         }
      }

   }

   /**
    * kind 0 offers every GameCanvas item whose kind is below 6, and any other kind offers all the
    * equipment. The list holds the shared Goods objects themselves.
    */
   private Vector collectShopGoods(int kind) {
      Vector list = new Vector();
      if (kind == 0) {
         for(int index = 0; index < GameCanvas.items.length; ++index) {
            if (GameCanvas.items[index].kind < 6) {
               list.addElement(GameCanvas.items[index]);
            }
         }
      } else {
         for(int index = 0; index < GameCanvas.equips.length; ++index) {
            list.addElement(GameCanvas.equips[index]);
         }
      }

      return list;
   }

   /**
    * Filters the owned consumables: kind 0 keeps goods of kind below 7, and kind 1 keeps only kind
    * 7. The entries are the inventory's own GoodsSlot objects, so the counts shown follow the
    * inventory.
    */
   private Vector collectUsableItems(int kind) {
      Vector list = new Vector();

      for(int index = 0; index < this.game.inventory.consumables.size(); ++index) {
         GoodsSlot slot = (GoodsSlot)this.game.inventory.consumables.elementAt(index);
         if (kind == 0) {
            if (slot.goods.kind < 7) {
               list.addElement(slot);
            }
         } else if (kind == 1 && slot.goods.kind == 7) {
            list.addElement(slot);
         }
      }

      return list;
   }

   /**
    * Each move rewrites the description. The scroll rule is the same as in the skill and shop
    * menus, and with an empty list only the back key does anything.
    */
   private void updateItemMenu() {
      if (this.itemList.size() > 0) {
         if (GameCanvas.isPressed(2048)) {
            if (this.selectedIndex > 0) {
               --this.selectedIndex;
            }

            this.selectedItem = (GoodsSlot)this.itemList.elementAt(this.selectedIndex);
            this.wrapDescription(this.selectedItem.goods.description, this.descriptionBounds[2]);
            // Scroll rule with visibleRows 3: moving down from index 2 onward scrolls one row
            // while rows remain below, and moving up scrolls back once the selection is at size-3
            // or less. With 5 items, moving down from 0 to 4 gives offsets 0, 1, 2, 2, and moving
            // back up gives 2, 1, 0, 0.
            if (this.selectedIndex <= this.itemList.size() - 1 - 2 && this.scrollOffset > 0) {
               --this.scrollOffset;
            }
         }

         if (GameCanvas.isPressed(4096)) {
            if (this.selectedIndex < this.itemList.size() - 1) {
               ++this.selectedIndex;
            }

            this.selectedItem = (GoodsSlot)this.itemList.elementAt(this.selectedIndex);
            this.wrapDescription(this.selectedItem.goods.description, this.descriptionBounds[2]);
            if (this.selectedIndex >= 2 && this.scrollOffset < this.itemList.size() - this.visibleRows) {
               ++this.scrollOffset;
            }
         }

         if (GameCanvas.isPressed(32768) && this.selectedItem != null) {
            // A kind-7 item becomes an all-enemy skill: the first skill from
            // BlockFactory.listSkills(0, 2) is attached, and every living enemy is added as a
            // target. The item itself is removed at confirm in updateTargetSelect, when that
            // skill's effectType is 3.
            if (this.selectedItem.goods.kind == 7) {
               this.selectedSkill = (BlockFactory)BlockFactory.listSkills(0, 2).elementAt(0);
               this.currentActor.skill = this.selectedSkill;
               this.currentActor.skillEffect = new Actor(this.selectedSkill.animName, 1);
               this.targetGroup = 0;
               this.currentActor.targetMode = 3;
               this.currentActor.actionKind = 1;

               for(int index = 0; index < this.enemyCount; ++index) {
                  Combatant enemy = (Combatant)this.actors.elementAt(this.partyCount + index);
                  if (!enemy.dead) {
                     this.currentActor.addTarget(enemy);
                  }
               }

               this.targetCursor = -1;

               do {
                  ++this.targetCursor;
                  if (this.targetCursor == this.enemyCount) {
                     this.targetCursor = 0;
                  }

                  this.targetActor = (Combatant)this.actors.elementAt(this.partyCount + this.targetCursor);
               } while(this.targetActor.dead);

               this.state = 2;
            } else {
               // Any other item is used on one living party member chosen in state 2. The choice
               // starts at the first such member in list order.
               this.currentActor.targetMode = 1;
               this.currentActor.actionKind = 2;
               this.currentActor.usingItem = this.selectedItem.goods;
               this.targetGroup = 1;
               this.targetCursor = -1;

               do {
                  ++this.targetCursor;
                  if (this.targetCursor == this.partyCount) {
                     this.targetCursor = 0;
                  }

                  this.targetActor = (Combatant)this.actors.elementAt(this.targetCursor);
               } while(this.targetActor.dead);

               this.state = 2;
            }
         }
      }

      if (GameCanvas.isPressed(524288)) {
         this.state = 1;
      }

   }

   /**
    * Resolves a party action in state 4. The hand-off mirrors updateEnemyAction, except that after
    * the party's last action debuffs tick and the enemy phase starts.
    */
   private void updatePartyAction() {
      this.applyPartyEffects();
      if (this.currentActor.state == 0 && this.effects.size() == 0) {
         this.currentActor.acted = true;
         this.currentActor.resetTurn();
         if (this.checkBattleEnd()) {
            if (this.battleResult == 0) {
               this.finishBattle();
               this.state = 10;
            } else {
               if (!this.storyBattle) {
                  this.partyDefeated = true;
               } else {
                  this.refillParty();
               }

               this.game.onBattleEnd();
            }
         } else if (this.allPartyDone()) {
            this.tickDebuffs();
            this.state = 5;
            this.targetCursor = -1;

            do {
               ++this.targetCursor;
               if (this.targetCursor == this.enemyCount) {
                  this.targetCursor = 0;
               }

               this.currentActor = (Combatant)this.actors.elementAt(this.partyCount + this.targetCursor);
            } while(this.currentActor.acted || this.currentActor.dead);
         } else {
            this.state = 0;

            do {
               ++this.cursor;
               if (this.cursor == this.partyCount) {
                  this.cursor = 0;
               }

               this.currentActor = (Combatant)this.actors.elementAt(this.cursor);
            } while(this.currentActor.acted || this.currentActor.dead);
         }
      }

   }

   /**
    * State 4 counterpart of applyEnemyEffects. Plain attacks and single-target skills on enemies
    * give the attacker, not the target, 5 rage per landed hit, capped at maxRage. Item uses
    * (actionKind 2) were already applied in updateTargetSelect, so for them only the death check
    * at the end runs.
    */
   private void applyPartyEffects() {
      if (this.currentActor.actionKind == 0) {
         if (this.currentActor.isStriking()) {
            if (this.targetActor.evaded) {
               DamageText missText = new DamageText(1, 0, this.targetActor.centerX(), this.targetActor.footY() + 1, 1, "");
               this.effects.addElement(missText);
            } else {
               DamageText hitEffect = new DamageText(0, 0, this.targetActor.centerX(), this.targetActor.footY() + 1, 0, "M07");
               hitEffect.setVelocity(0, 0);
               this.effects.addElement(hitEffect);
               int damage = this.targetActor.damage;
               if (damage > 1) {
                  damage += this.random.nextInt() % 2;
               }

               DamageText damageText = new DamageText(1, -damage, this.targetActor.centerX(), this.targetActor.footY() + 1, 0, "");
               damageText.tint = this.targetActor.tint;
               this.effects.addElement(damageText);
               this.targetActor.stats.hp -= damage;
               if (this.targetActor.stats.hp < 0) {
                  this.targetActor.stats.hp = 0;
               }

               if (this.targetActor.damage != 0) {
                  this.currentActor.stats.rage += 5;
                  if (this.currentActor.stats.rage > this.currentActor.stats.maxRage) {
                     this.currentActor.stats.rage = this.currentActor.stats.maxRage;
                  }
               }
            }

            this.targetActor.state = 3;
         }
      } else if (this.currentActor.actionKind == 1) {
         if (this.targetGroup == 0) {
            if (this.currentActor.targetMode == 1) {
               // A melee skill strikes like a plain attack but without the miss check, and a
               // ranged skill plays its cast animation. The hit-frame loop below runs for both.
               if (this.currentActor.isStriking()) {
                  DamageText hitEffect = new DamageText(0, 0, this.targetActor.centerX(), this.targetActor.footY() + 1, 0, "M07");
                  hitEffect.setVelocity(0, 0);
                  this.effects.addElement(hitEffect);
                  int damage = this.targetActor.damage;
                  if (damage > 1) {
                     damage += this.random.nextInt() % 2;
                  }

                  DamageText damageText = new DamageText(1, -damage, this.targetActor.centerX(), this.targetActor.footY() + 1, 0, "");
                  this.effects.addElement(damageText);
                  this.targetActor.stats.hp -= damage;
                  if (this.targetActor.stats.hp < 0) {
                     this.targetActor.stats.hp = 0;
                  }

                  if (this.targetActor.damage != 0) {
                     this.currentActor.stats.rage += 5;
                     if (this.currentActor.stats.rage > this.currentActor.stats.maxRage) {
                        this.currentActor.stats.rage = this.currentActor.stats.maxRage;
                     }
                  }

                  this.targetActor.state = 3;
               }

               if (this.currentActor.isCasting()) {
                  DamageText castEffect = new DamageText(0, 0, this.targetActor.centerX(), this.targetActor.footY() + 1, 0, this.selectedSkill.animName);
                  castEffect.setVelocity(0, 0);
                  this.effects.addElement(castEffect);
               }

               for(int index = 0; index < this.effects.size(); ++index) {
                  DamageText effect = (DamageText)this.effects.elementAt(index);
                  if (effect.type == 0 && effect.effect.isHitFrame()) {
                     ++this.comboCount;
                     if (this.comboCount > 2) {
                        this.comboCount = 0;
                     }

                     int x = this.targetActor.centerX() + 15 * this.comboOffsets[this.comboCount];
                     int damage = this.targetActor.damage;
                     if (damage > 1) {
                        damage += this.random.nextInt() % 2;
                     }

                     DamageText damageText = new DamageText(1, -damage, x, this.targetActor.footY() + 1, 0, "");
                     this.effects.addElement(damageText);
                     this.targetActor.stats.hp -= damage;
                     if (this.targetActor.stats.hp < 0) {
                        this.targetActor.stats.hp = 0;
                     }
                  }
               }
            } else {
               // All-enemy skill: the cast animation sits at targetActor's x and the fixed y of
               // lanePositions[1][0][0], with order 1 so it sorts after the order-0 sprites. Each
               // hit frame damages every target.
               if (this.currentActor.isCasting()) {
                  DamageText castEffect = new DamageText(0, 0, this.targetActor.centerX(), lanePositions[1][0][0][1], 0, this.selectedSkill.animName);
                  castEffect.order = 1;
                  castEffect.setVelocity(0, 0);
                  this.effects.addElement(castEffect);
               }

               for(int index = 0; index < this.effects.size(); ++index) {
                  DamageText effect = (DamageText)this.effects.elementAt(index);
                  if (effect.type == 0 && effect.effect.isHitFrame()) {
                     ++this.comboCount;
                     if (this.comboCount > 2) {
                        this.comboCount = 0;
                     }

                     for(int targetIndex = 0; targetIndex < this.currentActor.targets.size(); ++targetIndex) {
                        Combatant target = (Combatant)this.currentActor.targets.elementAt(targetIndex);
                        int x = target.centerX() + 15 * this.comboOffsets[this.comboCount];
                        int damage = target.damage;
                        if (damage > 1) {
                           damage += this.random.nextInt() % 2;
                        }

                        DamageText damageText = new DamageText(1, -damage, x, target.footY() + 1, 0, "");
                        this.effects.addElement(damageText);
                        target.stats.hp -= damage;
                        if (target.stats.hp < 0) {
                           target.stats.hp = 0;
                        }
                     }
                  }
               }
            }
         } else {
            // Skills on the party: one cast animation per target, at that target's own position.
            if (this.currentActor.isCasting()) {
               for(int index = 0; index < this.currentActor.targets.size(); ++index) {
                  Combatant target = (Combatant)this.currentActor.targets.elementAt(index);
                  DamageText castEffect = new DamageText(0, 0, target.centerX(), target.footY() + 1, 0, this.selectedSkill.animName);
                  castEffect.setVelocity(0, 0);
                  this.effects.addElement(castEffect);
               }
            }

            // healing skills restore every target once the first effect is ready
            if ((this.selectedSkill.effectType == 0 || this.selectedSkill.effectType == 2) && this.effects.size() > 0) {
               DamageText effect = (DamageText)this.effects.elementAt(0);
               if (effect.type == 0 && effect.effect.isHitFrame()) {
                  ++this.comboCount;
                  if (this.comboCount > 2) {
                     this.comboCount = 0;
                  }

                  for(int index = 0; index < this.currentActor.targets.size(); ++index) {
                     Combatant target = (Combatant)this.currentActor.targets.elementAt(index);
                     int x = target.centerX() + 15 * this.comboOffsets[this.comboCount];
                     // Heal numbers are positive, unlike the negative damage numbers. hp and mp
                     // are capped at max plus bonus: with maxHp 100, hpBonus 20 and hp 110, a
                     // restore of 30 gives 140, which is cut to 120.
                     DamageText healText = new DamageText(1, target.restoreHp, x, target.footY() + 1, 0, "");
                     this.effects.addElement(healText);
                     target.stats.hp += target.restoreHp;
                     if (target.stats.hp > target.stats.maxHp + target.stats.hpBonus()) {
                        target.stats.hp = target.stats.maxHp + target.stats.hpBonus();
                     }

                     target.stats.mp += target.restoreMp;
                     if (target.stats.mp > target.stats.maxMp + target.stats.mpBonus()) {
                        target.stats.mp = target.stats.maxMp + target.stats.mpBonus();
                     }
                  }
               }
            }
         }
      }

      // Enemy deaths are settled only once the attacker is idle and no effect is playing. The new
      // "M15" effect then keeps effects non-empty, so updatePartyAction waits for it to finish
      // before checking for the end of the round.
      if (this.currentActor.state == 0 && this.effects.size() == 0) {
         for(int index = 0; index < this.enemyCount; ++index) {
            Combatant enemy = (Combatant)this.actors.elementAt(this.partyCount + index);
            if (enemy.stats.hp <= 0 && !enemy.dead) {
               // Enemy 50 is not killed but replaced by a new enemy 51 appended at the end of the
               // list. enemyCount stays the same. No effect is added, so the round carries on in
               // the same frame with the new enemy alive.
               if (enemy.id == 50) {
                  this.actors.removeElement(enemy);
                  this.actors.addElement(new Combatant(1, 51, 1, 0, false));
               } else {
                  enemy.dead = true;
                  DamageText deathEffect = new DamageText(0, 0, enemy.centerX(), enemy.footY() + 1, 0, "M15");
                  deathEffect.setVelocity(0, 0);
                  this.effects.addElement(deathEffect);
               }
            }
         }
      }

   }

   /**
    * Runs once per round, when the party phase ends. Each poisoned or sealed member loses one turn
    * of it and is cleared at 0, so poisonTurns 2 lasts through two ticks. Dead members tick too.
    */
   private void tickDebuffs() {
      for(int index = 0; index < this.partyCount; ++index) {
         Combatant member = (Combatant)this.actors.elementAt(index);
         if (member.poisoned) {
            --member.poisonTurns;
            if (member.poisonTurns <= 0) {
               member.poisoned = false;
            }
         }

         if (member.sealed) {
            --member.sealTurns;
            if (member.sealTurns <= 0) {
               member.sealed = false;
            }
         }
      }

   }

   /**
    * Enemy counterpart of tickDebuffs, run when the enemy phase ends.
    */
   private void tickBuffs() {
      for(int index = 0; index < this.enemyCount; ++index) {
         Combatant enemy = (Combatant)this.actors.elementAt(this.partyCount + index);
         if (enemy.buffed) {
            --enemy.buffTurns;
            if (enemy.buffTurns <= 0) {
               enemy.buffed = false;
            }
         }
      }

   }

   /**
    * State 2 handler. Key 524288 returns to the command menu and drops the chosen targets, skill,
    * item and any prepared skill animation. Otherwise single-target modes cycle through living
    * enemies or members with 2048 and 4096, and all-target modes already hold their list and only
    * wait for 32768.
    */
   private void updateTargetSelect() {
      if (GameCanvas.isPressed(524288)) {
         this.state = 1;
         this.currentActor.targets.removeAllElements();
         // The animation is released only for non-melee skills, because updateSkillMenu in state
         // 11 builds one only for those.
         if (this.currentActor.skill != null && !this.selectedSkill.melee) {
            this.currentActor.skillEffect.release();
            this.currentActor.skillEffect = null;
         }
         this.currentActor.skill = null;

         this.currentActor.usingItem = null;
         this.targetActor = null;
         this.selectedSkill = null;
      }

      if (this.targetGroup == 0) {
         if (this.currentActor.targetMode == 1) {
            if (GameCanvas.isPressed(2048)) {
               do {
                  --this.targetCursor;
                  if (this.targetCursor < 0) {
                     this.targetCursor = this.enemyCount - 1;
                  }

                  this.targetActor = (Combatant)this.actors.elementAt(this.partyCount + this.targetCursor);
               } while(this.targetActor.dead);
            }

            if (GameCanvas.isPressed(4096)) {
               do {
                  ++this.targetCursor;
                  if (this.targetCursor == this.enemyCount) {
                     this.targetCursor = 0;
                  }

                  this.targetActor = (Combatant)this.actors.elementAt(this.partyCount + this.targetCursor);
               } while(this.targetActor.dead);
            }

            if (GameCanvas.isPressed(32768)) {
               // Confirming a skill with effectType 2 spends all of the actor's rage.
               if (this.currentActor.skill != null && this.currentActor.skill.effectType == 2) {
                  this.currentActor.stats.rage = 0;
               }

               if (this.currentActor.actionKind == 1) {
                  this.currentActor.addTarget(this.targetActor);
                  this.currentActor.commitAction();
                  // The cast marker is a type-2 DamageText above the caster. Case 3 waits for
                  // effects to empty before a ranged skill begins, so this marker plays first.
                  this.state = 3;
                  if (!this.currentActor.skill.melee) {
                     DamageText castMarker = new DamageText(2, 1, this.currentActor.posX, this.currentActor.posY - 20, 0, "");
                     this.effects.addElement(castMarker);
                  }
               } else if (this.currentActor.actionKind == 0) {
                  this.currentActor.addTarget(this.targetActor);
                  this.currentActor.commitAction();
                  this.state = 3;
               }
            }
         } else if (GameCanvas.isPressed(32768)) {
            // All-enemy confirm: the targets were added when the skill or item was chosen, so only
            // the costs are taken here.
            if (this.currentActor.skill != null) {
               if (this.currentActor.skill.effectType == 2) {
                  this.currentActor.stats.rage = 0;
               }

               if (this.currentActor.skill.effectType == 3) {
                  this.game.inventory.remove(this.selectedItem.goods);
               }
            }

            this.currentActor.commitAction();
            this.state = 3;
            if (!this.currentActor.skill.melee) {
               DamageText castMarker = new DamageText(2, 1, this.currentActor.posX, this.currentActor.posY - 20, 0, "");
               this.effects.addElement(castMarker);
            }
         }
      } else if (this.currentActor.targetMode == 1) {
         // Party side, single target: cycles through the living members with wraparound.
         if (GameCanvas.isPressed(2048)) {
            do {
               --this.targetCursor;
               if (this.targetCursor < 0) {
                  this.targetCursor = this.partyCount - 1;
               }

               this.targetActor = (Combatant)this.actors.elementAt(this.targetCursor);
            } while(this.targetActor.dead);
         }

         if (GameCanvas.isPressed(4096)) {
            do {
               ++this.targetCursor;
               if (this.targetCursor == this.partyCount) {
                  this.targetCursor = 0;
               }

               this.targetActor = (Combatant)this.actors.elementAt(this.targetCursor);
            } while(this.targetActor.dead);
         }

         if (GameCanvas.isPressed(32768)) {
            if (this.currentActor.skill != null && this.currentActor.skill.effectType == 2) {
               this.currentActor.stats.rage = 0;
            }

            if (this.currentActor.actionKind == 1) {
               this.currentActor.addTarget(this.targetActor);
               this.currentActor.commitAction();
               this.state = 3;
               if (!this.currentActor.skill.melee) {
                  DamageText castMarker = new DamageText(2, 1, this.currentActor.posX, this.currentActor.posY - 20, 0, "");
                  this.effects.addElement(castMarker);
               }
            } else if (this.currentActor.actionKind == 2) {
               // Items take effect at once, without a wind-up. Each non-zero restore value is
               // added, capped and shown as a number, selectedItem.goods is removed through
               // game.inventory.remove, and state 4 then waits for those numbers to fade before
               // the turn passes.
               this.currentActor.addTarget(this.targetActor);
               this.currentActor.commitAction();

               for(int index = 0; index < this.currentActor.targets.size(); ++index) {
                  Combatant target = (Combatant)this.currentActor.targets.elementAt(index);
                  if (target.restoreHp != 0) {
                     target.stats.hp += target.restoreHp;
                     if (target.stats.hp > target.stats.maxHp + target.stats.hpBonus()) {
                        target.stats.hp = target.stats.maxHp + target.stats.hpBonus();
                     }

                     DamageText healText = new DamageText(1, target.restoreHp, target.centerX(), target.footY() + 1, 0, "");
                     this.effects.addElement(healText);
                  }

                  if (target.restoreMp != 0) {
                     target.stats.mp += target.restoreMp;
                     if (target.stats.mp > target.stats.maxMp + target.stats.mpBonus()) {
                        target.stats.mp = target.stats.maxMp + target.stats.mpBonus();
                     }

                     DamageText healText = new DamageText(1, target.restoreMp, target.centerX(), target.footY() + 1, 0, "");
                     this.effects.addElement(healText);
                  }

                  if (target.restoreRage != 0) {
                     target.stats.rage += target.restoreRage;
                     if (target.stats.rage > target.stats.maxRage) {
                        target.stats.rage = target.stats.maxRage;
                     }

                     DamageText healText = new DamageText(1, target.restoreRage, target.centerX(), target.footY() + 1, 0, "");
                     this.effects.addElement(healText);
                  }
               }

               this.game.inventory.remove(this.selectedItem.goods);
               this.state = 4;
            }
         }
      } else if (GameCanvas.isPressed(32768)) {
         if (this.currentActor.skill != null && this.currentActor.skill.effectType == 2) {
            this.currentActor.stats.rage = 0;
         }

         // All-party skill: the targets were collected in the skill menu.
         if (this.currentActor.actionKind == 1) {
            this.currentActor.commitAction();
            this.state = 3;
            if (!this.currentActor.skill.melee) {
               DamageText castMarker = new DamageText(2, 1, this.currentActor.posX, this.currentActor.posY - 20, 0, "");
               this.effects.addElement(castMarker);
            }
         }
      }

   }

   /**
    * Wraps an item or skill description into textLines. The rules match layoutMessage with three
    * differences: the limit is maxWidth - 25 (105 px for descriptionBounds[2] of 130), color
    * markers are not stripped, and a trailing empty line is kept.
    */
   private void wrapDescription(String text, int maxWidth) {
      this.textLines.removeAllElements();
      StringBuffer lineBuffer = new StringBuffer();

      for(int index = 0; index < text.length(); ++index) {
         if (GameCanvas.font.stringWidth(lineBuffer.toString()) <= maxWidth - 25 && text.charAt(index) != '|') {
            lineBuffer.append(text.charAt(index));
         } else {
            this.textLines.addElement(lineBuffer.toString());
            lineBuffer.delete(0, lineBuffer.toString().length());
            if (text.charAt(index) != '|') {
               lineBuffer.append(text.charAt(index));
            }
         }
      }

      // The last line is always added, even when empty, so an empty description leaves textLines
      // with one empty line.
      this.textLines.addElement(lineBuffer.toString());
   }

   /**
    * Marks every enemy dead. checkBattleEnd then reports a win, so the battle goes straight to the
    * result pages.
    */
   public void defeatAllEnemies() {
      for(int index = 0; index < this.enemyCount; ++index) {
         ((Combatant)this.actors.elementAt(this.partyCount + index)).dead = true;
      }

      if (this.checkBattleEnd() && this.battleResult == 0) {
         this.finishBattle();
         this.state = 10;
      }

   }

   /**
    * A win is checked before a loss, so if both sides are wiped out the battle counts as won. With
    * enemyCount 0 this reports a win at once. When neither side is wiped out, battleResult keeps
    * its old value.
    */
   private boolean checkBattleEnd() {
      boolean enemiesDead = true;
      boolean partyDead = true;

      for(int index = 0; index < this.enemyCount; ++index) {
         if (!((Combatant)this.actors.elementAt(this.partyCount + index)).dead) {
            enemiesDead = false;
         }
      }

      if (enemiesDead) {
         this.battleResult = 0;
         return enemiesDead;
      } else {
         for(int index = 0; index < this.partyCount; ++index) {
            if (!((Combatant)this.actors.elementAt(index)).dead) {
               partyDead = false;
            }
         }

         if (partyDead) {
            this.battleResult = 1;
         }

         return partyDead;
      }
   }

   /**
    * Keeps list ordered by order and then by posY, both ascending, so draw paints sprites further
    * down the screen later and on top. For order-0 sprites at y 120 and 180, a new one at y 150
    * goes between them, and a new one at y 180 goes before the existing one. Returns the index
    * used.
    */
   private int insertSorted(Vector list, Sprite sprite) {
      int position;
      for(position = 0; position < list.size(); ++position) {
         Sprite other = (Sprite)list.elementAt(position);
         if (other.order == sprite.order ? other.posY >= sprite.posY : other.order > sprite.order) {
            break;
         }
      }

      list.insertElementAt(sprite, position);
      return position;
   }

   /**
    * Clears acted on every actor, party and enemy, at the end of the enemy phase, so both sides
    * can act again in the next round.
    */
   private void resetFlags() {
      for(int index = 0; index < this.actors.size(); ++index) {
         ((Combatant)this.actors.elementAt(index)).acted = false;
      }

   }

   /**
    * Dead enemies count as done. The result is true when every enemy is dead or has acted, and
    * also when enemyCount is 0.
    */
   private boolean allEnemiesDone() {
      for(int index = 0; index < this.enemyCount; ++index) {
         Combatant enemy = (Combatant)this.actors.elementAt(this.partyCount + index);
         if (!enemy.dead && !enemy.acted) {
            return false;
         }
      }

      return true;
   }

   /**
    * Party counterpart of allEnemiesDone: dead members count as done, and the result is true when
    * partyCount is 0.
    */
   private boolean allPartyDone() {
      for(int index = 0; index < this.partyCount; ++index) {
         Combatant member = (Combatant)this.actors.elementAt(index);
         if (!member.dead && !member.acted) {
            return false;
         }
      }

      return true;
   }

   /**
    * Starts or restarts a shake that lasts the given number of draws. Axis 0 moves shakeY and any
    * other value moves shakeX; the offsets change in updateShake, which draw calls.
    */
   public void startShake(int frames, int axis) {
      this.shaking = true;
      this.shakeFrames = frames;
      this.shakeAxis = axis;
   }

   /**
    * Advances the shake once per draw. Odd ticks push the offset 1 or 2 px one way and even ticks
    * push it the other way, so with base 0 it may run +2, -1, +1, -2. When shakeFrames reaches 0,
    * both offsets return to base.
    */
   private void updateShake(Graphics graphics) {
      if (this.shaking) {
         ++this.shakeTick;
         if (this.shakeAxis == 0) {
            if (this.shakeTick % 2 == 0) {
               shakeY = shakeBaseY - (1 + Math.abs(this.random.nextInt() % 2));
            } else {
               shakeY = shakeBaseY + (1 + Math.abs(this.random.nextInt() % 2));
            }
         } else if (this.shakeTick % 2 == 0) {
            shakeX = shakeBaseX - (1 + Math.abs(this.random.nextInt() % 2));
         } else {
            shakeX = shakeBaseX + (1 + Math.abs(this.random.nextInt() % 2));
         }

         --this.shakeFrames;
         if (this.shakeFrames == 0) {
            shakeX = shakeBaseX;
            shakeY = shakeBaseY;
            this.shakeTick = 0;
            this.shaking = false;
         }
      }

   }

   /**
    * Paints one frame: a black fill, one shake step, the backdrop, every sprite in sprites order,
    * then the overlay for the current state, and the modal box last, so that it covers everything.
    */
   public void draw(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      this.updateShake(graphics);
      graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      if (this.state != 4 && this.state != 9) {
         graphics.setColor(0);
      } else {
         graphics.setColor(16777215);
      }

      // The backdrop is drawn at shakeBaseY, so it stays still while the fighters, effects and
      // pointers move with shakeX and shakeY.
      graphics.drawImage(this.battleBackdrop, 0, shakeBaseY, 0);

      for(int index = 0; index < this.sprites.size(); ++index) {
         ((Sprite)this.sprites.elementAt(index)).draw(graphics);
      }

      switch(this.state) {
      case 0:
         this.drawStatus(graphics, 0);
         // Pointer 0 is centred over the acting member and raised 50 px plus its own height above
         // posY. The shake offsets move it along with the fighters.
         graphics.drawImage(this.pointerImages[0], this.currentActor.posX - this.pointerImages[0].getWidth() / 2 + shakeX, this.currentActor.posY - 50 - this.pointerImages[0].getHeight() + shakeY, 0);
         break;
      case 1:
         this.drawStatus(graphics, 0);
         this.drawCommandMenu(graphics, (GameCanvas.screenWidth - 84) / 2, GameCanvas.screenHeight / 2 - 41);
         break;
      // Target choice, with the status panel showing the target. Enemy targets get pointer 1, 25
      // px to the right and 25 px up; party targets get pointer 0 above them, placed as in state
      // 0. In all-target modes every target in the list gets one.
      case 2:
         this.drawStatus(graphics, 1);
         if (this.targetGroup == 0) {
            if (this.currentActor.targetMode == 1) {
               graphics.drawImage(this.pointerImages[1], this.targetActor.posX + 25 + shakeX, this.targetActor.posY - 25 + shakeY, 0);
               break;
            }

            for(int index = 0; index < this.currentActor.targets.size(); ++index) {
               Combatant target = (Combatant)this.currentActor.targets.elementAt(index);
               graphics.drawImage(this.pointerImages[1], target.posX + 25 + shakeX, target.posY - 25 + shakeY, 0);
            }
            break;
         }

         if (this.currentActor.targetMode == 1) {
            graphics.drawImage(this.pointerImages[0], this.targetActor.posX - this.pointerImages[0].getWidth() / 2 + shakeX, this.targetActor.posY - 50 - this.pointerImages[0].getHeight() + shakeY, 0);
            break;
         }

         for(int index = 0; index < this.currentActor.targets.size(); ++index) {
            Combatant target = (Combatant)this.currentActor.targets.elementAt(index);
            graphics.drawImage(this.pointerImages[0], target.posX - this.pointerImages[0].getWidth() / 2 + shakeX, target.posY - 50 - this.pointerImages[0].getHeight() + shakeY, 0);
         }
         break;
      case 3:
      case 4:
      case 8:
      case 9:
         // While a skill plays, the backdrop is painted over in black and the sprites are drawn
         // again, so skills play on a dark background.
         if (this.currentActor.actionKind == 1) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

            for(int index = 0; index < this.sprites.size(); ++index) {
               ((Sprite)this.sprites.elementAt(index)).draw(graphics);
            }

            this.drawStatus(graphics, 1);
            break;
         }

         this.drawStatus(graphics, 1);
         break;
      case 5:
      case 6:
         this.drawStatus(graphics, 0);
         break;
      case 7:
         this.drawStatus(graphics, 1);
         break;
      case 10:
         // The result pages in state 10 are drawn with drawMessage under the status panel.
         this.drawMessage(graphics);
         this.drawStatus(graphics, 0);
         break;
      case 11:
      case 14:
         this.drawStatus(graphics, 0);
         this.drawSkillMenu(graphics);
         break;
      case 12:
      case 15:
         this.drawStatus(graphics, 0);
         this.drawItemMenu(graphics);
         break;
      case 13:
         this.drawStatus(graphics, 0);
         this.drawShop(graphics);
      }

      if (this.messageActive) {
         this.drawMessageBox(graphics);
      }

   }

   /**
    * Same layout as the item menu, but each row shows the goods name with the count owned, and the
    * gold total is printed at the bottom edge of the info box.
    */
   private void drawShop(Graphics graphics) {
      this.drawPanel(graphics, this.shopPanelBounds);

      for(int row = 0; row < this.menuSlotOffsets.length; ++row) {
         GameCanvas.drawHighlightButton(graphics, this.shopPanelBounds[0] + this.menuSlotOffsets[row][0], this.shopPanelBounds[1] + this.menuSlotOffsets[row][1], this.slotSize[0], this.slotSize[1], this.selectedIndex == row + this.scrollOffset);
         if (this.scrollOffset + row < this.itemList.size()) {
            Goods goods = (Goods)this.itemList.elementAt(this.scrollOffset + row);
            graphics.setColor(16777215);
            graphics.drawString(goods.name + "x" + this.ownedCount(goods), this.shopPanelBounds[0] + this.menuSlotOffsets[row][0] + 6, this.shopPanelBounds[1] + this.menuSlotOffsets[row][1] + (this.slotSize[1] - GameCanvas.lineHeight) / 2 + 2, 0);
         }
      }

      // The scroll bar is told the total is at least visibleRows, even when the list is shorter.
      this.game.drawScrollBar(graphics, this.shopPanelBounds[0] + this.scrollBarBounds[0], this.shopPanelBounds[1] + this.scrollBarBounds[1], this.scrollBarBounds[2], this.scrollBarBounds[3], this.selectedIndex, this.itemList.size() > this.visibleRows ? this.itemList.size() : this.visibleRows, this.visibleRows, this.scrollOffset);
      this.game.drawRoundPanel(graphics, this.shopPanelBounds[0], this.shopPanelBounds[1], this.infoBoxBounds);

      for(int line = 0; line < this.textLines.size(); ++line) {
         String text = (String)this.textLines.elementAt(line);
         graphics.setColor(16777215);
         graphics.drawString(text, this.shopPanelBounds[0] + this.infoBoxBounds[0] + 4, this.shopPanelBounds[1] + this.infoBoxBounds[1] + 3 + line * GameCanvas.lineHeight, 0);
      }

      graphics.setColor(16777215);
      graphics.drawString("金钱：" + PlayerCharacter.gold, this.shopPanelBounds[0] + this.infoBoxBounds[0], this.shopPanelBounds[1] + this.infoBoxBounds[1] + this.infoBoxBounds[3], 0);
      // The corner icon is placed by itemPanelBounds, whose values match shopPanelBounds: (50 +
      // 140 - 20, 40 + 185 - 19) = (170, 206).
      GameCanvas.drawImageClip(graphics, this.game.cornerIcon, 20, 0, 20, 19, 0, this.itemPanelBounds[0] + this.itemPanelBounds[2] - 20, this.itemPanelBounds[1] + this.itemPanelBounds[3] - 19, 0);
   }

   /**
    * Looks up the owned consumables by name, not by object. It returns the count of the first
    * matching slot, or 0 when none matches.
    */
   private int ownedCount(Goods goods) {
      for(int index = 0; index < this.game.inventory.consumables.size(); ++index) {
         GoodsSlot slot = (GoodsSlot)this.game.inventory.consumables.elementAt(index);
         if (slot.goods.name.equals(goods.name)) {
            return slot.count;
         }
      }

      return 0;
   }

   /**
    * Same navigation and scroll rule as updateItemMenu, and itemList must not be empty. Confirm
    * buys one of the highlighted goods if the gold covers its price; otherwise it shows a modal
    * message and changes nothing.
    */
   private void updateShop() {
      if (GameCanvas.isPressed(2048)) {
         if (this.selectedIndex > 0) {
            --this.selectedIndex;
         }

         this.selectedShopGoods = (Goods)this.itemList.elementAt(this.selectedIndex);
         this.wrapDescription(this.selectedShopGoods.description, this.descriptionBounds[2]);
         if (this.selectedIndex <= this.itemList.size() - 1 - 2 && this.scrollOffset > 0) {
            --this.scrollOffset;
         }
      }

      if (GameCanvas.isPressed(4096)) {
         if (this.selectedIndex < this.itemList.size() - 1) {
            ++this.selectedIndex;
         }

         this.selectedShopGoods = (Goods)this.itemList.elementAt(this.selectedIndex);
         this.wrapDescription(this.selectedShopGoods.description, this.descriptionBounds[2]);
         if (this.selectedIndex >= 2 && this.scrollOffset < this.itemList.size() - this.visibleRows) {
            ++this.scrollOffset;
         }
      }

      if (GameCanvas.isPressed(32768)) {
         if (PlayerCharacter.gold >= this.selectedShopGoods.price) {
            PlayerCharacter.gold -= this.selectedShopGoods.price;
            this.game.inventory.add(this.selectedShopGoods);
         } else {
            this.showMessage("钱不够", 0, true);
         }
      }

      if (GameCanvas.isPressed(524288)) {
         this.state = 1;
      }

   }

   /**
    * With an empty list, the three slots are drawn blank, and a fixed placeholder string takes the
    * description's place.
    */
   private void drawItemMenu(Graphics graphics) {
      this.drawPanel(graphics, this.itemPanelBounds);
      if (this.itemList.size() > 0) {
         for(int row = 0; row < this.menuSlotOffsets.length; ++row) {
            GameCanvas.drawHighlightButton(graphics, this.itemPanelBounds[0] + this.menuSlotOffsets[row][0], this.itemPanelBounds[1] + this.menuSlotOffsets[row][1], this.slotSize[0], this.slotSize[1], this.selectedIndex == row + this.scrollOffset);
            if (this.scrollOffset + row < this.itemList.size()) {
               GoodsSlot slot = (GoodsSlot)this.itemList.elementAt(this.scrollOffset + row);
               graphics.setColor(16777215);
               graphics.drawString(slot.goods.name + "x" + slot.count, this.itemPanelBounds[0] + this.menuSlotOffsets[row][0] + 6, this.itemPanelBounds[1] + this.menuSlotOffsets[row][1] + (this.slotSize[1] - GameCanvas.lineHeight) / 2 + 2, 0);
            }
         }

         this.game.drawScrollBar(graphics, this.itemPanelBounds[0] + this.scrollBarBounds[0], this.itemPanelBounds[1] + this.scrollBarBounds[1], this.scrollBarBounds[2], this.scrollBarBounds[3], this.selectedIndex, this.itemList.size() > this.visibleRows ? this.itemList.size() : this.visibleRows, this.visibleRows, this.scrollOffset);
         this.game.drawRoundPanel(graphics, this.itemPanelBounds[0], this.itemPanelBounds[1], this.descriptionBounds);

         for(int line = 0; line < this.textLines.size(); ++line) {
            String text = (String)this.textLines.elementAt(line);
            graphics.setColor(16777215);
            graphics.drawString(text, this.itemPanelBounds[0] + this.descriptionBounds[0] + 4, this.itemPanelBounds[1] + this.descriptionBounds[1] + 3 + line * GameCanvas.lineHeight, 0);
         }
      } else {
         for(int row = 0; row < this.menuSlotOffsets.length; ++row) {
            GameCanvas.drawHighlightButton(graphics, this.itemPanelBounds[0] + this.menuSlotOffsets[row][0], this.itemPanelBounds[1] + this.menuSlotOffsets[row][1], this.slotSize[0], this.slotSize[1], this.selectedIndex == row + this.scrollOffset);
         }

         this.game.drawScrollBar(graphics, this.itemPanelBounds[0] + this.scrollBarBounds[0], this.itemPanelBounds[1] + this.scrollBarBounds[1], this.scrollBarBounds[2], this.scrollBarBounds[3], this.selectedIndex, this.itemList.size() > this.visibleRows ? this.itemList.size() : this.visibleRows, this.visibleRows, this.scrollOffset);
         this.game.drawRoundPanel(graphics, this.itemPanelBounds[0], this.itemPanelBounds[1], this.descriptionBounds);
         graphics.setColor(16777215);
         graphics.drawString("无道具", this.itemPanelBounds[0] + this.descriptionBounds[0] + 5, this.itemPanelBounds[1] + this.descriptionBounds[1] + 3, 0);
      }

      GameCanvas.drawImageClip(graphics, this.game.cornerIcon, 20, 0, 20, 19, 0, this.itemPanelBounds[0] + this.itemPanelBounds[2] - 20, this.itemPanelBounds[1] + this.itemPanelBounds[3] - 19, 0);
   }

   /**
    * Unlike the item and shop menus, this menu passes the raw list size to the scroll bar as its
    * total.
    */
   private void drawSkillMenu(Graphics graphics) {
      this.drawPanel(graphics, this.itemPanelBounds);

      for(int row = 0; row < this.menuSlotOffsets.length; ++row) {
         GameCanvas.drawHighlightButton(graphics, this.itemPanelBounds[0] + this.menuSlotOffsets[row][0], this.itemPanelBounds[1] + this.menuSlotOffsets[row][1], this.slotSize[0], this.slotSize[1], this.selectedIndex == row + this.scrollOffset);
         if (this.scrollOffset + row < this.itemList.size()) {
            BlockFactory skill = (BlockFactory)this.itemList.elementAt(this.scrollOffset + row);
            graphics.setColor(16777215);
            graphics.drawString(skill.name, this.itemPanelBounds[0] + this.menuSlotOffsets[row][0] + 6, this.itemPanelBounds[1] + this.menuSlotOffsets[row][1] + (this.slotSize[1] - GameCanvas.lineHeight) / 2 + 2, 0);
         }
      }

      this.game.drawScrollBar(graphics, this.itemPanelBounds[0] + this.scrollBarBounds[0], this.itemPanelBounds[1] + this.scrollBarBounds[1], this.scrollBarBounds[2], this.scrollBarBounds[3], this.selectedIndex, this.itemList.size(), this.visibleRows, this.scrollOffset);
      this.game.drawRoundPanel(graphics, this.itemPanelBounds[0], this.itemPanelBounds[1], this.descriptionBounds);

      for(int line = 0; line < this.textLines.size(); ++line) {
         String text = (String)this.textLines.elementAt(line);
         graphics.setColor(16777215);
         graphics.drawString(text, this.itemPanelBounds[0] + this.descriptionBounds[0] + 4, this.itemPanelBounds[1] + this.descriptionBounds[1] + 3 + line * GameCanvas.lineHeight, 0);
      }

      GameCanvas.drawImageClip(graphics, this.game.cornerIcon, 20, 0, 20, 19, 0, this.itemPanelBounds[0] + this.itemPanelBounds[2] - 20, this.itemPanelBounds[1] + this.itemPanelBounds[3] - 19, 0);
   }

   /**
    * Serves both skill states: state 11 needs mp of at least the skill's mpCost, and the other
    * state needs full rage; both are only compared here. Each branch sets targetGroup from
    * targetsEnemies and targetMode 1 or 3 from hitsAll, preselects the first living target, and
    * moves to state 2.
    */
   private void updateSkillMenu() {
      if (GameCanvas.isPressed(2048)) {
         if (this.selectedIndex > 0) {
            --this.selectedIndex;
         }

         this.selectedSkill = (BlockFactory)this.itemList.elementAt(this.selectedIndex);
         this.wrapDescription(this.selectedSkill.description, this.descriptionBounds[2]);
         if (this.selectedIndex <= this.itemList.size() - 1 - 2 && this.scrollOffset > 0) {
            --this.scrollOffset;
         }
      }

      if (GameCanvas.isPressed(4096)) {
         if (this.selectedIndex < this.itemList.size() - 1) {
            ++this.selectedIndex;
         }

         this.selectedSkill = (BlockFactory)this.itemList.elementAt(this.selectedIndex);
         this.wrapDescription(this.selectedSkill.description, this.descriptionBounds[2]);
         if (this.selectedIndex >= 2 && this.scrollOffset < this.itemList.size() - this.visibleRows) {
            ++this.scrollOffset;
         }
      }

      if (this.state == 11) {
         if (GameCanvas.isPressed(32768)) {
            if (this.currentActor.stats.mp >= this.selectedSkill.mpCost) {
               this.currentActor.skill = this.selectedSkill;
               // Only ranged skills get an animation object here, while the rage branch below
               // creates one for every skill.
               if (!this.selectedSkill.melee) {
                  this.currentActor.skillEffect = new Actor(this.selectedSkill.animName, 1);
               }

               if (this.selectedSkill.targetsEnemies) {
                  this.targetGroup = 0;
                  if (!this.selectedSkill.hitsAll) {
                     this.currentActor.targetMode = 1;
                     this.currentActor.actionKind = 1;
                     this.targetCursor = -1;

                     do {
                        ++this.targetCursor;
                        if (this.targetCursor == this.enemyCount) {
                           this.targetCursor = 0;
                        }

                        this.targetActor = (Combatant)this.actors.elementAt(this.partyCount + this.targetCursor);
                     } while(this.targetActor.dead);

                     this.state = 2;
                  } else {
                     this.currentActor.targetMode = 3;
                     this.currentActor.actionKind = 1;

                     for(int index = 0; index < this.enemyCount; ++index) {
                        Combatant enemy = (Combatant)this.actors.elementAt(this.partyCount + index);
                        if (!enemy.dead) {
                           this.currentActor.addTarget(enemy);
                        }
                     }

                     this.targetCursor = -1;

                     do {
                        ++this.targetCursor;
                        if (this.targetCursor == this.enemyCount) {
                           this.targetCursor = 0;
                        }

                        this.targetActor = (Combatant)this.actors.elementAt(this.partyCount + this.targetCursor);
                     } while(this.targetActor.dead);

                     this.state = 2;
                  }
               } else {
                  this.targetGroup = 1;
                  if (!this.selectedSkill.hitsAll) {
                     this.currentActor.targetMode = 1;
                     this.currentActor.actionKind = 1;
                     this.targetCursor = -1;

                     do {
                        ++this.targetCursor;
                        if (this.targetCursor == this.partyCount) {
                           this.targetCursor = 0;
                        }

                        this.targetActor = (Combatant)this.actors.elementAt(this.targetCursor);
                     } while(this.targetActor.dead);

                     this.state = 2;
                  } else {
                     this.currentActor.targetMode = 3;
                     this.currentActor.actionKind = 1;

                     for(int index = 0; index < this.partyCount; ++index) {
                        Combatant member = (Combatant)this.actors.elementAt(index);
                        if (!member.dead) {
                           this.currentActor.addTarget(member);
                        }
                     }

                     // For all-party skills, targetActor is just slot 0, which the status panel
                     // uses.
                     this.targetActor = (Combatant)this.actors.elementAt(0);
                     this.state = 2;
                  }
               }
            } else {
               this.showMessage("法力不足", 0, true);
            }
         }
      } else if (GameCanvas.isPressed(32768)) {
         if (this.currentActor.stats.rage >= this.currentActor.stats.maxRage) {
            this.currentActor.skill = this.selectedSkill;
            this.currentActor.skillEffect = new Actor(this.selectedSkill.animName, 1);
            if (this.selectedSkill.targetsEnemies) {
               this.targetGroup = 0;
               if (!this.selectedSkill.hitsAll) {
                  this.currentActor.targetMode = 1;
                  this.currentActor.actionKind = 1;
                  this.targetCursor = -1;

                  do {
                     ++this.targetCursor;
                     if (this.targetCursor == this.enemyCount) {
                        this.targetCursor = 0;
                     }

                     this.targetActor = (Combatant)this.actors.elementAt(this.partyCount + this.targetCursor);
                  } while(this.targetActor.dead);

                  this.state = 2;
               } else {
                  this.currentActor.targetMode = 3;
                  this.currentActor.actionKind = 1;

                  for(int index = 0; index < this.enemyCount; ++index) {
                     Combatant enemy = (Combatant)this.actors.elementAt(this.partyCount + index);
                     if (!enemy.dead) {
                        this.currentActor.addTarget(enemy);
                     }
                  }

                  this.targetCursor = -1;

                  do {
                     ++this.targetCursor;
                     if (this.targetCursor == this.enemyCount) {
                        this.targetCursor = 0;
                     }

                     this.targetActor = (Combatant)this.actors.elementAt(this.partyCount + this.targetCursor);
                  } while(this.targetActor.dead);

                  this.state = 2;
               }
            } else {
               this.targetGroup = 1;
               if (!this.selectedSkill.hitsAll) {
                  this.currentActor.targetMode = 1;
                  this.currentActor.actionKind = 1;
                  this.targetCursor = -1;

                  do {
                     ++this.targetCursor;
                     if (this.targetCursor == this.partyCount) {
                        this.targetCursor = 0;
                     }

                     this.targetActor = (Combatant)this.actors.elementAt(this.targetCursor);
                  } while(this.targetActor.dead);

                  this.state = 2;
               } else {
                  this.currentActor.targetMode = 3;
                  this.currentActor.actionKind = 1;

                  for(int index = 0; index < this.partyCount; ++index) {
                     Combatant member = (Combatant)this.actors.elementAt(index);
                     if (!member.dead) {
                        this.currentActor.addTarget(member);
                     }
                  }

                  this.targetActor = (Combatant)this.actors.elementAt(0);
                  this.state = 2;
               }
            }
         } else {
            this.showMessage("怒气不足", 0, true);
         }
      }

      if (GameCanvas.isPressed(524288)) {
         this.state = 1;
      }

   }

   /**
    * Three stacked rounded rectangles, each 1 px smaller on every side, give a two-layer border
    * around the fill. For bounds of 140 x 185, the inner fill is 136 x 181, starting 2 px in.
    */
   private void drawPanel(Graphics graphics, int[] bounds) {
      graphics.setColor(1900544);
      graphics.fillRoundRect(bounds[0], bounds[1], bounds[2], bounds[3], 5, 5);
      graphics.setColor(16630608);
      graphics.fillRoundRect(bounds[0] + 1, bounds[1] + 1, bounds[2] - 2, bounds[3] - 2, 5, 5);
      graphics.setColor(7413009);
      graphics.fillRoundRect(bounds[0] + 2, bounds[1] + 2, bounds[2] - 4, bounds[3] - 4, 5, 5);
   }

   /**
    * Builds the border from 15x15 tiles of GameCanvas.uiSheet. Edge tiles start 7 px in and
    * repeat width / 15 times (16 times for 240). The four corner tiles are drawn last, over the
    * ends.
    */
   private void drawFrame(Graphics graphics, int x, int y, int width, int height) {
      graphics.setColor(7413009);
      graphics.fillRoundRect(x, y, width, height, 5, 5);
      int columns = width / 15;
      int rows = height / 15;

      for(int index = 0; index < columns; ++index) {
         GameCanvas.drawRegionClip(graphics, GameCanvas.uiSheet, 15, 0, 15, 15, 0, x + 7 + index * 15, y, 0);
         GameCanvas.drawRegionClip(graphics, GameCanvas.uiSheet, 15, 0, 15, 15, 1, x + 7 + index * 15, y + height - 15, 0);
      }

      for(int index = 0; index < rows; ++index) {
         GameCanvas.drawRegionClip(graphics, GameCanvas.uiSheet, 15, 0, 15, 15, 4, x, y + 7 + index * 15, 0);
         GameCanvas.drawRegionClip(graphics, GameCanvas.uiSheet, 15, 0, 15, 15, 5, x + width - 15, y + 7 + index * 15, 0);
      }

      GameCanvas.drawRegionClip(graphics, GameCanvas.uiSheet, 0, 0, 15, 15, 0, x, y, 0);
      GameCanvas.drawRegionClip(graphics, GameCanvas.uiSheet, 0, 0, 15, 15, 2, x + width - 15, y, 0);
      GameCanvas.drawRegionClip(graphics, GameCanvas.uiSheet, 0, 0, 15, 15, 1, x, y + height - 15, 0);
      GameCanvas.drawRegionClip(graphics, GameCanvas.uiSheet, 0, 0, 15, 15, 3, x + width - 15, y + height - 15, 0);
   }

   /**
    * Fills the status frame: mode 0 shows currentActor and mode 1 shows targetActor. Party members
    * get bars measured against max plus bonus and a portrait, and enemies shown in mode 0 get an
    * hp bar measured against maxHp alone.
    */
   private void drawStatus(Graphics graphics, int mode) {
      int offsetX = 0;
      int offsetY = 0;
      this.drawFrame(graphics, this.statusPanelPos[0], this.statusPanelPos[1], GameCanvas.screenWidth, 70);
      if (mode == 0) {
         graphics.setColor(16695888);
         graphics.drawString(this.displayName(this.currentActor), this.nameLabelPos[0] + offsetX, this.nameLabelPos[1] + offsetY, 0);

         for(int bar = 0; bar < this.statusBarOffsets.length; ++bar) {
            GameCanvas.drawImageClip(graphics, this.barImage, 0, 0, this.barSize[0], this.barSize[1], 0, this.statusBarOffsets[bar][0] + offsetX, this.statusBarOffsets[bar][1] + offsetY, 0);
            if (this.currentActor.side == 0) {
               if (bar == 0) {
                  // The fill width scales with the stat: with barSize 90, hp 30 of maxHp 50 plus a
                  // bonus of 10 draws 90 * 30 / 60 = 45 px. The number is centred assuming 10 px
                  // per digit, so a 3-digit value starts (90 - 30) / 2 = 30 px in.
                  GameCanvas.drawImageClip(graphics, this.barImage, 0, 12, this.barSize[0] * this.currentActor.stats.hp / (this.currentActor.stats.maxHp + this.currentActor.stats.hpBonus()), this.barSize[1], 0, this.statusBarOffsets[bar][0] + offsetX, this.statusBarOffsets[bar][1] + offsetY, 0);
                  GameCanvas.drawNumber(graphics, this.statusBarOffsets[bar][0] + (this.barSize[0] - String.valueOf(this.currentActor.stats.hp).length() * 10) / 2 + offsetX, this.statusBarOffsets[bar][1] + (this.barSize[1] - 12) / 2 + offsetY, this.currentActor.stats.hp, -1);
               } else if (bar == 1) {
                  GameCanvas.drawImageClip(graphics, this.barImage, 0, 24, this.barSize[0] * this.currentActor.stats.mp / (this.currentActor.stats.maxMp + this.currentActor.stats.mpBonus()), this.barSize[1], 0, this.statusBarOffsets[bar][0] + offsetX, this.statusBarOffsets[bar][1] + offsetY, 0);
                  GameCanvas.drawNumber(graphics, this.statusBarOffsets[bar][0] + (this.barSize[0] - String.valueOf(this.currentActor.stats.mp).length() * 10) / 2 + offsetX, this.statusBarOffsets[bar][1] + (this.barSize[1] - 12) / 2 + offsetY, this.currentActor.stats.mp, -1);
               } else if (bar == 2) {
                  GameCanvas.drawImageClip(graphics, this.barImage, 0, 24, this.barSize[0] * this.currentActor.stats.rage / this.currentActor.stats.maxRage, this.barSize[1], 0, this.statusBarOffsets[bar][0] + offsetX, this.statusBarOffsets[bar][1] + offsetY, 0);
                  GameCanvas.drawNumber(graphics, this.statusBarOffsets[bar][0] + (this.barSize[0] - String.valueOf(this.currentActor.stats.rage).length() * 10) / 2 + offsetX, this.statusBarOffsets[bar][1] + (this.barSize[1] - 12) / 2 + offsetY, this.currentActor.stats.rage, -1);
               }
            } else if (bar == 0) {
               GameCanvas.drawImageClip(graphics, this.barImage, 0, 12, this.barSize[0] * this.currentActor.stats.hp / this.currentActor.stats.maxHp, this.barSize[1], 0, this.statusBarOffsets[bar][0] + offsetX, this.statusBarOffsets[bar][1] + offsetY, 0);
               GameCanvas.drawNumber(graphics, this.statusBarOffsets[bar][0] + (this.barSize[0] - String.valueOf(this.currentActor.stats.hp).length() * 10) / 2 + offsetX, this.statusBarOffsets[bar][1] + (this.barSize[1] - 12) / 2 + offsetY, this.currentActor.stats.hp, -1);
            }
         }

         if (this.currentActor.side == 0) {
            this.drawPortrait(graphics, this.currentActor, offsetX + 10, offsetY + 25);
         }
      } else {
         graphics.setColor(16695888);
         graphics.drawString(this.displayName(this.targetActor), this.nameLabelPos[0] + offsetX, this.nameLabelPos[1] + offsetY, 0);
         // On the party's turn the target may be an enemy (targetGroup 0: hp only, no portrait) or
         // a member (full bars and a portrait).
         if (this.currentActor.side == 0) {
            for(int bar = 0; bar < this.statusBarOffsets.length; ++bar) {
               GameCanvas.drawImageClip(graphics, this.barImage, 0, 0, this.barSize[0], this.barSize[1], 0, this.statusBarOffsets[bar][0] + offsetX, this.statusBarOffsets[bar][1] + offsetY, 0);
               if (this.targetGroup == 1) {
                  if (bar == 0) {
                     GameCanvas.drawImageClip(graphics, this.barImage, 0, 12, this.barSize[0] * this.targetActor.stats.hp / (this.targetActor.stats.maxHp + this.targetActor.stats.hpBonus()), this.barSize[1], 0, this.statusBarOffsets[bar][0] + offsetX, this.statusBarOffsets[bar][1] + offsetY, 0);
                     GameCanvas.drawNumber(graphics, this.statusBarOffsets[bar][0] + (this.barSize[0] - String.valueOf(this.targetActor.stats.hp).length() * 10) / 2 + offsetX, this.statusBarOffsets[bar][1] + (this.barSize[1] - 12) / 2 + offsetY, this.targetActor.stats.hp, -1);
                  } else if (bar == 1) {
                     GameCanvas.drawImageClip(graphics, this.barImage, 0, 24, this.barSize[0] * this.targetActor.stats.mp / (this.targetActor.stats.maxMp + this.targetActor.stats.mpBonus()), this.barSize[1], 0, this.statusBarOffsets[bar][0] + offsetX, this.statusBarOffsets[bar][1] + offsetY, 0);
                     GameCanvas.drawNumber(graphics, this.statusBarOffsets[bar][0] + (this.barSize[0] - String.valueOf(this.targetActor.stats.mp).length() * 10) / 2 + offsetX, this.statusBarOffsets[bar][1] + (this.barSize[1] - 12) / 2 + offsetY, this.targetActor.stats.mp, -1);
                  } else if (bar == 2) {
                     GameCanvas.drawImageClip(graphics, this.barImage, 0, 24, this.barSize[0] * this.targetActor.stats.rage / this.currentActor.stats.maxRage, this.barSize[1], 0, this.statusBarOffsets[bar][0] + offsetX, this.statusBarOffsets[bar][1] + offsetY, 0);
                     GameCanvas.drawNumber(graphics, this.statusBarOffsets[bar][0] + (this.barSize[0] - String.valueOf(this.targetActor.stats.rage).length() * 10) / 2 + offsetX, this.statusBarOffsets[bar][1] + (this.barSize[1] - 12) / 2 + offsetY, this.targetActor.stats.rage, -1);
                  }
               } else if (bar == 0) {
                  GameCanvas.drawImageClip(graphics, this.barImage, 0, 12, this.barSize[0] * this.targetActor.stats.hp / this.targetActor.stats.maxHp, this.barSize[1], 0, this.statusBarOffsets[bar][0] + offsetX, this.statusBarOffsets[bar][1] + offsetY, 0);
                  GameCanvas.drawNumber(graphics, this.statusBarOffsets[bar][0] + (this.barSize[0] - String.valueOf(this.targetActor.stats.hp).length() * 10) / 2 + offsetX, this.statusBarOffsets[bar][1] + (this.barSize[1] - 12) / 2 + offsetY, this.targetActor.stats.hp, -1);
               }
            }

            if (this.targetGroup == 1) {
               this.drawPortrait(graphics, this.targetActor, offsetX + 10, offsetY + 25);
            }
         } else {
            // On an enemy's turn the target is a party member, so full bars and the portrait are
            // shown.
            graphics.setColor(16695888);
            graphics.drawString(this.displayName(this.targetActor), this.nameLabelPos[0] + offsetX, this.nameLabelPos[1] + offsetY, 0);

            for(int bar = 0; bar < this.statusBarOffsets.length; ++bar) {
               GameCanvas.drawImageClip(graphics, this.barImage, 0, 0, this.barSize[0], this.barSize[1], 0, this.statusBarOffsets[bar][0] + offsetX, this.statusBarOffsets[bar][1] + offsetY, 0);
               if (bar == 0) {
                  GameCanvas.drawImageClip(graphics, this.barImage, 0, 12, this.barSize[0] * this.targetActor.stats.hp / (this.targetActor.stats.maxHp + this.targetActor.stats.hpBonus()), this.barSize[1], 0, this.statusBarOffsets[bar][0] + offsetX, this.statusBarOffsets[bar][1] + offsetY, 0);
                  GameCanvas.drawNumber(graphics, this.statusBarOffsets[bar][0] + (this.barSize[0] - String.valueOf(this.targetActor.stats.hp).length() * 10) / 2 + offsetX, this.statusBarOffsets[bar][1] + (this.barSize[1] - 12) / 2 + offsetY, this.targetActor.stats.hp, -1);
               } else if (bar == 1) {
                  GameCanvas.drawImageClip(graphics, this.barImage, 0, 24, this.barSize[0] * this.targetActor.stats.mp / (this.targetActor.stats.maxMp + this.targetActor.stats.mpBonus()), this.barSize[1], 0, this.statusBarOffsets[bar][0] + offsetX, this.statusBarOffsets[bar][1] + offsetY, 0);
                  GameCanvas.drawNumber(graphics, this.statusBarOffsets[bar][0] + (this.barSize[0] - String.valueOf(this.targetActor.stats.mp).length() * 10) / 2 + offsetX, this.statusBarOffsets[bar][1] + (this.barSize[1] - 12) / 2 + offsetY, this.targetActor.stats.mp, -1);
               } else if (bar == 2) {
                  GameCanvas.drawImageClip(graphics, this.barImage, 0, 24, this.barSize[0] * this.targetActor.stats.rage / this.targetActor.stats.maxRage, this.barSize[1], 0, this.statusBarOffsets[bar][0] + offsetX, this.statusBarOffsets[bar][1] + offsetY, 0);
                  GameCanvas.drawNumber(graphics, this.statusBarOffsets[bar][0] + (this.barSize[0] - String.valueOf(this.targetActor.stats.rage).length() * 10) / 2 + offsetX, this.statusBarOffsets[bar][1] + (this.barSize[1] - 12) / 2 + offsetY, this.targetActor.stats.rage, -1);
               }
            }

            this.drawPortrait(graphics, this.targetActor, offsetX + 10, offsetY + 25);
         }
      }

   }

   /**
    * Places the UI image and one 68 x 89 avatar frame, picked by classIndex, relative to the
    * bottom of the screen. On 176-wide screens it moves 20 px left and 15 px down.
    */
   private void drawPortrait(Graphics graphics, Combatant actor, int x, int y) {
      if (GameCanvas.screenWidth == 176) {
         x -= 20;
         y += 15;
      }

      graphics.drawImage(this.battleUi, x, GameCanvas.screenHeight - 114 + y, 0);
      GameCanvas.drawImageClip(graphics, avatarImage, 68 * actor.classIndex, 0, 68, 89, 0, 0 + x + 14, GameCanvas.screenHeight - 114 + y - 14, 0);
   }

   /**
    * The name "葬影" is shown as "炎影" while no quest has begun (every quest's state is 0).
    */
   private String displayName(Combatant actor) {
      if (actor.name.equals("葬影")) {
         if (this.noQuestBegun()) {
            return "炎影";
         }

         return "葬影";
      }

      return actor.name;
   }

   /**
    * True when every quest is in state 0, and also when there are no quests.
    */
   private boolean noQuestBegun() {
      for(int index = 0; index < GameCanvas.quests.length; ++index) {
         if (GameCanvas.quests[index].state != 0) {
            return false;
         }
      }

      return true;
   }

   /**
    * Builds the 84 x 84 background from one 42 x 42 tile drawn four times with different
    * transforms, then draws the five icons. The highlighted icon gets a 26 x 26 frame behind it.
    * With menuChoice 5, no icon is framed, and the extra icon above the menu uses its second 32 px
    * frame instead of its first.
    */
   private void drawCommandMenu(Graphics graphics, int x, int y) {
      GameCanvas.drawImageClip(graphics, this.menuBackground, 0, 0, 42, 42, 0, x, y, 0);
      GameCanvas.drawRegionClip(graphics, this.menuBackground, 0, 0, 42, 42, 2, x + 42, y, 0);
      GameCanvas.drawRegionClip(graphics, this.menuBackground, 0, 0, 42, 42, 1, x, y + 42, 0);
      GameCanvas.drawRegionClip(graphics, this.menuBackground, 0, 0, 42, 42, 3, x + 42, y + 42, 0);
      if (this.menuChoice == 5) {
         for(int index = 0; index < this.menuIconOffsets.length; ++index) {
            GameCanvas.drawImageClip(graphics, this.menuBackground, 42 + index * 20, 0, 20, 15, 0, this.menuIconOffsets[index][0] + x + 3, this.menuIconOffsets[index][1] + y + 5, 0);
         }

         if (!GameCanvas.restoreTypeY) {
            GameCanvas.drawImageClip(graphics, this.defeatAllIcon, 32, 0, 32, 32, 0, x + 26, y - 40, 0);
         }
      } else {
         for(int index = 0; index < this.menuIconOffsets.length; ++index) {
            if (this.menuChoice == index) {
               GameCanvas.drawImageClip(graphics, this.menuBackground, 42, 15, 26, 26, 0, this.menuIconOffsets[index][0] + x, this.menuIconOffsets[index][1] + y, 0);
            }

            GameCanvas.drawImageClip(graphics, this.menuBackground, 42 + index * 20, 0, 20, 15, 0, this.menuIconOffsets[index][0] + x + 3, this.menuIconOffsets[index][1] + y + 5, 0);
         }

         if (!GameCanvas.restoreTypeY) {
            GameCanvas.drawImageClip(graphics, this.defeatAllIcon, 0, 0, 32, 32, 0, x + 26, y - 40, 0);
         }
      }

   }

   /**
    * Finished effects are collected first and removed afterwards, so no removal shifts the indices
    * under the update loop. A type-0 effect is finished when its animation is, and its resource is
    * also unloaded from EffectCache.
    */
   private void flushEffects() {
      for(int index = 0; index < this.effects.size(); ++index) {
         DamageText effect = (DamageText)this.effects.elementAt(index);
         effect.update();
         if (effect.type == 0) {
            if (effect.effect.isFinished()) {
               this.removedEffects.addElement(effect);
            }
         } else if (effect.finished) {
            this.removedEffects.addElement(effect);
         }
      }

      for(int index = 0; index < this.removedEffects.size(); ++index) {
         int position = 0;

         // Finds the entry by identity and then removes it with removeElement.
         while(position < this.effects.size()) {
            if (this.effects.elementAt(position) != this.removedEffects.elementAt(index)) {
               ++position;
               continue;
            }

            DamageText effect = (DamageText)this.effects.elementAt(position);
            if (effect.type == 0) {
               EffectCache.unload(effect.resourceName);
            }

            this.effects.removeElement(effect);
            break;
         }
      }

      this.removedEffects.removeAllElements();
   }

   /**
    * Releases the images and combatants. avatarImage, a static loaded once with the class, is
    * kept, and defeatAllIcon and skillIcon are not cleared.
    */
   public void dispose() {
      this.backgroundImage = null;
      this.panelImage = null;
      this.barImage = null;
      this.menuBackground = null;
      this.buttonImage = null;
      this.upArrowImage = null;
      this.battleUi = null;

      for(int index = 0; index < this.pointerImages.length; ++index) {
         this.pointerImages[index] = null;
      }

      this.pointerImages = null;
      this.battleBackdrop = null;
      writingImages = null;

      // Each combatant releases its own resources before the list is emptied.
      for(int index = 0; index < this.actors.size(); ++index) {
         ((Combatant)this.actors.elementAt(index)).release();
      }

      this.currentActor = null;
      this.targetActor = null;
      this.actors.removeAllElements();
      System.gc();
   }
}
