package project;

/**
 * Stand-in for the game's ad service, which cannot be had here. It answers as no ad service
 * would: the game's start and its final score are taken and nothing is shown or sent.
 */
public final class GreystripeSDK {
    private GreystripeSDK() {
    }

    /** Called when the game starts. */
    public static void a(int slot, boolean enabled) {
    }

    /** Called with the best score when the game quits. */
    public static void a(int score) {
    }
}
