package ru.ralvomex.mvnd.yrc;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Заменитель (stand-in) библиотеки YrC: читает пары key = "value" в карту GLOB.
 */
public class YrC {
    private static final Pattern PAIR = Pattern.compile("(\\w+)\\s*=\\s*\"([^\"]*)\"");

    public HashMap<String, Object> GLOB = new HashMap<>();

    // Пары могут стоять на отдельных строках или идти подряд; повторный ключ берёт последнее значение
    public void parse(String text)
    {
        Matcher m = PAIR.matcher(text);
        while (m.find()) {
            GLOB.put(m.group(1), m.group(2));
        }
    }
}
