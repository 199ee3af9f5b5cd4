/* Stand-in for Minecraft's RandomSource: a seeded random number source. */
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /** create: a source with a random seed. */
    static RandomSource m_216327_() {
        return new Simple(new Random());
    }

    /** create(seed). */
    static RandomSource m_216335_(long seed) {
        return new Simple(new Random(seed));
    }

    /** fork. */
    RandomSource m_213769_();

    /** setSeed. */
    void m_188584_(long seed);

    /** nextInt. */
    int m_188502_();

    /** nextInt(bound). */
    int m_188503_(int bound);

    /** nextIntBetweenInclusive. */
    default int m_216332_(int min, int max) {
        return m_188503_(max - min + 1) + min;
    }

    /** nextLong. */
    long m_188505_();

    /** nextBoolean. */
    boolean m_188499_();

    /** nextFloat. */
    float m_188501_();

    /** nextDouble. */
    double m_188500_();

    /** nextGaussian. */
    double m_188583_();

    /** A source over java.util.Random (the same generator the game's legacy source uses). */
    final class Simple implements RandomSource {
        /**
         * java.util.Random accepts calls from several threads at once, whereas the game's legacy
         * source throws when two threads use one source together.
         */
        private final Random random;

        Simple(Random random) {
            this.random = random;
        }

        @Override
        public RandomSource m_213769_() {
            return new Simple(new Random(random.nextLong()));
        }

        @Override
        public void m_188584_(long seed) {
            random.setSeed(seed);
        }

        @Override
        public int m_188502_() {
            return random.nextInt();
        }

        @Override
        public int m_188503_(int bound) {
            return random.nextInt(bound);
        }

        @Override
        public long m_188505_() {
            return random.nextLong();
        }

        @Override
        public boolean m_188499_() {
            return random.nextBoolean();
        }

        @Override
        public float m_188501_() {
            return random.nextFloat();
        }

        @Override
        public double m_188500_() {
            return random.nextDouble();
        }

        @Override
        public double m_188583_() {
            return random.nextGaussian();
        }
    }
}
