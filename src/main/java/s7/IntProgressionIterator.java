package s7;

import kotlin.collections.IntIterator;

import java.util.NoSuchElementException;

public final class IntProgressionIterator extends IntIterator {
  private final int step;

  private boolean hasNext;

  private int next;
  private final int last;

  public IntProgressionIterator(int first, int last, int step) {
    this.step = step;
    this.last = last;
    boolean notEmpty = true;
    // A progression is empty when it runs against its step. For example, 5..1 with step 1 is
    // empty, and 1..5 with step -1 is empty.
    if (step > 0 ? first > last : first < last) {
      notEmpty = false;
    }
    this.hasNext = notEmpty;
    // When the range is empty, next is parked on last with hasNext false, so the first nextInt
    // call hits the throw branch.
    this.next = !notEmpty ? this.last : first;
  }

  @Override
  public boolean hasNext() {
    return this.hasNext;
  }

  @Override
  public int nextInt() {
    int value = this.next;
    // Iteration ends only when next equals last exactly, so last must be reachable from first in
    // whole steps.
    if (value == this.last) {
      if (this.hasNext) {
        this.hasNext = false;
      } else {
        throw new NoSuchElementException();
      }
    } else {
      this.next += this.step;
    }
    return value;
  }
}
