// Stand-in for the host (NeoForge), see README: only what the mod uses.
package net.neoforged.fml.event;

/** Marks events posted on a mod's own bus (registration, setup, config) rather than the game bus. */
public interface IModBusEvent {
}
