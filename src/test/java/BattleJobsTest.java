/*
 * Drives battles through the running game loop by pressing keys on TestDevice and waiting for
 * screen states, where 1511 is the map and 50 the battle. onMap makes one new game and reuses it
 * while the game still sits on the map, refilling the lead member so each test starts unhurt.
 * fight starts a script battle and waits for its screen. until and attackToTheEnd step frames in
 * bounded loops, so a stuck battle ends the loop instead of hanging. The tests share GameCanvas's
 * static state, so each one sets the stats it relies on before it fights.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A marker's battle, the battle, and the battle's products (kill all, revive). */
public class BattleJobsTest {

    /**
     * Set by the first onMap call and kept for the whole run, so later calls make no new game
     * while the screen is still the map.
     */
    private static boolean started;

    /** A new game on its first map, unless the game is already on a map; the hero fully healed. */
    static GameCanvas onMap() {
        // A new game is made on the first call, or when an earlier test left the game off the map,
        // for example in a battle or on a menu.
        if (!started || GameCanvas.screenState != 1511) {
            started = true;
            TestDevice.newGame();
            assertEquals("a new game", 1511, GameCanvas.screenState);
        }
        PlayerCharacter hero = GameCanvas.characters[0];
        // Only member 0 is refilled; the other members keep whatever earlier tests left.
        hero.hp = hero.maxHp;
        hero.mp = hero.maxMp;
        return GameCanvas.instance;
    }

    /** A battle as a script starts it: "n,party ids,m,enemy ids", flag "T" for a story battle. */
    static BattleScreen fight(GameCanvas game, String teams, String flag) {
        // The string "1,0,2,3,4" reads as one member (id 0) against two enemies (ids 3 and 4).
        game.startScriptBattle(0, teams, flag);
        // The test fails here if the battle screen (state 50) is not reached within the wait.
        assertTrue(TestDevice.waitState(50, 10000, 0));
        return game.battleScreen;
    }

    /** Lets frames run until the battle is in the state or has ended. */
    static void until(BattleScreen battle, int state) {
        // Stops after 200 frames, or when the battle screen closes, so callers cannot assume the
        // state was reached.
        for (int i = 0; i < 200 && GameCanvas.screenState == 50 && battle.state != state; i++) {
            TestDevice.frames(1);
        }
    }

    static Combatant actor(BattleScreen battle, int index) {
        // Party members come first in actors and enemies after them; with one member, the enemies
        // are at 1 and 2.
        return (Combatant) battle.actors.elementAt(index);
    }

    /** Attacks the first living enemy with every member until the battle ends. */
    static void attackToTheEnd(BattleScreen battle) {
        // Ends after at most 300 steps, or as soon as the screen leaves the battle.
        for (int i = 0; i < 300 && GameCanvas.screenState == 50; i++) {
            // An open message needs OK held for two frames. States up to 2 and the results state
            // 10 wait for a single OK press. Any other state is a playing animation, which needs
            // only frames.
            if (battle.messageActive) {
                TestDevice.hold(TestDevice.OK, 2);
            } else if (battle.state <= 2 || battle.state == 10) {
                TestDevice.press(TestDevice.OK);
            } else {
                TestDevice.frames(1);
            }
        }
    }

    @Test
    public void touchingAnEncounterMarkerStartsABattle() {
        GameCanvas game = onMap();
        // With attack 500 any hit kills, so attackToTheEnd ends the fight quickly.
        GameCanvas.characters[0].attack = 500;
        // shiwai1's level 0 marker on tile (13, 16): step onto it from the tile below
        GameCanvas.hero.setPosition(13 * 16 + 8, 17 * 16 + 8);
        TestDevice.hold(TestDevice.UP, 8);
        assertTrue("through the loading screen to the battle", TestDevice.waitState(50, 5000, 0));
        BattleScreen battle = game.battleScreen;
        assertEquals(1, battle.partyCount);
        // The marker spawns one or two enemies.
        assertTrue(battle.enemyCount == 1 || battle.enemyCount == 2);
        for (int i = 0; i < battle.enemyCount; i++) {
            // The enemy id tracks the level here: level 0, plus or minus 2, floored at 0, gives
            // ids 0 to 2.
            assertTrue("level 0 +-2, floored at 0", actor(battle, 1 + i).id <= 2);
        }
        attackToTheEnd(battle);
        assertEquals(1511, GameCanvas.screenState);
    }

