/*
 * Runs the game's one canvas as a state machine keyed on the static state field: a tick thread
 * repaints every 35 ms and advances the world, key callbacks change state and options, and paint
 * draws whatever the current state shows. The screens drawn here include the splash, main menu,
 * options, dialogs, level map, the scrolling world with its HUD, and the results panel. Options
 * persist as one record in store "A" and a running game as one record in store "B", written and
 * read field by field in the same order. startGame must run first, since it loads options, builds
 * the sprite table and sets state 21, whose key handler starts the tick thread.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all fields are static, so screen state, key flags and the current world are shared by the
 * tick thread, the key callbacks and paint, with no locking anywhere in this class.
 */
public final class MainCanvas extends GameCanvas implements Runnable {

    /**
     * Drawn in states 1 and 2 and set to null when the splash ends. No assignment in this class
     * gives it a value, and the state 1 and 2 paints draw whatever it holds.
     */
    static Image titleImage;
    /**
     * Used only to print free memory around the level-loading steps.
     */
    private static Runtime runtime = Runtime.getRuntime();
    /**
     * Shared scratch buffer for HUD and results numbers; every user sets its length to 0 before
     * appending, so no new buffer is built each frame.
     */
    static final StringBuffer textBuffer = new StringBuffer();
    /**
     * Screen code tested by run, keyPressed and paint. State 0 is set while work is in progress
     * and matches no case in those switches, so ticks, keys and paints do nothing with it.
     */
    static int state;
    /**
     * Milliseconds left before the splash moves on; ticks in states 2 and 18 lower it by 35, and
     * fire sets it to 0.
     */
    private static int splashTimer = 3000;
    /**
     * Time of the last completed tick, compared against 35 ms in run.
     */
    private static long lastTickTime = 0L;
    /**
     * The loop in run continues only while this field names the thread running it, so assigning a
     * new thread makes the old loop stop after its current pass.
     */
    private Thread gameThread;
    /**
     * Game action of the last key, or 9999 for none. Soft keys -6 and -7 get 9999 rather than a
     * looked-up action.
     */
    private static int lastGameAction = 9999;
    /**
     * Direction bits for the world, as GameCanvas's UP_PRESSED, LEFT_PRESSED, RIGHT_PRESSED and
     * DOWN_PRESSED. Fire adds FIRE_PRESSED on each press and keyReleased clears that bit again.
     */
    static int keyMask = 0;
    /**
     * True from keyPressed until keyReleased; while false, updateKeyFlags makes every held flag
     * false whatever the code.
     */
    private static boolean keyHeld = false;
    /**
     * Last pressed key code; clearKeys sets it to 9999 so the remaining checks in the same
     * keyPressed call see no key.
     */
    private static int lastKeyCode = 0;
    /**
     * Per-key flags that updateKeyFlags derives from keyHeld, lastKeyCode and lastGameAction; the
     * handlers test these rather than raw codes.
     */
    private static boolean softLeftHeld;
    private static boolean softRightHeld;
    private static boolean fireHeld;
    private static boolean leftHeld;
    private static boolean rightHeld;
    private static boolean upHeld;
    private static boolean downHeld;
    /**
     * Arrow shake: shakeLeft and shakeRight count the ticks of shake left on each side, and
     * shakeOffset steps through -3..3 in tickShake, its absolute value being the push in pixels.
     */
    private static int shakeOffset = 0;
    private static int shakeLeft = 0;
    private static int shakeRight = 0;
    /**
     * Orbit angle in degrees for the three icons of state 17, raised by 10 each paint and kept
     * under 370.
     */
    private int angle;
    /**
     * Map marker positions, one per index 0..10 in xPositions and yPositions, which drawMap
     * compares against the reached level.
     */
    private int[] xPositions;
    private int[] yPositions;
    /**
     * Blink counter for the current map marker, cycling through 0..8 once per map paint.
     */
    private static int animFrame = 0;
    /**
     * Frame counter for repaintLoop: loadingCount counts down to 0 and loadingMax is the start
     * value used to scale the title slide in state 1.
     */
    private static int loadingMax = 0;
    private static int loadingCount = 0;
    /**
     * Cleared while paint runs and set again at its end, so a paint that starts before the
     * previous one has finished returns without drawing.
     */
    private boolean needsRedraw;
    /**
     * saveStore holds the options store "A"; levelStore holds whichever game store the save, load
     * or probe method has open.
     */
    private static RecordStore saveStore = null;
    private static RecordStore levelStore = null;
    /**
     * Built by createMenu and shown in place of this canvas; closeMenu and restartGame set it back
     * to null.
     */
    private static Menu menu = null;
    /**
     * Set by showMainMenu from storeExists("B"). While false, menu choice 0 is skipped when moving
     * left or right.
     */
    private static boolean hasSave;
    /**
     * Main menu cursor, drawn as the selector frame and acted on by runMenuChoice, which handles
     * values 0 to 5.
     */
    private static int menuChoice;
    /**
     * Options screen row 0..3: music, sound, vibration, and the exit entry that fire takes back to
     * the menu.
     */
    private static int selectedItem;
    /**
     * Number of main menu choices; startGame raises it from 5 to 6, so the cursor then covers
     * 0..5.
     */
    private static int optionCount = 5;
    static Options options = null;
    /**
     * The running level. It is null on the menus because showMainMenu clears it, and code in the
     * world states assumes it is set.
     */
    static World world = null;
    /**
     * The dialog currently shown, if any; each handler that finishes with it calls close, nulls it
     * and runs System.gc.
     */
    static Dialog dialog = null;
    /**
     * When true, the world and map screens send keys to the dialog and paint it on top of
     * everything else.
     */
    static boolean dialogOpen = false;
    /**
     * Dialog geometry shared with the dialog code: canvasWidth and offsetX place the panel and
     * menu horizontally, and drawDialogPanel recomputes offsetY to centre a panel of dialogHeight.
     */
    static int canvasWidth = 0;
    static int dialogHeight = 0;
    static int offsetX = 0;
    static int offsetY = 0;
    /**
     * Milliseconds of the panel close animation: above 500 the panel shrinks, from 1000 on
     * drawDialogPanel draws nothing, and state 23 hides its soft-key labels above 500.
     */
    static int transitionTime = 0;

    /**
     * Tick loop for the thread started from the state 21 key handler. A tick lowers splash timers,
     * loads sprites one per tick, steps the world in state 6, or repaints. Branches that end in
     * continue skip the lastTickTime update at the bottom of the loop.
     */
    public final void run() {
        while (this.gameThread == Thread.currentThread()) {
            // The yield and the 10 ms sleep keep the loop from spinning; an interrupt is caught
            // and the loop goes on.
            Thread.yield();
            try {
                Thread.sleep(10L);
            } catch (Throwable e) {
            }

            // Tick every 35 ms, and only while this canvas is shown
            if (MainCanvas.state != 3 && System.currentTimeMillis() - MainCanvas.lastTickTime < 35L
                    || Display.getDisplay(MidletMain.midlet).getCurrent() != this) {
                continue;
            }

            switch (MainCanvas.state) {
                case 2:
                    // The continue skips the lastTickTime update, so once 35 ms have passed this
                    // branch runs on every loop pass, about every 10 ms, taking 35 off each time
                    // until the timer runs out.
                    if (MainCanvas.splashTimer > 0) {
                        MainCanvas.splashTimer -= 35;
                        continue;
                    }

                    // Splash done: the menu art and logo are loaded, the state moves to 18 where
                    // sprites load, and the title image is dropped before System.gc so its memory
                    // can be reclaimed.
                    Sprites.menuArt = Assets.loadImage("/s.png");
                    Sprites.logo = Assets.loadImage("/214");
                    MainCanvas.state = 18;
                    MainCanvas.titleImage = null;
                    System.gc();
                    // falls through
                case 7:
                    this.repaint();
                    break;
                // World step first, then the repaint shared with the cases below, so each 35 ms
                // tick moves the game once and draws it once.
                case 6:
                    MainCanvas.world.update();
                    // falls through
                case 4:
                case 8:
                case 11:
                case 15:
                case 16:
                case 17:
                case 23:
                    this.repaint();
                    break;
                // Sprite loading phase: each tick loads one more sprite and calls playMenuTune
                // until Sprites.spritesLoaded is set.
                case 18: {
                    if (!Sprites.spritesLoaded) {
                        MainCanvas.options.playMenuTune();
                        Sprites.loadNextSprite();
                    }

                    // The menu opens only when the splash time is used up and every sprite has
                    // loaded; fire in this state zeroes the timer, but loading still has to
                    // finish.
                    if (MainCanvas.splashTimer > 0 || !Sprites.spritesLoaded) {
                        MainCanvas.splashTimer -= 35;
                        break;
                    }

                    // continue skips the timestamp update, so the new state 4 gets its first
                    // repaint on the next loop pass.
                    this.showMainMenu(false);
                    continue;
                }
                default:
                    break;
            }
            // Reached by ticks that break out of the switch, including the idle states that match
            // no case.
            MainCanvas.lastTickTime = System.currentTimeMillis();
        }
    }

    /**
     * Soft keys match on absolute value, so -6 and 6 both count as soft key -6, and the same holds
     * for -7. Direction and fire match either a number key or the game action, so key 4 or any key
     * mapped to LEFT sets leftHeld.
     */
    private static void updateKeyFlags(int keyCode) {
        softLeftHeld = MainCanvas.keyHeld && Math.abs(keyCode) == Math.abs(-6);
        softRightHeld = MainCanvas.keyHeld && Math.abs(keyCode) == Math.abs(-7);
        fireHeld = MainCanvas.keyHeld && (keyCode == Canvas.KEY_NUM5 || MainCanvas.lastGameAction == Canvas.FIRE);
        leftHeld = MainCanvas.keyHeld && (keyCode == Canvas.KEY_NUM4 || MainCanvas.lastGameAction == Canvas.LEFT);
        rightHeld = MainCanvas.keyHeld && (keyCode == Canvas.KEY_NUM6 || MainCanvas.lastGameAction == Canvas.RIGHT);
        upHeld = MainCanvas.keyHeld && (keyCode == Canvas.KEY_NUM2 || MainCanvas.lastGameAction == Canvas.UP);
        downHeld = MainCanvas.keyHeld && (keyCode == Canvas.KEY_NUM8 || MainCanvas.lastGameAction == Canvas.DOWN);
    }

    /**
     * 9999 matches no soft key, number key or game action, so the recomputed flags all come out
     * false. keyPressed calls this after acting, so the later switches in the same call, which may
     * now see a new state, do not act on the same press.
     */
    private void clearKeys() {
        MainCanvas.lastKeyCode = 9999;
        MainCanvas.lastGameAction = 9999;
        MainCanvas.updateKeyFlags(9999);
        this.repaint();
    }

