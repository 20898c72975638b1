package zaldatix.datamining.engine.util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.ToNumberPolicy;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.bind.ObjectTypeAdapter;

public class GsonUtil {

	/**
	 * Makes gson read whole numbers in untyped values (Object, Map values) as Long instead of Double, so 5 stays 5
	 * and not 5.0. Gson has no setter for this once built, so the adapter goes first in its factory list.
	 */
	@SuppressWarnings("unchecked")
	public static void useMyObjectTypeAdapter(Gson gson) {
		try {
			Field field = Gson.class.getDeclaredField("factories");
			field.setAccessible(true);
			List<TypeAdapterFactory> factories = new ArrayList<TypeAdapterFactory>((List<TypeAdapterFactory>) field.get(gson));
			factories.add(0, ObjectTypeAdapter.getFactory(ToNumberPolicy.LONG_OR_DOUBLE));
			field.set(gson, factories);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

}
