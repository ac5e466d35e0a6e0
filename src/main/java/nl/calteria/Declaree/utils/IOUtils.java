package nl.calteria.Declaree.utils;

import java.io.Closeable;
import java.io.IOException;

import nl.calteria.Declaree.utils.log.L;

public class IOUtils {

    /**
     * Null is ignored; a failing close is logged and swallowed.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                L.d(e.toString());
            }
        }
    }
}
