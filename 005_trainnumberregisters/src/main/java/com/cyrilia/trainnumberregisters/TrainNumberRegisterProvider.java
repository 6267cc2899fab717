/*
 * Decides which ways of deriving register keys from a train's number and comment fit a data set,
 * and pulls those keys out. A fixed list of four providers is tested against a map of train number
 * to comment: two match regexes against comment fragments, and two match against the train number.
 * getSupportedProviders keeps a provider once enough early entries match it, so the map's
 * iteration order can change the result. Patterns are static and compiled once, and providers hold
 * no mutable state.
 */
package com.cyrilia.trainnumberregisters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class TrainNumberRegisterProvider {
    /**
     * The order of this list is the order of the list returned by getSupportedProviders.
     */
    private static final List<TrainNumberRegisterProvider> AVAILABLE_TRAIN_NUMBER_REGISTER_PROVIDERS = Arrays.asList(
            new ScheduleIDTrainNumberRegisterProvider(),
            new UIDTrainNumberRegisterProvider(),
            new HeadcodeTrainNumberRegisterProvider(),
            new UniqueHeadcodeTrainNumberRegisterProvider()
    );

    private final String code;
    private final String name;
    private final String description;

    public TrainNumberRegisterProvider(String code, String name, String description) {
        this.code = code;
        this.name = name;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * getSupportedProviders only calls this with a non-null, non-empty comment.
     */
    public abstract boolean matches(String trainNumber, String trainComment);

    public abstract Iterable<String> extract(String trainNumber, String trainComment);

    /**
     * The threshold grows with map size and is clamped: 3 entries give 1, 40 give 10, 10,000 give
     * 1000 (capped). An empty map adds no provider.
     */
    public static List<TrainNumberRegisterProvider> getSupportedProviders(Map<String, String> trainComments) {
        List<TrainNumberRegisterProvider> trainNumberRegisterProviders = new ArrayList<>();
        // A provider is accepted after this many matching entries and rejected after as many misses
        int threshold = Math.max(1, Math.min(1000, trainComments.size() / 4));
        for (TrainNumberRegisterProvider trainNumberRegisterProvider : AVAILABLE_TRAIN_NUMBER_REGISTER_PROVIDERS) {
            int hits = 0;
            int misses = 0;

            // With threshold t, at most 2t-1 entries are read before hits or misses reach t, and
            // every non-empty map has that many entries. So each provider is decided by a prefix
            // of the entries, never by the whole map.
            for (Map.Entry<String, String> entry : trainComments.entrySet()) {
                String trainNumber = entry.getKey();
                String comment = entry.getValue();

                // A missing or empty comment counts as a miss even for the headcode providers,
                // whose matches ignore the comment.
                if (comment == null || comment.isEmpty() || !trainNumberRegisterProvider.matches(trainNumber, comment)) {
                    misses++;
                    if (misses >= threshold) {
                        break;
                    }
                } else {
                    hits++;
                    if (hits >= threshold) {
                        trainNumberRegisterProviders.add(trainNumberRegisterProvider);
                        break;
                    }
                }
            }
        }
        return trainNumberRegisterProviders;
    }

    public static class ScheduleIDTrainNumberRegisterProvider extends TrainNumberRegisterProvider {
        /**
         * The whole fragment must be a letter, five digits, one of P/O/N/C, and six digits, joined
         * by underscores, e.g. "C00001_N_000000".
         */
        private static final Pattern PATTERN = Pattern.compile("(?<scheduleid>[A-Z][0-9]{5}_[PONC]_[0-9]{6})");
        /**
         * Spaces after a separator are dropped, so "X, Y" splits into "X" and "Y". Spaces before a
         * separator stay in the fragment and make it fail the pattern.
         */
        private static final Pattern SPLIT_PATTERN = Pattern.compile("[|,] *");

        public ScheduleIDTrainNumberRegisterProvider() {
            super("SCHEDULE_ID", "Schedule ID", "CIF Schedule ID");
        }

        @Override
        public boolean matches(String trainNumber, String trainComment) {
            if(trainComment == null || trainComment.isEmpty()) {
                return false;
            }
            // One non-matching fragment rejects the whole comment. A leading separator yields an
            // empty first fragment that fails, while a trailing one is dropped by split.
            String[] fragments = SPLIT_PATTERN.split(trainComment);
            for (String fragment : fragments) {
                if (!PATTERN.matcher(fragment).matches()) {
                    return false;
                }
            }

            return true;
        }

        @Override
        public Iterable<String> extract(String trainNumber, String trainComment) {
            if(trainComment == null || trainComment.isEmpty()) {
                return Collections.emptyList();
            }

            // Unlike matches, this skips bad fragments instead of failing. The set drops repeats
            // but keeps first-seen order.
            Set<String> designators = new LinkedHashSet<>();
            String[] fragments = SPLIT_PATTERN.split(trainComment);
            for (String fragment : fragments) {
                Matcher matcher = PATTERN.matcher(fragment);
                if (matcher.matches()) {
                    designators.add(matcher.group("scheduleid"));
                }
            }

            return designators;
        }
    }

    public static class UIDTrainNumberRegisterProvider extends TrainNumberRegisterProvider {
        /**
         * An optional prefix (two letters, then a digit-letter-digit-digit-letter-letter code,
         * each followed by an underscore) comes before the uid. The uid is followed by either a
         * P/O/N/C-and-six-digit suffix or a digit group shaped nnnn-nn-nn.
         */
        private static final Pattern PATTERN = Pattern.compile("([A-Z]{2}_[0-9][A-Z][0-9][0-9][A-Z][A-Z]_)?(?<uid>[A-Z][0-9]{5})_([PONC]_[0-9]{6}|[0-9]{4}-[0-9]{2}-[0-9]{2})");
        private static final Pattern SPLIT_PATTERN = Pattern.compile("[|,] *");

        public UIDTrainNumberRegisterProvider() {
            super("UID", "UID", "CIF UID");
        }

        @Override
        public boolean matches(String trainNumber, String trainComment) {
            if(trainComment == null || trainComment.isEmpty()) {
                return false;
            }
            String[] fragments = SPLIT_PATTERN.split(trainComment);
            for (String fragment : fragments) {
                if(!PATTERN.matcher(fragment).matches()) {
                    return false;
                }
            }

            return true;
        }

        @Override
        public Iterable<String> extract(String trainNumber, String trainComment) {
            if(trainComment == null || trainComment.isEmpty()) {
                return Collections.emptyList();
            }

            Set<String> designators = new LinkedHashSet<>();
            String[] fragments = SPLIT_PATTERN.split(trainComment);
            for (String fragment : fragments) {
                Matcher matcher = PATTERN.matcher(fragment);
                if (matcher.matches()) {
                    // Only the uid is kept, so fragments that differ only in prefix or suffix
                    // collapse into one set entry.
                    designators.add(matcher.group("uid"));
                }
            }

            return designators;
        }
    }

    public static class HeadcodeTrainNumberRegisterProvider extends TrainNumberRegisterProvider {
        /**
         * A digit, letter and two digits, then optional two letters, an optional underscore plus
         * three characters, and any number of _ or # digit runs. "1A23AB_123#4" yields "1A23".
         */
        private static final Pattern PATTERN = Pattern.compile("(?<headcode>[0-9][A-Z][0-9][0-9])([A-Z]{2})?(_[0-9][0-9][0-9A-Z])?([_#][0-9]+)*");

        public HeadcodeTrainNumberRegisterProvider() {
            super("HEADCODE", "Headcode", "CIF/Signalling Train Headcode");
        }

        @Override
        public boolean matches(String trainNumber, String trainComment) {
            // The comment is ignored, and the entire train number must match.
            return PATTERN.matcher(trainNumber).matches();
        }

        @Override
        public Iterable<String> extract(String trainNumber, String trainComment) {
            Matcher matcher = PATTERN.matcher(trainNumber);
            if (matcher.matches()) {
                return Collections.singletonList(matcher.group("headcode"));
            }
            return Collections.emptyList();
        }
    }

    public static class UniqueHeadcodeTrainNumberRegisterProvider extends TrainNumberRegisterProvider {
        /**
         * The two letters are required here and kept in the group, so "1A23AB_12X" yields
         * "1A23AB". The same number also matches the plain headcode pattern, which yields only
         * "1A23".
         */
        private static final Pattern PATTERN = Pattern.compile("(?<headcode>[0-9][A-Z][0-9][0-9][A-Z][A-Z])(_[0-9][0-9][0-9A-Z])?([_#][0-9]+)*");

        public UniqueHeadcodeTrainNumberRegisterProvider() {
            super("UNIQUE_HEADCODE", "Unique Headcode", "PIF Unique Headcode");
        }

        @Override
        public boolean matches(String trainNumber, String trainComment) {
            return PATTERN.matcher(trainNumber).matches();
        }

        @Override
        public Iterable<String> extract(String trainNumber, String trainComment) {
            Matcher matcher = PATTERN.matcher(trainNumber);
            if (matcher.matches()) {
                return Collections.singletonList(matcher.group("headcode"));
            }
            return Collections.emptyList();
        }
    }
}
