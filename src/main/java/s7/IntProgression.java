package s7;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Integers from first toward last in whole steps. last is moved back to the last element that
 * first reaches in whole steps, so 1..10 step 4 ends at 9.
 */
public class IntProgression implements Iterable<Integer> {
   public static final IntProgression.Companion Companion = new IntProgression.Companion((DefaultConstructorMarker)null);

   private final int first;
   private final int last;
   private final int step;

   public IntProgression(int start, int endInclusive, int step) {
      this.first = start;
      this.last = lastElement(start, endInclusive, step);
      this.step = step;
   }

   /** The element nearest end, on end's side of start, that start reaches in whole steps. */
   private static int lastElement(int start, int end, int step) {
      if (step > 0) {
         return start >= end ? end : end - differenceModulo(end, start, step);
      }
      return start <= end ? end : end + differenceModulo(start, end, -step);
   }

   /** (a - b) mod c, in 0 until c, without overflow. */
   private static int differenceModulo(int a, int b, int c) {
      return Math.floorMod(Math.floorMod(a, c) - Math.floorMod(b, c), c);
   }

   public final int getFirst() {
      return this.first;
   }

   public final int getLast() {
      return this.last;
   }

   public final int getStep() {
      return this.step;
   }

   public boolean isEmpty() {
      return this.step > 0 ? this.first > this.last : this.first < this.last;
   }

   @Override
   public IntProgressionIterator iterator() {
      return new IntProgressionIterator(this.first, this.last, this.step);
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker $constructor_marker) {
         this();
      }

      public IntProgression fromClosedRange(int rangeStart, int rangeEnd, int step) {
         return new IntProgression(rangeStart, rangeEnd, step);
      }
   }
}
