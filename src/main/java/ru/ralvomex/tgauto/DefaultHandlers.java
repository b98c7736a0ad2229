/*
 * Reacts to client updates: file download progress, edited message content, chat title changes and
 * new messages. Each handler first publishes a PluginAPI.Event through Main.eventManager, and most
 * of them stop if the returned event is flagged cancelled. New messages are turned into a
 * timestamped text line appended to Main.chatsv under the chat name, and their media files are
 * downloaded and copied into that chat's folder. An edit fetches the full message and feeds it
 * back through onNewMessage marked as edited. A title change renames the chat's save folder, which
 * is found by the chat id stored inside it.
 */
package ru.ralvomex.tgauto;

import it.ixterix.client.Result;
import it.ixterix.client.TelegramError;
import it.ixterix.jni.TdApi;

import java.io.File;

import org.apache.commons.io.FileUtils;

import ru.ralvomex.mvnd.phpfuncs.PHPFuncs;

public class DefaultHandlers {
    /**
     * Only the two local download flags are checked: a completed file publishes
     * ON_FILE_DOWNLOAD_SUCCESS, an active one ON_FILE_DOWNLOADING, and an update with neither flag
     * publishes nothing. The raw update is the event data.
     */
    public void onUpdateFile(TdApi.UpdateFile api) {
            if(api.file.local.isDownloadingCompleted)
            {
                Main.eventManager.publishEvent(new PluginAPI.Event().create(PluginAPI.Event.ON_FILE_DOWNLOAD_SUCCESS, api));
            }
            else if(api.file.local.isDownloadingActive){
                Main.eventManager.publishEvent(new PluginAPI.Event().create(PluginAPI.Event.ON_FILE_DOWNLOADING, api));
            }

    }

    public void onUpdMessageContent(TdApi.UpdateMessageContent up) {
        Main.client.send(new TdApi.GetMessage(up.chatId, up.messageId), (msg) -> {
            // Only the ids and the new content are known here, so the chat name and the user are
            // null; cancelling this event keeps the edit out of the chat log.
            PluginAPI.Event ev = Main.eventManager.publishEvent(new PluginAPI.Event().create(PluginAPI.Event.MESSAGE_CONTENT_EDITED, new PluginAPI.MessageEventData().create(null, up.chatId, null, up.newContent)));
            if(ev.onCancelEvent) return;

            // The fetched message is wrapped as a new-message update so the edit follows the same
            // path, with ifEdited adding "(Edited)" to the log line.
            TdApi.UpdateNewMessage upd = new TdApi.UpdateNewMessage(msg.get());
            onNewMessage(upd, true);
        });
    }

    public void onUpdateChatTitle(TdApi.UpdateChatTitle update) {
        File SaverDir = new File("TGSaves");

        // TGSaves is resolved against the working directory; if it is missing, listFiles returns
        // null and the method goes straight to "Chat Not Found".
        File[] SaveDirFiles = SaverDir.listFiles();
        if(SaveDirFiles != null) {
            for (File dir : SaveDirFiles) {
                String cid = PHPFuncs.file_get_contents(dir.getPath() + File.separator + "SAVERSYSTEM_chatid.txt");

                // Each save folder identifies its chat by the id stored in SAVERSYSTEM_chatid.txt;
                // folders without that file are skipped.
                if (cid != null && Long.parseLong(cid.trim()) == update.chatId) {
                    // A backslash becomes "[?]" first, and the later "?" step then turns it into
                    // "[ ]", so "a\b" ends as "a[ ]b". Each of / . : * ? " < > | becomes a space
                    // and the result is trimmed, so "Q&A: v2.0?" becomes "Q&A  v2 0".
                    String chatName = update.title.replace("\\", "[?]");
                    chatName = chatName.replace("/", " ");
                    chatName = chatName.replace(".", " ");
                    chatName = chatName.replace(":", " ");
                    chatName = chatName.replace("*", " ");
                    chatName = chatName.replace("?", " ");
                    chatName = chatName.replace("\"", " ");
                    chatName = chatName.replace("<", " ");
                    chatName = chatName.replace(">", " ");
                    chatName = chatName.replace("|", " ");
                    chatName = chatName.trim();

                    // A title made only of replaced characters, such as "...", trims to empty, and
                    // the chat id is used as the folder name instead.
                    if (chatName.isEmpty()) {
                        chatName = String.valueOf(update.chatId);
                    }

                    // The event is published before anything on disk changes; cancelling it leaves
                    // the folder and title file untouched and also skips the "Chat Not Found" log.
                    PluginAPI.Event ev = Main.eventManager.publishEvent(new PluginAPI.Event().create(PluginAPI.Event.ON_CHAT_RENAME, update));
                    if(ev.onCancelEvent) return;

                    // The title file is written before the rename, so it holds the new name even
                    // if the rename below fails.
                    PHPFuncs.file_put_contents(dir.getPath() + File.separator + "SAVERSYSTEM_title.txt", chatName);

                    // On failure the folder keeps its old name, the error is logged and
                    // ON_CHAT_RENAME_ERROR is published.
                    if(!dir.renameTo(new File("TGSaves" + File.separator + chatName))){
                        Main.Logger.error("Chat Rename Error");
                        Main.eventManager.publishEvent(new PluginAPI.Event().create(PluginAPI.Event.ON_CHAT_RENAME_ERROR, update));
                    }

                    // Only the first folder whose stored id matches is handled.
                    return;
                }
            }
        }

        Main.Logger.error("Chat Not Found");
    }

