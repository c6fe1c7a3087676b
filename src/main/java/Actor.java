/*
 * Moves and draws one game piece. layout picks its target from the row it belongs to or from a
 * central pile, then sets a per-frame step. update advances the piece each frame until its frame
 * count runs out, and after that places it at its seat every frame. All instances share static
 * fields: the piece size and spacings (measured lazily in playAnim), a count of pieces still
 * moving, and the union of their move areas; when the last move ends, that union is reset and
 * Game.nextPhase(2) is called. playAnim must run before setPose or setPosition, since it assigns
 * the image and sprite they use, and layout expects posX and posY to hold the start point.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Seats and layout modes share one pattern: 0 is the bottom edge, 1 left, 2 top, 3 right, 4 the
 * centre of a layout rectangle and 5 the screen centre.
 */
final class Actor implements ScreenSize, LayoutData {

	public Actor neighbor;
	/**
	 * Link followed by layout's walk from level.first, and compared with the selector head in
	 * playAnim.
	 */
	public Actor parent;
	public int kind;
	public int variant;
	/**
	 * Position within the row, compared with the level cursor by layout and offsetFor to choose
	 * wide or narrow spacing.
	 */
	public int team;
	/**
	 * Set by lock; it stops sprite stepping in setPose and turns on the busy overlays.
	 */
	public boolean busy;
	public int cellX, cellY, posX, posY;
	/**
	 * Destination set by layout; at seat 5 a zero coordinate counts as no target.
	 */
	private int targetX, targetY;
	/**
	 * Per-frame move, cleared when the move ends.
	 */
	private int stepX, stepY;
	/**
	 * Piece size, measured from frame 0 of sheet 56 the first time playAnim runs; zero until then.
	 */
	public static int width2, height2;
	/**
	 * Wide and narrow distances between neighbours in a row, e.g. width2 30 gives spacing 10 and
	 * gap 2.
	 */
	public static int spacing, gap;
	public int hold = -1;
	/**
	 * Shared by all actors; while set, update eases seat 0 pieces toward pos instead of jumping
	 * there.
	 */
	public static boolean dragging;
	/**
	 * Index into slots: 0 to 4 for scattered small pieces, 5 for the single large spot.
	 */
	private int slot;
	public boolean moving;
	Sprite sprite;
	private SpriteSheet image;
	public boolean active;
	/**
	 * Animation frame started by layout; update waits for it to finish before calling playAnim,
	 * and playAnim will not replace it while it runs.
	 */
	private int pendingAnim = -1;
	/**
	 * Frames left in the current move; the move takes count - 1 steps and ends when this reaches
	 * zero.
	 */
	private int count;
	/**
	 * Frames to wait before the move starts counting down.
	 */
	public int delay;
	/**
	 * Number of actors mid-move; the last one to arrive resets the shared area and advances the
	 * phase.
	 */
	public static int activeCount = 0;
	/**
	 * Scatter offsets for the centre pile, cycled by spawnIndex and scaled by Screen.scaleX and
	 * scaleY.
	 */
	private static int[] offsetsX = new int[]{-9, -3, 7, 12, 2};
	private static int[] offsetsY = new int[]{-10, 3, -14, -3, -7};
	/**
	 * Last actor to arrive in each slot as selector head; a newcomer clears moving on the one it
	 * replaces.
	 */
	public static Actor[] slots = new Actor[6];
	private static int spawnIndex;
	/**
	 * Screen area this actor's move covers, with the far corner widened by height2.
	 */
	private int minX, minY, maxX, maxY;
	/**
	 * Union of the areas of all moves in progress; a zero-size box at the screen centre when there
	 * are none.
	 */
	private static int bgLeft = halfWidth;
	private static int bgTop = halfHeight;
	private static int bgRight = halfWidth;
	private static int bgBottom = halfHeight;

	public Actor() {
		return;
	}

