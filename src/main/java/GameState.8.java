/**
 * Holds, in static fields, the shared state and per-frame logic for a turn-based card game and two
 * grid mini-games built on the same board arrays. processTurn resolves a played card by its rank
 * once tryFire has found the pile under the cursor, passing the turn through buttons and
 * findNextPlayer. One grid deals face-down pairs that are revealed two at a time by handleInput,
 * which runs in phases: 0 sets up, 6 reacts to an input message, 1 handles timing and keys, and 2
 * draws and scores. The other grid builds chains of cards that share rank or suit with
 * confirmSelection and extendSelection, then refills the cleared cells. board, cellStates and
 * bonusTable2 are shared by both grids, so the matching init method must run before either grid is
 * used.
 */
public final class GameState extends Display implements MenuLayout, ScreenLayout
{
  public static boolean isTurnReady()
  {
    return turnReady;
  }

  /**
   * Returns the turn to "nothing pending". In cardCount and currentCol, -1 means no slot.
   * processTurn calls this after acting on a ready turn.
   */
  public static void clearTurnState()
  {
    turnReady = false;
    setCardCount(-1);
    setCurrentCol(-1);
  }

  private static void placeFooter(int col)
  {
    footerText = getString(221);
    // Places the footer beside slot col: 0 near the bottom centre, 1 left of centre, 2 near the
    // top centre, 3 right of centre. Any other col keeps the previous position. For example, col 1
    // on a screen 240 wide gives x = 60 + 25 = 85.
    if(col == 0)
    setTextPos(ScreenLayout.halfWidth, 3*ScreenLayout.screenHeight/4 - 5);
    else
    if(col == 1)
    setTextPos(ScreenLayout.screenWidth/4 + 25, ScreenLayout.halfHeight);
    else
    if(col == 2)
    setTextPos(ScreenLayout.halfWidth, ScreenLayout.screenHeight/4 + 5);
    else
    if(col == 3)
    setTextPos(3*ScreenLayout.screenWidth/4 - 25, ScreenLayout.halfHeight);
  }

  private static void setCardCount(int v)
  {
    cardCount = v;
  }

  private static int getCardCount()
  {
    return cardCount;
  }

  private static void setCurrentCol(int v)
  {
    currentCol = v;
  }

  private static int currentColumn()
  {
    return currentCol;
  }

  /**
   * Maps a rank to points. Ranks 0 to 9 score their own value, 10 to 12 score 20, 13 and 14 score
   * 50, and higher ranks score 0. For example, rank 7 gives 7 and rank 13 gives 50. Negative ranks
   * fall into the first branch and come back unchanged.
   */
  private static int rewardFor(int rank)
  {
    if(rank <= 9)
    return rank;
    if(rank <= 12)
    return 20;
    if(rank <= 14)
    return 50;
    else
    return 0;
  }

  private static String formatScore(int val)
  {
    String s = "" + val;
    // Values below 1000 are returned as plain decimals. Otherwise the thousands come first, then a
    // dot, then the remaining three digits padded with zeros: 12345 gives "12.345" and 1005 gives
    // "1.005".
    if(val >= 1000)
    {
      StringBuffer sb = new StringBuffer();
      sb.append(val / 1000);
      sb.append(".");
      val = val % 1000;
      sb.append(val / 100);
      val = val % 100;
      sb.append(val / 10);
      sb.append(val % 10);
      s = sb.toString();
    }
    return s;
  }

  /**
   * Keeps the text position in blinkPhase (x) and itemCursor (y). placeFooter writes the footer
   * position through here.
   */
  private static void setTextPos(int fx, int fy)
  {
    blinkPhase = fx;
    itemCursor = fy;
  }

  /**
   * Keeps a message position in animFrame (x) and animSpeed (y).
   */
  private static void setMsgPos(int x, int y)
  {
    animFrame = x;
    animSpeed = y;
  }

  private static void setHintHidden(int id, boolean val)
  {
    buttons[id].hideHints = val;
  }

  /**
   * With flag false the result is always 0. Otherwise it walks activeCell from node 0 and returns
   * the index of the first node ranked 9 or less, which equals the number of leading cards ranked
   * above 9. For example, ranks 13, 10, 5 give 2.
   */
  public static int countPlayable(boolean flag)
  {
    int c = 0;
    if(flag)
    {
      int i = 0;
      for(Card p = activeCell.getNode(0); p.rank > 9; p = activeCell.getNode(i))
      i++;
      c = i;
    }
    return c;
  }

