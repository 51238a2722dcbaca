// Part of the Tenor GIF picker stand-in (no counterpart in the library): the adapters' listeners
// are the app's own one-method interfaces, declared in its activities; this calls that method.
package gif.tenor.picker.ui;

final class Listeners {
    private Listeners() {
    }

    static void call(Object listener, String method, String argument) {
        if (listener == null) return;
        for (Class<?> type : listener.getClass().getInterfaces()) {
            try {
                type.getMethod(method, String.class).invoke(listener, argument);
                return;
            } catch (NoSuchMethodException ignored) {
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(listener.getClass() + " has no " + method + "(String)");
    }
}
