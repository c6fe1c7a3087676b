/**
 * Runs the per-frame turn logic of a four-seat card game, with all of its state held in static
 * fields. It first deals cards round the seats until each seat reaches its target count, then
 * turns the first card onto the discard list. After that, each frame runs the active seat's turn:
 * a human seat reads keys and a computer seat picks a card. applyMoveResult updates the current
 * value and color (targetX, cursorY), the play direction, skip flags and the draw penalty in
 * lastRoll. Seats of type 2 are passed over by every seat search.
 */
public final class GameState extends Display implements MenuLayout, ScreenLayout {
    public static int blinkFrames;
    public static boolean hintActive;
    public static int tickCount;
    public static int inputMsg = -1;
    public static int cursorX;
    public static int textTimer;
    public static String statusText = "";
    public static int cursorPosition = -1;
    public static int[] slotCoordinates;
    public static int effectY;
    static int aiState;
    public static int phase2;
    public static boolean finished;
    public static short[] levelWidths;
    public static CardList[] cellRows;
    /**
     * Draw list: the first card is taken from it, and clearDiscardPile moves discarded cards back
     * to its front.
     */
    public static CardList activeCell;
    /**
     * Discard list: dealt and played cards are moved onto it, and its tail card is what
     * updatePenalty and the color chooser read and rewrite.
     */
    public static CardList cursor;
    public static Card activeAnimation;
    public static Spacing[] buttons;
    /**
     * Value of the card in play; together with cursorY it is the pair passed to every markPlayable
     * and findPlayable call to decide which cards may be played.
     */
    public static int targetX;
    /**
     * Color matched against hands; it is copied from each played card and replaced by the chosen
     * color after a value 13 or 14 card.
     */
    public static int cursorY;
    /**
     * Index 0 to 3 of the seat whose turn is running; seat 0 is the one the isBusy refresh in
     * updateActivePlayer serves outside mode 3.
     */
    public static int activePlayer;
    /**
     * False visits seats in descending order (3, 2, 1, 0, then 3); true visits them ascending.
     * Each value 10 card flips it.
     */
    public static boolean reverseDirection;
    public static Animator confirmMenu;
    public static boolean paused2;
    public static boolean isZaPai;
    public static boolean hasPromo;
    public static boolean interrupted;
    public static boolean currentPhase;
    static int difficulty3;
    /**
     * Seat that receives the next dealt card; it cycles 0 to 3.
     */
    public static int cpuCursor;
    /**
     * Per-seat hand size at which dealing stops for that seat.
     */
    public static int[] actionCost;
    public static boolean isBusy;
    public static Animator menuSprite;
    /**
     * Set when a human moves the selection off the hand; while it is set, drawing only auto-plays
     * if the drawn card adds a new playable card.
     */
    public static boolean keepDirection = false;
    /**
     * Accumulated draw penalty. It grows by 2 per value-12 card and by 4 (or 6) per value-14 card,
     * is drawn in full by a seat that does not stack, and then goes back to 0.
     */
    public static int lastRoll;
    public static Animator arrowSprite;
    public static Animator iconSprite;
    public static int cellType;
    public static int blinkTimer2;
    public static Animator cursorSprite;
    /**
     * Frames left before a human's color pick is committed; set to 20 when a key picks a color.
     */
    public static int delayFrames;
    public static boolean isLoaded;
    public static int confirmState;
    public static boolean hasTie;
    static int initBoard;
    static String pendingLabel;
    static String footerText;
    static String activeMessage;
    public static boolean needsRedraw;
    public static Animator directionSprite;
    /**
     * Seat whose hand emptied in single-player play; updateConfirmState reads its type and then
     * clears it.
     */
    public static Spacing focusNode;
    static int[] playerScores;
    static int[] roundScores;
    static int[] totalScores;
    public static boolean autoPlay;
    public static int mode;
    static int scoreLimit;
    static int cancelSelection;
    static int attempts;
    public static boolean isMultiplayer;
    public static int pendingSound;
    public static int dealMode;
    public static String[] labelTexts;
    public static Sprite[] sprites;

