import javax.microedition.lcdui.Graphics;

/**
 * Item list manager for hand cards
 * 手牌选项列表管理器
 *
 * <p>Doubly linked list for managing card object collections.
 * Provides item addition/insertion/removal, search/query, and coordinate layout with rendering.</p>
 * <p>双向链表管理卡片对象集合，项目增减/插入/移除、搜索/查询及坐标布局设置与渲染管理。</p>
 */

final class Placement
    implements GameLayout
{
    /** List head pointer 列表头节点指针 */
    public Unit head;
    /** List tail pointer 列表尾节点指针 */
    public Unit tail;
    /** Current list size 当前列表大小 */
    public int size;
    /** Current cursor/selection pointer 当前游标/选择指针 */
    public Player player;
    /** Search operation result index 搜索操作结果索引 */
    public int selectedIndex;
    /** Layout mode (horizontal/vertical/left/right etc.) 布局模式（水平/竖直/左/右等） */
    public int layoutMode;

    public Placement()
    {
    }

    /**
     * Add node to end of list
     * 将节点添加到列表尾部
     */
    private void linkAtTail(Unit item)
    {
        // A null item is ignored, and size is unchanged.
        if(item == null)
        {
            return;
        }
        // Only prev is rewired here, so the item must arrive with a null next.
        if(head != null)
        {
            item.neighbor = tail;
            tail.nextUnit = item;
            tail = item;
        } else
        {
            tail = item;
            head = item;
            item.nextUnit = null;
            item.neighbor = null;
        }
        size++;
    }

    /**
     * Create and add new item with specified property values
     * 创建并添加一个指定属性值的新项目
     */
    public final void addItem(int faceId, int suit, int positionType)
    {
        // The new card's index field stays stale until updateIndices runs, because only moveItem
        // renumbers.
        Unit item = new Unit();
        item.type = faceId;
        item.side = suit;
        item.selectAnimation(layoutMode);
        insertNode(item, positionType);
    }

    /**
     * Insert node at specified position type (head/tail/after specified index)
     * 在指定位置类型插入节点（头/尾/指定索引之后）
     */
    private void insertNode(Unit item, int positionType)
    {
        item.selectAnimation(layoutMode);
        // An empty list ignores positionType, and the item becomes both head and tail.
        if(size == 0)
        {
            linkAtTail(item);
            return;
        }
        // Values at or below 0 prepend and values at or beyond size append, so any int is
        // accepted.
        if(positionType <= 0)
        {
            item.nextUnit = head;
            head.neighbor = item;
            head = item;
            size++;
        } else
        if(positionType >= size)
        {
            linkAtTail(item);
        } else
        {
            // Stops on the node at position positionType - 1, so the card lands at position
            // positionType. For positionType 2 it follows the second card. cur.nextUnit is never null
            // here because positionType < size.
            Unit cur = head;
            for(; positionType > 1; positionType--)
            {
                cur = cur.nextUnit;
            }
            Unit next = cur.nextUnit;
            item.neighbor = cur;
            cur.nextUnit = item;
            item.nextUnit = next;
            next.neighbor = item;
            size++;
        }
    }

    /**
     * Get node at specified position
     * 获取指定位置的节点
     */
    public final Unit getNode(int index)
    {
        // Returns null only for an empty list. Out-of-range indexes clamp to head or tail.
        if(size == 0)
        {
            return null;
        }
        if(index <= 0)
        {
            return head;
        }
        if(index >= size)
        {
            return tail;
        }
        Unit current = head;
        for(int i = index; i > 0; i--)
        {
            current = current.nextUnit;
        }

        return current;
    }

    /**
     * Move item from source Placement to target Placement at specified index
     * 将一个项目从源Placement移动到目标Placement的指定位置
     */
    public static void moveItem(Placement source, int sourceIndex, Placement target, int targetIndex)
    {
        // getNode clamps, so an out-of-range sourceIndex moves the head or tail instead of
        // failing.
        Unit item = source.getNode(sourceIndex);
        if(item == null)
        {
            return;
        }
        // Every unlink branch leaves item.neighbor and item.nextUnit null, and the empty-target branch
        // below relies on that.
        if(item.neighbor == null)
        {
            if(item.nextUnit == null)
            {
                source.head = null;
                source.tail = null;
            } else
            {
                source.head = item.nextUnit;
                item.nextUnit.neighbor = null;
                item.nextUnit = null;
            }
        } else
        if(item.nextUnit == null)
        {
            item.neighbor.nextUnit = null;
            source.tail = item.neighbor;
            item.neighbor = null;
        } else
        {
            item.neighbor.nextUnit = item.nextUnit;
            item.nextUnit.neighbor = item.neighbor;
            item.neighbor = null;
            item.nextUnit = null;
        }
        source.size--;
        item.selectAnimation(target.layoutMode);
        // Placement follows insertNode: at or below 0 prepends, at or beyond size appends,
        // otherwise the card lands at position targetIndex.
        if(target.size == 0)
        {
            target.head = item;
            target.tail = item;
        } else
        if(targetIndex <= 0)
        {
            item.nextUnit = target.head;
            target.head.neighbor = item;
            target.head = item;
        } else
        if(targetIndex >= target.size)
        {
            item.neighbor = target.tail;
            target.tail.nextUnit = item;
            target.tail = item;
        } else
        {
            Unit cur = target.head;
            for(; targetIndex > 1; targetIndex--)
            {
                cur = cur.nextUnit;
            }

            Unit next = cur.nextUnit;
            item.neighbor = cur;
            cur.nextUnit = item;
            item.nextUnit = next;
            next.neighbor = item;
        }
        target.size++;
        // Both lists are renumbered so Unit.slot matches position after the move.
        source.updateIndices();
        target.updateIndices();
    }

    /**
     * Shuffle the list: a random card of the first i is moved to the tail, for i from size down
     * to 2, so that every order is equally likely
     */
    public final void shuffle()
    {
        for(int i = size; i > 1; i--)
        {
            moveItem(this, Viewport.randomInt(0, i), this, size);
        }
    }

    /**
     * Search for item with specified faceId (optionally requiring pending replacement card >0)
     * 搜索是否存在指定faceId的项目（可能需要待替换牌>0）
     */
    public final boolean hasValueAt(int faceId, int startIndex, boolean requirePendingReplaceCardGt0)
    {
        // startIndex may equal size. Anything outside 0..size returns false and leaves
        // selectedIndex untouched.
        if(startIndex < 0 || startIndex > size)
        {
            return false;
        }
        // Scans from startIndex to the tail, then wraps from head up to startIndex - 1. When
        // startIndex < size, a hit leaves selectedIndex at the match's position. A miss leaves it
        // at the wrap bound, never -1.
        Unit node = getNode(startIndex);
        selectedIndex = startIndex;
        for(; node != null; node = node.nextUnit)
        {
            if(requirePendingReplaceCardGt0)
            {
                if(node.type == faceId && node.mode > 0)
                {
                    return true;
                }
            } else
            if(node.type == faceId)
            {
                return true;
            }
            selectedIndex++;
        }

        node = head;
        for(selectedIndex = 0; node != null && selectedIndex < startIndex; node = node.nextUnit)
        {
            if(requirePendingReplaceCardGt0)
            {
                if(node.type == faceId && node.mode > 0)
                {
                    return true;
                }
            } else
            if(node.type == faceId)
            {
                return true;
            }
            selectedIndex++;
        }

        return false;
    }

    /**
     * Search for item with specified suit (optionally requiring pending replacement card)
     * 搜索是否存在指定花色的项目（可能需要待替换牌）
     */
    public final boolean hasSecondValueAt(int target, int startIndex, boolean requirePendingReplacementCard)
    {
        // Same wrapped scan as hasValueAt, matching on suit instead of faceId.
        if(startIndex < 0 || startIndex > size)
        {
            return false;
        }
        Unit node = getNode(startIndex);
        selectedIndex = startIndex;
        for(; node != null; node = node.nextUnit)
        {
            if(requirePendingReplacementCard)
            {
                if(node.side == target && node.mode > 0)
                {
                    return true;
                }
            } else
            if(node.side == target)
            {
                return true;
            }
            selectedIndex++;
        }

        node = head;
        for(selectedIndex = 0; node != null && selectedIndex < startIndex; node = node.nextUnit)
        {
            if(requirePendingReplacementCard)
            {
                if(node.side == target && node.mode > 0)
                {
                    return true;
                }
            } else
            if(node.side == target)
            {
                return true;
            }
            selectedIndex++;
        }

        return false;
    }

    /**
     * Search for small cards (faceId<=9) with specified suit (optionally requiring pending replacement card)
     * 搜索是否存在指定花色的小牌（faceId<=9，可能需要待替换牌）
     */
    public final boolean hasSmallValueAt(int target, int startIndex, boolean requirePendingReplacementCard)
    {
        // Same wrapped scan as hasSecondValueAt, also requiring faceId <= 9.
        if(startIndex < 0 || startIndex > size)
        {
            return false;
        }
        Unit node = getNode(startIndex);
        selectedIndex = startIndex;
        for(; node != null; node = node.nextUnit)
        {
            if(requirePendingReplacementCard)
            {
                if(node.side == target && node.type <= 9 && node.mode > 0)
                {
                    return true;
                }
            } else
            if(node.side == target && node.type <= 9)
            {
                return true;
            }
            selectedIndex++;
        }

        node = head;
        for(selectedIndex = 0; node != null && selectedIndex < startIndex; node = node.nextUnit)
        {
            if(requirePendingReplacementCard)
            {
                if(node.side == target && node.type <= 9 && node.mode > 0)
                {
                    return true;
                }
            } else
            if(node.side == target && node.type <= 9)
            {
                return true;
            }
            selectedIndex++;
        }

        return false;
    }

    /**
     * Search for item with specified faceId and suit pair
     * 搜索是否存在指定faceId和花色对的项目
     */
    public final boolean containsPair(int faceId, int suit)
    {
        // Starts at -1 so the first increment names position 0.
        selectedIndex = -1;
        Unit current = head;
        do
        {
            if(current == null)
            {
                break;
            }
            selectedIndex++;
            if(current.type == faceId && current.side == suit)
            {
                return true;
            }
            // A seat hand (layoutMode 0 to 3) is kept sorted by ascending suit, so there the first
            // higher suit ends the search with selectedIndex on that card. The stock (4) and the
            // discard pile (5) are in no order and are searched to the end.
            if(current.side > suit && layoutMode < 4)
            {
                return false;
            }
            current = current.nextUnit;
        } while(true);
        // Reached only by running off the end, which makes selectedIndex equal size: 0 for an
        // empty list, 4 for four cards.
        selectedIndex++;
        return false;
    }

    /**
     * Renumber the index of every node
     * 重新编号全部节点的索引
     */
    public final void updateIndices()
    {
        // insertNode and linkAtTail do not renumber, so Unit.slot is only current after this
        // runs. layoutItems depends on it.
        Unit current = head;
        int idx = 0;
        for(; current != null; idx++)
        {
            current.slot = idx;
            current = current.nextUnit;
        }
    }

    /**
     * Positions every card for layoutMode and draws edge outlines for overlapped horizontal cards.
     * Needs a non-null player and current indices.
     */
    public final void layoutItems()
    {
        Unit current = head;
        int count = size;
        int xPos = 0;
        if(layoutMode == 0)
        {
            int width;
            // Cards beyond the third use wideGap. With five cards the width is Unit.cellWidth +
            // 3 spacings + 2 overlap spacings while player 0 has the turn, and one spacing fewer
            // otherwise.
            if(count > 3)
            {
                if(Game.currentPlayer == 0)
                {
                    width = Unit.cellWidth + Unit.gap * 3 + Unit.wideGap * (count - 3);
                } else
                {
                    width = Unit.cellWidth + Unit.gap * 2 + Unit.wideGap * (count - 3);
                }
            } else
            if(Game.currentPlayer == 0)
            {
                width = Unit.cellWidth + Unit.gap * count;
            } else
            {
                width = Unit.cellWidth + Unit.gap * (count - 1);
            }
            // Centres the row: xPos = (screen width - width) / 2.
            xPos = ((Viewport.getScreenWidth() - width) >> 1);
        } else
        {
            int height;
            if(count > 3)
            {
                height = Unit.cellWidth + Unit.gap * 2 + Unit.wideGap * (count - 3);
            } else
            {
                height = Unit.cellWidth + Unit.gap * (count - 1);
            }
            // At or above Unit.spreadLimit the other modes use fixed start positions instead
            // of centring.
            if(layoutMode == 2)
            {
                if(count >= Unit.spreadLimit)
                {
                    xPos = 135;
                } else
                {
                    xPos = ((Viewport.getScreenWidth() + height) >> 1) - Unit.cellWidth;
                }
            } else
            if(layoutMode == 1)
            {
                if(count >= Unit.spreadLimit)
                {
                    xPos = 65;
                } else
                {
                    xPos = (((Viewport.getScreenHeight() - height) - 20) >> 1) - 10;
                }
            } else
            if(count >= Unit.spreadLimit)
            {
                xPos = 115;
            } else
            {
                xPos = ((Viewport.getScreenHeight() + height) - 20 >> 1) - Unit.cellWidth + 13;
            }
        }
        for(; current != null; current = current.nextUnit)
        {
            current.update(layoutMode, xPos, player.cursorIndex);
            if(current.nextUnit != null)
            {
                // In mode 0 the card right after the cursor gets its offset plus one extra
                // Unit.gap, except when gameMode is 1 and gameState is 4.
                if(layoutMode == 0 && current.nextUnit.slot == player.cursorIndex + 1 && Game.currentPlayer == 0)
                {
                    xPos += current.nextUnit.spacing(player.cursorIndex, count, layoutMode == 0, current.slot);
                    if(Game.gameMode != 1 || Game.gameState != 4)
                    {
                        xPos += Unit.gap;
                    }
                } else
                {
                    // Modes 0 and 1 advance xPos forward, and every other mode steps it backwards.
                    if(layoutMode == 0 || layoutMode == 1)
                    {
                        xPos += current.nextUnit.spacing(player.cursorIndex, count, layoutMode == 0, current.slot);
                        continue;
                    }
                    xPos -= current.nextUnit.spacing(player.cursorIndex, count, layoutMode == 0, current.slot);
                }
            }
        }

        boolean expanded = false;
        for(current = head; current != null; current = current.nextUnit)
        {
            current.setFrame(layoutMode);
            if(layoutMode == 0)
            {
                // A next card exactly 2 px to the right marks this card as overlapped, so it gets
                // an edge outline.
                if(current.nextUnit != null && (current.posX + 2 == current.nextUnit.posX || player.cursorIndex == 0 && current.slot == 1 && current.neighbor.posX <= 70))
                {
                    // When the cursor is on the first card and that card is at x <= 70, the second
                    // card draws no outline.
                    if(player.cursorIndex == 0 && current.slot == 1 && current.neighbor.posX <= 70)
                    {
                        continue;
                    }
                    // Draw the edge outline of an overlapped card
                    if(current.posX > (70 + (Unit.cellWidth >> 1)) + 2 && expanded || !expanded)
                    {
                        Viewport.graphics.setColor(0xf5a459);
                        Viewport.graphics.drawLine(current.posX, current.posY + 2, current.posX, (current.posY + Unit.cellHeight) - 3);
                        Viewport.graphics.drawLine(current.posX + 1, current.posY + 1, current.posX + 1, current.posY + 1);
                        Viewport.graphics.drawLine(current.posX + 1, (current.posY + Unit.cellHeight) - 2, current.posX + 1, (current.posY + Unit.cellHeight) - 2);
                        Viewport.graphics.drawLine(current.posX + 2, current.posY, current.posX + 2, current.posY);
                        Viewport.graphics.drawLine(current.posX + 2, (current.posY + Unit.cellHeight) - 1, current.posX + 2, (current.posY + Unit.cellHeight) - 1);
                        Viewport.graphics.drawLine(current.posX + 3, current.posY, current.posX + 3, current.posY);
                        Viewport.graphics.drawLine(current.posX + 3, (current.posY + Unit.cellHeight) - 1, current.posX + 4, (current.posY + Unit.cellHeight) - 1);
                        Viewport.graphics.setColor(0xffffff);
                        Viewport.graphics.drawLine(current.posX + 1, current.posY + 2, current.posX + 1, (current.posY + Unit.cellHeight) - 3);
                        Viewport.graphics.drawLine(current.posX + 2, current.posY + 1, current.posX + 2, current.posY + 1);
                        Viewport.graphics.drawLine(current.posX + 2, (current.posY + Unit.cellHeight) - 2, current.posX + 2, (current.posY + Unit.cellHeight) - 2);
                        // When the next card sits 5 px higher, matching the -5 lift given to the
                        // cursor card, this card's bottom strip is repainted across its full
                        // width.
                        if(current.nextUnit != null && (current.posY - 5) == current.nextUnit.posY)
                        {
                            Viewport.graphics.setColor(0xffffff);
                            Viewport.graphics.fillRect(current.posX + 2, (current.posY + Unit.cellHeight) - 5 - 2, Unit.cellWidth - 3, 6);
                            Viewport.graphics.setColor(0xf5a459);
                            Viewport.graphics.drawLine(current.posX + 3, (current.posY + Unit.cellHeight) - 1, (current.posX + Unit.cellWidth) - 4, (current.posY + Unit.cellHeight) - 1);
                            Viewport.graphics.drawLine((current.posX + Unit.cellWidth) - 3, (current.posY + Unit.cellHeight) - 1, (current.posX + Unit.cellWidth) - 1, (current.posY + Unit.cellHeight) - 3);
                            Viewport.graphics.drawLine((current.posX + Unit.cellWidth) - 1, (current.posY + Unit.cellHeight) - 5, (current.posX + Unit.cellWidth) - 1, (current.posY + Unit.cellHeight) - 3);
                        }
                    }
                } else
                if(current.slot == player.cursorIndex)
                {
                    // Keeps the next card a card width inside the right edge of the screen and the
                    // cursor card's left edge half a card width before it.
                    int nextX = Viewport.getScreenWidth() - Unit.cellWidth;
                    if(current.nextUnit != null && current.posX > nextX - (Unit.cellWidth >> 1))
                    {
                        current.posX = nextX - (Unit.cellWidth >> 1);
                        current.nextUnit.posX = nextX;
                    }

                    // Later cards read this flag: while it is set, they draw outlines only past 70
                    // + half a card width + 2.
                    if(current.posX <= 70)
                    {
                        expanded = true;
                    } else
                    {
                        expanded = false;
                    }

                    // The cursor card is lifted 5 px, and every other card has its offset cleared.
                    current.drawAt(0, -5);
                } else
                {
                    current.render();
                }
            } else
            {
                // Pick the sprite frame for non-horizontal layouts
                if(current.nextUnit != null && (current.posX == current.nextUnit.posX || current.posY == current.nextUnit.posY || Game.activeTrick == null))
                {
                    // Stacked cards share an x or y with the next card, or there is no active
                    // trick. They get the compact or the regular stacked frame, and the animation
                    // id is offset by layoutMode.
                    if(count >= Unit.spreadLimit)
                    {
                        current.sprite.setAnimation(17 + layoutMode, -1);
                        current.frame = 18;
                    } else
                    {
                        current.sprite.setAnimation(14 + layoutMode, -1);
                        current.frame = 15;
                    }
                } else
                {
                    current.frame = 5 + layoutMode;
                    current.sprite.setAnimation(current.frame, -1);
                }
                current.render();
            }
        }

    }

    /**
     * Draw the head item in layout mode 4, otherwise the visible tail item
     * 布局模式4时绘制头项目，否则绘制可见的尾项目
     */
    public final void paintItems(Graphics g)
    {
        Unit current;
        // An empty list draws nothing.
        if((current = head) == null)
        {
            return;
        }
        // Only one card is drawn: the head in mode 4, otherwise the tail and only if it is
        // visible.
        if(layoutMode == 4)
        {
            current.update(layoutMode, -1, -1);
            current.paint(g, layoutMode);
            return;
        }
        current = tail;
        if(current != null && current.pending)
        {
            current.update(layoutMode, -1, -1);
            current.paint(g, layoutMode);
        }
    }

    /**
     * Apply the current layout mode to all nodes
     * 将当前布局模式应用到全部结点
     */
    public final void updateLayout()
    {
        // Assigning layoutMode alone does not touch cards already in the list, so this pushes the
        // mode to each of them.
        Unit node;
        for(node = head; node != null; node = node.nextUnit)
        {
            node.selectAnimation(layoutMode);
        }

    }
}
