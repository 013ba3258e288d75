/*
 * Stores events in a file, one line per event: each event is Java-serialized, Base64-encoded on a
 * single line and appended, and getAll decodes every line back into an event. Both add methods end
 * up in add(Collection), and appends keep what is already in the file, so it grows until clear
 * deletes it. Every failure surfaces as a RuntimeException, and getAll also deletes the file when
 * the stored data cannot be decoded.
 */
package com.quabevik.aqua.homepackbuzz.stats.service.client.android.repository;

import android.util.Base64;

import com.quabevik.aqua.homepackbuzz.stats.domain.event.Event;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class EventRepositoryImpl implements EventRepository {
    private final File file;

    public EventRepositoryImpl(File file) {
        this.file = file;
    }

    @Override
    public void add(Event event) {
        add(Arrays.asList(event));
    }

    @Override
    public void add(Collection<Event> events) {
        // Creates any missing parent directories so that FileWriter can create the file itself.
        file.getParentFile().mkdirs();

        PrintWriter pw = null;
        try {
            // Opens in append mode (true), so earlier lines are kept and the new events follow
            // them.
            pw = new PrintWriter(new FileWriter(file, true));
            for (Event event : events) {
                // Each event gets its own ObjectOutputStream, so each line is a complete stream
                // with its own header and can be decoded on its own in getAll.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                oos.writeObject(event);
                // NO_WRAP keeps the whole encoding on one line, so println's line break is the
                // only separator between records.
                pw.println(Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP));
            }
            // PrintWriter keeps its write errors to itself, so they are asked for here.
            if (pw.checkError()) {
                throw new IOException("could not write " + file);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (pw != null) {
                pw.close();
            }
        }
    }

    @Override
    public Collection<Event> getAll() {
        BufferedReader br = null;
        try {
            Collection<Event> events = new ArrayList<Event>();

            // If the file does not exist, for example before any add or after clear, FileReader
            // throws FileNotFoundException, which reaches the general catch and becomes a
            // RuntimeException.
            br = new BufferedReader(new FileReader(file));

            String line;
            while ((line = br.readLine()) != null) {
                // Malformed Base64 makes decode throw IllegalArgumentException, which the first
                // catch treats as corrupt data.
                byte[] raw = Base64.decode(line, Base64.DEFAULT);
                ByteArrayInputStream bais = new ByteArrayInputStream(raw);
                ObjectInputStream ois = new ObjectInputStream(bais);
                Event event = (Event) ois.readObject();
                events.add(event);
            }

            return events;
        } catch (ObjectStreamException | EOFException | IllegalArgumentException e) {
            // NOTE: possibly corrupted file, e.g. a last line cut short by a crash
            if (br != null) {
                try { br.close(); } catch (IOException ignore) {}
                // Nulling the reader stops the finally block from closing it a second time.
                br = null;
            }
            // Deletes the whole file, including lines that were intact, so every stored event is
            // lost before the exception is rethrown.
            file.delete();
            throw new RuntimeException(e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (br != null) {
                try { br.close(); } catch (IOException ignore) {}
            }
        }
    }

    @Override
    public long getDataSize() {
        // Size in bytes of the stored Base64 lines; File.length gives 0 when the file does not
        // exist.
        return file.length();
    }

    @Override
    public void clear() {
        file.delete();
    }

}
