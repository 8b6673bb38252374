package brirora.band;

import com.batalmid.mid.MidiTrack;

import java.util.Arrays;

/**
 * Corta una pista MIDI por un tick: se queda solo con lo anterior y cierra
 * lo que quede abierto (las notas en curso y los cambios de pitch bend) en
 * ese mismo tick.
 */
abstract class MidiTrackSlicer {
    /**
     * Recorta la pista: se queda con los eventos anteriores al corte (dos ticks antes
     * de {@code tick}) y cierra en él las notas que siguen sonando. Los canales con
     * pitch bend desplazado vuelven al centro y los controladores posteriores al corte
     * se recolocan en él.
     *
     * @param track la pista completa.
     * @param tick el tick de corte.
     * @param release true para recortar aunque no haya eventos después del corte y
     *                cerrar también las notas que no se sueltan nunca.
     */
    static MidiTrack slice(MidiTrack track, long tick, boolean release) {
        // The cut sits two ticks before tick: with tick 480, events below 478 are kept, notes are
        // closed at 478 and the note-0 NoteOff goes at 479. A tick of 2 or less returns the track
        // unchanged.
        long duration = tick - 2;
        if (track == null || duration <= 0) {
            return track;
        }

        boolean hasLater = false;
        for (com.batalmid.mid.event.MidiEvent mevent : track.getEvents()) {
            if (mevent.getTick() >= duration) {
                hasLater = true;
                break;
            }
        }
        // With nothing at or after the cut and no release asked, the same track instance comes
        // back.
        if (!hasLater && !release) {
            return track;
        }

        MidiTrack beforeTrack = new MidiTrack();
        com.batalmid.mid.event.NoteOff latestNoteOff = null;
        int latestNoteOffChannel = -1;
        // Notas que siguen sonando en el corte (por canal y nota).
        int[][] playing = new int[16][128];
        // Último pitch bend previo al corte por canal (-1 = ninguno, 8192 = reposo).
        int[] bendBefore = new int[16];
        Arrays.fill(bendBefore, -1);
        // Último valor de cada controlador posterior al corte, por canal y tipo.
        java.util.Map<Integer, Integer> controlBefore = new java.util.LinkedHashMap<Integer, Integer>();

        for (com.batalmid.mid.event.MidiEvent mevent : track.getEvents()) {
            boolean before = mevent.getTick() < duration;

            // Events without a channel are kept whatever their tick, even after the cut.
            if (!(mevent instanceof com.batalmid.mid.event.ChannelEvent)) {
                beforeTrack.insertEvent(mevent);
                continue;
            }
            int channel = ((com.batalmid.mid.event.ChannelEvent) mevent).getChannel();

            if (mevent instanceof com.batalmid.mid.event.NoteOn) {
                com.batalmid.mid.event.NoteOn noteOn = (com.batalmid.mid.event.NoteOn) mevent;
                int noteVal = noteOn.getNoteValue() & 0x7F;

                // Note starts after the cut are dropped.
                if (noteOn.getVelocity() > 0) {
                    if (before) {
                        playing[channel][noteVal]++;
                        beforeTrack.insertEvent(mevent);
                    }
                    continue;
                }
                // NoteOn con velocidad 0 hace de NoteOff
            }
            if (mevent instanceof com.batalmid.mid.event.NoteOn || mevent instanceof com.batalmid.mid.event.NoteOff) {
                int noteValue = mevent instanceof com.batalmid.mid.event.NoteOn
                        ? ((com.batalmid.mid.event.NoteOn) mevent).getNoteValue()
                        : ((com.batalmid.mid.event.NoteOff) mevent).getNoteValue();
                noteValue &= 0x7F;

                // A NoteOff on note 0 with no note 0 sounding is not copied. Only the last one
                // before the cut is kept, or the channel of one after it, and a single one is
                // written at the end.
                if (mevent instanceof com.batalmid.mid.event.NoteOff && noteValue == 0 && playing[channel][0] == 0) {
                    if (before) {
                        latestNoteOff = (com.batalmid.mid.event.NoteOff) mevent;
                    } else {
                        latestNoteOffChannel = channel;
                    }
                } else if (before && playing[channel][noteValue] > 0) {
                    playing[channel][noteValue]--;
                    beforeTrack.insertEvent(mevent);
                } else if (!before && playing[channel][noteValue] > 0) {
                    playing[channel][noteValue]--;
                    beforeTrack.insertEvent(new com.batalmid.mid.event.NoteOff(duration, channel, noteValue, 0));
                } else if (before) {
                    beforeTrack.insertEvent(mevent);
                }
            } else if (mevent instanceof com.batalmid.mid.event.PitchBend) {
                if (before) {
                    bendBefore[channel] = ((com.batalmid.mid.event.PitchBend) mevent).getBendAmount();
                    beforeTrack.insertEvent(mevent);
                }
            } else if (mevent instanceof com.batalmid.mid.event.Controller) {
                if (before) {
                    beforeTrack.insertEvent(mevent);
                } else {
                    com.batalmid.mid.event.Controller c = (com.batalmid.mid.event.Controller) mevent;
                    // The key holds the channel in the high bits and the controller type in the
                    // low 8, so channel 2, type 7 gives 0x207. Later values overwrite earlier
                    // ones, so the last value after the cut wins, in first-seen order.
                    controlBefore.put((channel << 8) | (c.getControllerType() & 0xFF), c.getValue());
                }
            } else {
                if (before) {
                    beforeTrack.insertEvent(mevent);
                }
            }
        }

        // Cada controlador posterior al corte se recoloca en el tick de corte.
        for (java.util.Map.Entry<Integer, Integer> entry : controlBefore.entrySet()) {
            beforeTrack.insertEvent(new com.batalmid.mid.event.Controller(
                    duration, entry.getKey() >> 8, entry.getKey() & 0xFF, entry.getValue()));
        }

        // Los canales con pitch bend fuera del reposo vuelven al centro en el tick de corte.
        for (int c = 0; c < 16; c++) {
            if (bendBefore[c] != -1 && bendBefore[c] != 8192) {
                // 64 × 128 = 8192 puts the bend back at the rest value tested above.
                beforeTrack.insertEvent(new com.batalmid.mid.event.PitchBend(duration, c, 0, 64));
            }
        }

        // Si se pide, cierra todas las notas que siguieran sonando en el corte.
        if (release) {
            for (int c = 0; c < 16; c++) {
                for (int note = 1; note < 128; note++) {
                    while (playing[c][note] > 0) {
                        beforeTrack.insertEvent(new com.batalmid.mid.event.NoteOff(duration, c, note, 0));
                        // If no marker came after the cut, the end marker takes the channel of the
                        // marker kept before it, or else the first channel closed here.
                        if (latestNoteOffChannel < 0) {
                            latestNoteOffChannel = (latestNoteOff != null) ? latestNoteOff.getChannel() : c;
                        }
                        playing[c][note]--;
                    }
                }
            }
        }

        if (latestNoteOffChannel >= 0) {
            beforeTrack.insertEvent(new com.batalmid.mid.event.NoteOff(tick - 1, latestNoteOffChannel, 0, 0));
        } else if (latestNoteOff != null) {
            beforeTrack.insertEvent(latestNoteOff);
        }
        return beforeTrack;
    }
}
