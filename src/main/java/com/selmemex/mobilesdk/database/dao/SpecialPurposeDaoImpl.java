/*
 * Persists SpecialPurpose rows in the special_purposes table with three suspending operations: a
 * replace-style bulk insert, a full read and a full delete. Each call hands a Callable to
 * CoroutinesRoom, which runs it on Room's executor. The compiled insert and delete statements live
 * in fields built by the constructor. languageMap passes through a TranslationMapConverter that
 * the write and read paths share.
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

import com.selmemex.mobilesdk.database.TranslationMapConverter;
import com.selmemex.mobilesdk.model.SpecialPurpose;
import com.selmemex.mobilesdk.model.Translation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SpecialPurposeDaoImpl implements SpecialPurposeDao {
  private final RoomDatabase database;

  private final EntityInsertionAdapter<SpecialPurpose> insertionAdapter;

  private final SharedSQLiteStatement deleteAllStatement;

  // The same instance serves bind and getAll, keeping encode and decode paired.
  private final TranslationMapConverter translationConverter = new TranslationMapConverter();

  public SpecialPurposeDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<SpecialPurpose>(database) {
      @Override
      public String createQuery() {
        // A row whose key already exists replaces the stored one instead of raising a constraint
        // error, which is why insertAll can be re-run with an overlapping list.
        return "INSERT OR REPLACE INTO `special_purposes` (`id`,`name`,`description`,`descriptionLegal`,`languageMap`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SpecialPurpose value) {
        // Indexes 1 to 5 follow the column list in createQuery above; adding a column means
        // updating both together.
        stmt.bindLong(1, value.getId());
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDescription());
        }
        if (value.getDescriptionLegal() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getDescriptionLegal());
        }
        // Null from the converter is bound as SQL NULL; passing null to bindString would throw.
        final String _tmpLanguageMap =
            SpecialPurposeDaoImpl.this.translationConverter.encodeTranslationMap(value.getLanguageMap());
        if (_tmpLanguageMap == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmpLanguageMap);
        }
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM special_purposes";
        return _query;
      }
    };
  }

  @Override
  public Object deleteAll(Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() {
        // acquire and the release in finally pair up so the compiled DELETE is reused rather than
        // rebuilt on every call.
        final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
        database.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          // Without this mark, endTransaction in finally rolls the delete back, so a failed delete
          // leaves every row in place.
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
  public Object getAll(Continuation<? super List<SpecialPurpose>> continuation) {
    final String _sql = "SELECT * FROM special_purposes";
    // Released in the Callable's finally block, not here, because execute may return before the
    // query has run.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.execute(database, false, new Callable<List<SpecialPurpose>>() {
      @Override
      public List<SpecialPurpose> call() {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          // Indexes are resolved by name once, before the loop; if the table lacks a column this
          // throws and no list is returned.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfDescriptionLegal = CursorUtil.getColumnIndexOrThrow(_cursor, "descriptionLegal");
          final int _cursorIndexOfLanguageMap = CursorUtil.getColumnIndexOrThrow(_cursor, "languageMap");
          final List<SpecialPurpose> _result = new ArrayList<SpecialPurpose>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final String _tmpDescriptionLegal;
            _tmpDescriptionLegal = _cursor.getString(_cursorIndexOfDescriptionLegal);
            final Map<String, Translation> _tmpLanguageMap;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfLanguageMap);
            // The raw string, null for a NULL column, is decoded per row by the shared converter.
            _tmpLanguageMap = SpecialPurposeDaoImpl.this.translationConverter.decodeTranslationMap(_tmp);
            _result.add(new SpecialPurpose(_tmpId,_tmpName,_tmpDescription,_tmpDescriptionLegal,_tmpLanguageMap));
          }
          return _result;
        } finally {
          // Runs whether mapping succeeds or throws, so neither the cursor nor the pooled query
          // leaks.
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  @Override
  public Object insertAll(final List<SpecialPurpose> specialPurposes,
      Continuation<? super Unit> continuation) {
    // Runs with the transaction flag set and also opens its own transaction around the adapter.
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() {
        database.beginTransaction();
        try {
          // Every element is bound and executed with the one compiled statement; with a list of
          // two where the second fails, the rollback removes the first as well.
          insertionAdapter.insert(specialPurposes);
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, continuation);
  }
}
