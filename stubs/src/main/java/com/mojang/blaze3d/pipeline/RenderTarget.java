/* Stand-in for Mojang's RenderTarget: a framebuffer with a size; clears and copies do nothing. */
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    /** width. */
    public int f_83915_;
    /** height. */
    public int f_83916_;
    public final boolean useDepth;
    private final float[] clearColor = {1f, 1f, 1f, 0f};

    public RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
    }

    public RenderTarget(int width, int height, boolean useDepth) {
        this(useDepth);
        this.f_83915_ = width;
        this.f_83916_ = height;
    }

    /** resize. */
    public void m_83941_(int width, int height, boolean clearError) {
        // Only the size fields change, unlike Minecraft, whose resize destroys and recreates the
        // framebuffer's GL buffers.
        f_83915_ = width;
        f_83916_ = height;
    }

    /** setClearColor. */
    public void m_83931_(float red, float green, float blue, float alpha) {
        clearColor[0] = red;
        clearColor[1] = green;
        clearColor[2] = blue;
        clearColor[3] = alpha;
    }

    /** clear. */
    public void m_83954_(boolean clearError) { }

    /** copyDepthFrom. */
    public void m_83945_(RenderTarget other) { }

    /** bindWrite. */
    public void m_83947_(boolean setViewport) { }

    /** destroyBuffers. */
    public void m_83930_() { }
}