    /**
     * 发牌，直到每位玩家的手牌达到目标数量，然后翻开第一张牌
     */
    private static void updateTurnPlayer() {
        if (tickCount % 1 == 0) {
            // Seats of type 2 receive no cards, so the cursor first steps past them. A seat still
            // below its actionCost target then gets one card and the cursor moves on, so cards go
            // round one seat per call.
            while (buttons[cpuCursor].type == 2) {
                cpuCursor++;
                cpuCursor %= 4;
            }
            if (buttons[cpuCursor].hand.count < actionCost[cpuCursor]) {
                buttons[cpuCursor].draw(1);
                cpuCursor++;
                cpuCursor %= 4;
            }
        } else {
            if (buttons[cpuCursor].hand.count >= actionCost[cpuCursor]) {
                cpuCursor++;
                cpuCursor %= 4;
            }
        }
        // The first card is turned only when all four seats report ready and no card animation
        // runs; until then each call only deals.
        if (!isUnitReady(0) || !isUnitReady(1) || !isUnitReady(2) || !isUnitReady(3) || activeAnimation != null) {
            return;
        }
        int pos = -1;
        Card current;
        // In multiplayer the first card is the one matching the staged value and extra, whose
        // index hasCard leaves in scanIndex; otherwise chooseCardIndex picks the index.
        if (isMultiplayer) {
            if (activeCell.hasCard(getStageValue(), getStageExtra())) {
                pos = activeCell.scanIndex;
            }

            advanceStage();
            current = activeCell.getNode(pos);
        } else {
            pos = chooseCardIndex(true);
            current = activeCell.getNode(pos);
        }

        // The turned card sets the value and color that the first seat's hand is matched against.
        targetX = current.value;
        cursorY = current.color;

        current.state = 1;
        // Inserting at index cursor.count places the card after every card already on the discard
        // list.
        CardList.moveCard(activeCell, pos, cursor, cursor.count);
        current.faceUp = true;
        Card.recent[1] = current;

        buttons[activePlayer].markPlayable(targetX, cursorY);
        buttons[activePlayer].arrange();
        setNextState(1);
        buttons[activePlayer].markPlayable(targetX, cursorY);

        if (isMultiplayer) {
            selectLevel(240);
        }

        // The prompt naming labelTexts[2] is shown only in single-player dealing of mode 2.
        if (dealMode == 2) {
            if (!isMultiplayer) {
                showMessage(-1, sub(getString(314), new String[]{labelTexts[2]}), 1, 0);
            }
        }
    }

    /**
     * When the seat is handled locally (mode 3, or seat 0) and isBusy was raised as the turn
     * passed to it, the hand is resorted and laid out again. Its playable cards are then marked
     * and the selection is put on the first playable card, or on -1 when there is none.
     */
    private static void updateActivePlayer() {
        if (getMode() == 3 || activePlayer == 0) {
            if (isBusy) {
                isBusy = false;
                needsRedraw = true;
                buttons[activePlayer].needsSort = true;
                buttons[activePlayer].needsLayout = true;
                buttons[activePlayer].markPlayable(targetX, cursorY);
                int id = buttons[activePlayer].findPlayable(targetX, cursorY);
                buttons[activePlayer].selected = id;
                buttons[activePlayer].playIndex = id;

                // Multiplayer cues: a pending id wins, then the no-playable-card case, then the
                // case of two cards left.
                if (isMultiplayer) {
                    if (pendingSound > 0) {
                        selectLevel(pendingSound);
                        pendingSound = -1;
                    } else if (buttons[activePlayer].selected == -1) {
                        selectLevel(242);
                    } else if (buttons[activePlayer].hand.count == 2) {
                        selectLevel(244);
                    }
                }
            }
        } else {
            buttons[activePlayer].markPlayable(targetX, cursorY);
        }

        updatePlayerTurn(buttons[activePlayer]);
    }

