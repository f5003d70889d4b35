/*
 * Registers three backup helpers: shared preferences, main.properties, and the files that
 * DownloadManager lists. DynamicFilesBackupHelper backs up only what changed. Its state file holds
 * the version 1, an entry count, then a name and last-modified time per file. performBackup reads
 * the old state, adds newly listed files with time 0, and sends each file whose current time
 * differs from its entry; it then writes the updated entries as the new state. restoreEntity
 * writes each restored entity into the files directory only if its path stays inside it. After a
 * restore, writeNewStateDescription records the current times so the next backup sends only later
 * changes.
 */
package se.drarefen.games.alfagriddesignerlib;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupHelper;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import se.drarefen.base.downloadbase.DownloadManager;

/**
 * Backs up shared preferences, main.properties and the files DownloadManager lists. Every backup
 * and restore runs under DownloadManager.LOCK.
 */
public class AlfagridDesignerBackupAgent extends BackupAgentHelper {

    public static final class DynamicFilesBackupHelper implements BackupHelper {
        public static final class FileEntry {
            /**
             * The name is relative to the app's files directory and doubles as the backup entity
             * key.
             */
            final String name;
            /**
             * 0 marks a file not yet sent, or one sent as deleted. Any existing file has a nonzero
             * time, so it differs.
             */
            long lastModified;

            public FileEntry(final String name, final long date) {
                super();
                this.name = name;
                this.lastModified = date;
            }
        }

        /**
         * Supplies the files directory for every backup and restore step.
         */
        final Context context;

        public DynamicFilesBackupHelper(final Context context) {
            super();
            this.context = context;
        }

