/*
 * Reads service settings from a LeTToProperties object and hands them out through the getters of
 * MicroServiceConfigurationInterface. Each getter passes a "name:default" definition string to
 * getProperty. getProperty tries the name as given, then its underscore form, then both again
 * without a leading "letto." or "letto_", and falls back to the default. getPropertyLong,
 * getPropertyInt and getPropertyList turn that string into a number or a list. The injected
 * properties object is the only state, and it is read again on every getter call.
 */
package at.letto.basejsf.config;

import at.letto.config.LeTToProperties;
import at.letto.tools.config.MicroServiceConfigurationInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Basisimplementierung der Properties einer LeTT-Property-Datei
 */
public class  BaseMicroServiceConfigurationJSF implements MicroServiceConfigurationInterface {

    /**
     * Source for every lookup, and protected so subclasses can reach it. If it is null,
     * getProperty throws a NullPointerException at containsKey. The long and int getters catch
     * that and return 0, the list getters return an empty list, and the String getters pass the
     * exception on.
     */
    protected LeTToProperties leTToProperties;

    /**
     * Only the reference is stored here and no value is read yet. Each getter queries the
     * properties object when it is called.
     */
    public BaseMicroServiceConfigurationJSF(LeTToProperties leTToProperties) {
        this.leTToProperties = leTToProperties;
    }

    /**
     * propertyDefinition hat die Form "name:default". Gesucht wird nach dem Namen mit Punkten,
     * mit Unterstrichen und danach ohne das Prefix "letto." bzw. "letto_".
     */
    protected String getProperty(String propertyDefinition) {
        // The regex splits at the first colon. Group 1 is one or more non-colon characters and
        // group 2 is everything after, further colons included. For example,
        // "key-store:classpath:keystore/lettolocal.p12" gives the name "key-store" and the default
        // "classpath:keystore/lettolocal.p12". The pattern is compiled again on each call.
        Pattern p           = Pattern.compile("^([^\\:]+)\\:(.*)$");
        // These hold when the regex does not match, that is, when there is no colon or the string
        // starts with one. The whole string is then the name and the default is empty. A
        // definition ":x" is therefore looked up under the name ":x".
        String  propertyName = propertyDefinition;
        String  propertyDefault = "";
        Matcher m = p.matcher(propertyDefinition);
        if (m.find()) {
            propertyName = m.group(1);
            propertyDefault = m.group(2);
        }
        // replaceAll takes a regex, so the dot must be escaped, and every dot becomes an
        // underscore: "letto.log.path" becomes "letto_log_path". For names that already use
        // underscores both forms are equal, and the second lookup just repeats the first.
        String  propertyNameUnderline = propertyName.replaceAll("\\.","_");
        // Order of precedence is exact name, then underscore form, then the same two without the
        // prefix. A key that is present wins even when its value is empty, so the default is not
        // used in that case.
        if (leTToProperties.containsKey(propertyName)) {
            return leTToProperties.propertyString(propertyName);
        } else if (leTToProperties.containsKey(propertyNameUnderline)) {
            return leTToProperties.propertyString(propertyNameUnderline);
        } else {
            // The prefix test is case-sensitive, so "LETTO_PATH" is never shortened. Only the
            // six-character lower-case prefixes "letto." and "letto_" are stripped.
            if (propertyName.startsWith("letto.") || propertyName.startsWith("letto_") ) {
                // Both prefixes are exactly six characters, so substring(6) removes exactly the
                // prefix. The underscore form always begins with "letto_" here, because the dot
                // was already replaced. For example, "letto.x" becomes "x" in both variables, and
                // "letto_log_path" becomes "log_path".
                propertyName = propertyName.substring(6);
                propertyNameUnderline = propertyNameUnderline.substring(6);
                if (leTToProperties.containsKey(propertyName)) {
                    return leTToProperties.propertyString(propertyName);
                } else if (leTToProperties.containsKey(propertyNameUnderline)) {
                    return leTToProperties.propertyString(propertyNameUnderline);
                }
            }
        }
        // Reached when no variant is present. An empty default such as the one in
        // "letto_local_restkey:" yields an empty string, not null.
        return propertyDefault;
    }

