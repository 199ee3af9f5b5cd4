/* Stand-in for Minecraft's Fluids: the vanilla fluids, registered in ForgeRegistries.FLUIDS. */
package net.minecraft.world.level.material;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class Fluids {
    /** EMPTY. */
    public static final Fluid f_76191_ = new Fluid();
    /** WATER. */
    public static final Fluid f_76193_ = new Fluid(new ResourceLocation("minecraft", "water_bucket"));
    /** LAVA. */
    public static final Fluid f_76195_ = new Fluid(new ResourceLocation("minecraft", "lava_bucket"));

    private static boolean registered;

    /** Registers the vanilla fluids (once); ForgeRegistries runs this when it loads. */
    public static synchronized void bootstrap() {
        if (registered) {
            return;
        }
        registered = true;
        ForgeRegistries.FLUIDS.register(new ResourceLocation("minecraft", "empty"), f_76191_);
        ForgeRegistries.FLUIDS.register(new ResourceLocation("minecraft", "water"), f_76193_);
        ForgeRegistries.FLUIDS.register(new ResourceLocation("minecraft", "lava"), f_76195_);
    }
}
