package com.google.firebase.remoteconfig;

/**
 * Stand-in for Firebase Remote Config (not served): the app sets its fetch interval but never
 * fetches or activates, so every value stays as never fetched, the empty string.
 */
public class FirebaseRemoteConfig {
    public static final String DEFAULT_VALUE_FOR_STRING = "";
    private static FirebaseRemoteConfig instance;
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    public void setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    public String getString(String key) {
        return DEFAULT_VALUE_FOR_STRING;
    }
}
