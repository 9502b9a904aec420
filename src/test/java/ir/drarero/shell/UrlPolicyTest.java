/*
 * Unit tests fix how UrlPolicy's static checks classify and rewrite URL strings. They cover the
 * https check, the app-host check built on it, the rewriting of site links onto APP_ORIGIN, and
 * the path tests for download pages and media files.
 */
package ir.drarero.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UrlPolicyTest {
    @Test
    public void httpsAcceptsOnlyPlainHttpsWithAHost() {
        // Scheme case is ignored; a missing host, user info, any port but 443, a backslash before
        // '@' or a space in the host are refused.
        assertTrue(UrlPolicy.https("https://app.example/tv"));
        assertTrue(UrlPolicy.https("HTTPS://app.example:443/tv"));
        assertFalse(UrlPolicy.https("http://app.example/tv"));
        assertFalse(UrlPolicy.https("https:///tv"));
        assertFalse(UrlPolicy.https("https://user@app.example/tv"));
        assertFalse(UrlPolicy.https("https://app.example:8443/tv"));
        assertFalse(UrlPolicy.https("https://app.example\\@evil.example/tv"));
        assertFalse(UrlPolicy.https("https://app example/tv"));
    }

    @Test
    public void trustedIsTheAppHostOverHttps() {
        // The host comparison ignores case but must match exactly, so a longer host that ends
        // elsewhere fails, as does a non-default port.
        assertTrue(UrlPolicy.trusted("https://APP.example/tv/x"));
        assertFalse(UrlPolicy.trusted("http://app.example/tv"));
        assertFalse(UrlPolicy.trusted("https://site.example/tv"));
        assertFalse(UrlPolicy.trusted("https://app.example.evil.example/tv"));
        assertFalse(UrlPolicy.trusted("https://app.example:8443/tv"));
    }

    @Test
    public void appUrlMovesSiteLinksToTheAppHost() {
        // The path, query and fragment keep their percent-encoding after the rewrite; a host-only
        // link gets the path '/', and other hosts or plain http pass through unchanged.
        assertEquals(UrlPolicy.APP_ORIGIN + "/tv/a%20b?q=1&r=%2F#top", UrlPolicy.appUrl("https://site.example/tv/a%20b?q=1&r=%2F#top"));
        assertEquals(UrlPolicy.APP_ORIGIN + "/", UrlPolicy.appUrl("https://Site.example"));
        assertEquals("https://news.example/tv", UrlPolicy.appUrl("https://news.example/tv"));
        assertEquals("http://site.example/tv", UrlPolicy.appUrl("http://site.example/tv"));
    }

    @Test
    public void downloadPageMatchesDecodedPrefixesOnTheAppHost() {
        assertTrue(UrlPolicy.downloadPage("https://app.example/download/42"));
        // The path is percent-decoded before the prefix check, and '/downloads' shows that a
        // prefix must end at its slash.
        assertTrue(UrlPolicy.downloadPage("https://app.example/%64/42"));
        assertFalse(UrlPolicy.downloadPage("https://app.example/downloads"));
        assertFalse(UrlPolicy.downloadPage("https://site.example/download/42"));
    }

    @Test
    public void mediaFileLooksAtThePathExtensionOfHttpsUrls() {
        // Only the last extension of the path counts, with case ignored; neither the query string
        // nor http URLs qualify.
        assertTrue(UrlPolicy.mediaFile("https://cdn.example/a/Film.MP4?x=1"));
        assertFalse(UrlPolicy.mediaFile("https://cdn.example/a/film.mp4.html"));
        assertFalse(UrlPolicy.mediaFile("https://cdn.example/watch?f=film.mp4"));
        assertFalse(UrlPolicy.mediaFile("http://cdn.example/a/film.mp4"));
    }
}
