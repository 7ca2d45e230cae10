// Stand-in for the host SDK's com.mirorix.sj.plugin.PluginFactory (the host SDK is not served):
// creates a plug-in by type with its (Activity) constructor, given the game activity
// (SJSDK.getContext()). Type 1 is the user plug-in, type 2 the pay plug-in; the class of each is
// read from the system property sjsdk.plugin.<type> (the real host reads its plug-in config),
// by default com.sj.sdk.ElsaViaUser and com.sj.sdk.ElsaViaPay. An empty setting, an unknown type or
// a class that cannot be created gives null.
package com.mirorix.sj.plugin;

import android.app.Activity;
import android.text.TextUtils;

import com.mirorix.sj.log.Log;
import com.mirorix.sj.platform.SJSDK;

public class PluginFactory {

    public static final int TYPE_USER = 1;
    public static final int TYPE_PAY = 2;
    public static final String PLUGIN_PROPERTY_PREFIX = "sjsdk.plugin.";

    private static PluginFactory instance;

    public static synchronized PluginFactory getInstance() {
        if (instance == null) {
            instance = new PluginFactory();
        }
        return instance;
    }

    public Object initPlugin(int type) {
        String className = System.getProperty(PLUGIN_PROPERTY_PREFIX + type, defaultClassName(type));
        if (TextUtils.isEmpty(className)) {
            Log.e("SJSDK", "no plugin of type " + type);
            return null;
        }
        try {
            Class<?> pluginClass = Class.forName(className);
            return pluginClass.getConstructor(Activity.class).newInstance(SJSDK.getInstance().getContext());
        } catch (Exception e) {
            Log.e("SJSDK", "plugin " + className + " of type " + type + " cannot be created: " + e);
            return null;
        }
    }

    private static String defaultClassName(int type) {
        switch (type) {
            case TYPE_USER:
                return "com.sj.sdk.ElsaViaUser";
            case TYPE_PAY:
                return "com.sj.sdk.ElsaViaPay";
            default:
                return null;
        }
    }
}
