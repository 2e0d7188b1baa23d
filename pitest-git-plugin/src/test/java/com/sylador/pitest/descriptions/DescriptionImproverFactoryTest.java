/*
 * Checks that DescriptionImproverFactory is registered so that pitest's plugin lookup finds it,
 * and that it describes itself correctly. It also checks that the feature it provides is named
 * "improvedescriptions" and is enabled without extra configuration.
 */
package com.sylador.pitest.descriptions;

import static com.sylador.pitest.Util.notUsed;
import static org.assertj.core.api.Assertions.assertThat;

import java.util.Optional;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;
import org.pitest.mutationtest.config.PluginServices;

class DescriptionImproverFactoryTest {

    DescriptionImproverFactory underTest = new DescriptionImproverFactory();

    @Test
    void pluginIsDiscovered() {
        PluginServices plugins = PluginServices.makeForContextLoader();

        // Lists the plugins visible on the tool classpath through the context class loader and
        // keeps any that is a DescriptionImproverFactory, so the test fails if the factory is not
        // registered for discovery.
        Optional<DescriptionImproverFactory> actual = StreamSupport.stream(plugins.findToolClasspathPlugins().spliterator(),
                false)
                .filter(p -> p instanceof DescriptionImproverFactory)
                .map(DescriptionImproverFactory.class::cast)
                .findAny();

        assertThat(actual).isPresent();
        // Beyond finding the factory, the discovered instance must also be able to build an
        // interceptor.
        assertThat(actual.get().createInterceptor(notUsed())).isNotNull();
    }

    @Test
    void providesFeatureCalledImproveDescriptions() {
        assertThat(underTest.provides().name())
                .isEqualTo("improvedescriptions");
    }

    @Test
    void featureIsOnByDefault() {
        assertThat(underTest.provides()
                .isOnByDefault())
                .isTrue();
    }

    @Test
    void hasSensibleDescription() {
        assertThat(underTest.description()).isEqualTo("Improve mutant descriptions plugin");
    }


}
