/* Stand-in for Jade's IJadeProvider: a provider with an id and an ordering priority. */
package snownee.jade.api;

import net.minecraft.resources.ResourceLocation;

public interface IJadeProvider {
    ResourceLocation getUid();

    default int getDefaultPriority() {
        return 0;
    }
}
