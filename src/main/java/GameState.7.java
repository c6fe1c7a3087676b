/*
 * Holds the shared static state of a four-player card round and draws its in-play HUD, hand area
 * and results panel. It also scores each round and decides whether another round starts. Players
 * are indexed 0–3 through parallel arrays (buttons, cellRows, playerScores, finishOrder), and
 * activePlayer picks whose turn is drawn and scored. The drawing methods read flags and advance
 * text and animation counters on every call. Scoring runs computeScores, which fills finishOrder
 * through computePositions; computeRanks then turns those positions into round totals, and
 * updateState uses mode and flagBits to end the game or start the next round.
 */
import javax.microedition.lcdui.Graphics;

public final class GameState extends Display implements MenuLayout, ScreenLayout {
   public static int status;
   public static int redrawCount;
   public static boolean stateChangePending;
   public static Graphics screenGraphics;
   public static boolean scoringEnabled;
   /**
    * Set by drawSelection from getBounds to the left, top, width and height of the frame it last
    * drew; left unchanged when drawSelection gets a negative index.
    */
   public static int[] lastHitIndexes;
   public static int regionX;
   public static int regionY;
   public static int regionSize;
   public static boolean needsRedraw2;
   public static int bonus2;
   public static int introStep;
   public static short[] timingTable;
   public static CardList[] cellRows;
   public static CardList cursor;
   public static Card activeAnimation;
   public static int buttonIndex;
   public static Spacing[] buttons;
   public static int buttonY;
   public static int anchorX;
   public static int cursorY;
   public static int activePlayer;
   public static boolean reverseDirection;
   public static int coinCount;
   public static Animator bannerSprite;
   public static Animator confirmMenu;
   public static boolean paused2;
   public static boolean hintActive;
   public static boolean modeActive;
   public static boolean interrupted;
   public static boolean turnEnded;
   public static int roundCount;
   public static boolean getCurrentCol;
   public static boolean boardDirty;
   public static boolean chooseReward;
   public static int[] targetScores;
   public static boolean isBusy;
   public static Animator menuSprite;
   public static Animator iconSprite;
   public static int confirmState;
   public static boolean humanReachedTarget;
   static int textTimer;
   static int textLengthA;
   static int speedLevel;
   static int livesLeft;
   static String headerText;
   static String pendingLabel;
   static String footerText;
   static String activeMessage;
   static int footerTextX;
   static int footerTextY;
   static int blinkPhase;
   static int itemCursor;
   public static boolean screenDirty;
   static boolean overlayShown;
   public static Animator display;
   static int turnCounter;
   public static Spacing focusNode;
   /**
    * Running score per player, indexed by player number; copyFirstScore and resetScores overwrite
    * all four entries.
    */
   static int[] playerScores;
   static int[] previousScores;
   /**
    * Holds player indexes in display order after resetOrder2 or resetScores, but computePositions
    * overwrites it with each player's position (0 for the lowest total), and computeRanks reads it
    * in that second sense.
    */
   static int[] finishOrder;
   static int[] currentScore;
   static int[] roundTotals;
   /**
    * Three rows of four per-player totals; computeRanks writes row cellBonus, so cellBonus must
    * stay within 0 to 2.
    */
   static int[][] roundScores;
   static int[] isBoardComplete;
   static int bonusTotal;
   static int timeBonus;
   static int comboBonus;
   public static boolean autoPlay;
   public static int mode;
   public static int holdTimer;
   /**
    * Target score: hasReachedTarget ends the game once any player's score is at least this value.
    */
   static int energy;
   /**
    * Bit mask built by addFlags and tested by isFlag1Set and the hasFlag helpers.
    */
   static int flagBits;
   static int startPair;
   static int handleSelect;
   static int cancelSelection;
   static int attempts;
   public static int[] priceList;
   public static int gameOverState;
   static byte defaultTrans;
   public static int currentLevel;
   public static boolean isMultiplayer;
   public static int cellType;
   public static int cellBonus;
   public static Sprite[] sprites;
   public static int pendingChoice;
   public static boolean dirty;

