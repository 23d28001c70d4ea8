/*
 * Subclass of b that keeps a running count of bytes written and reports it through the outer h
 * object. Each write passes the bytes to super first and then adds their length to the count.
 * Reports are limited to one per second, with one more when the count reaches a exactly.
 */
package com.huawei.hms.update.a;

import java.io.File;
import java.io.IOException;

class i extends b {
    final int a;
    final String b;
    private long lastReportTime;
    private int written;
    final h c;

    i(h outer, File file, int mode, int total, String name) {
        super(file, mode);
        this.c = outer;
        this.lastReportTime = 0L;
        // Counting starts from c.c.b() rather than zero, so written is that starting value plus
        // every length written here.
        this.written = c.c.b();
        this.a = total;
        this.b = name;
    }

    private void reportProgress(int progress) {
        // The same count goes to both c.c.a, with this.c.b() and the name, and h.a, with code 2100
        // and the total a.
        c.c.a(this.c.b(), progress, this.b);
        h.a(this.c, 2100, progress, this.a);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        super.write(buffer, offset, length);
        this.written += length;
        // beyond 200 MB no progress is reported
        if (this.written <= 209715200) {
            long now = System.currentTimeMillis();
            // At most one report per second; lastReportTime starts at 0, so the first write reports.
            if (Math.abs(now - this.lastReportTime) > 1000L) {
                this.lastReportTime = now;
                this.reportProgress(this.written);
            }

            // This fires even if a timed report went out under a second ago; a count that jumps
            // past a without equalling it never triggers this report.
            if (this.written == this.a) {
                this.reportProgress(this.written);
            }

        }
    }
}
