/*
 * Loads plugins from a directory. Each entry gets its own URLClassLoader, its Config.ysc is
 * parsed, and if the config names a class, that class is created through its no-argument
 * constructor and cast to Plugin. Loaders without a config are closed, while loaders of created
 * plugins stay open. A missing directory yields an empty list, but any exception while loading
 * aborts the whole scan and returns null. PluginData ties a loaded plugin to its thread and its
 * event listeners.
 */
package ru.ralvomex.tgauto;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.ralvomex.mvnd.yrc.YrC;

public class PluginLoader {
    public static List<Plugin> loadPlugins(String pluginsDirectory) {
        try {
            List<Plugin> plugins = new ArrayList<>();

            File directory = new File(pluginsDirectory);
            File[] files = directory.listFiles();

            // listFiles returns null when the path does not exist or is not a directory.
            if (files == null) {
                return plugins;
            }

            for (File file : files) {
                // The entry's URL is the only classpath of its loader, so each plugin has a
                // separate class space that can still see the application's classes through the
                // parent loader.
                URLClassLoader classLoader = new URLClassLoader(new URL[]{file.toURI().toURL()});
                PluginInfo pluginInfo = getClassByConfig(classLoader);
                if(pluginInfo != null)
                {
                    Class<?> pluginClass = classLoader.loadClass(pluginInfo.pluginMainClass);
                    // Requires a public no-argument constructor; a class that does not implement
                    // Plugin throws ClassCastException here, which ends the whole scan.
                    Plugin plugin = (Plugin) pluginClass.getDeclaredConstructor().newInstance();
                    plugins.add(plugin);
                }
                else classLoader.close();
            }

            return plugins;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public interface Plugin{
        void execute(PluginAPI api);
        PluginInfo pluginInfo();
        default int minimalTGSaverVersion(){ return 1; }
        default int maximalTGSaverVersion(){ return 9999; }
    }

    public static class PluginInfo{
        public String PluginName = null;
        public String PluginDescriprion = "";
        public String pluginMainClass = "";
        public int PluginCodeVersion = -1;
        public String PluginVersion = null;

        public int minimalTGSaverVersion = 1;
        public int maximalTGSaverVersion = 9999;

        /**
         * A config only supplies the main class; the name and versions keep their defaults, so
         * PluginName stays null here.
         */
        public PluginInfo(String className){
            pluginMainClass = className;
        }

        public PluginInfo(String PluginName, String Description, int PluginVersionCode, String PluginVersion)
        {
            this.PluginName = PluginName;
            this.PluginDescriprion = Description;
            this.PluginCodeVersion = PluginVersionCode;
            this.PluginVersion = PluginVersion;
        }
    }

    public static class PluginData{
        public Thread pluginThread;
        public Plugin plugin;
        /**
         * A copy-on-write list lets listeners be added or removed while another thread iterates it
         * without ConcurrentModificationException.
         */
        public List<PluginAPI.EventListener> Listeners = new CopyOnWriteArrayList<>();

        public PluginData(Plugin pl, Thread th)
        {
            pluginThread = th;
            plugin = pl;
        }
    }

    public static PluginInfo getClassByConfig(URLClassLoader cl)
    {
        try {
            InputStream inputStream = cl.getResourceAsStream("Config.ysc");

            if(inputStream == null) return null;

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = "";
            String rl;

            while ((rl = reader.readLine()) != null) {
                // Lines are joined with no separator, so "a=1" and "b=2" become "a=1b=2" before
                // parsing.
                line = line + rl;
            }
            reader.close();
            inputStream.close();

            YrC yr = new YrC();
            yr.parse(line);
            // Only a non-null "class" entry in the parsed global section produces a PluginInfo;
            // its value must be a String.
            if(yr.GLOB.get("class") != null) {
                return new PluginInfo((String) yr.GLOB.get("class"));
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }
}
