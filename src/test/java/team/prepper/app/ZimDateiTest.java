/*
 * Plain JUnit tests of ZimDatei without Robolectric. The first opens the file that ZimBauer writes
 * and reads the main page from the uncompressed cluster, the metadata, the image from the zstd
 * cluster, a missing URL and a title search. The second checks how a Range header is parsed into
 * inclusive start and end pairs, and that webAusschnitt yields exactly that slice.
 */
package team.prepper.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class ZimDateiTest {

    @Test
    public void liestUnkomprimierteUndZstdCluster() throws Exception {
        File ordner = Files.createTempDirectory("zim").toFile();
        try (ZimDatei z = new ZimDatei(ZimBauer.schreiben(ordner, "test.zim"))) {
            ZimDatei.Eintrag start = z.startseite();
            assertEquals("index.html", z.url(start));
            assertEquals("<h1>Hauptseite</h1>",
                    new String(ZimDatei.alles(z.blob(start).daten), StandardCharsets.UTF_8));
            assertEquals("Testbibliothek", z.meta("Title"));
            // A metadata entry that is missing gives null, not an empty string.
            assertNull(z.meta("Description"));

            ZimDatei.Eintrag bild = z.findeUrl("bild.png");
            assertEquals("image/png", z.blob(bild).mime);
            assertArrayEquals(ZimBauer.BILD, ZimDatei.alles(z.blob(bild).daten));
            assertNull(z.findeUrl("fehlt.html"));

            List<ZimDatei.Eintrag> treffer = z.suche("haupt", 10);
            assertEquals(1, treffer.size());
            assertEquals("Hauptseite", treffer.get(0).anzeigeTitel());
        }
    }

    @Test
    public void bereichUndAusschnitt() throws Exception {
        assertArrayEquals(new long[]{10, 19}, ZimDatei.bereich("bytes=10-19", 100));
        // A suffix range of -10 on 100 bytes means the last ten bytes: 90 to 99.
        assertArrayEquals(new long[]{90, 99}, ZimDatei.bereich("bytes=-10", 100));
        assertArrayEquals(new long[]{95, 99}, ZimDatei.bereich("bytes=95-", 100));
        // Multiple ranges give null, so antwort falls back to a full 200 reply.
        assertNull(ZimDatei.bereich("bytes=0-1,5-6", 100));
        // A start at or past the length, here 100 of 100, also gives null.
        assertNull(ZimDatei.bereich("bytes=100-", 100));
        assertNull(ZimDatei.bereich("bytes=abc", 100));

        java.io.InputStream s = ZimDatei.webAusschnitt(new java.io.ByteArrayInputStream(ZimBauer.BILD), 10, 19);
        // The slice covers bytes 10 to 19, so skipping 2 leaves the eight bytes 12 to 19.
        assertEquals(2, s.skip(2));
        assertArrayEquals(new byte[]{12, 13, 14, 15, 16, 17, 18, 19}, ZimDatei.alles(s));
    }
}
