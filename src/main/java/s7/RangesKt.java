package s7;

abstract class RangesKt extends e_2 {
   public static int maxOf(int a, int b) {
      return a < b ? b : a;
   }

   public static int minOf(int a, int b) {
      return a > b ? b : a;
   }

   public static long minOf(long a, long b) {
      return a > b ? b : a;
   }

   /**
    * Step -1 walks down from the receiver toward to. For example, 5 downTo 1 visits 5, 4, 3, 2, 1.
    */
   public static IntProgression downTo(int $this$downTo, int to) {
      return IntProgression.Companion.fromClosedRange($this$downTo, to, -1);
   }
}
