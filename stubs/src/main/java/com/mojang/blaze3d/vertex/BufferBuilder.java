/* Stand-in for Mojang's BufferBuilder: tracks whether a batch is being built and counts its vertices. */
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private final int capacity;
    private boolean building;
    private VertexFormat.Mode mode;
    private VertexFormat format;
    private int vertices;

    public BufferBuilder(int capacity) {
        this.capacity = capacity;
    }

    /** begin. */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (building) {
            throw new IllegalStateException("Already building!");
        }
        this.building = true;
        this.mode = mode;
        this.format = format;
        this.vertices = 0;
    }

    /** building. */
    public boolean m_85732_() {
        return building;
    }

    /** end. */
    public RenderedBuffer m_231175_() {
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
        building = false;
        return new RenderedBuffer(mode, format, vertices);
    }

    /** endOrDiscardIfEmpty. */
    public RenderedBuffer m_231168_() {
        RenderedBuffer buffer = m_231175_();
        return buffer.vertexCount == 0 ? null : buffer;
    }

    /** discard. */
    public void m_85730_() {
        building = false;
        vertices = 0;
    }

    /**
     * Every attribute setter ignores its arguments and returns this, unlike Minecraft, which
     * writes each value into the vertex buffer. Only endVertex counts, so a built buffer carries a
     * vertex count and no data.
     */
    @Override public VertexConsumer m_5483_(double x, double y, double z) { return this; }
    @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { return this; }
    @Override public VertexConsumer m_7421_(float u, float v) { return this; }
    @Override public VertexConsumer m_7122_(int u, int v) { return this; }
    @Override public VertexConsumer m_7120_(int u, int v) { return this; }
    @Override public VertexConsumer m_5601_(float x, float y, float z) { return this; }
    @Override public void m_5752_() { vertices++; }
    @Override public void m_7404_(int r, int g, int b, int a) { }
    @Override public void m_141991_() { }

    public static final class RenderedBuffer {
        private final VertexFormat.Mode mode;
        private final VertexFormat format;
        private final int vertexCount;
        private boolean released;

        RenderedBuffer(VertexFormat.Mode mode, VertexFormat format, int vertexCount) {
            this.mode = mode;
            this.format = format;
            this.vertexCount = vertexCount;
        }

        /** release. */
        public void m_231200_() {
            released = true;
        }
    }
}
