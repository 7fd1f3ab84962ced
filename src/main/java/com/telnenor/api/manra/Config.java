package com.telnenor.api.manra;

/**
 * Config log açılıp kapanması gereken yerde işimizi görecek
 */

public class Config {
    /**
     * Logging is on by default. Logs checks this flag before every write.
     */
    private static boolean log = true;

    public static void setLog(boolean log) {
        Config.log = log;
    }

    public static boolean isLog() {
        return log;
    }
}
