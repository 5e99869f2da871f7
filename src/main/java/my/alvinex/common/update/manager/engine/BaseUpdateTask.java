/*
 * Keeps one lazily built instance for each concrete task class in a static map, guarded by the
 * class lock, and hands it back on every later request; clearAll empties the map.
 */
package my.alvinex.common.update.manager.engine;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import my.alvinex.common.util.Logger;

/**
 * @Description: 热更新任务基类
 */
public abstract class BaseUpdateTask {
    // One cached instance per concrete subclass
    private static Map<Class<? extends BaseUpdateTask>, BaseUpdateTask> instances = new HashMap<>();

    public Context context;

    public static synchronized <E extends BaseUpdateTask> E getTask(Class<E> clazz) {
        BaseUpdateTask instance;
        try {
            if (instances.containsKey(clazz)) {
                instance = instances.get(clazz);
            } else {
                // The class needs an accessible no-argument constructor; otherwise the error is
                // logged and null is returned.
                instance = clazz.newInstance();
                instances.put(clazz, instance);
            }
            // The unchecked cast holds because each entry is stored under its own class.
            return (E)instance;
        } catch (InstantiationException e) {
            Logger.error("热更引擎构造异常", e);
        } catch (IllegalAccessException e) {
            Logger.error("热更引擎访问异常", e);
        }
        return null;
    }

    /**
     * After this, getTask builds new instances; ones already returned are not reset.
     */
    public static synchronized void clearAll(){
        instances.clear();
    }
}
