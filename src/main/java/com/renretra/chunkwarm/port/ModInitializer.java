package com.renretra.chunkwarm.port;

/**
 * The mod's entry point, called once by the mod loader before the server starts.
 */
public interface ModInitializer {

    void onInitialize();
}
