/*
 * Runs a group of test units as one unit, with BeforeAll methods before the group and AfterAll
 * methods after it. It reports one outcome for the whole group. The children report into a
 * SubResultCollector, which is consulted before each child to decide whether to stop the loop.
 */
package com.sylador.pitest.accelerator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.opentest4j.TestAbortedException;
import org.pitest.testapi.Description;
import org.pitest.testapi.ResultCollector;
import org.pitest.testapi.TestUnit;

public class MultiFastUnit implements TestUnit {

    private final List<TestUnit> children;
    private final List<Method> beforeAlls;
    private final List<Method> afterAlls;
    private final Description desc;

    public MultiFastUnit(List<TestUnit> children, List<Method> beforeAlls, List<Method> afterAlls, Description desc) {
        this.children = children;
        this.beforeAlls = beforeAlls;
        this.afterAlls = afterAlls;
        this.desc = desc;
    }

    /**
     * If a BeforeAll fails, neither the children nor the AfterAll methods run. The AfterAll
     * methods still run after a child failure, but that child failure is the one reported. An
     * aborted failure is reported as skipped.
     */
    @Override
    public void execute(ResultCollector resultCollector) {
        resultCollector.notifyStart(getDescription());
        Throwable failure;
        try {
            failure = run(beforeAlls);
            if (failure == null) {
                failure = runChildren();
                Throwable cleanupFailed = run(afterAlls);
                if (failure == null) {
                    failure = cleanupFailed;
                }
            }
            handleThrowable(failure, resultCollector);
        } catch (Throwable t) {
            var cause = t instanceof InvocationTargetException ? t.getCause() : t;
            handleThrowable(cause, resultCollector);
        }
    }

    private void handleThrowable(Throwable failure, ResultCollector rc) {
        if (failure != null) {
            if (failure instanceof TestAbortedException) {
                rc.notifySkipped(getDescription());
            } else {
                rc.notifyEnd(getDescription(), failure);
            }
        } else {
            rc.notifyEnd(getDescription());
        }
    }

    /**
     * Invokes each method with a null target, as static methods. Every method runs even after an
     * earlier one fails, and only the last failure is returned, unwrapped from
     * InvocationTargetException. Null means all of them succeeded.
     */
    private Throwable run(List<Method> methods) {
        Throwable lastThrowable = null;
        for (Method each : methods) {
            try {
                each.setAccessible(true);
                each.invoke(null);
            } catch (InvocationTargetException ex) {
                lastThrowable = ex.getTargetException();
            } catch (Throwable t) {
                lastThrowable = t;
            }
        }
        return lastThrowable;
    }

    private Throwable runChildren() {
        SubResultCollector sub = new SubResultCollector();
        for (TestUnit each : children) {
            if (sub.shouldExit()) {
                break;
            }
            each.execute(sub);
        }
        return sub.failure();
    }

    @Override
    public Description getDescription() {
        return desc;
    }

    @Override
    public String toString() {
        return desc.getName();
    }

}
