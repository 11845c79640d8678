package s7;

/** The base of RangesKt; it holds nothing, and nothing calls through it. */
abstract class e_2 {
}
