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
    public Card head;
    /** List tail pointer 列表尾节点指针 */
    public Card tail;
    /** Current list size 当前列表大小 */
    public int size;
    /** Current cursor/selection pointer 当前游标/选择指针 */
    public Cursor cursor;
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
    private void linkAtTail(Card item)
    {
        // A null item is ignored, and size is unchanged.
        if(item == null)
        {
            return;
        }
        // Only prev is rewired here, so the item must arrive with a null next.
        if(head != null)
        {
            item.prev = tail;
            tail.next = item;
            tail = item;
        } else
        {
            tail = item;
            head = item;
            item.next = null;
            item.prev = null;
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
        Card item = new Card();
        item.faceId = faceId;
        item.suit = suit;
        item.setLayoutMode(layoutMode);
        insertNode(item, positionType);
    }

    /**
     * Insert node at specified position type (head/tail/after specified index)
     * 在指定位置类型插入节点（头/尾/指定索引之后）
     */
    private void insertNode(Card item, int positionType)
    {
        item.setLayoutMode(layoutMode);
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
            item.next = head;
            head.prev = item;
            head = item;
            size++;
        } else
        if(positionType >= size)
        {
            linkAtTail(item);
        } else
        {
            // Stops on the node at position positionType - 1, so the card lands at position
            // positionType. For positionType 2 it follows the second card. cur.next is never null
            // here because positionType < size.
            Card cur = head;
            for(; positionType > 1; positionType--)
            {
                cur = cur.next;
            }
            Card next = cur.next;
            item.prev = cur;
            cur.next = item;
            item.next = next;
            next.prev = item;
            size++;
        }
    }

    /**
     * Get node at specified position
     * 获取指定位置的节点
     */
    public final Card getNode(int index)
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
        Card current = head;
        for(int i = index; i > 0; i--)
        {
            current = current.next;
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
        Card item = source.getNode(sourceIndex);
        if(item == null)
        {
            return;
        }
        // Every unlink branch leaves item.prev and item.next null, and the empty-target branch
        // below relies on that.
        if(item.prev == null)
        {
            if(item.next == null)
            {
                source.head = null;
                source.tail = null;
            } else
            {
                source.head = item.next;
                item.next.prev = null;
                item.next = null;
            }
        } else
        if(item.next == null)
        {
            item.prev.next = null;
            source.tail = item.prev;
            item.prev = null;
        } else
        {
            item.prev.next = item.next;
            item.next.prev = item.prev;
            item.prev = null;
            item.next = null;
        }
        source.size--;
        item.setLayoutMode(target.layoutMode);
        // Placement follows insertNode: at or below 0 prepends, at or beyond size appends,
        // otherwise the card lands at position targetIndex.
        if(target.size == 0)
        {
            target.head = item;
            target.tail = item;
        } else
        if(targetIndex <= 0)
        {
            item.next = target.head;
            target.head.prev = item;
            target.head = item;
        } else
        if(targetIndex >= target.size)
        {
            item.prev = target.tail;
            target.tail.next = item;
            target.tail = item;
        } else
        {
            Card cur = target.head;
            for(; targetIndex > 1; targetIndex--)
            {
                cur = cur.next;
            }

            Card next = cur.next;
            item.prev = cur;
            cur.next = item;
            item.next = next;
            next.prev = item;
        }
        target.size++;
        // Both lists are renumbered so Card.index matches position after the move.
        source.updateIndices();
        target.updateIndices();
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
        Card node = getNode(startIndex);
        selectedIndex = startIndex;
        for(; node != null; node = node.next)
        {
            if(requirePendingReplaceCardGt0)
            {
                if(node.faceId == faceId && node.pendingReplaceCard > 0)
                {
                    return true;
                }
            } else
            if(node.faceId == faceId)
            {
                return true;
            }
            selectedIndex++;
        }

        node = head;
        for(selectedIndex = 0; node != null && selectedIndex < startIndex; node = node.next)
        {
            if(requirePendingReplaceCardGt0)
            {
                if(node.faceId == faceId && node.pendingReplaceCard > 0)
                {
                    return true;
                }
            } else
            if(node.faceId == faceId)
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
        Card node = getNode(startIndex);
        selectedIndex = startIndex;
        for(; node != null; node = node.next)
        {
            if(requirePendingReplacementCard)
            {
                if(node.suit == target && node.pendingReplaceCard > 0)
                {
                    return true;
                }
            } else
            if(node.suit == target)
            {
                return true;
            }
            selectedIndex++;
        }

        node = head;
        for(selectedIndex = 0; node != null && selectedIndex < startIndex; node = node.next)
        {
            if(requirePendingReplacementCard)
            {
                if(node.suit == target && node.pendingReplaceCard > 0)
                {
                    return true;
                }
            } else
            if(node.suit == target)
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
        Card node = getNode(startIndex);
        selectedIndex = startIndex;
        for(; node != null; node = node.next)
        {
            if(requirePendingReplacementCard)
            {
                if(node.suit == target && node.faceId <= 9 && node.pendingReplaceCard > 0)
                {
                    return true;
                }
            } else
            if(node.suit == target && node.faceId <= 9)
            {
                return true;
            }
            selectedIndex++;
        }

        node = head;
        for(selectedIndex = 0; node != null && selectedIndex < startIndex; node = node.next)
        {
            if(requirePendingReplacementCard)
            {
                if(node.suit == target && node.faceId <= 9 && node.pendingReplaceCard > 0)
                {
                    return true;
                }
            } else
            if(node.suit == target && node.faceId <= 9)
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
        Card current = head;
        do
        {
            if(current == null)
            {
                break;
            }
            selectedIndex++;
            if(current.faceId == faceId && current.suit == suit)
            {
                return true;
            }
            // Unless Game.unsortedHands is set, the hand is taken as sorted by ascending suit. The
            // first higher suit ends the search with selectedIndex on that card.
            if(current.suit > suit && !Game.unsortedHands)
            {
                return false;
            }
            current = current.next;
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
        // insertNode and linkAtTail do not renumber, so Card.index is only current after this
        // runs. layoutItems depends on it.
        Card current = head;
        int idx = 0;
        for(; current != null; idx++)
        {
            current.index = idx;
            current = current.next;
        }
    }

    /**
     * Positions every card for layoutMode and draws edge outlines for overlapped horizontal cards.
     * Needs a non-null cursor and current indices. In mode 0 it also needs a non-empty hand for
     * Game.currentPlayer.
     */
    public final void layoutItems()
    {
        Card current = head;
        int count = size;
        int xPos = 0;
        if(layoutMode == 0)
        {
            int width;
            // Cards beyond the third use overlapSpacing. With five cards the width is Card.width +
            // 3 spacings + 2 overlap spacings when the current player's head has index 0, and one
            // spacing fewer otherwise.
            if(count > 3)
            {
                if(Game.hands[Game.currentPlayer].head.index == 0)
                {
                    width = Card.width + Card.spacing * 3 + Card.overlapSpacing * (count - 3);
                } else
                {
                    width = Card.width + Card.spacing * 2 + Card.overlapSpacing * (count - 3);
                }
            } else
            if(Game.hands[Game.currentPlayer].head.index == 0)
            {
                width = Card.width + Card.spacing * count;
            } else
            {
                width = Card.width + Card.spacing * (count - 1);
            }
            // Centres the row: xPos = (screen width - width) / 2.
            xPos = ((Screen.getScreenWidth() - width) >> 1) + 0;
        } else
        {
            int height;
            if(count > 3)
            {
                height = Card.width + Card.spacing * 2 + Card.overlapSpacing * (count - 3);
            } else
            {
                height = Card.width + Card.spacing * (count - 1);
            }
            // At or above Card.compactThreshold the other modes use fixed start positions instead
            // of centring.
            if(layoutMode == 2)
            {
                if(count >= Card.compactThreshold)
                {
                    xPos = 135;
                } else
                {
                    xPos = ((Screen.getScreenWidth() + height) >> 1) - Card.width + 0;
                }
            } else
            if(layoutMode == 1)
            {
                if(count >= Card.compactThreshold)
                {
                    xPos = 65;
                } else
                {
                    xPos = (((Screen.getScreenHeight() - height) - 20) >> 1) - 10;
                }
            } else
            if(count >= Card.compactThreshold)
            {
                xPos = 115;
            } else
            {
                xPos = ((Screen.getScreenHeight() + height) - 20 >> 1) - Card.width + 13;
            }
        }
        for(; current != null; current = current.next)
        {
            current.setPosition(layoutMode, xPos, cursor.position);
            if(current.next != null)
            {
                // In mode 0 the card right after the cursor gets its offset plus one extra
                // Card.spacing, except when gameMode is 1 and gameState is 4.
                if(layoutMode == 0 && current.next.index == cursor.position + 1 && Game.hands[Game.currentPlayer].head.index == 0)
                {
                    xPos += current.next.getOffset(cursor.position, count, layoutMode == 0, current.index);
                    if(Game.gameMode != 1 || Game.gameState != 4)
                    {
                        xPos += Card.spacing;
                    }
                } else
                {
                    // Modes 0 and 1 advance xPos forward, and every other mode steps it backwards.
                    if(layoutMode == 0 || layoutMode == 1)
                    {
                        xPos += current.next.getOffset(cursor.position, count, layoutMode == 0, current.index);
                        continue;
                    }
                    xPos -= current.next.getOffset(cursor.position, count, layoutMode == 0, current.index);
                }
            }
        }

        boolean expanded = false;
        for(current = head; current != null; current = current.next)
        {
            current.prepare(layoutMode);
            if(layoutMode == 0)
            {
                // A next card exactly 2 px to the right marks this card as overlapped, so it gets
                // an edge outline.
                if(current.next != null && (current.x + 2 == current.next.x || cursor.position == 0 && current.index == 1 && current.prev.x <= 70))
                {
                    // When the cursor is on the first card and that card is at x <= 70, the second
                    // card draws no outline.
                    if(cursor.position == 0 && current.index == 1 && current.prev.x <= 70)
                    {
                        continue;
                    }
                    // Draw the edge outline of an overlapped card
                    if(current.x > (70 + (Card.width >> 1)) + 2 && expanded || !expanded)
                    {
                        Screen.graphics.setColor(0xf5a459);
                        Screen.graphics.drawLine(current.x, current.y + 2, current.x, (current.y + Card.height) - 3);
                        Screen.graphics.drawLine(current.x + 1, current.y + 1, current.x + 1, current.y + 1);
                        Screen.graphics.drawLine(current.x + 1, (current.y + Card.height) - 2, current.x + 1, (current.y + Card.height) - 2);
                        Screen.graphics.drawLine(current.x + 2, current.y + 0, current.x + 2, current.y + 0);
                        Screen.graphics.drawLine(current.x + 2, (current.y + Card.height) - 1, current.x + 2, (current.y + Card.height) - 1);
                        Screen.graphics.drawLine(current.x + 3, current.y + 0, current.x + 3, current.y + 0);
                        Screen.graphics.drawLine(current.x + 3, (current.y + Card.height) - 1, current.x + 4, (current.y + Card.height) - 1);
                        Screen.graphics.setColor(0xffffff);
                        Screen.graphics.drawLine(current.x + 1, current.y + 2, current.x + 1, (current.y + Card.height) - 3);
                        Screen.graphics.drawLine(current.x + 2, current.y + 1, current.x + 2, current.y + 1);
                        Screen.graphics.drawLine(current.x + 2, (current.y + Card.height) - 2, current.x + 2, (current.y + Card.height) - 2);
                        // When the next card sits 5 px higher, matching the -5 lift given to the
                        // cursor card, this card's bottom strip is repainted across its full
                        // width.
                        if(current.next != null && (current.y - 5) == current.next.y)
                        {
                            Screen.graphics.setColor(0xffffff);
                            Screen.graphics.fillRect(current.x + 2, (current.y + Card.height) - 5 - 2, Card.width - 3, 6);
                            Screen.graphics.setColor(0xf5a459);
                            Screen.graphics.drawLine(current.x + 3, (current.y + Card.height) - 1, (current.x + Card.width) - 4, (current.y + Card.height) - 1);
                            Screen.graphics.drawLine((current.x + Card.width) - 3, (current.y + Card.height) - 1, (current.x + Card.width) - 1, (current.y + Card.height) - 3);
                            Screen.graphics.drawLine((current.x + Card.width) - 1, (current.y + Card.height) - 5, (current.x + Card.width) - 1, (current.y + Card.height) - 3);
                        }
                    }
                } else
                if(current.index == cursor.position)
                {
                    // Caps the cursor card's left edge at 175 minus half a card width and puts the
                    // next card at 175.
                    if(current.next != null && current.x > 175 - (Card.width >> 1))
                    {
                        current.x = 175 - (Card.width >> 1);
                        current.next.x = 175;
                    }

                    // Later cards read this flag: while it is set, they draw outlines only past 70
                    // + half a card width + 2.
                    if(current.x <= 70)
                    {
                        expanded = true;
                    } else
                    {
                        expanded = false;
                    }

                    // The cursor card is lifted 5 px, and every other card has its offset cleared.
                    current.setOffset(0, -5);
                } else
                {
                    current.resetOffset();
                }
            } else
            {
                // Pick the sprite frame for non-horizontal layouts
                if(current.next != null && (current.x == current.next.x || current.y == current.next.y || Game.activeTrick == null))
                {
                    // Stacked cards share an x or y with the next card, or there is no active
                    // trick. They get the compact or the regular stacked frame, and the animation
                    // id is offset by layoutMode.
                    if(count >= Card.compactThreshold)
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
                current.resetOffset();
            }
        }

    }

    /**
     * Draw the head item in layout mode 4, otherwise the visible tail item
     * 布局模式4时绘制头项目，否则绘制可见的尾项目
     */
    public final void paintItems(Graphics g)
    {
        Card current;
        // An empty list draws nothing.
        if((current = head) == null)
        {
            return;
        }
        // Only one card is drawn: the head in mode 4, otherwise the tail and only if it is
        // visible.
        if(layoutMode == 4)
        {
            current.setPosition(layoutMode, -1, -1);
            current.paint(g, layoutMode);
            return;
        }
        current = tail;
        if(current != null && current.visible)
        {
            current.setPosition(layoutMode, -1, -1);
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
        Card node;
        for(node = head; node != null; node = node.next)
        {
            node.setLayoutMode(layoutMode);
        }

    }
}
