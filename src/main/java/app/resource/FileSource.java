/*
 * Glide Resource wrapping a File. A null file is rejected at construction, get returns the file,
 * getSize reports 1, and recycle releases nothing.
 */
package app.resource;

import java.io.File;

import com.bumptech.glide.load.engine.Resource;

public class FileSource implements Resource {

    public final Object value;

    public FileSource(File file) {
        if (file == null) {
            throw new NullPointerException("Argument must not be null");
        } else {
            this.value = file;
        }
    }

    @Override
    public final Object get() {
        return this.value;
    }

    @Override
    public Class getResourceClass() {
        // Reports the runtime class of the stored file.
        return this.value.getClass();
    }

    @Override
    public void recycle() {}

    @Override
    public final int getSize() {
        return 1;
    }
}
