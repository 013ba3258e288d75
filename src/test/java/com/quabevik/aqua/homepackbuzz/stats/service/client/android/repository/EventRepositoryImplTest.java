/*
 * Checks how EventRepositoryImpl handles an unreadable file. getAll throws a RuntimeException, the
 * file is deleted and the store starts empty. This holds both for a line that decodes to no object
 * and for a last line cut mid-write. A write that fails, as on /dev/full, must also reach the
 * caller as a RuntimeException.
 */
package com.quabevik.aqua.homepackbuzz.stats.service.client.android.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quabevik.aqua.homepackbuzz.stats.domain.event.Event;
import com.quabevik.aqua.homepackbuzz.stats.domain.event.device.app.HomepackApkInstallEvent;

import java.io.File;
import java.io.FileWriter;
import java.io.ObjectStreamException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventRepositoryImplTest {

    @Test
    public void corruptFileIsDeletedAndStoreStartsOver() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "stats/events");
        EventRepositoryImpl repository = new EventRepositoryImpl(file);
        repository.add(new HomepackApkInstallEvent("a.b", "1", "k=v", 1L));
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write("bm90IGFuIGV2ZW50\n"); // Base64 of bytes that are no serialized object
        }

        try {
            repository.getAll();
            fail();
        } catch (RuntimeException e) {
            // The cause shows the line decoded but deserializing failed; afterwards the file is
            // gone and the size is 0.
            assertTrue(e.getCause() instanceof ObjectStreamException);
        }
        assertFalse(file.exists());
        assertEquals(0, repository.getDataSize());

        // a last line cut short by a crash, within a Base64 quad or after one
        repository.add(new HomepackApkInstallEvent("a.b", "1", "k=v", 1L));
        // The single stored event as one text line, which the loop cuts short.
        String line = new String(Files.readAllBytes(file.toPath()), "UTF-8").trim();
        // For a 300-character line, 300 / 8 * 4 = 148 ends on a whole Base64 quad and 149 leaves
        // one stray character; both cuts must be rejected.
        for (int cut : new int[] {line.length() / 8 * 4, line.length() / 8 * 4 + 1}) {
            // The file was just deleted, so each pass starts a fresh file holding one complete
            // event.
            repository.add(new HomepackApkInstallEvent("a.b", "1", "k=v", 1L));
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.write(line.substring(0, cut));
            }
            try {
                repository.getAll();
                fail();
            } catch (RuntimeException expected) {
            }
            assertFalse(file.exists());
        }

        repository.add(new HomepackApkInstallEvent("a.b", "1", "k=v", 2L));
        Event event = repository.getAll().iterator().next();
        // getAll is called twice and still sees the one event, so reading does not remove events;
        // the id 2 shows that nothing from the deleted file came back.
        assertEquals(1, repository.getAll().size());
        assertEquals(2L, ((HomepackApkInstallEvent) event).getHomepackId());
    }

    @Test(expected = RuntimeException.class)
    public void aFailedWriteReachesTheCaller() {
        // Every write to /dev/full fails with no space left on the device, so add must throw
        // instead of dropping the event.
        new EventRepositoryImpl(new File("/dev/full")).add(new HomepackApkInstallEvent("a.b", "1", "k=v", 1L));
    }
}
