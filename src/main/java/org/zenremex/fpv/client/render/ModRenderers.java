/*
 * Subscribes on the client to the renderer registration event and maps each listed entity type and
 * three block entity types to a renderer factory. Several types share one renderer class: five
 * drone types use DroneRenderer, the base plane and nine plane variants use PlaneRenderer, and
 * eight more drone types use NpcDroneRenderer. Modular drones, modular planes and the operator
 * dummy each get their own renderer, and the two thrown weapons reuse the vanilla thrown-item
 * renderer.
 */
package org.zenremex.fpv.client.render;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.zenremex.fpv.block.entity.ModBlockEntities;
import org.zenremex.fpv.entity.ModEntities;

/**
 * Registers the mod's entity and block entity renderers.
 */
@EventBusSubscriber(modid = "fpv", value = Dist.CLIENT)
public class ModRenderers {
    /**
     * Each registration takes a factory that receives the renderer context; a constructor
     * reference fits when the renderer's constructor takes only that context.
     */
    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // get() resolves the registered entity type, so registration must already be complete when
        // this event fires.
        event.registerEntityRenderer(ModEntities.CINEWHOOP.get(), DroneRenderer::new);
        event.registerEntityRenderer(ModEntities.RACING.get(), DroneRenderer::new);
        event.registerEntityRenderer(ModEntities.TINY_WHOOP.get(), DroneRenderer::new);
        event.registerEntityRenderer(ModEntities.REMOTE_RACING.get(), DroneRenderer::new);
        event.registerEntityRenderer(ModEntities.KAMIKAZE.get(), DroneRenderer::new);
        event.registerEntityRenderer(
                ModEntities.OPERATOR_DUMMY.get(), OperatorDummyRenderer::new);
        event.registerEntityRenderer(ModEntities.MODULAR.get(), ModularDroneRenderer::new);
        // The base plane entity is drawn by PlaneRenderer, the same class the variants below use.
        event.registerEntityRenderer(ModEntities.PLANE.get(), PlaneRenderer::new);
        event.registerEntityRenderer(
                ModEntities.MODULAR_PLANE.get(), ModularPlaneRenderer::new);
        // Plane variants draw the same fixed-wing body.
        event.registerEntityRenderer(ModEntities.PLANE_SCOUT.get(), PlaneRenderer::new);
        event.registerEntityRenderer(ModEntities.PLANE_KAMIKAZE.get(), PlaneRenderer::new);
        event.registerEntityRenderer(ModEntities.PLANE_DELTA.get(), PlaneRenderer::new);
        event.registerEntityRenderer(ModEntities.PLANE_GLIDER.get(), PlaneRenderer::new);
        event.registerEntityRenderer(ModEntities.PLANE_CARGO.get(), PlaneRenderer::new);
        event.registerEntityRenderer(ModEntities.PLANE_CARRIER.get(), PlaneRenderer::new);
        event.registerEntityRenderer(ModEntities.PLANE_LOITER.get(), PlaneRenderer::new);
        event.registerEntityRenderer(ModEntities.PLANE_LONGRANGE.get(), PlaneRenderer::new);
        event.registerEntityRenderer(ModEntities.PLANE_INTERCEPTOR.get(), PlaneRenderer::new);
        // Airborne thrown weapons draw as their item.
        event.registerEntityRenderer(ModEntities.DROP_CHARGE.get(),
                ctx -> new net.minecraft.client.renderer.entity.ThrownItemRenderer<>(
                        ctx, 0.9F, false));
        // ThrownItemRenderer takes a scale and a full-bright flag: the drop charge above draws at
        // 0.9, this rocket at 1.0, and neither is full-bright.
        event.registerEntityRenderer(ModEntities.MINI_ROCKET.get(),
                ctx -> new net.minecraft.client.renderer.entity.ThrownItemRenderer<>(
                        ctx, 1.0F, false));
        // Eight drone types from here on share NpcDroneRenderer, so any change to that class
        // affects all of them.
        event.registerEntityRenderer(ModEntities.HOSTILE_DRONE.get(), NpcDroneRenderer::new);
        event.registerEntityRenderer(ModEntities.PATROL_DRONE.get(), NpcDroneRenderer::new);
        event.registerEntityRenderer(ModEntities.INTERCEPTOR_DRONE.get(), NpcDroneRenderer::new);
        event.registerEntityRenderer(ModEntities.VILLAGE_DRONE.get(), NpcDroneRenderer::new);
        event.registerEntityRenderer(ModEntities.BOMBER_DRONE.get(), NpcDroneRenderer::new);
        event.registerEntityRenderer(ModEntities.ROCKET_DRONE.get(), NpcDroneRenderer::new);
        event.registerEntityRenderer(ModEntities.SCOUT_DRONE.get(), NpcDroneRenderer::new);
        event.registerEntityRenderer(ModEntities.JAMMER_DRONE.get(), NpcDroneRenderer::new);
        // Block entity renderers are registered through the same event, each with its own renderer
        // class.
        event.registerBlockEntityRenderer(
                ModBlockEntities.RACE_GATE.get(), RaceGateRenderer::new);
        event.registerBlockEntityRenderer(
                ModBlockEntities.RACE_START.get(), RaceStartRenderer::new);
        event.registerBlockEntityRenderer(
                ModBlockEntities.PARTS_PILE.get(), PartsPileRenderer::new);
    }
}
