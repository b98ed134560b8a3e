/*
 * Stores and reads VendorList rows in the vendor_list table through Room, with suspend-style
 * methods that take a Continuation and hand their work to CoroutinesRoom.execute. insert writes
 * one row with INSERT OR REPLACE, deleteAll empties the table, and getAll maps every row back into
 * a new VendorList. Each write opens its own transaction inside the callable, while the read runs
 * a plain query. The insert adapter and the delete-all statement are built once in the constructor
 * and shared by every call on the instance.
 */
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

import com.selmemex.mobilesdk.model.VendorList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class VendorListDaoImpl implements VendorListDao {
  /**
   * Database that every statement, cursor and transaction in this class goes through.
   */
  private final RoomDatabase __db;

  /**
   * Writes one VendorList per insert call; with OR REPLACE, inserting a row that conflicts with an
   * existing key replaces that row instead of failing.
   */
  private final EntityInsertionAdapter<VendorList> __insertionAdapterOfVendorList;

  /**
   * Reusable delete-all statement; each call acquires it and must release it afterwards.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public VendorListDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfVendorList = new EntityInsertionAdapter<VendorList>(__db) {
      @Override
      public String createQuery() {
        // The five placeholders are in the same order as the bind indices 1 to 5 below.
        return "INSERT OR REPLACE INTO `vendor_list` (`id`,`gvlSpecificationVersion`,`vendorListVersion`,`tcfPolicyVersion`,`lastUpdated`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VendorList value) {
        // Each nullable Integer is bound as SQL NULL when absent, otherwise as a long, e.g. a
        // vendorListVersion of 42 binds 42L at index 3.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getGvlSpecificationVersion() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getGvlSpecificationVersion());
        }
        if (value.getVendorListVersion() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getVendorListVersion());
        }
        if (value.getTcfPolicyVersion() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getTcfPolicyVersion());
        }
        if (value.getLastUpdated() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getLastUpdated());
        }
      }
    };
    // The deletion and update adapters are built but not kept.
    new EntityDeletionOrUpdateAdapter<VendorList>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `vendor_list` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VendorList value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    new EntityDeletionOrUpdateAdapter<VendorList>(__db) {
      @Override
      public String createQuery() {
        // The id is bound twice, at 1 for the SET and at 6 for the WHERE, both from the same
        // object, so the row is matched and rewritten by its own id.
        return "UPDATE OR ABORT `vendor_list` SET `id` = ?,`gvlSpecificationVersion` = ?,`vendorListVersion` = ?,`tcfPolicyVersion` = ?,`lastUpdated` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VendorList value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getGvlSpecificationVersion() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, value.getGvlSpecificationVersion());
        }
        if (value.getVendorListVersion() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getVendorListVersion());
        }
        if (value.getTcfPolicyVersion() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getTcfPolicyVersion());
        }
        if (value.getLastUpdated() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getLastUpdated());
        }
        if (value.getId() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getId());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM vendor_list";
        return _query;
      }
    };
  }

  @Override
  public Object deleteAll(final Continuation<? super Unit> continuation) {
    // The true flag tells execute the callable performs writes inside a transaction; the result is
    // delivered through the continuation.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Acquired before the transaction starts and released in finally, so the shared statement
        // is returned even if the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          // Without this call, endTransaction rolls the delete back.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfDeleteAll.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object getAll(final Continuation<? super List<VendorList>> continuation) {
    final String _sql = "SELECT * FROM vendor_list";
    // Zero bind arguments because the query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.execute(__db, false, new Callable<List<VendorList>>() {
      @Override
      public List<VendorList> call() throws Exception {
        // Runs the query without copying the cursor and without a cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once before the loop; a missing column throws
          // here instead of yielding wrong values.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfGvlSpecificationVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "gvlSpecificationVersion");
          final int _cursorIndexOfVendorListVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "vendorListVersion");
          final int _cursorIndexOfTcfPolicyVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "tcfPolicyVersion");
          final int _cursorIndexOfLastUpdated = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdated");
          // Sized to the row count; an empty table yields an empty list, never null.
          final List<VendorList> _result = new ArrayList<VendorList>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VendorList _item;
            _item = new VendorList();
            final Integer _tmpId;
            // getInt cannot express NULL, so the isNull check keeps an absent value as null
            // instead of turning it into a number.
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getInt(_cursorIndexOfId);
            }
            _item.setId(_tmpId);
            final Integer _tmpGvlSpecificationVersion;
            if (_cursor.isNull(_cursorIndexOfGvlSpecificationVersion)) {
              _tmpGvlSpecificationVersion = null;
            } else {
              _tmpGvlSpecificationVersion = _cursor.getInt(_cursorIndexOfGvlSpecificationVersion);
            }
            _item.setGvlSpecificationVersion(_tmpGvlSpecificationVersion);
            final Integer _tmpVendorListVersion;
            if (_cursor.isNull(_cursorIndexOfVendorListVersion)) {
              _tmpVendorListVersion = null;
            } else {
              _tmpVendorListVersion = _cursor.getInt(_cursorIndexOfVendorListVersion);
            }
            _item.setVendorListVersion(_tmpVendorListVersion);
            final Integer _tmpTcfPolicyVersion;
            if (_cursor.isNull(_cursorIndexOfTcfPolicyVersion)) {
              _tmpTcfPolicyVersion = null;
            } else {
              _tmpTcfPolicyVersion = _cursor.getInt(_cursorIndexOfTcfPolicyVersion);
            }
            _item.setTcfPolicyVersion(_tmpTcfPolicyVersion);
            final String _tmpLastUpdated;
            // Unlike the integer columns, lastUpdated is read with getString directly, with no
            // isNull check.
            _tmpLastUpdated = _cursor.getString(_cursorIndexOfLastUpdated);
            _item.setLastUpdated(_tmpLastUpdated);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing the cursor and releasing the query in finally frees both even when a column
          // lookup or a setter throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  @Override
  public Object insert(final VendorList vendorListData, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // If insert throws, setTransactionSuccessful is skipped and endTransaction rolls the write
        // back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfVendorList.insert(vendorListData);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }
}
