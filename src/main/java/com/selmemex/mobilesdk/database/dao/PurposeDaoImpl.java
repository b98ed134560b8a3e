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
            public String d() {
                // Five columns, five placeholders. A conflict on a unique key replaces the stored
                // row rather than failing.
                return "INSERT OR REPLACE INTO `purposes` (`id`,`name`,`description`,`descriptionLegal`,`languageMap`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void g(SupportSQLiteStatement stmt, Purpose value) {
                // id is a primitive int, so it has no null branch and is always bound.
                stmt.E0(1, value.getId());
                if (value.getName() == null) {
                    stmt.z1(2);
                } else {
                    stmt.T(2, value.getName());
                }

                if (value.getDescription() == null) {
                    stmt.z1(3);
                } else {
                    stmt.T(3, value.getDescription());
                }

                if (value.getDescriptionLegal() == null) {
                    stmt.z1(4);
                } else {
                    stmt.T(4, value.getDescriptionLegal());
                }

                // languageMap is stored as the converter's text. A null result takes the null
                // branch.
                String _tmp = languageMapConverter.encodeTranslationMap(value.getLanguageMap());
                if (_tmp == null) {
                    stmt.z1(5);
                } else {
                    stmt.T(5, _tmp);
                }

            }
        };

        this.deleteAllStatement = new SharedSQLiteStatement(db) {

            @Override
            public String d() {
                return "DELETE FROM purposes";
            }
        };
    }

    @Override
    public Object insert(final List<Purpose> purposes, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.a(this.db, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                db.c();

                try {
                    // db.v() is reached only if this call returns without throwing. db.g() in
                    // finally runs either way.
                    insertionAdapter.h(purposes);
                    db.v();
                    return Unit.a;
                } finally {
                    db.g();
                }
            }
        }, continuation);
    }

    @Override
    public Object deleteAll(Continuation<? super Unit> continuation) {
        return CoroutinesRoom.a(this.db, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                // The statement is taken before db.c() and handed back through
                // deleteAllStatement.f after db.g(), on every path, including when the delete
                // throws.
                SupportSQLiteStatement _stmt = deleteAllStatement.a();
                db.c();

                try {
                    _stmt.b0();
                    db.v();
                    return Unit.a;
                } finally {
                    db.g();
                    deleteAllStatement.f(_stmt);
                }
            }
        }, continuation);
    }

    @Override
    public Object getAllPurposes(Continuation<? super List<Purpose>> continuation) {
        // No placeholders, hence zero arguments.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.c("SELECT * FROM purposes", 0);
        return CoroutinesRoom.a(db, false, new Callable<List<Purpose>>() {
            @Override
            public List<Purpose> call() {
                Cursor _cursor = DBUtil.b(db, _statement, false, null);

                List<Purpose> _result;

                try {
                    int _cursorIndexOfId = CursorUtil.c(_cursor, "id");
                    int _cursorIndexOfName = CursorUtil.c(_cursor, "name");
                    int _cursorIndexOfDescription = CursorUtil.c(_cursor, "description");
                    int _cursorIndexOfDescriptionLegal = CursorUtil.c(_cursor, "descriptionLegal");
                    int _cursorIndexOfLanguageMap = CursorUtil.c(_cursor, "languageMap");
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
                    _statement.h();
                }

                return _result;
            }
        }, continuation);
    }
}