    private static void updatePlayerTurn(Spacing player) {
        // Raising isBusy here lets updateActivePlayer refresh seat 0's hand when its turn starts.
        if (getMode() != 3 && nextPlayerIndex() == 0) {
            isBusy = true;
        }
        // A skipped seat loses its turn. The message is placed toward the seat: seat 0 at the
        // bottom, 1 on the left, 2 at the top, 3 on the right (for example x = 240/4+12 = 72 on a
        // 240-wide screen). The flag is cleared so the skip applies once.
        if (player.skipped) {
            if (activeMessage == "") {
                activeMessage = getString(224);
                if (player.seat == 0) {
                    setMsgPos(halfWidth, screenHeight * 3 / 4 - 5);
                } else if (player.seat == 1) {
                    setMsgPos(screenWidth / 4 + 12, halfHeight);
                } else if (player.seat == 2) {
                    setMsgPos(halfWidth, screenHeight / 4 + 5);
                } else if (player.seat == 3) {
                    setMsgPos(screenWidth * 3 / 4 - 12, halfHeight);
                }
            }
            player.turnDone = true;
            player.skipped = false;
            playSound(0, 15, false);
            return;
        }
        // A pending value-12 penalty: seat 0 holding a value-12 card, with noStack unset, is shown
        // only those cards to stack. A computer seat with one falls through to play normally. Any
        // other seat draws the whole lastRoll; for example, two stacked cards mean 4 cards. One
        // sound plays above 4 cards and another for 3 or 4.
        if (player.drawTwoPending && !player.timedOut) {
            if (checkPoint(player.hand, 12) && !player.noStack) {
                if (activePlayer == 0) {
                    player.markPlayable(12, -1);
                    setupCar(50, player);
                }
            } else {
                if (lastRoll > 4) {
                    queueSound(12, effectY);
                } else if (lastRoll > 2) {
                    queueSound(13, effectY);
                }
                player.draw(lastRoll);
                resetPenalty();
                setCarActive(player, false);
                player.turnDone = true;
                player.drawTwoPending = false;
                return;
            }
        }
        // A value-14 penalty grows lastRoll from the discard tail before the seat decides. A
        // computer seat stacks only if it also holds a card of the current color and wins the
        // stackChance roll for its level; otherwise it draws everything.
        if (player.drawFourPending && !player.timedOut) {
            updatePenalty(cursor, false);
            if (checkPoint(player.hand, 14) && !player.noStack) {
                if (activePlayer == 0 || player.hand.containsSuit(cursorY, 0, false) && getRandom(0, 100) < Spacing.stackChance[player.level]) {
                    if (activePlayer == 0) {
                        player.markPlayable(14, -1);
                        setupCar(50, player);
                    }
                } else {
                    if (lastRoll > 4) {
                        queueSound(12, effectY);
                    } else if (lastRoll > 2) {
                        queueSound(13, effectY);
                    }
                    player.draw(lastRoll);
                    resetPenalty();
                    setCarActive(player, false);
                    player.turnDone = true;
                    player.drawFourPending = false;
                    return;
                }
            } else {
                if (lastRoll > 4) {
                    queueSound(12, effectY);
                } else if (lastRoll > 2) {
                    queueSound(13, effectY);
                }
                player.draw(lastRoll);
                resetPenalty();
                setCarActive(player, false);
                player.turnDone = true;
                player.drawFourPending = false;
                return;
            }
        }
        // True means the seat finished its action. An empty hand ends the round; otherwise the
        // turn is marked done for the caller to advance.
        if (handleTurnState(player)) {
            if (player.hand.count == 0) {
                if (!isMultiplayer) {
                    focusNode = player;
                } else {
                    selectLevel(247);
                }
            } else {
                player.turnDone = true;
                player.waiting = false;
            }
        }
    }

    /**
     * 在指定座位处显示回合提示动画
     */
    public static void drawSelectionMenu(int selectedTeamIndex, int selectedPlayer) {
        // Players 0 and 1 use animation 0, and players 2 and 3 use animation 1.
        int i = selectedPlayer / 2;
        // The prompt starts only when no animation is running, so repeated per-frame calls don't
        // restart it. It is placed half a card size in from the screen edge on the seat's side.
        if (menuSprite.current < 0) {
            menuSprite.sprite.setVariant(0);
            menuSprite.start(0 + i, 1);

            if (selectedTeamIndex == 0) {
                menuSprite.setPosition(halfWidth, screenHeight - (Card.size >> 1));
            } else if (selectedTeamIndex == 1) {
                menuSprite.setPosition(Card.size >> 1, halfHeight);
            } else if (selectedTeamIndex == 2) {
                menuSprite.setPosition(halfWidth, Card.size >> 1);
            } else if (selectedTeamIndex == 3) {
                menuSprite.setPosition(screenWidth - (Card.size >> 1), halfHeight);
            }
        }
    }

