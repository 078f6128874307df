/*
 * Attaches the NIM and Umeng plugins to the Flutter registry, each through a registrar keyed by
 * its class name; the NIM plugin is entered through registerWith and the Umeng one through
 * register.
 */
package io.flutter.plugins;

import art.shuoshuo.app.nim.NimPlugin;
import art.shuoshuo.app.umeng.UmengPlugin;
import io.flutter.plugin.common.PluginRegistry;

/**
 * Registers the app's plugins, as Flutter generates this file.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(PluginRegistry registry) {
        NimPlugin.registerWith(registry.registrarFor("art.shuoshuo.app.nim.NimPlugin"));
        UmengPlugin.register(registry.registrarFor("art.shuoshuo.app.umeng.UmengPlugin"));
    }
}
