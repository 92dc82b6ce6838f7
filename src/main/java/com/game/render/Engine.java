/*
 * Drives the game's startup, its menu screens and level entry, and reacts to the app being hidden,
 * shown or stopped. performAction(1) loads the first resources and then blocks on loadLock twice:
 * first until loadState reaches 5, then until it reaches 7. handleEvent raises loadState as
 * commands 2 to 6 arrive through GameLoop.enqueueCommand, and a LoadingScreen enqueues command 6
 * itself once its progress passes its threshold. handleEvent then switches scenes and game modes,
 * buildMenu and paintMenuItems shape and draw the ItemList menus, and prepareLevel with
 * rebuildMenu fetch a level's objects, pick its song and install the shared GameState scene. Most
 * state is static, and screenState is 1 during loads, 2 on a menu and 3 in the game scene.
 */
package com.game.render;

import com.RMIDlet;
import com.game.core.GameLoop;
import com.game.core.MidiPlayer;
import com.game.core.Scene;
import com.game.core.SpriteCache;
import com.game.core.ui.ItemList;
import com.game.core.ui.TextLayout;
import com.game.core.ui.TextWidget;
import com.ui.SplashCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Engine {

    // region Initialisation / Interface
    public Engine() {
        // The newest Engine replaces any earlier one in the static instance field.
        instance = this;
    }

    /**
     * Cleared by performAction(2) and set by performAction(3). showPendingScreen and rebuildMenu
     * start music only while it is true.
     */
    private boolean visible = true;

    /**
     * Startup handshake, read and written under loadLock. loadStage is the loader's progress in
     * performAction(1): 4 after the first objects, and 5 while it waits for the splash sequence.
     * loadState is raised by handleEvent to 3, 5, 6 and 7. paintMenuItems draws nothing until
     * loadState >= 7 and loadStage >= 5.
     */
    private static int loadStage = 1;
    private static int loadState = 1;
    private static Object loadLock = new Object();
    /**
     * Counts the splash screens shown by command 6. It is -1 before any, commands 4/5 set it to 1,
     * and at 2 or more the next command 6 ends the splash phase.
     */
    private static int loadStep = -1;
    /**
     * Set when the app is hidden while screenState is 1. While it is set, performAction(3) stops
     * after restarting a queued song, and rebuildMenu goes back to the menu through command 8
     * instead of entering the game.
     */
    private boolean pendingReturn = false;
    public int queuedSong = -1;
    /**
     * Scene saved by performAction(2) and restored by performAction(3) when no other scene has
     * been set. It is null when hiding from the game, so showPendingScreen falls back to list 81.
     */
    private Scene pendingScreen = null;
    public static int screenState = 1;
    public static boolean pageLoaded = false;
    /**
     * Read by command 24 and by buildMenu for list 2. Cleared by commands 11 and 20; command 22
     * keeps it across its reset.
     */
    public static boolean moreGamesShown = false;
    /**
     * Created once by prepareLevel and reused as the game scene by rebuildMenu.
     */
    public static GameState gameModel = null;
    public static Engine instance;
    /**
     * Milliseconds, capped at 500, that the highlighted menu row has stayed selected; reset to 0
     * when the selection moves. lastFrameTime holds the clock at the previous update.
     */
    private static int highlightTimer = 0;
    private static int highlightIndex = 0;
    private static long lastFrameTime = 0;
    // endregion

    // region Event dispatcher
    public final void performAction(int i) {
        // Lifecycle codes: 1 runs the startup load on the calling thread and blocks, 2 hides, 3
        // shows again, and 4 stops the player and saves.
        switch (i) {
            case 1: //*****************************************************************
            {
                // Sound starts off; commands 2/3 later set it from SplashCanvas.soundChoice while
                // loading is still under way.
                MidiPlayer.setEnabled(false);
                // Selector that commands 2/3 pass to SpriteCache.setSelector.
                sessionId = 0;
                // Command 3 runs the text check in handleEvent, then falls through to set
                // loadState 5 and show the first timed splash.
                GameLoop.enqueueCommand(3, this);

                // Cargar recursos iniciales
                SpriteCache.getObject(52);

                synchronized (loadLock) {
                    // When handleEvent has already reached loadState 5, command 6 is queued here
                    // to move the splash sequence on.
                    loadStage = 4;
                    if (loadState >= 5) {
                        GameLoop.enqueueCommand(6, this);
                    }
                }

                SpriteCache.getObject(53);

                // Cargar la base de datos del sistema
                ItemList.host = this;
                // GameState data loads while the splash screens run. gameMode 0 is also the mode
                // that commands 20 and 23 set.
                GameState.loadState();
                GameState.gameMode = 0;
                GameState.loadLevelTable();
                loadMenuData();

                // Esperar a que el estado de carga llegue a 5
                synchronized(loadLock) {
                    // The loop rechecks the condition because wait also returns after the notify
                    // for loadState 3 (commands 2/3) or spuriously. Only loadState 5 from commands
                    // 4/5 lets the loader continue.
                    while (loadState <= 4) {
                        try {
                            loadLock.wait();
                        } catch (InterruptedException ie) {}
                    }
                }

                // Cargar música
                if (MidiPlayer.isEnabled()) {
                    // Song objects are fetched here only if sound is on; command 0 fetches them
                    // later when sound is switched on.
                    loadAssets();
                }

                synchronized (loadLock) {
                    // With loadStage 5, command 6 notifies this waiter when it sets loadState 7,
                    // and later commands 2/3 go straight to list 85.
                    loadStage = 5;
                    while (loadState < 7) {
                        try{
                            loadLock.wait();
                        } catch (InterruptedException ie) { }
                    }

                    // showPendingScreen(null) shows list 81 and sets screenState 2, so later hide
                    // and show events treat the app as past loading.
                    showPendingScreen(null);
                    SpriteCache.release(52);
                    loadMenuData();
                }
                break;
            }

            case 3: // ************************************************************************
            {
                visible = true;

                // A song queued while hidden (showPendingScreen sets 75) starts once visible
                // again. queuedSong is not cleared here, so it plays again on every later show.
                if (queuedSong != -1) {
                    MidiPlayer.play(queuedSong, -1);
                    currentSong = (short) queuedSong;
                }

                // A hide during loading leaves the load to finish; showPendingScreen clears the
                // flag, either directly or through command 8 from rebuildMenu.
                if (pendingReturn) return;

                // Showing the app again while in the game returns to the main menu through command
                // 8 instead of resuming the game scene.
                if (screenState == 3) {
                    GameLoop.enqueueCommand(8, this);
                    return;
                }

                // The saved menu scene comes back only if no scene has been set since hiding.
                if (GameLoop.getScene() == null) {
                    showPendingScreen(pendingScreen);
                    pendingScreen = null;
                }
                break;
            }

            case 2: // ************************************************************************
            {
                visible = false;
                currentSong = -1;

                // During loading only the flag is set; the scene and music are left alone so the
                // load can finish.
                if (screenState == 1) {
                    pendingReturn = true;
                    return;
                }

                pendingReturn = false;
                if (screenState == 3) {
                    pendingScreen = null;
                } else {
                    pendingScreen = GameLoop.getScene();
                }

                // The scene is dropped and music stopped; performAction(3) restores pendingScreen
                // and plays queuedSong.
                GameLoop.setScene(null, false);
                MidiPlayer.stop();
                break;
            }

            case 4: // *************************************************************************
            {
                MidiPlayer.stopPlayer();
                GameState.saveState();
                break;
            }
        }
    }

    /**
     * Command dispatcher fed by GameLoop.enqueueCommand and list items. If obj is an ItemList it
     * becomes style, and if it is a TextWidget its style is used; anything else leaves style null.
     * Fall-through is intended: 2/3 into 4/5 into 6, and 24 into 20 into 21 into 9/12.
     */
    public final void handleEvent(int i, Object obj) {
        ItemList style = null;
        if (obj instanceof ItemList) {
            style = (ItemList)obj;
        } else if (obj instanceof TextWidget) {
            style = ((TextWidget)obj).style;
        }

        switch(i) {
            case 0: // Activar o desactivar el sonido
            {
                // Item 0 of the list gets text 48 when sound is on and 49 when off, keeping its
                // current image id.
                MidiPlayer.setEnabled(!MidiPlayer.isEnabled());

                if (style != null) {
                    TextWidget widget = style.getItem(0);
                    TextLayout lay = widget.layout;
                    widget.setText(SpriteCache.getText(MidiPlayer.isEnabled() ? 48 : 49), lay.imageId);
                }

                // Turning sound on fetches the song objects once, starts song 75 and sets the list
                // as the scene again.
                if (MidiPlayer.isEnabled()) {
                    loadAssets();
                    MidiPlayer.play(75, -1);
                    currentSong = 75;
                    GameLoop.setScene(style, true);
                }
                break;
            }

            case 1:
                break;

            case 2:
            case 3:
            {
                try {
                    SpriteCache.setSelector(sessionId);
                    SpriteCache.getObject(70);
                    // Text 1 is compared with "es" ignoring case: a match gives startMessageId 51
                    // and languageId 1, otherwise 50 and 0. languageId later feeds
                    // SpriteCache.readValue in buildMenu and the code of the last splash.
                    languageCode = SpriteCache.getText(1);

                    if (languageCode.toLowerCase().equals("es")) {
                        startMessageId = 51;
                        languageId = 1;
                    } else {
                        startMessageId = 50;
                        languageId = 0;
                    }

                    SpriteCache.getObject(startMessageId);

                    // Objects 71 and 72 are released and fetched again after the choice above.
                    SpriteCache.release(71);
                    SpriteCache.getObject(71);

                    SpriteCache.release(72);
                    SpriteCache.getObject(72);

                    if (gameModel != null) {
                        GameState.setupPending = true;
                    }

                    // Before loading finishes, loadState 3 only wakes the loader, which waits
                    // again. Execution then falls into case 4, which sets loadState 5.
                    if (loadStage != 5) {
                        synchronized (loadLock) {
                            loadState = 3;
                            loadLock.notify();

                            MidiPlayer.setEnabled(SplashCanvas.soundChoice);
                        }
                    } else {
                        // Si la carga ya terminó, mostrar el menú principal
                        GameLoop.setScene(ItemList.loadList(85), true);
                        return;
                    }
                } catch (Throwable err) {
                }

                // No hay break intencional
            }

            case 4:
            case 5:
            {
                synchronized(loadLock) {
                    // loadState 5 ends the first wait in performAction(1), and loadStep 1 makes
                    // the following case 6 build the last timed splash.
                    loadState = 5;
                    loadLock.notify();
                    loadStep = 1;
                }

                // No hay break intencional
            }

            case 6:
            {
                // Trace from commands 4/5: loadStep enters as 1 and becomes 2, giving an animated
                // splash with code languageId, background 0 and threshold 4000. When
                // LoadingScreen.tick pushes progress past 4000 it enqueues command 6, which now
                // takes the else branch. Starting from loadStep -1, the steps are an untimed
                // splash, then code 117 for 3000, then the 4000 one.
                if (loadStep < 2) {
                    loadState = 6;
                    loadStep++;

                    // Indexed by loadStep. Entry 0 has no threshold and a white background, and
                    // entries 1 and 2 have background 0 and thresholds of 3000 and 4000.
                    int[] codigos = new int[] {-1, 117, languageId};
                    int[] colores = new int[] {0x00ffffff, 0, 0};
                    int[] limites = new int[] {0, 3000, 4000};
                    LoadingScreen splash;

                    if (loadStep == 1) {
                        splash = new LoadingScreen();
                        splash.code = codigos[loadStep];
                        splash.background = colores[loadStep];
                    } else {
                        splash = new LoadingScreen();
                        splash.code = codigos[loadStep];
                        splash.animated = true;
                        splash.background = colores[loadStep];
                    }

                    if (loadStep > 0) {
                        splash.targetId = 6;
                        // progress is static, so it is reset here for each timed splash.
                        LoadingScreen.progress = 0;
                        splash.threshold = limites[loadStep];
                    }

                    GameLoop.setScene(splash, true);
                } else {
                    // Clearing targetId stops the splash from enqueueing command 6 on every later
                    // tick. loadState 7 ends the splash phase; the loader is notified only if it
                    // has reached loadStage 5, and otherwise it sees 7 when it checks.
                    if (GameLoop.getScene() instanceof LoadingScreen) {
                        ((LoadingScreen)GameLoop.getScene()).targetId = -1;
                    }

                    synchronized (loadLock) {
                        loadState = 7;
                        if (loadStage == 5) {
                            loadLock.notify();
                        }
                    }
                }
                break;
            }

            case 7:
            {
                // Two-step exit: the first command 7 only sets RMIDlet.exitScreenShown, and a second
                // one while it is still set shuts down.
                if (!RMIDlet.exitScreenShown) {
                    RMIDlet.exitScreenShown = true;
                } else {
                    GameLoop.shutdown();
                }
                break;
            }

            case 8:
            {
                // Back to the main menu: level objects are released, menu objects fetched, and
                // showPendingScreen(null) shows list 81 with song 75.
                screenState = 1;
                GameLoop.setScene(LoadingScreen.createLoading(-1), true);
                currentSong = -1;
                MidiPlayer.stopPlayer();
                loadLevelData();
                loadMenuData();
                showPendingScreen(null);
                break;
            }

            case 11:
            {
                GameLoop.setScene(LoadingScreen.createLoading(-1), true);

                // GameState is reset and its cells cleared, and recordStoreExists is called with
                // "bb". All three screen fields then go to 0, which is one of the conditions under
                // which buildMenu drops the first row of list 0.
                GameState.reset();
                GameState.clearCells();
                GameState.recordStoreExists("bb", true);
                moreGamesShown = false;

                GameState.currentScreen = 0;
                GameState.previousScreen = 0;
                GameState.nextScreen = 0;

                GameLoop.setScene(ItemList.loadList(85), true);
                break;
            }

            case 13:
            case 26:
            {
                // The loading scene is set first, then the loaded list: 90 for command 13, 91 for
                // 26.
                GameLoop.setScene(LoadingScreen.createLoading(-1), true);

                GameLoop.setScene(ItemList.loadList(i == 13 ? 90 : 91), true);
                break;
            }

            case 14:
                break;

            case 15:
            {
                // True when nextScreen or previousScreen is 1, 2, 3, 7 or 8. Only then are music
                // stopped and the level reloaded through prepareLevel.
                boolean reloadLevel = GameState.nextScreen == 1 || GameState.previousScreen == 1 || GameState.previousScreen == 7 || GameState.nextScreen == 7 || GameState.previousScreen == 2 || GameState.nextScreen == 2 || GameState.previousScreen == 3 || GameState.nextScreen == 3 || GameState.previousScreen == 8 || GameState.nextScreen == 8;

                screenState = 1;
                GameLoop.setScene(LoadingScreen.createLoading(-1), true);

                if (reloadLevel) {
                    currentSong = -1;
                    MidiPlayer.stopPlayer();
                }

                if (reloadLevel) {
                    loadLevelData();
                }

                // currentScreen must take nextScreen before prepareLevel, because prepareLevel
                // picks its objects by currentScreen.
                GameState.currentScreen = GameState.nextScreen;

                if (reloadLevel) {
                    prepareLevel(GameState.currentLevel);
                }

                rebuildMenu(GameState.currentLevel);
                break;
            }

            case 19:
            {
                GameState.loadState();
                // Mode 1 setup: setupPending makes rebuildMenu call setupScreen on a non-level
                // screen, and pageLoaded false forces initLevel on the next level entry.
                GameState.gameMode = 1;
                pageLoaded = false;
                GameState.setupPending = true;
                GameState.currentScreen = 0;
                GameState.clearMessages();
                GameLoop.setScene(ItemList.loadList(93), true);
                break;
            }
            case 18:
            {
                // Mode 2 starts with both trial times cleared to -1.
                GameState.trialTimes[0] = -1;
                GameState.trialTimes[1] = -1;
                pageLoaded = false;

                GameState.setupPending = true;
                GameState.currentScreen = 0;
                GameState.clearMessages();
                GameState.gameMode = 2;
                GameLoop.setScene(ItemList.loadList(93), true);
                break;
            }

            case 22:
            {
                GameLoop.setScene(LoadingScreen.createLoading(-1), true);
                // moreGamesShown is read before resetTiles and saveState and written back after
                // them.
                boolean gamesWasShown = moreGamesShown;
                GameState.resetTiles();
                GameState.saveState();
                moreGamesShown = gamesWasShown;
                GameLoop.setScene(ItemList.loadList(85), true);
                break;
            }

            case 23:
            {
                GameState.gameMode = 0;
                GameState.clearMessages();
                GameLoop.setScene(ItemList.loadList(83), true);
                break;
            }

            case 25:
            {
                try {
                    // Input is locked and the app shut down after platformRequest returns. If it
                    // throws, the mode falls back to static and list 92 is shown.
                    GameLoop.lockInput(true);
                    GameLoop.midlet.platformRequest(moreGamesUri);
                    GameLoop.shutdown();
                } catch (Exception ex) {
                    System.out.println("AppMain.performAction() MORE_GAMES: connection not found");
                    moreGamesMode = "static";
                    GameLoop.setScene(ItemList.loadList(92), true);
                }
                break;
            }

            case 27:
            {
                GameState.saveState();
                break;
            }

            case 24:
            {
                // With moreGamesShown set and levels left (levelsWon below the 12 entries of
                // levelIds), list 86 is shown; otherwise it falls into case 20.
                if (moreGamesShown && GameState.levelsWon < levelIds.length) {
                    GameLoop.setScene(ItemList.loadList(86), true);
                    break;
                }

                // No hay break intencional
            }

            case 20:
            {
                GameState.gameMode = 0;
                GameState.clearMessages();
                // lastPage -1 makes prepareLevel reload the track header and track for the next
                // level.
                lastPage = -1;

                GameState.reset();
                GameState.recordStoreExists("bb", true);
                GameState.saveState();

                moreGamesShown = false;
                // no break statement!!
            }

            case 21:
            {
                // For commands 20 and 24 this reads back the state that case 20 has just saved.
                GameState.loadState();
                // No hay break intencional
            }

            case 9:
            case 12:
            {
                // Elegir el nivel e iniciarlo
                int levelID = GameState.currentLevel;
                // screenState 1 during the load means a hide sets pendingReturn, and rebuildMenu
                // then returns to the menu.
                screenState = 1;

                // Cases 20 and 24 start at levelsWon in mode 3. Cases 12 and 21 use
                // currentLevel or levelsWon. Case 9 takes the selected list row, so it needs
                // an ItemList or TextWidget as obj.
                if (i != 20 && i != 24) {
                    if (i == 12 || i == 21) {
                        levelID = GameState.currentLevel;
                        if (i == 21) levelID = GameState.levelsWon;

                        // For command 21 outside mode 0, or whenever currentScreen is 0, the mode
                        // returns to 0 and the screen becomes 7 when all 12 levels are won, else
                        // 2.
                        if ((i == 21 && GameState.gameMode != 0) || GameState.currentScreen == 0) {
                            GameState.gameMode = 0;
                            pageLoaded = false;
                            GameState.setupPending = true;

                            if (GameState.levelsWon >= levelIds.length) {
                                GameState.currentScreen = 7;
                            } else {
                                GameState.currentScreen = 2;
                            }
                        }
                    } else {
                        levelID = style.getSelectedIndex();
                        if (GameState.gameMode == 2) {
                            GameState.currentScreen = 3;
                        } else {
                            GameState.currentScreen = 2;
                        }
                    }
                } else {
                    pageLoaded = false;
                    GameState.currentScreen = 3;
                    levelID = GameState.levelsWon;
                }

                // In mode 1 levelID indexes levelHeaderCodes in prepareLevel, so it must be 0..11.
                prepareLevel(levelID);
                // rebuildMenu runs after prepareLevel has fetched the objects; it chooses the song
                // and installs gameModel as the scene.
                rebuildMenu(levelID);
                break;
            }

            default:
                break;
        }
    }
    // endregion

    // region Construcción del Menú
    public static void buildMenu(ItemList list, int i) {
        // Lists 8 and 3 keep their key flags.
        if (i != 8 && i != 3) {
            list.clearKeyFlags(false);
        }

        if (i == 0) {
            list.setTitle(" ", -1);
        }

        // The header height takes the larger of the readValue-based height and the title height,
        // with 31 as the minimum.
        headerHeight = SpriteCache.readValue(languageId, 1) - SpriteCache.readValue(languageId, 3) + 4;
        if (list.titleHeight() > headerHeight) {
            headerHeight = list.titleHeight();
        }
        if (headerHeight < 31) {
            headerHeight = 31;
        }

        // Addition binds before the shift, so this is half the spare header room rounded up:
        // headerHeight 31 and titleHeight 20 give (31 - 20 + 1) >> 1 = 6.
        list.setAttribute(7, headerHeight - list.titleHeight() + 1 >> 1);
        list.setAttribute(11, 22);

        int contentStart = list.titleHeight();
        contentStart += list.getAttribute(11);

        // Attribute 13 is the space left from the content start to the soft key bar. For example,
        // titleHeight 20 with attribute 11 set to 22 starts content at 42.
        list.setAttribute(13, GameState.getSoftKeyBarTop() - contentStart);

        list.setAttribute(14, 4);
        list.setStyle(15, 0x00ffff00);
        list.setStyle(12, 0x00aaaaaa);

        switch (i) {
            case 4:
            {
                // Trace on rows [a, b, c, d]: removing index 2 gives [a, b, d], and removing 0
                // twice leaves [d]. The original fourth row becomes item 0 and gets the sound
                // on/off text.
                list.removeItem(2);
                list.removeItem(0);
                list.removeItem(0);

                TextWidget widget = list.getItem(0);
                TextLayout lay = widget.layout;
                widget.setText(SpriteCache.getText(MidiPlayer.isEnabled() ? 48 : 49), lay.imageId);
                break;
            }

            case 13: // Mejores tiempos por nivel
            {
                TextWidget selected = null;
                // Each best time above 0 is split into three parts and each part is zero-padded to
                // two digits, so parts 1, 5 and 30 give "01:05:30"; times of 0 or below show "-".
                for (int i1 = 0; i1 < GameState.bestTimes.length; i1++) {
                    String time = "-";
                    if (GameState.bestTimes[i1] > 0) {
                        GameState.splitTime(GameState.bestTimes[i1]);
                        time = new StringBuffer().append(GameState.timeParts[0] < 10 ? "0" : "").append(GameState.timeParts[0]).append(":").append(GameState.timeParts[1] < 10 ? "0" : "").append(GameState.timeParts[1]).append(":").append(GameState.timeParts[2] < 10 ? "0" : "").append(GameState.timeParts[2]).toString();
                    }

                    // Row text is the 1-based number, the level name from levelIds and the time
                    // joined by "#", for example "1. <name>#01:05:30".
                    list.addItem(new TextWidget(new StringBuffer().append("").append(i1 + 1).append(". ").append(SpriteCache.getText(levelIds[i1])).append("#").append(time).toString(), -1, list));
                }
                break;
            }

            case 0: 
            {
                // The first row is dropped when all levels are won or all three screen fields are
                // 0; menuCount records the row count left, 2 or 3.
                if (GameState.levelsWon >= levelIds.length || (GameState.currentScreen == 0 && GameState.nextScreen == 0 && GameState.previousScreen == 0)) {
                    list.removeItem(0);
                    menuCount = 2;
                } else {
                    menuCount = 3;
                }

                // Only the values static, wap and wapstatic are kept, and anything else becomes
                // off. wap without a non-blank URI becomes off, and wapstatic becomes wap with a
                // URI or static without one.
                moreGamesMode = GameLoop.midlet.getAppProperty("MoreGames_Impl");
                if (moreGamesMode == null) {
                    moreGamesMode = "off";
                } else {
                    moreGamesMode = moreGamesMode.toLowerCase();
                    if (!moreGamesMode.equals("static") && !moreGamesMode.equals("wap") && !moreGamesMode.equals("wapstatic")) {
                        moreGamesMode = "off";
                    } else {
                        moreGamesUri = GameLoop.midlet.getAppProperty("MoreGames_WAP_URI");
                        if (moreGamesMode.equals("wap") && (moreGamesUri == null || moreGamesUri.trim().equals(""))) {
                            moreGamesMode = "off";
                        }

                        if (moreGamesMode.equals("wapstatic")) {
                            if (moreGamesUri != null && !moreGamesUri.trim().equals("")) {
                                moreGamesMode = "wap";
                            } else {
                                moreGamesMode = "static";
                            }
                        }
                    }
                }

                list.setSelected(0);
                break;
            }

            case 12:
            {
                switch (GameState.gameMode) {
                    case 1:
                    {
                        list.setTitle(SpriteCache.getText(32), -1);

                        // Unless all levels are completed, rows from levelsWon on are hidden.
                        // The list must hold levelIds.length rows.
                        if (!GameState.completed) {
                            for (int i1 = GameState.levelsWon; i1 < levelIds.length; i1++) {
                                list.getItem(i1).visible = false;
                            }
                        }
                        break;
                    }
                    case 2:
                    {
                        list.setTitle(SpriteCache.getText(31), -1);

                        if (!GameState.completed) {
                            for (int i1 = GameState.levelsWon > 0 ? GameState.levelsWon : 1; i1 < levelIds.length; i1++) {
                                list.getItem(i1).visible = false;
                            }
                        }
                        break;
                    }
                }
                break;
            }

            case 2: 
            {
                // Item 4 is removed first so the later removals cannot shift it. Game mode 0
                // falls through and removes index 1 twice.
                list.removeItem(4);

                // Trace on rows [0..4] in mode 2: removing 4 gives [0, 1, 2, 3], and removing
                // index 2 leaves [0, 1, 3].
                switch (GameState.gameMode) {
                    case 0: 
                        list.removeItem(1);
                    case 1:
                        list.removeItem(1);
                        break;
                    case 2:
                        list.removeItem(2);
                        break;
                }

                if (!moreGamesShown) {
                    list.removeItem(0);
                }

                list.setSelected(0);
                break;
            }

            case 10: // Versión del MIDlet
            {
                // The MIDlet-Version property is formatted into text 59 and replaces row 0.
                TextWidget widget = new TextWidget(SpriteCache.formatText(59, new String[] {GameLoop.midlet.getAppProperty("MIDlet-Version")}), -1, list);
                list.removeItem(0);
                list.insertItem(widget, 0);
                break;
            }

            case 11:
            {
                // In static mode row 1 goes. In every other mode soft key 0 gets text 8 and
                // command 25, and row 0 goes.
                if (moreGamesMode.equals("static")) {
                    list.removeItem(1);
                } else {
                    list.setSoftKey(0, SpriteCache.getText(8), 25, -1, true);
                    list.removeItem(0);
                }
                break;
            }   

            default:
                break;
        }

        // Both labels are cleared on every list except 8.
        if (i != 8) {
            list.setLabel(null, 0);
            list.setLabel(null, 1);
        }
    }

    /**
     * Paints the menu background and soft keys over the full 240x320 clip and leaves the list
     * drawing to ItemList, which gets the clip set here. It uses headerHeight, so buildMenu must
     * have run first.
     */
    public static void paintMenuItems(Graphics g, ItemList il, int y) {
        g.setClip(0, 0, 240, 320);

        int[] invertableKeys = new int[] {-1, -1};
        // Nothing is drawn until loading has finished both on the handler side and in the loader.
        if (loadState >= 7 && loadStage >= 5) {
            int listOffset = 0;
            int itemsHeight = il.totalHeight();
            int windowHeight = il.visibleHeight();
            int vScroll = il.getScrollOffset();

            // offset is the extra height y has over the visible window, clamped at 0.
            int offset = y - windowHeight;
            if (offset < 0) offset = 0;

            // Dibujar la línea bajo el título
            g.setColor(0x00a2ff00);
            g.drawLine(listOffset, listOffset + il.titleHeight(), 240, listOffset + il.titleHeight());
            listOffset += il.titleHeight();

            // Configurar el clip que deben recibir los elementos
            listOffset += il.getAttribute(11);
            // Trace with titleHeight 30 and attribute 11 at 22: listOffset becomes 52. With offset
            // 0 the clip starts 20 higher at 32 and is 20 taller, and with offset 40 it starts at
            // 72 with the window height.
            int clipY = listOffset + (offset >> 1) - (offset > 0 ? 0 : 20);
            int clipW = 240;
            int clipH = windowHeight + (offset > 0 ? 0 : 20);

            if (il.listId == 0) {
                // The timer resets when the selection changes and otherwise adds the time since
                // the last frame. A negative step, after a clock change, also clamps it to 500.
                if (highlightIndex != il.getSelectedIndex()) {
                    highlightTimer = 0;
                    highlightIndex = il.getSelectedIndex();
                } else if (highlightTimer < 500) {
                    highlightTimer += (int)(System.currentTimeMillis() - lastFrameTime);
                    if (highlightTimer > 500 || highlightTimer < 0) highlightTimer = 500;
                }
                lastFrameTime = System.currentTimeMillis();

                TextWidget widget = il.getItem(highlightIndex);

                // Soft key code 4 is shown only while the highlighted row is visible, and -1 means
                // no key.
                if (widget.visible) {
                    invertableKeys[0] = 4;
                } else {
                    invertableKeys[0] = -1;
                }

                invertableKeys[1] = 5;

                // The image is loaded lazily and shared with LoadingScreen through its static
                // field.
                if (LoadingScreen.loadingImage == null) {
                    try {
                        LoadingScreen.loadingImage = Image.createImage("/lb.png");
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }

                g.drawImage(LoadingScreen.loadingImage, 0, 0, 0);

                // When the list scrolls, the clip gains 20 pixels upward at the top position and
                // 20 downward at the bottom position.
                if (offset > 0) {
                    if (vScroll == 0) {
                        clipY -= 20;
                        clipH += 20;
                    } else if (vScroll == itemsHeight - windowHeight) {
                        clipH += 20;
                    }
                }

                g.setClip(0, clipY, clipW, clipH);

            } else {
                if (il.listId == 12 ||
                    il.listId == 4 ||
                    il.listId == 2 ||
                    il.listId == 3) {

                    if (highlightIndex != il.getSelectedIndex()) {
                        highlightTimer = 0;
                        highlightIndex = il.getSelectedIndex();
                    } else if (highlightTimer < 500) {
                        highlightTimer += (int)(System.currentTimeMillis() - lastFrameTime);
                        if (highlightTimer > 500 || highlightTimer < 0) highlightTimer = 500;
                    }
                }

                // Lists 6, 7, 5 and 1, and list 11 in wap mode, get keys 8 and 9; every other list
                // gets -1 and 6.
                if (il.listId != 6 &&
                    il.listId != 7 &&
                    il.listId != 5 &&
                    il.listId != 1 &&
                    (il.listId != 11 || !moreGamesMode.equals("wap"))) {
                    invertableKeys[0] = -1;
                    invertableKeys[1] = 6;

                } else {
                    invertableKeys[0] = 8;
                    invertableKeys[1] = 9;
                }

                // The lists with a highlight timer override this with key 4 while the highlighted
                // row is visible, and always key 6.
                if (il.listId == 12 ||
                    il.listId == 4 ||
                    il.listId == 2 ||
                    il.listId == 3) {

                    if (il.getItem(highlightIndex).visible) {
                        invertableKeys[0] = 4;
                    } else {
                        invertableKeys[0] = -1;
                    }

                    invertableKeys[1] = 6;
                }

                // The grid fills from just below the header down to the soft key bar.
                GameState.drawGridBackground(0, headerHeight + 1, 240, GameState.getSoftKeyBarTop() - (headerHeight + 1), g);
            }
            g.setClip(0, 0, 240, 320);

            // drawSoftKeys is skipped when both keys are -1.
            if (invertableKeys[0] != -1 || invertableKeys[1] != -1) {
                GameState.drawSoftKeys(g, false, invertableKeys[0], invertableKeys[1], il.listId == 0);
            }
            return;
        }
    }

    /**
     * Text ids of the 12 level names. Their count is the number of levels, compared against
     * levelsWon in several places.
     */
    public static final short[] levelIds = new short[]{
        13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24
    };
    /**
     * Set by buildMenu and read by paintMenuItems.
     */
    private static int headerHeight;
    // endregion

    // region Carga de datos y preparación
    private static int sessionId = -1;
    /**
     * After buildMenu's list 0 this is one of "off", "static" or "wap"; command 25 can later set
     * "static".
     */
    private static String moreGamesMode = null;
    private static String moreGamesUri = null;
    private String languageCode;
    private boolean assetsLoaded = false;
    public static int menuCount = 5;
    private static int languageId = 0;
    private static final int[] levelHeaderCodes = new int[] {
        6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17
    };
    private static final int[] trackCodes = new int[] {
        18, 19, 20, 21, 22, 23, 24, 25, 26
    };
    private static int lastPage = -1;
    private static int startMessageId = 50;
    /**
     * startMessageId is initialised first, so the last entry is 50 at class initialisation; later
     * assignments to startMessageId do not change the array.
     */
    private static int[] startupCodes = new int[] {
        55, 54, 69, 32, 60, 31, 43, 44, 45, 67, 61, 62, 63, 64, 65, 28, 29, 30, 36, 66,
        35, 27, 57, 58, 33, 68, 56, 59, startMessageId
    };
    /**
     * Id of the song last started, or -1 after a stop or hide; rebuildMenu compares against it to
     * avoid restarting a song.
     */
    public static short currentSong = -1;

    /**
     * Fetches objects 75 to 80, the same ids later passed to MidiPlayer.play, at most once per
     * Engine.
     */
    private void loadAssets() {
        if (assetsLoaded) return;
        assetsLoaded = true;

        SpriteCache.getObject(75);
        SpriteCache.getObject(80);
        SpriteCache.getObject(78);
        SpriteCache.getObject(79);
        SpriteCache.getObject(77);
        SpriteCache.getObject(76);
    }

    /**
     * Plays song 75 now if visible, or leaves it in queuedSong for performAction(3). It then shows
     * pendingView or list 81, marks the menu as current and clears pendingReturn.
     */
    private void showPendingScreen(Scene pendingView) {
        System.out.println("AM_______");
        if (visible) {
            queuedSong = -1;
            MidiPlayer.play(75, -1);
            currentSong = 75;
        } else {
            queuedSong = 75;
        }

        if (pendingView == null) {
            GameLoop.setScene(ItemList.loadList(81), true);
        } else {
            GameLoop.setScene(pendingView, true);
        }

        screenState = 2;
        pendingReturn = false;
    }

    /**
     * Enters the game scene after prepareLevel. A level screen (1) runs initLevel once per
     * pageLoaded, and other screens run setupScreen while setupPending is set.
     */
    private void rebuildMenu(int levelId) {
        System.out.println("AG......");
        if (GameState.currentScreen != 1) {
            if (GameState.setupPending) {
                gameModel.setupScreen();
            }
        } else if (!pageLoaded) {
            GameState.initLevel(levelId);
            pageLoaded = true;
        }

        if (visible) {
            int songId;
            if (GameState.currentScreen == 1) {
                // In mode 1, every fourth level plays 77; index 3 gives (3+1)%4 == 0. Other levels
                // play 76. Mode 5 picks 79 or 80 by playerRank, and every other mode plays 78.
                if ((levelId + 1) % 4 == 0) {
                    songId = 77;
                } else {
                    songId = 76;
                }
            } else if (GameState.currentScreen == 5) {
                if (GameState.playerRank == 0) {
                    songId = 79;
                } else {
                    songId = 80;
                }
            } else {
                songId = 78;
            }

            // In a level the song restarts on every entry; on other screens it restarts only when
            // it differs from currentSong.
            if (GameState.currentScreen == 1 || currentSong != songId) {
                MidiPlayer.play(songId, -1);
                currentSong = (short) songId;
            }
        }

        // If the app was hidden during the load, command 8 returns to the menu instead; otherwise
        // the game scene starts with tick 0 and screenState 3.
        if (pendingReturn) {
            GameLoop.enqueueCommand(8, this);
        } else {
            GameLoop.setScene(gameModel, true);
            GameState.tick = 0;
            screenState = 3;
        }
    }

    private static void loadMenuData() {
        SpriteCache.getObject(71);
        SpriteCache.getObject(72);
        SpriteCache.getObject(59);
        SpriteCache.getObject(58);
        SpriteCache.getObject(startMessageId);
    }

    /**
     * Releases object 73, every startupCodes object and every GameState resource, so a level or
     * menu load starts from these being released.
     */
    private static void loadLevelData() {
        SpriteCache.release(73);

        for (int i = 0; i < startupCodes.length; i++) {
            SpriteCache.release(startupCodes[i]);
        }

        for (int i = 0; i < GameState.resourceIds.length; i++) {
            SpriteCache.release(GameState.resourceIds[i]);
        }
    }

    /**
     * i must be 0..11 for levelHeaderCodes. trackIndex must be 0..8, selectedCar 0..3 and backdropIndex 0..5
     * for the tables below.
     */
    private void prepareLevel(int i) {
        // Shows a loading scene and stops the player before releasing and refetching objects. i
        // must index levelHeaderCodes.
        GameLoop.setScene(LoadingScreen.createLoading(-1), true);
        MidiPlayer.stopPlayer();

        loadLevelData();
        SpriteCache.release(71);
        SpriteCache.release(72);

        GameState.resetSlots();
        // gameModel is created only once and reused for every level.
        if (gameModel == null) {
            gameModel = new GameState();
        }

        GameState.currentLevel = i;
        // The track header and track reload only on a level change, or always at gameMode 2.
        if ((lastPage != i || GameState.gameMode == 2) && GameState.currentScreen == 1) {
            GameState.loadTrackHeader(levelHeaderCodes[i]);
            GameState.loadTrack(trackCodes[GameState.trackIndex]);
            lastPage = i;
        }
        
        int mode = GameState.currentScreen;
        if (mode == 1) {
            // A level screen fetches the chosen car, every non-negative screenCodes entry and the
            // chosen backdrop.
            SpriteCache.getObject(carCodes[GameState.selectedCar]);

            for (int j = 0; j < screenCodes.length; j++) {
                if (screenCodes[j] >= 0) {
                    SpriteCache.getObject(screenCodes[j]);
                }
            }

            SpriteCache.getObject(backdropCodes[GameState.backdropIndex]);

            // Levels 3, 7 and 11 fetch 32; otherwise levels 0 to 2 fetch 28, 4 to 6 fetch 29 and 8
            // to 10 fetch 30.
            if (i == 3 || i == 7 || i == 11) {
                SpriteCache.getObject(32);
            } else if (i < 4) {
                SpriteCache.getObject(28);
            } else if (i < 8) {
                SpriteCache.getObject(29);
            } else {
                SpriteCache.getObject(30);
            }
        } else if (mode == 2 || mode == 3) {
            SpriteCache.getObject(57);
            SpriteCache.getObject(58);
            SpriteCache.getObject(33);
            SpriteCache.getObject(69);
        } else if (mode == 7) {
            SpriteCache.getObject(68);
            SpriteCache.getObject(58);
            SpriteCache.getObject(33);
        } else if (mode == 8) {
            SpriteCache.getObject(58);
            SpriteCache.getObject(56);
        } else {
            SpriteCache.getObject(58);
            SpriteCache.getObject(33);
            SpriteCache.getObject(69);
        }

        // Non-level screens fetch 71 and 73 again, since loadLevelData and the releases above
        // dropped them.
        if (GameState.currentScreen != 1) {
            SpriteCache.getObject(71);
            SpriteCache.getObject(73);
        }

        // GameState.loadResources runs last, after all SpriteCache objects for the screen are
        // fetched.
        GameState.loadResources();
    }

    private static final short[] backdropCodes = new short[] {
        43, 44, 45, 46, 47, 48
    };
    private static final short[] screenCodes = new short[] {
        55, 69, 65, 36, 66, 58, 35, 27, 60, 67, 54, 31
    };
    private static final short[] carCodes = new short[] {
        61, 62, 63, 64
    };
    // endregion

}
