package com.sylador.pitest.accelerator;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.opentest4j.TestAbortedException;
import org.pitest.testapi.Description;
import org.pitest.testapi.ResultCollector;
import org.pitest.testapi.TestUnit;

/**
 * Represents a single test method on a class. This class is responsible for
 * running the per-test lifecycle methods and executing the test.
 *
 */
public class FastUnit implements TestUnit {

  private final Class<?> clazz;
  private final Method method;
  private final List<Method> befores;
  private final List<Method> afters;
  private final Description desc;

  public FastUnit(Class<?> clazz, Method method, List<Method> befores, List<Method> afters,
                  Description desc) {
    this.clazz = clazz;
    this.method = method;
    this.befores = befores;
    this.afters = afters;
    this.desc = desc;
  }

  public void execute(ResultCollector resultCollector) {
    resultCollector.notifyStart(getDescription());
    try {
      // A new instance is built for each test. post runs even when the test throws, but notifyEnd
      // without a failure is reached only on success.
      Object o = construct();
      pre(o);
      try {
        run(o);
      } finally {
        post(o);
      }
      resultCollector.notifyEnd(getDescription());
    } catch (Throwable t) {
      // Failures from invoke arrive wrapped, so their cause is what gets reported; anything else
      // is reported as it is. An aborted test is reported as skipped.
      var cause = t instanceof InvocationTargetException ? t.getCause() : t;
      if (cause instanceof TestAbortedException) {
        resultCollector.notifySkipped(getDescription());
      } else {
        resultCollector.notifyEnd(getDescription(), cause);
      }
    }
  }

  public Object construct() throws Exception {
    // Needs a no-argument constructor. setAccessible allows it to be non-public.
    Constructor<?> ctr = this.clazz.getDeclaredConstructor();
    ctr.setAccessible(true);
    return ctr.newInstance();
  }

  /**
   * If a before method or the test throws, the remaining methods, including every after, do not
   * run.
   */
  public void run(Object instance) throws Exception {
    for (Method b : befores) {
      b.setAccessible(true);
      b.invoke(instance);
    }
    method.setAccessible(true);
    method.invoke(instance);
    for (Method b : afters) {
      b.setAccessible(true);
      b.invoke(instance);
    }
  }

  public void pre(Object testInstance) {
  }

  public void post(Object testInstance) throws Exception {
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
