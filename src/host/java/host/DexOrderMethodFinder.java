package host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * EventBus 2 finds a subscriber's onEvent methods through getDeclaredMethods(), whose order the JVM leaves open:
 * on HotSpot the order of overloads such as onEventMainThread(CubeSelectionEvent) and onEventMainThread(PlayInfoEvent)
 * changes with what the JVM loaded before, while Android's runtime lists a class's methods in dex order (by name,
 * then by parameter types). registerSticky replays the sticky events in that order, and the pages rely on it: one
 * that takes its cube from the selection and drops play info for no cube shows nothing if the play info comes
 * first. This shadow gives EventBus each class's methods in dex order, as a device does.
 */
@Implements(className = "de.greenrobot.event.SubscriberMethodFinder", isInAndroidSdk = false)
public class DexOrderMethodFinder {
    @RealObject
    private Object finder;

    @Implementation
    protected List<Object> findSubscriberMethods(Class<?> subscriberClass) {
        List<Object> found = Shadow.directlyOn(finder, "de.greenrobot.event.SubscriberMethodFinder",
                "findSubscriberMethods", ClassParameter.from(Class.class, subscriberClass));
        // the subclass's methods first, then each superclass's, as EventBus walks them
        List<Class<?>> classes = new ArrayList<>();
        for (Object m : found) {
            if (!classes.contains(method(m).getDeclaringClass())) {
                classes.add(method(m).getDeclaringClass());
            }
        }
        found.sort((a, b) -> {
            Method x = method(a), y = method(b);
            int c = classes.indexOf(x.getDeclaringClass()) - classes.indexOf(y.getDeclaringClass());
            if (c == 0) {
                c = x.getName().compareTo(y.getName());
            }
            return c != 0 ? c : descriptor(x.getParameterTypes()[0]).compareTo(descriptor(y.getParameterTypes()[0]));
        });
        return found;
    }

    private static Method method(Object subscriberMethod) {
        return ReflectionHelpers.getField(subscriberMethod, "method");
    }

    private static String descriptor(Class<?> type) {
        return type.isArray() ? type.getName().replace('.', '/') : "L" + type.getName().replace('.', '/') + ";";
    }
}
