/*
 * Every level goes through log, so info, error and success differ only in their tag, and all
 * output lands on standard output, where MainTest reads it.
 */
package ru.ralvomex.tgauto;

/*
 * Логгер: каждая запись - одна строка с именем логгера и уровнем
 */
public class MyLogger {
    private final String name;

    public MyLogger(String name)
    {
        this.name = name;
    }

    public void info(String message)
    {
        log("INFO", message);
    }

    public void error(String message)
    {
        log("ERROR", message);
    }

    public void success(String message)
    {
        log("SUCCESS", message);
    }

    private void log(String level, String message)
    {
        System.out.println("[" + name + "] [" + level + "] " + message);
    }
}
