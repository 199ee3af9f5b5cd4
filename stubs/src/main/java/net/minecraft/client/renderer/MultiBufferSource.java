/* Stand-in for Minecraft's MultiBufferSource: hands out a vertex consumer per render type. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    /** getBuffer. */
    VertexConsumer m_6299_(RenderType type);

    /** immediate. */
    static BufferSource m_109898_(BufferBuilder builder) {
        return new BufferSource(builder);
    }

    class BufferSource implements MultiBufferSource {
        protected final BufferBuilder f_109904_;
        private RenderType current;

        public BufferSource(BufferBuilder builder) {
            this.f_109904_ = builder;
        }

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            if (current != type) {
                m_109911_();
                current = type;
                f_109904_.m_166779_(type.m_173186_(), type.m_110508_());
            }
            return f_109904_;
        }

        /** endBatch: the batch is finished and dropped (nothing is drawn here). */
        public void m_109911_() {
            if (current != null && f_109904_.m_85732_()) {
                BufferBuilder.RenderedBuffer buffer = f_109904_.m_231168_();
                if (buffer != null) {
                    buffer.m_231200_();
                }
            }
            current = null;
        }

        /** endBatch for one type. */
        public void m_109912_(RenderType type) {
            if (current == type) {
                m_109911_();
            }
        }
    }
}
