/*
 * Declares the app's C2D_MESSAGE permission name as a constant string.
 */
package nl.cyvanix.app;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "nl.cyvanix.app.permission.C2D_MESSAGE";
  }
}
