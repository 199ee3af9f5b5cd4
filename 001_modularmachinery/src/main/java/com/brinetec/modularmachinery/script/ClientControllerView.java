/*
 * Gives client-side scripts a read-only view of a machine controller, with each getter forwarding
 * to the wrapped block entity at call time, so the values follow the controller's current state.
 */
package com.brinetec.modularmachinery.script;

import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class ClientControllerView {
    private final MachineControllerBlockEntity controller;

    public ClientControllerView(MachineControllerBlockEntity controller) {
        this.controller = controller;
    }

    public ResourceLocation getMachine() { return controller.machineId(); }
    public BlockPos getPos() { return controller.m_58899_(); }
    public Level getWorld() { return controller.m_58904_(); }
    public BlockState getBlockState() { return controller.m_58900_(); }
    public boolean isFormed() { return controller.isFormed(); }
    public boolean isWorking() { return controller.isWorking(); }
    public boolean isFactory() { return controller.isFactory(); }
    public int getProgress() { return controller.progress(); }
    public int getDuration() { return controller.maxProgress(); }
    public int getParallelism() { return controller.activeParallelism(); }
    public ResourceLocation getActiveRecipe() { return controller.scriptActiveRecipeId(); }
    public UUID getOwnerUUID() { return controller.getOwner(); }
    public String getStatusMessage() { return controller.scriptState().status(); }
    /**
     * Returns m_6426_() of the script data tag, the tag API's copy, rather than the tag itself,
     * unlike the server-side accessor, so edits the caller makes stay local.
     */
    public CompoundTag getCustomData() { return controller.scriptState().data().m_6426_(); }
}
