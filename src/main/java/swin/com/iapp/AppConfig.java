/*
 * Global mutable settings held in static fields, visible to all code in the process.
 */
package swin.com.iapp;

/**
 * App-wide settings. The token is the signed-in session: it starts empty and only a sign-in sets
 * it; BaseActivity closes every screen while it is empty.
 */
public class AppConfig {

    /**
     * A static field, so each new process starts signed out until a sign-in sets it again.
     */
    public static String token = "";

    /** Sent as versionCode with every request; the same as the manifest's versionCode. */
    public static int versionCode = 1;

    /** AES key of the encrypted "key" request field and of encrypted reply data. */
    public static String cryptoKey = "qbvoice2019key16";
}
