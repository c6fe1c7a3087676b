/*
 * Places a sprite-backed unit in a row along one screen edge or in the centre, and can slide it
 * there over a number of frames. start calls arrange to find the unit's slot target in its
 * placement list and the per-step deltas, then picks an action animation. update runs each frame:
 * a moving unit steps towards its target and registers itself in slots when it stops, while a
 * resting unit is snapped to its row position. selectAnimation picks the sheet and animation and
 * sets the static cell metrics that arrange, spacing and update read. The static activeCount
 * counts units still moving.
 */
import javax.microedition.lcdui.Graphics;

final class Unit implements ScreenLayout {

    public int type;
    public int side;
    public int mode;
    public int slot;
    public int action = -1;
    public boolean moving;
    public int posX;
    public int posY;
    public int steps;
    public int stepX;
    public int stepY;
    public int targetX;
    public int targetY;
    public static int cellWidth;
    public static int cellHeight;
    public int pause;
    public static int activeCount = 0;
    public static boolean tracking;
    public Unit nextUnit;
    public int slotIndex;
    public boolean pending;
    Sprite sprite;
    /**
     * Animation that Placement.layoutItems last chose for this unit in a side or top row.
     */
    public int frame;
    Sprite shadow;
    SpriteSheet frames;
    public static int gap;
    public static int wideGap;
    public static boolean drawReady = false;
    static final int[] offsetX = {0};
    static final int[] offsetY = {0};
    public static Unit[] slots = new Unit[2];
    public static int updates = 0;
    public static int spreadLimit = 10;
    public static int spreadWidth = 8;
    public Unit neighbor;

    /**
     * Every new unit resets the shared activeCount, so units created during an animation drop the
     * count for all.
     */
    public Unit() {
        activeCount = 0;
    }

    /**
     * Increments activeCount, which update decrements when the unit's steps run out. The sprite
     * must already exist, as selectAnimation creates it. The parameter type shadows the field. The
     * action is chosen from the pair of type and layout mode, e.g. type 2 in mode 3 gives 12; an
     * unmatched pair keeps the previous action.
     */
    public final void start(boolean moving, int steps, int type, Placement placement) {
        activeCount++;
        this.moving = moving;
        this.steps = steps;
        arrange(placement);
        int i = placement.layoutMode;
        // The sheet is switched before the early returns, so type 4 and type 0 in mode 5 still get
        // sheet 20 but keep their current animation.
        sprite.setSheet(Game.sprites[20]);
        if (type == 4) {
            return;
        }
        if (i == 5) {
            if (type == 0) {
                return;
            }
            action = -1;
        } else if (type != 0 && i != 0) {
            if (type == 1 && i == 2) {
                action = 9;
            } else if (type == 2 && i == 1) {
                action = 11;
            } else if (type == 2 && i == 3) {
                action = 12;
            } else if (type == 3 && i == 2) {
                action = 13;
            } else if (type == 1 && i == 3) {
                action = 10;
            } else if (type == 3 && i == 1) {
                action = 14;
            }
        }
        sprite.setAnimation(action, 1);
    }

    /**
     * Type 4 draws frame 8 of the sheet with no sprite. Type 5, right after update placed a unit
     * in the centre, draws the current animation straight from the sheet, then the sprite unless
     * the game is paused or exiting. drawReady is static, so the first paint clears it for every
     * unit.
     */
    public final void paint(Graphics g, int type) {
        if (type == 4) {
            frames.drawFrame(g, 8, posX, posY, 0);
        } else if (type == 5 && drawReady) {
            frames.drawAnimation(g, sprite.animation, 0, posX, posY, 0, 0, 0);
            if (!Game.isPausedFlag() && !Game.exitRequested2) {
                render();
            }
        } else {
            render();
        }
        if (drawReady) {
            drawReady = false;
        }
    }

    /**
     * The shadow is drawn over the sprite only while it has an animation selected.
     */
    public final void render() {
        sprite.setPosition(posX, posY);
        sprite.draw();
        if (shadow != null && shadow.animation >= 0) {
            shadow.setPosition(posX, posY);
            shadow.draw();
        }
    }

    /**
     * Draws at an offset without moving the unit or drawing the shadow.
     */
    public final void drawAt(int x, int y) {
        sprite.setPosition(posX + x, posY + y);
        sprite.draw();
    }

