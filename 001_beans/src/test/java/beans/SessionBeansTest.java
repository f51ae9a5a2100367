package beans;

import beans.login.LoginEdit;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.push.PushContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

/**
 * Every named bean of the war can be created in a session after a teacher logged in through the stand-ins.
 * No container: a small injector fills the @Inject fields with one instance per class (as in one session) and
 * runs @PostConstruct; the JSF request is a Mockito FacesContext.
 */
class SessionBeansTest {

    private final Map<Class<?>, Object> session = new HashMap<>();

    @Test
    void everyNamedBeanIsCreatedAfterALogin() throws Exception {
        FacesContext fc = mock(FacesContext.class, RETURNS_DEEP_STUBS);
        ExternalContext ec = mock(ExternalContext.class, RETURNS_DEEP_STUBS);
        HttpSession http = mock(HttpSession.class);
        when(http.getId()).thenReturn("h7-session");
        when(fc.getExternalContext()).thenReturn(ec);
        when(fc.getAttributes()).thenReturn(new HashMap<>());
        when(ec.getSession(anyBoolean())).thenReturn(http);
        when(ec.getSessionMap()).thenReturn(new HashMap<>());
        when(ec.getRequestHeaderMap()).thenReturn(Map.of("User-Agent", "Chrome/120"));
        when(ec.getRequestParameterMap()).thenReturn(Map.of());
        when(ec.getRequestContextPath()).thenReturn("");
        Method set = FacesContext.class.getDeclaredMethod("setCurrentInstance", FacesContext.class);
        set.setAccessible(true);
        set.invoke(null, fc);
        try {
            LoginEdit login = (LoginEdit) create(LoginEdit.class);
            login.setUserName("lehrer");
            login.setPwd("lehrer");
            login.doLogin();
            verify(ec).redirect("/main.jsf");
            assertEquals("lehrer", login.getToken().getUsername());

            List<Class<?>> named = new ArrayList<>();
            Path classes = Path.of(LoginEdit.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            try (Stream<Path> files = Files.walk(classes)) {
                for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    String name = classes.relativize(p).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
                    Class<?> c = Class.forName(name);
                    if (c.isAnnotationPresent(Named.class) && !Modifier.isAbstract(c.getModifiers())) named.add(c);
                }
            }
            assertTrue(named.size() > 40, "named beans found: " + named.size());
            for (Class<?> c : named) assertDoesNotThrow(() -> create(c), c.getName());
        } finally {
            set.invoke(null, (FacesContext) null);
        }
    }

    /** one instance per class, @Inject fields filled (also inherited ones), then @PostConstruct (superclass first) */
    private Object create(Class<?> c) throws Exception {
        if (c == PushContext.class) return mock(PushContext.class);
        if (session.containsKey(c)) return session.get(c);
        var ctor = c.getDeclaredConstructor();
        ctor.setAccessible(true);
        Object o = ctor.newInstance();
        session.put(c, o);
        List<Class<?>> hierarchy = new ArrayList<>();
        for (Class<?> k = c; k != Object.class; k = k.getSuperclass()) hierarchy.add(0, k);
        for (Class<?> k : hierarchy)
            for (Field f : k.getDeclaredFields())
                if (f.isAnnotationPresent(Inject.class)) {
                    f.setAccessible(true);
                    f.set(o, create(f.getType()));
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