    /**
     * Parses the looked-up string as a long. Any failure returns 0, not the default: a non-numeric
     * value, surrounding spaces (parseLong does not trim), an empty value or default, or a null
     * properties object. So "jwt_expiration" set to "abc" yields 0 rather than 600000.
     */
    protected long getPropertyLong(String propertyDefinition) {
        try {
            return Long.parseLong(getProperty(propertyDefinition));
        } catch(Exception e) {
            return 0;
        }
    }

    /**
     * Same contract as getPropertyLong, but for int. A value outside the int range, such as
     * "3000000000", also throws NumberFormatException and gives 0.
     */
    protected int getPropertyInt(String propertyDefinition) {
        try {
            return Integer.parseInt(getProperty(propertyDefinition));
        } catch(Exception e) {
            return 0;
        }
    }

    /**
     * Splits the value at runs of whitespace and keeps only the non-empty trimmed parts. For
     * example, " admin  user" splits into "", "admin", "user", and the length check drops the
     * leading empty element, giving [admin, user]. An absent or empty value gives an empty list.
     * Every call returns a new list, and on an exception the items already collected are returned.
     */
    protected List<String> getPropertyList(String propertyDefinition) {
        List<String> list = new ArrayList<>();
        try {
            String p = getProperty(propertyDefinition);
            String[] props = p.split("\\s+");
            for (String prop : props) {
                if (prop.trim().length() > 0)
                    list.add(prop.trim());
            }

            return list;
        } catch(Exception e) {
            return list;
        }
    }

    @Override
    public String getLogfilePath() {
        // The name already uses underscores, so the first two lookups hit the same key. After that
        // "log_path" is tried, and otherwise the default path is used.
        return getProperty("letto_log_path:/opt/letto/log");
    }

    @Override
    public String getLogfileLogin() {
        return getProperty("letto_log_login:login.log");
    }

    @Override
    public String getLogfileError() {
        return getProperty("letto_log_error:error.log");
    }

    @Override
    public String getLogfileStart() {
        return getProperty("letto_log_start:start.log");
    }

    @Override
    public String getLettoPath() {
        // Upper-case keys never match the "letto_" prefix test, so only "LETTO_PATH" itself is
        // checked (it has no dots to replace).
        return getProperty("LETTO_PATH:/opt/letto");
    }

    @Override
    public String getSetupComposePath() {
        return getProperty("SETUP_COMPOSE:/opt/letto/docker/compose/setup");
    }

    @Override
    public String getLettoComposePath() {
        return getProperty("LETTO_COMPOSE:/opt/letto/docker/compose/letto");
    }

    @Override
    public String getHostBetriebssystem() {
        // The default is the literal string "undefined", returned as text without interpretation.
        return getProperty("HOST_BS:undefined");
    }

    @Override
    public String getPathSeperator() {
        return getProperty("PATH_SEPERATOR:/");
    }

    @Override
    public String getUseHttp() {
        // Returned as a string, "0" by default; it is not parsed to a number here.
        return getProperty("use_http:0");
    }

    @Override
    public String getLettoUID() {
        return getProperty("LETTO_UID:1000");
    }

    @Override
    public String getJwtSecret() {
        return getProperty("jwt_secret:JWT_SECRET_PLACEHOLDER");
    }

    @Override
    public long getJwtExpiration() {
        // Parsed via getPropertyLong with 600000 as the default. An unparseable configured value
        // gives 0 rather than 600000.
        return getPropertyLong("jwt_expiration:600000");
    }

    @Override
    public String getServerSecret() {
        return getProperty("server_secret:SERVER_SECRET_PLACEHOLDER");
    }

    @Override
    public long getShortTempTokenAge() {
        // The three temp-token ages use defaults of 10, 600 and 7300. Like every long getter, an
        // invalid setting collapses to 0.
        return getPropertyLong("jwt_temptoken_age_short:10");
    }

    @Override
    public long getMediumTempTokenAge() {
        return getPropertyLong("jwt_temptoken_age_medium:600");
    }

    @Override
    public long getLongTempTokenAge() {
        return getPropertyLong("jwt_temptoken_age_long:7300");
    }

