package it.ixterix.client;

import it.ixterix.ExceptionHandler;
import it.ixterix.jni.TdApi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/*
 * Заменитель (stand-in) клиента Telegram: нативной библиотеки и соединения нет. Он сам играет
 * сторону сервиса для одного аккаунта: каждая строка стандартного ввода - одно событие сервиса
 * (строки описаны в README). Обновления, ответы и команды доставляются по порядку в одном потоке.
 */
public final class SimpleTelegramClient {
    public interface GenericUpdateHandler<T extends TdApi.Update> {
        void onUpdate(T update);
    }

    public interface GenericResultHandler<R extends TdApi.Object> {
        void onResult(Result<R> result);
    }

    private static final Pattern PHONE_NUMBER = Pattern.compile("\\+?\\d{5,15}");

    private final ExecutorService events = Executors.newSingleThreadExecutor();
    private final List<ExceptionHandler> exceptionHandlers = new CopyOnWriteArrayList<>();
    private final List<Consumer<TdApi.Update>> updateHandlers = new CopyOnWriteArrayList<>();
    private final Map<String, List<CommandHandler>> commandHandlers = new ConcurrentHashMap<>();
    private final Map<Long, TdApi.User> users = new ConcurrentHashMap<>();
    private final Map<Long, TdApi.Chat> chats = new ConcurrentHashMap<>();
    private final Map<Long, TdApi.Message> messages = new ConcurrentHashMap<>();
    private final Map<Integer, Path> files = new ConcurrentHashMap<>();
    private final BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    private final Path downloads;
    private long myUserId;

    SimpleTelegramClient(TDLibSettings settings, ConsoleInteractiveAuthenticationData authenticationData) {
        downloads = settings.getDownloadedFilesDirectoryPath();
        Thread builder = Thread.currentThread();
        new Thread(() -> run(builder, authenticationData), "TelegramService").start();
    }

    public void addDefaultExceptionHandler(ExceptionHandler handler) {
        exceptionHandlers.add(handler);
    }

    public <T extends TdApi.Update> void addUpdateHandler(Class<T> type, GenericUpdateHandler<T> handler) {
        updateHandlers.add(update -> {
            if (type.isInstance(update)) handler.onUpdate(type.cast(update));
        });
    }

    public void addCommandHandler(String command, CommandHandler handler) {
        commandHandlers.computeIfAbsent(command, c -> new CopyOnWriteArrayList<>()).add(handler);
    }

    public <R extends TdApi.Object> void send(TdApi.Function<R> function, GenericResultHandler<R> resultHandler) {
        dispatch(() -> resultHandler.onResult(answer(function)));
    }

