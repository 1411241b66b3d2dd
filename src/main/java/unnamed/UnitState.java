package unnamed;

/**
 * Per-unit runtime state, initialised from Assets.unitDefs[index].
 */
public final class UnitState {
   public String name;
   public int index;
   public boolean[] flags;
   public byte[] flagBytes;
   public LinkedCollection inventory;
   public int counter;
   public int level;
   public int[] stats;
   public int[] bonus;
   public int[] equipment;
   public int[] slots;
   public int[] slots2;
   public int tier;
   public int rank;
   public int mark;

   public UnitState(int index) {
      this.index = index;
   }

   /**
    * Must be called before any stat method, since it allocates every array those methods index.
    */
   public final void init() {
      this.name = Assets.unitDefs[this.index].name;
      this.flags = new boolean[Assets.flagDefs.length];
      this.inventory = new LinkedCollection();
      this.level = Assets.unitDefs[this.index].level;
      int i;
      if (Assets.unitDefs[this.index].levelTable != null) {
         for(i = 0; i < Assets.unitDefs[this.index].levelTable.length; ++i) {
            if (this.level == Assets.unitDefs[this.index].levelTable[i]) {
               int[] entry = new int[]{Assets.unitDefs[this.index].levelValues[i], 0};
               this.inventory.add(entry);
            }
         }
      }

      this.counter = 0;
      this.stats = new int[Assets.primaryStatDefs.length];

      for(i = 0; i < Assets.statDefs.length; ++i) {
         // Levels are 1-based, so the level-1 column is used. The loop is sized by statDefs but
         // writes into an array sized by primaryStatDefs, so statDefs must not be longer.
         this.stats[i] = Assets.unitDefs[this.index].statsByLevel[i][this.level - 1];
      }

      this.equipment = new int[Assets.equipDefs.length];

      for(i = 0; i < this.equipment.length; ++i) {
         this.equipment[i] = Assets.unitDefs[this.index].equipDefaults[i];
      }

      this.slots = new int[Assets.equipDefs.length];

      for(i = 0; i < this.slots.length; ++i) {
         // -1 marks an empty modifier slot.
         this.slots[i] = -1;
      }

      this.slots2 = new int[11];

      for(i = 0; i < this.slots2.length; ++i) {
         this.slots2[i] = -1;
      }

      this.bonus = new int[Assets.statDefs.length];

      for(i = 0; i < this.equipment.length; ++i) {
         for(int stat = 0; stat < this.bonus.length; ++stat) {
            if (this.equipment[i] != -1) {
               this.bonus[stat] += Assets.items[this.equipment[i]].stats[stat];
            }
         }
      }

      this.tier = Assets.unitDefs[this.index].tier;
      this.rank = Assets.unitDefs[this.index].rank;
      this.computeFlags();
   }

   /**
    * Only stats 0 and 1 are stored. The others are recomputed on demand.
    */
   public final void refreshStats() {
      int[] all = this.computeAllStats();

      for(int i = 0; i < 2; ++i) {
         this.stats[i] = all[i];
      }

   }

   /**
    * The base stat for the level, plus each equipped item and its modifier, plus each filled extra
    * slot's table modifier and slot modifier. Every equipment entry must be a valid item index
    * here.
    */
   private int computeStat(int stat) {
      int equipmentSum = 0;

      for(int slot = 0; slot < this.equipment.length; ++slot) {
         equipmentSum += Assets.items[this.equipment[slot]].stats[stat];
         if (this.slots[slot] != -1) {
            equipmentSum += Assets.modifiers[this.slots[slot]].stats[stat];
         }
      }

      int extraSum = 0;

      for(int slot = 0; slot < this.slots2.length; ++slot) {
         if (this.slots2[slot] != -1) {
            extraSum = extraSum + Assets.modifiers[LevelTable.equipTable[this.index][slot]].stats[stat] + Assets.modifiers[this.slots2[slot]].stats[stat];
         }
      }

      return Assets.unitDefs[this.index].statsByLevel[stat][this.level - 1] + equipmentSum + extraSum;
   }

   /**
    * Stats as they would be if slot held itemId with modifierId (-1 means none) instead of its
    * current item and modifier.
    */
   public final int[] computeStatsExcluding(int slot, int itemId, int modifierId) {
      int[] result = new int[Assets.statDefs.length];

      for(int stat = 0; stat < result.length; ++stat) {
         result[stat] = this.computeStat(stat) - Assets.items[this.equipment[slot]].stats[stat];
         if (this.slots[slot] != -1) {
            result[stat] -= Assets.modifiers[this.slots[slot]].stats[stat];
         }

         result[stat] += Assets.items[itemId].stats[stat];
         if (modifierId != -1) {
            result[stat] += Assets.modifiers[modifierId].stats[stat];
         }
      }

      return result;
   }

   public final int[] computeAllStats() {
      int[] result = new int[Assets.statDefs.length];

      for(int stat = 0; stat < result.length; ++stat) {
         result[stat] = this.computeStat(stat);
      }

      return result;
   }

   /**
    * Stats 0 and 1 come from the stored values, and the rest are computed.
    */
   public final int[] getStatsOrCurrent() {
      int[] result = new int[Assets.statDefs.length];

      for(int stat = 0; stat < result.length; ++stat) {
         if (stat != 0 && stat != 1) {
            if (stat != 3 && stat != 2) {
               result[stat] = this.computeStat(stat);
            } else {
               result[stat] = this.computeStat(stat);
            }
         } else {
            result[stat] = this.stats[stat];
         }
      }

      return result;
   }

   /**
    * Bit 1 marks flags from kind-0 items and bit 2 marks flags from other kinds.
    */
   public final void computeFlags() {
      this.flagBytes = new byte[Assets.flagByteDefs.length];

      for(int i = 0; i < this.equipment.length; ++i) {
         int flag;
         if (Assets.items[this.equipment[i]].kind == 0) {
            if (this.equipment[i] >= 0) {
               for(flag = 0; flag < Assets.items[this.equipment[i]].flags.length; ++flag) {
                  if (Assets.items[this.equipment[i]].flags[flag]) {
                     this.flagBytes[flag] |= 1;
                  }
               }
            }
         } else {
            for(flag = 0; flag < Assets.items[this.equipment[i]].flags.length; ++flag) {
               if (Assets.items[this.equipment[i]].flags[flag]) {
                  this.flagBytes[flag] |= 2;
               }
            }
         }
      }

   }
}
