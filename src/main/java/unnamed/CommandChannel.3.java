package unnamed;
import javax.microedition.lcdui.CommandListener;

public final class CommandChannel implements CommandListener {
   private CommandChannel[] modules;
   private int[] code;
   private int[] localVars;
   private int codeOffset;
   private int entryOffset;
   private int argCount;
   private int currentMethod;
   private short counter;
   private Object[] arrays;
   private int capacity;
   private int[] heap;
   private int[] globalValues;
   private int lastIndex;
   private int base;
   private int callDepth;
   private boolean busy;
   private boolean dirty;
   protected boolean interruptRequested;
   private static int frameMarker = 1;

   // funcRef packs the module index in bits 12..15 and the method index in bits 0..11
   private synchronized void dispatch(int funcRef, int[] args) {
      // A nested dispatch while a call is running returns at once; callFunction clears busy on
      // purpose to allow re-entry.
      if (this.busy) {
         return;
      }
      try {
         this.busy = true;
         // When dirty and funcRef is 3, the frame saved in localVars is resumed instead of
         // starting a new call.
         if (this.dirty && funcRef == 3) {
            this.dirty = false;
            CommandChannel self = this;
            this.interruptRequested = false;
            if (self.localVars != null) {
               int[] saved = self.localVars;
               // Cleared before restoring so a saved frame is resumed at most once.
               self.localVars = null;
               self.restoreState(saved);

               try {
                  self.execute(false);
               } catch (Exception e) {
               }
            }
         } else if (!this.interruptRequested || funcRef != 3) {
            this.currentMethod = funcRef >> 12 & 15;
            this.argCount = funcRef & 4095;
            // Each method header is three ints; funcRef 0x2005 gives module 2 and header offset
            // 15.
            this.codeOffset = this.argCount * 3;

            int argc = 0;
            if (args != null) {
               System.arraycopy(args, 0, this.globalValues, 0, args.length);
               argc = 0 + args.length;
            }

            int localCount = this.modules[this.currentMethod].code[this.codeOffset] & '\uffff';
            // Slot of the result: 2 args and 3 locals give lastIndex 4; no args and no locals give
            // -1, read as 0.
            this.lastIndex = localCount - 1 + argc;
            this.base = 0;
            this.callDepth = 0;

            for(int i = 0; i < localCount; ++i) {
               this.globalValues[i + argc] = 0;
            }

            this.entryOffset = this.modules[this.currentMethod].code[this.codeOffset + 1];
            this.execute(this.interruptRequested);
         }
      } catch (Exception e) {
         return;
      } finally {
         this.busy = false;
      }
   }

   public final synchronized void invoke(int funcRef) {
      this.dispatch(funcRef, null);
   }

   public final synchronized int callByName(String name, int[] args) {
      int entry = -1;

      // No break, so a name found in several modules resolves to the last one.
      for(int i = 0; i < this.modules.length; ++i) {
         Short methodOffset;
         if ((methodOffset = (Short)this.modules[i].nameIndex.get(name)) != null) {
            entry = (i << 12) + methodOffset.shortValue();
         }
      }

      if (entry != -1) {
         return this.callFunction(entry, args);
      }
      return 0;
   }

   public final synchronized int callFunction(int entry, int[] args) {
      try {
         if (!this.busy) {
            this.dispatch(entry, args);
            if (this.lastIndex < 0) {
               return 0;
            }
            return this.globalValues[this.lastIndex];
         }
         // re-entrant call: keep the running frame and bring it back afterwards
         int[] saved = this.saveState();
         this.busy = false;
         this.dispatch(entry, args);
         int result = 0;
         if (this.lastIndex >= 0) {
            result = this.globalValues[this.lastIndex];
         }

         this.restoreState(saved);
         this.busy = true;
         return result;
      } catch (Exception e) {
         e.printStackTrace();
         return 0;
      }
   }

   public final int pinObject(int handle) {
      try {
         Object obj;
         if ((obj = this.resolve(handle)) == null) {
            return 0;
         }
         int owned;
         // Only a handle with the top bit clear and a slot below capacity frees its old slot.
         if ((owned = (handle & Integer.MIN_VALUE) == 0 && (handle & 4095) < this.capacity ? 1 : 0) != 0) {
            this.arrays[handle & 4095] = null;
         }

         int slot = this.allocSlot();
         this.arrays[slot] = obj;
         // Keeps the upper 20 bits and swaps in the new slot: 0x3007 moved to slot 9 becomes
         // 0x3009.
         return handle & -4096 | slot;
      } catch (Exception e) {
         return 0;
      }
   }
}
