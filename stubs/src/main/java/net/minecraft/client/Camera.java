/* Stand-in for Minecraft's Camera: where the world is seen from. */
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.f_82478_;

    /** getPosition. */
    public Vec3 m_90583_() {
        return position;
    }

    /** setPosition. */
    protected void m_90581_(Vec3 value) {
        position = value;
    }

    /** Stand-in hook: moves the camera. */
    public void moveTo(Vec3 value) {
        position = value;
    }
}