    /**
     * Both the request and the handling of its result go to Main.ThreadPool, so the file work runs
     * on a pool thread and not inside the client callback. fileName only serves as a flag: when it
     * is non-null, an existing file of the same name is not overwritten.
     */
    public void onFileSave(final int id, final String chatName, final String fileName)
    {
        Main.ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Downloads the file at priority 1 from offset 0 with limit 0, meaning the whole
                // file; synchronous mode makes the callback fire once the download has finished.
                Main.client.send(new TdApi.DownloadFile(id, 1, 0, 0, true),
                        (downloaded) -> Main.ThreadPool.execute(new Runnable() {
                            public void run() {
                                try {
                                    File file = new File(downloaded.get().local.path);

                                    // The chat folder sits under Main.saverPath and is created on
                                    // first use.
                                    if (!PHPFuncs.is_dir(Main.saverPath + "TGSaves" + File.separator + chatName)) {
                                        PHPFuncs.mkdir(Main.saverPath + "TGSaves" + File.separator + chatName);
                                    }

                                    boolean copied = false;
                                    try {
                                        File newFile =  new File(Main.saverPath + "TGSaves" + File.separator + chatName  + File.separator + file.getName());
                                        // ON_FILE_SAVED is published with the downloaded source
                                        // file before copying; cancelling it returns at once and
                                        // leaves that file where it is.
                                        PluginAPI.Event e = Main.eventManager.publishEvent(new PluginAPI.Event().create(PluginAPI.Event.ON_FILE_SAVED, file));
                                        if(e.onCancelEvent) return;

                                        // When fileName is non-null and the target already exists,
                                        // nothing is copied and the downloaded file is kept. A
                                        // null fileName, as video notes pass, always copies and
                                        // overwrites.
                                        if(fileName != null && newFile.exists())
                                        {
                                            //Not Save
                                        }
                                        else
                                        {
                                            FileUtils.copyFile(file, newFile);
                                            copied = true;
                                        }

                                    } catch (Exception e) {
                                        Main.Logger.error("Ошибка! Файл не был сохранён в папку чата.");
                                        e.printStackTrace();
                                    }

                                    // The downloaded source is removed only after a successful
                                    // copy; touch creates it if it has vanished, so forceDelete
                                    // does not throw for a missing file.
                                    if(copied)
                                    {
                                        FileUtils.touch(file);
                                        FileUtils.forceDelete(file);
                                    }

                                } catch (TelegramError e) {
                                    Main.Logger.error("Возникла ошибка! Возможно переданный файл защищен или не доступен.");
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                );
            }
        });
    }

    public void onNewMessage(final TdApi.UpdateNewMessage update, final boolean ifEdited) {
        Main.ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                TdApi.MessageSenderUser ms;
                boolean senderNotUser = false;
                try {
                    // A sender that is not a user fails this cast, and the catch below substitutes
                    // Main.AdminID and marks the message as not sent by a user.
                    ms = (TdApi.MessageSenderUser) update.message.senderId;
                }
                catch (Exception e)
                {
                    ms = new TdApi.MessageSenderUser(Main.AdminID);
                    senderNotUser = true;
                }
                // The lambdas below need an effectively final copy of the flag.
                final boolean finalSenderNotUser = senderNotUser;

                // The user and then the chat are fetched in nested callbacks, so everything below
                // runs only once both results have arrived.
                Main.client.send(new TdApi.GetUser(ms.userId),
                        (userResult) -> {
                            try {
                                Main.client.send(new TdApi.GetChat(update.message.chatId),
                                        (Result<TdApi.Chat> chatIdResult) -> {
                                            TdApi.Chat chat = chatIdResult.get();

                                            // The parsed chat name is both the Main.chatsv key and
                                            // the folder name passed to onFileSave.
                                            String chatName = Main.ParseChatName(chat.title, chat.id);
                                            final TdApi.MessageContent messageContent = update.message.content;
                                            String text = "";

                                            // Built even for the admin fallback, so in that case
                                            // it describes the AdminID account.
                                            PluginAPI.MessageEventData.User UserDat = new PluginAPI.MessageEventData.User(userResult.get());

                                            String aname;
                                            if(finalSenderNotUser) aname = "[Admin (NoID)]";
                                            else aname = "[" + userResult.get().firstName + " " + userResult.get().lastName + "(" + userResult.get().id + ")]";

                                            // Every branch publishes its event first; a cancelled
                                            // event returns from the callback, so no download
                                            // starts and no log line is written.
                                            if (messageContent instanceof TdApi.MessageText) {
                                                TdApi.MessageText messageText = (TdApi.MessageText) messageContent;
                                                text = aname + ": " + messageText.text.text;

                                                PluginAPI.Event ev = Main.eventManager.publishEvent(new PluginAPI.Event().create(PluginAPI.Event.MESSAGE_TEXT_EVENT, new PluginAPI.MessageEventData().create(chatName, chat.id, UserDat, messageText)));
                                                if(ev.onCancelEvent) return;
                                            }
                                            else if (messageContent instanceof TdApi.MessagePhoto) {
                                                TdApi.MessagePhoto messagePhoto = (TdApi.MessagePhoto) messageContent;

                                                PluginAPI.Event ev = Main.eventManager.publishEvent(new PluginAPI.Event().create(PluginAPI.Event.MESSAGE_PHOTO_EVENT, new PluginAPI.MessageEventData().create(chatName, chat.id, UserDat, messagePhoto)));
                                                if(ev.onCancelEvent) return;

                                                // The last entry of sizes is the one saved, which
                                                // requires the array to be non-empty.
                                                int lastIndex =  messagePhoto.photo.sizes.length-1;
                                                TdApi.File photo = messagePhoto.photo.sizes[lastIndex].photo;

                                                // The size type is passed as fileName, so an
                                                // existing file with the same name in the chat
                                                // folder is kept and not overwritten.
                                                onFileSave(photo.id, chatName, messagePhoto.photo.sizes[lastIndex].type);
                                                text = text + aname + "(Photo ID:" + photo.id + "): " + messagePhoto.caption.text;
                                            } else if (messageContent instanceof TdApi.MessageVideo) {
                                                TdApi.MessageVideo vid = (TdApi.MessageVideo) messageContent;

                                                PluginAPI.Event ev = Main.eventManager.publishEvent(new PluginAPI.Event().create(PluginAPI.Event.MESSAGE_VIDEO_EVENT, new PluginAPI.MessageEventData().create(chatName, chat.id, UserDat, vid)));
                                                if(ev.onCancelEvent) return;

                                                onFileSave(vid.video.video.id, chatName, vid.video.fileName);
                                                text = text + aname + "(Video:" + vid.video.fileName + "): " + vid.caption.text;
                                            } else if (messageContent instanceof TdApi.MessageVideoNote) {
                                                TdApi.MessageVideoNote vid = (TdApi.MessageVideoNote) messageContent;

                                                PluginAPI.Event ev = Main.eventManager.publishEvent(new PluginAPI.Event().create(PluginAPI.Event.MESSAGE_VIDEONOTE_EVENT, new PluginAPI.MessageEventData().create(chatName, chat.id, UserDat, vid)));
                                                if(ev.onCancelEvent) return;

                                                onFileSave(vid.videoNote.video.id, chatName, null);
                                                text = text + aname + "(VideoNote)";
                                            }
                                            else if(messageContent instanceof TdApi.MessageDocument){
                                                TdApi.MessageDocument doc = (TdApi.MessageDocument) messageContent;

                                                // The document event carries only the file id, not
                                                // the content object.
                                                PluginAPI.Event ev = Main.eventManager.publishEvent(new PluginAPI.Event().create(PluginAPI.Event.MESSAGE_FILE_EVENT, new PluginAPI.MessageEventData().create(chatName, chat.id, UserDat, doc.document.document.id)));
                                                if(ev.onCancelEvent) return;

                                                onFileSave(doc.document.document.id, chatName, doc.document.fileName);
                                                text = text + aname + "(DocumentFile)";
                                            }
                                            else {
                                                // Other content is logged by its class name, for
                                                // example "[Ann Lee(42)]: (MessageSticker)".
                                                text = aname + ": " + String.format("(%s)", messageContent.getClass().getSimpleName());

                                                PluginAPI.Event ev = Main.eventManager.publishEvent(new PluginAPI.Event().create(PluginAPI.Event.MESSAGE_OTHER_EVENT, new PluginAPI.MessageEventData().create(chatName, chat.id, UserDat, messageContent)));
                                                if(ev.onCancelEvent) return;
                                            }

                                            String finalText = text;
                                            java.util.Date d = new java.util.Date(System.currentTimeMillis());
                                            // Each line starts with the Date's toString form,
                                            // followed by " (Edited) --> " or " --> " and the
                                            // text.
                                            if(ifEdited) finalText = d + " (Edited) --> " + finalText;
                                            else finalText = d + " --> " + finalText;

                                            // The first line for a chat is stored as is; later
                                            // lines are appended after a newline.
                                            if(Main.chatsv.get(chatName) == null)
                                            {
                                                Main.chatsv.put(chatName, finalText);
                                            }
                                            else
                                            {
                                                String ss = Main.chatsv.get(chatName);
                                                ss = ss + "\n" + finalText;
                                                Main.chatsv.put(chatName, ss);
                                            }
                                        });
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                });
            }
        });
    }
}
