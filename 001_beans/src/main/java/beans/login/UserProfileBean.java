/*
 * Backs a per-view user profile page: on creation it loads the logged-in user's data from the edit
 * service by the name in the login token. changePwd checks the form fields locally, then confirms
 * the old password with a fresh login, and only then asks the edit service to store the new
 * password, reporting the outcome as messages. The token from LoginEdit supplies the name, school,
 * user id and credentials for all of these calls.
 */
package beans.login;

import at.letto.data.dto.user.UserDto;
import at.letto.edit.restclient.EditService;
import at.letto.security.LettoToken;
import at.letto.tools.rest.DtoAndMsg;

import beans.DTO;

import components.Msg;

import conf.Config;
import conf.MicroServiceConfiguration;

import java.io.Serializable;

import javax.annotation.PostConstruct;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import lombok.Getter;
import lombok.Setter;

@Named("userprofile")
@ViewScoped
@Getter
@Setter
public class UserProfileBean implements Serializable {

    private static final long serialVersionUID = 1L;

    @Inject
    private Config config;

    @Inject
    private LoginEdit login;

    private UserDto user;

    private String pwdOld;
    private String pwd;
    private String pwdRepeat;

    @PostConstruct
    public void init() {
        EditService edit = config.getMicroServiceConfiguration().getEditService();
        LettoToken token = login.getToken();
        user=DtoAndMsg.get(edit.lehrerKlasse.loadUserByName(token.getUsername(), token.getToken()));
    }

    public void changePwd() {
        // Rejects a new password that equals the old one, one whose repetition differs and a wrong
        // old password; in these cases nothing is sent.
        if (pwd.equals(pwdOld)) {
            Msg.err("Sie dürfen nicht das gleiche Passwort wiederverwenden.", "Bitte wiederholen Sie den Vorgang und definieren Sie bitte ein neues Passwort!");
            return;
        } else if (!pwd.equals(pwdRepeat)) {
            Msg.err("Die Passwortbestätigung passt nicht mit dem Passwort zusammen! ", "Bitte wiederholen Sie den Vorgang!");
            return;
        }
        MicroServiceConfiguration mc = config.getMicroServiceConfiguration();
        LettoToken token = login.getToken();
        // A null result from the login with the old password means it was not accepted.
        if (mc.getLoginService().jwtLogin(token.getUsername(), pwdOld, token.getSchool(), mc.getJwtSecret()) == null) {
            Msg.err("Das alte Passwort ist nicht richtig!", "Bitte wiederholen Sie den Vorgang!");
            return;
        }
        EditService edit = config.getMicroServiceConfiguration().getEditService();
        // The success message appears only when the DTO check passes; the request carries the user
        // id from the token and the login token.
        if (DTO.check(edit.conf.changeUserPwd(login.getToken().getIdUser(),getPwd(),false,login.getLoginToken())))
            Msg.info("Passwort wurde erfolgreich geändert","");
    }

}
