/* Stand-in for Minecraft's PackSource: where a pack came from (built in, world, server...). */
package net.minecraft.server.packs.repository;

public interface PackSource {
    /** DEFAULT. */
    PackSource f_10527_ = () -> true;
    /** BUILT_IN. */
    PackSource f_10528_ = () -> true;
    /** FEATURE. */
    PackSource f_244201_ = () -> false;
    /** WORLD. */
    PackSource f_10529_ = () -> true;
    /** SERVER. */
    PackSource f_10530_ = () -> true;

    /** shouldAddAutomatically. */
    boolean m_245251_();
}
