package com.github.syvelix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LifecycleTest extends PluginTestBase {

    @Test
    void enableWritesTheDataFiles() {
        assertTrue(plugin.isEnabled());
        for (String name : new String[] {"config.yml", "sound.yml", "messages_en.yml", "messages_ru.yml", "database.db", "logs.txt"}) {
            assertTrue(dataFile(name).exists(), name);
        }
    }
}
