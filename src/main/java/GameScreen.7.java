/*
 * Holds the shared, all-static state of a four-seat card game, along with the per-frame logic that
 * plays cards, walks seats, picks a color and paints table overlays. applyMove is the entry point
 * for a played card. It records the card's kind and color and hands the card to the player. Then,
 * depending on the kind, it marks the next seat to be skipped or to draw, or reverses the travel
 * direction, while queueMoveDelay stacks the draw penalty in bidValue. findNextSeat and
 * findPrevSeat walk the four seats in the current direction, passing seats with status 2.
 * updateDealPhase, drawFrame and drawTable run each frame and branch on bestScore as a phase code,
 * using timers and string fields as overlays that clear themselves.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas implements GameDefs, ScreenLayout{

    public static boolean paused = false;
   
    public static int mode, screenId;
    
    public static boolean isPaused;
    
    public static int deckSize;
    
    public static String debugText = "";
    
    public static int[] dealStepTable;
    
    static {
        dealStepTable = new int[] {
                    0, 2, 4, 5, 6, 13
                };
    }
    
    public static int selectionIndex = -1;
    
    public static int colorCodes[];
    
    public static Graphics graphics;
    
    public static int frameCount;
   
    static int pendingCount;
    
    public static int[] costs;
    
    public static int roundCount;
    
    public static boolean boardDirty;
    
    public static int activeSeatCounter;
    
    public static int headerState;
   
    public static boolean altLayout;
    
    public static Random random;
    
    /**
     * Piles indexed by seat; drawFrame reads the selected card's position through cardAt and the
     * owner's selectedIndex.
     */
    public static CardPile[] lanes;
    
    public static CardPile activeSlot;
    
    /**
     * Pile whose top card is the one in play: applyMove and queueMoveDelay read its top, and the
     * color pick repaints that top card in the chosen color.
     */
    public static CardPile aiPlayer;
    
    /**
     * While non-null, the hand pointer is hidden and drawTable does not narrow the clip to the
     * prompt rectangle.
     */
    public static Card activePanel;
    
    public static Player[] players;
    
    /**
     * Used as a phase code: 4 runs the color pick in updateDealPhase, 1 shows the hand pointer,
     * and 19 and 6 each show a two-row option prompt.
     */
    public static int bestScore;
    
    /**
     * Kind of the last card passed to applyMove.
     */
    public static int lastKind;
    
    /**
     * Color of the last played card; the color pick overwrites it with the chosen color before
     * recoloring the pile top.
     */
    public static int cursorY2;
    
    public static int currentPlayer;
    
    /**
     * Direction used by findNextSeat: true steps seat indices upward, with 3 wrapping to 0; false
     * steps downward.
     */
    public static boolean directionClockwise;
    
    public static boolean leadFlag;
    
    public static int turnTimer;
    
    public static Animation actionButtons;
    
    public static Animation actionMenu;
    
    public static boolean humanCanAct;
    
    public static boolean actionLocked;
    
    public static boolean teamMode;
    
    public static boolean roundOver;
    
    public static boolean blinkOn;
    
    public static boolean awaitingInput;
    
    public static boolean firstOptionSelected;
    
    public static int[] targetScores;
    
    public static boolean flashing;
    
    public static Animation drawPileButton;
    
    /**
     * Stacked draw penalty: queueMoveDelay adds 2 for a kind-12 top card and 4 for a kind-14 top
     * card. A seat made to draw at once takes this amount plus the card's own 2 or 4.
     */
    public static int bidValue;
    
    public static Animation hintPanel;
    
    public static Animation downButton;
    
    /**
     * Sub-step of updateDealPhase: 0 shows the wheel briefly, 1 waits for the pick, 2 plays the
     * confirmation.
     */
    public static int dealState;
    
    /**
     * Frame counter for dealState 0; it is also reset to 0 whenever the pick moves to the next
     * state.
     */
    public static int dealCounter;
    
    public static Animation playButton;
    
    /**
     * Set to 20 when a color key is accepted and decremented each frame; the pick is committed
     * only once it is back at 0.
     */
    public static int countdownTicks;
    
    /**
     * Must be true for color keys to be read. It is cleared when a key starts the countdown, so a
     * second press is ignored, and set again on commit.
     */
    public static boolean dealDone;
    
    /**
     * Step of updateMeldState: 0 shows the result animation and waits for it to finish, 1 waits
     * for the confirming key.
     */
    public static int comboCount;
    
    public static boolean canCallUno;
    
    /**
     * Accumulates frameTime while dialogText is shown.
     */
    static int dialogTimer;
    
    /**
     * Frames the errorMessage has been shown; the message is cleared after 10.
     */
    static int messageTimer;
    
    /**
     * Frames the hintText has been shown; the text is cleared after 7.
     */
    static int delayTicks;
    
    /**
     * Frames the hintMessage has been shown; it is drawn only while this is below 10.
     */
    static int pendingFooterRow;
    
    static String dialogText;
    
    static String errorMessage;
    
    static String hintText;
    
    static String hintMessage;
    
    static int hintX;
    
    static int hintY;
    
    static int cursorX2;
    
    static int cursorY3;

    public static boolean inputLocked;
    
    /**
     * Set when a pass painted with a clip other than the hand, so the next hand-phase paint in
     * drawTable uses the full screen once.
     */
    static boolean cachedViewFlag;
    
    public static Animation activeMenu;
    
    public static Player activeTeam;
    
    static int[] coins2;
    
    static int[] seatFlags;
    
    static int[] seatStates;
    
    public static boolean autoPlay;
    
    public static int ownedItems;
    
    static int averageScore;
    
    static int cardCount;
    
    static int cursorRow;
    
    public static int flagState;
    
    public static int currentPageId;
    
    public static boolean hasExtraMenu;
    
    public static int currentWorld;
    
    public static Sprite[] sprites;
    
    public static boolean needsRedraw;

    /**
     * Every branch stores the card's kind and color in lastKind and cursorY2 before playCard. The
     * effect on the next seat is applied only when tryMoveTowards(currentPlayer) returns false and
     * the player still holds cards. For kinds 12 and 14, an emptied hand instead makes the next
     * seat draw at once. Kinds 0 to 9 have no effect beyond the move.
     */
    private static void applyMove(Player li, Card lj) {
        switch (lj.kind) {
            case 0 : 
            case 1 : 
            case 2 : 
            case 3 : 
            case 4 : 
            case 5 : 
            case 6 : 
            case 7 : 
            case 8 : 
            case 9 : 
                lastKind = lj.kind;
                cursorY2 = lj.color;
                li.playCard(lj);
                if (li.hand.count != 0) {
                    tryMoveTowards(currentPlayer);
                }
                return;
            // Kind 11 marks the following seat as skipped.
            case 0xb : // '\013'
                lastKind = lj.kind;
                cursorY2 = lj.color;
                li.playCard(lj);
                if(!tryMoveTowards(currentPlayer) && li.hand.count != 0){
                    players[getCurrentSeatNext()].skipped = true;
                }
                return;
            // Kind 10 flips directionClockwise. The skip that follows reads getCurrentSeatNext
            // after the flip, so it lands on the seat on the other side of the current player;
            // activeMenu then plays animation 8 once.
            case 0xa : // '\n'
                lastKind = lj.kind;
                cursorY2 = lj.color;
                li.playCard(lj);
                if(!tryMoveTowards(currentPlayer) && li.hand.count != 0){
                    directionClockwise = !directionClockwise;
                    if(hasFlagEight() || countHumanTeams() == 2)
                        players[getCurrentSeatNext()].skipped = true;
                    activeMenu.setAnimation(8, 1);
                }
                // Runs even when tryMoveTowards returned true, and uses the direction as it stands
                // after any flip.
                if(getCurrentSeatNext() == 0){
                	
                	flashing = true;
                }
                return; 
            // Kind 13 calls setPhase(4) instead of marking the next seat.
            case 0xd : // '\r'
                lastKind = lj.kind;
                cursorY2 = lj.color;
                li.playCard(lj);
                if(!tryMoveTowards(currentPlayer) && li.hand.count != 0)
                    setPhase(4);
                return; 
            // Kind 12 first clears the current seat's own drawPending. With an empty hand, the
            // next seat draws bidValue + 2 at once, e.g. 4 cards when bidValue was 2, and the
            // return skips queueMoveDelay. Otherwise the next seat is marked drawPending and the
            // penalty grows by 2 if the pile top is kind 12.
            case 0xc : // '\f'
                lastKind = lj.kind;
                cursorY2 = lj.color;
                li.playCard(lj);
                players[currentPlayer].drawPending = false;
                if(li.hand.count == 0){
                    players[getCurrentSeatNext()].drawCards(bidValue + 2);
                    players[getCurrentSeatNext()].refreshHand();
                    return; 
                } 
                else if(!tryMoveTowards(currentPlayer)) {
                    players[getCurrentSeatNext()].drawPending = true;
                    players[getCurrentSeatNext()].refreshHand();
                    queueMoveDelay(aiPlayer, false);
                }else
                if(hasFlagOne()){
                    queueMoveDelay(aiPlayer, false);
                } 
                return;
            case 0xe : // '\016'
                // first card on the pile that carries a color
                Card card;
                for(card = aiPlayer.top; card != null && card.color <= 0; card = card.next);
                // Evaluated before playCard, so the walk and the match test see the pile and hand
                // as they stood before this card. The loop passes over cards whose color is 0 or
                // below.
                li.bluffed = !li.hand.containsMatch(card.color, 0, false);
                lastKind = lj.kind;
                cursorY2 = lj.color;
                li.playCard(lj);
                
                // With an empty hand, the next seat draws bidValue + 4 at once. Otherwise the game
                // goes to phase 4 and the next seat gets drawFourPending and effect 14.
                if(li.hand.count == 0){
                    players[getCurrentSeatNext()].drawCards(bidValue + 4);
                    
                    return; 
                } 
                else if(!tryMoveTowards(currentPlayer)){
                	
                    setPhase(4);
                    players[getCurrentSeatNext()].drawFourPending = true;
                    players[getCurrentSeatNext()].showEffect(14, -1);
                } 
                else
                if(hasFlagOne()){
                	
                    queueMoveDelay(aiPlayer, false);
                }
                return; 
                
        }
    }
    
    // Adds to the pending draw penalty while the top card is of kind 12 or 14.
    private static void queueMoveDelay(CardPile lg, boolean flag){
        // An empty pile or any other top kind resets the penalty to 0, so stacking continues only
        // while the top is kind 12 or 14. For example, two kind-12 calls take bidValue from 0 to 2
        // to 4. flag raises the kind-14 step from 4 to 6; every call shown passes false.
        if(lg.top == null){
            resetDelay();
        } else
        if(lg.top.kind != 12 && lg.top.kind != 14){
            resetDelay();
        } else
        if(lg.top.kind == 12)
            bidValue += 2;
        else
        if(flag)
            bidValue += 6;
        else
            bidValue += 4;
    }

    private static void reduceDelay(int i){
        bidValue -= i;
    }
    
    private static void resetDelay(){
        bidValue = 0;
    }
    
    /**
     * Next seat after currentPlayer in the current direction, passing status-2 seats.
     */
    public static int getCurrentSeatNext(){
        return findNextSeat(currentPlayer);
    }
    
    
    // Seats whose status is 2 are passed over.
    public static int findNextSeat(int i){
        // Adding 4 before subtracting keeps the modulo non-negative: from seat 0
        // counter-clockwise, (0 + 4 - 1) % 4 = 3, and from seat 3 clockwise, (3 + 1) % 4 = 0. A
        // status-2 seat recurses one step further, so with seat 1 at status 2, clockwise from seat
        // 0 returns 2.
        int j = 0;
        if(directionClockwise)
            j = (i + 1) % 4;
        else
            j = (i + 4 - 1) % 4;
        
        if(players[j].status == 2)
        	j = findNextSeat(j);
        
        return j;
    }

    public static int getPrevSeat(){
        return findPrevSeat(currentPlayer);
    }

    /**
     * Mirror of findNextSeat: it steps against the current direction, with the same wrap and the
     * same passing of status-2 seats. For example, clockwise from seat 0 it returns 3.
     */
    private static int findPrevSeat(int i){
        int j = 0;
        if(!directionClockwise)
            j = (i + 1) % 4;
        else
        	j = (i + 4 - 1) % 4;
        
        if(players[j].status == 2)
        	j = findPrevSeat(j);
        
        return j;
    }
    
    /**
     * Moves cards from index 0 of aiPlayer into activeSlot until the chain starting at its top has
     * no second card, leaving one behind. aiPlayer.top must not be null.
     */
    public static void drainDrawPile(){
        while(aiPlayer.top.next != null)
            CardPile.moveCard(aiPlayer, 0, activeSlot, 0);
    }
    
    /**
     * Color pick, called each frame while bestScore is 4. State 0 shows the wheel. State 1 takes
     * the pick at once from a seat whose status is not 0, or from keys for a status-0 seat. State
     * 2 plays the chosen color's animation and then hands control on.
     */
    private static void updateDealPhase()
    {
        switch(dealState)
        {
        // Draws frames 1 to 4 when no color is chosen yet; otherwise draws frame 0 plus the frame
        // for the chosen color.
        case 0: // '\0'
        	if(players[currentPlayer].chosenColor == 0){
        		
        		for(int i3 = 1; i3 <= 4; i3++)
        			sprites[15].drawFrame(screenGraphics, i3, (CENTER_X + 0), (CENTER_Y + 0), 0);
        	
            }else{
            	sprites[15].drawFrame(screenGraphics, 0, CENTER_X, CENTER_Y, 0);
            	sprites[15].drawFrame(screenGraphics, 0 + players[currentPlayer].chosenColor, CENTER_X, CENTER_Y, 0);
            }
        	setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            sprites[4].setPalette(3);
            drawText(screenGraphics, 1, getText(220), 80, CENTER_X, (CENTER_Y - 7) + 0, 3);
            // The post-increment compares before adding, so the move to state 1 happens on the
            // 11th frame, after counter values 0 through 10.
            if(dealCounter++ >= 10)
            {
                dealState = 1;
                setRepaintNeeded(true);
                dealCounter = 0;
            }
            return;

        case 1: // '\001'
        	
        	// A seat whose status is not 0 picks without input: its chosenColor if set, else
        	// BaseCanvas.randomInt(1, 5). The pile top is recolored and placed again right away.
        	if(players[currentPlayer].status != 0){
        	int i1 = 0;   
        		if(players[currentPlayer].chosenColor > 0)
        		cursorY2 = players[currentPlayer].chosenColor;
        		else
        	cursorY2 = BaseCanvas.randomInt(1, 5);
        	
            aiPlayer.top.color = cursorY2;
            aiPlayer.top.place(aiPlayer.layoutIndex);
            dealState = 2;
            dealCounter = 0;
            playSound(0, 18, false);
            setRepaintNeeded(true);
            return;
            } 
            
            
            
        	// From here on the seat has status 0; the wheel and playButton show either all choices
        	// or the one already chosen.
        	if(players[currentPlayer].chosenColor == 0){
        		
        		if(hasExtraMenu){
        			
        			sprites[15].drawFrame(screenGraphics, 7, CENTER_X + 0, CENTER_Y + 0, 0);
        			
        		}else
        			
        		for(int i3 = 1; i3 <= 4; i3++){
        		sprites[15].drawFrame(screenGraphics, i3, CENTER_X, CENTER_Y + 0, 0);
        		
            	}
        		
        	playButton.setAnimation(5, -1);
        	
            }else{
            	sprites[15].drawFrame(screenGraphics, 0, CENTER_X, CENTER_Y + 0, 0);
            	playButton.setAnimation(6 + players[currentPlayer].chosenColor - 1, -1);
            }
            playButton.paint();
            playButton.update(frameTime);
            // Key pairs map to colors: 12 or 4 give 1, 14 or 2 give 2, 8 or 1 give 3, 10 or 3 give
            // 4. With hasExtraMenu only color 1 can be picked, and the other keys return at once,
            // which also skips this frame's countdown step.
            int i = BaseCanvas.readKey();
            if(dealDone){
                if(i == 8 || i == 1){	
                	
                	if(hasExtraMenu){
                		 return;
                	}else
                	players[currentPlayer].chosenColor = 3;
                    countdownTicks = 20;
                } else
                if(i == 12 || i == 4){
                      	
                    players[currentPlayer].chosenColor = 1;
                    countdownTicks = 20;
                } else
                if(i == 14 || i == 2){
                	
                	if(hasExtraMenu){
                		 return;
                	}else
                	players[currentPlayer].chosenColor = 2;
                    countdownTicks = 20;
                } else
                if(i == 10 || i == 3)
                {
                	
                	if(hasExtraMenu){
                		 return;
                	}else
                	players[currentPlayer].chosenColor = 4;
                    countdownTicks = 20;
                }
                // Only a key accepted on this frame leaves countdownTicks at exactly 20, so this
                // blocks further keys until commit.
                if(countdownTicks == 20)
                    dealDone = false;
            }
            // Tested before the decrement below. A press sets 20, which drops to 19 on that same
            // frame, reaches 0 on the 20th frame and commits on the 21st. chosenColor is copied to
            // cursorY2 and reset to 0 so the next pick starts empty.
            if(players[currentPlayer].chosenColor != 0 && countdownTicks == 0){
                dealDone = true;
                cursorY2 = players[currentPlayer].chosenColor;
                players[currentPlayer].chosenColor = 0;
                dealState = 2;

                setRepaintNeeded(true);
                dealCounter = 0;
                aiPlayer.top.color = cursorY2;
                aiPlayer.top.place(aiPlayer.layoutIndex);
                playButton.setAnimation(-1, -1);
                playSound(0, 18, false);
            }
            if(countdownTicks > 0)
                countdownTicks--;
            return;

        case 2: // '\002'
            // hintPanel is started only once, with animation cursorY2 - 1, so colors 1 to 4 use
            // animations 0 to 3.
            if(hintPanel.currentAnim < 0)
                hintPanel.setAnimation(cursorY2 - 1, 1);
            setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            hintPanel.paint();
            hintPanel.update(frameTime);
            drawText(screenGraphics, 1, getText(215), 80, CENTER_X, (CENTER_Y - 7) + 0 + 0, 3);
            // Draws text id 215 + cursorY2 under the heading, one id per color value.
            sprites[1].drawString(screenGraphics, getText(215 + cursorY2), CENTER_X, CENTER_Y + 19, 3);
            // Clearing the panel lets the next pick restart it. Play moves to phase 5 with no card
            // selected when humanCanAct, or to phase 1 otherwise.
            if(hintPanel.isFinished())
            {
                hintPanel.setAnimation(-1, -1);
                if(humanCanAct)
                {
                    players[currentPlayer].selectedIndex = -1;
                    setPhase(5);
                } else
                {
                    setPhase(1);
                }
            }
            return;
        }
    }

    /**
     * Result screen. With comboCount 0 it starts the result animation once, using sprite 33 when
     * activeTeam has status 0 and sprite 34 otherwise; keys 11 or 5 are accepted only after the
     * animation finishes. With comboCount 1 the same keys confirm the round.
     */
    private static void updateMeldState()
    {
        if(comboCount == 0)
        {
            // A currentAnim of -1 means nothing has started yet, so the clear and reload happen
            // only on the first frame of this step.
            if(actionMenu.currentAnim == -1)
            {
                Animation.clearAll();
                Animation.loadAll();
                if(activeTeam.status == 0)
                {
                    actionMenu.setSprite(sprites[33]);
                    actionMenu.setAnimation(2, 1);
                } else
                {
                    actionMenu.setSprite(sprites[34]);
                    actionMenu.setAnimation(1, 1);
                }
            }
            if((BaseCanvas.isKeyPressed(11) || BaseCanvas.isKeyPressed(5)) && actionMenu.isFinished())
            {
                if(hasExtraMenu){
               	 setCursor(6,2);
               	  return;
                }else
                comboCount = 1;
            }
        } else
        if(comboCount == 1 && (BaseCanvas.isKeyPressed(11) || BaseCanvas.isKeyPressed(5)))
        {	
            // Under hasFlag64, every seat whose coins2 entry is above averageScore gets status 2,
            // so seat walks pass it from then on; the state advances afterwards.
            if(hasFlag64())
            {
                for(int i = 0; i < 4; i++)
                    if(coins2[i] > averageScore)
                        players[i].status = 2;

                runState();
                activeTeam = null;
            } else
            if(getRoundResult() == 1 && ownedItems != 3)
                showMessageWithKey(-1, 104, 2, 9);
            else
            if(getRoundResult() == 2 && ownedItems != 3)
                showMessageWithKey(-1, 103, 2, 10);
            else
            {
                runState();
                activeTeam = null;
            }
            restartSound(0);
        }
    }

    /**
     * Returns 0, 1 or 2 by ownedItems. Modes 0 and 3 give 0 until reachedTarget, then 1 or 2
     * depending on canCallUno. Mode 1 gives 1 when leading; otherwise 0 while cursorRow + 1 <
     * cardCount and 2 after that: with cardCount 4, cursorRow 2 gives 0 and cursorRow 3 gives 2.
     * Mode 2 without hasFlag64 acts like mode 0. With it, seat 0 at status 2 gives 2, seats 1 to 3
     * all at status 2 give 1, and anything else gives 0, as does any other ownedItems value.
     */
    private static int getRoundResult()
    {
        int i = 0;
        switch(ownedItems)
        {
        case 0: // '\0'
        case 3: // '\003'
            return reachedTarget() ? canCallUno ? 1 : 2 : 0;

        case 1: // '\001'
            return isLeading() ? 1 : cursorRow + 1 < cardCount ? 0 : 2;

        case 2: // '\002'
            if(hasFlag64())
            {
                if(players[0].status == 2)
                    i = 2;
                else
                if(players[1].status == 2 && players[2].status == 2 && players[3].status == 2)
                    return 1;
            } else
            {
                return reachedTarget() ? canCallUno ? 1 : 2 : 0;
            }
            break;
        }
        return i;
    }

    private static boolean isIdle()
    {
        // True only when hintMessage, hintText and errorMessage are all unset and neither
        // drawPileButton nor downButton has an animation running.
        return hintMessage == "" && drawPileButton.currentAnim < 0 && downButton.currentAnim < 0 && hintText == "" && errorMessage == "";
    }

    /**
     * Paints overlays in a fixed order, so later ones sit on top: pile and seats, color pick,
     * timed texts, buttons, then the prompts for a status-0 seat.
     */
    private static void drawFrame()
    {
        // While in challenge mode or while any card is moving, the pile and every dirty seat are
        // repainted each frame; otherwise an inputLocked request is served once and then cleared.
        if(isChallengeMode() || Card.movingCount > 0)
        {
            setRepaintNeeded(false);
            aiPlayer.paint(graphics);
            for(int i = 0; i < 4; i++)
                if(players[i].dirty)
                    players[i].redraw();

        } else
        if(inputLocked)
        {
            inputLocked = false;
            players[currentPlayer].redraw();
            // In state 3 the seat after the current one by index, not by direction, is painted
            // too.
            if(getState() == 3)
                players[(currentPlayer + 1) % 4].paint(screenGraphics);
        }
        setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if(bestScore == 4)
            updateDealPhase();
        // Drawn for 10 frames, with palette 3 when seat 0 is current, then cleared together with
        // resetFlags.
        if(hintMessage != "")
        {
            if(currentPlayer == 0)
                sprites[4].setPalette(3);
            else
                sprites[4].setPalette(0);
            if(pendingFooterRow < 10)
                sprites[4].drawString(screenGraphics, hintMessage, cursorX2, cursorY3, 3);
            pendingFooterRow++;
            if(pendingFooterRow == 10)
            {
                hintMessage = "";
                pendingFooterRow = 0;
                resetFlags();
            }
        }
        if(drawPileButton != null && drawPileButton.currentAnim >= 0)
        {
            drawPileButton.paint();
            drawPileButton.update(frameTime);
            if(drawPileButton.isFinished())
                drawPileButton.setAnimation(-1, -1);
        }
        if(hintText != "")
        {
            sprites[4].setPalette(0);
            sprites[4].drawString(screenGraphics, hintText, hintX, hintY, 3);
            delayTicks++;
            if(delayTicks == 7)
            {
                hintText = "";
                delayTicks = 0;
            }
        }
        if(downButton.currentAnim >= 0 && bestScore != 4)
        {
            downButton.paint();
            downButton.update(frameTime);
            if(downButton.isFinished()){
            	
            	// With hasExtraMenu, a finished downButton animation also opens page 246 before
            	// being cleared.
            	if(hasExtraMenu){
           		 openPage(246);
           	  }
            	downButton.setAnimation(-1, -1);
                resetFlags();
            }
        }
        if(dialogText != "")
        {
            // Texts 213 and 214 are drawn 15 pixels lower than other dialog texts.
            if(dialogText.equals(getText(213)) || dialogText.equals(getText(214)))
                sprites[4].drawString(screenGraphics, dialogText, CENTER_X, CENTER_Y + 15, 3);
            else
                sprites[4].drawString(screenGraphics, dialogText, CENTER_X, CENTER_Y, 3);
            dialogTimer += frameTime;
        }
        if(errorMessage != "")
        {
            sprites[4].drawString(screenGraphics, errorMessage, CENTER_X, CENTER_Y, 3);
            messageTimer += 1;
            if(messageTimer == 10)
            {
                errorMessage = "";
                messageTimer = 0;
            }
        }if(players[currentPlayer].status == 0 && turnTimer <= 0){
	        if(humanCanAct && !players[currentPlayer].busy && bestScore != 4){ 	
	            // Button animation 0 plus a pointer at (207, 140) while no card is selected;
	            // animation 1 once one is.
	            if(lanes[currentPlayer].owner.selectedIndex == -1)
	            {
	                actionButtons.setAnimation(0, -1);
	                actionButtons.paint();
	                sprites[23].drawFrame(screenGraphics, 0, 207, 140, 0);
	            } 
	            else
	            {
	                actionButtons.setAnimation(1, -1);
	                actionButtons.paint();
	            }
	            actionButtons.update(frameTime);
	            needsRedraw = true;
	        }
	        // The pointer sits 20 pixels below the selected card, or at (80, 160) with nothing
	        // selected. It is hidden while any skip, draw, flash, prompt or panel is pending, when
	        // activeTeam is set, or on page 247.
	        if(bestScore == 1 && !players[currentPlayer].turnDone && !players[currentPlayer].skipped && !players[currentPlayer].drawPending && !players[currentPlayer].drawFourPending && !flashing && !awaitingInput && activePanel == null)
	        {
	        	int i1 = 0;
	        	int i2 = 0;
	            if(players[currentPlayer].selectedIndex != -1)
	            {
	            	Card lj;
	                if((lj = lanes[currentPlayer].cardAt(players[currentPlayer].selectedIndex)) != null)
	                {
	                    i1 = lj.x;
	                    i2 = lj.y + 20;
	                }
	            } else
	            {
	                i1 = 80;
	                i2 = 160;
	            }
	            if(activeTeam == null && currentPageId != 247)
	                sprites[23].drawFrame(screenGraphics, 0, i1, i2, 0);
	        }if(bestScore == 19 && awaitingInput)
	        {
	            // blinkOn decides which row gets frame 14 and the pointer: the upper row with the
	            // pointer at (optionX1 - 49, 86), or the lower row with it at (optionX2 - 49,
	            // 116). With hasExtraMenu the other row uses frame 17 instead of 16, and the
	            // labels stay in place either way.
	            if(blinkOn)
	            {
	                sprites[7].drawFrame(screenGraphics, 14, TableLayout.optionX1, 100, 0);
	                if(hasExtraMenu){
	                 	 
	                	sprites[7].drawFrame(screenGraphics, 17, TableLayout.optionX2, 130, 0);
	                	}
	                else
	                sprites[7].drawFrame(screenGraphics, 16, TableLayout.optionX2, 130, 0);
	                sprites[23].drawFrame(screenGraphics, 0, TableLayout.optionX1 - 49, 86, 0);
	            } else
	            {
	                sprites[7].drawFrame(screenGraphics, 16, TableLayout.optionX2, 100, 0);
	                sprites[7].drawFrame(screenGraphics, 14, TableLayout.optionX2, 130, 0);
	                sprites[23].drawFrame(screenGraphics, 0, TableLayout.optionX2 - 49, 116, 0);
	            }
	            sprites[1].drawString(screenGraphics, getText(209), TableLayout.optionX1, 131, 3);
	            sprites[1].drawString(screenGraphics, getText(208), TableLayout.optionX2, 101, 3);
	        }
        }
        // The same two-row layout for bestScore 6, chosen by firstOptionSelected, with texts 211
        // and 212.
        if(actionLocked && bestScore == 6){
            if(firstOptionSelected)
            {
                sprites[7].drawFrame(screenGraphics, 14, TableLayout.optionX1, 100, 0);
                sprites[7].drawFrame(screenGraphics, 16, TableLayout.optionX2, 130, 0);
                sprites[23].drawFrame(screenGraphics, 0, TableLayout.optionX1 - 49, 86, 0);
            } else
            {
                sprites[7].drawFrame(screenGraphics, 16, TableLayout.optionX2, 100, 0);
                sprites[7].drawFrame(screenGraphics, 14, TableLayout.optionX2, 130, 0);
                sprites[23].drawFrame(screenGraphics, 0, TableLayout.optionX2 - 49, 116, 0);
            }
            sprites[1].drawString(screenGraphics, getText(211), TableLayout.optionX1, 101, 3);
            sprites[1].drawString(screenGraphics, getText(212), TableLayout.optionX2, 131, 3);
        }

    }

    /**
     * Repaints only when a flag asked for it, setting a clip that covers the change before
     * drawBuffer.
     */
    private static void drawTable()
    {
        if(isChallengeMode() || inputLocked || boardDirty || awaitingInput || actionLocked)
        {	
            int i = players[currentPlayer].hand.layoutIndex;
            // boardDirty is consumed here, and the whole screen is repainted.
            if(boardDirty || isChallengeMode())
            {	
                setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                boardDirty = false;
            } else
            if((awaitingInput || actionLocked) && activePanel == null)
            {	
                // The prompt rectangle is enlarged: x and width grow by 40, y moves up by 5 and
                // height grows by 15.
                setClip(TableLayout.promptRects[0][0] + 40, TableLayout.promptRects[0][1] - 5, TableLayout.promptRects[0][2] + 40, TableLayout.promptRects[0][3] + 15);
            } else
            if(bestScore == 4)
            {
                // Clips to the seat's pick rectangle, indexed by its hand layoutIndex;
                // cachedViewFlag makes the next hand-phase paint use the full screen.
                setClip(TableLayout.pickRects[i][0] + 0, TableLayout.pickRects[i][1] - 0, TableLayout.pickRects[i][2], TableLayout.pickRects[i][3] - 0);
                cachedViewFlag = true;
            } else
            if(bestScore == 1 && (activePanel == null || !activePanel.moving) && hintMessage == "")
            {
                // After any wider paint, one full-screen pass runs before the clip narrows back to
                // the hand rectangle.
                if(cachedViewFlag)
                {
                    cachedViewFlag = false;
                    BaseCanvas.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    setRepaintNeeded(true);
                } else
                {	
                	BaseCanvas.setClip(TableLayout.handRects[i][0], TableLayout.handRects[i][1] - 0, TableLayout.handRects[i][2] + 0, TableLayout.handRects[i][3]); 	 	          
                }
            } else
            {
                // While hintMessage is showing, only the clip is set and nothing is drawn.
                if(hintMessage != "")
                {	
                    setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    return;
                }
                setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                cachedViewFlag = true;
            }
            
            
            drawBuffer(screenGraphics);
            
            if(bestScore == 1)
            {	
            	// The direction indicator is chosen again only when animation 8, started by
            	// applyMove for kind 10, is not playing or has finished. Clockwise uses animation
            	// equal to currentPlayer; counter-clockwise maps seats 0, 1, 2, 3 to 4, 7, 6, 5.
            	if((activeMenu.currentAnim == 8 && activeMenu.isFinished()) || activeMenu.currentAnim != 8){
            	
                activeMenu.sprite.setPalette(activeSeatCounter);
                
                if(directionClockwise){
                	
                switch(currentPlayer){	
                	
                case 0:
                	activeMenu.setAnimation(0, -1);
                	break;
                	
                case 1:
                	activeMenu.setAnimation(1, -1);
                	break;
                	
                case 2:
                	activeMenu.setAnimation(2, -1);
                	break;
                	
                case 3:
                	activeMenu.setAnimation(3, -1);
                	break;
                	
                default:
                	break;}
                
                }else{
                	
                    switch(currentPlayer){	
                                    	
                    case 0:
                    	activeMenu.setAnimation(4, -1);
                    	break;
                    	
                    case 1:
                    	activeMenu.setAnimation(7, -1);
                    	break;
                    	
                    case 2:
                    	activeMenu.setAnimation(6, -1);
                    	break;
                    	
                    case 3:
                    	activeMenu.setAnimation(5, -1);
                    	break;
                    	
                    default:
                    	break;}
                	
                }
                
                
                
                
            }
                activeMenu.paint();
                activeMenu.update(frameTime);
                
            }
            
                

            // Seat 0's chainCount is shown with text 347 when it is above 1, once the turn is done
            // or the hand is empty. It is not shown under autoPlay, while skipped, or when
            // bestScore is 5.
            if(currentPlayer == 0 && bestScore != 5 && players[0].chainCount > 1 && !autoPlay && !players[0].skipped && (players[0].turnDone || players[0].hand.count == 0))
            {
                String as[] = { players[0].chainCount+"" };
                String s = format(getText(347), as);
                sprites[1].drawString(screenGraphics, s, 295, 200, 24);
            }
        }
    }
    
    private static void drawBackground(int i)
    {	
    	
        // The screen is filled with 0xff0000 first, so that color shows wherever frame 0 of
        // sprites[6] does not cover or when that sprite is not loaded.
        setClip(0, 0, screenWidth(), screenHeight());
        setColor(0xff0000);
        fillRect(0, 0, screenWidth(), screenHeight());
        
        if(sprites[6] != null)
            sprites[6].drawFrame(screenGraphics, 0, 0, 0, 0);
        
        // screenId 29 adds frame 0 of sprites[88 + currentWorld]; an i of 61 adds the header.
        if(screenId == 29)
        	sprites[88 + currentWorld].drawFrame(screenGraphics, 0, 0, 0, 0);
        
        if(i == 61){
        	
    	drawHeader();
        
        }
    }
    
    private static void drawWithOverlay(int i, int j)
    {	
    	
    	drawBackground(i);
        // A j below 0 draws the background only; otherwise frame j of sprites[11] is centered and
        // its bounds are kept in costs.
        if(j >= 0)
        {
            sprites[11].drawFrame(screenGraphics, j, CENTER_X, CENTER_Y + 0, 0);
            costs = getSpriteBounds(sprites[11], j);
        }
    }

    private static void drawBlinkingText(int i, int j, int k)
    {
        // Bit 512 of the millisecond clock flips every 512 ms, so text 29 shows for about half a
        // second and then hides for the next. i is the palette, j the y position and k the anchor,
        // and palette 0 is restored after drawing.
        if((System.currentTimeMillis() & 512L) != 0L)
        {
            sprites[1].setPalette(i);
            String s = sprites[1].wrapText(getText(29), SCREEN_WIDTH - 5);
            sprites[1].drawWrapped(screenGraphics, s, CENTER_X, j, k);
            sprites[1].setPalette(0);
        }
    }

    // Returns x, y, width and height of the given frame.
    private static int[] getSpriteBounds(Sprite lc, int i)
    {
        int ai[] = new int[4];
        lc.getFrameRect(ai, i, 0, 0, 0);
        // The frame rect is read as two corners, and subtracting turns the second corner into
        // width and height: (10, 20, 50, 60) becomes (10, 20, 40, 40).
        ai[2] -= ai[0];
        ai[3] -= ai[1];
        return ai;
    }

    /**
     * Replaces only the first lowercase 'x' with s1, e.g. "x3" with "2" gives "23"; a string
     * without 'x' is returned as it is.
     */
    private static String replaceFirstX(String s, String s1)
    {
        int i = s.indexOf('x');
        if(i < 0)
            return s;
        String s2 = s.substring(0, i);
        String s3 = s.substring(i + 1);
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(s2);
        stringbuffer.append(s1);
        stringbuffer.append(s3);
        return stringbuffer.toString();
    }

}
