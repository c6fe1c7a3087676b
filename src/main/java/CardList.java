/*
 * Keeps a hand or pile of cards as a doubly linked list of Card nodes, with head, tail and count
 * kept in step by the insert and move methods. Cards enter through addCard or moveCard; moveCard
 * renumbers each card's index through updateIndices, while addCard leaves indices as they were.
 * The contains methods return whether a card matched and also leave the matched position in
 * scanIndex. layoutCards places every card for the list's alignment and, for alignment 0, reads
 * shared GameState to widen the gap after the selected slot and to draw edges on tightly stacked
 * cards; draw shows only one end card.
 */
import javax.microedition.lcdui.Graphics;

final class CardList implements ScreenLayout {
   public Card head;
   public Card tail;
   /**
    * Number of linked nodes; every link and unlink path adjusts it by exactly one.
    */
   public int count;
   /**
    * Its slot field is the selected position used by layoutCards.
    */
   public Spacing layout;
   /**
    * Written by the contains methods; after a search it holds the position reached or matched.
    */
   public int scanIndex;
   /**
    * Chooses the layout branch: 0, 1, 2, other values in layoutCards, and 4 in draw.
    */
   public int alignment;

   public CardList() {
   }

   /**
    * Appends at the tail; a null card is ignored and count is left unchanged.
    */
   private void appendNode(Card card) {
      if (card != null) {
         if (this.head != null) {
            card.prev = this.tail;
            this.tail.next = card;
            this.tail = card;
         } else {
            this.head = this.tail = card;
            card.next = null;
            card.prev = null;
         }

         ++this.count;
      }
   }

   public final void addCard(int rank, int suit, int position) {
      Card card = new Card();
      card.rank = rank;
      card.suit = suit;
      card.updateLayout(this.alignment);
      this.insertNode(card, position);
   }

   /**
    * Inserts so the card ends up at the given position, clamped to the front or back; index fields
    * are not renumbered here.
    */
   private void insertNode(Card card, int position) {
      card.updateLayout(this.alignment);
      if (this.count == 0) {
         this.appendNode(card);
      } else if (position <= 0) {
         card.next = this.head;
         this.head.prev = card;
         this.head = card;
         ++this.count;
      } else if (position >= this.count) {
         this.appendNode(card);
      } else {
         Card before;
         Card after;
         // The walk stops on the node just before the target slot: with position 2, before moves
         // from head to node 1, and the card becomes node 2.
         for(before = this.head; position > 1; --position) {
            before = before.next;
         }

         after = before.next;
         card.prev = before;
         before.next = card;
         card.next = after;
         after.prev = card;
         ++this.count;
      }
   }

   /**
    * Out-of-range positions are clamped, so -3 gives the head and count or more gives the tail;
    * only an empty list gives null.
    */
   public final Card getNode(int position) {
      if (this.count == 0) {
         return null;
      } else if (position <= 0) {
         return this.head;
      } else if (position >= this.count) {
         return this.tail;
      } else {
         Card card;
         for(card = this.head; position > 0; --position) {
            card = card.next;
         }

         return card;
      }
   }

   /**
    * Because getNode clamps, an out-of-range sourceIndex moves the head or tail; an empty source
    * does nothing.
    */
   public static void moveCard(CardList source, int sourceIndex, CardList target, int targetIndex) {
      Card card;
      if ((card = source.getNode(sourceIndex)) != null) {
         // The four unlink cases cover a lone card, the head, the tail and a middle card, clearing
         // the card's own links so it carries no stale neighbours into the target.
         if (card.prev == null) {
            if (card.next == null) {
               source.head = null;
               source.tail = null;
            } else {
               source.head = card.next;
               card.next.prev = null;
               card.next = null;
            }
         } else if (card.next == null) {
            card.prev.next = null;
            source.tail = card.prev;
            card.prev = null;
         } else {
            card.prev.next = card.next;
            card.next.prev = card.prev;
            card.prev = null;
            card.next = null;
         }

         --source.count;
         // The card takes the target's alignment before it is linked, then is placed with the same
         // clamped positioning rules as insertNode.
         card.updateLayout(target.alignment);
         if (target.count == 0) {
            target.head = target.tail = card;
         } else if (targetIndex <= 0) {
            card.next = target.head;
            target.head.prev = card;
            target.head = card;
         } else if (targetIndex >= target.count) {
            card.prev = target.tail;
            target.tail.next = card;
            target.tail = card;
         } else {
            Card before;
            for(before = target.head; targetIndex > 1; --targetIndex) {
               before = before.next;
            }

            Card after = before.next;
            card.prev = before;
            before.next = card;
            card.next = after;
            after.prev = card;
         }

         ++target.count;
         // Both lists are renumbered so each card's index again matches its position.
         source.updateIndices();
         target.updateIndices();
      }
   }