  public static int mode;
  public static int stateTimer;
  public static boolean optionEnabled;
  /**
   * -1 means no message. handleInput phase 6 only acts on 24.
   */
  public static int inputMsg = -1;
  public static int frameTick;
  public static String statusText = "";
  public static int indexTable[] = {
    0, 2, 4, 5, 6, 13
  };
  /**
   * handleInput sets entry 5 when key 18 is pressed.
   */
  public static int flagTable[] = new int[15];
  public static int selection;
  public static boolean hintVisible;
  public static int nextState;
  static int penalty;
  public static int backgroundId;
  public static int footerCol;
  public static boolean needsRedraw2;
  public static int pendingCount;
  public static int pendingCol;
  public static int lastKey;
  public static CardPile cellRows[];
  public static CardPile activeCell;
  /**
   * processTurn reads the rank of cursor.tail to decide what the played card does.
   */
  public static CardPile cursor;
  public static Spacing buttons[];
  public static int cursorX;
  public static int cursorY;
  /**
   * Index into buttons of the slot whose turn it is. processTurn deselects the old slot and
   * selects the new one whenever it changes.
   */
  public static int activePlayer;
  /**
   * Flipped by a rank 10 card before the next player is chosen.
   */
  public static boolean reverseDirection;
  public static boolean gameOver2;
  public static int coinCount;
  public static boolean turnFlag;
  public static boolean moveFlag;
  public static boolean scoreFlag;
  public static boolean bonusFlag;
  static String footerText;
  static int blinkPhase;
  static int itemCursor;
  static int animFrame;
  static int animSpeed;
  public static DisplayManager display;
  static int playerFlags[];
  static int playerStates[];
  static int currentScore[];
  static int totals[];
  static int bonusPoints2;
  static int boardMode;
  static int drawMode;
  /**
   * Counts down once per processTurn call. The turn is only resolved when it reaches 0 or below.
   */
  static int turnDelay;
  /**
   * Set by tryFire when a pile under the cursor is found. cardCount then holds the slot the search
   * started from and currentCol the slot that was found.
   */
  public static boolean turnReady;
  public static int cardCount;
  public static int currentCol;
  static int selectX;
  static int selectY;
  static int selectMode;
  static int gridRows;
  static int colCount;
  public static Card board[][];
  /**
   * Per-cell state shared by both grids. 1 means revealed or selected. -1 means face down on the
   * pair board or cleared on the chain board. 0 means an unselected card on the chain board.
   */
  public static int cellStates[][];
  public static int boardLeft;
  public static int boardOffsetY;
  public static int cellWidth;
  public static int cellHeight;
  /**
   * Horizontal step between cells (cellWidth plus 2). The first board index grows along x.
   */
  public static int boardRowsUsed;
  /**
   * Vertical step between cells (cellHeight plus 2). The second board index grows along y.
   */
  public static int cellStepY;
  /**
   * Mismatches still allowed on the pair board. When it reaches 0 the round ends.
   */
  public static int colLimit;
  /**
   * The starting mismatch allowance, kept so drawTimerBar can grey out the ones already used.
   */
  public static int rowsPerPage;
  public static int dimensions[];
  /**
   * The cursor cell as {first index, second index}, shared by both grids. The matching init method
   * allocates it.
   */
  public static int bonusTable2[];
  /**
   * True while two unmatched revealed cells are on show. Picks are ignored until phase 1 hides
   * them after activeDelay ms.
   */
  static boolean waitingMatch;
  /**
   * True until placeStartPair has run once for the round.
   */
  static boolean firstPick;
  /**
   * The first revealed cell of the current pair, or -1 in both entries when no pick is pending.
   */
  static int firstPos[];
  static long lastTickMillis;
  /**
   * Set when the round ends, either because the allowance is used up or because every cell is
   * matched. Phase 2 turns it into showingResult.
   */
  static boolean firstTurn;
  /**
   * While true, key input is skipped and phase 2 waits 700 ms before scoring.
   */
  static boolean showingResult;
  /**
   * Panel id opened with the result: 311 when the mismatch allowance runs out, 312 when every cell
   * is matched.
   */
  static int cursorLimit;
  public static int shortDelay;
  public static int longDelay;
  public static int activeDelay;
  public static boolean hasBoss;
  public static boolean selecting;
  /**
   * Cells of the current chain in selection order. The array is sized for every cell, and
   * extendSelection never adds a cell twice, so selectedCount stays within bounds.
   */
  public static int selectedCells[][];
  public static int selectedCount;
  public static int movesLeft;
  public static int movesTotal;
  public static int levelCounts[];
  public static int chainCount;
  /**
   * The last cursor move key on the chain board. -1 asks drawChainBoard for a full redraw.
   */
  public static int moveDir;
  public static boolean boardReady;
  static byte defaultTrans;
  static boolean bonusLevel;
  public static boolean paused;
  public static int difficulty4;
  public static int difficulty5;
  static int bonusTable[][][];
  public static Sprite sprites[];
  public static boolean boardDirty;

