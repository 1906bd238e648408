/*
 * Registers every custom payload of the mod with NeoForge during RegisterPayloadHandlersEvent,
 * pairing each payload type with its stream codec and handler. Client-to-server payloads are
 * registered with playToServer and the five server-to-client ones with playToClient. All of them
 * go through one registrar tied to a single protocol version string. A new packet class has no
 * effect until it gets a line in this method.
 */
package org.zenremex.fpv.network;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class ModNetworking {

    /**
     * NeoForge compares this version between client and server when they connect, so changing any
     * codec's byte layout is the point at which to change this value.
     */
    private static final String PROTOCOL_VERSION = "1";

    public static void register(RegisterPayloadHandlersEvent event) {
        // All registrations below share this registrar and therefore the same PROTOCOL_VERSION.
        PayloadRegistrar registrar = event.registrar(PROTOCOL_VERSION);

        // For playToServer entries the client sends the payload, the codec decodes it on the
        // server, and the handler receives the decoded record along with its IPayloadContext.
        registrar.playToServer(ControllerPacket.TYPE, ControllerPacket.STREAM_CODEC, ControllerPacket::handle);
        registrar.playToServer(CycleModePacket.TYPE, CycleModePacket.STREAM_CODEC, CycleModePacket::handle);
        registrar.playToServer(CameraAnglePacket.TYPE, CameraAnglePacket.STREAM_CODEC, CameraAnglePacket::handle);
        registrar.playToServer(DroneRatesPacket.TYPE, DroneRatesPacket.STREAM_CODEC, DroneRatesPacket::handle);
        registrar.playToServer(SetDroneCodePacket.TYPE, SetDroneCodePacket.STREAM_CODEC, SetDroneCodePacket::handle);
        registrar.playToServer(StartRemoteControlPacket.TYPE, StartRemoteControlPacket.STREAM_CODEC, StartRemoteControlPacket::handle);
        registrar.playToServer(StationCodesPacket.TYPE, StationCodesPacket.STREAM_CODEC, StationCodesPacket::handle);
        registrar.playToServer(PlaneControllerPacket.TYPE, PlaneControllerPacket.STREAM_CODEC, PlaneControllerPacket::handle);

        // Race tooling.
        registrar.playToServer(RaceStartConfigPacket.TYPE, RaceStartConfigPacket.STREAM_CODEC, RaceStartConfigPacket::handle);
        registrar.playToServer(RaceGateConfigPacket.TYPE, RaceGateConfigPacket.STREAM_CODEC, RaceGateConfigPacket::handle);
        registrar.playToServer(RaceMarkPacket.TYPE, RaceMarkPacket.STREAM_CODEC, RaceMarkPacket::handle);

        // Plane commands: orbit hold, strike and target streaming, validated server-side (rider + vehicle type).
        registrar.playToServer(PlaneOrbitPacket.TYPE, PlaneOrbitPacket.STREAM_CODEC, PlaneOrbitPacket::handle);
        registrar.playToServer(PlaneStrikePacket.TYPE, PlaneStrikePacket.STREAM_CODEC, PlaneStrikePacket::handle);
        registrar.playToServer(PlaneTargetStreamPacket.TYPE, PlaneTargetStreamPacket.STREAM_CODEC, PlaneTargetStreamPacket::handle);

        registrar.playToServer(FirePayloadPacket.TYPE, FirePayloadPacket.STREAM_CODEC, FirePayloadPacket::handle);

        registrar.playToServer(FireWeaponPacket.TYPE, FireWeaponPacket.STREAM_CODEC, FireWeaponPacket::handle);
        registrar.playToServer(DronePosePacket.TYPE, DronePosePacket.STREAM_CODEC, DronePosePacket::handle);
        registrar.playToServer(DroneDismountPacket.TYPE, DroneDismountPacket.STREAM_CODEC, DroneDismountPacket::handle);

        registrar.playToServer(SetServerRulesPacket.TYPE, SetServerRulesPacket.STREAM_CODEC, SetServerRulesPacket::handle);

        // Direction reverses here: the server sends these five payloads, and they are decoded and
        // handled on the client.
        registrar.playToClient(RaceTimerPacket.TYPE, RaceTimerPacket.STREAM_CODEC, RaceTimerPacket::handle);
        registrar.playToClient(GhostDataPacket.TYPE, GhostDataPacket.STREAM_CODEC, GhostDataPacket::handle);
        registrar.playToClient(ExplosionParticlesPacket.TYPE, ExplosionParticlesPacket.STREAM_CODEC, ExplosionParticlesPacket::handle);
        registrar.playToClient(LineOfSightPacket.TYPE, LineOfSightPacket.STREAM_CODEC, LineOfSightPacket::handle);
        registrar.playToClient(ServerRulesPacket.TYPE, ServerRulesPacket.STREAM_CODEC, ServerRulesPacket::handle);
    }
}
