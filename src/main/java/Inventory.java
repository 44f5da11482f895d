/**
 * A set of item bags, each one created at construction, whose grid size is kept in visibleRows and
 * columns as bytes.
 */
public final class Inventory {
   public byte[] menu = null;
   /**
    * resize stores these through a byte cast, so a value above 127 wraps to a negative one.
    */
   public byte visibleRows = 1;
   public byte columns = 1;
   /**
    * The constructor fills every index; layout, addItem, hasFreeSlot and countFreeSlots read
    * entries without a null check, so they rely on that.
    */
   public ItemBag[] slots = null;

   /**
    * Each bag gets this inventory as its owner; no bag is sized here, since init(size) is only
    * called where createSlot builds a bag.
    */
   public Inventory(int size) {
      this.slots = new ItemBag[size];

      for(int i = 0; i < this.slots.length; ++i) {
         this.slots[i] = new ItemBag(this);
      }

   }

   /**
    * Replaces the bag at index with one of the given size. It refuses when the size is below the
    * bag's used slot count, so no stored item is lost. At most min(old capacity, size) entries
    * are copied. The links are copied using the old grid's dimensions.
    */
   public final boolean createSlot(int size, int index) {
      if(index >= this.slots.length) {
         System.out.println("设置背包的位置数超过游戏最大背包栏位数！");
         return false;
      } else if(this.slots[index] == null) {
         this.slots[index] = new ItemBag(this);
         this.slots[index].init(size);
         return true;
      } else if(size >= this.slots[index].itemCount) {
         // replace the bag with a new one of the given size and copy the old contents over
         ItemBag old = this.slots[index];
         this.slots[index] = new ItemBag(this);
         this.slots[index].init(size);
         // Example: old capacity 8 and size 12 copy 8 entries; old capacity 12 and size 8, allowed
         // while at most 8 are used, copy entries 0 to 7.
         size = old.capacity > size?size:old.capacity;
         // The used count is carried over so free-slot checks on the new bag match its copied
         // contents.
         this.slots[index].itemCount = old.itemCount;

         for(int i = 0; i < size; ++i) {
            this.slots[index].items[i] = old.items[i];
            this.slots[index].counts[i] = old.counts[i];
         }

         for(int row = 0; row < old.links.length; ++row) {
            for(int col = 0; col < old.links[0].length; ++col) {
               this.slots[index].links[row][col] = old.links[row][col];
            }
         }

         return true;
      } else {
         return false;
      }
   }

   public final void layout() {
      for(int i = 0; i < this.slots.length; ++i) {
         this.slots[i].update();
      }

   }

   /**
    * Adds one unit at a time and stops at the first refusal, so the result is how many fit: asking
    * for 5 with room for 3 returns 3.
    */
   public final int addItems(Item item, int count) {
      int added = 0;

      for(int i = 0; i < count && this.addItem(item); ++i) {
         ++added;
      }

      return added;
   }

   /**
    * Bags are searched in index order for an existing place for the item (findSlot gives -1 when a
    * bag has none), and that stack grows by one; a new slot is used only when no bag has one.
    */
   public final boolean addItem(Item item) {
      for(int i = 0; i < this.slots.length; ++i) {
         int slot;
         if((slot = this.slots[i].findSlot(item)) != -1) {
            this.slots[i].counts[slot]++;
            return true;
         }
      }

      return this.addIntoNewSlot(item);
   }

   /**
    * hasFreeSlot rejects early; otherwise the first bag whose add accepts the item takes it.
    */
   private boolean addIntoNewSlot(Item item) {
      if(!this.hasFreeSlot()) {
         return false;
      } else {
         for(int i = 0; i < this.slots.length; ++i) {
            if(this.slots[i].add(item)) {
               return true;
            }
         }

         return false;
      }
   }

   public final boolean hasFreeSlot() {
      for(int i = 0; i < this.slots.length; ++i) {
         if(this.slots[i].hasFreeSlot()) {
            return true;
         }
      }

      return false;
   }

   public final int getSlotCount() {
      return this.slots.length;
   }

   public final void resize(int visibleRows, int columns) {
      this.visibleRows = (byte)visibleRows;
      this.columns = (byte)columns;

      for(int i = 0; i < this.slots.length; ++i) {
         if(this.slots[i] != null) {
            this.slots[i].update();
         }
      }

   }

   public final int countItem(int id) {
      int total = 0;

      for(int i = 0; i < this.slots.length; ++i) {
         if(this.slots[i] != null) {
            for(int j = 0; j < this.slots[i].capacity; ++j) {
               if(this.slots[i].items[j] != null && this.slots[i].items[j].id == id) {
                  total += this.slots[i].counts[j];
               }
            }
         }
      }

      return total;
   }

