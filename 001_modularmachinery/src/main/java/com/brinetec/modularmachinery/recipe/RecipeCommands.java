/*
 * Holds the three command lists a machine recipe runs: when it starts, on processing ticks, and
 * when it finishes. The lists are parsed from JSON and sent over the network in that same order,
 * and each is immutable once built. Callers pick a phase and pass the current tick and a sink.
 * Each command then decides from its interval whether to hand its text to the sink.
 */
package com.brinetec.modularmachinery.recipe;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.brinetec.modularmachinery.util.JsonNumbers;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/**
 * The {@code startCommands} / {@code processingCommands} / {@code finishCommands}
 * of a recipe.
 *
 * <p>Each entry is either a bare command string (interval -1), or an object
 * with {@code command} and an optional {@code interval}. An entry with a
 * positive interval runs only on ticks that are a multiple of it; all other
 * entries run whenever their phase runs.
 */
public final class RecipeCommands {

    /** Receives each command line that is due to run. */
    @FunctionalInterface
    public interface CommandSink {
        void run(String command);
    }

    /** One command line and its repeat interval; -1 means no interval. */
    public static final class RecipeCommand {
        private final String command;
        private final int interval;

        public RecipeCommand(String command) {
            this(command, -1);
        }

        public RecipeCommand(String command, int interval) {
            this.command = command;
            // Anything below -1 is clamped, so an interval of -5 behaves like no interval.
            this.interval = Math.max(-1, interval);
        }

        public String command() {
            return command;
        }

        public int interval() {
            return interval;
        }

        public boolean hasInterval() {
            // Zero counts as an interval here, but shouldRun treats it like none, so a command
            // with interval 0 runs every time.
            return interval != -1;
        }

        /** Without a positive interval the command always runs; otherwise only on multiples of it. */
        public boolean shouldRun(int tick) {
            // With interval 20, ticks 0, 20 and 40 run and tick 25 does not; tick 0 qualifies for
            // any interval.
            return !hasInterval() || interval <= 0 || tick % interval == 0;
        }

        /** Run through the given sink. */
        public void run(int tick, CommandSink sink) {
            if (shouldRun(tick)) sink.run(command);
        }
    }

    /**
     * A shared instance for recipes without commands; its lists are empty and immutable.
     */
    public static final RecipeCommands EMPTY =
            new RecipeCommands(List.of(), List.of(), List.of());

    private final List<RecipeCommand> startCommands;
    private final List<RecipeCommand> processingCommands;
    private final List<RecipeCommand> finishCommands;

    public RecipeCommands(List<RecipeCommand> startCommands,
                          List<RecipeCommand> processingCommands,
                          List<RecipeCommand> finishCommands) {
        // List.copyOf makes each list immutable and throws NullPointerException on a null list or
        // a null entry.
        this.startCommands = List.copyOf(startCommands);
        this.processingCommands = List.copyOf(processingCommands);
        this.finishCommands = List.copyOf(finishCommands);
    }

    public static RecipeCommands parse(JsonObject json) {
        return new RecipeCommands(
                parseList(json, "startCommands"),
                parseList(json, "processingCommands"),
                parseList(json, "finishCommands"));
    }

    private static List<RecipeCommand> parseList(JsonObject json, String name) {
        // A missing key means no commands for that phase. Any present value that is not an array
        // is rejected, including JSON null.
        if (!json.has(name)) return List.of();
        JsonElement element = json.get(name);
        if (!element.isJsonArray()) {
            throw new JsonParseException(name + " should be an array of commands!");
        }
        JsonArray array = element.getAsJsonArray();
        List<RecipeCommand> commands = new ArrayList<>();
        for (JsonElement entry : array) commands.add(parseCommand(entry));
        return List.copyOf(commands);
    }

