package it.ixterix.client;

import it.ixterix.jni.TdApi;

/*
 * Часть заменителя (stand-in) клиентской библиотеки Telegram: ошибка, которую ответил сервис.
 */
public class TelegramError extends RuntimeException {
    private final TdApi.Error error;

    public TelegramError(TdApi.Error error) {
        super(error.code + ": " + error.message);
        this.error = error;
    }

    public TdApi.Error getError() {
        return error;
    }
}
