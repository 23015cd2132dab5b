// Stand-in for the back office client library's JSON serializer, built on Jackson: back office objects as JSON with a "_type" discriminator.
package net.torterex.util.json;

import java.io.IOException;
import java.util.Collection;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.Nulls;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DatabindContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.cfg.MapperConfig;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.fasterxml.jackson.databind.jsontype.PolymorphicTypeValidator;
import com.fasterxml.jackson.databind.jsontype.TypeIdResolver;
import com.fasterxml.jackson.databind.jsontype.impl.LaissezFaireSubTypeValidator;
import com.fasterxml.jackson.databind.jsontype.impl.TypeIdResolverBase;
import com.fasterxml.jackson.databind.type.TypeFactory;

/**
 * Objects of the package net.torterex.gdf.data are written field by field (the fields carry the
 * back office property names, e.g. "_subject") and every such object, nested ones included, carries
 * "_type": its simple class name. Reading resolves "_type" back to the class in that package, so a
 * document read as DocumentBaseType comes back as the CaseType, MemoType ... that was written; an
 * object without "_type" is read as the declared type. Unknown properties are ignored, a JSON null
 * leaves a field at its initial value, dates are ISO-8601 texts and byte arrays base64.
 */
public class JsonSerializer {
	private static final String DATA_PACKAGE = "net.torterex.gdf.data";
	private static final String TYPE_PROPERTY = "_type";

	private final ObjectMapper mapper;

	public JsonSerializer() {
		this(false);
	}

	/**
	 * @param ignoreNulls leave properties whose value is null out of the written JSON
	 */
	public JsonSerializer(boolean ignoreNulls) {
		mapper = JsonMapper.builder()
				.enable(MapperFeature.USE_BASE_TYPE_AS_DEFAULT_IMPL)
				.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
				.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
				.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
				.visibility(PropertyAccessor.ALL, Visibility.NONE)
				.visibility(PropertyAccessor.FIELD, Visibility.ANY)
				.defaultSetterInfo(JsonSetter.Value.forValueNulls(Nulls.SKIP))
				.serializationInclusion(ignoreNulls ? JsonInclude.Include.NON_NULL : JsonInclude.Include.ALWAYS)
				.setDefaultTyping(new DataTypeResolverBuilder())
				.build();
	}

	public String serialize(Object value) throws IOException {
		return mapper.writeValueAsString(value);
	}

	public <T> T deserialize(String json, Class<T> type) throws IOException {
		return mapper.readValue(json, type);
	}

	private static boolean isDataClass(Class<?> c) {
		return !c.isEnum() && c.getPackage() != null && DATA_PACKAGE.equals(c.getPackage().getName());
	}

	/**
	 * Type information for the back office data classes only, as the "_type" property.
	 */
	private static class DataTypeResolverBuilder extends ObjectMapper.DefaultTypeResolverBuilder {
		private static final long serialVersionUID = 1L;

		DataTypeResolverBuilder() {
			super(ObjectMapper.DefaultTyping.NON_FINAL, LaissezFaireSubTypeValidator.instance);
			init(JsonTypeInfo.Id.NAME, null);
			inclusion(JsonTypeInfo.As.PROPERTY);
			typeProperty(TYPE_PROPERTY);
		}

		@Override
		public boolean useForType(JavaType t) {
			return isDataClass(t.getRawClass());
		}

		@Override
		protected TypeIdResolver idResolver(MapperConfig<?> config, JavaType baseType, PolymorphicTypeValidator validator, Collection<NamedType> subtypes, boolean forSer, boolean forDeser) {
			return new SimpleNameIdResolver(baseType, config.getTypeFactory());
		}
	}

	/**
	 * Type id = simple class name within the data package.
	 */
	private static class SimpleNameIdResolver extends TypeIdResolverBase {

		SimpleNameIdResolver(JavaType baseType, TypeFactory typeFactory) {
			super(baseType, typeFactory);
		}

		@Override
		public String idFromValue(Object value) {
			return value.getClass().getSimpleName();
		}

		@Override
		public String idFromValueAndType(Object value, Class<?> suggestedType) {
			return (value != null) ? value.getClass().getSimpleName() : suggestedType.getSimpleName();
		}

		@Override
		public JavaType typeFromId(DatabindContext context, String id) throws IOException {
			Class<?> c;
			try {
				c = Class.forName(DATA_PACKAGE + "." + id);
			} catch (ClassNotFoundException ex) {
				throw new IOException("Unknown " + TYPE_PROPERTY + ": " + id);
			}
			if (!_baseType.getRawClass().isAssignableFrom(c)) {
				throw new IOException(TYPE_PROPERTY + " " + id + " is not a " + _baseType.getRawClass().getSimpleName());
			}
			return _typeFactory.constructSpecializedType(_baseType, c);
		}

		@Override
		public JsonTypeInfo.Id getMechanism() {
			return JsonTypeInfo.Id.NAME;
		}
	}
}
