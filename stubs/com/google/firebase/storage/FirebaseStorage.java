// Stand-in for Firebase Storage: a working store of bytes kept as files under a temporary folder
// of this process (see StorageReference).
package com.google.firebase.storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    final File folder;
    /** The download token of each stored object's last upload, by path. */
    final Map<String, String> downloadTokens = new HashMap<>();

    private FirebaseStorage(File folder) {
        this.folder = folder;
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            try {
                instance = new FirebaseStorage(Files.createTempDirectory("firebase-storage").toFile());
            } catch (IOException e) {
                throw new IllegalStateException("Cannot create the storage folder", e);
            }
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    /** For tests: deletes every stored object. */
    public static void resetForTests() {
        delete(getInstance().folder, false);
        getInstance().downloadTokens.clear();
    }

    private static void delete(File file, boolean self) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child, true);
        if (self) file.delete();
    }
}
