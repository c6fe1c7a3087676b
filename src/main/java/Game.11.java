/*
 * Keeps the game's shop and save data in static fields and moves it to and from one byte buffer,
 * saveBuffer, which is also kept in a record store. saveState packs the fields at offsets held in
 * the index fields, and loadState unpacks them in the same order. handleMenuAction chains these
 * calls with the record store to save, load or reset. handleEvent drives one screen in three
 * phases: entering rebuilds the list of visible entries, input moves a cursor over a two-column
 * grid, buys or applies entries and saves on leaving, and drawing paints tabs, grid and buttons.
 * fromCardPile holds a state per entry, mapRecord holds the entry data and mapHead holds the entry
 * shown for each category, and most input paths refresh mapHead after moving the cursor.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Game extends Viewport implements HudLayout, ScreenLayout
{
    public static int lastKeyCode;
    public static int gameState;
    /**
     * Stack of effect ids. Phase 1 pushes 12 when an action is requested, each key 19 press pops
     * the top to choose the effect to play, and phase 0 empties it before its dialog.
     */
    public static int[] actionHistory;
    public static int actionHistoryCount;
    public static boolean drawPending = false;
    public static int stateIndex;
    public static int menuIndex;
    public static int selectedIndex = -1;
    public static int previousIndex = -1;
    public static int pageIndex;
    static Controller controller;
    public static final int[] lookupTable;
    public static Graphics bufferGraphics;
    public static Image bufferImage;
    public static int backgroundIndex;
    public static int dealIndex;
    public static int elapsed;
    public static int failures;
    public static int changeCount;
    public static String loadedName;
    /**
     * Set after a purchase or a tab rebuild so that the next draw repaints the background and
     * score screen; the draw phase clears it again.
     */
    public static boolean needClear;
    public static int bounceStart;
    public static int cardSideOffset;
    int frameIndex;
    public static int eventState;
    public static int scoreValue;
    public static int playerSlot;
    public static int recordByte20;
    public static boolean bonusReady;
    public static boolean hasPlayed;
    public static boolean menuEventPending;
    static boolean swipePending;
    /**
     * Four ints saved at l2sdMapBuf. Entry 0 is the balance that buying checks and lowers, and
     * reset sets it to 500.
     */
    static int[] pCardNum;
    public static int bannerTimer;
    static int initStep;
    static int hKeyBuffer2;
    public static int layoutIndex;
    static int flagsIndex;
    public static int selectionIndex;
    public static int gridIndex;
    public static int visibleCount;
    public static boolean idlePending;
    /**
     * Indices of flag bytes that are read and written only through getState and setState, directly
     * in saveBuffer.
     */
    public static int dealerFlagIndex;
    public static int discardFlagIndex;
    public static int drawFlagIndex;
    public static int playFlagIndex;
    public static int extraFlagIndex;
    /**
     * From here through recordSize these hold byte offsets into saveBuffer. saveState and
     * loadState place each value at its offset: ints take four bytes and names seven, so the
     * offsets need that much room between them.
     */
    public static int recordStart;
    public static int titleStart;
    public static int playStart;
    public static int bannerTimerIndex;
    public static int recordEnd;
    public static int fpStart;
    public static int bannerTimerStart;
    public static int hKeyBufferIndex;
    public static int t2CurIndex;
    public static int t2MaxIndex;
    public static int l2sdMapBuf;
    public static int faceUpStart;
    public static int tcRecordEnd;
    public static int recordHpEnd;
    public static int tmpCurHpIndex;
    public static int sCurHpMaxIndex;
    public static int bAttackableIndex;
    public static int tBonusIndex;
    public static int tRelifeTimerIndex;
    public static int cardSelectTypeIndex;
    public static int bOpenNextMapIndex;
    /**
     * Number of bytes, counted from the start of saveBuffer, that go into the record store.
     */
    public static int recordSize;
    static byte[] saveBuffer;
    static byte saveSlot;
    static int bannerLayer;
    static boolean bonusUnlocked;
    /**
     * Tab shown, 0 to 4. cardIndexFor and key 6 map it to categories 0, 1, 2, 3 to 6, and 7.
     */
    public static int t2Cur;
    /**
     * Category the cursor is on, 0 to 7; it is the first index into fromCardPile, mapRecord and
     * mapHead[0].
     */
    public static int t2Max;
    /**
     * Scroll offset into the visible list, moved in steps of 3 and clamped to 0 through
     * forEachVisible - t2MaxCur.
     */
    public static int curDiscardX;
    /**
     * Cursor position in visibleIndices. Even positions are the left column of the two-column grid
     * and odd positions are the right column.
     */
    public static int maxDiscardX;
    /**
     * Number of filled positions in visibleIndices, as returned by collectVisibleStages.
     */
    public static int forEachVisible;
    public static int t2MaxCur;
    /**
     * 1 while the cursor is in the grid, 0 after moving left out of it; most input keys act only
     * when it is 1.
     */
    public static int s2MapIndex;
    /**
     * On tab 3, positions below cardMapBuf[3] belong to category 3, positions below cardMapBuf[4]
     * to category 4, and so on up to category 6.
     */
    public static byte[] cardMapBuf;
    /**
     * Entry data per category. Columns 0 and 1 are copied into mapHead, and column 2 is matched
     * against cBoxColor, where a value of 2 matches any cBoxColor. Column 3 is the price and
     * column 4 marks an entry as unlocked at start.
     */
    static int[][][] mapRecord;
    /**
     * State of each entry, with the same shape as mapRecord; initCardFlags sets the values.
     */
    static byte[][] fromCardPile;
    /**
     * Pairs per slot and category. Slot 0 is the player's current choice and slots 1 to 3 are
     * filled by loadLayout.
     */
    static int[][][] mapHead;
    /**
     * Compared with mapRecord column 2 to filter entries; a value of 1 moves the highlight to the
     * lower button when drawing.
     */
    static int cBoxColor;
    /**
     * Maps a grid position to an entry index within category t2Max.
     */
    static int[] visibleIndices;
    public static boolean exitRequested2;
    public static int currentLayer;
    static int[][] mapRecordInit;
    static int[][][] mapRecordGlobid;
    /**
     * 6 by 5 ints, saved as 120 bytes.
     */
    static int[][] cardSelectType;
    public static boolean isAutoTurn;
    public static boolean savedState;
    static int attackFlag;
    static String deckChecksum;
    public static String[] playerNames;
    static final int[] paletteAh;
    public static boolean actionRequested;
    public static Sprite[] sprites;
    public static boolean dirty;

    /**
     * Sets default values and writes them into saveBuffer with saveState, then sets flag bytes
     * directly in the buffer. The selection table is zeroed only after the snapshot, so the buffer
     * keeps the earlier values until the next saveState; action 2 of handleMenuAction performs
     * that right after.
     */
    private static final void reset(int mode)
    {
        bounceStart = 1;
        cardSideOffset = 0;
        bannerLayer = 0;
        recordByte20 = 0;
        bannerTimer = 0;
        hKeyBuffer2 = 0;
        playerSlot = 0;
        bonusUnlocked = true;
        elapsed = 0;
        failures = 0;
        changeCount = 0;
        stateInit();
        setDealMode(1);
        pCardNum[0] = 500;
        playerNames[0] = "PLAYER";
        deckChecksum = "uno";
        currentLayer = 0;
        cBoxColor = 0;
        saveState(saveBuffer);
        setDealMode(0);
        // These flags live only in the buffer, at indices saveState never names, so their values
        // are whatever the buffer holds; they return from the record store with the rest of it.
        setState(dealerFlagIndex, 1);
        setState(discardFlagIndex, 1);
        setState(drawFlagIndex, 0);
        setState(playFlagIndex, 0);
        setState(extraFlagIndex, 0);

        for (int row = 0; row < 6; ++row)
        {
            for (int column = 0; column < 5; ++column)
            {
                cardSelectType[row][column] = 0;
            }
        }
    }

    /**
     * Bytes are signed, so a stored value above 127 reads back negative. The callers here only use
     * 0 and 1.
     */
    private static int getState(int index)
    {
        return saveBuffer[index];
    }

    /**
     * Keeps only the low 8 bits of value.
     */
    private static void setState(int index, int value)
    {
        saveBuffer[index] = (byte)value;
    }

    /**
     * Packs the fields into buffer at the offsets held in the index fields; base is always 0, so
     * the offsets are absolute. One-byte fields are cast, so values outside -128 to 127 wrap. Ints
     * are big-endian via writeInt, and strings take 7 bytes via writeString.
     */
    private static void saveState(byte[] buffer)
    {
        int base = 0;
        buffer[recordStart + base] = (byte)bounceStart;
        writeInt(buffer, titleStart + base, cardSideOffset);
        buffer[playStart + base] = (byte)(bonusReady ? 1 : 0);
        buffer[bannerTimerIndex + base] = (byte)(hasPlayed ? 1 : 0);

        // The name is written only when loadedName is null, so otherwise the bytes at recordEnd
        // keep what the buffer already holds. A null first name falls back to PLAYER.
        if (loadedName == null) 
        {
            if (playerNames[0] == null) 
            {
                writeString(buffer, recordEnd + base, "PLAYER", 7);
            } 
            else 
            {
                writeString(buffer, recordEnd + base, playerNames[0], 7);
            }
        }

        // deckChecksum has to be non-null, because writeString calls text.length() on it.
        writeString(buffer, fpStart + base, deckChecksum, 7);
        buffer[bannerTimerStart + base] = (byte)bannerLayer;
        buffer[hKeyBufferIndex + base] = (byte)recordByte20;
        buffer[t2CurIndex + base] = (byte)bannerTimer;
        buffer[t2MaxIndex + base] = (byte)hKeyBuffer2;

        int numPos = l2sdMapBuf + base;

        for (int i = 0; i < 4; ++i) 
        {
            writeInt(buffer, numPos, pCardNum[i]);
            numPos += 4;
        }

        // Piles 0 to 7 are stored back to back with no length prefix, so the byte count depends on
        // each row length of fromCardPile. loadState needs arrays of the same lengths to read the
        // block in place.
        int flagPos = faceUpStart + base;

        for (int pile = 0; pile < 8; ++pile)
        {
            for (int card = 0; card < fromCardPile[pile].length; ++card)
            {
                buffer[flagPos++] = fromCardPile[pile][card];
            }
        }

        // 30 ints, 120 bytes, stored row by row.
        int selectPos = tcRecordEnd + base;

        for (int row = 0; row < 6; ++row)
        {
            for (int column = 0; column < 5; ++column)
            {
                writeInt(buffer, selectPos, cardSelectType[row][column]);
                selectPos += 4;
            }
        }

        writeInt(buffer, recordHpEnd + base, currentLayer);
        buffer[tmpCurHpIndex + base] = (byte)cBoxColor;
        buffer[sCurHpMaxIndex + base] = (byte)playerSlot;
        buffer[bAttackableIndex + base] = (byte)(bonusUnlocked ? 1 : 0);
        writeInt(buffer, tBonusIndex + base, elapsed);
        writeInt(buffer, tRelifeTimerIndex + base, failures);
        buffer[cardSelectTypeIndex + base] = (byte)(isAutoTurn ? 1 : 0);
        buffer[bOpenNextMapIndex + base] = (byte)(savedState ? 1 : 0);
    }

    /**
     * Reverses saveState field by field at the same offsets, and one-byte values are
     * sign-extended. Booleans differ: bonusReady, hasPlayed and bonusUnlocked are true only for
     * byte 1, while isAutoTurn and savedState are true for any nonzero byte.
     */
    private static void loadState(byte[] buffer)
    {
        int base = 0;
        bounceStart = buffer[recordStart + base];
        cardSideOffset = readInt(buffer, titleStart + base);
        bonusReady = buffer[playStart + base] == 1;
        hasPlayed = buffer[bannerTimerIndex + base] == 1;

        if (loadedName == null) 
        {
            // Example: PLAYER is saved as six characters plus one zero byte. That byte reads back
            // as a space and trim removes it.
            playerNames[0] = readString(buffer, recordEnd + base, 7);
            playerNames[0] = playerNames[0].trim();
        }

        deckChecksum = readString(buffer, fpStart + base, 7);
        deckChecksum = deckChecksum.trim();
        bannerLayer = buffer[bannerTimerStart + base];
        recordByte20 = buffer[hKeyBufferIndex + base];
        bannerTimer = buffer[t2CurIndex + base];
        hKeyBuffer2 = buffer[t2MaxIndex + base];

        int numPos = l2sdMapBuf + base;

        for (int i = 0; i < 4; ++i)
        {
            pCardNum[i] = readInt(buffer, numPos);
            numPos += 4;
        }

        int flagPos = faceUpStart + base;

        // Walks the flat block using the current row lengths of fromCardPile, so those arrays must
        // already exist, as initCardFlags builds them.
        for (int pile = 0; pile < 8; ++pile) 
        {
            for (int card = 0; card < fromCardPile[pile].length; ++card)
            {
                fromCardPile[pile][card] = buffer[flagPos++];
            }
        }

        int selectPos = tcRecordEnd + base;

        for (int row = 0; row < 6; ++row) 
        {
            for (int column = 0; column < 5; ++column) 
            {
                cardSelectType[row][column] = readInt(buffer, selectPos);
                selectPos += 4;
            }
        }

        currentLayer = readInt(buffer, recordHpEnd + base);
        cBoxColor = buffer[tmpCurHpIndex + base];
        playerSlot = buffer[sCurHpMaxIndex + base];
        bonusUnlocked = buffer[bAttackableIndex + base] == 1;
        elapsed = readInt(buffer, tBonusIndex + base);
        failures = readInt(buffer, tRelifeTimerIndex + base);
        isAutoTurn = buffer[cardSelectTypeIndex + base] != 0;
        savedState = buffer[bOpenNextMapIndex + base] != 0;
    }

    // action 0: save, 1: load, 2: reset and save
    public static void handleMenuAction(int action, int slot, boolean persist)
    {
        // Saving first snapshots the fields into saveBuffer; the buffer is written to the record
        // store only when persist is true.
        if (action == 0) 
        {
            saveState(saveBuffer);

            if (persist) 
            {
                saveToRecordStore(true);
            }
        } 
        else if (action == 1) 
        {
            // With persist, saveToRecordStore(false) replaces saveBuffer with record 1 before
            // unpacking. Without persist, the fields come back from whatever the buffer last held.
            if (persist) 
            {
                saveToRecordStore(false);
            }

            loadState(saveBuffer);
        } 
        else if (action == 2) 
        {
            // Resets the fields, rebuilds entry states from mapRecord, picks each category's shown
            // entry and clears achievements. It then saves with persist, so the stored record
            // holds the fresh state.
            reset(0);
            initCardFlags();
            updateCardSelection();
            clearAchievements();
            handleMenuAction(0, 0, true);
        }
    }

    private static void writeByte(byte[] buffer, int offset, byte value)
    {
        buffer[offset] = (byte)(value & 255);
    }

    /**
     * Big-endian: offset holds the highest byte. Example: bytes 0, 0, 1, -12 give 0x000001F4,
     * which is 500; masking with 255 stops the sign of -12 from spreading into the result.
     */
    private static int readInt(byte[] buffer, int offset)
    {
        return buffer[offset + 3] & 255 | (buffer[offset + 2] & 255) << 8 | (buffer[offset + 1] & 255) << 16 | (buffer[offset] & 255) << 24;
    }

    /**
     * Inverse of readInt: 500 is stored as 0, 0, 1, -12, where the last byte is 0xF4 as a signed
     * byte.
     */
    private static void writeInt(byte[] buffer, int offset, int value)
    {
        buffer[offset + 3] = (byte)(value & 255);
        buffer[offset + 2] = (byte)(value >> 8 & 255);
        buffer[offset + 1] = (byte)(value >> 16 & 255);
        buffer[offset] = (byte)(value >> 24 & 255);
    }

    // Characters are stored shifted down by 32, so zero padding reads back as spaces.
    private static String readString(byte[] buffer, int offset, int length)
    {
        String text = "";

        // The loop header steps offset while the body steps i, so exactly length bytes are read,
        // one character each.
        for (int i = 0; i < length; ++offset) 
        {
            text = new StringBuffer().append(text).append((char)(buffer[offset] + 32)).toString();
            ++i;
        }

        return text;
    }

    /**
     * Writes exactly length bytes: each character minus 32, then zero bytes once the text runs
     * out. Longer text is cut to length, so only the first 7 characters of a name survive a save.
     */
    private static void writeString(byte[] buffer, int offset, String text, int length)
    {
        for (int i = 0; i < length; ++offset) 
        {
            if (i >= text.length()) 
            {
                writeByte(buffer, offset, (byte)0);
            } 
            else 
            {
                writeByte(buffer, offset, (byte)(text.charAt(i) - 32));
            }

            ++i;
        }
    }

    /**
     * Moves saveBuffer to or from record 1 of the store, which is created if absent. With write
     * true it stores the buffer; with write false it replaces saveBuffer with the stored record.
     * On an empty store it adds one record either way, and for a read it calls reset first so that
     * both the new record and the fields hold defaults. Any exception ends the call quietly.
     */
    private static void saveToRecordStore(boolean write)
    {
        Object pending = null;

        try
        {
            RecordStore store;

            // Record ids start at 1 in a fresh store, so the first addRecord creates the record
            // that the other branches overwrite and read.
            if ((store = RecordStore.openRecordStore("UNO", true)).getNumRecords() <= 0) 
            {
                if (!write) 
                {
                    reset(0);
                }

                // Only recordSize bytes from the start of the buffer are stored.
                store.addRecord(saveBuffer, 0, recordSize);
            } 
            else if (write) 
            {
                store.setRecord(1, saveBuffer, 0, recordSize);
            } 
            else 
            {
                // saveBuffer becomes the returned array, so from then on its length is the length
                // of the stored record.
                saveBuffer = store.getRecord(1);
            }

            store.closeRecordStore();
        } 
        catch (Exception e) 
        {
            return;
        }
    }

    // phase 0: enter the screen, 1: handle input, 2: draw
    private void handleEvent(int phase) throws Exception
    {
        // On entry, unless lastKeyCode is 35, the view returns to tab 0 with the cursor in the
        // grid at position 0, and the visible list is rebuilt for category 0.
        if (phase == 0) 
        {
            dirty = true;

            if (lastKeyCode == 35) 
            {
                setSoftKeys(15, -1);
            } 
            else 
            {
                t2Cur = 0;
                s2MapIndex = 1;
                clearVisibleIndices();
                forEachVisible = collectVisibleStages(cBoxColor, 0, 0);
                curDiscardX = 0;
                maxDiscardX = 0;
                t2Max = 0;
                setSoftKeys(15, -1);

                // The dialog appears on entry only while the discard flag is still 1. Key 19
                // clears that flag once the action history is empty, so later entries skip the
                // dialog.
                if (getState(discardFlagIndex) == 1 && lastKeyCode == 37) 
                {
                    actionHistoryCount = 0;
                    showDialog(-1, 239, 1, 0);
                }
            }
        }

        if (phase == 1) 
        {
            // The three sources are combined with bitwise OR, so the key equals one source's code
            // only when the others return 0; two nonzero codes at once would mix their bits.
            int key = idleAction() | hasPendingMenuEvent() | handleSwipe();

            if (actionRequested) 
            {
                playSound(0, 4, false);
                actionRequested = false;
                // Records effect 12 so that a later key 19 pops and plays it.
                actionHistory[actionHistoryCount++] = 12;
                playEffect(39);
                clearPendingInput();
            }

            // Keys 10 and 3 survive only when isPointInside(paletteAh) is true, and they become 4;
            // keys 12 and 4 likewise become 3. Example: key 10 inside the area turns into 4 and is
            // handled below as paging forward, while key 12 inside becomes 3 and pages back.
            // Outside the area either key becomes 0 and does nothing.
            if (key != 10 && key != 3) 
            {
                if (key == 12 || key == 4) 
                {
                    key = 0;

                    if (isPointInside(paletteAh)) 
                    {
                        key = 3;
                    }
                }
            } 
            else 
            {
                key = 0;

                if (isPointInside(paletteAh)) 
                {
                    key = 4;
                }
            }

            if (key != 0) 
            {
                dirty = true;
            }

            if (exitRequested2) 
            {
                return;
            }

            // Confirms the entry under the cursor. An entry in state 3 is bought if pCardNum[0]
            // covers its price in column 3, and an entry in state 2 is applied for free. An entry
            // already in state 1 only plays the refusal sound. Example: with a balance of 500 and
            // a price of 300, the balance drops to 200.
            if (key == 5 || key == 11) 
            {
                if (s2MapIndex == 1) 
                {
                    if (fromCardPile[t2Max][visibleIndices[maxDiscardX]] == 3 && pCardNum[0] >= mapRecord[t2Max][visibleIndices[maxDiscardX]][3] ||
                            fromCardPile[t2Max][visibleIndices[maxDiscardX]] == 2) 
                    {
                        mapHead[0][t2Max][0] = mapRecord[t2Max][visibleIndices[maxDiscardX]][0];
                        mapHead[0][t2Max][1] = mapRecord[t2Max][visibleIndices[maxDiscardX]][1];

                        if (fromCardPile[t2Max][visibleIndices[maxDiscardX]] == 3) 
                        {
                            pCardNum[0] -= mapRecord[t2Max][visibleIndices[maxDiscardX]][3];

                            // Buying in categories 2, 3 and 7 also checks achievements 22, 23 and
                            // 24.
                            switch (t2Max) 
                            {
                                case 2:
                                    checkAchievement(22, -1);
                                    break;
                                case 3:
                                    checkAchievement(23, -1);
                                    break;
                                case 7:
                                    checkAchievement(24, -1);
                                    break;
                                default:
                                    break;
                            }
                        }

                        // needClear makes the next draw repaint the background and the score
                        // screen.
                        selectStage(t2Max, visibleIndices[maxDiscardX]);
                        changeCount++;
                        setSoftKeys(15, -1);
                        dirty = true;

                        if (attackFlag > 0) 
                        {
                            playEffect(35);
                        }

                        playSound(0, 19, false);
                        needClear = true;
                    } 
                    else if (fromCardPile[t2Max][visibleIndices[maxDiscardX]] == 3 && pCardNum[0] < mapRecord[t2Max][visibleIndices[maxDiscardX]][3]) 
                    {
                        playSound(0, 9, false);
                        showDialog(-1, 249, 1, 0);
                    } 
                    else 
                    {
                        playSound(0, 9, false);
                    }
                }
            } 
            else if (key == 10 || key == 3) 
            {
                // Reached only by the remapped 3, that is keys 12 or 4 inside paletteAh. Pages the
                // scroll offset back by 3, not below 0. The cursor position itself is unchanged,
                // but the category and shown entry are recomputed for it.
                if (s2MapIndex == 1 && maxDiscardX >= 0) 
                {
                    curDiscardX -= 3;

                    if (curDiscardX < 0) 
                    {
                        curDiscardX = 0;
                    }

                    if (maxDiscardX < 0) 
                    {
                        maxDiscardX = 0;
                    }

                    // cardIndexFor must run before the mapHead writes. On tab 3 the category
                    // depends on maxDiscardX, and a changed category first restores the old
                    // category's shown entry.
                    t2Max = cardIndexFor(t2Cur);
                    mapHead[0][t2Max][0] = mapRecord[t2Max][visibleIndices[maxDiscardX]][0];
                    mapHead[0][t2Max][1] = mapRecord[t2Max][visibleIndices[maxDiscardX]][1];

                    if (fromCardPile[t2Max][visibleIndices[maxDiscardX]] == 1) 
                    {
                    }

                    setSoftKeys(15, -1);
                    dirty = true;
                }
            } 
            else if (key == 12 || key == 4) 
            {
                // Reached by the remapped 4 from keys 10 or 3. Pages forward by 3, clamped at
                // forEachVisible - t2MaxCur. Example: 10 visible entries and a t2MaxCur of 6 give
                // a limit of 4, so an offset of 3 goes to 4 rather than 6.
                if (s2MapIndex == 1 && maxDiscardX <= forEachVisible - 1) 
                {
                    curDiscardX += 3;

                    if (curDiscardX > forEachVisible - t2MaxCur) 
                    {
                        curDiscardX = forEachVisible - t2MaxCur;
                    }

                    if (maxDiscardX > forEachVisible) 
                    {
                        maxDiscardX = forEachVisible;
                    }

                    t2Max = cardIndexFor(t2Cur);
                    mapHead[0][t2Max][0] = mapRecord[t2Max][visibleIndices[maxDiscardX]][0];
                    mapHead[0][t2Max][1] = mapRecord[t2Max][visibleIndices[maxDiscardX]][1];

                    if (fromCardPile[t2Max][visibleIndices[maxDiscardX]] == 1) 
                    {
                    }

                    setSoftKeys(15, -1);
                    dirty = true;
                }
            } 
            else if (key == 8 || key == 1) 
            {
                // Left: in the right column the cursor steps to its left neighbour, for example
                // from position 3 to 2. In the left column it leaves the grid by setting
                // s2MapIndex to 0 and keeps its position.
                if (s2MapIndex == 1) 
                {
                    if (maxDiscardX % 2 != 0) 
                    {
                        maxDiscardX--;
                        t2Max = cardIndexFor(t2Cur);
                        mapHead[0][t2Max][0] = mapRecord[t2Max][visibleIndices[maxDiscardX]][0];
                        mapHead[0][t2Max][1] = mapRecord[t2Max][visibleIndices[maxDiscardX]][1];

                        if (fromCardPile[t2Max][visibleIndices[maxDiscardX]] == 1) 
                        {
                            setSoftKeys(15, -1);
                        } 
                        else 
                        {
                            setSoftKeys(15, -1);
                        }
                    } 
                    else 
                    {
                        s2MapIndex = 0;
                        setSoftKeys(15, -1);
                    }

                    dirty = true;
                }
            } 
            else if (key == 14 || key == 2) 
            {
                // Right: inside the grid the cursor steps from an even position to the next odd
                // one only if that position exists, so with 5 entries position 4 stays put.
                // Outside the grid it returns focus, resets the scroll and restores each
                // category's shown entry from the states.
                if (s2MapIndex == 1) 
                {
                    if (maxDiscardX % 2 == 0 && maxDiscardX < forEachVisible - 1) 
                    {
                        maxDiscardX++;
                        t2Max = cardIndexFor(t2Cur);
                        mapHead[0][t2Max][0] = mapRecord[t2Max][visibleIndices[maxDiscardX]][0];
                        mapHead[0][t2Max][1] = mapRecord[t2Max][visibleIndices[maxDiscardX]][1];

                        if (fromCardPile[t2Max][visibleIndices[maxDiscardX]] == 1) 
                        {
                        }

                        setSoftKeys(15, -1);
                        dirty = true;
                    }
                } 
                else 
                {
                    s2MapIndex = 1;
                    curDiscardX = 0;
                    updateCardSelection();
                    t2Max = cardIndexFor(t2Cur);

                    if (fromCardPile[t2Max][visibleIndices[maxDiscardX]] == 1) 
                    {
                    }

                    setSoftKeys(15, -1);
                    dirty = true;
                }
            } 
            else if (key == 6) 
            {
                // Rebuilds the list for the current tab with the cursor at position 0. Tabs 0 to 2
                // and tab 4 cover one category each, and tab 3 covers categories 3 to 6. t2Max is
                // computed before the rebuild, from position 0.
                maxDiscardX = 0;
                curDiscardX = 0;
                updateCardSelection();
                changeCount++;
                t2Max = cardIndexFor(t2Cur);
                clearVisibleIndices();

                switch (t2Cur) 
                {
                    case 0:
                        forEachVisible = collectVisibleStages(cBoxColor, 0, 0);
                        break;
                    case 1:
                        forEachVisible = collectVisibleStages(cBoxColor, 1, 1);
                        break;
                    case 2:
                        forEachVisible = collectVisibleStages(cBoxColor, 2, 2);
                        break;
                    case 3:
                        forEachVisible = collectVisibleStages(cBoxColor, 3, 6);
                        break;
                    case 4:
                        forEachVisible = collectVisibleStages(cBoxColor, 7, 7);
                        break;
                    default:
                        break;
                }

                if (s2MapIndex == 1) 
                {
                    // The first visible entry is shown only if its column 2 matches cBoxColor or
                    // holds 2.
                    if (cBoxColor == mapRecord[t2Max][visibleIndices[maxDiscardX]][2] || mapRecord[t2Max][visibleIndices[maxDiscardX]][2] == 2) 
                    {
                        mapHead[0][t2Max][0] = mapRecord[t2Max][visibleIndices[maxDiscardX]][0];
                        mapHead[0][t2Max][1] = mapRecord[t2Max][visibleIndices[maxDiscardX]][1];
                    }

                    if (fromCardPile[t2Max][visibleIndices[maxDiscardX]] == 1) 
                    {
                    }

                    setSoftKeys(15, -1);
                }

                dirty = true;
                needClear = true;
            } 
            else if (key == 19) 
            {
                // Leaving the screen: the current category's shown entry goes back to its selected
                // one, an effect is chosen by popping actionHistory, and the state is saved and
                // persisted.
                for (int card = 0; card < fromCardPile[t2Max].length; ++card) 
                {
                    if (fromCardPile[t2Max][card] == 1 && (mapRecord[t2Max][card][2] == cBoxColor || mapRecord[t2Max][card][2] == 2)) 
                    {
                        mapHead[0][t2Max][0] = mapRecord[t2Max][card][0];
                        mapHead[0][t2Max][1] = mapRecord[t2Max][card][1];
                        break;
                    }
                }

                // While the discard flag is set, an empty history clears the flag and plays effect
                // 28 once. After that, an empty history plays effect 6.
                if (getState(discardFlagIndex) == 1) 
                {
                    if (actionHistoryCount == 0) 
                    {
                        setState(discardFlagIndex, 0);
                        playEffect(28);
                    } 
                    else 
                    {
                        playEffect(actionHistory[--actionHistoryCount]);
                    }
                } 
                else if (actionHistoryCount == 0) 
                {
                    playEffect(6);
                } 
                else 
                {
                    playEffect(actionHistory[--actionHistoryCount]);
                }

                handleMenuAction(0, saveSlot, true);
            }
        }

        if (phase == 2) 
        {
            // The draw is skipped while exitRequested2 is set or canDraw fails.
            if (exitRequested2) 
            {
                return;
            }

            if (canDraw()) 
            {
                // A full repaint with background and score screen happens only after needClear;
                // otherwise only frame 5 of sprite 12 is drawn there.
                if (needClear) 
                {
                    drawBackground(254);
                    sprites[12].drawFrame(Viewport.viewGraphics, 4, -1, 14, 0);
                    drawScoreScreen();
                } 
                else 
                {
                    sprites[12].drawFrame(Viewport.viewGraphics, 5, -1, 14, 0);
                }

                // Five tabs 63 pixels apart, at x 174, 237, 300, 363 and 426. The current tab gets
                // frame 27 and the others frame 26, each with icon frame 8 plus the tab number.
                int tabX = 174;

                for (int tab = 0; tab < 5; ++tab) 
                {
                    if (t2Cur == tab) 
                    {
                        sprites[8].drawFrame(Viewport.viewGraphics, 27, tabX, 66, 0);
                    } 
                    else 
                    {
                        sprites[8].drawFrame(Viewport.viewGraphics, 26, tabX, 66, 0);
                    }

                    sprites[47].drawFrame(Viewport.viewGraphics, 8 + tab, tabX, 66, 0);
                    tabX += 63;
                }

                drawStageGrid();
                sprites[47].drawFrame(Viewport.viewGraphics, 0, 68, 97, 0);
                drawCard(Viewport.viewGraphics, 0, 76, 105);
                sprites[8].drawFrame(Viewport.viewGraphics, 23, MenuLayout.centerButtonX, 177, 0);
                sprites[8].drawFrame(Viewport.viewGraphics, 23, MenuLayout.centerButtonX, 222, 0);

                // Two buttons sit at y 177 and 222. Frame 25 marks the lower one when cBoxColor is
                // 1 and the upper one otherwise.
                if (cBoxColor == 1) 
                {
                    sprites[8].drawFrame(Viewport.viewGraphics, 25, MenuLayout.centerButtonX, 222, 0);
                    sprites[47].drawFrame(Viewport.viewGraphics, 3, MenuLayout.centerButtonX, 222, 0);
                    sprites[47].drawFrame(Viewport.viewGraphics, 2, MenuLayout.centerButtonX, 177, 0);
                } 
                else 
                {
                    sprites[8].drawFrame(Viewport.viewGraphics, 25, MenuLayout.centerButtonX, 177, 0);
                    sprites[47].drawFrame(Viewport.viewGraphics, 2, MenuLayout.centerButtonX, 177, 0);
                    sprites[47].drawFrame(Viewport.viewGraphics, 3, MenuLayout.centerButtonX, 222, 0);
                }

                if (needClear) 
                {
                    sprites[2].drawLabel(getText(313), 460);
                }

                // Cleared after drawing, so the full repaint happens once per change.
                needClear = false;
            }
        }
    }

    // Maps a tab to its card category; category 3 spans several sub-lists split by cardMapBuf.
    private static int cardIndexFor(int cardColor)
    {
        int category = 0;

        switch (cardColor) 
        {
            case 0:
                category = 0;
                break;
            case 1:
                category = 1;
                break;
            case 2:
                category = 2;
                break;
            case 3:
                // The bounds are cumulative positions. Example: with cardMapBuf[3] at 4 and
                // cardMapBuf[4] at 7, position 5 maps to category 4. A position at or past
                // cardMapBuf[6] leaves category at 0.
                if (maxDiscardX < cardMapBuf[3]) 
                {
                    category = 3;
                } 
                else if (maxDiscardX < cardMapBuf[4]) 
                {
                    category = 4;
                } 
                else if (maxDiscardX < cardMapBuf[5]) 
                {
                    category = 5;
                } 
                else if (maxDiscardX < cardMapBuf[6]) 
                {
                    category = 6;
                }
                break;
            case 4:
                category = 7;
                break;
            default:
                break;
        }

        // Before t2Max moves to another category, the old category's shown entry is set back to
        // its first state-1 entry of matching colour, so a preview does not stick. t2Max itself is
        // not changed here; callers assign the result.
        if (category != t2Max) 
        {
            for (int card = 0; card < fromCardPile[t2Max].length; ++card) 
            {
                if (fromCardPile[t2Max][card] == 1 && (mapRecord[t2Max][card][2] == cBoxColor || mapRecord[t2Max][card][2] == 2)) 
                {
                    mapHead[0][t2Max][0] = mapRecord[t2Max][card][0];
                    mapHead[0][t2Max][1] = mapRecord[t2Max][card][1];
                    return category;
                }
            }

            return category;
        }

        return category;
    }

    /**
     * Chooses one row of mapRecordGlobid at random and fills slots 1 to 3 from its columns 2, 3
     * and 4, each an index into mapRecordInit.
     */
    private static void pickRandomLayout()
    {
        int group = Viewport.randomRange(0, 6);
        int variant = Viewport.randomRange(0, 4);
        loadLayout(1, mapRecordGlobid[group][variant][2]);
        loadLayout(2, mapRecordGlobid[group][variant][3]);
        loadLayout(3, mapRecordGlobid[group][variant][4]);
    }

    /**
     * Sets the slot's name from text 324 plus column 0 of the mapRecordInit row, and fills
     * mapHead[slot] categories 0 to 6 from fixed column pairs. Category 4 is zeroed and category 7
     * is left as it was.
     */
    private static void loadLayout(int slot, int entry)
    {
        int nameIndex = mapRecordInit[entry][0];
        playerNames[slot] = getText(324 + nameIndex);
        mapHead[slot][0][0] = mapRecordInit[entry][37];
        mapHead[slot][0][1] = mapRecordInit[entry][38];
        mapHead[slot][1][0] = mapRecordInit[entry][35];
        mapHead[slot][1][1] = mapRecordInit[entry][36];
        mapHead[slot][2][0] = mapRecordInit[entry][25];
        mapHead[slot][2][1] = mapRecordInit[entry][26];
        mapHead[slot][3][0] = mapRecordInit[entry][11];
        mapHead[slot][3][1] = mapRecordInit[entry][12];
        mapHead[slot][4][0] = 0;
        mapHead[slot][4][1] = 0;
        mapHead[slot][5][0] = mapRecordInit[entry][7];
        mapHead[slot][5][1] = mapRecordInit[entry][8];
        mapHead[slot][6][0] = mapRecordInit[entry][9];
        mapHead[slot][6][1] = mapRecordInit[entry][10];
    }

    // Flag values: 1 = selectable, 2 = unlocked, 3 = must be bought.
    private static void initCardFlags()
    {
        // The arrays are rebuilt to match mapRecord row lengths, and saved state blocks follow
        // those lengths.
        fromCardPile = new byte[mapRecord.length][];

        for (int pile = 0; pile < mapRecord.length; ++pile)
        {
            fromCardPile[pile] = new byte[mapRecord[pile].length];
        }

        // Only the first 8 categories get states; any further rows stay at 0.
        for (int pile = 0; pile < 8; ++pile) 
        {
            int firstFound = 0;

            for (int card = 0; card < fromCardPile[pile].length; ++card) 
            {
                // Entry 0 is always selectable. Among unlocked entries, the first whose column 2
                // is 1 is also made selectable, so a category can start with two state-1 entries.
                // Other unlocked entries get 2 and locked ones get 3. Example: entries 1 to 3 with
                // column 4 values 1, 1, 0 and column 2 of entry 1 equal to 1 give states 1, 1, 2,
                // 3 for entries 0 to 3.
                if (card == 0) 
                {
                    fromCardPile[pile][card] = 1;
                } 
                else if (mapRecord[pile][card][4] == 1) 
                {
                    if (firstFound == 0 && mapRecord[pile][card][2] == 1) 
                    {
                        fromCardPile[pile][card] = 1;
                        firstFound = 1;
                    } 
                    else 
                    {
                        fromCardPile[pile][card] = 2;
                    }
                } 
                else 
                {
                    fromCardPile[pile][card] = 3;
                }
            }
        }
    }

    // Returns the rows whose first value is not -1.
    private static int[][] compactRows(int[][] rows)
    {
        // Counts the rows to drop first so the result can be sized exactly. An empty input is
        // returned as is, before rows[0] is touched, and if every row is dropped the result has no
        // rows.
        int removed = 0;

        for (int row = 0; row < rows.length; ++row) 
        {
            if (rows[row][0] == -1) 
            {
                ++removed;
            }
        }

        int[][] result;

        if (removed > 0) 
        {
            // Result rows take the width of rows[0], so the input rows need that same width.
            result = new int[rows.length - removed][rows[0].length];
            int target = 0;

            for (int row = 0; row < rows.length; ++row) 
            {
                if (rows[row][0] != -1) 
                {
                    int column = 0;

                    for (int value = 0; value < rows[row].length; ++value) 
                    {
                        result[target][column] = rows[row][value];
                        ++column;
                    }

                    ++target;
                }
            }
        } 
        else 
        {
            // With nothing to drop, the input array itself is returned rather than a copy, so
            // changes to the result reach the caller's array.
            result = rows;
        }

        return result;
    }

    /**
     * For each category 0 to 7, shows the first state-1 entry whose column 2 matches cBoxColor or
     * is 2. A category with no such entry keeps its previous mapHead pair.
     */
    private static void updateCardSelection()
    {
        for (int pile = 0; pile < 8; ++pile)
        {
            for (int card = 0; card < fromCardPile[pile].length; ++card) 
            {
                if (fromCardPile[pile][card] == 1 && (cBoxColor == mapRecord[pile][card][2] || mapRecord[pile][card][2] == 2)) 
                {
                    mapHead[0][pile][0] = mapRecord[pile][card][0];
                    mapHead[0][pile][1] = mapRecord[pile][card][1];
                    break;
                }
            }
        }
    }

    /**
     * Draws card through drawSlots with a final argument of 0.
     */
    public static void drawCard(Graphics graphics, int card, int x, int y)
    {
        drawSlots(graphics, card, x, y, 0);
    }
}
