/*
 * Plays events through GameDriver, stepping frames and pressing keys, and checks placing, hurdle
 * faults, long jump distance and fouls, and the high jump bar.
 */
package project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static project.GameDriver.*;

import org.junit.Before;
import org.junit.Test;

/** The rules that decide placing, faults, fouls and qualifying. */
public class EventRulesTest {
    /** Where the player presses 5 to clear hurdle i. */
    private static int hurdle(int i) {
        // Hurdle i stands at tile 12 + 14 i; the jump is pressed 60 px before it, e.g. hurdle(0) =
        // 192 - 60 = 132.
        return (12 + i * 14) * pDevice.tileWidth - 60;
    }

    @Before
    public void startGame() throws Exception {
        // start returns early while the same pMIDlet is running, so all tests share one game.
        GameDriver.start();
    }

    @Test
    public void fastRunnerBeatsTheRivals() throws Exception {
        startEvent(1);
        run(300);
        assertEquals(1, pMain.place);
        assertTrue(pCanvas.eventActive);
    }

    @Test
    public void hurdlerQualifiesWithThreeFaultsButNotFour() throws Exception {
        startEvent(2);
        // Hurdles 0 to 2 are run through: three faults, one below the four that disqualify.
        run(400, hurdle(3), hurdle(4), hurdle(5), hurdle(6), hurdle(7));
        assertEquals(3, pMain.faults);
        assertTrue(pCanvas.eventActive);
        // Every jump lands back on the ground row at rest.
        assertEquals(pDevice.tileHeight * 6, pMain.athletes[0][pMain.Y_POS]);
        assertEquals(0, pMain.athletes[0][pMain.JUMP_SPEED]);

        startEvent(2);
        run(400, hurdle(4), hurdle(5), hurdle(6), hurdle(7));
        assertEquals(4, pMain.faults);
        assertTrue(pMain.disqualified);
        assertFalse(pCanvas.eventActive);
    }

    @Test
    public void longJumpIsMeasuredFromTheBoardAndOversteppingIsAFoul() throws Exception {
        startEvent(4);
        // Taking off at 440 is before the line at 28 * 16 + 8 = 456; landing at 573 gives (573 -
        // 456) * 6 = 702 cm.
        run(200, 440);
        assertTrue(pMain.distanceCm >= 700);
        assertTrue(pCanvas.eventActive);

        startEvent(4);
        run(200, 300);
        assertTrue(pMain.distanceCm < 700);
        assertFalse(pCanvas.eventActive);

        startEvent(4);
        // With no jump the runner passes 456 on the ground and is held there, in tile 456 / 16 =
        // 28.
        run(200);
        frames(1);
        assertTrue(pCanvas.eventFailed);
        assertEquals(28, playerX() / pDevice.tileWidth);
        // The failed heat offers the restart.
        assertTrue(pCanvas.showHud);
    }

    @Test
    public void highJumpClearsTheBarOrKnocksIt() throws Exception {
        startEvent(5);
        run(200, 400);
        assertTrue(pCanvas.eventActive);

        startEvent(5);
        // Without a jump the bar at 29 * 16 = 464 is knocked, and the jumper is set back to 464 -
        // 8 = 456, in tile 28.
        run(200);
        frames(1);
        assertTrue(pCanvas.eventFailed);
        assertEquals(28, playerX() / pDevice.tileWidth);
        assertFalse(pCanvas.eventActive);
    }
}
