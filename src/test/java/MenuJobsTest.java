/*
 * Checks the main menu and its screens from TestDevice.toMainMenu: each test sets the menu index
 * directly, presses keys or taps, and reads screenState. The states read are 101 for the main
 * menu, 45 for the slot list, 102 for music, 106 for help, 107 for the entry at index 4 and 48 for
 * paused. The pause test calls the MIDlet's pauseApp and startApp through MicroEmulator's bridge.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Main menu, music, help, exit refused, pause, touch. */
public class MenuJobsTest {

    @Test
    public void mainMenuStepsAndWraps() {
        GameCanvas game = TestDevice.toMainMenu();
        // The main menu has six entries, 0 to 5: LEFT from 0 wraps to 5, and two RIGHT presses
        // from 5 wrap through 0 to 1.
        game.mainMenuIndex = 0;
        TestDevice.press(TestDevice.LEFT);
        assertEquals(5, game.mainMenuIndex);
        TestDevice.press(TestDevice.RIGHT);
        TestDevice.press(TestDevice.RIGHT);
        assertEquals(1, game.mainMenuIndex);
        TestDevice.press(TestDevice.OK);
        assertEquals("继续游戏 opens the slot list", 45, GameCanvas.screenState);
    }

    @Test
    public void musicMenuSwitchesMusicOff() {
        GameCanvas game = TestDevice.toMainMenu();
        GameCanvas.musicEnabled = true;
        game.mainMenuIndex = 2;
        TestDevice.press(TestDevice.OK);
        assertEquals(102, GameCanvas.screenState);
        // From selection 0, DOWN picks the second option, and LSK confirms it, switching music off
        // and returning to the main menu.
        game.menuSelection = 0;
        TestDevice.press(TestDevice.DOWN);
        TestDevice.press(TestDevice.LSK);
        assertFalse(GameCanvas.musicEnabled);
        assertEquals(101, GameCanvas.screenState);
    }

    @Test
    public void helpScrollsAndGoesBack() {
        GameCanvas game = TestDevice.toMainMenu();
        game.mainMenuIndex = 3;
        TestDevice.press(TestDevice.OK);
        assertEquals(106, GameCanvas.screenState);
        // The offset on entry is the top limit; UP cannot move above it.
        int top = game.helpScrollY;
        TestDevice.hold(TestDevice.UP, 3);
        assertEquals("scrolling stops at the top", top, game.helpScrollY);
        TestDevice.hold(TestDevice.DOWN, 3);
        // The lowest useful offset is the area's top plus its height minus the text's height: a
        // top of 40, a height of 200 and 20 lines of 12 pixels give 40 + 200 - 240 = 0.
        int bottom = game.helpTextRect[1] + game.helpTextRect[3] - game.textLines.size() * GameCanvas.lineHeight;
        assertTrue("down scrolls only while the text runs past the area", game.helpScrollY == top || game.helpScrollY > bottom - 4);
        TestDevice.press(TestDevice.RSK);
        assertEquals(101, GameCanvas.screenState);
        game.mainMenuIndex = 4;
        TestDevice.press(TestDevice.OK);
        assertEquals(107, GameCanvas.screenState);
    }

    @Test
    public void exitAsksAndNoStays() {
        GameCanvas game = TestDevice.toMainMenu();
        game.mainMenuIndex = 5;
        TestDevice.press(TestDevice.OK);
        // Exit asks first; RSK answers no, so the game is not stopped.
        assertTrue(game.modalMessageShown);
        TestDevice.press(TestDevice.RSK);
        assertFalse(game.modalMessageShown);
        assertEquals(101, GameCanvas.screenState);
        assertFalse(game.stopped);
    }

    @Test
    public void hiddenPausesAndBackResumes() throws Exception {
        TestDevice.toMainMenu();
        // As MicroEmulator does when its window is minimized, then restored.
        MIDletAccess midlet = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        midlet.pauseApp();
        // pauseApp puts the game on the paused screen, 48, and RSK there returns to the main menu.
        assertEquals(48, GameCanvas.screenState);
        TestDevice.sleep(2000);
        midlet.startApp();
        TestDevice.press(TestDevice.RSK);
        assertEquals(101, GameCanvas.screenState);
    }

    @Test
    public void tapsOnMenuAreasActAsKeys() {
        GameCanvas game = TestDevice.toMainMenu();
        game.mainMenuIndex = 0;
        // Taps are screen pixels: (170, 300) acts as RIGHT, and (100, 300) acts as OK on the
        // current entry.
        TestDevice.tap(170, 300);
        assertEquals("the right arrow", 1, game.mainMenuIndex);
        TestDevice.tap(100, 300);
        assertEquals("the middle button confirms", 45, GameCanvas.screenState);
    }
}
