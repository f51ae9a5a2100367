package at.letto.setup.restclient;

/**
 * STAND-IN for the client interface of the LeTTo setup server, which can't be had here. No call is needed yet.
 */
public interface SetupService {
}
