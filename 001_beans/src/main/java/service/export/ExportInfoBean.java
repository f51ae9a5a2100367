/*
 * Reads the whole request body as UTF-8 text, stores it as the transfer id and passes it to the
 * websocket bean's inform method. Any exception is printed and swallowed, so the request carries
 * on with whatever id was set.
 */
package service.export;

import beans.websocket.WebsocketBean;

import conf.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.enterprise.context.RequestScoped;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import lombok.Data;

/**
 * Request-Bean, die die Transfer-ID aus dem Request-Body liest und den Websocket informiert
 */
@Data
@Named("exportinfo")
@RequestScoped
public class ExportInfoBean implements Serializable {

    private String transferId;

    @Inject protected Config config;
    @Inject WebsocketBean websocketBean;
    @Inject ImportExportBean export;

    public ExportInfoBean() {
    }

    /**
     * Runs once per request after injection, so config and websocketBean are already set when used
     * here.
     */
    @PostConstruct
    public void initMyBean(){
        config.getMicroServiceConfiguration().getExportService();
        try {
            ServletInputStream inputStream = ((HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest()).getInputStream();
            // Lines are joined with "\n", so a body "abc\n" yields "abc" and an empty body yields
            // "".
            setTransferId(new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8)).lines()
                    .collect(Collectors.joining("\n")));
            websocketBean.inform(transferId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
