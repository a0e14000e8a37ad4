// Stand-in for Minecraft's random source: a seeded java.util.Random.
package net.minecraft.util;

import java.util.Random;

/**
 * This is a class here, whereas Minecraft's RandomSource is an interface.
 */
public class RandomSource {
    private final Random random;

    private RandomSource(long seed) {
        this.random = new Random(seed);
    }

    public static RandomSource create(long seed) {
        return new RandomSource(seed);
    }

    public int nextInt(int bound) { return random.nextInt(bound); }

    public double nextDouble() { return random.nextDouble(); }

    public float nextFloat() { return random.nextFloat(); }
}