    private static void drawHud() {
      // With no full redraw pending and no card animating, only the active player's panel is
      // refreshed, plus the next player's in mode 3, and only once per screenDirty. Otherwise the
      // pile and every flagged panel are redrawn.
      if(!isRedrawPending() && Card.activeCount <= 0) {
         if(screenDirty) {
            screenDirty = false;
            buttons[activePlayer].refresh();
            if(getMode() == 3) {
               buttons[(activePlayer + 1) % 4].draw(graphics);
            }
         }
      } else {
         setNeedsRedraw(false);
         cursor.draw(screenGraphics);

         for(int i = 0; i < 4; ++i) {
            if(buttons[i].needsRedraw) {
               buttons[i].refresh();
            }
         }
      }

      // Widens the clip back to the whole screen so the overlays below are not cut by a clip set
      // earlier for the hand area.
      setClip(0, 0, screenWidth, screenHeight);
      if(buttonY == 4) {
         updateMenuState();
      }

      int j;
      // activeMessage is drawn while livesLeft, used here as a call counter, is below 10. On the
      // tenth call the message is cleared, the counter reset and setGameOverFlags run.
      if(activeMessage != "") {
         if(activePlayer == 0) {
            sprites[4].setPalette(3);
         } else {
            sprites[4].setPalette(0);
         }

         if(livesLeft < 10) {
            sprites[4].drawString(graphics, activeMessage, blinkPhase, itemCursor, 3);
         }

         ++livesLeft;
         if(livesLeft == 10) {
            activeMessage = "";
            livesLeft = 0;
            setGameOverFlags();
         }
      }

      if(menuSprite != null && menuSprite.animation >= 0) {
         menuSprite.draw();
         menuSprite.update(frameTime);
         if(menuSprite.isDone()) {
            menuSprite.setAnimation(-1, -1);
         }
      }

      // The footer text stays up for 7 calls, counted in speedLevel, then clears itself.
      if(footerText != "") {
         sprites[4].setPalette(0);
         sprites[4].drawString(graphics, footerText, footerTextX, footerTextY, 3);
         ++speedLevel;
         if(speedLevel == 7) {
            footerText = "";
            speedLevel = 0;
         }
      }

      // When the icon animation finishes, a multiplayer game also calls selectLevel(246) before
      // the animation is stopped and the game-over flags are set.
      if(iconSprite.animation >= 0 && buttonY != 4) {
         iconSprite.draw();
         iconSprite.update(frameTime);
         if(iconSprite.isDone()) {
            if(isMultiplayer) {
               selectLevel(246);
            }

            iconSprite.setAnimation(-1, -1);
            setGameOverFlags();
         }
      }

      // Two specific strings are drawn 15 pixels below the centre; all others are drawn at the
      // centre. headerText is never cleared here; textTimer only accumulates frameTime while it is
      // shown.
      if(headerText != "") {
         if(!headerText.equals(getString(213)) && !headerText.equals(getString(214))) {
            sprites[4].drawString(graphics, headerText, halfWidth, halfHeight, 3);
         } else {
            sprites[4].drawString(graphics, headerText, halfWidth + 0, halfHeight + 15, 3);
         }

         textTimer += frameTime;
      }

      // pendingLabel is shown for 10 calls, counted in textLengthA.
      if(pendingLabel != "") {
         sprites[4].drawString(graphics, pendingLabel, halfWidth + 0, halfHeight + 0, 3);
         ++textLengthA;
         if(textLengthA == 10) {
            pendingLabel = "";
            textLengthA = 0;
         }
      }

      // The turn prompts are drawn only for a player with status 0 while coinCount is not
      // positive.
      if(buttons[activePlayer].status == 0 && coinCount <= 0) {
         if(paused2 && !buttons[activePlayer].locked && buttonY != 4) {
            // Banner animation 0, plus the pointer frame at (84, 91), is used when the player's
            // row has nothing selected; animation 1 is used otherwise.
            if(cellRows[activePlayer].owner.selectedIndex == -1) {
               bannerSprite.setAnimation(0, -1);
               bannerSprite.draw();
               sprites[22].drawFrame(graphics, 0, 84, 91, 0);
            } else {
               bannerSprite.setAnimation(1, -1);
               bannerSprite.draw();
            }

            bannerSprite.update(frameTime);
            dirty = true;
         }

         // The pointer is drawn only on a quiet turn: no flag on the player's panel is set, no
         // board overlay is up and no card is moving.
         if(buttonY == 1 && !buttons[activePlayer].done && !buttons[activePlayer].busy && !buttons[activePlayer].skipping && !buttons[activePlayer].holding && !isBusy && !boardDirty && activeAnimation == null) {
            int card = 0;
            j = 0;
            // The pointer sits 10 pixels right of and 20 below the selected card; a card at (50,
            // 100) gives (60, 120). With no selection it goes to (36, 106), and a selection that
            // returns no card gives (10, 0).
            if(buttons[activePlayer].selectedIndex != -1) {
               Card selected;
               if((selected = cellRows[activePlayer].get(buttons[activePlayer].selectedIndex)) != null) {
                  card = selected.x;
                  j = selected.y + 20;
               }

               card += 10;
            } else {
               card = 36;
               j = 106;
            }

            if(focusNode == null && currentLevel != 247) {
               sprites[22].drawFrame(graphics, 0, card, j, 0);
            }
         }

         // Two-option prompt: getCurrentCol decides which of the two rows gets the frame-14 box
         // and the pointer. The second row's frame depends on multiplayer.
         if(buttonY == 19 && boardDirty) {
            if(getCurrentCol) {
               sprites[7].drawFrame(graphics, 14, CardLayout.cardStartY, 70, 0);
               if(isMultiplayer) {
                  sprites[7].drawFrame(graphics, 17, CardLayout.cardRowY, 85, 0);
               } else {
                  sprites[7].drawFrame(graphics, 16, CardLayout.cardRowY, 85, 0);
               }

               sprites[22].drawFrame(graphics, 0, CardLayout.cardStartY - 40, 63, 0);
            } else {
               sprites[7].drawFrame(graphics, 16, CardLayout.cardRowY, 70, 0);
               sprites[7].drawFrame(graphics, 14, CardLayout.cardRowY, 85, 0);
               sprites[22].drawFrame(graphics, 0, CardLayout.cardRowY - 40, 78, 0);
            }

            sprites[1].drawString(graphics, getString(209), CardLayout.cardStartY, 86, 3);
            sprites[1].drawString(graphics, getString(208), CardLayout.cardRowY, 71, 3);
         }
      }

      // Same two-row layout for the hint prompt, with chooseReward picking the highlighted row.
      if(hintActive && buttonY == 6) {
         if(chooseReward) {
            sprites[7].drawFrame(graphics, 14, CardLayout.cardStartY, 70, 0);
            sprites[7].drawFrame(graphics, 16, CardLayout.cardRowY, 85, 0);
            sprites[22].drawFrame(graphics, 0, CardLayout.cardStartY - 40, 63, 0);
         } else {
            sprites[7].drawFrame(graphics, 16, CardLayout.cardRowY, 70, 0);
            sprites[7].drawFrame(graphics, 14, CardLayout.cardRowY, 85, 0);
            sprites[22].drawFrame(graphics, 0, CardLayout.cardRowY - 40, 78, 0);
         }

         sprites[1].drawString(graphics, getString(211), CardLayout.cardStartY, 71, 3);
         sprites[1].drawString(graphics, getString(212), CardLayout.cardRowY, 86, 3);
      }

   }

