package beans;

import at.letto.edit.restclient.EditStore;

import beans.login.LoginEdit;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.push.PushContext;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import static org.mockito.Mockito.*;

/**
 * Test helper: one user's session without a container. The JSF request is a Mockito FacesContext; a small
 * injector fills the @Inject fields with one instance per class and runs @PostConstruct, as the program joins
 * the beans. Request parameters can be set per call through {@link #params}.
 */
public class BeanSession implements AutoCloseable {

    public final FacesContext fc = mock(FacesContext.class, RETURNS_DEEP_STUBS);
    public final ExternalContext ec = mock(ExternalContext.class, RETURNS_DEEP_STUBS);
    public final Map<String, String> params = new HashMap<>();
    public final HttpServletRequest request = mock(HttpServletRequest.class);
    private final Map<Class<?>, Object> beans = new HashMap<>();

    public BeanSession() throws Exception {
        HttpSession http = mock(HttpSession.class);
        when(http.getId()).thenReturn("test-session-" + System.nanoTime());
        when(fc.getExternalContext()).thenReturn(ec);
        when(fc.getAttributes()).thenReturn(new HashMap<>());
        when(ec.getSession(anyBoolean())).thenReturn(http);
        when(ec.getSessionMap()).thenReturn(new HashMap<>());
        when(ec.getRequestHeaderMap()).thenReturn(Map.of("User-Agent", "Chrome/120"));
        when(ec.getRequestParameterMap()).thenReturn(params);
        when(ec.getRequestContextPath()).thenReturn("");
        when(ec.getRequest()).thenReturn(request);
        current(fc);
    }

    /** a session in which the given user logged in through login.jsf */
    public static BeanSession login(String user, String pwd) throws Exception {
        BeanSession s = new BeanSession();
        LoginEdit login = s.bean(LoginEdit.class);
        login.setUserName(user);
        login.setPwd(pwd);
        login.doLogin();
        return s;
    }

    /** drops all changes of the edit server stand-in: its next use starts again from the seed */
    public static void resetStore() throws Exception {
        Field instance = EditStore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static void current(FacesContext fc) throws Exception {
        Method set = FacesContext.class.getDeclaredMethod("setCurrentInstance", FacesContext.class);
        set.setAccessible(true);
        set.invoke(null, fc);
    }

    @Override
    public void close() throws Exception {
        current(null);
    }

    /** the session's instance of a bean: @Inject fields filled (also inherited ones), then @PostConstruct */
    @SuppressWarnings("unchecked")
    public <T> T bean(Class<T> c) throws Exception {
        if (c == PushContext.class) return (T) mock(PushContext.class);
        if (beans.containsKey(c)) return (T) beans.get(c);
        var ctor = c.getDeclaredConstructor();
        ctor.setAccessible(true);
        T o = ctor.newInstance();
        beans.put(c, o);
        List<Class<?>> hierarchy = new ArrayList<>();
        for (Class<?> k = c; k != Object.class; k = k.getSuperclass()) hierarchy.add(0, k);
        for (Class<?> k : hierarchy)
            for (Field f : k.getDeclaredFields())
                if (f.isAnnotationPresent(Inject.class)) {
                    f.setAccessible(true);
                    f.set(o, bean(f.getType()));
                }
        for (Class<?> k : hierarchy)
            for (Method m : k.getDeclaredMethods())
                if (m.isAnnotationPresent(PostConstruct.class)) {
                    m.setAccessible(true);
                    m.invoke(o);
                }
        return o;
    }
}
