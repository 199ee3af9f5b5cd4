package com.brinetec.modularmachinery.recipe;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Commands a recipe runs at its three crafting stages.
 *
 * <p>Every command carries an optional interval: a command without an interval, or with an
 * interval {@code <= 0}, runs every time its stage is run, while one with interval {@code n > 0}
 * fires only on ticks that are multiples of {@code n}. The interval is stored internally as
 * {@code -1} for the "no interval" case.
 *
 * <p>Instances are immutable and can be parsed from json and written to / read from the network.
 */
public final class RecipeCommands {

	/** The three crafting stages commands are bound to, in firing order. */
	public enum Phase {
		START,
		PROCESSING,
		FINISH
	}

	/** A sink the runner hands each due command to. */
	@FunctionalInterface
	public interface CommandSink {
		void run(String command);
	}

	/**
	 * Shared instance with no commands. Its lists are immutable, so handing it out repeatedly is
	 * harmless.
	 */
	public static final RecipeCommands EMPTY = new RecipeCommands(List.of(), List.of(), List.of());

	private final List<RecipeCommand> startCommands;
	private final List<RecipeCommand> processingCommands;
	private final List<RecipeCommand> finishCommands;

	public RecipeCommands(List<RecipeCommand> startCommands, List<RecipeCommand> processingCommands, List<RecipeCommand> finishCommands) {
		// List.copyOf makes each list immutable and independent of the caller's list, so later
		// changes to the passed list never reach this instance. It throws on a null list or a null
		// element.
		this.startCommands = List.copyOf(startCommands);
		this.processingCommands = List.copyOf(processingCommands);
		this.finishCommands = List.copyOf(finishCommands);
	}

	/**
	 * Parse recipe json commands into a command container.
	 *
	 * @param json a parent json object to parse commands.
	 * @return {@link RecipeCommands} parsed from json.
	 */
	public static RecipeCommands parse(JsonObject json) {
		// Each missing key yields an empty list, so a recipe without any command keys parses to
		// three empty lists.
		return new RecipeCommands(parseList(json, "startCommands"), parseList(json, "processingCommands"), parseList(json, "finishCommands"));
	}

	private static List<RecipeCommand> parseList(JsonObject json, String tag) {
		if (!json.has(tag)) {
			return List.of();
		}
		JsonElement element = json.get(tag);
		if (!element.isJsonArray()) {
			throw new JsonParseException(tag + " should be an array of commands!");
		}
		JsonArray array = element.getAsJsonArray();
		List<RecipeCommand> result = new ArrayList<>();
		for (JsonElement commandElement : array) {
			result.add(parseCommand(commandElement));
		}
		// Returned immutable, like the lists the constructor keeps.
		return List.copyOf(result);
	}

