/*
 * Decides whether the SQLite runtime state database is ready, must be created fresh, or must be
 * filled from legacy state files, then drives that work to completion. inspectState combines a
 * fingerprint of the legacy files with the meta key "bootstrap_state" in the database to build a
 * MigrationPlan. bootstrap loops over inspectState, marking a fresh install ready or running
 * beginMigration then runMigration, until the plan is READY or an error is thrown. The meta keys
 * written here form the shared state between calls and process restarts, and quarantineState moves
 * the whole database aside so the next inspection starts over.
 */
package com.multi.appspace.runtime.server.state;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.multi.appspace.runtime.client.diagnostics.DiagnosticEvent;
import com.multi.appspace.runtime.client.diagnostics.RuntimeAnomaly;
import com.multi.appspace.runtime.os.RuntimePaths;

import java.io.File;
import java.io.IOException;

public final class RuntimeStateBootstrapper {
    private final Context appContext;
    private final File virtualDir;
    private final File stateFile;

    public RuntimeStateBootstrapper(Context context) {
        // Defaults the legacy directory to "virtual" under the app's data dir and the legacy state
        // file to the path RuntimePaths provides.
        this(context, new File(context.getApplicationInfo().dataDir, "virtual"), RuntimePaths.legacyStateFile());
    }

    public RuntimeStateBootstrapper(Context context, File virtualDir, File stateFile) {
        // Keeps the application context rather than the caller's context, since a new database
        // helper is built from it on every database access.
        this.appContext = context.getApplicationContext();
        this.virtualDir = virtualDir;
        this.stateFile = stateFile;
    }

