/*
 * Registers the accelerator as a test plugin named accelerator. It builds a configuration from the
 * included test method names and the group config, and ignores the class byte source and the
 * excluded runners.
 */
package com.sylador.pitest.accelerator;

import com.sylador.pitest.annotations.DoNotMutate;

import java.util.Collection;

import org.pitest.classinfo.ClassByteArraySource;
import org.pitest.testapi.Configuration;
import org.pitest.testapi.TestGroupConfig;
import org.pitest.testapi.TestPluginFactory;

@DoNotMutate
public class FastTestPluginFactory implements TestPluginFactory {
    @Override
    public Configuration createTestFrameworkConfiguration(TestGroupConfig config, ClassByteArraySource source,
            Collection<String> excludedRunners, Collection<String> includedTestMethods) {
        return new FastTestConfiguration(includedTestMethods, config);
    }

    @Override
    public String description() {
        return "Test accelerator";
    }

    @Override
    public String name() {
        return "accelerator";
    }
}
