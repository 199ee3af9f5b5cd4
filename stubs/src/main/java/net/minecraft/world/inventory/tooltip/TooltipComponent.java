/* Stand-in for Minecraft's TooltipComponent: an image part of an item tooltip. */
// placeholder: the owner of this package fills it in
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
