package it.ixterix.client;

/*
 * Часть заменителя (stand-in) клиентской библиотеки Telegram: ключи приложения.
 */
public final class APIToken {
    public final int apiID;
    public final String apiHash;

    public APIToken(int apiID, String apiHash) {
        this.apiID = apiID;
        this.apiHash = apiHash;
    }
}
