/*
 * Holds the server base address and the SharedPreferences file name shared by the app.
 */
package com.talrolix.classes;

public class Constants {
    public static final String BASE_URL = "http://media-host.example/talroLix/";
    public static final String PREFS_NAME = "talroLixPref";
}
