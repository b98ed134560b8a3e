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
import com.selmemex.mobilesdk.model.Purpose;
import com.selmemex.mobilesdk.model.Translation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room DAO for purposes. Placeholders 1 to 5 follow the column order in the INSERT text, and reads
 * look columns up by name.
 */
@SuppressWarnings({"all", "deprecation"})
public final class PurposeDaoImpl implements PurposeDao {
    private final RoomDatabase db;

    private final EntityInsertionAdapter<Purpose> insertionAdapter;

    private final TranslationMapConverter languageMapConverter = new TranslationMapConverter();

    private final SharedSQLiteStatement deleteAllStatement;

    public PurposeDaoImpl(RoomDatabase db) {
        this.db = db;
        this.insertionAdapter = new EntityInsertionAdapter<Purpose>(db) {

            @Override
            public String createQuery() {
                // Five columns, five placeholders. A conflict on a unique key replaces the stored
                // row rather than failing.
                return "INSERT OR REPLACE INTO `purposes` (`id`,`name`,`description`,`descriptionLegal`,`languageMap`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Purpose value) {
                // id is a primitive int, so it has no null branch and is always bound.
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

                // languageMap is stored as the converter's text. A null result takes the null
                // branch.
                String _tmp = languageMapConverter.encodeTranslationMap(value.getLanguageMap());
                if (_tmp == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, _tmp);
                }

            }
        };

        this.deleteAllStatement = new SharedSQLiteStatement(db) {

            @Override
            public String createQuery() {
                return "DELETE FROM purposes";
            }
        };
    }

    @Override
    public Object insert(final List<Purpose> purposes, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.db, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                db.beginTransaction();

                try {
                    // db.setTransactionSuccessful() is reached only if this call returns without throwing. db.endTransaction() in
                    // finally runs either way.
                    insertionAdapter.insert(purposes);
                    db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object deleteAll(Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.db, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                // The statement is taken before db.beginTransaction() and handed back through
                // deleteAllStatement.release after db.endTransaction(), on every path, including when the delete
                // throws.
                SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
                db.beginTransaction();

                try {
                    _stmt.executeUpdateDelete();
                    db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    db.endTransaction();
                    deleteAllStatement.release(_stmt);
                }
            }
        }, continuation);
    }

    @Override
    public Object getAllPurposes(Continuation<? super List<Purpose>> continuation) {
        // No placeholders, hence zero arguments.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM purposes", 0);
        return CoroutinesRoom.execute(db, false, new Callable<List<Purpose>>() {
            @Override
            public List<Purpose> call() {
                Cursor _cursor = DBUtil.query(db, _statement, false, null);

                List<Purpose> _result;

                try {
                    int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
                    int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
                    int _cursorIndexOfDescriptionLegal = CursorUtil.getColumnIndexOrThrow(_cursor, "descriptionLegal");
                    int _cursorIndexOfLanguageMap = CursorUtil.getColumnIndexOrThrow(_cursor, "languageMap");
                    // Sized from the row count. An empty table gives an empty list, never null.
                    _result = new ArrayList<>(_cursor.getCount());

                    while (_cursor.moveToNext()) {
                        int _tmpId = _cursor.getInt(_cursorIndexOfId);
                        String _tmpName = _cursor.getString(_cursorIndexOfName);
                        String _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
                        String _tmpDescriptionLegal = _cursor.getString(_cursorIndexOfDescriptionLegal);
                        String _tmp = _cursor.getString(_cursorIndexOfLanguageMap);
                        // Decoded with the same converter that encoded it on insert. The stored
                        // text may be null.
                        Map<String, Translation> _tmpLanguageMap = languageMapConverter.decodeTranslationMap(_tmp);
                        _result.add(new Purpose(_tmpId, _tmpName, _tmpDescription, _tmpDescriptionLegal, _tmpLanguageMap));
                    }
                } finally {
                    // Both run even if reading a row throws.
                    _cursor.close();
                    _statement.release();
                }

                return _result;
            }
        }, continuation);
    }
}
