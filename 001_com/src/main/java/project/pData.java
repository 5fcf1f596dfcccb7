/*
 * Holds the game's display texts in three string tables (the menu and message table, the about
 * lines and the event select lines), each paired with int constants that give one entry's array
 * position, so a text is read as table[constant].
 */
package project;

/**
 * The game's texts: the menu and message table, the about screen lines and the event select
 * lines, each read through the index constants below.
 */
public class pData {
    /**
     * Indices into menuMessages; each value is its string's position in the array, so adding or
     * moving a message means renumbering these to keep them in step.
     */
    public static final int newGameLabel = 0;
    public static final int helpLabel = 1;
    public static final int aboutLabel = 2;
    public static final int quitLabel = 3;
    public static final int pauseLabel = 4;
    public static final int continueLabel = 5;
    public static final int menuLabel = 6;
    public static final int soundToggleHint = 7;
    public static final int getSetMessage = 8;
    public static final int goMessage = 9;
    public static final int qualifiedMessage = 10;
    public static final int failedQualifyMessage = 11;
    public static final int poorEffortMessage = 12;
    public static final int eventOverMessage = 13;
    public static final int pressMenuToQuitMessage = 14;
    public static final int controllerDisconnectedMessage = 15;

    public static final String[] menuMessages = {
        "New Game",
        "Help",
        "About",
        "Quit",
        "Pause",
        "Continue",
        "Menu",
        "Press * to toggle sound",
        "GET SET...",
        "GO!",
        "QUALIFIED!",
        "FAILED TO QUALIFY",
        "POOR EFFORT",
        "EVENT OVER",
        "Press Menu to quit",
        "Controller disconnected",
    };

    /**
     * Indices into aboutLines, 0 to 7 for its eight entries.
     */
    public static final int titleLineIndex = 0;
    public static final int buildTypeLineIndex = 1;
    public static final int copyrightLineIndex = 2;
    public static final int companyLineIndex = 3;
    public static final int rightsLineIndex = 4;
    public static final int infoLineIndex = 5;
    public static final int websiteLineIndex = 6;
    public static final int exitHintLineIndex = 7;

    public static final String[] aboutLines = {
        "Track and Pool Games",
        "Release build",
        "Copyright 2026",
        "The game's makers",
        "All rights reserved",
        "Plays with a game controller",
        "www.example.com",
        "Press 5 to return",
    };

    /**
     * Indices into eventMenuLines, 0 to 12 for its thirteen entries, blank lines included.
     */
    public static final int eventMenuTitleIndex = 0;
    public static final int eventMenuHintIndex = 1;
    public static final int blankLineIndex1 = 2;
    /**
     * The five event lines run from 3 to 7 in the same order as pMain's modes 1 to 5, so an
     * event's index minus 2 gives its mode: poolRacingEventIndex 5 is mode 3.
     */
    public static final int dashingEventIndex = 3;
    public static final int hurdlingEventIndex = 4;
    public static final int poolRacingEventIndex = 5;
    public static final int longJumpEventIndex = 6;
    public static final int highJumpEventIndex = 7;
    public static final int quitToMainMenuIndex = 8;
    public static final int blankLineIndex2 = 9;
    public static final int selectToCompeteHintIndex = 10;
    public static final int inSelectedEventIndex = 11;
    public static final int whenReadyIndex = 12;

    /**
     * The empty strings at 2 and 9 are spacer rows and have index constants like any other line.
     */
    public static final String[] eventMenuLines = {
        "SELECT EVENT",
        "Use 2 and 8 to choose",
        "",
        "< Dashing >",
        "< Hurdling >",
        "< Pool Racing >",
        "< Long Jump >",
        "< High Jump >",
        "< Quit to Main Menu >",
        "",
        "Press 5 to compete",
        "in the selected event",
        "when ready",
    };
}
