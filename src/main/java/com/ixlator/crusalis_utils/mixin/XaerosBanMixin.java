/*
 * Puts the minimap processor into its fair-play-only state by setting that flag at the head of
 * every client tick, so the flag is true whenever the rest of onClientTick runs.
 */
package com.ixlator.crusalis_utils.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xaero.common.minimap.MinimapProcessor;

@Mixin(value = MinimapProcessor.class, remap = false)
public class XaerosBanMixin {

    /**
     * Shadowed so the assignment below writes the processor's own private field.
     */
    @Shadow
    private boolean fairPlayOnlyMessageReceived;

    // Marks the fair-play-only message as received at the start of every client tick
    @Inject(method = "onClientTick", at = @At("HEAD"), remap = false)
    private void enforceFairPlay(CallbackInfo ci) {
        this.fairPlayOnlyMessageReceived = true;
    }
}
