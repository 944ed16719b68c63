/*
 * Pseudo-random numbers from a 48-bit linear congruential state: setSeed scrambles the seed, next
 * advances the state and returns its high bits, and nextInt maps them into [0, bound).
 */
package unnamed;

/**
 * 48-bit linear congruential generator using the same constants as
 * java.util.Random.
 */
public final class RandomGen {

    private long seed;

    public RandomGen() {
        this(GameUtil.nowMillis());
    }

    public RandomGen(long seed) {
        setSeed(seed);
    }

    private synchronized void setSeed(long seed) {
        this.seed = (seed ^ 0x5DEECE66DL) & ((1L << 48) - 1);
    }

    private synchronized int next(int bits) {
        seed = (seed * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1);
        // Returns the top 31 of the 48 state bits, which matches the 31 bits both callers ask for.
        return (int)(seed >>> 17);
    }

    public final int nextInt(int bound) {
        if (bound <= 0) {
            throw new IllegalArgumentException("n must be positive");
        }
        if ((bound & -bound) == bound) { // (power of 2 check)
            // For a power of two, scaling takes the high bits; bound 4 gives the top 2.
            return (int)((bound * (long)next(31)) >> 31);
        }
        int bits;
        int value;
        do {
            bits = next(31);
            value = bits % bound;
        } while (bits - value + (bound - 1) < 0);
        return value;
    }
}