    /**
     * Runs once per frame. A moving unit first waits out pause frames and then moves by stepX and
     * stepY. A resting unit is placed by dirIndex: 0 bottom row, 1 left, 2 top, 3 right, 4 a fixed
     * point, 5 the centre. For edges 1 to 3, laneX is the coordinate along the edge.
     */
    public final void update(int dirIndex, int laneX, int spacing) {
        if (moving) {
            Game.setRedraw(true);
            // During a pause only the palette is refreshed; neither position nor steps change.
            if (pause > 0) {
                pause--;
                setFrame(dirIndex);
                return;
            }
            // Once a one-shot action animation has finished, the unit goes back to its looping
            // animation for this row.
            if (sprite.animation == action && sprite.isFinished()) {
                action = -1;
                selectAnimation(dirIndex);
            }
            // With steps 5 and a distance of 40, arrange sets a step of 10. Frames leaving 4, 3, 2
            // and 1 steps each move 10, and the frame reaching 0 zeroes the step first, so the
            // unit ends exactly on target. A distance not divisible by steps minus 1 falls short
            // by the remainder.
            steps--;
            if (steps <= 0) {
                activeCount--;
                moving = false;
                stepX = 0;
                stepY = 0;
                steps = 0;
                if (this == Game.activeTrick) {
                    Game.activeTrick = null;
                }
                // The track's tail takes over its slot and clears the pending flag of the unit
                // that held it. slotIndex is 0 or 1 as set by arrange for the centre.
                if (this == Game.currentTrack.tail) {
                    if (slots[slotIndex] != null) {
                        slots[slotIndex].pending = false;
                    }
                    slots[slotIndex] = this;
                }
                if (Game.aiTurn && type == 7 && side == 3 && dirIndex == 5) {
                    Game.capCount = 241;
                }
            }
            setPosition(posX + stepX, posY + stepY);
            if (sprite != null) {
                sprite.animate(Viewport.frameDelta);
            }
            setFrame(dirIndex);
            return;
        }
        switch (dirIndex) {
        case 0:
            // Only when the current player sits at seat 0 and is free to act is the unit whose
            // slot equals spacing raised by half a gap; otherwise every unit rests on the bottom
            // edge.
            if (Game.players[Game.currentPlayer].seat == dirIndex && !Game.players[Game.currentPlayer].passed && !Game.players[Game.currentPlayer].finished && !Game.players[Game.currentPlayer].inputLocked && !Game.players[Game.currentPlayer].busy) {
                // With tracking, units ease towards their spot: half a gap per frame vertically,
                // clamped to the raised or resting line, and a full gap per frame horizontally.
                // With gap 10, posX 47 and laneX 30, posX becomes 37, is within one gap and snaps
                // to 30.
                if (tracking) {
                    if (spacing == slot) {
                        if (posY > Viewport.getScreenHeight() - cellHeight - gap / 2) {
                            setPosition(posX, posY - gap / 2);
                        }
                        if (posY <= Viewport.getScreenHeight() - cellHeight - gap / 2) {
                            setPosition(posX, Viewport.getScreenHeight() - cellHeight - gap / 2);
                        }
                    } else {
                        if (posY < Viewport.getScreenHeight() - cellHeight) {
                            setPosition(posX, posY + gap / 2);
                        }
                        if (posY >= Viewport.getScreenHeight() - cellHeight) {
                            setPosition(posX, Viewport.getScreenHeight() - cellHeight);
                        }
                    }
                    if (posX < laneX) {
                        posX += gap;
                    } else if (posX > laneX) {
                        posX -= gap;
                    }
                    if (Viewport.abs(posX - laneX) < gap) {
                        setPosition(laneX, posY);
                    }
                } else if (spacing == slot) {
                    setPosition(laneX, Viewport.getScreenHeight() - cellHeight - gap / 2);
                } else {
                    setPosition(laneX, Viewport.getScreenHeight() - cellHeight);
                }
            } else {
                setPosition(laneX, Viewport.getScreenHeight() - cellHeight);
            }
            // The unit just before the raised slot is lifted 5 pixels.
            if (slot == spacing - 1) {
                posY -= 5;
            }
            // Pushes the posX and posY that were changed directly above into the sprite.
            setPosition(posX, posY);
            break;
        case 1:
            setPosition(-10, laneX);
            break;
        case 2:
            setPosition(laneX, -10);
            break;
        case 3:
            setPosition(Viewport.getScreenWidth() - cellHeight + 10, laneX);
            break;
        case 4:
            setPosition(85, 115);
            break;
        case 5:
            // The centre uses the target from arrange only when both coordinates are non-zero and
            // type is at most 9.
            if (targetX == 0 || targetY == 0 || type > 9) {
                setPosition((Viewport.getScreenWidth() - cellWidth >> 1), (Viewport.getScreenHeight() - cellHeight >> 1) - 6);
            } else {
                setPosition(targetX, targetY);
            }
            drawReady = true;
            break;
        }
        if (sprite != null) {
            sprite.animate(Viewport.frameDelta);
        }
        // The shadow is dropped for every row but the bottom one and stays null here.
        if (dirIndex != 0 && shadow != null) {
            shadow = null;
        }
        if (shadow != null && shadow.animation >= 0) {
            shadow.animate(Viewport.frameDelta);
        }
        setFrame(dirIndex);
    }

