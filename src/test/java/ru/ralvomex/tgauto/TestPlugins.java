package ru.ralvomex.tgauto;

/*
 * Плагины для тестов: jar в plugins/ несёт только Config.ysc, класс берётся с пути классов теста.
 */
public class TestPlugins {
    // Пишет в лог каждое событие и даёт команды /echo и /fail
    public static class Watcher implements PluginLoader.Plugin {
        public Watcher() {
            // Слушатель ставится до запуска потоков плагинов: событие 62 может прийти раньше execute
            Main.eventManager.registerListener(event -> {
                Main.Logger.info("событие " + event.EventType);
                return event;
            }, this);
        }

        public void execute(PluginAPI api) {
            api.StartupAfterEvent(this, PluginAPI.Event.ACTIVE_STATE);
            api.addCommandHandler("/echo", new PluginAPI.Command() {
                public void onCommand(PluginAPI.CommandData cd) {
                    api.getLogger().info("echo " + String.join(",", cd.args) + " в " + cd.ChatName);
                }

                public boolean onError(Exception e) {
                    return false;
                }
            });
            api.addCommandHandler("fail", new PluginAPI.Command() {
                public void onCommand(PluginAPI.CommandData cd) {
                    throw new IllegalStateException("сбой команды");
                }

                public boolean onError(Exception e) {
                    return false;
                }
            });
        }

        public PluginLoader.PluginInfo pluginInfo() {
            return new PluginLoader.PluginInfo("Watcher", "", 1, "1");
        }
    }

    public static class Fails implements PluginLoader.Plugin {
        public void execute(PluginAPI api) {
            throw new IllegalStateException("сбой плагина");
        }

        public PluginLoader.PluginInfo pluginInfo() {
            return new PluginLoader.PluginInfo("Fails", "", 1, "1");
        }
    }

    public static class Future implements PluginLoader.Plugin {
        public void execute(PluginAPI api) {
            api.getLogger().info("Future запущен");
        }

        public PluginLoader.PluginInfo pluginInfo() {
            PluginLoader.PluginInfo info = new PluginLoader.PluginInfo("Future", "", 1, "1");
            info.minimalTGSaverVersion = 3;
            return info;
        }
    }
}