    private static RecipeCommand parseCommand(JsonElement element) {
        // Any primitive counts, so a number or boolean entry becomes its string form as the
        // command.
        if (element.isJsonPrimitive()) {
            return new RecipeCommand(element.getAsString());
        }
        if (!element.isJsonObject()) {
            throw new JsonParseException(
                    "Tried to deserialize recipe command, found neither command nor "
                            + "object describing command and optional interval!");
        }
        JsonObject object = element.getAsJsonObject();
        // The same holds for the command key: a numeric command is accepted as text.
        if (!object.has("command") || !object.get("command").isJsonPrimitive()) {
            throw new JsonParseException(
                    "Tried to deserialize recipe command, found no 'command' string in command object!");
        }
        String command = object.get("command").getAsString();
        if (!object.has("interval")) return new RecipeCommand(command);
        JsonElement interval = object.get("interval");
        // Only JSON numbers reach the range check; a quoted "20" is rejected here.
        if (!interval.isJsonPrimitive() || !interval.getAsJsonPrimitive().isNumber()) {
            throw new JsonParseException(
                    "Interval specified in 'interval' of recipe command object is not an int!");
        }
        // JsonNumbers.integer enforces the range -1 to Integer.MAX_VALUE. An explicit -1 means the
        // same as leaving interval out.
        return new RecipeCommand(command,
                JsonNumbers.integer(interval, -1, Integer.MAX_VALUE, "recipe command interval"));
    }

    public List<RecipeCommand> startCommands() {
        return startCommands;
    }

    public List<RecipeCommand> processingCommands() {
        return processingCommands;
    }

    public List<RecipeCommand> finishCommands() {
        return finishCommands;
    }

    public boolean isEmpty() {
        return startCommands.isEmpty() && processingCommands.isEmpty() && finishCommands.isEmpty();
    }

    /** Which of the three lists a caller means. */
    public enum Phase { START, PROCESSING, FINISH }

    public void run(Phase phase, int tick, CommandSink sink) {
        // The switch covers every Phase, so adding a constant without a case fails to compile.
        List<RecipeCommand> commands = switch (phase) {
            case START -> startCommands;
            case PROCESSING -> processingCommands;
            case FINISH -> finishCommands;
        };
        // Commands reach the sink in their listed order.
        for (RecipeCommand command : commands) command.run(tick, sink);
    }

    public void runStart(CommandSink sink) {
        // Start and finish pass tick 0, and 0 is a multiple of any positive interval, so every
        // command in these lists runs.
        run(Phase.START, 0, sink);
    }

    public void runProcessing(int tick, CommandSink sink) {
        run(Phase.PROCESSING, tick, sink);
    }

    public void runFinish(CommandSink sink) {
        run(Phase.FINISH, 0, sink);
    }

    public void write(FriendlyByteBuf buffer) {
        writeList(buffer, startCommands);
        writeList(buffer, processingCommands);
        writeList(buffer, finishCommands);
    }

    private static void writeList(FriendlyByteBuf buffer, List<RecipeCommand> commands) {
        // Each list is written as a count followed by command and interval pairs. readList
        // consumes them in the same order, and write emits start, processing, finish to match
        // read.
        buffer.m_130130_(commands.size());
        for (RecipeCommand command : commands) {
            buffer.m_130070_(command.command());
            buffer.m_130130_(command.interval());
        }
    }

    public static RecipeCommands read(FriendlyByteBuf buffer) {
        // Java evaluates the arguments left to right, so the lists are read as start, processing,
        // finish, matching write.
        return new RecipeCommands(readList(buffer), readList(buffer), readList(buffer));
    }

    private static List<RecipeCommand> readList(FriendlyByteBuf buffer) {
        int count = buffer.m_130242_();
        List<RecipeCommand> commands = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Intervals pass through the constructor again, so any value below -1 is clamped on
            // this side too.
            commands.add(new RecipeCommand(buffer.m_130277_(), buffer.m_130242_()));
        }
        return List.copyOf(commands);
    }
}
