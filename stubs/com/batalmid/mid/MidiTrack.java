// Stand-in for the MIDI file library's com.batalmid.mid.MidiTrack: the events of one track chunk, ordered by tick,
// and the reading and writing of the chunk (running status, meta and system-exclusive events).
package com.batalmid.mid;

import com.batalmid.mid.event.ChannelAftertouch;
import com.batalmid.mid.event.Controller;
import com.batalmid.mid.event.MidiEvent;
import com.batalmid.mid.event.NoteAftertouch;
import com.batalmid.mid.event.NoteOff;
import com.batalmid.mid.event.NoteOn;
import com.batalmid.mid.event.PitchBend;
import com.batalmid.mid.event.ProgramChange;
import com.batalmid.mid.event.meta.Tempo;
import com.batalmid.mid.event.meta.Text;
import com.batalmid.mid.event.meta.TimeSignature;
import com.batalmid.mid.event.meta.TrackName;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.TreeSet;

public class MidiTrack {

    private final TreeSet<MidiEvent> eventos = new TreeSet<>();
    // ticks from the last event to the end-of-track event
    private long finDelta;

    public TreeSet<MidiEvent> getEvents() {
        return eventos;
    }

    public void insertEvent(MidiEvent evento) {
        eventos.add(evento);
    }

    public boolean removeEvent(MidiEvent evento) {
        return eventos.remove(evento);
    }

    public long getEndOfTrackDelta() {
        return finDelta;
    }

    public void setEndOfTrackDelta(long delta) {
        finDelta = delta;
    }

    /** Tick of the last event (the end-of-track delta not counted). */
    public long getLengthInTicks() {
        return eventos.isEmpty() ? 0 : eventos.last().getTick();
    }

    /** Reads the events of the MTrk chunk held in d[p..fin). */
    static MidiTrack lee(byte[] d, int p, int fin) throws IOException {
        MidiTrack pista = new MidiTrack();
        int[] pos = {p};
        long tick = 0;
        int estado = 0;
        while (pos[0] < fin) {
            long delta = longitudVariable(d, pos, fin);
            tick += delta;
            int inicio = pos[0];
            int b = leeByte(d, pos, fin);
            if (b < 0x80) {
                // running status: the byte read is already data
                if (estado == 0) throw new IOException("data byte with no running status at " + inicio);
                pos[0]--;
                b = estado;
            }
            if (b < 0xF0) {
                estado = b;
                int canal = b & 0x0F;
                int v1 = leeByte(d, pos, fin);
                int v2 = (b & 0xF0) == 0xC0 || (b & 0xF0) == 0xD0 ? 0 : leeByte(d, pos, fin);
                MidiEvent e;
                switch (b & 0xF0) {
                    case 0x80: e = new NoteOff(tick, canal, v1, v2); break;
                    case 0x90: e = new NoteOn(tick, canal, v1, v2); break;
                    case 0xA0: e = new NoteAftertouch(tick, canal, v1, v2); break;
                    case 0xB0: e = new Controller(tick, canal, v1, v2); break;
                    case 0xC0: e = new ProgramChange(tick, canal, v1); break;
                    case 0xD0: e = new ChannelAftertouch(tick, canal, v1); break;
                    default: e = new PitchBend(tick, canal, v1, v2); break;
                }
                e.setDelta(delta);
                pista.insertEvent(e);
            } else if (b == 0xFF) {
                int tipo = leeByte(d, pos, fin);
                int largo = (int) longitudVariable(d, pos, fin);
                if (largo > fin - pos[0]) throw new EOFException("meta event cut short at " + inicio);
                int q = pos[0];
                pos[0] += largo;
                if (tipo == 0x2F) {
                    pista.finDelta = delta;
                    break;
                } else if (tipo == 0x51 && largo == 3) {
                    int mpqn = ((d[q] & 0xFF) << 16) | ((d[q + 1] & 0xFF) << 8) | (d[q + 2] & 0xFF);
                    pista.insertEvent(new Tempo(tick, delta, mpqn));
                } else if (tipo == 0x58 && largo == 4) {
                    pista.insertEvent(new TimeSignature(tick, delta, d[q] & 0xFF, 1 << (d[q + 1] & 0x1F),
                            d[q + 2] & 0xFF, d[q + 3] & 0xFF));
                } else if (tipo == 0x01) {
                    pista.insertEvent(new Text(tick, delta, new String(d, q, largo, StandardCharsets.UTF_8)));
                } else if (tipo == 0x03) {
                    pista.insertEvent(new TrackName(tick, delta, new String(d, q, largo, StandardCharsets.UTF_8)));
                } else {
                    pista.insertEvent(new EventoCrudo(tick, delta, Arrays.copyOfRange(d, inicio, pos[0])));
                }
            } else if (b == 0xF0 || b == 0xF7) {
                int largo = (int) longitudVariable(d, pos, fin);
                if (largo > fin - pos[0]) throw new EOFException("sysex event cut short at " + inicio);
                pos[0] += largo;
                pista.insertEvent(new EventoCrudo(tick, delta, Arrays.copyOfRange(d, inicio, pos[0])));
            } else {
                throw new IOException("invalid status " + b + " at " + inicio);
            }
        }
        return pista;
    }

    /** Writes the MTrk chunk: deltas taken from the ticks, running status, then the end-of-track event. */
    void escribe(ByteArrayOutputStream salida) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        long anterior = 0;
        int estado = 0;
        for (MidiEvent e : eventos) {
            escribeLongitudVariable(b, e.getTick() - anterior);
            anterior = e.getTick();
            byte[] datos = e.getBytes();
            int s = datos[0] & 0xFF;
            if (s < 0xF0 && s == estado) {
                b.write(datos, 1, datos.length - 1);
            } else {
                b.write(datos, 0, datos.length);
                // meta and system-exclusive events cancel running status
                estado = s < 0xF0 ? s : 0;
            }
        }
        escribeLongitudVariable(b, finDelta);
        b.write(0xFF);
        b.write(0x2F);
        b.write(0);
        MidiFile.escribeTexto(salida, "MTrk");
        MidiFile.escribeEntero(salida, b.size(), 4);
        salida.write(b.toByteArray(), 0, b.size());
    }

    private static int leeByte(byte[] d, int[] pos, int fin) throws EOFException {
        if (pos[0] >= fin) throw new EOFException("track chunk cut short");
        return d[pos[0]++] & 0xFF;
    }

    private static long longitudVariable(byte[] d, int[] pos, int fin) throws EOFException {
        long v = 0;
        int b;
        do {
            b = leeByte(d, pos, fin);
            v = (v << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return v;
    }

    private static void escribeLongitudVariable(ByteArrayOutputStream b, long v) {
        v = Math.max(0, v);
        for (int s = 63; s > 0; s -= 7)
            if (v >>> s != 0) b.write((int) (0x80 | ((v >>> s) & 0x7F)));
        b.write((int) (v & 0x7F));
    }
}
