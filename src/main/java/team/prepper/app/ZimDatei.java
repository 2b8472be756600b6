package team.prepper.app;

import com.github.luben.zstd.ZstdInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.tukaani.xz.XZInputStream;

/**
 * Lesezugriff auf eine ZIM-Datei (OpenZIM). Eine ZIM-Datei ist ein Archiv aus
 * Einträgen (HTML, Bilder, Metadaten ...), deren Inhalte in Clustern liegen.
 *
 * Aufbau (vereinfacht):
 *   - Kopf fester Größe mit Magic-Zahl und Offsets
 *   - MIME-Typen-Liste
 *   - Verzeichniseinträge (sortiert nach Namensraum + Pfad)
 *   - Titel-Liste (Indizes der Einträge, nach Titel sortiert)
 *   - URL-Liste (Offsets der Einträge)
 *   - Cluster-Liste (Offsets der Cluster)
 *   - Cluster = ein Byte Kompressionsart + Datenblöcke (Inhalte)
 *
 * Unkomprimierte Cluster werden direkt aus der Datei gelesen, komprimierte
 * (zstd/xz) einmal entpackt und zwischengespeichert.
 */
public class ZimDatei implements Closeable {

    private static final int KEIN = -1;

    /** Magische Kennung einer ZIM-Datei (0x44D495A). */
    public static final int MAGIC = 72173914;

    private final RandomAccessFile datei;
    private final FileChannel kanal;
    private final long dateiLaenge;

    public final int major;
    public final int minor;
    public final int anzahl;
    public final int clusterAnzahl;
    public final int hauptseite;
    public final boolean neuesSchema;

    private final long pfadPos;      // Offsets innerhalb der Datei
    private final long titelPos;
    private final long clusterPos;
    private final long pruefPos;

    private final List<String> mimes = new ArrayList<>();
    /** Liste der Verzeichnis-Indizes, nach Titel sortiert (null: keine Titel-Liste). */
    private int[] titelListe;

