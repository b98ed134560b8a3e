/*
 * Persists Stack rows in the stacks table through Room with a replace-style bulk insert, a full
 * read and a full delete, each run as a suspending call by CoroutinesRoom. An IntegerListConverter
 * flattens the two list-of-id fields, purposes and specialFeatures, to text, and a
 * TranslationMapConverter does the same for languageMap. Both converters are fields used by the
 * write adapter and the read loop alike. The adapter and the DELETE statement are created once in
 * the constructor and reused.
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
import com.selmemex.mobilesdk.database.TranslationMapConverter;
import com.selmemex.mobilesdk.model.Stack;
import com.selmemex.mobilesdk.model.Translation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class StackDaoImpl implements StackDao {
  private final RoomDatabase database;

  private final EntityInsertionAdapter<Stack> insertionAdapter;

  private final SharedSQLiteStatement deleteAllStatement;

  // Encodes the purposes and specialFeatures lists to single text columns and decodes them on
  // read.
  private final IntegerListConverter intListConverter = new IntegerListConverter();

  private final TranslationMapConverter translationConverter = new TranslationMapConverter();

  public StackDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<Stack>(database) {
      @Override
      public String createQuery() {
        // Six placeholders in this column order; bind below must fill 1 to 6 in the same order,
        // with id first.
        return "INSERT OR REPLACE INTO `stacks` (`id`,`purposes`,`specialFeatures`,`name`,`description`,`languageMap`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Stack value) {
        stmt.bindLong(1, value.getId());
        // A stack with purposes 1, 3 and 4 stores them as one string in column 2; a null encoding
        // becomes SQL NULL, because bindString rejects null.
        final String _tmpPurposes = StackDaoImpl.this.intListConverter.encodeIntegerList(value.getPurposes());
        if (_tmpPurposes == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmpPurposes);
        }
        final String _tmpSpecialFeatures = StackDaoImpl.this.intListConverter.encodeIntegerList(value.getSpecialFeatures());
        if (_tmpSpecialFeatures == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmpSpecialFeatures);
        }
        if (value.getName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getName());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getDescription());
        }
        // The two list columns come before name and description, so languageMap lands at index 6.
        final String _tmpLanguageMap = StackDaoImpl.this.translationConverter.encodeTranslationMap(value.getLanguageMap());
        if (_tmpLanguageMap == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmpLanguageMap);
        }
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM stacks";
        return _query;
      }
    };
  }

  @Override
  public Object deleteAll(Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() {
        // Pairs with the release in finally so the one compiled DELETE is reused across calls.
        final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
        database.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          // Committed only when reached; an exception from the delete skips it and endTransaction
          // rolls back.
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
  public Object getAll(Continuation<? super List<Stack>> continuation) {
    final String _sql = "SELECT * FROM stacks";
    // No bind arguments; the pooled query is released in the Callable's finally after reading,
    // since the Callable runs later.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.execute(database, false, new Callable<List<Stack>>() {
      @Override
      public List<Stack> call() {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          // Indexes come from column names, so the SELECT * order need not match the insert order;
          // a missing column throws before any row is mapped.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfPurposes = CursorUtil.getColumnIndexOrThrow(_cursor, "purposes");
          final int _cursorIndexOfSpecialFeatures = CursorUtil.getColumnIndexOrThrow(_cursor, "specialFeatures");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfLanguageMap = CursorUtil.getColumnIndexOrThrow(_cursor, "languageMap");
          // getCount presizes the list; an empty table returns an empty list.
          final List<Stack> _result = new ArrayList<Stack>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final List<java.lang.Integer> _tmpPurposes;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfPurposes);
            // Each list column is read as a string, null for SQL NULL, and decoded by the same
            // converter that encoded it in bind.
            _tmpPurposes = StackDaoImpl.this.intListConverter.decodeIntegerList(_tmp);
            final List<java.lang.Integer> _tmpSpecialFeatures;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfSpecialFeatures);
            _tmpSpecialFeatures = StackDaoImpl.this.intListConverter.decodeIntegerList(_tmp_1);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final Map<String, Translation> _tmpLanguageMap;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfLanguageMap);
            _tmpLanguageMap = StackDaoImpl.this.translationConverter.decodeTranslationMap(_tmp_2);
            // Rows are built through the full constructor in its parameter order: id, purposes,
            // specialFeatures, name, description, languageMap.
            _result.add(new Stack(_tmpId,_tmpPurposes,_tmpSpecialFeatures,_tmpName,_tmpDescription,_tmpLanguageMap));
          }
          return _result;
        } finally {
          // Cursor and query are freed even if a decode throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  @Override
  public Object insertAll(final List<Stack> stacks, Continuation<? super Unit> continuation) {
    // All stacks share one transaction: with a list of three whose last fails to insert, the first
    // two are rolled back too; an empty list commits with no change.
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() {
        database.beginTransaction();
        try {
          insertionAdapter.insert(stacks);
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, continuation);
  }
}
