/*
 * Checks the rules under the party and the bag: equipping with its level check and swap, caps on
 * item use, shop prices, levelling from experience and a full save/load round trip. Most tests
 * start a new game with ModelJobsTest.newGame, change fields directly, drive the menus with key
 * presses and then compare fields. The experience test builds a PlayerCharacter on its own after
 * TestDevice.start, with no menus.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules under the party and the bag: equipping, item use, the shop, experience, save and load. */
public class ModelRulesTest {
    static final int OK = TestDevice.OK, LSK = TestDevice.LSK, RSK = TestDevice.RSK;
    static final int DOWN = TestDevice.DOWN, RIGHT = TestDevice.RIGHT;

    static int count(java.util.Vector slots, Goods goods) {
        return ModelJobsTest.count(slots, goods);
    }

    @Test
    public void equipChecksLevelAndSwapsTheOldPieceBack() {
        GameCanvas game = ModelJobsTest.newGame();
        PlayerCharacter member = GameCanvas.characters[0];
        Equipment wood = GameCanvas.equips[0], iron = GameCanvas.equips[1];
        // With the added iron piece, the weapon slot has two fitting pieces.
        game.inventory.add(iron);
        // 装备, weapon slot, 更换, the second fitting piece: 铁剑 needs level 3
        TestDevice.press(LSK);
        // DOWN picks the second piece, iron, whose level need refuses it; the weapon slot and the
        // bag stay as they were.
        ModelJobsTest.keys(new int[]{RIGHT, OK, OK, OK, DOWN, OK});
        assertEquals("等级不够", game.dialogLines.elementAt(0));
        assertNull(GameCanvas.equipGrid[0][0]);
        assertEquals(1, count(game.inventory.equipment, iron));
        TestDevice.hold(OK, 1);
        member.level = 3;
        // At level 3 the same OK now puts iron on and takes it out of the bag.
        TestDevice.press(OK);
        assertSame(iron, GameCanvas.equipGrid[0][0]);
        assertEquals(0, count(game.inventory.equipment, iron));
        // again, now only 木剑 fits: it goes on and 铁剑 comes back to the bag
        ModelJobsTest.keys(new int[]{OK, OK, OK});
        assertSame(wood, GameCanvas.equipGrid[0][0]);
        assertEquals(1, count(game.inventory.equipment, iron));
        assertEquals(0, count(game.inventory.equipment, wood));
        assertTrue(game.inventory.goods.contains(iron));
        assertFalse(game.inventory.goods.contains(wood));
        // getAttribute(3) adds the worn weapon's power to attack: 12 + 5 gives 17.
        assertEquals(member.attack + wood.power, member.getAttribute(3));
        ModelJobsTest.keys(new int[]{RSK, RSK});
    }

    @Test
    public void itemUseIsCappedAtMaximumPlusEquipment() {
        GameCanvas game = ModelJobsTest.newGame();
        PlayerCharacter member = GameCanvas.characters[0];
        GameCanvas.equipGrid[0][2] = GameCanvas.equips[16];
        // The hp cap is maxHp plus equipment hpBonus; starting 10 below it, the +50 is cut down to
        // the cap.
        int hpCap = member.maxHp + GameCanvas.equips[16].hpBonus;
        member.hp = hpCap - 10;
        // MP above its maximum and rage 150 above maxRage are both pulled down to their maximums
        // by the use.
        member.mp = member.maxMp + 100;
        member.rage = 150;
        // 背包, 药品, first row (金疮药 +50), 使用, the first member
        TestDevice.press(LSK);
        ModelJobsTest.keys(new int[]{RIGHT, RIGHT, OK, RIGHT, DOWN, OK, OK, OK});
        assertEquals(hpCap, member.hp);
        assertEquals(member.maxMp, member.mp);
        assertEquals(member.maxRage, member.rage);
        assertEquals(4, count(game.inventory.consumables, GameCanvas.items[0]));
        TestDevice.hold(OK, 1);
        // 飞镖 (kind 7) is for battle only: nothing is used up
        ModelJobsTest.keys(new int[]{DOWN, DOWN, OK, OK, OK});
        assertEquals("该道具无法使用", game.dialogLines.elementAt(0));
        assertEquals(101, count(game.inventory.consumables, GameCanvas.items[7]));
        TestDevice.hold(OK, 1);
        ModelJobsTest.keys(new int[]{RSK, RSK, RSK});
    }

