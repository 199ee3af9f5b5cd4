/* Stand-in for Minecraft's PreparableReloadListener: something that reloads from the resources in two stages. */
package net.minecraft.server.packs.resources;

import net.minecraft.util.profiling.ProfilerFiller;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public interface PreparableReloadListener {
    /** reload: prepares on the background executor, waits at the barrier, then applies on the game executor. */
    CompletableFuture<Void> m_5540_(PreparationBarrier barrier, ResourceManager manager, ProfilerFiller prepareProfiler,
                                    ProfilerFiller applyProfiler, Executor backgroundExecutor, Executor gameExecutor);

    /** getName. */
    default String m_7812_() {
        return getClass().getSimpleName();
    }

    interface PreparationBarrier {
        /** wait: passes the prepared value on once every listener has prepared. */
        <T> CompletableFuture<T> m_6769_(T value);
    }
}
