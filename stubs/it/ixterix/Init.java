package it.ixterix;

import it.ixterix.util.UnsupportedNativeLibraryException;

/*
 * Заменитель (stand-in) загрузчика нативной библиотеки Telegram: загружать нечего.
 */
public final class Init {
    public static void init() throws UnsupportedNativeLibraryException {
    }
}