	/**
	 * Starts a move of count frames. It raises activeCount, chooses the target from level.mode,
	 * works out the step and shared area, and sets the sheet and arrival animation from msgId. A
	 * count of 0 leaves step and area untouched.
	 */
	public final void layout(boolean searchB, int count, int msgId, Level level) {
		this.active = true;
		if (this.active) {
			activeCount++;
		}
		this.count = count;
		int mode = level.mode;
		// Modes 0 to 3 place the actor in a row along one edge; span is the row length and start
		// the first slot.
		if (mode != 5) {
			int size = level.size;
			int current = level.cursor.index;
			int start;
			if (mode == 0) {
				int span;
				// Mode 0 uses fixed distances 8 and 2; e.g. width2 30, size 6 and currentIndex 0
				// give span 30 + 32 + 4 = 66.
				if (size > 4) {
					if (Game.currentIndex == 0) {
						span = width2 + 32 + 2 * (size - 4);
					} else {
						span = width2 + 24 + 2 * (size - 4);
					}
				} else if (Game.currentIndex == 0) {
					span = width2 + size * 8;
				} else {
					span = width2 + 8 * (size - 1);
				}
				// The row is centred, but its right end is kept at 165 or less; on a 300-wide
				// screen start 117 plus 66 passes 165, so start becomes 99.
				if ((start = ScreenSize.width - span >> 1) + span > 165) {
					start = 165 - span;
				}
			} else {
				int span;
				// Other edges use spacing for three distances and gap for the rest.
				if (size > 4) {
					span = width2 + spacing * 3 + gap * (size - 4);
				} else {
					span = width2 + spacing * (size - 1);
				}
				// Top and right rows start at the far end and walk back, so offsets are subtracted
				// there; the 20 lifts side rows 10 pixels above centre.
				if (mode == 2) {
					start = (ScreenSize.width + span >> 1) - width2;
				} else if (mode == 1) {
					start = ScreenSize.height - span - 20 >> 1;
				} else {
					start = (ScreenSize.height + span - 20 >> 1) - width2;
				}
			}
			// Walk the row until this actor's team is reached, accumulating the offset.
			Actor node = level.first;
			// If no node carries this team, the target keeps its previous value.
			while (node != null) {
				if (node.team == this.team) {
					switch (mode) {
						case 0:
							this.targetX = start;
							this.targetY = ScreenSize.height - height2;
							break;
						case 1:
							this.targetX = -15;
							this.targetY = start;
							break;
						case 2:
							this.targetX = start;
							this.targetY = -15;
							break;
						case 3:
							this.targetX = ScreenSize.width - height2 + 15;
							this.targetY = start;
							break;
						default:
							break;
					}
					break;
				}
				// The distance added belongs to the node just stepped to, judged by its team
				// against the cursor.
				if ((node = node.parent) != null) {
					// In mode 0 on player 0's turn, the piece after the cursor gets a fixed 20
					// instead.
					if (mode == 0 && node.team == current + 1 && Game.currentIndex == 0) {
						start += 20;
						continue;
					}
					if (mode != 0 && mode != 1) {
						start -= node.offsetFor(current, size, mode == 0);
						continue;
					}
					start += node.offsetFor(current, size, mode == 0);
				}
			}
		} else if (this.isSmall()) {
			// e.g. the eighth spawn (spawnIndex 7) uses point 2, shifted 7 right and 14 up before
			// scaling.
			this.targetX = (ScreenSize.width - width2 >> 1) + offsetsX[spawnIndex % 5] * Screen.scaleX;
			this.targetY = (ScreenSize.height - height2 >> 1) + offsetsY[spawnIndex % 5] * Screen.scaleY;
			this.slot = spawnIndex % 5;
			this.moving = true;
			spawnIndex++;
		} else {
			this.targetX = ScreenSize.width - width2 >> 1;
			this.targetY = ScreenSize.height - height2 >> 1;
			this.moving = true;
			this.slot = 5;
		}
		// Steps divide by count when the distance splits evenly, else by count - 1; e.g. 100
		// pixels over 8 frames gives 100 / 7 = 14. A count of 1 always divides evenly, so count -
		// 1 is never zero here.
		if (this.count != 0) {
			// Per-frame step towards the target and the area covered by the move.
			this.stepX = (this.targetX - this.posX) % this.count == 0 ? (this.targetX - this.posX) / this.count : (this.targetX - this.posX) / (this.count - 1);
			this.stepY = (this.targetY - this.posY) % this.count == 0 ? (this.targetY - this.posY) / this.count : (this.targetY - this.posY) / (this.count - 1);
			this.minX = this.targetX < this.posX ? this.targetX : this.posX;
			this.minY = this.targetY < this.posY ? this.targetY : this.posY;
			this.maxX = (this.targetX > this.posX ? this.targetX : this.posX) + height2;
			this.maxY = (this.targetY > this.posY ? this.targetY : this.posY) + height2;
			// The first actor of a batch sets the shared area; later ones merge into it with
			// Game.union.
			if (activeCount == 1) {
				bgLeft = this.minX;
				bgTop = this.minY;
				bgRight = this.maxX;
				bgBottom = this.maxY;
			} else {
				int[] rect = Game.union(this.minX, this.minY, this.maxX, this.maxY, bgLeft, bgTop, bgRight, bgBottom);
				bgLeft = rect[0];
				bgTop = rect[1];
				bgRight = rect[2];
				bgBottom = rect[3];
			}
		}
		// Sheet 55 is the default; the branches below switch some cases to sheet 57 and choose
		// pendingAnim.
		this.sprite.setSheet(Game.sprites[55]);
		// msgId 4 only acts in mode 0; in other modes it keeps sheet 55 without setting a frame.
		if (msgId == 4) {
			if (mode == 0) {
				this.sprite.setSheet(Game.sprites[57]);
				this.pendingAnim = this.variant + 5;
				this.pendingAnim = 5;
				this.sprite.setFrame(this.pendingAnim, 1);
				this.sprite.variant = this.variant;
				return;
			}
		} else if (mode == 5) {
			this.sprite.setSheet(Game.sprites[57]);
			if (msgId != 0) {
				this.pendingAnim = 0 + (msgId - 1);
				this.sprite.setFrame(this.pendingAnim, 1);
				this.sprite.variant = this.variant;
				return;
			}
		} else {
			// msgId 0 on a side edge plays frame 4; on the bottom edge pendingAnim keeps its
			// earlier value.
			if (msgId == 0) {
				this.sprite.setSheet(Game.sprites[57]);
				switch (mode) {
					case 1:
						this.pendingAnim = 4;
						break;
					case 2:
						this.pendingAnim = 4;
						break;
					case 3:
						this.pendingAnim = 4;
						break;
					default:
						break;
				}
			} else if (mode == 0) {
				this.sprite.setSheet(Game.sprites[57]);
				switch (msgId) {
					case 1:
						this.pendingAnim = 5;
						break;
					case 2:
						this.pendingAnim = this.variant + 5;
						this.pendingAnim = 5;
						break;
					case 3:
						this.pendingAnim = this.variant + 5;
						this.pendingAnim = 5;
						break;
					default:
						break;
				}
			} else if (msgId == 1 && mode == 2) {
				this.pendingAnim = 8;
			} else if (msgId == 2 && mode == 1) {
				this.pendingAnim = 10;
			} else if (msgId == 2 && mode == 3) {
				this.pendingAnim = 11;
			} else if (msgId == 3 && mode == 2) {
				this.pendingAnim = 12;
			} else if (msgId == 1 && mode == 3) {
				this.pendingAnim = 9;
			} else if (msgId == 3 && mode == 1) {
				this.pendingAnim = 13;
			}
			this.sprite.setFrame(this.pendingAnim, 1);
			this.sprite.variant = this.variant;
		}
	}

