/*
 * Runs start-up and exit: OK is pressed until state 38, then the left soft key moves to 39 with
 * music on. The intro ends at the main menu (101) by itself, and menu entry 5 with OK and the left
 * soft key stops the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start-up and exit: logo, music prompt, title intro, main menu, quit. */
public class StartUpTest {

    @Test
    public void startsThroughIntroToMainMenuAndQuits() {
        GameCanvas game = TestDevice.start();
        assertTrue(TestDevice.waitState(38, 10000, TestDevice.OK));
        TestDevice.press(TestDevice.LSK);
        assertEquals(39, GameCanvas.screenState);
        assertTrue(GameCanvas.musicEnabled);
        assertTrue("the intro ends by itself", TestDevice.waitState(101, 20000, 0));
        game.mainMenuIndex = 5;
        TestDevice.press(TestDevice.OK);
        TestDevice.press(TestDevice.LSK);
        assertTrue(game.stopped);
    }
}
