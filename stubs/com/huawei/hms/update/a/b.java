package com.huawei.hms.update.a;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Replacement for the HMS SDK's download file stream (not served): an output stream on a file,
 * opened at the first write; mode Context.MODE_APPEND adds to the file, any other writes it anew.
 */
class b extends OutputStream {
    private final File file;
    private final int mode;
    private OutputStream out;

    b(File file, int mode) {
        this.file = file;
        this.mode = mode;
    }

    @Override
    public void write(int oneByte) throws IOException {
        write(new byte[]{(byte) oneByte}, 0, 1);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        if (out == null) out = new FileOutputStream(file, mode == Context.MODE_APPEND);
        out.write(buffer, offset, length);
    }

    @Override
    public void close() throws IOException {
        if (out != null) out.close();
    }
}
