// Stand-in for Minecraft's particle options: what sendParticles accepts.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
