/*
 * Exposes three client-side KubeJS events, keyed by machine id, and forwards matching Forge events
 * to them. registerBridge adds one Forge listener per event type. Each listener skips events
 * without a machine id or without script listeners for that id, then wraps the Forge event in a JS
 * event and posts it through post. The GUI event stages its lines and copies them into the Forge
 * event only if the post succeeded, while a failed model or animation post calls reset on the
 * Forge event. The JS event classes are thin wrappers that read and write through the Forge event
 * they hold.
 */
package com.brinetec.modularmachinery.kubejs;

import com.brinetec.modularmachinery.api.ControllerGuiInfoEvent;
import com.brinetec.modularmachinery.api.event.ControllerModelAnimationEvent;
import com.brinetec.modularmachinery.api.event.ControllerModelGetEvent;
import com.brinetec.modularmachinery.block.MachineControllerBlockEntity;
import com.brinetec.modularmachinery.machine.GeoModelSpec;
import com.brinetec.modularmachinery.script.ClientControllerView;

import dev.latvian.mods.kubejs.event.EventGroup;
import dev.latvian.mods.kubejs.event.EventHandler;
import dev.latvian.mods.kubejs.event.EventJS;
import dev.latvian.mods.kubejs.event.EventResult;
import dev.latvian.mods.kubejs.event.Extra;
import dev.latvian.mods.kubejs.script.ScriptType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;

public final class ClientEventsJS {
    public static final String GROUP_NAME = "MachineClientEvents";

    private static final EventGroup GROUP = EventGroup.of(GROUP_NAME);
    /**
     * Extra.ID makes each handler take an id when posting, which the bridge supplies as the
     * machine's ResourceLocation.
     */
    private static final EventHandler GUI = GROUP.client("guiRender", () -> GuiEventJS.class).extra(Extra.ID);
    private static final EventHandler MODEL = GROUP.client("modelGet", () -> ModelEventJS.class).extra(Extra.ID);
    private static final EventHandler ANIMATION = GROUP.client("modelAnimation", () -> AnimationEventJS.class)
            .extra(Extra.ID);
    /**
     * Guards registerBridge so repeated calls do not add the Forge listeners twice; it is a plain
     * static field with no locking.
     */
    private static boolean bridgeRegistered;

    private ClientEventsJS() {
    }

    public static EventGroup group() {
        return GROUP;
    }

    /**
     * Registers the event group with KubeJS; wiring Forge events into it is a separate step done
     * by registerBridge.
     */
    public static void register() {
        GROUP.register();
    }

    public static void registerBridge() {
        if (bridgeRegistered) {
            return;
        }
        bridgeRegistered = true;
        MinecraftForge.EVENT_BUS.addListener((ControllerGuiInfoEvent event) -> {
            var id = event.controller().machineId();
            if (id == null) return;
            // Checking hasListeners first avoids building a JS event when no script listens for
            // this machine.
            if (!GUI.hasListeners(id)) return;
            GuiEventJS js = new GuiEventJS(event);
            // Staged lines reach the Forge event only when no script failed, so a failing post
            // adds none of them.
            if (post(GUI, id, js)) js.commit();
        });
        MinecraftForge.EVENT_BUS.addListener((ControllerModelGetEvent event) -> {
            if (event.machineId() == null) return;
            if (!MODEL.hasListeners(event.machineId())) return;
            // Any script error ends in reset on the Forge event; a successful post leaves whatever
            // the scripts set in place.
            if (!post(MODEL, event.machineId(), new ModelEventJS(event))) event.reset();
        });
        MinecraftForge.EVENT_BUS.addListener((ControllerModelAnimationEvent event) -> {
            if (event.machineId() == null) return;
            if (!ANIMATION.hasListeners(event.machineId())) return;
            if (!post(ANIMATION, event.machineId(), new AnimationEventJS(event))) event.reset();
        });
    }

    private static boolean post(EventHandler handler, ResourceLocation machine, EventJS event) {
        // A one-element array lets the error callback, a lambda, record a failure in a local.
        boolean[] failed = new boolean[1];
        EventResult result = handler.post(ScriptType.CLIENT, machine, event, (js, container, error) -> {
            failed[0] = true;
            // The error is handed back unchanged; the flag only records that one happened.
            return error;
        });
        // Success needs both conditions: no error reported to the callback and no error in the
        // result.
        return !failed[0] && !result.error();
    }

    public static class ControllerEventJS extends EventJS {
        private final MachineControllerBlockEntity controller;

