/*
 * Runs a Telegram client that buffers chat text and saves it to disk, with plugin support. main
 * reads Config.ysc through YrC into the API keys and admin id, creates the TGSaves and plugins
 * folders, and starts each plugin whose version range fits on its own thread. It then moves an old
 * chatsaves folder and builds the TDLib client with console login, routing updates to
 * DefaultHandlers and authorization changes to onUpdateAuthorizationState. chatsv is the shared
 * buffer that putChatsToFiles appends to each chat's Messages.txt on a timer and again on closing.
 * EventManager carries events to plugin listeners; OWNED listeners run in order and can cancel,
 * while the others run on ThreadPool.
 */
package ru.ralvomex.tgauto;

import it.ixterix.ExceptionHandler;
import it.ixterix.Init;
import it.ixterix.client.APIToken;
import it.ixterix.client.AuthenticationSupplier;
import it.ixterix.client.ConsoleInteractiveAuthenticationData;
import it.ixterix.client.SimpleTelegramClient;
import it.ixterix.client.SimpleTelegramClientFactory;
import it.ixterix.client.TDLibSettings;
import it.ixterix.client.TelegramError;
import it.ixterix.jni.TdApi;
import it.ixterix.util.UnsupportedNativeLibraryException;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ForkJoinPool;

import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.jetbrains.annotations.Nullable;

import ru.ralvomex.mvnd.phpfuncs.PHPFuncs;
import ru.ralvomex.mvnd.yrc.YrC;

/**
 * Every field and method here is static; close only logs a message.
 */
public class Main implements AutoCloseable
{
    /*
     * Информация приложения
     */
    static String SaverVersion = "2.0(Beta 2.0_15Sep_23+01)";
    /**
     * Both defaults are overwritten by getPropertiesOnPom when pom.xml is readable. The code is
     * checked against each plugin's minimal and maximal version before the plugin is started.
     */
    static int SaverVersionCode = 2;

    /*
     * TelegramApiPlugins
     */
    static PluginAPI pluginapi;
    /**
     * Created in main before any plugin starts or the client is built, because plugin threads, the
     * error handler and the state handler all publish through it.
     */
    static EventManager eventManager;

    /*
     * TelegramApi Ключи приложения
     */
    static int apiId;
    static String apiHash;
    /**
     * ADMIN_ID and AdminID both come from the userId key; isAdmin compares senders against
     * ADMIN_ID.
     */
    static TdApi.MessageSender ADMIN_ID;
    static long AdminID;

    /**
     * Joined to folder names without a separator, so a value "/data" would give "/dataTGSaves".
     */
    static String saverPath = ""; // Путь сохранения

    /*
     * Настройки
     */
    static YrC yrC;
    /**
     * Assigned first in main, because getPropertiesOnPom logs through it on failure.
     */
    static MyLogger Logger;

    /*
     * TelegramApi Аккаунт
     */
    static TdApi.User UserAcc;

    /*
     * Плагины
     */
    static List<PluginLoader.PluginData> LoadedPlugins = new CopyOnWriteArrayList<>();

    /*
     * Встроенные хандлеры
     */
    private static DefaultHandlers defHandlrs;

    /*
     * TelegramApi Клиент TDLib
     */
    static SimpleTelegramClient client;

