package com.renretra.chunkwarm.port;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;

/**
 * World render events: a single {@code LAST} event that receives the pose
 * stack, camera and buffer source.
 */
public final class WorldRenderEvents {

    /** Fired at the end of world rendering. */
    public static final Event<Last> LAST = new Event<>();

    public interface Last {
        /**
         * Takes one Context record rather than separate arguments, so adding a render field
         * changes the record, not each listener's signature.
         */
        void onLast(Context context);
    }

    /** Minimal render context passed to {@code LAST} listeners. */
    public record Context(PoseStack matrixStack, Camera camera, MultiBufferSource consumers) {}
}