  private static void processTurn(Spacing tmpb)
  {
    // Nothing is resolved until turnDelay has run down. Each call spends one tick.
    turnDelay--;
    if(turnDelay <= 0)
    {
      // turnReady comes from tryFire. getCardCount() is the slot that played, and most ranks pass
      // the turn to the slot after it.
      if(isTurnReady())
      {
        // ranks above 9 trigger special actions
        if(cursor.tail.rank <= 9)
        {
          // Ranks 0 to 9 just reset coinCount and hand the turn on.
          coinCount = 10;
          buttons[activePlayer].deselect();
          activePlayer = findNextPlayer(getCardCount());
          buttons[activePlayer].select();
        } else
        if(cursor.tail.rank == 11)
        {
          coinCount = 10;
          buttons[activePlayer].deselect();
          activePlayer = findNextPlayer(getCardCount());
          buttons[activePlayer].select();
          // Rank 11 also marks the player who receives the turn.
          buttons[activePlayer].marked = true;
        } else
        if(cursor.tail.rank == 10)
        {
          // The direction flips before findNextPlayer is called, so the turn passes under the new
          // direction. With hasFlag8 set, gameOver2 is raised instead of passing the turn.
          reverseDirection = !reverseDirection;
          coinCount = 10;
          if(hasFlag8())
          {
            gameOver2 = true;
          } else
          {
            buttons[activePlayer].deselect();
            activePlayer = findNextPlayer(getCardCount());
            buttons[activePlayer].select();
          }
          display.show(8, 1);
        } else
        if(cursor.tail.rank == 12)
        {
          coinCount = 10;
          buttons[activePlayer].deselect();
          activePlayer = findNextPlayer(getCardCount());
          buttons[activePlayer].select();
          // Rank 12 locks the receiving player. Unless flag 1 is set, it also applies
          // updatePenalty to the cursor pile.
          buttons[activePlayer].locked = true;
          if(!isFlag1Set())
          updatePenalty(cursor, false);
        } else
        if(cursor.tail.rank == 13)
        {
          // Rank 13 keeps the turn with the slot that played. That slot is selected again, state 4
          // is queued, needsTurn is set and canPlay is cleared.
          buttons[activePlayer].deselect();
          activePlayer = getCardCount();
          buttons[activePlayer].select();
          setNextState(4);
          buttons[activePlayer].needsTurn = true;
          buttons[activePlayer].canPlay = false;
        } else
        if(cursor.tail.rank == 14)
        {
          // Rank 14 does the same as 13 and also freezes the following player with action 14.
          // Under flag 1 the penalty also drops by 4 and setCarActive is called on tmpb.
          buttons[activePlayer].deselect();
          activePlayer = getCardCount();
          buttons[activePlayer].select();
          setNextState(4);
          buttons[findNextPlayer(activePlayer)].frozen = true;
          buttons[findNextPlayer(activePlayer)].setAction(14, -1);
          buttons[activePlayer].needsTurn = true;
          buttons[activePlayer].canPlay = false;
          if(isFlag1Set())
          {
            reducePenalty(4);
            setCarActive(tmpb, true);
          }
        }
        // For every rank, clearTurnState leaves cardCount and currentCol at -1 so the next tryFire
        // starts fresh.
        resetCar(tmpb);
        clearTurnState();
      } else
      {
        // When no pile was found, only rank 14 has an effect: state 6 and a penalty cut of 4.
        // Either way, tmpb is reset and made active again.
        if(cursor.tail.rank == 14)
        {
          coinCount = 10;
          setNextState(6);
          reducePenalty(4);
        }
        resetCar(tmpb);
        setCarActive(tmpb, true);
      }
    }
  }

  private static boolean tryFire(int fromSlot)
  {
    // Requires flag 4. Without it, nothing is recorded and false is returned.
    if(!hasFlag4())
    return false;
    setCardCount(fromSlot);
    int nxt = findNextPlayer(fromSlot);
    int ci;
    // Checks every other slot in findNextPlayer order, starting after fromSlot, and takes the
    // first pile whose hasCard matches the cursor. The loop only ends when findNextPlayer comes
    // back round to fromSlot.
    for(ci = nxt; ci != fromSlot; ci = findNextPlayer(ci))
    if(cellRows[ci].hasCard(cursorX, cursorY))
    {
      setCurrentCol(ci);
      turnReady = true;
      // Slot 0 gets no footer.
      if(ci != 0)
      placeFooter(ci);
      return true;
    }

    // If no other pile matched, the playing slot's own pile is tried last. At this point ci
    // already equals fromSlot, so the footer is placed only when fromSlot is not 0.
    if(cellRows[fromSlot].hasCard(cursorX, cursorY))
    {
      setCurrentCol(fromSlot);
      turnReady = true;
      if(ci != 0)
      placeFooter(fromSlot);
      return true;
    } else
    {
      return false;
    }
  }

