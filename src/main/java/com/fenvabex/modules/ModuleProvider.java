/*
 * A single shared instance holds the Application, the current Activity and the module list.
 * onApplicationCreate must run first. It fills the list with MainModule, then MoreGameModule, then
 * the manifest's modules, and calls their onApplicationCreate. Every later callback walks the same
 * list in that order. getGameModule returns the first registered module of a class, so other code
 * can reach a module's state.
 */
package com.fenvabex.modules;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;

import com.fenvabex.utils.LogUtils;
import com.fenvabex.utils.MetaDataUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers the modules, forwards the lifecycle to each, and takes the engine's messages.
 * The channel modules are named in the manifest's meta-data FENVABEX_MODULES, a comma-separated
 * list of class names.
 */
public class ModuleProvider {
    private static final String MODULES_KEY = "FENVABEX_MODULES";
    private static final ModuleProvider INSTANCE = new ModuleProvider();

    public Application application;
    /**
     * Replaced on each onActivityCreate, so it refers to the most recently created activity.
     * Modules read it here instead of receiving it as an argument.
     */
    public Activity activity;
    private final List<IModule> modules = new ArrayList<>();

    public static ModuleProvider get() {
        return INSTANCE;
    }

    /**
     * isInstance also matches subclasses, so the first module assignable to moduleClass wins. The
     * result is null when none is registered.
     */
    public <T extends IModule> T getGameModule(Class<T> moduleClass) {
        for (IModule module : modules) {
            if (moduleClass.isInstance(module)) {
                return moduleClass.cast(module);
            }
        }
        return null;
    }

    public void onApplicationCreate(Application app) {
        application = app;
        // Clearing first means a second call rebuilds the list instead of adding duplicates.
        modules.clear();
        modules.add(new MainModule());
        modules.add(new MoreGameModule());
        String moduleNames = MetaDataUtils.getStringValue(MODULES_KEY);
        if (moduleNames != null) {
            // Each name is trimmed, so "a.B, c.D" yields a.B and c.D. A class that is missing or
            // has no no-argument constructor is logged and skipped, and the rest still load. An
            // empty value gives one empty name, which fails and is logged.
            for (String name : moduleNames.split(",")) {
                try {
                    modules.add((IModule) Class.forName(name.trim()).getDeclaredConstructor().newInstance());
                    LogUtils.D("Module created: " + name.trim());
                } catch (ReflectiveOperationException e) {
                    LogUtils.W("Module not created: " + name.trim() + " " + e);
                }
            }
        }
        // Modules get onApplicationCreate only after all are registered, so one module can look up
        // another with getGameModule.
        for (IModule module : modules) {
            module.onApplicationCreate();
        }
    }

    public void onActivityCreate(Activity act) {
        activity = act;
        for (IModule module : modules) {
            module.onActivityCreate();
        }
    }

    public void onActivityResume() {
        for (IModule module : modules) {
            module.onActivityResume();
        }
    }

    public void onActivityPause() {
        for (IModule module : modules) {
            module.onActivityPause();
        }
    }

    public void onActivityDestroy() {
        for (IModule module : modules) {
            module.onActivityDestroy();
        }
    }

    public void onRestart() {
        for (IModule module : modules) {
            module.onRestart();
        }
    }

    public void onTerminate() {
        for (IModule module : modules) {
            module.onTerminate();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        for (IModule module : modules) {
            module.onConfigurationChanged(newConfig);
        }
    }

    public void onNewIntent(Intent intent) {
        for (IModule module : modules) {
            module.onNewIntent(intent);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (IModule module : modules) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (IModule module : modules) {
            module.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * An engine message, handed to every module.
     */
    public void onReceiveCppMessage(int functionId, String params) {
        for (IModule module : modules) {
            module.onReceiveCppMessage(functionId, params);
        }
    }

    /**
     * An engine message that wants a reply: the first module that answers non-null gives it.
     */
    public String onReceiveCppMessageAndReturn(int functionId, String params) {
        // MainModule and MoreGameModule keep the default null, so the manifest's modules answer in
        // the order they are listed.
        for (IModule module : modules) {
            String result = module.onReceiveCppMessageAndReturn(functionId, params);
            if (result != null) {
                return result;
            }
        }
        return null;
    }
}