	/**
	 * Draws seat overlays on Game.screenGraphics, or on the current Engine.graphics when direct is
	 * true. Engine.graphics is restored at the end so callers keep drawing where they were.
	 */
	public final void setPose(int seat, boolean direct) {
		// Kinds 13 and 14 lose their variant at seats 0 and 4, which also changes the sheet
		// playAnim picks later.
		if ((this.kind == 13 || this.kind == 14) && this.variant != 0 && (seat == 0 || seat == 4)) {
			this.variant = 0;
		}
		// Seats 0 and 5 show image entry variant - 1, and variant 0 leaves the selection as it
		// was; other seats always show entry 0.
		if (seat == 0) {
			if (this.variant != 0) {
				this.image.select(this.variant - 1);
			}
		} else if (seat == 5) {
			if (this.variant != 0) {
				this.image.select(this.variant - 1);
			}
		} else {
			this.image.select(0);
		}
		Graphics previous = Engine.graphics;
		this.sprite.x = this.posX;
		this.sprite.y = this.posY;
		if (!direct) {
			Engine.graphics = Game.screenGraphics;
		}
		// Sheet 56 has one frame per variant, offset by one; the default sheet and sheet 51 follow
		// Game.sharedFrame.
		if (this.sprite.kindSheet.equals(Game.sprites[56])) {
			this.sprite.variant = this.variant - 1;
		} else if (this.sprite.kindSheet.equals(Game.sprites[Game.defaultSpriteId])
				|| this.sprite.kindSheet.equals(Game.sprites[51])) {
			this.sprite.variant = Game.sharedFrame;
		}
		// A busy actor's sprite is held still.
		if (!this.busy) {
			this.sprite.step();
		}
		// The marker from sheet 70 appears only while Game.countOf(35) is positive and cellY is
		// not 1.
		if (seat == 0 && (this.sprite.kindSheet.equals(Game.sprites[56])
				|| this.sprite.kindSheet.equals(Game.sprites[54]))) {
			int shown = Game.countOf(35) > 0 ? 1 : 0;
			if (this.cellY != 1 && shown != 0) {
				Game.sprites[70].draw(Engine.graphics, 0, this.posX, this.posY, 0, 0, 0);
			}
		}
		if (this.busy && seat == 0 && (this.sprite.kindSheet.equals(Game.sprites[56])
				|| this.sprite.kindSheet.equals(Game.sprites[54]))) {
			Game.sprites[186].draw(Engine.graphics, 23, this.posX, this.posY, 0, 0, 0);
		}
		// Side seats 1, 2 and 3 get overlay frames 25, 26 and 27.
		if (this.busy && seat != 0 && this.sprite.kindSheet.equals(Game.sprites[80])) {
			if (seat == 1) {
				Game.sprites[186].draw(Engine.graphics, 25, this.posX, this.posY, 0, 0, 0);
			} else if (seat == 2) {
				Game.sprites[186].draw(Engine.graphics, 26, this.posX, this.posY, 0, 0, 0);
			}
			if (seat == 3) {
				Game.sprites[186].draw(Engine.graphics, 27, this.posX, this.posY, 0, 0, 0);
			}
		}
		if (!direct) {
			Engine.graphics = previous;
		}
	}