    @Test
    public void commandsTargetsEnemyTurnsAndResults() {
        GameCanvas game = onMap();
        PlayerCharacter hero = GameCanvas.characters[0];
        // Attack 60 lets the skill kill the second enemy. Dodge 0 makes sure the enemy's turn
        // lands, which the hp check below needs.
        hero.attack = 60;
        hero.dodge = 0;
        int gold = PlayerCharacter.gold;
        // The hero is actor 0, and enemies 3 and 4 are actors 1 and 2.
        BattleScreen battle = fight(game, "1,0,2,3,4", "");
        Combatant second = actor(battle, 2);
        TestDevice.press(TestDevice.OK);
        // The ring opens on 攻 (1); LEFT moves to 技, and OK opens the skill list, state 11.
        assertEquals("the command ring opens on 攻", 1, battle.menuChoice);
        TestDevice.press(TestDevice.LEFT);
        TestDevice.press(TestDevice.OK);
        assertEquals("技: the skill list", 11, battle.state);
        // OK picks the first skill and moves to target choice, state 2, which starts on the first
        // enemy; DOWN moves it to the second.
        TestDevice.press(TestDevice.OK);
        assertEquals(2, battle.state);
        TestDevice.press(TestDevice.DOWN);
        assertTrue(battle.targetActor == second);
        int mp = hero.mp;
        TestDevice.press(TestDevice.OK);
        // The MP cost is paid when the target is confirmed, before the skill plays.
        assertEquals(mp - battle.selectedSkill.mpCost, hero.mp);
        boolean number = false;
        // Effects appear and vanish while the skill plays, so every frame is scanned until state
        // 5. A DamageText of type 1 with a negative value is a damage number.
        for (int i = 0; i < 60 && battle.state != 5; i++) {
            for (int k = 0; k < battle.effects.size(); k++) {
                DamageText text = (DamageText) battle.effects.elementAt(k);
                number |= text.type == 1 && text.value < 0;
            }
            TestDevice.frames(1);
        }
        assertTrue("a damage number showed", number);
        assertTrue(second.dead);
        until(battle, 0);
        assertTrue("the enemy's turn hurt the hero", hero.hp < hero.maxHp);
        // 物: an item on the hero
        int hp = hero.hp;
        // OK opens the ring on 攻, DOWN moves to 物, and OK opens the item list, state 12. The next
        // two presses pick the first item and the hero.
        TestDevice.press(TestDevice.OK);
        TestDevice.press(TestDevice.DOWN);
        TestDevice.press(TestDevice.OK);
        assertEquals(12, battle.state);
        TestDevice.press(TestDevice.OK);
        TestDevice.press(TestDevice.OK);
        assertTrue(hero.hp > hp);
        until(battle, 0);
        attackToTheEnd(battle);
        assertEquals("back on the map", 1511, GameCanvas.screenState);
        // A won battle pays gold.
        assertTrue(PlayerCharacter.gold > gold);
    }

    @Test
    public void killAllAndReviveBackOutWhenUnpaid() {
        GameCanvas game = onMap();
        PlayerCharacter hero = GameCanvas.characters[0];
        // Attack 10 and no crits keep the hero from ending this fight alone. Dodge 0 lets the
        // later wipe-out happen.
        hero.attack = 10;
        hero.crit = 0;
        hero.dodge = 0;
        BattleScreen battle = fight(game, "1,0,1,53", "");
        TestDevice.press(TestDevice.OK);
        // Two UP presses from 攻 reach 灭, the kill-all product.
        TestDevice.press(TestDevice.UP);
        TestDevice.press(TestDevice.UP);
        assertEquals("the 灭 icon above the ring", 5, battle.menuChoice);
        TestDevice.press(TestDevice.OK);
        // OK on 灭 opens the purchase prompt, state -1, and LSK sends. Unpaid, the send fails (-3);
        // RSK then returns to the battle with the enemy still alive.
        assertEquals("the purchase prompt", -1, GameCanvas.screenState);
        TestDevice.press(TestDevice.LSK);
        assertTrue("the send fails", TestDevice.waitState(-3, 3000, 0));
        TestDevice.press(TestDevice.RSK);
        assertEquals(50, GameCanvas.screenState);
        assertFalse(actor(battle, 1).dead);
        // wiped out: 是否复活
        hero.hp = 1;
        TestDevice.press(TestDevice.RSK);
        TestDevice.press(TestDevice.OK);
        TestDevice.press(TestDevice.OK);
        TestDevice.press(TestDevice.OK);
        assertTrue(TestDevice.waitState(2012, 10000, 0));
        // LSK offers the paid revive; the failed send returns to 2012. RSK declines to 2000, and
        // OK from there goes to the main menu (101).
        TestDevice.press(TestDevice.LSK);
        assertEquals(-1, GameCanvas.screenState);
        TestDevice.press(TestDevice.LSK);
        assertTrue(TestDevice.waitState(-3, 3000, 0));
        TestDevice.press(TestDevice.RSK);
        assertEquals("back to the revive prompt", 2012, GameCanvas.screenState);
        TestDevice.press(TestDevice.RSK);
        assertEquals("主角挂了", 2000, GameCanvas.screenState);
        TestDevice.press(TestDevice.OK);
        assertEquals(101, GameCanvas.screenState);
    }
}
