/*
 * Checks that LineFilterFactory can be found through pitest plugin discovery from the context
 * class loader and that it builds an interceptor. Its feature must be called "limitperline", be
 * off by default and carry a fixed description.
 */
package com.sylador.pitest.filter;

import com.sylador.pitest.Util;

import java.util.Optional;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;
import org.pitest.mutationtest.config.PluginServices;

import static org.assertj.core.api.Assertions.assertThat;

class LineFilterFactoryTest {

    LineFilterFactory underTest = new LineFilterFactory();


    @Test
    void pluginIsDiscovered() {
        final PluginServices plugins = PluginServices.makeForContextLoader();

        // Discovery scans the tool classpath plugins, keeps only LineFilterFactory instances and
        // takes any one of them, so an empty result means discovery did not find the factory.
        final Optional<LineFilterFactory> actual = StreamSupport.stream(plugins.findToolClasspathPlugins().spliterator(),false)
                .filter(p -> p instanceof LineFilterFactory)
                .map(LineFilterFactory.class::cast)
                .findAny();

        assertThat(actual).isPresent();

        // Util.notUsed() supplies the interceptor parameters, and the test only needs a non-null
        // interceptor back.
        assertThat(actual.get().createInterceptor(Util.notUsed())).isNotNull();
    }

    @Test
    void providesFeatureCalledLimitPerLine() {
        assertThat(underTest.provides().name()).isEqualTo("limitperline");
    }

    @Test
    void featureIsOffByDefault() {
        assertThat(underTest.provides().isOnByDefault()).isFalse();
    }

    @Test
    void hasSensibleDescription() {
        assertThat(underTest.description()).isEqualTo("Limit mutations to 1 per line");
    }
}
