/*
 * Where pack authors put machine definitions: config/modular_machinery_reborn/machinery, one
 * *.json file per machine and *.var.json files for variables. Exports go to folders beside it.
 */
package com.brinetec.modularmachinery.machine;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

public final class MachineDirectory {
    private MachineDirectory() {}

    /** The folder, created when missing. */
    public static Path directory() {
        Path dir = FMLPaths.CONFIGDIR.get().resolve("modular_machinery_reborn").resolve("machinery");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException("Can't create the machine definition folder " + dir, e);
        }
        return dir;
    }
}
