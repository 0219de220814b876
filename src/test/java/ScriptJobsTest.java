/*
 * Plays the maps' scripts end to end on the one shared game, each test starting from
 * newGame(quest). Helpers warp or walk the hero into a trigger. playUntil then pumps the script
 * through dialogs, modal messages and purchase screens by key presses until a target screenState
 * appears. Name order fixes the sequence of tests. Tests that pay switch SmsBilling back to unpaid
 * as soon as they are past the purchase.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Talking and scripted events, the NPC shop, the task hint, the ending, the autosave and the trial
 * gate, through the maps' scripts. The billing stand-in is made to pay by these tests' own calls
 * only.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptJobsTest {
    static final int OK = TestDevice.OK, LSK = TestDevice.LSK, RSK = TestDevice.RSK, UP = TestDevice.UP;

    /**
     * Pixel centre of tile n on 16-pixel tiles: tile 9 gives 9*16+8 = 152.
     */
    static int at(int n) {
        return n * 16 + 8;
    }

    /** A new game on the first map, with quest n the current one. */
    static GameCanvas newGame(int quest) {
        // Quests below the chosen one get state 2, the value a quest holds once passed (as job09
        // checks). So newGame(2) marks quests 0 and 1 and activates quest 2.
        GameCanvas game = ModelJobsTest.newGame();
        for (int i = 0; i < quest; i++) {
            GameCanvas.quests[i].state = 2;
        }
        GameCanvas.quests[quest].activate();
        return game;
    }

    /** To a tile of map 1 (the house) by a warp. */
    static void toHouse(GameCanvas game, int col, int row) {
        // Warps to map 1. The wait sees state 22 during the warp and 1511 once the house is
        // walkable, and two more frames let the new map settle before the caller moves the hero.
        game.setDestination(1, col, row, -1);
        assertTrue(TestDevice.waitState(22, 2000, 0));
        assertTrue(TestDevice.waitState(1511, 5000, 0));
        TestDevice.frames(2);
    }

    /** Walks up into a walk-on trigger whose bottom row is row, from the tile below it. */
    static void walkUpInto(int col, int row) {
        // The hero is placed on the tile centre just below the trigger. Three frames of UP step
        // him into it, so the trigger fires by walking, not by OK.
        GameCanvas.hero.setPosition(at(col), at(row + 1));
        TestDevice.frames(2);
        TestDevice.hold(UP, 3);
    }

    /**
     * Plays the script on: pages dialogs, dismisses messages and goes through the purchase screens
     * (paid) until the state is reached.
     */
    static boolean playUntil(int state, int frames) {
        GameCanvas game = GameCanvas.instance;
        // One screen is handled per pass. The loop ends at the state or after frames passes, and
        // the return value tells which.
        for (int i = 0; i < frames && GameCanvas.screenState != state; i++) {
            // On -1 and -5 the left soft key sends, and on -4 the right soft key closes the paid
            // screen. Whether a send pays depends on the answer the test set.
            if (GameCanvas.screenState == -1 || GameCanvas.screenState == -5) {
                TestDevice.press(LSK);
            } else if (GameCanvas.screenState == -4) {
                TestDevice.press(RSK);
            } else if (game.dialogVisible) {
                TestDevice.press(OK);
            } else if (game.modalMessageShown) {
                TestDevice.hold(OK, 1);
            } else {
                TestDevice.frames(1);
            }
        }
        return GameCanvas.screenState == state;
    }

    /** On the forced equip screen: puts on all the bag's equipment, then leaves. */
    static void equipAll(GameCanvas game) {
        // DOWN moves into the list. Up to 12 rounds follow, each either closing a message or
        // pressing OK on the top entry, until the bag's equipment list is empty. The cap stops a
        // list that never empties, and the assertion then fails.
        TestDevice.press(TestDevice.DOWN);
        for (int i = 0; i < 12 && game.itemList.size() > 0; i++) {
            if (game.modalMessageShown) {
                TestDevice.hold(OK, 1);
            } else {
                TestDevice.press(OK);
            }
        }
        assertEquals(0, game.itemList.size());
        // Closes the message left by the last piece; only then does the right soft key leave the
        // screen.
        TestDevice.hold(OK, 1);
        TestDevice.press(RSK);
        TestDevice.frames(2);
    }

    /** In the bandits' battle: the hero falls at the first blow, the story goes on to its warp. */
    static void loseTheBanditsBattle() {
        // With 1 hp the hero falls at the first blow. OK is held frame by frame while the battle
        // screen (50) stays, for at most 300 rounds.
        GameCanvas.characters[0].hp = 1;
        for (int i = 0; i < 300 && GameCanvas.screenState == 50; i++) {
            TestDevice.hold(OK, 1);
        }
        // The lost battle does not end the story: its script goes on to a warp (22) and back to
        // the map.
        assertTrue("then a warp", playUntil(22, 200));
        assertTrue(TestDevice.waitState(1511, 5000, 0));
    }

    @Test
    public void job09StoryTriggerPlaysItsCutScene() {
        GameCanvas game = newGame(1);
        // With quest 1 current, the trigger whose bottom row is 9 at column 20 of the first map
        // starts the story.
        walkUpInto(20, 9);
        assertNotNull("the story script runs", game.scriptRunner.lines);
        assertFalse("as a cut-scene", GameCanvas.playerControl);
        assertTrue("the letterbox closes in", game.letterboxMoving);
        // The caption (1510) comes first, then the map state returns before the pan toward sprite
        // 1 with 40-pixel bars.
        assertTrue("a caption", TestDevice.waitState(1510, 3000, 0));
        assertTrue(TestDevice.waitState(1511, 8000, 0));
        TestDevice.frames(2);
        assertTrue("the camera pans to the chief", game.cameraPanning);
        assertEquals(1, game.panTargetId);
        assertEquals(40, game.barHeight);
        assertTrue(playUntil(50, 300));
        assertTrue("the bandits' battle, lost or won the story goes on", game.battleScreen.storyBattle);
        loseTheBanditsBattle();
        // After the battle, quest 1 is passed and quest 2 current. The hero is in the house at row
        // 22, the script is over, control is back and the bars are gone.
        assertEquals(2, GameCanvas.quests[1].state);
        assertEquals(1, GameCanvas.quests[2].state);
        assertEquals("into the house", 1, GameCanvas.map.index);
        assertEquals(at(22), GameCanvas.hero.y);
        assertNull(game.scriptRunner.lines);
        assertTrue(GameCanvas.playerControl);
        assertEquals(0, game.barHeight);
    }

    @Test
    public void job14AutosavePromptSavesTheAutoSlot() {
        GameCanvas game = newGame(2);
        // Quest 2 is current, and the trigger whose bottom row is 18 in the house raises the
        // prompt with messageMode 2 and confirmCode 0.
        toHouse(game, 9, 20);
        walkUpInto(9, 18);
        assertTrue("是否自动存档？", game.modalMessageShown);
        assertEquals(2, game.messageMode);
        assertEquals(0, game.confirmCode);
        // The left soft key accepts. Slot 2 is written and named from the current map name, then
        // the message is closed and the script ends.
        TestDevice.press(LSK);
        assertTrue("the 自动存档 slot is written", game.slotUsed[2]);
        assertTrue(game.archiveNames[2].startsWith(GameCanvas.map.mapName));
        assertEquals("存档成功", game.dialogLines.elementAt(0));
        TestDevice.hold(OK, 1);
        TestDevice.frames(2);
        assertNull(game.scriptRunner.lines);
    }

    @Test
    public void job15ShopKeeperSellsHisKindsOfGoods() {
        GameCanvas game = newGame(0);
        // From tile (10,14) of the first map, OK speaks to the shop keeper. After his line the
        // shop screen (49) opens.
        GameCanvas.hero.setPosition(at(10), at(14));
        TestDevice.frames(2);
        TestDevice.press(OK);
        assertTrue("after his line, his shop", playUntil(49, 20));
        // A further OK fills itemList with the goods he sells.
        TestDevice.press(OK);
        Vector goods = game.itemList;
        assertEquals("items of kinds 0, 1 and 3 only", 4, goods.size());
        for (int i = 0; i < goods.size(); i++) {
            int kind = ((Goods) goods.elementAt(i)).kind;
            assertTrue(kind == 0 || kind == 1 || kind == 3);
        }
        // With 1000 gold, an item of price p leaves 1000 - p and one more copy in the consumables.
        PlayerCharacter.gold = 1000;
        Goods first = (Goods) goods.elementAt(0);
        int held = ModelJobsTest.count(game.inventory.consumables, first);
        TestDevice.press(OK);
        TestDevice.press(LSK);
        assertEquals(1000 - first.price, PlayerCharacter.gold);
        assertEquals(held + 1, ModelJobsTest.count(game.inventory.consumables, first));
        // The right soft key closes the shop. The map returns and, two frames on, the script is
        // done.
        TestDevice.press(RSK);
        assertEquals(1511, GameCanvas.screenState);
        TestDevice.frames(2);
        assertNull(game.scriptRunner.lines);
    }

    @Test
    public void job17PaidActivationLetsTheGamePastTheGate() {
        GameCanvas game = newGame(2);
        // Paid answers before the warp, so the gate's purchase goes through.
        SmsBilling.answerPaid(true);
        toHouse(game, 9, 10);
        walkUpInto(9, 8);
        // The trigger whose bottom row is 8 in the house reaches the prompt (-1) for product 0.
        // playUntil then sends and closes the paid screen back to the map.
        assertTrue(playUntil(-1, 20));
        assertEquals("the activation of the full game", 0, game.productIndex);
        assertTrue(playUntil(1511, 40));
        SmsBilling.answerPaid(false);
        // Product 0's flag is set, and the script moves on past the gate.
        assertTrue(game.purchaseFlags[0]);
        TestDevice.frames(2);
        assertNull("past the gate", game.scriptRunner.lines);
        assertTrue(GameCanvas.playerControl);
    }

    @Test
    public void job18ChiefMovesTheQuestOn() {
        GameCanvas game = newGame(0);
        // From tile (5,14), OK talks to the chief. His dialog ends on the forced equip screen
        // (104).
        GameCanvas.hero.setPosition(at(5), at(14));
        TestDevice.frames(2);
        TestDevice.press(OK);
        assertTrue(game.dialogVisible);
        assertEquals("the chief on the left", 3, game.portraits[0].stageId);
        assertTrue(playUntil(104, 20));
        assertTrue("the equip screen, left only once all is worn", game.mustEquipAll);
        equipAll(game);
        assertEquals(1511, GameCanvas.screenState);
        assertEquals(2, GameCanvas.quests[0].state);
        assertEquals(1, GameCanvas.quests[1].state);
        assertEquals("the chief's men join the party", 1, GameCanvas.partyFlags[2]);
        // Key code 55 is the 7 key. The hint can span several dialog lines, so they are joined
        // before comparing.
        TestDevice.press(55);
        StringBuffer shown = new StringBuffer();
        for (int i = 0; i < game.dialogLines.size(); i++) {
            shown.append(game.dialogLines.elementAt(i));
        }
        assertEquals("key 7 shows the new task", "当前任务：" + GameCanvas.quests[1].text, shown.toString());
        TestDevice.hold(OK, 1);
    }

    @Test
    public void job21LastBattleWonScrollsTheEndingToTheMainMenu() {
        GameCanvas game = newGame(2);
        SmsBilling.answerPaid(true);
        // Paid before the warp to (9,4): the gate on the way to the last battle pays, and this
        // battle is not a story battle.
        toHouse(game, 9, 4);
        TestDevice.press(OK);
        assertTrue("the last battle, behind the gate", playUntil(50, 300));
        assertTrue(game.purchaseFlags[0]);
        assertFalse(game.battleScreen.storyBattle);
        // OK, UP, UP, OK in the battle picks product 1, which is also paid.
        TestDevice.press(OK);
        TestDevice.press(UP);
        TestDevice.press(UP);
        TestDevice.press(OK);
        assertEquals("the paid kill-all", 1, game.productIndex);
        // At most 300 rounds. In battle (50) OK is held to fight, and elsewhere one playUntil pass
        // handles the purchase screens, dialogs or messages, until the ending text (2009).
        for (int i = 0; i < 300 && GameCanvas.screenState != 2009; i++) {
            if (GameCanvas.screenState == 50) {
                TestDevice.hold(OK, 1);
            } else {
                playUntil(2009, 1);
            }
        }
        SmsBilling.answerPaid(false);
        assertEquals("the victory text scrolls", 2009, GameCanvas.screenState);
        // The ending opens with storyTexts[1]. Once it has scrolled, the main menu (101) appears
        // and the map is released.
        assertEquals(GameCanvas.storyTexts[1], game.textLines.elementAt(0));
        assertTrue(TestDevice.waitState(101, 30000, 0));
        assertNull("the game is left", GameCanvas.map);
    }
}
