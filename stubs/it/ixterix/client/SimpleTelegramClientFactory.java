package it.ixterix.client;

/*
 * Часть заменителя (stand-in) клиентской библиотеки Telegram: строитель клиента.
 */
public final class SimpleTelegramClientFactory {
    public Builder builder(TDLibSettings settings) {
        return new Builder(settings);
    }

    public static final class Builder {
        private final TDLibSettings settings;

        private Builder(TDLibSettings settings) {
            this.settings = settings;
        }

        public SimpleTelegramClient build(ConsoleInteractiveAuthenticationData authenticationData) {
            return new SimpleTelegramClient(settings, authenticationData);
        }
    }
}
