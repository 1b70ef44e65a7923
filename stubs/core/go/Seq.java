/* Stand-in for gomobile's go.Seq, which hands the Android context to the Go runtime of the libbox core. */
package go;

import android.content.Context;

public class Seq {
    public static volatile Context context;

    public static void setContext(Context value) {
        context = value;
    }
}