    /**
     * 处理回合操作：人类玩家读取按键，其他玩家自动出牌
     *
     * @return true代表这次回合结束，false代表需要进行下一次调用（等待玩家操作）
     */
    private static boolean handleTurnState(Spacing player) {
        if (player.type == 0) {
            return handleIdleTurn(player);
        }
        // Computer seats raise isBusy too, so a human seat next in line gets its hand refreshed.
        if (nextPlayerIndex() == 0) {
            isBusy = true;
        }
        return handleWaitingTurn(player);
    }

    /**
     * 处理人类玩家的按键操作
     *
     * @return true代表这次回合结束，false代表需要进行下一次调用（等待玩家操作）
     */
    private static boolean handleIdleTurn(Spacing player) {
        int keyCode = getKeyCode();
        // Keys 1 or 8 move the selection off the hand, to the draw position, and keep it in
        // savedSelected. This is allowed only with fewer than 20 cards or nothing playable; keys 2
        // or 14 restore it.
        if (player.selected != -1 && (keyCode == 1 || keyCode == 8) && !isMultiplayer) {
            if (player.hand.count < 20 || player.playableCount <= 0) {
                player.savedSelected = player.selected;
                player.selected = -1;
                needsRedraw = true;
                keepDirection = true;
            }
        } else if (player.selected == -1 && (keyCode == 2 || keyCode == 14) && !isMultiplayer) {
            player.selected = player.savedSelected;
            needsRedraw = true;
            keepDirection = false;
        } else if (keyCode == 3 || keyCode == 10) {
            // With currentPhase set, the selection jumps to the next playable card. Otherwise it
            // moves left and wraps from 0 to the last card; with 5 cards, 0 becomes 4. A selection
            // of -1 is left alone.
            if (currentPhase) {
                if (player.nextPlayable() != -1) {
                    player.selected = player.nextPlayable();
                    Card.selectionChanged = true;
                }
            } else {
                if (player.selected > 0) {
                    player.selected--;
                    Card.selectionChanged = true;
                } else if (player.selected == 0) {
                    player.selected = player.hand.count - 1;
                    Card.selectionChanged = true;
                }
            }
            needsRedraw = true;
        } else if (keyCode == 4 || keyCode == 12) {
            // Moving right wraps from the last card back to 0.
            if (player.selected != -1) {
                if (player.selected < player.hand.count - 1) {
                    player.selected++;
                    Card.selectionChanged = true;
                } else {
                    player.selected = 0;
                    Card.selectionChanged = true;
                }
            }
            needsRedraw = true;
        } else if (player.selected == -1 && (keyCode == 5 || keyCode == 11)) {
            // 摸一张牌，能出则直接打出
            int playableBefore = player.playableCount;
            Card current = Spacing.drawCard(player.hand, 0);
            playSound(0, 10, false);
            player.announced = player.hand.count < 2;
            if (interrupted) {
                return true;
            }
            player.needsSort = true;
            player.needsLayout = true;
            player.markPlayable(targetX, cursorY);
            // The drawn card is auto-played when something is playable and keepDirection is clear,
            // or when the draw added a playable card. In that second case the drawn card itself is
            // selected, via hasCard's scanIndex.
            if (player.playableCount > 0 && !keepDirection || player.playableCount > playableBefore) {
                if (player.playableCount > playableBefore) {
                    player.hand.hasCard(current.value, current.color);
                    player.selected = player.playIndex = player.hand.scanIndex;
                } else {
                    player.selected = player.playIndex = player.findPlayable(targetX, cursorY);
                }
                Card.selectionChanged = true;
                // Value 13 and 14 cards are not played automatically; state 19 takes over instead.
                if (current.value != 14 && current.value != 13) {
                    resetCar(player);
                    player.drawFourPending = false;
                    clearTurnState();
                    applyMoveResult(player, player.hand.getNode(player.playIndex));
                    player.playIndex = -1;
                    player.turnDone = true;
                    player.waiting = false;
                    // One card left and not announced pauses in state 5, unless difficulty3 is 4.
                    if (player.hand.count == 1 && !player.announced && difficulty3 != 4) {
                        paused2 = true;
                        player.selected = -1;
                        setNextState(5);
                    }
                } else {
                    Display.log("setMatchState(MATCH_STATE_PASS_PLAY)");
                    setNextState(19);
                }
                // Returns false although turnDone is already set, so updatePlayerTurn skips its
                // own end-of-turn branch.
                return false;
            }
            keepDirection = false;
            player.pass();
            return true;
        } else if (player.selected != -1
                && (keyCode == 5 || keyCode == 11)) {
            // Only cards marked playable (state above 0) that are not moving can be played; any
            // other card gets the reject sound.
            if (player.hand.getNode(player.selected).state > 0
                    && !player.hand.getNode(player.selected).moving) {
                if (isTurnReady()) {
                    resetCombo(0);
                }
                resetCar(player);
                player.drawFourPending = false;
                clearTurnState();
                player.playIndex = player.selected;
                applyMoveResult(player, player.hand.getNode(player.playIndex));
                player.playIndex = -1;
                setNeedsRedraw(true);
                if (player.hand.count == 1 && !player.announced) {
                    paused2 = true;
                    if (isMultiplayer) {
                        selectLevel(245);
                    }
                }
                if (paused2 && difficulty3 != 4) {
                    player.selected = -1;
                    setNextState(5);
                } else {
                    // Stepping left after the play keeps the selection inside the smaller hand.
                    if (player.selected > 0) {
                        player.selected--;
                    }
                }
                return true;
            } else {
                playSound(0, 9, false);
            }
        } else if (paused2 && (keyCode == 1 || keyCode == 8)) {
            player.selected = -1;
        } else if (paused2 && player.selected == -1 && (keyCode == 14 || keyCode == 2)) {
            player.selected = 0;
        } else if (paused2 && player.selected == -1 && (keyCode == 5 || keyCode == 11)) {
            paused2 = false;
            player.selected = 0;
            player.announce();
        }
        if (player.timedOut) {
            processTurn(player);
        }
        return false;
    }

