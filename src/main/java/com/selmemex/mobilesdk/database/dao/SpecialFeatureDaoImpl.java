/*
 * Stores and loads SpecialFeature rows in the special_features table: a bulk upsert, a read of
 * every row and a delete of every row. Each is a suspending call that CoroutinesRoom runs off the
 * caller's thread. The insert adapter and the DELETE statement are built once in the constructor
 * and reused by every call. One TranslationMapConverter maps languageMap to a text column and
 * back, and both writes run inside explicit transactions.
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
import com.selmemex.mobilesdk.model.SpecialFeature;
import com.selmemex.mobilesdk.model.Translation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SpecialFeatureDaoImpl implements SpecialFeatureDao {
  private final RoomDatabase database;

  private final EntityInsertionAdapter<SpecialFeature> insertionAdapter;

  private final SharedSQLiteStatement deleteAllStatement;

  // Shared by bind and by the read loop, so rows are decoded with the same converter that encoded
  // them.
  private final TranslationMapConverter translationConverter = new TranslationMapConverter();

  public SpecialFeatureDaoImpl(RoomDatabase database) {
    this.database = database;
    this.insertionAdapter = new EntityInsertionAdapter<SpecialFeature>(database) {
      @Override
      public String createQuery() {
        // OR REPLACE turns a clash on a unique or primary-key constraint into replacement of the
        // old row instead of an abort, so inserting an already stored list again does not fail.
        return "INSERT OR REPLACE INTO `special_features` (`id`,`name`,`description`,`descriptionLegal`,`languageMap`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SpecialFeature value) {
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
        // The map becomes one text value; a null result is bound as SQL NULL, because bindString
        // rejects null.
        final String _tmpLanguageMap =
            SpecialFeatureDaoImpl.this.translationConverter.encodeTranslationMap(value.getLanguageMap());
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
        final String _query = "DELETE FROM special_features";
        return _query;
      }
    };
  }

  @Override
  public Object deleteAll(Continuation<? super Unit> continuation) {
    // The true flag runs the Callable in a transaction on Room's background executor; the Object
    // returned is the Kotlin suspend result, Unit or the suspension marker.
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() {
        // Borrows the compiled DELETE; the finally block releases it so the next call can reuse
        // it.
        final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
        database.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          // Only after this mark does endTransaction commit; if the delete throws, endTransaction
          // rolls it back.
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
  public Object getAllSpecialFeatures(Continuation<? super List<SpecialFeature>> continuation) {
    final String _sql = "SELECT * FROM special_features";
    // The pooled query has no bind arguments and is released inside the Callable, after the cursor
    // is read, because the Callable runs later on another thread.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.execute(database, false, new Callable<List<SpecialFeature>>() {
      @Override
      public List<SpecialFeature> call() {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          // Lookup is by column name, so the order of SELECT * does not matter; a missing column
          // throws here before any row is mapped.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfDescriptionLegal = CursorUtil.getColumnIndexOrThrow(_cursor, "descriptionLegal");
          final int _cursorIndexOfLanguageMap = CursorUtil.getColumnIndexOrThrow(_cursor, "languageMap");
          final List<SpecialFeature> _result = new ArrayList<SpecialFeature>(_cursor.getCount());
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
            // A NULL languageMap column arrives here as null, and the converter's result for it is
            // stored on the entity unchanged.
            _tmpLanguageMap = SpecialFeatureDaoImpl.this.translationConverter.decodeTranslationMap(_tmp);
            _result.add(new SpecialFeature(_tmpId,_tmpName,_tmpDescription,_tmpDescriptionLegal,_tmpLanguageMap));
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  @Override
  public Object insert(final List<SpecialFeature> features, Continuation<? super Unit> continuation) {
    // All features go through the one INSERT OR REPLACE inside a single transaction: with three
    // features where the second throws, none of the three stay written; an empty list commits
    // nothing.
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() {
        database.beginTransaction();
        try {
          insertionAdapter.insert(features);
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, continuation);
  }
}
