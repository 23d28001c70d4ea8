package com.huawei.hms.update.a;

/**
 * Replacement for the HMS SDK's update download (not served), with the members its file stream
 * uses: c, the download's saved progress; b(), the download's address; a(...), a progress report,
 * kept as the download's last status, byte count and total.
 */
class h {
    /** Progress saved for a download, so that a new stream goes on from it. */
    static class Record {
        private String url;
        private int bytes;
        private String name;

        int b() {
            return bytes;
        }

        void a(String url, int bytes, String name) {
            this.url = url;
            this.bytes = bytes;
            this.name = name;
        }
    }

    final Record c;
    private final String url;
    int status;
    int done;
    int total;

    h(String url, Record c) {
        this.url = url;
        this.c = c;
    }

    String b() {
        return url;
    }

    static void a(h download, int status, int done, int total) {
        download.status = status;
        download.done = done;
        download.total = total;
    }
}
