// Stand-in for cupboard-tools' Gson field converter (the library is not served here).
package nl.littlerobots.cupboard.tools.gson;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;

import java.lang.reflect.Type;

import nl.qbusict.cupboard.convert.EntityConverter;
import nl.qbusict.cupboard.convert.FieldConverter;

/**
 * Stores a field of any type in a TEXT column as its Gson JSON, and reads it back.
 */
public class GsonFieldConverter<T> implements FieldConverter<T> {

    private final Gson gson;
    private final Type type;

    public GsonFieldConverter(Gson gson, Type type) {
        this.gson = gson;
        this.type = type;
    }

    @Override
    public T fromCursorValue(Cursor cursor, int columnIndex) {
        return cursor.isNull(columnIndex) ? null : gson.<T>fromJson(cursor.getString(columnIndex), type);
    }

    @Override
    public void toContentValue(T value, String key, ContentValues values) {
        if (value == null) {
            values.putNull(key);
        } else {
            values.put(key, gson.toJson(value, type));
        }
    }

    @Override
    public EntityConverter.ColumnType getColumnType() {
        return EntityConverter.ColumnType.TEXT;
    }
}
