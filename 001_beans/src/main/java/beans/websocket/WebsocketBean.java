/*
 * Application-scoped CDI bean named "socket" that pushes plain text over the JSF push channel
 * "asyncMessages"; its session id, link and name fields are shared by all callers and feed
 * informDefault.
 */
package beans.websocket;

import java.io.Serializable;

import javax.enterprise.context.ApplicationScoped;
import javax.faces.push.Push;
import javax.faces.push.PushContext;
import javax.inject.Inject;
import javax.inject.Named;

import lombok.Data;

@Named("socket")
@ApplicationScoped
@Data
public class WebsocketBean implements Serializable {

	private static final long serialVersionUID = -1L;
	
	private String sessionId;
    private String downloadlink;
    private String name;
 
    @Inject
    @Push(channel = "asyncMessages")
    private PushContext push;
 
    public void inform(String sessionId, String name, String downloadlink) {
		// Order is id, link, name: ("s1", "Report", "/d/1") sends "s1-/d/1-Report".
		String txt = sessionId+"-"+downloadlink+"-"+name;	    
		push.send(txt);
    }
    public void inform(String transferId) {
		push.send(transferId);
    }

    public void informDefault() {
		String txt = sessionId+"-"+downloadlink+"-"+name;	    
		push.send(txt);
    }

}
