/*
 * Checks the battle's arithmetic and outcomes: each test fixes stats before a fight, then reads
 * the numbers back. attack presses OK on the ring, on 攻 and on the first enemy, then waits out
 * states 3 and 4 so the blow plays through. buy keeps sending the purchase until the granted
 * notice (-4) shows. SmsBilling.answerPaid sets whether sends succeed, and the test that turns it
 * on turns it off in finally, so later tests see failing sends again. Fights are started and
 * finished with BattleJobsTest's helpers on the same game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The battle's rules: damage and death, escape, experience and level up, wipe-out, paid products. */
public class BattleRulesTest {

    /** One plain attack of the current member on the first living enemy, played out. */
    static void attack(BattleScreen battle) {
        // The three presses are the ring, 攻 and the first living enemy.
        TestDevice.press(TestDevice.OK);
        TestDevice.press(TestDevice.OK);
        TestDevice.press(TestDevice.OK);
        // Waits at most 100 frames for the battle to leave states 3 and 4.
        for (int i = 0; i < 100 && (battle.state == 3 || battle.state == 4); i++) {
            TestDevice.frames(1);
        }
    }

    /** Sends purchase messages until the purchase is granted, then leaves the notice. */
    static void buy() {
        // Sends at most 20 times; the assertion below fails if none is granted.
        for (int i = 0; i < 20 && GameCanvas.screenState != -4; i++) {
            TestDevice.press(TestDevice.LSK);
        }
        assertEquals("paid", -4, GameCanvas.screenState);
        // RSK closes the notice, and the two frames let the game act on the purchase.
        TestDevice.press(TestDevice.RSK);
        TestDevice.frames(2);
    }

    @Test
    public void attackDealsAttackLessHalfDefenceAndAKillRemovesTheEnemy() {
        GameCanvas game = BattleJobsTest.onMap();
        PlayerCharacter hero = GameCanvas.characters[0];
        hero.attack = 40;
        // With no crits the damage is exact, so the damage check below can compare numbers.
        hero.crit = 0;
        hero.defense = 200;
        BattleScreen battle = BattleJobsTest.fight(game, "1,0,1,5", "");
        Combatant enemy = BattleJobsTest.actor(battle, 1);
        enemy.dodge = 0;
        attack(battle);
        // Damage is attack minus half the defence, in integer division: attack 40 against defence
        // 30 gives 40 - 15 = 25.
        int damage = BattleJobsTest.actor(battle, 0).attack - enemy.defense / 2;
        assertEquals(damage, enemy.damage);
        int hp = enemy.stats.hp;
        // The hp left may differ from maxHp - damage by one either way.
        assertTrue("damage +-1", hp >= enemy.stats.maxHp - damage - 1 && hp <= enemy.stats.maxHp - damage + 1);
        assertFalse(enemy.dead);
        BattleJobsTest.until(battle, 0);
        // The test expects three plain blows to kill this enemy.
        attack(battle);
        BattleJobsTest.until(battle, 0);
        attack(battle);
        assertEquals(0, enemy.stats.hp);
        assertTrue(enemy.dead);
        assertFalse("no longer drawn", battle.sprites.contains(enemy));
        // Killing the last enemy moves the battle to the win state, 10, and attackToTheEnd clicks
        // through the results.
        assertEquals("won", 10, battle.state);
        BattleJobsTest.attackToTheEnd(battle);
    }

    @Test
    public void escapeIsRefusedAgainstABossOnly() {
        GameCanvas game = BattleJobsTest.onMap();
        GameCanvas.characters[0].defense = 200;
        // Against enemy 52, escape fails every time: each of the eight tries shows 逃跑失败, and the
        // battle goes on.
        BattleScreen battle = BattleJobsTest.fight(game, "1,0,1,52", "");
        for (int i = 0; i < 8; i++) {
            TestDevice.press(TestDevice.OK);
            // RIGHT from 攻 moves to the escape command.
            TestDevice.press(TestDevice.RIGHT);
            TestDevice.press(TestDevice.OK);
            assertEquals("逃跑失败", battle.messageLines.elementAt(0));
            TestDevice.hold(TestDevice.OK, 2);
            BattleJobsTest.until(battle, 0);
            assertEquals(50, GameCanvas.screenState);
        }
        // The boss is killed so the next fight can start from the map.
        BattleJobsTest.actor(battle, 0).attack = 999;
        BattleJobsTest.attackToTheEnd(battle);
        battle = BattleJobsTest.fight(game, "1,0,1,0", "");
        // Escaping from enemy 0 may fail, so the test retries up to 40 times until the map
        // returns.
        for (int i = 0; i < 40 && GameCanvas.screenState == 50; i++) {
            TestDevice.press(TestDevice.OK);
            TestDevice.press(TestDevice.RIGHT);
            TestDevice.press(TestDevice.OK);
            TestDevice.hold(TestDevice.OK, 2);
            BattleJobsTest.until(battle, 0);
        }
        assertEquals("escaped from a plain enemy", 1511, GameCanvas.screenState);
    }

