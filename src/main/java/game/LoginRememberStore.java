/*
 * Stores the remember-account preference in a properties file named by a SHA-256 hash of the
 * environment, the lower-cased host and the port, and the constructor strips legacy password keys
 * from every such file in the directory. Reads return empty properties for files over 16 KB,
 * unparseable files and files with a foreign scope. Each write takes an exclusive lock on a
 * sibling .lock file, stamps format, scope and a fresh random revision, and replaces the file
 * through a temporary file and a .bak copy.
 */
package game;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

public class LoginRememberStore {

    public static final String ANYING_LOGIN_ACCOUNT_STORE_V1 = "ANYING_LOGIN_ACCOUNT_STORE_V1";
    private final File file;
    private final String scope;

    /**
     * Lower-casing the host with a fixed locale maps "Host" and "host" to one file; the 32-byte
     * digest becomes a 64-character hex name, which is the pattern purgeLegacyDirectory scans.
     */
    public LoginRememberStore(File directory, String environment, String host, int port) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((environment + "\n" + host.toLowerCase(Locale.ENGLISH) + "\n" + port).getBytes("UTF-8"));
        this.scope = hex(digest);
        this.file = new File(directory, scope + ".properties");
        purgeLegacyDirectory(directory);
    }

    public synchronized Properties read() {
        Properties properties = new Properties();
        if (!file.isFile() || file.length() > 16384L) {
            return properties;
        }
        try {
            FileInputStream input = new FileInputStream(file);
            try {
                properties.load(input);
            }
            finally {
                input.close();
            }
            if (!scope.equals(properties.getProperty("scope"))) {
                properties.clear();
            }
        }
        catch (IOException ex) {
            properties.clear();
        }
        catch (IllegalArgumentException ex2) {
            properties.clear();
        }
        return properties;
    }

    /**
     * A file that exists but reads as empty, such as one with another scope, fails the
     * account-only test and is overwritten with remember.account=false. A missing file is never
     * written here.
     */
    public synchronized Properties readAccountOnly() throws IOException {
        Properties properties = read();
        if (!file.isFile()) {
            return properties;
        }
        boolean accountOnly = "account-only-v1".equals(properties.getProperty("format"));
        boolean legacy = properties.containsKey("remember.password") || properties.containsKey("password.dpapi");
        if (accountOnly && !legacy) {
            return properties;
        }
        Properties accountProperties = new Properties();
        accountProperties.setProperty("format", "account-only-v1");
        boolean remember = "true".equals(properties.getProperty("remember.account"));
        String account = properties.getProperty("account", "");
        accountProperties.setProperty("remember.account", String.valueOf(remember));
        if (remember && account.length() > 0 && account.length() <= 255) {
            accountProperties.setProperty("account", account);
        }
        write(accountProperties);
        return read();
    }

    /**
     * Only regular files named as a 64-hex-digit scope are scanned, so lock, backup and temporary
     * files are skipped; an IOException on one file does not stop the scan.
     */
    private static void purgeLegacyDirectory(File directory) {
        if (!directory.isDirectory()) {
            return;
        }
        File[] entries = directory.listFiles();
        if (entries == null) {
            return;
        }
        for (int index = 0; index < entries.length; index++) {
            File entry = entries[index];
            if (!entry.isFile() || !entry.getName().matches("[0-9a-f]{64}\\.properties")) {
                continue;
            }
            try {
                purgeLegacyFile(entry);
            }
            catch (IOException ex) {
            }
        }
    }

    /**
     * An unreadable file is treated as needing a rewrite, while a lock held elsewhere skips the
     * file. The file is reloaded after locking because it may have changed since the first read,
     * and the scope is taken from the file name so read() accepts the result.
     */
    private static void purgeLegacyFile(File file) throws IOException {
        Properties loaded = loadUntrusted(file);
        boolean unreadable = loaded == null;
        if (!unreadable && !loaded.containsKey("remember.password") && !loaded.containsKey("password.dpapi")) {
            return;
        }
        String fileName = file.getName();
        String scope = fileName.substring(0, fileName.length() - ".properties".length());
        File directory = file.getParentFile();
        RandomAccessFile lockFile = new RandomAccessFile(new File(directory, scope + ".lock"), "rw");
        FileLock lock = null;
        try {
            lock = lockFile.getChannel().tryLock();
            if (lock == null) {
                return;
            }
            loaded = loadUntrusted(file);
            if (loaded == null) {
                loaded = new Properties();
            }
            if (!loaded.containsKey("remember.password") && !loaded.containsKey("password.dpapi") && !unreadable) {
                return;
            }
            loaded.remove("remember.password");
            loaded.remove("password.dpapi");
            loaded.setProperty("format", "account-only-v1");
            loaded.setProperty("scope", scope);
            loaded.setProperty("revision", UUID.randomUUID().toString());
            writeAtomic(file, loaded, "Anying account-only login preference");
        }
        finally {
            if (lock != null) {
                lock.release();
            }
            lockFile.close();
        }
    }

    /**
     * Returns null instead of empty properties, so callers can tell an unreadable or oversized
     * file from one without keys.
     */
    private static Properties loadUntrusted(File file) {
        if (!file.isFile() || file.length() > 16384L) {
            return null;
        }
        Properties properties = new Properties();
        try {
            FileInputStream input = new FileInputStream(file);
            try {
                properties.load(input);
            }
            finally {
                input.close();
            }
            return properties;
        }
        catch (IOException ex) {
            return null;
        }
        catch (IllegalArgumentException ex2) {
            return null;
        }
    }

    public synchronized void write(Properties properties) throws IOException {
        writeChecked(properties, null, false);
    }

    public synchronized boolean writeIfUnchanged(Properties properties, String expectedRevision) throws IOException {
        return writeChecked(properties, expectedRevision, true);
    }

    /**
     * Fails with "preferences busy" when tryLock finds the lock held, rather than waiting for it.
     */
    private boolean writeChecked(Properties properties, String expectedRevision, boolean checkRevision) throws IOException {
        File directory = file.getParentFile();
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("preferences unavailable");
        }
        RandomAccessFile lockFile = new RandomAccessFile(new File(directory, scope + ".lock"), "rw");
        FileLock lock = null;
        try {
            lock = lockFile.getChannel().tryLock();
            if (lock == null) {
                throw new IOException("preferences busy");
            }
            // The revision is compared under the lock, so no other locked writer can change the
            // file between the compare and the write; a missing file has revision "".
            if (checkRevision && !read().getProperty("revision", "").equals(expectedRevision)) {
                return false;
            }
            writeLocked(properties);
            return true;
        }
        finally {
            if (lock != null) {
                lock.release();
            }
            lockFile.close();
        }
    }

    /**
     * Mutates the caller's Properties, and the new random revision makes any earlier snapshot fail
     * writeIfUnchanged.
     */
    private void writeLocked(Properties properties) throws IOException {
        properties.remove("remember.password");
        properties.remove("password.dpapi");
        properties.setProperty("format", "account-only-v1");
        properties.setProperty("scope", scope);
        properties.setProperty("revision", UUID.randomUUID().toString());
        writeAtomic(file, properties, "Anying account-only login preference");
    }

    /**
     * Content is written and synced to a temporary file in the same directory before any rename.
     * The code then deletes a stale backup, moves the current file to .bak, moves the temporary
     * file into place and deletes the backup; if the last rename fails, the backup is moved back.
     */
    private static void writeAtomic(File file, Properties properties, String comment) throws IOException {
        File temporary = File.createTempFile("remember-", ".tmp", file.getParentFile());
        File backup = new File(file.getPath() + ".bak");
        try {
            FileOutputStream output = new FileOutputStream(temporary);
            try {
                properties.store(output, comment);
                output.getFD().sync();
            }
            finally {
                output.close();
            }
            if (backup.exists() && !backup.delete()) {
                throw new IOException("preferences backup unavailable");
            }
            if (file.exists() && !file.renameTo(backup)) {
                throw new IOException("preferences busy");
            }
            if (!temporary.renameTo(file)) {
                if (backup.exists()) {
                    backup.renameTo(file);
                }
                throw new IOException("preferences commit failed");
            }
            if (backup.exists() && !backup.delete()) {
                throw new IOException("preferences cleanup failed");
            }
        }
        finally {
            if (temporary.exists()) {
                temporary.delete();
            }
        }
    }

    /**
     * Gives two lowercase hex digits per byte, padding values below 16; for example 0x0a becomes
     * "0a".
     */
    private static String hex(byte[] data) {
        StringBuffer buffer = new StringBuffer();
        for (int index = 0; index < data.length; index++) {
            int value = data[index] & 0xFF;
            if (value < 16) {
                buffer.append('0');
            }
            buffer.append(Integer.toHexString(value));
        }
        return buffer.toString();
    }

}
