/* Stand-in for the game's native library megjb, which can't be had here: an empty library that
 * FtgameApplication loads with System.loadLibrary("megjb"). */
