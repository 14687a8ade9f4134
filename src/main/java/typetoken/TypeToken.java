/*
 * Captures a full generic Type at runtime in the style of Gson. An anonymous subclass such as new
 * TypeToken<List<String>>(){} reads its type argument from its generic superclass, while of()
 * wraps a given Class or Type. Either way the type is canonicalized with Gson's internal helpers,
 * and the raw class and hash are computed once at construction. Equality then compares types
 * structurally rather than by instance.
 */
package typetoken;

import com.google.gson.internal.$Gson$Preconditions;
import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

@SuppressWarnings("unchecked")
public class TypeToken<T> {
	final Class<? super T> rawType;
	final Type type;
	final int hash;

	@SuppressWarnings("unused")
	protected TypeToken() {
		this.type = extractType(getClass());
		this.rawType = (Class<? super T>) $Gson$Types.getRawType(type);
		this.hash = type.hashCode();
	}

	TypeToken(Type type) {
		this.type = $Gson$Types.canonicalize($Gson$Preconditions.checkNotNull(type));
		this.rawType = (Class<? super T>) $Gson$Types.getRawType(this.type);
		this.hash = this.type.hashCode();
	}

	public static <T> TypeToken<T> of(Class<T> type) {
		return new TypeToken<>(type);
	}

	public static TypeToken<?> of(Type type) {
		return new TypeToken<>(type);
	}

	static Type extractType(Class<?> clazz) {
		Type t = clazz.getGenericSuperclass();
		if (t instanceof Class<?>) {
			// A subclass that extends TypeToken without a type argument has nothing to capture.
			throw new RuntimeException("Missing type parameter.");
		}

		// Argument 0 is T of the direct superclass TypeToken<T>.
		return $Gson$Types.canonicalize(((ParameterizedType) t).getActualTypeArguments()[0]);
	}

	public final Class<? super T> getRawType() {
		return rawType;
	}

	public final Type getType() {
		return type;
	}

	@Override
	public final boolean equals(Object o) {
		// Structural comparison, so two tokens built separately for List<String> are equal and
		// share the cached hash.
		return o instanceof TypeToken<?>
				&& $Gson$Types.equals(this.type, ((TypeToken<?>) o).type);
	}

	@Override
	public final int hashCode() {
		return this.hash;
	}

	@Override
	public final String toString() {
		return $Gson$Types.typeToString(type);
	}
}