    private static void drawMapView() {
      // Nothing is drawn unless a redraw is pending or a board, hint or dirty flag is set.
      if(isRedrawPending() || screenDirty || needsRedraw2 || boardDirty || hintActive) {
         int layout = buttons[activePlayer].hand.layoutIndex;
         // A pending full redraw or needsRedraw2 clips to the whole screen; needsRedraw2 is
         // consumed here.
         if(!needsRedraw2 && !isRedrawPending()) {
            // A board or hint overlay with no card moving requests a full redraw instead of
            // clipping to the hand.
            if(!boardDirty && !hintActive || activeAnimation != null) {
               // While buttonY is 4 the clip is the hand region taken from this layout's
               // cardCenterX row (x, y, width, height), and overlayShown records that the full
               // view must be restored later.
               if(buttonY == 4) {
                  setClip(CardLayout.cardCenterX[layout][0] + 0, CardLayout.cardCenterX[layout][1] - 0, CardLayout.cardCenterX[layout][2], CardLayout.cardCenterX[layout][3] - 0);
                  overlayShown = true;
               } else if(buttonY == 1 && (activeAnimation == null || !activeAnimation.moving) && activeMessage == "") {
                  // The first quiet call after an overlay clears it and forces a full-screen
                  // redraw; later calls clip only to the layout's cardBaseX region.
                  if(overlayShown) {
                     overlayShown = false;
                     setClip(0, 0, screenWidth, screenHeight);
                     setNeedsRedraw(true);
                  } else {
                     setClip(CardLayout.cardBaseX[layout][0], CardLayout.cardBaseX[layout][1] - 0, CardLayout.cardBaseX[layout][2] + 0, CardLayout.cardBaseX[layout][3]);
                  }
               } else {
                  // While a message is showing, drawing stops after the clip is reset, so
                  // drawBuffer is skipped on this call.
                  if(activeMessage != "") {
                     setClip(0, 0, screenWidth, screenHeight);
                     return;
                  }

                  setClip(0, 0, screenWidth, screenHeight);
                  overlayShown = true;
               }
            } else {
               setNeedsRedraw(true);
            }
         } else {
            setClip(0, 0, screenWidth, screenHeight);
            needsRedraw2 = false;
         }

         drawBuffer(graphics);
         if(buttonY == 1) {
            // The direction animation is reselected only once animation 8 has finished or is not
            // playing. Reverse direction maps players 0–3 to animations 0–3; forward direction
            // maps them to 4, 7, 6, 5.
            if(display.animation == 8 && display.isDone() || display.animation != 8) {
               display.sprite.setPalette(bonus2);
               if(reverseDirection) {
                  switch(activePlayer) {
                  case 0:
                     display.setAnimation(0, -1);
                     break;
                  case 1:
                     display.setAnimation(1, -1);
                     break;
                  case 2:
                     display.setAnimation(2, -1);
                     break;
                  case 3:
                     display.setAnimation(3, -1);
                  }
               } else {
                  switch(activePlayer) {
                  case 0:
                     display.setAnimation(4, -1);
                     break;
                  case 1:
                     display.setAnimation(7, -1);
                     break;
                  case 2:
                     display.setAnimation(6, -1);
                     break;
                  case 3:
                     display.setAnimation(5, -1);
                  }
               }
            }

            display.draw();
            display.update(frameTime);
         }

         // Player 0 sees the pending count only when more than one item is pending, autoPlay is
         // off, the panel is not busy, and the player is done or has an empty hand.
         if(activePlayer == 0 && buttonY != 5 && buttons[0].pendingCount > 1 && !autoPlay && !buttons[0].busy && (buttons[0].done || buttons[0].hand.size == 0)) {
            String[] args = new String[]{"" + buttons[0].pendingCount};
            String text = format(getString(347), args);
            sprites[1].drawString(graphics, text, 90, 42, 24);
         }
      }

   }

