package at.letto.edit.restclient;

import at.letto.basejsf.config.BaseMicroServiceConfigurationJSF;
import at.letto.config.LeTToProperties;
import at.letto.data.dto.category.CategoryTreeDto;
import at.letto.data.dto.category.kompetenzen.CategoryKompetenzDto;
import at.letto.data.dto.question.QuestionTextHistoryDTO;
import at.letto.data.dto.activitytype.ActivitytypeBaseDto;
import at.letto.data.dto.beuteilungsschema.BeurteilungsartGlobalDTO;
import at.letto.data.dto.inetlinks.InetlinksBaseDto;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.tests.TestInhaltDto;
import at.letto.data.dto.tests.testAnswer.TestAntwortDto;
import at.letto.edit.dto.conf.SchoolLoginDto;
import at.letto.edit.dto.conf.UserLettoConfigDto;
import at.letto.security.LettoToken;
import at.letto.tools.enums.Semestrierung;
import at.letto.tools.enums.Level;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import lombok.Data;
import lombok.Getter;

import java.io.InputStream;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the LeTTo edit server's database, which can't be had here. One shared in-memory
 * store, loaded from the seed file letto-seed.json on the class path; every stand-in client
 * (the sub-clients of EditService, RestLoginService) reads and changes this data. Rows are kept as
 * the tables of the server (ids link them); the clients build the DTOs the program expects.
 */
@Getter
public class EditStore {

    /** The program's settings (secrets, token ages), read the same way the web application reads them. */
    public static final BaseMicroServiceConfigurationJSF settings =
            new BaseMicroServiceConfigurationJSF(new LeTToProperties(new HashMap<>()));

    private static final ObjectMapper mapper = new ObjectMapper()
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private static EditStore instance;
    /** the stores of other servers (e.g. the exchange server), by address */
    private static final Map<String, EditStore> fremdStores = new HashMap<>();

    public static synchronized EditStore get() {
        if (instance == null) instance = new EditStore("/letto-seed.json");
        return instance;
    }

    /**
     * The store of the server at this address: the own addresses (none, the configured edit and login
     * service) give the own store, any other address its own store seeded from letto-seed-exchange.json.
     */
    public static synchronized EditStore get(String address) {
        if (address == null || address.isBlank() || address.equals(settings.getLettoEditServiceUri())
                || address.equals(settings.getLoginServiceUri())) return get();
        return fremdStores.computeIfAbsent(address, a -> new EditStore("/letto-seed-exchange.json"));
    }

    // ---------------- tables ----------------
    @Data public static class User {
        private int id, idSchule;
        private String username, password, vorname, nachname, email, sprache;
        private List<String> roles = new ArrayList<>();
    }
    @Data public static class Schuljahr {
        private int id, idSchule;
        private String name;
        private Date von, bis;
    }
    @Data public static class Klasse {
        private int id, idSchuljahr;
        private String name;
        /** whole year or semesters (grades per semester) */
        private Semestrierung semester;
        private List<Integer> schueler = new ArrayList<>();
    }
    /** A subject of a class taught by a teacher. */
    @Data public static class LehrerKlasse {
        private int id, idKlasse, idLehrer;
        private String gegenstand, abkGegenstand;
    }
    /** An entry of the course tree of a subject: Folder, InetLink, Test or HtmlQuestion, in the order of the list. */
    @Data public static class Activity {
        /** idParentFolder 0 = top level of the subject (LehrerKlasse idLk) */
        private int id, idLk, idParentFolder;
        private String name, typ;
        private boolean visible = true;
        private Integer idTest, idLink, idQuestion;
    }
    /** A student's attempt at a test; progress/result proz 0..1. */
    @Data public static class Versuch {
        private int id, idTest, idUser, idGruppe;
        private boolean finished, focusLost;
        private String focusLostProtokoll = "", indexStartQuestion;
        private Date startDatum;
        private double proz, punkteIst, punkteSoll;
        private List<VersuchFrage> fragen = new ArrayList<>();
    }
    /** A question of an attempt with the student's last answer (scored). */
    @Data public static class VersuchFrage {
        private int id, idBereich, idTestFrage, idQuestion;
        /** index of the dataset of the question's variables */
        private int datensatz;
        /** per choice subquestion (name): the shown order of its answers (indexes) */
        private Map<String, List<Integer>> reihenfolge = new HashMap<>();
        /** points of the question in the test */
        private double points;
        private String antwortJson;
        private TestAntwortDto antwort;
    }
    /** The grade of a student in a subject; semester null = the whole year. */
    @Data public static class Note {
        private int idLk, idUser;
        private Semestrierung semester;
        private String note;
    }
    /** A category; siblings are ordered as they stand in the list kategorien. */
    @Data public static class Kategorie {
        private int id, idSchule, idParent;
        private String name;
        /** creator: has all rights on it and below */
        private int idUser;
        /** unit defaults of new datasets (text of at.letto.math.Variable); null = as the parent */
        private String einheitenKorrText;
        private Boolean einheitenKorr;
        /** competence of the folder (single mode) */
        private Integer idKompetenz;
        private String kompetenz;
        private Level level;
    }
    /** Rights of a user on a category and its subcategories: write = insert, admin = change and delete. */
    @Data public static class Recht {
        private int id, idUser, idCat;
        private boolean read, write, admin;
    }