  private static void drawTimerBar(int x, int y)
  {
    // Draws one 6 by 12 black-framed green box per allowed mismatch, stacked 14 pixels apart from
    // y. It then repaints the inside of the first rowsPerPage - colLimit boxes grey. For example,
    // 5 allowed with 3 left gives 5 boxes with the top 2 grey.
    int sy = y;
    int i;
    for(i = 0; i < rowsPerPage; i++)
    {
      graphics.setColor(0);
      graphics.fillRect(x, y, 6, 12);
      graphics.setColor(65280);
      graphics.fillRect(x + 1, y + 1, 4, 10);
      y += 14;
    }

    int sx = sy;
    for(i = 0; i < rowsPerPage - colLimit; i++)
    {
      graphics.setColor(7566195);
      graphics.fillRect(x + 1, sx + 1, 4, 10);
      sx += 14;
    }

  }

  private void handleInput(int phase)
  throws Exception
  {
    // Phase 0 prepares the round with shortDelay as the default reveal time. For mode 14 without a
    // boss, the first call reveals a random start pair and shows it for longDelay. Any other case
    // opens a panel instead.
    if(phase == 0)
    {
      setPendingMenus(-1, -2);
      frameTick = 8;
      activeDelay = shortDelay;
      if(mode == 14 && !hasBoss)
      {
        if(firstPick)
        {
          placeStartPair();
          firstPick = false;
          waitingMatch = true;
          boardDirty = true;
          lastTickMillis = System.currentTimeMillis();
          activeDelay = longDelay;
        }
      } else
      {
        hasBoss = false;
        openPanel(-1, 433, 1, 22);
      }
    }
    // Phase 6 reacts to the input message. Message 24 starts the round the same way phase 0 does.
    if(phase == 6)
    {
      int msg = inputMsg;
      log((new StringBuffer()).append("INPUT_MSG (connecting) - iInputMsg: ").append(msg).toString());
      switch(msg)
      {
        case 24:
          placeStartPair();
          firstPick = false;
          waitingMatch = true;
          boardDirty = true;
          lastTickMillis = System.currentTimeMillis();
          activeDelay = longDelay;
          break;

        default:
          break;
      }
    }
    if(phase == 1)
    {
      if(paused)
      return;
      // After activeDelay ms, the two cells on show (firstPos and the cursor cell) turn face down
      // again and the pending first pick is cleared.
      if(waitingMatch && System.currentTimeMillis() - lastTickMillis > (long)activeDelay)
      {
        cellStates[firstPos[0]][firstPos[1]] = -1;
        cellStates[bonusTable2[0]][bonusTable2[1]] = -1;
        firstPos[0] = -1;
        firstPos[1] = -1;
        boardDirty = true;
        waitingMatch = false;
        playSound(0, 15, false);
      }
      if(showingResult)
      return;
      int k;
      // Key 18 applies item 14 at any time before the round ends, even while a pair is on show.
      if((k = pollKey()) == 18 && !firstTurn)
      {
        lastKey = 16;
        applyItem(14);
        flagTable[5] = 1;
        playSound(0, 4, false);
      }
      // Moves and picks are blocked while a pair is on show or once the round is over.
      if(waitingMatch || firstTurn)
      return;
      // A cell in state 0 under the cursor is turned face down unless the key is a select key.
      if(k != 11 && k != 5 && cellStates[bonusTable2[0]][bonusTable2[1]] == 0)
      cellStates[bonusTable2[0]][bonusTable2[1]] = -1;
      // Keys 12/4 and 10/3 move along the first index (x on screen), and 8/1 and 14/2 move along
      // the second (y). Moves stop at the grid edges.
      if(k == 12 || k == 4)
      {
        if(bonusTable2[0] < gridRows - 1)
        {
          bonusTable2[0]++;
          boardDirty = true;
        }
      } else
      if(k == 10 || k == 3)
      {
        if(bonusTable2[0] > 0)
        {
          bonusTable2[0]--;
          boardDirty = true;
        }
      } else
      if(k == 8 || k == 1)
      {
        if(bonusTable2[1] > 0)
        {
          bonusTable2[1]--;
          boardDirty = true;
        }
      } else
      if(k == 14 || k == 2)
      {
        if(bonusTable2[1] < colCount - 1)
        {
          bonusTable2[1]++;
          boardDirty = true;
        }
      } else
      if(k == 5 || k == 11)
      if(cellStates[bonusTable2[0]][bonusTable2[1]] == 1)
      return;
      else
      {
        // Selecting a face-down cell reveals it. Picking an already revealed cell does nothing.
        cellStates[bonusTable2[0]][bonusTable2[1]] = 1;
        // There are three outcomes. The cell matches the pending first pick and the pair stays
        // revealed; or it becomes the first pick; or it is a mismatch, shown for shortDelay, that
        // costs one allowed mismatch.
        if(matchesFirstPick(bonusTable2))
        {
          firstPos[0] = -1;
          firstPos[1] = -1;
          playSound(0, 8, false);
        } else
        if(firstPos[0] == -1 || firstPos[1] == -1)
        {
          firstPos[0] = bonusTable2[0];
          firstPos[1] = bonusTable2[1];
          playSound(0, 10, false);
        } else
        {
          waitingMatch = true;
          activeDelay = shortDelay;
          colLimit--;
          // Running out of allowed mismatches ends the round with panel 311.
          if(colLimit == 0)
          {
            firstTurn = true;
            cursorLimit = 311;
          }
        }
        // Checked after every pick. A fully revealed board ends the round with panel 312.
        if(allMatched())
        {
          firstTurn = true;
          cursorLimit = 312;
        }
        boardDirty = true;
      }
    }
    if(phase == 2)
    {
      // Phase 2 draws only when a redraw is pending. The background is drawn first only when
      // needsRedraw2 asks for it.
      if(isRedrawPending())
      {
        if(needsRedraw2)
        drawBackground(269);
        drawBoard();
        if(waitingMatch || needsRedraw2)
        {
          drawTimerBar(CardLayout.textX, 20);
          // Restarting lastTickMillis on each such redraw means the phase 1 hide delay is timed
          // from the last draw, not from the pick.
          lastTickMillis = System.currentTimeMillis();
        }
        if(firstTurn)
        {
          // The end of the round becomes a 700 ms result display before scoring.
          showingResult = true;
          lastTickMillis = System.currentTimeMillis();
          firstTurn = false;
        }
        needsRedraw2 = false;
      }
      if(showingResult)
      if(System.currentTimeMillis() - lastTickMillis > 700L)
      {
        // The score and bonus are computed from cellStates as they stand here, then the result
        // panel chosen by cursorLimit opens.
        currentScore[0] = computeScore();
        bonusPoints2 = bonusForMatches();
        openPanel(-1, cursorLimit, 1, 5);
        showingResult = false;
        // On a bonus level at difficulty4 0, the screen is also switched.
        if(bonusLevel && difficulty4 == 0)
        {
          bonusLevel = false;
          openScreen(0, defaultTrans, true);
        }
      }
    }
  }