    /**
     * Clears the whole display and fills it, then draws the background sprite if it is loaded.
     * Stage 61 also draws the score.
     */
    private static void drawBackground(int stage) {
      setClip(0, 0, displayWidth(), displayHeight());
      setColor(16711680);
      fillRect(0, 0, displayWidth(), displayHeight());
      if(sprites[6] != null) {
         sprites[6].drawFrame(graphics, 0, 0, 0, 0);
      }

      if(stage == 61) {
         drawScore();
      }

   }

    /**
     * Draws the background, then centres frame index of sprite 10 two pixels below the middle. A
     * negative index draws the background only.
     */
    private static void drawSelection(int stage, int index) {
      drawBackground(stage);
      if(index >= 0) {
         sprites[10].drawFrame(graphics, index, halfWidth, halfHeight + 2, 0);
         lastHitIndexes = getBounds(sprites[10], index);
      }

   }

    private static void blinkText(int color, int y, int align) {
      // Bit 512 of the clock flips every 512 ms, so the wrapped text is visible for half of each
      // cycle of about one second. The palette is reset to 0 afterwards so later text is not
      // tinted.
      if((System.currentTimeMillis() & 512L) != 0L) {
         sprites[1].setPalette(color);
         String text = sprites[1].wrap(getString(29), screenWidth - 5);
         sprites[1].drawLines(graphics, text, halfWidth, y, align);
         sprites[1].setPalette(0);
      }

   }

