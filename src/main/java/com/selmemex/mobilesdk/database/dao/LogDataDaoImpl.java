package com.selmemex.mobilesdk.database.dao;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selmemex.mobilesdk.database.TCStringDataRequestConverter;
import com.selmemex.mobilesdk.model.LogData;
import com.selmemex.mobilesdk.model.TCStringDataRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room DAO for log_data. Values are bound by 1-based placeholder position but read back by column
 * name, so the column order in the INSERT text and the binding order in bind() must stay in step.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class LogDataDaoImpl implements LogDataDao {
    private final RoomDatabase db;

    private final EntityInsertionAdapter<LogData> insertionAdapter;

    // The same converter instance encodes consentData on write and decodes it on read, so both
    // directions use one text format.
    private final TCStringDataRequestConverter consentConverter = new TCStringDataRequestConverter();

    private final EntityDeletionOrUpdateAdapter<LogData> deletionAdapter;

    public LogDataDaoImpl(RoomDatabase db) {
        this.db = db;
        this.insertionAdapter = new EntityInsertionAdapter<LogData>(db) {
            @Override
            public String createQuery() {
                // Twelve columns, twelve placeholders. A row that conflicts with a stored one on a
                // unique key replaces it instead of failing the insert.
                return "INSERT OR REPLACE INTO `log_data` (`auditId`,`deviceType`,`consentData`,`configVersion`,`osFamily`,`consentString`,`customConsentString`,`libraryVersion`,`eventOrigin`,`appId`,`eventName`,`timestamp`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, LogData value) {
                // Each nullable field is bound at the number matching its place in the column list
                // above. A null value takes the first branch and is never passed on as a string.
                if (value.getAuditId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getAuditId());
                }

                if (value.getDeviceType() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getDeviceType());
                }

                // consentData is stored as the converter's text. If the converter yields null, the
                // column takes the null branch like any other field.
                String _tmp = consentConverter.encodeRequest(value.getConsentData());
                if (_tmp == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, _tmp);
                }

                if (value.getConfigVersion() == null) {
                    stmt.bindNull(4);
                } else {
                    // configVersion is a nullable Integer. It is unboxed only after the null
                    // check, so a null value cannot throw here.
                    stmt.bindLong(4, value.getConfigVersion().intValue());
                }

                if (value.getOsFamily() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getOsFamily());
                }

                if (value.getConsentString() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getConsentString());
                }

                if (value.getCustomConsentString() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getCustomConsentString());
                }

                if (value.getLibraryVersion() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getLibraryVersion());
                }

                if (value.getEventOrigin() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getEventOrigin());
                }

                if (value.getAppId() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getAppId());
                }

                if (value.getEventName() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getEventName());
                }

                // timestamp is a primitive long, so it has no null branch and position 12 is
                // always bound.
                stmt.bindLong(12, value.getTimestamp());
            }
        };

        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<LogData>(db) {
            @Override
            public String createQuery() {
                // Only timestamp is compared. Two log rows written with the same timestamp are
                // both removed by a single delete.
                return "DELETE FROM `log_data` WHERE `timestamp` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, LogData value) {
                // This is the only placeholder, so the timestamp goes to position 1.
                stmt.bindLong(1, value.getTimestamp());
            }
        };

        // The update adapter and the delete-all statement are created but never used by this DAO.
        new EntityDeletionOrUpdateAdapter<LogData>(db) {
            @Override
            public String createQuery() {
                return "UPDATE OR ABORT `log_data` SET `auditId` = ?,`deviceType` = ?,`consentData` = ?,`configVersion` = ?,`osFamily` = ?,`consentString` = ?,`customConsentString` = ?,`libraryVersion` = ?,`eventOrigin` = ?,`appId` = ?,`eventName` = ?,`timestamp` = ? WHERE `timestamp` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, LogData value) {
                if (value.getAuditId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getAuditId());
                }

                if (value.getDeviceType() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getDeviceType());
                }

                String _tmp = consentConverter.encodeRequest(value.getConsentData());
                if (_tmp == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, _tmp);
                }

                if (value.getConfigVersion() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindLong(4, value.getConfigVersion().intValue());
                }

                if (value.getOsFamily() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getOsFamily());
                }

                if (value.getConsentString() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getConsentString());
                }

                if (value.getCustomConsentString() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getCustomConsentString());
                }

                if (value.getLibraryVersion() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getLibraryVersion());
                }

                if (value.getEventOrigin() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getEventOrigin());
                }

                if (value.getAppId() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getAppId());
                }

                if (value.getEventName() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getEventName());
                }

                stmt.bindLong(12, value.getTimestamp());
                stmt.bindLong(13, value.getTimestamp());
            }
        };

        new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                return "DELETE FROM log_data";
            }
        };
    }

    @Override
    public Object insert(final LogData logData, Continuation<? super Long> continuation) {
        // All database work happens inside the callable. The result reaches the caller through the
        // continuation.
        return CoroutinesRoom.execute(this.db, true, new Callable<Long>() {
            @Override
            public Long call() {
                db.beginTransaction();

                try {
                    // db.setTransactionSuccessful() is reached only if the insert returns without throwing. db.endTransaction() in
                    // finally runs on every path, so keep setTransactionSuccessful() after the write and before the
                    // return.
                    long _result = insertionAdapter.insertAndReturnId(logData);
                    db.setTransactionSuccessful();
                    return _result;
                } finally {
                    db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object delete(final LogData logData, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.db, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                db.beginTransaction();

                try {
                    // Same order as insert: db.setTransactionSuccessful() follows a delete that did not throw, and db.endTransaction()
                    // always runs.
                    deletionAdapter.handle(logData);
                    db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object getAllLogData(Continuation<? super List<LogData>> continuation) {
        // The query has no placeholders, hence zero arguments. It is built once per call, before
        // the callable runs.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM log_data", 0);
        return CoroutinesRoom.execute(db, false, new Callable<List<LogData>>() {
            @Override
            public List<LogData> call() {
                Cursor _cursor = DBUtil.query(db, _statement, false, null);

                List<LogData> _result;

                try {
                    // Column positions are looked up by name once, before the loop. The reads
                    // therefore do not depend on the table's physical column order.
                    int _cursorIndexOfAuditId = CursorUtil.getColumnIndexOrThrow(_cursor, "auditId");
                    int _cursorIndexOfDeviceType = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceType");
                    int _cursorIndexOfConsentData = CursorUtil.getColumnIndexOrThrow(_cursor, "consentData");
                    int _cursorIndexOfConfigVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "configVersion");
                    int _cursorIndexOfOsFamily = CursorUtil.getColumnIndexOrThrow(_cursor, "osFamily");
                    int _cursorIndexOfConsentString = CursorUtil.getColumnIndexOrThrow(_cursor, "consentString");
                    int _cursorIndexOfCustomConsentString = CursorUtil.getColumnIndexOrThrow(_cursor, "customConsentString");
                    int _cursorIndexOfLibraryVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "libraryVersion");
                    int _cursorIndexOfEventOrigin = CursorUtil.getColumnIndexOrThrow(_cursor, "eventOrigin");
                    int _cursorIndexOfAppId = CursorUtil.getColumnIndexOrThrow(_cursor, "appId");
                    int _cursorIndexOfEventName = CursorUtil.getColumnIndexOrThrow(_cursor, "eventName");
                    int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
                    // Sized from the row count. An empty table yields an empty list, never null.
                    _result = new ArrayList<>(_cursor.getCount());

                    while (_cursor.moveToNext()) {
                        String _tmpAuditId = _cursor.getString(_cursorIndexOfAuditId);
                        String _tmpDeviceType = _cursor.getString(_cursorIndexOfDeviceType);
                        String _tmp = _cursor.getString(_cursorIndexOfConsentData);
                        // The stored text may be null. It goes through the same converter that
                        // produced it on insert.
                        TCStringDataRequest _tmpConsentData = consentConverter.decodeRequest(_tmp);
                        // isNull is checked first, so a NULL configVersion comes back as null
                        // instead of being read as a number.
                        Integer _tmpConfigVersion = _cursor.isNull(_cursorIndexOfConfigVersion) ? null : Integer.valueOf(_cursor.getInt(_cursorIndexOfConfigVersion));
                        String _tmpOsFamily = _cursor.getString(_cursorIndexOfOsFamily);
                        String _tmpConsentString = _cursor.getString(_cursorIndexOfConsentString);
                        String _tmpCustomConsentString = _cursor.getString(_cursorIndexOfCustomConsentString);
                        String _tmpLibraryVersion = _cursor.getString(_cursorIndexOfLibraryVersion);
                        String _tmpEventOrigin = _cursor.getString(_cursorIndexOfEventOrigin);
                        String _tmpAppId = _cursor.getString(_cursorIndexOfAppId);
                        String _tmpEventName = _cursor.getString(_cursorIndexOfEventName);
                        // Read as a primitive, matching the write side, where timestamp is always
                        // bound.
                        long _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
                        _result.add(new LogData(_tmpAuditId, _tmpDeviceType, _tmpConsentData, _tmpConfigVersion, _tmpOsFamily, _tmpConsentString, _tmpCustomConsentString, _tmpLibraryVersion, _tmpEventOrigin, _tmpAppId, _tmpEventName, _tmpTimestamp));
                    }
                } finally {
                    // Both calls run even if reading a row throws, so the cursor is not left open.
                    _cursor.close();
                    _statement.release();
                }

                return _result;
            }
        }, continuation);
    }
}
