/*
 * Finds the stack frame of the code that called a given class, so that callers such as loggers can
 * report it. The static initializer caches one of two sets of reflective handles: JDK-8 internal
 * stack access, or a StackWalker. getCaller tests them in that order and otherwise falls back on
 * Throwable.getStackTrace. The scans go top-down and skip frames up to and including the self
 * class, then reflection frames and methods listed by IgnoreStackElement. They return the next
 * frame or, with an expected type, the first frame whose class is assignable to it. The private
 * StackWalker helpers keep their search state in an IsFoundHelper across successive filter
 * callbacks.
 */
package nxm.sys.lib;

import java.lang.annotation.Documented;
import java.lang.annotation.Inherited;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;

import nxm.sys.inc.SpecialLoggingRequired;

/**
 * Replacement Utility class for getting the correct reference to the caller's
 * stack frame
 */
@SpecialLoggingRequired
public final class CallStackUtil {
  private CallStackUtil() {
  }

  /**
   * Setup failures are logged at CONFIG level and stack inspection failures at WARNING, under this
   * class's name.
   */
  private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger(CallStackUtil.class.getName());
  
  static { // Init, check for JDK-8
    // Only a major version of exactly 8 takes the SharedSecrets route; every other value takes the
    // StackWalker route. Either route leaves all its handles null when setup fails, which sends
    // getCaller to the slow fallback.
    if (Shell.getJavaMajorVersion() == 8) {
      // Locals hold the handles so that each static field is assigned once after the try, with all
      // three cleared together when any step fails.
      Object _javaLangAccess = null;
      Method _getStackTraceDepth = null;
      Method _getStackTraceElement = null;
      try {
        Class<?> SharedSecrets = Class.forName("sun.misc.SharedSecrets");
        Class<?> JavaLangAccess = Class.forName("sun.misc.JavaLangAccess");

        Method getJavaLangAccess = SharedSecrets.getMethod("getJavaLangAccess");
        // getJavaLangAccess is static, so it is invoked with a null receiver.
        _javaLangAccess = getJavaLangAccess.invoke(null);

        _getStackTraceDepth = JavaLangAccess.getMethod("getStackTraceDepth", Throwable.class);
        _getStackTraceElement = JavaLangAccess.getMethod("getStackTraceElement", Throwable.class, int.class);

        // Probe both methods once so an unusable setup falls back here
        Throwable t = new Throwable();
        _getStackTraceDepth.invoke(_javaLangAccess, t);
        _getStackTraceElement.invoke(_javaLangAccess, t, 0);

      } catch (Throwable e) {
        // Catching Throwable also covers linkage errors from the internal classes; the fallback
        // leaves no trace apart from this CONFIG record.
        LOG.log(Level.CONFIG, "Current configuration does not support fast implementation of getCaller(..)", e);
        _javaLangAccess = null;
        _getStackTraceDepth = null;
        _getStackTraceElement = null;
      }
      javaLangAccess = _javaLangAccess;
      getStackTraceDepth = _getStackTraceDepth;
      getStackTraceElement = _getStackTraceElement;
      // The StackWalker handles stay null on this branch, so getCaller never takes that path here.
      stackWalker = null;
      walk = null;
      toStackTraceElement = null;
      getClassNameStackWalker = null;
    } else { // java-9+
      Object _stackWalker = null;
      Method _walk = null;
      Method _toStackTraceElement = null;
      Method _getClassNameStackWalker = null;
      try {
        Method getStackWalker =
            Class.forName("java.lang.StackWalker").getMethod("getInstance", Class.forName("java.lang.StackWalker$Option"));
        // Passes the first declared StackWalker.Option constant to getInstance.
        _stackWalker =
            getStackWalker.invoke(null, Class.forName("java.lang.StackWalker$Option").getEnumConstants()[0]);

        // walk is looked up on the instance's runtime class and is later called with a Function
        // over the frame stream.
        _walk = _stackWalker.getClass().getMethod("walk", java.util.function.Function.class);

        _toStackTraceElement = Class.forName("java.lang.StackWalker$StackFrame").getMethod("toStackTraceElement");

        // getClassName lets a frame be compared with self by name before it is converted to a
        // StackTraceElement.
        _getClassNameStackWalker = Class.forName("java.lang.StackWalker$StackFrame").getMethod("getClassName");
      } catch (Exception e) {
        LOG.log(Level.CONFIG, "Current configuration does not support fast implementation of getCaller(..)", e);
        _stackWalker = null;
        _walk = null;
        _toStackTraceElement = null;
        _getClassNameStackWalker = null;
      }
      stackWalker = _stackWalker;
      walk = _walk;
      toStackTraceElement = _toStackTraceElement;
      getClassNameStackWalker = _getClassNameStackWalker;
      javaLangAccess = null;
      getStackTraceDepth = null;
      getStackTraceElement = null;
    }
  }

