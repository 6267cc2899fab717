/*
 * Checks which train number register providers getSupportedProviders returns for maps of train
 * number to comment. It also checks what the UID provider extracts from a comma-separated comment,
 * that the unique headcode provider neither matches nor extracts anything for a number without a
 * headcode, and that null or empty comments support no provider.
 */
package com.cyrilia.trainnumberregisters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

class TrainNumberRegisterProviderTest {

    /**
     * Keeps the providers' order as they are returned, so the assertions below check both which
     * codes come back and their order.
     */
    private static List<String> codes(Map<String, String> comments) {
        return TrainNumberRegisterProvider.getSupportedProviders(comments).stream()
                .map(TrainNumberRegisterProvider::getCode).collect(Collectors.toList());
    }

    @Test
    void picksTheProvidersWhoseFormatsFit() {
        // A LinkedHashMap keeps the entries in insertion order while the providers look at them.
        Map<String, String> comments = new LinkedHashMap<>();
        comments.put("1A23", "C12345_P_230101|C12345_O_230102");
        comments.put("2B45", "D54321_N_230103");
        assertEquals(List.of("SCHEDULE_ID", "UID", "HEADCODE"), codes(comments));

        Map<String, String> uids = new LinkedHashMap<>();
        uids.put("1A23AB", "GB_1A23AB_C12345_2023-01-01");
        uids.put("2B45CD", "D54321_2023-01-02");
        assertEquals(List.of("UID", "HEADCODE", "UNIQUE_HEADCODE"), codes(uids));

        TrainNumberRegisterProvider uid = new TrainNumberRegisterProvider.UIDTrainNumberRegisterProvider();
        // Both comma-separated entries carry C12345, yet only one value comes back; the result is
        // cast to Collection so that List.copyOf accepts it.
        assertEquals(List.of("C12345"), List.copyOf((java.util.Collection<String>) uid.extract("x", "C12345_P_230101, C12345_2023-01-01")));
    }

    @Test
    void aNumberWithoutAUniqueHeadcodeGivesNone() {
        TrainNumberRegisterProvider unique = new TrainNumberRegisterProvider.UniqueHeadcodeTrainNumberRegisterProvider();
        // "_123" with this comment must neither match nor yield any extracted value.
        assertFalse(unique.matches("_123", "GB_1A23AB_C12345_2023-01-01"));
        assertFalse(unique.extract("_123", "GB_1A23AB_C12345_2023-01-01").iterator().hasNext());
    }

    @Test
    void entriesWithoutCommentsSupportNoProvider() {
        Map<String, String> comments = new LinkedHashMap<>();
        // One null comment and one empty comment: neither is enough for any provider.
        comments.put("1A23", null);
        comments.put("2B45", "");
        assertTrue(codes(comments).isEmpty());
    }
}