    @Override
    public String getRestkey() {
        // The empty default means an empty string when neither "letto_local_restkey" nor
        // "local_restkey" exists.
        return getProperty("letto_local_restkey:");
    }

    @Override
    public String getLocalPrivateKey() {
        return getProperty("letto_local_privatkey:");
    }

    @Override
    public String getLocalPublicKey() {
        return getProperty("letto_local_publickey:");
    }

    @Override
    public String getLicensePublicKey() {
        return getProperty("letto_licenseserver_publickey:");
    }

    @Override
    public String getLicenseServer() {
        return getProperty("letto_license_server:https://vendor.example");
    }

    @Override
    public String getKeyStore() {
        // The default itself contains a colon. Because the regex splits at the first colon, the
        // name is "key-store" and the whole remainder is the default.
        return getProperty("key-store:classpath:keystore/lettolocal.p12");
    }

    @Override
    public String getKeyStorePassword() {
        return getProperty("key-store-password:KEYSTORE_PASSWORD_PLACEHOLDER");
    }

    @Override
    public String getKeyStoreType() {
        // Only dots are rewritten, so the hyphenated name is looked up unchanged. Lacking the
        // "letto" prefix, it gets no further fallback.
        return getProperty("key-store-type:PKCS12");
    }

    @Override
    public String getKeyAlias() {
        return getProperty("key-alias:lettolocal");
    }

    @Override
    public List<String> getUserlist() {
        // A whitespace-separated list read through getPropertyList, with an empty list when the
        // key is absent.
        return getPropertyList("letto_user:");
    }
    @Override
    public String getUserGastPassword() {
        // The gast, user, admin and letto account getters all read "letto_user_<account>_<field>"
        // keys with empty defaults. Each falls back to "user_<account>_<field>".
        return getProperty("letto_user_gast_password:");
    }
    @Override
    public String getUserGastEncryptedPassword() {
        return getProperty("letto_user_gast_encryptedpassword:");
    }
    @Override
    public String getUserGastRoles() {
        return getProperty("letto_user_gast_roles:");
    }
    @Override
    public String getUserUserPassword() {
        return getProperty("letto_user_user_password:");
    }
    @Override
    public String getUserUserEncryptedPassword() {
        return getProperty("letto_user_user_encryptedpassword:");
    }
    @Override
    public String getUserUserRoles() {
        return getProperty("letto_user_user_roles:");
    }
    @Override
    public String getUserAdminPassword() {
        return getProperty("letto_user_admin_password:");
    }
    @Override
    public String getUserAdminEncryptedPassword() {
        return getProperty("letto_user_admin_encryptedpassword:");
    }
    @Override
    public String getUserAdminRoles() {
        return getProperty("letto_user_admin_roles:");
    }
    @Override
    public String getUserLettoPassword() {
        return getProperty("letto_user_letto_password:");
    }
    @Override
    public String getUserLettoEncryptedPassword() {
        return getProperty("letto_user_letto_encryptedpassword:");
    }
    @Override
    public String getUserLettoRoles() {
        return getProperty("letto_user_letto_roles:");
    }

    @Override
    public int getLtiHttpPort() {
        // Port defaults for each service follow one scheme: HTTP 80xx, AJP 70xx and HTTPS 90xx
        // with the same last digits. A "service_" prefix is not stripped, so only the exact key is
        // tried.
        return getPropertyInt("service_lti_http_port:8090");
    }

    @Override
    public int getLtiAjpPort() {
        return getPropertyInt("service_lti_ajp_port:7090");
    }
    @Override
    public int getLtiHttpsPort() {
        return getPropertyInt("service_lti_https_port:9090");
    }

    @Override
    public String getLtiServiceUri() {
        // Falls back to the key "lti_uri" before using the localhost default.
        return getProperty("letto_lti_uri:http://localhost:8090");
    }

    @Override
    public String getLtiRestKey() {
        return getProperty("letto_lti_restkey:LTI_RESTKEY_PLACEHOLDER");
    }