    /**
     * 处理电脑玩家的回合操作
     *
     * @return true代表这次回合结束，false代表需要进行下一次调用
     */
    private static boolean handleWaitingTurn(Spacing player) {
        // playIndex is kept across frames, so the chosen card is not chosen again while it
        // animates; the turn waits until it stops moving.
        if (player.playIndex == -1) {
            player.playIndex = player.findPlayable(targetX, cursorY);
        }
        int id = player.playIndex;
        if (id >= 0) {
            if (player.hand.getNode(id).moving) {
                return false;
            }
            applyMoveResult(player, player.hand.getNode(id));
            player.playIndex = -1;
            if (player.hand.count == 1) {
                if (!player.announced) {
                    // With one card left and no announcement yet, a roll at or above callChance
                    // for the seat's level (outside autoPlay) records a missed call and enters
                    // state 5. For example, with callChance 80, rolls of 80 or more miss.
                    if (getRandom(0, 100) >= Spacing.callChance[player.level] && !autoPlay) {
                        player.missedCall = true;
                        setNextState(5);
                    } else {
                        player.announce();
                    }
                }
            }
            return true;
        } else {
            player.draw(1);
            if (interrupted) {
                return true;
            }
            player.markPlayable(targetX, cursorY);
            if (player.playableCount <= 0) {
                player.pass();
                return true;
            }
            return false;
        }
    }