        protected ControllerEventJS(MachineControllerBlockEntity controller) {
            this.controller = controller;
        }

        /**
         * A new ClientControllerView is made on each call, wrapping the same controller.
         */
        public ClientControllerView getController() {
            return new ClientControllerView(controller);
        }

        public ResourceLocation getMachine() {
            return controller.machineId();
        }

        public BlockPos getPos() {
            return controller.m_58899_();
        }

        public Level getWorld() {
            return controller.m_58904_();
        }
    }

    public static final class GuiEventJS extends ControllerEventJS {
        private final ControllerGuiInfoEvent event;
        /**
         * Lines that scripts add are held here until commit, so the Forge event only changes after
         * a successful post.
         */
        private final List<Component> staged = new ArrayList<>();

        public GuiEventJS(ControllerGuiInfoEvent event) {
            super(event.controller());
            this.event = event;
        }

        public void addInfo(String... lines) {
            for (String line : lines) {
                staged.add(Component.m_237113_(line));
            }
        }

        public void addTranslatedInfo(String key, String... args) {
            // Args are passed as an Object array so each string becomes a separate format argument
            // for the key.
            staged.add(Component.m_237110_(key, (Object[]) args));
        }

        /**
         * Despite the name, this appends like addInfo; lines already in the Forge event or staged
         * earlier are kept.
         */
        public void setExtraInfo(String... lines) {
            addInfo(lines);
        }

        /**
         * Returns the Forge event's lines followed by the staged ones, as plain strings, so
         * scripts see what the event will hold after commit.
         */
        public String[] getExtraInfo() {
            List<String> lines = new ArrayList<>();
            event.extraInfo().forEach(line -> lines.add(line.getString()));
            staged.forEach(line -> lines.add(line.getString()));
            return lines.toArray(String[]::new);
        }

        /**
         * Package-private, and called by the bridge only after post reports success.
         */
        void commit() {
            staged.forEach(event::addInfo);
        }
    }

    public static final class ModelEventJS extends ControllerEventJS {
        private final ControllerModelGetEvent event;

        public ModelEventJS(ControllerModelGetEvent event) {
            super(event.controller());
            this.event = event;
        }

        public String getModelName() {
            return event.getModelName();
        }

        public void setModelName(String name) {
            event.setModelName(name);
        }

        public GeoModelSpec getDefaultModel() {
            return event.getDefaultModel();
        }

        /**
         * The spec goes through ClientModelsJS.parse, which throws IllegalArgumentException when
         * it yields no model.
         */
        public void setModel(Object spec) {
            event.setModel(ClientModelsJS.parse(spec));
        }
    }

    public static final class AnimationEventJS extends ControllerEventJS {
        private final ControllerModelAnimationEvent event;

        public AnimationEventJS(ControllerModelAnimationEvent event) {
            super(event.controller());
            this.event = event;
        }

        /**
         * These methods write straight to the Forge event rather than staging, so changes take
         * effect at once; a failed post is followed by reset on that event.
         */
        public void addAnimation(String name) { event.addAnimation(name); }

        public void addAnimation(String name, boolean loop) { event.addAnimation(name, loop); }

        public void setAnimation(String name) { event.setAnimation(name); }

        public void setAnimation(String name, boolean loop) { event.setAnimation(name, loop); }

        public void clearAnimations() { event.clearAnimations(); }

        public List<ControllerModelAnimationEvent.AnimationStep> getAnimations() { return event.getAnimations(); }

        public String getCurrentModelName() { return event.getCurrentModelName(); }

        public String getCurrentAnimationName() { return event.getCurrentAnimationName(); }

        public double getAnimationTick() { return event.getAnimationTick(); }

        public int getAnimationState() { return event.getAnimationState(); }

        public float getLimbSwing() { return event.getLimbSwing(); }

        public float getLimbSwingAmount() { return event.getLimbSwingAmount(); }

        public float getPartialTick() { return event.getPartialTick(); }

        public boolean isMoving() { return event.isMoving(); }

        public int getPlayState() { return event.getPlayState(); }

        public void setPlayState(int state) { event.setPlayState(state); }

        public double getTransitionLengthTicks() { return event.getTransitionLengthTicks(); }

        public void setTransitionLengthTicks(double ticks) { event.setTransitionLengthTicks(ticks); }

        public double getAnimationSpeed() { return event.getAnimationSpeed(); }

        public void setAnimationSpeed(double speed) { event.setAnimationSpeed(speed); }
    }

}
