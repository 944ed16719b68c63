package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.Headless;

import com.tordetix.sanguo.SanguoMIDlet;

public class StartupTest {
    @Test
    public void theMidletBuildsGameConfigWhoseLoopRunsTheFirstScript() throws Exception {
        // as MicroEmulator starts a MIDlet, with the classes shared with this test
        Headless.main(new String[] { "--usesystemclassloader", "--quiet", SanguoMIDlet.class.getName() });
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && (ScriptSession.findByName("game_init_once") == null || GameConfig.tickCount < 3)) {
            Thread.sleep(50);
        }
        assertTrue(SanguoMIDlet.running);
        assertNotNull(GameConfig.mainScreen);
        // a session is registered only after its init event has run
        assertNotNull(ScriptSession.findByName("game_init_once"));
        assertTrue(GameConfig.tickCount >= 3);
    }
}
