package it.ixterix.client;

import it.ixterix.jni.TdApi;

/*
 * Часть заменителя (stand-in) клиентской библиотеки Telegram: обработчик команды "/имя аргументы".
 */
public interface CommandHandler {
    void onCommand(TdApi.Chat chat, TdApi.MessageSender commandSender, String arguments);
}
