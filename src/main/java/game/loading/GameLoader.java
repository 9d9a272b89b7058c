/*
 * Holds only the log tag "SudMGP GameLoader".
 */
package game.loading;

public class GameLoader {

    public static final String TAG = "SudMGP " + GameLoader.class.getSimpleName();
}
