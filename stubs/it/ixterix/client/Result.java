package it.ixterix.client;

import it.ixterix.jni.TdApi;

/*
 * Часть заменителя (stand-in) клиентской библиотеки Telegram: ответ сервиса, объект или ошибка.
 */
public final class Result<T extends TdApi.Object> {
    private final T object;
    private final TelegramError error;

    Result(T object, TelegramError error) {
        this.object = object;
        this.error = error;
    }

    public T get() {
        if (error != null) throw error;
        return object;
    }
}