    @Override
    public int getImageHttpPort() {
        return getPropertyInt("service_image_http_port:8091");
    }
    @Override
    public int getImageAjpPort() {
        return getPropertyInt("service_image_ajp_port:7091");
    }
    @Override
    public int getImageHttpsPort() {
        return getPropertyInt("service_image_https_port:9091");
    }

    @Override
    public String getImageServiceUri() {
        return getProperty("letto_image_uri:http://localhost:8091");
    }

    @Override
    public String getImageServiceUser() {
        return getProperty("letto_image_user:user");
    }

    @Override
    public String getImageServicePassword() {
        return getProperty("letto_image_password:SERVICE_PASSWORD_PLACEHOLDER");
    }

    @Override
    public String getImageServiceMode() {
        return getProperty("letto_image_mode:IMAGE");
    }

    @Override
    public String getImageServiceTempDir() {
        return getProperty("letto_image_tempdir:/tmp/imageservice");
    }

    @Override
    public String getImageLocalImagePath() {
        // The three local image paths and their matching URIs use "service_image_" keys, which get
        // no prefix fallback.
        return getProperty("service_image_local_image_path:/opt/letto/images");
    }

    @Override
    public String getImageUri() {
        return getProperty("service_image_uri:https://localhost/images");
    }

    @Override
    public String getImagePhotosLocalImagePath() {
        return getProperty("service_image_photos_local_image_path:/opt/letto/images/photos");
    }

    @Override
    public String getImagePhotosUri() {
        return getProperty("service_image_photos_uri:https://localhost/photos");
    }

    @Override
    public String getImagePluginsLocalImagePath() {
        return getProperty("service_image_plugins_local_image_path:/opt/letto/images/plugins");
    }

    @Override
    public String getImagePluginsUri() {
        return getProperty("service_image_plugins_uri:https://localhost/plugins");
    }

    @Override
    public int getMatheHttpPort() {
        return getPropertyInt("service_mathe_http_port:8092");
    }

    @Override
    public int getMatheAjpPort() {
        return getPropertyInt("service_mathe_ajp_port:7092");
    }

    @Override
    public int getMatheHttpsPort() {
        return getPropertyInt("service_mathe_https_port:9092");
    }

    @Override
    public String getMatheServiceUri() {
        return getProperty("letto_mathe_uri:http://localhost:8092");
    }

    @Override
    public int getDemoHttpPort() {
        return getPropertyInt("service_demo_http_port:8093");
    }

    @Override
    public int getDemoAjpPort() {
        return getPropertyInt("service_demo_ajp_port:7093");
    }

    @Override
    public int getDemoHttpsPort() {
        return getPropertyInt("service_demo_https_port:9093");
    }

    @Override
    public String getDemoServiceUri() {
        return getProperty("letto_demo_uri:http://localhost:8093");
    }

    @Override
    public int getMailHttpPort() {
        return getPropertyInt("service_mail_http_port:8094");
    }

    @Override
    public int getMailAjpPort() {
        return getPropertyInt("service_mail_ajp_port:7094");
    }

    @Override
    public int getMailHttpsPort() {
        return getPropertyInt("service_mail_https_port:9094");
    }

    @Override
    public String getMailServiceUri() {
        return getProperty("letto_mail_uri:http://localhost:8094");
    }

    @Override
    public int getLoginHttpPort() {
        return getPropertyInt("service_login_http_port:8095");
    }

    @Override
    public int getLoginAjpPort() {
        return getPropertyInt("service_login_ajp_port:7095");
    }

    @Override
    public int getLoginHttpsPort() {
        return getPropertyInt("service_login_https_port:9095");
    }

    @Override
    public String getLoginServiceUri() {
        return getProperty("letto_login_uri:http://localhost:8095");
    }

    @Override
    public int getSetupHttpPort() {
        return getPropertyInt("service_setup_http_port:8096");
    }

    @Override
    public int getSetupAjpPort() {
        return getPropertyInt("service_setup_ajp_port:7096");
    }

    @Override
    public int getSetupHttpsPort() {
        return getPropertyInt("service_setup_https_port:9096");
    }

    @Override
    public String getSetupServiceUri() {
        return getProperty("letto_setup_uri:http://localhost:8096");
    }