  private static void initBoard()
  {
    gridRows = 4;
    // The bonus level at difficulty4 0 uses a 4 by 2 grid (4 pairs); otherwise the grid is 4 by 3
    // (6 pairs). The cell count must stay even because cells are dealt in pairs.
    if(bonusLevel && difficulty4 == 0)
    colCount = 2;
    else
    colCount = 3;
    board = new Card[gridRows][colCount];
    cellStates = new int[gridRows][colCount];
    boardLeft = 5;
    boardOffsetY = 20;
    // Both start at the mismatch allowance for this difficulty. colLimit counts down while
    // rowsPerPage stays fixed.
    rowsPerPage = colLimit = dimensions[difficulty4];
    showingResult = false;
    firstTurn = false;
    waitingMatch = false;
    boardDirty = true;
    firstPick = true;
    bonusTable2 = new int[2];
    firstPos = new int[2];
    Sprite grp = sprites[19];
    bonusTable2[0] = 0;
    bonusTable2[1] = 0;
    firstPos[0] = -1;
    firstPos[1] = -1;
    int prevRank = -1;
    int prevSuit = -1;
    int t = 1;
    // Records which rank and suit combinations are already on the board, so no two pairs share a
    // card.
    int dealt[][] = new int[10][4];
    for(int i = 0; i < 10; i++)
    {
      for(int j = 0; j < 4; j++)
      dealt[i][j] = -1;

    }

    for(int i = 0; i < gridRows; i++)
    {
      for(int j = 0; j < colCount; j++)
      {
        board[i][j] = new Card();
        // Counting cells in row-major order, odd-numbered cells get a fresh combination and the
        // following cell copies it. The grid is therefore first filled with adjacent identical
        // pairs.
        if(t % 2 != 0)
        {
          int r;
          int s;
          do
          {
            r = randomInt(0, 9);
            s = randomInt(0, 3);
          } while(dealt[r][s] != -1);
          dealt[r][s] = 1;
          board[i][j].rank = r;
          board[i][j].suit = s;
          prevRank = board[i][j].rank;
          prevSuit = board[i][j].suit;
        } else
        {
          board[i][j].rank = prevRank;
          board[i][j].suit = prevSuit;
        }
        cellStates[i][j] = -1;
        t++;
      }

    }

    cellWidth = grp.frameWidth(0);
    cellHeight = grp.frameHeight(0);
    boardRowsUsed = cellWidth + 2;
    cellStepY = cellHeight + 2;
    int posX[][] = new int[gridRows][colCount];
    int posY[][] = new int[gridRows][colCount];
    for(int i = 0; i < gridRows; i++)
    {
      for(int j = 0; j < colCount; j++)
      {
        // The first index sets x and the second sets y. With cellWidth 20 the step is 22, so index
        // 2 sits at x = 5 + 44 = 49.
        posX[i][j] = boardLeft + i * boardRowsUsed;
        posY[i][j] = boardOffsetY + j * cellStepY;
        board[i][j].posX = posX[i][j] + 0;
        if(colCount == 2)
        board[i][j].posY = posY[i][j] + 0;
        else
        board[i][j].posY = posY[i][j];
      }

    }

    // Twelve random swaps of rank and suit between cells scatter the pairs. Positions stay fixed
    // because only the card values move.
    for(int k = 0; k < 12; k++)
    {
      int i1 = randomInt(0, gridRows);
      int j1 = randomInt(0, colCount);
      int i2 = randomInt(0, gridRows);
      int j2 = randomInt(0, colCount);
      swapCells(board[i1][j1], board[i2][j2]);
    }

  }