    // Ждёт, пока поток, построивший клиент, не зарегистрирует обработчики, затем вход и события
    private void run(Thread builder, ConsoleInteractiveAuthenticationData authenticationData) {
        try {
            builder.join();
            boolean ready = false;
            String line;
            while (!ready) {
                authenticationData.promptPhoneNumber();
                if ((line = nextLine()) == null) break;
                ready = login(line.trim());
            }
            while (ready && (line = nextLine()) != null && !line.equals("close")) {
                if (line.equals("logout")) {
                    update(new TdApi.UpdateAuthorizationState(new TdApi.AuthorizationStateLoggingOut()));
                    break;
                }
                try {
                    handle(line.split(" "));
                } catch (RuntimeException e) {
                    System.err.println("Строка не распознана: " + line);
                }
            }
            // Ответы, которые ещё в пути, успевают дойти до закрытия
            Thread.sleep(1000);
            update(new TdApi.UpdateAuthorizationState(new TdApi.AuthorizationStateClosing()));
            update(new TdApi.UpdateAuthorizationState(new TdApi.AuthorizationStateClosed()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // Строки берутся с промежутком, как события настоящего сервиса
    private String nextLine() throws InterruptedException {
        Thread.sleep(300);
        try {
            return input.readLine();
        } catch (IOException e) {
            return null;
        }
    }

    // id аккаунта - цифры номера телефона
    private boolean login(String phoneNumber) {
        // Any 5 to 15 digits, with an optional plus, log in at once here, whereas a real Telegram
        // login goes on to ask for the code sent to that phone.
        if (!PHONE_NUMBER.matcher(phoneNumber).matches()) {
            TelegramError error = error(400, "PHONE_NUMBER_INVALID");
            events.execute(() -> fail(error));
            return false;
        }
        myUserId = Long.parseLong(phoneNumber.replace("+", ""));
        users.put(myUserId, new TdApi.User(myUserId, "", ""));
        update(new TdApi.UpdateAuthorizationState(new TdApi.AuthorizationStateReady()));
        return true;
    }

    private void handle(String[] w) {
        switch (w[0]) {
            case "user" -> users.put(id(w[1]), new TdApi.User(id(w[1]), w[2], rest(w, 3)));
            case "chat" -> {
                long chatId = id(w[1]);
                String title = rest(w, 2);
                // The first line for a chat only stores it, and a repeat sends UpdateChatTitle;
                // TDLib instead announces new chats with updates of their own.
                if (chats.put(chatId, new TdApi.Chat(chatId, title)) != null) update(new TdApi.UpdateChatTitle(chatId, title));
            }
            case "text" -> {
                String text = rest(w, 3);
                TdApi.Message message = message(w, new TdApi.MessageText(text(text)));
                if (text.startsWith("/")) command(message, text.substring(1).split(" ", 2));
            }
            case "photo" -> message(w, new TdApi.MessagePhoto(new TdApi.Photo(new TdApi.PhotoSize[]{new TdApi.PhotoSize("x", file(w[3]))}), text(rest(w, 4))));
            case "video" -> message(w, new TdApi.MessageVideo(new TdApi.Video(fileName(w[3]), file(w[3])), text(rest(w, 4))));
            case "videonote" -> message(w, new TdApi.MessageVideoNote(new TdApi.VideoNote(file(w[3]))));
            case "document" -> message(w, new TdApi.MessageDocument(new TdApi.Document(fileName(w[3]), file(w[3]))));
            case "sticker" -> message(w, new TdApi.MessageSticker());
            case "edit" -> {
                long chatId = id(w[1]), messageId = id(w[2]);
                TdApi.MessageContent content = new TdApi.MessageText(text(rest(w, 3)));
                TdApi.Message old = messages.get(messageId);
                if (old != null && old.chatId == chatId) messages.put(messageId, new TdApi.Message(messageId, chatId, old.senderId, content));
                update(new TdApi.UpdateMessageContent(chatId, messageId, content));
            }
            default -> throw new IllegalArgumentException(w[0]);
        }
    }

    // Отправитель - пользователь, или сам чат, если его id равен id чата
    private TdApi.Message message(String[] w, TdApi.MessageContent content) {
        long chatId = id(w[1]), senderId = id(w[2]);
        TdApi.MessageSender sender = senderId == chatId ? new TdApi.MessageSenderChat(chatId) : new TdApi.MessageSenderUser(senderId);
        TdApi.Message message = new TdApi.Message(messages.size() + 1, chatId, sender, content);
        messages.put(message.id, message);
        update(new TdApi.UpdateNewMessage(message));
        return message;
    }

    private void command(TdApi.Message message, String[] command) {
        TdApi.Chat chat = chats.get(message.chatId);
        for (CommandHandler handler : commandHandlers.getOrDefault(command[0], List.of())) {
            dispatch(() -> handler.onCommand(chat, message.senderId, command.length > 1 ? command[1] : ""));
        }
    }

    private TdApi.File file(String path) {
        int fileId = files.size() + 1;
        files.put(fileId, Path.of(path));
        return new TdApi.File(fileId, new TdApi.LocalFile("", false, false));
    }

    @SuppressWarnings("unchecked")
    private <R extends TdApi.Object> Result<R> answer(TdApi.Function<R> function) {
        try {
            return new Result<>((R) execute(function), null);
        } catch (TelegramError e) {
            return new Result<>(null, e);
        }
    }

    private TdApi.Object execute(TdApi.Function<?> function) {
        // Only these five functions are answered in this stub; any other fails the cast below,
        // while a real client serves the whole TDLib API.
        if (function instanceof TdApi.GetMe) return users.get(myUserId);
        if (function instanceof TdApi.GetUser f) return found(users.get(f.userId), "User not found");
        if (function instanceof TdApi.GetChat f) return found(chats.get(f.chatId), "Chat not found");
        if (function instanceof TdApi.GetMessage f) {
            TdApi.Message message = messages.get(f.messageId);
            return found(message != null && message.chatId == f.chatId ? message : null, "Message not found");
        }
        TdApi.DownloadFile f = (TdApi.DownloadFile) function;
        return download(f.fileId);
    }

    // Копирует файл в папку загрузок под его же именем, сообщая UpdateFile о загрузке и её конце
    private TdApi.File download(int fileId) {
        // The priority, offset, limit and synchronous fields are ignored here, and the whole file
        // is copied before the answer; TDLib honours offset and limit and can download in the
        // background.
        Path source = found(files.get(fileId), "File not found");
        deliver(new TdApi.UpdateFile(new TdApi.File(fileId, new TdApi.LocalFile("", true, false))));
        try {
            Path copy = Files.copy(source, Files.createDirectories(downloads).resolve(source.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            TdApi.File file = new TdApi.File(fileId, new TdApi.LocalFile(copy.toString(), false, true));
            deliver(new TdApi.UpdateFile(file));
            return file;
        } catch (IOException e) {
            throw error(400, "File is not available: " + e.getMessage());
        }
    }

    private void update(TdApi.Update update) {
        events.execute(() -> deliver(update));
    }

    private void deliver(TdApi.Update update) {
        for (Consumer<TdApi.Update> handler : updateHandlers) guarded(() -> handler.accept(update));
    }

    private void dispatch(Runnable task) {
        events.execute(() -> guarded(task));
    }

    // Исключение обработчика уходит в обработчики исключений, как у настоящей библиотеки
    private void guarded(Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            fail(t);
        }
    }

    private void fail(Throwable throwable) {
        for (ExceptionHandler handler : exceptionHandlers) handler.onException(throwable);
    }

    private static <T> T found(T value, String message) {
        if (value == null) throw error(404, message);
        return value;
    }

    private static TelegramError error(int code, String message) {
        return new TelegramError(new TdApi.Error(code, message));
    }

    private static long id(String word) {
        return Long.parseLong(word);
    }

    private static String rest(String[] words, int from) {
        return String.join(" ", Arrays.copyOfRange(words, Math.min(from, words.length), words.length));
    }

    private static String fileName(String path) {
        return Path.of(path).getFileName().toString();
    }

    private static TdApi.FormattedText text(String text) {
        return new TdApi.FormattedText(text, new TdApi.TextEntity[0]);
    }
}
