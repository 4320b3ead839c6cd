package vc.bjn.catalyst.listenerservice.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.scheduling.annotation.EnableAsync;

import vc.bjn.catalyst.config.ObjectMapperConfigurer;

/**
 * Spring application configuration for the Listener Service.
 */
@Configuration
@ComponentScan("vc.bjn.catalyst")
@PropertySource("file:${config.file:config.properties}")
@EnableAsync
public class ApplicationConfig
{
    public static final String CONFIG_PROPERTY = "config.file";
    public static final String CONFIG_FILENAME = "config.properties";

    /**
     * Gets an instance of the ObjectMapper.
     *
     * @return An instance of the object mapper.
     */
    @Bean
    public ObjectMapper objectMapper()
    {
        ObjectMapper objectMapper = new ObjectMapper();
        // Lets Joda-Time types such as DateTime go through Jackson. It is registered before the
        // shared configurer runs.
        objectMapper.registerModule(new JodaModule());
        ObjectMapperConfigurer.configureObjectMapper(objectMapper);
        return objectMapper;
    }

    /**
     * Loads properties from config.properties or whatever file -Dconfig.file is set to
     */
    @Bean
    public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer()
    {
        // Static so Spring can create this post-processor before configuration classes, letting
        // @Value placeholders such as those in ExchangeClientConfig resolve.
        return new PropertySourcesPlaceholderConfigurer();
    }
}
