package it.ixterix;

/*
 * Часть заменителя (stand-in) клиентской библиотеки Telegram: обработчик исключений клиента.
 */
public interface ExceptionHandler {
    void onException(Throwable throwable);
}
