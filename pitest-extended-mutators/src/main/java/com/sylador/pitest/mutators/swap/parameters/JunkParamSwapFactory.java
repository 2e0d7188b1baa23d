/*
 * Registers JunkParamSwapInterceptor as a pitest feature named SWAPJUNK, enabled by default. It
 * passes the interceptor the class byte source from the interceptor parameters, so the interceptor
 * can read the classes that declare the called methods.
 */
package com.sylador.pitest.mutators.swap.parameters;

import org.pitest.mutationtest.build.InterceptorParameters;
import org.pitest.mutationtest.build.MutationInterceptor;
import org.pitest.mutationtest.build.MutationInterceptorFactory;
import org.pitest.plugin.Feature;

public class JunkParamSwapFactory implements MutationInterceptorFactory {

    @Override
    public MutationInterceptor createInterceptor(InterceptorParameters interceptorParameters) {
        return new JunkParamSwapInterceptor(interceptorParameters.source());
    }

    @Override
    public Feature provides() {
        return Feature.named("SWAPJUNK")
                .withOnByDefault(true)
                .withDescription(description());
    }

    @Override
    public String description() {
        return "Filter junk param swap mutations";
    }

}
