/*
 * Opens and creates the runtime state SQLite database. The helper turns on write-ahead logging and
 * foreign-key enforcement, creates every table from SCHEMA_STATEMENTS on first open, and refuses
 * any schema version change. The table definitions carry the keys and checks that the legacy
 * importer and MigrationState rely on. Examples are the runtime_meta primary key used for upserts
 * and the foreign keys that require parent rows to exist before their children.
 */
package com.multi.appspace.runtime.server.state;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public final class StateDatabaseHelper extends SQLiteOpenHelper {
    public static final String DB_NAME = "runtime_state.db";
    /**
     * Changing this value makes opening an existing file call onUpgrade, which throws for any
     * differing version.
     */
    public static final int DB_VERSION = 1;
    /**
     * onCreate runs these statements in array order. uid_allocator holds one row, whose
     * singleton_id must be 1 and whose value must be at least 10000. App ids in uid_allocations
     * are unique and positive. job_extra_nodes allows the root "$" only with no name and no index,
     * and other nodes with either a name or a non-negative index. Location cells are limited to
     * groups 0, 1 and 2, and location profiles are unique per (scope_type, user_id, package_name).
     */
    private static final String[] SCHEMA_STATEMENTS = {
            "CREATE TABLE runtime_meta (key TEXT PRIMARY KEY NOT NULL,value TEXT NOT NULL)",
            "CREATE TABLE uid_allocator (singleton_id INTEGER PRIMARY KEY NOT NULL CHECK (singleton_id = 1),last_allocated_uid INTEGER NOT NULL CHECK (last_allocated_uid >= 10000))",
            "CREATE TABLE uid_allocations (shared_user_key TEXT PRIMARY KEY NOT NULL,app_id INTEGER NOT NULL UNIQUE CHECK (app_id > 0))",
            "CREATE TABLE packages (package_name TEXT PRIMARY KEY NOT NULL,apk_path TEXT NOT NULL,lib_path TEXT,depend_system INTEGER NOT NULL CHECK (depend_system IN (0, 1)),skip_dex_opt INTEGER NOT NULL CHECK (skip_dex_opt IN (0, 1)),app_id INTEGER NOT NULL CHECK (app_id > 0),first_install_time INTEGER NOT NULL,last_update_time INTEGER NOT NULL,FOREIGN KEY (app_id) REFERENCES uid_allocations(app_id) ON DELETE RESTRICT)",
            "CREATE TABLE package_splits (package_name TEXT NOT NULL,split_index INTEGER NOT NULL CHECK (split_index >= 0),split_path TEXT NOT NULL,PRIMARY KEY (package_name, split_index),FOREIGN KEY (package_name) REFERENCES packages(package_name) ON DELETE CASCADE)",
            "CREATE TABLE package_user_states (package_name TEXT NOT NULL,user_id INTEGER NOT NULL CHECK (user_id >= 0),launched INTEGER NOT NULL CHECK (launched IN (0, 1)),hidden INTEGER NOT NULL CHECK (hidden IN (0, 1)),installed INTEGER NOT NULL CHECK (installed IN (0, 1)),PRIMARY KEY (package_name, user_id),FOREIGN KEY (package_name) REFERENCES packages(package_name) ON DELETE CASCADE)",
            "CREATE TABLE accounts (account_id INTEGER PRIMARY KEY AUTOINCREMENT,user_id INTEGER NOT NULL CHECK (user_id >= 0),name TEXT NOT NULL,previous_name TEXT,account_type TEXT NOT NULL,password_value TEXT,last_authenticated_time INTEGER NOT NULL,UNIQUE (user_id, name, account_type))",
            "CREATE TABLE account_auth_tokens (account_id INTEGER NOT NULL,token_type TEXT NOT NULL,token_value TEXT,PRIMARY KEY (account_id, token_type),FOREIGN KEY (account_id) REFERENCES accounts(account_id) ON DELETE CASCADE)",
            "CREATE TABLE account_user_data (account_id INTEGER NOT NULL,data_key TEXT NOT NULL,data_value TEXT,PRIMARY KEY (account_id, data_key),FOREIGN KEY (account_id) REFERENCES accounts(account_id) ON DELETE CASCADE)",
            "CREATE TABLE jobs (job_row_id INTEGER PRIMARY KEY AUTOINCREMENT,vuid INTEGER NOT NULL,package_name TEXT NOT NULL,client_job_id INTEGER NOT NULL,virtual_job_id INTEGER NOT NULL UNIQUE,service_name TEXT NOT NULL,UNIQUE (vuid, package_name, client_job_id))",
            "CREATE TABLE job_extra_nodes (job_row_id INTEGER NOT NULL,node_path TEXT NOT NULL,parent_path TEXT NOT NULL,node_name TEXT,array_index INTEGER,value_type INTEGER NOT NULL CHECK (value_type BETWEEN 0 AND 10),is_null INTEGER NOT NULL CHECK (is_null IN (0, 1)),int_value INTEGER,real_value REAL,text_value TEXT,PRIMARY KEY (job_row_id, node_path),FOREIGN KEY (job_row_id) REFERENCES jobs(job_row_id) ON DELETE CASCADE,CHECK ((node_path = '$' AND node_name IS NULL AND array_index IS NULL) OR (node_name IS NOT NULL AND array_index IS NULL) OR (node_name IS NULL AND array_index IS NOT NULL AND array_index >= 0)))",
            "CREATE TABLE device_profiles (user_id INTEGER PRIMARY KEY NOT NULL CHECK (user_id >= 0),device_id TEXT,android_id TEXT,wifi_mac TEXT,bluetooth_mac TEXT,icc_id TEXT,serial_value TEXT,gms_ad_id TEXT)",
            "CREATE TABLE virtual_storage (user_id INTEGER NOT NULL CHECK (user_id >= 0),package_name TEXT NOT NULL,enabled INTEGER NOT NULL CHECK (enabled IN (0, 1)),path TEXT,PRIMARY KEY (user_id, package_name))",
            "CREATE TABLE location_profiles (profile_id INTEGER PRIMARY KEY AUTOINCREMENT,scope_type INTEGER NOT NULL CHECK (scope_type IN (0, 1)),user_id INTEGER NOT NULL,package_name TEXT NOT NULL,mode INTEGER NOT NULL CHECK (mode IN (0, 1, 2)),latitude REAL,longitude REAL,altitude REAL,accuracy REAL,bearing REAL,speed REAL,time_millis INTEGER,UNIQUE (scope_type, user_id, package_name))",
            "CREATE TABLE location_cells (profile_id INTEGER NOT NULL,cell_group INTEGER NOT NULL CHECK (cell_group IN (0, 1, 2)),cell_index INTEGER NOT NULL CHECK (cell_index >= 0),type INTEGER NOT NULL,mcc INTEGER NOT NULL,mnc INTEGER NOT NULL,psc INTEGER NOT NULL,lac INTEGER NOT NULL,cid INTEGER NOT NULL,base_station_id INTEGER NOT NULL,system_id INTEGER NOT NULL,network_id INTEGER NOT NULL,PRIMARY KEY (profile_id, cell_group, cell_index),FOREIGN KEY (profile_id) REFERENCES location_profiles(profile_id) ON DELETE CASCADE)"
    };

    public StateDatabaseHelper(Context context) {
        // Places the file at the context's default database path for DB_NAME.
        this(context, context.getDatabasePath(DB_NAME));
    }

    public StateDatabaseHelper(Context context, File databaseFile) {
        // The helper is given the application context instead of the passed one. It also takes an
        // absolute path, so the file can live outside the default databases directory.
        super(context.getApplicationContext(), databaseFile.getAbsolutePath(), null, DB_VERSION);
        setWriteAheadLoggingEnabled(true);
    }

    @Override
    public void onConfigure(SQLiteDatabase database) {
        super.onConfigure(database);
        // SQLite leaves foreign keys off on each connection by default. Enabling them here makes
        // the parent references and the ON DELETE CASCADE and RESTRICT clauses take effect.
        database.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // SQLiteOpenHelper calls onCreate inside a transaction, so a failing statement leaves no
        // partial schema.
        for (String statement : SCHEMA_STATEMENTS) {
            database.execSQL(statement);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // No migrations exist: equal versions return quietly, and any other pair, such as 1 -> 2,
        // throws so the open fails.
        if (oldVersion == newVersion) {
            return;
        }
        throw new IllegalStateException("Unsupported Runtime state schema upgrade: " + oldVersion + " -> " + newVersion);
    }
}
