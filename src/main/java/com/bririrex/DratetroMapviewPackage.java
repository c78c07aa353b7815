/*
 * Gives React Native one module and one view manager, both backed by a single MapviewManager held
 * in a static field. The manager is created on the first createNativeModules call and reused after
 * that. createViewManagers reads that field, so it relies on createNativeModules having run first.
 */
package com.bririrex;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DratetroMapviewPackage implements ReactPackage {

    private static MapviewManager embed2DMapviewManager;

    @Override
    public @NotNull List<NativeModule> createNativeModules(@NotNull ReactApplicationContext context) {
        // Later contexts reuse the manager built with the first context, but each call makes a new
        // module.
        if (embed2DMapviewManager == null) embed2DMapviewManager = new MapviewManager(context);
        return Collections.singletonList(new DratetroMapviewModule(context, embed2DMapviewManager));
    }

    @Override
    public @NotNull List<ViewManager> createViewManagers(@NotNull ReactApplicationContext context) {
        return Collections.singletonList(embed2DMapviewManager);
    }
}
