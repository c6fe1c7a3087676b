/*
 * Keeps the player's profile, settings and shop items in static fields, packs them into a
 * fixed-layout byte array, and runs the shop screen where card styles are previewed, bought and
 * equipped. handleSave drives storage: a save packs the fields into saveData and then writes the
 * record, and a load reads the record into saveData and then unpacks it. updateShop is called with
 * a phase (enter, input or draw) and shares shopTab, shopCategory, shopCursor, shopScroll and
 * visibleItems with categoryForTab. The shop keeps cardMap[0] matching either the highlighted item
 * or the equipped one. Item state lives in cardFlags and item data in cardTable, and
 * applyEquippedItems copies the equipped items for currentSide into cardMap[0].
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every field is static, so the save code, the shop and the drawing code all read and write one
 * shared copy of the game state.
 */
public final class GameScreen extends BaseCanvas implements HudLayout, GameLayout {
    public static int screenId;
    public static boolean screenReady = false;
    public static int pendingScreen = -1;
    public static int returnScreen = -1;
    public static int cursorX;
    public static int cursorY;
    public static Image backgroundImage;
    public static boolean paused;
    public static int frameCounter;
    public static boolean loading;
    public static int totalWins;
    public static int totalGames;
    public static int changeCount;
    public static String presetPlayerName;
    public static boolean needsRedraw;
    public static int difficulty;
    public static int highScore;
    public static int tickCount;
    public static short[] textOffsets;
    public static int layoutMode;
    public static int menuIndex;
    public static int[][] layoutTable;
    public static int cardBackStyle;
    public static int deckStyle;
    public static boolean soundOn;
    public static boolean vibrationOn;
    /**
     * Coin balances for four seats, all saved; the shop only spends from index 0.
     */
    static int[] playerCoins;
    public static int tableStyle;
    static int ruleSet;
    public static int scrollX;
    public static int scrollY;
    public static int scrollSpeed;
    public static int animFrame;
    public static int animTimer;
    public static int hintIndex;
    /**
     * Absolute byte offsets into saveData, one per saved field; they must be set before any save
     * or load and must not overlap.
     */
    public static int offDifficulty;
    public static int offHighScore;
    public static int offSoundOn;
    public static int offVibrationOn;
    public static int offPlayerName;
    public static int offProfileName;
    public static int offAvatarIndex;
    public static int offDeckStyle;
    public static int offTableStyle;
    public static int offRuleSet;
    public static int offCoins;
    public static int offItemFlags;
    public static int offStatistics;
    public static int offTotalScore;
    public static int offCurrentSide;
    public static int offCardBackStyle;
    public static int offBonusUnlocked;
    public static int offTotalWins;
    public static int offTotalGames;
    public static int offFlagW;
    public static int offFlagX;
    /**
     * Number of bytes of saveData written to the record store.
     */
    public static int saveSize;
    /**
     * Buffer shared by writeSaveData, readSaveData and accessRecordStore; a load from the store
     * replaces it with the stored record's array.
     */
    static byte[] saveData;
    static byte saveSlot;
    static int avatarIndex;
    static boolean bonusUnlocked;
    public static int shopTab;
    public static int shopCategory;
    public static int shopScroll;
    public static int shopCursor;
    public static int shopItemCount;
    public static int shopVisibleRows;
    public static int shopFocus;
    /**
     * Cursor thresholds that split shop tab 3 into categories 3 to 6; see categoryForTab.
     */
    public static byte[] categoryBounds;
    /**
     * Indexed [category][item][field]: fields 0 and 1 are copied into cardMap, field 2 is the side
     * (0, 1, or 2 for both), field 3 is the price and field 4 marks items owned at start.
     */
    static int[][][] cardTable;
    /**
     * Per-item state with the same shape as cardTable: 1 equipped, 2 owned, 3 for sale.
     */
    static byte[][] cardFlags;
    /**
     * Indexed [player][category] with a pair of values per category; player 0 is the local player,
     * whose row the shop edits.
     */
    static int[][][] cardMap;
    /**
     * Side shown in the shop, 0 or 1; items with side 2 match either.
     */
    static int currentSide;
    /**
     * Maps a shop cursor position to an item index within shopCategory.
     */
    static int[] visibleItems;
    public static boolean inputLocked;
    public static int totalScore;
    /**
     * One row per opponent profile: column 0 selects the name text, and several fixed columns give
     * the opponent's cardMap pairs.
     */
    static int[][] opponentProfiles;
    /**
     * Indexed [set][variant]; columns 2 to 4 of each entry are profile numbers for seats 1 to 3.
     */
    static int[][][] opponentSets;
    static int[][] statistics;
    public static boolean flagW;
    public static boolean flagX;
    /**
     * When positive, a purchase moves to screen 35 instead of staying in the shop.
     */
    static int pendingRewards;
    static String profileName;
    public static String[] playerNames;
    public static Sprite[] sprites;
    public static boolean shopDirty;

