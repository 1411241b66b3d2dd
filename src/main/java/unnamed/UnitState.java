/*
 * Holds one unit's level, stats, equipment, modifier slots and equipment-derived flags. init must
 * run after construction to copy the values for the current level from Assets and to mark every
 * slot empty with -1. The stat methods all build on computeStat. It sums the level's base value,
 * the equipped items, their modifiers and the per-unit extra modifiers. computeFlags derives
 * flagBytes from the equipped items' enabled flags.
 */
package unnamed;

/**
 * Per-unit runtime state, initialised from Assets.characters[index].
 */
public final class UnitState {
   public String name;
   public int index;
   public boolean[] flags;
   public byte[] flagBytes;
   public LinkedCollection skills;
   public int exp;
   public int level;
   public int[] stats;
   public int[] bonus;
   public int[] equipment;
   public int[] slots;
   public int[] slots2;
   public int tier;
   public int rank;
   public int rage;
   /** The map sprite, an index into Assets.spriteDefs. */
   public int spriteId;

   /**
    * Only records the index; every other field stays null or zero until init runs.
    */
   public UnitState(int index) {
      this.index = index;
   }

   public final void init() {
      this.name = Assets.characters[this.index].name;
      this.flags = new boolean[Assets.flagDefs.length];
      this.skills = new LinkedCollection();
      this.level = Assets.characters[this.index].level;
      int i;
      // Each talent whose listed level equals the starting level is added as a pair {talentIds[i],
      // 0}; talents listed at other levels are not added here.
      if (Assets.characters[this.index].talentLevels != null) {
         for(i = 0; i < Assets.characters[this.index].talentLevels.length; ++i) {
            if (this.level == Assets.characters[this.index].talentLevels[i]) {
               int[] entry = new int[]{Assets.characters[this.index].talentIds[i], 0};
               this.skills.add(entry);
            }
         }
      }

      this.exp = 0;
      this.stats = new int[Assets.statDefs.length];

      for(i = 0; i < Assets.statDefs.length; ++i) {
         // statTable is indexed [stat][level - 1], so level must be at least 1.
         this.stats[i] = Assets.characters[this.index].statTable[i][this.level - 1];
      }

      this.equipment = new int[Assets.equipSlots.length];

      for(i = 0; i < this.equipment.length; ++i) {
         this.equipment[i] = Assets.characters[this.index].equipDefaults[i];
      }

      this.slots = new int[Assets.equipSlots.length];

      for(i = 0; i < this.slots.length; ++i) {
         // -1 marks an empty slot; computeStat and computeStatsExcluding skip such entries.
         this.slots[i] = -1;
      }

      // slots2 has a fixed 11 entries, matched by position to Assets.equipTable[index] in
      // computeStat.
      this.slots2 = new int[11];

      for(i = 0; i < this.slots2.length; ++i) {
         this.slots2[i] = -1;
      }

      this.bonus = new int[Assets.statDefs.length];

      // bonus sums only the equipped items' values, skipping -1 entries, without any modifiers.
      for(i = 0; i < this.equipment.length; ++i) {
         for(int stat = 0; stat < this.bonus.length; ++stat) {
            if (this.equipment[i] != -1) {
               this.bonus[stat] += Assets.EQUIPMENT_CONST_DATA[this.equipment[i]].values[stat];
            }
         }
      }

      this.spriteId = Assets.characters[this.index].spriteId;
      this.tier = Assets.characters[this.index].tier;
      this.rank = Assets.characters[this.index].rank;
      // computeFlags reads equipment, so it runs after equipment is filled.
      this.computeFlags();
   }

   public final void refreshStats() {
      int[] all = this.computeAllStats();

      // Only stats 0 and 1 are refreshed; the other entries keep the values set by init.
      for(int i = 0; i < 2; ++i) {
         this.stats[i] = all[i];
      }

   }

   private int computeStat(int stat) {
      int equipmentSum = 0;

      // Every equipment entry must be a valid item index here, because -1 is not skipped as it is
      // in init.
      for(int slot = 0; slot < this.equipment.length; ++slot) {
         equipmentSum += Assets.EQUIPMENT_CONST_DATA[this.equipment[slot]].values[stat];
         if (this.slots[slot] != -1) {
            equipmentSum += Assets.modifiers[this.slots[slot]].data[stat];
         }
      }

      int extraSum = 0;

      for(int slot = 0; slot < this.slots2.length; ++slot) {
         if (this.slots2[slot] != -1) {
            // A filled slots2 entry adds both the modifier fixed for this unit and position in
            // equipTable and the modifier stored in the slot.
            extraSum = extraSum + Assets.modifiers[Assets.equipTable[this.index][slot]].data[stat] + Assets.modifiers[this.slots2[slot]].data[stat];
         }
      }

      // Base 20 at the current level, items adding 5 and 3 and one modifier adding 2 give 30.
      return Assets.characters[this.index].statTable[stat][this.level - 1] + equipmentSum + extraSum;
   }

   public final int[] computeStatsExcluding(int slot, int itemId, int modifierId) {
      int[] result = new int[Assets.statDefs.length];

      for(int stat = 0; stat < result.length; ++stat) {
         // Previews putting itemId with modifierId into slot: the current item and its modifier
         // are subtracted and the new pair added, with -1 meaning no modifier; a stat of 30 with
         // current item 5 and new item 8 gives 33.
         result[stat] = this.computeStat(stat) - Assets.EQUIPMENT_CONST_DATA[this.equipment[slot]].values[stat];
         if (this.slots[slot] != -1) {
            result[stat] -= Assets.modifiers[this.slots[slot]].data[stat];
         }

         result[stat] += Assets.EQUIPMENT_CONST_DATA[itemId].values[stat];
         if (modifierId != -1) {
            result[stat] += Assets.modifiers[modifierId].data[stat];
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

   public final int[] getStatsOrCurrent() {
      int[] result = new int[Assets.statDefs.length];

      for(int stat = 0; stat < result.length; ++stat) {
         // Stats 0 and 1 come from the stored stats array; every other stat is recomputed from
         // equipment.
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

   public final void computeFlags() {
      // flagBytes is rebuilt from zero on each call, so flags from items that were removed do not
      // remain.
      this.flagBytes = new byte[Assets.flagByteDefs.length];

      for(int i = 0; i < this.equipment.length; ++i) {
         int flag;
         // An item of kind 0 sets bit 1 for each flag it enables, any other kind sets bit 2, and
         // an empty slot (-1) sets nothing; a flag enabled by both kinds ends up 3.
         if (this.equipment[i] < 0 || Assets.EQUIPMENT_CONST_DATA[this.equipment[i]].kind == 0) {
            if (this.equipment[i] >= 0) {
               for(flag = 0; flag < Assets.EQUIPMENT_CONST_DATA[this.equipment[i]].enabled.length; ++flag) {
                  if (Assets.EQUIPMENT_CONST_DATA[this.equipment[i]].enabled[flag]) {
                     this.flagBytes[flag] |= 1;
                  }
               }
            }
         } else {
            for(flag = 0; flag < Assets.EQUIPMENT_CONST_DATA[this.equipment[i]].enabled.length; ++flag) {
               if (Assets.EQUIPMENT_CONST_DATA[this.equipment[i]].enabled[flag]) {
                  this.flagBytes[flag] |= 2;
               }
            }
         }
      }

   }
}
