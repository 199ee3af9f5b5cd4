package example;

import com.brinetec.modularmachinery.ModularMachineryReborn;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.StandInModLoader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * Does the host's part and no more: loads the mod into the stand-in dedicated server over a game folder
 * (machine definitions in config/, recipes in data/), then runs each command typed on the console.
 */
public final class ExampleServer {
    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of(args.length > 0 ? args[0] : "run");
        StandInModLoader.load(Dist.DEDICATED_SERVER, gameDir, ModularMachineryReborn.class);
        MinecraftServer server = MinecraftServer.start(gameDir);
        System.out.println("Mod loaded: modular_machinery_reborn=" + ModList.get().isLoaded("modular_machinery_reborn")
                + "; type a command such as /mm-syntax, or an empty line to stop.");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null && !line.isBlank(); ) {
            CommandSourceStack source = server.m_129893_();
            server.runCommand(source, line.trim());
            source.feedbackText().forEach(System.out::println);
        }
        server.stop();
    }
}
