/*
 * Writes through an i built on an h and checks the done, total and status fields that h shows
 * after each write. The test expects an update on the first write, none on a later write within
 * the same second, one again after more than a second, and one when the last byte of the total is
 * written. A second pair of objects, recorded with a size of 200 MB, must report nothing at all.
 */
package com.huawei.hms.update.a;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

public class ProgressStreamTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void reportsAtMostOnceASecondAndAtTheEnd() throws Exception {
        // A real file from the temporary folder, so the written bytes can be checked on disk at
        // the end.
        File file = folder.newFile("update.apk");
        h download = new h("http://127.0.0.1/update.apk", new h.Record());
        // The 10 here matches the total asserted below.
        i stream = new i(download, file, 0, 10, "update.apk");

        // First write of 4 bytes: an update arrives at once with 4 done of 10.
        stream.write(new byte[4], 0, 4);
        assertEquals(2100, download.status);
        assertEquals(4, download.done);
        assertEquals(10, download.total);
        // 7 bytes written in total now, but still within the same second, so the reported count
        // stays at 4.
        stream.write(new byte[3], 0, 3);
        assertEquals("within the second", 4, download.done);
        // Waits past one second, so the next write can report again.
        Thread.sleep(1100);
        // 8 bytes written in total, and 8 is reported.
        stream.write(new byte[1], 0, 1);
        assertEquals(8, download.done);
        // These 2 bytes reach the total of 10, which is reported without waiting for the second to
        // pass.
        stream.write(new byte[2], 0, 2);
        assertEquals("the last bytes", 10, download.done);
        assertEquals(10, download.c.b());
        stream.close();
        // After close the file holds all 10 bytes.
        assertEquals(10, Files.size(file.toPath()));

        // past 200 MB nothing is reported
        h.Record big = new h.Record();
        // 209715200 is 200 × 1024 × 1024, which is where the 200 MB limit of the comment above
        // sits.
        big.a("http://127.0.0.1/big.apk", 209715200, "big.apk");
        h large = new h("http://127.0.0.1/big.apk", big);
        // The total passed is 100 bytes above the recorded size.
        i rest = new i(large, folder.newFile("big.apk"), 0, 209715300, "big.apk");
        rest.write(new byte[1], 0, 1);
        rest.close();
        // Nothing was reported for this write.
        assertEquals(0, large.done);
    }
}
