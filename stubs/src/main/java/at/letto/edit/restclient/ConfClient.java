package at.letto.edit.restclient;

import at.letto.edit.dto.conf.AbosDto;
import at.letto.edit.dto.conf.UserLettoConfigDto;
import at.letto.security.LettoToken;
import at.letto.tools.JSON;
import at.letto.tools.rest.DtoAndMsg;
import at.letto.tools.rest.MsgException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * STAND-IN for the edit server's calls on settings, which can't be had here; works on the shared
 * EditStore. A setting (loadConf/saveConf) is kept per user; a user without an own value gets the
 * server-wide value of that key. The user's subscriptions ("abos") are part of the user configuration.
 */
public class ConfClient extends EditClient {

    /** A server-wide value, e.g. "revNr" or "image". */
    public <T> DtoAndMsg<T> loadGlobal(String key, Class<T> c, String token) {
        return call(token, t -> EditStore.convert(store().getGlobal().get(key), c));
    }

    /** The configuration of the token's user; a user without one gets the defaults in the user's language. */
    public DtoAndMsg<UserLettoConfigDto> loadUserConf(String token) {
        return call(token, t -> {
            UserLettoConfigDto conf = EditStore.copy(store().getUserConf().computeIfAbsent(t.getIdUser(), id -> {
                UserLettoConfigDto c = new UserLettoConfigDto();
                store().user(id).ifPresent(u -> { if (u.getSprache() != null) c.setLang(u.getSprache()); });
                return c;
            }));
            conf.setAbos(JSON.objToJson(abos(store(), t)));
            return conf;
        });
    }

    /** Stores the configuration of the token's user (language, design, subscriptions). */
    public DtoAndMsg<UserLettoConfigDto> saveUserConf(UserLettoConfigDto conf, String token) {
        return call(token, t -> {
            store().getUserConf().put(t.getIdUser(), EditStore.copy(conf));
            CategoryClient.changed(store());
            return conf;
        });
    }

    /** A setting of the token's user, or the server-wide value of the key; null if neither exists. */
    public <T> DtoAndMsg<T> loadConf(String key, Class<T> c, String token) {
        return call(token, t -> {
            if ("abos".equals(key)) return EditStore.convert(JSON.objToJson(abos(store(), t)), c);
            Map<String, String> own = store().getUserSettings().get(t.getIdUser());
            String value = own != null && own.containsKey(key) ? own.get(key) : store().getGlobal().get(key);
            return EditStore.convert(value, c);
        });
    }

    /** Stores one setting of the token's user. */
    public DtoAndMsg<String> saveConf(String key, String value, String token) {
        return call(token, t -> {
            store().getUserSettings().computeIfAbsent(t.getIdUser(), id -> new ConcurrentHashMap<>()).put(key, value == null ? "" : value);
            return value;
        });
    }

    /**
     * Sets a new password of a user: one's own, or any user's of the school for an admin. temp marks a
     * password set for the user by someone else; this stand-in keeps no password age, so it only sets it.
     */
    public DtoAndMsg<Boolean> changeUserPwd(Integer idUser, String pwd, boolean temp, String token) {
        return callSync(token, t -> {
            if (idUser == null || idUser.intValue() != t.getIdUser() && !CategoryClient.isAdmin(t))
                throw new MsgException("Sie dürfen nur Ihr eigenes Passwort ändern!");
            if (pwd == null || pwd.isBlank()) throw new MsgException("Das Passwort darf nicht leer sein!");
            EditStore.User u = store().user(idUser).filter(x -> x.getIdSchule() == t.getIdSchule())
                    .orElseThrow(() -> new MsgException("Benutzer " + idUser + " nicht gefunden!"));
            u.setPassword(pwd);
            return true;
        });
    }

    /**
     * The user's subscriptions as stored, with the choices filled in: allUsers = the teachers of the
     * school, allCatgories = the top-level categories (comma-separated). Empty subscriptions = all.
     */
    static AbosDto abos(EditStore s, LettoToken t) {
        UserLettoConfigDto c = s.getUserConf().get(t.getIdUser());
        AbosDto a = c == null ? null : (AbosDto) JSON.jsonToObj(c.getAbos(), AbosDto.class);
        if (a == null) a = new AbosDto();
        a.setAllUsers(s.getUsers().stream().filter(u -> u.getIdSchule() == t.getIdSchule() && !u.getRoles().contains("student"))
                .map(EditStore.User::getUsername).collect(Collectors.joining(",")));
        a.setAllCatgories(s.getKategorien().stream().filter(k -> k.getIdParent() == 0 && k.getIdSchule() == t.getIdSchule())
                .map(EditStore.Kategorie::getName).collect(Collectors.joining(",")));
        return a;
    }
}
