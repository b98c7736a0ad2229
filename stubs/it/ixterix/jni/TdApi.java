package it.ixterix.jni;

/*
 * Заменитель (stand-in) TdApi клиентской библиотеки Telegram: только типы, поля и конструкторы,
 * которые вызывает программа. Нативной части нет, см. SimpleTelegramClient.
 */
public class TdApi {
    /**
     * TDLib's own Object also declares getConstructor and a native toString; this stub has
     * neither, so objects print with the default Object.toString.
     */
    public abstract static class Object {
    }

    public abstract static class Function<R extends Object> extends Object {
    }

    public static class Error extends Object {
        public int code;
        public String message;

        public Error(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    public abstract static class Update extends Object {
    }

    public static class UpdateAuthorizationState extends Update {
        public AuthorizationState authorizationState;

        public UpdateAuthorizationState(AuthorizationState authorizationState) {
            this.authorizationState = authorizationState;
        }
    }

    public static class UpdateNewMessage extends Update {
        public Message message;

        public UpdateNewMessage(Message message) {
            this.message = message;
        }
    }

    public static class UpdateMessageContent extends Update {
        public long chatId;
        public long messageId;
        public MessageContent newContent;

        public UpdateMessageContent(long chatId, long messageId, MessageContent newContent) {
            this.chatId = chatId;
            this.messageId = messageId;
            this.newContent = newContent;
        }
    }

    public static class UpdateChatTitle extends Update {
        public long chatId;
        public String title;

        public UpdateChatTitle(long chatId, String title) {
            this.chatId = chatId;
            this.title = title;
        }
    }

    public static class UpdateFile extends Update {
        public File file;

        public UpdateFile(File file) {
            this.file = file;
        }
    }

    public abstract static class AuthorizationState extends Object {
    }

    public static class AuthorizationStateReady extends AuthorizationState {
    }

    public static class AuthorizationStateClosing extends AuthorizationState {
    }

    public static class AuthorizationStateClosed extends AuthorizationState {
    }

    public static class AuthorizationStateLoggingOut extends AuthorizationState {
    }

    public static class GetMe extends Function<User> {
    }

    public static class GetUser extends Function<User> {
        public long userId;

        public GetUser(long userId) {
            this.userId = userId;
        }
    }

    public static class GetChat extends Function<Chat> {
        public long chatId;

        public GetChat(long chatId) {
            this.chatId = chatId;
        }
    }

    public static class GetMessage extends Function<Message> {
        public long chatId;
        public long messageId;

        public GetMessage(long chatId, long messageId) {
            this.chatId = chatId;
            this.messageId = messageId;
        }
    }

    public static class DownloadFile extends Function<File> {
        public int fileId;
        public int priority;
        public long offset;
        public long limit;
        public boolean synchronous;

        public DownloadFile(int fileId, int priority, long offset, long limit, boolean synchronous) {
            this.fileId = fileId;
            this.priority = priority;
            this.offset = offset;
            this.limit = limit;
            this.synchronous = synchronous;
        }
    }

    public static class User extends Object {
        public long id;
        public String firstName;
        public String lastName;

        public User(long id, String firstName, String lastName) {
            this.id = id;
            this.firstName = firstName;
            this.lastName = lastName;
        }
    }

    public static class Chat extends Object {
        public long id;
        public String title;

        public Chat(long id, String title) {
            this.id = id;
            this.title = title;
        }
    }

    public static class Message extends Object {
        public long id;
        public long chatId;
        public MessageSender senderId;
        public MessageContent content;

        public Message(long id, long chatId, MessageSender senderId, MessageContent content) {
            this.id = id;
            this.chatId = chatId;
            this.senderId = senderId;
            this.content = content;
        }
    }

    // Отправители равны, если равны их id (Main.isAdmin сравнивает через equals)
    public abstract static class MessageSender extends Object {
        abstract long senderId();

        @Override
        public boolean equals(java.lang.Object other) {
            return other != null && other.getClass() == getClass() && ((MessageSender) other).senderId() == senderId();
        }

        @Override
        public int hashCode() {
            return Long.hashCode(senderId());
        }
    }

    public static class MessageSenderUser extends MessageSender {
        public long userId;

        public MessageSenderUser(long userId) {
            this.userId = userId;
        }

        long senderId() {
            return userId;
        }
    }

    public static class MessageSenderChat extends MessageSender {
        public long chatId;

        public MessageSenderChat(long chatId) {
            this.chatId = chatId;
        }

        long senderId() {
            return chatId;
        }
    }

    public abstract static class MessageContent extends Object {
    }

    public static class MessageText extends MessageContent {
        public FormattedText text;

        public MessageText(FormattedText text) {
            this.text = text;
        }
    }

    public static class MessagePhoto extends MessageContent {
        public Photo photo;
        public FormattedText caption;

        public MessagePhoto(Photo photo, FormattedText caption) {
            this.photo = photo;
            this.caption = caption;
        }
    }

    public static class MessageVideo extends MessageContent {
        public Video video;
        public FormattedText caption;

        public MessageVideo(Video video, FormattedText caption) {
            this.video = video;
            this.caption = caption;
        }
    }

    public static class MessageVideoNote extends MessageContent {
        public VideoNote videoNote;

        public MessageVideoNote(VideoNote videoNote) {
            this.videoNote = videoNote;
        }
    }

    public static class MessageDocument extends MessageContent {
        public Document document;

        public MessageDocument(Document document) {
            this.document = document;
        }
    }

    public static class MessageSticker extends MessageContent {
    }

    public static class Photo extends Object {
        public PhotoSize[] sizes;

        public Photo(PhotoSize[] sizes) {
            this.sizes = sizes;
        }
    }

    public static class PhotoSize extends Object {
        public String type;
        public File photo;

        public PhotoSize(String type, File photo) {
            this.type = type;
            this.photo = photo;
        }
    }

    public static class Video extends Object {
        public String fileName;
        public File video;

        public Video(String fileName, File video) {
            this.fileName = fileName;
            this.video = video;
        }
    }

    public static class VideoNote extends Object {
        public File video;

        public VideoNote(File video) {
            this.video = video;
        }
    }

    public static class Document extends Object {
        public String fileName;
        public File document;

        public Document(String fileName, File document) {
            this.fileName = fileName;
            this.document = document;
        }
    }

    public static class File extends Object {
        public int id;
        public LocalFile local;

        public File(int id, LocalFile local) {
            this.id = id;
            this.local = local;
        }
    }

    public static class LocalFile extends Object {
        public String path;
        public boolean isDownloadingActive;
        public boolean isDownloadingCompleted;

        public LocalFile(String path, boolean isDownloadingActive, boolean isDownloadingCompleted) {
            this.path = path;
            this.isDownloadingActive = isDownloadingActive;
            this.isDownloadingCompleted = isDownloadingCompleted;
        }
    }

    public static class FormattedText extends Object {
        public String text;
        public TextEntity[] entities;

        public FormattedText(String text, TextEntity[] entities) {
            this.text = text;
            this.entities = entities;
        }
    }

    public static class TextEntity extends Object {
        public int offset;
        public int length;
        public TextEntityType type;

        public TextEntity(int offset, int length, TextEntityType type) {
            this.offset = offset;
            this.length = length;
            this.type = type;
        }
    }

    public abstract static class TextEntityType extends Object {
    }

    public static class TextEntityTypeBold extends TextEntityType {
    }

    public static class DownloadedFileCounts extends Object {
    }
}