    /**
     * A moving unit keeps an action animation that has not finished. Side 0 uses sheet 20 and
     * animation type minus 13, plus 2 in the alternative layout with mode 0; other sides use sheet
     * 21 and animation type, so type 14 gives 1 on side 0. Any other actionType uses sheet 20 and
     * animation 5 plus actionType, e.g. 7 for 2.
     */
    public final void selectAnimation(int actionType) {
        if (moving && action >= 0 && !sprite.isFinished()) {
            return;
        }
        // actionType 0 falls through to the last branch when the current player sits at seat 0 and
        // holds a non-zero count, which gives animation 5.
        if (actionType == 0 && (Game.players[Game.currentPlayer].seat != 0 || Game.players[Game.currentPlayer].count == 0)) {
            if (side == 0) {
                frames = Game.sprites[20];
                if (frames != null && sprite == null) {
                    sprite = new Sprite(frames, posX, posY);
                }
                sprite.setSheet(frames);
                if (mode == 0 && Game.altLayout) {
                    sprite.setAnimation(type - 13 + 2, -1);
                } else {
                    sprite.setAnimation(type - 13, -1);
                }
            } else {
                frames = Game.sprites[21];
                if (frames != null && sprite == null) {
                    sprite = new Sprite(frames, posX, posY);
                }
                sprite.setSheet(frames);
                sprite.setAnimation(type, -1);
            }
        } else if (actionType == 5) {
            if (side == 0) {
                frames = Game.sprites[20];
                if (frames != null && sprite == null) {
                    sprite = new Sprite(frames, posX, posY);
                }
                sprite.setSheet(frames);
                sprite.setAnimation(type - 13, -1);
            } else {
                frames = Game.sprites[21];
                if (frames != null && sprite == null) {
                    sprite = new Sprite(frames, posX, posY);
                }
                sprite.setSheet(frames);
                sprite.setAnimation(type, -1);
            }
        } else if (actionType == 4) {
            frames = Game.sprites[20];
            if (frames != null && sprite == null) {
                sprite = new Sprite(frames, posX, posY);
            }
            sprite.setSheet(frames);
            sprite.setAnimation(4, -1);
            if (type == 14 || type == 13) {
                side = 0;
            }
            setPosition(85, 115);
        } else {
            frames = Game.sprites[20];
            if (frames != null && sprite == null) {
                sprite = new Sprite(frames, posX, posY);
            }
            sprite.setSheet(frames);
            sprite.setAnimation(6 + (actionType - 1), -1);
        }
        // Cell metrics come from frame 0 of the first sheet used and are then shared by all units.
        // A width of 30 gives a gap of 10 and a wideGap of 2.
        if (cellWidth == 0 || cellHeight == 0) {
            cellWidth = frames.frameWidth(0);
            cellHeight = frames.frameHeight(0);
            gap = cellWidth / 3;
            wideGap = gap >> 2;
        }
    }

    /**
     * In the bottom row and the centre, side 0 keeps the sheet's current palette. Side n uses
     * palette n minus 1, or n plus 3 in the alternative layout unless mode is 1: side 2 then gives
     * 5. Other rows always reset to palette 0.
     */
    public final void setFrame(int dirIndex) {
        if (dirIndex == 0 || dirIndex == 5) {
            if (side == 0) {
                return;
            }
            if (mode == 1 || !Game.altLayout) {
                frames.setPalette(side - 1);
            } else {
                frames.setPalette(side - 1 + 4);
            }
        } else {
            frames.setPalette(0);
        }
    }

