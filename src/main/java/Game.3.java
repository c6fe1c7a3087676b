/*
 * Runs a frame-driven state machine for the game and loads its assets in steps between states.
 * runFrame calls the handler for the current state (bonus) through dispatchState, in phase 0 on
 * entry, 1 to update, 2 to paint and 3 on exit. changeState only records a request, and the switch
 * happens at the end of that frame. loadState moves to loading state 4, and the target state waits
 * in lastChoice. beginLoading picks a step sequence, loadStep runs one step per call, and
 * finishLoading enters the target state once every step is done. All state, including the shared
 * sprites slot table, lives in static fields.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Game extends Viewport implements HudLayout, ScreenLayout
{
	// --------------- Dispatcher ---------------
	public static int				lastKeyCode;
	/**
	 * Id of the state now running; dispatchState routes every phase call by this value, and
	 * runFrame replaces it with nextState when a transition is applied.
	 */
	public static int				bonus;
	/**
	 * State to enter at the end of the current frame, or -1 when no change is pending.
	 */
	public static int				nextState;
	public static int[]				cardStack;
	public static int				stackTop;
	/**
	 * True from changeState until the end of that frame; while set, runFrame skips the phase-2
	 * call and drawSoftKeys, then applies the transition.
	 */
	public static boolean			isPaused;
	/**
	 * True while the current state has not yet had its phase-0 call; runFrame clears it before
	 * making that call and sets it again after every transition.
	 */
	public static boolean			isGameOver;
	public static boolean			paused				= false;
	/**
	 * Frames counted since the current state was entered.
	 */
	public static int				animationTick;
	/**
	 * Sum of Viewport.frameDelta since the current state was entered; reset to 0 with
	 * animationTick on entry.
	 */
	public static int				lives;
	public static int				currentLevel		= -1;
	// --------------- Loading ---------------
	public static int				pendingAction;
	/**
	 * Index of the next loading step to run within the sequence.
	 */
	public static int				selectedItem;
	/**
	 * Last step index of the sequence; steps 0 through itemCount inclusive all run.
	 */
	public static int				itemCount;
	public static int				idleTicks;
	/**
	 * State to enter when loading finishes, or -1 once finishLoading has used it; some loading
	 * steps also branch on it.
	 */
	public static int				lastChoice;
	/**
	 * Set by beginLoading and cleared by finishLoading, so the switch to the target state happens
	 * once per loading run.
	 */
	public static boolean			needsRedraw;
	public static boolean			isLoaded;
	public static String			message				= "";
	public static int				frame;
	public static int				selectionIndex		= -1;
	public static int				lastActiveIndex		= -1;
	public static int				animPhase;
	public static int				cursor;
	public static int				menuSelection		= -1;
	public static int				bonusPoints;
	public static int				comboCount2;
	public static int				hitCount;
	public static int				missCount;
	public static boolean			focusPending		= false;
	static Sprite					screen;
	static Sprite					buttonGroupB;
	public static int				spawnCount;
	public static Graphics			graphics;
	public static int				cursorX6;
	public static int				delay;
	public static int				animationTickA;
	public static int				frameDelayMs;
	public static int				errorCode;
	static int						depthValue;
	public static int				elapsed;
	public static int				failures;
	public static int				currentTurnIndex;
	public static int				centerY2;
	public static String			pendingText;
	public static int				hoverIndex;
	public static int				saveSeed;
	public static int				pendingCommandId;
	public static int				dealerIndex;
	int								instanceOffset;
	public static int				cursorX;
	public static int				cursorX2;
	public static boolean			altLayoutFlag;
	public static int				cursorY;
	public static int				scrollOffset;
	public static Random			random;
	public static HudPanel			activeItem;
	public static int				targetIndex;
	public static int				roundNumber;
	public static SpriteSheet[]		players;
	public static int				bannerIndex;
	public static int				cursorX3;
	public static int				selectedPlayerIndex;
	public static boolean			hardMode;
	public static int				lastKeyCodeX;
	public static int				cardsInHand;
	public static int				bestScore;
	public static int				chosenOption;
	public static int				clickCount;
	public static int				differenceValue;
	public static int				activePlayerIndex;
	public static Sprite			activeGroup;
	static int						bonusMode;
	public static boolean			showAllSlots;
	public static int				maxItems;
	public static int				drawsLeft;
	public static int				stepCount;
	static int						lastResult;
	static int						cardsDealt;
	public static int				markerX;
	public static int				markerZ;
	public static int				edgeY;
	public static final int			DEVICE_PROFILE;
	public static int				score;
	public static int				highScore;
	public static int				timer;
	public static int				counter;
	public static int				offsetX;
	public static int				offsetY;
	public static int				turnCount;
	public static int				roundCount;
	public static int				waitTicks;
	public static int				comboCount;
	public static int				bonusTotal;
	static byte						bannerIndexByte;
	/**
	 * Filled in step 2 of loading sequence 0, one loaded table per entry, each passed through
	 * convertTable.
	 */
	static int[][][]				cardCacheTable;
	static int[][][]				cardPixelCache;
	public static boolean			exitRequested2;
	public static boolean			aiTurn;
	public static boolean			isCancelPressed;
	public static int				hudMode;
	public static boolean			skipBattleAssets;
	/**
	 * Resource ids read from "/3"; loading sequence 1 unloads these and sequence 2 loads them
	 * back.
	 */
	public static int[]				fontAdvances;
	/**
	 * Resource ids that loading sequence 1 loads at its last step and sequence 2 unloads again.
	 */
	public static int[]				fontOffsets;
	public static String[]			playerNames;
	/**
	 * Slot table of loaded sprites shared by every loader and painter; a null slot means the asset
	 * is not loaded.
	 */
	public static Placement[]		sprites;
	static Sprite					animMenuA;
	static Sprite					animMenuB;
	public static boolean			dirty;

	// ------------------------------------------------------------
	// --------------- Game --------------- //
	// ------------------------------------------------------------
	private static void initBoards()
	{
		// Puts the dispatcher in its starting condition: no previous or pending state, a ten-entry
		// card stack, and isGameOver set so the first runFrame makes the phase-0 call for whatever
		// state bonus holds.
		lastKeyCode			= -1;
		nextState			= -1;
		cardStack			= new int[10];
		stackTop			= 0;
		isGameOver			= true;
		isPaused			= false;
		animationTick		= 0;
		lives				= 0;
	}

	// Dispatcher
	private static void changeState(final int nextStateValue)
	{
		// Only records the request; the current state still finishes this frame, and runFrame
		// applies the switch after painting.
		nextState			= nextStateValue;
		isPaused			= true;
		requestRedraw();
	}

	/**
	 * Goes through loadState, so itemLimit, setting and allSlots are set while the loading state
	 * is still pending.
	 */
	private static void loadStateWith(final int state, final int option, final int itemLimit, final int setting, final boolean allSlots)
	{
		loadState(state, option);
		setMaxItems(itemLimit);
		setOption(setting, true);
		showAllSlots	= allSlots;
	}

	// Switches to the loading state (4), remembering the state to enter afterwards
	private static void loadState(final int level, final int option)
	{
		// The target state is kept in lastChoice because bonus becomes 4 for the whole loading
		// run; finishLoading later calls changeState with it.
		lastChoice		= level;
		idleTicks		= option;
		changeState(4);
		// lives still holds the time of the state being left here, since it resets only when the
		// next state is entered; for example lives 23 gives frame 3.
		updateFrame();
	}

	private void runState(final int type) throws Exception
	{
		dispatchState(type, -1);
	}

	private void dispatchState(final int type, final int arg) throws Exception
	{
		// Set before the handler runs so the handler can read it; runState always passes -1.
		currentLevel = arg;
		switch (bonus)
		{
			case 1:
			{
				handleState1(type);
				break;
			}
			case 2:
			{
				handleState2(type);
				break;
			}
			case 3:
			{
				handleState3(type);
				break;
			}
			case 4:
			{
				handleState4(type);
				break;
			}
			case 6:
			{
				handleState6(type);
				break;
			}
			case 11:
			{
				handleState11(type);
				break;
			}
			case 12:
			{
				handleState12(type);
				break;
			}
			case 14:
			{
				handleState14(type);
				break;
			}
			case 15:
			{
				handleState15(type);
				break;
			}
			case 16:
			{
				handleState16(type);
				break;
			}
			case 17:
			{
				handleState17(type);
				break;
			}
			case 18:
			{
				handleState18(type);
				break;
			}
			case 19:
			{
				handleState19(type);
				break;
			}
			case 28:
			{
				handleState28(type);
				break;
			}
			case 29:
			{
				handleState29(type);
				break;
			}
			case 30:
			{
				handleState30(type);
				break;
			}
			case 31:
			{
				handleState31(type);
				break;
			}
			case 32:
			{
				handleState32(type);
				break;
			}
			case 34:
			{
				handleState34(type);
				break;
			}
			case 35:
			{
				handleState35(type);
				break;
			}
			case 36:
			{
				handleState36(type);
				break;
			}
			case 37:
			{
				handleState37(type);
				break;
			}
			case 39:
			{
				handleState39(type);
				break;
			}
			case 40:
			{
				handleState40(type);
				break;
			}
			case 41:
			{
				handleState41(type);
				break;
			}
			default:
			{
				// Only logs; bonus is left unchanged, so the same messages repeat on every phase
				// call until something changes the state.
				Viewport.log("State [" + bonus + "] is undefined.");
				Viewport.log("Please make sure to register any state");
				Viewport.log("Going to Main Menu");

				break;
			}
		}
	}

	private void runFrame() throws Exception
	{
		// Each frame runs phase 0 (first frame only), phase 1, phase 2 (unless a change is
		// pending) and then phase 3 (when a change is pending).
		if (Viewport.redrawRequested)
		{
			requestRedraw();
		}
		if (isGameOver)
		{
			// Cleared first so the entry phase runs once, and the counters start from zero for the
			// new state.
			isGameOver = false;
			animationTick = 0;
			lives = 0;
			runState(0);
		}
		// The update phase can call changeState, which sets isPaused and so skips painting for the
		// rest of this frame.
		runState(1);
		if (exitRequested2)
		{
			handleInput();
		}
		// The confirmation check and its painting are limited to states 15 and 4.
		if (isCancelPressed && (bonus == 15 || bonus == 4))
		{
			confirmChoice();
		}
		updateFade();
		if (!isPaused)
		{
			runState(2);
			if (!exitRequested2)
			{
				drawSoftKeys(Viewport.screenGraphics);
			}
		}
		if (exitRequested2)
		{
			paintMenu(Viewport.screenGraphics);
		}
		if (isCancelPressed && (bonus == 15 || bonus == 4))
		{
			paintLevelInfo(Viewport.screenGraphics);
		}
		drawFade(Viewport.screenGraphics);
		// State 15 is the only state that keeps the redraw flag set from one frame to the next.
		if (bonus != 15)
		{
			setRedraw(false);
		}
		flushPending();
		// A state change requested during this frame takes effect here
		if (isPaused)
		{
			// The old state gets its exit phase before bonus changes. The new state gets its entry
			// call on the next frame because isGameOver is now true.
			runState(3);
			isPaused	= false;
			isGameOver	= true;
			// Example: moving from state 4 to 15 leaves lastKeyCode 4, bonus 15 and nextState -1.
			lastKeyCode	= bonus;
			bonus		= nextState;
			nextState	= -1;
			setSpawnCount(0);
		}
		// Counted after the transition, so a new state sees animationTick 0 and lives 0 in its
		// first phase-0 call.
		animationTick++;
		lives		+= Viewport.frameDelta;
		Sprite.updateAll();
	}

	private static void setIdleTicks(final int value)
	{
		idleTicks = value;
	}

	// Starts a loading sequence; each sequence has its own number of steps
	private static void beginLoading(final int handle)
	{
		// Example: handle 4 gives itemCount 2, which means three loadStep calls. Sequence 4 has no
		// step of its own, so it only waits. A handle outside 0 to 7 keeps the previous itemCount.
		isLoaded		= false;
		needsRedraw		= true;
		selectedItem	= 0;
		pendingAction = handle;
		switch (pendingAction)
		{
			case 0:
			{
				itemCount = 29;
				break;
			}
			case 1:
			{
				itemCount = 17;
				break;
			}
			case 2:
			{
				itemCount = 15;
				break;
			}
			case 3:
			{
				itemCount = 7;
				break;
			}
			case 4:
			{
				itemCount = 2;
				break;
			}
			case 5:
			{
				itemCount = 5;
				break;
			}
			case 6:
			{
				itemCount = 18;
				break;
			}
			case 7:
			{
				itemCount = 1;
				break;
			}
		}
	}

	private static boolean finishLoading()
	{
		// True only after loadStep has run the last step and before this method has handed over,
		// so a second call returns false.
		if (needsRedraw && isLoaded)
		{
			if (isLoaded)
			{
				// Loading for state 6 starts the transition with second argument 0; every other
				// target uses 4.
				if (lastChoice == 6)
				{
					startTransition(0, 0, false);
				}
				else
				{
					startTransition(0, 4, false);
				}
				System.gc();
			}
			changeState(lastChoice);
			needsRedraw		= false;
			lastChoice		= -1;
			// drawsLeft is kept only when maxItems is exactly 1.
			if (maxItems != 1)
			{
				drawsLeft = 0;
			}
			return true;
		}
		return false;
	}

	// Performs one step of the current loading sequence
	private void loadStep()
	{
		// Steps run in order of selectedItem, not in the order the cases are written. createSprite
		// reads entries from whichever pack is open, so each step depends on the pack opened by an
		// earlier step.
		if (pendingAction == 0)
		{
			switch (selectedItem)
			{
				case 0:
				{
					// Pack "/6" stays open until step 2 closes it.
					Viewport.openPack("/6");
					break;
				}
				case 22:
				{
					loadSprites88to89();
					sprites[90]	= createSprite(13, 1, false, false);
					sprites[93] = createSprite(16, 0, false, false);
					Viewport.closePack();
					break;
				}
				case 27:
				{
					updateCardSelection();
					break;
				}
				case 18:
				{
					loadSprites62to69();
					break;
				}
				case 16:
				{
					loadSprites70to71();
					break;
				}
				case 17:
				{
					loadSprites72to75();
					break;
				}
				case 15:
				{
					loadSprites54to57();
					break;
				}
				case 19:
				{
					loadSprites58to61();
					Viewport.closePack();
					break;
				}
				case 14:
				{
					loadSprites50to53();
					break;
				}
				case 11:
				{
					// Pack "/7" stays open from here through step 19, and steps 12 to 19 read
					// their entries from it.
					Viewport.openPack("/7");
					break;
				}
				case 20:
				{
					// Pack "/8" stays open through step 22.
					Viewport.openPack("/8");
					loadSprites76to81();
					break;
				}
				case 13:
				{
					loadSprites47to49();
					break;
				}
				case 5:
				{
					pickRandomNames();
					applySetting(1, -1, true);
					break;
				}
				case 4:
				{
					try
					{
						// A failed load is ignored and the sequence moves on.
						Viewport.loadFile("/1", 0, 1);
					}
					catch (final Exception ex)
					{
					}
					break;
				}
				case 10:
				{
					Viewport.openPack("/4");
					sprites[20] = createSprite(4, 15, false, false);
					Viewport.closePack();
					break;
				}
				case 21:
				{
					loadSprites82to87();
					break;
				}
				case 7:
				{
					// Slots 3 to 5 hold the same object as slot 2, not copies.
					sprites[3]	= sprites[2];
					sprites[4]	= sprites[2];
					sprites[5]	= sprites[2];
					break;
				}
				case 2:
				{
					for (int k = 0; k < cardCacheTable.length; k++)
					{
						// Table k comes from data entry 2 + k of the open pack.
						cardCacheTable[k] = (int[][]) (int[][]) Viewport.loadData(2 + k);
						cardCacheTable[k] = convertTable(cardCacheTable[k]);
					}
					initCardFlags();
					loadUnitStats();
					loadItemTable();
					loadAchievements();
					Viewport.closePack();
					break;
				}
				case 23:
				{
					// Keeps the value returned when sprites[8] switches to mode 3, then puts it
					// back in mode 0.
					bonusMode = sprites[8].swapMode(3);
					sprites[8].swapMode(0);
					break;
				}
				case 12:
				{
					if (sprites[7] == null)
					{
						sprites[7]	= createSprite(2, 1, false, false);
					}
					if (sprites[12] == null)
					{
						sprites[12] = createSprite(6, 1, false, false);
					}
					sprites[9]	= createSprite(4, 1, false, false);
					sprites[10] = createSprite(7, 1, false, false);
					sprites[13] = createSprite(9, 0, false, false);
					if (sprites[12] == null)
					{
						sprites[12] = createSprite(6, 0, false, false);
					}
					// The wrappers are made only once, so running this step again keeps the
					// existing objects and their animations.
					if (screen == null)
					{
						screen = new Sprite();
						screen.setSprite(sprites[11]);
					}
					if (buttonGroupB == null)
					{
						buttonGroupB = new Sprite();
						buttonGroupB.setSprite(sprites[11]);
					}
					if (animMenuA == null)
					{
						animMenuA = new Sprite();
						animMenuA.setSprite(sprites[9]);
						animMenuA.setPosition(0, 0);
						animMenuA.playAnimation(0, 1);
					}
					if (animMenuB == null)
					{
						animMenuB = new Sprite();
						animMenuB.setSprite(sprites[9]);
						animMenuB.setPosition(0, 0);
						animMenuB.playAnimation(2, 1);
					}
					break;
				}
			}
		}
		else if (pendingAction == 3)
		{
			switch (selectedItem)
			{
				case 0:
				{
					// Sequence 3 only opens "/7", fills any empty slot from 8 to 11 and closes the
					// pack; steps 3 to 7 do nothing.
					Viewport.openPack("/7");
					break;
				}
				case 1:
				{
					if (sprites[8] == null)
					{
						sprites[8] = createSprite(3, 0, false, false);
					}
					if (sprites[9] == null)
					{
						sprites[9] = createSprite(4, 1, false, false);
					}
					if (sprites[10] == null)
					{
						sprites[10] = createSprite(7, 1, false, false);
					}
					if (sprites[11] == null)
					{
						sprites[11] = createSprite(5, 0, false, false);
					}
					break;
				}
				case 2:
				{
					Viewport.closePack();
					break;
				}
			}
		}
		else if (pendingAction == 4)
		{
		}
		else if (pendingAction == 1)
		{
			switch (selectedItem)
			{
				case 0:
				{
					// Sequence 1 swaps the font resources: fontAdvances go here, and fontOffsets
					// are loaded at step 16. Sequence 2 does the opposite.
					unloadAll(fontAdvances);
					break;
				}
				case 1:
				{
					if (detailLevel() == 3)
					{
						loadSpriteSets();
					}
					sprites[47] = null;
					sprites[10] = null;
					break;
				}
				case 2:
				{
					clearButtons();
					break;
				}
				case 3:
				{
					System.gc();
					freeMisc();
					refreshTiles();
					break;
				}
				case 4:
				{
					// Targets 17, 34 and 16 drop the two HUD sprites; every other target loads
					// them from "/9" if they are missing.
					if (lastChoice == 17 || lastChoice == 34 || lastChoice == 16)
					{
						sprites[38] = null;
						sprites[39] = null;
					}
					else
					{
						Viewport.openPack("/9");
						if (sprites[38] == null)
						{
							sprites[38] = createSprite(0, 0, false, false);
							// The fill colour is read from cardPixelCache, which must already be
							// filled when this step runs.
							sprites[38].setFillColor(cardPixelCache[0][7][1]);
						}
						if (sprites[39] == null)
						{
							sprites[39] = createSprite(1, 0, false, false);
							sprites[39].setFillColor(cardPixelCache[0][7][1]);
						}
						Viewport.closePack();
					}
					break;
				}
				case 5:
				{
					// Steps 5 to 11 all check skipBattleAssets, so when it is set pack "/4" is
					// neither opened here nor closed at step 11.
					if (skipBattleAssets)
					{
						break;
					}
					Viewport.openPack("/4");
					break;
				}
				case 6:
				{
					if (skipBattleAssets)
					{
						break;
					}
					sprites[15] = createSprite(0, 0, true, true);
					sprites[18] = createSprite(2, 1, false, false);
					break;
				}
				case 7:
				{
					if (skipBattleAssets)
					{
						break;
					}
					sprites[19] = createSprite(3, 1, false, false);
					if (sprites[20] == null)
					{
						sprites[20] = createSprite(4, 15, false, false);
					}
					sprites[23] = createSprite(6, 1, false, false);
					break;
				}
				case 8:
				{
					if (skipBattleAssets)
					{
						break;
					}
					if (sprites[21] == null)
					{
						sprites[21] = createSprite(5, 255, false, false);
					}
					for (int k = 0; k < sprites[21].frameCount; k++)
					{
						// This step builds frames 0 to 3 and step 9 builds frames 8 and up; frames
						// 4 to 7 are built only by buildAll in step 9.
						if (k < 4)
						{
							sprites[21].buildFrame(k, 0, -1, -1);
						}
					}
					break;
				}
				case 9:
				{
					if (skipBattleAssets)
					{
						break;
					}
					for (int k = 0; k < sprites[21].frameCount; k++)
					{
						if (k > 7)
						{
							sprites[21].buildFrame(k, 0, -1, -1);
						}
					}
					sprites[21].buildAll();
					sprites[27] = createSprite(7, 0, false, false);
					break;
				}
				case 10:
				{
					if (skipBattleAssets)
					{
						break;
					}
					sprites[28] = createSprite(8, 0, false, false);
					sprites[32] = createSprite(9, 0, false, false);
					sprites[33] = createSprite(10, 0, false, false);
					// Slot 34 shares slot 33's object, and slot 43 shares slot 18's object.
					sprites[34] = sprites[33];
					sprites[35] = createSprite(11, 0, false, false);
					sprites[43] = sprites[18];
					sprites[45] = createSprite(13, 0, false, false);
					break;
				}
				case 11:
				{
					if (skipBattleAssets)
					{
						break;
					}
					Viewport.closePack();
					break;
				}
				case 15:
				{
					// Example: lastChoice 15 runs prepareBattle, then gc and drawFullHud.
					// lastChoice 34 runs prepareBattle and then prepareArena. lastChoice 17 with
					// nextState other than 34 goes to prepareAltStage.
					if (nextState == 34 || lastChoice != 17)
					{
						if (lastChoice == 16)
						{
							prepareMinigame();
							break;
						}
						if (lastChoice == 17)
						{
							prepareMinigame();
							break;
						}
						if (lastChoice == 15 || lastChoice == 34)
						{
							prepareBattle();
						}
						if (lastChoice == 34)
						{
							prepareArena();
							break;
						}
						System.gc();
						drawFullHud();
						break;
					}
					prepareAltStage();
					break;
				}
				case 16:
				{
					loadAll(fontOffsets);
					break;
				}
			}
		}
		else if (pendingAction == 2)
		{
			switch (selectedItem)
			{
				case 0:
				{
					// A paused flag left from before is turned into focusPending, and a name
					// waiting in pendingText becomes playerNames[0].
					if (paused)
					{
						paused		= false;
						focusPending	= true;
					}
					if (pendingText != null)
					{
						playerNames[0]	= pendingText;
						pendingText		= null;
					}
					break;
				}

				case 1:
				{
					applySetting(0, bannerIndexByte, true);
					resetRound();
					break;
				}
				case 2:
				{
					unloadAll(fontOffsets);
					loadAll(fontAdvances);
					break;
				}
				case 3:
				{
					if (aiTurn)
					{
						freeAiResources();
					}
					activeGroup = null;
					break;
				}
				case 4:
				{
					// Steps 5 to 14 of this sequence reload slots 47 to 89 after they are cleared
					// here. The loaders skip filled slots, so the clearing is what makes them load
					// fresh copies.
					resetState();
					// Keeps the fonts (index 20)
					for (int k = 15; k <= 46; k++)
					{
						if (k != 20)
						{
							sprites[k] = null;
						}
					}
					for (int k = 47; k <= 89; k++)
					{
						if (sprites[k] != null)
						{
							sprites[k] = null;
						}
					}
					refreshTiles();
					break;
				}
				case 5:
				{
					Viewport.openPack("/7");
					loadSprites47to49();
					break;
				}
				case 6:
				{
					loadSprites50to53();
					break;
				}
				case 7:
				{
					loadSprites54to57();
					break;
				}
				case 8:
				{
					loadSprites70to71();
					break;
				}
				case 9:
				{
					loadSprites72to75();
					break;
				}
				case 10:
				{
					loadSprites62to69();
					break;
				}
				case 11:
				{
					loadSprites58to61();
					if (sprites[10] == null)
					{
						sprites[10] = createSprite(7, 1, false, false);
					}
					Viewport.closePack();
					break;
				}
				case 12:
				{
					Viewport.openPack("/8");
					loadSprites76to81();
					break;
				}
				case 13:
				{
					loadSprites82to87();
					break;
				}
				case 14:
				{
					loadSprites88to89();
					Viewport.closePack();
					try
					{
						// Resource 0 of "/3" is loaded after the pack closes; a failure is
						// ignored.
						Sprite.loadResource("/3", 0);
					}
					catch (final Exception ex)
					{
					}
					break;
				}
			}
		}
		// The message is logged on every step of every sequence.
		Viewport.log(message);
		if (!isLoaded)
		{
			// Example: itemCount 15 runs steps 0 to 15. After the sixteenth call selectedItem is
			// set back to 15, isLoaded is true and dirty is set.
			selectedItem++;
			if (selectedItem >= itemCount + 1)
			{
				isLoaded		= true;
				selectedItem	= itemCount;
				dirty			= true;
			}
		}
	}

	private static void drawProgressBar(final int width, final int total, final int y)
	{
		// Lights amountW of the 20 segments, a share of 20 minus 6, so a full share lights 14 and
		// half lights 4; total must not be zero. Each segment is stickW + 1 pixels apart, so a
		// frame 6 width of 6 puts the first segment at x 18 and steps by 7.
		final int stickW = sprites[6].frameWidth(6);
		final int amountW = width * 20 / total - 6;
		final int segmentW = stickW + 1;
		final int offsetSegmentW = stickW >> 1;
		for (int k = 0; k < 20; k++)
		{
			if (k < amountW)
			{
				sprites[6].drawFrame(Viewport.screenGraphics, 8, 10 + offsetSegmentW + k
						* segmentW + 5, y - 14, 0);
			}
		}
	}

	private static void updateFrame()
	{
		// lives % 5 keeps frame in 0 to 4.
		frame = lives % 5;
	}

	private static Placement createSprite(final int item, final int mode, final boolean prepareFrames, final boolean cacheAll)
	{
		return buildSprite(item, mode, prepareFrames, cacheAll);
	}

	/**
	 * Reads entry item of the open pack. With prepareFrames, item 2 builds every frame and any
	 * other item builds only frame 0. cacheAll builds everything. A theme palette is applied only
	 * when both flags are false and lookupPalette does not return -1.
	 */
	private static Placement buildSprite(final int item, final int mode, final boolean prepareFrames, final boolean cacheAll)
	{
		final Placement lh;
		(lh = new Placement()).load(Viewport.packEntry(item), 0);
		int paletteId = 0;
		if (prepareFrames)
		{
			if (item == 2)
			{
				for (int k = 0; k < lh.frameCount; k++)
				{
					lh.buildFrame(k, 0, -1, -1);
				}
			}
			else
			{
				lh.buildFrame(0, 0, -1, -1);
			}
		}
		if (cacheAll)
		{
			lh.buildAll();
		}
		if (!prepareFrames && !cacheAll)
		{
			if ((paletteId = lookupPalette(Viewport.currentTheme(), item)) != -1)
			{
				lh.applyPalette(paletteId);
			}
		}
		return lh;
	}

	private static void releaseSprite(final int index)
	{
		// The slot must hold a sprite, since release is called on it before the slot is cleared.
		sprites[index].release();
		sprites[index] = null;
	}

	private static void loadBaseResources()
	{
		try
		{
			// Any failure is ignored, and then the Sprite interval and limit are not set either.
			Viewport.preload("/0");
			Sprite.setInterval(20);
			Sprite.setLimit(100);
		}
		catch (final Exception ex)
		{
		}
	}

	private static void loadAll(final int[] ids)
	{
		// The whole loop sits in one try, so the first failing id stops the remaining ids without
		// any report; unloadAll works the same way.
		try
		{
			final int bound = ids.length;
			for (int k = 0; k < bound; k++)
			{
				Sprite.loadResource("/3", ids[k]);
			}
		}
		catch (final Exception ex)
		{
		}
	}

	private static void unloadAll(final int[] ids)
	{
		try
		{
			final int bound = ids.length;
			for (int k = 0; k < bound; k++)
			{
				Sprite.unloadResource(ids[k]);
			}
		}
		catch (final Exception ex)
		{
		}
	}

	private static void loadSprites47to49()
	{
		// Slots 47 to 75 load pack entry slot minus 36, for example slot 47 from item 11. Each
		// slot is loaded only when empty, so repeated calls keep what is already there.
		if (sprites[47] == null)
		{
			sprites[47] = createSprite(11, 255, true, true);
		}
		if (sprites[48] == null)
		{
			sprites[48] = createSprite(12, 255, false, false);
		}
		if (sprites[49] == null)
		{
			sprites[49] = createSprite(13, 255, false, false);
		}
	}

	private static void loadSprites50to53()
	{
		if (sprites[50] == null)
		{
			sprites[50] = createSprite(14, 255, false, false);
		}
		if (sprites[51] == null)
		{
			sprites[51] = createSprite(15, 255, false, false);
		}
		if (sprites[52] == null)
		{
			sprites[52] = createSprite(16, 255, false, false);
		}
		if (sprites[53] == null)
		{
			sprites[53] = createSprite(17, 255, false, false);
		}
	}

	private static void loadSprites54to57()
	{
		if (sprites[54] == null)
		{
			sprites[54] = createSprite(18, 1, false, false);
		}
		if (sprites[55] == null)
		{
			sprites[55] = createSprite(19, 1, false, false);
		}
		if (sprites[56] == null)
		{
			sprites[56] = createSprite(20, 1, false, false);
		}
		if (sprites[57] == null)
		{
			sprites[57] = createSprite(21, 1, false, false);
		}
	}

	private static void loadSprites70to71()
	{
		if (sprites[70] == null)
		{
			sprites[70] = createSprite(34, 1, false, false);
		}
		if (sprites[71] == null)
		{
			sprites[71] = createSprite(35, 1, false, false);
		}
	}

	private static void loadSprites72to75()
	{
		if (sprites[72] == null)
		{
			sprites[72] = createSprite(36, 1, false, false);
		}
		if (sprites[73] == null)
		{
			sprites[73] = createSprite(37, 1, false, false);
		}
		if (sprites[74] == null)
		{
			sprites[74] = createSprite(38, 1, false, false);
		}
		if (sprites[75] == null)
		{
			sprites[75] = createSprite(39, 1, false, false);
		}
	}

	private static void loadSprites62to69()
	{
		if (sprites[62] == null)
		{
			sprites[62] = createSprite(26, 1, false, false);
		}
		if (sprites[63] == null)
		{
			sprites[63] = createSprite(27, 1, false, false);
		}
		if (sprites[64] == null)
		{
			sprites[64] = createSprite(28, 1, false, false);
		}
		if (sprites[65] == null)
		{
			sprites[65] = createSprite(29, 1, false, false);
		}
		if (sprites[66] == null)
		{
			sprites[66] = createSprite(30, 1, false, false);
		}
		if (sprites[67] == null)
		{
			sprites[67] = createSprite(31, 1, false, false);
		}
		if (sprites[68] == null)
		{
			sprites[68] = createSprite(32, 1, false, false);
		}
		if (sprites[69] == null)
		{
			sprites[69] = createSprite(33, 1, false, false);
		}
	}

	private static void loadSprites58to61()
	{
		if (sprites[58] == null)
		{
			sprites[58] = createSprite(22, 1, false, false);
		}
		if (sprites[59] == null)
		{
			sprites[59] = createSprite(23, 1, false, false);
		}
		if (sprites[60] == null)
		{
			sprites[60] = createSprite(24, 1, false, false);
		}
		if (sprites[61] == null)
		{
			sprites[61] = createSprite(25, 1, false, false);
		}
	}

	private static void loadSprites76to81()
	{
		// Unlike the loaders for slots 47 to 75, slots 76 to 89 are always overwritten. Here
		// entries 0 to 5 of the open pack go to slots 76 to 81.
		sprites[76] = createSprite(0, 3, false, false);
		sprites[77] = createSprite(1, 3, false, false);
		sprites[78] = createSprite(2, 3, false, false);
		sprites[79] = createSprite(3, 3, false, false);
		sprites[80] = createSprite(4, 3, false, false);
		sprites[81] = createSprite(5, 3, false, false);
	}

	private static void loadSprites82to87()
	{
		sprites[82] = createSprite(6, 3, false, false);
		sprites[83] = createSprite(7, 3, false, false);
		sprites[84] = createSprite(8, 3, false, false);
		sprites[85] = createSprite(9, 3, false, false);
		sprites[86] = createSprite(10, 3, false, false);
		sprites[87] = createSprite(11, 3, false, false);
	}

	private static void loadSprites88to89()
	{
		// Slots 88 and 89 take entries 15 and 12 of the open pack.
		sprites[88] = createSprite(15, 255, false, false);
		sprites[89] = createSprite(12, 255, false, false);
	}

	// HUD
	private static void drawFullHud()
	{
		drawHud(true, true, true);
	}

	private static void drawHudFrame(final boolean withFrame)
	{
		drawHudBase(withFrame, true);
	}

	private static void drawHudBase(final boolean withFrame, final boolean withOverlay)
	{
		drawHud(withFrame, withOverlay, false);
	}

	/**
	 * Draw order sets what ends up on top: frame and backdrop first, then player markers and
	 * players, then the overlay, with activeItem last.
	 */
	private static void drawHud(final boolean withFrame, final boolean withOverlay, final boolean withPlayers)
	{
		if (withFrame)
		{
			if (!showAllSlots)
			{
				sprites[39].drawFrame(graphics, 0, 0, 0, 0);
				// A single-player HUD mode or an AI turn shows a reduced set of frames (4, 14,
				// 16); otherwise, or whenever showAllSlots is set, frame 0 and frames 14 to 17 are
				// drawn.
				if (hudMode == 1 || aiTurn)
				{
					sprites[38].drawFrame(graphics, 4, 0, 0, 0);
					sprites[38].drawFrame(graphics, 14, 0, 0, 0);
					sprites[38].drawFrame(graphics, 16, 0, 0, 0);
				}
				else
				{
					sprites[38].drawFrame(graphics, 0, 0, 0, 0);
					for (int k = 0; k < 4; k++)
					{
						sprites[38].drawFrame(graphics, 14 + k, 0, 0, 0);
					}
				}
			}
			else
			{
				sprites[39].drawFrame(graphics, 0, 0, 0, 0);
				sprites[38].drawFrame(graphics, 0, 0, 0, 0);
				for (int k = 0; k < 4; k++)
				{
					sprites[38].drawFrame(graphics, 14 + k, 0, 0, 0);
				}

			}
		}
		if (withPlayers)
		{
			// -1 means there is no active player. Marker frames are offset by the player's slot,
			// so slot 2 uses frames 12 and 16 for the active player and frames 8 and 20 for the
			// selected one.
			if (activePlayerIndex != -1)
			{
				sprites[38].drawFrame(graphics, 10 + players[activePlayerIndex].slot, 0,
						0, 0);
				sprites[38].drawFrame(graphics, 14 + players[activePlayerIndex].slot, 0,
						0, 0);
			}
			sprites[38].drawFrame(graphics, 6 + players[selectedPlayerIndex].slot, 0, 0, 0);
			sprites[38].drawFrame(graphics, 18 + players[selectedPlayerIndex].slot, 0, 0, 0);
			if (!withOverlay)
			{
				sprites[38].drawFrame(graphics, 14 + players[selectedPlayerIndex].slot, 0, 0, 0);
				sprites[38].drawFrame(graphics, 18 + players[selectedPlayerIndex].slot, 0, 0, 0);
				players[selectedPlayerIndex].draw(graphics);
				if (activePlayerIndex != -1)
				{
					players[activePlayerIndex].draw(graphics);
					// The player in slot 3 is redrawn on top when slot 2 is involved
					if (players[activePlayerIndex].slot == 2
							|| players[selectedPlayerIndex].slot == 2)
					{
						// Scans the first four players, so players must hold at least four
						// entries. The one in slot 3 is drawn last so it covers players in slot 2.
						for (int k = 0; k < 4; k++)
						{
							if (players[k].slot == 3)
							{
								// A player in state 2 is drawn without its slot highlight.
								if (players[k].state != 2)
								{
									sprites[38].drawFrame(graphics, 14
											+ players[k].slot, 0, 0, 0);
									if (selectedPlayerIndex == k)
									{
										sprites[38].drawFrame(graphics, 18
												+ players[k].slot, 0, 0, 0);
									}
								}
								players[k].draw(graphics);
								break;
							}
						}
					}
				}
			}
		}
		if (withOverlay)
		{
			drawHudOverlay(graphics);
		}

		if (withFrame)
		{
			// Drawn only with the frame and always after the overlay, so it stays on top.
			activeItem.draw(graphics);
		}
	}
}