    @Test
    public void shopSellsIntoTheBagAndBuysBackForAQuarter() {
        GameCanvas game = ModelJobsTest.newGame();
        PlayerCharacter.gold = 100;
        Goods salve = GameCanvas.items[0];
        // 购买, the first of the list, 是否购买 yes
        game.openShop(0, new int[]{0, 1, 2, 3});
        // The keys pick the first list entry, open 是否购买 and answer yes: gold drops by the price,
        // and the count goes from 5 to 6.
        ModelJobsTest.keys(new int[]{OK, OK, LSK});
        assertEquals(100 - salve.price, PlayerCharacter.gold);
        assertEquals(6, count(game.inventory.consumables, salve));
        TestDevice.press(RSK);
        // 出售, the first bag row, 是否出售 yes
        game.openShop(0, new int[]{0, 1, 2, 3});
        ModelJobsTest.keys(new int[]{DOWN, OK, OK, LSK});
        // Selling pays a quarter of the price, rounded down: a price of 10 gives 2, so 100 - 10 +
        // 2 = 92.
        assertEquals(100 - salve.price + salve.price / 4, PlayerCharacter.gold);
        assertEquals(5, count(game.inventory.consumables, salve));
        TestDevice.press(RSK);
        assertEquals(1511, GameCanvas.screenState);
    }

    @Test
    public void experienceRaisesTheLevelAndItsStats() {
        PlayerCharacter member = new PlayerCharacter();
        TestDevice.start();
        member.init(1, 1);
        int hp = member.maxHp;
        // Gaining the need plus 7 raises level 1 to 2 and leaves 7 exp: a need of 30 and a gain of
        // 37 give 37 - 30 = 7.
        member.gainExp(member.nextLevelExp + 7);
        assertTrue(member.leveledUp);
        assertEquals(2, member.level);
        assertEquals(7, member.exp);
        assertTrue(member.maxHp > hp);
        // A gain that reaches no new level sets leveledUp back to false.
        member.gainExp(1);
        assertFalse(member.leveledUp);
        assertEquals(2, member.level);
    }

    @Test
    public void saveThenLoadRestoresPartyBagAndGold() {
        GameCanvas game = ModelJobsTest.newGame();
        PlayerCharacter.gold = 1234;
        GameCanvas.characters[1].gainExp(100);
        GameCanvas.characters[1].hp = 33;
        GameCanvas.characters[2].mp = 7;
        game.inventory.remove(GameCanvas.equips[0]);
        GameCanvas.equipGrid[0][0] = GameCanvas.equips[0];
        game.inventory.add(GameCanvas.items[1]);
        game.inventory.remove(GameCanvas.items[3]);
        // These values are read after the gain, so they hold the levelled-up stats that a load
        // must restore.
        int level = GameCanvas.characters[1].level, exp = GameCanvas.characters[1].exp, maxHp = GameCanvas.characters[1].maxHp;
        ModelJobsTest.archive(game, 0, 0);
        TestDevice.hold(OK, 1);

        // After saving, the state is changed everywhere: gold, two members reset by init, item 3
        // added back and a piece worn in slot [1][4]; loading must undo every one.
        PlayerCharacter.gold = 0;
        GameCanvas.characters[1].init(1, 1);
        GameCanvas.characters[2].init(2, 1);
        game.inventory.add(GameCanvas.items[3]);
        GameCanvas.equipGrid[1][4] = GameCanvas.equips[14];
        // From the map these keys reach 读取 on slot 0, and LSK confirms the load.
        ModelJobsTest.keys(new int[]{TestDevice.UP, RIGHT, DOWN, OK});
        TestDevice.press(LSK);
        assertTrue(TestDevice.waitState(1511, 10000, 0));

        assertEquals(1234, PlayerCharacter.gold);
        PlayerCharacter member = GameCanvas.characters[1];
        assertEquals(level, member.level);
        assertEquals(exp, member.exp);
        assertEquals(maxHp, member.maxHp);
        assertEquals(33, member.hp);
        assertEquals(7, GameCanvas.characters[2].mp);
        assertSame(GameCanvas.equips[0], GameCanvas.equipGrid[0][0]);
        // A piece worn only after the save is gone once the save is loaded.
        assertNull(GameCanvas.equipGrid[1][4]);
        assertEquals(0, count(game.inventory.equipment, GameCanvas.equips[0]));
        assertEquals(1, count(game.inventory.equipment, GameCanvas.equips[16]));
        assertEquals(5, count(game.inventory.consumables, GameCanvas.items[0]));
        assertEquals(1, count(game.inventory.consumables, GameCanvas.items[1]));
        assertEquals(4, count(game.inventory.consumables, GameCanvas.items[3]));
        assertEquals(101, count(game.inventory.consumables, GameCanvas.items[7]));
    }
}