    /**
     * Requires a sprite, so it cannot be called before selectAnimation has created one.
     */
    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
        sprite.setPosition(posX, posY);
    }

    // Computes the target position of this unit within its placement row and the per-step movement towards it.
    private void arrange(Placement placement) {
        // Bottom row span: the first three steps are full gaps and the rest wideGap, with one
        // extra gap when the current player is 0. With cellWidth 30, gap 10, wideGap 2 and 5 units
        // for player 0, span is 30+30+4=64 and on a 240-wide screen the row starts at 88.
        int pos;
        if ((pos = placement.layoutMode) != 5) {
            int count = placement.size;
            int maxSlot = placement.player.cursorIndex;
            int shift = 0;
            if (pos == 0) {
                int span;
                if (count > 3) {
                    if (Game.currentPlayer == 0) {
                        span = cellWidth + gap * 3 + wideGap * (count - 3);
                    } else {
                        span = cellWidth + gap * 2 + wideGap * (count - 3);
                    }
                } else if (Game.currentPlayer == 0) {
                    span = cellWidth + gap * count;
                } else {
                    span = cellWidth + gap * (count - 1);
                }
                shift = Viewport.getScreenWidth() - span >> 1;
            } else {
                int span;
                if (count > 3) {
                    span = cellWidth + gap * 2 + wideGap * (count - 3);
                } else {
                    span = cellWidth + gap * (count - 1);
                }
                // Top rows start at their right end, and side columns are centred 20 pixels higher
                // than the screen middle.
                if (pos == 2) {
                    shift = (Viewport.getScreenWidth() + span >> 1) - cellWidth;
                } else if (pos == 1) {
                    shift = Viewport.getScreenHeight() - span - 20 >> 1;
                } else {
                    shift = (Viewport.getScreenHeight() + span - 20 >> 1) - cellWidth;
                }
            }
            // Walks the placement list from head and adds each following unit's spacing until it
            // reaches the unit whose slot matches. Bottom and left rows grow the offset; top and
            // right rows shrink it. With no match the target is left unchanged.
            for (Unit unit = placement.head; unit != null; unit = unit.nextUnit) {
                if (unit.slot == slot) {
                    switch (pos) {
                    case 0:
                        targetX = shift;
                        targetY = Viewport.getScreenHeight() - cellHeight;
                        break;
                    case 1:
                        targetX = -10;
                        targetY = shift;
                        break;
                    case 2:
                        targetX = shift;
                        targetY = -10;
                        break;
                    case 3:
                        targetX = Viewport.getScreenWidth() - cellHeight + 10;
                        targetY = shift;
                        break;
                    }
                    break;
                }
                Unit next = unit.nextUnit;
                if (next == null) {
                    continue;
                }
                // For player 0 the unit just after cursorIndex gets an extra gap, matching the
                // extra gap in the bottom span.
                if (pos == 0 && next.slot == maxSlot + 1 && Game.currentPlayer == 0) {
                    shift = shift + next.spacing(maxSlot, count, pos == 0, next.slot) + gap;
                } else if (pos == 0 || pos == 1) {
                    shift += next.spacing(maxSlot, count, pos == 0, next.slot);
                } else {
                    shift -= next.spacing(maxSlot, count, pos == 0, next.slot);
                }
            }

        } else if (type <= 9) {
            targetX = (Viewport.getScreenWidth() - cellWidth >> 1) + offsetX[0];
            targetY = (Viewport.getScreenHeight() - cellHeight >> 1) + offsetY[0] - 6;
            slotIndex = 0;
            pending = true;
            updates++;
        } else {
            targetX = (Viewport.getScreenWidth() - cellWidth >> 1);
            targetY = (Viewport.getScreenHeight() - cellHeight >> 1) - 6;
            pending = true;
            slotIndex = 1;
        }
        // With steps 0 or 1 the previous deltas are kept, which also avoids dividing by zero.
        if (steps != 0 && steps != 1) {
            stepX = (targetX - posX) / (steps - 1);
            stepY = (targetY - posY) / (steps - 1);
        }
    }

    // Offset between this unit and the previous one in a row.
    public final int spacing(int maxSlot, int count, boolean vertical, int slotIdx) {
        // arrange passes vertical as true only for the bottom row. Other rows with at least
        // spreadLimit units pack tighter than wideGap, and their middle units get no offset at
        // all: with 12 units and spreadWidth 8, slots 5 to 7 get 0.
        int r;
        if (!vertical && count >= spreadLimit) {
            r = wideGap - 2;
            int d = count - (spreadWidth >> 1);
            if (slotIdx > (spreadWidth >> 1) && slotIdx < d) {
                r = 0;
            }
        } else if (count <= 3) {
            r = gap;
        } else if (vertical && Game.hKeyBuffer2 == 1 && Game.state == 4 && Game.players[Game.currentPlayer].hand.layoutMode == 0) {
            if (neighbor == null || neighbor.side == side) {
                r = wideGap;
            } else {
                r = gap;
            }
        } else if (count - 1 - maxSlot <= 1 || maxSlot <= 1) {
            if (maxSlot <= 1) {
                if (slot < 3) {
                    r = gap;
                } else {
                    r = wideGap;
                }
            } else if (slot > count - 3) {
                r = gap;
            } else {
                r = wideGap;
            }
        } else if (slot <= maxSlot && slot + 1 > maxSlot) {
            r = gap;
        } else if (slot > maxSlot && maxSlot + 1 >= slot) {
            r = gap;
        } else {
            r = wideGap;
        }
        return r;
    }

}