    // kleiner LRU-Cache für entpackte Cluster
    private final Map<Integer, byte[]> cache = new LinkedHashMap<Integer, byte[]>(8, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<Integer, byte[]> eintrag) {
            return size() > 6;
        }
    };

    /** Ein Verzeichniseintrag der ZIM-Datei. */
    public static class Eintrag {
        public char ns;          // Namensraum: 'A' Artikel (altes Schema), 'C' Inhalte (neues Schema), 'M' Metadaten ...
        public String pfad;      // URL-Teil
        public String titel;
        public int mime;         // 65535 = Weiterleitung, 65534/65533 = ohne Inhalt
        public int ziel;         // bei Weiterleitungen: Ziel-Index
        public int cluster;
        public int blob;
        public int index;

        public boolean weiterleitung() {
            return mime == 0xFFFF;
        }

        public String anzeigeTitel() {
            return titel == null || titel.isEmpty() ? pfad : titel;
        }
    }

    /** Ein ausgelesener Inhalt. */
    public static class Blob {
        public final String mime;
        public final long laenge;
        public final InputStream daten;

        Blob(String mime, long laenge, InputStream daten) {
            this.mime = mime;
            this.laenge = laenge;
            this.daten = daten;
        }
    }

    public ZimDatei(File file) throws IOException {
        datei = new RandomAccessFile(file, "r");
        kanal = datei.getChannel();
        dateiLaenge = kanal.size();

        ByteBuffer k = lesen(0, 80);
        if (k.limit() < 80 || k.getInt(0) != MAGIC) {
            close();
            throw new IOException("Keine ZIM-Datei");
        }
        major = k.getShort(4) & 0xFFFF;
        minor = k.getShort(6) & 0xFFFF;
        anzahl = k.getInt(24);
        clusterAnzahl = k.getInt(28);
        pfadPos = k.getLong(32);
        titelPos = k.getLong(40);
        clusterPos = k.getLong(48);
        long mimePos = k.getLong(56);
        hauptseite = k.getInt(64);
        pruefPos = k.getLong(72);

        mimeListeLesen(mimePos);
        neuesSchema = major >= 6 && minor >= 1;
        titelListeLaden();
    }

    @Override
    public void close() throws IOException {
        datei.close();
    }

    // ---------- niedrige Leseebene ----------

    private ByteBuffer lesen(long pos, int laenge) throws IOException {
        ByteBuffer puffer = ByteBuffer.allocate(laenge).order(ByteOrder.LITTLE_ENDIAN);
        while (puffer.hasRemaining() && kanal.read(puffer, puffer.position() + pos) >= 0) { /*weiter*/ }
        ((Buffer) puffer).flip();
        return puffer;
    }

    private long ulong(long pos) throws IOException {
        return lesen(pos, 8).getLong(0);
    }

    private int uint(long pos) throws IOException {
        return lesen(pos, 4).getInt(0);
    }

    private void mimeListeLesen(long pos) throws IOException {
        // bis zum ersten leeren Eintrag oder Dateiende
        ByteBuffer puffer = lesen(pos, (int) Math.min(64 * 1024, dateiLaenge - pos));
        ByteArrayOutputStream aus = new ByteArrayOutputStream();
        while (puffer.hasRemaining()) {
            byte b = puffer.get();
            if (b == 0) {
                if (aus.size() == 0) break;
                mimes.add(new String(aus.toByteArray(), StandardCharsets.UTF_8));
                aus.reset();
            } else {
                aus.write(b);
            }
        }
    }

    /** MIME-Typ über Index (bei ungültigem Index: Standardtyp). */
    public String mime(int index) {
        return index >= 0 && index < mimes.size() ? mimes.get(index) : "application/octet-stream";
    }

    // ---------- Verzeichniseinträge ----------

    /** Liest den Eintrag mit dem angegebenen Index. */
    public Eintrag eintrag(int index) throws IOException {
        long pos = ulong(pfadPos + 8L * index);
        int blockGroesse = 512;
        ByteBuffer puffer;
        Eintrag e;
        int p;
        int nulPfad;
        int nulTitel;
        while (true) {
            puffer = lesen(pos, (int) Math.min(blockGroesse, dateiLaenge - pos));
            e = new Eintrag();
            e.index = index;
            e.mime = puffer.getShort(0) & 0xFFFF;
            e.ns = (char) (puffer.get(3) & 0xFF);
            if (e.weiterleitung()) {
                e.ziel = puffer.getInt(8);
                p = 12;
            } else if (e.mime == 0xFFFE || e.mime == 0xFFFD) {   // Einträge ohne Cluster/Blob
                p = 8;
            } else {
                e.cluster = puffer.getInt(8);
                e.blob = puffer.getInt(12);
                p = 16;
            }
            nulPfad = nullBei(puffer, p);
            nulTitel = nulPfad < 0 ? KEIN : nullBei(puffer, nulPfad + 1);
            if (nulTitel >= 0) break;
            // Pfad/Titel passen nicht in den gelesenen Block - größer lesen und erneut versuchen
            if (blockGroesse >= 64 * 1024 || blockGroesse + pos >= dateiLaenge) throw new IOException("Eintrag unlesbar");
            blockGroesse *= 4;
        }
        e.pfad = text(puffer, p, nulPfad);
        e.titel = text(puffer, nulPfad + 1, nulTitel);
        return e;
    }

    private static int nullBei(ByteBuffer p, int von) {
        for (int i = von; i < p.limit(); i++) if (p.get(i) == 0) return i;
        return KEIN;
    }

    private static String text(ByteBuffer p, int von, int bis) {
        byte[] b = new byte[bis - von];
        for (int i = 0; i < b.length; i++) b[i] = p.get(von + i);
        return new String(b, StandardCharsets.UTF_8);
    }

    private static int vergleiche(char nsA, String pfadA, char nsB, String pfadB) {
        if (nsA != nsB) return nsA < nsB ? -1 : 1;
        return vergleicheBytes(pfadA, pfadB);
    }

    // Byte-Vergleich nach UTF-8 (vorzeichenlos) - entspricht der Sortierung in der Datei
    private static int vergleicheBytes(String a, String b) {
        byte[] ba = a.getBytes(StandardCharsets.UTF_8), bb = b.getBytes(StandardCharsets.UTF_8);
        int n = Math.min(ba.length, bb.length);
        for (int i = 0; i < n; i++) {
            int d = (ba[i] & 0xFF) - (bb[i] & 0xFF);
            if (d != 0) return d;
        }
        return ba.length - bb.length;
    }

    /** Binärsuche nach Namensraum + Pfad. Liefert null, wenn nicht vorhanden. */
    public Eintrag finde(char ns, String pfad) throws IOException {
        int von = 0, bis = anzahl - 1;
        while (von <= bis) {
            int mitte = (von + bis) >>> 1;
            Eintrag e = eintrag(mitte);
            int cmp = vergleiche(e.ns, e.pfad, ns, pfad);
            if (cmp == 0) return e;
            if (cmp < 0) von = mitte + 1; else bis = mitte - 1;
        }
        return null;
    }

    /** Folgt Weiterleitungen bis zum echten Eintrag. null bei Endlosschleife/defekten Zeigern. */
    public Eintrag aufloesen(Eintrag e) throws IOException {
        int sprung = 0;
        while (e != null && e.weiterleitung() && sprung++ < 8) e = eintrag(e.ziel);
        return e != null && e.weiterleitung() ? null : e;
    }

    /**
     * Eintrag zu einer URL: im neuen Schema zuerst der Pfad im Namensraum 'C',
     * dann "&lt;NS&gt;/&lt;Pfad&gt;", im alten Schema zuletzt der Pfad im Namensraum 'A'.
     */
    public Eintrag findeUrl(String url) throws IOException {
        Eintrag e = null;
        if (neuesSchema) {
            e = finde('C', url);
        }
        if (e == null && url.length() > 2 && url.charAt(1) == '/') {
            e = finde(url.charAt(0), url.substring(2));
        }
        if (e == null && !neuesSchema) {
            e = finde('A', url);   // altes Schema: ohne Namensraum-Präfix
        }
        return aufloesen(e);
    }

    /** Web-URL eines aufgelösten Eintrags (ohne führenden Schrägstrich). */
    public String url(Eintrag e) {
        if (neuesSchema && e.ns == 'C') return e.pfad;
        return e.ns + "/" + e.pfad;
    }

    /** Startseite (mainPage im Kopf, W/mainPage als Rückfall). */
    public Eintrag startseite() throws IOException {
        Eintrag e = hauptseite != KEIN && hauptseite >= 0 && hauptseite < anzahl ? aufloesen(eintrag(hauptseite)) : null;
        if (e == null) e = aufloesen(finde('W', "mainPage"));
        return e;
    }

    /** Metadaten-Wert (z. B. "Title", "Description", "Language"). */
    public String meta(String name) {
        try {
            Eintrag e = aufloesen(finde('M', name));
            if (e == null) return null;
            Blob b = blob(e);
            return new String(alles(b.daten), StandardCharsets.UTF_8);
        } catch (IOException ungueltig) {
            return null;
        }
    }

    // ---------- Inhalte / Cluster ----------

    private long clusterStart(int index) throws IOException {
        return ulong(clusterPos + 8L * index);
    }

    private long clusterEnde(int index, long start) throws IOException {
        long ende = index + 1 < clusterAnzahl ? clusterStart(index + 1) : 0;
        if (ende <= start) {
            // kein folgender Cluster dahinter -> bis zur Prüfsumme bzw. zum Dateiende
            return pruefPos > start ? pruefPos : dateiLaenge;
        }
        return ende;
    }

    /** Inhalt (Artikel, Bild, ...) eines Eintrags. Wirft IOException bei Weiterleitung/ungültigem Blob. */
    public Blob blob(Eintrag e) throws IOException {
        if (e.weiterleitung() || e.mime >= 0xFFFD) throw new IOException("Kein Inhalt");
        String mime = mime(e.mime);
        long start = clusterStart(e.cluster);
        int info = lesen(start, 1).get(0) & 0xFF;
        int kompression = info & 0x0F;
        boolean langeOffsets = (info & 0x10) != 0;
        int breite = langeOffsets ? 8 : 4;

        // unkomprimiert: direkt aus dem Dateibereich lesen, ohne den Blob in den Speicher zu laden
        if (kompression == 0 || kompression == 1) {
            long offsetTab = start + 1;
            long ersteBlockStart = langeOffsets ? ulong(offsetTab) : uint(offsetTab) & 0xFFFFFFFFL;
            long blobAnzahl = ersteBlockStart / breite - 1;
            if (e.blob < 0 || e.blob >= blobAnzahl) throw new IOException("Blob fehlt");
            ByteBuffer ob = lesen(offsetTab + (long) e.blob * breite, 2 * breite);
            long von = langeOffsets ? ob.getLong(0) : ob.getInt(0) & 0xFFFFFFFFL;
            long bis = langeOffsets ? ob.getLong(8) : ob.getInt(4) & 0xFFFFFFFFL;
            return new Blob(mime, bis - von, new BereichStrom(offsetTab + von, bis - von));
        }

        // komprimiert (zstd, xz): Cluster einmal entpacken, Blobs direkt liefern
        byte[] daten = entpackt(e.cluster, start, kompression);
        ByteBuffer db = ByteBuffer.wrap(daten).order(ByteOrder.LITTLE_ENDIAN);
        long ersteBlockStart = langeOffsets ? db.getLong(0) : db.getInt(0) & 0xFFFFFFFFL;
        long blobAnzahl = ersteBlockStart / breite - 1;
        if (e.blob < 0 || e.blob >= blobAnzahl) throw new IOException("Blob fehlt");
        int oStart = e.blob * breite;
        int von = (int) (langeOffsets ? db.getLong(oStart) : db.getInt(oStart) & 0xFFFFFFFFL);
        int bis = (int) (langeOffsets ? db.getLong(oStart + breite) : db.getInt(oStart + breite) & 0xFFFFFFFFL);
        return new Blob(mime, bis - von, new ByteArrayInputStream(daten, von, bis - von));
    }

    /** Entpackte Daten eines komprimierten Clusters (mit LRU-Cache). */
    private byte[] entpackt(int index, long start, int kompression) throws IOException {
        synchronized (cache) {
            byte[] hit = cache.get(index);
            if (hit != null) return hit;
        }
        long ende = clusterEnde(index, start);
        InputStream src = new BereichStrom(start + 1, ende - start - 1);   // ohne Info-Byte
        InputStream dekomp;
        if (kompression == 5) {
            dekomp = new ZstdInputStream(src);
        } else if (kompression == 4) {
            dekomp = new XZInputStream(src);
        } else {
            throw new IOException("Kompression " + kompression + " nicht unterstützt");
        }
        byte[] daten;
        try {
            daten = alles(dekomp);
        } finally {
            dekomp.close();
        }
        synchronized (cache) {
            cache.put(index, daten);
        }
        return daten;
    }

    /**
     * Einfacher Bereichs-Header ("bytes=a-b", höchstens ein Bereich).
     * Liefert {von, bis} (beide inklusive, auf die Größe begrenzt) oder null wenn
     * der Header fehlt/ungültig ist.
     */
    public static long[] bereich(String range, long gesamt) {
        if (range == null || gesamt <= 0) return null;
        String r = range.trim().toLowerCase(Locale.ROOT);
        if (!r.startsWith("bytes=") || r.indexOf(',') >= 0) return null;   // nur ein Bereich unterstützt
        String[] teile = r.substring(6).trim().split("-", -1);
        if (teile.length != 2) return null;
        try {
            long a, b;
            if (teile[0].isEmpty()) {          // "-500" = die letzten 500 Bytes
                long n = Long.parseLong(teile[1].trim());
                if (n <= 0) return null;
                a = Math.max(0, gesamt - n);
                b = gesamt - 1;
            } else {
                a = Long.parseLong(teile[0].trim());
                b = teile[1].trim().isEmpty() ? gesamt - 1 : Math.min(gesamt - 1, Long.parseLong(teile[1].trim()));
            }
            if (a < 0 || a >= gesamt || b < a) return null;
            return new long[]{a, b};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Schneidet einen Bereich aus einem Strom (zum Vorspulen via skip, dann Länge begrenzen). */
    public static InputStream ausschnitt(InputStream src, long von, long laenge) throws IOException {
        for (long rest = von; rest > 0; ) {
            long s = src.skip(rest);
            if (s <= 0) {
                if (src.read() < 0) break;   // skip kommt nicht weiter: per Lesen vorspulen
                s = 1;
            }
            rest -= s;
        }
        return new InputStream() {
            long uebrig = laenge;
            @Override public int read() throws IOException {
                if (uebrig <= 0) return -1;
                int b = src.read();
                if (b >= 0) uebrig--;
                return b;
            }
            @Override public int read(byte[] puffer, int versatz, int menge) throws IOException {
                if (uebrig <= 0) return -1;
                int n = src.read(puffer, versatz, (int) Math.min(menge, uebrig));
                if (n > 0) uebrig -= n;
                return n;
            }
            @Override public int available() throws IOException { return (int) Math.min(src.available(), uebrig); }
            @Override public void close() throws IOException { src.close(); }
        };
    }

    /**
     * Vorspulen + Deckeln in ein und demselben Strom: das Vorspulen bis {@code von}
     * geschieht erst beim ersten Lesen, gelesen wird höchstens bis {@code bis} (inklusive).
     */
    public static InputStream webAusschnitt(InputStream src, long von, long bis) {
        return new InputStream() {
            private long pos = 0;                    // Position im Quellstrom
            private boolean angefangen = false;
            private final long ende = bis + 1;       // exklusives Ende

            private long vor(long n) throws IOException {   // gibt tatsächlich übersprungene Bytes zurück
                long rest = n;
                while (rest > 0) {
                    long s = src.skip(rest);
                    if (s <= 0) {
                        if (src.read() < 0) break;          // skip kommt nicht weiter: per Lesen vorspulen
                        s = 1;
                    }
                    rest -= s;
                    pos += s;
                }
                return n - rest;
            }

            private void start() throws IOException {
                if (angefangen) return;
                angefangen = true;
                vor(von);
            }

            @Override public int read() throws IOException {
                start();
                if (pos >= ende) return -1;
                int b = src.read();
                if (b >= 0) pos++;
                return b;
            }

            @Override public int read(byte[] puffer, int versatz, int menge) throws IOException {
                start();
                if (pos >= ende) return -1;
                int n = src.read(puffer, versatz, (int) Math.min(menge, ende - pos));
                if (n > 0) pos += n;
                return n;
            }

            @Override public long skip(long n) throws IOException {
                start();
                long s = Math.max(0, Math.min(n, ende - pos));        // hinter Bereichsgrenze gibt es nichts mehr
                return vor(s);
            }

            @Override public int available() {
                return (int) Math.min(Integer.MAX_VALUE, Math.max(0, ende - pos));
            }

            @Override public void close() throws IOException { src.close(); }
        };
    }

    static byte[] alles(InputStream in) throws IOException {
        ByteArrayOutputStream aus = new ByteArrayOutputStream(65536);
        byte[] puffer = new byte[65536];
        for (int n; (n = in.read(puffer)) > 0; ) aus.write(puffer, 0, n);
        return aus.toByteArray();
    }

    // ---------- Titelsuche über die Titel-Liste (sortiert nach Titel) ----------

    private void titelListeLaden() {
        try {
            Eintrag e = aufloesen(finde('X', "listing/titleOrdered/v1"));
            if (e == null) return;
            byte[] daten = alles(blob(e).daten);
            ByteBuffer k = ByteBuffer.wrap(daten).order(ByteOrder.LITTLE_ENDIAN);
            int[] liste = new int[daten.length / 4];
            for (int i = 0; i < liste.length; i++) liste[i] = k.getInt(4 * i);
            titelListe = liste;
        } catch (IOException egal) {
            titelListe = null;
        }
    }

    private int titelAnzahl() { return titelListe != null ? titelListe.length : anzahl; }

    private Eintrag titelEintrag(int pos) throws IOException {
        return eintrag(titelListe != null ? titelListe[pos] : uint(titelPos + 4L * pos));
    }

    private boolean artikel(Eintrag e) {
        if (titelListe != null) return true; // Einträge der Titel-Liste gelten alle als Artikel
        return neuesSchema ? e.ns == 'C' : e.ns == 'A';
    }

    /**
     * Findet Artikel, deren Titel mit {@code text} beginnt (ohne Beachtung der
     * Groß-/Kleinschreibung). Gesucht wird mit mehreren Schreibweisen des ersten
     * Zeichens; höchstens {@code max} Treffer, jeder Eintrag nur einmal.
     */
    public List<Eintrag> suche(String text, int max) throws IOException {
        List<Eintrag> treffer = new ArrayList<>();
        if (text == null) text = "";
        text = text.trim();
        if (text.isEmpty()) return treffer;
        LinkedHashSet<String> varianten = new LinkedHashSet<>();
        varianten.add(Character.toUpperCase(text.charAt(0)) + text.substring(1));
        varianten.add(text);
        varianten.add(Character.toLowerCase(text.charAt(0)) + text.substring(1));
        // Präfixtest ohne Groß-/Kleinschreibung
        String kl = text.toLowerCase(Locale.ROOT);
        LinkedHashSet<Integer> gesehen = new LinkedHashSet<>();
        char artikelNs = neuesSchema ? 'C' : 'A';
        for (String suchwort : varianten) {
            int gesamt = titelAnzahl(), l = 0, r = gesamt;
            while (l < r) {
                int mitte = (l + r) >>> 1;
                Eintrag e = titelEintrag(mitte);
                int cmp = titelListe != null ? vergleicheBytes(e.anzeigeTitel(), suchwort)
                        : vergleiche(e.ns, e.anzeigeTitel(), artikelNs, suchwort);
                if (cmp < 0) l = mitte + 1; else r = mitte;
            }
            for (int i = l; i < gesamt && treffer.size() < max; i++) {
                Eintrag e = titelEintrag(i);
                if (titelListe == null && e.ns != artikelNs) break;   // Artikel-Namensraum verlassen
                if (!e.anzeigeTitel().toLowerCase(Locale.ROOT).startsWith(kl)) break;
                // Groß-/Kleinschreibungs-Varianten können dieselbe Seite liefern
                if (artikel(e) && gesehen.add(e.index)) treffer.add(e);
            }
        }
        return treffer;
    }

    /** Liest {@code laenge} Bytes ab Datei-Offset. */
    private class BereichStrom extends InputStream {
        private long pos;
        private final long ende;

        BereichStrom(long start, long laenge) {
            pos = start;
            ende = Math.min(dateiLaenge, start + laenge);
        }

        @Override public int read() throws IOException {
            byte[] einzeln = new byte[1];
            int n = read(einzeln, 0, 1);
            return n <= 0 ? -1 : einzeln[0] & 0xFF;
        }

        @Override public int read(byte[] puffer, int von, int menge) throws IOException {
            if (pos >= ende) return -1;
            int soll = (int) Math.min(menge, ende - pos);
            int n = kanal.read(ByteBuffer.wrap(puffer, von, soll), pos);
            if (n <= 0) return -1;
            pos += n;
            return n;
        }

        @Override public int available() { return (int) Math.min(Integer.MAX_VALUE, ende - pos); }

        @Override public long skip(long n) {
            long s = Math.max(0, Math.min(n, ende - pos));
            pos += s;
            return s;
        }
    }
}