  /**
   * Is the caller in specified class
   * 
   * @param self the invoker
   * @return invoker determined from current stack
   */
  public static StackTraceElement getCaller(Class<?> self) {
    return getCaller(self, null);
  }

  /**
   * Returns the topmost frame whose class name equals clazz's name, not the frame after it. A
   * reflective failure is logged and gives null, and so does the absence of such a frame.
   */
  public static StackTraceElement getCallerByClass(Class<?> clazz) {
    try {
      return CallStackUtilJDKSwap.getStackTraceElementJava9ByClass(clazz);
    } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      LOG.log(Level.WARNING, "Error inspecting stack", e);
    }
    return null;
  }

  /**
   * Used with reflection on JDK-8 when StackWalker class is not available
   *
   * @param self The calling class
   * @param expectType Expected type
   * @return StackTraceElement for which the class name matches the expectType
   */
  private static StackTraceElement getCallerJava8Code(final Class<?> self, final Class<?> expectType) {
    // The Throwable only anchors the stack; frames are then read one index at a time through
    // JavaLangAccess.
    Throwable t = new Throwable();
    boolean foundSelf = false;
    StackTraceElement save = null;
    try {
      // Any failure in here other than ClassNotFoundException ends in the outer catch and yields
      // null.
      int depth = (int) getStackTraceDepth.invoke(javaLangAccess, t);
      for (int i = 0; i < depth; i++) {
        final StackTraceElement elem = (StackTraceElement) getStackTraceElement.invoke(javaLangAccess, t, i);
        final String clazz = elem.getClassName();
        try {
          // Frames of self's class are never returned, wherever they appear. Frames above the
          // first of them, including this utility's own, are passed over because foundSelf is
          // still false.
          if (clazz.equals(self.getName())) {
            foundSelf = true;
          } else if (foundSelf) {
            // Reflection frames sit between a reflectively invoked caller and its target, so they
            // are passed over.
            if (clazz.startsWith("java.lang.reflect.") || clazz.startsWith("sun.reflect."))
              continue;

            final Class<?> c = Class.forName(clazz);
            // The class must be loadable by name to read its annotation; if it is not, the scan
            // ends in the ClassNotFoundException branch.
            final IgnoreStackElement ignore = c.getAnnotation(IgnoreStackElement.class);

            if (isIgnored(ignore, elem))
              continue;

            if (expectType == null) {
              return elem;
            } else {
              // Example: the frames are Foo.log (self), Bar.run, Baz.call, and expectType is a
              // supertype of Baz only. Bar.run is saved and Baz.call is returned; if neither
              // matched and the stack ended, the saved Bar.run would be returned.
              if (save == null) {
                save = elem;
              }
              // Reaching a test-runner frame stops the search and returns the first candidate
              // instead of a runner class.
              if (clazz.startsWith("org.junit.") || clazz.startsWith("org.gradle.api.internal.")) {
                return save;
              }
              if (expectType.isAssignableFrom(Class.forName(clazz))) {
                return elem;
              }
            }
          }
        } catch (final ClassNotFoundException e) {
          LOG.log(Level.WARNING, "Error inspecting stack", e);
          // A class that cannot be loaded ends the scan: the saved candidate is returned if there
          // is one, otherwise this frame.
          return save == null ? elem : save;
        }
      }
    } catch (Exception e) {
      LOG.log(Level.WARNING, "Could not obtain caller using fast method", e);
      return null;
    }
    // Reached only when nothing was returned: null if no candidate followed self, otherwise the
    // first candidate seen with a non-null expectType.
    return save;
  }

  /**
   * Chooses its path from the handles cached by the static initializer: JDK-8 internals first,
   * then StackWalker through CallStackUtilJDKSwap, then a full getStackTrace copy. The fallback
   * loop applies the same rules as getCallerJava8Code.
   */
  public static StackTraceElement getCaller(final Class<?> self, final Class<?> expectType) {
    // Use Fast code for JDK-8
    if (javaLangAccess != null) {
      return getCallerJava8Code(self, expectType);
    }
    // Use Fast code for JDK-9, where StackWalker class does exist
    if (stackWalker != null) {
      // Only IllegalArgumentException is caught here; other runtime exceptions reach the caller.
      try { // StackWalker is not Java-8 compatible so it is isolated here
        return CallStackUtilJDKSwap.getStackTraceElementJava9(self, expectType);
      } catch (IllegalArgumentException e) {
        LOG.log(Level.WARNING, "Error inspecting stack", e);
        return null;
      }
    }
    // Slower fallback on the full stack trace when no fast method is available
    Throwable t = new Throwable();
    boolean foundSelf = false;
    StackTraceElement save = null;
    // getStackTrace builds every frame before the scan starts.
    for (final StackTraceElement elem : t.getStackTrace()) {
      try {
        final String clazz = elem.getClassName();
        if (clazz.equals(self.getName())) {
          foundSelf = true;
          continue;
        } else if (foundSelf) {
          if (clazz.startsWith("java.lang.reflect.") || clazz.startsWith("sun.reflect."))
            continue;

          final Class<?> c = Class.forName(clazz);
          final IgnoreStackElement ignore = c.getAnnotation(IgnoreStackElement.class);

          if (isIgnored(ignore, elem)) {
            continue;
          }

          if (expectType == null) {
            return elem;
          } else {
            if (save == null) {
              save = elem;
            }
            if (clazz.startsWith("org.junit.") || clazz.startsWith("org.gradle.api.internal.")) {
              return save;
            }
            if (expectType.isAssignableFrom(Class.forName(clazz))) {
              return elem;
            }
          }
        }
      } catch (final ClassNotFoundException e) {
        LOG.log(Level.WARNING, "Error inspecting stack", e);
        return save == null ? elem : save;
      }
    }
    return save;
  }
  
  /*
   * Whether the element's method is listed by the annotation; a single "*"
   * covers every method of the class.
   */
  static boolean isIgnored(
      final IgnoreStackElement ignore, 
      final StackTraceElement elem) {
    // A class without the annotation never has its frames ignored.
    if (ignore == null) return false;
    
    final String[] methods = ignore.methods();
    
    // The wildcard applies only as the sole entry. With methods {"log", "*"}, a frame of method
    // run is not ignored, because "*" is then compared literally.
    if (methods.length == 1 && methods[0].equals("*")) return true;
    
    // Only the method name is compared, so all overloads of a listed name are ignored together.
    final String methodName = elem.getMethodName();
    
    for (String name : methods) {
      if (name.equals(methodName)) {
        return true;
      }
    }
    
    return false;
  }

  /**
   * Filter step that rejects frames up to and including self's first run, then records the next
   * frame in ifh.elem and accepts it. A null self accepts at once without recording anything; a
   * reflective failure also accepts and leaves ifh.elem unchanged.
   */
  private static boolean matchHelper(Object f, Class<?> self, final IsFoundHelper ifh) {
    
    if (self == null) return true;
    
    try {
      final String clazz = (String)getClassNameStackWalker.invoke(f);

      // Once pastSelf is set, later frames of self's class are no longer treated as self.
      if (!ifh.pastSelf && clazz.equals(self.getName())) {
        ifh.isFound = true;
        return false;
      } else if (!ifh.isFound) {
        return false;
      } else {
        ifh.pastSelf = true;
      }
      
      ifh.elem = (StackTraceElement)toStackTraceElement.invoke(f);
      
      return true;
    } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      LOG.log(Level.CONFIG, "Current configuration does not support fast implementation of getCaller(..)", e);
      return true;
    }
  }

  /**
   * Accepts a frame whose class is assignable to expectType and records it in ifh.elem; a null
   * expectType accepts without recording. Loading or reflective failures print a stack trace and
   * reject the frame.
   */
  private static boolean matchExpectType(Object f, Class<?> expectType, final IsFoundHelper ifh) {
    if (expectType == null) return true;

    try {
      if (!expectType.isAssignableFrom(Class.forName((String)getClassNameStackWalker.invoke(f))))
        return false;
      else {
        ifh.elem = (StackTraceElement)toStackTraceElement.invoke(f);
        return true;
      }
    } catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
      e.printStackTrace();
      return false;
    }
  }
  
  /**
   * Takes either a StackTraceElement or a StackWalker frame and reports whether IgnoreStackElement
   * on its class lists the frame's method. Any failure prints a trace and yields false, so the
   * frame is kept.
   */
  private static boolean shouldIgnore(Object f) { 
    String className;
    try {
      final boolean isStackTraceElement = (f instanceof StackTraceElement);
      if (isStackTraceElement) {
        className = ((StackTraceElement)f).getClassName();
      } else {
        className = (String)getClassNameStackWalker.invoke(f);
      }
      
      Class<?> clazz = Class.forName(className);
      final IgnoreStackElement ignore = clazz.getAnnotation(IgnoreStackElement.class);
      StackTraceElement element = (isStackTraceElement) ? (StackTraceElement)f : (StackTraceElement)toStackTraceElement.invoke(f);

      if (isIgnored(ignore, element)) return true;
    } catch (IllegalAccessException | IllegalArgumentException
          | InvocationTargetException | ClassNotFoundException e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * After class initialization, at most one group of handles is non-null: these three on Java 8,
   * the four StackWalker handles otherwise. Either group may be entirely null after a failed
   * setup.
   */
  private static Object javaLangAccess;
  private static Method getStackTraceDepth;
  private static Method getStackTraceElement;

  private static Object stackWalker;
  private static Method walk;
  private static Method toStackTraceElement;
  private static Method getClassNameStackWalker;

  /**
   * This method uses StackWalker#walk which may be available since Java 9. Otherwise for Java8 this code has to use Reflection.
   * 
   * @return caller stack trace element
   * @throws InvocationTargetException
   * @throws IllegalArgumentException
   * @throws IllegalAccessException
   */
  private static StackTraceElement getStackTraceElementJava8(final Class<?> self, final Class<?> expectType)
      throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
    // ifh carries state between filter calls, and the stream is lazy, so frames are visited
    // top-down only until the first accepted one.
    IsFoundHelper ifh = new IsFoundHelper();


    // walk's own return value is discarded. The result comes from ifh.elem, which stays null when
    // no frame is accepted, since ifh.save is not consulted here.
    walk.invoke(stackWalker, ((java.util.function.Function<java.util.stream.Stream<?>, ?>) (s) -> {

      return s.filter((f) -> {
        return dropWhileHelperReflection(f, self, expectType, ifh);
      }).findFirst().orElse(null);
    }));

    return ifh.elem;
  }

  /**
   * Process almost the same in java8 as java9/10 - this is for the generated lambda method
   * @param f stack trace element 
   * @param self calling class
   * @param expectType expected type
   * @return true false depending on if calling culprit was found
   */
  private static boolean dropWhileHelperReflection(Object f, Class<?> self,
      final Class<?> expectType, final IsFoundHelper ifh) {
    try {
      final String clazz = (String) getClassNameStackWalker.invoke(f);

      // Self is matched ignoring case here, unlike the exact match in the getStackTrace scans.
      if (!ifh.pastSelf && clazz.equalsIgnoreCase(self.getName())) {
        ifh.isFound = true;
        return false;
      } else if (!ifh.isFound) {
        return false;
      } else {
        ifh.pastSelf = true;
      }

      final Class<?> c = Class.forName(clazz);
      final IgnoreStackElement ignore = c.getAnnotation(IgnoreStackElement.class);
      StackTraceElement elem = (StackTraceElement) toStackTraceElement.invoke(f);

      if (isIgnored(ignore, elem)) {
        return false;
      }

      if (expectType == null) {
        ifh.elem = elem;
        return true;
      } else {
        if (ifh.save == null) {
          ifh.save = elem;
        }
        // This check also stops at junit.framework frames, which the getStackTrace scans do not
        // check.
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
      // Any failure, including a class that cannot be loaded, rejects this frame and lets the walk
      // go on with the next one.
      LOG.log(Level.CONFIG, "Current configuration does not support fast implementation of getCaller(..)", e);
    }
    return false;
  }
  
  private static StackTraceElement getStackTraceElementJava8ByClass(final Class<?> self)
      throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
    Object elem = null;
    // Without a StackWalker this falls back on getCaller(self, null), which returns the frame
    // after self rather than self's own frame.
    if (stackWalker != null) {
      elem = walk.invoke(stackWalker, ((java.util.function.Function<java.util.stream.Stream<?>, ?>) (s) -> {
        return s.filter((f) -> {
          try {
            // An exact class-name match takes the first frame of self's class itself, not its
            // caller.
            return getClassNameStackWalker.invoke(f).equals(self.getName());
          } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            e.printStackTrace();
            return false;
          }
        }).findFirst().orElse(null);
      }));
      // walk returns the matching frame object, which is converted here; null means no frame of
      // self's class was on the stack.
      return elem == null ? null : (StackTraceElement)toStackTraceElement.invoke(elem);
    }
    // Fall back on expensive way
    return getCaller(self, null);
  }

  @Documented
  @Inherited
  @java.lang.annotation.Retention(RetentionPolicy.RUNTIME)
  public @interface IgnoreStackElement {
    /**
     * With the default {"*"}, an annotation without arguments skips every method of the class.
     */
    String[] methods() default { "*" };
  }
}
