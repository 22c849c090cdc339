/*
 * Gson deserializer that ignores the requested type. It delegates to the context with the fixed
 * class given at construction, so a declared type is read as that concrete class.
 */
package bd.nexus.io.sv;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class SvVendorInfoDeserializer<T> implements JsonDeserializer<T> {
	private final Class<T> clazz;

	public T deserialize(final JsonElement jsonElement, final Type type,
						 final JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
		return jsonDeserializationContext.deserialize(jsonElement, this.clazz);
	}

	public SvVendorInfoDeserializer(Class<T> clazz) {
		this.clazz = clazz;
	}
}
