/*
 * Checks the map's rules by driving the shared game: each test starts a new game, places the hero
 * in pixels, moves him with keys through the test device, then reads his position, the camera, the
 * map index and the flags back from GameCanvas statics. Each test begins with newGame because
 * these all live in static fields that the tests share.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the map rests on: walls and the corner slide, the view's bounds, portals, chests. */
public class WorldRulesTest {
    static final int OK = TestDevice.OK;
    static final int UP = TestDevice.UP, DOWN = TestDevice.DOWN, LEFT = TestDevice.LEFT, RIGHT = TestDevice.RIGHT;

    static Hero hero() {
        return GameCanvas.hero;
    }

    /**
     * Turns a cell number into the pixel coordinate the hero is placed at; the trunk at cell 12
     * spans x 192..207, so cells are 16 pixels.
     */
    static int at(int n) {
        return WorldJobsTest.at(n);
    }

    @Test
    public void wallsStopTheHeroAndHeSlidesRoundACorner() {
        ModelJobsTest.newGame();
        // the tree trunk at 12,9 is one wall cell (x 192..207)
        hero().setPosition(at(12), at(10));
        WorldJobsTest.walk(UP, false, 0);
        assertEquals("straight below it he stops", at(12), hero().x);
        // 164 - 4 = 160 is the first pixel below row 9 (144..159).
        assertEquals("his box's top edge (y - 4) stays below the trunk", 164, hero().y);
        // with only his left edge under it he is nudged right, past the corner, and on up
        hero().setPosition(at(12) + 2, at(10));
        WorldJobsTest.walk(UP, false, at(8));
        assertEquals(at(8), hero().y);
        // 208 is the first column right of the trunk, so he ends clear of its right edge.
        assertEquals(208 + 6, hero().x);
    }

    @Test
    public void theViewStaysInsideTheMap() {
        ModelJobsTest.newGame();
        WorldJobsTest.walk(LEFT, true, 0);
        assertEquals(0, GameCanvas.cameraX);
        WorldJobsTest.walk(DOWN, false, 0);
        assertEquals(at(28), hero().y);
        // The map is 30 cells of 16 pixels, so the camera stops at 480 - 320 = 160 from the top.
        assertEquals(30 * 16 - 320, GameCanvas.cameraY);
        WorldJobsTest.walk(RIGHT, true, 0);
        assertEquals(at(28), hero().x);
        // The narrower view gives a limit of 480 - 240 = 240.
        assertEquals(30 * 16 - 240, GameCanvas.cameraX);
        WorldJobsTest.walk(UP, false, at(1));
        assertEquals(0, GameCanvas.cameraY);
    }

    @Test
    public void portalsLeadBothWaysWithoutBouncing() {
        ModelJobsTest.newGame();
        hero().setPosition(at(25), at(5));
        WorldJobsTest.walk(UP, false, 0);
        assertTrue(TestDevice.waitState(1511, 5000, 0));
        assertEquals(1, GameCanvas.map.index);
        WorldJobsTest.walk(DOWN, false, 0);
        assertTrue(TestDevice.waitState(1511, 5000, 0));
        assertEquals(0, GameCanvas.map.index);
        assertEquals(at(25), hero().x);
        // He comes back one row below the door cell (row 5), so his box no longer touches it.
        assertEquals(at(6), hero().y);
        TestDevice.frames(5);
        assertEquals("arriving beside a door does not go through it", 1511, GameCanvas.screenState);
    }

    @Test
    public void aWalkOnTriggerFiresAsTheHeroStepsInAndHaltsHim() {
        GameCanvas game = ModelJobsTest.newGame();
        GameCanvas.quests[0].reset();
        GameCanvas.quests[1].activate();
        // the story's area is rows 8 and 9 (y 128..159); his box reaches it at y 164
        hero().setPosition(at(20), at(11));
        TestDevice.frames(2);
        assertTrue(GameCanvas.playerControl);
        game.keyPressed(UP);
        TestDevice.frames(12);
        game.keyReleased(UP);
        assertFalse("the story runs", GameCanvas.playerControl);
        assertEquals(164, hero().y);
        // stopped in its letterbox, which closes in at most 10 frames
        game.scriptRunner.stop();
        TestDevice.frames(12);
    }

    @Test
    public void aChestOpensOnceEvenAfterTheMapReloads() {
        GameCanvas game = ModelJobsTest.newGame();
        WorldJobsTest.walk(DOWN, false, at(19));
        TestDevice.press(OK);
        TestDevice.hold(OK, 1);
        // Gold after the first opening; a second open must not change it.
        int gold = PlayerCharacter.gold;
        TestDevice.press(OK);
        assertFalse(game.modalMessageShown);
        // Reloads map 0, rebuilding mapChests, so the opened flag must outlive the reload.
        game.setDestination(0, 7, 19, -1);
        assertTrue(TestDevice.waitState(1511, 5000, 0));
        assertTrue(((Npc) GameCanvas.mapChests.elementAt(0)).opened);
        TestDevice.press(OK);
        assertFalse(game.modalMessageShown);
        assertEquals(gold, PlayerCharacter.gold);
    }
}