    @Override
    public int getLicenseHttpPort() {
        return getPropertyInt("service_license_http_port:8097");
    }

    @Override
    public int getLicenseAjpPort() {
        return getPropertyInt("service_license_ajp_port:7097");
    }

    @Override
    public int getLicenseHttpsPort() {
        return getPropertyInt("service_license_https_port:9097");
    }

    @Override
    public String getLicenseServiceUri() {
        return getProperty("letto_license_uri:http://localhost:8097");
    }

    @Override
    public int getPrintHttpPort() {
        return getPropertyInt("service_print_http_port:8098");
    }

    @Override
    public int getPrintAjpPort() {
        return getPropertyInt("service_print_ajp_port:7098");
    }

    @Override
    public int getPrintHttpsPort() {
        return getPropertyInt("service_print_https_port:9098");
    }

    @Override
    public String getPrintServiceUri() {
        return getProperty("letto_print_uri:http://localhost:8098");
    }

    @Override
    public int getExportHttpPort() {
        return getPropertyInt("service_export_http_port:8099");
    }

    @Override
    public int getExportAjpPort() {
        return getPropertyInt("service_export_ajp_port:7099");
    }

    @Override
    public int getExportHttpsPort() {
        return getPropertyInt("service_export_https_port:9099");
    }

    @Override
    public String getExportServiceUri() {
        return getProperty("letto_export_uri:http://localhost:8099");
    }

    @Override
    public int getBeurteilungHttpPort() {
        return getPropertyInt("service_beurteilung_http_port:8100");
    }

    @Override
    public int getBeurteilungAjpPort() {
        return getPropertyInt("service_beurteilung_ajp_port:7100");
    }

    @Override
    public int getBeurteilungHttpsPort() {
        return getPropertyInt("service_beurteilung_https_port:9100");
    }

    @Override
    public String getBeurteilungServiceUri() {
        return getProperty("letto_beurteilung_uri:http://localhost:8100");
    }

    @Override
    public int getTestHttpPort() {
        return getPropertyInt("service_test_http_port:8101");
    }

    @Override
    public int getTestAjpPort() {
        return getPropertyInt("service_test_ajp_port:7101");
    }

    @Override
    public int getTestHttpsPort() {
        return getPropertyInt("service_test_https_port:9101");
    }

    @Override
    public String getTestServiceUri() {
        return getProperty("letto_test_uri:http://localhost:8101");
    }

    @Override
    public int getQuestionHttpPort() {
        return getPropertyInt("service_question_http_port:8102");
    }

    @Override
    public int getQuestionAjpPort() {
        return getPropertyInt("service_question_ajp_port:7102");
    }

    @Override
    public int getQuestionHttpsPort() {
        return getPropertyInt("service_question_https_port:9102");
    }

    @Override
    public String getQuestionServiceUri() {
        return getProperty("letto_question_uri:http://localhost:8102");
    }

    @Override
    public int getPluginHttpPort() {
        // Plugin ports break the 81xx numbering and use 8200/7200/9200, and the source-code
        // variant uses 8204/7204/9204.
        return getPropertyInt("service_plugin_http_port:8200");
    }

    @Override
    public int getPluginAjpPort() {
        return getPropertyInt("service_plugin_ajp_port:7200");
    }

    @Override
    public int getPluginHttpsPort() {
        return getPropertyInt("service_plugin_https_port:9200");
    }

    @Override
    public String getPluginServiceUri() {
        return getProperty("letto_plugin_uri:http://localhost:8200");
    }

    @Override
    public int getPluginsourcecodeHttpPort() {
        return getPropertyInt("service_pluginsourcecode_http_port:8204");
    }

    @Override
    public int getPluginsourcecodeAjpPort() {
        return getPropertyInt("service_pluginsourcecode_ajp_port:7204");
    }

    @Override
    public int getPluginsourcecodeHttpsPort() {
        return getPropertyInt("service_pluginsourcecode_https_port:9204");
    }

    @Override
    public String getPluginsourcecodeServiceUri() {
        return getProperty("letto_pluginsourcecode_uri:http://localhost:8204");
    }

