// Stand-in for Firebase Storage's StorageReference: an object of the store of bytes, kept as the
// file of the same path under FirebaseStorage's folder. Each call's Task completes on the main
// looper, as Firebase's do.
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.UUID;

public class StorageReference {

    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder out = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (segment.isEmpty()) continue;
            if (out.length() > 0) out.append('/');
            out.append(segment);
        }
        return new StorageReference(storage, out.toString());
    }

    public String getPath() {
        return "/" + path;
    }

    private File file() {
        return new File(storage.folder, path);
    }

    /**
     * The bytes are written to the file on the main thread when the posted runnable runs, and no
     * progress is reported, whereas Firebase uploads on its own background threads and reports
     * progress through the task.
     */
    public UploadTask putBytes(final byte[] bytes) {
        final TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        post(new Runnable() {
            @Override
            public void run() {
                File file = file();
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(bytes);
                    storage.downloadTokens.put(path, UUID.randomUUID().toString());
                    source.setResult(new UploadTask.TaskSnapshot());
                } catch (IOException e) {
                    source.setException(new StorageException(e.getMessage(), e));
                }
            }
        });
        return new UploadTask(source.getTask());
    }

    /**
     * A file:// Uri of the stored object with the download token of its upload, so that each upload has its
     * own address; fails for a missing object, as Firebase does.
     */
    public Task<Uri> getDownloadUrl() {
        final TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        post(new Runnable() {
            @Override
            public void run() {
                if (file().isFile()) {
                    source.setResult(Uri.fromFile(file()).buildUpon().appendQueryParameter("token", storage.downloadTokens.get(path)).build());
                } else {
                    source.setException(notFound());
                }
            }
        });
        return source.getTask();
    }

    public Task<Void> delete() {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        post(new Runnable() {
            @Override
            public void run() {
                if (file().isFile() && file().delete()) {
                    storage.downloadTokens.remove(path);
                    source.setResult(null);
                } else {
                    source.setException(notFound());
                }
            }
        });
        return source.getTask();
    }

    /** The stored bytes, read at once on the calling thread (used by FirebaseImageLoader). */
    public byte[] bytes() throws StorageException {
        try {
            if (!file().isFile()) throw notFound();
            return Files.readAllBytes(file().toPath());
        } catch (IOException e) {
            throw new StorageException(e.getMessage(), e);
        }
    }

    /**
     * This exception carries only a message, whereas Firebase's StorageException also has an error
     * code, here ERROR_OBJECT_NOT_FOUND, that callers can test with getErrorCode.
     */
    private StorageException notFound() {
        return new StorageException("Object does not exist at location.", null);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StorageReference && ((StorageReference) other).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public String toString() {
        // The bucket name is fixed here, where Firebase's toString gives the app's own bucket.
        return "gs://stand-in/" + path;
    }
}
