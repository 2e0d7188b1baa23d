/*
 * Registers the varargs junk filter as the feature FVARARGS, on by default. Each interceptor it
 * creates gets the class-bytes source from the parameters, so it can read the called methods'
 * access flags.
 */
package com.sylador.pitest.mutators.removal.varargs;

import org.pitest.mutationtest.build.InterceptorParameters;
import org.pitest.mutationtest.build.MutationInterceptor;
import org.pitest.mutationtest.build.MutationInterceptorFactory;
import org.pitest.plugin.Feature;

public class VarArgsInterceptorFactory implements MutationInterceptorFactory {

    @Override
    public MutationInterceptor createInterceptor(InterceptorParameters interceptorParameters) {
        return new VarArgsInterceptor(interceptorParameters.source());
    }

    @Override
    public Feature provides() {
        return Feature.named("FVARARGS")
                .withOnByDefault(true)
                .withDescription(description());
    }

    @Override
    public String description() {
        return "Filter junk varargs mutations";
    }

}
