package com.telrenix.survey.modules;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.telrenix.survey.alert.AlertModule;
import com.telrenix.survey.alert.ConfirmModule;
import com.telrenix.survey.bugly.RNBuglyModule;
import com.telrenix.survey.getui.NotificationModule;
import com.telrenix.survey.nim.avchat.AVChatModule;
import com.telrenix.survey.oss.OssModule;
import com.telrenix.survey.settings.BatterySettingsModule;
import com.telrenix.survey.yingda.YingDaModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Registers the app's native modules with React Native. Each module is built with the same React
 * context, and a module only reaches JavaScript if it is added here. This package exposes no
 * custom views, so createViewManagers returns an empty list.
 */
public class GuguModulePackage implements ReactPackage {

    @Override
    public @Nonnull
    List<NativeModule> createNativeModules(@Nonnull ReactApplicationContext reactContext) {

        List<NativeModule> modules = new ArrayList<>();

        modules.add(new BatterySettingsModule(reactContext));
        modules.add(new ConfirmModule(reactContext));
        modules.add(new AlertModule(reactContext));
        modules.add(new YingDaModule(reactContext));
        modules.add(new OssModule(reactContext));
        modules.add(new AVChatModule(reactContext));
        modules.add(new NotificationModule(reactContext));
        modules.add(new RNBuglyModule(reactContext));

        return modules;
    }

    @Override
    public @Nonnull
    List<ViewManager> createViewManagers(@Nonnull ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
