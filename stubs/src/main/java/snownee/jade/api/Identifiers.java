/* Stand-in for Jade's Identifiers: the ids of Jade's own providers, used as element tags. */
package snownee.jade.api;

import net.minecraft.resources.ResourceLocation;

public final class Identifiers {
    public static final ResourceLocation UNIVERSAL_FLUID_STORAGE = new ResourceLocation("minecraft", "fluid_storage");
    public static final ResourceLocation UNIVERSAL_FLUID_STORAGE_DETAILED = new ResourceLocation("minecraft", "fluid_storage.detailed");
    public static final ResourceLocation UNIVERSAL_ENERGY_STORAGE = new ResourceLocation("minecraft", "energy_storage");
    public static final ResourceLocation UNIVERSAL_ITEM_STORAGE = new ResourceLocation("minecraft", "item_storage");
    public static final ResourceLocation CORE_OBJECT_NAME = new ResourceLocation("jade", "object_name");

    private Identifiers() {
    }
}
