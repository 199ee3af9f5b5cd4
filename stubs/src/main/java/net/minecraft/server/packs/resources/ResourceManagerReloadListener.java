/* Stand-in for Minecraft's ResourceManagerReloadListener: a listener that reloads in one step on the game thread. */
package net.minecraft.server.packs.resources;

import net.minecraft.util.profiling.ProfilerFiller;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    @Override
    default CompletableFuture<Void> m_5540_(PreparationBarrier barrier, ResourceManager manager,
                                            ProfilerFiller prepareProfiler, ProfilerFiller applyProfiler,
                                            Executor backgroundExecutor, Executor gameExecutor) {
        // Minecraft passes Unit.INSTANCE rather than null to the barrier, and records the apply
        // step on the apply profiler, which this stub leaves unused.
        return barrier.m_6769_(null).thenRunAsync(() -> m_6213_(manager), gameExecutor);
    }

    /** onResourceManagerReload. */
    void m_6213_(ResourceManager manager);
}
