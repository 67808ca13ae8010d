/*
 * Holds the app package's C2D_MESSAGE permission name as a constant.
 */
package jp.dorvotro.takudrill_ns_app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "jp.dorvotro.takudrill_ns_app.permission.C2D_MESSAGE";
    }
}
