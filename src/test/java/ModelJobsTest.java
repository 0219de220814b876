/*
 * Checks new games, continue, the pause menu, saving and loading and the quest hint, all driven by
 * key presses on TestDevice. mainMenu backs out of the pause menu (104) with RSK, and out of the
 * map (1511) through 菜单 → 系统 → 主菜单, then hands over to TestDevice.toMainMenu. newGame builds on
 * it, so every test begins on the first map of a new game. archive walks 系统 → 存档 to a save or load
 * action on a slot, and count reads how many of a goods sit in a bag list. ModelRulesTest reuses
 * these helpers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game, continue, pause menu, saving and loading, task hint. */
public class ModelJobsTest {
    static final int OK = TestDevice.OK, LSK = TestDevice.LSK, RSK = TestDevice.RSK;
    static final int UP = TestDevice.UP, DOWN = TestDevice.DOWN, LEFT = TestDevice.LEFT, RIGHT = TestDevice.RIGHT;

    /** From wherever the last test left it: the main menu, then a new game on the first map. */
    static GameCanvas newGame() {
        mainMenu();
        GameCanvas game = TestDevice.newGame();
        assertEquals("the first map opens", 1511, GameCanvas.screenState);
        return game;
    }

    /**
     * Stays false until the first mainMenu call; while false, mainMenu skips the backing out.
     */
    static boolean started;

    /** The main menu; from the pause menu or the map through 菜单 → 系统 → 主菜单. */
    static GameCanvas mainMenu() {
        // Presses RSK up to four times while the pause menu is open.
        for (int i = 0; started && i < 4 && GameCanvas.screenState == 104; i++) {
            TestDevice.press(RSK);
        }
        if (started && GameCanvas.screenState == 1511) {
            TestDevice.press(LSK);
            // LSK opens the pause menu on tab 0, four RIGHT presses reach 系统, and three UP presses
            // then pick 主菜单.
            keys(new int[]{RIGHT, RIGHT, RIGHT, RIGHT, OK, UP, UP, UP, OK});
        }
        started = true;
        return TestDevice.toMainMenu();
    }

    static void keys(int[] codes) {
        for (int i = 0; i < codes.length; i++) {
            TestDevice.press(codes[i]);
        }
    }

    /** On the map: 菜单 → 系统 → 存档, then 存储 or 读取 (action 0 or 1) on a slot. */
    static void archive(GameCanvas game, int action, int slot) {
        TestDevice.press(LSK);
        // Three DOWN presses in 系统 reach 存档, page 5.
        keys(new int[]{RIGHT, RIGHT, RIGHT, RIGHT, OK, DOWN, DOWN, DOWN, OK});
        assertEquals(5, game.pauseMenuPage);
        // LEFT picks 存储 and RIGHT picks 读取; DOWN then enters the slot list, and each further DOWN
        // moves one slot.
        keys(new int[]{action == 0 ? LEFT : RIGHT, DOWN});
        for (int i = 0; i < slot; i++) {
            TestDevice.press(DOWN);
        }
        TestDevice.press(OK);
    }

    /**
     * Compares goods by identity and returns the first matching slot's count, or 0 when none
     * matches.
     */
    static int count(java.util.Vector slots, Goods goods) {
        for (int i = 0; i < slots.size(); i++) {
            GoodsSlot slot = (GoodsSlot) slots.elementAt(i);
            if (slot.goods == goods) {
                return slot.count;
            }
        }
        return 0;
    }

    @Test
    public void newGameBuildsPartyAndBag() {
        GameCanvas game = newGame();
        for (int i = 0; i < 3; i++) {
            PlayerCharacter member = GameCanvas.characters[i];
            assertEquals(1, member.level);
            assertEquals(member.maxHp, member.hp);
            assertTrue(member.name.length() >= 2);
        }
        assertEquals(1, GameCanvas.partyFlags[0]);
        assertEquals(5, count(game.inventory.consumables, GameCanvas.items[0]));
        assertEquals(5, count(game.inventory.consumables, GameCanvas.items[3]));
        // A new game starts with five of items 0 and 3, 101 of item 7 and equipment pieces 0 and
        // 16, and no weapon worn.
        assertEquals(101, count(game.inventory.consumables, GameCanvas.items[7]));
        assertEquals(1, count(game.inventory.equipment, GameCanvas.equips[0]));
        assertEquals(1, count(game.inventory.equipment, GameCanvas.equips[16]));
        assertNull(GameCanvas.equipGrid[0][0]);
    }

