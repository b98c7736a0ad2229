package it.ixterix.client;

/*
 * Часть заменителя (stand-in) клиентской библиотеки Telegram: способ входа в аккаунт.
 */
public interface AuthenticationSupplier {
    static ConsoleInteractiveAuthenticationData consoleLogin() {
        return new ConsoleInteractiveAuthenticationData();
    }
}