    /**
     * Turns the second corner that getFrameBounds writes into a width and height; for example {10,
     * 20, 50, 60} becomes {10, 20, 40, 40}.
     */
    private static int[] getBounds(Sprite sprite, int index) {
      int[] array = new int[4];
      sprite.getFrameBounds(array, index, 0, 0, 0);
      array[2] -= array[0];
      array[3] -= array[1];
      return array;
   }

    // Replaces the first 'x' in the source with the replacement.
    private static String replaceMarker(String source, String replacement) {
      int index;
      // Without a marker the source is returned unchanged. Only the first marker is replaced, so
      // "x of x" with "3" gives "3 of x".
      if((index = source.indexOf(120)) < 0) {
         return source;
      } else {
         String prefix = source.substring(0, index);
         source = source.substring(index + 1);
         StringBuffer buffer;
         (buffer = new StringBuffer()).append(prefix);
         buffer.append(replacement);
         buffer.append(source);
         return buffer.toString();
      }
   }

    private static void drawStatusPanel() {
      int j;
      // With confirmState 1 and no full redraw pending, only the 15-pixel footer strip is
      // repainted with the blinking prompt. This avoids rebuilding the whole table on every call.
      if(confirmState == 1) {
         if(!isRedrawPending()) {
            setColor(941240);
            graphics.fillRect(0, footerY - 10, screenWidth, 15);
            blinkText(0, footerY, 3);
            return;
         }

         setNeedsRedraw(false);
         drawSelection(56, 0);
         sprites[1].drawString(graphics, getString(57), 80, 40, 3);
         sprites[1].drawString(graphics, getString(58), 140, 40, 3);
         int y = menuTopY;
         if(!hasFlag64() && focusNode != null) {
            // One backward pass of swaps moves the highest-scoring player to the front. Scores 5,
            // 1, 3, 9 in finishOrder order become 9, 5, 1, 3.
            for(int i = 3; i > 0; --i) {
               if(playerScores[finishOrder[i]] > playerScores[finishOrder[i - 1]]) {
                  j = finishOrder[i];
                  finishOrder[i] = finishOrder[i - 1];
                  finishOrder[i - 1] = j;
               }
            }
         }

         // Players with status 2 get no row. Each shown row moves down 29 pixels from menuTopY.
         for(int i = 0; i < 4; ++i) {
            Spacing spacing;
            if((spacing = buttons[finishOrder[i]]).status != 2) {
               sprites[2].setPalette(5);
               sprites[2].drawString(graphics, spacing.name, 80, y, 3);
               sprites[2].setPalette(0);
               sprites[2].drawString(graphics, formatScore(playerScores[finishOrder[i]]), 140, y, 3);
               y += 29;
            }
         }

         if(focusNode == null) {
            return;
         }

         sprites[1].setPalette(0);
         // The bottom line names the focused player when autoPlay is on; otherwise it picks one of
         // two strings by that player's status.
         if(autoPlay) {
            sprites[1].drawString(graphics, "" + focusNode.name + " " + getString(232), halfWidth, screenHeight, 33);
         } else if(focusNode.status == 0) {
            sprites[1].drawString(graphics, getString(226), halfWidth, screenHeight, 33);
         } else {
            sprites[1].drawString(graphics, getString(225), halfWidth, screenHeight, 33);
         }

         blinkText(0, footerY, 3);
      } else if(confirmMenu.animation >= 0) {
         drawSelection(-1, -1);
         confirmMenu.draw();
         confirmMenu.update(80);
         if(confirmMenu.isDone()) {
            int[] array = new int[4];
            sprites[4].setPalette(1);
            confirmMenu.sprite.getFrameBounds(array, confirmMenu.sprite.getFrameIndex(confirmMenu.animation, confirmMenu.frame), 0, 0, 0);
            if(confirmMenu.animation == 2) {
               sprites[4].drawString(graphics, getString(226), halfWidth, halfHeight + (array[1] + array[3] >> 1) + 15, 3);
            } else if(confirmMenu.animation == 1) {
               sprites[4].drawString(graphics, getString(225), halfWidth, halfHeight + (array[1] + array[3] >> 1) + 15, 3);
            }

            blinkText(0, footerY, 3);
         }
      }

   }

