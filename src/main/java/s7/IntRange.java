package s7;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class IntRange extends IntProgression {
   /**
    * 1..0 has first above last, so isEmpty holds.
    */
   private static final IntRange EMPTY = new IntRange(1, 0);

   public static final s7.IntRange.Companion Companion = new s7.IntRange.Companion((DefaultConstructorMarker)null);

   @Override
   public boolean equals(Object other) {
      // All empty ranges count as equal whatever their bounds, so 1..0 equals 5..2.
      if (other instanceof IntRange) {
         if (!this.isEmpty() || !((IntRange)other).isEmpty()) {
            IntRange intRange = (IntRange)other;
            if (!(this.getFirst() == intRange.getFirst() && this.getLast() == intRange.getLast())) {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   @Override
   public int hashCode() {
      // Empty ranges all hash to -1 to match equals. Otherwise 31 * first + last is used, so 2..5
      // hashes to 67.
      return this.isEmpty() ? -1 : 31 * this.getFirst() + this.getLast();
   }

   @Override
   public boolean isEmpty() {
      return this.getFirst() > this.getLast();
   }

   public boolean contains(int value) {
      // Both bounds are inclusive, so 3..3 contains 3.
      return this.getFirst() <= value && value <= this.getLast();
   }

   @Override
   public String toString() {
      return this.getFirst() + ".." + this.getLast();
   }

   public IntRange(int start, int endInclusive) {
      super(start, endInclusive, 1);
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker $constructor_marker) {
         this();
      }
   }
}
