/*
 * Holds a single permission-name string constant inside the nested permission class.
 */
package muse.linghuakoudai;

public final class Manifest {
    public static final class permission {
        public static final String linghuakoudai =
                "baidu.push.permission.WRITE_PUSHINFOPROVIDER.muse.linghuakoudai";
    }
}