  /**
   * Exchanges only rank and suit. The Card objects and their positions stay in their cells.
   */
  private static void swapCells(Card c1, Card c2)
  {
    int tr = c1.rank;
    int ts = c1.suit;
    c1.rank = c2.rank;
    c1.suit = c2.suit;
    c2.rank = tr;
    c2.suit = ts;
  }

  private static void drawBoard()
  {
    // Revealed cells draw sprite 20 with frame suit and image rank. Face-down cells draw frame 0
    // of sprite 19. Other states are not drawn.
    for(int i = 0; i < gridRows; i++)
    {
      for(int j = 0; j < colCount; j++)
      if(cellStates[i][j] == 1)
      {
        sprites[20].setFrame(board[i][j].suit);
        sprites[20].draw(graphics, board[i][j].rank, board[i][j].posX, board[i][j].posY, 0);
      } else
      if(cellStates[i][j] == -1)
      sprites[19].draw(graphics, 0, board[i][j].posX, board[i][j].posY, 0);
    }

    // Draws pointer image 15 over the cursor cell, at half the cell width and three quarters of
    // its height. For example, a 20 by 28 cell puts it at posX + 10, posY + 21.
    sprites[20].draw(graphics, 15, board[bonusTable2[0]][bonusTable2[1]].posX + (cellWidth >> 1) + 0, board[bonusTable2[0]][bonusTable2[1]].posY + (3 * cellHeight) / 4 + 0, 0);
  }

  /**
   * Returns false when no first pick is pending. Otherwise a match needs both rank and suit to be
   * equal.
   */
  private static boolean matchesFirstPick(int pos[])
  {
    if(firstPos[0] == -1 || firstPos[1] == -1)
    return false;
    return board[firstPos[0]][firstPos[1]].rank == board[pos[0]][pos[1]].rank && board[firstPos[0]][firstPos[1]].suit == board[pos[0]][pos[1]].suit;
  }

  /**
   * True only when every cell is in state 1.
   */
  private static boolean allMatched()
  {
    for(int i = 0; i < gridRows; i++)
    {
      for(int j = 0; j < colCount; j++)
      if(cellStates[i][j] != 1)
      return false;
    }

    return true;
  }

  /**
   * Counts revealed cells and values each pair at 500. The bonus level at difficulty4 0 adds two
   * extra pairs. For example, all 8 cells of the 4 by 2 grid give (4 + 2) * 500 = 3000, and 6
   * revealed cells on the 4 by 3 grid give 1500.
   */
  private static int computeScore()
  {
    int matched = 0;
    for(int i = 0; i < gridRows; i++)
    {
      for(int j = 0; j < colCount; j++)
      if(cellStates[i][j] == 1)
      matched++;
    }

    int pairs = matched / 2;
    if(difficulty4 == 0 && bonusLevel)
    pairs += 2;
    return pairs * 500;
  }