    /**
     * Handles a press in three passes over state, recomputing the key flags before each. A handler
     * that changes state passes the press on to the next pass unless it calls clearKeys. For
     * example, state 11's fire opens the main menu and then clears keys, so the state 4 code never
     * sees that fire.
     */
    protected final void keyPressed(int keyCode) {
        MainCanvas.keyHeld = true;
        MainCanvas.lastKeyCode = keyCode;
        MainCanvas.lastGameAction = 9999;
        // getGameAction is skipped for soft keys, so lastGameAction stays 9999 for them.
        if (Math.abs(MainCanvas.lastKeyCode) != Math.abs(-6) && Math.abs(MainCanvas.lastKeyCode) != Math.abs(-7)) {
            MainCanvas.lastGameAction = this.getGameAction(MainCanvas.lastKeyCode);
        }

        int code = MainCanvas.lastKeyCode;
        // First pass: the splash screens and the sound prompt.
        switch (MainCanvas.state) {
            case 2:
            case 18: {
                MainCanvas.updateKeyFlags(code);
                // Fire on either splash state zeroes splashTimer, so the splash ends on the next
                // tick, once sprite loading allows.
                if (MainCanvas.fireHeld) {
                    MainCanvas.splashTimer = 0;
                }
                break;
            }
            // Sound prompt shown once by startGame. Soft key -6 turns music and sound on, -7 turns
            // everything off, and any other key does nothing except clearKeys.
            case 21: {
                // A stored volume of 0 is raised to 70 so that switching sound on is audible.
                if (Math.abs(code) == Math.abs(-6)) {
                    Options.musicOn = true;
                    if (Options.musicVolume <= 0) {
                        Options.musicVolume = 70;
                    }

                    Options.soundOn = true;
                    if (Options.soundVolume <= 0) {
                        Options.soundVolume = 70;
                    }

                    // Saved to store "A" at once, so the choice holds on the next start.
                    MainCanvas.saveOptions();
                    MainCanvas.options.playMenuTune();
                    MainCanvas.state = 1;
                    MainCanvas.splashTimer = 3000;
                }

                if (Math.abs(code) == Math.abs(-7)) {
                    Options.musicOn = false;
                    Options.musicVolume = 0;
                    Options.soundOn = false;
                    Options.soundVolume = 0;
                    MainCanvas.saveOptions();
                    MainCanvas.state = 1;
                    MainCanvas.splashTimer = 3000;
                }

                // If either soft key set state 1, this starts the tick thread and then runs two
                // blocking 20-paint sequences from inside the key callback: the title slide in
                // state 1 and the title shake in state 2. After that the thread's state 2 branch
                // counts down the 6000 ms splash. The thread finds state 1 in no case of run, so
                // it idles during the slide.
                this.clearKeys();
                if (MainCanvas.state == 1) {
                    this.gameThread = new Thread(this);
                    this.gameThread.start();
                    MainCanvas.loadingMax = 20;
                    MainCanvas.loadingCount = 20;
                    this.repaintLoop();
                    MainCanvas.splashTimer = 6000;
                    MainCanvas.state = 2;
                    MainCanvas.loadingMax = 20;
                    MainCanvas.loadingCount = 20;
                    this.repaintLoop();
                }
                break;
            }
            default:
                break;
        }

        MainCanvas.updateKeyFlags(MainCanvas.lastKeyCode);
        // Second pass: the main menu, the options screen, the instructions dialog and the new-game
        // confirmation.
        switch (MainCanvas.state) {
            case 4: {
                if (MainCanvas.leftHeld) {
                    MainCanvas.shakeLeft = 6;
                    MainCanvas.shakeOffset = 0;
                    // Moving left stops at choice 0 only when a save exists, otherwise at 1, and
                    // wraps to the last choice. With hasSave false and optionCount 6, pressing
                    // left at 1 gives 5.
                    if (MainCanvas.menuChoice > (MainCanvas.hasSave ? 0 : 1)) {
                        --MainCanvas.menuChoice;
                    } else {
                        MainCanvas.menuChoice = MainCanvas.optionCount - 1;
                    }

                    this.clearKeys();
                    break;
                }

                if (MainCanvas.rightHeld) {
                    MainCanvas.shakeRight = 6;
                    MainCanvas.shakeOffset = 0;
                    // Right wraps from the last choice back to 0, or to 1 when there is no save to
                    // resume.
                    MainCanvas.menuChoice = MainCanvas.menuChoice < MainCanvas.optionCount - 1 ? MainCanvas.menuChoice + 1 : (MainCanvas.hasSave ? 0 : 1);
                    this.clearKeys();
                    break;
                }

                if (MainCanvas.fireHeld) {
                    this.runMenuChoice();
                    // When runMenuChoice has handed the display to the menu (state 0), keys are not
                    // cleared. This leaves that path alone.
                    if (MainCanvas.state != 0) {
                        this.clearKeys();
                    }
                }
                break;
            }
            // Options screen. Left and right move through rows 0..3 with wrap-around; up or fire
            // steps the chosen value forward and down steps it back.
            case 8:
            case 20: {
                // Tested first so that fire on the exit row saves the options and leaves, rather
                // than reaching the value-changing code below.
                if (MainCanvas.fireHeld && MainCanvas.selectedItem == 3) {
                    MainCanvas.saveOptions();
                    MainCanvas.state = 4;
                    MainCanvas.options.playMenuTune();
                    this.clearKeys();
                    break;
                }

                if (MainCanvas.leftHeld) {
                    MainCanvas.shakeLeft = 6;
                    MainCanvas.shakeOffset = 0;
                    if (MainCanvas.selectedItem > 0) {
                        --MainCanvas.selectedItem;
                    } else {
                        MainCanvas.selectedItem = 3;
                    }

                    this.clearKeys();
                }

                if (MainCanvas.rightHeld) {
                    MainCanvas.shakeRight = 6;
                    MainCanvas.shakeOffset = 0;
                    if (MainCanvas.selectedItem < 3) {
                        ++MainCanvas.selectedItem;
                    } else {
                        MainCanvas.selectedItem = 0;
                    }

                    this.clearKeys();
                }

                if (MainCanvas.upHeld || MainCanvas.fireHeld) {
                    if (MainCanvas.selectedItem == 0) {
                        // Volumes step 0, 30, 70, 100, then back to 0, and reaching 0 also turns
                        // music off. A volume other than these four matches no branch and stays as
                        // it is, though applyMusic still runs.
                        if (Options.musicVolume == 0) {
                            Options.musicVolume = 30;
                            Options.musicOn = true;
                        } else if (Options.musicVolume == 30) {
                            Options.musicVolume = 70;
                        } else if (Options.musicVolume == 70) {
                            Options.musicVolume = 100;
                        } else if (Options.musicVolume == 100) {
                            Options.musicVolume = 0;
                            Options.musicOn = false;
                        }

                        Options.applyMusic(Options.musicVolume);
                    }

                    if (MainCanvas.selectedItem == 1) {
                        if (Options.soundVolume == 0) {
                            Options.soundVolume = 30;
                            Options.soundOn = true;
                        } else if (Options.soundVolume == 30) {
                            Options.soundVolume = 70;
                        } else if (Options.soundVolume == 70) {
                            Options.soundVolume = 100;
                        } else if (Options.soundVolume == 100) {
                            Options.soundVolume = 0;
                            Options.soundOn = false;
                        }

                        // Plays a sound so the new sound volume can be heard at once.
                        MainCanvas.options.playSound();
                    }

                    if (MainCanvas.selectedItem == 2) {
                        Options.vibrationOn = !Options.vibrationOn;
                        if (Options.vibrationOn) {
                            // Only switching vibration on gives a 200 buzz as feedback; the down
                            // key below toggles without one.
                            Options.buzz(200);
                        }
                    }

                    this.clearKeys();
                }

                if (MainCanvas.downHeld) {
                    if (MainCanvas.selectedItem == 0) {
                        // Reverse order: 100, 70, 30, 0, then wrapping to 100, with the on flags
                        // following, e.g. 30 steps to 0 and turns music off.
                        if (Options.musicVolume == 100) {
                            Options.musicVolume = 70;
                        } else if (Options.musicVolume == 70) {
                            Options.musicVolume = 30;
                        } else if (Options.musicVolume == 30) {
                            Options.musicVolume = 0;
                            Options.musicOn = false;
                        } else if (Options.musicVolume == 0) {
                            Options.musicVolume = 100;
                            Options.musicOn = true;
                        }

                        Options.applyMusic(Options.musicVolume);
                    }

                    if (MainCanvas.selectedItem == 1) {
                        if (Options.soundVolume == 100) {
                            Options.soundVolume = 70;
                        } else if (Options.soundVolume == 70) {
                            Options.soundVolume = 30;
                        } else if (Options.soundVolume == 30) {
                            Options.soundVolume = 0;
                            Options.soundOn = false;
                        } else if (Options.soundVolume == 0) {
                            Options.soundVolume = 100;
                            Options.soundOn = true;
                        }

                        MainCanvas.options.playSound();
                    }

                    if (MainCanvas.selectedItem == 2) {
                        Options.vibrationOn = !Options.vibrationOn;
                    }

                    this.clearKeys();
                }
                break;
            }
            // Instructions dialog. Up and down scroll; fire or soft key -6 closes it and returns
            // to the main menu with the cursor on choice 4, the entry that opened it.
            case 11: {
                this.scrollDialog();
                if (MainCanvas.fireHeld || MainCanvas.softLeftHeld) {
                    MainCanvas.dialog.close();
                    MainCanvas.dialog = null;
                    System.gc();
                    this.showMainMenu(false);
                    MainCanvas.menuChoice = 4;
                    this.clearKeys();
                }
                break;
            }
            // Confirmation shown when starting a new game over a save: soft key -6 starts the new
            // game, -7 returns to the main menu.
            case 23: {
                if (MainCanvas.softLeftHeld) {
                    MainCanvas.dialog.close();
                    MainCanvas.dialog = null;
                    System.gc();
                    this.newGame();
                    break;
                }

                if (MainCanvas.softRightHeld) {
                    MainCanvas.dialog.close();
                    MainCanvas.dialog = null;
                    System.gc();
                    MainCanvas.state = 4;
                    this.repaint();
                }
                break;
            }
            default:
                break;
        }

        // Third pass: the world, results, map and end screens. The flags are recomputed from
        // lastKeyCode, which is 9999 if an earlier pass cleared keys.
        code = MainCanvas.lastKeyCode;
        MainCanvas.updateKeyFlags(code);
        switch (MainCanvas.state) {
            case 6: {
                // While a dialog is open in play, keys only scroll or close it; the return skips
                // both the movement bits and the soft-key exit to the menu.
                if (MainCanvas.dialogOpen) {
                    this.scrollDialog();
                    if (MainCanvas.fireHeld) {
                        // The file name is read before close, since the name decides what happens
                        // next: "/end1.d" resets the checkpoint and "/end2.d" restarts the game.
                        String file = MainCanvas.dialog.file;
                        MainCanvas.dialog.close();
                        MainCanvas.dialog = null;
                        System.gc();
                        // The dialog covered the HUD, so the HUD is flagged to be drawn again.
                        MainCanvas.world.hudDirty = true;
                        if (file.compareTo("/end1.d") == 0) {
                            MainCanvas.world.checkpoint = 0;
                        }

                        if (file.compareTo("/end2.d") == 0) {
                            MidletMain.game.restartGame();
                        }
                    }

                    return;
                }

                // Diagonal keys 9, 3, 7 and 1 each set two direction bits and clear the two
                // opposite ones. For example, key 9 sets down|right and clears up|left.
                if (code == Canvas.KEY_NUM9) {
                    MainCanvas.keyMask |= GameCanvas.DOWN_PRESSED | GameCanvas.RIGHT_PRESSED;
                    MainCanvas.keyMask &= ~(GameCanvas.UP_PRESSED | GameCanvas.LEFT_PRESSED);
                } else if (code == Canvas.KEY_NUM3) {
                    MainCanvas.keyMask |= GameCanvas.UP_PRESSED | GameCanvas.RIGHT_PRESSED;
                    MainCanvas.keyMask &= ~(GameCanvas.DOWN_PRESSED | GameCanvas.LEFT_PRESSED);
                } else if (code == Canvas.KEY_NUM7) {
                    MainCanvas.keyMask |= GameCanvas.DOWN_PRESSED | GameCanvas.LEFT_PRESSED;
                    MainCanvas.keyMask &= ~(GameCanvas.UP_PRESSED | GameCanvas.RIGHT_PRESSED);
                } else if (code == Canvas.KEY_NUM1) {
                    MainCanvas.keyMask |= GameCanvas.UP_PRESSED | GameCanvas.LEFT_PRESSED;
                    MainCanvas.keyMask &= ~(GameCanvas.DOWN_PRESSED | GameCanvas.RIGHT_PRESSED);
                } else if (code == Canvas.KEY_NUM8 || MainCanvas.lastGameAction == Canvas.DOWN) {
                    MainCanvas.keyMask |= GameCanvas.DOWN_PRESSED;
                } else if (code == Canvas.KEY_NUM2 || MainCanvas.lastGameAction == Canvas.UP) {
                    MainCanvas.keyMask |= GameCanvas.UP_PRESSED;
                } else if (code == Canvas.KEY_NUM4 || MainCanvas.lastGameAction == Canvas.LEFT) {
                    MainCanvas.keyMask |= GameCanvas.LEFT_PRESSED;
                    MainCanvas.keyMask &= ~GameCanvas.RIGHT_PRESSED;
                } else if (code == Canvas.KEY_NUM6 || MainCanvas.lastGameAction == Canvas.RIGHT) {
                    MainCanvas.keyMask |= GameCanvas.RIGHT_PRESSED;
                    MainCanvas.keyMask &= ~GameCanvas.LEFT_PRESSED;
                } else if (code == Canvas.KEY_NUM5 || MainCanvas.lastGameAction == Canvas.FIRE) {
                    // Fire counts presses instead of setting a flag. keyReleased clears only the
                    // FIRE_PRESSED bit.
                    MainCanvas.keyMask += GameCanvas.FIRE_PRESSED;
                }

                // Either soft key leaves play for the main menu, saving the game on the way,
                // unless the world is paused.
                if (!MainCanvas.softLeftHeld && !MainCanvas.softRightHeld || MainCanvas.world.paused) {
                    break;
                }

                this.gameToMenu(false);
                return;
            }
            // Results screen: soft key -7 or fire shows the briefing for world.level and re-enters
            // it, which ends in map state 15.
            case 7: {
                if (!MainCanvas.softRightHeld && !MainCanvas.fireHeld) {
                    break;
                }

                this.showBriefing(false);
                this.enterLevel(true, -1);
                return;
            }
            case 13: {
                this.scrollDialog();
                return;
            }
            // Map after a briefing. Fire closes the briefing dialog, and soft key -7 with no
            // dialog open starts play.
            case 15: {
                this.scrollDialog();
                if (MainCanvas.fireHeld) {
                    if (MainCanvas.dialog == null) {
                        break;
                    }

                    MainCanvas.dialog.close();
                    MainCanvas.dialog = null;
                    System.gc();
                }

                if (MainCanvas.softRightHeld && !MainCanvas.dialogOpen) {
                    if (MainCanvas.dialog != null) {
                        MainCanvas.dialog.close();
                        MainCanvas.dialog = null;
                    }

                    // Leaving the map: the map image and cached resources are released, audio
                    // settings applied, play begins in state 6, and the game is saved to "B"
                    // straight away.
                    Sprites.mapImage = null;
                    Assets.releaseResources();
                    Options.apply();
                    MainCanvas.state = 6;
                    this.saveGame("B");
                    this.clearKeys();
                    return;
                }
                break;
            }
            // End-screen list: up and down move the selection within 0..count-1, and soft key -7
            // or fire closes it and restarts the game.
            case 16: {
                if (MainCanvas.downHeld) {
                    if (MainCanvas.dialog.selected < MainCanvas.dialog.count - 1) {
                        ++MainCanvas.dialog.selected;
                        this.clearKeys();
                    }
                } else if (MainCanvas.upHeld && MainCanvas.dialog.selected > 0) {
                    --MainCanvas.dialog.selected;
                    this.clearKeys();
                }

                if (!MainCanvas.softRightHeld && !MainCanvas.fireHeld) {
                    break;
                }

                MainCanvas.dialog.close();
                MainCanvas.dialog = null;
                System.gc();
                this.restartGame();
                return;
            }
            // Fire drops the three splash images before restartGame, so their memory is free for
            // the menu.
            case 17: {
                if (MainCanvas.fireHeld) {
                    Sprites.splashImage = null;
                    Sprites.splashIcon1 = null;
                    Sprites.splashIcon2 = null;
                    this.restartGame();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Carries out the main menu choice: 0 resumes from store "B", 1 starts a new game (asking
     * first when a save exists), 2 opens the separate Menu screen, 3 opens options, 4 opens
     * instructions, and 5 quits.
     */
    private void runMenuChoice() {
        if (MainCanvas.menuChoice == 0) {
            // The println lines only report free memory between the loading steps.
            System.out.println("newGame() - in " + MainCanvas.runtime.freeMemory());
            Sprites.loadGameSprites();
            System.out.println("1 [" + MainCanvas.runtime.freeMemory() + "]");
            Sprites.loadHudSprites();
            MainCanvas.world = new World();
            System.out.println("2 [" + MainCanvas.runtime.freeMemory() + "]");
            // The briefing is opened with stay true, and loadGame then restores the saved level
            // and ends in state 15, the map. Its boolean result is not checked.
            this.showBriefing(true);
            System.out.println("3 [" + MainCanvas.runtime.freeMemory() + "]");
            this.loadGame("B", -1, true);
            System.out.println("5 [" + MainCanvas.runtime.freeMemory() + "]");
        }

        if (MainCanvas.menuChoice == 1) {
            if (MainCanvas.hasSave) {
                MainCanvas.dialog = new Dialog();
                MainCanvas.dialog.text.setLength(0);
                MainCanvas.dialog.text.append(TextUtil.text("40"));
                MainCanvas.dialog.text.append(" ");
                // The dialog is as tall as the screen less a margin at top and bottom.
                MainCanvas.dialog.open(208 - 2 * Sprites.margin, true);
                MainCanvas.dialog.closable = false;
                MainCanvas.state = 23;
                this.repaint();
                return;
            }

            this.newGame();
            return;
        }

        // Any exception while opening the instructions is swallowed, and state 11 is still set.
        if (MainCanvas.menuChoice == 4) {
            try {
                MainCanvas.dialog = new Dialog();
                MainCanvas.dialog.open("/ins.d", 208 - 2 * Sprites.margin, true);
            } catch (Exception e) {
            }

            MainCanvas.state = 11;
            return;
        }

        if (MainCanvas.menuChoice == 3) {
            MainCanvas.selectedItem = 0;
            MainCanvas.state = 8;
            return;
        }

        // State 0 stops the tick thread's repaints (it also skips ticks while another screen is
        // current) while the Menu owns the display; closeMenu brings the canvas back.
        if (MainCanvas.menuChoice == 2) {
            MainCanvas.state = 0;
            this.createMenu();
            Display.getDisplay(MidletMain.midlet).setCurrent(MainCanvas.menu);
            MainCanvas.menu.open();
            Thread.yield();
            return;
        }

        if (MainCanvas.menuChoice == 5) {
            MainCanvas.state = 0;
            MidletMain.quit();
        }
    }

    /**
     * Moves dialog.selected one step per press within 0..count-1, with down taking priority over
     * up. Keys are cleared only when the selection moves, so at either end the press stays visible
     * to the caller's own checks. For example, with count 3 and selected 2, down changes nothing
     * and a held fire is still seen.
     */
    private void scrollDialog() {
        if (MainCanvas.dialog == null) {
            return;
        }

        if (MainCanvas.downHeld) {
            if (MainCanvas.dialog.selected < MainCanvas.dialog.count - 1) {
                ++MainCanvas.dialog.selected;
                this.clearKeys();
            }

            return;
        }

        if (MainCanvas.upHeld && MainCanvas.dialog.selected > 0) {
            --MainCanvas.dialog.selected;
            this.clearKeys();
        }
    }

    /**
     * Release handling. It clears the same bits keyPressed set. Diagonals clear both of their
     * bits, for example key 9 drops down|right.
     */
    protected final void keyReleased(int keyCode) {
        MainCanvas.lastGameAction = 9999;
        if (Math.abs(keyCode) != Math.abs(-6) && Math.abs(keyCode) != Math.abs(-7)) {
            // Unlike keyPressed, the game action comes from the released code itself, so a release
            // whose action differs from its press clears a different bit.
            MainCanvas.lastGameAction = this.getGameAction(keyCode);
        }

        if (keyCode == Canvas.KEY_NUM9) {
            MainCanvas.keyMask &= ~(GameCanvas.DOWN_PRESSED | GameCanvas.RIGHT_PRESSED);
        } else if (keyCode == Canvas.KEY_NUM3) {
            MainCanvas.keyMask &= ~(GameCanvas.UP_PRESSED | GameCanvas.RIGHT_PRESSED);
        } else if (keyCode == Canvas.KEY_NUM7) {
            MainCanvas.keyMask &= ~(GameCanvas.DOWN_PRESSED | GameCanvas.LEFT_PRESSED);
        } else if (keyCode == Canvas.KEY_NUM1) {
            MainCanvas.keyMask &= ~(GameCanvas.UP_PRESSED | GameCanvas.LEFT_PRESSED);
        } else if (keyCode == Canvas.KEY_NUM8 || MainCanvas.lastGameAction == Canvas.DOWN) {
            MainCanvas.keyMask &= ~GameCanvas.DOWN_PRESSED;
        } else if (keyCode == Canvas.KEY_NUM2 || MainCanvas.lastGameAction == Canvas.UP) {
            MainCanvas.keyMask &= ~GameCanvas.UP_PRESSED;
        } else if (keyCode == Canvas.KEY_NUM4 || MainCanvas.lastGameAction == Canvas.LEFT) {
            MainCanvas.keyMask &= ~GameCanvas.LEFT_PRESSED;
        } else if (keyCode == Canvas.KEY_NUM6 || MainCanvas.lastGameAction == Canvas.RIGHT) {
            MainCanvas.keyMask &= ~GameCanvas.RIGHT_PRESSED;
        } else if (keyCode == Canvas.KEY_NUM5 || MainCanvas.lastGameAction == Canvas.FIRE) {
            MainCanvas.keyMask &= ~GameCanvas.FIRE_PRESSED;
        }

        // Clearing keyHeld before the recompute makes every held flag false, whatever key was
        // released.
        MainCanvas.keyHeld = false;
        MainCanvas.updateKeyFlags(keyCode);
    }

    /**
     * Draws a 76 px button at the bottom-left with text centred in it; a 40 px label starts at x
     * 18.
     */
    private void drawLeftLabel(Graphics graphics, String text) {
        int height = Sprites.sprites[209].getHeight();
        int y = 208 - height;
        MainCanvas.drawButton(graphics, 0, y, 76);
        int width = TextUtil.textWidth(text);
        graphics.setColor(16763392);
        TextUtil.drawTextAt(text, (76 - width) / 2, y + (height - TextUtil.fontHeight) / 2, graphics);
    }

    /**
     * Same button at x 100, which ends at the 176 px screen edge. The text x works out to 100 +
     * (76 - width) / 2, so a 40 px label starts at 118.
     */
    private void drawRightLabel(Graphics graphics, String text) {
        int height = Sprites.sprites[209].getHeight();
        int y = 208 - height;
        MainCanvas.drawButton(graphics, 100, y, 76);
        int width = TextUtil.textWidth(text);
        graphics.setColor(16763392);
        TextUtil.drawTextAt(text, 176 - (width + 76) / 2, y + (height - TextUtil.fontHeight) / 2, graphics);
    }

    /**
     * Draws a panel right-aligned to the 176 px screen: a filled body, a border, black side edges,
     * and top and bottom caps from capSprite frames 0 and 1. Heights below twice the margin are
     * raised so the caps never overlap.
     */
    private static void drawPanel(Graphics graphics, int panelY, int panelHeight) {
        graphics.setClip(0, 0, 176, 208);

        if (panelHeight < 2 * Sprites.margin) {
            panelHeight = 2 * Sprites.margin;
        }

        int panelX = 176 - Sprites.panelW;

        // Panel body
        graphics.setColor(15982542);
        graphics.fillRect(panelX + 7, panelY + Sprites.margin, Sprites.panelW - 13, panelHeight - 2 * Sprites.margin);

        // Panel border
        graphics.setColor(11574154);
        graphics.drawRect(panelX + 6, panelY + Sprites.margin - 1, Sprites.panelW - 13, panelHeight - 2 * Sprites.margin + 1);

        // Black left and right edges
        graphics.setColor(0);
        graphics.fillRect(panelX + 5, panelY + Sprites.margin, 1, panelHeight - 2 * Sprites.margin);
        graphics.fillRect(panelX + 5 + Sprites.panelW - 13 + 2, panelY + Sprites.margin, 1, panelHeight - 2 * Sprites.margin);

        // Top and bottom caps
        Sprites.capSprite.setFrame(0);
        Sprites.capSprite.setPosition(panelX, panelY);
        Sprites.capSprite.paint(graphics);

        Sprites.capSprite.setFrame(1);
        Sprites.capSprite.setPosition(panelX, panelY + panelHeight - Sprites.margin);
        Sprites.capSprite.paint(graphics);
    }

    /**
     * Draws the dialog panel centred vertically and clips later drawing to its inside, 6 px in
     * from each edge. While transitionTime passes from 500 to 1000 the panel shrinks evenly about
     * its centre, and from 1000 on nothing is drawn and the clip stays full-screen.
     */
    final void drawDialogPanel(Graphics graphics, int height) {
        MainCanvas.dialogHeight = height;
        MainCanvas.offsetY = (208 - MainCanvas.dialogHeight) / 2;
        graphics.setClip(0, 0, 176, 208);
        int shrink = 0;
        if (MainCanvas.transitionTime > 500) {
            // shrink = height * (transitionTime - 500) / 500 in 8.8 fixed point. At 750 ms with
            // height 100: 25 << 16 = 1638400, / 12800 = 128, * 25600 = 3276800, >> 16 = 50, half
            // the height.
            shrink = ((MainCanvas.transitionTime - 500) / 10 << 8 << 8) / 12800 * (height << 8) >> 8 >> 8;
        }

        if (MainCanvas.transitionTime < 1000) {
            MainCanvas.drawPanel(graphics, MainCanvas.offsetY + shrink / 2, MainCanvas.dialogHeight - shrink);
            graphics.setClip(MainCanvas.offsetX + 6, MainCanvas.offsetY + 6, MainCanvas.canvasWidth - 12, MainCanvas.dialogHeight - shrink - 12);
        }
    }

    /**
     * Runs once per menu or options paint. After a press sets a side counter to 6 and the offset
     * to 0, the offset goes 1, 2, 3, -3, -2 while the counter drops 5 to 1, so that side's arrow
     * is pushed 1, 2, 3, 3, 2 px and then rests.
     */
    private static void tickShake() {
        if (MainCanvas.shakeLeft != 0 || MainCanvas.shakeRight != 0) {
            if (MainCanvas.shakeLeft > 0) {
                --MainCanvas.shakeLeft;
            }

            if (MainCanvas.shakeRight > 0) {
                --MainCanvas.shakeRight;
            }

            if (MainCanvas.shakeOffset < 3) {
                ++MainCanvas.shakeOffset;
                return;
            }

            MainCanvas.shakeOffset = -3;
        }
    }

    /**
     * Draws a button width px wide: a black inner rectangle with two coloured bands, plus end caps
     * from sprite 209 frames 0 and 1. The inner part is width minus two cap widths.
     */
    private static void drawButton(Graphics graphics, int x, int y, int width) {
        Sprite sprite = Sprites.sprites[209];
        int capWidth = sprite.getWidth();
        int height = sprite.getHeight();
        graphics.setColor(0);
        int innerX = x + capWidth;
        int innerWidth = width - capWidth * 2;
        graphics.fillRect(innerX, y + 1, innerWidth, height - 2);
        graphics.setColor(7548175);
        graphics.fillRect(innerX, y + 3, innerWidth, 3);
        graphics.setColor(3214592);
        graphics.fillRect(innerX, y + 6, innerWidth, 17);
        sprite.setFrame(0);
        sprite.setPosition(x, y);
        sprite.paint(graphics);
        sprite.setFrame(1);
        sprite.setPosition(x + width - capWidth, y);
        sprite.paint(graphics);
    }

    /**
     * Black screen with the menu art anchored top-right.
     */
    private static void drawBackground(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        if (Sprites.menuArt != null) {
            graphics.drawImage(Sprites.menuArt, 176, 0, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Draws the left arrow and a mirrored right arrow. Only the side that was
     * pressed gets pushed outward by the shake.
     */
    private static void drawArrows(Graphics graphics, int arrowOffset, int yPosition) {
        int shift = 0;
        if (MainCanvas.shakeLeft > 0) {
            shift = Math.abs(MainCanvas.shakeOffset);
        }

        Sprite sprite = Sprites.sprites[210];
        sprite.setTransform(Sprite.TRANS_NONE);
        sprite.setPosition(arrowOffset - shift, yPosition);
        sprite.paint(graphics);
        shift = 0;
        if (MainCanvas.shakeRight > 0) {
            shift = Math.abs(MainCanvas.shakeOffset);
        }

        sprite.setTransform(Sprite.TRANS_MIRROR);
        sprite.setPosition(176 - arrowOffset - sprite.getWidth() + shift, yPosition);
        sprite.paint(graphics);
    }

    /**
     * Tests a box against the 176x208 view at world.scrollX/scrollY, edges included, so a box
     * starting exactly at scrollX + 176 still counts. State 22 treats everything as on screen.
     */
    static final boolean isOnScreen(int x, int y, int width, int height) {
        if (MainCanvas.state == 22) {
            return true;
        }

        if (x > MainCanvas.world.scrollX + 176 || x + width < MainCanvas.world.scrollX) {
            return false;
        }

        if (y > MainCanvas.world.scrollY + 208 || y + height < MainCanvas.world.scrollY) {
            return false;
        }

        return true;
    }

    /**
     * Draws one world frame in layers, each covering the last: tiles, backdrop, entities,
     * monsters, projectiles, pickups, the player, the world's own upper layers, then the HUD and
     * any open dialog. It also sets the visible flags read elsewhere and advances several
     * per-paint counters.
     */
    private void drawWorld(Graphics graphics) {
        // The tile layer scrolls the opposite way to the camera, so its scroll values are the
        // negated camera position.
        World.tileLayer.scrollX = -MainCanvas.world.scrollX;
        World.tileLayer.scrollY = -MainCanvas.world.scrollY;
        // Clipped from viewOffsetY down, so world drawing starts below that line.
        graphics.setClip(0, MainCanvas.world.viewOffsetY, 176, 208);

        // Tile layer: update the wrapping tile buffer, then blit it
        TileLayer layer = World.tileLayer;
        // The tile buffer wraps in both directions. Moving a tile or more recycles one buffer
        // column or row and draws just that, while moving too far marks the buffer invalid and it
        // is drawn again whole.
        int absX = Math.abs(layer.scrollX);
        int absY = Math.abs(layer.scrollY);
        int limitX = layer.tileWidth * 3;
        int limitY = layer.tileHeight * 3;
        scroll: {
            if (layer.bufferValid && (layer.lastScrollX != layer.scrollX || layer.lastScrollY != layer.scrollY)) {
                int columnX = 0;
                int rowY = 0;
                int dirty = 0;
                // The camera moved right. Once it has passed a full tile beyond originX, the
                // oldest column is reused for the new right edge; 3 or more tiles beyond forces a
                // full redraw. Example with 24 px tiles: originX -48, scroll -60 to -72, -72 >=
                // -72 so dirty 1, originX becomes -72, and bufferX moves on one tile.
                if (layer.lastScrollX > layer.scrollX) {
                    if (layer.originX - layer.tileWidth >= layer.scrollX) {
                        if (layer.originX - limitX >= layer.scrollX) {
                            layer.bufferValid = false;
                            break scroll;
                        }
                        dirty = 1;
                        layer.originX -= layer.tileWidth;
                        columnX = layer.bufferX;
                        if ((layer.bufferX += layer.tileWidth) == layer.bufferWidth) {
                            layer.bufferX = 0;
                        }
                    }
                } else if (layer.scrollX > layer.originX) {
                    if (layer.scrollX - layer.tileWidth >= layer.originX) {
                        layer.bufferValid = false;
                        break scroll;
                    }
                    dirty = 2;
                    layer.originX += layer.tileWidth;
                    if ((layer.bufferX -= layer.tileWidth) < 0) {
                        layer.bufferX = layer.bufferWidth - layer.tileWidth;
                    }
                    columnX = layer.bufferX;
                }
                // Vertical counterpart: bit 4 marks a new bottom row, bit 8 a new top row, and the
                // same one-tile and three-tile limits apply.
                if (layer.lastScrollY > layer.scrollY) {
                    if (layer.originY - layer.tileHeight >= layer.scrollY) {
                        if (layer.originY - limitY >= layer.scrollY) {
                            layer.bufferValid = false;
                            break scroll;
                        }
                        dirty |= 4;
                        layer.originY -= layer.tileHeight;
                        rowY = layer.bufferY;
                        if ((layer.bufferY += layer.tileHeight) == layer.bufferHeight) {
                            layer.bufferY = 0;
                        }
                    }
                } else if (layer.scrollY > layer.originY) {
                    if (layer.scrollY - layer.tileHeight >= layer.originY) {
                        layer.bufferValid = false;
                        break scroll;
                    }
                    dirty |= 8;
                    layer.originY += layer.tileHeight;
                    if ((layer.bufferY -= layer.tileHeight) < 0) {
                        layer.bufferY = layer.bufferHeight - layer.tileHeight;
                    }
                    rowY = layer.bufferY;
                }
                if (dirty != 0) {
                    // The first visible tile and the visible tile counts, cut short at the map's
                    // right or bottom edge. With 40 map columns, tileColumn 35 and 9 buffer
                    // columns, only 5 columns remain.
                    int tileColumn = absX / layer.tileWidth;
                    int tileRow = absY / layer.tileHeight;
                    int firstTile = tileColumn + tileRow * layer.columns;
                    int bufferColumns = layer.bufferWidth / layer.tileWidth;
                    int bufferRows = layer.bufferHeight / layer.tileHeight;
                    int columns = tileColumn + bufferColumns <= layer.columns ? bufferColumns : layer.columns - tileColumn;
                    int rows = tileRow + bufferRows <= layer.rows ? bufferRows : layer.rows - tileRow;
                    // Bit 2 draws the leftmost tile column, bit 1 the rightmost (firstTile +
                    // columns - 1); likewise bit 8 draws the top row and bit 4 the bottom row.
                    if ((dirty & 3) != 0) {
                        if ((dirty & 2) != 0) {
                            layer.drawTiles(columnX, layer.bufferY, 1, rows, firstTile);
                        } else {
                            layer.drawTiles(columnX, layer.bufferY, 1, rows, firstTile + columns - 1);
                        }
                    }
                    if ((dirty & 0xc) != 0) {
                        if ((dirty & 8) != 0) {
                            layer.drawTiles(layer.bufferX, rowY, columns, 1, firstTile);
                        } else {
                            layer.drawTiles(layer.bufferX, rowY, columns, 1, firstTile + (rows - 1) * layer.columns);
                        }
                    }
                }
            }
        }
        // Full redraw from the current scroll, with the tile counts rounded up for a partial tile
        // at the map edge. Example: map 500 px wide, startX 400, buffer 200, tiles 24: 100 / 24 =
        // 4 with remainder 4, so 5 columns.
        if (!layer.bufferValid) {
            int startX = Math.abs(layer.scrollX);
            int columns;
            if (startX + layer.bufferWidth <= layer.mapWidth) {
                columns = layer.bufferWidth / layer.tileWidth;
            } else {
                columns = (layer.mapWidth - startX) / layer.tileWidth;
                if ((layer.mapWidth - startX) % layer.tileWidth != 0) {
                    columns++;
                }
            }
            int startY = Math.abs(layer.scrollY);
            int rows;
            if (startY + layer.bufferHeight <= layer.mapHeight) {
                rows = layer.bufferHeight / layer.tileHeight;
            } else {
                rows = (layer.mapHeight - startY) / layer.tileHeight;
                if ((layer.mapHeight - startY) % layer.tileHeight != 0) {
                    rows++;
                }
            }
            layer.bufferX = 0;
            layer.bufferY = 0;
            layer.drawTiles(0, 0, columns, rows, startX / layer.tileWidth + startY / layer.tileHeight * layer.columns);
            // The origin is snapped down to a multiple of 24, e.g. scroll -50 gives -48, and the
            // last scroll is stored in the same expression.
            layer.originX = -(Math.abs(layer.lastScrollX = layer.scrollX) / 24) * 24;
            layer.originY = -(Math.abs(layer.lastScrollY = layer.scrollY) / 24) * 24;
            layer.bufferValid = true;
        }
        // The source rectangle starts at the wrapped buffer offset plus the pixel offset within a
        // tile. With buffer 200, view 176, bufferX 48 and absX % 24 = 10, sourceX is 58, so 142 px
        // come from the right part and 34 px wrap from x 0.
        int sourceX = layer.bufferX + absX % 24;
        int sourceY = layer.bufferY + absY % 24;
        int wrapHeight = 0;
        int wrapWidth = 0;
        int partWidth;
        if (sourceX + layer.viewWidth > layer.bufferWidth) {
            partWidth = layer.bufferWidth - sourceX;
            wrapWidth = layer.viewWidth - partWidth;
        } else {
            partWidth = layer.viewWidth;
        }
        int partHeight;
        if (sourceY + layer.viewHeight > layer.bufferHeight) {
            partHeight = layer.bufferHeight - sourceY;
            wrapHeight = layer.viewHeight - partHeight;
        } else {
            partHeight = layer.viewHeight;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Up to four blits cover the wrap: the main part, the wrapped right strip, the wrapped
        // bottom strip, and the wrapped corner.
        TileLayer.blit(layer.buffer, graphics, sourceX, sourceY, partWidth, partHeight, clipX, clipY);
        if (wrapWidth != 0) {
            TileLayer.blit(layer.buffer, graphics, 0, sourceY, wrapWidth, partHeight, clipX + partWidth, clipY);
        }
        if (wrapHeight != 0) {
            TileLayer.blit(layer.buffer, graphics, sourceX, 0, partWidth, wrapHeight, clipX, clipY + partHeight);
            if (wrapWidth != 0) {
                TileLayer.blit(layer.buffer, graphics, 0, 0, wrapWidth, wrapHeight, clipX + partWidth, clipY + partHeight);
            }
        }
        // Puts back the clip as it was before the blits; the blit calls may have changed it.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        // Stored so the next frame can tell how far the camera moved.
        layer.lastScrollX = layer.scrollX;
        layer.lastScrollY = layer.scrollY;

        MainCanvas.world.drawBackdrop(graphics);

        // Entities
        EntityTypes entities = MainCanvas.world.entities;
        // Slots holding -1979 are empty. visible is cleared first, so it ends true only for
        // entities drawn this frame. The overlay is cleared too, so a hint icon is lifted only by
        // its own entity's overlay.
        for (int n = entities.xs.length - 1; n >= 0; n--) {
            if (entities.xs[n] != -1979) {
                entities.visible[n] = false;
                entities.overlaySprite = null;
                int x = entities.xs[n];
                int y = entities.ys[n] + MainCanvas.world.viewOffsetY;
                // Entities of this kind are kept in the list and saved, but never drawn here and
                // never marked visible.
                if (entities.kinds[n] != '\u00cb') {
                    int testX = x;
                    int testWidth = entities.w[n];
                    char kind = entities.kinds[n];
                    // Blocks are tested with 24 px added on each side, so they count as visible,
                    // and their overlay is drawn, slightly before they enter the view.
                    if (EntityTypes.isBlock(kind)) {
                        testX -= 24;
                        testWidth += 48;
                    }
                    if (MainCanvas.isOnScreen(testX, y, testWidth, entities.h[n])) {
                        entities.visible[n] = true;
                        // This kind bobs with the player's bob phase, up to 5 px, and takes its
                        // frame from subB.
                        if (kind == '\u00d5') {
                            y -= Math.abs(MainCanvas.world.player.bobPhase / 2);
                            entities.sprites[n].setFrame(entities.subB[n]);
                        }
                        if (kind == '\u00cc') {
                            entities.sprites[n].setFrame(entities.subB[n]);
                        }
                        entities.sprites[n].setPosition(x - MainCanvas.world.scrollX, y - MainCanvas.world.scrollY);
                        // Flashing kinds show frame |dirFlag / 2| while dirFlag is 0 or below, and
                        // frame 0 otherwise; dirFlag -5 gives frame 2.
                        if (EntityTypes.isFlashing(kind)) {
                            int frame = 0;
                            if (entities.dirFlag[n] <= 0) {
                                frame = Math.abs(entities.dirFlag[n] / 2);
                            }
                            entities.sprites[n].setFrame(frame);
                        }
                        if (EntityTypes.isCycling(kind)) {
                            // Frame = subB / 3 for type group 5 and subB / 7 for other cycling
                            // kinds, so subB 14 shows frame 2 in the latter case.
                            entities.sprites[n].setFrame(entities.subB[n] / (EntityTypes.typeGroup(kind) == 5 ? 3 : 7));
                            if (kind == '\u00b3') {
                                if (entities.subA[n] == 1) {
                                    entities.sprites[n].setTransform(Sprite.TRANS_NONE);
                                } else {
                                    entities.sprites[n].setTransform(Sprite.TRANS_MIRROR);
                                }
                                // Bobs by |subB - 7| / 2 px and faces by subA, with subA 1
                                // unmirrored.
                                int drawY = y + Math.abs(entities.subB[n] - 7) / 2;
                                entities.sprites[n].setPosition(x - MainCanvas.world.scrollX, drawY - MainCanvas.world.scrollY);
                            }
                        } else if (EntityTypes.isSinkable(kind)) {
                            entities.sprites[n].setFrame(entities.subC[n]);
                        } else if (EntityTypes.isBlock(kind)) {
                            // A positive subB shows frame 1 and is counted down once per paint, so
                            // it works as a short flash; after that the frame is 2 when subC is 0
                            // and 0 otherwise.
                            if (entities.subB[n] > 0) {
                                entities.sprites[n].setFrame(1);
                                entities.subB[n]--;
                            } else if (entities.subC[n] == 0) {
                                entities.sprites[n].setFrame(2);
                            } else {
                                entities.sprites[n].setFrame(0);
                            }
                            // A positive subA picks an overlay from sprite 66 or 89 onward by
                            // block kind, placed just left of the block and 16 px down. It is
                            // painted before the block, so the block covers any overlap.
                            if (entities.subA[n] > 0) {
                                if (kind == 'I') {
                                    entities.overlaySprite = Sprites.sprites[66 + entities.subA[n] - 1];
                                }
                                if (kind == 'h') {
                                    entities.overlaySprite = Sprites.sprites[89 + entities.subA[n] - 1];
                                }
                                if (entities.overlaySprite != null) {
                                    entities.overlaySprite.setPosition(entities.xs[n] - entities.overlaySprite.getWidth() - MainCanvas.world.scrollX,
                                            entities.ys[n] - MainCanvas.world.scrollY + MainCanvas.world.viewOffsetY + 16);
                                    entities.overlaySprite.paint(graphics);
                                }
                            }
                        } else if (EntityTypes.isItem(kind)) {
                            // Items place the overlay centred above themselves, with sprite bases
                            // 66 and 89 as for blocks.
                            if (entities.subA[n] > 0) {
                                if (kind == '8') {
                                    entities.overlaySprite = Sprites.sprites[66 + entities.subA[n] - 1];
                                }
                                if (kind == 'W') {
                                    entities.overlaySprite = Sprites.sprites[89 + entities.subA[n] - 1];
                                }
                                if (entities.overlaySprite != null) {
                                    entities.overlaySprite.setPosition(entities.xs[n] + (entities.w[n] - entities.overlaySprite.getWidth()) / 2 - MainCanvas.world.scrollX,
                                            entities.ys[n] - MainCanvas.world.scrollY + MainCanvas.world.viewOffsetY - entities.overlaySprite.getHeight());
                                    entities.overlaySprite.paint(graphics);
                                }
                            }
                        } else if (EntityTypes.isTrigger(kind)) {
                            entities.sprites[n].setFrame(entities.subG[n]);
                        }
                        entities.sprites[n].paint(graphics);

                        // Bobbing hint icons
                        if (EntityTypes.isItem(kind)) {
                            // The hint icon rides above the item and any overlay, rising and
                            // falling 0..5 px with the player's bob phase and switching frames as
                            // the phase changes sign.
                            int lift = Math.abs(MainCanvas.world.player.bobPhase / 2) + (entities.overlaySprite != null ? entities.overlaySprite.getHeight() : 0);
                            boolean low = MainCanvas.world.player.bobPhase < 0;
                            Sprites.effectSprite.setFrame(low ? 4 : 10);
                            Sprites.effectSprite.setPosition(x - MainCanvas.world.scrollX + (entities.w[n] - Sprites.iconW) / 2, y - MainCanvas.world.scrollY - lift - Sprites.iconH);
                            Sprites.effectSprite.paint(graphics);
                        } else if (EntityTypes.isSinkable(kind)) {
                            int lift = Math.abs(MainCanvas.world.player.bobPhase / 2);
                            boolean low = MainCanvas.world.player.bobPhase < 0;
                            Sprites.effectSprite.setFrame(low ? 4 : 8);
                            Sprites.effectSprite.setPosition(x - MainCanvas.world.scrollX, y - entities.h[n] - MainCanvas.world.scrollY - lift);
                            Sprites.effectSprite.paint(graphics);
                        } else if (kind == '\u00b3' && MainCanvas.world.level != 10) {
                            boolean low = MainCanvas.world.player.bobPhase < 0;
                            Sprites.effectSprite.setFrame(low ? 5 : 10);
                            Sprites.effectSprite.setPosition(x - MainCanvas.world.scrollX + Sprites.iconOffsetX, y - Sprites.iconH - MainCanvas.world.scrollY);
                            Sprites.effectSprite.paint(graphics);
                        }
                    }
                }
            }
        }

        // Monsters
        MonsterList monsters = MainCanvas.world.monsters;
        // Each monster sets the shared curState and curKind fields before drawing, so code that
        // reads those fields sees the monster most recently drawn.
        for (int n = monsters.fixedX.length - 1; n >= 0; n--) {
            if (monsters.fixedX[n] != -1979) {
                monsters.visible[n] = false;
                int x = monsters.pixelX[n];
                int y = monsters.fixedY[n];
                monsters.curState = monsters.states[n];
                monsters.curKind = monsters.kinds[n];
                // For kinds from 24 up, facing 0 outside state 2 moves the sprite left by the
                // difference between its width and the base sprite's width, so the body stays in
                // place when mirrored.
                if (monsters.curKind >= 24 && monsters.facing[n] == 0 && monsters.curState != 2) {
                    x -= monsters.sprites[n].getWidth() - Sprites.sprites[monsters.curKind].getWidth();
                }
                // A negative hit timer puts a marker 10 px above the monster's centre.
                if (monsters.hitTimers[n] < 0) {
                    MainCanvas.world.drawMarker(monsters.pixelX[n] + monsters.widths[n] / 2, monsters.fixedY[n] - 10, 16777215, 2, Sprites.sprites[205], false);
                }
                if (monsters.curKind == 31) {
                    // The boss bobs by half its bob value except in state 6.
                    if (monsters.curState != 6) {
                        y += Math.abs(monsters.bobs[n] / 2);
                    }
                    // While bossWaiting is false, the arena edges are drawn as three coloured
                    // lightning lines. Levels 5 and 10 widen the arena by fixed amounts.
                    if (!monsters.bossWaiting) {
                        // Arena bounds
                        monsters.bossTimer = 1000;
                        // Resetting bossTimer to 1000 on each frame the arena is drawn means a
                        // later proximity countdown starts from the full time.
                        int left = monsters.rangeStart[n] - MainCanvas.world.scrollX;
                        if (MainCanvas.world.level == 5) {
                            left -= 48;
                        }
                        if (MainCanvas.world.level == 10) {
                            left -= 12;
                        }
                        int right = monsters.rangeEnd[n] - MainCanvas.world.scrollX;
                        if (MainCanvas.world.level == 5) {
                            right += 48;
                        }
                        if (MainCanvas.world.level == 10) {
                            right += 192;
                        }
                        graphics.setColor(16151296);
                        MonsterList.drawLightning(graphics, 30, left, 0, left, 218);
                        MonsterList.drawLightning(graphics, 30, right, 0, right, 218);
                        graphics.setColor(16185001);
                        MonsterList.drawLightning(graphics, 30, left - 2, 0, left, 218);
                        MonsterList.drawLightning(graphics, 30, right - 2, 0, right, 218);
                        graphics.setColor(16174855);
                        MonsterList.drawLightning(graphics, 30, left + 2, 0, left, 218);
                        MonsterList.drawLightning(graphics, 30, right + 2, 0, right, 218);
                    }
                }
                // Kind 21 is drawn even when off screen, but its visible flag still follows the
                // test.
                boolean onScreen = MainCanvas.isOnScreen(x, y, monsters.widths[n], monsters.heights[n]);
                monsters.visible[n] = onScreen;
                if (monsters.curKind == 21 || onScreen) {
                    int drawX = x - MainCanvas.world.scrollX;
                    // The draw position converts world coordinates to screen, with the view offset
                    // added.
                    int drawY = y - (MainCanvas.world.scrollY - MainCanvas.world.viewOffsetY);
                    if (monsters.curKind == 31 && monsters.bossWaiting) {
                        // Distance from the player to the boss's horizontal centre and top; the
                        // countdown runs only within 116 px across and within the boss height plus
                        // the player's offset vertically.
                        int dx = Math.abs(MainCanvas.world.player.posX - (monsters.pixelX[n] + monsters.widths[n] / 2));
                        int dy = Math.abs(MainCanvas.world.player.posY - monsters.fixedY[n]);
                        // When the player stands near the boss long enough (bossTimer in 35 ms
                        // steps), its intro dialog opens and bossWaiting is cleared.
                        if (dx <= 116 && dy <= monsters.heights[n] + MainCanvas.world.player.offsetY) {
                            if (monsters.bossTimer > 0) {
                                monsters.bossTimer -= 35;
                            } else {
                                MainCanvas.dialog = new Dialog();
                                MainCanvas.dialog.open("/200.d", 208 - 2 * Sprites.margin, true);
                                monsters.bossWaiting = false;
                            }
                        }
                    }
                    // In state 2, kind 21 draws a line from rangeStart, used here as a y
                    // coordinate, down to its own middle.
                    if (monsters.curKind == 21 && monsters.curState == 2) {
                        graphics.setColor(7896435);
                        int centre = monsters.widths[n] / 2 - MainCanvas.world.scrollX;
                        graphics.drawLine(monsters.pixelX[n] + centre, monsters.rangeStart[n] - MainCanvas.world.scrollY + MainCanvas.world.viewOffsetY, monsters.pixelX[n] + centre,
                                monsters.fixedY[n] - MainCanvas.world.scrollY + monsters.heights[n] / 2 + MainCanvas.world.viewOffsetY);
                    }
                    if (monsters.facing[n] == 1) {
                        monsters.sprites[n].setTransform(Sprite.TRANS_NONE);
                    } else {
                        monsters.sprites[n].setTransform(Sprite.TRANS_MIRROR);
                    }
                    boolean draw = true;
                    int frame;
                    // State 1 holds frame 0 and draws the body only while animTick / 3 is under 3,
                    // i.e. ticks 0..8. State 4 steps a frame every 2 ticks and the rest every 3.
                    if (monsters.curState == 1) {
                        frame = 0;
                        draw = monsters.animTick[n] / 3 < 3;
                    } else if (monsters.curState == 4) {
                        frame = monsters.animTick[n] / 2;
                    } else {
                        frame = monsters.animTick[n] / 3;
                    }
                    if (draw) {
                        monsters.sprites[n].setFrame(frame);
                        monsters.sprites[n].setPosition(drawX, drawY);
                        monsters.sprites[n].paint(graphics);
                        // The first time a monster is drawn on screen while player.alertPending is
                        // set, the alert icon shows for 5000 ms.
                        if (MainCanvas.world.player.alertPending != 0 && onScreen) {
                            MainCanvas.world.player.alertPending = 0;
                            MainCanvas.world.player.alertTimer = 5000;
                        }
                    }
                    // During state 1 an effect from sprite 177 plays, centred on the monster and
                    // resting on its bottom edge.
                    if (monsters.curState == 1) {
                        int spawnFrame = monsters.animTick[n] / 3;
                        Sprites.sprites[177].setFrame(spawnFrame);
                        Sprites.sprites[177].setPosition(drawX + (monsters.widths[n] - Sprites.sprites[177].getWidth()) / 2,
                                drawY + (monsters.heights[n] - Sprites.sprites[177].getHeight()));
                        Sprites.sprites[177].paint(graphics);
                    }
                    // The boss health bar sits at the boss's top-left, with barX taken from the
                    // fixed-point x shifted right by 4.
                    if (monsters.curState != 0 && monsters.curKind == 31) {
                        int barX = (monsters.fixedX[n] >> 4) - MainCanvas.world.scrollX;
                        int barY = monsters.fixedY[n] - MainCanvas.world.scrollY + MainCanvas.world.viewOffsetY;
                        // Ten orbs 36 degrees apart circle the boss, their radius growing with
                        // |bob|.
                        if (monsters.states[n] == 23 && monsters.stateTimers[n] >= 40) {
                            // Ring of orbs around the boss
                            int centreX = barX + monsters.widths[n] / 2;
                            int centreY = barY + monsters.widths[n] / 2 + Math.abs(monsters.bobs[n] / 2);
                            int halfWidth = Sprites.sprites[173].getWidth() / 2;
                            int halfHeight = Sprites.sprites[173].getHeight() / 2;
                            int playerX = MainCanvas.world.player.posX - MainCanvas.world.scrollX;
                            int playerY = MainCanvas.world.player.posY - MainCanvas.world.scrollY + MainCanvas.world.viewOffsetY;
                            for (int orb = 0; orb < 10; orb++) {
                                int radius = monsters.widths[n] / 2 + Math.abs(monsters.bobs[n]);
                                int orbX = Assets.sin(orb * 36 + Math.abs(monsters.bobs[n]) + 5) * radius >> 8;
                                int orbY = Assets.cos(orb * 36 + Math.abs(monsters.bobs[n]) + 5) * radius >> 8;
                                graphics.fillRect(centreX - 3 + orbX, centreY - 3 + orbY, 7, 7);
                                Sprites.sprites[173].setPosition(centreX - halfWidth + orbX, centreY - halfHeight + orbY);
                                Sprites.sprites[173].paint(graphics);
                                int dx = Math.abs(centreX - playerX);
                                int dy = Math.abs(centreY - playerY);
                                // The hit test compares the ring's centre with the player, not
                                // each orb, and needs an exact vertical match, since dy <= 0 holds
                                // only at 0. When it passes, it passes on every one of the ten
                                // loop turns.
                                if (dx <= MainCanvas.world.player.hitRangeX && dy <= 0) {
                                    MainCanvas.world.player.knockBack = -130;
                                    MainCanvas.world.player.damage(10);
                                }
                            }
                        }
                        // Width = health / maxHealth * boss width in 8.8 fixed point. Health 30 of
                        // 60, width 40: (30 << 16) / 15360 = 128, * 10240 = 1310720, >> 16 = 20.
                        int barWidth = (monsters.healths[n] << 8 << 8) / (MonsterList.maxHealth((char) monsters.curKind) << 8) * (monsters.widths[n] << 8) >> 8 >> 8;
                        graphics.setColor(0);
                        graphics.fillRect(barX - 1, barY, monsters.widths[n] + 2, 6);
                        graphics.setColor(14652481);
                        graphics.fillRect(barX, barY + 1, barWidth, 4);
                        graphics.setColor(16573849);
                        graphics.fillRect(barX, barY + 1, barWidth, 2);
                    }
                }
            }
        }

        // Projectiles
        ProjectileList projectiles = MainCanvas.world.projectiles;
        // The projectile list holds 100 slots, matching the counts used in saveGame.
        for (int n = 99; n >= 0; n--) {
            if (projectiles.xs[n] != -1979) {
                projectiles.visible[n] = false;
                int timer = projectiles.timers[n];
                // Projectiles blink while their timer is odd and in 1..19: timer 7 is hidden and 8
                // is shown. The -1979 timer, timers from 20 up and negative odd values (since -7 %
                // 2 is -1) are always drawn.
                if (timer == -1979 || timer >= 20 || timer % 2 != 1) {
                    int bob = Math.abs(projectiles.bobs[n]);
                    int x = projectiles.xs[n];
                    int y = projectiles.ys[n] + bob;
                    if (MainCanvas.isOnScreen(x, y, projectiles.widths[n], projectiles.heights[n])) {
                        projectiles.visible[n] = true;
                        int drawX = x - MainCanvas.world.scrollX;
                        int drawY = y - MainCanvas.world.scrollY + MainCanvas.world.viewOffsetY;
                        // Projectile positions are image centres.
                        graphics.drawImage(projectiles.images[n], drawX, drawY, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
            }
        }

        // Pickups
        PickupList pickups = MainCanvas.world.pickups;
        graphics.setColor(16777215);
        for (int n = pickups.states.length - 1; n >= 0; n--) {
            if (pickups.states[n] != -1979) {
                pickups.visible[n] = false;
                byte width = pickups.widths[n];
                byte height = pickups.heights[n];
                int x = pickups.xs[n];
                int y = pickups.ys[n];
                // Pickup positions are centres, so the visibility box is moved back by half the
                // size.
                if (MainCanvas.isOnScreen(x - width / 2, y - height / 2, width, height)) {
                    pickups.visible[n] = true;
                    int drawX = x - MainCanvas.world.scrollX;
                    int drawY = y - MainCanvas.world.scrollY + MainCanvas.world.viewOffsetY;
                    if (pickups.sprites[n] != null) {
                        if (pickups.facing[n] == 1) {
                            pickups.sprites[n].setTransform(Sprite.TRANS_NONE);
                        } else {
                            pickups.sprites[n].setTransform(Sprite.TRANS_MIRROR);
                        }
                        pickups.sprites[n].setFrame(pickups.frames[n]);
                        pickups.sprites[n].setPosition(drawX, drawY);
                        pickups.sprites[n].paint(graphics);
                    }
                }
            }
        }

        // Player, blinking while the flicker counter is odd
        Player player = MainCanvas.world.player;
        // The whole player block, including the bob counter update and the hurt and alert timers,
        // is skipped on odd blink counts, so those counters pause while the player flickers.
        if (player.blinkTimer % 2 != 1) {
            int frame = 0;
            // animState 0 steps a frame every 5 counts, 1 and 4 every 2, and other states hold
            // frame 0.
            switch (player.animState) {
                case 0:
                    frame = player.animCounter / 5;
                    break;
                case 1:
                case 4:
                    frame = player.animCounter / 2;
                    break;
                default:
                    break;
            }
            if (player.facing == 1) {
                player.sprite.setTransform(Sprite.TRANS_NONE);
            } else {
                player.sprite.setTransform(Sprite.TRANS_MIRROR);
            }
            int drawX = player.posX - MainCanvas.world.scrollX - player.offsetX;
            int drawY = player.posY - MainCanvas.world.scrollY - player.offsetY + 6 + MainCanvas.world.viewOffsetY;
            // During a melee swing the sprite is shifted 17 px toward the facing side.
            if (player.meleeActive) {
                drawX += 17 * (player.facing == 0 ? -1 : 1);
            }
            player.sprite.setFrame(frame);
            player.sprite.setPosition(drawX, drawY);
            player.sprite.paint(graphics);
            // Charge flash needs charge above 5 and some shield: full charge 20 with shield 3 or
            // more uses sprite 173, charge over 10 with shield 2 or more uses 172, and anything
            // else uses 171, with up to a few pixels of random jitter.
            if (!player.meleeActive && player.charge > 5 && player.shield > 0) {
                Sprite flash;
                if (player.charge == 20 && player.shield >= 3) {
                    flash = Sprites.sprites[173];
                } else if (player.charge > 10 && player.shield >= 2) {
                    flash = Sprites.sprites[172];
                } else {
                    flash = Sprites.sprites[171];
                }
                flash.setPosition(drawX + ((player.facing == 0 ? player.width + 5 - flash.getWidth() : -5) + Assets.randomInt(3)),
                        drawY + (14 + Assets.randomInt(3)));
                flash.paint(graphics);
            }
            // The bob phase runs -10..10 and back, one step per drawn frame, and entities read it
            // for their hint icons.
            if (player.bobPhase < 10) {
                player.bobPhase++;
            } else {
                player.bobPhase = -10;
            }
            // Five icons ring the player while hurtTimer is positive; it drops by 35 per drawn
            // frame, so 350 lasts 10 frames.
            if (player.hurtTimer > 0) {
                int lift = Math.abs(player.bobPhase / 2);
                boolean low = player.bobPhase < 0;
                Sprites.effectSprite.setFrame(low ? 0 : 7);
                Sprites.effectSprite.setPosition(drawX - player.offsetX - lift, drawY + player.height);
                Sprites.effectSprite.paint(graphics);
                Sprites.effectSprite.setFrame(low ? 14 : 12);
                Sprites.effectSprite.setPosition(drawX - player.offsetX - lift, drawY - Sprites.iconH - lift);
                Sprites.effectSprite.paint(graphics);
                Sprites.effectSprite.setFrame(low ? 1 : 9);
                Sprites.effectSprite.setPosition(drawX + player.width + lift, drawY + player.height);
                Sprites.effectSprite.paint(graphics);
                Sprites.effectSprite.setFrame(low ? 15 : 13);
                Sprites.effectSprite.setPosition(drawX + player.width + lift, drawY - Sprites.iconH - lift);
                Sprites.effectSprite.paint(graphics);
                Sprites.effectSprite.setFrame(low ? 2 : 6);
                Sprites.effectSprite.setPosition(drawX + Sprites.iconW / 2, drawY - Sprites.iconH - lift);
                Sprites.effectSprite.paint(graphics);
                player.hurtTimer -= 35;
            }
            // The alert icon shows above the player until alertTimer, counted down by 35 per
            // frame, runs out.
            if (player.alertTimer > 0) {
                int lift = Math.abs(player.bobPhase / 2);
                boolean low = player.bobPhase < 0;
                Sprites.effectSprite.setFrame(low ? 3 : 8);
                Sprites.effectSprite.setPosition(drawX + Sprites.iconW / 2, drawY - Sprites.iconH - lift);
                Sprites.effectSprite.paint(graphics);
                player.alertTimer -= 35;
            }
        }

        MainCanvas.world.drawMid(graphics);
        MainCanvas.world.drawFore(graphics);
        MainCanvas.world.drawFg(graphics);
        MainCanvas.world.drawOverlay(graphics);
        // Restores the world clip for the top layer after the layers above may have changed it.
        graphics.setClip(0, MainCanvas.world.viewOffsetY, 176, 208);
        MainCanvas.world.drawTop(graphics);

        // The HUD is drawn only when hudDirty is set, and the flag is then cleared. Code that
        // changes lives, energy, shield, unlocks or coins must set hudDirty for the HUD to show
        // it.
        if (MainCanvas.world.hudDirty) {
            int hudHeight = Sprites.hudHeight;
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(15973731);
            graphics.fillRect(0, 0, 176, hudHeight);
            graphics.setColor(5647105);
            graphics.fillRect(0, hudHeight - 3, 176, 1);
            graphics.setColor(16573849);
            graphics.fillRect(0, hudHeight - 2, 176, 1);
            graphics.setColor(0);
            graphics.fillRect(0, hudHeight - 1, 176, 1);
            Sprites.hudCorner.setFrame(0);
            Sprites.hudCorner.setPosition(0, 0);
            Sprites.hudCorner.paint(graphics);
            Sprites.hudCorner.setFrame(1);
            Sprites.hudCorner.setPosition(176 - Sprites.hudCornerW, 0);
            Sprites.hudCorner.paint(graphics);
            graphics.drawImage(Sprites.hudImages[212], 6, 0, Graphics.TOP | Graphics.LEFT);
            int x = 7 + Sprites.hudPadX;
            MainCanvas.textBuffer.setLength(0);
            MainCanvas.textBuffer.append("x");
            MainCanvas.textBuffer.append(MainCanvas.world.player.lives);
            TextUtil.drawText(MainCanvas.textBuffer.toString(), x, 3, graphics);
            // Moves past the lives text, allowing two digits plus 1 px.
            x += (Sprites.digitWidth << 1) + 1;
            graphics.setClip(0, 0, 176, 208);
            int barY = 2;
            int barHeight = 6;
            // Shield -1 means no shield bar, so the energy bar moves down 2 px and grows to 8 px
            // tall to fill the space.
            if (MainCanvas.world.player.shield == -1) {
                barY += 2;
                barHeight = 8;
            }

            // Width = energy * 42 / 20 in fixed point, filling the 42 px inner bar at energy 20.
            // Energy 10: (10 << 16) / 5120 = 128, * 10752 = 1376256, >> 16 = 21.
            int energyWidth = (MainCanvas.world.player.energy << 8 << 8) / 5120 * 10752 >> 8 >> 8;
            graphics.setColor(0);
            graphics.fillRect(x + 1, barY, 42, barHeight);
            graphics.fillRect(x, barY + 1, 44, barHeight - 2);
            graphics.setColor(3425588);
            graphics.fillRect(x + 1, barY + 1, 42, barHeight - 2);
            graphics.setColor(10129017);
            graphics.fillRect(x + 1, barY + 2, 42, barHeight > 6 ? 2 : 1);
            graphics.setColor(13576752);
            graphics.fillRect(x + 1, barY + 1, energyWidth, barHeight - 2);
            graphics.setColor(15978929);
            graphics.fillRect(x + 1, barY + 2, energyWidth, barHeight > 6 ? 2 : 1);
            if (MainCanvas.world.player.shield != -1) {
                // Width = shield * 42 / 10: shield 5 gives 21 px.
                int shieldWidth = (MainCanvas.world.player.shield << 8 << 8) / 2560 * 10752 >> 8 >> 8;
                graphics.setColor(0);
                graphics.fillRect(x + 1, 9, 42, 6);
                graphics.fillRect(x, 10, 44, 4);
                graphics.setColor(3425588);
                graphics.fillRect(x + 1, 10, 42, 4);
                graphics.setColor(10129017);
                graphics.fillRect(x + 1, 11, 42, 1);
                graphics.setColor(2970562);
                graphics.fillRect(x + 1, 10, shieldWidth, 4);
                graphics.setColor(14607333);
                graphics.fillRect(x + 1, 11, shieldWidth, 1);
            }

            x += 46;
            // One icon per unlocked slot, packed 6 px apart, so a missing unlock leaves no gap.
            for (int n = 0; n < 4; n++) {
                if (MainCanvas.world.player.unlocks[n] == 1) {
                    graphics.drawImage(Sprites.hudImages[n + 140], x, 2, Graphics.TOP | Graphics.LEFT);
                    x += 6;
                }
            }

            MainCanvas.textBuffer.setLength(0);
            MainCanvas.textBuffer.append(MainCanvas.world.player.coins);
            // Coins are right-aligned 4 px from the edge: 3 digits 5 px wide start at 176 - 19 =
            // 157.
            int textX = 176 - (MainCanvas.textBuffer.length() * Sprites.digitWidth + 4);
            TextUtil.drawText(MainCanvas.textBuffer.toString(), textX, 3, graphics);
            MainCanvas.world.hudDirty = false;
        }

        // The dialog is painted last, over the world and HUD.
        if (MainCanvas.dialogOpen) {
            MainCanvas.dialog.paint(graphics);
        }
    }

    /**
     * Draws the level map: one marker per level node, filled (frame 1) up to the reached node, and
     * the reached node blinks, drawn for 5 of every 9 paints as animFrame cycles.
     */
    private void drawMap(Graphics graphics) {
        graphics.setColor(8703479);
        graphics.fillRect(0, 0, 176, 208);
        graphics.drawImage(Sprites.mapImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
        Sprite marker = Sprites.sprites[211];
        if (MainCanvas.animFrame < 8) {
            ++MainCanvas.animFrame;
        } else {
            MainCanvas.animFrame = 0;
        }

        for (int n = this.xPositions.length - 1; n >= 0; n--) {
            int reached = MainCanvas.world.level;
            // Levels above 10 show at the node they belong to, e.g. 13 shows at node 2; any other
            // value above 10 maps to 0.
            if (reached > 10) {
                // Bonus levels map onto the node they branch from
                switch (reached) {
                    case 11:
                        reached = 1;
                        break;
                    case 12:
                    case 13:
                    case 14:
                        reached = 2;
                        break;
                    case 15:
                        reached = 3;
                        break;
                    case 16:
                    case 17:
                        reached = 6;
                        break;
                    case 18:
                        reached = 9;
                        break;
                    default:
                        reached = 0;
                        break;
                }
            }

            marker.setFrame(reached >= n ? 1 : 0);
            marker.setPosition(this.xPositions[n], this.yPositions[n]);
            if (reached != n || MainCanvas.animFrame <= 4) {
                marker.paint(graphics);
            }
        }
    }

    /**
     * Forces synchronous paints, lowering loadingCount before each; it runs at least once.
     * Starting from 20, the paints see counts 19 down to 0.
     */
    private void repaintLoop() {
        do {
            --MainCanvas.loadingCount;
            this.repaint();
            this.serviceRepaints();
        } while (MainCanvas.loadingCount > 0);
    }

    /**
     * Three switches on state in turn: the world, map and end screens, then the menu screens, then
     * the splash screens. Each state appears in one switch only, and each draws its whole screen.
     */
    public final void paint(Graphics g) {
        if (!this.needsRedraw) {
            return;
        }

        this.needsRedraw = false;
        g.setFont(TextUtil.font);

        switch (MainCanvas.state) {
            case 6:
                this.drawWorld(g);
                break;
            // Results: the world with a shrinking stats panel whose rows appear one by one, each
            // newly shown row blinking, with a tag when a total is complete. The timer is lowered
            // here per paint, so the panel's timing depends on the 35 ms repaints in state 7.
            case 7: {
                this.drawWorld(g);
                g.setClip(0, 0, 176, 208);
                MainCanvas.world.drawFore(g);
                int margin = Sprites.margin;
                int panelHeight = 208 - margin * 2;
                int shrink = 0;
                int rowY = Sprites.margin + 5 + margin;
                if (MainCanvas.world.resultsTimer > 500) {
                    // Stats panel. It shrinks during the last 500 ms of resultsTimer, with the same
                    // fraction as drawDialogPanel.
                    shrink = ((MainCanvas.world.resultsTimer - 500) / 10 << 8 << 8) / 12800 * (panelHeight << 8) >> 8 >> 8;
                }

                MainCanvas.drawPanel(g, margin + shrink / 2, panelHeight - shrink);
                // The rows are drawn only while the panel is full size, not while it shrinks.
                if (shrink == 0) {
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
                    int lineHeight = g.getFont().getHeight() + 1;
                    g.setColor(15653834);
                    // blink ≈ resultsTimer / 5. rows = 5 - resultsTimer / 100, as integer math
                    // (200 ms gives 4 rows, 500 ms gives none), so the rows appear one by one as
                    // the timer runs down.
                    int blink = (MainCanvas.world.resultsTimer / 10 << 8 << 8) / 12800 * 25600 >> 8 >> 8;
                    int rows = 5 - ((MainCanvas.world.resultsTimer << 8 << 8) / 128000 * 1280 >> 8 >> 8);
                    int tagX = 156 - g.getFont().stringWidth("00");
                    if (rows > 0) {
                        g.setColor(5261894);
                        // The newest row blinks: blink % 20 over 10 uses the highlight colour. At
                        // resultsTimer 150, blink 30 gives 10 (plain); at 160, blink 32 gives 12
                        // (highlight).
                        if (rows == 1 && blink % 20 > 10) {
                            g.setColor(12755590);
                        }

                        g.setClip(20, 0, 136, 208);
                        TextUtil.drawRow(TextUtil.text("19"), rowY, g);
                        MainCanvas.textBuffer.setLength(0);
                        MainCanvas.textBuffer.append(MainCanvas.world.player.monstersKilled);
                        MainCanvas.textBuffer.append("/");
                        MainCanvas.textBuffer.append(MainCanvas.world.player.monstersTotal);
                        g.drawString(MainCanvas.textBuffer.toString(), 156, rowY, Graphics.TOP | Graphics.RIGHT);
                        // The tag shows only on the newest row and only when every monster was
                        // killed.
                        if (rows == 1 && MainCanvas.world.player.monstersKilled == MainCanvas.world.player.monstersTotal) {
                            MainCanvas.world.drawTag(tagX, rowY - lineHeight / 2, 15983453, 20, Sprites.sprites[205], true);
                        }

                        rowY += lineHeight;
                    }

                    if (rows > 1) {
                        g.setColor(5261894);
                        if (rows == 2 && blink % 20 > 10) {
                            g.setColor(12755590);
                        }

                        TextUtil.drawRow(TextUtil.text("20"), rowY, g);
                        MainCanvas.textBuffer.setLength(0);
                        MainCanvas.textBuffer.append(MainCanvas.world.player.coinsTaken);
                        MainCanvas.textBuffer.append("/");
                        MainCanvas.textBuffer.append(MainCanvas.world.player.coinsTotal);
                        g.drawString(MainCanvas.textBuffer.toString(), 156, rowY, Graphics.TOP | Graphics.RIGHT);
                        // Coins and gems also need a count above zero, so a level with none shows
                        // no tag.
                        if (rows == 2 && MainCanvas.world.player.coinsTaken > 0 && MainCanvas.world.player.coinsTaken == MainCanvas.world.player.coinsTotal) {
                            MainCanvas.world.drawTag(tagX, rowY - lineHeight / 2, 15983453, 20, Sprites.sprites[205], true);
                        }

                        rowY += lineHeight;
                    }

                    if (rows > 2) {
                        g.setColor(5261894);
                        if (rows == 3 && blink % 20 > 10) {
                            g.setColor(12755590);
                        }

                        TextUtil.drawRow(TextUtil.text("22"), rowY, g);
                        MainCanvas.textBuffer.setLength(0);
                        MainCanvas.textBuffer.append(MainCanvas.world.player.gemsFound);
                        MainCanvas.textBuffer.append("/");
                        MainCanvas.textBuffer.append(MainCanvas.world.player.gemsTotal);
                        g.drawString(MainCanvas.textBuffer.toString(), 156, rowY, Graphics.TOP | Graphics.RIGHT);
                        if (rows == 3 && MainCanvas.world.player.gemsFound > 0 && MainCanvas.world.player.gemsFound == MainCanvas.world.player.gemsTotal) {
                            MainCanvas.world.drawTag(tagX, rowY - lineHeight / 2, 15983453, 20, Sprites.sprites[205], true);
                        }

                        rowY += lineHeight;
                    }

                    if (rows > 3) {
                        g.setColor(5261894);
                        if (rows == 4 && blink % 20 > 10) {
                            g.setColor(12755590);
                        }

                        TextUtil.drawRow(TextUtil.text("21"), rowY, g);
                        MainCanvas.textBuffer.setLength(0);
                        MainCanvas.textBuffer.append(MainCanvas.world.player.hitsTaken);
                        g.drawString(MainCanvas.textBuffer.toString(), 156, rowY, Graphics.TOP | Graphics.RIGHT);
                        rowY += lineHeight;
                    }

                    if (rows > 4) {
                        g.setColor(5261894);
                        if (rows == 5 && blink % 20 > 10) {
                            g.setColor(12755590);
                        }

                        TextUtil.drawRow(TextUtil.text("23"), rowY, g);
                        MainCanvas.textBuffer.setLength(0);
                        // Play time as minutes and seconds with zero padding: 125000 ms gives
                        // "2:05".
                        int seconds = MainCanvas.world.player.timeMs / 1000;
                        int minutes = seconds / 60;
                        int rest = seconds % 60;
                        MainCanvas.textBuffer.append(minutes);
                        MainCanvas.textBuffer.append(":");
                        if (rest < 10) {
                            MainCanvas.textBuffer.append("0");
                        }

                        MainCanvas.textBuffer.append(rest);
                        g.drawString(MainCanvas.textBuffer.toString(), 156, rowY, Graphics.TOP | Graphics.RIGHT);
                    }

                    g.setClip(0, 0, 176, 208);
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                }

                // Counted down 35 per paint and held at 0, where the prompt icon appears at the
                // bottom of the panel.
                if (MainCanvas.world.resultsTimer > 0) {
                    MainCanvas.world.resultsTimer -= 35;
                }

                if (MainCanvas.world.resultsTimer < 0) {
                    MainCanvas.world.resultsTimer = 0;
                }

                if (MainCanvas.world.resultsTimer == 0) {
                    Sprites.effectSprite.setFrame(8);
                    Sprites.effectSprite.setPosition((176 - Sprites.iconW) / 2, (208 - panelHeight) / 2 + panelHeight - Sprites.iconH);
                    Sprites.effectSprite.paint(g);
                }

                g.setClip(0, 0, 176, 208);
                MainCanvas.world.drawStats(g, true);
                break;
            }
            // Map with the briefing dialog and the logo in the bottom-right corner.
            case 13: {
                this.drawMap(g);
                if (MainCanvas.dialogOpen) {
                    MainCanvas.dialog.paint(g);
                }

                g.drawImage(Sprites.logo, 173, 205, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            }
            // Map after the briefing: with no dialog open, a bar along the bottom-right holds
            // label "41".
            case 15: {
                this.drawMap(g);
                if (MainCanvas.dialogOpen) {
                    MainCanvas.dialog.paint(g);
                    break;
                }

                String label = TextUtil.text("41");
                int barHeight = Sprites.barH;
                int barY = 208 - barHeight;
                Sprites.barSprite.setFrame(0);
                Sprites.barSprite.setPosition(100, barY);
                Sprites.barSprite.paint(g);
                Sprites.barSprite.setFrame(1);
                int x = 100 + Sprites.barTileW;
                // Tiles frame 1 of the bar from after the end piece to the screen edge; the
                // do-while draws at least one tile.
                do {
                    Sprites.barSprite.setPosition(x, barY);
                    Sprites.barSprite.paint(g);
                } while ((x += Sprites.barTileW) < 176);

                int width = TextUtil.textWidth(label);
                g.setColor(5261894);
                barHeight += 7;
                // The label is centred at x 144: a 40 px label starts at 176 - 52 = 124.
                TextUtil.drawTextAt(label, 176 - (width + 64) / 2, barY + (barHeight - TextUtil.fontHeight) / 2, g);
                break;
            }
            // End-screen list over the world's clear colour; an exception in dialog.paint is
            // printed and the frame still finishes.
            case 16: {
                g.setColor(MainCanvas.world.clearColor);
                g.fillRect(0, 0, 176, 208);
                try {
                    if (MainCanvas.dialogOpen) {
                        MainCanvas.dialog.paint(g);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            }
            // Splash with three icons orbiting above the centre image.
            case 17: {
                if (this.angle < 360) {
                    this.angle += 10;
                } else {
                    this.angle -= 360;
                }

                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                g.drawImage(Sprites.splashImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                for (int n = 0; n < 3; n++) {
                    // The icons sit 120 degrees apart on an ellipse about a point 10 px left of
                    // the screen centre: 40 px radius across and, through the /2, half that down.
                    // The >> 8 scales the sin and cos results.
                    int x = 78 + (Assets.sin(this.angle + n * 120) * 40 >> 8);
                    int y = 66 + (Assets.cos(this.angle + n * 120) * 40 >> 8) / 2;
                    g.drawImage(Sprites.splashIcon1, x, y, Graphics.HCENTER | Graphics.VCENTER);
                }

                g.drawImage(Sprites.splashIcon2, 88, 104 + Sprites.splashImage.getHeight() / 2 + Sprites.splashIcon2.getHeight(), Graphics.TOP | Graphics.HCENTER);
                break;
            }
            default:
                break;
        }

        // Second switch: the main menu, options, instructions and confirmation screens.
        switch (MainCanvas.state) {
            case 4: {
                MainCanvas.drawBackground(g);
                Sprite sprite = Sprites.sprites[209];
                int width = sprite.getWidth();
                int height = sprite.getHeight();
                int left = width;
                int top = 208 - left - height;
                g.setClip(0, 0, 176, 208);
                MainCanvas.drawButton(g, left, top, 176 - left * 2);
                // Inside case 4 this test always passes, so the arrows and selector are always
                // drawn.
                if (MainCanvas.state != 4 && MainCanvas.state != 8) {
                    break;
                }

                MainCanvas.tickShake();
                MainCanvas.drawArrows(g, left + width, top + (height - Sprites.sprites[210].getHeight()) / 2);
                // The selector frame equals menuChoice, so each choice has its own frame.
                int itemY = 208 - left - height + (height - Sprites.menuItemH) / 2;
                Sprite selector = Sprites.selectorSprite;
                selector.setFrame(MainCanvas.menuChoice);
                selector.setPosition((176 - Sprites.selectorW) / 2, itemY);
                selector.paint(g);
                break;
            }
            case 8: {
                MainCanvas.drawBackground(g);
                g.setClip(0, 0, 176, 208);
                Sprite sprite = Sprites.sprites[209];
                int width = sprite.getWidth();
                int height = sprite.getHeight();
                int left = width;
                int top = 208 - left - height;
                int valueY = 208 - left - height + (height - Sprites.menuItemH) / 2;
                int labelY = 208 - left - height + (height - Sprites.cornerH) / 2;
                g.setClip(0, 0, 176, 208);
                MainCanvas.drawButton(g, left, top, 176 - left * 2);
                MainCanvas.tickShake();
                // Options arrows sit one button-cap width further in than the main menu's.
                MainCanvas.drawArrows(g, width << 1, top + (height - Sprites.sprites[210].getHeight()) / 2);
                g.setColor(61440);
                int gap = Sprites.cornerW + 2;
                // The row label and value are centred as one group: value width plus cap width
                // plus 2 px.
                int x = (176 - (Sprites.valueW + gap)) / 2;
                if (MainCanvas.selectedItem == 0) {
                    Sprites.cornerSprite.setFrame(2);
                    Sprites.cornerSprite.setPosition(x, labelY);
                    Sprites.cornerSprite.paint(g);
                    // Volume frames: 0 shows 1, 30 shows 2, 70 shows 3, 100 shows 4; any other
                    // value leaves the previous frame.
                    if (Options.musicVolume == 0) {
                        Sprites.valueSprite.setFrame(1);
                    }

                    if (Options.musicVolume == 30) {
                        Sprites.valueSprite.setFrame(2);
                    }

                    if (Options.musicVolume == 70) {
                        Sprites.valueSprite.setFrame(3);
                    }

                    if (Options.musicVolume == 100) {
                        Sprites.valueSprite.setFrame(4);
                    }

                    Sprites.valueSprite.setPosition(x + gap, valueY);
                    Sprites.valueSprite.paint(g);
                }

                if (MainCanvas.selectedItem == 1) {
                    Sprites.cornerSprite.setFrame(3);
                    Sprites.cornerSprite.setPosition(x, labelY);
                    Sprites.cornerSprite.paint(g);
                    if (Options.soundVolume == 0) {
                        Sprites.valueSprite.setFrame(1);
                    }

                    if (Options.soundVolume == 30) {
                        Sprites.valueSprite.setFrame(2);
                    }

                    if (Options.soundVolume == 70) {
                        Sprites.valueSprite.setFrame(3);
                    }

                    if (Options.soundVolume == 100) {
                        Sprites.valueSprite.setFrame(4);
                    }

                    Sprites.valueSprite.setPosition(x + gap, valueY);
                    Sprites.valueSprite.paint(g);
                }

                if (MainCanvas.selectedItem == 2) {
                    Sprites.cornerSprite.setFrame(4);
                    Sprites.cornerSprite.setPosition(x, labelY);
                    Sprites.cornerSprite.paint(g);
                    // Vibration on shows value frame 0, off shows frame 1.
                    if (Options.vibrationOn) {
                        Sprites.valueSprite.setFrame(0);
                    } else {
                        Sprites.valueSprite.setFrame(1);
                    }

                    Sprites.valueSprite.setPosition(x + gap, valueY);
                    Sprites.valueSprite.paint(g);
                }

                // The exit row reuses the main menu selector with frame 6.
                if (MainCanvas.selectedItem == 3) {
                    Sprites.selectorSprite.setFrame(6);
                    Sprites.selectorSprite.setPosition((176 - Sprites.selectorW) / 2, valueY);
                    Sprites.selectorSprite.paint(g);
                }

                break;
            }
            case 11: {
                MainCanvas.drawBackground(g);
                try {
                    if (MainCanvas.dialogOpen) {
                        MainCanvas.dialog.paint(g);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                g.setClip(0, 0, 176, 208);
                break;
            }
            // New-game confirmation; the soft-key labels appear only until the close animation
            // passes 500 ms.
            case 23: {
                MainCanvas.drawBackground(g);
                MainCanvas.dialog.paint(g);
                g.setClip(0, 0, 176, 208);
                if (MainCanvas.transitionTime <= 500) {
                    this.drawLeftLabel(g, TextUtil.text("17"));
                    this.drawRightLabel(g, TextUtil.text("18"));
                }
                break;
            }
            default:
                break;
        }

        // Third switch: the title slide, title shake, logo screen and sound prompt.
        switch (MainCanvas.state) {
            case 1: {
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                // The title sits loadingCount / loadingMax * 138 px above centre and slides down
                // as repaintLoop counts down: count 19 of 20 gives 130 px, 0 gives 0.
                int offset = (MainCanvas.loadingCount << 8 << 8) / (MainCanvas.loadingMax << 8) * 35328 >> 8 >> 8;
                g.drawImage(MainCanvas.titleImage, 88, 104 - offset, Graphics.HCENTER | Graphics.VCENTER);
                break;
            }
            case 2: {
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                int shakeX = 0;
                int shakeY = 0;
                // The title shakes by random offsets while loadingCount is above 0; the last paint
                // at 0 shows it still.
                if (MainCanvas.loadingCount > 0) {
                    shakeX = Assets.randomInt(4);
                    shakeY = Assets.randomInt(4);
                }

                g.drawImage(MainCanvas.titleImage, shakeX + 88, shakeY + 104, Graphics.HCENTER | Graphics.VCENTER);
                break;
            }
            case 18: {
                MainCanvas.drawBackground(g);
                g.drawImage(Sprites.logo, 173, 205, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            }
            // Sound prompt: centred text with the soft-key corner icons, frame 0 bottom-left and
            // frame 1 bottom-right.
            case 21: {
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                g.setColor(15963649);
                TextUtil.drawCentered(TextUtil.label("16"), (208 - TextUtil.fontHeight) / 2, g);
                Sprites.cornerSprite.setFrame(0);
                Sprites.cornerSprite.setPosition(0, 208 - Sprites.cornerH);
                Sprites.cornerSprite.paint(g);
                Sprites.cornerSprite.setFrame(1);
                Sprites.cornerSprite.setPosition(176 - Sprites.cornerW, 208 - Sprites.cornerH);
                Sprites.cornerSprite.paint(g);
                break;
            }
            default:
                break;
        }

        // Set again only if the switches finish without an exception.
        this.needsRedraw = true;
    }

    /**
     * Defaults: sound and music on at volume 30, vibration on.
     */
    private static void resetOptions() {
        Options.soundOn = true;
        Options.soundVolume = 30;
        Options.musicOn = true;
        Options.musicVolume = 30;
        Options.vibrationOn = true;
    }

    /**
     * Rewrites record 1 of store "A" in the same field order startGame reads: sound flag, sound
     * volume byte, music flag, music volume byte, vibration flag. The store is not created here,
     * and any failure is ignored.
     */
    private static void saveOptions() {
        try {
            MainCanvas.saveStore = RecordStore.openRecordStore("A", false);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(Options.soundOn);
            out.writeByte(Options.soundVolume);
            out.writeBoolean(Options.musicOn);
            out.writeByte(Options.musicVolume);
            out.writeBoolean(Options.vibrationOn);
            MainCanvas.saveStore.setRecord(1, bytes.toByteArray(), 0, bytes.toByteArray().length);
            MainCanvas.saveStore.closeRecordStore();
        } catch (Throwable e) {
        }
    }

    /**
     * Replaces the store with one record holding the level, player, monsters, projectiles,
     * entities and world state, in an order that loadGame reads field for field. Each section has
     * its own catch-all, so a failure in one section does not stop the later sections from being
     * written.
     */
    public final void saveGame(String storeName) {
        // Deleting first means the store holds only this record, which loadGame reads as the first
        // record.
        MainCanvas.deleteStore(storeName);
        try {
            MainCanvas.levelStore = RecordStore.openRecordStore(storeName, true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(MainCanvas.world.level);
            Player player = MainCanvas.world.player;
            // prepareSave runs before any player field is written.
            MainCanvas.world.prepareSave();
            try {
                out.writeInt(player.posX);
                out.writeInt(player.posY);
                out.writeInt(player.velX);
                out.writeInt(player.velY);
                out.writeInt(player.swingTimer);
                out.writeInt(player.knockBack);
                out.writeInt(player.blinkTimer);
                out.writeByte(player.energy);
                out.writeByte(player.shield);
                out.writeInt(player.coins);
                out.writeByte(player.lives);
                out.writeInt(player.score);
                for (int n = 0; n < 4; n++) {
                    out.writeByte(player.unlocks[n]);
                }

                for (int n = 0; n < 8; n++) {
                    out.writeByte(player.slotKind[n]);
                    out.writeByte(player.slotCount[n]);
                    out.writeByte(player.slotState[n]);
                }

                out.writeInt(player.monstersKilled);
                out.writeInt(player.monstersTotal);
                out.writeInt(player.coinsTaken);
                out.writeInt(player.coinsTotal);
                out.writeInt(player.gemsFound);
                out.writeInt(player.gemsTotal);
                out.writeInt(player.hitsTaken);
                out.writeInt(player.timeMs);
                out.writeInt(player.hurtTimer);
                out.writeInt(player.alertPending);
                out.writeInt(player.alertTimer);
            } catch (Throwable e) {
            }

            MonsterList monsters = MainCanvas.world.monsters;
            // Each list is written as a count of used slots followed by those slots, skipping the
            // -1979 empties; monsters have 50 slots.
            int monsterCount = 0;
            try {
                for (int n = 0; n < 50; n++) {
                    if (monsters.fixedX[n] != -1979) {
                        ++monsterCount;
                    }
                }

                out.writeInt(monsterCount);
                for (int n = 0; n < 50; n++) {
                    if (monsters.fixedX[n] != -1979) {
                        out.writeInt(monsters.fixedX[n]);
                        out.writeInt(monsters.fixedY[n]);
                        out.writeInt(monsters.rangeStart[n]);
                        out.writeInt(monsters.rangeMid[n]);
                        out.writeInt(monsters.rangeEnd[n]);
                        out.writeByte(monsters.animTick[n]);
                        out.writeByte(monsters.kinds[n]);
                        out.writeByte(monsters.facing[n]);
                        out.writeByte(monsters.states[n]);
                        out.writeByte(monsters.stateTimers[n]);
                        out.writeByte(monsters.healths[n]);
                        out.writeByte(monsters.modes[n]);
                        out.writeInt(monsters.hitTimers[n]);
                        out.writeByte(monsters.speeds[n]);
                        out.writeByte(monsters.turns[n]);
                        out.writeByte(monsters.steps[n]);
                    }
                }

                // The boss flags follow the monster records, and loadGame reads them in the same
                // place.
                out.writeBoolean(monsters.bossWaiting);
                out.writeInt(monsters.bossTimer);
            } catch (Throwable e) {
            }

            ProjectileList projectiles = MainCanvas.world.projectiles;
            int projectileCount = 0;
            try {
                for (int n = 0; n < 100; n++) {
                    if (projectiles.xs[n] != -1979) {
                        ++projectileCount;
                    }
                }

                out.writeInt(projectileCount);
                for (int n = 0; n < 100; n++) {
                    if (projectiles.xs[n] != -1979) {
                        out.writeInt(projectiles.xs[n]);
                        out.writeInt(projectiles.ys[n]);
                        out.writeByte(projectiles.dirX[n]);
                        out.writeByte(projectiles.dirY[n]);
                        out.writeInt(projectiles.timers[n]);
                        out.writeByte(projectiles.types[n]);
                        out.writeChar(projectiles.kinds[n]);
                        out.writeByte(projectiles.bobs[n]);
                    }
                }
            } catch (Throwable e) {
            }

            EntityTypes entities = MainCanvas.world.entities;
            int entityCount = 0;
            try {
                for (int n = 0; n < 200; n++) {
                    if (entities.xs[n] != -1979) {
                        ++entityCount;
                    }
                }

                out.writeInt(entityCount);
                for (int n = 0; n < 200; n++) {
                    if (entities.xs[n] != -1979) {
                        out.writeInt(entities.xs[n]);
                        if (entities.kinds[n] == '\u00cb') {
                            // Entities of this kind are stored 72 px lower than their current y,
                            // and loadGame reads the stored value back as the new y.
                            out.writeInt(entities.ys[n] + 72);
                        } else {
                            out.writeInt(entities.ys[n]);
                        }

                        out.writeChar(entities.kinds[n]);
                        out.writeByte(entities.subB[n]);
                        out.writeByte(entities.dirFlag[n]);
                        out.writeByte(entities.subE[n]);

                        char kind = entities.kinds[n];
                        // Kind-specific fields follow, each written as a 2-byte char. loadGame
                        // reads them back with readChar and narrows them to byte, so only the low
                        // 8 bits are kept.
                        if (kind == '\u00b3') {
                            out.writeChar(entities.subG[n]);
                        } else if (EntityTypes.isPair(kind)) {
                            out.writeChar(entities.subD[n]);
                            out.writeChar(entities.subC[n]);
                            out.writeInt(entities.minX[n]);
                            out.writeInt(entities.minY[n]);
                            out.writeInt(entities.maxX[n]);
                            out.writeInt(entities.subH[n]);
                            out.writeChar(entities.subA[n]);
                        } else if (EntityTypes.isSinkable(kind)) {
                            out.writeChar(entities.subD[n]);
                            out.writeChar(entities.subC[n]);
                        } else if (EntityTypes.isTrigger(kind)) {
                            out.writeChar(entities.subD[n]);
                            out.writeChar(entities.subC[n]);
                            out.writeChar(entities.subB[n]);
                            out.writeChar(entities.subA[n]);
                            out.writeChar(entities.subG[n]);
                        } else if (EntityTypes.isBlock(kind)) {
                            out.writeChar(entities.subD[n]);
                            out.writeChar(entities.subC[n]);
                            out.writeChar(entities.subA[n]);
                        } else if (EntityTypes.isItem(kind)) {
                            out.writeChar(entities.subD[n]);
                            out.writeChar(entities.subA[n]);
                            out.writeChar(entities.subB[n]);
                            out.writeChar(entities.subE[n]);
                        } else if (EntityTypes.isSwitch(kind)) {
                            out.writeChar(entities.subD[n]);
                            out.writeChar(entities.subC[n]);
                            out.writeChar(entities.subB[n]);
                            out.writeChar(entities.subA[n]);
                        } else if (EntityTypes.isMarker(kind)) {
                            out.writeChar(entities.subA[n]);
                        } else if (kind == '\u00cb') {
                            out.writeChar(entities.subD[n]);
                            out.writeChar(entities.subC[n]);
                        } else if (kind == '\u00d5' || kind == '\u00cc') {
                            out.writeChar(entities.subB[n]);
                        }
                    }
                }
            } catch (Throwable e) {
            }

            // The world's own state, then the paused flag and checkpoint, come last.
            MainCanvas.world.writeState(out);
            out.writeBoolean(MainCanvas.world.paused);
            out.writeInt(MainCanvas.world.checkpoint);
            MainCanvas.levelStore.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
            MainCanvas.levelStore.closeRecordStore();
        } catch (Exception e) {
        } finally {
            // Closing again in finally covers failures before the close in the try; an error from
            // closing twice is ignored.
            if (MainCanvas.levelStore != null) {
                try {
                    MainCanvas.levelStore.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Errors such as a missing store are ignored, so this can run for stores that do not exist, as
     * newGame does for "l0".."l19".
     */
    public static void deleteStore(String storeName) {
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) {
        }
    }

    /**
     * Restores a game from the first record of the store. The level is rebuilt by enterLevel
     * first, then the saved values overwrite the fresh ones. spawn -1 keeps the saved player
     * position, and stay picks the end state: 15 (map) or 6 (play). Returns false if an exception
     * escapes the per-section catches.
     */
    public final boolean loadGame(String storeName, int spawn, boolean stay) {
        try {
            MainCanvas.levelStore = RecordStore.openRecordStore(storeName, false);
            RecordEnumeration records = MainCanvas.levelStore.enumerateRecords(null, null, false);
            byte[] record = MainCanvas.levelStore.getRecord(records.nextRecordId());
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            boolean wasBonus = MainCanvas.world.level > 10;
            MainCanvas.world.level = in.readByte();
            // It is a bonus transition if either the current or the loaded level is above 10;
            // enterLevel is then told not to stay.
            boolean bonus = wasBonus || MainCanvas.world.level > 10;
            this.enterLevel(!bonus, spawn);

            Player player = MainCanvas.world.player;
            // Bonus levels keep the current stats unless resuming
            boolean keepStats = bonus && !stay;
            try {
                int x = in.readInt();
                int y = in.readInt();
                if (spawn == -1) {
                    player.posX = x;
                    player.posY = y;
                    // Positions are stored in pixels and shifted left 4 for teleport, so 100 px
                    // becomes 1600.
                    player.teleport(player.posX << 4, player.posY << 4, false);
                }

                player.velX = in.readInt();
                player.velY = in.readInt();
                player.swingTimer = in.readInt();
                player.knockBack = in.readInt();
                player.blinkTimer = in.readInt();
                byte energy = in.readByte();
                byte shield = in.readByte();
                int coins = in.readInt();
                byte lives = in.readByte();
                if (!keepStats) {
                    player.energy = energy;
                    player.shield = shield;
                    player.coins = coins;
                    player.lives = lives;
                }

                player.score = in.readInt();
                for (int n = 0; n < 4; n++) {
                    byte unlock = in.readByte();
                    if (!keepStats) {
                        player.unlocks[n] = unlock;
                    }
                }

                for (int n = 0; n < 8; n++) {
                    player.slotKind[n] = in.readByte();
                    player.slotCount[n] = in.readByte();
                    player.slotState[n] = in.readByte();
                }

                player.monstersKilled = in.readInt();
                player.monstersTotal = in.readInt();
                player.coinsTaken = in.readInt();
                player.coinsTotal = in.readInt();
                player.gemsFound = in.readInt();
                player.gemsTotal = in.readInt();
                player.hitsTaken = in.readInt();
                player.timeMs = in.readInt();
                player.hurtTimer = in.readInt();
                player.alertPending = in.readInt();
                player.alertTimer = in.readInt();
            } catch (Throwable e) {
            }

            MonsterList monsters = MainCanvas.world.monsters;
            // Every slot is emptied first, so slots beyond the saved count stay at -1979.
            MainCanvas.fillInvalid(monsters.fixedX);
            try {
                int count = in.readInt();
                for (int n = 0; n < count; n++) {
                    monsters.fixedX[n] = in.readInt();
                    monsters.fixedY[n] = in.readInt();
                    // Pixel positions are the fixed-point values shifted right 4: 1600 gives 100.
                    monsters.pixelX[n] = monsters.fixedX[n] >> 4;
                    monsters.pixelY[n] = monsters.fixedY[n] >> 4;
                    monsters.rangeStart[n] = in.readInt();
                    monsters.rangeMid[n] = in.readInt();
                    monsters.rangeEnd[n] = in.readInt();
                    monsters.animTick[n] = in.readByte();
                    monsters.kinds[n] = (char) in.readByte();
                    monsters.facing[n] = in.readByte();
                    monsters.states[n] = in.readByte();
                    monsters.stateTimers[n] = in.readByte();
                    monsters.healths[n] = in.readByte();
                    monsters.modes[n] = in.readByte();
                    monsters.hitTimers[n] = in.readInt();
                    monsters.speeds[n] = in.readByte();
                    monsters.turns[n] = in.readByte();
                    monsters.steps[n] = in.readByte();
                    // initAt runs after a slot's fields are read.
                    monsters.initAt(n);
                }

                monsters.bossWaiting = in.readBoolean();
                monsters.bossTimer = in.readInt();
            } catch (Throwable e) {
            }

            ProjectileList projectiles = MainCanvas.world.projectiles;
            MainCanvas.fillInvalid(projectiles.xs);
            try {
                int count = in.readInt();
                for (int n = 0; n < count; n++) {
                    projectiles.xs[n] = in.readInt();
                    projectiles.ys[n] = in.readInt();
                    projectiles.dirX[n] = in.readByte();
                    projectiles.dirY[n] = in.readByte();
                    projectiles.timers[n] = in.readInt();
                    projectiles.types[n] = in.readByte();
                    projectiles.kinds[n] = in.readChar();
                    projectiles.bobs[n] = in.readByte();
                    projectiles.initAt(n);
                }
            } catch (Throwable e) {
            }

            EntityTypes entities = MainCanvas.world.entities;
            MainCanvas.fillInvalid(entities.xs);
            try {
                int count = in.readInt();
                for (int n = 0; n < count; n++) {
                    entities.xs[n] = in.readInt();
                    entities.ys[n] = in.readInt();
                    // Fixed-point copies of the position, 16 units per pixel.
                    entities.px[n] = entities.xs[n] << 4;
                    entities.py[n] = entities.ys[n] << 4;
                    entities.kinds[n] = in.readChar();
                    entities.subB[n] = in.readByte();
                    entities.dirFlag[n] = in.readByte();
                    entities.subE[n] = in.readByte();

                    char kind = entities.kinds[n];
                    if (kind == '\u00b3') {
                        entities.subG[n] = (byte) in.readChar();
                    } else if (EntityTypes.isPair(kind)) {
                        entities.subD[n] = (byte) in.readChar();
                        entities.subC[n] = (byte) in.readChar();
                        entities.minX[n] = in.readInt();
                        entities.minY[n] = in.readInt();
                        entities.maxX[n] = in.readInt();
                        entities.subH[n] = in.readInt();
                        entities.subA[n] = (byte) in.readChar();
                    } else if (EntityTypes.isSinkable(kind)) {
                        entities.subD[n] = (byte) in.readChar();
                        entities.subC[n] = (byte) in.readChar();
                    } else if (EntityTypes.isTrigger(kind)) {
                        entities.subD[n] = (byte) in.readChar();
                        entities.subC[n] = (byte) in.readChar();
                        entities.subB[n] = (byte) in.readChar();
                        entities.subA[n] = (byte) in.readChar();
                        entities.subG[n] = (byte) in.readChar();
                    } else if (EntityTypes.isBlock(kind)) {
                        entities.subD[n] = (byte) in.readChar();
                        entities.subC[n] = (byte) in.readChar();
                        entities.subA[n] = (byte) in.readChar();
                    } else if (EntityTypes.isItem(kind)) {
                        entities.subD[n] = (byte) in.readChar();
                        entities.subA[n] = (byte) in.readChar();
                        entities.subB[n] = (byte) in.readChar();
                        entities.subE[n] = (byte) in.readChar();
                    } else if (EntityTypes.isSwitch(kind)) {
                        entities.subD[n] = (byte) in.readChar();
                        entities.subC[n] = (byte) in.readChar();
                        entities.subB[n] = (byte) in.readChar();
                        entities.subA[n] = (byte) in.readChar();
                    } else if (EntityTypes.isMarker(kind)) {
                        entities.subA[n] = (byte) in.readChar();
                    } else if (kind == '\u00cb') {
                        entities.subD[n] = (byte) in.readChar();
                        entities.subC[n] = (byte) in.readChar();
                    } else if (kind == '\u00d5' || kind == '\u00cc') {
                        entities.subB[n] = (byte) in.readChar();
                    }

                    // initEntity runs after a slot's fields are read.
                    entities.initEntity(n);
                }
            } catch (Throwable e) {
            }

            MainCanvas.world.readState(in);
            MainCanvas.world.paused = in.readBoolean();
            MainCanvas.world.checkpoint = in.readInt();
            // stay leaves the player on the map (15) until soft key -7, while false goes straight
            // into play.
            MainCanvas.state = stay ? 15 : 6;
            MainCanvas.levelStore.closeRecordStore();
        } catch (Exception e) {
            return false;
        } finally {
            if (MainCanvas.levelStore != null) {
                try {
                    MainCanvas.levelStore.closeRecordStore();
                } catch (Exception e) {
                }
            }

            // The store is released and memory collected whether the load succeeded or not.
            MainCanvas.levelStore = null;
            System.gc();
        }

        return true;
    }

    /**
     * True when the store opens and holds at least one record; a missing store gives false. Cached
     * resources are released either way.
     */
    public static boolean storeExists(String storeName) {
        boolean exists;
        try {
            MainCanvas.levelStore = RecordStore.openRecordStore(storeName, false);
            RecordEnumeration records = MainCanvas.levelStore.enumerateRecords(null, null, false);
            exists = records.numRecords() > 0;
            MainCanvas.levelStore.closeRecordStore();
            MainCanvas.levelStore = null;
            Assets.releaseResources();
        } catch (Exception e) {
            exists = false;
        }

        if (MainCanvas.levelStore != null) {
            try {
                MainCanvas.levelStore.closeRecordStore();
            } catch (Exception e) {
            }
        }

        MainCanvas.levelStore = null;
        Assets.releaseResources();
        return exists;
    }

    /**
     * Builds the separate Menu screen with soft keys -6 and -7, moves its box, text and items 10
     * px in from the panel edges, and sets its colours.
     */
    private void createMenu() {
        int rowHeight = TextUtil.fontHeight + 2;
        // The list height is rounded down to whole text rows: with font height 14 and margin 10,
        // (208 - 20 - 20) / 14 = 12 rows, 168 px.
        int listHeight = (208 - (rowHeight + 4) - 2 * Sprites.margin) / TextUtil.fontHeight * TextUtil.fontHeight;
        MainCanvas.menu = new Menu("Felix2", this, TextUtil.font, -6, -7, 1, MainCanvas.offsetX + 5, Sprites.margin, MainCanvas.canvasWidth - 10, listHeight);
        MainCanvas.menu.menuX += 10;
        MainCanvas.menu.textX += 10;
        MainCanvas.menu.textW -= 20;
        MainCanvas.menu.menuW += 10;
        MainCanvas.menu.itemX += 10;
        MainCanvas.menu.itemW -= 20;
        // The list starts below a title row of one font height plus 6 px.
        MainCanvas.menu.setTop(MainCanvas.menu.menuY + 6 + TextUtil.font.getHeight());
        MainCanvas.menu.textColor = 5261894;
        MainCanvas.menu.selColor = 5261894;
        MainCanvas.menu.listX = MainCanvas.offsetX + 10;
        MainCanvas.menu.listWidth = MainCanvas.canvasWidth - 20;
        MainCanvas.menu.bgColor = 15653834;
    }

    /**
     * Draws the menu screen backdrop: the black background with art and a panel from the top that
     * leaves room for a soft-key row at the bottom.
     */
    public final void drawMenuScreen(Graphics graphics) {
        MainCanvas.drawBackground(graphics);
        int rowHeight = TextUtil.fontHeight + 2;
        MainCanvas.drawPanel(graphics, 0, 208 - (rowHeight + 4) - 5);
    }

    /**
     * Fills a box in the panel colour with a 1 px border and leaves the border colour set for the
     * text drawn next.
     */
    public final void drawMenuBox(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(15653834);
        graphics.fillRect(x + 2, y + 2, width - 3, height - 3);
        graphics.setColor(5261894);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(5261894);
    }

    /**
     * The left label sets a full-screen clip first; the right label draws under whatever clip is
     * current.
     */
    public final void drawLeftSoftKey(Graphics graphics, String text) {
        graphics.setClip(0, 0, 176, 208);
        this.drawLeftLabel(graphics, text);
    }

    public final void drawRightSoftKey(Graphics graphics, String text) {
        this.drawRightLabel(graphics, text);
    }

    /**
     * Fills an item's cell by its state, pressed taking priority over selected, and leaves the
     * colour set for the item's text: red for selected, dark otherwise.
     */
    public final void drawMenuItem(Graphics graphics, int x, int y, int width, int height, boolean selected, boolean pressed) {
        if (pressed) {
            graphics.setColor(11376775);
        } else if (selected) {
            graphics.setColor(15653834);
        } else {
            graphics.setColor(15982542);
        }
        graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
        if (selected) {
            graphics.setColor(16711680);
            return;
        }
        graphics.setColor(5261894);
    }

    /**
     * Maps a menu index 0..12 to a text label key; any other index gives null.
     */
    public final String menuLabel(int index) {
        switch (index) {
            case 0:
                return TextUtil.label("6");
            case 1:
                return TextUtil.label("5");
            case 2:
                return TextUtil.label("7");
            case 3:
                return TextUtil.label("8");
            case 4:
                return TextUtil.label("4");
            case 5:
                return TextUtil.label("9");
            case 6:
                return TextUtil.label("10");
            case 7:
                return TextUtil.label("11");
            case 8:
                return TextUtil.label("12");
            case 9:
                return TextUtil.label("13");
            case 10:
                return TextUtil.label("3");
            case 11:
                return TextUtil.label("14");
            case 12:
                return TextUtil.label("15");
            default:
                return null;
        }
    }

    /**
     * Returns to this canvas from the Menu, frees it and reopens the main menu. The cursor is then
     * set to 2, the choice that opens the Menu, overriding the default from showMainMenu.
     */
    public final void closeMenu() {
        Display.getDisplay(MidletMain.midlet).setCurrent(this);
        MainCanvas.menu = null;
        Assets.releaseResources();
        this.showMainMenu(false);
        MainCanvas.menuChoice = 2;
    }

    public MainCanvas() {
        super(false);
        this.angle = 0;
        // Level node positions on the map
        this.xPositions = new int[]{8, 46, 43, 66, 77, 113, 130, 130, 145, 133, 134};
        this.yPositions = new int[]{116, 120, 77, 50, 97, 146, 118, 95, 76, 52, 151};
        this.needsRedraw = true;
        // Full screen gives the 176x208 area every draw method assumes.
        this.setFullScreenMode(true);
        // Resource loading in Assets uses this class to find files.
        Assets.resourceClass = this.getClass();
        MainCanvas.options = new Options();
    }

    /**
     * Loads options from store "A"; if that fails, defaults are used and written to a new store
     * when it is empty. It then creates the 215-entry sprite table with only the button-cap sprite
     * 209 loaded and shows the sound prompt (state 21).
     */
    public final void startGame() {
        MainCanvas.menuChoice = 1;
        MainCanvas.selectedItem = 0;
        MainCanvas.resetOptions();

        boolean loaded = true;
        try {
            MainCanvas.saveStore = RecordStore.openRecordStore("A", false);
            RecordEnumeration records = MainCanvas.saveStore.enumerateRecords(null, null, false);
            byte[] record = MainCanvas.saveStore.getRecord(records.nextRecordId());
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            Options.soundOn = in.readBoolean();
            Options.soundVolume = in.readByte();
            Options.musicOn = in.readBoolean();
            Options.musicVolume = in.readByte();
            Options.vibrationOn = in.readBoolean();
            MainCanvas.saveStore.closeRecordStore();
        } catch (Throwable e) {
            loaded = false;
        }

        // Resetting again undoes any fields the failed read had already set.
        if (!loaded) {
            MainCanvas.resetOptions();
            try {
                MainCanvas.saveStore = RecordStore.openRecordStore("A", true);
                if (MainCanvas.saveStore.getNumRecords() == 0) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(bytes);
                    out.writeBoolean(Options.soundOn);
                    out.writeByte(Options.soundVolume);
                    out.writeBoolean(Options.musicOn);
                    out.writeByte(Options.musicVolume);
                    out.writeBoolean(Options.vibrationOn);
                    MainCanvas.saveStore.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
                }

                MainCanvas.saveStore.closeRecordStore();
            } catch (Throwable e) {
            }
        }

        // Raised from 5 to 6 so the main menu covers choices 0..5, including quit.
        ++MainCanvas.optionCount;
        Sprites.sprites = new Sprite[215];
        Sprites.sprites[209] = Assets.loadSprite("/209", 2, 1);
        Sprites.updateSprites();
        MainCanvas.state = 21;
    }

    /**
     * Paints at once when the canvas is shown again.
     */
    protected final void showNotify() {
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Leaving the canvas mid-game saves and returns to the menu quietly, without restarting the
     * menu tune.
     */
    protected final void hideNotify() {
        if (MainCanvas.state == 6 && !MainCanvas.world.paused) {
            this.gameToMenu(true);
        }
    }

    /**
     * Starts a fresh game: loads game sprites and a new World, shows the briefing for the World's
     * starting level, deletes store "B" and the stores "l0" to "l19", sets level 0 with 3 lives,
     * 20 energy and no shield, then enters the level, ending on the map in state 15.
     */
    private void newGame() {
        System.out.println("newGame() - in " + MainCanvas.runtime.freeMemory());
        Sprites.loadGameSprites();
        System.out.println("1 [" + MainCanvas.runtime.freeMemory() + "]");
        Sprites.loadHudSprites();
        MainCanvas.world = new World();
        System.out.println("2 [" + MainCanvas.runtime.freeMemory() + "]");
        this.showBriefing(false);
        System.out.println("3 [" + MainCanvas.runtime.freeMemory() + "]");
        MainCanvas.deleteStore("B");

        for (int n = 0; n < 20; ++n) {
            MainCanvas.deleteStore("l" + n);
        }

        MainCanvas.world.level = 0;
        MainCanvas.world.player.coins = 0;
        MainCanvas.world.player.lives = 3;
        MainCanvas.world.player.energy = 20;
        // Shield -1 hides the shield bar and gives the energy bar the taller layout.
        MainCanvas.world.player.shield = -1;
        MainCanvas.world.player.hidden = false;
        MainCanvas.world.paused = false;
        MainCanvas.world.checkpoint = 0;
        MainCanvas.world.hudDirty = true;
        this.enterLevel(true, -1);

        System.out.println("5 [" + MainCanvas.runtime.freeMemory() + "]");
    }

    /**
     * Loads the map image and opens the briefing dialog for the current level, e.g. level 3 opens
     * "/103.d", then paints the map at once in state 13 and loads the play tune. stay false makes
     * the dialog's last argument true.
     */
    private void showBriefing(boolean stay) {
        Sprites.mapImage = Assets.loadImage("/map.png");
        MainCanvas.dialog = new Dialog();
        MainCanvas.dialog.open("/" + (100 + MainCanvas.world.level) + ".d", 208 - 2 * Sprites.margin, !stay);
        Sprites.mapScroll = 0;
        MainCanvas.state = 13;
        this.repaint();
        this.serviceRepaints();
        MainCanvas.options.loadPlayTune();
    }

    /**
     * Loads and resets the current level, then places the player at the item whose subD equals
     * spawn. State is 0 during the work and becomes 15 (map) if stay, else stays 0.
     */
    final void enterLevel(boolean stay, int spawn) {
        MainCanvas.state = 0;
        Sprites.loadLevel(MainCanvas.world.level);
        MainCanvas.world.reset();
        MainCanvas.world.hudDirty = true;
        MainCanvas.world.scrollX = -1;

        // Find the item whose id matches the requested spawn point
        EntityTypes entities = MainCanvas.world.entities;
        int found = -1;
        for (int n = 199; n >= 0; --n) {
            // subD 0 never matches, and -1, the value callers pass for no spawn point, matches
            // only an item whose subD is -1.
            if (entities.xs[n] != -1979 && EntityTypes.isItem(entities.kinds[n]) && entities.subD[n] != 0 && entities.subD[n] == spawn) {
                found = n;
                break;
            }
        }

        if (found != -1) {
            // Places the player at the item's horizontal centre, 2 px above its bottom, in
            // fixed-point units.
            MainCanvas.world.player.teleport(MainCanvas.world.entities.xs[found] + MainCanvas.world.entities.w[found] / 2 << 4,
                    MainCanvas.world.entities.ys[found] + MainCanvas.world.entities.h[found] - 2 << 4, false);
        }

        MainCanvas.state = stay ? 15 : 0;
    }

    /**
     * Leaves play for the main menu, saving to "B" first. With no energy left, the player is reset
     * and the method returns with state 0, without saving or opening the menu.
     */
    private void gameToMenu(boolean background) {
        System.out.println(Thread.currentThread() + " gameToMainMenu() - in " + Thread.activeCount());

        MainCanvas.state = 0;
        if (MainCanvas.world.player.energy <= 0) {
            MainCanvas.world.player.reset();
            return;
        }

        this.saveGame("B");
        Options.apply();
        Options.reset();
        this.showMainMenu(background);
        System.out.println(Thread.currentThread() + " gameToMainMenu() - out " + Thread.activeCount());
    }

    /**
     * Frees the world and its sprites, if any, reloads the menu sprites and art, checks for a
     * save, and opens the main menu in state 4 with the cursor on choice 0 when a save exists, or
     * 1 otherwise. hidden skips the menu tune.
     */
    private void showMainMenu(boolean hidden) {
        MainCanvas.state = 0;

        if (MainCanvas.world != null) {
            Sprites.unloadSprites();
            MainCanvas.world.clear();
            MainCanvas.world = null;
            System.gc();
        }

        Sprites.updateSprites();
        if (Sprites.menuArt == null) {
            Sprites.menuArt = Assets.loadImage("/s.png");
        }

        MainCanvas.hasSave = MainCanvas.storeExists("B");
        MainCanvas.menuChoice = 0;
        if (!MainCanvas.hasSave) {
            MainCanvas.menuChoice = 1;
        }

        if (!hidden) {
            MainCanvas.options.playMenuTune();
        }
        MainCanvas.state = 4;
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Sets every element to null so the referenced objects can be collected.
     */
    static final void clearArray(Object[] array) {
        for (int n = 0; n < array.length; ++n) {
            array[n] = null;
        }
    }

    /**
     * Marks every slot empty with -1979, the value the list loops test for.
     */
    static final void fillInvalid(int[] array) {
        int length = array.length;
        for (int n = 0; n < length; n++) {
            array[n] = -1979;
        }
    }

    /**
     * Linear search returning true on the first equal element, false for an empty array.
     */
    static final boolean containsValue(int[] array, int value) {
        for (int element : array) {
            if (element == value) {
                return true;
            }
        }

        return false;
    }

    /**
     * Ends a game: takes the coin count as the final score, deletes the save and frees the world.
     * If the score qualifies, the Menu opens with a new blank-named entry selected for that score;
     * either way the main menu is prepared behind it.
     */
    private void restartGame() {
        MainCanvas.state = 0;
        Options.apply();
        // Read before world.clear, since the world's state is not used after that.
        int finalScore = MainCanvas.world.player.coins;
        MainCanvas.deleteStore("B");
        MainCanvas.world.clear();
        Sprites.unloadSprites();
        Assets.releaseResources();
        Sprites.updateSprites();
        this.createMenu();
        if (MainCanvas.menu.isHighScore(finalScore)) {
            Menu current = MainCanvas.menu;
            if (current.isHighScore(finalScore)) {
                current.select(0);
                // Adds a blank-named entry with the score, moves the cursor to the current cell
                // and sets the menu's state 2.
                current.add(-1, current.items, "", finalScore, true, false);
                current.moveCursor(current.cellX[current.page][current.row], current.cellY[current.page][current.row], 0);
                current.state = 2;
            }
            Display.getDisplay(MidletMain.midlet).setCurrent(MainCanvas.menu);
            MainCanvas.menu.open();
            Thread.yield();
        } else {
            MainCanvas.menu = null;
            Assets.releaseResources();
        }
        this.showMainMenu(false);

        // Same default cursor as showMainMenu sets, given again here.
        MainCanvas.menuChoice = MainCanvas.hasSave ? 0 : 1;
    }
}
