/*
 * Sends device key presses to the main screen and reads the script key slots they reach, including
 * while the screen's handling of packets 189 and 190 holds keys back and lets them through again.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeyTest {
    private static boolean pressedAfterAFrame(int keyCode, int slot) throws InterruptedException {
        GameConfig.mainScreen.keyPressed(keyCode);
        GameConfig.mainScreen.keyReleased(keyCode);
        int tick = GameConfig.tickCount;
        // Waits two ticks so the game loop has run a full frame since the key was released.
        while (GameConfig.tickCount < tick + 2) {
            Thread.sleep(10);
        }
        return RequestTask.consumeKey(slot, true);
    }

    @Test
    public void deviceKeysReachTheScriptsKeySlotsUnlessTheServerHoldsThem() throws Exception {
        Emulator.start();
        assertTrue(pressedAfterAFrame(-6, 9)); // left soft key
        assertTrue(pressedAfterAFrame(-7, 10)); // right soft key
        assertTrue(pressedAfterAFrame('7', 18));
        GameConfig.mainScreen.handle(null); // packet 189
        assertFalse(pressedAfterAFrame('7', 18));
        GameConfig.mainScreen.setActive(true); // packet 190
        assertTrue(pressedAfterAFrame('7', 18));
    }
}
