/* Stand-in for Minecraft's CollisionContext: who asks for a collision shape. */
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    CollisionContext EMPTY = new CollisionContext() {
    };

    /** empty. */
    static CollisionContext m_82749_() {
        return EMPTY;
    }
}
