/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package py.com.mambo.zartan;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "py.com.mambo.zartan.permission.C2D_MESSAGE";
    }
}