   // Searches from start to the end of the list, then wraps around to the front.
   public final boolean containsValue(int value, int start, boolean activeOnly) {
      // A start outside 0 to count returns false without touching scanIndex. With 5 cards and
      // start 3, positions 3 and 4 are checked, then 0, 1 and 2.
      if (start >= 0 && start <= this.count) {
         Card card = this.getNode(start);

         for(this.scanIndex = start; card != null; ++this.scanIndex) {
            // With activeOnly, a card only counts when its state is above zero.
            if (activeOnly) {
               if (card.rank == value && card.state > 0) {
                  return true;
               }
            } else if (card.rank == value) {
               return true;
            }

            card = card.next;
         }

         card = this.head;

         // The wrap pass stops before start, so no position is checked twice.
         for(this.scanIndex = 0; card != null && this.scanIndex < start; ++this.scanIndex) {
            if (activeOnly) {
               if (card.rank == value && card.state > 0) {
                  return true;
               }
            } else if (card.rank == value) {
               return true;
            }

            card = card.next;
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Same wrapping scan as containsValue, matching on suit instead of rank.
    */
   public final boolean containsSuit(int suit, int start, boolean activeOnly) {
      if (start >= 0 && start <= this.count) {
         Card card = this.getNode(start);

         for(this.scanIndex = start; card != null; ++this.scanIndex) {
            if (activeOnly) {
               if (card.suit == suit && card.state > 0) {
                  return true;
               }
            } else if (card.suit == suit) {
               return true;
            }

            card = card.next;
         }

         card = this.head;

         for(this.scanIndex = 0; card != null && this.scanIndex < start; ++this.scanIndex) {
            if (activeOnly) {
               if (card.suit == suit && card.state > 0) {
                  return true;
               }
            } else if (card.suit == suit) {
               return true;
            }

            card = card.next;
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Same wrapping scan, matching a card of the suit whose rank is 9 or less.
    */
   public final boolean containsLowCard(int suit, int start, boolean activeOnly) {
      if (start >= 0 && start <= this.count) {
         Card card = this.getNode(start);

         for(this.scanIndex = start; card != null; ++this.scanIndex) {
            if (activeOnly) {
               if (card.suit == suit && card.rank <= 9 && card.state > 0) {
                  return true;
               }
            } else if (card.suit == suit && card.rank <= 9) {
               return true;
            }

            card = card.next;
         }

         card = this.head;

         for(this.scanIndex = 0; card != null && this.scanIndex < start; ++this.scanIndex) {
            if (activeOnly) {
               if (card.suit == suit && card.rank <= 9 && card.state > 0) {
                  return true;
               }
            } else if (card.suit == suit && card.rank <= 9) {
               return true;
            }

            card = card.next;
         }

         return false;
      } else {
         return false;
      }
   }

    /**
     * Expects cards grouped by ascending suit unless GameState.skipOverlap is set. scanIndex ends
     * on the match, on the first card of a higher suit, or at count when the end is reached: with
     * suits 0, 0, 2 and a search for suit 1, it returns false with scanIndex 2.
     */
    public final boolean containsCard(final int rank, final int suit) {
        this.scanIndex = -1;
        Card current = this.head;
        while (current != null) {
            ++this.scanIndex;
            if (current.rank == rank && current.suit == suit) return true;
            if (current.suit > suit && !GameState.skipOverlap) return false;
            current = current.next;
        }
        ++this.scanIndex;
        return false;
    }

    public final void updateIndices() {
        Card card = this.head;
        int index = 0;

        while(card != null) {
            card.index = index;
            card = card.next;
            ++index;
        }

    }

   public final void layoutCards() {
      Card card = this.head;
      int cardCount = this.count;
      boolean nearLeftEdge = false;
      int offset;
      if (this.alignment == 0) {
         // The starting offset comes from the span of the hand: cardWidth plus one overlap per
         // gap, with gaps past the third using wideOverlap. When the current player's head index
         // is 0, one extra overlap is counted for the widened gap set below.
         offset = cardCount > 3 ? (GameState.players[GameState.currentPlayer].head.index == 0 ? Card.cardWidth + (Card.overlap * 3 + Card.wideOverlap * (cardCount - 3)) : Card.cardWidth + (Card.overlap * 2 + Card.wideOverlap * (cardCount - 3))) : (GameState.players[GameState.currentPlayer].head.index == 0 ? Card.cardWidth + Card.overlap * cardCount : Card.cardWidth + Card.overlap * (cardCount - 1));
         // Centres that span across the display width, shifted 10 pixels left.
         offset = ((Display.getWidth() - offset) >> 1) - 10;
      } else {
         offset = cardCount > 3 ? Card.cardWidth + (Card.overlap * 2 + Card.wideOverlap * (cardCount - 3)) : Card.cardWidth + Card.overlap * (cardCount - 1);
         if (this.alignment == 2) {
            // Alignment 2 starts at the right end of a horizontally centred span, because its
            // offsets are subtracted as cards follow.
            offset = ((Display.getWidth() + offset) >> 1) - Card.cardWidth + 0;
         } else if (this.alignment == 1) {
            // Alignment 1 centres the span vertically in the display height less 20.
            offset = ((Display.getHeight() - offset - 20) >> 1) + 0;
         } else {
            // Other alignments start at the lower end of that vertical span and step upwards.
            offset = ((Display.getHeight() + offset - 20) >> 1) - Card.cardWidth + 0;
         }
      }

      while(card != null) {
         card.place(this.alignment, offset, this.layout.slot);
         if (card.next != null) {
            // The card after the selected slot gets an extra overlap gap, except in phase 1 with
            // pendingCount 4.
            if (this.alignment == 0 && card.next.index == this.layout.slot + 1 && GameState.players[GameState.currentPlayer].head.index == 0) {
               offset += card.next.layoutFor(this.layout.slot, cardCount, this.alignment == 0);
               if (GameState.phase != 1 || GameState.pendingCount != 4) {
                  offset += Card.overlap;
               }
            } else if (this.alignment != 0 && this.alignment != 1) {
               offset -= card.next.layoutFor(this.layout.slot, cardCount, this.alignment == 0);
            } else {
               offset += card.next.layoutFor(this.layout.slot, cardCount, this.alignment == 0);
            }
         }

         card = card.next;
      }
      Card node = this.head;
      boolean needsMark = false;
      nearLeftEdge = false;
      while (node != null) {
         node.refresh(this.alignment);
         if (this.alignment != 0) {
            // Cards that share an x or y with the next card get the stacked sprite frame, others
            // get frame 5 plus alignment.
            if (node.next != null && (node.x == node.next.x || node.y == node.next.y)) {
               node.sprite.setFrame(14 + this.alignment, -1);
               node.frame = 15;
            } else {
               node.frame = 5 + this.alignment;
               node.sprite.setFrame(node.frame, -1);
            }

            node.updateIndex();
         } else if (node.next == null || this.layout.slot == node.index || node.x + 2 != node.next.x && (this.layout.slot != 0 || node.index != 1 || node.prev.x > 43)) {
            if (node.index == this.layout.slot) {
               // A selected card right of 95 minus half a card width is pulled back and its next
               // card set to x 95.
               if (node.next != null && node.x > 95 - (Card.cardWidth >> 1)) {
                  node.x = 95 - (Card.cardWidth >> 1);
                  node.next.x = 95;
               }

               // Recorded for the cards after the selected one, which decide from it whether to
               // draw their edge.
               if (node.x <= 43) {
                  nearLeftEdge = true;
               } else {
                  nearLeftEdge = false;
               }

               // With pending cards, the selected card skips updateIndex here and is marked to be
               // moved by setOffset after the loop.
               if (GameState.pendingCount != 0) {
                  needsMark = true;
                  node = node.next;
                  continue;
               }
            }

            node.updateIndex();
         } else if (this.layout.slot != 0 || node.index != 1 || node.prev.x > 43) {
            // Draws a coloured outer edge with rounded corner pixels and a white inner line along
            // the card's left side.
            if (node.x > 43 + (Card.cardWidth >> 1) + 2 || !nearLeftEdge) {
               Display.graphics.setColor(16098393);
               Display.graphics.drawLine(node.x, node.y + 2, node.x, node.y + Card.cardHeight - 3);
               Display.graphics.drawLine(node.x + 1, node.y + 1, node.x + 1, node.y + 1);
               Display.graphics.drawLine(node.x + 1, node.y + Card.cardHeight - 2, node.x + 1, node.y + Card.cardHeight - 2);
               Display.graphics.drawLine(node.x + 2, node.y + 0, node.x + 2, node.y + 0);
               Display.graphics.drawLine(node.x + 2, node.y + Card.cardHeight - 1, node.x + 2, node.y + Card.cardHeight - 1);
               Display.graphics.drawLine(node.x + 3, node.y + 0, node.x + 3, node.y + 0);
               Display.graphics.drawLine(node.x + 3, node.y + Card.cardHeight - 1, node.x + 4, node.y + Card.cardHeight - 1);
               Display.graphics.setColor(16777215);
               Display.graphics.drawLine(node.x + 1, node.y + 2, node.x + 1, node.y + Card.cardHeight - 3);
               Display.graphics.drawLine(node.x + 2, node.y + 1, node.x + 2, node.y + 1);
               Display.graphics.drawLine(node.x + 2, node.y + Card.cardHeight - 2, node.x + 2, node.y + Card.cardHeight - 2);
            }
         }

         node = node.next;
      }

      if (needsMark && this.alignment == 0 && GameState.pendingCount != 0) {
         Card selected = this.getNode(this.layout.slot);
         selected.refresh(this.alignment);
         selected.setOffset(10, 0);
      }
   }

   /**
    * Draws a single card: the head for alignment 4, otherwise the tail only when it is visible.
    */
   public final void draw(Graphics graphics) {
      Card card;
      if ((card = this.head) != null) {
         if (this.alignment == 4) {
            card.place(this.alignment, -1, -1);
            card.draw(graphics, this.alignment);
         } else if ((card = this.tail) != null && card.visible) {
            card.place(this.alignment, -1, -1);
            card.draw(graphics, this.alignment);
         }
      }

   }

   /**
    * Reapplies the list's current alignment to each card, so it follows any change to alignment.
    */
   public final void refreshCards() {
      Card card = this.head;

      while(card != null) {
         card.updateLayout(this.alignment);
         card = card.next;
      }

   }
}
