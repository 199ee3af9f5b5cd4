/* Stand-in for Minecraft's MapItemSavedData: the data of a map item (kept opaque here). */
package net.minecraft.world.level.saveddata.maps;

public class MapItemSavedData {
}
