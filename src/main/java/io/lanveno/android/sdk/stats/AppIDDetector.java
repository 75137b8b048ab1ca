/*
 * Gives each app installation a random identifier that survives restarts. The first call writes a
 * fresh random UUID as 16 bytes to a file in the app's private files directory. Later calls read
 * it back, and the text form is cached in this instance.
 */
package io.lanveno.android.sdk.stats;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class AppIDDetector implements UniqueUserDetector {
    private String cachedUserId = null;
    private String filename;

    public AppIDDetector(String filename) {
        this.filename = filename;
    }

    @Override
    public String getUserID(Context context) {
        if (cachedUserId == null) {
            File idFile = new File(context.getFilesDir(), filename);

            try {
                // An existing file is never rewritten, so the identifier stays fixed until the
                // file is deleted.
                if (!idFile.exists())
                    writeUserId(idFile);

                cachedUserId = readUserId(idFile);
            } catch (Exception e) {
                // Any I/O failure, including a file shorter than 16 bytes, reaches the caller as
                // an unchecked exception.
                throw new RuntimeException(e);
            }
        }

        return cachedUserId;
    }

    private String readUserId(File idFile) throws IOException {
        RandomAccessFile file = new RandomAccessFile(idFile, "r");
        try {
            // The longs are read in the order writeUserId wrote them: high bits first, then low
            // bits.
            return new UUID(file.readLong(), file.readLong()).toString();
        } finally {
            file.close();
        }
    }

    private void writeUserId(File idFile) throws IOException {
        DataOutputStream outputStream = new DataOutputStream(new FileOutputStream(idFile));
        UUID userId = UUID.randomUUID();
        outputStream.writeLong(userId.getMostSignificantBits());
        outputStream.writeLong(userId.getLeastSignificantBits());
        outputStream.close();
    }
}