    public MigrationPlan inspectState() {
        // The fingerprint is taken before the database is opened, so an I/O failure returns
        // BLOCKED with a null fingerprint and writes nothing.
        StateInventory inventory = StateInventory.create(virtualDir, stateFile);
        String fingerprint;
        try {
            fingerprint = inventory.fingerprint();
        } catch (IOException e) {
            return new MigrationPlan(BootstrapState.BLOCKED, "FAILED", null, inventory);
        }
        StateDatabaseHelper helper = openStateHelper();
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            String state = MigrationState.queryMeta(db, "bootstrap_state");
            // 127 marks that every Runtime domain has been processed
            if ("READY_FRESH".equals(state)
                    || ("READY_LEGACY".equals(state)
                    && MigrationState.getMetaInt(db, "legacy_processed_mask", 0) == 127)) {
                // A ready marker alone is not trusted: the integrity check runs on every
                // inspection, and a failure is persisted as FAILED so later inspections block
                // without checking again.
                try {
                    LegacyStateValidator.verifyIntegrity(db);
                } catch (RuntimeException e) {
                    MigrationState.putMeta(db, "bootstrap_state", "FAILED");
                    MigrationState.putMeta(db, "migration_failure", e.getClass().getName());
                    MigrationState.putMeta(db, "migration_failure_message",
                            e.getMessage() == null ? "" : e.getMessage());
                    return new MigrationPlan(BootstrapState.BLOCKED, "FAILED", fingerprint, inventory);
                }
                // A fresh database must not coexist with legacy files; if they show up later it is
                // stored as FAILED instead of being silently ignored.
                if ("READY_FRESH".equals(state) && inventory.hasExistingFile()) {
                    MigrationState.putMeta(db, "bootstrap_state", "FAILED");
                    MigrationState.putMeta(db, "migration_failure", "legacy_files_after_ready_fresh");
                    MigrationState.putMeta(db, "migration_failure_message",
                            "Legacy state files appeared after READY_FRESH was committed");
                    return new MigrationPlan(BootstrapState.BLOCKED, "FAILED", fingerprint, inventory);
                }
                return new MigrationPlan(BootstrapState.READY, state, fingerprint, inventory);
            }
            if ("FAILED".equals(state)) {
                return new MigrationPlan(BootstrapState.BLOCKED, state, fingerprint, inventory);
            }
            // MIGRATING means an earlier run was cut off; if the stored fingerprint differs from
            // the current one the legacy files changed in between, while a missing stored
            // fingerprint is treated as unchanged and gives a retry.
            if ("MIGRATING".equals(state)) {
                String previousFingerprint = MigrationState.queryMeta(db, "legacy_source_fingerprint");
                if (previousFingerprint != null && !previousFingerprint.equals(fingerprint)) {
                    return new MigrationPlan(BootstrapState.SOURCE_CHANGED, state, fingerprint, inventory);
                }
                return new MigrationPlan(BootstrapState.RETRY_MIGRATION, state, fingerprint, inventory);
            }
            // Reached with no stored state, an unknown value, or READY_LEGACY whose mask is not
            // 127; for example READY_LEGACY with mask 63 and legacy files present gives
            // MIGRATION_REQUIRED, and with none present gives FRESH_REQUIRED.
            BootstrapState decision = inventory.hasAnyState()
                    ? BootstrapState.MIGRATION_REQUIRED : BootstrapState.FRESH_REQUIRED;
            return new MigrationPlan(decision, state, fingerprint, inventory);
        } finally {
            helper.close();
        }
    }

    public MigrationPlan bootstrap(LegacyStateWriter writer, int appVersionCode, String appVersionName)
            throws Exception {
        // Counts post-commit integrity failures across loop passes; the first one quarantines and
        // retries, the second records FAILED and is thrown.
        int postCommitFailures = 0;
        for (;;) {
            MigrationPlan plan = inspectState();
            switch (plan.state) {
                case READY:
                    return plan;
                case FRESH_REQUIRED:
                    markFreshReady(appVersionCode, appVersionName);
                    // Re-inspects rather than returning READY directly, so the integrity and
                    // legacy-file checks also run on the freshly marked database.
                    return inspectState();
                case MIGRATION_REQUIRED:
                case RETRY_MIGRATION:
                    try {
                        // beginMigration stores MIGRATING and the fingerprint first, so a crash
                        // inside runMigration shows up on the next inspection as RETRY_MIGRATION
                        // or SOURCE_CHANGED.
                        beginMigration(plan);
                        runMigration(plan, writer, appVersionCode, appVersionName);
                        return inspectState();
                    } catch (PostCommitIntegrityException integrityFailure) {
                        quarantineState("post-commit-integrity");
                        postCommitFailures++;
                        if (postCommitFailures >= 2) {
                            recordFailure(integrityFailure);
                            throw integrityFailure;
                        }
                        // Leaves the switch and loops again; with the database moved aside the
                        // next inspectState decides afresh between migration and fresh setup.
                        break;
                    }
                case SOURCE_CHANGED:
                    // Moves the state built from the old source aside and loops, so migration
                    // restarts against the current files.
                    quarantineState("source-changed");
                    break;
                case BLOCKED:
                default:
                    throw new IllegalStateException("Runtime state bootstrap blocked: " + plan.state);
            }
        }
    }

    public MigrationPlan retryBootstrap(LegacyStateWriter writer, int appVersionCode,
                                         String appVersionName) throws Exception {
        // Acts only on a BLOCKED plan; any other plan is returned as is without touching the
        // database.
        MigrationPlan plan = inspectState();
        if (plan.state != BootstrapState.BLOCKED) return plan;
        quarantineState("failed-migration-retry");
        return bootstrap(writer, appVersionCode, appVersionName);
    }

    public void recordFailure(Throwable cause) {
        StateDatabaseHelper helper = openStateHelper();
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            // Writes outside any transaction, so the FAILED marker persists even when the caller's
            // migration transaction was rolled back.
            recordMigrationFailure(db, cause);
        } finally {
            helper.close();
        }
    }

    /** Moves the state database and its side files aside into a timestamped quarantine folder. */
    public void quarantineState(String reason) {
        // Side files use the database path plus a suffix, e.g. a database "state.db" with reason
        // "source-changed" moves "state.db-wal" to
        // "state-quarantine/source-changed-<millis>/state.db-wal".
        File db = RuntimePaths.stateDatabaseFile();
        File parent = db.getParentFile();
        if (parent == null) return;
        File destination = new File(parent, "state-quarantine/"
                + reason + "-" + System.currentTimeMillis());
        String[] suffixes = {"", "-wal", "-shm", "-journal"};
        boolean created = false;
        for (String suffix : suffixes) {
            File file = new File(db.getAbsolutePath() + suffix);
            if (!file.isFile()) continue;
            // The quarantine folder is created only once at least one file exists, so a call with
            // nothing to move leaves no empty folder.
            if (!created) {
                destination.mkdirs();
                created = true;
            }
            // If the rename fails the file is deleted, so the database path is cleared either way.
            if (!file.renameTo(new File(destination, file.getName()))) file.delete();
        }
        // Clears any cached backend choice, since the database it was based on has been moved
        // away.
        BackendSelector.resetCache();
    }

    public void runMigration(MigrationPlan plan, LegacyStateWriter writer,
                             int appVersionCode, String appVersionName) throws Exception {
        // Accepts only MIGRATION_REQUIRED or RETRY_MIGRATION plans; each failure before the
        // transaction is recorded as FAILED and rethrown unchanged.
        if (plan == null || !plan.needsMigration()) {
            throw new IllegalArgumentException("Migration plan is not migratable");
        }
        if (writer == null) throw new IllegalArgumentException("LegacyStateWriter is null");

        LegacyArchiveWriter archiveWriter = new LegacyArchiveWriter(RuntimePaths.legacyArchiveDir());
        try {
            // The legacy files are archived before anything is read or written, so a failed
            // migration still leaves an archive of the source.
            archiveWriter.writeArchive(plan.legacyFiles);
        } catch (Exception e) {
            recordFailure(e);
            throw e;
        }

        LegacySnapshot snapshot;
        try {
            snapshot = writer.readSnapshot(plan.legacyFiles);
            LegacyStateValidator.validate(snapshot);
        } catch (Exception e) {
            recordFailure(e);
            throw e;
        }
        // Guest package or user traces with zero decoded packages mean decoding lost data, so this
        // is treated as a failure rather than an empty migration.
        if (snapshot.packages.isEmpty() && (plan.legacyFiles.isGuestPackage()
                || plan.legacyFiles.isGuestUser())) {
            IOException failure = new IOException(
                    "Guest code/data traces exist but no legacy package state was decoded");
            recordFailure(failure);
            throw failure;
        }

        StateDatabaseHelper helper = openStateHelper();
        SQLiteDatabase db = helper.getWritableDatabase();
        Exception failure = null;
        // All migration writes share one transaction; any exception leaves it unmarked,
        // endTransaction rolls it back, and the failure is recorded after the helper closes.
        db.beginTransaction();
        try {
            MigrationState.putMeta(db, "bootstrap_state", "MIGRATING");
            MigrationState.putMeta(db, "legacy_source_contract", "1.0.3");
            MigrationState.putMeta(db, "legacy_source_fingerprint", plan.legacyFingerprint);
            MigrationState.putMeta(db, "legacy_uid_source", snapshot.source);
            BackendSelector.markSqliteBackend(db);
            int mask = writer.writeSnapshot(db, snapshot);
            MigrationState.putMeta(db, "legacy_processed_mask", String.valueOf(mask));
            // Reads the mask back from the meta table and requires 127, so a writer that skipped a
            // domain aborts the whole transaction.
            if (MigrationState.getMetaInt(db, "legacy_processed_mask", 0) != 127) {
                throw new IllegalStateException("Legacy writer did not process all Runtime domains");
            }
            LegacyStateValidator.verifyMigrated(db, snapshot);
            MigrationState.putMeta(db, "bootstrap_state", "READY_LEGACY");
            MigrationState.putMeta(db, "migration_build_version_code", String.valueOf(appVersionCode));
            MigrationState.putMeta(db, "migration_build_version_name",
                    appVersionName == null ? "" : appVersionName);
            MigrationState.putMeta(db, "migration_completed_at",
                    String.valueOf(System.currentTimeMillis()));
            MigrationState.putMeta(db, "legacy_job_skipped_count",
                    String.valueOf(snapshot.mode));
            // Set to "0" here and to "1" only after post-commit checks pass, so a stop in between
            // leaves READY_LEGACY with an incomplete archive flag.
            MigrationState.putMeta(db, "legacy_archive_complete", "0");
            db.setTransactionSuccessful();
        } catch (Exception e) {
            failure = e;
        } finally {
            db.endTransaction();
        }
        if (failure == null) {
            try {
                // Runs only after a successful commit; a failure here is not recorded as FAILED
                // but thrown as PostCommitIntegrityException so bootstrap can quarantine and retry
                // once.
                LegacyStateValidator.verifyIntegrity(db);
            } catch (RuntimeException e) {
                helper.close();
                throw new PostCommitIntegrityException(e);
            }
        }
        helper.close();
        if (failure != null) {
            recordFailure(failure);
            throw failure;
        }
        // A positive mode marks skipped legacy entries; the migration still succeeds but a warning
        // anomaly is reported.
        if (snapshot.mode > 0) {
            RuntimeAnomaly.reportCurrentStack("runtime.state_job_extra_skipped",
                    RuntimeAnomaly.Severity.WARNING, DiagnosticEvent.EMPTY);
        }
        markLegacyArchiveComplete();
    }

    /**
     * Writes the same completion keys as a finished migration, with the mask already 127 and the
     * archive flag "1", and clears any stored failure, all in one transaction.
     */
    public void markFreshReady(int appVersionCode, String appVersionName) {
        StateDatabaseHelper helper = openStateHelper();
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            MigrationState.putMeta(db, "bootstrap_state", "READY_FRESH");
            MigrationState.putMeta(db, "migration_build_version_code", String.valueOf(appVersionCode));
            MigrationState.putMeta(db, "migration_build_version_name",
                    appVersionName == null ? "" : appVersionName);
            MigrationState.putMeta(db, "migration_completed_at",
                    String.valueOf(System.currentTimeMillis()));
            MigrationState.putMeta(db, "legacy_processed_mask", String.valueOf(127));
            MigrationState.putMeta(db, "legacy_archive_complete", "1");
            BackendSelector.markSqliteBackend(db);
            MigrationState.putMeta(db, "migration_failure", null);
            MigrationState.putMeta(db, "migration_failure_message", null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            helper.close();
        }
    }

    /**
     * Throws unless the meta table reports a ready bootstrap and the integrity check passes; the
     * backend marker is written only when both hold.
     */
    public void verifyReady() {
        StateDatabaseHelper helper = openStateHelper();
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            if (!MigrationState.isBootstrapReady(db)) {
                throw new IllegalStateException("Runtime state is not READY");
            }
            LegacyStateValidator.verifyIntegrity(db);
            BackendSelector.markSqliteBackend(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            helper.close();
        }
    }

    private void markLegacyArchiveComplete() {
        StateDatabaseHelper helper = openStateHelper();
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            MigrationState.putMeta(db, "legacy_archive_complete", "1");
        } finally {
            helper.close();
        }
    }

    /**
     * A null cause is stored as "unknown" with an empty message; a null message is stored as an
     * empty string.
     */
    private void recordMigrationFailure(SQLiteDatabase db, Throwable e) {
        MigrationState.putMeta(db, "bootstrap_state", "FAILED");
        BackendSelector.markSqliteBackend(db);
        MigrationState.putMeta(db, "migration_failure",
                e == null ? "unknown" : e.getClass().getName());
        MigrationState.putMeta(db, "migration_failure_message",
                e == null || e.getMessage() == null ? "" : e.getMessage());
    }

    public void beginMigration(MigrationPlan plan) {
        // Rejects a null plan and any plan that is neither MIGRATION_REQUIRED nor RETRY_MIGRATION.
        if (plan == null || (!plan.needsMigration()
                && plan.state != BootstrapState.MIGRATION_REQUIRED)) {
            throw new IllegalArgumentException("Migration plan is not migratable");
        }
        StateDatabaseHelper helper = openStateHelper();
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            MigrationState.putMeta(db, "bootstrap_state", "MIGRATING");
            MigrationState.putMeta(db, "legacy_source_contract", "1.0.3");
            MigrationState.putMeta(db, "legacy_source_fingerprint", plan.legacyFingerprint);
            // Resets the mask to "0" and the UID source to "unknown" so values from an earlier
            // partial run cannot satisfy the completion check.
            MigrationState.putMeta(db, "legacy_uid_source", "unknown");
            MigrationState.putMeta(db, "legacy_processed_mask", "0");
            MigrationState.putMeta(db, "legacy_archive_complete", "0");
            BackendSelector.markSqliteBackend(db);
            MigrationState.putMeta(db, "migration_failure", null);
            MigrationState.putMeta(db, "migration_failure_message", null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            helper.close();
        }
    }
    /**
     * Builds a new helper on every call; each caller closes it, so no connection is held between
     * calls.
     */
    private StateDatabaseHelper openStateHelper() {
        return new StateDatabaseHelper(appContext, RuntimePaths.stateDatabaseFile());
    }

    public static final class MigrationPlan {
        public final BootstrapState state;
        /**
         * The raw "bootstrap_state" value, "FAILED" for plans built from a failure, or the stored
         * value as read, which may be absent.
         */
        public final String stateName;
        /**
         * Null only when fingerprinting failed, in which case the state is BLOCKED.
         */
        public final String legacyFingerprint;
        public final StateInventory legacyFiles;

        private MigrationPlan(BootstrapState state, String stateName,
                              String legacyFingerprint, StateInventory legacyFiles) {
            this.state = state;
            this.stateName = stateName;
            this.legacyFingerprint = legacyFingerprint;
            this.legacyFiles = legacyFiles;
        }

        public boolean isReady() {
            return state == BootstrapState.READY;
        }

        public boolean needsMigration() {
            return state == BootstrapState.MIGRATION_REQUIRED
                    || state == BootstrapState.RETRY_MIGRATION;
        }
    }

    public interface LegacyStateWriter {
        /**
         * readSnapshot decodes the legacy files; writeSnapshot writes them inside the caller's
         * transaction and returns a bit mask of processed domains that must equal 127.
         */
        LegacySnapshot readSnapshot(StateInventory inventory) throws Exception;

        int writeSnapshot(SQLiteDatabase db, LegacySnapshot snapshot) throws Exception;
    }

    /**
     * Thrown only after the migration transaction has committed, so bootstrap handles it by
     * quarantining the database instead of recording FAILED.
     */
    public static final class PostCommitIntegrityException extends Exception {
        PostCommitIntegrityException(Throwable cause) {
            super("Post-commit SQLite integrity check failed", cause);
        }
    }

    public enum BootstrapState {
        FRESH_REQUIRED,
        MIGRATION_REQUIRED,
        RETRY_MIGRATION,
        READY,
        BLOCKED,
        SOURCE_CHANGED
    }

}
