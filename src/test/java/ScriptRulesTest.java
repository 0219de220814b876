import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
        GameCanvas game = ScriptJobsTest.newGame(0);
        GameCanvas.currentScene.setPosition(ScriptJobsTest.at(5), ScriptJobsTest.at(14));
        TestDevice.frames(2);
        TestDevice.press(OK);
        assertEquals("the chief's first line runs to three lines, two pages", 2, game.lineTotal);
        int page = ((String) game.textLines.elementAt(0)).length() + ((String) game.textLines.elementAt(1)).length();
        assertTrue("typed a character a frame", game.animTick < page);
        TestDevice.press(OK);
        assertEquals("shown whole", 0, game.currentPage);
        assertTrue(game.animTick > page);
        TestDevice.frames(1);
        assertFalse("the speaker's mouth shuts", game.effects[0].talking);
        TestDevice.press(OK);
        assertEquals("turned", 1, game.currentPage);
        assertTrue(game.effects[0].talking);
        TestDevice.press(OK);
        TestDevice.press(OK);
        assertEquals("the next line, the hero's, on the right", 0, game.effects[1].stageId);
        assertNull(game.effects[0]);
        TestDevice.press(OK);
        TestDevice.press(OK);
        TestDevice.press(OK);
        TestDevice.press(OK);
        assertFalse("the last page closes", game.mapReady);
        ScriptJobsTest.equipAll(game);
    }

    @Test
    public void aColourMarkerEndingTheTextIsLaidOutAndDropped() {
        GameCanvas game = ScriptJobsTest.newGame(0);
        game.currentStage = 0;
        game.showDialog("你找到了@铜钥匙#");
        assertEquals(GameCanvas.stages[0].name + ":你找到了铜钥匙", game.textLines.elementAt(0));
        assertEquals('@', game.charFlags[GameCanvas.stages[0].name.length() + 5]);
        TestDevice.press(OK);
        TestDevice.press(OK);
        assertFalse(game.mapReady);
        game.showMessage("获得@金钱#", 0, 0, 0, true);
        assertEquals("获得金钱", game.dialogLines.elementAt(0));
        TestDevice.hold(OK, 1);
        assertFalse(game.messageTimed);
    }

    @Test
    public void aCommandTheGameIsBusyWithHoldsTheScript() {
        GameCanvas game = ScriptJobsTest.newGame(1);
        ScriptJobsTest.walkUpInto(20, 9);
        assertTrue(TestDevice.waitState(1510, 3000, 0));
        int line = game.audio.line;
        TestDevice.frames(20);
        assertEquals("the caption holds it", 1510, GameCanvas.screenState);
        assertEquals(line, game.audio.line);
        assertFalse(game.battleMode);
        assertTrue(TestDevice.waitState(1511, 8000, 0));
        TestDevice.frames(2);
        assertTrue("then the pan starts", game.battleMode);
        assertTrue(TestDevice.waitState(1511, 8000, 0));
        for (int i = 0; i < 100 && !game.mapReady; i++) {
            TestDevice.frames(1);
        }
        line = game.audio.line;
        TestDevice.frames(20);
        assertTrue("an unread dialog holds it", game.mapReady);
        assertEquals(line, game.audio.line);
        assertTrue(ScriptJobsTest.playUntil(50, 300));
        ScriptJobsTest.loseTheBanditsBattle();
    }

    @Test
    public void theGateRefusesWhenUnpaidAndLeavesTheGame() {
        SmsBilling.answerPaid(false);
        GameCanvas game = ScriptJobsTest.newGame(2);
        ScriptJobsTest.toHouse(game, 9, 10);
        ScriptJobsTest.walkUpInto(9, 8);
        assertTrue(ScriptJobsTest.playUntil(-1, 20));
        TestDevice.press(OK);
        TestDevice.press(TestDevice.UP);
        assertEquals("no key but the soft keys passes the prompt", -1, GameCanvas.screenState);
        TestDevice.press(LSK);
        assertTrue("the send fails", TestDevice.waitState(-3, 2000, 0));
        TestDevice.press(RSK);
        assertEquals("refused: the main menu", 101, GameCanvas.screenState);
        assertFalse(game.purchaseFlags[0]);
        assertNull(game.audio.lines);
        assertTrue(GameCanvas.drawWorld);
    }
}
