/**
 * Builds a four-level tree of entries, tracks, keys and commands from a packed resource that
 * Viewport reads in sequence. readTree opens the pack, reads the root count, fills the root's
 * children from start up to end in exact stream order, and closes the pack at the end. Each node
 * holds its parent, its child array and an int data array whose layout depends on its level.
 * fillChildInfo turns one entry's tracks into rows of a table the caller supplies.
 */
final class AnimationNode {
   private AnimationNode parent;
   AnimationNode[] children;
   int childCount;
   /**
    * Layout by level: root [count]; entry [short, track count, short, largest key value]; type-3
    * track [type, byte, short, key count]; key [short, command count]; command [opcode, operands].
    */
   int[] data;

   public static void readTree(AnimationNode root, int start, int end, int reserved) {
      Viewport.openPack("/8");
      Viewport.skip(1);
      root.childCount = Viewport.readByte();
      // Only a root without data is allocated here; a root that already has data keeps its
      // children array, and later calls fill slots of that same array.
      if(root.data == null) {
         root.data = new int[1];
         root.data[0] = root.childCount;
         root.children = new AnimationNode[root.childCount];
      }

      // end is exclusive and capped at the count; a negative start, or a start past end, reads no
      // entries but still closes the pack.
      if(end >= root.childCount) {
         end = root.childCount;
      }

      if(start > -1 && start <= end) {
         for(int index = start; index < end; ++index) {
            // Largest key value over all of this entry's tracks, stored in data[3] after the loop;
            // it stays 0 when there are no keys.
            int maxKeyValue = 0;
            AnimationNode entry = new AnimationNode();
            entry.parent = root;
            root.children[index] = entry;
            entry.data = new int[4];
            entry.data[0] = Viewport.readShort();
            entry.childCount = Viewport.readByte();
            entry.data[2] = Viewport.readShort();
            entry.data[1] = entry.childCount;
            entry.children = new AnimationNode[entry.childCount];

            for(int trackIndex = 0; trackIndex < entry.childCount; ++trackIndex) {
               AnimationNode track = new AnimationNode();
               entry.children[trackIndex] = track;
               track.parent = entry;
               int trackType = Viewport.readByte();
               int keyCount;
               // Only type 3 carries extra fields and keys; any other type reads nothing more,
               // keeps null data and gets an empty children array.
               switch(trackType) {
               case 3:
                  track.data = new int[4];
                  track.data[0] = trackType;
                  track.data[1] = Viewport.readByte();
                  track.data[2] = Viewport.readShort();
                  track.data[3] = Viewport.readShort();
                  keyCount = track.data[3];
                  break;
               default:
                  keyCount = 0;
               }

               track.childCount = keyCount;
               track.children = new AnimationNode[track.childCount];

               for(int keyIndex = 0; keyIndex < keyCount; ++keyIndex) {
                  AnimationNode key = new AnimationNode();
                  track.children[keyIndex] = key;
                  key.parent = track;
                  key.data = new int[2];
                  key.data[0] = Viewport.readShort();
                  key.childCount = Viewport.readByte();
                  key.data[1] = key.childCount;
                  key.children = new AnimationNode[key.childCount];
                  if(key.data[0] > maxKeyValue) {
                     maxKeyValue = key.data[0];
                  }

                  for(int commandIndex = 0; commandIndex < key.childCount; ++commandIndex) {
                     AnimationNode command = new AnimationNode();
                     command.parent = key;
                     command.data = new int[2];
                     int opcode = Viewport.readByte();
                     command.childCount = 0;
                     key.children[commandIndex] = command;
                     command.data[1] = 0;
                     // Each opcode reads its own operand width: 41 and 106 sign-extend shorts, 105
                     // sign-extends a byte, 43 and 44 read full ints. Unknown opcodes read nothing
                     // and keep a two-slot array with operand 0.
                     switch(opcode) {
                     case 41:
                        command.data = new int[5];
                        command.data[0] = opcode;
                        command.data[1] = (short)Viewport.readShort();
                        command.data[2] = (short)Viewport.readShort();
                        command.data[3] = 0;
                        command.data[4] = 0;
                        break;
                     case 42:
                        command.data = new int[2];
                        command.data[1] = Viewport.readByte();
                        break;
                     case 43:
                        command.data = new int[2];
                        command.data[1] = Viewport.readInt();
                        break;
                     case 44:
                        command.data = new int[2];
                        command.data[1] = Viewport.readInt();
                        break;
                     case 105:
                        command.data = new int[2];
                        command.data[1] = (byte)Viewport.readByte();
                        break;
                     case 106:
                        command.data = new int[3];
                        command.data[1] = (short)Viewport.readShort();
                        command.data[2] = (short)Viewport.readShort();
                        break;
                     default:
                        break;
                     }

                     // Set after the switch because the cases replace the array.
                     command.data[0] = opcode;
                  }
               }
            }

            entry.data[3] = maxKeyValue;
         }
      }

      Viewport.closePack();
   }

   /**
    * Sets info[0] to [0, index], then one row per track of that entry: columns 0, 1 and 6 are 0,
    * column 2 is the track's data[2] (0 when data is null), and column 3 is -1 for a track with no
    * keys, else 0. info needs childCount + 1 rows of at least seven columns. Example: a track with
    * data[2] 50 and 4 keys, then an untyped track, give row 1 [0, 0, 50, 0] and row 2 [0, 0, 0,
    * -1] in those columns.
    */
   public final void fillChildInfo(int[][] info, int index) {
      AnimationNode entry = this.children[index];
      info[0][0] = 0;
      info[0][1] = index;

      for(int row = 1; row < entry.childCount + 1; ++row) {
         info[row][0] = 0;
         info[row][1] = 0;
         info[row][2] = entry.children[row - 1].data == null ? 0 : entry.children[row - 1].data[2];
         if(entry.children[row - 1].childCount == 0) {
            info[row][3] = -1;
         } else {
            info[row][3] = 0;
         }

         info[row][6] = 0;
      }

   }
}
