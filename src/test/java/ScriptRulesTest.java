/*
 * Checks the rules under the scripts on the shared game, each test starting with
 * ScriptJobsTest.newGame and reusing its helpers. OK first completes a typed page and then turns
 * it. The forced equip list opens at its top wherever the bag was left. Colour markers are dropped
 * from text but kept per character. A script waits while a caption or an unread dialog is up, and
 * the purchase gate refuses when unpaid.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules under the scripts: paging a dialog, colour markers, a waiting command holds the
 * script, the gate.
 */
public class ScriptRulesTest {
    static final int OK = TestDevice.OK, LSK = TestDevice.LSK, RSK = TestDevice.RSK;

    @Test
    public void okShowsThePageWholeThenTurnsItAndTheLastCloses() {
        // Talks to the chief from tile (5,14).
        GameCanvas game = ScriptJobsTest.newGame(0);
        GameCanvas.hero.setPosition(ScriptJobsTest.at(5), ScriptJobsTest.at(14));
        TestDevice.frames(2);
        TestDevice.press(OK);
        assertEquals("the chief's first line runs to three lines, two pages", 2, game.pageCount);
        // A page is two text lines. At one character a frame, just after opening fewer than their
        // combined length are shown.
        int page = ((String) game.textLines.elementAt(0)).length() + ((String) game.textLines.elementAt(1)).length();
        assertTrue("typed a character a frame", game.revealedChars < page);
        // This OK completes the page instead of turning it: currentPage stays 0 and revealedChars
        // passes the page length. One frame later the portrait stops talking.
        TestDevice.press(OK);
        assertEquals("shown whole", 0, game.currentPage);
        assertTrue(game.revealedChars > page);
        TestDevice.frames(1);
        assertFalse("the speaker's mouth shuts", game.portraits[0].talking);
        // The next OK turns to page 1 and the mouth moves again.
        TestDevice.press(OK);
        assertEquals("turned", 1, game.currentPage);
        assertTrue(game.portraits[0].talking);
        TestDevice.press(OK);
        TestDevice.press(OK);
        // Another line starts with the hero's portrait on the right, and the left one is cleared.
        assertEquals("the next line, the hero's, on the right", 0, game.portraits[1].stageId);
        assertNull(game.portraits[0]);
        TestDevice.press(OK);
        TestDevice.press(OK);
        TestDevice.press(OK);
        TestDevice.press(OK);
        assertFalse("the last page closes", game.dialogVisible);
        // The closed dialog leads into the forced equip screen, which equipAll empties and leaves.
        ScriptJobsTest.equipAll(game);
    }

    @Test
    public void theForcedEquipListsTheEquipmentWhereverTheBagWasLeft() {
        GameCanvas game = ScriptJobsTest.newGame(0);
        // what a player can have before the chief: a 续命丹 from the shop, the house chest's goods
        game.inventory.add(GameCanvas.items[1]);
        // Each chest entry of type 0 is added from items and any other type from equips.
        RewardEntry[] chest = GameCanvas.chests[1].entries;
        for (int i = 0; i < chest.length; i++) {
            game.inventory.add(chest[i].type == 0 ? (Goods) GameCanvas.items[chest[i].id] : GameCanvas.equips[chest[i].id]);
        }
        // 背包, 药品, down to the fourth row, back to the map
        TestDevice.press(LSK);
        ModelJobsTest.keys(new int[]{TestDevice.RIGHT, TestDevice.RIGHT, OK, TestDevice.RIGHT, TestDevice.DOWN, TestDevice.DOWN, TestDevice.DOWN, TestDevice.DOWN});
        // The fourth row pushed the list down by one, so itemScroll is 1 when the bag is left.
        assertEquals("the list scrolled", 1, game.itemScroll);
        ModelJobsTest.keys(new int[]{RSK, RSK});
        assertEquals(1511, GameCanvas.screenState);
        GameCanvas.hero.setPosition(ScriptJobsTest.at(5), ScriptJobsTest.at(14));
        TestDevice.frames(2);
        TestDevice.press(OK);
        assertTrue(ScriptJobsTest.playUntil(104, 20));
        // The forced screen shows the equipment vector itself, with cursor and scroll reset to 0
        // although the bag was left at scroll 1.
        assertSame(game.inventory.equipment, game.itemList);
        assertEquals("the cursor on the first entry", 0, game.itemIndex);
        assertEquals("the list from its first row", 0, game.itemScroll);
        ScriptJobsTest.equipAll(game);
        assertEquals(1511, GameCanvas.screenState);
    }

