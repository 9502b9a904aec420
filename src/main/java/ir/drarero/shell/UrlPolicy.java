/*
 * Holds static URL checks: strict https form, the app host, site-to-app rewriting, download pages
 * and media file extensions.
 */
package ir.drarero.shell;

import java.net.URI;
import java.util.Locale;

public final class UrlPolicy {
    public static final String APP_ORIGIN = "https://app.example";

    private UrlPolicy() {}

    public static boolean https(String url) {
        try {
            URI uri = new URI(url);
            // Accepts only https with a host, no user-info, the default or 443 port, and no
            // backslash anywhere in the raw string. Any parse error gives false.
            return "https".equalsIgnoreCase(uri.getScheme())
                    && uri.getHost() != null
                    && uri.getRawUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && !url.contains("\\");
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean trusted(String url) {
        try { return https(url) && "app.example".equalsIgnoreCase(new URI(url).getHost()); } catch (Exception e) { return false; }
    }

    public static String appUrl(String url) {
        try {
            if (https(url) && "site.example".equalsIgnoreCase(new URI(url).getHost())) {
                URI uri = new URI(url);
                return APP_ORIGIN + (uri.getRawPath().isEmpty() ? "/" : uri.getRawPath())
                    + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())
                    + (uri.getRawFragment() != null ? "#" + uri.getRawFragment() : "");
            }
        } catch (Exception ignored) { }
        return url;
    }

    public static boolean downloadPage(String url) {
        if (!trusted(url)) return false;
        try {
            String path = new URI(url).getPath();
            // getPath is percent-decoded, so the prefix test applies to the decoded path.
            return path.startsWith("/download/") || path.startsWith("/d/");
        } catch (Exception e) { return false; }
    }

    public static boolean mediaFile(String url) {
        if (!https(url)) return false;
        // Only the lower-cased path's extension is tested, so queries are ignored. For example,
        // /a/Film.MP4?x=1 matches.
        try { return new URI(url).getPath().toLowerCase(Locale.ROOT)
            .matches(".*\\.(mp3|m4a|aac|flac|wav|ogg|opus|mp4|m4v|webm|mkv|zip|srt|vtt|ass|ssa)$"); } catch (Exception e) { return false; }
    }
}
