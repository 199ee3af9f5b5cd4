package com.brinetec.modularmachinery.machine;

/**
 * A controller that can run several recipe instances in parallel.
 */
public interface ParallelController {
    /**
     * The current degree of parallelism.
     */
    int parallelism();

    /**
     * The highest degree of parallelism this controller allows.
     */
    int maxParallelism();
}
