package s7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public class RangesTest {

    private static List<Integer> elements(IntProgression progression) {
        List<Integer> list = new ArrayList<>();
        IntProgressionIterator iterator = progression.iterator();
        while (iterator.hasNext()) {
            list.add(iterator.nextInt());
        }
        return list;
    }

    @Test
    public void progressionsStopAtTheLastElementReachedInWholeSteps() {
        IntProgression progression = IntProgression.Companion.fromClosedRange(1, 10, 4);
        assertEquals(9, progression.getLast());
        assertEquals(List.of(1, 5, 9), elements(progression));
        assertEquals(List.of(10, 7, 4), elements(IntProgression.Companion.fromClosedRange(10, 2, -3)));
        assertEquals(List.of(5, 4, 3, 2, 1), elements(RangesKt.downTo(5, 1)));
        assertEquals(List.of(3), elements(new IntRange(3, 3)));
        assertEquals(List.of(Integer.MAX_VALUE - 1, Integer.MAX_VALUE),
                elements(new IntRange(Integer.MAX_VALUE - 1, Integer.MAX_VALUE)));
    }

    @Test
    public void emptyProgressionsYieldNothingAndThenThrow() {
        IntProgression upward = new IntRange(5, 1);
        IntProgression downward = IntProgression.Companion.fromClosedRange(1, 5, -1);
        for (IntProgression empty : new IntProgression[]{upward, downward, RangesKt.downTo(1, 2)}) {
            assertTrue(empty.isEmpty());
            IntProgressionIterator iterator = empty.iterator();
            assertFalse(iterator.hasNext());
            try {
                iterator.nextInt();
                fail("an empty progression has no element");
            } catch (NoSuchElementException expected) {
            }
        }
        assertFalse(RangesKt.downTo(2, 2).isEmpty());
    }

    @Test
    public void rangesCompareHashAndPrintByTheirBounds() {
        assertEquals(new IntRange(2, 5), new IntRange(2, 5));
        assertNotEquals(new IntRange(2, 5), new IntRange(2, 6));
        assertEquals(new IntRange(1, 0), new IntRange(5, 2));
        assertNotEquals(new IntRange(1, 0), new IntRange(1, 1));
        assertNotEquals(new IntRange(1, 3), IntProgression.Companion.fromClosedRange(1, 3, 1));
        assertEquals(67, new IntRange(2, 5).hashCode());
        assertEquals(-1, new IntRange(5, 2).hashCode());
        assertEquals("2..5", new IntRange(2, 5).toString());
        assertTrue(new IntRange(3, 3).contains(3));
        assertTrue(new IntRange(2, 5).contains(2) && new IntRange(2, 5).contains(5));
        assertFalse(new IntRange(2, 5).contains(1) || new IntRange(2, 5).contains(6));
    }

    @Test
    public void maxAndMinPickTheRightOperand() {
        assertEquals(7, RangesKt.maxOf(3, 7));
        assertEquals(7, RangesKt.maxOf(7, 3));
        assertEquals(3, RangesKt.minOf(3, 7));
        assertEquals(3, RangesKt.minOf(7, 3));
        assertEquals(-5L, RangesKt.minOf(-5L, 4L));
        assertEquals(-5L, RangesKt.minOf(4L, -5L));
    }
}
