package it.ixterix.util;

/*
 * Часть заменителя (stand-in) клиентской библиотеки Telegram: нативная библиотека не загрузилась.
 */
public class UnsupportedNativeLibraryException extends Exception {
}
