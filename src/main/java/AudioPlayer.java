import java.io.DataInputStream;

/**
 * The runner of the map's scripts; it plays no sound. A script is the text resource "/" + name +
 * ".txt", one command a line: its word, then its arguments, split at single spaces (so texts hold
 * none; '|' breaks a line). Empty lines and lines starting with '#' are skipped. Each command calls
 * the GameCanvas method of that purpose (see step). A command the game is still busy with (a
 * dialog, a message, a pan, a caption, the letterbox, a flash, a picture, a battle, the shop, the
 * equip screen, a purchase, a warp) holds the script until the game's own flags say it is done.
 * While a script runs the world is a cut-scene (playerControl off: no walking, menus, chests or
 * triggers). GameCanvas.scriptRunner is the script running now, or an idle runner.
 */
public class AudioPlayer {
    public GameCanvas game;
    // the commands, null when no script runs
    public String[] lines;
    public int line = 0;
    // ticks left of a wait command
    public int delay = 0;
    // the battle of the current command was started
    public boolean battleStarted = false;

    public AudioPlayer(GameCanvas game) {
        this.game = game;
    }

    /**
     * target is the actor talked to (Trigger.target); commands name actors by id, so it is not
     * kept. Both callers pass false as the last argument; nothing reads it.
     */
    public static AudioPlayer create(String script, BattleScene target, boolean unused) {
        AudioPlayer player = new AudioPlayer(GameCanvas.instance);
        try {
            DataInputStream in = DialogRenderer.openStream("/" + script + ".txt");
            byte[] data = new byte[in.available()];
            in.readFully(data);
            in.close();
            player.lines = GameCanvas.split(new String(data, "UTF-8"), "\n");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return player;
    }

    // A script given while another runs is dropped.
    public static void run(AudioPlayer script) {
        GameCanvas game = GameCanvas.instance;
        if (script.lines != null && game.scriptRunner.lines == null) {
            GameCanvas.playerControl = false;
            game.scriptRunner = script;
        }
    }

    // Once a map tick: runs commands until one leaves the game busy.
    public void update() {
        if (this.delay > 0) {
            this.delay--;
            return;
        }
        while (this.lines != null && !busy()) {
            if (this.line >= this.lines.length) {
                stop();
                return;
            }
            String command = this.lines[this.line];
            if (command.length() > 0 && command.charAt(0) != '#' && !step(GameCanvas.split(command, " "))) {
                return;
            }
            this.line++;
        }
    }

    private boolean busy() {
        return GameCanvas.screenState != 1511 || this.game.dialogVisible || this.game.modalMessageShown || this.game.cameraPanning
                || this.game.letterboxMoving || this.game.flashActive || GameCanvas.pictureShown || this.delay > 0;
    }

    /**
     * Runs one command; false when it must run again on a later tick (a battle or purchase being
     * awaited, a sync not yet met).
     */
    private boolean step(String[] args) {
        String command = args[0];
        if (command.equals("say")) {
            // say speaker placement text: the speaker's line, paged by OK
            this.game.speakerId = Integer.parseInt(args[1]);
            this.game.portraitPlacement = Integer.parseInt(args[2]);
            this.game.showDialog(args[3]);
        } else if (command.equals("caption")) {
            // caption type image text: full-screen caption (1510); image "-" is none
            this.game.showCaption(args[3], args[2].equals("-") ? "" : args[2], args[1]);
        } else if (command.equals("pan")) {
            // pan actorId: the camera pans to the actor; pan 0 pans back to the hero
            this.game.startCameraPan(Integer.parseInt(args[1]));
        } else if (command.equals("letterbox")) {
            // letterbox barHeight (a multiple of 4; 0 opens the view again)
            int bar = Integer.parseInt(args[1]);
            this.game.setViewport(new int[]{0, bar, GameCanvas.screenWidth, GameCanvas.screenHeight - bar * 2});
        } else if (command.equals("flash")) {
            // flash count colorA colorB
            this.game.setFlash(Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]));
        } else if (command.equals("fade")) {
            // fade on(1/0) kind
            this.game.setFade(args[1].equals("1"), Integer.parseInt(args[2]));
        } else if (command.equals("shake")) {
            // shake ticks mode
            this.game.startShake(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
        } else if (command.equals("picture")) {
            // picture image: full screen over black until the game's own timer clears it
            this.game.showBackground(args[1]);
        } else if (command.equals("overlay")) {
            // overlay on(1/0): black over the map
            this.game.setOverlay(args[1].equals("1"));
        } else if (command.equals("warp")) {
            // warp mapId tileX tileY: the map change stops the script, so it comes last
            this.game.setDestination(Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]), -1);
        } else if (command.equals("battle")) {
            // battle teams flag (see GameCanvas.startScriptBattle); a lost battle ends the script
            if (!this.battleStarted) {
                this.battleStarted = true;
                this.game.startScriptBattle(0, args[1], args[2]);
                return false;
            }
            this.battleStarted = false;
            if (this.game.battleScreen.partyDefeated) {
                stop();
            }
        } else if (command.equals("shop")) {
            // shop kind category...: the NPC shop (49), kind 0 sells items, else equipment
            int[] categories = new int[args.length - 2];
            for (int i = 0; i < categories.length; i++) {
                categories[i] = Integer.parseInt(args[i + 2]);
            }
            this.game.openShop(Integer.parseInt(args[1]), categories);
        } else if (command.equals("equip")) {
            this.game.openEquipMenu();
        } else if (command.equals("message")) {
            // message mode confirmCode cancelCode text: a modal message (mode 2 asks yes/no;
            // confirmCode 0 then saves the 自动存档 slot)
            this.game.showMessage(args[4], Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]), true);
        } else if (command.equals("music")) {
            this.game.switchMusic(Integer.parseInt(args[1]));
            if (GameCanvas.musicEnabled) {
                this.game.resumeMusic();
            }
        } else if (command.equals("sprite")) {
            // sprite variant x y actorId: a hidden actor that pan and show name by actorId
            GameCanvas.addSprite(Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]), Integer.parseInt(args[4]), false);
        } else if (command.equals("show")) {
            // show actorId on(1/0)
            GameCanvas.findSpriteById(Integer.parseInt(args[1])).visible = args[2].equals("1");
        } else if (command.equals("hero")) {
            // hero x y: puts the hero there (pixels)
            GameCanvas.getHero().setPosition(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
        } else if (command.equals("clear")) {
            // removes every actor but the hero
            GameCanvas.clearSprites();
        } else if (command.equals("sync")) {
            // holds until no actor is in a scripted move and no animation runs
            return !this.game.hasActorIgnoringWalls() && !this.game.hasRunningAnimations();
        } else if (command.equals("wait")) {
            this.delay = Integer.parseInt(args[1]);
        } else if (command.equals("join")) {
            // join member: the member joins the party, fights beside the hero and follows him
            GameCanvas.partyFlags[Integer.parseInt(args[1])] = 1;
        } else if (command.equals("quest")) {
            // quest i: quest i becomes the current one
            GameCanvas.quests[Integer.parseInt(args[1])].activate();
        } else if (command.equals("done")) {
            // done i: quest i is done
            GameCanvas.quests[Integer.parseInt(args[1])].state = 2;
        } else if (command.equals("need")) {
            // need i: the rest runs only while quest i is the current one
            if (GameCanvas.quests[Integer.parseInt(args[1])].state != 1) {
                stop();
            }
        } else if (command.equals("activate")) {
            // The trial gate: holds until product 0 (the full game) is granted. The purchase
            // screens return here when it is; a refusal leaves for the main menu, which ends
            // the script.
            if (this.game.purchaseFlags[0]) {
                return true;
            }
            this.game.startAction(0);
            return false;
        } else if (command.equals("ending")) {
            // the victory text (the second story text) scrolls as the story does; showingEnding
            // sends its end to the main menu
            this.game.selectStory(1);
            this.game.showingEnding = true;
            this.game.storyScrollY = 0;
            GameCanvas.screenState = 2009;
            stop();
        }
        return true;
    }

    // The map changes or a game is loaded: the script ends.
    public void stop() {
        this.lines = null;
        this.battleStarted = false;
        this.delay = 0;
        GameCanvas.playerControl = true;
    }

    // Leaving the game.
    public void release() {
        stop();
    }
}
