package nxm.sys.lib;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;

/**
 * this class must not be referenced in Java 8 for static methods! Those methods
 * contain StackWalker (Java 9) and will fail otherwise with
 * ClassNotFoundException
 */
class CallStackUtilJDKSwap {

  static final boolean JDK8_CALLSTACKUTIL = false;

  private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger(CallStackUtil.class.getName());

  /**
   * This method uses StackWalker#walk Therefore this code can only run in Java 9
   * or above, otherwise ClassNotFoundException is raised.
   * 
   * @return caller stack trace element
   * @throws InvocationTargetException
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   */
  static StackTraceElement getStackTraceElementJava9ByClass(final Class<?> self)
      throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
    // RETAIN_CLASS_REFERENCE is required, or getDeclaringClass on a frame would throw. Here only
    // the class names are read.
    final StackWalker sw = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    final StackWalker.StackFrame sf = 
        sw.walk((s) -> s.filter((f) -> f.getClassName().equals(self.getName())).findFirst().orElse(null));

    // Null means no frame of self is on the current stack.
    if (sf == null) return null;
    return sf.toStackTraceElement();
  }

  /**
   * This method uses StackWalker#walk Therefore this code can only run in Java 9
   * or above, otherwise ClassNotFoundException is raised.
   * 
   * @return caller stack trace element
   */
  static StackTraceElement getStackTraceElementJava9(final Class<?> self, final Class<?> expectType) {
    final StackWalker sw = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    final IsFoundHelper ifh = new IsFoundHelper();
    // The lambda keeps state across frames in ifh. This depends on the sequential stream from
    // walk, which feeds frames in order until findFirst stops it.
    sw.walk((s) -> s.filter((f) -> dropWhileHelperNoReflection(f, self, expectType, ifh)).findFirst()
        .orElse(null));
    
    // ifh.elem stays null when no frame after self is accepted. When expectType is set and no
    // match or test-runner frame is found, the first candidate saved in ifh.save is returned.
    return ifh.elem != null ? ifh.elem : ifh.save;
  }
  
  /**
   * Filter step for the StackWalker stream: skips frames up to and including
   * the calling class and records the first matching caller in ifh.
   */
  private static boolean dropWhileHelperNoReflection(final StackWalker.StackFrame f, Class<?> self, final Class<?> expectType, 
      final IsFoundHelper ifh) {
    try {
      final String clazz = f.getClassName();
      if (!ifh.pastSelf && 
          /* Method name is also irrelevant */
          clazz.equalsIgnoreCase(self.getName())) {
        ifh.isFound = true;
        return false;
      }
      // Frames above the first frame of self are never candidates.
      if (!ifh.isFound) {
        return false;
      }
      // Once set, later frames of self no longer reset the search and are judged as candidates.
      ifh.pastSelf = true;
      Class<?> c = Class.forName(clazz);
      final CallStackUtil.IgnoreStackElement ignore = c.getAnnotation(CallStackUtil.IgnoreStackElement.class);
      StackTraceElement elem = f.toStackTraceElement();
      
      if (CallStackUtil.isIgnored(ignore, elem)) {
        return false;
      }
      if (expectType == null) {
        ifh.elem = elem;
        return true;
      } else {
        if (ifh.save == null) { // first save is stored
          ifh.save = elem;
        }
        // Reaching test-runner frames means the stack holds no frame of expectType, so the first
        // candidate is returned instead.
        if (clazz.startsWith("org.junit.") || 
            clazz.startsWith("org.gradle.api.internal.") || 
            clazz.startsWith("junit.framework.")) {
          ifh.elem = ifh.save;
          return true;
        }
        if (expectType.isAssignableFrom(Class.forName(clazz))) {
          ifh.elem = elem;
          return true;
        }
      }
    } catch (Exception e) {
      // Failures such as a class that cannot be loaded reject only this frame; the walk continues.
      LOG.log(Level.CONFIG, "Current configuration does not support fast implementation of getCaller(..)", e);
    }
    return false;
  }
}
