package it.ixterix.client;

import java.nio.file.Path;

/*
 * Часть заменителя (stand-in) клиентской библиотеки Telegram: настройки клиента.
 * Заменитель использует только папку загрузок; остальные настройки нужны лишь настоящему сервису.
 */
public final class TDLibSettings {
    private Path downloadedFilesDirectoryPath = Path.of("downloads");

    /**
     * create drops the token here; real settings keep its id and hash for reaching Telegram.
     */
    public static TDLibSettings create(APIToken apiToken) {
        return new TDLibSettings();
    }

    public void setApplicationVersion(String applicationVersion) {
    }

    public void setSystemLanguageCode(String systemLanguageCode) {
    }

    public void setDatabaseDirectoryPath(Path databaseDirectoryPath) {
    }

    public void setDownloadedFilesDirectoryPath(Path downloadedFilesDirectoryPath) {
        this.downloadedFilesDirectoryPath = downloadedFilesDirectoryPath;
    }

    public Path getDownloadedFilesDirectoryPath() {
        return downloadedFilesDirectoryPath;
    }

    public void setDeviceModel(String deviceModel) {
    }

    public void setSystemVersion(String systemVersion) {
    }
}
