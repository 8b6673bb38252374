// Stand-in for the MIDI file library's com.batalmid.mid.MidiFile: reads and writes standard MIDI files
// (format 0 and 1) as a resolution and a list of tracks.
package com.batalmid.mid;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class MidiFile {

    // ticks per quarter note (the raw division word of the header)
    private final int resolucion;
    private final List<MidiTrack> pistas = new ArrayList<>();

    public MidiFile(int resolution) {
        resolucion = resolution;
    }

    public MidiFile(File file) throws FileNotFoundException, IOException {
        byte[] d = new byte[(int) file.length()];
        try (DataInputStream entrada = new DataInputStream(new FileInputStream(file))) {
            entrada.readFully(d);
        }
        if (d.length < 14 || !new String(d, 0, 4, StandardCharsets.ISO_8859_1).equals("MThd"))
            throw new IOException("not a standard MIDI file: " + file);
        resolucion = (int) leeEntero(d, 12, 2);
        long p = 8 + leeEntero(d, 4, 4);
        // every MTrk chunk is a track; other chunks are skipped
        while (p + 8 <= d.length) {
            String tipo = new String(d, (int) p, 4, StandardCharsets.ISO_8859_1);
            long fin = Math.min(d.length, p + 8 + leeEntero(d, (int) p + 4, 4));
            if (tipo.equals("MTrk")) pistas.add(MidiTrack.lee(d, (int) p + 8, (int) fin));
            p = fin;
        }
    }

    public int getResolution() {
        return resolucion;
    }

    public List<MidiTrack> getTracks() {
        return pistas;
    }

    public void addTrack(MidiTrack track) {
        pistas.add(track);
    }

    public void addTrack(MidiTrack track, int index) {
        pistas.add(index, track);
    }

    public void removeTrack(int index) {
        pistas.remove(index);
    }

    /** Format 0 for a single track, 1 for more. */
    public void writeToFile(File file) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        escribeTexto(b, "MThd");
        escribeEntero(b, 6, 4);
        escribeEntero(b, pistas.size() > 1 ? 1 : 0, 2);
        escribeEntero(b, pistas.size(), 2);
        escribeEntero(b, resolucion, 2);
        for (MidiTrack pista : pistas) pista.escribe(b);
        try (FileOutputStream salida = new FileOutputStream(file)) {
            b.writeTo(salida);
        }
    }

    private static long leeEntero(byte[] d, int p, int bytes) {
        long v = 0;
        for (int i = 0; i < bytes; i++) v = (v << 8) | (d[p + i] & 0xFF);
        return v;
    }

    static void escribeEntero(ByteArrayOutputStream b, long v, int bytes) {
        for (int i = bytes - 1; i >= 0; i--) b.write((int) (v >>> (8 * i)) & 0xFF);
    }

    static void escribeTexto(ByteArrayOutputStream b, String texto) {
        byte[] t = texto.getBytes(StandardCharsets.ISO_8859_1);
        b.write(t, 0, t.length);
    }
}