    private static void updateScores() {
      // The active player's previous score is saved before any gain; opponents' previous scores
      // are saved after their own update.
      previousScores[activePlayer] = playerScores[activePlayer];

      for(int i = 0; i < 4; ++i) {
         if(i != activePlayer) {
            for(Card card = cellRows[i].first; card != null; card = card.next) {
               // Under flag 64 the value of the cards left in each opponent's row is added to that
               // opponent's score; otherwise it all goes to the active player.
               if(hasFlag64()) {
                  playerScores[i] += cardValue(card.rank);
               } else {
                  playerScores[activePlayer] += cardValue(card.rank);
               }
            }

            previousScores[i] = playerScores[i];
         }
      }

   }

    /**
     * Clears the per-player current and round totals and all three rows of roundScores and
     * isBoardComplete.
     */
    private static void resetCounters() {
      int j;
      for(j = 0; j < 4; ++j) {
         currentScore[j] = 0;
         roundTotals[j] = 0;
      }

      for(j = 0; j < 3; ++j) {
         isBoardComplete[j] = 0;

         for(int i = 0; i < 4; ++i) {
            roundScores[j][i] = 0;
         }
      }

   }

    /**
     * Totals the card values left in each opponent's row; the active player's total stays 0. These
     * totals then become positions in finishOrder.
     */
    private static void computeScores() {
      int[] totals = new int[]{0, 0, 0, 0};

      for(int i = 0; i < 4; ++i) {
         if(i != activePlayer) {
            for(Card card = cellRows[i].first; card != null; card = card.next) {
               totals[i] += cardValue(card.rank);
            }
         }
      }

      resetOrder2();
      computePositions(totals);
   }

    private static void computeRanks() {
      computeScores();
      int bonus = 0 - buttonIndex * 0;
      if(bonus < 0) {
         bonus = 0;
      }

      // Each total is points times 100 plus a bonus for the player's position. For example, 3
      // points at position 1 with cellType 0 gives 300 + 900 = 1200.
      for(int i = 0; i < 4; ++i) {
         buttons[i].countPoints();
         int j = buttons[i].points * 100;
         int rankBonus = 0;
         if(cellType != 2) {
            switch(finishOrder[i]) {
            case 0:
               rankBonus = 1400;
               if(cellType == 1) {
                  rankBonus = 1400;
               }
               break;
            case 1:
               rankBonus = 900;
               if(cellType == 1) {
                  rankBonus = 400;
               }
               break;
            case 2:
               rankBonus = 400;
               break;
            case 3:
               rankBonus = 0;
               break;
            default:
               break;
            }
         } else if(activePlayer != 0 && activePlayer != 2) {
            if(i != 0 && i != 2) {
               rankBonus = 1400;
            } else {
               rankBonus = 400;
            }

            finishOrder[0] = 2;
         } else {
            if(i != 0 && i != 2) {
               rankBonus = 400;
            } else {
               rankBonus = 1400;
            }

            finishOrder[0] = 0;
         }

         // Player 0's points and position bonus are kept separately in timeBonus and comboBonus.
         if(i == 0) {
            timeBonus = j;
            comboBonus = rankBonus;
         }

         roundTotals[i] = j + bonus + rankBonus;
         roundScores[cellBonus][i] = roundTotals[i];
      }

      isBoardComplete[cellBonus] = bonus;
   }