    @Test
    public void everyMemberGetsTheWholeExpAndLevelsUp() {
        GameCanvas game = BattleJobsTest.onMap();
        PlayerCharacter first = GameCanvas.characters[0];
        PlayerCharacter second = GameCanvas.characters[1];
        int level = first.level;
        int maxHp = first.maxHp;
        // The first member is one point short of the next level, and the second starts at 0, so
        // each one's gain can be read off.
        first.exp = first.nextLevelExp - 1;
        second.exp = 0;
        // Two members (0 and 1) face enemies 1 and 2. Actor 2 is the first enemy, and its expGain
        // is the amount each member is expected to get.
        BattleScreen battle = BattleJobsTest.fight(game, "2,0,1,1,2", "");
        int exp = BattleJobsTest.actor(battle, 2).stats.expGain;
        BattleJobsTest.actor(battle, 0).attack = 999;
        BattleJobsTest.actor(battle, 1).attack = 999;
        // Presses OK until the win state, at most 100 times.
        for (int i = 0; i < 100 && battle.state != 10; i++) {
            TestDevice.press(TestDevice.OK);
        }
        assertEquals(level + 1, first.level);
        assertTrue(first.leveledUp);
        assertTrue("a new level's stats", first.maxHp > maxHp);
        // Only the exp past the old need remains: with a need of 20, exp 19 plus a gain of 8 gives
        // 27 - 20 = 7, that is the gain minus 1.
        assertEquals("what passed the old level's need", exp - 1, first.exp);
        assertEquals(exp, second.exp);
        // indexOf above 0 means the level-up line is in the first log, after some earlier text.
        assertTrue(battle.logBuffers[0].toString().indexOf("升到" + (level + 1) + "级") > 0);
        BattleJobsTest.attackToTheEnd(battle);
    }

    @Test
    public void aWipedPartyIsAskedToReviveButAStoryBattleIsRefilled() {
        GameCanvas game = BattleJobsTest.onMap();
        // Both members fight at 1 HP with attack 1 and no dodge, so enemy 53 can kill them.
        for (int i = 0; i < 2; i++) {
            GameCanvas.characters[i].hp = 1;
            GameCanvas.characters[i].attack = 1;
            GameCanvas.characters[i].dodge = 0;
        }
        BattleScreen battle = BattleJobsTest.fight(game, "2,0,1,1,53", "");
        attack(battle);
        attack(battle);
        BattleJobsTest.until(battle, 0);
        assertEquals("one member down, the other fights on", 50, GameCanvas.screenState);
        // The XOR holds only when exactly one member is dead.
        assertTrue("one dead", BattleJobsTest.actor(battle, 0).dead ^ BattleJobsTest.actor(battle, 1).dead);
        attack(battle);
        assertTrue("是否复活", TestDevice.waitState(2012, 5000, 0));
        // RSK declines the revive, and OK moves on. Because the game is now off the map, onMap
        // starts a new game.
        TestDevice.press(TestDevice.RSK);
        TestDevice.press(TestDevice.OK);
        BattleJobsTest.onMap();
        PlayerCharacter hero = GameCanvas.characters[0];
        hero.hp = 1;
        hero.attack = 1;
        hero.crit = 0;
        hero.dodge = 0;
        // The flag "T" marks a story battle: losing it returns to the map with hp refilled to
        // maxHp plus the equipment bonus.
        battle = BattleJobsTest.fight(game, "1,0,1,53", "T");
        attack(battle);
        assertTrue("a lost story battle returns to the map", TestDevice.waitState(1511, 5000, 0));
        assertEquals(hero.maxHp + hero.hpBonus(), hero.hp);
    }

    @Test
    public void paidKillAllWinsAndPaidReviveHealsTheParty() {
        GameCanvas game = BattleJobsTest.onMap();
        SmsBilling.answerPaid(true);
        try {
            // With paid sends, 灭 (two UP presses from 攻) kills both enemies, 53 and 54, and opens
            // the results.
            BattleScreen battle = BattleJobsTest.fight(game, "1,0,2,53,54", "");
            TestDevice.press(TestDevice.OK);
            TestDevice.press(TestDevice.UP);
            TestDevice.press(TestDevice.UP);
            TestDevice.press(TestDevice.OK);
            buy();
            assertEquals(50, GameCanvas.screenState);
            assertEquals("the results", 10, battle.state);
            assertTrue(BattleJobsTest.actor(battle, 1).dead && BattleJobsTest.actor(battle, 2).dead);
            BattleJobsTest.attackToTheEnd(battle);
            PlayerCharacter hero = GameCanvas.characters[0];
            hero.hp = 1;
            hero.attack = 1;
            hero.dodge = 0;
            battle = BattleJobsTest.fight(game, "1,0,1,53", "");
            attack(battle);
            assertTrue(TestDevice.waitState(2012, 5000, 0));
            // LSK on the revive prompt buys the revive, which returns the party to the map with
            // the hero at full hp.
            TestDevice.press(TestDevice.LSK);
            buy();
            assertEquals(1511, GameCanvas.screenState);
            assertEquals(hero.maxHp + hero.hpBonus(), hero.hp);
        } finally {
            SmsBilling.answerPaid(false);
        }
    }
}