	/**
	 * Draws frame 4 of sheet 34 under pieces on sheet 56, then the seat overlays straight onto
	 * Engine.graphics.
	 */
	public final void showPose(int pose, boolean restore) {
		if (this.sprite.kindSheet.equals(Game.sprites[56])) {
			Game.sprites[34].draw(Engine.graphics, 4, this.posX, this.posY, 0, 0, 0);
		}
		this.setPose(pose, true);
	}

	/**
	 * Runs each frame: it advances an active move, then places the actor for its seat, where pos
	 * is the position along the edge and selected the team to raise. Placement is skipped while a
	 * popup shows, while delay counts down or while the move has frames left.
	 */
	public final void update(int seat, int pos, int selected) {
		if (this.active) {
			// A visible popup freezes moves, delays and sprite timing.
			if (Game.popupSprite.frame >= 0 && Popup.visible) {
				return;
			}
			if (this.delay > 0) {
				this.delay--;
				return;
			}
			// Once layout's arrival animation finishes, playAnim switches to the seat's normal
			// look.
			if (this.sprite.frame == this.pendingAnim && this.sprite.isFinished()) {
				this.pendingAnim = -1;
				this.playAnim(seat);
			}
			this.count--;
			// With count 8 the actor moves on seven frames and ends on the eighth without a step;
			// placement below then sets the final position.
			if (this.count <= 0) {
				this.active = false;
				if (seat >= 0 && seat <= 3) {
					Game.arrived[Game.playerAtSeat(seat)] = true;
				}
				// The last arrival resets the shared area to an empty box at the centre and moves
				// the game to the next phase.
				if (--activeCount == 0) {
					Game.repaint = true;
					bgLeft = ScreenSize.halfWidth;
					bgTop = ScreenSize.halfHeight;
					bgRight = ScreenSize.halfWidth;
					bgBottom = ScreenSize.halfHeight;
					Game.nextPhase(2);
				}
				this.stepX = 0;
				this.stepY = 0;
				this.count = 0;
				if (this == Game.flyingActor) {
					Game.flyingActor = null;
				}
				this.playAnim(seat);
				// Only the selector head is recorded and claims its slot.
				if (this == Game.selector.head) {
					Game.recordPlay(this.kind, this.variant);
					if (slots[this.slot] != null) {
						slots[this.slot].moving = false;
					}
					slots[this.slot] = this;
				}
			} else {
				this.setPosition(this.posX + this.stepX, this.posY + this.stepY);
			}
			if (this.sprite != null) {
				this.sprite.update(Engine.elapsed);
			}
			// On the arrival frame count is zero, so placement runs and the sprite is updated a
			// second time.
			if (this.count > 0) {
				return;
			}
		}
		switch (seat) {
			case 0:
				if (!Game.humanTurn) {
					// While dragging, the selected piece rises by spacing / 2 per frame to spacing
					// above the bottom, and the others sink back. x moves 8 pixels a frame toward
					// pos and snaps once within 8.
					if (dragging) {
						if (selected == this.team) {
							if (this.posY > ScreenSize.height - height2 - spacing) {
								this.setPosition(this.posX, this.posY - spacing / 2);
								Game.repaint = true;
							}
							if (this.posY <= ScreenSize.height - height2 - spacing) {
								this.setPosition(this.posX, ScreenSize.height - height2 - spacing);
							}
						} else {
							// Resting height curves with distance from centre: with height2 40, a
							// centred piece rests 2 above height - height2, and one 50 off centre
							// rests 10 below it, since (10 - 50) >> 2 is -10.
							int restY = ScreenSize.height - height2
									- ((height2 >> 2) - Math.abs(ScreenSize.halfWidth - (this.posX + (width2 >> 1))) >> 2);
							if (this.posY < restY) {
								this.setPosition(this.posX, this.posY + spacing / 2);
								Game.repaint = true;
							}
							if (this.posY >= restY) {
								this.setPosition(this.posX, restY);
							}
						}
						if (this.posX < pos) {
							this.posX += 8;
							Game.repaint = true;
						} else if (this.posX > pos) {
							this.posX -= 8;
							Game.repaint = true;
						}
						if (Math.abs(this.posX - pos) < 8) {
							this.setPosition(pos, this.posY);
						}
						break;
					}
					// Without dragging, the selected piece jumps straight to its raised height and
					// skips alignToEdge.
					if (selected == this.team) {
						this.setPosition(pos, ScreenSize.height - height2 - spacing);
						break;
					}
					this.setPosition(pos, ScreenSize.height - height2);
					this.alignToEdge(seat);
					break;
				}
				// Seat 0 responds only while the current entry in Game.actors has kind equal to
				// the seat and is not active, busy, waiting or moving; otherwise pieces just line
				// up along the bottom.
				if (Game.actors[Game.currentIndex].kind == seat && !Game.actors[Game.currentIndex].active
						&& !Game.actors[Game.currentIndex].busy && !Game.actors[Game.currentIndex].waiting
						&& !Game.actors[Game.currentIndex].moving) {
					if (dragging) {
						if (selected == this.team) {
							if (this.posY > ScreenSize.height - height2 - spacing) {
								this.setPosition(this.posX, this.posY - spacing / 2);
							}
							if (this.posY <= ScreenSize.height - height2 - spacing) {
								this.setPosition(this.posX, ScreenSize.height - height2 - spacing);
							}
						} else {
							if (this.posY < ScreenSize.height - height2) {
								this.setPosition(this.posX, this.posY + spacing / 2);
							}
							if (this.posY >= ScreenSize.height - height2) {
								this.setPosition(this.posX, ScreenSize.height - height2);
							}
						}
						if (this.posX < pos) {
							this.posX += 8;
						} else if (this.posX > pos) {
							this.posX -= 8;
						}
						if (Math.abs(this.posX - pos) < 8) {
							this.setPosition(pos, this.posY);
						}
						this.alignToEdge(seat);
						// handState 1 pushes the row down by a quarter of the screen height.
						if (Game.handState[Game.currentIndex] == 1) {
							this.setPosition(this.posX, this.posY + (ScreenSize.halfHeight >> 1));
						}
						break;
					}
					if (selected == this.team) {
						this.setPosition(pos, ScreenSize.height - height2 - spacing);
					} else {
						this.setPosition(pos, ScreenSize.height - height2);
					}
					this.alignToEdge(seat);
					if (Game.handState[Game.currentIndex] == 1) {
						this.setPosition(this.posX, this.posY + (ScreenSize.halfHeight >> 1));
					}
					break;
				}
				this.setPosition(pos, ScreenSize.height - height2);
				this.alignToEdge(seat);
				if (Game.handState[Game.playerAtSeat(seat)] == 1) {
					this.setPosition(this.posX, this.posY + (ScreenSize.halfHeight >> 1));
				}
				break;
			case 1:
				// Left, top and right seats start 15 pixels off screen at pos before alignToEdge
				// pulls them in.
				this.setPosition(-15, pos);
				this.alignToEdge(seat);
				this.playAnim(seat);
				break;
			case 2:
				this.setPosition(pos, -15);
				this.alignToEdge(seat);
				this.playAnim(seat);
				break;
			case 3:
				this.setPosition(ScreenSize.width + 15, pos);
				this.alignToEdge(seat);
				this.playAnim(seat);
				break;
			case 4: {
				// Seat 4 adds half of items 5 and 6 to items 2 and 3 of entry 19 in layout table
				// 10.
				int[] rect = new int[4];
				rect[0] = Game.layoutTable[10][19][2];
				rect[1] = Game.layoutTable[10][19][3];
				rect[2] = Game.layoutTable[10][19][5];
				rect[3] = Game.layoutTable[10][19][6];
				this.setPosition(rect[0] + (rect[2] >> 1), rect[1] + (rect[3] >> 1));
				this.playAnim(seat);
				break;
			}
			case 5:
				// Seat 5 returns small pieces to layout's scatter point; a target with a zero
				// coordinate falls back to the centre.
				if (this.targetX != 0 && this.targetY != 0 && this.isSmall()) {
					this.setPosition(this.targetX, this.targetY);
					this.playAnim(seat);
					break;
				}
				this.setPosition(ScreenSize.width - width2 >> 1, ScreenSize.height - height2 >> 1);
				this.playAnim(seat);
				break;
			default:
				break;
		}
		if (this.sprite != null) {
			this.sprite.update(Engine.elapsed);
		}
	}

