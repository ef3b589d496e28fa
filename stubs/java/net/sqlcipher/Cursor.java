// Stand-in for SQLCipher for Android (net.sqlcipher.Cursor): its native library does not load in a JVM.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
