/*
 * Supplies the Room database for the privacy manager. createOpenHelper wraps a delegate in
 * RoomOpenHelper: the delegate creates the eight tables and records IDENTITY_HASH in
 * room_master_table, drops the tables on destructive migration, and passes create and open events
 * on to registered callbacks. onOpen stores the database and starts the invalidation tracker,
 * which watches the tables named in TABLES. clearAllTables empties the same tables in one
 * transaction. Each DAO accessor builds its implementation on first use, under a lock on this
 * instance, so all callers share one DAO object per database.
 */
package com.selmemex.mobilesdk.database;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.selmemex.mobilesdk.database.dao.FeatureDao;
import com.selmemex.mobilesdk.database.dao.FeatureDaoImpl;
import com.selmemex.mobilesdk.database.dao.LogDataDao;
import com.selmemex.mobilesdk.database.dao.LogDataDaoImpl;
import com.selmemex.mobilesdk.database.dao.PurposeDao;
import com.selmemex.mobilesdk.database.dao.PurposeDaoImpl;
import com.selmemex.mobilesdk.database.dao.SpecialFeatureDao;
import com.selmemex.mobilesdk.database.dao.SpecialFeatureDaoImpl;
import com.selmemex.mobilesdk.database.dao.SpecialPurposeDao;
import com.selmemex.mobilesdk.database.dao.SpecialPurposeDaoImpl;
import com.selmemex.mobilesdk.database.dao.StackDao;
import com.selmemex.mobilesdk.database.dao.StackDaoImpl;
import com.selmemex.mobilesdk.database.dao.VendorDao;
import com.selmemex.mobilesdk.database.dao.VendorDaoImpl;
import com.selmemex.mobilesdk.database.dao.VendorListDao;
import com.selmemex.mobilesdk.database.dao.VendorListDaoImpl;

import java.util.HashMap;

