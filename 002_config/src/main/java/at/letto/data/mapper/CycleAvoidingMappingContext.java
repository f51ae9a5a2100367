package at.letto.data.mapper;

import java.util.IdentityHashMap;
import java.util.Map;

import org.mapstruct.BeforeMapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.TargetType;

/**
 * Mapping-Kontext, der schon abgebildete Objekte merkt: ein Objekt, das im Graphen mehrfach vorkommt,
 * wird nur einmal abgebildet, so laufen zyklische Verweise nicht endlos. Pro Abbildung einen neuen Kontext verwenden.
 */
public class CycleAvoidingMappingContext {

    private final Map<Object, Object> knownInstances = new IdentityHashMap<>();

    @BeforeMapping
    public <T> T getMappedInstance(Object source, @TargetType Class<T> targetType) {
        Object target = knownInstances.get(source);
        return targetType.isInstance(target) ? targetType.cast(target) : null;
    }

    @BeforeMapping
    public void storeMappedInstance(Object source, @MappingTarget Object target) {
        knownInstances.put(source, target);
    }
}
