/*
 * Drives the in-game mall on the emulated device. Each test reaches the mall with the right soft
 * key from the walkable map (1511 to 11111) and picks an entry by setting mallIndex directly. It
 * then steps through the purchase screens with soft keys, while SmsBilling.answerPaid decides
 * whether each send succeeds. The states waited on are -1 for the prompt, -3 after a failed send,
 * -5 after a paid send that needs more and -4 once the product is paid. Every test leaves the
 * billing answering unpaid, so the static game state it shares does not pay by accident.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The mall, the purchase screens and the no-encounter switch. */
public class PurchaseJobsTest {

    /**
     * Starts the emulator if needed. Any state other than 1511 is taken as not being on the map,
     * so a new game is begun before the right soft key opens the mall.
     */
    private static GameCanvas toMall() {
        GameCanvas game = TestDevice.start();
        if (GameCanvas.screenState != 1511) {
            TestDevice.newGame();
        }
        TestDevice.press(TestDevice.RSK);
        assertEquals(11111, GameCanvas.screenState);
        return game;
    }

    @Test
    public void unpaidGoldPackFailsRetriesAndBacksOut() {
        // With unpaid answers every send ends on -3. The left soft key retries and the right soft
        // key backs out, and gold must not change.
        SmsBilling.answerPaid(false);
        GameCanvas game = toMall();
        int gold = PlayerCharacter.gold;
        game.mallIndex = 0;
        TestDevice.press(TestDevice.OK);
        // OK on an entry only opens the prompt; nothing is sent until the left soft key.
        assertEquals(-1, GameCanvas.screenState);
        TestDevice.press(TestDevice.LSK);
        assertTrue("the send fails", TestDevice.waitState(-3, 2000, 0));
        TestDevice.press(TestDevice.LSK);
        assertTrue("retry sends again and fails again", TestDevice.waitState(-3, 2000, 0));
        TestDevice.press(TestDevice.RSK);
        assertEquals("backed out to the mall", 11111, GameCanvas.screenState);
        assertEquals(gold, PlayerCharacter.gold);
        // A second right soft key leaves the mall for the map.
        TestDevice.press(TestDevice.RSK);
        assertEquals(1511, GameCanvas.screenState);
    }

    @Test
    public void paidGoldPackCountsEverySendAndGrantsOnce() {
        SmsBilling.answerPaid(true);
        GameCanvas game = toMall();
        int gold = PlayerCharacter.gold;
        game.mallIndex = 0;
        TestDevice.press(TestDevice.OK);
        TestDevice.press(TestDevice.LSK);
        // Sends 1 to 3 each land on -5 with purchaseCount equal to the sends so far. The fourth
        // send reaches -4, so the pack takes four paid messages.
        for (int sent = 1; sent < 4; sent++) {
            assertTrue(TestDevice.waitState(-5, 2000, 0));
            assertEquals(sent, GameCanvas.purchaseCount);
            TestDevice.press(TestDevice.LSK);
        }
        assertTrue("four messages pay for the gold pack", TestDevice.waitState(-4, 2000, 0));
        // The grant happens on leaving the paid screen and only once. Two frames later the map is
        // back and gold is exactly 20000 higher.
        TestDevice.press(TestDevice.RSK);
        TestDevice.frames(2);
        assertEquals(1511, GameCanvas.screenState);
        assertEquals(gold + 20000, PlayerCharacter.gold);
        // Unpaid again, so the second visit can only inspect the fresh prompt and not buy.
        SmsBilling.answerPaid(false);
        toMall();
        TestDevice.press(TestDevice.OK);
        assertEquals("a new purchase starts from a clean count", 0, GameCanvas.purchaseCount);
        assertFalse(GameCanvas.actionReady);
        // Out of the prompt to the mall, then out of the mall to the map.
        TestDevice.press(TestDevice.RSK);
        TestDevice.press(TestDevice.RSK);
    }

    @Test
    public void boughtNoEncounterIsSavedOnceAndKeyNineSwitchesIt() throws Exception {
        GameCanvas game = toMall();
        // Key code 57 is the 9 key, pressed here on the map before anything is bought.
        TestDevice.press(TestDevice.RSK);
        TestDevice.press(57);
        assertFalse("key 9 does nothing before the purchase", GameCanvas.noEncounter);
        SmsBilling.answerPaid(true);
        toMall();
        // Entry 1 needs one -5 send and then -4, so two messages in all.
        game.mallIndex = 1;
        TestDevice.press(TestDevice.OK);
        TestDevice.press(TestDevice.LSK);
        assertTrue(TestDevice.waitState(-5, 2000, 0));
        TestDevice.press(TestDevice.LSK);
        assertTrue(TestDevice.waitState(-4, 2000, 0));
        TestDevice.press(TestDevice.RSK);
        TestDevice.frames(2);
        SmsBilling.answerPaid(false);
        assertTrue(GameCanvas.noEncounter);
        // Record 1 of the "lj" store holds the grant. Four bytes are skipped and the next byte,
        // read as a boolean, must be true.
        RecordStore store = RecordStore.openRecordStore("lj", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        saved.skipBytes(4);
        assertTrue("the grant is saved in the store read at start-up", saved.readBoolean());
        store.closeRecordStore();
        TestDevice.press(57);
        assertFalse(GameCanvas.noEncounter);
        toMall();
        game.mallIndex = 1;
        // The bought entry no longer opens a prompt on OK, so the mall stays on screen.
        TestDevice.press(TestDevice.OK);
        assertEquals("bought once only", 11111, GameCanvas.screenState);
        TestDevice.press(TestDevice.RSK);
    }
}
