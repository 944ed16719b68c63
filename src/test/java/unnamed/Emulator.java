package unnamed;

import org.microemu.app.Headless;

import com.tordetix.sanguo.SanguoMIDlet;

/**
 * Starts the game once per test run as MicroEmulator starts a MIDlet (headless, record stores in
 * memory), with the classes shared with the tests, and waits for its loop to run the first script.
 */
final class Emulator {
    /**
     * Guarded by running, so all test classes share one game; each call still waits up to 20 s for
     * game_init_once and three ticks.
     */
    static synchronized void start() throws InterruptedException {
        if (!SanguoMIDlet.running) {
            Headless.main(new String[] { "--usesystemclassloader", "--quiet", SanguoMIDlet.class.getName() });
        }
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && (ScriptSession.findByName("game_init_once") == null || GameConfig.tickCount < 3)) {
            Thread.sleep(50);
        }
    }
}