    private List<SchoolLoginDto> schulen        = new ArrayList<>();
    private List<User>           users          = new ArrayList<>();
    private List<Schuljahr>      schuljahre     = new ArrayList<>();
    private List<Klasse>         klassen        = new ArrayList<>();
    private List<LehrerKlasse>   lehrerKlassen  = new ArrayList<>();
    private List<Kategorie>      kategorien     = new ArrayList<>();
    private List<Recht>          rechte         = new ArrayList<>();
    /** competences (curriculum topics) of the categories */
    private List<CategoryKompetenzDto> kategorieKompetenzen = new ArrayList<>();
    /** earlier question texts */
    private List<QuestionTextHistoryDTO> textHistory = new ArrayList<>();
    /** per user id: the category tree as last built (CategoryClient), dropped on every change */
    @JsonIgnore
    private final Map<Integer, CategoryTreeDto> treeCache = new ConcurrentHashMap<>();
    /** the questions (whole DTOs); idCategory 0 = in no category (trashed, or only used in a test: isolated or split off) */
    private List<QuestionDTO>    questions      = new ArrayList<>();
    // ---- course tree, tests, attempts, grades (RestEditLehrerKlasse, TestsClient, TestStudentClient, BeurteilungClient)
    private List<ActivitytypeBaseDto>      activityTypes     = new ArrayList<>();
    private List<Activity>                 activities        = new ArrayList<>();
    private List<InetlinksBaseDto>         links             = new ArrayList<>();
    /** the tests with their groups, areas and questions (TestInhaltDto.id = idTest) */
    private List<TestInhaltDto>            tests             = new ArrayList<>();
    /** kinds of tests (Test, Schularbeit, ...) = the modes of tests */
    private List<BeurteilungsartGlobalDTO> beurteilungsarten = new ArrayList<>();
    private List<Versuch>                  versuche          = new ArrayList<>();
    private List<Note>                     noten             = new ArrayList<>();
    /** server-wide values (loadGlobal) */
    private Map<String, String>  global         = new HashMap<>();
    /** per user id: the user's settings (loadConf/saveConf) */
    private Map<Integer, Map<String, String>> userSettings = new ConcurrentHashMap<>();
    /** per user id: the user's configuration (loadUserConf/saveUserConf) */
    private Map<Integer, UserLettoConfigDto>  userConf     = new ConcurrentHashMap<>();

    private int lastId;
    /** the address of the server the seed stands for (none for the own server) */
    private String address;

    private EditStore(String seed) {
        try (InputStream in = EditStore.class.getResourceAsStream(seed)) {
            mapper.readerForUpdating(this).readValue(in);
        } catch (Exception e) {
            throw new RuntimeException("seed " + seed + " not readable", e);
        }
        // a school year without dates is the one that covers today (1 Sept to 31 Aug)
        LocalDate today = LocalDate.now();
        int year = today.getMonthValue() >= 9 ? today.getYear() : today.getYear() - 1;
        for (Schuljahr sj : schuljahre) if (sj.getVon() == null) {
            sj.setVon(date(LocalDate.of(year, 9, 1)));
            sj.setBis(date(LocalDate.of(year + 1, 8, 31)));
            if (sj.getName() == null) sj.setName(year + "/" + String.format("%02d", (year + 1) % 100));
        }
        lastId = 10000;   // above every id of the seeds
    }

    private static Date date(LocalDate d) {
        return Date.from(d.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** A new id for a new row. */
    public synchronized int nextId() {
        return ++lastId;
    }

    /** Checks the token against the configured secret; throws TokenException if it is not valid. */
    public LettoToken token(String token) {
        return new LettoToken(token, settings.getJwtSecret());
    }

    public Optional<User> user(int id) {
        return users.stream().filter(u -> u.getId() == id).findFirst();
    }

    /** The user with this name at the school with this short name. */
    public Optional<User> user(String username, String school) {
        return schule(school).flatMap(s -> users.stream()
                .filter(u -> u.getIdSchule() == s.getId() && u.getUsername().equals(username)).findFirst());
    }

    public Optional<QuestionDTO> question(int id) {
        return questions.stream().filter(q -> q.getId() == id).findFirst();
    }

    public Optional<Kategorie> kategorie(int id) {
        return kategorien.stream().filter(k -> k.getId() == id).findFirst();
    }

    public Optional<SchoolLoginDto> schule(int id) {
        return schulen.stream().filter(s -> s.getId() == id).findFirst();
    }

    public Optional<SchoolLoginDto> schule(String shortname) {
        return schulen.stream().filter(s -> s.getShortname().equals(shortname)).findFirst();
    }

    /** A deep copy, so callers change the store only through the service calls, as over REST. */
    @SuppressWarnings("unchecked")
    public static <T> T copy(T o) {
        return o == null ? null : (T) mapper.convertValue(o, o.getClass());
    }

    /** A stored text value as the requested type (String, Integer, Boolean, Double, or JSON of any class). */
    public static <T> T convert(String value, Class<T> c) {
        if (value == null) return null;
        try {
            if (c == String.class) return c.cast(value);
            if (c == Integer.class) return c.cast(Integer.valueOf(value.trim()));
            if (c == Boolean.class) return c.cast("1".equals(value.trim()) || Boolean.parseBoolean(value.trim()));
            if (c == Double.class) return c.cast(Double.valueOf(value.trim()));
            return mapper.readValue(value, c);
        } catch (Exception e) {
            return null;
        }
    }
}
