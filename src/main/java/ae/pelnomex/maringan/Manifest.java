/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package ae.pelnomex.maringan;

public final class Manifest {
    public Manifest() {}

    public static final class permission {
        public static final String C2D_MESSAGE="ae.pelnomex.maringan.permission.C2D_MESSAGE";
    }
}
