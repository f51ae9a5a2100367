package beans.letto.viewManagement;

import java.io.Serializable;
import java.lang.reflect.Method;

import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.CDI;

import lombok.Getter;

/**
 * Eintrag der View-History: angezeigte View und der Bean-Methodenaufruf, der sie wieder herstellt.
 */
@Getter
public class ViewHistory implements Serializable {

    private final String view;
    private final String bean;     // EL-Name des Beans, z.B. "main"
    private final String method;
    private final Object[] params;
    private String update = "";    // Komma-getrennte Client-Ids für das Ajax-Update

    public ViewHistory(String view, String bean, String method, Object[] params) {
        this.view = view;
        this.bean = bean;
        this.method = method;
        this.params = params == null ? new Object[0] : params;
    }

    public void setUpdate(String update) {
        this.update = update == null ? "" : update;
    }

    /**
     * Ruft die gespeicherte Methode am Bean mit dem EL-Namen bean auf; ohne Bean oder Methode geschieht nichts.
     */
    public void callMethod() throws Exception {
        if (bean == null || bean.isEmpty() || method == null || method.isEmpty()) return;
        BeanManager bm = CDI.current().getBeanManager();
        Bean<?> b = bm.resolve(bm.getBeans(bean));
        if (b == null) throw new IllegalStateException("Bean " + bean + " nicht gefunden");
        Object o = bm.getReference(b, b.getBeanClass(), bm.createCreationalContext(b));
        findMethod(b.getBeanClass()).invoke(o, params);
    }

    /** öffentliche Methode mit passendem Namen und zu den Parametern passenden Typen (primitive über ihre Wrapper) */
    private Method findMethod(Class<?> c) throws NoSuchMethodException {
        for (Method m : c.getMethods()) {
            if (!m.getName().equals(method) || m.getParameterCount() != params.length) continue;
            Class<?>[] types = m.getParameterTypes();
            boolean ok = true;
            for (int i = 0; i < types.length && ok; i++)
                ok = params[i] == null ? !types[i].isPrimitive() : box(types[i]).isInstance(params[i]);
            if (ok) return m;
        }
        throw new NoSuchMethodException(c.getName() + "." + method);
    }

    private static Class<?> box(Class<?> t) {
        if (!t.isPrimitive()) return t;
        if (t == boolean.class) return Boolean.class;
        if (t == int.class) return Integer.class;
        if (t == long.class) return Long.class;
        if (t == double.class) return Double.class;
        if (t == float.class) return Float.class;
        if (t == short.class) return Short.class;
        if (t == byte.class) return Byte.class;
        return Character.class;
    }
}