    /**
     * Writes each field at its fixed offset, so the order of the statements does not matter, only
     * the offsets. Fields that are one byte are cast down, so values outside the byte range are
     * cut.
     */
    private static void writeSaveData(byte[] data) {
        int index = 0;
        data[offDifficulty + 0] = (byte) difficulty;
        putInt(data, offHighScore + 0, highScore);
        data[offSoundOn + 0] = (byte) (soundOn ? 1 : 0);
        data[offVibrationOn + 0] = (byte) (vibrationOn ? 1 : 0);
        // With a preset name the name bytes are left as they already are in the buffer.
        if (presetPlayerName == null) {
            if (playerNames[0] == null) {
                // Names take exactly 6 bytes: longer names are cut and shorter ones padded with
                // zero bytes.
                putString(data, offPlayerName + 0, "PLAYER", 6);
            } else {
                putString(data, offPlayerName + 0, playerNames[0], 6);
            }
        }
        // putString calls length() on the text, so profileName must be non-null when saving.
        putString(data, offProfileName + 0, profileName, 6);
        data[offAvatarIndex + 0] = (byte) avatarIndex;
        data[offDeckStyle + 0] = (byte) deckStyle;
        data[offTableStyle + 0] = (byte) tableStyle;
        data[offRuleSet + 0] = (byte) ruleSet;
        // Four seats at 4 bytes each, a 16-byte block.
        int pos = offCoins + 0;
        for (int player = 0; player < 4; player++) {
            putInt(data, pos, playerCoins[player]);
            pos += 4;
        }
        // cardFlags is stored flattened, category by category, one byte per item; readSaveData
        // uses the same lengths, so cardFlags must have the same shape when loading.
        int flagPos = offItemFlags + 0;
        for (int category = 0; category < 8; category++) {
            for (int item = 0; item < cardFlags[category].length; item++) {
                data[flagPos++] = cardFlags[category][item];
            }
        }
        // A 6 by 5 table stored row by row, 30 ints or 120 bytes.
        int statPos = offStatistics + 0;
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 5; col++) {
                putInt(data, statPos, statistics[row][col]);
                statPos += 4;
            }
        }
        putInt(data, offTotalScore + 0, totalScore);
        data[offCurrentSide + 0] = (byte) currentSide;
        data[offCardBackStyle + 0] = (byte) cardBackStyle;
        data[offBonusUnlocked + 0] = (byte) (bonusUnlocked ? 1 : 0);
        putInt(data, offTotalWins + 0, totalWins);
        putInt(data, offTotalGames + 0, totalGames);
        data[offFlagW + 0] = (byte) (flagW ? 1 : 0);
        data[offFlagX + 0] = (byte) (flagX ? 1 : 0);
    }

    /**
     * Mirror of writeSaveData and uses the same offsets. Byte fields are sign-extended, so a
     * stored value above 127 reads back negative.
     */
    private static void readSaveData(byte[] data) {
        int index = 0;
        difficulty = data[offDifficulty + 0];
        highScore = getInt(data, offHighScore + 0);
        // Only a stored 1 counts as on; flagW and flagX below treat any nonzero byte as true.
        soundOn = data[offSoundOn + 0] == 1;
        vibrationOn = data[offVibrationOn + 0] == 1;
        if (presetPlayerName == null) {
            // Padding bytes are 0 and read back as spaces, so trim removes them: "ANN" saved in 6
            // bytes comes back as "ANN   " and then "ANN".
            playerNames[0] = getString(data, offPlayerName + 0, 6);
            playerNames[0] = playerNames[0].trim();
        }
        profileName = getString(data, offProfileName + 0, 6);
        profileName = profileName.trim();
        avatarIndex = data[offAvatarIndex + 0];
        deckStyle = data[offDeckStyle + 0];
        tableStyle = data[offTableStyle + 0];
        ruleSet = data[offRuleSet + 0];
        int pos = offCoins + 0;
        for (int player = 0; player < 4; player++) {
            playerCoins[player] = getInt(data, pos);
            pos += 4;
        }
        int flagPos = offItemFlags + 0;
        for (int category = 0; category < 8; category++) {
            for (int item = 0; item < cardFlags[category].length; item++) {
                cardFlags[category][item] = data[flagPos++];
            }
        }
        int statPos = offStatistics + 0;
        for (int row = 0; row < 6; row++) {
            for (int col = 0; col < 5; col++) {
                statistics[row][col] = getInt(data, statPos);
                statPos += 4;
            }
        }
        totalScore = getInt(data, offTotalScore + 0);
        currentSide = data[offCurrentSide + 0];
        cardBackStyle = data[offCardBackStyle + 0];
        bonusUnlocked = data[offBonusUnlocked + 0] == 1;
        totalWins = getInt(data, offTotalWins + 0);
        totalGames = getInt(data, offTotalGames + 0);
        flagW = data[offFlagW + 0] != 0;
        flagX = data[offFlagX + 0] != 0;
    }

    // action 0 = save, 1 = load, 2 = reset to defaults and save
    public static void handleSave(int action, int slot, boolean useStore) {
        // A save packs the buffer first and then writes the record; with useStore false only the
        // buffer changes.
        if (action == 0) {
            writeSaveData(saveData);
            if (useStore) {
                accessRecordStore(true);
                return;
            }
        } else {
            if (action == 1) {
                // A load reads the record before unpacking; with useStore false it unpacks
                // whatever saveData holds now.
                if (useStore) {
                    accessRecordStore(false);
                }
                readSaveData(saveData);
                return;
            }
            if (action == 2) {
                // A reset rebuilds defaults and fresh item flags, then maps the equipped items
                // from those flags, then clears progress, and finally saves to the store. Action
                // values other than 0, 1 and 2 do nothing.
                resetDefaults(0);
                initItemFlags();
                applyEquippedItems();
                resetProgress();
                handleSave(0, 0, true);
            }
        }
    }

    private static void putByte(byte[] data, int offset, byte value) {
        // The value is already a byte, so the mask leaves it unchanged.
        data[offset] = (byte) (value & 0xff);
    }

    // Big-endian 32-bit read
    private static int getInt(byte[] data, int offset) {
        // Each byte is masked with 0xff so that sign extension does not spill into the higher
        // bits; bytes 00 00 01 2C give 300.
        return data[offset + 3] & 0xff | (data[offset + 2] & 0xff) << 8 | (data[offset + 1] & 0xff) << 16 | (data[offset] & 0xff) << 24;
    }

    // Big-endian 32-bit write
    private static void putInt(byte[] data, int offset, int value) {
        // Lowest byte goes last: 300 is stored as 00 00 01 2C from offset upward.
        data[offset + 3] = (byte) (value & 0xff);
        data[offset + 2] = (byte) (value >> 8 & 0xff);
        data[offset + 1] = (byte) (value >> 16 & 0xff);
        data[offset] = (byte) (value >> 24 & 0xff);
    }

    // Characters are stored shifted down by 32
    private static String getString(byte[] data, int offset, int length) {
        // Always reads exactly length bytes and adds 32 to each, so a zero padding byte becomes a
        // space.
        String text = "";
        int count = 0;
        while (count < length) {
            text = new StringBuffer().append(text).append((char) (data[offset] + 32)).toString();
            count++;
            offset++;
        }
        return text;
    }

    private static void putString(byte[] data, int offset, String text, int length) {
        int count = 0;
        // Subtracts 32 from each character, so 'A' (65) is stored as 33; positions past the end of
        // the text are filled with 0.
        while (count < length) {
            if (count >= text.length()) {
                putByte(data, offset, (byte) 0);
            } else {
                putByte(data, offset, (byte) (text.charAt(count) - 32));
            }
            count++;
            offset++;
        }
    }

    /**
     * Swallows every exception, so a failed save is lost without notice and a failed load leaves
     * saveData as it was.
     */
    private static void accessRecordStore(boolean save) {
        Object unused = null;
        RecordStore store = null;
        try {
            // openRecordStore with true creates the store if it is missing, so an empty store
            // means this is the first run.
            if ((store = RecordStore.openRecordStore("UNO", true)).getNumRecords() <= 0) {
                if (!save) {
                    // On a first-run load the defaults are set before the buffer, as it stands,
                    // becomes the first record, which readSaveData then unpacks.
                    resetDefaults(0);
                }
                store.addRecord(saveData, 0, saveSize);
            } else if (save) {
                // Record stores number records from 1, so record 1 is the one added on the first
                // run.
                store.setRecord(1, saveData, 0, saveSize);
            } else {
                // Replaces the buffer with the stored record's array, so its length becomes the
                // stored record's length.
                saveData = store.getRecord(1);
            }
            store.closeRecordStore();
            return;
        } catch (Exception ex) {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception closeEx) {
                }
            }
            return;
        }
    }

    // phase 0 = enter, 1 = input, 2 = draw
    private void updateShop(int phase) throws Exception {
        // The phases are tested one after another, but each call passes a single phase.
        if (phase == 0) {
            shopDirty = true;
            // Screen 35 is the one a purchase jumps to when rewards are pending, so returning
            // there keeps the current tab, cursor and focus.
            if (screenId == 35) {
                setSoftKeys(15, -1);
            } else {
                // A fresh entry starts on tab 0 with focus on the tab row (shopFocus 0) rather
                // than on the item list.
                shopTab = 0;
                shopFocus = 0;
                buildVisibleItems();
                shopItemCount = countItems(currentSide, 0, 0);
                shopScroll = 0;
                shopCursor = 0;
                shopCategory = 0;
                setSoftKeys(15, -1);
                // The hint is shown only while the tutorial entry is in state 1 and the screen is
                // 37.
                if (tutorialState(hintIndex) == 1 && screenId == 37) {
                    showMessage(-1, 239, 1, 0);
                }
            }
        }
        if (phase == 1) {
            int key = BaseCanvas.getKeyCode();
            // The key has already been read above, so a key pressed while input is locked is
            // dropped.
            if (inputLocked) {
                return;
            }
            // The nested tests split keys into pairs: 18, 5 or 11 buy or equip; 10 or 3 move up a
            // row or to the previous tab; 12 or 4 move down a row or to the next tab; 8 or 1 move
            // to the left column or back to the tabs; 14 or 2 move to the right column or into the
            // list; 6 switches side; 19 leaves.
            if (key != 18 && key != 5 && key != 11) {
                if (key != 10 && key != 3) {
                    if (key != 12 && key != 4) {
                        if (key != 8 && key != 1) {
                            if (key != 14 && key != 2) {
                                // Switching side resets the cursor and reapplies the equipped
                                // items for the new side before the list and count are rebuilt,
                                // because visibleItems and shopItemCount depend on currentSide.
                                if (key == 6) {
                                    if (currentSide == 0) {
                                        currentSide = 1;
                                    } else {
                                        currentSide = 0;
                                    }
                                    shopCursor = 0;
                                    shopScroll = 0;
                                    applyEquippedItems();
                                    changeCount++;
                                    shopCategory = categoryForTab(shopTab);
                                    buildVisibleItems();
                                    // Tab 3 counts categories 3 to 6 as one list, which matches
                                    // how categoryForTab splits tab 3 by cursor.
                                    switch (shopTab) {
                                        case 0:
                                            shopItemCount = countItems(currentSide, 0, 0);
                                            break;
                                        case 1:
                                            shopItemCount = countItems(currentSide, 1, 1);
                                            break;
                                        case 2:
                                            shopItemCount = countItems(currentSide, 2, 2);
                                            break;
                                        case 3:
                                            shopItemCount = countItems(currentSide, 3, 6);
                                            break;
                                        case 4:
                                            shopItemCount = countItems(currentSide, 7, 7);
                                            break;
                                        default:
                                            break;
                                    }
                                    if (shopFocus == 1) {
                                        // In the list, the item at cursor 0 is previewed only if
                                        // it belongs to the new side or to both.
                                        if (currentSide == cardTable[shopCategory][visibleItems[shopCursor]][2] || cardTable[shopCategory][visibleItems[shopCursor]][2] == 2) {
                                            cardMap[0][shopCategory][0] = cardTable[shopCategory][visibleItems[shopCursor]][0];
                                            cardMap[0][shopCategory][1] = cardTable[shopCategory][visibleItems[shopCursor]][1];
                                        }
                                        if (cardFlags[shopCategory][visibleItems[shopCursor]] == 1) {
                                            setSoftKeys(15, -1);
                                        } else {
                                            setSoftKeys(15, 13);
                                        }
                                    }
                                    shopDirty = true;
                                    needsRedraw = true;
                                } else if (key == 19) {
                                    // Before leaving, the preview is dropped by restoring the
                                    // equipped item for the current category and side.
                                    for (int item = 0; item < cardFlags[shopCategory].length; item++) {
                                        if (cardFlags[shopCategory][item] == 1 && (cardTable[shopCategory][item][2] == currentSide || cardTable[shopCategory][item][2] == 2)) {
                                            cardMap[0][shopCategory][0] = cardTable[shopCategory][item][0];
                                            cardMap[0][shopCategory][1] = cardTable[shopCategory][item][1];
                                            break;
                                        }
                                    }
                                    // A pending tutorial step is cleared and goes to screen 28;
                                    // otherwise the shop returns to screen 6. The state is saved
                                    // to the store either way.
                                    if (tutorialState(hintIndex) == 1 && screenId == 37) {
                                        setTutorialState(hintIndex, 0);
                                        changeScreen(28);
                                    } else {
                                        changeScreen(6);
                                    }
                                    handleSave(0, saveSlot, true);
                                }
                            } else if (shopFocus == 1) {
                                // The list has two items per row, and even cursors are in the left
                                // column. The move right happens only if a right neighbour exists:
                                // with 5 items, cursor 4 stays put.
                                if (shopCursor % 2 == 0 && shopCursor < shopItemCount - 1) {
                                    shopCursor++;
                                    shopCategory = categoryForTab(shopTab);
                                    cardMap[0][shopCategory][0] = cardTable[shopCategory][visibleItems[shopCursor]][0];
                                    cardMap[0][shopCategory][1] = cardTable[shopCategory][visibleItems[shopCursor]][1];
                                    // Soft key 13 is offered only when the highlighted item is not
                                    // equipped.
                                    if (cardFlags[shopCategory][visibleItems[shopCursor]] == 1) {
                                        setSoftKeys(15, -1);
                                    } else {
                                        setSoftKeys(15, 13);
                                    }
                                    shopDirty = true;
                                }
                            } else {
                                // Entering the list from the tabs always starts at cursor 0 and
                                // previews that first item.
                                shopFocus = 1;
                                shopCursor = 0;
                                shopScroll = 0;
                                applyEquippedItems();
                                shopCategory = categoryForTab(shopTab);
                                cardMap[0][shopCategory][0] = cardTable[shopCategory][visibleItems[shopCursor]][0];
                                cardMap[0][shopCategory][1] = cardTable[shopCategory][visibleItems[shopCursor]][1];
                                if (cardFlags[shopCategory][visibleItems[shopCursor]] == 1) {
                                    setSoftKeys(15, -1);
                                } else {
                                    setSoftKeys(15, 13);
                                }
                                shopDirty = true;
                            }
                        } else if (shopFocus == 1) {
                            // An odd cursor steps left; a cursor already in the left column hands
                            // focus back to the tab row.
                            if (shopCursor % 2 != 0) {
                                shopCursor--;
                                shopCategory = categoryForTab(shopTab);
                                cardMap[0][shopCategory][0] = cardTable[shopCategory][visibleItems[shopCursor]][0];
                                cardMap[0][shopCategory][1] = cardTable[shopCategory][visibleItems[shopCursor]][1];
                                if (cardFlags[shopCategory][visibleItems[shopCursor]] == 1) {
                                    setSoftKeys(15, -1);
                                } else {
                                    setSoftKeys(15, 13);
                                }
                            } else {
                                shopFocus = 0;
                                setSoftKeys(15, -1);
                            }
                            shopDirty = true;
                        }
                    } else if (shopFocus == 1) {
                        // A move down needs an item two places ahead: with 7 items, cursor 4 can
                        // go to 6 but cursor 5 cannot. The view scrolls by one row (2) when the
                        // cursor is in the last visible row; with shopVisibleRows 4 and scroll 0,
                        // cursor 2 moves to 4 and scroll becomes 2.
                        if (shopCursor < shopItemCount - 2) {
                            if (shopCursor - shopScroll == shopVisibleRows - 1 || shopCursor - shopScroll == shopVisibleRows - 2) {
                                shopScroll += 2;
                            }
                            shopCursor += 2;
                            shopCategory = categoryForTab(shopTab);
                            cardMap[0][shopCategory][0] = cardTable[shopCategory][visibleItems[shopCursor]][0];
                            cardMap[0][shopCategory][1] = cardTable[shopCategory][visibleItems[shopCursor]][1];
                            if (cardFlags[shopCategory][visibleItems[shopCursor]] == 1) {
                                setSoftKeys(15, -1);
                            } else {
                                setSoftKeys(15, 13);
                            }
                            shopDirty = true;
                        }
                    } else {
                        // Tabs wrap from 4 back to 0, and the list is rebuilt for the new tab.
                        shopTab++;
                        if (shopTab == 5) {
                            shopTab = 0;
                        }
                        shopScroll = 0;
                        shopCursor = 0;
                        buildVisibleItems();
                        switch (shopTab) {
                            case 0:
                                shopItemCount = countItems(currentSide, 0, 0);
                                break;
                            case 1:
                                shopItemCount = countItems(currentSide, 1, 1);
                                break;
                            case 2:
                                shopItemCount = countItems(currentSide, 2, 2);
                                break;
                            case 3:
                                shopItemCount = countItems(currentSide, 3, 6);
                                break;
                            case 4:
                                shopItemCount = countItems(currentSide, 7, 7);
                                break;
                            default:
                                break;
                        }
                        shopDirty = true;
                    }
                } else if (shopFocus == 1) {
                    // A move up needs a row above (cursor above 1); the view scrolls back by one
                    // row when the cursor is in the first visible row.
                    if (shopCursor > 1) {
                        if (shopCursor == shopScroll || shopCursor - 1 == shopScroll) {
                            shopScroll -= 2;
                        }
                        shopCursor -= 2;
                        shopCategory = categoryForTab(shopTab);
                        cardMap[0][shopCategory][0] = cardTable[shopCategory][visibleItems[shopCursor]][0];
                        cardMap[0][shopCategory][1] = cardTable[shopCategory][visibleItems[shopCursor]][1];
                        if (cardFlags[shopCategory][visibleItems[shopCursor]] == 1) {
                            setSoftKeys(15, -1);
                        } else {
                            setSoftKeys(15, 13);
                        }
                        shopDirty = true;
                    }
                } else {
                    // Tabs wrap from 0 to 4.
                    shopTab--;
                    if (shopTab < 0) {
                        shopTab = 4;
                    }
                    shopScroll = 0;
                    shopCursor = 0;
                    buildVisibleItems();
                    switch (shopTab) {
                        case 0:
                            shopItemCount = countItems(currentSide, 0, 0);
                            break;
                        case 1:
                            shopItemCount = countItems(currentSide, 1, 1);
                            break;
                        case 2:
                            shopItemCount = countItems(currentSide, 2, 2);
                            break;
                        case 3:
                            shopItemCount = countItems(currentSide, 3, 6);
                            break;
                        case 4:
                            shopItemCount = countItems(currentSide, 7, 7);
                            break;
                        default:
                            break;
                    }
                    shopDirty = true;
                }
            } else if (shopFocus == 1) {
                // item state: 1 = equipped, 2 = owned, 3 = for sale
                if (cardFlags[shopCategory][visibleItems[shopCursor]] == 3 && playerCoins[0] >= cardTable[shopCategory][visibleItems[shopCursor]][3] || cardFlags[shopCategory][visibleItems[shopCursor]] == 2) {
                    cardMap[0][shopCategory][0] = cardTable[shopCategory][visibleItems[shopCursor]][0];
                    cardMap[0][shopCategory][1] = cardTable[shopCategory][visibleItems[shopCursor]][1];
                    if (cardFlags[shopCategory][visibleItems[shopCursor]] == 3) {
                        // The price is charged only for items for sale, and the achievement is
                        // given only on purchase, for categories 2, 3 and 7.
                        playerCoins[0] -= cardTable[shopCategory][visibleItems[shopCursor]][3];
                        switch (shopCategory) {
                            case 2:
                                awardAchievement(22, -1);
                                break;
                            case 3:
                                awardAchievement(23, -1);
                                break;
                            case 7:
                                awardAchievement(24, -1);
                                break;
                            default:
                                break;
                        }
                    }
                    equipItem(shopCategory, visibleItems[shopCursor]);
                    changeCount++;
                    setSoftKeys(15, -1);
                    shopDirty = true;
                    if (pendingRewards > 0) {
                        // Goes to screen 35, whose enter phase keeps the shop state, so the player
                        // can come back to the same spot.
                        changeScreen(35);
                    }
                    playSound(0, 19, false);
                    needsRedraw = true;
                } else if (cardFlags[shopCategory][visibleItems[shopCursor]] == 3 && playerCoins[0] < cardTable[shopCategory][visibleItems[shopCursor]][3]) {
                    playSound(0, 9, false);
                    showMessage(-1, 249, 1, 0);
                } else {
                    playSound(0, 9, false);
                }
            }
        }
        if (phase == 2) {
            if (inputLocked) {
                return;
            }
            // Nothing is drawn unless isDrawPending reports a pending redraw, and needsRedraw is
            // cleared only after a full draw.
            if (isDrawPending()) {
                fillBackground(254);
                sprites[12].paint(BaseCanvas.graphics, 4, 0, 0, 0);
                drawHeader();
                int tabX = 113;
                int tabY = 0;
                // Five tab sprites 42 pixels apart, at x 113, 155, 197, 239 and 281; the selected
                // tab uses frame 27.
                for (int tab = 0; tab < 5; tab++) {
                    if (shopTab == tab) {
                        sprites[7].paint(BaseCanvas.graphics, 27, tabX, 43, 0);
                    } else {
                        sprites[7].paint(BaseCanvas.graphics, 26, tabX, 43, 0);
                    }
                    sprites[47].paint(BaseCanvas.graphics, 8 + tab, tabX, 43, 0);
                    tabX += 42;
                }
                // The arrows beside the tab row appear only while focus is on the tabs.
                if (shopFocus == 0) {
                    sprites[11].paint(BaseCanvas.graphics, 42, 87, 42, 0);
                    sprites[11].paint(BaseCanvas.graphics, 43, 309, 42, 0);
                }
                drawItemList();
                sprites[47].paint(BaseCanvas.graphics, 0, 40, 125, 0);
                drawAvatar(BaseCanvas.graphics, 0, 39, 116);
                if (currentSide == 0) {
                    sprites[7].paint(BaseCanvas.graphics, 41, ScreenMetrics.centerX, 155, 0);
                } else {
                    sprites[7].paint(BaseCanvas.graphics, 25, ScreenMetrics.centerX, 155, 0);
                }
                if (currentSide == 1) {
                    sprites[47].paint(BaseCanvas.graphics, 3, ScreenMetrics.centerX, 155, 0);
                } else {
                    sprites[47].paint(BaseCanvas.graphics, 2, ScreenMetrics.centerX, 155, 0);
                }
                String hint = sprites[1].wrapText(getText(313), 80);
                sprites[1].drawText(BaseCanvas.graphics, hint, ScreenMetrics.textX, 192, 3);
                needsRedraw = false;
            }
        }
    }

    // Maps a shop tab to its item category; tab 3 spans categories 3..6
    private static int categoryForTab(int tab) {
        // For tab 3 the first threshold above shopCursor picks the category: with
        // categoryBounds[3] = 4 and [4] = 6, cursor 5 gives 4. A cursor at or past
        // categoryBounds[6] leaves the result at 0.
        int category = 0;
        switch (tab) {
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
                if (shopCursor < categoryBounds[3]) {
                    category = 3;
                    break;
                }
                if (shopCursor < categoryBounds[4]) {
                    category = 4;
                    break;
                }
                if (shopCursor < categoryBounds[5]) {
                    category = 5;
                    break;
                }
                if (shopCursor < categoryBounds[6]) {
                    category = 6;
                }
                break;
            case 4:
                category = 7;
                break;
            default:
                break;
        }
        // When the category changes, the old shopCategory's preview is undone by restoring its
        // equipped item for the current side. shopCategory is not changed here; the caller assigns
        // the result.
        if (category != shopCategory) {
            for (int item = 0; item < cardFlags[shopCategory].length; item++) {
                if (cardFlags[shopCategory][item] == 1 && (cardTable[shopCategory][item][2] == currentSide || cardTable[shopCategory][item][2] == 2)) {
                    cardMap[0][shopCategory][0] = cardTable[shopCategory][item][0];
                    cardMap[0][shopCategory][1] = cardTable[shopCategory][item][1];
                    return category;
                }
            }
            return category;
        }
        return category;
    }

    private static void pickOpponents() {
        // The chosen entry's columns 2 to 4 set up seats 1 to 3; seat 0 is left alone.
        int set = BaseCanvas.randomInt(0, 6);
        int variant = BaseCanvas.randomInt(0, 4);
        loadOpponent(1, opponentSets[set][variant][2]);
        loadOpponent(2, opponentSets[set][variant][3]);
        loadOpponent(3, opponentSets[set][variant][4]);
    }

    private static void loadOpponent(int player, int profile) {
        // The name is text number 324 plus the profile's name index.
        int nameIndex = opponentProfiles[profile][0];
        playerNames[player] = getText(324 + nameIndex);
        // Categories 0 to 6 are filled from fixed profile columns, category 4 is always cleared to
        // 0, and category 7 is not touched.
        cardMap[player][0][0] = opponentProfiles[profile][37];
        cardMap[player][0][1] = opponentProfiles[profile][38];
        cardMap[player][1][0] = opponentProfiles[profile][35];
        cardMap[player][1][1] = opponentProfiles[profile][36];
        cardMap[player][2][0] = opponentProfiles[profile][25];
        cardMap[player][2][1] = opponentProfiles[profile][26];
        cardMap[player][3][0] = opponentProfiles[profile][11];
        cardMap[player][3][1] = opponentProfiles[profile][12];
        cardMap[player][4][0] = 0;
        cardMap[player][4][1] = 0;
        cardMap[player][5][0] = opponentProfiles[profile][7];
        cardMap[player][5][1] = opponentProfiles[profile][8];
        cardMap[player][6][0] = opponentProfiles[profile][9];
        cardMap[player][6][1] = opponentProfiles[profile][10];
    }

    private static void initItemFlags() {
        // Flags are given the same shape as cardTable, which discards any earlier ownership.
        cardFlags = new byte[cardTable.length][];
        for (int category = 0; category < cardTable.length; category++) {
            cardFlags[category] = new byte[cardTable[category].length];
        }
        for (int category = 0; category < 8; category++) {
            int sideOneEquipped = 0;
            for (int item = 0; item < cardFlags[category].length; item++) {
                // Item 0 of each category starts equipped. Items with field 4 set to 1 start
                // owned, and the first of them for side 1 is also equipped; all others are for
                // sale. Items with fields (f4 0), (f4 1, side 1), (f4 1, side 1), (f4 0) get flags
                // 1, 1, 2, 3.
                if (item == 0) {
                    cardFlags[category][item] = 1;
                } else if (cardTable[category][item][4] == 1) {
                    if (sideOneEquipped == 0 && cardTable[category][item][2] == 1) {
                        cardFlags[category][item] = 1;
                        sideOneEquipped = 1;
                    } else {
                        cardFlags[category][item] = 2;
                    }
                } else {
                    cardFlags[category][item] = 3;
                }
            }
        }
    }

    // Drops rows whose first value is -1
    private static int[][] removeEmptyRows(int[][] rows) {
        // Rows keep their order and every result row has the width of rows[0]. With no empty rows
        // the same array is returned. Four rows where row 1 starts with -1 give a three-row
        // result.
        int emptyCount = 0;
        for (int row = 0; row < rows.length; row++) {
            if (rows[row][0] == -1) {
                emptyCount++;
            }
        }
        int[][] result;
        if (emptyCount > 0) {
            result = new int[rows.length - emptyCount][rows[0].length];
            int target = 0;
            int unused = 0;
            for (int row = 0; row < rows.length; row++) {
                if (rows[row][0] != -1) {
                    int column = 0;
                    for (int col = 0; col < rows[row].length; col++) {
                        result[target][column] = rows[row][col];
                        column++;
                    }
                    target++;
                }
            }
        } else {
            result = rows;
        }
        return result;
    }

    private static void applyEquippedItems() {
        // For each of the 8 categories, the first equipped item for currentSide, or for both
        // sides, wins. If none matches, cardMap[0] keeps its previous pair for that category.
        for (int category = 0; category < 8; category++) {
            for (int item = 0; item < cardFlags[category].length; item++) {
                if (cardFlags[category][item] == 1 && (currentSide == cardTable[category][item][2] || cardTable[category][item][2] == 2)) {
                    cardMap[0][category][0] = cardTable[category][item][0];
                    cardMap[0][category][1] = cardTable[category][item][1];
                    break;
                }
            }
        }
    }

    public static void drawAvatar(Graphics graphics, int player, int x, int y) {
        // Passes 0 as the last argument.
        drawAvatarAt(graphics, player, x, y, 0);
    }
}
