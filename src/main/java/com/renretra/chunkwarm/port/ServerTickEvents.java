package com.renretra.chunkwarm.port;

import net.minecraft.server.MinecraftServer;

/**
 * Server tick events: a single {@code END_SERVER_TICK} event that receives the server.
 */
public final class ServerTickEvents {

    /** Fired at the end of every server tick. */
    public static final Event<EndTick> END_SERVER_TICK = new Event<>();

    public interface EndTick {
        void onEndTick(MinecraftServer server);
    }
}
