/*
 * Exercises the map on the shared game: starting position and camera, walking and scrolling,
 * followers, a portal, talking, a chest, autosave and continue, and an encounter. walk holds an
 * arrow key and polls the hero's coordinate from the test thread until it reaches a value, stalls
 * or the map stops walking. Every test starts afresh through ModelJobsTest.newGame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The map side of a new game, continue, talking and saving: the first map, walking, talking,
 * chests, encounters, the map a slot reloads. In name order: the encounter test comes last, as
 * it leaves the game in battle.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldJobsTest {
    static final int OK = TestDevice.OK, LSK = TestDevice.LSK;
    static final int UP = TestDevice.UP, DOWN = TestDevice.DOWN, LEFT = TestDevice.LEFT, RIGHT = TestDevice.RIGHT;

    static Hero hero() {
        return GameCanvas.hero;
    }

    /** Centre of tile n. */
    static int at(int n) {
        return n * 16 + 8;
    }

    /**
     * Holds an arrow until the hero's x (or y) is the given value, or he stands still for 1 s (a
     * wall), or the map stops walking (a warp, a battle, a message, a dialog).
     */
    static void walk(int key, boolean alongX, int to) {
        // The key stays down for the whole loop, with polls every 2 ms. moved is reset on each
        // change of position, so a full second without one counts as a wall.
        GameCanvas game = GameCanvas.instance;
        game.keyPressed(key);
        int last = -1;
        long moved = System.currentTimeMillis();
        while (GameCanvas.screenState == 1511 && !game.modalMessageShown && !game.dialogVisible
                && System.currentTimeMillis() - moved < 1000) {
            int now = alongX ? hero().x : hero().y;
            // Only an exact match stops here. Tests pass 0 when they mean "walk until something
            // stops him", which ends by a stall or a change of screen.
            if (now == to) break;
            if (now != last) {
                last = now;
                moved = System.currentTimeMillis();
            }
            TestDevice.sleep(2);
        }
        // After release, two frames let the last step finish before the caller reads positions.
        game.keyReleased(key);
        TestDevice.frames(2);
    }

    @Test
    public void job03FirstMapOpensAtTheStart() {
        ModelJobsTest.newGame();
        assertEquals(0, GameCanvas.map.index);
        // The hero starts at tile (7,16) facing direction 1. With a 320-pixel-high screen,
        // centring puts cameraY at y - 160, for example 264 - 160 = 104, while cameraX is clamped
        // to 0.
        assertEquals(at(7), hero().x);
        assertEquals(at(16), hero().y);
        assertEquals(1, hero().direction);
        assertEquals("the view is centred on the hero, held at the left edge", 0, GameCanvas.cameraX);
        assertEquals(hero().y - 160, GameCanvas.cameraY);
        assertEquals(1, GameCanvas.mapChests.size());
        assertEquals(2, GameCanvas.encounterMarkers.size());
    }

    @Test
    public void job08WalkingScrollsFollowersFollowPortalsChangeMap() {
        ModelJobsTest.newGame();
        // With partyFlags[1] set, sprite 11 is expected to walk behind the hero.
        GameCanvas.partyFlags[1] = 1;
        int top = GameCanvas.cameraY;
        walk(UP, false, at(6));
        assertEquals(at(6), hero().y);
        assertTrue("the view scrolls", GameCanvas.cameraY < top);
        BattleScene follower = GameCanvas.findSpriteById(11);
        assertEquals(hero().x, follower.x);
        // Walking up, the follower keeps the hero's x and stays one 16-pixel tile below him.
        assertEquals("one place behind in the line", hero().y + 16, follower.y);
        // Column 25 leads up to the portal. The warp passes states 22, 2 and 222 before the map
        // (1511) returns as map 1 at tile (9,22).
        walk(RIGHT, true, at(25));
        walk(UP, false, 0);
        assertTrue(TestDevice.waitState(22, 2000, 0));
        assertTrue(TestDevice.waitState(2, 3000, 0));
        assertTrue(TestDevice.waitState(222, 3000, 0));
        assertTrue(TestDevice.waitState(1511, 3000, 0));
        assertEquals(1, GameCanvas.map.index);
        assertEquals(at(9), hero().x);
        assertEquals(at(22), hero().y);
        follower = GameCanvas.findSpriteById(11);
        // After the warp the follower stands on the hero's row.
        assertEquals(hero().y, follower.y);
        // Walking left until stopped ends at tile column 1.
        walk(LEFT, true, 0);
        assertEquals("walls block", at(1), hero().x);
    }

    @Test
    public void job09TalkingToTheShopKeeperRunsHisScript() {
        GameCanvas game = ModelJobsTest.newGame();
        // Up to row 14 and right to column 8 puts the hero before the shop keeper (speaker 4). OK
        // is pressed through his line until the shop (49).
        walk(UP, false, at(14));
        walk(RIGHT, true, at(8));
        TestDevice.press(OK);
        assertNotNull("the shop script runs", game.scriptRunner.lines);
        assertFalse(GameCanvas.playerControl);
        assertTrue("he speaks first", game.dialogVisible);
        assertEquals(4, game.speakerId);
        assertTrue("then his shop opens", TestDevice.waitState(49, 3000, OK));
        // Shop action 2 with OK leaves the shop and returns to the map.
        game.shopActionIndex = 2;
        TestDevice.press(OK);
        assertEquals(1511, GameCanvas.screenState);
    }

    @Test
    public void job10ChestGivesItsGoods() {
        GameCanvas game = ModelJobsTest.newGame();
        int gold = PlayerCharacter.gold;
        // Down to row 19 faces chest 0. OK opens it, adds its gold and shows a message, which is
        // closed.
        walk(DOWN, false, at(19));
        TestDevice.press(OK);
        assertTrue(GameCanvas.chests[0].opened);
        assertEquals(gold + GameCanvas.chests[0].gold, PlayerCharacter.gold);
        assertTrue("it says what was found", game.modalMessageShown);
        TestDevice.hold(OK, 1);
    }

    @Test
    public void job04And14MapReloadsWhereItWasSaved() {
        GameCanvas game = ModelJobsTest.newGame();
        // From (25,5) the first walk goes through the portal into map 1 and the second walks into
        // the autosave trigger.
        hero().setPosition(at(25), at(5));
        walk(UP, false, 0);
        assertTrue(TestDevice.waitState(1511, 5000, 0));
        walk(UP, false, 0);
        assertTrue("the autosave prompt", game.modalMessageShown);
        int x = hero().x;
        int y = hero().y;
        // The left soft key saves slot 2 at the position read just before.
        TestDevice.press(LSK);
        assertTrue(game.slotUsed[2]);
        TestDevice.hold(OK, 1);
        ModelJobsTest.mainMenu();
        // Main menu entry 1 and slot 2 reload the save. The hero comes back snapped to his tile's
        // centre, for example x = 150 becomes 150/16*16+8 = 152.
        game.mainMenuIndex = 1;
        TestDevice.press(OK);
        game.saveSlotIndex = 2;
        TestDevice.press(OK);
        assertTrue(TestDevice.waitState(1511, 10000, 0));
        assertEquals(1, GameCanvas.map.index);
        assertEquals(x / 16 * 16 + 8, hero().x);
        assertEquals(y / 16 * 16 + 8, hero().y);
    }

    @Test
    public void job11EncounterMarkerLeadsToBattle() {
        GameCanvas game = ModelJobsTest.newGame();
        // Walking right, the encounter marker stops the hero at 216 - 12 = 204. The states then
        // pass 2 and reach battle (50), and marker 0 is spent.
        walk(RIGHT, true, 0);
        assertEquals(at(13) - 12, hero().x);
        assertTrue(TestDevice.waitState(2, 2000, 0));
        assertTrue(TestDevice.waitState(50, 3000, 0));
        assertFalse("the marker is spent", ((Effect) GameCanvas.encounterMarkers.elementAt(0)).active);
        assertNotNull(game.battleScreen);
    }
}
