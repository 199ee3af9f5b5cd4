package com.brinetec.modularmachinery.recipe;

import com.google.gson.JsonObject;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/**
 * One requirement component type: how a {@link MachineRequirement} of that type is parsed from json,
 * written to and read from the network, and which modifier target it is scaled under.
 */
public interface RequirementType {

    /** The registry id the json {@code type} field refers to. */
    ResourceLocation id();

    /** Parses one requirement from its json representation; {@code where} names it for error messages. */
    MachineRequirement read(JsonObject json, IOType ioType, Object where);

    /**
     * The built-in handlers write the io type name before the body. readBody is handed that io
     * type instead of reading it, so the caller must consume the name first.
     */
    void write(FriendlyByteBuf buf, MachineRequirement requirement);

    /**
     * This must read exactly the fields write produced after the io type, in the same order, or
     * the rest of the buffer is misread.
     */
    MachineRequirement readBody(FriendlyByteBuf buf, IOType ioType);

    /** The {@link RecipeModifier} target a modifier for this type is resolved from. */
    RecipeModifier.Target modifierTarget();

    /** The modid this type needs present, or {@code null} when it needs none. */
    @Nullable
    default String requiresModid() {
        // null means the type is never dropped for a missing mod.
        return null;
    }

    /** Creates a type delegating to {@code handler} that needs no other mod. */
    static RequirementType of(ResourceLocation id, Handler handler) {
        return of(id, handler, null);
    }

    /** As {@link #of(ResourceLocation, Handler)}, for a type that needs another mod present. */
    static RequirementType of(ResourceLocation id, Handler handler, @Nullable String requiresModid) {
        // id, handler and requiresModid are captured as given, with no null checks.
        return new RequirementType() {
            @Override
            public ResourceLocation id() {
                return id;
            }

            @Override
            public MachineRequirement read(JsonObject json, IOType ioType, Object where) {
                return handler.read(json, ioType, where);
            }

            @Override
            public void write(FriendlyByteBuf buf, MachineRequirement requirement) {
                handler.write(buf, requirement);
            }

            @Override
            public MachineRequirement readBody(FriendlyByteBuf buf, IOType ioType) {
                return handler.readBody(buf, ioType);
            }

            @Override
            public RecipeModifier.Target modifierTarget() {
                return handler.modifierTarget();
            }

            @Override
            public String requiresModid() {
                return requiresModid;
            }
        };
    }

    /**
     * Supplies everything a type does except its id and required modid.
     */
    interface Handler {
        MachineRequirement read(JsonObject json, IOType ioType, Object where);

        void write(FriendlyByteBuf buf, MachineRequirement requirement);

        MachineRequirement readBody(FriendlyByteBuf buf, IOType ioType);

        RecipeModifier.Target modifierTarget();
    }
}
