/*
 * getObject and setObject read and write one whole value with Java serialization, in a file named
 * by the key. Both lock on the class object, so every DataStore, whatever its type parameter,
 * shares one lock. Reads and writes made in this process therefore do not interleave.
 */
package Logics;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps Serializable values by key, one file a key in the app's files folder.
 */
public class DataStore<T> {
    private final File mDir;

    public DataStore(Context context) {
        mDir = context.getFilesDir();
    }

    /**
     * Null when nothing is stored under the key or it cannot be read.
     */
    @SuppressWarnings("unchecked")
    public T getObject(String key) {
        File file = new File(mDir, key);
        // A missing file gives null without taking the lock.
        if (!file.exists()) {
            return null;
        }
        synchronized (DataStore.class) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                // The cast is unchecked. A value of another type stored under the key only fails
                // where the caller uses it.
                return (T) in.readObject();
            } catch (Exception e) {
                // A read failure is only written to Logcat. A null context and false keep it from
                // the service.
                LOG.logError(null, "DataStore could not read [" + key + "]", e, false);
                return null;
            }
        }
    }

    public void setObject(String key, T value) {
        synchronized (DataStore.class) {
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(mDir, key)))) {
                // A write failure is thrown as a RuntimeException, unlike a read failure. A value
                // that is not Serializable fails the same way.
                out.writeObject((Serializable) value);
            } catch (Exception e) {
                throw new RuntimeException("DataStore could not write [" + key + "]", e);
            }
        }
    }
}