   /**
    * Returns the first match in bag order, then slot order, or null when nothing holds the id.
    */
   public final Item findItem(int id) {
      for(int i = 0; i < this.slots.length; ++i) {
         if(this.slots[i] != null) {
            for(int j = 0; j < this.slots[i].capacity; ++j) {
               if(this.slots[i].items[j] != null && this.slots[i].items[j].id == id) {
                  return this.slots[i].items[j];
               }
            }
         }
      }

      return null;
   }

   /**
    * Takes count units of the id with removeAt, from the first stack found and then the next.
    */
   public final void removeItem(int id, int count) {
      for(int i = 0; i < this.slots.length; ++i) {
         if(this.slots[i] != null) {
            for(int j = 0; j < this.slots[i].capacity; ++j) {
               if(this.slots[i].items[j] != null && this.slots[i].items[j].id == id) {
                  // n is the smaller of what is still wanted and this stack: taking 7 from stacks
                  // of 5 and 4 removes 5, then 2. If the stacks hold less than count, all are
                  // taken and the method ends after the scan.
                  int n = count < this.slots[i].counts[j]?count:this.slots[i].counts[j];
                  this.slots[i].removeAt(j, n);
                  if((count -= n) <= 0) {
                     return;
                  }
               }
            }
         }
      }

   }

   /**
    * Sums maxStack minus count over stacks of the id: with maxStack 10 and stacks of 7 and 10 the
    * result is 3.
    */
   public final int freeSpaceFor(int id) {
      int space = 0;

      for(int i = 0; i < this.slots.length; ++i) {
         if(this.slots[i] != null) {
            for(int j = 0; j < this.slots[i].capacity; ++j) {
               if(this.slots[i].items[j] != null && this.slots[i].items[j].id == id) {
                  space = space + this.slots[i].items[j].maxStack - this.slots[i].counts[j];
               }
            }
         }
      }

      return space;
   }

   /**
    * A stack whose count is at least the remaining amount is set to that amount and the walk ends;
    * a smaller stack keeps its count, which is subtracted. Example: amount 12 over stacks 5 and 9
    * leaves 5, then sets the second to 7.
    */
   public final void fillItem(int id, int amount) {
      for(int i = 0; i < this.slots.length; ++i) {
         if(this.slots[i] != null) {
            for(int j = 0; j < this.slots[i].capacity; ++j) {
               if(this.slots[i].items[j] != null && this.slots[i].items[j].id == id) {
                  if(amount - this.slots[i].counts[j] <= 0) {
                     this.slots[i].setCountAt(j, amount);
                     return;
                  }

                  this.slots[i].setCountAt(j, this.slots[i].counts[j]);
                  amount -= this.slots[i].counts[j];
               }
            }
         }
      }

   }

   /**
    * Each array entry asks for one unit of that id; an empty array always fits.
    */
   public final boolean canAcceptAll(int[] ids) {
      if(ids.length == 0) {
         return true;
      } else {
         int groups = 0;
         // each row holds an item id and how many of it are wanted
         int[][] counts = new int[ids.length][2];
         counts[0][0] = ids[0];
         counts[0][1] = 1;
         ++groups;

         // Builds distinct ids with their counts in first-seen order: ids {4, 7, 4} give rows (4,
         // 2) and (7, 1).
         for(int i = 1; i < ids.length; ++i) {
            boolean isNew = true;

            int j;
            for(j = 0; j < groups; ++j) {
               if(counts[j][0] == ids[i]) {
                  counts[j][1]++;
                  isNew = false;
               }
            }

            if(isNew) {
               counts[groups][0] = ids[i];
               counts[groups][1] = 1;
               ++groups;
            }
         }

         // All groups draw on this one pool of empty slots in table order, and the answer is false
         // as soon as it goes negative.
         int free = this.countFreeSlots();

         for(int k = 0; k < groups; ++k) {
            int space = this.freeSpaceFor(counts[k][0]);
            // A fresh Item is built from the id only to read its stack limit.
            byte maxStack = (new Item(counts[k][0])).maxStack;
            int needed;
            // whatever does not fit onto existing stacks needs new slots
            if((needed = counts[k][1] - space) > 0) {
               // Ceiling division of the overflow by the stack size: 25 left over with maxStack 10
               // needs 2 + 1 = 3 slots.
               free -= needed / maxStack + (needed % maxStack > 0?1:0);
            }

            if(free < 0) {
               return false;
            }
         }

         return true;
      }
   }

   /**
    * Empty slots summed over bags as capacity minus used count.
    */
   private int countFreeSlots() {
      int free = 0;

      for(int i = 0; i < this.slots.length; ++i) {
         free += this.slots[i].capacity - this.slots[i].itemCount;
      }

      return free;
   }
}