/**
 * Room implementation of LRPrivacyManagerDatabase, written by hand (no annotation processor runs).
 * Room.databaseBuilder finds it by name. The tables are the ones the *DaoImpl statements use.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class LRPrivacyManagerDatabase_Impl extends LRPrivacyManagerDatabase {
  // Schema version given to the open callback; a stored database with a different version goes
  // through Room's migration handling, which may end in dropAllTables followed by createAllTables.
  private static final int VERSION = 6;
  // Written into room_master_table and passed as both the identity hash and the legacy hash; on
  // open Room compares the stored value with these and rejects a database whose hash matches
  // neither, so a schema change needs a new string here.
  private static final String IDENTITY_HASH = "lrprivacymanager-v6-vendors-purposes-features-stacks-logs";

  // Drives dropping, clearing and invalidation tracking, so a table added in createAllTables but
  // not listed here would survive drops and clears and never notify observers.
  private static final String[] TABLES = {
      "vendors", "purposes", "features", "special_features", "special_purposes", "stacks",
      "vendor_list", "log_data"
  };

  // Volatile so that the unlocked first null check in each accessor cannot see a DAO reference
  // before its construction has finished.
  private volatile VendorDao _vendorDao;
  private volatile PurposeDao _purposeDao;
  private volatile FeatureDao _featureDao;
  private volatile SpecialFeatureDao _specialFeatureDao;
  private volatile SpecialPurposeDao _specialPurposeDao;
  private volatile StackDao _stackDao;
  private volatile VendorListDao _vendorListDao;
  private volatile LogDataDao _logDataDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // RoomOpenHelper calls createAllTables and onCreate for a new file, and the migration path for
    // a version change; the delegate only supplies the SQL and callback forwarding.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(VERSION) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Column names and nullability must match what the DaoImpl statements read and write,
        // because onValidateSchema below does not compare them.
        db.execSQL("CREATE TABLE IF NOT EXISTS `vendors` (`id` INTEGER NOT NULL, `name` TEXT, `purposes` TEXT, `legIntPurposes` TEXT, `flexiblePurposes` TEXT, `specialPurposes` TEXT, `features` TEXT, `specialFeatures` TEXT, `policyUrl` TEXT, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `purposes` (`id` INTEGER NOT NULL, `name` TEXT, `description` TEXT, `descriptionLegal` TEXT, `languageMap` TEXT, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `features` (`id` INTEGER NOT NULL, `name` TEXT, `description` TEXT, `descriptionLegal` TEXT, `languageMap` TEXT, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `special_features` (`id` INTEGER NOT NULL, `name` TEXT, `description` TEXT, `descriptionLegal` TEXT, `languageMap` TEXT, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `special_purposes` (`id` INTEGER NOT NULL, `name` TEXT, `description` TEXT, `descriptionLegal` TEXT, `languageMap` TEXT, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `stacks` (`id` INTEGER NOT NULL, `purposes` TEXT, `specialFeatures` TEXT, `name` TEXT, `description` TEXT, `languageMap` TEXT, PRIMARY KEY(`id`))");
        // Because id is declared INTEGER with PRIMARY KEY, SQLite makes it an alias of the rowid,
        // so a row inserted with a null id gets the next free rowid.
        db.execSQL("CREATE TABLE IF NOT EXISTS `vendor_list` (`id` INTEGER, `gvlSpecificationVersion` INTEGER, `vendorListVersion` INTEGER, `tcfPolicyVersion` INTEGER, `lastUpdated` TEXT, PRIMARY KEY(`id`))");
        // Rows are keyed by timestamp alone, so two log entries with the same timestamp value
        // collide on the key.
        db.execSQL("CREATE TABLE IF NOT EXISTS `log_data` (`auditId` TEXT NOT NULL, `deviceType` TEXT, `consentData` TEXT, `configVersion` INTEGER, `osFamily` TEXT, `consentString` TEXT NOT NULL, `customConsentString` TEXT NOT NULL, `libraryVersion` TEXT, `eventOrigin` TEXT, `appId` TEXT, `eventName` TEXT, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`timestamp`))");
        // A single row with the fixed id 42 holds the hash; INSERT OR REPLACE overwrites it rather
        // than adding a second row when createAllTables runs again.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        for (String table : TABLES) {
          db.execSQL("DROP TABLE IF EXISTS `" + table + "`");
        }
        // Callbacks learn of the drop only after every table in TABLES is gone.
        if (mCallbacks != null) {
          for (RoomDatabase.Callback callback : mCallbacks) {
            callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          for (RoomDatabase.Callback callback : mCallbacks) {
            callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The database is stored and the tracker set up before user callbacks run, so code in
        // onOpen callbacks already sees tracking in place.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (RoomDatabase.Callback callback : mCallbacks) {
            callback.onOpen(db);
          }
        }
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // Reports every existing schema as valid without inspecting db.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    // config.name becomes the file name; a null name gives the open helper an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Empty shadow-table and view maps mean each table is observed only under its own name from
    // TABLES.
    return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, java.util.Set<String>>(0), TABLES);
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All deletes share one transaction, so a failure partway leaves every table as it was.
      super.beginTransaction();
      for (String table : TABLES) {
        _db.execSQL("DELETE FROM `" + table + "`");
      }
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after the transaction ends: the checkpoint moves the write-ahead log into the main
      // file, and VACUUM is skipped when a caller's outer transaction is still open, since SQLite
      // refuses VACUUM inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // The accessor names do not match their DAO types; each returns the DAO of its declared type.
  @Override
  public SpecialPurposeDao specialPurposeDao() {
    // Double-checked creation: the outer check avoids locking once the DAO exists, and the inner
    // check stops two threads that both saw null from building two instances.
    if (_specialPurposeDao == null) {
      synchronized (this) {
        if (_specialPurposeDao == null) _specialPurposeDao = new SpecialPurposeDaoImpl(this);
      }
    }
    return _specialPurposeDao;
  }

  @Override
  public StackDao stackDao() {
    if (_stackDao == null) {
      synchronized (this) {
        if (_stackDao == null) _stackDao = new StackDaoImpl(this);
      }
    }
    return _stackDao;
  }

  @Override
  public SpecialFeatureDao specialFeatureDao() {
    if (_specialFeatureDao == null) {
      synchronized (this) {
        if (_specialFeatureDao == null) _specialFeatureDao = new SpecialFeatureDaoImpl(this);
      }
    }
    return _specialFeatureDao;
  }

  @Override
  public VendorDao vendorDao() {
    if (_vendorDao == null) {
      synchronized (this) {
        if (_vendorDao == null) _vendorDao = new VendorDaoImpl(this);
      }
    }
    return _vendorDao;
  }

  @Override
  public VendorListDao vendorListDao() {
    if (_vendorListDao == null) {
      synchronized (this) {
        if (_vendorListDao == null) _vendorListDao = new VendorListDaoImpl(this);
      }
    }
    return _vendorListDao;
  }

  @Override
  public LogDataDao logDataDao() {
    if (_logDataDao == null) {
      synchronized (this) {
        if (_logDataDao == null) _logDataDao = new LogDataDaoImpl(this);
      }
    }
    return _logDataDao;
  }

  @Override
  public FeatureDao featureDao() {
    if (_featureDao == null) {
      synchronized (this) {
        if (_featureDao == null) _featureDao = new FeatureDaoImpl(this);
      }
    }
    return _featureDao;
  }

  @Override
  public PurposeDao purposeDao() {
    if (_purposeDao == null) {
      synchronized (this) {
        if (_purposeDao == null) _purposeDao = new PurposeDaoImpl(this);
      }
    }
    return _purposeDao;
  }
}
