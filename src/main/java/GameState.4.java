/*
 * Runs several menu screens of a MIDP game. Each handler takes an event number: 0 sets the screen
 * up, 1 reads a key and advances it once per frame, 2 draws it, and 3, where handled, undoes a
 * setup change or clears a saved cursor. Nearly all state is held in static fields that the
 * handlers share. handleNavigation moves cursorPos over itemCodes, and a handler then acts on the
 * code under the cursor by calling enterState, opening a panel or toggling sound. Cursor positions
 * are saved in flagTable so a screen can reopen on the same row. The level-select path narrows
 * defaultTable into altTable and pages through it with drawLevelGrid.
 */
import javax.microedition.midlet.MIDlet;

public final class GameState extends Display
   implements MenuLayout, ScreenLayout {
 public static int bonusPoints, counter;
 public static boolean cpuTurn = false;
 public static int inputMsg = -1;
 public static int frameTick;
 public static int activeItem = -1, bottomMenuItem = -1;
 /**
  * Saved cursor rows per screen: index 0 belongs to the main menu, 1 to the options list, and 5 is
  * written by the update and status screens. Handlers write an entry when an item is chosen and
  * read it back when the screen is rebuilt.
  */
 public static int flagTable[] = new int[15];
 /**
  * Codes of the listed items as filled by setItems. Handlers always mask an entry with 0xfffffff
  * before comparing it, so the top four bits never affect which item matches.
  */
 public static int itemCodes[] = new int[30], cursor2,
   cursorPos, scrollOffset, itemCount2, bannerX, actionType;
 public static boolean busy = false, dialogOpen = false;
 public static int currentMenu;
 public static final int[] menuItemCodes = {
   34, 61, 254, 36, 438, 37
 };
 public static int[] selectionSlots;
 public static int slotCoordinates[];
 public static int gridCells[];
 public static int defaultMenuCodes[];
 public static int settingsMenuCodes[];
 public static boolean hasContinue;
 public static int animStep, animTimer, hudY, hintIndex, bannerY;
 public static int energy, bonusCount;
 public static String currentLabel;
 public static boolean needsRedraw2;
 public static int[] initialSides;
 public static boolean cameraLocked;
 public static int lastKey;
 public static String updateUrl;
 public static int difficulty;
 public static short[] levelWidths;
 /**
  * Last page index for handlePagedScreen. There, difficulty is the current page and is kept within
  * 0..cursorDelay.
  */
 int cursorDelay;
 public static int bonusCount2, fadeTarget;
 public static boolean hideHints;
 public static int fadeDelay;
 public static int[][] defaultTable;
 static AnimPlayer leftArrow2, rightArrow2;
 /**
  * Rows of defaultTable kept by filterLevelTable, and their count. fadeTarget indexes altTable and
  * stays within 0..gridSize-1.
  */
 public static int altTable[][], gridSize;
 public static Navigator cellRows[], activeCell, cursor;
 public static int buttonY, selectedRow, cursorY,
   activePlayer;
 public static boolean gameOver2;
 public static int coinCount;
 public static boolean paused2;
 public static int difficulty2;
 public static int highScore;
 static int difficulty3;
 public static int comboCount;
 static int textLengthA;
 static int speedLevel;
 static int livesLeft;
 static int itemCursor;
 static int listY;
 public static int holdTimer;
 public static int priceList[], cellWidth, activeDelay,
   hintCount, bonusRoll;
 static byte defaultTrans;
 public static boolean paused;
 public static boolean hasPendingText;
 public static String detailText;
 public static int detailType, detailSubtype, levelSelect;
 public static boolean hasPromo, inIntro;
 public static int difficulty4, difficulty5, cellType,
   cellBonus;
 public static boolean isGameOver;
 public static boolean canContinue;
 public static String labelTexts[];

 public static SpriteSheet[] sprites;
 static AnimPlayer cursorMenu, infoMenu;
 public static String currentText;
 public static boolean dirty;

 /**
  * Main menu. Setup lists menuItemCodes and creates the two shared AnimPlayers only on the first
  * entry; later entries just reset their animations. Per frame, the code under the cursor picks
  * the next state. Drawing happens only when a redraw is pending.
  */
 private void handleScreenEvent(final int event)
   throws Exception {
  if (event == 0) {
   resetRoundState();

   isGameOver = false;
   setItems(0, menuItemCodes, 4);
   setPendingMenus(-1, -1);

   if (cursorMenu == null) {
    cursorMenu = new AnimPlayer();
    cursorMenu.setSprite(sprites[8]);
    cursorMenu.setPosition(0, 0);
   }

   cursorMenu.setAnimation(0, 1);

   if (infoMenu == null) {
    infoMenu = new AnimPlayer();
    infoMenu.setSprite(sprites[8]);
    infoMenu.setPosition(0, 0);
   }

   infoMenu.setAnimation(2, 1);

   // The menu sound is started unless bonusPoints holds one of these values.
   if (bonusPoints != 3
     && bonusPoints != 18
     && bonusPoints != 40
     && bonusPoints != 28
     && bonusPoints != 12
     && bonusPoints != 39
     && bonusPoints != 11) playSound(0, 0, false);
  }

  if (event == 1) {
   // While paused, no key is read and the menu does not advance.
   if (paused) return;
   final int key;
   if ((key = Display.getPressedKey()) > 0)
    setNeedsRedraw(true);

   switch (currentMenu) {
    case 0: // Menu init
     setItems(0, menuItemCodes, 4);

     setPendingMenus(-1, -1);
     setMenu(1);

     // For these bonusPoints values the cursor returns to the row saved in flagTable[0]. For
     // example, a saved row of 5 gives scrollOffset 2; rows 0 to 3 leave scrollOffset as it was.
     if (bonusPoints == 28
       || bonusPoints == 36
       || bonusPoints == 11
       || bonusPoints == 12
       || bonusPoints == 39
       || bonusPoints == 19
       || bonusPoints == 38
       || bonusPoints == 22
       || bonusPoints == 40) {
      cursorPos = flagTable[0];

      if (cursorPos > 3)
       scrollOffset = cursorPos - 3;

     } else {
      cursorPos = 0;
      scrollOffset = 0;
     }

     needsRedraw2 = true;
     break;

    case 1:
     handleNavigation();

     // Keys 5 and 11 act on the item under the cursor; keys 19 and 18 below are direct shortcuts.
     if (key == 5 || key == 11) {
      playSound(0, 4, false);

      // The low 28 bits of an entry hold the item's code.
      if ((itemCodes[cursorPos] & 0xfffffff) == 34) {
       // Code 34 assigns players 1 to 3, resets the cell and difficulty state, then goes to menu
       // 6. Menu 6 moves on to menu 7 on the next frame, and menu 7 opens the dialog.
       cpuTurn = true;
       assignPlayer(1, 2);
       assignPlayer(2, 3);
       assignPlayer(3, 4);
       cellType = 0;
       difficulty4 = 0;
       difficulty5 = 0;

       resetCounters();
       setMode(1);
       cellBonus = 0;

       holdTimer = 7;
       addFlags(priceList[7], true);

       setMenu(6);
      } else if ((itemCodes[cursorPos] & 0xfffffff) == 61) {
       // Keeps the row so the main menu reopens on it.
       flagTable[0] = cursorPos;

       // If the tutorial is done, a panel opens. Otherwise the save byte at bonusRoll picks the
       // state: 37 when it equals 1, else 28.
       if (isTutorialDone())
        openPanel(-1, 238, 2, 3);
       else if (!isTutorialDone()
         && getSaveByte(bonusRoll) == 1)
        enterState(37);
       else enterState(28);

      } else if ((itemCodes[cursorPos] & 0xfffffff) == 37) {
       flagTable[0] = cursorPos;
       enterState(40);
      } else if ((itemCodes[cursorPos] & 0xfffffff) == 39) {
       flagTable[0] = cursorPos;
       enterState(11);
       cameraLocked = true;
       flagTable[1] = 0;
      } else if ((itemCodes[cursorPos] & 0xfffffff) == 254) {
       flagTable[0] = cursorPos;
       enterState(12);
       cameraLocked = true;
      } else if ((itemCodes[cursorPos] & 0xfffffff) == 51) {
       openPanel(-1, 30, 2, 6);
      } else if ((itemCodes[cursorPos] & 0xfffffff) == 438) {
       stopSound();
       MessageBox.open();
      } else {
       // Any code not matched above saves the row, enters state 22 and stops channel 0.
       flagTable[0] = cursorPos;

       enterState(22);
       stopChannel(0);
      }
     } else if (key == 19) {
      playSound(0, 4, false);
      openPanel(-1, 30, 2, 6);
     } else if (key == 18) {
      playSound(0, 4, false);
      flagTable[0] = cursorPos;
      flagTable[1] = 0;

      enterState(11);
      cameraLocked = true;
     }

     break;

    case 6:
     setMenu(7);
     break;

    case 7:
     // The target score grows with difficulty2: 250 at 0, 500 at 1, 750 at 2.
     setStartSide(1);
     openDialog(15, 1, 0, 32, false);
     setTargetScore(250 * (difficulty2 + 1));
     break;
   }

   // Called on every unpaused frame, whatever the current menu.
   updateFade(true);

  }

  if (event == 2 && isRedrawPending()) {
   int y = 32;
   switch (currentMenu) {
    case 1:
     y = 32;
     break;

    case 5:
     y = 2;
     break;
   }

   drawIcon(Display.graphics, MenuLayout.menuTextY
     + (MenuLayout.menuHeight >> 1) + 0, y);

   if (needsRedraw2) {
    drawScore();

    // The two corner labels are drawn only on menu 1. The right one is placed using its own frame
    // width, so it ends one pixel from the right edge.
    if (currentMenu == 1) {
     final int offset = 0;
     final int labelWidth = sprites[7].getFrameWidth(30);
     sprites[7].drawFrame(Display.graphics, 29, 0 + 1,
      ScreenLayout.screenHeight - 1,

      0);
     sprites[7]
       .drawFrame(
        Display.graphics,
        30,
        ScreenLayout.screenWidth
          - labelWidth
          - 1,
        ScreenLayout.screenHeight - 1, 0);
    }

    needsRedraw2 = false;
   }
  }
 }

 /**
  * Resets every slot's side to 0 and copies the card codes into selectionSlots as their starting
  * item codes. initialSides is sized from cardCodes, but the loop runs over selectionSlots.length.
  */
 private static void initSelectionSlots() {
  initialSides = new int[ScreenLayout.cardCodes.length];
  for (int i = 0; i < selectionSlots.length; i++) {
   initialSides[i] = 0;
   selectionSlots[i] = ScreenLayout.cardCodes[i];
  }
 }

 /**
  * Counts the first four slots whose side is 0. handleSlotsScreen needs at least two of these
  * before it will confirm.
  */
 private static int countUnlockedSlots() {
  int count = 0;
  for (int i = 0; i < 4; i++)
   if (initialSides[i] == 0) count++;

  return count;
 }

 /**
  * Four toggleable slots. Selecting a slot flips its side and rebuilds its item code, and key 18
  * confirms the choice once at least two slots are still on side 0.
  */
 private void handleSlotsScreen(final int event)
   throws Exception {
  if (event == 0) {
   initSelectionSlots();
   setPendingMenus(15, 13);
   setItems(8, selectionSlots, 4);
  }

  if (event == 1) {
   if (paused) return;
   final int key;
   if ((key = Display.getPressedKey()) > 0)
    setNeedsRedraw(true);

   handleNavigation();

   if (key == 5 || key == 11) {
    // Flips the slot between 0 and 1 and derives its code from its position. For example, slot 2
    // becomes 93 + 4 + 0 = 97, or 98 after a flip.
    initialSides[cursorPos] =
      ++initialSides[cursorPos] % 2;
    selectionSlots[cursorPos] =
      93 + cursorPos * 2 + initialSides[cursorPos];
    restoreItems(selectionSlots);
    // The second pending-menu value is -1 while fewer than two slots are on side 0, matching the
    // count that key 18 checks below.
    if (countUnlockedSlots() < 2)
     setPendingMenus(15, -1);
    else setPendingMenus(15, 13);
   } else if (key == 18) {
    // Confirming resets the cell state, opens the dialog and loads a preset. Only after that does
    // each slot's text go into labelTexts.
    if (countUnlockedSlots() > 1) {
     currentLabel = labelTexts[0];
     cellType = 0;
     difficulty4 = 0;
     difficulty5 = 0;
     openDialog(15, 1, 3, 32, true);
     loadRandomPreset();
     for (int slot = 0; slot < 4; slot++)
      labelTexts[slot] =
        getString(selectionSlots[slot]);
    }
   } else if (key == 19) enterState(6);

   updateFade(true);
  }

  if (event == 2) {
   if (isRedrawPending())
    drawIcon(Display.graphics, MenuLayout.menuTextY
      + (MenuLayout.menuHeight >> 1) - 5, 2);

   // Limits drawing to a 20-pixel band starting 26 pixels above the bottom. The full-screen clip
   // is restored afterwards so later drawing is not cut off.
   Display.setClip(0, ScreenLayout.screenHeight - 17
     - 9, ScreenLayout.screenWidth, 20);

   sprites[6].drawFrame(Display.graphics, 0, 0, 0, 0);

   drawFittedSlot(1, getString(443),
     ScreenLayout.halfWidth,
     ScreenLayout.screenHeight - 17,
     ScreenLayout.screenWidth, 10, 3, 1);
   Display.setClip(0, 0, ScreenLayout.screenWidth,
     ScreenLayout.screenHeight);
  }
 }

 /**
  * Options list. cameraLocked is true when this screen is entered from the main menu and false
  * when entered from handleUpdateScreen. It picks the list shown and the state that key 19 returns
  * to.
  */
 private void handleSelectionScreen(final int event)
   throws Exception {
  if (event == 0) dirty = true;

  // On event 3 with counter 6 or 14, the saved row is cleared so the list reopens at the top.
  if (event == 3) if (counter == 6 || counter == 14)
   flagTable[1] = 0;

  if (event == 1) {
   final int key = Display.getPressedKey();

   if (paused) return;

   if (key >= 0) dirty = true;

   switch (getCurrentMenu()) {
    case 0:
     // The two lists differ in codes and in the count passed to setItems.
     if (cameraLocked)
      setItems(1, gridCells, 6);
     else setItems(1, defaultMenuCodes, 5);

     // Item 77 is dropped whenever the extra option is unavailable.
     if (!isExtraOptionAvailable()) markRemoved(77, true);

     setPendingMenus(15, 13);

     setMenu(1);
     cursorPos = flagTable[1];
     break;

    case 1:
     handleNavigation();

     if (key == 5 || key == 18 || key == 11) {
      flagTable[1] = cursorPos;
      if ((itemCodes[cursorPos] & 0xfffffff) == 23) {
       // Code 23 toggles the sound effects. Turning them on plays sound 0 with a variant that
       // depends on cameraLocked.
       if (isSfxEnabled()) {
        stopSound();
        setSfxEnabled(false);
       } else {
        setSfxEnabled(true);

        if (cameraLocked) playSound(0, 0, false);
        else playSound(0, 1, false);
       }
      } else if ((itemCodes[cursorPos] & 0xfffffff) == 24) {
       // Code 24 toggles music. When turning it off, sound is stopped only if isSoundSupported is
       // false.
       if (isMusicEnabled()) {
        if (!isSoundSupported()) stopSound();
        setMusicEnabled(false);
       } else {
        setMusicEnabled(true);
        stopSound();
        playSound(0, 4, false);
       }
      } else if ((itemCodes[cursorPos] & 0xfffffff) == 316) {
       playSound(0, 4, false);
       enterState(39);
      } else if ((itemCodes[cursorPos] & 0xfffffff) == 49) {
       playSound(0, 4, false);
       enterState(18);
       cameraLocked = true;
      } else if ((itemCodes[cursorPos] & 0xfffffff) == 40) {
       playSound(0, 4, false);
       enterState(19);
      } else if ((itemCodes[cursorPos] & 0xfffffff) == 77) {
       playSound(0, 4, false);
       openPanel(-1, 78, 2, 17);
       setPendingMenus(-1, 13);
      }

     } else if (key == 19) {
      // restartSound runs on both return paths, after the state change.
      if (cameraLocked) enterState(6);
      else {
       stopSound();
       enterState(14);
      }
      restartSound(0, defaultTrans, true);
     }

     break;
   }

   updateFade(true);
  }

  if (event == 2) {
   if (dirty && true) {
    drawIcon(Display.graphics, MenuLayout.menuTextY
      + (MenuLayout.menuHeight >> 2) - 25, 3);

    needsRedraw2 = false;
   }
  }

 }

 /**
  * Information and update list. An update link is offered only when the application property is
  * present and not "0", and busy records that.
  */
 private void handleUpdateScreen(final int event)
   throws Exception {
  if (event == 0) {
   updateUrl =
     ((MIDlet) GloftUNO3.instance)
       .getAppProperty("URL-SUPPORT");

   // busy is later used to drop item 305 and to choose the starting row.
   if (updateUrl != null && !updateUrl.equals("0"))
    busy = true;
   else busy = false;

   setPendingMenus(-1, 13);
   dirty = true;

   infoMenu.setAnimation(2, 1);
   cursorMenu.setAnimation(0, 1);

   closePanel();
  }

  if (event == 3) {
   if (counter == 15
     || counter == 16
     || counter == 17
     || counter == 34) if (true)
     flagTable[1] = 0;

  }

  if (event == 1) {
   if (paused) return;
   final int key = Display.getPressedKey();
   dirty = true;
   switch (getCurrentMenu()) {
    case 0:
     setItems(5, slotCoordinates, 7);
     if (hasPromo) markRemoved(86, true);
     if (!busy) markRemoved(305, true);

     setPendingMenus(-1, 13);

     setMenu(1);
     // When busy is set, the cursor starts on row 1; otherwise it starts on row 0.
     if (!busy) cursorPos = 0;
     else cursorPos = 1;
     break;

    case 1:
     handleNavigation();
     if (key == 5 || key == 18 || key == 11) {
      playSound(0, 4, false);
      final int spUpdate = 5;
      final int cursorUpdate = cursorPos;
      flagTable[spUpdate] = cursorUpdate;

      if ((itemCodes[cursorPos] & 0xfffffff) == 305) {

       if (busy) {
        // The MIDlet and URL are handed to UrlChecker's static target, and the check runs on its
        // own thread so the frame loop keeps going.
        UrlChecker
          .setTarget(
           GloftUNO3.instance,
           updateUrl);
        new Thread(
          new UrlChecker())
          .start();

       }
      } else if ((itemCodes[cursorPos] & 0xfffffff) == 85) {
       // Returns to the state recorded in lastKey, such as 15 set by handleStatusScreen, or to 15
       // when none is set.
       if (lastKey != -1) enterState(lastKey);
       else enterState(15);

       if (levelSelect != -1) {
        // levelSelect is reset to -1 before selectLevel runs with the old value, so a pending
        // selection is applied once.
        final int prevLevel = levelSelect;
        levelSelect = -1;
        selectLevel(prevLevel);
       }

       AnimPlayer.reset(0);
       dirty = true;
       Display.resetKeys();
      } else if ((itemCodes[cursorPos] & 0xfffffff) == 86) openPanel(-1, 354,
        2, 7);
      else if ((itemCodes[cursorPos] & 0xfffffff) == 87) openPanel(-1, 206, 2,
        8);
      else if ((itemCodes[cursorPos] & 0xfffffff) == 88) setMenu(4);
      else if ((itemCodes[cursorPos] & 0xfffffff) == 40) {
       enterState(19);
       cameraLocked = false;
      } else if ((itemCodes[cursorPos] & 0xfffffff) == 39) {
       enterState(11);
       cameraLocked = false;
       flagTable[1] = 0;
      } else if ((itemCodes[cursorPos] & 0xfffffff) == 51) openPanel(-1, 30, 2,
        6);

      // This overwrites the row already stored above: codes 85 and 86 reset it to 0, and any other
      // code keeps the row.
      if ((itemCodes[cursorPos] & 0xfffffff) != 85
        && (itemCodes[cursorPos] & 0xfffffff) != 86)
       flagTable[5] = cursorPos;
      else flagTable[5] = 0;

     }
     updateFade(true);
     break;

    case 2:
     setPendingMenus(15, -1);
     setMenu(3);
     break;

    // Menu 3 waits for key 19 and then rebuilds the list through menu 0.
    case 3:
     if (key == 19) setMenu(0);
     break;
   }
  }

  if (event == 2) {
   if (isRedrawPending())
    drawIcon(Display.graphics, MenuLayout.menuTextY
      + (MenuLayout.menuHeight >> 2) - 25, -1);

   needsRedraw2 = false;
  }
 }

 /**
  * Shows text 91 with the MIDlet version filled in, or "1.0.0" when the property is missing, as
  * pages of 9 lines. Setup saves sprites[1].lineSpacing into bonusCount2, and event 3 restores it.
  * handleLevelSelect uses the same field, so the two screens must not overlap.
  */
 private void handlePagedScreen(final int event)
   throws Exception {
  if (event == 0) {
   currentText = getString(91);
   String appProperty;
   if ((appProperty =
     Display.midlet
       .getAppProperty("MIDlet-Version")) == null)
    appProperty = "1.0.0";

   bonusCount2 = sprites[1].lineSpacing;
   sprites[1].lineSpacing = 2;

   currentText = Display.formatText(currentText, appProperty);

   final String title = currentText;
   levelWidths =
     sprites[1].wrapText(title,
       CardLayout.textWidth,
       CardLayout.wrapMode);
   sprites[1].prepareText(currentText);
   // Last page index. For example, if levelWidths[0] is 20, cursorDelay is 2 and the counter reads
   // 1/3.
   cursorDelay = (levelWidths[0] - 1) / 9;

   if (canContinue && MessageBox.isAvailable())
    setPendingMenus(-1, 13);
   else setPendingMenus(15, -1);

   difficulty = 0;
   setMenu(0);
  }

  if (event == 3)
   sprites[1].lineSpacing = bonusCount2;

  if (event == 1) {
   final int key = Display.getKey();
   switch (currentMenu) {
    case 0:
     if (!isSoundSupported()) playSound(0, 0, false);

     // Key 19 goes to state 11 when there is no continue. With a continue, it goes to state 6 only
     // when MessageBox is unavailable, and clears canContinue.
     if (key == 19) if (!canContinue) enterState(11);
     else {
      if (!MessageBox.isAvailable()) {
       enterState(6);
       canContinue = false;
      }
     }
     else if (key == 18 || key == 5) {
      // Keys 18 and 5 move to the prompt page only when a continue is pending and MessageBox is
      // available. Clearing canContinue stops this from repeating.
      if (canContinue && MessageBox.isAvailable()) {
       setPendingMenus(-1, 13);
       setMenu(1);
       canContinue = false;
      }

      Display.resetKeys();
     } else if (key == 3 || key == 10) {
      // Left and right keys step pages within 0..cursorDelay, redrawing only when the page
      // actually changes.
      if (difficulty > 0) {
       difficulty--;
       setNeedsRedraw(true);
      }
     } else if (key == 4 || key == 12) if (difficulty >= cursorDelay);
     else {
      difficulty++;
      setNeedsRedraw(true);
     }
     break;

    case 1:
     if (key == 18 || key == 5 || key == 11)
      enterState(22);

     break;
   }
  }

  if (event == 2) {
   if (dirty && true) switch (currentMenu) {
    case 0:
     drawBackground(5);

     sprites[1].setPalette(0);

     // Draws 9 wrapped lines, starting at line difficulty * 9.
     sprites[1].drawWrappedText(Display.graphics, currentText,
       levelWidths, ScreenLayout.halfWidth,
       ScreenLayout.halfHeight + 0 + 0,
       difficulty * 9, 9, 3);
     sprites[1].setPalette(4);

     sprites[1].drawString(Display.graphics, (difficulty + 1)
       + "/" + (cursorDelay + 1),
       ScreenLayout.screenWidth >> 1,
       ScreenLayout.screenHeight - 6, 3);

     // The page arrows appear only when there is a page in that direction.
     if (difficulty > 0)
      sprites[10].drawFrame(Display.graphics, 10, 0
        + (ScreenLayout.screenWidth >> 1) - 24,
        ScreenLayout.screenHeight - 6, 0);

     if (difficulty < cursorDelay) sprites[10]
       .drawFrame(Display.graphics, 11, 0 + (ScreenLayout.screenWidth >> 1)
         + 24, ScreenLayout.screenHeight - 6,

       0);
     break;

    case 1:
     drawBackground(5);
     sprites[1].setPalette(0);
     sprites[1].setPalette(4);

     // Text 412 is wrapped again on every draw of the prompt page.
     levelWidths =
       sprites[1].wrapText(getString(412),
         ScreenLayout.screenWidth - 0 - 10, 0);

     sprites[1].drawWrappedText(Display.graphics, getString(412),
       levelWidths, ScreenLayout.halfWidth,
       ScreenLayout.halfHeight, 0, 999, 3);
     break;
   }
  }
 }

 /**
  * Level selection. While hideHints is false, the handler works as a list; choosing a filter sets
  * hideHints and switches to the paged grid drawn by drawLevelGrid. Key 19 in the grid returns to
  * the list at entry 0.
  */
 private void handleLevelSelect(final int event)
   throws Exception {
  if (event == 0) {
   setItems(16, settingsMenuCodes, 7);
   // Item 41 is listed only when cameraLocked is set.
   if (true) if (!cameraLocked) markRemoved(41, true);

   setPendingMenus(15, 13);

   dirty = true;
   hideHints = false;
   fadeDelay = -1;

   // The arrow players are created once and reused on later entries.
   if (leftArrow2 == null) {
    leftArrow2 = new AnimPlayer();
    leftArrow2.setSprite(sprites[10]);
    leftArrow2.setAnimation(4, -1);
   }

   if (rightArrow2 == null) {
    rightArrow2 = new AnimPlayer();
    rightArrow2.setSprite(sprites[10]);
    rightArrow2.setAnimation(5, -1);
   }

   // gridSize starts at 21 and is replaced by the match count once a filter runs.
   gridSize = 21;
   fadeTarget = 0;

   bonusCount2 = sprites[1].lineSpacing;
   sprites[1].lineSpacing = 2;

  }

  if (event == 3)
   sprites[1].lineSpacing = bonusCount2;

  if (event == 1) {
   final int key = Display.getPressedKey();

   if (!hideHints) {
    if (key >= 0) dirty = true;
    handleNavigation();
    if (key == 5 || key == 18 || key == 11) {
     playSound(0, 4, false);
     hideHints = true;
     if ((itemCodes[cursorPos] & 0xfffffff) == 41) {
      // Code 41 clears the saved rows and starts the tutorial. fadeDelay 41 then makes the draw
      // step return without drawing.
      fadeDelay = 41;
      hideHints = false;
      cursorPos = 0;
      flagTable[5] = 0;
      flagTable[0] = 0;
      flagTable[1] = 0;
      startTutorial();
     } else if ((itemCodes[cursorPos] & 0xfffffff) == 42) filterLevelTable(new int[]{
       149});
     else if ((itemCodes[cursorPos] & 0xfffffff) == 43) filterLevelTable(new int[]{
       165});
     else if ((itemCodes[cursorPos] & 0xfffffff) == 44) filterLevelTable(new int[]{
       141});
     else if ((itemCodes[cursorPos] & 0xfffffff) == 45) filterLevelTable(new int[]{
       145});
     else if ((itemCodes[cursorPos] & 0xfffffff) == 61) filterLevelTable(new int[]{
       61});
     else if ((itemCodes[cursorPos] & 0xfffffff) == 2) filterLevelTable(new int[]{
       2});
    } else if (key == 19) {
     enterState(11);
    }
    updateFade(true);
   } else {
    // In the grid, left and right keys move fadeTarget within 0..gridSize-1 and mark the screen
    // dirty.
    if (key == 3 || key == 10) {
     if (fadeTarget > 0) {

      fadeTarget--;
      dirty = true;
     }
    } else if (key == 4 || key == 12)
     if (fadeTarget < gridSize - 1) {
      fadeTarget++;
      dirty = true;
     }

    if (key == 19) {
     dirty = true;
     hideHints = false;
     fadeDelay = -1;
     fadeTarget = 0;
     needsRedraw2 = true;
    }
   }
  }

  if (event == 2) {
   if (fadeDelay == 41) return;

   if (!hideHints) drawIcon(Display.graphics, MenuLayout.menuTextY
     + (MenuLayout.menuHeight >> 2) - 30, 4);

   else drawLevelGrid();
  }
 }

 /**
  * Draws the current altTable row: its title, its unit label, a strip with one cell per row in the
  * table with the current one highlighted, and arrows toward any further rows.
  */
 private static void drawLevelGrid() {
  if (sprites[6] != null)
   sprites[6].drawFrame(Display.graphics, 0, 0, 0, 0);
  else {
   // When the background sprite is missing, the screen is filled with a solid colour.
   Display.setColor(16711680);
   Display.fillRect(Display.graphics, 0, 0,
     ScreenLayout.screenWidth,
     ScreenLayout.screenHeight);
  }

  sprites[11].drawFrame(Display.graphics, 0, 0, 0, 0);

  sprites[11].getFrameWidth(0);
  final int rowHeight = sprites[11].getFrameHeight(0);
  final int labelCode = altTable[fadeTarget][0];

  sprites[1].setPalette(2);

  sprites[1].drawString(Display.graphics, getString(labelCode),
    ScreenLayout.halfWidth,
    (listY >> 1) + 1, 3);

  sprites[1].setPalette(0);

  drawUnitLabel(fadeTarget, 5, 5,
    ScreenLayout.screenWidth - 10 * 2, rowHeight);
  int itemWidth;
  // Each cell takes its frame width plus a 2-pixel gap, minus the last gap. For example, width 6
  // and gridSize 3 give 22, so startX is halfWidth - 11.
  final int totalWidth =
    ((itemWidth = sprites[11].getFrameWidth(3)) + 2)
      * gridSize - 2;
  final int startX = ScreenLayout.halfWidth
    - (totalWidth >> 1);

  for (int col = 0; col < gridSize; col++)
   sprites[11].drawFrame(Display.graphics, 3, startX
     + col * (itemWidth + 2), rowHeight - 5, 0);

  sprites[11].drawFrame(Display.graphics, 2, startX
    + fadeTarget * (itemWidth + 2),
    rowHeight - 5, 0);

  if (fadeTarget != 0) {
   leftArrow2.setPosition(0
     + 0, ScreenLayout.halfHeight);
   leftArrow2.update();
   leftArrow2.draw(Display.drawTarget);
  }

  if (fadeTarget != gridSize - 1) {
   rightArrow2.setPosition(
     ScreenLayout.screenWidth - 0,
     ScreenLayout.halfHeight);
   rightArrow2.update();
   rightArrow2.draw(Display.drawTarget);
  }
 }

 /**
  * Makes two passes over defaultTable, first counting matches and then filling altTable, so the
  * rows keep their table order. The rows themselves are shared with defaultTable, not copied. If a
  * value appears twice in codes, its rows are counted and stored twice.
  */
 private static void filterLevelTable(
   final int[] codes) {
  int count = 0;
  for (int i = 0; i < defaultTable.length; i++)
   for (int j = 0; j < codes.length; j++)
    if (codes[j] == defaultTable[i][0]) count++;

  gridSize = count;
  altTable = new int[count][];
  int index = 0;
  for (int i = 0; i < defaultTable.length; i++)
   for (int j = 0; j < codes.length; j++)
    if (codes[j] == defaultTable[i][0]) {
     altTable[index] = defaultTable[i];
     index++;
    }

 }

 /**
  * Status screen. Setup clears any queued sound. While not paused, each frame runs the state
  * machine and lets key 18 leave to state 14, with lastKey set to 15 so the update screen can
  * return here. buttonY picks what is drawn.
  */
 private static void handleStatusScreen(
   final int event) throws Exception {

  if (event == 0) {
   setPendingMenus(-1, -2);
   frameTick = 8;

   clearQueuedSound();

  }

  if (event == 1) {
   final int key = Display.getPressedKey();

   if (inIntro) {
    if (key == 18 && true) {
     lastKey = 15;
     enterState(14);
     playSound(0, 4, false);
    }
   } else if (!paused) {
    runStateMachine();
    // Key 18 is ignored while buttonY is 2.
    if (key == 18 && buttonY != 2) {
     flagTable[5] = 1;
     lastKey = 15;
     enterState(14);
     playSound(0, 4, false);
    }
   }
  }

  if (event == 2) {

   if (paused) return;

   switch (buttonY) {
    case 2:
     drawStatusPanel();
     break;

    case 0:
    case 21:
    case 15:
    case 1:
    case 20:
    case 19:
    case 5:
    case 17:
    case 6:
    case 4:
     drawMapView();
     drawHud();
     // A message is shown only when text is pending and detailText is non-empty.
     if (hasPendingText
       && detailText.compareTo("") != 0) showMessage(-1,
         detailText, detailType,
         detailSubtype);
     break;

    case 8:
     renderFrame();
     break;
   }
  }
 }

 /**
  * activeCell and cursor are created once and then reused, while cellRows gets four new Navigators
  * on every call, so cellRows must already hold at least four slots. startTurnScript runs before
  * activeCell.init.
  */
 private static void initNavigators() {
  if (activeCell == null) activeCell = new Navigator();
  if (cursor == null) cursor = new Navigator();
  for (int i = 0; i < 4; i++) cellRows[i] = new Navigator();
  activeCell.id = 4;
  cursor.id = 5;
  startTurnScript();
  activeCell.init();
 }

}
