// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.util;

import java.util.Random;

/** A random source over {@link java.util.Random}. */
public interface RandomSource {
    static RandomSource create() {
        return new Impl(new Random());
    }

    int nextInt(int bound);

    float nextFloat();

    double nextDouble();

    boolean nextBoolean();

    long nextLong();

    /** The plain implementation. */
    final class Impl implements RandomSource {
        private final Random random;

        private Impl(Random random) {
            this.random = random;
        }

        @Override
        public int nextInt(int bound) {
            return random.nextInt(bound);
        }

        @Override
        public float nextFloat() {
            return random.nextFloat();
        }

        @Override
        public double nextDouble() {
            return random.nextDouble();
        }

        @Override
        public long nextLong() {
            return random.nextLong();
        }

        @Override
        public boolean nextBoolean() {
            return random.nextBoolean();
        }
    }
}
