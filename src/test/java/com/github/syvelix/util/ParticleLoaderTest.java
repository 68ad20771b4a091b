/*
 * Checks how ParticleLoader.loadValidParticle turns a config value into a Particle. The value is
 * trimmed and read ignoring case, and older names map to current ones. Otherwise the default name
 * is tried, then CRIT.
 */
package com.github.syvelix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.github.syvelix.PluginTestBase;

import org.bukkit.Particle;
import org.junit.jupiter.api.Test;

class ParticleLoaderTest extends PluginTestBase {

    /**
     * Sets the value in the live config, so each call reads the value just set.
     */
    private Particle load(String configured, String defaultName) {
        plugin.getConfig().set("fx.particle", configured);
        return ParticleLoader.loadValidParticle(plugin, "fx.particle", defaultName);
    }

    @Test
    void configuredNameIsUsedIgnoringCase() {
        assertEquals(Particle.FLAME, load(" flame ", "PORTAL"));
    }

    @Test
    void alternateSpellingsDefaultsAndCritFallback() {
        assertEquals(Particle.HAPPY_VILLAGER, load("VILLAGER_HAPPY", "PORTAL"));
        assertEquals(Particle.ANGRY_VILLAGER, load("villager_angry", "PORTAL"));
        assertEquals(Particle.LARGE_SMOKE, load("SMOKE_LARGE", "PORTAL"));
        // An unknown configured name falls back to the default, which is also matched ignoring
        // case.
        assertEquals(Particle.PORTAL, load("NO_SUCH_PARTICLE", "portal"));
        assertEquals(Particle.ENCHANT, load(null, "ENCHANT"));
        assertEquals(Particle.CRIT, load("NO_SUCH_PARTICLE", "NOR_THIS"));
        // DUST needs data to spawn, and it gives CRIT even though the default PORTAL is valid, so
        // such a name does not fall back to the default.
        assertEquals(Particle.CRIT, load("DUST", "PORTAL"));
        // An empty value with a default that needs data (BLOCK needs a Material) also ends at
        // CRIT.
        assertEquals(Particle.CRIT, load("", "BLOCK"));
    }
}