    @Override
    public int getLettoEditHttpPort() {
        // The key segment is "edit", not the method's wording, so the settings are
        // "service_edit_http_port" and the like.
        return getPropertyInt("service_edit_http_port:8103");
    }

    @Override
    public int getLettoEditAjpPort() {
        return getPropertyInt("service_edit_ajp_port:7103");
    }

    @Override
    public int getLettoEditHttpsPort() {
        return getPropertyInt("service_edit_https_port:9103");
    }

    @Override
    public String getLettoEditServiceUri() {
        return getProperty("letto_edit_uri:http://localhost:8103");
    }

    @Override
    public String getLettoFrontendEditServiceUri() {
        // The key has no "letto" prefix, so "frontend_edit_uri" is the only name tried.
        return getProperty("frontend_edit_uri:http://localhost:8080");
    }

    @Override
    public int getDorrezaHttpPort() {
        return getPropertyInt("service_dorreza_http_port:8104");
    }

    @Override
    public int getDorrezaAjpPort() {
        return getPropertyInt("service_dorreza_ajp_port:7104");
    }

    @Override
    public int getDorrezaHttpsPort() {
        return getPropertyInt("service_dorreza_https_port:9104");
    }

    @Override
    public String getDorrezaServiceUri() {
        // Unlike the other service URIs, the default here is an https address rather than a
        // localhost one.
        return getProperty("letto_dorreza_uri:https://s5.vendor.example");
    }

    @Override
    public int getLettodataHttpPort() {
        // The lettodata ports use the 8300/7300/9300 range.
        return getPropertyInt("service_lettodata_http_port:8300");
    }

    @Override
    public int getLettodataAjpPort() {
        return getPropertyInt("service_lettodata_ajp_port:7300");
    }

    @Override
    public int getLettodataHttpsPort() {
        return getPropertyInt("service_lettodata_https_port:9300");
    }

    @Override
    public String getLettodataServiceUri() {
        return getProperty("letto_lettodata_uri:http://localhost:8300");
    }

    @Override
    public String getLettodataRedirectTokenUri() {
        // The default contains several colons, all kept after the first split.
        return getProperty("letto_lettodata_redirecttokenuri:http://localhost:8088/letto_war_exploded/loginTempToken.jsf");
    }

    @Override
    public String getSchuleStandardIdSchuleLizenz() {
        // Returned as the string "0", not parsed, by default.
        return getProperty("letto_schule_standard_idschule_lizenz:0");
    }

    @Override
    public String getSchuleStandardIdSchuleData() {
        return getProperty("letto_schule_standard_idschule_data:0");
    }

    @Override
    public String getSchuleStandardSchulename() {
        return getProperty("letto_schule_standard_schulname:HTL-Testschule");
    }

    @Override
    public String getSchuleStandardLettoDataUri() {
        return getProperty("letto_schule_standard_lettodata_uri:http://localhost:8300");
    }

    @Override
    public String getSchuleStandardLettoDataUser() {
        return getProperty("letto_schule_standard_lettodata_user:user");
    }

    @Override
    public String getSchuleStandardLettoDataPassword() {
        return getProperty("letto_schule_standard_lettodata_password:SERVICE_PASSWORD_PLACEHOLDER");
    }

    @Override
    public String getSchuleStandardLettoUri() {
        return getProperty("letto_schule_standard_letto_uri:https://localhost/letto");
    }

    @Override
    public String getSchuleStandardLizenz() {
        return getProperty("letto_schule_standard_lizenz:");
    }

    @Override
    public String getSchuleStandardLettoLoginUriExtern() {
        return getProperty("letto_schule_standard_login_uriextern:https://localhost/login");
    }

    public String getSchuleStandardLettoUriExtern() {
        return getProperty("letto_schule_standard_letto_uriextern:https://localhost/letto");
    }

    @Override
    public List<String> getSchulen() {
        // Read through getPropertyList, so one whitespace-separated value gives several entries.
        return getPropertyList("letto_schulen:");
    }

    @Override
    public String getSchule() {
        // A single raw string with an empty default; unlike getSchulen it is not split.
        return getProperty("letto_schule:");
    }
}
