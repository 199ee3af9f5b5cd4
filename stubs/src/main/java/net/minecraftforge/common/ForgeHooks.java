/* Stand-in for Forge's ForgeHooks: fuel burn times, and the hooks that post the break and right-click events. */
package net.minecraftforge.common;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.registries.ForgeRegistries;

public final class ForgeHooks {
    private static final Map<String, Integer> FUEL = Map.ofEntries(
            Map.entry("lava_bucket", 20000), Map.entry("coal_block", 16000), Map.entry("blaze_rod", 2400),
            Map.entry("coal", 1600), Map.entry("charcoal", 1600), Map.entry("dried_kelp_block", 4001),
            Map.entry("bookshelf", 300), Map.entry("crafting_table", 300), Map.entry("chest", 300),
            Map.entry("stick", 100), Map.entry("bowl", 100), Map.entry("bamboo", 50), Map.entry("scaffolding", 50));

    private static final String[] WOODS = {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove",
            "cherry", "bamboo"};

    private ForgeHooks() {
    }

    /** Ticks the stack burns as furnace fuel; 0 for anything that isn't fuel. */
    public static int getBurnTime(ItemStack stack, RecipeType<?> recipeType) {
        if (stack.m_41619_()) {
            return 0;
        }
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id == null || !"minecraft".equals(id.m_135827_())) {
            return 0;
        }
        String path = id.m_135815_();
        Integer listed = FUEL.get(path);
        if (listed != null) {
            return listed;
        }
        String wood = path.startsWith("stripped_") ? path.substring("stripped_".length()) : path;
        for (String kind : WOODS) {
            if (wood.startsWith(kind + "_")) {
                String part = wood.substring(kind.length() + 1);
                switch (part) {
                    case "planks", "log", "wood", "fence", "fence_gate", "stairs", "trapdoor", "pressure_plate" -> {
                        return 300;
                    }
                    case "slab" -> {
                        return 150;
                    }
                    case "door", "sign" -> {
                        return 200;
                    }
                    case "button", "sapling" -> {
                        return 100;
                    }
                    default -> {
                    }
                }
            }
        }
        if (path.endsWith("_wool")) {
            return 100;
        }
        if (path.endsWith("_carpet")) {
            return 67;
        }
        return 0;
    }

    /**
     * Call before a player breaks a block: posts BlockEvent.BreakEvent. Returns the experience to drop,
     * or -1 when a listener cancelled the break (the block must then stay).
     */
    public static int onBlockBreakEvent(Level level, ServerPlayer player, BlockPos pos) {
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, level.m_8055_(pos), player);
        MinecraftForge.EVENT_BUS.post(event);
        return event.isCanceled() ? -1 : event.getExpToDrop();
    }

    /**
     * Call before a right-click on a block is handled: posts RightClickBlock. When it comes back
     * cancelled, the interaction returns its getCancellationResult() and the block is not used.
     */
    public static PlayerInteractEvent.RightClickBlock onRightClickBlock(Player player, InteractionHand hand,
                                                                       BlockPos pos, BlockHitResult hitVec) {
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, pos, hitVec);
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }
}
