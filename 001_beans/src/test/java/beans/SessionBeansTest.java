package beans;

import beans.login.LoginEdit;

import java.io.File;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.inject.Named;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.verify;

/**
 * Every named bean of the war can be created in a session after a teacher logged in through the stand-ins.
 * No container: a small injector fills the @Inject fields with one instance per class (as in one session) and
 * runs @PostConstruct; the JSF request is a Mockito FacesContext.
 */
class SessionBeansTest {

    @Test
    void everyNamedBeanIsCreatedAfterALogin() throws Exception {
        try (BeanSession s = BeanSession.login("lehrer", "lehrer")) {
            verify(s.ec).redirect("/main.jsf");
            assertEquals("lehrer", s.bean(LoginEdit.class).getToken().getUsername());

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
            for (Class<?> c : named) assertDoesNotThrow(() -> s.bean(c), c.getName());
        }
    }
}
