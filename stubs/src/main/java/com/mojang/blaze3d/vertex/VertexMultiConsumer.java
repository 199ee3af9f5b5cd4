/* Stand-in for Mojang's VertexMultiConsumer: one consumer that feeds two. */
package com.mojang.blaze3d.vertex;

public class VertexMultiConsumer {
    /** create: every call goes to both consumers. */
    public static VertexConsumer m_86168_(VertexConsumer first, VertexConsumer second) {
        // The same consumer may be passed as both arguments and then receives every call twice,
        // whereas Minecraft's create throws IllegalArgumentException for duplicate delegates.
        return new VertexConsumer() {
            @Override public VertexConsumer m_5483_(double x, double y, double z) { first.m_5483_(x, y, z); second.m_5483_(x, y, z); return this; }
            @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { first.m_6122_(r, g, b, a); second.m_6122_(r, g, b, a); return this; }
            @Override public VertexConsumer m_7421_(float u, float v) { first.m_7421_(u, v); second.m_7421_(u, v); return this; }
            @Override public VertexConsumer m_7122_(int u, int v) { first.m_7122_(u, v); second.m_7122_(u, v); return this; }
            @Override public VertexConsumer m_7120_(int u, int v) { first.m_7120_(u, v); second.m_7120_(u, v); return this; }
            @Override public VertexConsumer m_5601_(float x, float y, float z) { first.m_5601_(x, y, z); second.m_5601_(x, y, z); return this; }
            @Override public void m_5752_() { first.m_5752_(); second.m_5752_(); }
            @Override public void m_7404_(int r, int g, int b, int a) { first.m_7404_(r, g, b, a); second.m_7404_(r, g, b, a); }
            @Override public void m_141991_() { first.m_141991_(); second.m_141991_(); }
        };
    }
}