  /**
   * Picks a bonus-table entry for the current difficulty4 and difficulty5 by matched pairs: 5 or 6
   * pairs use entry 18, 4 uses entry 20, and 0 to 3 use entry 21. Any other count gives 0.
   */
  private static int bonusForMatches()
  {
    int sm = 0;
    for(int i = 0; i < gridRows; i++)
    {
      for(int j = 0; j < colCount; j++)
      if(cellStates[i][j] == 1)
      sm++;
    }

    switch(sm / 2)
    {
      case 6:
      case 5:
        return bonusTable[difficulty4][difficulty5][18];

      case 4:
        return bonusTable[difficulty4][difficulty5][20];

      case 0:
      case 1:
      case 2:
      case 3:
        return bonusTable[difficulty4][difficulty5][21];
    }
    return 0;
  }

  /**
   * Picks two different random cells and reveals them. One is stored as firstPos and the other as
   * the cursor, so the phase 1 timeout hides exactly these two.
   */
  private static void placeStartPair()
  {
    int first[] = new int[2];
    int second[] = new int[2];
    first[0] = randomInt(0, gridRows);
    first[1] = randomInt(0, colCount);
    do
    {
      second[0] = randomInt(0, gridRows);
      second[1] = randomInt(0, colCount);
    } while(second[0] == first[0] && second[1] == first[1]);
    firstPos[0] = first[0];
    firstPos[1] = first[1];
    bonusTable2[0] = second[0];
    bonusTable2[1] = second[1];
    cellStates[first[0]][first[1]] = 1;
    cellStates[second[0]][second[1]] = 1;
  }

  /**
   * Sets up the chain grid: 4 by 3 random cards all in state 0, the cursor at {0, 0}, no chain in
   * progress and the move budget from levelCounts. Cell spacing matches the pair board but starts
   * at x 15, y 20.
   */
  private static void initChainBoard()
  {
    lastTickMillis = System.currentTimeMillis();
    movesTotal = movesLeft = levelCounts[difficulty4];
    chainCount = 0;
    gridRows = 4;
    colCount = 3;
    selectedCount = 0;
    selecting = false;
    boardDirty = true;
    board = new Card[gridRows][colCount];
    cellStates = new int[gridRows][colCount];
    selectedCells = new int[gridRows * colCount][2];
    bonusTable2 = new int[2];
    bonusTable2[0] = 0;
    bonusTable2[1] = 0;
    Sprite grp = sprites[19];
    cellWidth = grp.frameWidth(0);
    cellHeight = grp.frameHeight(0);
    boardRowsUsed = cellWidth + 2;
    cellStepY = cellHeight + 2;
    for(int i = 0; i < gridRows; i++)
    {
      for(int j = 0; j < colCount; j++)
      {
        board[i][j] = new Card();
        board[i][j].rank = randomInt(0, 9);
        board[i][j].suit = randomInt(0, 3);
        cellStates[i][j] = 0;
      }

    }

    for(int i = 0; i < gridRows; i++)
    {
      for(int j = 0; j < colCount; j++)
      {
        board[i][j].posX = 15 + i * boardRowsUsed;
        board[i][j].posY = 20 + j * cellStepY;
      }

    }

    boardReady = false;
  }

  private static void drawCell(int i, int j)
  {
    // Coordinates outside the grid are ignored, so callers may pass a neighbour beyond the edge.
    if(i >= 0 && j >= 0 && i < cellStates.length && j < cellStates[i].length)
    {
      // selected cells and the cell under the cursor use the highlighted frames
      if(cellStates[i][j] == 1)
      sprites[20].setFrame(board[i][j].suit + 8);
      else
      {
        // Cleared cells (-1) are not drawn.
        if(cellStates[i][j] != 0)
        return;
        if(bonusTable2[0] == i && bonusTable2[1] == j)
        sprites[20].setFrame(board[i][j].suit + 8);
        else
        sprites[20].setFrame(board[i][j].suit);
      }
      sprites[20].draw(graphics, board[i][j].rank, board[i][j].posX + 0, board[i][j].posY - 0, 0);
    }
  }