    @Test
    public void continueSaysEmptyOrLoadsTheSlot() {
        GameCanvas game = newGame();
        PlayerCharacter.gold = 321;
        // Slot 1 is saved with 321 gold; gold is then set to 0, so only a load can bring the 321
        // back.
        archive(game, 0, 1);
        assertTrue(game.slotUsed[1]);
        TestDevice.hold(OK, 1);
        PlayerCharacter.gold = 0;
        mainMenu();
        game.mainMenuIndex = 1;
        TestDevice.press(OK);
        assertEquals(45, GameCanvas.screenState);
        // Slot 2 is forced empty to get 无存档; UP then moves to slot 1, which holds the save.
        game.saveSlotIndex = 2;
        game.slotUsed[2] = false;
        TestDevice.press(OK);
        assertTrue(game.modalMessageShown);
        assertEquals("无存档", game.dialogLines.elementAt(0));
        TestDevice.hold(OK, 1);
        TestDevice.press(UP);
        TestDevice.press(OK);
        assertTrue("the saved slot loads into the map", TestDevice.waitState(1511, 10000, 0));
        assertEquals(321, PlayerCharacter.gold);
    }

    @Test
    public void pauseMenuShowsAllFiveTabs() {
        GameCanvas game = newGame();
        TestDevice.press(LSK);
        assertEquals(104, GameCanvas.screenState);
        assertEquals(0, game.pauseMenuPage);
        // 装备: the weapon slot, 更换, the first fitting piece
        keys(new int[]{RIGHT, OK, OK, OK});
        assertTrue(game.bagOpen);
        TestDevice.press(OK);
        assertSame(GameCanvas.equips[0], GameCanvas.equipGrid[0][0]);
        // 背包: the 药品 tab, the first row, 使用 on the first member
        keys(new int[]{RSK, RIGHT, OK, RIGHT, DOWN, OK, OK});
        assertTrue(game.heroPickerOpen);
        GameCanvas.characters[0].hp = 1;
        TestDevice.press(OK);
        // The first item heals 50: 1 + 50 = 51, and its count drops from 5 to 4.
        assertEquals(51, GameCanvas.characters[0].hp);
        assertEquals(4, count(game.inventory.consumables, GameCanvas.items[0]));
        TestDevice.hold(OK, 1);
        // 技能: the first member's skills
        keys(new int[]{RSK, RIGHT, OK, DOWN});
        assertEquals(3, game.pauseMenuPage);
        // DOWN moves from the first skill to the second, which becomes currentSkill.
        assertSame(GameCanvas.skillLists[0][0].elementAt(1), game.currentSkill);
        // 系统: 音乐 off, then back to the map
        GameCanvas.musicEnabled = true;
        game.menuSelection = 0;
        // In 系统, selection 0 with the DOWN and OK presses switches music off; the two RSK presses
        // below leave for the map.
        keys(new int[]{RSK, RIGHT, OK, DOWN, OK, DOWN, OK});
        assertFalse(GameCanvas.musicEnabled);
        keys(new int[]{RSK, RSK});
        assertEquals(1511, GameCanvas.screenState);
    }

    @Test
    public void savesOverwritesAndLoadsInGame() {
        GameCanvas game = newGame();
        archive(game, 0, 0);
        assertTrue(game.slotUsed[0]);
        TestDevice.hold(OK, 1);
        PlayerCharacter.gold = 77;
        TestDevice.press(OK);
        // Saving onto a used slot asks first; LSK says yes, and the slot is overwritten with 77
        // gold.
        assertEquals("an occupied slot asks first", 2, game.messageMode);
        TestDevice.press(LSK);
        TestDevice.hold(OK, 1);
        PlayerCharacter.gold = 5;
        // From the slot list, these keys move to 读取 and slot 0; LSK confirms the load.
        keys(new int[]{UP, RIGHT, DOWN, OK});
        TestDevice.press(LSK);
        assertTrue("loading returns to the map", TestDevice.waitState(1511, 10000, 0));
        assertEquals(77, PlayerCharacter.gold);
        assertNotNull(GameCanvas.map);
    }

    @Test
    public void key7ShowsTheCurrentQuest() {
        GameCanvas game = newGame();
        // The character '7' is used as the key code.
        TestDevice.press('7');
        assertTrue(game.modalMessageShown);
        assertEquals("当前任务：", game.dialogLines.elementAt(0));
        String text = null;
        // When several quests have state 1, the last one is used.
        for (int i = 0; i < GameCanvas.quests.length; i++) {
            if (GameCanvas.quests[i].state == 1) {
                text = GameCanvas.quests[i].text;
            }
        }
        // Only the first four characters are compared, so a dialog line holding just the start of
        // the text still matches.
        assertTrue(((String) game.dialogLines.elementAt(1)).startsWith(text.substring(0, 4)));
        TestDevice.hold(OK, 1);
        assertFalse(game.modalMessageShown);
    }
}
