/*
 * Singleton holding a volatile version string that threads read without locking. isUnity is false
 * while the string is null; otherwise it defers to q_2.L with the text "Unity.".
 */
package app.util;

import q6.q_2;

public final class UnityDetector {

    private static volatile String unityVersion;

    public static final UnityDetector INSTANCE = new UnityDetector();

    private UnityDetector() {
    }

    public static final String getUnityVersion() {
        return unityVersion;
    }

    public static final boolean isUnity() {
        String str = unityVersion;
        return str != null && q_2.L(str, "Unity.", false, 2, null);
    }

}
