/* Stand-in for Mojang's RenderCall: work queued for the render thread. */
package com.mojang.blaze3d.pipeline;

@FunctionalInterface
public interface RenderCall {
    /** execute. */
    void m_83909_();
}
