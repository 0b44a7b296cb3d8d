/*
 * Holds URL helpers. createURL turns a malformed string into an unchecked IllegalArgumentException
 * that carries the string. IconHandlerProvider serves the icon scheme: it resolves the URL's path
 * under /icons on the class path and opens that resource's own connection.
 */
package se.pelrabex.mt.tools;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;

/**
 * URL helpers. The "icon:" scheme maps icon:t24/plus.png to the bundled resource
 * /icons/t24/plus.png; its handler is registered once for the JVM through
 * META-INF/services/java.net.spi.URLStreamHandlerProvider.
 */
public final class URLS {

    private URLS() {
    }

    public static URL createURL(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException(url, ex);
        }
    }

    public static class IconHandlerProvider extends URLStreamHandlerProvider {

        @Override
        public URLStreamHandler createURLStreamHandler(String protocol) {
            // Returning null for any other protocol lets the JVM use its other handlers for it.
            if (!"icon".equals(protocol)) {
                return null;
            }
            return new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    URL resource = URLS.class.getResource("/icons/" + u.getPath());
                    // An unknown icon fails when the connection is opened, not when the URL is
                    // built.
                    if (resource == null) {
                        throw new IOException("No such icon: " + u);
                    }
                    return resource.openConnection();
                }
            };
        }
    }
}
