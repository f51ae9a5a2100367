package at.letto.dorreza.restclient;

import at.letto.dorreza.dto.dorreza.DorrezaBaseDto;
import at.letto.dorreza.dto.gegenstand.GegenstandBaseDto;
import at.letto.dorreza.dto.kompetenz.KompetenzSchulstufeDto;
import at.letto.dorreza.responsedto.DorrezaForThemenDto;
import at.letto.dorreza.responsedto.DorrezaGegenstaendeDto;
import at.letto.dorreza.responsedto.DorrezaKompetenzenDto;
import at.letto.dorreza.responsedto.DorrezaListDto;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import lombok.Data;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * STAND-IN for the REST client of the Dorreza (competence) server, which can't be had here. The
 * curricula (Lehrpläne) with their subjects and the topics (competences) of each subject with school
 * year and semester come from the seed file dorreza-seed.json on the class path.
 */
public class RestDorrezaService {

    @Data
    static class Lehrplan {
        private int id, startJahrgang;
        private String name;
        private List<Gegenstand> gegenstaende = new ArrayList<>();
    }

    @Data
    static class Gegenstand {
        private int id;
        private String kuerzel, name;
        private List<KompetenzSchulstufeDto> themen = new ArrayList<>();
    }

    @Data
    static class Seed {
        private List<Lehrplan> lehrplaene = new ArrayList<>();
    }

    private static Seed seed;

    private final String uri;

    public RestDorrezaService(String uri) {
        this.uri = uri;
    }

    private static synchronized Seed seed() {
        if (seed == null) {
            try (InputStream in = RestDorrezaService.class.getResourceAsStream("/dorreza-seed.json")) {
                seed = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).readValue(in, Seed.class);
            } catch (Exception e) {
                throw new RuntimeException("seed dorreza-seed.json not readable", e);
            }
        }
        return seed;
    }

    /** All curricula. */
    public DorrezaListDto loadLehrplaene() {
        return new DorrezaListDto(seed().getLehrplaene().stream().map(RestDorrezaService::dto).collect(Collectors.toList()));
    }

    /** The subjects of a curriculum (none for an unknown one). */
    public DorrezaGegenstaendeDto loadGegenstaende(int idDorreza) {
        return new DorrezaGegenstaendeDto(lehrplan(idDorreza).map(l -> l.getGegenstaende().stream().map(RestDorrezaService::dto)
                .collect(Collectors.toList())).orElseGet(ArrayList::new));
    }

    /** The topics of a subject (by short name) in a curriculum; schulstufe -1 = of all school years. */
    public DorrezaKompetenzenDto loadThemen(int idDorreza, String kuerzel, int schulstufe) {
        return new DorrezaKompetenzenDto(lehrplan(idDorreza).stream().flatMap(l -> l.getGegenstaende().stream())
                .filter(g -> g.getKuerzel().equals(kuerzel)).flatMap(g -> g.getThemen().stream())
                .filter(t -> schulstufe < 0 || t.getSchulstufe() == schulstufe)
                .map(RestDorrezaService::dto).collect(Collectors.toList()));
    }

    /** The topics with these ids, in the order of the ids (unknown ids are left out). */
    public DorrezaKompetenzenDto loadKompetenzen(List<Integer> themaIds) {
        List<KompetenzSchulstufeDto> l = new ArrayList<>();
        for (Integer id : themaIds) if (id != null) thema(id).ifPresent(t -> l.add(dto(t)));
        return new DorrezaKompetenzenDto(l);
    }

    /**
     * Curriculum, subject and school year (counted from the curriculum's first year) of the first known
     * topic of the ids; null if none is known.
     */
    public DorrezaForThemenDto loadDorreza(List<Integer> themaIds) {
        for (Integer id : themaIds)
            for (Lehrplan l : seed().getLehrplaene())
                for (Gegenstand g : l.getGegenstaende())
                    for (KompetenzSchulstufeDto t : g.getThemen())
                        if (id != null && t.getId() == id) return new DorrezaForThemenDto(dto(l), dto(g), t.getSchulstufe() - l.getStartJahrgang());
        return null;
    }

    private static Optional<Lehrplan> lehrplan(int id) {
        return seed().getLehrplaene().stream().filter(l -> l.getId() == id).findFirst();
    }

    private static Optional<KompetenzSchulstufeDto> thema(int id) {
        return seed().getLehrplaene().stream().flatMap(l -> l.getGegenstaende().stream()).flatMap(g -> g.getThemen().stream())
                .filter(t -> t.getId() == id).findFirst();
    }

    private static DorrezaBaseDto dto(Lehrplan l) {
        return new DorrezaBaseDto(l.getId(), l.getName(), l.getStartJahrgang());
    }

    private static GegenstandBaseDto dto(Gegenstand g) {
        return new GegenstandBaseDto(g.getId(), g.getKuerzel(), g.getName());
    }

    private static KompetenzSchulstufeDto dto(KompetenzSchulstufeDto t) {
        return new KompetenzSchulstufeDto(t.getId(), t.getKompetenz(), t.getSchulstufe(), t.getSemester());
    }
}