        /**
         * Any name listed on disk but absent from the state is added with time 0. It then differs
         * from the file's nonzero time and is sent. Entries are never removed here, and the search
         * is linear for each name.
         */
        private static void addMissingEntries(final File filesDir, final ArrayList<FileEntry> entries) {
            for (String name : DownloadManager.readFileNames(filesDir)) {
                boolean found = false;
                for (FileEntry entry : entries) {
                    if (entry.name.equals(name)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    entries.add(new FileEntry(name, 0));
                }
            }
        }

        /**
         * Example: an entry holds 5000 and the file now reads 6000, so a header with the file
         * length is written, the bytes are copied, and the entry becomes 6000. If the file is gone
         * it reads 0, which differs from 5000, so a deletion is sent instead.
         */
        private static void writeChangedFiles(final File filesDir, final ArrayList<FileEntry> entries, final BackupDataOutput data) throws IOException {
            final byte[] buffer8 = new byte[8192];
            for (FileEntry entry : entries) {
                final File entryFile = new File(filesDir, entry.name);
                long fileLastModified = entryFile.lastModified();
                if (fileLastModified != entry.lastModified) {
                    // A deleted file reads time 0: it is sent as a deletion (size -1) and kept
                    // with time 0, so it is not sent again until it reappears.
                    if (fileLastModified == 0) {
                        data.writeEntityHeader(entry.name, -1);
                        entry.lastModified = 0;
                        continue;
                    }
                    long entryLength = entryFile.length();
                    // An entity header takes an int size, so a longer file is skipped. Its entry
                    // keeps the old time and the file is checked again on every backup.
                    if (entryLength > Integer.MAX_VALUE) {
                        continue;
                    }
                    // The upload is defined by the metadata in the local state file
                    // which is updated by this process according to the real
                    // state of the files.
                    FileInputStream in = null;
                    try {
                        data.writeEntityHeader(entry.name, (int) entryLength);
                        in = new FileInputStream(entryFile);
                        copyStreamToBackup(buffer8, in, data);
                        // The time is updated only after the whole copy succeeds, so a file whose
                        // copy throws is sent again on the next backup.
                        entry.lastModified = fileLastModified;
                    }
                    catch (IOException failure) {
                        // Rethrowing ends the loop. performBackup swallows the error, so later
                        // entries keep their old times and are retried.
                        throw failure;
                    }
                    finally {
                        if (in != null) {
                            try {
                                in.close();
                            }
                            catch (IOException failure) {
                                // ignore. shouldn't happen
                            }
                        }
                    }
                }
            }
        }

        /**
         * Version 1 is written first, which is the value performBackup requires to be positive
         * before it reads entries. Write errors are ignored, and the state is then incomplete.
         */
        private static void writeStateFile(final ArrayList<FileEntry> entries, final ParcelFileDescriptor state) {
            try {
                DataOutputStream out = new DataOutputStream(new FileOutputStream(state.getFileDescriptor()));
                out.writeInt(1);
                writeEntries(entries, out);
            }
            catch (final IOException ignored) {

            }
        }

        /**
         * The layout is the count followed by name and time pairs, exactly as writeEntries
         * produces it.
         */
        private static void readEntries(final ArrayList<FileEntry> entries, final DataInputStream stream) throws IOException {
            int entryCount;
            entryCount = stream.readInt();
            entries.ensureCapacity(entryCount);
            for (int i = 0; i < entryCount; i++) {
                String fileName = stream.readUTF();
                long lastModified = stream.readLong();
                entries.add(new FileEntry(fileName, lastModified));
            }
        }

        private static void writeEntries(final ArrayList<FileEntry> entries, final DataOutputStream out) throws IOException {
            out.writeInt(entries.size());
            for (FileEntry entry : entries) {
                out.writeUTF(entry.name);
                out.writeLong(entry.lastModified);
            }
        }

        /**
         * Reads until end of stream, passing each chunk to the backup with the count actually
         * read.
         */
        private static void copyStreamToBackup(final byte[] buffer8, final InputStream in, final BackupDataOutput data) throws IOException {
            while (true) {
                int readCount = in.read(buffer8);
                if (readCount < 0) {
                    break;
                }
                data.writeEntityData(buffer8, readCount);
            } // end while
        }

        /**
         * Canonical paths resolve ".." and links. Appending the separator stops a sibling such as
         * "files2" matching "files". Example: key "../x" resolves outside the files directory,
         * does not start with its path plus "/", and is rejected.
         */
        private static boolean isInsideDir(final File dir, final File file) throws IOException {
            final String dirPath = dir.getCanonicalPath();
            final String filePath = file.getCanonicalPath();
            return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
        }

        /**
         * Each entry takes the file's current time. A missing file gets 0.
         */
        private static void refreshModifiedTimes(final File filesDir, final ArrayList<FileEntry> entries) {
            for (FileEntry entry : entries) {
                final File entryFile = new File(filesDir, entry.name);
                final long fileLastModified = entryFile.lastModified();
                if (fileLastModified != entry.lastModified) {
                    entry.lastModified = fileLastModified;
                }
            }
        }

        @Override
        public final void performBackup(final ParcelFileDescriptor oldState, final BackupDataOutput data, final ParcelFileDescriptor newState) {
            // On a first backup the old state is empty, so readInt throws and is ignored. Every
            // file then starts at time 0 and all of them are sent.
            final ArrayList<FileEntry> entries = new ArrayList<AlfagridDesignerBackupAgent.DynamicFilesBackupHelper.FileEntry>();
            try {
                DataInputStream in = new DataInputStream(new FileInputStream(oldState.getFileDescriptor()));
                int version = in.readInt();
                // Only a positive version has entries after it. Version 0 or less leaves the list
                // empty.
                if (version > 0) {
                    readEntries(entries, in);
                }
            }
            catch (IOException ignore) {
                // ignore
            }
            final File filesDir = this.context.getFilesDir();
            addMissingEntries(filesDir, entries);
            try {
                writeChangedFiles(filesDir, entries, data);
            }
            catch (IOException ignore) {
                // ignore
            }
            writeStateFile(entries, newState);
        }

        @Override
        public final void restoreEntity(final BackupDataInputStream data) {
            final File filesDir = this.context.getFilesDir();
            final File file = new File(filesDir, data.getKey());
            // size is the entity length from the backup data and caps each read below. The loop
            // ends when read returns nothing more.
            final int size = data.size();
            FileOutputStream out = null;
            try {
                // A key that would resolve outside the files directory is skipped without writing
                // anything.
                if (!isInsideDir(filesDir, file)) {
                    return;
                }
                final byte[] buffer8 = new byte[8192];
                out = new FileOutputStream(file);
                while (true) {
                    // never read more than the buffer holds
                    int n = size > buffer8.length ? buffer8.length : size;
                    if (n <= 0) {
                        break;
                    }
                    n = data.read(buffer8, 0, n);
                    if (n <= 0) {
                        break;
                    }
                    out.write(buffer8, 0, n);
                }
            }
            catch (final IOException failure) {
                if (out != null) {
                    try {
                        out.close();
                    }
                    catch (final IOException ignored) {

                    }
                }
            }
            finally {
                if (out != null) {
                    try {
                        out.close();
                    }
                    catch (final IOException ignored) {

                    }
                }
            }
        }

        @Override
        public final void writeNewStateDescription(final ParcelFileDescriptor newState) {
            // The list starts empty, so it is rebuilt purely from the files now on disk with their
            // real times. Files just restored therefore count as already sent.
            final ArrayList<FileEntry> entries = new ArrayList<AlfagridDesignerBackupAgent.DynamicFilesBackupHelper.FileEntry>();
            final File filesDir = this.context.getFilesDir();
            addMissingEntries(filesDir, entries);
            refreshModifiedTimes(filesDir, entries);
            writeStateFile(entries, newState);
        }

    }

    @Override
    public void onBackup(final ParcelFileDescriptor oldState, final BackupDataOutput data, final ParcelFileDescriptor newState) throws IOException {
        // The whole backup holds DownloadManager.LOCK, so it does not interleave with other code
        // that synchronizes on that lock.
        synchronized (DownloadManager.LOCK) {
            // Holding the lock for the whole run keeps all three helpers from interleaving with
            // other code that synchronizes on DownloadManager.LOCK.
            super.onBackup(oldState, data, newState);
        }
    }

    @Override
    public void onCreate() {
        // These keys name each helper's data in the backup set. Renaming a key would separate it
        // from data already stored under the old one.
        addHelper("user_preferences", new SharedPreferencesBackupHelper(this, "PREF_SHARED"));
        addHelper("properties_file", new FileBackupHelper(this, "main.properties"));
        addHelper("dynamic_files", new DynamicFilesBackupHelper(this));
    }

    @Override
    public void onRestore(final BackupDataInput data, final int appVersionCode, final ParcelFileDescriptor newState) throws IOException {
        synchronized (DownloadManager.LOCK) {
            super.onRestore(data, appVersionCode, newState);
        }
    }

}
