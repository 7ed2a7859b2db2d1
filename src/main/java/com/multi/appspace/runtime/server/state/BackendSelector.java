/*
 * Decides whether the runtime's state lives in the SQLite state database, and caches that answer
 * for the whole process. isSqliteBackend probes the database once and then reuses the result.
 * markSqliteBackend and clearBackend change the backend meta row through MigrationState and update
 * or drop the cache to match.
 */
package com.multi.appspace.runtime.server.state;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.multi.appspace.runtime.os.RuntimePaths;

public final class BackendSelector {
    private static final String BACKEND_KEY = "runtime_backend";
    private static final String BACKEND_SQLITE = "sqlite";
    /**
     * Null means not yet probed, so the next isSqliteBackend call probes. True or false is a
     * settled answer, and a false answer is kept as well.
     */
    private static volatile Boolean cachedSqliteAvailable;

    private BackendSelector() {
    }

    /**
     * The result is true only when four checks pass: the database file exists, its backend meta
     * value is "sqlite", the bootstrap is ready and integrity verification succeeds. A
     * RuntimeException thrown inside the try yields false, and the helper is closed in every case.
     */
    private static boolean probeSqliteBackend(Context context) {
        if (context == null) {
            return false;
        }
        if (!RuntimePaths.stateDatabaseFile().isFile()) {
            return false;
        }
        StateDatabaseHelper helper = new StateDatabaseHelper(context, RuntimePaths.stateDatabaseFile());
        SQLiteDatabase database = helper.getReadableDatabase();
        try {
            boolean sqliteBackend = BACKEND_SQLITE.equals(MigrationState.queryMeta(database, BACKEND_KEY))
                    && MigrationState.isBootstrapReady(database)
                    && isSchemaValid(database);
            return sqliteBackend;
        } catch (RuntimeException exception) {
            return false;
        } finally {
            helper.close();
        }
    }

    private static boolean isSchemaValid(SQLiteDatabase database) {
        try {
            LegacyStateValidator.verifyIntegrity(database);
            return true;
        } catch (RuntimeException exception) {
            return false;
        }
    }

    public static boolean isSqliteBackend(Context context) {
        Boolean cached = cachedSqliteAvailable;
        if (cached != null) {
            return cached;
        }
        // A false result is cached too, so the answer changes only after markSqliteBackend,
        // clearBackend or resetCache.
        cached = probeSqliteBackend(context);
        cachedSqliteAvailable = cached;
        return cached;
    }

    public static void markSqliteBackend(SQLiteDatabase database) {
        MigrationState.putMeta(database, BACKEND_KEY, BACKEND_SQLITE);
        cachedSqliteAvailable = true;
    }

    public static void clearBackend(SQLiteDatabase database) {
        MigrationState.putMeta(database, BACKEND_KEY, null);
        cachedSqliteAvailable = null;
    }

    public static String getBackendKey() {
        return BACKEND_KEY;
    }

    public static void resetCache() {
        cachedSqliteAvailable = null;
    }
}
