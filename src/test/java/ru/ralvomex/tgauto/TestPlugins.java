/*
 * MainTest loads these by name from plugin jars, and each covers one loader path. Watcher runs and
 * watches events. Fails throws from execute after registering listeners. Future asks for a newer
 * plugin API and must never run.
 */
package ru.ralvomex.tgauto;

/*
 * Плагины для тестов: jar в plugins/ несёт только Config.ysc, класс берётся с пути классов теста.
 */
public class TestPlugins {
    // Пишет в лог каждое событие и даёт команды /echo и /fail
    public static class Watcher implements PluginLoader.Plugin {
        public Watcher() {
            // Слушатели ставятся до запуска потоков плагинов: событие 62 может прийти раньше execute.
            // Первый падает на событии 21, и оно всё равно должно дойти до остальных
            Main.eventManager.registerListener(new PluginAPI.EventListener() {
                public int returnPriorityType() {
                    return PluginAPI.Priorities.OWNED;
                }

                public PluginAPI.Event onEvent(PluginAPI.Event event) {
                    if (event.EventType == PluginAPI.Event.ACTIVE_STATE) throw new IllegalStateException("сбой слушателя");
                    return event;
                }
            }, this);
            Main.eventManager.registerListener(event -> {
                Main.Logger.info("событие " + event.EventType);
                return event;
            }, this);
        }

        public void execute(PluginAPI api) {
            api.StartupAfterEvent(this, PluginAPI.Event.ACTIVE_STATE);
            api.addCommandHandler("/echo", new PluginAPI.Command() {
                public void onCommand(PluginAPI.CommandData cd) {
                    // Arguments arrive split on spaces, so "/echo a b" logs "echo a,b в Team", the
                    // line MainTest looks for.
                    api.getLogger().info("echo " + String.join(",", cd.args) + " в " + cd.ChatName);
                }

                public boolean onError(Exception e) {
                    return false;
                }
            });
            // This is registered without the slash, while MainTest sends "/fail" and expects the
            // thrown message in the log.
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
        // Оба слушателя должны сняться при остановке плагина
        public void execute(PluginAPI api) {
            for (int i = 0; i < 2; i++) {
                api.registerEventHandler(this, event -> {
                    if (event.EventType == PluginAPI.Event.CLOSING_STATE) api.getLogger().info("Fails слушает");
                    return event;
                });
            }
            // Throwing after both registrations leaves the loader two listeners to remove;
            // MainTest checks that "Fails слушает" never appears at closing.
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
            // 3 is above the current version 2 that the loader reports, so Future is refused and
            // execute never runs.
            info.minimalTGSaverVersion = 3;
            return info;
        }
    }
}
