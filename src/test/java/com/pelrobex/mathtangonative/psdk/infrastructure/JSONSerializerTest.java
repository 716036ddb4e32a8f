/*
 * Checks the shared JSONSerializer in two ways. One is a round trip of a plain object, where a
 * reference field left unset must be written out as an explicit null rather than left out. The
 * other is parsing into untyped maps and lists, where each JSON number becomes a Long or a Double
 * depending on how it is written.
 */
package com.pelrobex.mathtangonative.psdk.infrastructure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class JSONSerializerTest {

    /**
     * The fields are package-private and have no accessors, so the round trip can only go through
     * the fields themselves.
     */
    static class Profile {
        String name;
        int level;
        List<String> badges;
    }

    private final JSONSerializer json = JSONSerializer.getInstance();

    @Test
    public void objectsRoundTripWithNullsKept() throws Exception {
        Profile profile = new Profile();
        profile.level = 3;
        profile.badges = Arrays.asList("star");

        String text = json.serializeToJSON(profile);
        // The name field was never assigned, so the key must appear with a null value and not be
        // dropped.
        assertTrue(text, text.contains("\"name\":null"));

        Profile back = (Profile) json.deserializeFromJSON(text, Profile.class);
        assertEquals(3, back.level);
        assertEquals(profile.badges, back.badges);
        // A null input gives back null instead of throwing.
        assertNull(json.deserializeFromJSON(null, Profile.class));
    }

    @Test
    public void genericCollectionGivesMapsListsLongsAndDoubles() throws Exception {
        Map<String, Object> map = json.deserializeFromJSONToGenericCollection(
                "{\"user\":{\"tags\":[1,4.5,1e3,9223372036854775808,\"s\",true,null]},\"gone\":null}");

        Map<?, ?> user = (Map<?, ?>) map.get("user");
        // Whole numbers come back as Long, and a fraction or an exponent (1e3) gives a Double.
        // 9223372036854775808 is Long.MAX_VALUE plus one, so it cannot fit in a long and arrives
        // as a Double.
        assertEquals(Arrays.asList(1L, 4.5, 1000.0, 9.223372036854775808E18, "s", true, null), user.get("tags"));
        // A key whose value is null stays in the map, so containsKey sets it apart from a missing
        // key.
        assertTrue(map.containsKey("gone"));
        assertNull(map.get("gone"));
        assertEquals(Collections.emptyMap(), json.deserializeFromJSONToGenericCollection("{}"));
    }
}
