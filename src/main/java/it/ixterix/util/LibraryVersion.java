/*
 * Constants for the library version, its natives version (always identical) and the implementation
 * name.
 */
package it.ixterix.util;

public final class LibraryVersion {

  public static final String VERSION = "3.1.4+td.1.8.17";
  public static final String NATIVES_VERSION = VERSION;
  public static final String IMPLEMENTATION_NAME = "ixterix";
}
