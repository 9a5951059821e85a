/*
 * Holds permission name strings: this package's own C2D_MESSAGE permission and the platform
 * FLASHLIGHT permission.
 */
package fenrelia.locker.bottombar;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="fenrelia.locker.bottombar.free.permission.C2D_MESSAGE";
        public static final java.lang.String FLASHLIGHT = "android.permission.FLASHLIGHT";
    }
}
