/*
 * Each test gets a new temporary folder and may put Config.ysc, media files or plugin jars in it.
 * It then calls run, which starts Main there, writes all service lines at once and keeps the
 * combined output in out. The assertions check the exit code, out, and the files Main leaves under
 * TGSaves and TGSaverSystem. The tests expect exit code 1 after close or logout and also for a
 * missing or incomplete config. They expect 2 only for a rejected phone number.
 */
package ru.ralvomex.tgauto;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/*
 * Запускает Main, как пользователь: отдельный процесс java в своей папке с Config.ysc и pom.xml,
 * строки заменителя Telegram идут на стандартный ввод.
 */
class MainTest {
    static final String PHONE = "+79990001122";
    /**
     * userId is PHONE without the plus, and the stub uses those digits as the account id, so lines
     * sent from 79990001122 come from the account itself; the plugin test relies on this for admin
     * commands.
     */
    static final String CONFIG = "appId = \"1\"\nappHash = \"h\"\ntimer = \"45\"\nuserId = \"79990001122\"\n";

    @TempDir
    Path dir;

    String out;

    /**
     * The child runs with dir as its working directory, so it sees only the pom.xml copied here
     * and a Config.ysc written here; a null config leaves Config.ysc out, which is the first
     * start.
     */
    int run(String config, String... lines) throws Exception {
        Files.copy(Path.of("pom.xml"), dir.resolve("pom.xml"));
        if (config != null) Files.writeString(dir.resolve("Config.ysc"), config);
        // Пустой элемент пути классов значил бы рабочую папку, и загрузчик плагинов нашёл бы её Config.ysc
        String classPath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(entry -> !entry.isEmpty()).collect(Collectors.joining(File.pathSeparator));
        // The child uses the same java binary and class path as the test JVM, so it loads the main
        // classes, the stubs and TestPlugins; stderr is merged, so exceptions also land in out.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath, "ru.ralvomex.tgauto.Main")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        p.getOutputStream().write(String.join("\n", lines).getBytes(UTF_8));
        // Closing stdin makes the stub's next read return null after the last line, which ends its
        // loop just as "close" would.
        p.getOutputStream().close();
        // Output is drained before waiting, so a child that writes a lot cannot block on a full
        // pipe.
        out = new String(p.getInputStream().readAllBytes(), UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), out);
        return p.exitValue();
    }

    String read(String path) throws IOException {
        return Files.readString(dir.resolve(path));
    }

    Path file(String name) throws IOException {
        // The content names the file, so copies can be told apart by content; the returned path
        // goes straight into the media lines.
        return Files.writeString(dir.resolve(name), "data of " + name);
    }

    // Jar плагина с Config.ysc в две строки: загрузчик склеивает их без разделителя
    void plugins(String... names) throws IOException {
        Files.createDirectories(dir.resolve("plugins"));
        for (String name : names) {
            try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(dir.resolve("plugins/" + name + ".jar")))) {
                jar.putNextEntry(new JarEntry("Config.ysc"));
                jar.write(("name = \"" + name + "\"\nclass = \"ru.ralvomex.tgauto.TestPlugins$" + name + "\"\n").getBytes(UTF_8));
            }
        }
    }

    @Test
    void firstStartWritesTemplateAndExits() throws Exception {
        // With no Config.ysc, Main writes an empty template with timer 45 and no trailing newline,
        // then exits.
        assertEquals(1, run(null));
        assertEquals("appId = \"\"\nappHash = \"\"\ntimer = \"45\"\nuserId = \"\"", read("Config.ysc"));
        assertTrue(out.contains("Отсутствует Config.ysc файл!"), out);
    }

    @Test
    void configWithoutUserIdExits() throws Exception {
        // The config has no userId, so Main stops before any authorization output appears.
        assertEquals(1, run("appId = \"1\"\nappHash = \"h\"\n", PHONE));
        assertTrue(out.contains("Не правильно настроен Config.ysc файл!"), out);
        assertFalse(out.contains("Авторизация"), out);
    }

    @Test
    void invalidPhoneNumberExitsWith2() throws Exception {
        // "12ab" fails the stub's phone pattern, so the stub raises PHONE_NUMBER_INVALID instead
        // of logging in.
        assertEquals(2, run(CONFIG, "12ab"));
        assertTrue(out.contains("Ошибка! Неверный номер телефона!"), out);
    }

    @Test
    void oldSavesMovedAndPluginsDisabled() throws Exception {
        Files.createDirectories(dir.resolve("chatsaves/Old"));
        Files.writeString(dir.resolve("chatsaves/Old/Messages.txt"), "old");
        Files.createDirectories(dir.resolve("TGSaves/New"));
        // Old saves under chatsaves move next to the existing TGSaves/New and chatsaves
        // disappears; the plugins folder is still created although noplugin turns plugins off.
        assertEquals(1, run(CONFIG + "noplugin = \"1\"\n", PHONE, "close"));
        assertEquals("old", read("TGSaves/Old/Messages.txt"));
        assertTrue(Files.isDirectory(dir.resolve("TGSaves/New")));
        assertFalse(Files.exists(dir.resolve("chatsaves")));
        assertTrue(Files.isDirectory(dir.resolve("plugins")));
        assertTrue(out.contains("Плагины отключны.") && out.contains("Чаты успешно перенесены."), out);
    }

    @Test
    void textMessagesAreSavedWithVersionHeader() throws Exception {
        // Таймер в 1 с сбрасывает чат между сообщениями: строки дописываются в уже записанный файл
        assertEquals(1, run(CONFIG.replace("45", "1"), PHONE, "user 7 Ann Lee", "chat 10 Dev: team", "text 10 7 hello world",
                "user 8 A", "user 8 B", "user 8 C", "user 8 D", "user 8 E", "text 10 10 from the chat", "close"));
        assertTrue(out.contains("TGSaver '2.0(Beta 2.0_15Sep_23+01)' активен!"), out);
        // The colon in the title becomes a space, so "Dev: team" is saved under "Dev  team" with
        // two spaces, while SAVERSYSTEM_title.txt keeps the title unchanged.
        String[] lines = read("TGSaves/Dev  team/Messages.txt").split("\n");
        assertEquals("TGSaves [2.0(Beta 2.0_15Sep_23+01)]", lines[0]);
        assertTrue(lines[1].endsWith(" --> [Ann Lee(7)]: hello world"), lines[1]);
        // Sender 10 equals chat 10, so the stub sends it as the chat itself, and it is saved as
        // Admin (NoID).
        assertTrue(lines[2].endsWith(" --> [Admin (NoID)]: from the chat"), lines[2]);
        assertEquals("10", read("TGSaves/Dev  team/SAVERSYSTEM_chatid.txt"));
        assertEquals("Dev: team", read("TGSaves/Dev  team/SAVERSYSTEM_title.txt"));
    }

    @Test
    void mediaAreCopiedIntoChatFolder() throws Exception {
        // gone.pdf is never written, so its download fails with the "possibly protected" message;
        // the sticker carries no file at all.
        assertEquals(1, run(CONFIG, PHONE, "user 7 Ann Lee", "chat 10 Team",
                "photo 10 7 " + file("cat.jpg") + " my cat", "video 10 7 " + file("clip.mp4") + " a clip",
                "videonote 10 7 " + file("note.mp4"), "document 10 7 " + file("report.pdf"),
                "document 10 7 " + dir.resolve("gone.pdf"), "sticker 10 7", "close"));
        for (String name : new String[]{"cat.jpg", "clip.mp4", "note.mp4", "report.pdf"}) {
            assertEquals("data of " + name, read("TGSaves/Team/" + name));
        }
        // Every downloaded copy must leave TGSaverSystem/downloads once it is in the chat folder.
        assertFalse(Files.list(dir.resolve("TGSaverSystem/downloads")).findAny().isPresent());
        assertTrue(out.contains("Возможно переданный файл защищен или не доступен."), out);
        String saved = read("TGSaves/Team/Messages.txt");
        // The photo shows ID:1 because cat.jpg is the first file the stub registers.
        for (String line : new String[]{"(Photo ID:1): my cat", "(Video:clip.mp4): a clip", "(VideoNote)",
                "(DocumentFile)", ": (MessageSticker)"}) {
            assertTrue(saved.contains(" --> [Ann Lee(7)]" + line), saved);
        }
    }

    @Test
    void editsAreSavedAgainAndServiceErrorsAreLogged() throws Exception {
        // "first" is message 1, so "edit 10 1" changes it. Chat 99 and message 42 are unknown to
        // the stub, which gives the two logged errors. Saving still goes on afterwards with "still
        // here".
        assertEquals(1, run(CONFIG, PHONE, "user 7 Ann Lee", "chat 10 Team", "text 10 7 first",
                "edit 10 1 changed", "text 99 7 lost", "edit 10 42 none", "text 10 7 still here", "close"));
        String saved = read("TGSaves/Team/Messages.txt");
        assertTrue(saved.contains(" (Edited) --> [Ann Lee(7)]: changed") && saved.contains(": still here"), saved);
        assertFalse(saved.contains("lost"), saved);
        assertTrue(out.contains("Неизвестная ошибка:Chat not found") && out.contains("Неизвестная ошибка:Message not found"), out);
    }

    @Test
    void pluginsRunCommandsForAdminAndSeeEvents() throws Exception {
        plugins("Watcher", "Fails", "Future");
        // Only 79990001122 acts as admin: "/echo no" from user 7 is ignored, while "/echo a b"
        // runs. "fail" was registered without the slash, yet "/fail" still reaches it.
        assertEquals(1, run(CONFIG, PHONE, "user 7 Ann Lee", "chat 10 Team", "text 10 7 /echo no",
                "text 10 79990001122 /echo a b", "text 10 79990001122 /fail", "document 10 7 " + file("a.pdf"), "logout"));
        assertTrue(out.contains("Плагин Future не был загружен!") && out.contains("Требуется версия PluginsAPI минимум: 3! Текущая: 2."), out);
        assertFalse(out.contains("Future запущен"), out);
        assertTrue(out.contains("Плагин \"Fails\" - Остановлен.") && out.contains("Плагин Fails не был загружен!"), out);
        assertFalse(out.contains("Fails слушает"), out);
        assertTrue(out.contains("Плагин Watcher успешно загружен."), out);
        assertTrue(out.contains("echo a,b в Team") && !out.contains("echo no"), out);
        assertTrue(out.contains("IllegalStateException: сбой команды"), out);
        // The newline after the number keeps a shorter event type from matching as the prefix of a
        // longer one.
        for (int event : new int[]{61, 62, 63, 21, 51, 52, 24, 22, 23}) {
            assertTrue(out.contains("событие " + event + "\n"), event + "\n" + out);
        }
    }

    @Test
    void chatTitleChangeRenamesItsFolder() throws Exception {
        plugins("Watcher");
        // "Q3: plan/v2" becomes "Q3  plan v2", with the colon and the slash each turned into a
        // space. Chat 11 has no folder yet, so its rename meets Chat Not Found.
        assertEquals(1, run(CONFIG, PHONE, "user 7 Ann Lee", "chat 10 Team", "text 10 7 hi", "chat 10 Q3: plan/v2",
                "chat 11 Empty", "chat 11 Still empty", "close"));
        assertEquals("Q3  plan v2", read("TGSaves/Q3  plan v2/SAVERSYSTEM_title.txt"));
        assertEquals("10", read("TGSaves/Q3  plan v2/SAVERSYSTEM_chatid.txt"));
        assertFalse(Files.exists(dir.resolve("TGSaves/Team/SAVERSYSTEM_chatid.txt")));
        assertTrue(out.contains("событие 33\n") && out.contains("Chat Not Found"), out);
    }
}