    private static void computePositions(int[] scores) {
      // A player's position counts the players with a lower score, plus tied players with a
      // smaller index, ignoring status-2 players. Every status-2 player gets 3, so that value can
      // repeat. Scores {0, 12, 5, 12} give {0, 2, 1, 3}.
      for(int i = 0; i < 4; ++i) {
         finishOrder[i] = 0;
         if(buttons[i].status == 2) {
            finishOrder[i] = 3;
         } else {
            for(int j = 0; j < 4; ++j) {
               if(scores[i] > scores[j] && buttons[j].status != 2 || scores[i] == scores[j] && buttons[j].status != 2 && j < i) {
                  ++finishOrder[i];
               }
            }
         }
      }

   }

    /**
     * Returns player 0's best total across the three rows of roundScores.
     */
    private static int getMaxScore() {
      int maxScore = 0;
      if((maxScore = roundScores[0][0]) < roundScores[1][0]) {
         maxScore = roundScores[1][0];
      }

      if(maxScore < roundScores[2][0]) {
         maxScore = roundScores[2][0];
      }

      return maxScore;
   }

    private static void resetOrder2() {
      for(int i = 0; i < 4; ++i) {
         finishOrder[i] = i;
      }

   }

    private static void clearSpeeds() {
      for(int i = 0; i < 4; ++i) {
         roundTotals[i] = 0;
      }

   }

    /**
     * Gives every player player 0's score.
     */
    private static void copyFirstScore() {
      for(int i = 1; i < 4; ++i) {
         playerScores[i] = playerScores[0];
      }

   }

    private static void resetScores() {
      for(int i = 0; i < 4; ++i) {
         playerScores[i] = 0;
         finishOrder[i] = i;
      }

   }

    private static void updateState() {
      // Does nothing while a state change is still pending; otherwise, whichever branch runs,
      // openScreen is called at the end.
      if(stateChangePending) {
         return;
      }

      switch(mode) {
      case 0:
         if(hasReachedTarget()) {
            advanceState(6, 2);
         } else {
            startRound();
            setPendingMenus(-1, -2);
         }
         break;
      case 1:
         // holdTimer counts the rounds that player 0 finishes strictly first and indexes priceList
         // for the next round. Reaching handleSelect ends the game and leaves holdTimer at
         // handleSelect - 1.
         if(isFirstPlace()) {
            ++holdTimer;
            attempts = 0;
            if(holdTimer >= handleSelect) {
               advanceState(6, 2);
               --holdTimer;
               attempts = 0;
               copyFirstScore();
            } else {
               copyFirstScore();
               startAnimation(15, 7, 1, priceList[holdTimer], false);
               pendingChoice = -1;
               updateFade(true);
            }
         } else {
            // attempts counts the rounds not won. Below cancelSelection, the round is retried with
            // flagBits replaced by the current priceList entry.
            ++attempts;
            if(attempts >= cancelSelection) {
               advanceState(6, 2);
               attempts = 0;
               copyFirstScore();
            } else {
               addFlags(priceList[holdTimer], true);
               startRound();
               setPendingMenus(-1, -2);
            }
         }
         break;
      case 2:
         // Under flag 64 the game ends when player 0 has status 2, or when all three other players
         // do.
         if(hasFlag64()) {
            if(buttons[0].status == 2) {
               advanceState(6, 2);
            } else if(buttons[1].status == 2 && buttons[2].status == 2 && buttons[3].status == 2) {
               advanceState(6, 2);
            } else {
               startRound();
               setPendingMenus(-1, -2);
            }
         } else if(hasReachedTarget()) {
            advanceState(6, 2);
         } else {
            startRound();
            setPendingMenus(-1, -2);
         }
         break;
      // Mode 3 always ends after one round.
      case 3:
         advanceState(6, 2);
      }

      openScreen(0, defaultTrans, true);
   }

    /**
     * Only the first player, in index order, at or above the target is checked. humanReachedTarget
     * records whether that player has status 0.
     */
    private static boolean hasReachedTarget() {
      boolean reached = false;

      for(int i = 0; i < 4; ++i) {
         if(playerScores[i] >= energy) {
            humanReachedTarget = buttons[i].status == 0;
            reached = true;
            break;
         }
      }

      return reached;
   }

