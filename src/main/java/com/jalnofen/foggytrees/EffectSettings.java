/*
 * Keeps per-effect levels and a frame delay as shared static state: setEffectLevel writes one slot
 * as a fixed per-effect multiple of the level, and applyEffect stores level 1 or -1 before
 * deriving frameDelayMs from the largest slot.
 */
package com.jalnofen.foggytrees;

public final class EffectSettings {
   public static long frameDelayMs = 16L;
   public static int[] effectLevels = new int[]{ 10, 10, 10, 10, 10, 10, 10 };

   public static void setEffectLevel(EffectSettings.EffectType effect, int level) {
      switch (effect) {
         case scroll:
            effectLevels[0] = 50 * level;
            break;
         case parallax:
            effectLevels[1] = 45 * level;
            break;
         case autoBG:
            effectLevels[2] = 15 *level;
            break;
         case ripple:
            effectLevels[3] = 45 * level;
            break;
         case autoColor:
            effectLevels[4] = 10 * level;
            break;
         case light:
            effectLevels[5] = 40 * level;
            break;
         case particle:
            effectLevels[6] = 30 * level;
      }
   }

   public static void applyEffect(EffectSettings.EffectType effect, boolean enabled) {
      if (enabled) {
         setEffectLevel(effect, 1);
      } else {
         setEffectLevel(effect, -1);
      }

      // Starting at 40 caps the delay at 1000 / 40 = 25 ms; enabling scroll stores 50, giving 1000
      // / 50 = 20 ms by integer division, while disabled slots go negative and never win.
      int maxLevel = 40;

      for (int level : effectLevels) {
         if (level > maxLevel) {
            maxLevel = level;
         }
      }

      frameDelayMs = 1000 / maxLevel;
   }

   public static enum EffectType {
      scroll,
      parallax,
      autoBG,
      ripple,
      autoColor,
      light,
      particle;
   }
}
