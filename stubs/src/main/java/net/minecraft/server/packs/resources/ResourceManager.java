/* Stand-in for Minecraft's ResourceManager: the resources of a stack of packs, later packs overriding earlier ones. */
package net.minecraft.server.packs.resources;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

public interface ResourceManager extends ResourceProvider {
    /** getNamespaces. */
    Set<String> m_7187_();

    /** getResourceStack: the file from every pack that has it, lowest first. */
    List<Resource> m_213829_(ResourceLocation location);

    /** listResources: the top file of each location under the folder that the filter accepts. */
    Map<ResourceLocation, Resource> m_214159_(String path, Predicate<ResourceLocation> filter);

    /** listResourceStacks. */
    Map<ResourceLocation, List<Resource>> m_214160_(String path, Predicate<ResourceLocation> filter);

    /** listPacks. */
    Stream<PackResources> m_7536_();
}
