// Stand-in for cupboard-tools' Gson list converter factory (the library is not served here).
package nl.littlerobots.cupboard.tools.gson;

import com.google.gson.Gson;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

import nl.qbusict.cupboard.Cupboard;
import nl.qbusict.cupboard.convert.FieldConverter;
import nl.qbusict.cupboard.convert.FieldConverterFactory;

/**
 * Gives every List field a {@link GsonFieldConverter}, so that lists are stored as JSON text.
 */
public class GsonListFieldConverterFactory implements FieldConverterFactory {

    private final Gson gson;

    public GsonListFieldConverterFactory(Gson gson) {
        this.gson = gson;
    }

    @Override
    public FieldConverter<?> create(Cupboard cupboard, Type type) {
        Type raw = type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type;
        return raw == List.class ? new GsonFieldConverter<>(gson, type) : null;
    }
}