	private static RecipeCommand parseCommand(JsonElement element) {
		// Allow pure command string.
		if (element.isJsonPrimitive()) {
			// Any primitive is accepted and taken as its string form, so a number such as 5
			// becomes the command "5".
			return new RecipeCommand(element.getAsString());
		}
		// Otherwise, get command and interval data.
		else if (element.isJsonObject()) {
			JsonObject json = element.getAsJsonObject();
			// The command object must carry a primitive 'command'. An object, array or missing key
			// is rejected here rather than later.
			if (!json.has("command") || !json.get("command").isJsonPrimitive()) {
				throw new JsonParseException("Tried to deserialize recipe command, found no 'command' string in command object!");
			}
			String command = json.get("command").getAsString();
			if (!json.has("interval")) {
				return new RecipeCommand(command);
			}
			JsonElement interval = json.get("interval");
			if (!interval.isJsonPrimitive() || !interval.getAsJsonPrimitive().isNumber()) {
				throw new JsonParseException("Interval specified in 'interval' of recipe command object is not an int!");
			}
			// A negative interval is clamped to -1 by the constructor, so it behaves like no
			// interval at all.
			return new RecipeCommand(command, interval.getAsInt());
		}
		// Neither a string nor an object, throw exception.
		throw new JsonParseException("Tried to deserialize recipe command, found neither command nor object describing command and optional interval!");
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

	/**
	 * Runs and executes commands in the command container.
	 *
	 * @param phase phase to execute commands.
	 * @param tick real tick of recipe duration to run with fixed tick commands.
	 * @param sink a sink handing commands to executor.
	 */
	public void run(Phase phase, int tick, CommandSink sink) {
		// The switch covers every Phase. A new Phase needs a case here or this stops compiling.
		List<RecipeCommand> commands = switch (phase) {
			case START -> startCommands;
			case PROCESSING -> processingCommands;
			case FINISH -> finishCommands;
		};
		for (RecipeCommand command : commands) {
			command.run(tick, sink);
		}
	}

	/**
	 * Runs all execution start commands on real recipe tick {@code 0}.
	 * @param sink a sink handing commands to executor.
	 */
	public void runStart(CommandSink sink) {
		// Tick 0 is a multiple of every interval, so all start commands fire regardless of
		// interval.
		run(Phase.START, 0, sink);
	}

	/**
	 * Runs all processing commands in the recipe on real recipe tick.
	 * @param realRecipeTickTime real recipe tick to use.
	 * @param sink a sink handing commands to executor.
	 */
	public void runProcessing(int realRecipeTickTime, CommandSink sink) {
		// With interval 20, a command fires at ticks 0, 20 and 40 and is skipped at tick 5.
		run(Phase.PROCESSING, realRecipeTickTime, sink);
	}

	/**
	 * Runs all finish commands on real recipe tick {@code 0}.
	 * @param sink a sink handing commands to executor.
	 */
	public void runFinish(CommandSink sink) {
		// As with start, tick 0 makes every finish command fire.
		run(Phase.FINISH, 0, sink);
	}

	/**
	 * Writes this container commands into packet buffer.
	 * @param buffer buffer to write.
	 */
	public void write(FriendlyByteBuf buffer) {
		writeList(buffer, startCommands);
		writeList(buffer, processingCommands);
		writeList(buffer, finishCommands);
	}

	private static void writeList(FriendlyByteBuf buffer, List<RecipeCommand> commands) {
		// Each list is its size followed by command/interval pairs. readList must consume the same
		// fields in the same order.
		buffer.m_130130_(commands.size());
		for (RecipeCommand command : commands) {
			buffer.m_130070_(command.command());
			buffer.m_130130_(command.interval());
		}
	}

	public static RecipeCommands read(FriendlyByteBuf buffer) {
		// Java evaluates arguments left to right, so the lists are read as start, processing,
		// finish, matching write.
		return new RecipeCommands(readList(buffer), readList(buffer), readList(buffer));
	}

	private static List<RecipeCommand> readList(FriendlyByteBuf buffer) {
		int size = buffer.m_130242_();
		// A negative size from the buffer makes this constructor throw IllegalArgumentException.
		List<RecipeCommand> result = new ArrayList<>(size);
		for (int i = 0; i < size; i++) {
			// Arguments are evaluated left to right, so the command string is read before the
			// interval, as writeList wrote them.
			result.add(new RecipeCommand(buffer.m_130277_(), buffer.m_130242_()));
		}
		return List.copyOf(result);
	}

	/**
	 * A single command with an optional tick interval; with an interval {@code n > 0} it only
	 * fires on ticks that are multiples of {@code n}.
	 */
	public static final class RecipeCommand {
		private final String command;
		private final int interval;

		public RecipeCommand(String command) {
			this(command, -1);
		}

		public RecipeCommand(String command, int interval) {
			this.command = command;
			// Values below -1 collapse to -1; for example, -5 becomes -1 and hasInterval() is
			// false. An interval of 0 is kept.
			this.interval = Math.max(-1, interval);
		}

		public String command() {
			return command;
		}

		public int interval() {
			return interval;
		}

		public boolean hasInterval() {
			// This is true for 0, even though shouldRun treats 0 like no interval.
			return interval != -1;
		}

		public boolean shouldRun(int tick) {
			// The interval <= 0 check comes before the modulo, so a 0 interval never divides by
			// zero. A negative tick such as -20 with interval 20 also gives 0 and fires.
			return !hasInterval() || interval <= 0 || tick % interval == 0;
		}

		public void run(int tick, CommandSink sink) {
			if (shouldRun(tick)) {
				sink.run(command);
			}
		}
	}
}
