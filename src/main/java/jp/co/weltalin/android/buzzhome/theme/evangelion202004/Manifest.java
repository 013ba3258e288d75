/*
 * Holds the fully qualified name of the package's C2D_MESSAGE permission as a string constant.
 */
package jp.co.weltalin.android.buzzhome.theme.evangelion202004;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "jp.co.weltalin.android.buzzhome.theme.evangelion202004.permission.C2D_MESSAGE";
    }
}