    @Test
    public void aColourMarkerEndingTheTextIsLaidOutAndDropped() {
        GameCanvas game = ScriptJobsTest.newGame(0);
        // Speaker 0 puts stage 0's name and a colon before the text.
        game.speakerId = 0;
        game.showDialog("你找到了@铜钥匙#");
        // '@' opens and '#' closes a colour run; both are removed from the text. For a name of
        // length n, n+1 characters precede the text and 4 precede 铜, so 铜 sits at n+5 and carries
        // '@'.
        assertEquals(GameCanvas.stages[0].name + ":你找到了铜钥匙", game.textLines.elementAt(0));
        assertEquals('@', game.charColors[GameCanvas.stages[0].name.length() + 5]);
        TestDevice.press(OK);
        TestDevice.press(OK);
        assertFalse(game.dialogVisible);
        // Modal messages drop the markers the same way.
        game.showMessage("获得@金钱#", 0, 0, 0, true);
        assertEquals("获得金钱", game.dialogLines.elementAt(0));
        TestDevice.hold(OK, 1);
        assertFalse(game.modalMessageShown);
    }

    @Test
    public void aCommandTheGameIsBusyWithHoldsTheScript() {
        GameCanvas game = ScriptJobsTest.newGame(1);
        // The story trigger from job09 is used to get a caption and then a dialog.
        ScriptJobsTest.walkUpInto(20, 9);
        assertTrue(TestDevice.waitState(1510, 3000, 0));
        // While the caption (1510) is up, 20 frames leave the script line where it was and no pan
        // starts.
        int line = game.scriptRunner.line;
        TestDevice.frames(20);
        assertEquals("the caption holds it", 1510, GameCanvas.screenState);
        assertEquals(line, game.scriptRunner.line);
        assertFalse(game.cameraPanning);
        assertTrue(TestDevice.waitState(1511, 8000, 0));
        TestDevice.frames(2);
        assertTrue("then the pan starts", game.cameraPanning);
        assertTrue(TestDevice.waitState(1511, 8000, 0));
        for (int i = 0; i < 100 && !game.dialogVisible; i++) {
            TestDevice.frames(1);
        }
        // The same holds for an open dialog: 20 frames without OK leave the line unchanged.
        line = game.scriptRunner.line;
        TestDevice.frames(20);
        assertTrue("an unread dialog holds it", game.dialogVisible);
        assertEquals(line, game.scriptRunner.line);
        assertTrue(ScriptJobsTest.playUntil(50, 300));
        ScriptJobsTest.loseTheBanditsBattle();
    }

    @Test
    public void theGateRefusesWhenUnpaidAndLeavesTheGame() {
        // Unpaid answers, so the gate's send fails.
        SmsBilling.answerPaid(false);
        GameCanvas game = ScriptJobsTest.newGame(2);
        ScriptJobsTest.toHouse(game, 9, 10);
        ScriptJobsTest.walkUpInto(9, 8);
        assertTrue(ScriptJobsTest.playUntil(-1, 20));
        // OK and UP both leave the prompt at -1; only the soft keys act.
        TestDevice.press(OK);
        TestDevice.press(TestDevice.UP);
        assertEquals("no key but the soft keys passes the prompt", -1, GameCanvas.screenState);
        TestDevice.press(LSK);
        assertTrue("the send fails", TestDevice.waitState(-3, 2000, 0));
        // Declining after the failure refuses the game. The main menu opens, product 0 stays
        // unpaid, the script is dropped and control is restored.
        TestDevice.press(RSK);
        assertEquals("refused: the main menu", 101, GameCanvas.screenState);
        assertFalse(game.purchaseFlags[0]);
        assertNull(game.scriptRunner.lines);
        assertTrue(GameCanvas.playerControl);
    }
}
