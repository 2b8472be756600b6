/*
 * Builds the test ZIM file in memory and writes it in one pass. The order is: an 80-byte
 * little-endian header, the MIME list, the directory entries, the path and title pointer lists,
 * the cluster pointer list, cluster 0 uncompressed, cluster 1 as info byte 5 (zstd in the ZIM
 * format) followed by the compressed body, and 16 zero bytes at the checksum position. Each
 * position is the sum of the sizes before it, so the writes in schreiben must keep the same order
 * as those sums. anfrage fakes a WebView GET request for the server tests.
 */
package team.prepper.app;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import com.github.luben.zstd.Zstd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Schreibt eine kleine ZIM-Datei (neues Schema) für die Tests: Cluster 0 unkomprimiert mit
 * C/index.html, M/Language und M/Title, Cluster 1 mit zstd mit C/bild.png (Bytes 0..99).
 */
final class ZimBauer {
    static final byte[] BILD = new byte[100];
    static { for (int i = 0; i < BILD.length; i++) BILD[i] = (byte) i; }

    static File schreiben(File ordner, String name) throws IOException {
        ordner.mkdirs();
        // The MIME list is a run of NUL-terminated strings ended by an empty one. An entry's first
        // field indexes it: 0 is text/html, 1 is image/png and 2 is text/plain.
        byte[] mimes = "text/html\0image/png\0text/plain\0\0".getBytes(StandardCharsets.UTF_8);
        // {mime, ns, pfad, titel, cluster, blob}; sortiert nach Namensraum + Pfad
        Object[][] eintraege = {
            {1, 'C', "bild.png", "Bild", 1, 0},
            {0, 'C', "index.html", "Hauptseite", 0, 0},
            {2, 'M', "Language", "", 0, 1},
            {2, 'M', "Title", "", 0, 2},
        };
        ByteArrayOutputStream verz = new ByteArrayOutputStream();
        long[] pfadOffsets = new long[eintraege.length];
        // Directory entries start right after the 80-byte header and the MIME list.
        long verzStart = 80 + mimes.length;
        for (int i = 0; i < eintraege.length; i++) {
            Object[] e = eintraege[i];
            // Each entry's absolute offset is kept for the path pointer list.
            pfadOffsets[i] = verzStart + verz.size();
            ByteBuffer b = le(16);
            // The 16 fixed bytes are: mime (2 bytes), parameter length 0, namespace character,
            // revision 0, cluster number and blob number. The path and title then follow as
            // NUL-terminated strings.
            b.putShort((short) (int) (Integer) e[0]).put((byte) 0).put((byte) (char) (Character) e[1]).putInt(0)
                    .putInt((Integer) e[4]).putInt((Integer) e[5]);
            verz.write(b.array());
            verz.write((e[2] + "\0" + e[3] + "\0").getBytes(StandardCharsets.UTF_8));
        }
        // Cluster 0 holds its blobs in blob-number order: 0 the page, 1 "de", 2 "Testbibliothek",
        // matching the blob column of the entries above.
        byte[] c0 = cluster(new byte[][]{"<h1>Hauptseite</h1>".getBytes(StandardCharsets.UTF_8),
                "de".getBytes(StandardCharsets.UTF_8), "Testbibliothek".getBytes(StandardCharsets.UTF_8)});
        byte[] c1roh = cluster(new byte[][]{BILD});
        // The info byte is cut off before compression, because it is written uncompressed ahead of
        // the zstd data (the 5 below).
        byte[] c1 = Zstd.compress(java.util.Arrays.copyOfRange(c1roh, 1, c1roh.length));

        long pfadPos = verzStart + verz.size();
        // With four entries, the path list takes 32 bytes, the title list 16 and the two cluster
        // pointers 16.
        long titelPos = pfadPos + 8L * eintraege.length;
        long clusterPos = titelPos + 4L * eintraege.length;
        long c0Pos = clusterPos + 16;
        long c1Pos = c0Pos + c0.length;
        // The +1 counts the uncompressed info byte that comes before c1.
        long pruefPos = c1Pos + 1 + c1.length;

        ByteBuffer kopf = le(80);
        // The fields are: magic, major 6, minor 1, 16 zero UUID bytes, entry count, 2 clusters,
        // the three list positions, MIME list at 80, main page entry 1 (index.html), layout -1
        // (none) and the checksum position.
        kopf.putInt(ZimDatei.MAGIC).putShort((short) 6).putShort((short) 1).put(new byte[16])
                .putInt(eintraege.length).putInt(2).putLong(pfadPos).putLong(titelPos).putLong(clusterPos)
                .putLong(80).putInt(1).putInt(-1).putLong(pruefPos);
        ByteBuffer listen = le(8 * eintraege.length + 4 * eintraege.length + 16);
        for (long o : pfadOffsets) listen.putLong(o);
        for (int i = 0; i < eintraege.length; i++) listen.putInt(i);   // Titel-Reihenfolge = Pfad-Reihenfolge
        listen.putLong(c0Pos).putLong(c1Pos);

        File f = new File(ordner, name);
        try (FileOutputStream aus = new FileOutputStream(f)) {
            aus.write(kopf.array());
            aus.write(mimes);
            aus.write(verz.toByteArray());
            aus.write(listen.array());
            aus.write(c0);
            // Cluster 1's info byte is written uncompressed; c1Pos points at it.
            aus.write(5);
            aus.write(c1);
            aus.write(new byte[16]);
        }
        return f;
    }

    /** Unkomprimierter Cluster: Info-Byte 1, Offsets (4 Bytes), Blobs. */
    private static byte[] cluster(byte[][] blobs) {
        // The offset table has one more entry than there are blobs. Offsets count from the table's
        // start, so for one 100-byte blob the offsets are 8 and 108 and the array is 109 bytes
        // long.
        int laenge = 4 * (blobs.length + 1);
        for (byte[] b : blobs) laenge += b.length;
        ByteBuffer c = le(1 + laenge).put((byte) 1);
        int offset = 4 * (blobs.length + 1);
        for (byte[] b : blobs) { c.putInt(offset); offset += b.length; }
        // The closing offset marks the end of the last blob, so each blob's length is the next
        // offset minus its own.
        c.putInt(offset);
        for (byte[] b : blobs) c.put(b);
        return c.array();
    }

    private static ByteBuffer le(int n) {
        // ZIM stores all its numbers little-endian.
        return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Eine GET-Anfrage des WebViews. */
    static WebResourceRequest anfrage(String url, Map<String, String> kopf) {
        // Only the URL, the method and the header map matter to antwort; kopf may be null, which
        // antwort checks for.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return kopf; }
        };
    }

    private ZimBauer() {}
}
