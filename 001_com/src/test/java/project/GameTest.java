/*
 * Plays the game through GameDriver's static helpers (key presses, frames and runs) while reading
 * and sometimes setting fields of pCanvas and pMain. A fresh game starts before every test, so no
 * test depends on another's place in the menus. The assertions pin the numbered game states each
 * path passes through and the frame counts between them.
 */
package project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static project.GameDriver.*;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The game's jobs, played on the keypad through pMIDlet, pCanvas and pMain. */
public class GameTest {
    @Before
    public void startGame() throws Exception {
        GameDriver.start();
    }

    @Test
    public void publisherLogoThenTitleWithMusic() throws Exception {
        // Forcing state -1 with a zero frame counter measures the logo from here, whatever state
        // start left the game in.
        pCanvas.gameState = -1;
        pCanvas.showMenu = true;
        pCanvas.frameCounter = 0;
        // One frame must load the background image. After 30 frames in all the state is still -1,
        // and by frame 32 it is the title, 0.
        frames(1);
        assertNotNull(pMain.backgroundImage);
        frames(29);
        assertEquals(-1, pCanvas.gameState);
        frames(2);
        assertEquals(0, pCanvas.gameState);
        // The title started the music player, whose volume the star key switches.
        assertNotNull(pCanvas.volumeControl);
    }

    @Test
    public void titleMenuLeadsToHelpAndAboutAndBack() throws Exception {
        toTitle();
        // KEY_8 and fire must open state 1, and KEY_5 must leave it. keyDown, KEY_2 and KEY_8 then
        // move the cursor before KEY_5 opens state 2, which KEY_5 also leaves.
        key(KEY_8);
        key(pDevice.keyFire);
        assertEquals(1, pCanvas.gameState);
        key(KEY_5);
        assertEquals(0, pCanvas.gameState);
        key(pDevice.keyDown);
        key(KEY_2);
        key(KEY_8);
        key(KEY_5);
        assertEquals(2, pCanvas.gameState);
        frames(10);
        key(KEY_5);
        assertEquals(0, pCanvas.gameState);
    }

    @Test
    public void eventSelectCyclesTheEventsAndQuitsToTheTitle() throws Exception {
        toTitle();
        key(KEY_5);
        assertEquals(3, pCanvas.gameState);
        assertEquals(1, pCanvas.mode);
        // Seven KEY_8 presses from mode 1 must end on mode 6 and one keyUp on mode 5. One more
        // KEY_8, then KEY_5, must return to the title.
        for (int i = 0; i < 7; i++) {
            key(KEY_8);
        }
        assertEquals(6, pCanvas.mode);
        key(pDevice.keyUp);
        assertEquals(5, pCanvas.mode);
        key(KEY_8);
        key(KEY_5);
        assertEquals(0, pCanvas.gameState);
    }

    @Test
    public void qualifyingLeadsToTheMedalEventTheWinnersAndTheNextEvent() throws Exception {
        startEvent(1);
        assertTrue(pMain.raceStarted);
        // Qualifying needs place 2 or better and keeps eventActive set. 61 frames later the medal
        // race opens in state 4. After the medal run and one frame, state 5 shows a positive score
        // no higher than bestScore, and 120 frames later the select opens on mode 2.
        run(300);
        assertTrue(pMain.place <= 2);
        assertTrue(pCanvas.eventActive);
        frames(61);
        assertTrue(pCanvas.medalEvent);
        assertEquals(4, pCanvas.gameState);
        assertFalse(pMain.raceFinished);
        frames(25);
        run(300);
        assertTrue(pCanvas.winReady);
        frames(1);
        assertEquals(5, pCanvas.gameState);
        assertTrue(pCanvas.bestScore >= pCanvas.score && pCanvas.score > 0);
        frames(120);
        assertEquals(3, pCanvas.gameState);
        assertEquals(2, pCanvas.mode);
    }

    @Test
    public void slowRunnerFailsToQualifyAndRestarts() throws Exception {
        startEvent(1);
        // A slow run ends on place 4 and ends the event. Soft right returns to the select on the
        // same mode 1, and KEY_5 restarts in state 4.
        runSlowly();
        assertEquals(4, pMain.place);
        assertFalse(pCanvas.eventActive);
        frames(1);
        assertTrue(pCanvas.showHud);
        key(pDevice.keySoftRight);
        assertEquals(3, pCanvas.gameState);
        assertEquals(1, pCanvas.mode);
        key(KEY_5);
        assertEquals(4, pCanvas.gameState);
    }

    @Test
    public void failedMedalRunShowsPoorEffortThenOffersTheRestart() throws Exception {
        startEvent(3);
        // 61 + 25 = 86 frames after qualifying the medal race runs. A slow run must finish it, and
        // 60 frames later eventOver and the HUD must be set.
        run(300);
        frames(61 + 25);
        assertTrue(pCanvas.medalEvent);
        runSlowly();
        assertTrue(pMain.raceFinished);
        assertFalse(pCanvas.eventActive);
        frames(60);
        assertTrue(pMain.eventOver);
        assertTrue(pCanvas.showHud);
        key(pDevice.keySoftRight);
        assertEquals(3, pCanvas.gameState);
    }

    @Test
    public void eventTimesOutAfterNinetySeconds() throws Exception {
        startEvent(4);
        frames(905);
        assertEquals(90, pCanvas.timeSeconds);
        assertTrue(pMain.raceFinished);
        assertTrue(pMain.eventOver);
        assertTrue(pCanvas.showHud);
    }

    @Test
    public void pauseContinuePauseMenuFpsAndSound() throws Exception {
        startEvent(1);
        run(10);
        key(pDevice.keySoftLeft);
        assertTrue(pCanvas.paused);
        int x = playerX();
        // Counting in tenths, so that 3 seconds and 4 tenths is 34, lets one comparison show the
        // clock stood still with the player.
        int tenths = pCanvas.timeSeconds * 10 + pCanvas.timeTenths;
        frames(10);
        assertEquals(x, playerX());
        assertEquals(tenths, pCanvas.timeSeconds * 10 + pCanvas.timeTenths);
        key(pDevice.keySoftLeft);
        assertFalse(pCanvas.paused);

        key(POUND);
        assertTrue(pCanvas.showFps);
        boolean sound = pCanvas.soundOn;
        key(STAR);
        assertEquals(!sound, pCanvas.soundOn);
        key(STAR);

        key(pDevice.keySoftRight);
        assertTrue(pCanvas.paused && pCanvas.showMenu);
        key(pDevice.keySoftRight);
        assertEquals(3, pCanvas.gameState);
    }

    @Test
    public void quitEndsTheMidlet() throws Exception {
        toTitle();
        // Three keyDown presses reach the fourth title entry, and KEY_5 there must end the MIDlet,
        // so the bridge no longer reports it as current.
        for (int i = 0; i < 3; i++) {
            key(pDevice.keyDown);
        }
        key(KEY_5);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
