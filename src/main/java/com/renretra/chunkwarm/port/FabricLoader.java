package com.renretra.chunkwarm.port;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The mod loader's view of the game's folder, which is the working directory.
 */
public final class FabricLoader {

    private static final FabricLoader INSTANCE = new FabricLoader();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** The {@code config} folder of the game's folder, created when missing. */
    public Path getConfigDir() {
        try {
            return Files.createDirectories(Path.of("config"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
