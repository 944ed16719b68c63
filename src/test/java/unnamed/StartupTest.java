package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.tordetix.sanguo.SanguoMIDlet;

public class StartupTest {
    @Test
    public void theMidletBuildsGameConfigWhoseLoopRunsTheFirstScript() throws Exception {
        Emulator.start();
        assertTrue(SanguoMIDlet.running);
        assertNotNull(GameConfig.mainScreen);
        // a session is registered only after its init event has run
        assertNotNull(ScriptSession.findByName("game_init_once"));
        // The game loop must have run at least three ticks by now.
        assertTrue(GameConfig.tickCount >= 3);
    }
}
