package com.tapfortap.sdk;

import android.content.Context;

/**
 * This abstract class is used to create plugins for the SDK. AdProviders and Plugins can be
 * registered at initialization time using TapForTap.initialize.
 */
public abstract class Plugin {
    /**
     * Retrieves the name of the plugin. The TapForTapAdProvider returns "tapfortap".
     *
     * @return the plugin name.
     */
    public abstract String getPluginName();

    /**
     * Retrieves the version of the plugin.
     */
    public abstract String getVersion();

    /**
     * Initialize is called within the TapForTap initialize method by passing in the Context that was
     * added.
     *
     * @param context the context passed to TapForTap.initialize.
     */
    public abstract void initialize(Context context);
}
