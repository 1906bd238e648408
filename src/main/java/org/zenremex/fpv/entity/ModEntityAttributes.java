/*
 * Supplies default attribute sets, during the game's attribute-collection event, for every type
 * that ModEntities registers under MONSTER or CREATURE. A living-entity type without an entry here
 * fails when the game tries to create it.
 */
package org.zenremex.fpv.entity;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;

@EventBusSubscriber(modid = "fpv")
public class ModEntityAttributes {

    @SubscribeEvent
    public static void onAttributeCreation(EntityAttributeCreationEvent event) {
        // The hostile drone uses the base NpcDroneEntity attribute set, while each of the other
        // types uses its own class's createAttributes().
        event.put(ModEntities.HOSTILE_DRONE.get(), NpcDroneEntity.createAttributes().build());
        event.put(ModEntities.PATROL_DRONE.get(), PatrolDroneEntity.createAttributes().build());
        event.put(ModEntities.INTERCEPTOR_DRONE.get(), InterceptorDroneEntity.createAttributes().build());
        event.put(ModEntities.VILLAGE_DRONE.get(), VillageDroneEntity.createAttributes().build());
        event.put(ModEntities.BOMBER_DRONE.get(), BomberDroneEntity.createAttributes().build());
        event.put(ModEntities.ROCKET_DRONE.get(), RocketDroneEntity.createAttributes().build());
        event.put(ModEntities.SCOUT_DRONE.get(), ScoutDroneEntity.createAttributes().build());
        event.put(ModEntities.JAMMER_DRONE.get(), JammerDroneEntity.createAttributes().build());
    }
}
