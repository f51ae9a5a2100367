package at.letto.edit.restclient;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * STAND-IN for the client of another LeTTo server's edit service, which can't be had here: an
 * EditService with the token for that server.
 */
@Data
@AllArgsConstructor
public class FremdEditService {
    private EditService editService;
    private String token;
}
