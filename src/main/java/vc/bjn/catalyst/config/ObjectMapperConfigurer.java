package vc.bjn.catalyst.config;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Static helper only; the private constructor blocks instances. It changes the mapper passed in
 * rather than returning a new one.
 */
public final class ObjectMapperConfigurer {

	private ObjectMapperConfigurer() {

	}

	/**
	 * Let us have a sane Object Mapper
	 *
	 * @param objectMapper Which one to configure
	 */
	public static void configureObjectMapper(final ObjectMapper objectMapper) {

		// Don't fail on unknown properties
		objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
		// Asked for a new enum value?  You probably wanted nothing in that case.
		objectMapper.enable(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL);

	}

}
