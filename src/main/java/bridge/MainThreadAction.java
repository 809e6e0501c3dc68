package bridge;

import java.io.File;

import channels.ChannelHost;

import collections.CollectionUtils;

import runtime.LongHolder;

import tuples.Pair;

/**
 * Posted to the main thread once an update download is complete. Kind 9, the only one used,
 * replies with the file's absolute path and its size in bytes.
 */
public final class MainThreadAction implements Runnable {
    public final ChannelHost result;
    public final File file;
    public final LongHolder size;
    public final int kind;

    public MainThreadAction(ChannelHost result, File file, LongHolder size, int kind) {
        this.result = result;
        this.file = file;
        this.size = size;
        this.kind = kind;
    }

    @Override
    public void run() {
        this.result.success(CollectionUtils.mapOf(new Pair("path", this.file.getAbsolutePath()), new Pair("size", this.size.value)));
    }
}
