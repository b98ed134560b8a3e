/*
 * Reads and writes Vendor rows in the vendors table through Room: a replace-style bulk insert, a
 * full read, a full delete and a read of the ids below 10000. Each public method wraps its SQL in
 * a Callable that CoroutinesRoom runs as a suspending call. One shared IntegerListConverter packs
 * the six list-of-id fields into text columns on write and unpacks them on read. On read, each
 * Vendor is built empty and filled through setters. The insert adapter and DELETE statement are
 * made once in the constructor and reused.
 */
package com.selmemex.mobilesdk.database.dao;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selmemex.mobilesdk.database.IntegerListConverter;
import com.selmemex.mobilesdk.model.Vendor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class VendorDaoImpl implements VendorDao {
  private final RoomDatabase database;

  private final EntityInsertionAdapter<Vendor> insertionAdapter;

  private final SharedSQLiteStatement deleteAllStatement;

  // A single converter used for all six list columns in both bind and getAll.
  private final IntegerListConverter intListConverter = new IntegerListConverter();

  public VendorDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<Vendor>(database) {
      @Override
      public String createQuery() {
        // Nine placeholders in this order; bind fills them 1 to 9, and a clash on a unique or
        // primary-key constraint replaces the stored row rather than failing.
        return "INSERT OR REPLACE INTO `vendors` (`id`,`name`,`purposes`,`legIntPurposes`,`flexiblePurposes`,`specialPurposes`,`features`,`specialFeatures`,`policyUrl`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Vendor value) {
        stmt.bindLong(1, value.getId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        // Columns 3 to 8 each hold one encoded list; a vendor whose purposes list encodes to null
        // stores SQL NULL there, since bindString rejects null.
        final String _tmpPurposes = VendorDaoImpl.this.intListConverter.encodeIntegerList(value.getPurposes());
        if (_tmpPurposes == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmpPurposes);
        }
        final String _tmpLegIntPurposes = VendorDaoImpl.this.intListConverter.encodeIntegerList(value.getLegIntPurposes());
        if (_tmpLegIntPurposes == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmpLegIntPurposes);
        }
        final String _tmpFlexiblePurposes = VendorDaoImpl.this.intListConverter.encodeIntegerList(value.getFlexiblePurposes());
        if (_tmpFlexiblePurposes == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmpFlexiblePurposes);
        }
        final String _tmpSpecialPurposes = VendorDaoImpl.this.intListConverter.encodeIntegerList(value.getSpecialPurposes());
        if (_tmpSpecialPurposes == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmpSpecialPurposes);
        }
        final String _tmpFeatures = VendorDaoImpl.this.intListConverter.encodeIntegerList(value.getFeatures());
        if (_tmpFeatures == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmpFeatures);
        }
        final String _tmpSpecialFeatures = VendorDaoImpl.this.intListConverter.encodeIntegerList(value.getSpecialFeatures());
        if (_tmpSpecialFeatures == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmpSpecialFeatures);
        }
        // policyUrl is stored as given, with null mapped to SQL NULL.
        if (value.getPolicyUrl() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getPolicyUrl());
        }
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM vendors";
        return _query;
      }
    };
  }

  @Override
  public Object deleteAll(Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() {
        // Released in finally so the one compiled DELETE is reused by later calls.
        final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
        database.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          // Reached only when the delete succeeds; otherwise endTransaction rolls it back and no
          // vendor is removed.
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
          deleteAllStatement.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object getAll(Continuation<? super List<Vendor>> continuation) {
    final String _sql = "SELECT * FROM vendors";
    // Released at the end of the Callable rather than here, because execute may return before the
    // query runs.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.execute(database, false, new Callable<List<Vendor>>() {
      @Override
      public List<Vendor> call() {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          // Nine name lookups are done once before the loop; SELECT * column order does not
          // matter, but a missing column throws.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfPurposes = CursorUtil.getColumnIndexOrThrow(_cursor, "purposes");
          final int _cursorIndexOfLegIntPurposes = CursorUtil.getColumnIndexOrThrow(_cursor, "legIntPurposes");
          final int _cursorIndexOfFlexiblePurposes = CursorUtil.getColumnIndexOrThrow(_cursor, "flexiblePurposes");
          final int _cursorIndexOfSpecialPurposes = CursorUtil.getColumnIndexOrThrow(_cursor, "specialPurposes");
          final int _cursorIndexOfFeatures = CursorUtil.getColumnIndexOrThrow(_cursor, "features");
          final int _cursorIndexOfSpecialFeatures = CursorUtil.getColumnIndexOrThrow(_cursor, "specialFeatures");
          final int _cursorIndexOfPolicyUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "policyUrl");
          final List<Vendor> _result = new ArrayList<Vendor>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Vendor _item;
            // Unlike the other DAOs here, rows are built with the no-argument constructor and
            // setters, so each field below is assigned one at a time.
            _item = new Vendor();
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item.setName(_tmpName);
            final List<java.lang.Integer> _tmpPurposes;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfPurposes);
            // A NULL column reaches decodeIntegerList as null, and its result for that is passed
            // to the setter unchanged; the same holds for all six list columns.
            _tmpPurposes = VendorDaoImpl.this.intListConverter.decodeIntegerList(_tmp);
            _item.setPurposes(_tmpPurposes);
            final List<java.lang.Integer> _tmpLegIntPurposes;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfLegIntPurposes);
            _tmpLegIntPurposes = VendorDaoImpl.this.intListConverter.decodeIntegerList(_tmp_1);
            _item.setLegIntPurposes(_tmpLegIntPurposes);
            final List<java.lang.Integer> _tmpFlexiblePurposes;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfFlexiblePurposes);
            _tmpFlexiblePurposes = VendorDaoImpl.this.intListConverter.decodeIntegerList(_tmp_2);
            _item.setFlexiblePurposes(_tmpFlexiblePurposes);
            final List<java.lang.Integer> _tmpSpecialPurposes;
            final String _tmp_3;
            _tmp_3 = _cursor.getString(_cursorIndexOfSpecialPurposes);
            _tmpSpecialPurposes = VendorDaoImpl.this.intListConverter.decodeIntegerList(_tmp_3);
            _item.setSpecialPurposes(_tmpSpecialPurposes);
            final List<java.lang.Integer> _tmpFeatures;
            final String _tmp_4;
            _tmp_4 = _cursor.getString(_cursorIndexOfFeatures);
            _tmpFeatures = VendorDaoImpl.this.intListConverter.decodeIntegerList(_tmp_4);
            _item.setFeatures(_tmpFeatures);
            final List<java.lang.Integer> _tmpSpecialFeatures;
            final String _tmp_5;
            _tmp_5 = _cursor.getString(_cursorIndexOfSpecialFeatures);
            _tmpSpecialFeatures = VendorDaoImpl.this.intListConverter.decodeIntegerList(_tmp_5);
            _item.setSpecialFeatures(_tmpSpecialFeatures);
            final String _tmpPolicyUrl;
            _tmpPolicyUrl = _cursor.getString(_cursorIndexOfPolicyUrl);
            _item.setPolicyUrl(_tmpPolicyUrl);
            // An empty table leaves the presized list empty, and the method returns it rather than
            // null.
            _result.add(_item);
          }
          return _result;
        } finally {
          // Runs even if a decode or setter throws, so the cursor and pooled query are freed.
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  @Override
  public Object insertAll(final List<Vendor> vendors, Continuation<? super Unit> continuation) {
    // One transaction surrounds the whole list: inserting five vendors where the fourth fails
    // keeps none of them.
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() {
        database.beginTransaction();
        try {
          insertionAdapter.insert(vendors);
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object getVendorIds(Continuation<? super List<Integer>> continuation) {
    // Only ids below 10000 are returned: with stored ids 5, 42 and 12000 the result holds 5 and
    // 42, in whatever order SQLite yields since there is no ORDER BY.
    final String _sql = "SELECT vendors.id FROM vendors WHERE vendors.id < 10000";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.execute(database, false, new Callable<List<Integer>>() {
      @Override
      public List<Integer> call() {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          // The single selected column is read by position 0, with no named index lookup.
          final List<Integer> _result = new ArrayList<Integer>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Integer _item;
            // A NULL id becomes a null element rather than whatever getInt returns for NULL, which
            // the Cursor contract leaves to the implementation.
            if (_cursor.isNull(0)) {
              _item = null;
            } else {
              _item = _cursor.getInt(0);
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }
}
