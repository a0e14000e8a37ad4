// Stand-in for FML's marker of events fired on a mod's own bus rather than NeoForge.EVENT_BUS.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
