/*
 * Holds process-wide state that is reached through the static instance. onCreate stores itself,
 * installs OwnServer's URL handler and reads the night-mode flag from the "AppGlobalSettingsPrefs"
 * preferences. Every other value is a plain in-memory field with a getter and setter, so it starts
 * as false or empty on each launch and is lost with the process. The version name and code are
 * looked up from the package manager on each call.
 */
package ru.dralelor.vkt4;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.content.pm.PackageInfoCompat;

/**
 * The application: the night-mode choice (saved by ListSettings), the flags that tell screens to
 * restart with a new theme, the user data of the navigation drawer (set by MenuActivity) and the
 * app's version.
 */
public class MyApplication extends Application {
    /**
     * Null until onCreate runs. Android creates the Application before any activity, so activities
     * can read it.
     */
    public static MyApplication instance;

    private boolean nightModeEnabled;
    private boolean themeChangedShouldRestartList;
    private boolean themeChangedShouldRestartCamps;
    private boolean themeChangedShouldRestartProfile;
    /**
     * These start as empty strings, not null, so readers can compare or display them before any
     * setter runs.
     */
    private String userListCampsAgent = "";
    private String userNavFirstName = "";
    private String userNavAvatarUrl = "";

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // URL.setURLStreamHandlerFactory can be set only once per process, and install swallows
        // the Error that a second call raises.
        OwnServer.install();
        // Only the startup value is read here. setNightModeEnabled changes the field but writes
        // nothing back to the preferences.
        nightModeEnabled = getSharedPreferences("AppGlobalSettingsPrefs", MODE_PRIVATE).getBoolean("nightMode", false);
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public boolean isNightModeEnabled() {
        return nightModeEnabled;
    }

    public void setNightModeEnabled(boolean nightModeEnabled) {
        this.nightModeEnabled = nightModeEnabled;
    }

    public boolean isThemeChangedShouldRestartList() {
        return themeChangedShouldRestartList;
    }

    public void setThemeChangedShouldRestartList(boolean restart) {
        themeChangedShouldRestartList = restart;
    }

    public boolean isThemeChangedShouldRestartCamps() {
        return themeChangedShouldRestartCamps;
    }

    public void setThemeChangedShouldRestartCamps(boolean restart) {
        themeChangedShouldRestartCamps = restart;
    }

    public boolean isThemeChangedShouldRestartProfile() {
        return themeChangedShouldRestartProfile;
    }

    public void setThemeChangedShouldRestartProfile(boolean restart) {
        themeChangedShouldRestartProfile = restart;
    }

    public String getUserListCampsAgent() {
        return userListCampsAgent;
    }

    public void setUserListCampsAgent(String agent) {
        userListCampsAgent = agent;
    }

    public String getUserNavFirstName() {
        return userNavFirstName;
    }

    public void setUserNavFirstName(String firstName) {
        userNavFirstName = firstName;
    }

    public String getUserNavAvatarUrl() {
        return userNavAvatarUrl;
    }

    public void setUserNavAvatarUrl(String avatarUrl) {
        userNavAvatarUrl = avatarUrl;
    }

    public String getVersionName() {
        PackageInfo info = packageInfo();
        // Returns "" when the package lookup fails.
        return info == null ? "" : info.versionName;
    }

    public long getVersionCode() {
        PackageInfo info = packageInfo();
        // -1 marks a failed lookup. PackageInfoCompat returns the full long version code, so
        // values above Integer.MAX_VALUE are kept.
        return info == null ? -1 : PackageInfoCompat.getLongVersionCode(info);
    }

    /**
     * The checked NameNotFoundException becomes null, and each caller maps that to its own
     * fallback.
     */
    private PackageInfo packageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
