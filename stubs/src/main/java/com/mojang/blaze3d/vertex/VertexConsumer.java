/* Stand-in for Mojang's VertexConsumer: the sink that renderers feed vertex data to. */
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public interface VertexConsumer {
    /** vertex. */
    VertexConsumer m_5483_(double x, double y, double z);

    /** color. */
    VertexConsumer m_6122_(int red, int green, int blue, int alpha);

    /** uv. */
    VertexConsumer m_7421_(float u, float v);

    /** overlayCoords. */
    VertexConsumer m_7122_(int u, int v);

    /** uv2 (light). */
    VertexConsumer m_7120_(int u, int v);

    /** normal. */
    VertexConsumer m_5601_(float x, float y, float z);

    /** endVertex. */
    void m_5752_();

    /** defaultColor. */
    void m_7404_(int red, int green, int blue, int alpha);

    /** unsetDefaultColor. */
    void m_141991_();

    /** color from floats. */
    default VertexConsumer m_85950_(float red, float green, float blue, float alpha) {
        return m_6122_((int) (red * 255f), (int) (green * 255f), (int) (blue * 255f), (int) (alpha * 255f));
    }

    /** color from packed ARGB. */
    default VertexConsumer m_193479_(int argb) {
        return m_6122_(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24);
    }

    /** uv2 from packed light. */
    default VertexConsumer m_85969_(int packedLight) {
        return m_7120_(packedLight & 65535, packedLight >> 16 & 65535);
    }

    /** overlayCoords from packed overlay. */
    default VertexConsumer m_86008_(int packedOverlay) {
        return m_7122_(packedOverlay & 65535, packedOverlay >> 16 & 65535);
    }

    /** vertex transformed by a pose matrix. */
    default VertexConsumer m_252986_(Matrix4f pose, float x, float y, float z) {
        Vector4f v = pose.transform(new Vector4f(x, y, z, 1f));
        return m_5483_(v.x(), v.y(), v.z());
    }

    /** normal transformed by a normal matrix. */
    default VertexConsumer m_252939_(Matrix3f normal, float x, float y, float z) {
        Vector3f v = normal.transform(new Vector3f(x, y, z));
        return m_5601_(v.x(), v.y(), v.z());
    }

    /** vertex with every attribute. */
    default void m_5954_(float x, float y, float z, float red, float green, float blue, float alpha,
            float u, float v, int overlay, int light, float nx, float ny, float nz) {
        m_5483_(x, y, z);
        m_85950_(red, green, blue, alpha);
        m_7421_(u, v);
        m_86008_(overlay);
        m_85969_(light);
        m_5601_(nx, ny, nz);
        m_5752_();
    }
}
