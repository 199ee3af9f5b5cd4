/*
 * Recipe requirement for compressed air, in a once form and a per-tick form that share this class
 * and differ only by the tick flag and the registered type. An input with nonzero pressure needs a
 * port whose pressure, stored air over volume, meets that value, while outputs accept any port.
 * Handler parses the JSON form, checks perTick against the chosen type, and writes or reads air
 * and pressure for the network.
 */
package com.brinetec.modularmachinery.magic;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.brinetec.modularmachinery.machine.HatchCollection;
import com.brinetec.modularmachinery.recipe.IOType;
import com.brinetec.modularmachinery.recipe.MachineRequirement;
import com.brinetec.modularmachinery.recipe.RecipeModifier;
import com.brinetec.modularmachinery.recipe.RequirementType;
import com.brinetec.modularmachinery.recipe.RequirementTypes;
import com.brinetec.modularmachinery.util.JsonNumbers;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public final class CompressedAirRequirement extends MagicRequirement {
    public final double pressure;
    /**
     * Both types exist from class load, but register must run to add them to RequirementTypes.
     */
    private static final RequirementType ONCE = create(false);
    private static final RequirementType TICK = create(true);
    private static RequirementType create(boolean tick) { return RequirementType.of(new ResourceLocation("modular_machinery_reborn", tick ? "compressed_air_pertick" : "compressed_air"), new Handler(tick), "pneumaticcraft"); }
    public static void register() { RequirementTypes.register(ONCE); RequirementTypes.register(TICK); }
    public CompressedAirRequirement(IOType io, int air, double pressure, boolean tick) {
        super(io, MagicFamily.AIR, air, "", air == 0 ? Integer.MIN_VALUE : 0.0, Integer.MAX_VALUE, tick);
        // Only finite pressures pass, so the comparisons in portReady always have a real bound.
        if (!Double.isFinite(pressure)) throw new IllegalArgumentException("pressure must be finite bar");
        this.pressure = pressure;
    }
    @Override public RequirementType type() { return perTick() ? TICK : ONCE; }
    @Override protected boolean skipFreePortCheck() { return false; }
    @Override protected boolean portReady(MagicPort.Access access) {
        // A negative pressure is an inclusive ceiling and a positive one an inclusive floor.
        if (ioType() != IOType.INPUT || pressure == 0) return true;
        // Written this way so a NaN volume also fails and a zero volume never reaches the
        // division.
        if (!(access.volume() > 0)) return false;
        double bar = access.amount() / access.volume();
        // Example: 12000 mL in a 16000 mL port is 0.75 bar, which meets 0.5 but not 1.0, and fails
        // -0.5.
        return pressure < 0 ? bar <= pressure : bar >= pressure;
    }
    /**
     * A zero-pressure input still shows ">= 0.0 bar".
     */
    @Override public String describe() { return super.describe() + (ioType() == IOType.INPUT ? " (" + (pressure < 0 ? "<= " : ">= ") + pressure + " bar)" : ""); }
    @Override public String startFailure(HatchCollection ports) { return ioType() == IOType.INPUT ? "craftcheck.failure.compressed_air.input" : "craftcheck.failure.compressed_air.output"; }

    private record Handler(boolean tick) implements RequirementType.Handler {
        public MachineRequirement read(JsonObject json, IOType io, Object where) {
            // air wins over amount when both are present; leaving both out gives 0 air, which only
            // inputs allow.
            String key = json.has("air") ? "air" : "amount";
            JsonElement value = json.get(key);
            int air = 0;
            if (value != null) {
                if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber())
                    throw new JsonParseException("air must be an integer mL amount in " + where);
                air = JsonNumbers.integer(value, 0, Integer.MAX_VALUE, where + " air");
            } else if (io == IOType.OUTPUT) throw new JsonParseException("Missing air for compressed air output in " + where);
            double pressure = 0;
            // Inputs must give a pressure, even 0; an output's pressure is stored but never
            // checked.
            if (io == IOType.INPUT && !json.has("pressure")) throw new JsonParseException("Missing pressure in bar in " + where);
            if (json.has("pressure")) {
                JsonElement pressureValue = json.get("pressure");
                if (!pressureValue.isJsonPrimitive() || !pressureValue.getAsJsonPrimitive().isNumber())
                    throw new JsonParseException("pressure must be a number in " + where);
                pressure = JsonNumbers.finite(pressureValue, where + " pressure");
            }
            // perTick is optional, but if present it must be a boolean equal to this type's flag.
            if (json.has("perTick") && (!json.get("perTick").isJsonPrimitive() || !json.get("perTick").getAsJsonPrimitive().isBoolean()
                    || json.get("perTick").getAsBoolean() != tick))
                throw new JsonParseException("perTick contradicts compressed_air/compressed_air_pertick in " + where);
            // A legacy time is range-checked to at least 1 and then discarded.
            if (json.has("time")) JsonNumbers.integer(json.get("time"), 1, Integer.MAX_VALUE, where + " legacy time");
            // Constructor rejections become parse errors that name the location.
            try { return new CompressedAirRequirement(io, air, pressure, tick); }
            catch (IllegalArgumentException error) { throw new JsonParseException(error.getMessage() + " in " + where, error); }
        }
        public void write(FriendlyByteBuf buf, MachineRequirement requirement) {
            CompressedAirRequirement air = (CompressedAirRequirement) requirement;
            // The order is io name, air, then pressure; readBody reads only the last two, so the
            // io name has to be read before it is called.
            buf.m_130070_(air.ioType().name());
            buf.m_130130_((int) air.amount);
            buf.writeDouble(air.pressure);
        }
        public MachineRequirement readBody(FriendlyByteBuf buf, IOType io) {
            return new CompressedAirRequirement(io, buf.m_130242_(), buf.readDouble(), tick);
        }
        public RecipeModifier.Target modifierTarget() { return RecipeModifier.Target.AIR; }
    }
}
