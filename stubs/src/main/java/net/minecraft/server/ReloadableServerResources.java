/* Stand-in for Minecraft's ReloadableServerResources: the server's data-driven parts (recipes, commands) and their reload listeners. */
package net.minecraft.server;

import net.minecraft.commands.Commands;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.item.crafting.RecipeManager;

import java.util.List;

public class ReloadableServerResources {
    private final RecipeManager recipes = new RecipeManager();
    private final Commands commands;

    public ReloadableServerResources(Commands.CommandSelection selection) {
        this.commands = new Commands(selection);
    }

    /** getRecipeManager. */
    public RecipeManager m_206887_() {
        return recipes;
    }

    /** getCommands. */
    public Commands m_206888_() {
        return commands;
    }

    /** listeners: the vanilla reload listeners, run before the ones mods add. */
    public List<PreparableReloadListener> m_206890_() {
        return List.of(recipes);
    }
}