    private static void applyMoveResult(Spacing player, Card target) {
        // Each branch records the card's value and color as the new match pair before play moves
        // the card.
        switch (target.value) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                targetX = target.value;
                cursorY = target.color;
                player.play(target);
                // tryFire runs only while the seat still holds cards.
                if (player.hand.count != 0) {
                    tryFire(activePlayer);
                    return;
                } else {
                    return;
                }
            case 10:
                targetX = target.value;
                cursorY = target.color;
                player.play(target);
                // Unless tryFire took effect or the hand emptied, the direction flips. When
                // hasFlag8 holds or countEliminated() is 2, the next seat in the new direction is
                // skipped as well.
                if (!tryFire(activePlayer) && player.hand.count != 0) {
                    reverseDirection = !reverseDirection;
                    if (hasFlag8() || countEliminated() == 2) {
                        buttons[nextPlayerIndex()].skipped = true;
                    }
                    directionSprite.start(8, 1);
                }
                if (nextPlayerIndex() == 0) {
                    isBusy = true;
                }
                break;
            case 11:
                targetX = target.value;
                cursorY = target.color;
                player.play(target);
                if (!tryFire(activePlayer) && player.hand.count != 0) {
                    buttons[nextPlayerIndex()].skipped = true;
                }
                break;
            case 12:
                targetX = target.value;
                cursorY = target.color;
                player.play(target);
                // Playing a value-12 card answers the seat's own pending penalty. An empty hand
                // makes the next seat draw lastRoll+2 at once; otherwise the next seat gets the
                // pending flag and updatePenalty adds 2 from the discard tail.
                buttons[activePlayer].drawTwoPending = false;
                if (player.hand.count == 0) {
                    buttons[nextPlayerIndex()].draw(lastRoll + 2);
                    buttons[nextPlayerIndex()].pass();
                } else {
                    if (!tryFire(activePlayer)) {
                        buttons[nextPlayerIndex()].drawTwoPending = true;
                        buttons[nextPlayerIndex()].pass();
                        updatePenalty(cursor, false);
                    } else {
                        if (isFlag1Set()) {
                            updatePenalty(cursor, false);
                        }
                    }
                }
                break;
            case 13:
                targetX = target.value;
                cursorY = target.color;
                player.play(target);
                if (!tryFire(activePlayer) && player.hand.count != 0) {
                    // A value-13 card opens color choice (state 4) unless tryFire took effect or
                    // the hand emptied.
                    setNextState(4);
                }
                break;
            case 14:
                // 找到弃牌堆中第一张有颜色的牌
                Card first;
                // Walks from the discard tail along next to the first card with a positive color.
                // legalFour is judged against that color before the card is played.
                for (first = cursor.tail; first != null && first.color <= 0; first = first.next) {
                }
                player.legalFour = !player.hand.containsSuit(first.color, 0, false);
                targetX = target.value;
                cursorY = target.color;
                player.play(target);
                // With cards left, the next seat gets a pending penalty and markPlayable(14, -1),
                // so only value-14 cards are offered to it.
                if (player.hand.count == 0) {
                    buttons[nextPlayerIndex()].draw(lastRoll + 4);
                } else {
                    if (!tryFire(activePlayer)) {
                        setNextState(4);
                        buttons[nextPlayerIndex()].drawFourPending = true;
                        buttons[nextPlayerIndex()].markPlayable(14, -1);
                    } else if (isFlag1Set()) {
                        updatePenalty(cursor, false);
                    }
                }
                break;
        }
    }

    /**
     * Grows the penalty from the discard tail. With lastRoll at 2, a value-12 tail makes it 4; a
     * value-14 tail adds 4, or 6 when bool is true. Any other tail, or an empty list, resets it to
     * 0.
     */
    private static void updatePenalty(CardList cards, boolean bool) {
        if (cards.tail == null) {
            resetPenalty();
        } else if (cards.tail.value != 12 && cards.tail.value != 14) {
            resetPenalty();
        } else if (cards.tail.value == 12) {
            lastRoll += 2;
        } else if (bool) {
            lastRoll += 6;
        } else {
            lastRoll += 4;
        }
    }

    private static void reducePenalty(int penalty) {
        lastRoll -= penalty;
    }

    private static void resetPenalty() {
        lastRoll = 0;
    }

    public static int nextPlayerIndex() {
        return findNextPlayer(activePlayer);
    }

    /**
     * Descending order uses (skip+3)%4, so 0 goes to 3; ascending order uses (skip+1)%4, so 3 goes
     * to 0. A type-2 seat is passed by repeating the step from that seat.
     */
    public static int findNextPlayer(int skip) {
        int i = 0;
        if (reverseDirection) {
            i = (skip + 1) % 4;
        } else {
            i = (skip + 4 - 1) % 4;
        }
        while (buttons[i].type == 2) {
            i = findNextPlayer(i);
        }
        return i;
    }

    public static int previousPlayerIndex() {
        return findPreviousPlayer(activePlayer);
    }

    /**
     * Mirror of findNextPlayer: it steps against the current direction and skips type-2 seats the
     * same way.
     */
    private static int findPreviousPlayer(int skip) {
        int i = 0;
        if (!reverseDirection) {
            i = (skip + 1) % 4;
        } else {
            i = (skip + 4 - 1) % 4;
        }
        while (buttons[i].type == 2) {
            i = findPreviousPlayer(i);
        }
        return i;
    }

    public static void clearDiscardPile() {
        // Moves the discard list's index-0 card to the front of the draw list until the tail node
        // has no following node.
        while (cursor.tail.next != null) {
            CardList.moveCard(cursor, 0, activeCell, 0);
        }
    }

    /**
     * Color choice runs in three phases: cellType 0 shows the prompt, 1 takes the choice, 2 shows
     * the result.
     */
    private static void updateMenuState() {
        switch (cellType) {
            case 0:
                if (buttons[activePlayer].chosenColor == 0) {
                    for (int i = 1; i <= 4; i++) {
                        sprites[14].drawFrame(graphics, i, halfWidth + 1, halfHeight + 0, 0);
                    }
                } else {
                    sprites[14].drawFrame(graphics, 0, halfWidth, halfHeight, 0);
                    sprites[14].drawFrame(graphics, 0 + buttons[activePlayer].chosenColor, halfWidth, halfHeight, 0);
                }
                setClip(0, 0, screenWidth, screenHeight);
                sprites[4].setVariant(3);
                drawTextItem(graphics, 1, getString(220), 60, halfWidth, halfHeight - 7 + 0, 3);
                // The post-increment means the 11th call moves on to phase 1.
                if (blinkTimer2++ >= 10) {
                    cellType = 1;
                    setNeedsRedraw(true);
                    blinkTimer2 = 0;
                }
                break;
            case 1:
                if (buttons[activePlayer].type == 0) {
                    if (buttons[activePlayer].chosenColor == 0) {
                        if (isMultiplayer) {
                            sprites[14].drawFrame(graphics, 7, halfWidth + 1, halfHeight + 0, 0);
                        } else {
                            for (int i = 1; i <= 4; i++) {
                                sprites[14].drawFrame(graphics, i, halfWidth, halfHeight + 0, 0);
                            }
                        }
                        cursorSprite.start(5, -1);
                    } else {
                        sprites[14].drawFrame(graphics, 0, halfWidth, halfHeight + 0, 0);
                        cursorSprite.start(6 + buttons[activePlayer].chosenColor - 1, -1);
                    }
                    cursorSprite.update();
                    cursorSprite.draw(screen);
                    int keyCode = getKeyCode();
                    // isLoaded lets only one key pick a color; it is cleared on a pick and set
                    // again when the pick is committed. Multiplayer accepts only keys 4 or 12, and
                    // the other keys return before the countdown.
                    if (isLoaded) {
                        if (keyCode == 8 || keyCode == 1) {
                            if (isMultiplayer) {
                                return;
                            }
                            buttons[activePlayer].chosenColor = 3;
                            delayFrames = 20;
                        } else if (keyCode == 12 || keyCode == 4) {
                            buttons[activePlayer].chosenColor = 1;
                            delayFrames = 20;
                        } else if (keyCode == 14 || keyCode == 2) {
                            if (isMultiplayer) {
                                return;
                            }
                            buttons[activePlayer].chosenColor = 2;
                            delayFrames = 20;
                        } else if (keyCode == 10 || keyCode == 3) {
                            if (!isMultiplayer) {
                                buttons[activePlayer].chosenColor = 4;
                                delayFrames = 20;
                            } else {
                                return;
                            }
                        }
                        if (delayFrames == 20) {
                            isLoaded = false;
                        }
                    }
                    // The pick is committed after delayFrames counts down from 20. The color is
                    // written into cursorY and onto the discard tail card, which is then
                    // refreshed.
                    if (buttons[activePlayer].chosenColor != 0 && delayFrames == 0) {
                        isLoaded = true;
                        cursorY = buttons[activePlayer].chosenColor;
                        buttons[activePlayer].chosenColor = 0;
                        cellType = 2;
                        setNeedsRedraw(true);
                        blinkTimer2 = 0;
                        cursor.tail.color = cursorY;
                        cursor.tail.refresh(cursor.alignment);
                        cursorSprite.start(-1, -1);
                        playSound(0, 18, false);
                    } else if (delayFrames > 0) {
                        delayFrames--;
                    }
                } else {
                    // A computer seat uses its preset chosenColor, or a random value from
                    // getRandom(1, 5).
                    int suit = 0;
                    if (buttons[activePlayer].chosenColor > 0) {
                        suit = buttons[activePlayer].chosenColor;
                    } else {
                        suit = getRandom(1, 5);
                    }
                    cursorY = suit;
                    cursor.tail.color = cursorY;
                    cursor.tail.refresh(cursor.alignment);
                    cellType = 2;
                    blinkTimer2 = 0;
                    playSound(0, 18, false);
                    setNeedsRedraw(true);
                }
                break;
            case 2:
                // The arrow animation index is cursorY-1. When it finishes, a pending pause
                // (paused2) leads to state 5; otherwise play resumes in state 1.
                if (arrowSprite.current < 0) {
                    arrowSprite.start(cursorY - 1, 1);
                }
                setClip(0, 0, screenWidth, screenHeight);
                arrowSprite.update();
                arrowSprite.draw(screen);
                drawTextItem(graphics, 1, getString(215), 80, halfWidth, halfHeight - 7 + 0 - 2, 3);
                sprites[1].drawString(graphics, getString(215 + cursorY), halfWidth, halfHeight + 13, 3);
                if (arrowSprite.isFinished()) {
                    arrowSprite.start(-1, -1);
                    if (paused2) {
                        buttons[activePlayer].selected = -1;
                        setNextState(5);
                    } else {
                        setNextState(1);
                    }
                }
                break;
        }
    }

    private static void updateConfirmState() {
        // Phase 0 plays the result animation: sprite 32 when the winning seat is type 0, sprite 33
        // otherwise. A confirm key after it finishes goes to phase 1, or opens a submenu in
        // multiplayer.
        if (confirmState == 0) {
            if (confirmMenu.current == -1) {
                Animator.clearAll();
                Animator.resetAll();
                if (focusNode.type == 0) {
                    confirmMenu.setSprite(sprites[32]);
                    confirmMenu.start(2, 1);
                } else {
                    confirmMenu.setSprite(sprites[33]);
                    confirmMenu.start(1, 1);
                }
            }
            if ((isKeyPressed(11) || isKeyPressed(5)) && confirmMenu.isFinished()) {
                if (!isMultiplayer) {
                    confirmState = 1;
                } else {
                    showSubmenu(6, 2);
                }
            }
        } else if (confirmState == 1) {
            if (isKeyPressed(11) || isKeyPressed(5)) {
                // Once every seat is done, seats over scoreLimit become type 2, so every later
                // seat search skips them.
                if (allPlayersDone()) {
                    for (int i = 0; i < 4; i++) {
                        if (playerScores[i] > scoreLimit) {
                            buttons[i].type = 2;
                        }
                    }
                    updateState();
                    focusNode = null;
                } else if (computeMenuChoice() == 1 && mode != 3) {
                    openPanel(-1, 104, 2, 9);
                } else if (computeMenuChoice() == 2 && mode != 3) {
                    openPanel(-1, 103, 2, 10);
                } else {
                    updateState();
                    focusNode = null;
                }
                stopChannel(0);
            }
        }
    }

    /**
     * Returns 0 to continue, or 1 or 2 to pick the outcome panel in updateConfirmState. In mode 1
     * with attempts 2 and cancelSelection 3, a player not in first place gets 2.
     */
    private static int computeMenuChoice() {
        int choice = 0;
        switch (mode) {
            case 0:
            case 3:
                if (hasReachedTarget()) {
                    choice = hasTie ? 1 : 2;
                }
                break;
            case 1:
                if (isFirstPlace()) {
                    choice = 1;
                } else if (attempts + 1 >= cancelSelection) {
                    choice = 2;
                }
                break;
            case 2:
                // When every seat is done, seat 0 being out gives 2 and all other seats being out
                // gives 1; otherwise the choice falls back to the target and tie check.
                if (allPlayersDone()) {
                    if (buttons[0].type == 2) {
                        choice = 2;
                    } else if (buttons[1].type == 2 && buttons[2].type == 2 && buttons[3].type == 2) {
                        choice = 1;
                    }
                } else if (hasReachedTarget()) {
                    choice = hasTie ? 1 : 2;
                }
                break;
        }
        return choice;
    }

    /**
     * True only when no message or label text is pending and neither the turn prompt nor the icon
     * animation is running.
     */
    private static boolean isGameOver() {
        return activeMessage == "" && menuSprite.current < 0
                && iconSprite.current < 0 && footerText == "" && pendingLabel == "";
    }
}