    /*
     * Основной код программы
     */
    public static void main(String[] args)
    {
        Logger = new MyLogger("TGSaver");
        Logger.info("Запуск...");

        //Чтение настроечного файла
        yrC = new YrC();
        // Runs before the config and plugin checks, so SaverVersionCode already holds the pom
        // value when plugin version ranges are compared.
        Main.getPropertiesOnPom();
        // A null result takes the else branch, which writes a template and exits. An empty file
        // skips parsing, so the appId check below fails and the program exits with status 1.
        String scr = PHPFuncs.file_get_contents("Config.ysc");
        if(scr != null)
        {
            Logger.info("Загрузка Config.ysc...");
            if(!scr.isEmpty())
            {
                yrC.parse(scr);
            }
            // Each required key that is missing exits with status 1. Values are stored as strings,
            // so a non-numeric appId or userId throws NumberFormatException out of main.
            if(yrC.GLOB.get("appId") == null) {
                Logger.error("Не правильно настроен Config.ysc файл! Пожалуйста следуйте инструкциям!");
                System.exit(1);
            } else apiId = Integer.parseInt((String) yrC.GLOB.get("appId"));
            if(yrC.GLOB.get("appHash") == null) {
                Logger.error("Не правильно настроен Config.ysc файл! Пожалуйста следуйте инструкциям!");
                System.exit(1);
            } else apiHash = (String)yrC.GLOB.get("appHash");
            if(yrC.GLOB.get("userId") == null) {
                Logger.error("Не правильно настроен Config.ysc файл! Пожалуйста следуйте инструкциям!");
                System.exit(1);
            } else ADMIN_ID = new TdApi.MessageSenderUser(Long.parseLong((String)yrC.GLOB.get("userId")));
            // Reached only after the userId check above has passed, so the key is non-null here.
            AdminID = Long.parseLong((String)yrC.GLOB.get("userId"));

        } else {
            // The template's timer value is read as the save interval in seconds once
            // authorization is ready.
            PHPFuncs.file_put_contents("Config.ysc", "appId = \"\"\nappHash = \"\"\ntimer = \"45\"\nuserId = \"\"");
            Logger.error("Отсутствует Config.ysc файл! Пожалуйста следуйте инструкциям!");
            System.exit(1);
        }

        if(!PHPFuncs.is_dir(saverPath + "TGSaves"))
        {
            PHPFuncs.mkdir(saverPath + "TGSaves");
        }
        if(!PHPFuncs.is_dir("plugins"))
        {
            PHPFuncs.mkdir("plugins");
        }

        eventManager = new EventManager();
        defHandlrs = new DefaultHandlers();

        // Any non-empty noplugin value turns plugin loading off.
        if(yrC.GLOB.get("noplugin") == null || yrC.GLOB.get("noplugin").equals(""))
        {
            pluginapi = new PluginAPI();
            List<PluginLoader.Plugin> plugins = PluginLoader.loadPlugins("plugins" + File.separator);
            // A null plugin list returns from main here, so the Telegram client is never built.
            if(plugins == null) return;

            for (PluginLoader.Plugin plugin : plugins) {
                PluginLoader.PluginInfo pi = plugin.pluginInfo();
                // A plugin starts only when minimal ≤ SaverVersionCode ≤ maximal; for example,
                // code 2 with minimal 1 and maximal 1 is rejected by the second branch.
                if(pi.minimalTGSaverVersion > SaverVersionCode) {
                    Logger.error("Плагин " + pi.PluginName + " не был загружен!");
                    Logger.error("Требуется версия PluginsAPI минимум: " + pi.minimalTGSaverVersion + "! Текущая: " + SaverVersionCode + ".");
                } else if(pi.maximalTGSaverVersion < SaverVersionCode) {
                    Logger.error("Плагин " + pi.PluginName + " не был загружен!");
                    Logger.error("Максимально поддерживаемая плагином версия PluginsAPI : " + pi.maximalTGSaverVersion + "! Текущая: " + SaverVersionCode + ".");
                } else
                // Запуск плагина
                {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            System.out.println("123");
                        }
                    }, "Thread1").start();
                    // Each plugin runs on its own thread, named PluginName + "Thread". PluginData
                    // records that thread so stopPlugin can interrupt it.
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try {
                                // Добавление плагина в загруженные
                                LoadedPlugins.add(new PluginLoader.PluginData(plugin, Thread.currentThread()));
                                // Старт плагина
                                plugin.execute(pluginapi);

                                // Published only after execute returns. A cancel returned by an
                                // OWNED listener stops the plugin that just loaded.
                                PluginAPI.Event ev = eventManager.publishEvent(new PluginAPI.Event().create(PluginAPI.Event.ON_PLUGIN_LOADED, plugin));
                                if(ev.onCancelEvent){
                                    stopPlugin(plugin);
                                } else Logger.success("Плагин " + pi.PluginName + " успешно загружен.");
                            } catch (Exception e)
                            {
                                // The plugin is stopped before the error event is published, so
                                // cancelling that event only suppresses the log output.
                                stopPlugin(plugin);
                                PluginAPI.Event ev = eventManager.publishEvent(new PluginAPI.Event().create(PluginAPI.Event.ON_PLUGIN_LOAD_ERROR, plugin));
                                if(ev.onCancelEvent){
                                } else
                                {
                                    Logger.error("Плагин " + pi.PluginName + " не был загружен!");
                                    Logger.error("Произошла ошибка: ");
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, pi.PluginName + "Thread").start();
                }
            }
            // Set once the loop has started every thread, not when those threads finish, so
            // plugins may still be inside execute.
            isPluginsLoaded = true;
            // Queued on the pool so main goes on without waiting for listeners of
            // ON_PLUGINS_LOADED.
            ThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    Main.eventManager.publishEvent(new PluginAPI.Event().create(PluginAPI.Event.ON_PLUGINS_LOADED, null));
                }
            });
        } else
        {
            Logger.info("Плагины отключны.");
        }

        //Преобразование старых файлов Сохранённых чатов в более новую папку
        if(PHPFuncs.is_dir("chatsaves"))
        {
            Logger.info("Обнаружена старая папка cохранённых чатов");
            Logger.info("Переносим ваши чаты...");
            File sourceFolder = new File("chatsaves" + File.separator);
            // TGSaves уже создана выше, поэтому в неё переносится каждая папка чата, а затем удаляется
            // опустевшая старая папка. renameTo при ошибке возвращает false, а не бросает исключение.
            boolean s = true;
            for (File chat : sourceFolder.listFiles()) {
                s &= chat.renameTo(new File(saverPath + "TGSaves" + File.separator + chat.getName()));
            }
            // File.delete removes a directory only when it is empty, so any chat that failed to
            // move also leaves s false.
            s &= sourceFolder.delete();
            if(s) Logger.info("Чаты успешно перенесены.");
            else Logger.error("Возникла неизвестная ошибка! Чаты не были перенесены.");
        }

        Logger.info("Инициализация TelegramApi...");
        //Настройка
        try {
            // A native-library failure is rethrown unchecked and ends main before any client
            // setup.
            Init.init();
        } catch (UnsupportedNativeLibraryException e) {
            throw new RuntimeException(e);
        }

        APIToken apiToken = new APIToken(apiId, apiHash);
        TDLibSettings settings = TDLibSettings.create(apiToken);
        settings.setApplicationVersion(SaverVersion);
        settings.setSystemLanguageCode("RU");

        // Session data and downloads go under saverPath + "TGSaverSystem", in its data and
        // downloads subfolders.
        Path sessionPath = Paths.get(saverPath + "TGSaverSystem");
        settings.setDatabaseDirectoryPath(sessionPath.resolve("data"));
        settings.setDownloadedFilesDirectoryPath(sessionPath.resolve("downloads"));

        // DeviceModel and SystemVersion are optional and override the TDLib settings only when
        // present.
        if(!(yrC.GLOB.get("DeviceModel") == null)) {
            settings.setDeviceModel((String) yrC.GLOB.get("DeviceModel"));
        }
        if(!(yrC.GLOB.get("SystemVersion") == null)) {
            settings.setSystemVersion((String) yrC.GLOB.get("SystemVersion"));
        }

        Logger.info("Авторизация...");

        // Вход в tg аккаунт
        ConsoleInteractiveAuthenticationData authenticationData = AuthenticationSupplier.consoleLogin();

        // Строитель клиента
        client = new SimpleTelegramClientFactory().builder(settings).build(authenticationData);

        //Обработчик исключений клиента TelegramAPI
        client.addDefaultExceptionHandler(new ExceptionHandler() {
            @Override
            public void onException(Throwable throwable) {
                // Exact class comparison, so a subclass of TelegramError takes the generic branch
                // below.
                if(throwable.getClass() == TelegramError.class)
                {
                    String message = ((TelegramError) throwable).getError().message;
                    // Only an invalid phone number ends the process, with status 2, unless an
                    // OWNED listener cancels the event. Other Telegram errors are logged and the
                    // client keeps running.
                    if(message.equals("PHONE_NUMBER_INVALID")){
                        PluginAPI.Event pe = eventManager.publishEvent(new PluginAPI.Event().create(PluginAPI.Event.ON_TELEGRAMERROR_PHONENUMBER, throwable));
                        if(pe.onCancelEvent) return;
                        Logger.error("Ошибка! Неверный номер телефона!");
                        System.exit(2);
                    } else
                    {
                        PluginAPI.Event pe = eventManager.publishEvent(new PluginAPI.Event().create(PluginAPI.Event.ON_TELEGRAMERROR_OTHER, throwable));
                        if(pe.onCancelEvent) return;
                        Logger.error("Неизвестная ошибка:" + message + " Отладочная информация:");
                        Logger.error(throwable.toString());
                    }
                } else
                {
                    PluginAPI.Event pe = eventManager.publishEvent(new PluginAPI.Event().create(PluginAPI.Event.ON_ERROR_OTHER, throwable));
                    if(pe.onCancelEvent) return;
                    Logger.error("Неизвестная тип ошибки! Отладочная информация:");
                    Logger.error(throwable.toString());
                }
            }
        });

        // The authorization-state handler starts the save timer, flushes on closing and exits on
        // closed; the other four forward to DefaultHandlers.
        client.addUpdateHandler(TdApi.UpdateAuthorizationState.class, Main::onUpdateAuthorizationState);
        client.addUpdateHandler(TdApi.UpdateNewMessage.class, Main::onUpdateNewMessage);
        client.addUpdateHandler(TdApi.UpdateMessageContent.class, Main::onUpdateMessageContent);
        client.addUpdateHandler(TdApi.UpdateFile.class, Main::onUpdateFile);
        client.addUpdateHandler(TdApi.UpdateChatTitle.class, Main::onUpdateChatTitle);
    }

    /*
     * Менеджер событий, из-под которого выполняются плагины и встроенные хандлеры (для удобства)
     */
    public static class EventManager {
        /**
         * A copy-on-write list, so each loop in publishEvent walks a snapshot. Listeners added or
         * removed while an event is being published, including the removal in workingEvent, do not
         * disturb that loop.
         */
        private final List<PluginAPI.EventListener> listeners = new CopyOnWriteArrayList<>();

        public void registerListener(PluginAPI.EventListener listener, PluginLoader.Plugin pl) {
            listeners.add(listener);
        }

        public void unregisterListener(PluginAPI.EventListener listener) {
            listeners.remove(listener);
        }

        /**
         * A listener receives the event when its type matches or it listens to ALL_EVENTS. If
         * onEvent throws, the error is logged, the listener is removed, and the original event is
         * returned.
         */
        private PluginAPI.Event workingEvent(PluginAPI.Event event, PluginAPI.EventListener listener){
            if(listener.returnEventType() == event.EventType || listener.returnEventType() == PluginAPI.Event.ALL_EVENTS){
                try
                {
                    return listener.onEvent(event);
                } catch (Exception e)
                {
                    Logger.error("[" + listener.returnThreadName() + "] При обработке слушателя произошла ошибка:");
                    e.printStackTrace();
                    listeners.remove(listener);
                }
            }
            return event;
        }

        /**
         * OWNED listeners run in list order on the caller's thread, and the first one that returns
         * a cancelled event ends the loop. Other listeners are queued on ThreadPool with the same
         * event, and their results are ignored. Each OWNED listener gets the original object, not
         * the previous listener's result. Example: with [A OWNED, B async, C OWNED that cancels,
         * D], A runs, B is queued, C's event is returned and D never sees it.
         */
        public PluginAPI.Event publishEvent(PluginAPI.Event event) {
            try
            {
                for (PluginAPI.EventListener listener : listeners) {
                    if(listener.returnPriorityType() == PluginAPI.Priorities.OWNED)
                    {
                        PluginAPI.Event e = workingEvent(event, listener);
                        if(e.onCancelEvent) return e;
                    } else {
                        ThreadPool.execute(new Runnable() {
                            @Override
                            public void run() {
                                workingEvent(event, listener);
                            }
                        });
                    }

                }
                return event;
            } catch (ConcurrentModificationException e){
                return event;
            }
        }
    }

    // Пул потоков
    protected static ForkJoinPool ThreadPool = new ForkJoinPool();

    // Загрузчик плагинов загружен
    static boolean isPluginsLoaded = false;

    /*
     * Останавливает плагин
     */
    static void stopPlugin(PluginLoader.Plugin p)
    {
        // PluginData is found by identity. The plugin must already be in LoadedPlugins; the assert
        // only checks this when assertions are enabled.
        PluginLoader.PluginData pd = Main.getPluginData(p);
        assert pd != null;
        // interrupt only sets the thread's flag, so the plugin stops only if its own code reacts
        // to it.
        pd.pluginThread.interrupt();
        try
        {
            // A ConcurrentModificationException from this loop is swallowed, so unregistration may
            // stop partway while the plugin is still logged as stopped and removed.
            for (PluginAPI.EventListener ev : pd.Listeners) {
                pluginapi.unregisterEvent(p, ev);
            }
        } catch (ConcurrentModificationException e){}
        Logger.info("Плагин \"" + p.pluginInfo().PluginName + "\" - Остановлен.");
        LoadedPlugins.remove(pd);
    }

    /*
     * Событие TelegramClient события загрузки файла (Необходимо переправить на встроенный обработчик.)
     */
    public static void onUpdateFile(TdApi.UpdateFile api)
    {
        // defHandlrs is created in main before the client exists, so it is non-null when updates
        // arrive.
        defHandlrs.onUpdateFile(api);
    }

    /*
     * Закрытие сессии
     */
    @Override
    public void close() {
        Logger.error("Закрыта сессия");
    }

    /*
     * Возвращает PluginData класс по PluginLoader.Plugin классу.
     */
    @Nullable
    public static PluginLoader.PluginData getPluginData(PluginLoader.Plugin pl)
    {
        // Matches by reference and returns the first hit. It returns null for a plugin whose
        // thread has not yet added its PluginData.
        for (PluginLoader.PluginData cpd : LoadedPlugins)
        {
            if(cpd.plugin == pl)
            {
                return cpd;
            }
        }
        return null;
    }

    /*
     * Получение версии приложения и её кода из pom.xml
     */
    public static void getPropertiesOnPom() {
        // pom.xml is read from the working directory. Any failure is logged and keeps the earlier
        // values. If program.version is missing, SaverVersion becomes null. If only
        // program.version.code is missing, parseInt throws after the version string has already
        // been updated, so the code stays 2.
        try (FileReader pom = new FileReader("pom.xml")) {
            MavenXpp3Reader reader = new MavenXpp3Reader();
            Model model = reader.read(pom);
            SaverVersion = model.getProperties().getProperty("program.version");
            SaverVersionCode = Integer.parseInt(model.getProperties().getProperty("program.version.code"));
        } catch (Exception e)
        {
            Logger.error("Произошла неизвестная ошибка, код: 'GETPPROP', подробнее:");
            e.printStackTrace();
        }
    }

    /*
     *  Контроль вызова сохранения
     */
    public static Timer SaverTimer = new Timer("SaverTaskTimer");
    /**
     * Schedules putChatsToFiles to run at once, then every sec seconds; for example, 45 gives a
     * period of 45000 ms. The product is a long, so it cannot overflow. A value of 0 or less makes
     * Timer.schedule throw IllegalArgumentException. Each call adds another task to the same timer
     * thread.
     */
    public static void timerToSave(int sec)
    {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                putChatsToFiles();
            }
        };
        SaverTimer.schedule(task, 0L, 1000L * sec);
    }


    /*
     * Генерация имени чата
     */
    public static String ParseChatName(String txt, long id)
    {
        // Characters that are not allowed in file names become spaces, and the result is trimmed.
        // The backslash's "[?]" then loses its "?" to the later replace, so "a\b" becomes "a[ ]b".
        // A title such as "..." trims to empty and falls back to the numeric id.
        String chatName = txt.replace("\\", "[?]").replace("/", " ")
                .replace(".", " ").replace(":", " ").replace("*", " ")
                .replace("?", " ").replace("\"", " ").replace("<", " ").replace(">", " ")
                .replace("|", " ").trim();
        if(chatName.isEmpty()) chatName = String.valueOf(id);
        // If a folder of this name already records a different chat id, the numeric id is used
        // instead; for example, "News" stored with id 5 and a new chat 7 yields "7". This keeps
        // two chats with the same title out of one folder.
        String savedChatId = PHPFuncs.file_get_contents(saverPath + "TGSaves" + File.separator + chatName + File.separator + "SAVERSYSTEM_chatid.txt");
        if(savedChatId != null){ if(!(Long.parseLong(savedChatId.trim()) == id)){ chatName = String.valueOf(id); } }
        String finalChatName = chatName;
        // The folder and metadata are written asynchronously, so the name can be returned before
        // the folder exists. putChatsToFiles creates the folder itself if it is missing.
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                if(!PHPFuncs.is_dir(saverPath + "TGSaves" + File.separator + finalChatName)) PHPFuncs.mkdir(saverPath + "TGSaves" + File.separator + finalChatName);
                // The title file is written only when it is absent, so it keeps the first title
                // seen for that folder.
                if((PHPFuncs.file_get_contents(saverPath + "TGSaves" + File.separator + finalChatName + File.separator + "SAVERSYSTEM_title.txt")) == null)
                    PHPFuncs.file_put_contents(saverPath + "TGSaves" + File.separator + finalChatName + File.separator + "SAVERSYSTEM_title.txt", txt);
                if(savedChatId == null) PHPFuncs.file_put_contents(saverPath + "TGSaves" + File.separator + finalChatName + File.separator + "SAVERSYSTEM_chatid.txt", String.valueOf(id));
            }
        });
        return chatName;
    }

    public static long posMMS = 0L;

    /*
     * Хранилище сообщений
     */
    public static HashMap<String, String> chatsv = new HashMap<>();



    /*
     * Состояние приложения
     */
    public static int State;

    /*
     * Событие TelegramClient (Необходимо переправить на встроенный обработчик.)
     */
    public static void onUpdateNewMessage(TdApi.UpdateNewMessage update) {
        defHandlrs.onNewMessage(update, false);
    }

    /*
     * Событие TelegramClient (Необходимо переправить на встроенный обработчик.)
     */
    public static void onUpdateMessageContent(TdApi.UpdateMessageContent update) {
        defHandlrs.onUpdMessageContent(update);
    }

    /*
     * Событие TelegramClient (Необходимо переправить на встроенный обработчик.)
     */
    public static void onUpdateChatTitle(TdApi.UpdateChatTitle update) {
       defHandlrs.onUpdateChatTitle(update);
    }

    /*
     * Преобразует кусок текста в формат, понимаемый TelegramClient, выделив его жирным стилем
     */
    public static TdApi.FormattedText sendBoldMsg(String txt)
    {
        // The bold entity covers offset 0 to txt.length(), and String.length counts UTF-16 units,
        // as TDLib entity offsets do.
        return new TdApi.FormattedText(
                txt, new TdApi.TextEntity[]{
            new TdApi.TextEntity(0, txt.length(), new TdApi.TextEntityTypeBold())});
    }

    /*
     * Метод сохранения чатов из Буфера сообщений
     */
    public static void putChatsToFiles()
    {
        Logger.info("Сохранение чатов...");
        // The returned event is ignored, so listeners cannot cancel a save.
        eventManager.publishEvent(new PluginAPI.Event().create(PluginAPI.Event.ON_CHAT_SAVE, null));
        int chats = 0;
        try {
            for (Map.Entry<String, String> item : chatsv.entrySet()) {
                // Null or empty entries are skipped. Those are entries already flushed or with
                // nothing new.
                if(!(item.getValue() == null || item.getValue().isEmpty()))
                {
                    if (!PHPFuncs.is_dir(saverPath + "TGSaves" + File.separator + item.getKey()))
                        PHPFuncs.mkdir(saverPath + "TGSaves" + File.separator + item.getKey());
                    String savedMessages = PHPFuncs.file_get_contents(saverPath + "TGSaves" + File.separator + item.getKey() + File.separator + "Messages.txt");
                    // A new Messages.txt starts with a header naming the app version. An existing
                    // file is read whole and rewritten with the buffer appended after a newline.
                    if (savedMessages == null) {
                        PHPFuncs.file_put_contents(saverPath + "TGSaves" + File.separator + item.getKey() + File.separator + "Messages.txt", "TGSaves [" + SaverVersion + "]\n" + item.getValue());
                    } else {
                        PHPFuncs.file_put_contents(saverPath + "TGSaves" + File.separator + item.getKey() + File.separator + "Messages.txt", savedMessages + "\n" + item.getValue());
                    }
                    // Setting the value to null instead of removing the key is not a structural
                    // change to the HashMap, so iteration over entrySet continues safely. The key
                    // stays in the map for later rounds.
                    chatsv.put(item.getKey(), null);
                    chats++;
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        eventManager.publishEvent(new PluginAPI.Event().create(PluginAPI.Event.ON_CHAT_SAVED, chats));
        Logger.info("Сохранено " + chats + " чат(а/ов).");
    }

    /*
     * Событие TelegramClient (Необходимо переправить на встроенный обработчик.)
     */
    private static void onUpdateAuthorizationState(TdApi.UpdateAuthorizationState update)
    {
        // Renames whichever client thread delivers this update.
        Thread.currentThread().setName("TGSaverThread");
        TdApi.AuthorizationState authorizationState = update.authorizationState;
        if (authorizationState instanceof TdApi.AuthorizationStateReady) {
            // Авторизация пройдена

            eventManager.publishEvent(new PluginAPI.Event().create(PluginAPI.Event.ACTIVE_STATE, update));

            State = 1;
            Logger.success("TGSaver '" + SaverVersion + "' активен!");
            try
            {
                // A missing or non-numeric timer value throws inside the try, only prints a trace,
                // and leaves no periodic saving. Each ready update schedules another task.
                timerToSave(Integer.parseInt((String)yrC.GLOB.get("timer")));
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            // GetMe is asynchronous, so UserAcc stays null until the callback runs.
            client.send(new TdApi.GetMe(), me -> {
                UserAcc = me.get();
            });
            Logger.info("Внимание! Это пока-что бета версия! Об всех ошибках сообщайте пожалуйста разработчику на гитхабе: https://code.example/saver-dev/saver");
        } else if (authorizationState instanceof TdApi.AuthorizationStateClosing) {

            // The buffer is flushed while closing, before the Closed state exits the process.
            eventManager.publishEvent(new PluginAPI.Event().create(PluginAPI.Event.CLOSING_STATE, update));

            State = 2;
            Logger.info("Сохранение данных...");
            putChatsToFiles();
        } else if (authorizationState instanceof TdApi.AuthorizationStateClosed) {

            eventManager.publishEvent(new PluginAPI.Event().create(PluginAPI.Event.CLOSED_STATE, update));

            State = 3;
            Logger.info("Завершение работы...");
            // Cancelling the timer stops future saves; the process then exits with status 1.
            SaverTimer.cancel();
            System.exit(1);
        } else if (authorizationState instanceof TdApi.AuthorizationStateLoggingOut) {

            eventManager.publishEvent(new PluginAPI.Event().create(PluginAPI.Event.UNLOGGED_STATE, update));

            // State codes are 1 for ready, 2 for closing, 3 for closed and 4 for logging out.
            State = 4;
        }
    }

    public static boolean isAdmin(TdApi.MessageSender sender)
    {
        // Uses TdApi's equals against the MessageSenderUser built from userId.
        return sender.equals(ADMIN_ID);
    }
}
