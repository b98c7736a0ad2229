package it.ixterix.client;

/*
 * Часть заменителя (stand-in) клиентской библиотеки Telegram: вход через консоль.
 * Номер телефона читает SimpleTelegramClient со стандартного ввода.
 */
public final class ConsoleInteractiveAuthenticationData {
    /**
     * Only the phone prompt exists here, whereas a real console login goes on to ask for the
     * confirmation code.
     */
    void promptPhoneNumber() {
        System.out.println("Введите номер телефона:");
    }
}
