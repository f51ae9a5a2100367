package at.letto.tools;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class JSONTest {

    @Test
    void roundTripIgnoresUnknownPropertiesAndBadTextGivesNull() {
        EH_Erg e = new EH_Erg("U", "1-10", true, "V");
        assertEquals(e, JSON.jsonToObj(JSON.objToJson(e), EH_Erg.class));
        String more = JSON.objToJson(e).replace("{", "{\"neu\":5,");
        assertEquals(e, JSON.jsonToObj(more, EH_Erg.class));
        assertNull(JSON.jsonToObj("{kein json", EH_Erg.class));
    }
}
