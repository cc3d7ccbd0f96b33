/*
 * Holds a permission name string as a constant for code to reference.
 */
package tr.com.selvitra;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "tr.com.selvitra.permission.C2D_MESSAGE";
    }
}