    private static void setTargetScore(int target) {
      energy = target;
   }

    /**
     * Outside mode 1 this is always false. A tie with player 0 also counts as not first.
     */
    private static boolean isFirstPlace() {
      if(getMode() != 1) {
         return false;
      } else {
         boolean first = true;

         for(int i = 1; i < 4; ++i) {
            if(playerScores[i] >= playerScores[0]) {
               first = false;
               break;
            }
         }

         return first;
      }
   }

    /**
     * Leaving mode 1 resets holdTimer; leaving mode 2 clears modeActive and interrupted.
     */
    private static void setMode(int newMode) {
      mode = newMode;
      if(mode != 1) {
         holdTimer = 0;
      }

      if(mode != 2) {
         modeActive = false;
         interrupted = false;
      }

   }

    private static int getMode() {
      return mode;
   }

    /**
     * With reset the flag replaces the mask, otherwise it is ORed in. If flagBits is 1,
     * addFlags(4, false) gives 5 and addFlags(4, true) gives 4.
     */
    private static void addFlags(int flag, boolean reset) {
      if(reset) {
         clearFlags();
      }

      flagBits |= flag;
   }

    private static void clearFlags() {
      flagBits = 0;
   }

   public static boolean isFlag1Set() {
      if((flagBits & 1) != 0) {
         return true;
      } else {
         return false;
      }
   }

    /**
     * True only when flag 1 is set and the list's contains check passes for index.
     */
    private static boolean checkPoint(CardList cardList, int index) {
      if(isFlag1Set() && cardList.contains(index, 0, true)) {
         return true;
      } else {
         return false;
      }
   }

    private static boolean hasFlag4() {
      if((flagBits & 4) != 0) {
         return true;
      } else {
         return false;
      }
   }

    private static boolean hasFlag8() {
      if((flagBits & 8) != 0) {
         return true;
      } else {
         return false;
      }
   }

    private static boolean hasFlag16() {
      if((flagBits & 16) != 0) {
         return true;
      } else {
         return false;
      }
   }

    private static boolean hasFlag64() {
      if((flagBits & 64) != 0) {
         return true;
      } else {
         return false;
      }
   }

    /**
     * Positions the player's panel at anchorX and cursorY and highlights the hand cards that match
     * the pile's top card. When isTurnReady holds, both rank and suit must match; otherwise rank
     * alone is enough.
     */
    private static void setupCar(int pairIndex, Spacing spacing) {
      startPair = pairIndex;
      spacing.selecting = true;
      spacing.selectedIndex = 0;
      CardList cardList = spacing.hand;
      spacing.setPosition(anchorX, cursorY);

      for(int i = 0; i < cardList.size; ++i) {
         Card card = cardList.get(i);
         if(isTurnReady()) {
            // A highlight animator is created only once per card. selectedIndex ends as the index
            // of the last matching card, or 0 if none matches.
            if(card.rank == cursor.top.rank && card.suit == cursor.top.suit) {
               if(card.highlight == null) {
                  card.highlight = new Animator();
                  card.highlight.setSprite(sprites[34]);
                  card.highlight.setAnimation(0, -1);
               }

               spacing.selectedIndex = card.index;
            }
         } else if(card.rank == cursor.top.rank) {
            if(card.highlight == null) {
               card.highlight = new Animator();
               card.highlight.setSprite(sprites[34]);
               card.highlight.setAnimation(0, -1);
            }

            spacing.selectedIndex = card.index;
         }
      }

   }

    /**
     * Removes every card's highlight and clears the selecting state set by setupCar.
     */
    private static void resetCar(Spacing spacing) {
      startPair = 0;
      spacing.selecting = false;
      CardList cardList = spacing.hand;

      for(int i = 0; i < cardList.size; ++i) {
         Card card;
         if((card = cardList.get(i)).highlight != null) {
            card.highlight = null;
         }
      }

   }

    private static void setCarActive(Spacing spacing, boolean active) {
      spacing.active = active;
   }
}
