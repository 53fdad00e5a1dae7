package com.renretra.chunkwarm.port;

/**
 * Event asked whether an entity should use custom elytra flight.
 */
public final class EntityElytraEvents {

    /** Listeners return {@code true} to use custom elytra flight; the first
     *  {@code true} wins. */
    public static final Event<Custom> CUSTOM = new Event<>();

    /**
     * Stops at the first listener answering true, so later ones are never called; with no
     * listeners the result is false.
     */
    public static boolean custom(net.minecraft.world.entity.LivingEntity entity, boolean tryFly) {
        for (Custom listener : CUSTOM.all()) {
            if (listener.useCustomElytra(entity, tryFly)) return true;
        }
        return false;
    }

    public interface Custom {
        boolean useCustomElytra(net.minecraft.world.entity.LivingEntity entity, boolean tryFly);
    }
}
