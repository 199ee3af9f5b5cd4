/*
 * Wraps a BufferBuilder in a MultiBufferSource for one batch of preview draws, reusing a static
 * builder that is created on first use by every batch built with the no-argument constructor.
 * submit flushes the source. close fetches and releases any pending buffer, then always calls the
 * builder's cleanup in a finally block.
 */
package com.brinetec.modularmachinery.client.preview;

import com.mojang.blaze3d.vertex.BufferBuilder;

import net.minecraft.client.renderer.MultiBufferSource;

final class PreviewBufferBatch implements AutoCloseable {
    private static BufferBuilder shared;

    private final BufferBuilder builder;
    final MultiBufferSource.BufferSource source;

    PreviewBufferBatch() {
        this(sharedBuilder());
    }

    PreviewBufferBatch(BufferBuilder builder) {
        this.builder = builder;
        this.source = MultiBufferSource.m_109898_(builder);
    }

    private static BufferBuilder sharedBuilder() {
        if (shared == null) shared = new BufferBuilder(0x40000);
        return shared;
    }

    void submit() { source.m_109911_(); }

    @Override
    public void close() {
        try {
            if (builder.m_85732_()) {
                BufferBuilder.RenderedBuffer abandoned = builder.m_231168_();
                if (abandoned != null) abandoned.m_231200_();
            }
        } finally {
            builder.m_85730_();
            // After cleanup, the shared reference is forgotten when this batch's builder is the
            // shared one and the same check still holds, so the next batch starts a new builder.
            if (builder.m_85732_() && shared == builder) shared = null;
        }
    }
}
