/*
 * Keeps rolling render timings for the preview screen. record writes each duration into a 64-slot
 * ring and stores the latest block count and time, snapshot averages the filled slots, and clear
 * resets everything. All three methods are synchronized on the class, so readers never see a
 * half-written update.
 */
package com.brinetec.modularmachinery.client.preview;

/** Thread-safe debug counters for the integrated preview screen. */
public final class PreviewRenderStats {
    private static final int WINDOW = 64;
    /** Fixed ring of the latest render durations in nanoseconds. */
    private static final long[] durations = new long[WINDOW];
    private static int samples;
    private static int next;
    private static int blocks;
    private static long lastRenderMillis;

    private PreviewRenderStats() {}

    public static synchronized void record(int visibleBlocks, long nanos, long nowMillis) {
        // Negative durations and block counts are stored as 0.
        durations[next] = Math.max(0, nanos);
        next = (next + 1) % WINDOW;
        // samples rises to 64 and then stays there; once the ring is full, next overwrites the
        // oldest slot.
        samples = Math.min(WINDOW, samples + 1);
        blocks = Math.max(0, visibleBlocks);
        lastRenderMillis = nowMillis;
    }

    public record Snapshot(int samples, int blocks, double averageMillis,
                           double maximumMillis, long ageMillis) {}

    public static synchronized Snapshot snapshot(long nowMillis) {
        double total = 0;
        double max = 0;
        // Slots 0 to samples-1 are always the filled ones, because writing restarts at slot 0
        // after clear. For example, three records average slots 0, 1 and 2.
        for (int i = 0; i < samples; i++) {
            total += durations[i];
            max = Math.max(max, durations[i]);
        }
        int available = samples;
        return new Snapshot(available, blocks,
                available == 0 ? 0 : total / available / 1_000_000.0,
                max / 1_000_000.0,
                available == 0 ? Long.MAX_VALUE : Math.max(0L, nowMillis - lastRenderMillis));
    }

    public static synchronized void clear() {
        blocks = 0;
        next = 0;
        samples = 0;
        lastRenderMillis = 0;
    }
}
