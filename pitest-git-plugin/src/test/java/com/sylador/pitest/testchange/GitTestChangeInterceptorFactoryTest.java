/*
 * Checks that the git_test interceptor factory is found through PIT's classpath plugin lookup and
 * builds a GitTestChangeInterceptor. It also pins the feature metadata the factory provides: off
 * by default, internal, named git_test, and described as mutating only classes covered by modified
 * tests.
 */
package com.sylador.pitest.testchange;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Optional;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;
import org.pitest.mutationtest.build.InterceptorParameters;
import org.pitest.mutationtest.config.PluginServices;

class GitTestChangeInterceptorFactoryTest {

    GitTestChangeInterceptorFactory underTest = new GitTestChangeInterceptorFactory();

    @Test
    void pluginIsDiscovered() {
        PluginServices plugins = PluginServices.makeForContextLoader();

        // Streams every tool plugin found by the context class loader and keeps the first one of
        // this factory type, so the test fails if the factory is not registered as a service.
        Optional<GitTestChangeInterceptorFactory> actual = StreamSupport.stream(plugins.findToolClasspathPlugins().spliterator(), false)
                .filter(p -> p instanceof GitTestChangeInterceptorFactory)
                .map(GitTestChangeInterceptorFactory.class::cast)
                .findAny();


        assertThat(actual).isPresent();
        assertThat(actual.get().createInterceptor(params()))
                .isInstanceOf(GitTestChangeInterceptor.class);

    }

    @Test
    void isDisabledByDefault() {
        assertThat(underTest.provides().isOnByDefault())
                .isFalse();
    }

    @Test
    void isMarkedInternal() {
        assertThat(underTest.provides().isInternal())
                .isTrue();
    }

    @Test
    void isEnabledByGitTestFeature() {
        assertThat(underTest.provides().name())
                .isEqualTo("git_test");
    }

    @Test
    void descriptionMakesSense() {
        assertThat(underTest.provides().description())
                .contains("Mutate only classes covered by modified tests");
    }

    private InterceptorParameters params() {
        // Every argument is null, so the discovery test passes only while createInterceptor builds
        // the interceptor without reading any of these parameters.
        return new InterceptorParameters(null, null, null, null, null);
    }

}
