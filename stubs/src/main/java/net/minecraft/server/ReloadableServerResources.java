/* Stand-in for Minecraft's ReloadableServerResources: the server's data-driven parts (loot tables, recipes, commands) and their reload listeners. */
package net.minecraft.server;

import net.minecraft.commands.Commands;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.storage.loot.LootDataManager;

import java.util.List;

public class ReloadableServerResources {
    private final LootDataManager lootData = new LootDataManager();
    private final RecipeManager recipes = new RecipeManager();
    private final Commands commands;

    public ReloadableServerResources(Commands.CommandSelection selection) {
        this.commands = new Commands(selection);
    }

    /** getRecipeManager. */
    public RecipeManager m_206887_() {
        return recipes;
    }

    /** getLootData. */
    public LootDataManager m_278801_() {
        return lootData;
    }

    /** getCommands. */
    public Commands m_206888_() {
        return commands;
    }

    /** listeners: the vanilla reload listeners, run before the ones mods add. */
    public List<PreparableReloadListener> m_206890_() {
        return List.of(lootData, recipes);
    }
}
