package engine.app.rest.response;

/**
 * Stand-in for the engine's server response (stubs/, see the README): the data field holds the
 * encrypted payload as lowercase hex (see MCrypt).
 */
public class DataResponse {
    public String data;
}
