package ru.ralvomex.mvnd.phpfuncs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/*
 * Заменитель (stand-in) библиотеки PHPFuncs: только вызываемые программой функции для работы с файлами.
 */
public class PHPFuncs {
    // Весь файл как текст UTF-8, или null, если его не прочесть
    public static String file_get_contents(String path)
    {
        try {
            return Files.readString(Path.of(path));
        } catch (IOException e) {
            return null;
        }
    }

    // Записывает файл заново; false, если записать не удалось
    public static boolean file_put_contents(String path, String text)
    {
        try {
            Files.writeString(Path.of(path), text);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean is_dir(String path)
    {
        return new File(path).isDirectory();
    }

    // Создаёт одну папку; если она уже есть, возвращает false без исключения
    public static boolean mkdir(String path)
    {
        return new File(path).mkdir();
    }
}
