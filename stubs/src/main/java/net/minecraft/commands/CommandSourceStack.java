/* Stand-in for Minecraft's CommandSourceStack: who runs a command, where, with what permission; also keeps the feedback it got. */
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

public class CommandSourceStack {
    /** ERROR_NOT_PLAYER. */
    public static final SimpleCommandExceptionType f_81287_ =
            new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));

    /** One line of feedback a command gave this source. */
    public record Feedback(Component message, boolean success) {
    }

    private final CommandSource source;
    private final Vec3 worldPosition;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;
    private final boolean silent;
    private final List<Feedback> feedback;

    public CommandSourceStack(CommandSource source, Vec3 worldPosition, ServerLevel level, int permissionLevel,
                              String textName, Component displayName, MinecraftServer server, Entity entity) {
        this(source, worldPosition, level, permissionLevel, textName, displayName, server, entity, false,
                Collections.synchronizedList(new ArrayList<>()));
    }

    private CommandSourceStack(CommandSource source, Vec3 worldPosition, ServerLevel level, int permissionLevel,
                               String textName, Component displayName, MinecraftServer server, Entity entity,
                               boolean silent, List<Feedback> feedback) {
        this.source = source;
        this.worldPosition = worldPosition;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
        this.feedback = feedback;
    }

    /** withEntity (feedback still collects here). */
    public CommandSourceStack m_81329_(Entity entity) {
        // Names stay those of the old source here; the game takes the text and display name from
        // the new entity.
        return new CommandSourceStack(source, worldPosition, level, permissionLevel, textName, displayName, server,
                entity, silent, feedback);
    }

    /** withPosition. */
    public CommandSourceStack m_81348_(Vec3 position) {
        return new CommandSourceStack(source, position, level, permissionLevel, textName, displayName, server,
                entity, silent, feedback);
    }

    /** withPermission. */
    public CommandSourceStack m_81325_(int permission) {
        return new CommandSourceStack(source, worldPosition, level, permission, textName, displayName, server,
                entity, silent, feedback);
    }

    /** withLevel. */
    public CommandSourceStack m_81327_(ServerLevel newLevel) {
        return new CommandSourceStack(source, worldPosition, newLevel, permissionLevel, textName, displayName, server,
                entity, silent, feedback);
    }

    /** withSuppressedOutput: the receiver gets nothing; feedback is still kept here. */
    public CommandSourceStack m_81324_() {
        return new CommandSourceStack(source, worldPosition, level, permissionLevel, textName, displayName, server,
                entity, true, feedback);
    }

    /** hasPermission. */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** getPosition. */
    public Vec3 m_81371_() {
        return worldPosition;
    }

    /** getLevel. */
    public ServerLevel m_81372_() {
        return level;
    }

    /** getTextName. */
    public String m_81368_() {
        return textName;
    }

    /** getDisplayName. */
    public Component m_81357_() {
        return displayName;
    }

    /** getServer. */
    public MinecraftServer m_81377_() {
        return server;
    }

    /** getEntity. */
    public Entity m_81373_() {
        return entity;
    }

    /** getPlayer: null unless a player runs the command. */
    public ServerPlayer m_230896_() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    /** getPlayerOrException. */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw f_81287_.create();
    }

    /** sendSuccess: the message is built only when someone receives it. */
    public void m_288197_(Supplier<Component> message, boolean allowLogging) {
        // The supplier always runs here, even when silent or when the receiver refuses success,
        // and allowLogging is ignored, so nothing reaches operators as it does in the game.
        Component text = message.get();
        feedback.add(new Feedback(text, true));
        if (!silent && source.m_6999_()) {
            source.m_213846_(text);
        }
    }

    /** sendFailure. */
    public void m_81352_(Component message) {
        feedback.add(new Feedback(message, false));
        if (!silent && source.m_7028_()) {
            source.m_213846_(message);
        }
    }

    /** sendSystemMessage. */
    public void m_243053_(Component message) {
        if (!silent) {
            source.m_213846_(message);
        }
    }

    /** Every line sendSuccess and sendFailure gave this source (and the ones derived from it), in order. */
    public List<Feedback> feedback() {
        synchronized (feedback) {
            return List.copyOf(feedback);
        }
    }

    /** The feedback lines as plain text. */
    public List<String> feedbackText() {
        List<String> lines = new ArrayList<>();
        for (Feedback line : feedback()) {
            lines.add(line.message().getString());
        }
        return lines;
    }

    /** Forgets the feedback collected so far. */
    public void clearFeedback() {
        feedback.clear();
    }
}
