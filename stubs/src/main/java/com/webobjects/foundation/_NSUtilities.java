/* Stand-in for the WebObjects class com.webobjects.foundation._NSUtilities, written from this project's callers. */
package com.webobjects.foundation;

/**
 * Class lookup by short or full name.
 */
public class _NSUtilities {

    private _NSUtilities() {
    }

    /**
     * The class of the given name: a fully qualified name, or a short name looked up in the
     * calling class's package, then in every package the class loader has defined so far.
     * Null when no such class is found.
     */
    public static Class<?> classWithName(String name) {
        if (name == null) {
            return null;
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = _NSUtilities.class.getClassLoader();
        }
        Class<?> found = load(name, loader);
        if (found != null || name.indexOf('.') >= 0) {
            return found;
        }
        Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
        if (caller != null && !caller.getPackageName().isEmpty()) {
            found = load(caller.getPackageName() + "." + name, loader);
            if (found != null) {
                return found;
            }
        }
        for (Package p : loader.getDefinedPackages()) {
            found = load(p.getName() + "." + name, loader);
            if (found != null) {
                return found;
            }
        }
        for (Package p : Package.getPackages()) {
            found = load(p.getName() + "." + name, loader);
            if (found != null) {
                return found;
            }
        }
        return scanClassPath(name, loader);
    }

    /** Looks for <code>name</code>.class in the class path's folders, whose packages are not loaded yet. */
    private static Class<?> scanClassPath(String name, ClassLoader loader) {
        try {
            java.util.Enumeration<java.net.URL> roots = loader.getResources("");
            while (roots.hasMoreElements()) {
                java.net.URL root = roots.nextElement();
                if (!"file".equals(root.getProtocol())) continue;
                java.nio.file.Path base = java.nio.file.Paths.get(root.toURI());
                try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(base)) {
                    java.util.Optional<java.nio.file.Path> hit = files
                        .filter(f -> f.getFileName().toString().equals(name + ".class")).sorted().findFirst();
                    if (hit.isPresent()) {
                        String rel = base.relativize(hit.get()).toString();
                        Class<?> found = load(rel.substring(0, rel.length() - 6).replace(java.io.File.separatorChar, '.'), loader);
                        if (found != null) return found;
                    }
                }
            }
        } catch (Exception e) {
            // no readable class path folder: not found
        }
        return null;
    }

    private static Class<?> load(String name, ClassLoader loader) {
        try {
            return Class.forName(name, false, loader);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }
}
