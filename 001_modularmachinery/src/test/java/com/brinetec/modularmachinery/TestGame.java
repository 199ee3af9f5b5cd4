package com.brinetec.modularmachinery;

import com.brinetec.modularmachinery.kubejs.StartupScripts;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.StandInModLoader;
import sonar.fluxnetworks.FluxNetworks;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Starts the mod once per test run through the stand-in host, as the game does: a game folder copied
 * from the test resources' {@code game/} (config and data), KubeJS started with the test pack's startup
 * scripts, the mod loaded on the client side (an integrated server), then the server started over that folder.
 */
public final class TestGame {
    private static Path gameDir;
    private static MinecraftServer server;
    private static boolean clientLoaded;

    private TestGame() {}

    public static synchronized MinecraftServer server() {
        if (server == null) {
            gameDir = copyGameFolder();
            // Optional mods present in this run (the with-mods test run sets mm.test.mods); Flux Networks'
            // stand-in is a mod that the host starts too.
            for (String mod : System.getProperty("mm.test.mods", "").split(",")) {
                if (!mod.isBlank()) ModList.get().add(mod.trim());
            }
            if (ModList.get().isLoaded(FluxNetworks.MODID)) StandInModLoader.load(Dist.CLIENT, gameDir, FluxNetworks.class);
            StartupScripts.load();
            StandInModLoader.load(Dist.CLIENT, gameDir, ModularMachineryReborn.class);
            server = MinecraftServer.start(gameDir);
        }
        return server;
    }

    /** The game client of the same process, its resources loaded once (the server is started first). */
    public static synchronized Minecraft client() {
        server();
        if (!clientLoaded) {
            Minecraft.m_91087_().loadClient();
            clientLoaded = true;
        }
        return Minecraft.m_91087_();
    }

    public static Path gameDir() {
        server();
        return gameDir;
    }

    private static Path copyGameFolder() {
        try {
            Path source = Path.of(TestGame.class.getResource("/game").toURI());
            Path target = Files.createTempDirectory("mm-game");
            try (Stream<Path> files = Files.walk(source)) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    Path to = target.resolve(source.relativize(p).toString());
                    if (Files.isDirectory(p)) {
                        Files.createDirectories(to);
                    } else {
                        Files.copy(p, to);
                    }
                }
            }
            return target;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}