  private void drawChainBoard()
  {
    // redraw only the cells touched by the last cursor move
    if(moveDir == -1)
    {
      for(int i = 0; i < gridRows; i++)
      {
        for(int j = 0; j < colCount; j++)
        drawCell(i, j);
      }

    } else
    if(moveDir == 7)
    {
      // Each move key redraws the cursor cell and the cell it came from. For example, after key 7
      // the cursor is at (r, c) and the previous cell is at (r + 1, c + 1).
      drawCell(bonusTable2[0], bonusTable2[1]);
      drawCell(bonusTable2[0] + 1, bonusTable2[1] + 1);
    } else
    if(moveDir == 9)
    {
      drawCell(bonusTable2[0], bonusTable2[1]);
      drawCell(bonusTable2[0] - 1, bonusTable2[1] + 1);
    } else
    if(moveDir == 13)
    {
      drawCell(bonusTable2[0], bonusTable2[1]);
      drawCell(bonusTable2[0] + 1, bonusTable2[1] - 1);
    } else
    if(moveDir == 15)
    {
      drawCell(bonusTable2[0], bonusTable2[1]);
      drawCell(bonusTable2[0] - 1, bonusTable2[1] - 1);
    } else
    if(moveDir == 8 || moveDir == 1)
    {
      drawCell(bonusTable2[0], bonusTable2[1]);
      drawCell(bonusTable2[0], bonusTable2[1] + 1);
    } else
    if(moveDir == 14 || moveDir == 2)
    {
      drawCell(bonusTable2[0], bonusTable2[1]);
      drawCell(bonusTable2[0], bonusTable2[1] - 1);
    } else
    if(moveDir == 10 || moveDir == 3)
    {
      drawCell(bonusTable2[0], bonusTable2[1]);
      drawCell(bonusTable2[0] + 1, bonusTable2[1]);
    } else
    if(moveDir == 12 || moveDir == 4)
    {
      drawCell(bonusTable2[0], bonusTable2[1]);
      drawCell(bonusTable2[0] - 1, bonusTable2[1]);
    }
    drawChainInfo();
    // Draws the same pointer as drawBoard, placed over the cursor cell after the chain info.
    sprites[20].draw(graphics, 15, board[bonusTable2[0]][bonusTable2[1]].posX + (cellWidth >> 1) + 0, board[bonusTable2[0]][bonusTable2[1]].posY + (cellHeight * 3) / 4 - 0, 0);
  }

  /**
   * Compares the given cell with the cursor cell. Either an equal rank or an equal suit is enough.
   */
  private static boolean sharesRankOrSuit(int pos[])
  {
    return board[pos[0]][pos[1]].rank == board[bonusTable2[0]][bonusTable2[1]].rank || board[pos[0]][pos[1]].suit == board[bonusTable2[0]][bonusTable2[1]].suit;
  }

  private void confirmSelection()
  {
    // The first press opens a chain with the cursor cell.
    if(!selecting)
    {
      selecting = true;
      cellStates[bonusTable2[0]][bonusTable2[1]] = 1;
      selectedCells[selectedCount][0] = bonusTable2[0];
      selectedCells[selectedCount][1] = bonusTable2[1];
      selectedCount++;
      playSound(0, 10, false);
      return;
    }
    // A later press with fewer than two cells is ignored and the chain stays open.
    if(selectedCount < 2)
    return;
    // Otherwise scoreSelection runs while the chain cells are still marked 1 and listed. The cells
    // are then cleared to -1, the list is reset and the cleared cells are refilled.
    selecting = false;
    scoreSelection();
    for(int i = 0; i < selectedCount; i++)
    cellStates[selectedCells[i][0]][selectedCells[i][1]] = -1;

    selectedCount = 0;
    selectedCells = new int[gridRows * colCount][2];
    updateChainInfo();
    refillBoard();
    playSound(0, 8, false);
  }

  private void extendSelection()
  {
    // Does nothing unless a chain is open.
    if(selecting && selectedCount >= 1)
    {
      // stepping onto an already selected cell puts the cursor back on the last one
      for(int i = 0; i < selectedCount; i++)
      if(bonusTable2[0] == selectedCells[i][0] && bonusTable2[1] == selectedCells[i][1])
      {
        bonusTable2[0] = selectedCells[selectedCount - 1][0];
        bonusTable2[1] = selectedCells[selectedCount - 1][1];
        moveDir = -1;
        return;
      }

      // The last chain cell must share rank or suit with the cell now under the cursor. If it does
      // not, the whole chain drops back to state 0 and a full redraw is requested.
      if(!sharesRankOrSuit(selectedCells[selectedCount - 1]))
      {
        selecting = false;
        for(int i = 0; i < selectedCount; i++)
        cellStates[selectedCells[i][0]][selectedCells[i][1]] = 0;

        selectedCount = 0;
        selectedCells = new int[gridRows * colCount][2];
        boardDirty = true;
        moveDir = -1;
        return;
      }
      // Otherwise the cursor cell joins the chain.
      cellStates[bonusTable2[0]][bonusTable2[1]] = 1;
      selectedCells[selectedCount][0] = bonusTable2[0];
      selectedCells[selectedCount][1] = bonusTable2[1];
      selectedCount++;
    }
  }

  private static void refillBoard()
  {
    boardDirty = true;
    // Every cleared cell gets a new random card and goes back to state 0, so the grid is full
    // again for the next chain.
    for(int i = 0; i < gridRows; i++)
    {
      for(int j = 0; j < colCount; j++)
      if(cellStates[i][j] == -1)
      {
        board[i][j].rank = randomInt(0, 9);
        board[i][j].suit = randomInt(0, 3);
        cellStates[i][j] = 0;
      }
    }

  }

}
