/* Stand-in for Minecraft's SimplePreparableReloadListener: prepare builds a value, apply uses it. */
package net.minecraft.server.packs.resources;

import net.minecraft.util.profiling.ProfilerFiller;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public abstract class SimplePreparableReloadListener<T> implements PreparableReloadListener {
    @Override
    public final CompletableFuture<Void> m_5540_(PreparationBarrier barrier, ResourceManager manager,
                                                 ProfilerFiller prepareProfiler, ProfilerFiller applyProfiler,
                                                 Executor backgroundExecutor, Executor gameExecutor) {
        return CompletableFuture.supplyAsync(() -> m_5944_(manager, prepareProfiler), backgroundExecutor)
                .thenCompose(barrier::m_6769_)
                .thenAcceptAsync(prepared -> m_5787_(prepared, manager, applyProfiler), gameExecutor);
    }

    /** prepare. */
    protected abstract T m_5944_(ResourceManager manager, ProfilerFiller profiler);

    /** apply. */
    protected abstract void m_5787_(T prepared, ResourceManager manager, ProfilerFiller profiler);
}
