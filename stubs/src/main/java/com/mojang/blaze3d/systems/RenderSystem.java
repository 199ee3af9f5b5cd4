/* Stand-in for Mojang's RenderSystem: the render state the callers set and read back; no drawing. */
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.pipeline.RenderCall;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import org.joml.Matrix4f;

public final class RenderSystem {
    private static final float[] SHADER_COLOR = {1f, 1f, 1f, 1f};
    private static final PoseStack MODEL_VIEW_STACK = new PoseStack();
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static VertexSorting sorting = new VertexSorting() { };
    private static boolean blend;

    private RenderSystem() {
    }

    public static void enableBlend() { blend = true; }

    public static void disableBlend() { blend = false; }

    /**
     * Both factors are ignored and nothing records them, unlike Minecraft, which sets the OpenGL
     * blend function. defaultBlendFunc is likewise empty.
     */
    public static void blendFunc(GlStateManager.SourceFactor source, GlStateManager.DestFactor dest) { }

    public static void defaultBlendFunc() { }

    public static float[] getShaderColor() { return SHADER_COLOR; }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        SHADER_COLOR[0] = red;
        SHADER_COLOR[1] = green;
        SHADER_COLOR[2] = blue;
        SHADER_COLOR[3] = alpha;
    }

    public static Matrix4f getProjectionMatrix() { return PROJECTION; }

    public static void setProjectionMatrix(Matrix4f projection, VertexSorting vertexSorting) {
        PROJECTION.set(projection);
        sorting = vertexSorting;
    }

    public static VertexSorting getVertexSorting() { return sorting; }

    public static Matrix4f getModelViewMatrix() { return MODEL_VIEW; }

    public static PoseStack getModelViewStack() { return MODEL_VIEW_STACK; }

    public static void applyModelViewMatrix() {
        MODEL_VIEW.set(MODEL_VIEW_STACK.m_85850_().m_252922_());
    }

    /** There is one thread here, so the call runs at once. */
    public static void recordRenderCall(RenderCall call) {
        call.m_83909_();
    }
}
