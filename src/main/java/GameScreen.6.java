/*
 * Runs the turn flow of a four-seat card game: dealing, playing and drawing cards, stacked draw
 * penalties, challenges after a value-14 play, last-card calls and pass-and-play handovers. Nearly
 * all state is static and shared, so one routine often sets a flag that another reads on a later
 * tick. Examples are refreshHumanHand, lastCardPending, penaltyCount and turnDone. Phase changes
 * are staged in nextPhase and take effect in applyNextPhase, which also restarts stateTicks. A
 * turn ends when a handler sets turnDone; checkTurnFinished then either advances the turn directly
 * or goes through the handover phase 8.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas implements HudLayout, GameLayout {
   public static int selectedOption;
   public static boolean matchOver;
   public static boolean redrawAll = false;
   public static int stateTicks;
   public static int roundNumber;
   public static int scrollX;
   public static int scrollY;
   /**
    * Like pendingSlot, starts at -1 before anything sets it.
    */
   public static int pendingCard = -1;
   public static int pendingSlot = -1;
   public static int touchStartX;
   public static int touchStartY;
   public static int touchTime;
   public static boolean initialized = false;
   static Button softButton;
   public static final int[] seatOrder;
   public static int[] scores;
   public static int messageTarget;
   public static int[] roundScores;
   public static int dealRound;
   public static int[] playerOrder;
   public static short[] wrappedLines;
   public static boolean useAltDialogs;
   public static int[][] dialogLayouts;
   public static int[][] altDialogLayouts;
   public static Random random;
   public static ItemList[] playerPiles;
   public static ItemList deck;
   public static ItemList discardPile;
   public static Card animatedCard;
   public static Item[] players;
   /**
    * The active phase number; the values used here include 1 (normal turn), 2 (deal), 4 (suit
    * choice), 5 (last-card call), 6 (challenge), 8 (handover) and 19.
    */
   public static int phase;
   public static int currentRank;
   public static int currentSuit;
   public static int currentPlayer;
   public static boolean extraTurn;
   /**
    * Ticks to wait before the next player acts; set by advanceTurn and counted down by
    * tickTurnDelay.
    */
   public static int turnDelay;
   public static boolean lastCardPending;
   public static boolean challengePromptShown;
   public static boolean suspendUpdates;
   public static boolean touchInput;
   public static boolean slowPenalty;
   public static boolean wildPending;
   public static boolean paused;
   /**
    * Holds a pending phase, or -1 when none is waiting; consumed by applyNextPhase.
    */
   static int nextPhase;
   public static int handoverStep;
   public static int handoverTicks;
   public static int challengeStep;
   public static boolean challengeSelected;
   /**
    * The phase to resume after a turn change; advanceTurn always ends by setting it to 6 or 1.
    */
   public static int returnPhase;
   public static int lastPlayer;
   public static int dealPlayer;
   public static int[] dealTargets;
   public static boolean refreshHumanHand;
   public static Button turnIndicator;
   /**
    * Ticks left for the current player to call their last card; starts at 50 when phase 5 begins.
    */
   public static int callTimer;
   public static boolean drawPileChosen;
   /**
    * Number of cards owed by whoever fails to answer or loses a challenge; it is drawn in one call
    * and then cleared by resetPenalty.
    */
   public static int penaltyCount;
   public static int chooserType;
   public static int suitChoice;
   public static int tableTheme;
   public static boolean choosingSuit;
   public static int menuIndex;
   static int messageTimer;
   static int frameCounter;
   static String centerMessage;
   static String popupText;
   static int menuOffset;
   public static boolean handChanged;
   public static Item winner;
   public static boolean passAndPlay;
   public static int finalScore;
   static byte musicTrack;
   public static boolean tutorialMode;
   public static int pendingTutorialStep;
   public static int tutorialStage;
   public static String[] playerNames;
   public static Sprite[] sprites;
   public static String dialogText;
   public static boolean repaintNeeded;

   // Switches to the requested phase and runs its one-time setup.
   private static void applyNextPhase() {
      // With nothing staged there is nothing to apply, and stateTicks keeps counting for the
      // current phase.
      if (nextPhase == -1) {
         return;
      }

      // A full redraw is only requested when the phase actually changes, not when the same phase
      // is staged again.
      if (phase != nextPhase) {
         requestRedraw(true);
      }

      switch(nextPhase) {
      case 0:
         // Remembers where dealing starts, so updateDeal hands out cards beginning with the
         // current player.
         dealPlayer = currentPlayer;
         break;
      case 2:
         prepareDeal();
         playMusic(0, musicTrack, true);
         menuIndex = 0;
         break;
      case 4:
         suitChoice = 0;
         // Type 0 players are driven by key input in processInput, so they get chooser type 0; all
         // other types get chooser type 1.
         if (players[currentPlayer].type == 0) {
            chooserType = 0;
         } else {
            chooserType = 1;
         }

         players[currentPlayer].animFrame = 0;
         choosingSuit = true;
         break;
      case 5:
         // The last-card window lasts 50 calls of updateLastCardCall, because the timer drops by
         // one on each call.
         callTimer = 50;
         break;
      case 6:
         challengeStep = 0;
         break;
      case 8:
         handoverStep = 0;
         handoverTicks = 0;
         break;
      case 19:
         wildPending = true;
         break;
      default:
         break;
      }

      // nextPhase goes back to -1 after it is applied, so the same setup runs only once per
      // request.
      phase = nextPhase;
      nextPhase = -1;
      // Restarting stateTicks lets each phase count its own ticks from zero.
      stateTicks = 0;
   }

   // Moves the players to their seats over ten ticks, then waits for a key.
   private static void updateHandover() {
      switch(handoverStep) {
      case 0:
         if (handoverTicks == 0) {
            // The first tick only computes targets and per-tick steps; movement starts on the next
            // tick, after handoverTicks has been incremented.
            setCardsHidden(true, false);

            for(int seat = 0; seat < 4; ++seat) {
               // The player returned by nextPlayer() is placed at seat 0's position, and the rest
               // follow in order. This way the incoming player is shown at the bottom before
               // advanceTurn reassigns seat numbers.
               players[(nextPlayer() + seat) % 4].targetX = GameLayout.SEAT_POSITIONS[0 + seat][0];
               players[(nextPlayer() + seat) % 4].targetY = GameLayout.SEAT_POSITIONS[0 + seat][1];
               // The step uses integer division, so any remainder is dropped. Example: x=15,
               // targetX=120 gives a step of 10. After the nine moves on ticks 1–9, x is 105, and
               // tick 10 snaps it to 120.
               players[(nextPlayer() + seat) % 4].stepX = (players[(nextPlayer() + seat) % 4].targetX - players[(nextPlayer() + seat) % 4].x) / 10;
               players[(nextPlayer() + seat) % 4].stepY = (players[(nextPlayer() + seat) % 4].targetY - players[(nextPlayer() + seat) % 4].y) / 10;
            }
            break;
         }

         if (handoverTicks < 10) {
            for(int index = 0; index < 4; ++index) {
               players[index].x += players[index].stepX;
               players[index].y += players[index].stepY;
            }

            repaintNeeded = true;
            break;
         }

         // The final snap removes the rounding error from the integer steps, so every player lands
         // exactly on target.
         if (handoverTicks >= 10) {
            for(int index = 0; index < 4; ++index) {
               players[index].x = players[index].targetX;
               players[index].y = players[index].targetY;
            }

            repaintNeeded = true;
            ++handoverStep;
         }
         break;
      case 1:
         // The turn advances here instead of in checkTurnFinished, so it moves on exactly once on
         // either path. advanceTurn skips refreshHands for a type 0 player in pass-and-play, so
         // the hands are refreshed right after.
         advanceTurn();
         ++handoverStep;
         refreshHands(true, true, true);
         repaintNeeded = true;
         break;
      case 2:
         // Waits on the prompt until key 11 or key 5 is pressed, then resumes the phase chosen by
         // advanceTurn.
         if (!BaseCanvas.isKeyPressed(11) && !BaseCanvas.isKeyPressed(5)) {
            break;
         }

         setPhase(returnPhase);
         repaintNeeded = true;
         break;
      default:
         break;
      }

      // Counts every call, including the waiting ones, so step 0 can time its ten moves from the
      // first call.
      ++handoverTicks;
   }

   private static void drawPlayers(Graphics graphics) {
      for(int index = 0; index < 4; ++index) {
         players[index].draw(graphics);
      }

   }

   private static void paintHandover() {
      // Paints only when needsRedraw reports a pending redraw; repaintNeeded is cleared at the
      // end.
      if (needsRedraw()) {
         drawTable();

         for(int index = 0; index < 4; ++index) {
            players[index].paintHand();
         }

         // The prompt panel appears only once the players have reached their seats and the code is
         // waiting for a key.
         if (handoverStep == 2) {
            BaseCanvas.graphics.setColor(15387952);
            // The inner rectangle is drawn one pixel lower and two pixels shorter than the outer
            // one, which leaves a one-pixel band of the first colour at the top and bottom.
            BaseCanvas.graphics.fillRect(0, GameLayout.PANEL_Y, GameLayout.SCREEN_WIDTH, 50);
            BaseCanvas.graphics.setColor(1623526);
            BaseCanvas.graphics.fillRect(0, GameLayout.PANEL_Y + 1, GameLayout.SCREEN_WIDTH, 48);
            String template = getText(115);
            // Text 115 is a template, and the incoming player's name is inserted into it.
            String message = BaseCanvas.insertText(template, players[currentPlayer].name);
            drawText(BaseCanvas.graphics, 1, message, GameLayout.SCREEN_WIDTH - 5, GameLayout.CENTER_X, 16 + GameLayout.PANEL_Y, 3);
            sprites[1].drawString(BaseCanvas.graphics, getText(117), GameLayout.CENTER_X, 37 + GameLayout.PANEL_Y, 3);
         }

         repaintNeeded = false;
      }

   }

   private static void drawDialog(int dialogIndex, int bottomY, int topY, int textWidth, int padding) {
      int lineHeight = 0;
      int[][] layouts;
      // Both tables share a row format: index 1 is a sprite or a negative value for none, 2 is its
      // frame, 3 is the title text id or -1, and 4 is the body text id.
      if (useAltDialogs) {
         layouts = altDialogLayouts;
      } else {
         layouts = dialogLayouts;
      }

      int spriteIndex = layouts[dialogIndex][1];
      int frame = layouts[dialogIndex][2];
      int titleText = layouts[dialogIndex][3];
      int bodyText = layouts[dialogIndex][4];
      int contentY = topY;
      // With an image, the title goes under it and contentY moves past the frame height plus 6
      // pixels of margin on each side. With only a title, contentY sits 6 pixels below topY.
      if (spriteIndex >= 0) {
         lineHeight = sprites[1].lineHeight;
         int frameWidth = sprites[spriteIndex].frameWidth(frame);
         int frameHeight = sprites[spriteIndex].frameHeight(frame);
         int imageY = topY + 6;
         contentY = imageY + frameHeight + 6;
         sprites[spriteIndex].drawFrame(BaseCanvas.graphics, frame, GameLayout.CENTER_X - (frameWidth >> 1), imageY + 40, 0);
         sprites[1].setPalette(4);
         if (titleText != -1) {
            drawText(BaseCanvas.graphics, 1, getText(titleText), GameLayout.SCREEN_WIDTH - 16, GameLayout.CENTER_X, contentY - 40, 3);
         }
      } else if (titleText >= 0) {
         lineHeight = sprites[1].lineHeight;
         contentY = topY + 6;
         sprites[1].setPalette(4);
         sprites[1].drawString(BaseCanvas.graphics, getText(titleText), GameLayout.CENTER_X, contentY, 17);
      }

      // The shift applies to the whole sum, so this is a midpoint. Example: contentY=100,
      // bottomY=200, padding=10, lineHeight=12 gives 322>>1 = 161.
      int textY = contentY + bottomY + padding + lineHeight >> 1;
      sprites[1].setPalette(0);
      dialogText = getText(bodyText);
      // The wrapped line table is kept in wrappedLines and passed back to drawWrapped. The limit
      // of 999 lines lets every line be drawn.
      wrappedLines = sprites[1].wrapText(dialogText, textWidth + 0, Config.wrapMode);
      sprites[1].setText(dialogText);
      sprites[1].drawWrapped(BaseCanvas.graphics, dialogText, wrappedLines, GameLayout.CENTER_X, textY + 0, 0, 999, 3);
   }

   private static void updateChallenge() {
      switch(challengeStep) {
      case 0:
         // Type 1 players decide at once by a random roll against a skill-indexed chance. The
         // table used depends on whether Item.lastWildIllegal marks the previous wild as illegal.
         // Example: a chance of 70 means a challenge when randomInt(0, 100) returns below 70.
         if (players[currentPlayer].type == 1) {
            int challenge;
            if (Item.lastWildIllegal) {
               challenge = BaseCanvas.randomInt(0, 100) < Item.challengeIllegalChance[players[currentPlayer].skill] ? 1 : 0;
            } else {
               challenge = BaseCanvas.randomInt(0, 100) < Item.challengeLegalChance[players[currentPlayer].skill] ? 1 : 0;
            }

            if (challenge != 0) {
               centerMessage = getText(211);
               messageTimer = 0;
               challengeStep = 1;
               playSound(0, 6, false);
               break;
            }

            // A declined challenge means the player passes and play returns to the normal turn
            // phase.
            players[currentPlayer].pass();
            setPhase(1);
            return;
         }

         challengePromptShown = true;
         // Any of the four listed keys flips between the two choices; the choice is taken only on
         // key 5 or 11.
         if (BaseCanvas.isKeyPressed(1) || BaseCanvas.isKeyPressed(2) || BaseCanvas.isKeyPressed(8) || BaseCanvas.isKeyPressed(14)) {
            challengeSelected = !challengeSelected;
         }

         if (!BaseCanvas.isKeyPressed(5) && !BaseCanvas.isKeyPressed(11)) {
            break;
         }

         closePrompt();
         challengePromptShown = false;
         if (challengeSelected) {
            centerMessage = getText(211);
            messageTimer = 0;
            challengeStep = 1;
            playSound(0, 6, false);
            return;
         }

         setPhase(1);
         players[currentPlayer].pass();
         return;
      case 1:
         // Waits while messageTimer is between 1 and 2000, so the challenge message stays on
         // screen before the verdict replaces it.
         if (messageTimer <= 2000 && messageTimer != 0) {
            break;
         }

         // Text 214 with sound 7 reports a legal wild, and text 213 with sound 8 reports an
         // illegal one. Either way the penalty is applied one step later.
         if (!Item.lastWildIllegal) {
            centerMessage = getText(214);
            messageTimer = 0;
            challengeStep = 2;
            playSound(0, 7, false);
            return;
         }

         centerMessage = getText(213);
         messageTimer = 0;
         challengeStep = 2;
         playSound(0, 8, false);
         return;
      case 2:
         if (messageTimer <= 2000 && messageTimer != 0) {
            break;
         }

         messageTimer = 0;
         centerMessage = "";
         queueMoveDelay(discardPile, !Item.lastWildIllegal);
         // Penalties above 4 cards get message 12, and penalties of 3 or 4 get message 13; smaller
         // ones get no message.
         if (penaltyCount > 4) {
            showMessage(12, messageTarget);
         } else if (penaltyCount > 2) {
            showMessage(13, messageTarget);
         }

         // A successful challenge makes the previous player, who played the wild, draw the
         // penalty, and the challenger goes on to play. A failed challenge makes the challenger
         // draw and lose the turn.
         if (Item.lastWildIllegal) {
            players[previousPlayer()].drawCards(penaltyCount);
            players[currentPlayer].highlightPlayable = true;
            players[currentPlayer].markPlayable(currentRank, currentSuit);
         } else {
            players[currentPlayer].drawCards(penaltyCount);
            players[currentPlayer].turnDone = true;
            players[currentPlayer].pass();
         }

         setActive(players[currentPlayer], false);
         // The draw-four obligation is cleared whichever way the challenge went, so advanceTurn
         // cannot send this player back to phase 6.
         players[currentPlayer].mustAnswerDrawFour = false;
         resetPenalty();
         setPhase(1);
         break;
      default:
         break;
      }

   }

   private static void updateLastCardCall() {
      // Only a type 0 player can answer the call prompt by key. The prompt is confirmed with key 5
      // or 11 and resets the selection to the first card.
      if (players[currentPlayer].type == 0 && (BaseCanvas.isKeyPressed(5) || BaseCanvas.isKeyPressed(11))) {
         players[currentPlayer].selectedIndex = 0;
         players[currentPlayer].callLastCard();
         lastCardPending = false;
         setPhase(1);
      }

      // In tutorial mode the timer never runs, so the call cannot be missed there. Otherwise it
      // runs out on the 50th call after phase 5 starts.
      if (!tutorialMode && --callTimer == 0) {
         players[currentPlayer].missedCall = true;
         lastCardPending = false;
         // If a type 1 player misses the call after a value-13 or value-14 card, the suit still
         // has to be chosen, so phase 4 follows instead of the normal turn phase.
         if (players[currentPlayer].type == 1 && (discardPile.top.value == 14 || discardPile.top.value == 13)) {
            setPhase(4);
         } else {
            setPhase(1);
         }

         announceMissedCall();
      }

   }

   private static void announceMissedCall() {
      // Missing the call always costs two cards, and the popup is then anchored beside the hand of
      // the seat that missed.
      players[currentPlayer].drawCards(2);
      playSound(0, 7, false);
      popupText = getText(417);
      if (players[currentPlayer].seat == 0) {
         // The anchor for seat 0 is three quarters down the screen, minus 5 pixels; for example,
         // with a height of 320 this is y=235.
         setCursor(GameLayout.CENTER_X, GameLayout.SCREEN_HEIGHT * 3 / 4 - 5);
         return;
      }

      if (players[currentPlayer].seat == 1) {
         setCursor(GameLayout.SCREEN_WIDTH / 4 + 27, GameLayout.CENTER_Y);
         return;
      }

      if (players[currentPlayer].seat == 2) {
         setCursor(GameLayout.CENTER_X, GameLayout.SCREEN_HEIGHT / 4 + 5);
         return;
      }

      if (players[currentPlayer].seat == 3) {
         setCursor(GameLayout.SCREEN_WIDTH * 3 / 4 - 27, GameLayout.CENTER_Y);
      }

   }

   private static boolean checkTurnFinished() {
      // Returning true means "not finished yet; come back next tick", either while a card is still
      // animating or while isTurnReady says the turn cannot end.
      if (animatedCard != null && animatedCard.moving) {
         return true;
      }

      if (!isTurnReady()) {
         return true;
      }

      if (players[currentPlayer].turnDone) {
         // State 3 here means the human hand is rebuilt on the next turn update.
         if (getState() == 3) {
            refreshHumanHand = true;
         }

         players[currentPlayer].turnDone = false;
         // The handover screen is used only when turns are shared on one device, the next player
         // is type 0, the turn is not being repeated, and nobody has won yet.
         if (!extraTurn && passAndPlay && players[nextPlayer()].type == 0 && winner == null) {
            setPhase(8);
         } else {
            advanceTurn();
            setPhase(returnPhase);
         }

         return true;
      }

      return false;
   }

   private static void advanceTurn() {
      lastPlayer = currentPlayer;
      returnPhase = phase;
      turnDelay = 10;
      // A missed call under slowPenalty triples the pause between turns, from 10 to 30 ticks,
      // before tickTurnDelay may shorten it.
      if (slowPenalty && players[currentPlayer].missedCall) {
         turnDelay = 30;
      }

      // With extraTurn the same player ends and restarts their turn, and the flag is cleared so
      // that the repeat happens only once.
      if (extraTurn) {
         players[currentPlayer].endTurn();
         players[currentPlayer].startTurn();
         extraTurn = false;
         return;
      }

      players[currentPlayer].endTurn();
      // When a turn order is in use, player 0 is held back for 50 ticks via delayPlayer whenever
      // the order reaches them.
      if (hasTurnOrder()) {
         currentPlayer = nextInTurnOrder();
         if (currentPlayer == 0) {
            delayPlayer(50, players[0]);
         }
      } else {
         currentPlayer = nextPlayer();
      }

      players[currentPlayer].startTurn();
      // An owed draw-four sends the turn to the challenge phase 6. Player 0 skips it only if
      // tryMove on their pile succeeds for value 14.
      if (players[currentPlayer].mustAnswerDrawFour && (currentPlayer != 0 || !tryMove(playerPiles[currentPlayer], 14))) {
         returnPhase = 6;
      } else {
         returnPhase = 1;
      }

      // In pass-and-play the human whose turn it is sits at the bottom.
      if (passAndPlay && players[currentPlayer].type == 0) {
         for(int offset = 0; offset < 4; ++offset) {
            // Example: with currentPlayer 2, players 2, 3, 0 and 1 get seats 0, 1, 2 and 3, and
            // each hand is laid out again for its new side.
            players[(currentPlayer + offset) % 4].seat = 0 + offset;
            players[(currentPlayer + offset) % 4].hand.side = players[(currentPlayer + offset) % 4].seat;
            players[(currentPlayer + offset) % 4].hand.layout();
         }
      }

      // For a type 0 player in pass-and-play, the hands are refreshed by the handover step
      // instead, after the new seats are set.
      if (!passAndPlay || players[currentPlayer].type == 1) {
         refreshHands(false, false, true);
      }

   }

   private static boolean isTurnBlocked() {
      return false;
   }

   private static boolean tickTurnDelay() {
      if (turnDelay > 0) {
         // A type 0 player, or a player who must answer a draw-two or is skipped, waits only one
         // tick. Example: turnDelay 10 becomes 1, drops to 0, and this call still returns true;
         // the next call returns false.
         if (players[currentPlayer].type == 0 && !players[previousPlayer()].missedCall && turnDelay > 1) {
            turnDelay = 1;
         }

         if ((players[currentPlayer].mustAnswerDrawTwo || players[currentPlayer].skipped) && !players[previousPlayer()].missedCall && turnDelay > 1) {
            turnDelay = 1;
         }

         --turnDelay;
         return true;
      }

      return false;
   }

   private static boolean isDealtOut(int index) {
      // Type 2 players are always treated as dealt out; every other player is done once their hand
      // size matches their target in dealTargets.
      if (players[index].hand.count == dealTargets[index] && players[index].type != 2 || players[index].type == 2) {
         return true;
      }

      return false;
   }

   private static void updateDeal() {
      int dealNow = 0;
      // The remainder of any int divided by 1 is zero, so one card is dealt on every tick.
      if (stateTicks % 1 == 0) {
         dealNow = 1;
      }

      if (dealNow != 0) {
         // Seats of type 2 are skipped without receiving cards, wrapping around from seat 3 to
         // seat 0.
         while(players[dealPlayer].type == 2) {
            ++dealPlayer;
            dealPlayer %= 4;
         }

         if (players[dealPlayer].hand.count < dealTargets[dealPlayer]) {
            players[dealPlayer].drawCards(1);
            ++dealPlayer;
            dealPlayer %= 4;
         }
      } else if (players[dealPlayer].hand.count >= dealTargets[dealPlayer]) {
         ++dealPlayer;
         dealPlayer %= 4;
      }

      // The first card is turned over only after every hand is full and no card is still flying
      // across the table.
      if (isDealtOut(0) && isDealtOut(1) && isDealtOut(2) && isDealtOut(3) && animatedCard == null) {
         int cardIndex = -1;
         Card firstCard;
         if (tutorialMode) {
            // In the tutorial the starting card is the deck card under the pointer, and the
            // pointer is then cleared so the same touch is not used again.
            if (deck.find(getPointerX(), getPointerY())) {
               cardIndex = deck.foundIndex;
            }

            clearPointer();
            firstCard = deck.getNode(cardIndex);
         } else {
            cardIndex = pickStartCard(true);
            firstCard = deck.getNode(cardIndex);
         }

         // The first card sets the rank and suit to match, goes face up on top of the discard
         // pile, and becomes Card.activeCards[1].
         currentRank = firstCard.value;
         currentSuit = firstCard.suit;
         firstCard.status = 1;
         ItemList.moveItem(deck, cardIndex, discardPile, discardPile.count);
         firstCard.faceUp = true;
         Card.activeCards[1] = firstCard;
         players[currentPlayer].markPlayable(currentRank, currentSuit);
         players[currentPlayer].startTurn();
         setPhase(1);
         players[currentPlayer].markPlayable(currentRank, currentSuit);
         if (tutorialMode) {
            showTutorialMessage(240);
         }

         // This popup inserts the name in playerNames[2] into text 314, but only at tutorial stage
         // 2 and outside tutorial mode.
         if (tutorialStage == 2 && !tutorialMode) {
            String[] args = new String[]{playerNames[2]};
            showPopup(-1, BaseCanvas.formatText(getText(314), args), 1, 0);
         }
      }

   }

   private static void updateTurn() {
      // Outside state 3, a player other than player 0 just has their playable cards marked again.
      // Otherwise the hand is rebuilt once for each time refreshHumanHand is set.
      if (getState() != 3 && currentPlayer != 0) {
         players[currentPlayer].markPlayable(currentRank, currentSuit);
      } else if (refreshHumanHand) {
         refreshHumanHand = false;
         handChanged = true;
         players[currentPlayer].highlightPlayable = true;
         players[currentPlayer].repositionHand = true;
         players[currentPlayer].markPlayable(currentRank, currentSuit);
         // The selection and the chosen card both start on the best playable card, or -1 when none
         // can be played.
         players[currentPlayer].selectedIndex = players[currentPlayer].chosenIndex = players[currentPlayer].bestPlayable(currentRank, currentSuit);
         if (tutorialMode) {
            // A queued tutorial message takes priority and is shown once. Otherwise hint 242 is
            // shown when nothing is playable and hint 244 when two cards remain.
            if (pendingTutorialStep > 0) {
               showTutorialMessage(pendingTutorialStep);
               pendingTutorialStep = -1;
            } else if (players[currentPlayer].selectedIndex == -1) {
               showTutorialMessage(242);
            } else if (players[currentPlayer].hand.count == 2) {
               showTutorialMessage(244);
            }
         }
      }

      handleTurn(players[currentPlayer]);
   }

   private static void handleTurn(Item player) {
      // Flags player 0's hand for a rebuild when player 0 is next, so it is ready as soon as their
      // turn starts.
      if (getState() != 3 && nextPlayer() == 0) {
         refreshHumanHand = true;
      }

      if (player.skipped) {
         // The skip popup is only set when no other popup text is showing. The turn ends at once
         // whether or not the popup appears.
         if (popupText == "") {
            popupText = getText(224);
            if (player.seat == 0) {
               setCursor(GameLayout.CENTER_X, GameLayout.SCREEN_HEIGHT * 3 / 4 - 5);
            } else if (player.seat == 1) {
               setCursor(GameLayout.SCREEN_WIDTH / 4 + 12, GameLayout.CENTER_Y);
            } else if (player.seat == 2) {
               setCursor(GameLayout.CENTER_X, GameLayout.SCREEN_HEIGHT / 4 + 5);
            } else if (player.seat == 3) {
               setCursor(GameLayout.SCREEN_WIDTH * 3 / 4 - 12, GameLayout.CENTER_Y);
            }
         }

         player.turnDone = true;
         player.skipped = false;
         playSound(0, 15, false);
         return;
      }

      // Checks for an owed draw-two only while responsesDirty is clear. The player pays the whole
      // penalty unless tryMove allows stacking value 12 and the player has not declined.
      if (player.mustAnswerDrawTwo && !player.responsesDirty) {
         if (!tryMove(player.hand, 12) || player.stackDeclined) {
            if (penaltyCount > 4) {
               showMessage(12, messageTarget);
            } else if (penaltyCount > 2) {
               showMessage(13, messageTarget);
            }

            player.drawCards(penaltyCount);
            resetPenalty();
            setActive(player, false);
            player.turnDone = true;
            player.mustAnswerDrawTwo = false;
            return;
         }

         if (currentPlayer == 0) {
            // For player 0, passing -1 as the suit limits the playable marks to value-12 cards,
            // and delayPlayer adds a 50-tick pause.
            player.markPlayable(12, -1);
            delayPlayer(50, player);
         }
      }

      if (player.mustAnswerDrawFour && !player.responsesDirty) {
         queueMoveDelay(discardPile, false);
         if (!tryMove(player.hand, 14) || player.stackDeclined
               || currentPlayer != 0 && (!player.hand.hasSecondValueAt(currentSuit, 0, false) || BaseCanvas.randomInt(0, 100) >= Item.stackChance[player.skill])) {
            if (penaltyCount > 4) {
               showMessage(12, messageTarget);
            } else if (penaltyCount > 2) {
               showMessage(13, messageTarget);
            }

            player.drawCards(penaltyCount);
            resetPenalty();
            setActive(player, false);
            player.turnDone = true;
            player.mustAnswerDrawFour = false;
            return;
         }

         if (currentPlayer == 0) {
            player.markPlayable(14, -1);
            delayPlayer(50, player);
         }
      }

      // processInput returns true when the turn is over. An empty hand at that point ends the
      // match with this player as winner, or in the tutorial only shows message 247.
      if (processInput(player)) {
         if (player.hand.count == 0) {
            if (tutorialMode) {
               showTutorialMessage(247);
               return;
            }

            winner = player;
            return;
         }

         player.turnDone = true;
         player.active = false;
      }

   }

   public static void positionTurnIndicator(int seat, int ticks) {
      // The frame advances every two ticks. For example, ticks 0–1 show frame 0, and ticks 2–3
      // show frame 1.
      int frame = ticks / 2;
      // The indicator is only moved while its state is negative. Each seat places it half a card
      // in from its own screen edge: bottom, left, top or right.
      if (turnIndicator.state < 0) {
         turnIndicator.sprite.setPalette(0);
         turnIndicator.setAnimation(0 + frame, 1);
         if (seat == 0) {
            turnIndicator.setPosition(GameLayout.CENTER_X, GameLayout.SCREEN_HEIGHT - (Card.size >> 1));
            return;
         }

         if (seat == 1) {
            turnIndicator.setPosition(Card.size >> 1, GameLayout.CENTER_Y);
            return;
         }

         if (seat == 2) {
            turnIndicator.setPosition(GameLayout.CENTER_X, Card.size >> 1);
            return;
         }

         if (seat == 3) {
            turnIndicator.setPosition(GameLayout.SCREEN_WIDTH - (Card.size >> 1), GameLayout.CENTER_Y);
         }
      }

   }

   private static boolean processInput(Item player) {
      // Type 0 players are read from keys or touch, and every other type is played by
      // handleAiTurn.
      if (player.type == 0) {
         return handleHumanInput(player);
      }

      if (nextPlayer() == 0) {
         refreshHumanHand = true;
      }

      return handleAiTurn(player);
   }

   // An index of -1 means the draw pile is selected instead of a card in the hand.
   private static boolean handleHumanInput(Item player) {
      int key = BaseCanvas.getKey();
      // The draw pile can be selected only when the hand holds fewer than 20 cards or nothing is
      // playable. savedIndex keeps the card selection so keys 2 or 14 can restore it.
      if (player.selectedIndex != -1 && (key == 1 || key == 8) && !tutorialMode) {
         if (player.hand.count < 20 || player.playableCount <= 0) {
            player.savedIndex = player.selectedIndex;
            player.selectedIndex = -1;
            handChanged = true;
            drawPileChosen = true;
         }
      } else if (player.selectedIndex == -1 && (key == 2 || key == 14) && !tutorialMode) {
         player.selectedIndex = player.savedIndex;
         handChanged = true;
         drawPileChosen = false;
      } else if (key != 3 && key != 10) {
         if (key != 4 && key != 12) {
            if (player.selectedIndex == -1 && (key == 5 || key == 11)) {
               int playableBefore = player.playableCount;
               // Drawing ends the turn only when the new card cannot be played. lastCardHandled is
               // set if the hand holds fewer than 2 cards after the draw.
               Card drawn = Item.drawFromDeck(player.hand, 0);
               playSound(0, 10, false);
               player.lastCardHandled = player.hand.count < 2;
               if (suspendUpdates) {
                  return true;
               }

               player.highlightPlayable = true;
               player.repositionHand = true;
               player.markPlayable(currentRank, currentSuit);
               // A playable card after drawing is selected. If the drawn card increased the
               // playable count, that card is selected; otherwise the best playable card is.
               if (player.playableCount > 0 && !drawPileChosen || player.playableCount > playableBefore) {
                  if (player.playableCount > playableBefore) {
                     player.hand.find(drawn.value, drawn.suit);
                     player.selectedIndex = player.chosenIndex = player.hand.foundIndex;
                  } else {
                     player.selectedIndex = player.chosenIndex = player.bestPlayable(currentRank, currentSuit);
                  }

                  Card.selectionChanged = true;
                  // Cards other than value 13 and 14 are played at once. For a wild, the code
                  // stages phase 19, which sets wildPending instead.
                  if (drawn.value != 14 && drawn.value != 13) {
                     beforePlay(player);
                     player.mustAnswerDrawFour = false;
                     clearSelection();
                     playCard(player, player.hand.getNode(player.chosenIndex));
                     player.chosenIndex = -1;
                     player.turnDone = true;
                     player.active = false;
                     // Leaving one card without a handled call opens the call window, phase 5,
                     // unless a suit choice (phase 4) is already staged.
                     if (player.hand.count == 1 && !player.lastCardHandled && nextPhase != 4) {
                        lastCardPending = true;
                        player.selectedIndex = -1;
                        setPhase(5);
                     }
                  } else {
                     BaseCanvas.debugLog("setMatchState(MATCH_STATE_PASS_PLAY)");
                     setPhase(19);
                  }

                  // Returns false even after playing, because turnDone has already been set and
                  // checkTurnFinished ends the turn from that flag.
                  return false;
               }

               drawPileChosen = false;
               player.pass();
               return true;
            }

            if (player.selectedIndex != -1 && (key == 5 || key == 11)) {
               // Only a card with positive status that is not already moving can be played. Any
               // other choice plays sound 9 and leaves the turn open.
               if (player.hand.getNode(player.selectedIndex).status > 0 && !player.hand.getNode(player.selectedIndex).moving) {
                  if (hasTurnOrder()) {
                     placeMarker(0);
                  }

                  beforePlay(player);
                  player.mustAnswerDrawFour = false;
                  clearSelection();
                  player.chosenIndex = player.selectedIndex;
                  playCard(player, player.hand.getNode(player.chosenIndex));
                  player.chosenIndex = -1;
                  requestRedraw(true);
                  if (player.hand.count == 1 && !player.lastCardHandled) {
                     lastCardPending = true;
                     if (tutorialMode) {
                        showTutorialMessage(245);
                     }
                  }

                  if (lastCardPending && nextPhase != 4) {
                     player.selectedIndex = -1;
                     setPhase(5);
                     return true;
                  }

                  // Moves the selection back one so it stays inside the smaller hand. Example:
                  // playing index 3 from five cards leaves four cards with index 2 selected.
                  if (player.selectedIndex > 0) {
                     --player.selectedIndex;
                  }

                  return true;
               }

               playSound(0, 9, false);
            } else if (lastCardPending && (key == 1 || key == 8)) {
               player.selectedIndex = -1;
            } else if (lastCardPending && player.selectedIndex == -1 && (key == 14 || key == 2)) {
               player.selectedIndex = 0;
            } else if (lastCardPending && player.selectedIndex == -1 && (key == 5 || key == 11)) {
               lastCardPending = false;
               player.selectedIndex = 0;
               player.callLastCard();
            }
         } else {
            if (player.selectedIndex != -1) {
               // Moving past the last card wraps around to index 0. The previous-card branch wraps
               // from 0 to the last card in the same way.
               if (player.selectedIndex < player.hand.count - 1) {
                  ++player.selectedIndex;
                  Card.selectionChanged = true;
               } else {
                  player.selectedIndex = 0;
                  Card.selectionChanged = true;
               }
            }

            handChanged = true;
         }
      } else {
         if (touchInput) {
            // With touch input, keys 3 and 10 select the touched card if there is one, instead of
            // stepping back one card.
            if (player.touchedIndex() != -1) {
               player.selectedIndex = player.touchedIndex();
               Card.selectionChanged = true;
            }
         } else if (player.selectedIndex > 0) {
            --player.selectedIndex;
            Card.selectionChanged = true;
         } else if (player.selectedIndex == 0) {
            player.selectedIndex = player.hand.count - 1;
            Card.selectionChanged = true;
         }

         handChanged = true;
      }

      if (player.responsesDirty) {
         updateResponses(player);
      }

      return false;
   }

   private static boolean handleAiTurn(Item player) {
      // The AI's choice is kept across ticks, so a card that is still moving is retried on the
      // next tick instead of being chosen again.
      if (player.chosenIndex == -1) {
         player.chosenIndex = player.bestPlayable(currentRank, currentSuit);
      }

      if (player.chosenIndex >= 0) {
         if (player.hand.getNode(player.chosenIndex).moving) {
            return false;
         }

         playCard(player, player.hand.getNode(player.chosenIndex));
         player.chosenIndex = -1;
         if (player.hand.count == 1 && !player.lastCardHandled) {
            // The call is missed when the roll fails, but never in pass-and-play. A missed call
            // goes to phase 5, where the timer running out applies the two-card penalty.
            if (BaseCanvas.randomInt(0, 100) >= Item.lastCardChance[player.skill] && !passAndPlay) {
               player.missedCall = true;
               setPhase(5);
            } else {
               player.callLastCard();
            }
         }

         return true;
      }

      // With nothing playable, the AI draws one card. If that card can be played, it returns false
      // so the next tick chooses and plays it; otherwise it passes.
      player.drawCards(1);
      if (suspendUpdates) {
         return true;
      }

      player.markPlayable(currentRank, currentSuit);
      if (player.playableCount > 0) {
         return false;
      }

      player.pass();
      return true;
   }
}