	// Pulls the actor in from the screen edge of the given seat.
	private void alignToEdge(int seat) {
		switch (seat) {
			// The bottom row arcs: a piece sits lower the further it is from centre, by a quarter
			// of its distance less half of height2.
			case 0: {
				int y = Game.layoutTable[10][1][3]
						- ((height2 >> 1) - Math.abs(ScreenSize.halfWidth - (this.posX + (width2 >> 1))) >> 2);
				if (Popup.style == 3) {
				}
				this.setPosition(this.posX, y);
				return;
			}
			case 1: {
				// Side rows bow the same way, 15 pixels out, and a seat whose player is not
				// current is pushed a further third of width2 off screen.
				int x = Game.layoutTable[10][2][2] - (Math.abs(ScreenSize.halfHeight - this.posY) >> 2) - 15;
				if (Game.currentIndex != Game.playerAtSeat(1)) {
					x -= width2 / 3;
				}
				this.setPosition(x, this.posY);
				return;
			}
			case 2: {
				int y = Game.layoutTable[10][3][3] - (Math.abs(ScreenSize.halfWidth - this.posX) >> 2) - 15;
				if (Game.currentIndex != Game.playerAtSeat(2)) {
					y -= height2 / 3;
				}
				this.setPosition(this.posX, y);
				return;
			}
			case 3: {
				// The right seat mirrors the left, measured from the edge plus height2.
				int x = Game.layoutTable[10][4][2] + height2 + (Math.abs(ScreenSize.halfHeight - this.posY) >> 2) + 15;
				if (Game.currentIndex != Game.playerAtSeat(3)) {
					x += width2 / 3;
				}
				this.setPosition(x, this.posY);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Picks the sheet and frame for the actor's state, creating the sprite on first use. It does
	 * nothing while a layout animation still runs on an active actor, and it measures the shared
	 * size statics once.
	 */
	public final void playAnim(int state) {
		if (this.active && this.pendingAnim >= 0 && !this.sprite.isFinished()) {
			return;
		}
		// State 0 falls to the default sheet below when the current entry in Game.actors has kind
		// 0 and a non-zero variant.
		if (state == 0 && (Game.actors[Game.currentIndex].kind != 0 || Game.actors[Game.currentIndex].variant == 0)) {
			if (this.variant == 0) {
				this.image = Game.sprites[54];
				if (this.image != null && this.sprite == null) {
					this.sprite = new Sprite(this.image, this.posX, this.posY);
				}
				this.sprite.setSheet(this.image);
				// Variant 0 pieces use sheet 54 at frame kind - 13, so kind 13 is frame 0.
				this.sprite.setFrame(this.kind - 13, -1);
			} else {
				this.image = Game.sprites[56];
				if (this.image != null && this.sprite == null) {
					this.sprite = new Sprite(this.image, this.posX, this.posY);
				}
				this.sprite.setSheet(this.image);
				this.sprite.setFrame(this.kind, -1);
			}
		} else if (state == 5) {
			if (this.variant == 0) {
				this.image = Game.sprites[54];
				if (this.image != null && this.sprite == null) {
					this.sprite = new Sprite(this.image, this.posX, this.posY);
				}
				this.sprite.setSheet(this.image);
				this.sprite.setFrame(this.kind - 13, -1);
			} else if (Game.selector.head != this && (Game.selector.head != this.parent || this.parent == null || !Game.selector.head.active) && !this.active) {
				this.image = Game.sprites[81];
				if (this.image != null && this.sprite == null) {
					this.sprite = new Sprite(this.image, this.posX, this.posY);
				}
				this.sprite.setSheet(this.image);
				this.sprite.setFrame(this.cellX, -1);
			} else {
				this.image = Game.sprites[56];
				if (this.image != null && this.sprite == null) {
					this.sprite = new Sprite(this.image, this.posX, this.posY);
				}
				this.sprite.setSheet(this.image);
				this.sprite.setFrame(this.kind, -1);
			}
		} else if (state == 4) {
			this.image = Game.sprites[51];
			// State 4 replaces the sprite whenever it is on another sheet; the other states reuse
			// it.
			if (this.image != null && (this.sprite == null || this.sprite != null && !this.sprite.kindSheet.equals(this.image))) {
				this.sprite = new Sprite(this.image, this.posX, this.posY);
				this.sprite.setSheet(this.image);
			}
			// The HUD shows frame 13 only when the current entry is dragging in Game.mode 1, fully
			// idle, with no flying actor, nothing queued and no hint; in every other case it is
			// hidden.
			if (Game.actors[Game.currentIndex] != null && Game.actors[Game.currentIndex].variant != 0) {
				this.sprite.setFrame(0, -1);
				if (Game.hud != null) {
					Game.hud.setFrame(-1, -1);
				}
			} else if (Game.actors[Game.currentIndex] != null && Game.actors[Game.currentIndex].dragging) {
				if (Game.mode == 1
						&& !Game.actors[Game.currentIndex].active
						&& !Game.actors[Game.currentIndex].moving
						&& !Game.actors[Game.currentIndex].busy
						&& !Game.actors[Game.currentIndex].waiting
						&& Game.flyingActor == null
						&& Game.actors[Game.currentIndex].queued == 0) {
					if (this.sprite.frame != 17 && Game.actors[Game.currentIndex].dragging) {
						this.sprite.setFrame(0, -1);
						if (Game.hint == null) {
							if (Game.hud != null) {
								Game.hud.setFrame(13, -1);
							}
							Game.flagDirty = true;
						}
					}
				} else {
					Game.flagDirty = false;
					this.sprite.setFrame(0, -1);
					if (Game.hud != null) {
						Game.hud.setFrame(-1, -1);
					}
				}
			} else {
				this.sprite.setFrame(0, -1);
				if (Game.hud != null) {
					Game.hud.setFrame(-1, -1);
				}
			}
			int[] rect = new int[4];
			Game.sprites[23].fill(rect, 0, Game.layoutTable[10][19][2], Game.layoutTable[10][19][3], 0, false);
		} else {
			this.image = Game.sprites[Game.defaultSpriteId];
			if (this.image != null && this.sprite == null) {
				this.sprite = new Sprite(this.image, this.posX, this.posY);
			}
			this.sprite.setSheet(this.image);
			// Other states use 60 frames starting at 2, 15 per state, shifted by cellX and wrapped
			// once: state 3 with cellX 20 gives 65, wrapped to 5, so frame 7.
			int frame = state * 15;
			int pos = frame + this.cellX;
			pos = pos < 0 ? pos + 60 : (pos >= 60 ? pos + -60 : pos);
			this.sprite.setFrame(pos + 2, -1);
		}
		// Measured once, after the first sprite exists.
		if (width2 == 0 || height2 == 0) {
			width2 = Game.sprites[56].width(0);
			height2 = Game.sprites[56].height(0);
			spacing = width2 / 3;
			gap = spacing >> 2;
		}
	}

	public final void setPosition(int x, int y) {
		this.posX = x;
		this.posY = y;
		this.sprite.x = this.posX;
		this.sprite.y = this.posY;
	}

	/**
	 * Small rows use the fixed 8 and 2 of the mode 0 layout instead of the measured sizes.
	 */
	private static int spacingFor(boolean small) {
		return small ? 8 : spacing;
	}

	private static int gapFor(boolean small) {
		return small ? 2 : gap;
	}

	/**
	 * Returns the distance before this node in a row of count pieces with the cursor at index:
	 * wide spacing near the cursor, narrow gap elsewhere. Mid-row the wide window is teams index -
	 * 1 to index + 2, e.g. count 10 and index 5 widen teams 4 to 7. Near the start teams below 4
	 * are wide; near the end, teams above count - 4.
	 */
	public final int offsetFor(int index, int count, boolean small) {
		int delta;
		if (count - 1 - index > 2 && index > 2) {
			if (this.team <= index && this.team + 2 > index) {
				delta = spacingFor(small);
			} else if (this.team <= index || index + 2 < this.team) {
				delta = gapFor(small);
			} else {
				delta = spacingFor(small);
			}
		} else if (index <= 2) {
			if (this.team < 4) {
				delta = spacingFor(small);
			} else {
				delta = gapFor(small);
			}
		} else if (this.team > count - 4) {
			delta = spacingFor(small);
		} else {
			delta = gapFor(small);
		}
		return delta;
	}

	/**
	 * Kinds up to 9 count as small and go to the scattered pile; isLarge is the complement.
	 */
	public final boolean isSmall() {
		return this.kind <= 9 ? true : false;
	}

	/**
	 * Replaces kinds 10 to 12 with a random kind, and gives kinds 13 and 14 a random kind and
	 * variant; other kinds are left alone.
	 */
	public final void randomizeKind() {
		switch (this.kind) {
			case 10:
			case 11:
			case 12:
				this.kind = Engine.random(0, 10);
				break;
			case 13:
			case 14:
				this.kind = 0 + Engine.random(0, 6);
				this.variant = 1 + Engine.random(0, 4);
				break;
		}
	}

	/**
	 * Marks the actor busy, which stops its sprite stepping in setPose and turns on the busy
	 * overlays.
	 */
	public final void lock() {
		this.busy = true;
	}

	public final void unlock() {
		this.busy = false;
	}

	public final boolean isLarge() {
		return this.kind > 9 ? true : false;
	}
}
